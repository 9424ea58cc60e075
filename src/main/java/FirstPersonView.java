// FPV for everything
class FirstPersonView {
  /**
   * Axis index constants 0, 1 and 2 for X, Y and Z, with XYZ as the count of axes.
   */
  static final int X = 0;
  static final int Y = 1;
  static final int Z = 2;
  static final int XYZ = 3;
  /**
   * Shared by every instance and set only by init(Game); update, the turn and roll methods,
   * timeToLiveDown(), accelerateToPoint and calcDistanceOwn read it, so init(Game) must run before
   * any of them.
   */
  static Game game = null;
  static GLUtility glutil = null;

  // Move, velocity, acceleration
  private final Vector3dbl direction = new Vector3dbl(0, 0, -1.0);
  /**
   * direction, upper and right form the view frame; normalize() keeps them as mutually
   * perpendicular unit vectors, and right always holds the result of the last normalize() or
   * calcRight().
   */
  private final Vector3dbl upper = new Vector3dbl(0, 1.0, 0);
  private final Vector3dbl right = new Vector3dbl(1.0, 0, 0);
  /**
   * Holds position, velocity, acceleration, move inertia and the alive/dying/dead state; most
   * position and velocity methods here pass straight through to it.
   */
  final Movement movement = new Movement();
  /**
   * Angular velocity as an axis and angle; update() turns the frame by it each step and decays its
   * angle by inertiaOfSpin.
   */
  final AxisAngle4dbl spin = new AxisAngle4dbl();
  /**
   * Per-tick decay factor for the spin angle; 1.0 keeps the spin constant, and for example 0.99
   * with a 1/64 s step multiplies the angle by 0.99^16, about 0.85, per step.
   */
  double inertiaOfSpin = 1.0;

  /**
   * Turn rate limit in radians per second used by turnToPoint and yawToPoint; at 8.0 with a 1/60 s
   * step the frame may turn about 0.133 rad per call.
   */
  double angleSpeed = 8.0;
  /**
   * In turnToPoint, the largest angle left unturned after one call when the remaining gap exceeds
   * it.
   */
  double angleTargetRangeCompulsion = 4.0;

  // Lifetime
  double timeToLiveSecond = Double.MAX_VALUE;

  // Orientation for Aim
  Vector3dbl shootDirection = direction;
  /**
   * After init() shootDirection and shootUpper are the same objects as direction and upper, so
   * setShootDirection and setShootUpper write into the view frame until newShootDirection or
   * newShootUpper gives them their own vectors.
   */
  Vector3dbl shootUpper = upper;
  private final Vector3dbl shootRight = new Vector3dbl(1.0, 0, 0);

  /**
   * Cached distance to the game's own position, 0.0 until calcDistanceOwn() first runs.
   */
  private double distanceOwn = 0.0;
  /**
   * Scratch quaternions for addSpin, so combining rotations creates no objects per call.
   */
  private final Quat4dbl spinAdd = new Quat4dbl();
  private final Quat4dbl spinTmp = new Quat4dbl();
  /**
   * Scratch values shared by all rotating methods; their contents are meaningful only within a
   * single call.
   */
  final Matrix3dbl rotate = new Matrix3dbl();
  final AxisAngle4dbl axisAngle = new AxisAngle4dbl();
  final Vector3dbl axis = new Vector3dbl();
  private final Vector3dbl targetDirection = new Vector3dbl();
  /**
   * Angle in radians that rollToUpper and turnToUpper ignore, subtracting it from the gap before
   * rotating.
   */
  double angleRollMargin = 0.5;
  double angleRollMax = 8.0;

  /**
   * Default per-tick fraction of the turn gap kept by turnToPointAsymptotic: 1 - 0.5^7 =
   * 0.9921875.
   */
  double turnRateAsymptotic = (1.0 - Math.pow(0.5, 7.0));
  private final Vector3dbl targetVector = new Vector3dbl();

