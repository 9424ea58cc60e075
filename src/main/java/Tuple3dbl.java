/*
 * Abstract subclass of the vecmath Tuple3d that adds no state or behaviour; each package-private
 * constructor passes its arguments straight to the matching Tuple3d constructor.
 */
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

abstract class Tuple3dbl extends Tuple3d {
    private static final long serialVersionUID = 1L;

    Tuple3dbl() {
        super();
    }

    Tuple3dbl(final double[] coords) {
        super(coords);
    }

    Tuple3dbl(final Tuple3d tuple) {
        super(tuple);
    }

    Tuple3dbl(final Tuple3f tuple) {
        super(tuple);
    }

    Tuple3dbl(final double x, final double y, final double z) {
        super(x, y, z);
    }
}
