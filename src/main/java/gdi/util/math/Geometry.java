/*
 * Base for shapes: holds the origin point that subclasses pass up and that toString prints after
 * the simple class name.
 */
package gdi.util.math;

/**
 * An objects geometry
 */
public class Geometry
{

    public final Vec3D origin;

    public Geometry(Vec3D origin)
    {
        this.origin = origin;
    }

    public final Vec3D getOrigin()
    {
        return origin;
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "@" + origin;
    }
}
