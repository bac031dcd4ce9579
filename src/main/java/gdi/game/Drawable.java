/*
 * Abstract world object that subclasses must make both updatable and renderable.
 */
package gdi.game;

public abstract class Drawable extends WorldObject implements UpdatableObject, DrawableObject {

    public Drawable(World world) {
        super(world);
    }
    
}
