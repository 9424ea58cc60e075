/*
 * Final subclass of vecmath Vector2d that adds no state or behaviour; each constructor forwards to
 * the superclass. Only the no-argument constructor is public, and the rest are package-private.
 */
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple2f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector2f;

final class Vector2dbl extends Vector2d {
    private static final long serialVersionUID = 1L;

    public Vector2dbl() {
        super();
    }

    Vector2dbl(final double[] v) {
        super(v);
    }

    Vector2dbl(final Vector2d v) {
        super(v);
    }

    Vector2dbl(final Vector2f v) {
        super(v);
    }

    Vector2dbl(final Tuple2d t) {
        super(t);
    }

    Vector2dbl(final Tuple2f t) {
        super(t);
    }

    Vector2dbl(final double x, final double y) {
        super(x, y);
    }
}
