import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4d;
import javax.vecmath.Tuple4f;

/**
 * @see javax.vecmath.Point4d
 *
 */
final class Point4dbl extends Point4d {
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor forwards unchanged to the matching Point4d constructor and adds no
	 * behavior.
	 */
	Point4dbl() { super(); } // end Point4dbl()
	Point4dbl(final double[] p1) { super(p1); } // end Point4dbl(double[] p1)
	Point4dbl(final Point4d p1) { super(p1); } // end Point4dbl(Point4d p1)
	Point4dbl(final Point4f p1) { super(p1); } // end Point4dbl(Point4f p1)
	Point4dbl(final Tuple4f t1) { super(t1); } // end Point4dbl(Tuple4f t1)
	Point4dbl(final Tuple4d t1) { super(t1); } // end Point4dbl(Tuple4d t1)
	/**
	 * Copies x, y and z from the tuple and sets w to 1, as Point4d does for a Tuple3d.
	 */
	Point4dbl(final Tuple3d t1) { super(t1); } // end Point4dbl(Tuple3d t1)
	Point4dbl(final double x, final double y, final double z, final double w) { super(x, y, z, w); } // end Point4dbl(double x, double y, double z, double w)
} // end Point4dbl
