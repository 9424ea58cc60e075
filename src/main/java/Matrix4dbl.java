import javax.vecmath.Matrix4d;

/**
 * Adds no state. Both constructors just forward to Matrix4d.
 */
final class Matrix4dbl extends Matrix4d {

	private static final long	serialVersionUID	= 1L;

	Matrix4dbl() {
		super();
	}

	Matrix4dbl(final double[] matrix) {
		super(matrix);
	}
}
