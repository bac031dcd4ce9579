/*
 * A node payload implementing this draws itself. GraphPainter then calls renderBackground and
 * renderForeground in its two node passes instead of drawing its default circle and label.
 */
package gdi.util.graphs;

import gdi.game.sprite.SpriteWorld;
import gdi.util.math.Vec2D;

import java.awt.Graphics2D;

public interface NodeRenderInterface<T> extends NodeSizeInterface {
	/**
	 * Render the nodes background.
	 */
	public void renderBackground(SpriteWorld world, Graphics2D g, Node<T> node, Vec2D pos, Vec2D force);

	/**
	 * Render the nodes foreground.
	 */
	public void renderForeground(SpriteWorld world, Graphics2D g, Node<T> node, Vec2D pos, Vec2D force);
}
