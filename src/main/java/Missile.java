/**
 * Abstract steerable projectile on top of BallMoving that holds a turn limit, a search cone angle
 * and distance, a target faction and a target, while subclasses decide how to steer through
 * turnToTarget and turnToPoint. update(point) steers toward the point before calling BallMoving's
 * update, so the turn already applies to that step's movement. The setVelocityPerSec(double)
 * override keeps a scalar copy of the speed in velocityPerSec.
 */
abstract class Missile extends BallMoving {

	private double		angleTurnMax				= 1.0;
	/**
	 * Compared by MissileCurve with a vecmath angle in radians; 3.0 is just under pi, so by
	 * default nearly every direction lies inside the cone.
	 */
	private double		searchRangeAngle			= 3.0;
	private double		searchRangeDistance			= 8192.0;

	private Faction		targetFaction;
	private Shooter		target						= null;

	/**
	 * Scalar speed, 512 by default; MissileZigzag uses it to restore speed after a stop.
	 */
	double				velocityPerSec				= 512.0;

	/**
	 * Scratch point reused by subclasses for a predicted target position on each step.
	 */
	final Point3dbl		imaginary					= new Point3dbl();

	Missile() {
		this(1.0);
	}

	Missile(final double radius) {
		this(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, radius);
	}

	Missile(final double x0, final double y0, final double z0, final double x1, final double y1, final double z1, final double radius) {
		super(x0, y0, z0, x1, y1, z1, radius);
	}

	Missile(final Point3dbl start, final Point3dbl end, final double radius) {
		super(start, end, radius);
	}

	Missile(final double x0, final double y0, final double z0, final double radius) {
		super(x0, y0, z0, radius);
	}

	Missile(final Point3dbl p, final double radius) {
		super(p, radius);
	}

	final void setAngleTurnMax(final double angle) {
		angleTurnMax = angle;
	}

	final void setSearchRangeAngle(final double angle) {
		searchRangeAngle = angle;
	}

	final void setTargetFaction(final Faction faction) {
		targetFaction = faction;
	}

	final void setSearchRangeDistance(final double distance) {
		searchRangeDistance = distance;
	}

	final void update(final Point3dbl target) {
		turnToPoint(target);
		super.update();
	}

	abstract void turnToTarget();

	abstract void turnToPoint(final Point3dbl point);

	final Shooter getTarget() {
		return target;
	}

	final void setTarget(final Shooter target) {
		this.target = target;
	}

	final double getSearchRangeAngle() {
		return searchRangeAngle;
	}

	final double getSearchRangeDistance() {
		return searchRangeDistance;
	}

	final double getAngleTurnMax() {
		return angleTurnMax;
	}

	@Override
	final void setVelocityPerSec(final double velocityPerSec) {
		super.setVelocityPerSec(velocityPerSec);
		this.velocityPerSec = velocityPerSec;
	}
}
