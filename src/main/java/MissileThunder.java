/**
 * Steers with random jitter: each call adds a random offset in [-1, 1) radians to the angle toward
 * the point and rotates the turning axis about the flight direction by a random angle in [-0.5,
 * 0.5). It then turns the velocity by the full jittered angle, with no per-step limit and no
 * search cone. turnToTarget aims at the target's current position without leading it.
 */
final class MissileThunder extends Missile {

	private final Vector3dbl	directionSelf		= new Vector3dbl();
	private final Vector3dbl	targetDirectionTmp	= new Vector3dbl();
	private final Vector3dbl	axis				= new Vector3dbl();
	private final AxisAngle4dbl	axisAngle			= new AxisAngle4dbl();
	private final Matrix3dbl	rotate				= new Matrix3dbl();

	MissileThunder(final double radius) {
		super(radius);
	}

	@Override
	final void turnToTarget() {
		if (getTarget() == null) {
			return;
		}
		turnToPoint(getTarget().getPosition());
	}

	@Override
	final void turnToPoint(final Point3dbl point) {
		double targetAngle = 0.;
		{
			directionSelf.set(getVelocityPerSec());
			targetDirectionTmp.sub(point, getP1());
			targetAngle = directionSelf.angle(targetDirectionTmp);
		}

		targetAngle += (game.getRandom().nextDouble() * 2. - 1.);

		axis.cross(directionSelf, targetDirectionTmp);

		axisAngle.set(directionSelf, game.getRandom().nextDouble() - 0.5);
		rotate.set(axisAngle);
		rotate.transform(axis);

		/* Exactly opposite directions give no rotation axis from the cross product, so use the Y axis */
		if (axis.x == 0 && axis.y == 0 && axis.z == 0 && targetAngle == Math.PI) {
			axis.set(0., 1., 0.);
		}

		axisAngle.set(axis, targetAngle);

		rotate.set(axisAngle);
		rotate.transform(getVelocityPerSec());
	}
}
