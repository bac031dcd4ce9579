/*
 * Draws one edge onto a Graphics2D between given start and end positions.
 */
package gdi.util.graphs;

import gdi.game.sprite.SpriteWorld;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;

public interface EdgeRenderInterface<T> {
	void render(SpriteWorld world, Graphics2D g, Edge<T> edge, Vec2D start, Vec2D end);
}
