/*
 * A half-line from an origin along a normalized direction, with intersection routines for planes,
 * spheres and finite cones. Each routine expresses hits as a parameter t along the direction,
 * returns the points origin + t * dir for the admissible t, and drops hits behind the origin. The
 * sphere and cone versions fill an optional caller-supplied normal array in step with the returned
 * points and set unused slots to null.
 */
package gdi.util.math;

public class Ray extends Geometry {

    public final Vec3D dir;

    public Ray(Vec3D p, Vec3D dir) {
        super(p);
        // Normalizing here lets the intersection formulas treat dir as a unit vector, so a = d·d
        // in the sphere case is 1 up to rounding.
        this.dir = dir.normalize();
    }

    @Override
    public String toString() {
        return "[" + origin + " -> " + dir + "]";
    }

    public final Vec3D getDirection() {
        return dir;
    }

    public final Ray reflect(Vec3D n) {
        Vec3D d = dir.reflect(n);
        return new Ray(origin, d);
    }

    public boolean contains(Vec3D p) {
        // Only x and y are tested. With dir.x zero it checks only that p shares the origin's x,
        // and likewise for a zero dir.y. Otherwise it requires the parameters from x and y to
        // agree within 1e-5 and t1 >= 0, so points behind the origin fail. Example: origin
        // (0,0,0), direction (0.6,0.8,0), p (3,4,0): t1 = t2 = 5, so true.
        if (dir.x == 0)
            return Math.abs(p.getX() - origin.x) < 1e-05;
        else if (dir.y == 0)
            return Math.abs(p.getY() - origin.y) < 1e-05;
        else {
            double t1 = (p.getX() - origin.x) / dir.x;
            double t2 = (p.getY() - origin.y) / dir.y;
            return Math.abs(t1 - t2) < 1e-05 && t1 >= 0.0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Ray) {
            Ray r = (Ray) o;
            return getOrigin().equals(r.getOrigin()) && getDirection().equals(r.getDirection());
        }
        // Geometry does not override equals, so a non-Ray object is compared by identity.
        return super.equals(o);
    }

    public Vec3D intersect(Plane plane) {
        // t = (planeOrigin - o) * n / (d * n)
        double d = plane.origin.sub(this.getOrigin()).dot(plane.normal) / this.getDirection().dot(plane.normal);
        // d is the ray parameter t; a negative value puts the plane behind the origin, so null is
        // returned. Example: origin (0,0,0), direction (0,0,1) and a plane through (0,0,5) with
        // normal (0,0,1) give t = 5 and the point (0,0,5).
        if (d < 0.0)
            return null;
        Vec3D v = this.getDirection().mul(d);
        return v.add(this.getOrigin());
    }

    /**
     * Returns the intersectionPoints and if wanted the normals of those points
     */
    public Vec3D[] intersect(Sphere sphere, Vec3D[] outNormal) {
        Vec3D d = getDirection();
        Vec3D o = getOrigin().sub(sphere.origin);
        // Coefficients of |o + t d|^2 = r^2, with o measured from the center; a negative
        // discriminant means the line misses. Example: origin (0,0,-5), direction (0,0,1), unit
        // sphere at zero: a = 1, b = -10, c = 24, discriminant 4, q = 6, roots 6 and 4, swapped to
        // t0 = 4 and t1 = 6, giving hits (0,0,-1) and (0,0,1).
        double a = d.dot(d);
        double b = 2 * o.dot(d);
        double c = o.dot(o) - sphere.radius * sphere.radius;
        double discriminant = b * b - 4.0 * a * c;
        if (discriminant < 0.0)
            return new Vec3D[0];

        double sqrtDiscri = Math.sqrt(discriminant);
        double q;
        // q is the root of the larger size times a; the other follows from t0 * t1 = c / a, also
        // for an origin on the sphere (c = 0). Example b = -6, a = 1, c = 5: q = 5, t0 = 5, t1 = 1.
        if (b < 0.0)
            q = (-b + sqrtDiscri) / 2.0;
        else
            q = (-b - sqrtDiscri) / 2.0;
        double t0 = q / a;
        double t1 = c / q;

        if (t0 > t1) {
            // swap
            double dum = t0;
            t0 = t1;
            t1 = dum;
        }

        // the larger root is behind the ray
        if (t1 < 0.0)
            return new Vec3D[0];

        Vec3D[] res;
        // the ray originates inside the sphere
        if (t0 < 0.0)
            res = new Vec3D[] { sphere.origin.add(o.add(d.mul(t1))) };
        // the ray meets the sphere twice
        else
            res = new Vec3D[] { sphere.origin.add(o.add(d.mul(t0))), sphere.origin.add(o.add(d.mul(t1))) };

        // Normals point outward from the center and are not normalized, so their length is the
        // radius.
        if (outNormal != null) {
            for (int i = 0; i < outNormal.length; i++) {
                if (i < res.length)
                    outNormal[i] = res[i].sub(sphere.origin);
                else
                    outNormal[i] = null;
            }
        }
        return res;
    }

