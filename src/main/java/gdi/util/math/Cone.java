/*
 * Describes a cone by an origin, a radius and an apex point; height, axis direction and half-angle
 * are derived from the apex and origin. Ray's cone intersection reads these values.
 */
package gdi.util.math;

public class Cone extends Geometry
{

    public final double radius;
    public final Vec3D apex;

    public Cone(Vec3D p, double r, double h)
    {
        super(p);
        this.radius = r;
        // The apex is offset from p by Vec3D.XAxis scaled by h.
        apex = p.add(Vec3D.XAxis.mul(h));
    }

    public Cone(Vec3D p, double r, Vec3D apex)
    {
        super(apex);
        this.radius = r;
        this.apex = p;
    }

    @Override
    public String toString()
    {
        return super.toString() + " | " + radius + ", " + apex;
    }

    public double getRadius()
    {
        return radius;
    }

    public Vec3D getApex()
    {
        return apex;
    }

    public double getHeight()
    {
        return apex.sub(origin).length();
    }

    /**
     * The angle between the side and the axis, in degrees
     */
    public double getAngle()
    {
        // Equals atan(radius / height); radius 1 and height 1 give 45 degrees.
        double h = getHeight();
        double a = Math.sqrt(radius * radius + h * h);
        return Math.toDegrees(Math.asin(radius / a));
    }

    public Vec3D getDirection()
    {
        return apex.sub(origin).normalize();
    }

}
