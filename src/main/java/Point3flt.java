import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

/**
 * Adds nothing to Point3f. Every constructor forwards unchanged, and the Point3d and Tuple3d forms
 * narrow doubles to float.
 */
final class Point3flt extends Point3f {
	private static final long serialVersionUID = 1L;

	Point3flt() { super(); } // end Point3flt()
	Point3flt(final float[] p1) { super(p1); } // end Point3flt(float[])
	Point3flt(final Point3f p1) { super(p1); } // end Point3flt(Point3f)
	Point3flt(final Point3d p1) { super(p1); } // end Point3flt(Point3d)
	Point3flt(final Tuple3f t1) { super(t1); } // end Point3flt(Tuple3f)
	Point3flt(final Tuple3d t1) { super(t1); } // end Point3flt(Tuple3d)
	Point3flt(final float x, final float y, final float z) { super(x, y, z); } // end Point3flt(float, float, float)
} // end Point3flt
