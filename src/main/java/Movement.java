/**
 * Moves one object. Each update adds acceleration to velocity, multiplies velocity by an inertia
 * factor, changes the speed along the current direction by a scalar acceleration, and then
 * advances the position by velocity times the time step. The time step comes from one static Game
 * shared by every instance, so init must run before update or updateVelocityPerSec. The class also
 * tracks an alive, dying or dead state, and it holds the position point by reference and changes
 * it in place.
 */
class Movement {
	private static Game game = null;

	static void init(final Game baller) {
		game = baller;
	}

	/**
	 * The point passed to the constructor or to setPosition is the same object that update later
	 * changes.
	 */
	private volatile Point3dbl position;
	/**
	 * Reused by each update to hold the position from before the step; update returns this same
	 * object.
	 */
	private final Point3dbl positionPrev = new Point3dbl();

	private final Vector3dbl velocityPerSec = new Vector3dbl();
	private final Vector3dbl acceleration = new Vector3dbl();

	/**
	 * Base raised to a power of the time step to scale velocity; 1 leaves velocity unchanged.
	 */
	private double inertiaOfMove = 1;

	private double accelerationScalar = 0;

	private volatile Life life = Life.ALIVE;

	Movement() {
		this(0, 0, 0, 0, 0, 0, 1);
	}

	Movement(Point3dbl position) {
		this.position = position;
	}

	Movement(final double vx, final double vy, final double vz,
			final double ax, final double ay, final double az, final double inertia) {
		this.velocityPerSec.set(vx, vy, vz);
		this.acceleration.set(ax, ay, az);
		this.position = new Point3dbl();
		this.inertiaOfMove = inertia;
	}

	Movement(final Vector3dbl velocity, final Vector3dbl acceleration, final double inertia) {
		this.velocityPerSec.set(velocity);
		this.acceleration.set(acceleration);
		this.position = new Point3dbl();
		this.inertiaOfMove = inertia;
	}
	
	final Vector3dbl getVelocityPerSec() {
		return velocityPerSec;
	}
	
	final double getVelocityPerSecX() {
		return velocityPerSec.getX();
	}
	
	final double getVelocityPerSecY() {
		return velocityPerSec.getY();
	}
	
	final double getVelocityPerSecZ() {
		return velocityPerSec.getZ();
	}
	
	final void setVelocityPerSec(final double x, final double y, final double z) {
		velocityPerSec.set(x, y, z);
	}
	
	final void setVelocityPerSec(final Vector3dbl velocity) {
		velocityPerSec.set(velocity);
	}

	final void setVelocityPerSec(final double velocity) {
		// A zero vector has no direction to keep, so the speed is set along negative Z; otherwise
		// the direction is kept and the length is set. Example: (3, 4, 0) with 10 becomes (6, 8,
		// 0).
		if (velocityPerSec.getX() == 0   && velocityPerSec.getY() == 0 && velocityPerSec.getZ() == 0) {
			velocityPerSec.set(0, 0, -velocity);
		}
		else {
			velocityPerSec.normalize();
			velocityPerSec.scale(velocity);
		}
	}
	
	final void setVelocityPerSecSubScale(final Point3dbl position, final Point3dbl neighbor, final double velocity) {
		// The difference is not normalized, so the length is distance times velocity: position (2,
		// 0, 0), neighbor at the origin and velocity 3 give (6, 0, 0).
		velocityPerSec.sub(position, neighbor);
		velocityPerSec.scale(velocity);
	}

	final void setVelocityPerSecScale(final Vector3dbl velocityPerSec, final double scale) {
		this.velocityPerSec.scale(scale, velocityPerSec);
	}
	
	final void addVelocityPerSecScale(final Vector3dbl velocityPerSec, final double scale) {
		this.velocityPerSec.scaleAdd(scale, velocityPerSec, this.velocityPerSec);
	}
	
	final void addVelocityPerSec(final Vector3dbl velocity) {
		this.velocityPerSec.add(velocity);
	}
	
