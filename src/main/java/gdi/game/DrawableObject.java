/*
 * Contract for objects that paint themselves onto a given Java2D graphics context.
 */
package gdi.game;

import java.awt.Graphics2D;

public interface DrawableObject {

    void render(Graphics2D g);
}
