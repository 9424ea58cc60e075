/*
 * Single-precision counterpart of Vector3dbl: a final Vector3f subclass whose package-private
 * constructors only forward to the superclass.
 */
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

final class Vector3flt extends Vector3f {
    private static final long serialVersionUID = 1L;

    Vector3flt() {
        super();
    }

    Vector3flt(final float[] v) {
        super(v);
    }

    Vector3flt(final Vector3f v) {
        super(v);
    }

    /**
     * Vector3f narrows double-precision sources to float, so precision can be lost.
     */
    Vector3flt(final Vector3d v) {
        super(v);
    }

    Vector3flt(final Tuple3f t) {
        super(t);
    }

    Vector3flt(final Tuple3d t) {
        super(t);
    }

    Vector3flt(final float x, final float y, final float z) {
        super(x, y, z);
    }
}
