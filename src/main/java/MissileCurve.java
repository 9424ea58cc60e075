/**
 * Missile that attacks by drawing a curve
 * 
 */
class MissileCurve extends Missile {

	private final Vector3dbl	directionSelf				= new Vector3dbl();
	private final Vector3dbl	targetDirectionTmp			= new Vector3dbl();
	private final Vector3dbl	axis						= new Vector3dbl();
	private final AxisAngle4dbl	axisAngle					= new AxisAngle4dbl();

	private final Matrix3dbl	rotate						= new Matrix3dbl();

	MissileCurve() {
		super();
	}

	MissileCurve(final double radius) {
		super(radius);
	}

	public MissileCurve(final double x0, final double y0, final double z0, final double x1, final double y1, final double z1, final double radius) {
		super(x0, y0, z0, x1, y1, z1, radius);
	}

	MissileCurve(final Point3dbl start, final Point3dbl end, final double radius) {
		super(start, end, radius);
	}

	MissileCurve(final double x0, final double y0, final double z0, final double radius) {
		super(x0, y0, z0, radius);
	}

	MissileCurve(final Point3dbl p, final double radius) {
		super(p, radius);
	}

	/**
	 * Same lead-aiming as turnToTarget(), but for a target passed in instead of the stored one.
	 */
	final void turnToTarget(final Shooter target) {
		if (target == null || !target.isAlive()) {
			return;
		}

		final double velocityPerSecLength = getVelocityPerSec().length();
		if (velocityPerSecLength > 0.) {

			// Leads the target: flight time is distance over own speed, and the aim point is the
			// target's position plus that time times its velocity; at 1024 units and speed 512 the
			// time is 2, so a target velocity of (10, 0, 0) puts the aim point 20 units ahead in
			// x.
			final double time = getPosition().distance(target.getPosition()) / velocityPerSecLength;

			imaginary.scaleAdd(time, target.getVelocity(), target.getPosition());
			turnToPoint(imaginary);
		} else {
			turnToPoint(target.getPosition());
		}
	}

	@Override
	final void turnToTarget() {
		if (getTarget() == null || !getTarget().isAlive()) {
			return;
		}

		final double velocityPerSecLength = getVelocityPerSec().length();
		if (velocityPerSecLength > 0.) {

			final double time = getPosition().distance(getTarget().getPosition()) / velocityPerSecLength;

			imaginary.scaleAdd(time, getTarget().getVelocity(), getTarget().getPosition());
			turnToPoint(imaginary);
		} else {
			turnToPoint(getTarget().getPosition());
		}
	}

	@Override
	final void turnToPoint(final Point3dbl target) {
		directionSelf.set(getVelocityPerSec());
		directionSelf.normalize();
		targetDirectionTmp.sub(target, getP1());
		final double targetAngle = directionSelf.angle(targetDirectionTmp);

		// A point outside the search cone leaves the course unchanged.
		if (targetAngle > getSearchRangeAngle()) {
			return;
		}

		axis.cross(directionSelf, targetDirectionTmp);

		/* Exactly opposite directions give no rotation axis from the cross product, so use the Y axis */
		if (axis.x == 0 && axis.y == 0 && axis.z == 0 && targetAngle == Math.PI) {
			axis.set(0., 1., 0.);
		}

		// The turn per step is capped at angleTurnMax times the time step; at 1.0 and a 1/30 s
		// step that is about 0.033 rad, while smaller angles are turned in full.
		axisAngle.set(axis, Math.min(targetAngle, getAngleTurnMax() * game.getTimeStepSecond()));

		rotate.set(axisAngle);
		// Rotating the velocity vector in place changes its direction but keeps its length, so
		// speed is unchanged.
		rotate.transform(getVelocityPerSec());
	}
}
