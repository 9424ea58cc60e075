import javax.vecmath.Quat4d;
import javax.vecmath.Quat4f;
import javax.vecmath.Tuple4d;
import javax.vecmath.Tuple4f;

/**
 * @see javax.vecmath.Quat4d
 *
 */
final class Quat4dbl extends Quat4d {
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor forwards unchanged to Quat4d, so any normalizing or conversion is Quat4d's
	 * own.
	 */
	Quat4dbl(){ super(); } // end Quat4dbl()
	Quat4dbl(final double[] q1){ super(q1); } // end Quat4dbl(double[])
	Quat4dbl(final Quat4d q1){ super(q1); } // end Quat4dbl(Quat4d)
	Quat4dbl(final Quat4f q1){ super(q1); } // end Quat4dbl(Quat4f)
	Quat4dbl(final Tuple4f t1){ super(t1); } // end Quat4dbl(Tuple4f)
	Quat4dbl(final Tuple4d t1){ super(t1); } // end Quat4dbl(Tuple4d)
	Quat4dbl(final double x, final double y, final double z, final double w){ super(x, y, z, w); } // end Quat4dbl(double, double, double, double)
} // end Quat4dbl
