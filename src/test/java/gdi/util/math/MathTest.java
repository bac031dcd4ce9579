/*
 * Tests 2D lines and vectors, ray intersections with spheres, planes and cones in 3D, reflection,
 * and the prime test, with expected values worked out by hand. round cuts results to six decimals,
 * so exact Vec3D comparisons are not thrown off by rounding errors.
 */
package gdi.util.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MathTest {

    @Test
    void lineSamplesPointsAtUnitSteps() {
        // The unit direction of (3, 4) is (0.6, 0.8), so two units along from the origin is (1.2,
        // 1.6).
        Vec2D p = Line.fromPoints(new Vec2D(0, 0), new Vec2D(3, 4)).lineWithUnitDirection().poinAt(2);
        assertEquals(1.2, p.x, 1e-9);
        assertEquals(1.6, p.y, 1e-9);
        // The zero vector stays zero, since it has no direction to scale.
        assertEquals(Vec2D.Zero, Vec2D.Zero.toUnitLength());
        // The x axis turned a quarter turn is (0, 1).
        assertEquals(new Vec2D(0, 1), Vec2D.XAxis.toPerpendicular());
        // norm is the squared length here: 3 * 3 + 4 * 4 = 25, not 5.
        assertEquals(25, new Vec2D(3, 4).norm(), 1e-9);
        // Differences of 3 and 4 give a distance of 5.
        assertEquals(5, Vec2D.distance(new Vec2D(1, 1), new Vec2D(4, 5)), 1e-9);
    }

    @Test
    void rayHitsSpherePlaneAndCone() {
        Ray ray = new Ray(new Vec3D(-10, 0, 0), new Vec3D(2, 0, 0));
        Vec3D[] normals = new Vec3D[2];
        // The ray along +x from x = -10 meets the radius 2 sphere at x = -2 and x = 2. The normal
        // at the first hit is (-2, 0, 0), the full vector from the centre to the hit point.
        Vec3D[] hits = ray.intersect(new Sphere(new Vec3D(0, 0, 0), 2), normals);
        assertArrayEquals(new Vec3D[] { new Vec3D(-2, 0, 0), new Vec3D(2, 0, 0) }, hits);
        assertEquals(new Vec3D(-2, 0, 0), normals[0]);
        // A sphere centred 5 above the axis with radius 2 is missed.
        assertEquals(0, ray.intersect(new Sphere(new Vec3D(0, 5, 0), 2), null).length);
        // a ray that starts on the surface, as a reflected one does
        Vec3D[] fromSurface = new Ray(new Vec3D(2, 0, 0), new Vec3D(-1, 0, 0)).intersect(new Sphere(new Vec3D(0, 0, 0), 2), null);
        assertArrayEquals(new Vec3D[] { new Vec3D(2, 0, 0), new Vec3D(-2, 0, 0) }, fromSurface);

        // The plane through x = 3 with its normal along x is met at (3, 0, 0). The plane at x =
        // -20 lies behind the ray's start, so the result is null.
        assertEquals(new Vec3D(3, 0, 0), ray.intersect(new Plane(new Vec3D(3, 7, 7), Vec3D.XAxis)));
        assertNull(ray.intersect(new Plane(new Vec3D(-20, 0, 0), Vec3D.XAxis)));

        // a cone with its tip at x = 0 opening towards x = 4 with radius 4
        Cone cone = new Cone(new Vec3D(4, 0, 0), 4, new Vec3D(0, 0, 0));
        // Going down along y at x = 2, where the cone's radius is 2, the ray meets the side at y =
        // 2 and y = -2. The upward ray moves away and meets nothing.
        Vec3D[] coneHits = new Ray(new Vec3D(2, 10, 0), new Vec3D(0, -1, 0)).intersect(cone, null);
        assertEquals(2, coneHits.length);
        assertEquals(new Vec3D(2, 2, 0).toString(), round(coneHits[0]).toString());
        assertEquals(new Vec3D(2, -2, 0).toString(), round(coneHits[1]).toString());
        assertEquals(0, new Ray(new Vec3D(2, 10, 0), new Vec3D(0, 1, 0)).intersect(cone, null).length);

        // entering through the base: the base hit with the axis normal, then the side hit
        Vec3D[] coneNormals = new Vec3D[2];
        // The expected hits fit a cone with its tip at the origin and radius 2 at x = 4. The ray
        // enters at the base, x = 4, and then meets the side where the radius x / 2 equals 0.5, at
        // x = 1.
        Vec3D[] throughBase = new Ray(new Vec3D(10, 0.5, 0), new Vec3D(-1, 0, 0))
                .intersect(new Cone(new Vec3D(0, 0, 0), 2, 4), coneNormals);
        assertEquals(2, throughBase.length);
        assertArrayEquals(new Vec3D[] { new Vec3D(4, 0.5, 0), new Vec3D(1, 0.5, 0) },
                new Vec3D[] { round(throughBase[0]), round(throughBase[1]) });
        assertEquals(Vec3D.XAxis, coneNormals[0]);
        // The side normal is the gradient of y*y + z*z - (x/2)^2 at (1, 0.5, 0), which is (-0.5,
        // 1, 0) and points along (-1, 2, 0).
        assertEquals(round(new Vec3D(-1, 2, 0).normalize()), round(coneNormals[1].normalize()));

        // The expected direction is (1, -1, 0) with its y part flipped, as a mirror whose normal
        // lies along y gives, at unit length; the origin is kept.
        Ray reflected = new Ray(Vec3D.XAxis, new Vec3D(1, -1, 0)).reflect(new Vec3D(0, 5, 0));
        assertEquals(Vec3D.XAxis, reflected.getOrigin());
        assertEquals(round(new Vec3D(1, 1, 0).normalize()), round(reflected.getDirection()));
    }

    /**
     * Rounds each coordinate to six decimals.
     */
    private static Vec3D round(Vec3D v) {
        return new Vec3D(Math.round(v.x * 1e6) / 1e6, Math.round(v.y * 1e6) / 1e6, Math.round(v.z * 1e6) / 1e6);
    }

    @Test
    void primes() {
        // 1 is not prime.
        assertFalse(Helper.isPrime(1));
        assertTrue(Helper.isPrime(2));
        assertTrue(Helper.isPrime(97));
        // 91 = 7 * 13.
        assertFalse(Helper.isPrime(91));
    }
}
