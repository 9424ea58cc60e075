import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

/**
 * @see javax.vecmath.Point3d
 *
 */
final class Point3dbl extends Point3d {
	private static final long serialVersionUID = 1L;

	/**
	 * Each constructor only forwards to the matching Point3d constructor, so values and
	 * conversions are exactly those of Point3d.
	 */
	Point3dbl(){ super(); } // end Point3dbl()
	Point3dbl(final double[] p1){ super(p1); } // end Point3dbl(double[])
	Point3dbl(final Point3d p1){ super(p1); } // end Point3dbl(Point3d)
	Point3dbl(final Point3f p1){ super(p1); } // end Point3dbl(Point3f)
	Point3dbl(final Tuple3f t1){ super(t1); } // end Point3dbl(Tuple3f)
	Point3dbl(final Tuple3d t1){ super(t1); } // end Point3dbl(Tuple3d)
	Point3dbl(final double x, final double y, final double z){ super(x, y, z); } // end Point3dbl(double, double, double)
} // end Point3dbl
