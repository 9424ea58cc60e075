/*
 * A subclass of vecmath's AxisAngle4d that forwards each constructor to its superclass and adds no
 * fields or behaviour of its own.
 */
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3d;

final class AxisAngle4dbl extends AxisAngle4d {
	private static final long serialVersionUID = 1L;

	AxisAngle4dbl() {
		super();
	}
	AxisAngle4dbl(double[] _a) {
		super(_a);
	}
	AxisAngle4dbl(AxisAngle4d _a1) {
		super(_a1);
	}
	AxisAngle4dbl(AxisAngle4f _a2) {
		super(_a2);
	}
	AxisAngle4dbl(Vector3d axis, double angle) {
		super(axis, angle);
	}
	AxisAngle4dbl(double x, double y, double z, double angle) {
		super(x, y, z, angle);
	}
}
