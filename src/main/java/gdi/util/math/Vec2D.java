/*
 * Immutable 2D vectors of doubles: every operation returns a new instance, except toUnitLength for
 * the zero vector, which returns this.
 */
package gdi.util.math;

import java.awt.geom.Point2D;

/**
 * An immutable two-dimensional vector of doubles.
 */
public class Vec2D {

    /**
     * Shared constants: because instances are immutable, they can be handed out freely.
     */
    public static final Vec2D Zero = new Vec2D();
    public static final Vec2D XAxis = new Vec2D(1, 0);
    public static final Vec2D YAxis = new Vec2D(0, 1);

    public final double x, y;

    public Vec2D() {
        this(0, 0);
    }

    public Vec2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vec2D(Point2D p) {
        this(p.getX(), p.getY());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Vec2D add(Vec2D v) {
        return new Vec2D(x + v.x, y + v.y);
    }

    public Vec2D sub(Vec2D v) {
        return new Vec2D(x - v.x, y - v.y);
    }

    public Vec2D mul(double f) {
        return new Vec2D(x * f, y * f);
    }

    public double length() {
        return Math.sqrt(norm());
    }

    /**
     * The squared length.
     */
    public double norm() {
        return x * x + y * y;
    }

    /**
     * This vector scaled to length 1; the zero vector stays zero.
     */
    public Vec2D toUnitLength() {
        // For example, (3, 4) has length 5 and becomes (0.6, 0.8); a length of 0 returns this
        // rather than dividing by zero.
        double l = length();
        return l == 0 ? this : mul(1 / l);
    }

    /**
     * This vector turned by 90 degrees.
     */
    public Vec2D toPerpendicular() {
        // For example, (1, 0) becomes (0, 1), and applying it twice gives (-x, -y).
        return new Vec2D(-y, x);
    }

    public static double distance(Vec2D a, Vec2D b) {
        // For example, the distance between (0, 0) and (3, 4) is the length of (-3, -4), which is
        // 5.
        return a.sub(b).length();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vec2D))
            return false;
        Vec2D v = (Vec2D) o;
        // Compares with ==, so 0.0 and -0.0 are equal, which is why hashCode normalizes them.
        return x == v.x && y == v.y;
    }

    /**
     * Adding 0.0 turns -0.0 into 0.0, which equals compares as the same.
     */
    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x + 0.0) + Double.hashCode(y + 0.0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
