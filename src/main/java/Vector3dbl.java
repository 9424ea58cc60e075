/*
 * Final subclass of vecmath Vector3d that adds no state; each package-private constructor forwards
 * its arguments unchanged, so float-typed sources are widened to double by Vector3d.
 */
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

final class Vector3dbl extends Vector3d {
    private static final long serialVersionUID = 1L;

    Vector3dbl() {
        super();
    }

    Vector3dbl(final double[] v) {
        super(v);
    }

    Vector3dbl(final Vector3d v) {
        super(v);
    }

    Vector3dbl(final Vector3f v) {
        super(v);
    }

    Vector3dbl(final Tuple3f t) {
        super(t);
    }

    Vector3dbl(final Tuple3d t) {
        super(t);
    }

    Vector3dbl(final double x, final double y, final double z) {
        super(x, y, z);
    }
}