    public Vec3D[] intersect(Cone cone, Vec3D[] outNormal) {
        // type: 0 no intersection, 1 once, 2 twice, 3 once on this side,
        // 4 once on the other side, 5 along a line of the infinite cone
        double[] parameter = new double[2];
        boolean[] onTop = new boolean[2];
        int type = -1;
        boolean intersect = false;

        // get infinite cone coefficients for quadratic
        // F(X) = (X-V)^T M (X-V) = 0
        Vec3D V = cone.origin;
        // Points X = P + tU on the infinite double cone with vertex V and axis D1 satisfy
        // (D1·(X−V))^2 = cos^2(theta) |X−V|^2. Expanding with |U| = 1 gives c2 t^2 + 2 c1 t + c0 =
        // 0, so discr below is a quarter of the usual discriminant.
        Vec3D D1 = cone.getDirection();
        double h = cone.getHeight();
        double theta = Math.toRadians(cone.getAngle());
        double g = Math.cos(theta);

        Vec3D P = getOrigin();
        Vec3D U = getDirection().normalize();
        Vec3D PmV = P.sub(V);
        double DdU = D1.dot(U);
        double DdPmV = D1.dot(PmV);
        double UdPmV = U.dot(PmV);
        double PmVdPmV = PmV.dot(PmV);
        double cosAngleSqr = g * g;
        double c2 = DdU * DdU - cosAngleSqr;
        double c1 = DdU * DdPmV - cosAngleSqr * UdPmV;
        double c0 = DdPmV * DdPmV - cosAngleSqr * PmVdPmV;

        if (c2 != 0.0) {
            double discr = c1 * c1 - c0 * c2;
            if (discr < 0.0) {
                return new Vec3D[0];
            } else if (discr > 0.0) {
                double root = Math.sqrt(discr);
                double invC2 = 1.0 / c2;
                double t;

                // check 'only' for the ray pointing direction
                int numParameters = 0;
                t = (-c1 - root) * invC2;
                // D1·(X−V) >= 0 keeps only the half of the double cone on the apex side of V, and
                // t > 0 keeps only hits ahead of the ray origin.
                if ((DdU * t + DdPmV >= 0.0) && t > 0) {
                    parameter[numParameters++] = t;
                }

                t = (-c1 + root) * invC2;
                if ((DdU * t + DdPmV >= 0.0) && t > 0) {
                    parameter[numParameters++] = t;
                }

                if (numParameters == 2) {
                    intersect = true;
                    type = 2;
                    if (parameter[0] > parameter[1]) {
                        double tmp = parameter[0];
                        parameter[0] = parameter[1];
                        parameter[1] = tmp;
                    }
                } else if (numParameters == 1) {
                    intersect = true;
                    // With one admissible root the hit interval is half-infinite: it runs from the
                    // root onward when the ray heads along the axis (type 3), and up to the root
                    // otherwise (type 4).
                    if (DdU > 0.0) {
                        type = 3;
                        parameter[1] = Double.MAX_VALUE;
                    } else {
                        type = 4;
                        parameter[1] = parameter[0];
                        parameter[0] = -Double.MAX_VALUE;
                    }
                } else {
                    intersect = false;
                    type = 0;
                    return new Vec3D[0];
                }
            } else // discr = 0
            {
                double t = -c1 / c2;
                if ((DdU * t + DdPmV >= 0.0) && t > 0) {
                    intersect = true;
                    type = 1;
                    parameter[0] = t;
                    parameter[1] = t;
                } else {
                    intersect = false;
                    type = 0;
                    return new Vec3D[0];
                }
            }
        } else if (c1 != 0.0) {
            // With c2 = 0 the equation is linear, 2 c1 t + c0 = 0.
            double t = -0.5 * c0 / c1;
            if ((DdU * t + DdPmV >= 0.0) && t > 0) {
                intersect = true;
                if (DdU > 0.0) {
                    type = 3;
                    parameter[0] = t;
                    parameter[1] = Double.MAX_VALUE;
                } else {
                    type = 4;
                    parameter[0] = -Double.MAX_VALUE;
                    parameter[1] = t;
                }
            } else {
                intersect = false;
                type = 0;
                return new Vec3D[0];
            }
        } else if (c0 != 0.0) {
            intersect = false;
            type = 0;
            return new Vec3D[0];
        } else {
            intersect = true;
            type = 5;
            parameter[0] = -Double.MAX_VALUE;
            parameter[1] = Double.MAX_VALUE;
        }

        if (h < Double.MAX_VALUE) {
            // clip against the planes bounding the cone's height
            if (DdU != 0.0) {
                // hInterval is the range of t with 0 <= D1·(X−V) <= h, between the plane through V
                // and the plane at height h. Example: DdU = 0.5, DdPmV = -1 and h = 2 give [2, 6].
                // An end moved by clipping is marked onTop so its normal becomes the axis, and an
                // interval clipped past its other end means no hit.
                double invDdU = 1.0 / DdU, hInterval[] = new double[2];

                if (DdU > 0.0) {
                    hInterval[0] = -DdPmV * invDdU;
                    hInterval[1] = (h - DdPmV) * invDdU;
                } else {
                    hInterval[0] = (h - DdPmV) * invDdU;
                    hInterval[1] = -DdPmV * invDdU;
                }

                if (hInterval[0] > 0.0) {
                    if (hInterval[0] > parameter[0]) {
                        onTop[0] = true;
                        parameter[0] = hInterval[0];
                    }
                    if (hInterval[0] > parameter[1])
                        intersect = false;
                }
                if (hInterval[1] > 0.0) {
                    if (hInterval[1] < parameter[1]) {
                        onTop[1] = true;
                        parameter[1] = hInterval[1];
                    }
                    if (hInterval[1] < parameter[0])
                        intersect = false;
                }
            } else {
                // A ray perpendicular to the axis keeps the fixed height DdPmV, so it misses when
                // that height exceeds h.
                if (intersect && (DdPmV > h)) {
                    intersect = false;
                    type = 0;
                }
            }
        }

        // get output
        if (!intersect)
            return new Vec3D[0];

        Vec3D[] res = null;
        // Types 3 and 4 report both ends once clipping has made them finite, else the finite end.
        boolean bothFinite = parameter[0] > -Double.MAX_VALUE && parameter[1] < Double.MAX_VALUE;
        if (type == 1 || type == 3 && !bothFinite) {
            res = new Vec3D[] { P.add(U.mul(parameter[0])) };
        } else if (type == 2 || type == 3 || type == 4 && bothFinite) {
            res = new Vec3D[] { P.add(U.mul(parameter[0])), P.add(U.mul(parameter[1])) };
        } else if (type == 4) {
            res = new Vec3D[] { P.add(U.mul(parameter[1])) };
        } else if (type == 5) {
            res = new Vec3D[] { P };
        }

        if (res == null) {
            return new Vec3D[0];
        }

        if (outNormal != null) {
            // Cap hits take the cone's axis as their normal. Side hits take d2 from V to the hit
            // and cross it with the axis twice, giving a vector perpendicular to d2 in the plane
            // of the axis and d2; the result is not rescaled.
            Ray axis = new Ray(V, cone.getDirection());
            for (int i = 0; i < outNormal.length; i++) {
                if (i < res.length) {
                    if (onTop[i])
                        outNormal[i] = axis.dir;
                    else {
                        Vec3D d1 = cone.apex.sub(cone.origin).normalize();
                        Vec3D d2 = res[i].sub(cone.origin).normalize();
                        Vec3D tangent = d1.cross(d2);
                        Vec3D normal = tangent.cross(d2);
                        outNormal[i] = normal;
                    }
                } else
                    outNormal[i] = null;
            }
        }
        return res;
    }

}
