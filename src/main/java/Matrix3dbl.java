/*
 * Package-private Matrix3d subclass whose constructors each pass straight to the matching vecmath
 * Matrix3d constructor, adding no state or behavior of its own.
 */
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;

final class Matrix3dbl extends Matrix3d {

	private static final long	serialVersionUID	= 1L;

	Matrix3dbl() {
		super();
	}

	Matrix3dbl(final double[] matrix) {
		super(matrix);
	}

	Matrix3dbl(final Matrix3d matrix) {
		super(matrix);
	}

	Matrix3dbl(final Matrix3f matrix) {
		super(matrix);
	}

	Matrix3dbl(final double m00, final double m01, final double m02, final double m10, final double m11, final double m12, final double m20, final double m21, final double m22) {
		super(m00, m01, m02, m10, m11, m12, m20, m21, m22);
	}
}
