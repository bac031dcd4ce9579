package gdi.util.math;

/**
 * A line through an origin along a direction; its points are origin + t * direction.
 */
public class Line {

    private final Vec2D origin;
    private final Vec2D direction;

    public Line(Vec2D origin, Vec2D direction) {
        this.origin = origin;
        this.direction = direction;
    }

    /**
     * The line from one point to another: t = 0 gives from, t = 1 gives to.
     */
    public static Line fromPoints(Vec2D from, Vec2D to) {
        return new Line(from, to.sub(from));
    }

    public Vec2D getDirection() {
        return direction;
    }

    public Line lineWithUnitDirection() {
        return new Line(origin, direction.toUnitLength());
    }

    public Vec2D poinAt(double t) {
        return origin.add(direction.mul(t));
    }
}
