/*
 * Contract for objects that advance their state from a time delta and a total time.
 */
package gdi.game;

public interface UpdatableObject {

    void update(double deltaTime, double time);

}