  /**
   * Stores the game and its GL utility in the static fields shared by all views.
   */
  static void init(Game baller) {
    game = baller;
    glutil = game.glutil;
  }

  /**
   * Starts at the origin looking along -Z with +Y up.
   */
  FirstPersonView() {
    this(0.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
  }

  /**
   * The direction and upper given need not be unit length or perpendicular; init() normalizes them
   * and re-derives upper.
   */
  FirstPersonView(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
    movement.setPosition(px, py, pz);
    direction.set(vx, vy, vz);
    upper.set(ux, uy, uz);
    init();
  }

  FirstPersonView(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
    movement.setPosition(position.getX(), position.getY(), position.getZ());
    this.direction.set(direction);
    this.upper.set(upper);
    init();
  }

  FirstPersonView(Point3dbl position, Vector3dbl direction, Vector3dbl upper, AxisAngle4dbl spin) {
    movement.setPosition(position.getX(), position.getY(), position.getZ());
    this.direction.set(direction);
    this.upper.set(upper);
    this.spin.set(spin);
    init();
  }

  /**
   * Re-derives the frame, then points the aim vectors at the frame's own direction and upper
   * objects.
   */
  private void init() {
    normalize();
    shootDirection = direction;
    shootUpper = upper;
  }

  // Position
  void setPosition(double x, double y, double z) {
    movement.setPosition(x, y, z);
  }

  void setPosition(Point3dbl position) {
    movement.setPosition(position.getX(), position.getY(), position.getZ());
  }

  Point3dbl getPosition() {
    return movement.getPosition();
  }

  final double getPositionX() {
    return movement.getPositionX();
  }

  final double getPositionY() {
    return movement.getPositionY();
  }

  final double getPositionZ() {
    return movement.getPositionZ();
  }

  // Direction
  final void setDirection(double x, double y, double z) {
    direction.set(x, y, z);
    normalize();
  }

  final void setDirection(Vector3dbl direction) {
    this.direction.set(direction);
    normalize();
  }

  /**
   * Copies the array into direction, then normalizes and re-derives right and upper.
   */
  void setDirection(double[] direction) {
    this.direction.set(direction);
    normalize();
  }

  /**
   * Points the direction from source toward destination.
   */
  final void setDirectionSub(Point3dbl destination, Point3dbl source) {
    // Sets direction to destination minus source, then normalizes it.
    direction.sub(destination, source);
    normalize();
  }

  /**
   * Points the direction from the current position toward target.
   */
  void setDirectionToward(Point3dbl target) {
    direction.sub(target, getPosition());
    normalize();
  }

  Vector3dbl getDirection() {
    return direction;
  }

  final double getDirectionX() {
    return direction.getX();
  }

  final double getDirectionY() {
    return direction.getY();
  }

  final double getDirectionZ() {
    return direction.getZ();
  }

  // upper
  final void setUpper(double x, double y, double z) {
    // Sets upper, then normalize() re-derives it perpendicular to direction, so only its part
    // across direction is kept.
    upper.set(x, y, z);
    calcRight();
    normalize();
  }

  final void setUpper(Vector3dbl upper) {
    this.upper.set(upper);
    calcRight();
    normalize();
  }

  void setUpper(double[] upper) {
    this.upper.set(upper);
    calcRight();
    normalize();
  }

  Vector3dbl getUpper() {
    return upper;
  }

  final double getUpperX() {
    return upper.getX();
  }

  final double getUpperY() {
    return upper.getY();
  }

  final double getUpperZ() {
    return upper.getZ();
  }

  /**
   * Order matters: setDirection normalizes against the old upper, then setUpper rebuilds right and
   * upper from the new direction.
   */
  final void set(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
    setPosition(position);
    setDirection(direction);
    setUpper(upper);
  }

  final void setSpin(Vector3dbl axis, double angle) {
    spin.set(axis, angle);
  }

  final void setSpin(double x, double y, double z, double angle) {
    spin.set(x, y, z, angle);
  }

  /**
   * Copies position, direction and upper only; spin, movement and aim vectors of fpv are not
   * copied.
   */
  final void set(FirstPersonView fpv) {
    set(fpv.getPosition(), fpv.getDirection(), fpv.getUpper());
  }

  // Rotate direction
  final void addSpin(Vector3dbl axis, double angle) {
    // Composes the current spin with the added axis and angle as quaternions, keeping the current
    // spin as the left operand.
    spinTmp.set(spin);
    axisAngle.set(axis, angle);
    spinAdd.set(axisAngle);
    spinTmp.mul(spinAdd);
    spin.set(spinTmp);
  }

  final void addSpin(AxisAngle4dbl roll) {
    spinTmp.set(spin);
    spinAdd.set(roll);
    spinTmp.mul(spinAdd);
    spin.set(spinTmp);
  }

  public final void setInertiaSpin(double inertiaOfSpin) {
    this.inertiaOfSpin = inertiaOfSpin;
  }

  /**
   * Builds acceleration in the local frame: x along right, y along upper and z against direction,
   * so z = -1 accelerates forward; calcRight() is called first so right matches the current frame.
   */
  final void setAccelerationByDirection(double x, double y, double z) {
    calcRight();
    getAcceleration().scale(x, right);
    getAcceleration().scaleAdd(y, upper, getAcceleration());
    getAcceleration().scaleAdd(-z, direction, getAcceleration());
  }

  /**
   * Sets only the right and upper parts of the acceleration; nothing is added along direction.
   */
  final void setAccelerationByDirection(double x, double y) {
    calcRight();
    getAcceleration().scale(x, right);
    getAcceleration().scaleAdd(y, upper, getAcceleration());
  }

  /**
   * Adds -z times direction onto the acceleration already stored instead of replacing it.
   */
  final void setAccelerationByDirection(double z) {
    calcRight();
    getAcceleration().scaleAdd(-z, direction, getAcceleration());
  }

  final void setAccelerationByDirection(Vector3dbl acceleration) {
    setAccelerationByDirection(acceleration.getX(), acceleration.getY(), acceleration.getZ());
  }

  final void addVelocityByDirection(Vector3dbl v) {
    addVelocityByDirection(v.getX(), v.getY(), v.getZ());
  }

  /**
   * Uses the cached right from the last normalize() rather than recomputing it; -z is forward, as
   * in move().
   */
  final void addVelocityByDirection(double x, double y, double z) {
    getVelocityPerSec().scaleAdd(x, getRight(), getVelocityPerSec());
    getVelocityPerSec().scaleAdd(y, upper, getVelocityPerSec());
    getVelocityPerSec().scaleAdd(-z, direction, getVelocityPerSec());
  }

  final void setVelocityByDirection(double x, double y, double z) {
    getVelocityPerSec().scale(x, getRight());
    getVelocityPerSec().scaleAdd(y, upper, getVelocityPerSec());
    getVelocityPerSec().scaleAdd(-z, direction, getVelocityPerSec());
  }

  // Aim rotation
  final void aimRadians(double x, double y) {
    // First rotates upper about direction by -atan2(y, x) to get the tilt axis, then tilts
    // direction and upper about that axis by the length of (x, y); for x = 0, y = 0.1 the axis is
    // upper turned a quarter turn about direction and the tilt is 0.1 rad.
    axisAngle.set(direction, -Math.atan2(y, x));
    rotate.set(axisAngle);
    rotate.transform(upper, axis); // rotate axis
    axisAngle.set(axis, -Math.sqrt(x * x + y * y));
    rotate.set(axisAngle);
    rotate.transform(upper);
    rotate.transform(direction);

    normalize();
  }

  final void aimDegrees(double x, double y) {
    aimRadians(Math.toRadians(x), Math.toRadians(y));
  }

  // Right angle
  final void normalize() {
    // Order matters: direction is normalized, right is rebuilt from direction and upper, then
    // upper is rebuilt from right and direction so all three end up perpendicular.
    direction.normalize();
    calcRight();
    upper.cross(right, direction);
    upper.normalize();
  }

  final Vector3dbl calcRight() {
    // cross in left-hand base
    right.cross(direction, upper);
    right.normalize();
    return right;
  }

  final Vector3dbl getRight() {
    return right;
  }

  final double getRightX() {
    return right.getX();
  }

  final double getRightY() {
    return right.getY();
  }

  final double getRightZ() {
    return right.getZ();
  }

  final void rollDegrees(double angle) {
    rollRadians(Math.toRadians(angle));
  }

  final void rollRadians(double angle) {
    // Rotates upper about the view direction; normalize() then rebuilds right to match.
    axisAngle.set(direction, angle); // Left-hand rotate
    rotate.set(axisAngle);
    rotate.transform(upper);
    normalize();
  }

  final void move(Vector3dbl v) {
    move(v.getX(), v.getY(), v.getZ());
  }

  /**
   * Moves in the local frame: x along right, y along upper and -z along direction, so move(0, 0,
   * -1) advances one unit forward.
   */
  final void move(double x, double y, double z) {
    getPosition().scaleAdd(x, getRight(), getPosition());
    getPosition().scaleAdd(y, upper, getPosition());
    getPosition().scaleAdd(-z, direction, getPosition());
  }

  void update() {
    // Movement is stepped first, then the spin angle decays by inertiaOfSpin^(dt·1024); the
    // rotation applied this step is that angle times dt·1024.
    movement.update();
    spin.angle *= Math.pow(inertiaOfSpin, game.getTimeStepSecond() * 1024.0);
    axisAngle.set(spin.getX(), spin.getY(), spin.getZ(), spin.getAngle() * game.getTimeStepSecond() * 1024.0);
    updateBySpin(axisAngle);
  }

  /**
   * Subtracts one time step; timeToLiveSecond starts at Double.MAX_VALUE and setDead() sets it to
   * 0.
   */
  final void timeToLiveDown() {
    timeToLiveSecond -= game.getTimeStepSecond();
  }

  final void timeToLiveDown(double ttl) {
    timeToLiveSecond -= ttl;
  }

  private final void updateBySpin(AxisAngle4dbl spin) {
    // Rotates direction and upper by the same matrix, then normalize() rebuilds right and removes
    // rounding drift.
    rotate.set(spin);
    rotate.transform(direction);
    rotate.transform(upper);
    normalize();
  }

  final void addVelocityPerSec(Vector3dbl velocity) {
    movement.addVelocityPerSec(velocity);
  }

  final void addVelocityPerSec(double scale, Vector3dbl direction) {
    movement.addVelocityPerSecScale(direction, scale);
  }

  final void addVelocityPerSec(double scale) {
    addVelocityPerSec(scale, getDirection());
  }

  /**
   * Adds addVelocity·dt to the velocity along the unit vector from the current position toward
   * targetPosition.
   */
  final void accelerateToPoint(Point3dbl targetPosition, double addVelocity) {
    targetVector.sub(targetPosition, getPosition());
    targetVector.normalize();
    addVelocityPerSec(addVelocity * game.getTimeStepSecond(), targetVector);
  }

  final Vector3dbl getAcceleration() {
    return movement.getAcceleration();
  }

  final double getInertia() {
    return movement.getInertiaOfMove();
  }

  final Vector3dbl getVelocityPerSec() {
    return movement.getVelocityPerSec();
  }

  final void setVelocityPerSec(Vector3dbl velocity) {
    movement.setVelocityPerSec(velocity);
  }

  final void setAcceleration(double x, double y, double z) {
    movement.setAcceleration(x, y, z);
  }

  final void setAcceleration(Vector3dbl acceleration) {
    movement.setAcceleration(acceleration);
  }

  public final void setInertiaMove(double inertia) {
    movement.setInertiaMove(inertia);
  }

  final void setMovement(Vector3dbl velocity, Vector3dbl acceleration, double inertia) {
    movement.setVelocityPerSec(velocity);
    movement.setAcceleration(acceleration);
    movement.setInertiaMove(inertia);
  }

  final void setVelocity(double x, double y, double z) {
    movement.setVelocityPerSec(x, y, z);
  }

  final void setVelocity(Vector3dbl velocity) {
    movement.setVelocityPerSec(velocity);
  }

  /**
   * Turn toward target, limited by the angle speed
   */
  final double turnToPoint(Point3dbl target) {
    // calcTurnAxis fills targetDirection and axis; it returns false when the target is at the
    // current position, and then nothing turns and 0 is returned.
    if (!calcTurnAxis(target, targetDirection, axis)) {
      return 0.0;
    }

    // Angle between direction and target direction
    double angleDiff = direction.angle(targetDirection);
    // Facing exactly away from the target makes the cross product zero, so upper serves as the
    // turn axis.
    if (axis.getX() == 0.0 && axis.getY() == 0.0 && axis.getZ() == 0.0 && angleDiff == Math.PI) {
      axis.set(upper);
    }

    // Turns the full gap when it fits within angleSpeed·dt; otherwise turns by the limit. If more
    // than angleTargetRangeCompulsion would still remain, it turns far enough that exactly that
    // much is left. Example: limit 0.133, gap 0.5, compulsion 4 leaves 0.367, so the turn is
    // 0.133.
    double angleTurn = angleDiff;
    double angleTurnLimit = angleSpeed * game.getTimeStepSecond();
    if (angleDiff > angleTurnLimit) {
      double angleRemain = angleDiff - angleTurnLimit;
      if (angleRemain > angleTargetRangeCompulsion) {
        angleTurn = angleDiff - angleTargetRangeCompulsion;
      } else {
        angleTurn = angleTurnLimit;
      }
    }

    axisAngle.set(axis, angleTurn);
    // Rotate along a vector
    rotate.set(axisAngle);
    rotate.transform(upper);
    rotate.transform(direction);

    normalize();
    return angleTurn;
  }

  final double turnToPointAsymptotic(Point3dbl target) {
    return turnToPointAsymptotic(target, turnRateAsymptotic);
  }

  // Asymptotic adjustment
  final double turnToPointAsymptotic(Point3dbl target, double turnRateAsymptotic) {
    if (!calcTurnAxis(target, targetDirection, axis)) {
      return 0.0;
    }

    // Angle to target
    double angleDiff = direction.angle(targetDirection);
    if (axis.getX() == 0.0 && axis.getY() == 0.0 && axis.getZ() == 0.0 && angleDiff == Math.PI) {
      axis.set(upper);
    }

    // The gap left after this call is gap·rate^(dt·1024); with the default rate and dt = 1/64 that
    // is about 0.88 of the gap, so about 12% is turned. The fraction turned over one second is the
    // same at any step size.
    double angleTurnRemain = angleDiff * Math.pow(turnRateAsymptotic, game.getTimeStepSecond() * 1024.0);
    axisAngle.set(axis, angleDiff - angleTurnRemain);

    // Rotate
    rotate.set(axisAngle);
    rotate.transform(upper);
    rotate.transform(direction);

    normalize();
    return angleDiff - angleTurnRemain;
  }

  /**
   * Writes the vector to the target into targetDirection and direction × targetDirection into
   * turnAxis; the axis is not normalized, and it is zero when the target lies straight ahead or
   * straight behind.
   */
  private final boolean calcTurnAxis(Point3dbl targetPosition, Vector3dbl targetDirection, Vector3dbl turnAxis) {
    // Get target vector
    targetDirection.sub(targetPosition, getPosition());

    if (targetDirection.getX() == 0.0 && targetDirection.getY() == 0.0 && targetDirection.getZ() == 0.0) {
      return false;
    }

    // Turn axis
    turnAxis.cross(direction, targetDirection);
    return true;
  }

  final void yawToPoint(Point3dbl target) {
    // Calc yaw
    double current = Math.atan2(getDirectionZ(), getDirectionX());
    double toward = Math.atan2(target.getZ() - getPositionZ(), target.getX() - getPositionX());
    double angleDiff = toward - current;

    // Wrap
    if (angleDiff < -Math.PI) {
      angleDiff += 2 * Math.PI;
    }
    if (angleDiff > Math.PI) {
      angleDiff -= 2 * Math.PI;
    }

    // Clamps the turn magnitude to angleSpeed·dt and keeps the sign of the difference.
    double angleTurnLimit = angleSpeed * game.getTimeStepSecond();
    double angleTurn = Math.abs(angleDiff);
    if (angleTurn > angleTurnLimit) {
      angleTurn = angleTurnLimit;
    }
    if (angleDiff < 0.0) {
      angleTurn = -angleTurn; // turn negative
    }

    // New direction
    current += angleTurn;
    // The new direction lies flat in the XZ plane (y = 0); setDirection then rebuilds upper
    // against it.
    setDirection(Math.cos(current), 0, Math.sin(current));
    normalize();
  }

  final double distance(Point3dbl point) {
    return getPosition().distance(point);
  }

  final double getTimeToLive() {
    return timeToLiveSecond;
  }

  final void setTimeToLive(double timeToLive) {
    timeToLiveSecond = timeToLive;
  }

  final double getAngleTurnLimit() {
    return angleSpeed;
  }

  final void setAngleTurnLimit(double angleTurnLimit) {
    this.angleSpeed = angleTurnLimit;
  }

  final void setAngleTargetRangeCompulsion(double angleTargetRangeCompulsion) {
    this.angleTargetRangeCompulsion = angleTargetRangeCompulsion;
  }

  final Vector3dbl getShootDirection() {
    return shootDirection;
  }

  final double getShootDirectionX() {
    return shootDirection.getX();
  }

  final double getShootDirectionY() {
    return shootDirection.getY();
  }

  final double getShootDirectionZ() {
    return shootDirection.getZ();
  }

  final Vector3dbl getShootUpper() {
    return shootUpper;
  }

  final void setShootDirection(Vector3dbl shootDirection) {
    // Copies the vector as given, without the zero check or normalization of the x, y, z overload.
    this.shootDirection.set(shootDirection);
  }

  final void setShootDirection(double x, double y, double z) {
    // A zero vector falls back to -Z instead of being normalized.
    if (x == 0.0 && y == 0.0 && z == 0.0) {
      shootDirection.set(0.0, 0.0, -1.0);
    } else {
      shootDirection.set(x, y, z);
      shootDirection.normalize();
    }
  }

  final void setShootUpper(double x, double y, double z) {
    // A zero vector falls back to +Y; normalizeShoot() then makes shootUpper perpendicular to
    // shootDirection and unit length.
    if (x == 0.0 && y == 0.0 && z == 0.0) {
      shootUpper.set(0.0, 1.0, 0.0);
    } else {
      shootUpper.set(x, y, z);
    }
    normalizeShoot();
  }

  final void setShootUpper(Vector3dbl upper) {
    setShootUpper(upper.getX(), upper.getY(), upper.getZ());
  }

  final void setShootDirection(double dx, double dy, double dz, double ux, double uy, double uz) {
    setShootDirection(dx, dy, dz);
    setShootUpper(ux, uy, uz);
  }

  final void newShootDirection() {
    // Assigns a fresh vector, so shootDirection no longer shares an object with direction.
    shootDirection = new Vector3dbl(0.0, 0.0, -1.0);
  }

  final void newShootDirection(Vector3dbl direction) {
    shootDirection = new Vector3dbl(direction);
    shootDirection.normalize();
  }

  final void newShootDirection(double x, double y, double z) {
    if (x == 0.0 && y == 0.0 && z == 0.0) {
      newShootDirection();
    } else {
      shootDirection = new Vector3dbl(x, y, z);
      shootDirection.normalize();
    }
  }

  final void normalizeShoot() {
    // Same scheme as normalize(): shootRight from direction and upper, then shootUpper rebuilt
    // from shootRight and shootDirection; shootDirection itself is not normalized here.
    shootRight.cross(shootDirection, shootUpper);
    shootUpper.cross(shootRight, shootDirection);
    shootUpper.normalize();
  }

  final void newShootUpper(Vector3dbl upper) {
    shootUpper = null;
    // A fresh copy, so later shoot-upper changes do not touch upper.
    shootUpper = new Vector3dbl(upper);
  }

  final void newShootUpper() {
    shootUpper = null;
    shootUpper = new Vector3dbl(0.0, 1.0, 0.0);
  }

  // Calculate distance to own
  public final double calcDistanceOwn() {
    // Recomputes and caches the distance; getDistanceOwn() returns the last cached value without
    // recomputing it.
    distanceOwn = getPosition().distance(game.getOwnPosition());
    return distanceOwn;
  }

  public final double getDistanceOwn() {
    return this.distanceOwn;
  }

  void setDead() {
    // Besides marking movement dead, zeroes the time to live.
    movement.setDead();
    setTimeToLive(0.0);
  }

  void setAlive() {
    movement.setAlive();
  }

  void setDying() {
    movement.setDying();
  }

  boolean isAlive() {
    return movement.isAlive();
  }

  boolean isDying() {
    return movement.isDying();
  }

  boolean isDead() {
    return movement.isDead();
  }

  // Roll toward the given upper vector, limited per time step.
  final void rollToUpper(Vector3dbl upper) {
    // Get rotation axis
    axis.cross(this.upper, upper);

    // Angle between current and target upper, less the margin
    double angle = this.upper.angle(upper);
    angle -= getAngleRollMargin();
    if (angle <= 0.0) {
      return;
    }

    // Opposite upper vectors give a zero cross product, so direction serves as the roll axis.
    if (axis.getX() == 0.0 && axis.getY() == 0.0 && axis.getZ() == 0.0 && this.upper.angle(upper) == Math.PI) {
      axis.set(direction);
    }

    double angleRollLimit = angleRollMax * game.getTimeStepSecond();
    if (angle > angleRollLimit) {
      angle = angleRollLimit;
    }

    // Rotate along a vector
    axisAngle.set(axis, angle);
    rotate.set(axisAngle);
    // Only upper rotates; direction stays put and normalize() re-derives upper against it.
    rotate.transform(this.upper);

    normalize();
  }

  // Turn upper and direction toward the given upper vector.
  final void turnToUpper(Vector3dbl upper) {
    // Get rotation axis
    axis.cross(this.upper, upper);

    // Angle between current and target upper, less the margin
    double angle = this.upper.angle(upper);
    // Unlike rollToUpper, the gap less the margin is turned in one call with no per-step limit,
    // and direction rotates along with upper.
    angle -= getAngleRollMargin();
    if (angle <= 0.0) {
      return;
    }

    if (axis.getX() == 0.0 && axis.getY() == 0.0 && axis.getZ() == 0.0 && this.upper.angle(upper) == Math.PI) {
      axis.set(direction);
    }

    // Rotate along a vector
    axisAngle.set(axis, angle);
    rotate.set(axisAngle);
    rotate.transform(this.upper);
    rotate.transform(direction);

    normalize();
  }

  private final double getAngleRollMargin() {
    return angleRollMargin;
  }

  final void setAngleRollMargin(double angleRollMargin) {
    this.angleRollMargin = angleRollMargin;
  }

  void reset() {
    // Clears movement and the spin angle; the spin axis and the view frame keep their values.
    movement.reset();
    spin.setAngle(0.0);
  }

  public void setPosition(double[] position) {
    // Writes the array directly into the position returned by movement instead of going through
    // setPosition.
    getPosition().set(position);
  }

  final void setAngleRollMax(double angleRollMax) {
    this.angleRollMax = angleRollMax;
  }
}
