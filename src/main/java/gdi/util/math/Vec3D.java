/*
 * Immutable 3D vectors of doubles with dot and cross products. Every operation returns a new
 * instance, and length, normalize and reflect are built on dot and mul.
 */
package gdi.util.math;

/**
 * An immutable three-dimensional vector of doubles.
 */
public class Vec3D {

    public static final Vec3D XAxis = new Vec3D(1, 0, 0);

    public final double x, y, z;

    public Vec3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Vec3D add(Vec3D v) {
        return new Vec3D(x + v.x, y + v.y, z + v.z);
    }

    public Vec3D sub(Vec3D v) {
        return new Vec3D(x - v.x, y - v.y, z - v.z);
    }

    public Vec3D mul(double f) {
        return new Vec3D(x * f, y * f, z * f);
    }

    public double dot(Vec3D v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vec3D cross(Vec3D v) {
        // For example, XAxis × (0, 1, 0) gives (0, 0, 1).
        return new Vec3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    public Vec3D normalize() {
        // Divides by the length, so the result has length 1 for any non-zero vector.
        return mul(1 / length());
    }

    /**
     * This vector mirrored at the plane with the normal n: d - 2 (d . n) n, n normalized first.
     */
    public Vec3D reflect(Vec3D n) {
        // The normal is normalized first, so its length does not scale the result. For example, d
        // = (1, -1, 0) and n = (0, 2, 0) give u = (0, 1, 0), d·u = -1, and d - 2(-1)u = (1, 1, 0).
        Vec3D u = n.normalize();
        return sub(u.mul(2 * dot(u)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vec3D))
            return false;
        Vec3D v = (Vec3D) o;
        return x == v.x && y == v.y && z == v.z;
    }

    /**
     * Adding 0.0 turns -0.0 into 0.0, which equals compares as the same.
     */
    @Override
    public int hashCode() {
        return (31 * Double.hashCode(x + 0.0) + Double.hashCode(y + 0.0)) * 31 + Double.hashCode(z + 0.0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