	final void setAcceleration(final double x, final double y, final double z) {
		acceleration.set(x, y, z);
	}
	
	final void setAcceleration(final Vector3dbl acceleration) {
		this.acceleration.set(acceleration);
	}
	
	final Vector3dbl getAcceleration() {
		return acceleration;
	}
	
	final void setInertiaMove(final double inertia) {
		inertiaOfMove = inertia;
	}
	
	final double getInertiaOfMove() {
		return inertiaOfMove;
	}

	final Vector3dbl updateVelocityPerSec() {
		velocityPerSec.scaleAdd(game.getTimeStepSecond(), acceleration, velocityPerSec);
		// Unlike update, the inertia exponent is the time step alone, and the position does not
		// move.
		velocityPerSec.scale(Math.pow(inertiaOfMove, game.getTimeStepSecond()));
		double v = velocityPerSec.lengthSquared();
		if (v != 0) {
			v = Math.sqrt(v);
			velocityPerSec.scale((v + accelerationScalar * game.getTimeStepSecond()) / v);
		}
		return velocityPerSec;
	}
	
	// inertiaOfMove is applied 1024 times per second of time step
	final Point3dbl update() {
		velocityPerSec.scaleAdd(game.getTimeStepSecond(), acceleration, velocityPerSec);
		// Example: inertia 0.999 with a step of 1/64 s gives 0.999 to the 16th power, about 0.984.
		velocityPerSec.scale(Math.pow(inertiaOfMove, game.getTimeStepSecond() * 1024));
		double v = velocityPerSec.lengthSquared();
		// Rescales so that length v becomes v + accelerationScalar × step. A zero vector is
		// skipped to avoid dividing by zero, so the scalar alone cannot start motion. Example:
		// speed 2, scalar 1 and step 0.5 give a factor of 1.25 and a speed of 2.5.
		if (v != 0) {
			v = Math.sqrt(v);
			velocityPerSec.scale((v + accelerationScalar * game.getTimeStepSecond()) / v);		
		}
		// Saves the old position first, because the new one is written into the same position
		// object.
		positionPrev.set(getPosition());
		getPosition().scaleAdd(game.getTimeStepSecond(), velocityPerSec, positionPrev);
		return positionPrev;
	}

	final double getEnergy(final double mass) {
		// Example: mass 2 with velocity (3, 4, 0) gives 0.5 × 2 × 25 = 25.
		return 0.5 * mass * velocityPerSec.lengthSquared();
	}
	
	final double getAccelerationScalar() {
		return accelerationScalar;
	}
	
	final void setAccelerationScalar(final double accelerationScalar) {
		this.accelerationScalar = accelerationScalar;
	}
	
	void setDead() {
		life = Life.DEAD;
	}
	
	void setAlive() {
		life = Life.ALIVE;
	}
	
	void setDying() {
		life = Life.DYING;
	}
	
	final boolean isAlive() {
		if (life == Life.ALIVE) return true;
		return false;
	}
	
	final boolean isDying() {
		if (life == Life.DYING) return true;
		return false;
	}
	
	final boolean isDead() {
		if (life == Life.DEAD) return true;
		return false;
	}
	
	final void reset() {
		// Clears motion only; position, inertia and life state stay as they are.
		setVelocityPerSec(0, 0, 0);
		setAcceleration(0, 0, 0);
		setAccelerationScalar(0);
	}
	
	final Point3dbl getPosition() {
		return position;
	}
	
	final double getPositionX() {
		return position.getX();
	}
	
	final double getPositionY() {
		return position.getY();
	}
	
	final double getPositionZ() {
		return position.getZ();
	}

	final void setPosition(final Point3dbl position) {
		this.position = position;
	}

	final void setPosition(final double x, final double y, final double z) {
		// Reuses the existing point when there is one, so anything holding that reference sees the
		// new coordinates.
		if (position == null) {
			position = new Point3dbl(x, y, z);
		}
		else {
			position.set(x, y, z);
		}
	}
}
