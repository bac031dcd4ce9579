/*
 * A plane, given by a point passed to Geometry and a normal.
 */
package gdi.util.math;

public class Plane extends Geometry {

    public final Vec3D normal;

    public Plane(Vec3D origin, Vec3D normal) {
        super(origin);
        this.normal = normal;
    }
}
