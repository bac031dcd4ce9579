/*
 * A sphere given by its center, held as the inherited origin, and a radius that Ray's sphere
 * intersection reads directly.
 */
package gdi.util.math;

public class Sphere extends Geometry {

    public final double radius;

    public Sphere(Vec3D p, double r) {
        super(p);
        this.radius = r;
    }

    @Override
    public String toString() {
        return super.toString() + " | " + radius;
    }

    public double getRadius() {
        return radius;
    }
}
