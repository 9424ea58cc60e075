/**
 * Missile attacks by zigzag movement
 * 
 */
final class MissileZigzag extends Missile {

	/** time interval to change direction: seconds */
	private final double	turnInterval	= 0.5;
	private double			turnToWait		= turnInterval;

	MissileZigzag(final double radius) {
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
		turnToWait -= game.getTimeStepSecond();
		// Repeating cycle: for 0.5 s the course is kept, for the next 0.5 s the velocity vector is
		// zeroed, and then the missile re-aims at the point at velocityPerSec and the wait
		// restarts.
		if (turnToWait > 0.) {
		} else if (turnToWait > -turnInterval) {
			setVelocityPerSec(0., 0., 0.);
		} else {
			turnToWait = turnInterval;
			subNormalizeScaleVelocityPerSec(point, getP1(), velocityPerSec);
		}
	}
}
