/**
 * Positions and orients this view each frame around the own ball from game, or around a nearby
 * target ball, using one of several camera modes held in modeCurrent. update dispatches on that
 * mode. Each branch reads game state, moves the inherited position, direction and upper vectors,
 * and sets lookCenterPoint, which getCenterX/Y/Z return. The setters record control flags that
 * update reads every frame: changeOffset turns them into shifts of offsetCurrent, and some modes
 * turn forward/back into changes of distance. toggleModePlay and toggleModeReplay cycle the play
 * and replay mode rings and remember the choice in modePlay or modeReplay, so restoreParameterPlay
 * and restoreParameterReplay can switch back. setFovyRadiusRadian must run before LOOKAT_BETWEEN,
 * CHASE_BETWEEN and WIDE, because their framing ranges use the reciprocals it computes.
 */
final class Camera extends FirstPersonView {
    /** カメラが注視する点 */
    private final Point3dbl lookCenterPoint = new Point3dbl();
    /** 注視する対象の BallMoving */
    private BallMoving target = null;
    /**
     * The followed view for RELATE_TARGET and TRACE_TARGET. It is looked up again whenever it is
     * null or reports isDead, and it is cleared by targetReset and both restore methods.
     */
    private FirstPersonView targetFPV = null;

    /**
     * Only modeCurrent selects the branch of update. modePlay and modeReplay keep the last mode
     * picked in each context, so the restore methods can bring it back.
     */
    private CameraMode modeCurrent = CameraMode.RELATE_OWN;
    private CameraMode modePlay = CameraMode.RELATE_OWN;
    private CameraMode modeReplay = CameraMode.RELATE_OWN;
    /**
     * A flag stays set until its setter clears it or controlRelease runs. Because update reads the
     * flags every frame, a held control keeps moving the camera.
     */
    private boolean forward = false;
    private boolean back = false;
    private boolean up = false;
    private boolean down = false;
    private boolean left = false;
    private boolean right = false;
    /**
     * When true, most modes roll the camera so its upper vector follows world +Y. When false, they
     * take upper from the own ball, from a rotation or from the geometry between two balls.
     */
    private boolean fixAxisY = true;
    /**
     * Only LOOKAT_STAGE_CENTER clamps distance to [distanceMin, distanceMax]. chaseOwn and JUMP
     * use the two bounds directly as the allowed gap to the own ball, and resetParameterToDefault
     * restores distanceDefault.
     */
    private static final double distanceMin = 2.000;
    private static final double distanceMax = 8.000;
    private static final double distanceDefault = 4.000;
    private double distance = distanceDefault;
    /** fovy/2 の sin の逆数 */
    private double reciprocalSinFovyRadiusRadian;
    /** fovy/2 の tan の逆数 */
    private double reciprocalTanFovyRadiusRadian;
    /** fovx/2 の tan の逆数 */
    private double reciprocalTanFovxRadiusRadian;

    /**
     * Default offsets handed to move for RELATE_OWN, TRACE_OWN_BEHIND and TRACE_OWN_SIDE.
     * RELATE_TARGET and TRACE_TARGET reuse the first two, scaled by the target's radius.
     */
    private final Vector3dbl offsetDefaultFPV = new Vector3dbl(0.000, 0.000, -1.000);
    private final Vector3dbl offsetDefaultTpvBehind = new Vector3dbl(0.000, 1.000, 3.000);
    private final Vector3dbl offsetDefaultTpvAround = new Vector3dbl(0.000, 0.000, 3.000);
    /**
     * Field initializers run in textual order. offsetCurrent can copy offsetDefaultFPV, and
     * offsetPlay can copy offsetCurrent, only because each is declared after the field it copies.
     */
    private final Vector3dbl offsetCurrent = new Vector3dbl(this.offsetDefaultFPV);
    /**
     * Holds the offset as last adjusted in StateOfGame.GAME, so restoreParameterPlay can return to
     * it after replay modes have changed offsetCurrent.
     */
    private final Vector3dbl offsetPlay = new Vector3dbl(this.offsetCurrent);
    /** 予測モードで 1 秒あたりに回り込める角度の上限 [rad/s] */
    private static final double angleSpeedAnticipateLimit = Math.pow(0.5, 0.0);
    /** トレース時の位置補間の速さ（1 秒あたりの補間率） */
    private static final double traceTargetAsymptoticRate = Math.pow(2.0, 4.0);

    /** カメラの移動先の計算に使う仮想の視点 */
    private final FirstPersonView imaginary = new FirstPersonView();
    /**
     * Scratch vectors, overwritten before each use inside update, so no per-frame allocation is
     * needed.
     */
    private final Vector3dbl ownPositionVector = new Vector3dbl();
    private final Vector3dbl betweenVector = new Vector3dbl();
    /** カメラの移動先へ向かうベクトル */
    private final Vector3dbl cameraAwayVectorNext = new Vector3dbl();
    /** 自キャラ位置から現在のカメラ位置へ向かうベクトル */
    private final Vector3dbl cameraAwayVectorPrev = new Vector3dbl();
    /**
     * Holds the wanted upper vector. In the between and wide modes it also holds cross products
     * whose sign picks a side.
     */
    private final Vector3dbl cameraUpper = new Vector3dbl(0.0, 1.0, 0.0);
    /**
     * WIDE's per-frame working values: the sight vectors to each ball, their lengths, and the two
     * points that are framed.
     */
    private final Vector3dbl vOwn = new Vector3dbl();
    private final Vector3dbl vTgt = new Vector3dbl();
    private double dOwn = 0.0;
    private double dTgt = 0.0;
    private final Point3dbl pOwn = new Point3dbl();
    private final Point3dbl pTgt = new Point3dbl();
    /**
     * Also WIDE-only per-frame results: the radius of the nearer ball, and the range that fits
     * both points across the horizontal field of view.
     */
    private double targetRadius;
    private double cameraDistance;
    /**
     * Refreshed only inside changeOffset. LOOKAT_STAGE_CENTER and Z_FIX never call it, and
     * CIRCLE_Y and limacon read it before calling it, so all four use the step cached by an
     * earlier call.
     */
    private double timeStepSecond;
    /**
     * Seconds since JUMP last chose a goal. It is reset when toggleModeReplay enters JUMP and
     * whenever a new goal is taken.
     */
    private double time = 0.0;

    Camera() {
        // Starts at the origin, looking along -z with +y up.
        this(0, 0, 0, 0, 0, -1, 0, 1, 0);
    }

    Camera(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
        super(px, py, pz, vx, vy, vz, ux, uy, uz);
        // Both full constructors run init after the superclass has set up the view; the other two
        // constructors delegate to them.
        init();
    }

    Camera(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        this(position, direction, upper, new AxisAngle4dbl());
    }

    Camera(Point3dbl position, Vector3dbl direction, Vector3dbl upper, AxisAngle4dbl spin) {
        super(position, direction, upper, spin);
        init();
    }

    final void init() {
        // Puts both offsets back to first-person, clears every control flag, and sets the turn and
        // roll limits to 2 (2^1).
        offsetCurrent.set(offsetDefaultFPV);
        offsetPlay.set(offsetDefaultFPV);
        controlRelease();
        setAngleTurnLimit(Math.pow(2.0, 1.0));
        setAngleRollMax(Math.pow(2.0, 1.0));
        setAngleRollMargin(0.0);
    }

    final void restoreParameterPlay() {
        final String method = this.getClass().getName() + "#restoreParameterPlay()";
        System.out.println(method + " mode before :" + this.modeCurrent);
        // Returns to the remembered play mode and offset, and drops any target so target modes
        // look one up again. The mode change is printed to standard output.
        this.modeCurrent = this.modePlay;
        System.out.println(method + " mode after  :" + this.modeCurrent);
        this.offsetCurrent.set(this.offsetPlay);
        this.target = null;
        this.targetFPV = null;
    }

    final void restoreParameterReplay() {
        final String method = this.getClass().getName() + "#restoreParameterReplay()";
        System.out.println(method + " mode before :" + this.modeCurrent);
        // Unlike the play restore, this leaves offsetCurrent as the previous mode left it.
        this.modeCurrent = this.modeReplay;
        System.out.println(method + " mode after  :" + this.modeCurrent);
        this.target = null;
        this.targetFPV = null;
    }

    final void resetParameterToDefault() {
        // Only the three play modes have a default offset. Any other mode keeps offsetCurrent, but
        // offsetPlay is still overwritten with it and distance returns to 4.
        switch (this.modeCurrent) {
        case RELATE_OWN:
            this.offsetCurrent.set(this.offsetDefaultFPV);
            break;
        case TRACE_OWN_BEHIND:
            this.offsetCurrent.set(this.offsetDefaultTpvBehind);
            break;
        case TRACE_OWN_SIDE:
            this.offsetCurrent.set(this.offsetDefaultTpvAround);
            break;
        default:
            break;
        }
        this.offsetPlay.set(this.offsetCurrent);
        this.distance = distanceDefault;
    }

    final void controlRelease() {
        this.forward = false;
        this.back = false;
        this.up = false;
        this.down = false;
        this.left = false;
        this.right = false;
    }

    @Override
    final void update() {
        // Runs once per frame. Several cases end by placing lookCenterPoint one direction vector
        // ahead of the camera, while CIRCLE_Y, LIMACON and LOOKAT_BETWEEN aim it at a point on or
        // between the balls.
        switch (this.modeCurrent) {
        case RELATE_OWN:
            this.relateToFpv(game.getOwn().getFirstPersonView());
            break;
        case TRACE_OWN_BEHIND:
            this.traceToFpv(game.getOwn().getFirstPersonView());
            break;
        case TRACE_OWN_SIDE:
            this.aroundToFpv(game.getOwn().getFirstPersonView());
            break;
        case CHASE_OWN:
            this.chaseOwn();
            break;
        case LIMACON:
            this.limacon();
            break;
        case CIRCLE_Y:
            // forward and back change distance at 16 units per second with no clamp.
            if (this.forward) {
                this.distance -= this.timeStepSecond * 16;
            }
            if (this.back) {
                this.distance += this.timeStepSecond * 16;
            }
            this.changeOffset();
            try {
                // The angle comes from wall-clock milliseconds, not the game step, so one lap
                // takes 2π·2048 ms, about 12.9 s. The camera is set directly onto a circle of
                // radius distance around the own position, in the frame of imaginary after it has
                // been turned to cameraUpper.
                final double theta = System.currentTimeMillis() / 2048d;
                final double cos = Math.cos(theta);
                final double sin = Math.sin(theta);
                this.imaginary.setDirection(0, 0, -1);
                this.imaginary.setPosition(game.getOwnPosition());
                if (this.fixAxisY) {
                    this.cameraUpper.set(0, 1, 0);
                } else {
                    this.cameraUpper.set(game.getOwnUpper());
                }
                this.imaginary.setAngleRollMargin(0);
                this.imaginary.turnToUpper(this.cameraUpper);
                this.imaginary.move(this.distance * sin, 0, this.distance * cos);
                this.set(this.imaginary);
                this.lookCenterPoint.set(game.getOwnPosition());
            } catch (final Exception e) {
                e.printStackTrace();
            }
            break;
        case ANTICIPATE:
            // The camera is first carried along with the own ball's motion, so only the orbit
            // angle is left to change. A new goal, distance ahead along the movement, is taken
            // only while the ball moves. When the ball is still, the previous goal in imaginary
            // stays; toggleModeReplay seeds it.
            this.getPosition().add(game.getOwnVectorMove());
            if ((game.getOwnVectorMove().x != 0) || (game.getOwnVectorMove().y != 0) || (game.getOwnVectorMove().z != 0)) {
                this.imaginary.getPosition().scaleAdd(this.distance / game.getOwnVectorMove().length(), game.getOwnVectorMove(), game.getOwnPosition());
            }
            this.cameraAwayVectorNext.sub(this.imaginary.getPosition(), game.getOwnPosition());
            this.cameraAwayVectorPrev.sub(this.getPosition(), game.getOwnPosition());
            // The rotation axis is prev × next, which is zero for parallel vectors. When they
            // point opposite ways (angle π), the camera's upper vector serves as the axis so the
            // half-turn still has one.
            this.axis.cross(this.cameraAwayVectorPrev, this.cameraAwayVectorNext);
            final double angleDiff = this.cameraAwayVectorPrev.angle(this.cameraAwayVectorNext);
            if (((this.axis.x == 0) && (this.axis.y == 0) && (this.axis.z == 0)) && (angleDiff == Math.PI)) {
                this.axis.set(this.getUpper());
            }
            double angleTurn = angleDiff;
            // Turning is capped at angleSpeedAnticipateLimit (0.5^0 = 1 rad/s) times the step. At
            // 1/60 s that is at most about 0.0167 rad per frame, so swinging to the opposite side
            // takes about π seconds.
            final double angleTurnLimit = Camera.angleSpeedAnticipateLimit * game.getTimeStepSecond();
            if (angleDiff > angleTurnLimit) {
                angleTurn = angleTurnLimit;
            }
            this.axisAngle.set(this.axis, angleTurn);
            this.rotate.set(this.axisAngle);
            this.rotate.transform(this.cameraAwayVectorPrev);
            // The camera is put back at exactly distance along the rotated away vector, so the
            // range stays fixed while only the angle eases.
            this.getPosition().scaleAdd(this.distance / this.cameraAwayVectorPrev.length(), this.cameraAwayVectorPrev, game.getOwnPosition());
            if (this.fixAxisY) {
                this.cameraUpper.set(0, 1, 0);
                this.rollToUpper(this.cameraUpper);
            } else {
                // Without the Y lock, the same rotation is applied to the upper vector, keeping it
                // matched to the swung position.
                this.rotate.transform(this.getUpper());
            }
            this.turnToPointAsymptotic(game.calcOwnCenter(), turnRateAsymptotic);
            this.normalize();
            this.lookCenterPoint.add(this.getPosition(), this.getDirection());
            break;
        case JUMP:
            this.time += game.getTimeStepSecond();
            this.turnToPointAsymptotic(game.calcOwnCenter());
            // This local is the current gap to the own ball. The field this.distance is used only
            // to place the camera when the gap is zero.
            final double distance = this.getPosition().distance(game.getOwnPosition());
            if (distance == 0) {
                this.setPosition(game.getOwnPosition().getX(), game.getOwnPosition().getY(), game.getOwnPosition().getZ() + this.distance);
            } else if (distance < distanceMin) {
                // A negative interpolation factor pushes the camera away. At gap 1 the factor is
                // -0.5, which makes the gap 1.5, so it reaches distanceMin over several frames.
                this.getPosition().interpolate(game.getOwnPosition(), -(distanceMin - distance) / distanceMin);
            }
            // Once more than 4 seconds have passed and the camera is more than distanceMax away, a
            // new goal is set distanceMax ahead along the own ball's motion, if it moves, and the
            // clock restarts. Between such jumps the camera keeps drifting toward the last goal.
            if ((this.time > 4) && (distance > distanceMax)) {
                if (game.getOwnVectorMove().length() != 0) {
                    this.imaginary.getPosition().scaleAdd(distanceMax / game.getOwnVectorMove().length(), game.getOwnVectorMove(), game.getOwnPosition());
                }
                this.time = 0.0;
            }
            // Each frame covers 8·step of the remaining way to the goal, about 13% at 60 fps, so
            // the camera glides after a jump instead of snapping.
            this.getPosition().interpolate(this.imaginary.getPosition(), game.getTimeStepSecond() * 8.0);
            if (this.fixAxisY) {
                this.cameraUpper.set(0.0, 1.0, 0.0);
                this.rollToUpper(this.cameraUpper);
            }
            this.lookCenterPoint.add(this.getPosition(), this.getDirection());
            break;
        case LOOKAT_STAGE_CENTER:
            // Places the camera on the line from the world origin through the own ball, distance
            // beyond the ball. With the ball at (3,0,4), norm is 5; with distance 4 the factor is
            // 9/5, giving (5.4,0,7.2). At the origin there is no such line, so position and look
            // point stay as they were.
            this.ownPositionVector.set(game.getOwnPosition());
            final double norm = this.ownPositionVector.length();
            if (norm != 0) {
                if (this.forward) {
                    this.distance -= this.timeStepSecond * 16;
                }
                if (this.back) {
                    this.distance += this.timeStepSecond * 16;
                }
                if (this.distance > distanceMax) {
                    this.distance = distanceMax;
                } else if (this.distance < distanceMin) {
                    this.distance = distanceMin;
                }
                this.getPosition().scale((norm + this.distance) / norm, game.getOwnPosition());
                this.turnToPointAsymptotic(game.calcOwnCenter());
                this.lookCenterPoint.add(this.getPosition(), this.getDirection());
            }
            if (this.fixAxisY) {
                this.cameraUpper.set(0.0, 1.0, 0.0);
                this.rollToUpper(this.cameraUpper);
            }
            break;
        case Z_FIX:
            // The camera stays distance along +z from the own ball. Zoom runs at 16 units per
            // second (distanceMax·2) and is not clamped here.
            this.offsetCurrent.x = this.offsetCurrent.y = 0;
            if (this.forward) {
                this.distance -= this.timeStepSecond * (distanceMax * 2.000);
            }
            if (this.back) {
                this.distance += this.timeStepSecond * (distanceMax * 2.000);
            }
            this.getPosition()
                .set(
                    game.getOwn().getPositionX(),
                    game.getOwn().getPositionY(),
                    game.getOwn().getPositionZ() + this.distance);
            this.turnToPointAsymptotic(game.calcOwnCenter());
            if (this.fixAxisY) {
                this.cameraUpper.set(0.0, 1.0, 0.0);
                this.rollToUpper(this.cameraUpper);
            }
            this.lookCenterPoint.add(this.getPosition(), this.getDirection());
            break;
        case LOOKAT_BETWEEN:
            // The between modes pick the nearest living ball again when the target is missing or
            // dead. When there is none, they fall back to limacon.
            if ((this.target == null) || this.target.isDead()) {
                this.target = game.getTargetNearestBall();
            }
            if ((this.target != null) && !this.target.isDead()) {
                // The look point is the midpoint of the two ball centres.
                this.lookCenterPoint.interpolate(this.target.calcCenter(), game.calcOwnCenter(), 0.5);
                this.betweenVector.sub(this.target.getPosition(), game.getOwnPosition());
                if (this.fixAxisY) {
                    this.cameraUpper.set(0, 1, 0);
                    this.rollToUpper(this.cameraUpper);
                    // The away direction is between × upper. If the line between the balls is
                    // parallel to upper, that product is zero and direction is used instead.
                    // Otherwise the sign of (direction × between).y decides which side the camera
                    // takes.
                    this.cameraAwayVectorNext.cross(this.betweenVector, this.getUpper());
                    if ((this.cameraAwayVectorNext.x == 0) && (this.cameraAwayVectorNext.y == 0) && (this.cameraAwayVectorNext.z == 0)) {
                        this.cameraAwayVectorNext.cross(this.betweenVector, this.getDirection());
                    } else {
                        this.cameraUpper.cross(this.getDirection(), this.betweenVector);
                        if (this.cameraUpper.y > 0) {
                            this.cameraAwayVectorNext.negate();
                        }
                    }
                    this.cameraAwayVectorNext.normalize();
                    // The range fits half the gap plus a one-unit margin into the vertical half
                    // field of view, then adds distance − distanceDefault so the user's zoom still
                    // counts. With 1/sin = 2 and a gap of 6, the range is 2·(3+1) = 8 at default
                    // distance. The camera moves 2·step of the way there each frame.
                    this.imaginary.getPosition().scaleAdd(
                        reciprocalSinFovyRadiusRadian * (this.betweenVector.length() * 0.5 + 1.000)
                            + this.distance - Camera.distanceDefault, this.cameraAwayVectorNext, this.lookCenterPoint);
                    this.getPosition().interpolate(this.imaginary.getPosition(), game.getTimeStepSecond() * 2.000);
                } else {
                    this.cameraAwayVectorNext.cross(this.betweenVector, this.getUpper());
                    if ((this.cameraAwayVectorNext.x == 0) && (this.cameraAwayVectorNext.y == 0) && (this.cameraAwayVectorNext.z == 0)) {
                        this.cameraAwayVectorNext.cross(this.betweenVector, this.getDirection());
                    }
                    this.cameraAwayVectorNext.normalize();
                    // Without the Y lock, the horizontal field of view sets the range. Upper is
                    // rolled to away × between, negated when needed to keep the current upper's
                    // sign.
                    this.imaginary.getPosition().scaleAdd(
                        this.reciprocalTanFovxRadiusRadian * (this.betweenVector.length() * 0.5 + 1.000) + this.distance - Camera.distanceDefault,
                        this.cameraAwayVectorNext, this.lookCenterPoint);
                    this.getPosition().interpolate(this.imaginary.getPosition(), game.getTimeStepSecond() * 2.000);
                    this.cameraUpper.cross(this.cameraAwayVectorNext, this.betweenVector);
                    if (this.getUpper().dot(this.cameraUpper) < 0) {
                        this.cameraUpper.negate();
                    }
                    this.rollToUpper(this.cameraUpper);
                }
                this.turnToPointAsymptotic(this.lookCenterPoint);
            } else {
                this.limacon();
            }
            break;
        case CHASE_BETWEEN:
            if ((this.target == null) || this.target.isDead()) {
                this.target = game.getTargetNearestBall();
            }
            if ((this.target != null) && !this.target.isDead()) {
                // The camera turns toward the midpoint with a loose range. With a gap of 6 and
                // 1/sin = 2, cameraDistance is 6. The camera is pulled in only beyond 7 and pushed
                // out only inside 5, and stays put in between.
                this.lookCenterPoint.interpolate(this.target.calcCenter(), game.calcOwnCenter(), 0.5);
                this.turnToPointAsymptotic(this.lookCenterPoint);
                if (this.fixAxisY) {
                    this.cameraUpper.set(0.0, 1.0, 0.0);
                    this.rollToUpper(this.cameraUpper);
                } else {
                    this.betweenVector.sub(this.target.getPosition(), game.getOwnPosition());
                    this.cameraUpper.cross(this.betweenVector, this.getDirection());
                    if (this.getUpper().dot(this.cameraUpper) < 0) {
                        this.cameraUpper.negate();
                    }
                    this.rollToUpper(this.cameraUpper);
                }
                final double centerDistance = this.getPosition().distance(this.lookCenterPoint);
                final double betweenDistance = game.getOwnPosition().distance(this.target.getPosition());
                // A camera exactly at the midpoint has no direction to interpolate along, so it is
                // moved betweenDistance along +z.
                if (centerDistance == 0) {
                    this.setPosition(
                        this.lookCenterPoint.getX(),
                        this.lookCenterPoint.getY(),
                        this.lookCenterPoint.getZ() + betweenDistance);
                } else {
                    final double cameraDistance = this.reciprocalSinFovyRadiusRadian * betweenDistance * 0.5;
                    if (centerDistance > (cameraDistance + 1.0)) {
                        // Interpolating by 1 − (cameraDistance+1)/centerDistance lands exactly
                        // cameraDistance+1 from the midpoint. For example, from 10 away the factor
                        // 0.3 brings it to 7.
                        this.getPosition().interpolate(this.lookCenterPoint, 1.0 - (cameraDistance + 1.0) / centerDistance);
                    } else if (centerDistance < (cameraDistance - 1.0)) {
                        // The negative factor pushes outward in proportion to the shortfall. The
                        // divisor cameraDistance − 1 exceeds centerDistance by this branch's
                        // condition, so it is positive.
                        this.getPosition().interpolate(this.lookCenterPoint, -(cameraDistance - 1.0 - centerDistance) / (cameraDistance - 1.0));
                    }
                }
                this.lookCenterPoint.add(this.getPosition(), this.getDirection());
            } else {
                this.limacon();
            }
            break;
        case WIDE:
            if ((this.target == null) || this.target.isDead()) {
                this.target = game.getTargetNearestBall();
            }
            if ((this.target != null) && !this.target.isDead()) {
                // Both balls are framed as seen from the camera. The nearer ball's position is
                // kept, and the farther one is replaced by the point on its sight line at the same
                // range. With own 4 away and target 10 away, pTgt lies 0.4 of the way to the
                // target. targetRadius takes the nearer ball's radius.
                this.vTgt.sub(this.target.getPosition(), this.getPosition());
                this.vOwn.sub(game.getOwnPosition(), this.getPosition());
                this.dOwn = this.vOwn.length();
                this.dTgt = this.vTgt.length();
                if (this.dOwn < this.dTgt) {
                    this.pOwn.set(game.getOwnPosition());
                    this.pTgt.interpolate(this.getPosition(), this.target.getPosition(), this.dOwn / this.dTgt);
                    this.targetRadius = game.getOwn().getRadius();
                } else {
                    this.pOwn.interpolate(this.getPosition(), game.getOwnPosition(), this.dTgt / this.dOwn);
                    this.pTgt.set(this.target.getPosition());
                    this.targetRadius = this.target.getRadius();
                }
                this.lookCenterPoint.interpolate(this.pOwn, this.pTgt, 0.5);
                this.turnToPointAsymptotic(this.lookCenterPoint);
                this.betweenVector.sub(this.pTgt, this.pOwn);
                final double betweenDistance = this.betweenVector.length();
                // cameraDistance fits half the framed gap into the horizontal half field of view.
                // Below the floor of the nearer radius plus distance, it is raised to that floor
                // and the roll is left alone. Otherwise upper is rolled to between × direction,
                // negated to agree with the current upper.
                this.cameraDistance = this.reciprocalTanFovxRadiusRadian * betweenDistance * 0.5;
                if (this.cameraDistance < (this.targetRadius + this.distance)) {
                    this.cameraDistance = this.targetRadius + this.distance;
                } else {
                    this.cameraUpper.cross(this.betweenVector, this.getDirection());
                    if (this.getUpper().dot(this.cameraUpper) < 0) {
                        this.cameraUpper.negate();
                    }
                    this.rollToUpper(this.cameraUpper);
                }
                double centerDistance = this.getPosition().distance(this.lookCenterPoint);
                // A camera exactly at the look point is nudged one unit by move so the
                // interpolation below has a direction, and centerDistance is then taken as 1.
                if (centerDistance == 0) {
                    this.move(0, 0, 1);
                    centerDistance = 1;
                }
                // There is no dead band here. Each frame the factor puts the camera exactly
                // cameraDistance+1 from the look point, pulling in or pushing out.
                this.getPosition().interpolate(this.lookCenterPoint, 1.0 - (this.cameraDistance + 1.0) / centerDistance);
                this.lookCenterPoint.add(this.getPosition(), this.getDirection());
            } else {
                this.chaseOwn();
            }
            break;
        case RELATE_TARGET:
            try {
                // The view and ball targets are looked up together when the view target is missing
                // or dead. A new target sets offsetCurrent to the default first-person offset
                // scaled by its radius; radius 0.5 gives (0, 0, -0.5). A NullPointerException
                // anywhere in the block falls back to chaseOwn.
                if ((this.targetFPV == null) || this.targetFPV.isDead()) {
                    this.targetFPV = game.getTargetNearestFPV();
                    this.target = game.getTargetNearestBall();
                    if (this.target != null) {
                        this.offsetCurrent.set(this.offsetDefaultFPV);
                        this.offsetCurrent.scale(this.target.getRadius());
                    }
                }
                if ((this.targetFPV != null) && !this.targetFPV.isDead()) {
                    this.relateToFpv(this.targetFPV);
                } else {
                    this.chaseOwn();
                }
            } catch (final NullPointerException e) {
                this.chaseOwn();
            }
            break;
        case TRACE_TARGET:
            try {
                // Works like RELATE_TARGET, but uses the behind offset scaled by radius, and
                // traceToFpv eases toward it.
                if ((this.targetFPV == null) || this.targetFPV.isDead()) {
                    this.targetFPV = game.getTargetNearestFPV();
                    this.target = game.getTargetNearestBall();
                    if (this.target != null) {
                        this.offsetCurrent.set(this.offsetDefaultTpvBehind);
                        this.offsetCurrent.scale(this.target.getRadius());
                    }
                }
                if (this.targetFPV != null) {
                    this.traceToFpv(this.targetFPV);
                } else {
                    this.chaseOwn();
                }
            } catch (final NullPointerException e) {
                this.chaseOwn();
            }
            break;
        default:
            break;
        }
    }

    final CameraMode getMode() {
        return this.modeCurrent;
    }

    final void setModeFirstPersonView() {
        // Each of the three setters fixes both the current and the play mode, and resets both
        // offsets to that mode's default, discarding earlier adjustments.
        this.modeCurrent = this.modePlay = CameraMode.RELATE_OWN;
        this.offsetCurrent.set(this.offsetDefaultFPV);
        this.offsetPlay.set(this.offsetDefaultFPV);
    }

    final void setModeThirdPersonViewBehind() {
        this.modeCurrent = this.modePlay = CameraMode.TRACE_OWN_BEHIND;
        this.offsetCurrent.set(this.offsetDefaultTpvBehind);
        this.offsetPlay.set(this.offsetDefaultTpvBehind);
    }

    final void setModeThirdPersonViewSide() {
        this.modeCurrent = this.modePlay = CameraMode.TRACE_OWN_SIDE;
        this.offsetCurrent.set(this.offsetDefaultTpvAround);
        this.offsetPlay.set(this.offsetDefaultTpvAround);
    }

    final void toggleModePlay() {
        final String method = this.getClass().getName() + "#toggleModePlay()";
        System.out.println(method + " start " + game.getTimeElapsedString());
        System.out.println(method + " mode:" + this.modeCurrent);
        // Cycles RELATE_OWN, TRACE_OWN_BEHIND, TRACE_OWN_SIDE and back to RELATE_OWN. From any
        // other mode nothing changes, except that modePlay takes that mode.
        switch (this.modeCurrent) {
        case RELATE_OWN:
            this.setModeThirdPersonViewBehind();
            break;
        case TRACE_OWN_BEHIND:
            this.setModeThirdPersonViewSide();
            break;
        case TRACE_OWN_SIDE:
            this.setModeFirstPersonView();
            break;
        default:
            break;
        }
        this.modePlay = this.modeCurrent;
        if (game.getState() == StateOfGame.GAME) {
            this.offsetPlay.set(this.offsetCurrent);
        }
        System.out.println(method + " mode:" + this.modeCurrent);
        System.out.println(method + " end:");
    }

    final void toggleModeReplay() {
        final String method = this.getClass().getName() + "#toggleModeReplay()";
        System.out.println(method + " start " + game.getTimeElapsedString());
        System.out.println(method + " mode before :" + this.modeCurrent);
        // Steps through the replay ring in case order, ending back at RELATE_OWN. Some transitions
        // also reset the offset, roll margin, JUMP's clock or the targets that the next mode
        // relies on.
        switch (this.modeCurrent) {
        case RELATE_OWN:
            this.modeCurrent = CameraMode.TRACE_OWN_BEHIND;
            this.offsetCurrent.set(this.offsetDefaultTpvBehind);
            break;
        case TRACE_OWN_BEHIND:
            this.modeCurrent = CameraMode.TRACE_OWN_SIDE;
            break;
        case TRACE_OWN_SIDE:
            this.modeCurrent = CameraMode.CHASE_OWN;
            break;
        case CHASE_OWN:
            this.modeCurrent = CameraMode.LIMACON;
            this.offsetCurrent.set(this.offsetDefaultFPV);
            break;
        case LIMACON:
            this.modeCurrent = CameraMode.CIRCLE_Y;
            break;
        case CIRCLE_Y:
            this.modeCurrent = CameraMode.ANTICIPATE;
            // Seeds ANTICIPATE's goal, distance along -z from the own ball, so it has a goal
            // before the ball first moves.
            this.imaginary.getPosition()
                .set(game.getOwnPositionX(), game.getOwnPositionY(), game.getOwnPositionZ()
                    - this.distance);
            break;
        case ANTICIPATE:
            this.modeCurrent = CameraMode.JUMP;
            this.time = 0.0;
            break;
        case JUMP:
            this.modeCurrent = CameraMode.LOOKAT_STAGE_CENTER;
            break;
        case LOOKAT_STAGE_CENTER:
            this.modeCurrent = CameraMode.Z_FIX;
            this.setAngleRollMargin(0.0);
            break;
        case Z_FIX:
            this.modeCurrent = CameraMode.LOOKAT_BETWEEN;
            this.targetReset();
            break;
        case LOOKAT_BETWEEN:
            this.modeCurrent = CameraMode.CHASE_BETWEEN;
            this.targetReset();
            break;
        case CHASE_BETWEEN:
            this.modeCurrent = CameraMode.WIDE;
            // This is the only transition here that sets a roll margin of 0.5. Leaving WIDE sets
            // it back to 0.
            this.setAngleRollMargin(0.5);
            this.targetReset();
            break;
        case WIDE:
            this.modeCurrent = CameraMode.RELATE_TARGET;
            this.setAngleRollMargin(0.0);
            this.targetReset();
            break;
        case RELATE_TARGET:
            this.modeCurrent = CameraMode.TRACE_TARGET;
            this.targetReset();
            break;
        case TRACE_TARGET:
            this.modeCurrent = CameraMode.RELATE_OWN;
            this.offsetCurrent.set(this.offsetDefaultFPV);
            break;
        default:
            break;
        }
        // Only target is cleared here. targetFPV survives unless the case called targetReset.
        this.target = null;
        this.modeReplay = this.modeCurrent;
        System.out.println(method + " mode after  :" + this.modeCurrent);
        System.out.println(method + " ordinal     :" + this.modeCurrent.ordinal());
        System.out.println(method + " end");
    }

    /**
     * @param mode
     *            modeReplay に設定するモード
     */
    final void setModeReplay(final CameraMode mode) {
        // Jumps straight to any mode without toggleModeReplay's per-transition resets, so offset,
        // roll margin, JUMP's clock and the seeded goal keep their current values.
        final String method = this.getClass().getName() + "#setModeReplay(" + mode + ")";
        System.out.println(method + " start " + game.getTimeElapsedString());
        System.out.println(method + " mode before :" + this.modeCurrent);
        this.modeCurrent = mode;
        this.modeReplay = mode;
        this.target = null;
        System.out.println(method + " ordinal     :" + this.modeCurrent.ordinal());
        System.out.println(method + " end");
    }

    final void targetReset() {
        // Clears both targets, so the next frame of a target mode looks up the nearest one again.
        this.targetFPV = null;
        this.target = null;
    }

    final void toggleAxisFixY() {
        // fixAxisY を反転する。
        this.fixAxisY = !this.fixAxisY;
        // target is cleared too, so the between and wide modes pick a ball again on the next
        // frame.
        this.target = null;
    }

    final double getCenterX() {
        // Returns the look point from the last update; its meaning depends on the mode that set
        // it.
        return this.lookCenterPoint.getX();
    }

    final double getCenterY() {
        return this.lookCenterPoint.getY();
    }

    final double getCenterZ() {
        return this.lookCenterPoint.getZ();
    }

    /**
     * @param fovyRadiusRadian
     *            設定する FOVY の半径 [rad]
     */
    final void setFovyRadiusRadian(final double fovyRadiusRadian) {
        // The argument is the half angle. With π/6, 1/sin = 2 and 1/tan ≈ 1.732. Since tan(fovx/2)
        // = aspect·tan(fovy/2), dividing by an aspect of 16/9 gives 1/tan of the horizontal half
        // angle, ≈ 0.974. The aspect is read now, so a later aspect change needs another call.
        this.setAngleTargetRangeCompulsion(fovyRadiusRadian);
        this.reciprocalSinFovyRadiusRadian = 1.0 / Math.sin(fovyRadiusRadian);
        this.reciprocalTanFovyRadiusRadian = 1.0 / Math.tan(fovyRadiusRadian);
        this.reciprocalTanFovxRadiusRadian = this.reciprocalTanFovyRadiusRadian / game.getAspect();
    }

    /**
     * FPV に同調させる。 offsetCurrent を変更する。
     * 
     * @param fpv
     *            同調させる FPV
     */
    private final void relateToFpv(final FirstPersonView fpv) {
        // Copies the followed view, applies this frame's controls to the offset, and moves by it
        // rigidly, so the camera turns and moves with the view without lag.
        this.set(fpv);
        this.changeOffset();
        if (game.getState() == StateOfGame.GAME) {
            this.offsetPlay.set(this.offsetCurrent);
        }
        this.move(this.offsetCurrent);
        this.lookCenterPoint.add(this.getPosition(), this.getDirection());
    }

    /**
     * FPV を追尾させる。 offsetCurrent を変更する。
     * 
     * @param fpv
     *            追尾させる FPV
     */
    private final void traceToFpv(final FirstPersonView fpv) {
        this.imaginary.set(fpv);
        this.changeOffset();
        if (game.getState() == StateOfGame.GAME) {
            this.offsetPlay.set(this.offsetCurrent);
        }
        this.imaginary.move(this.offsetCurrent);
        // Position eases toward the offset point at 16 per second. 16·step, capped at 1, is about
        // 0.27 at 60 fps, and a step of 1/16 s or more snaps straight there. Direction and upper
        // are copied at once.
        final double interpolate = Math.min(Camera.traceTargetAsymptoticRate * this.timeStepSecond, 1.0);
        this.getPosition().interpolate(this.imaginary.getPosition(), interpolate);
        this.setDirection(this.imaginary.getDirection());
        this.setUpper(this.imaginary.getUpper());
        this.lookCenterPoint.add(this.getPosition(), this.getDirection());
    }

    /**
     * FPV の周りを一定距離以内で追従させる。 offsetCurrent を変更する。
     * 
     * @param fpv
     *            追従させる FPV
     */
    private final void aroundToFpv(final FirstPersonView fpv) {
        this.imaginary.set(fpv);
        this.changeOffset();
        if (game.getState() == StateOfGame.GAME) {
            this.offsetPlay.set(this.offsetCurrent);
        }
        this.imaginary.move(this.offsetCurrent);
        // A one-unit leash: when farther away, the factor 1 − 1/distance brings the camera to
        // exactly one unit from the offset point; from 3 away the factor is 2/3. Inside the leash
        // the camera does not move.
        final double range = 1.000;
        final double distance = this.getPosition().distance(this.imaginary.getPosition());
        if (distance > range) {
            this.getPosition().interpolate(this.imaginary.getPosition(), 1.0 - 1.0 / distance);
        }
        this.setDirection(this.imaginary.getDirection());
        this.setUpper(this.imaginary.getUpper());
        this.lookCenterPoint.add(this.getPosition(), this.getDirection());
    }

    private final void chaseOwn() {
        this.turnToPointAsymptotic(game.calcOwnCenter());
        // Keeps the camera between distanceMin and distanceMax from the own ball while it turns
        // toward the ball's centre. From 10 away, the factor 1 − 8/10 = 0.2 lands it at 8. At gap
        // 1, the factor -0.5 pushes it to 1.5, and it reaches 2 over several frames. A zero gap is
        // broken by stepping distance along +z.
        final  double distance = this.getPosition().distance(game.getOwnPosition());
        if (distance == 0) {
            this.setPosition(
                game.getOwnPositionX(),
                game.getOwnPositionY(),
                game.getOwnPositionZ() + this.distance);
        } else if (distance > distanceMax) {
            this.getPosition().interpolate(game.getOwnPosition(), 1.0 - distanceMax / distance);
        } else if (distance < distanceMin) {
            this.getPosition().interpolate(game.getOwnPosition(), -(distanceMin - distance) / distanceMin);
        }
        // Y 軸固定時は上方向を Y 軸に合わせる。
        if (this.fixAxisY) {
            this.cameraUpper.set(0, 1, 0);
            this.rollToUpper(this.cameraUpper);
        }
        this.lookCenterPoint.add(this.getPosition(), this.getDirection());
    }

    private final void limacon() {
        if (this.forward) {
            this.distance -= this.timeStepSecond * 16;
        }
        if (this.back) {
            this.distance += this.timeStepSecond * 16;
        }
        this.changeOffset();
        try {
            final double a = 8;
            final double l = 2;
            // The offset traces a limaçon, r = a·cosθ + l, in the imaginary view's horizontal
            // plane, 1.5 up and shifted 1 along -z. At θ = 0 the offset is (0, 1.5, 9), and at θ =
            // π it is (0, 1.5, 5). r goes negative near θ = π, which draws the inner loop because
            // a exceeds l. θ follows wall-clock time, one turn every 12.9 s or so.
            final double theta = System.currentTimeMillis() / 2048d;
            final double cos = Math.cos(theta);
            final double sin = Math.sin(theta);
            final double b = a * cos + l;
            final double offset = 1.0;
            this.imaginary.setDirection(0, 0, -1);
            this.imaginary.setPosition(game.getOwnPosition());
            if (this.fixAxisY) {
                this.cameraUpper.set(0, 1, 0);
            } else {
                this.cameraUpper.set(game.getOwnUpper());
            }
            this.imaginary.setAngleRollMargin(0.125);
            this.imaginary.turnToUpper(this.cameraUpper);
            this.imaginary.move(sin * b, offset + 0.5, cos * b - 1);
            // Eases toward the path at the same 16-per-second rate as traceToFpv and copies only
            // upper. The look point is the own ball raised by offsetCurrent.y, so up and down
            // shift the aim.
            final double interpolate = Math.min(Camera.traceTargetAsymptoticRate * this.timeStepSecond, 1.0);
            this.getPosition().interpolate(this.imaginary.getPosition(), interpolate);
            this.setUpper(this.imaginary.getUpper());
            this.lookCenterPoint.set(0, this.offsetCurrent.y, 0);
            this.lookCenterPoint.add(game.getOwnPosition());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private final void changeOffset() {
        // Applies held controls to offsetCurrent at distanceMax/2 = 4 units per second on each
        // axis, about 0.067 per frame at 60 fps, and caches the step for callers. Opposite
        // controls held together cancel out.
        this.timeStepSecond = game.getTimeStepSecond();
        if (this.forward) {
            this.offsetCurrent.z -= this.timeStepSecond * (distanceMax * 0.5);
        }
        if (this.back) {
            this.offsetCurrent.z += this.timeStepSecond * (distanceMax * 0.5);
        }
        if (this.up) {
            this.offsetCurrent.y += this.timeStepSecond * (distanceMax * 0.5);
        }
        if (this.down) {
            this.offsetCurrent.y -= this.timeStepSecond * (distanceMax * 0.5);
        }
        if (this.left) {
            this.offsetCurrent.x -= this.timeStepSecond * (distanceMax * 0.5);
        }
        if (this.right) {
            this.offsetCurrent.x += this.timeStepSecond * (distanceMax * 0.5);
        }
    }

    /**
     * @param forward
     *            forward に設定する値
     */
    final void setForward(final boolean forward) {
        // forward and back are read by changeOffset as a z offset. CIRCLE_Y, LIMACON,
        // LOOKAT_STAGE_CENTER and Z_FIX also read them directly as zoom, where forward shortens
        // distance.
        this.forward = forward;
    }

    /**
     * @param back
     *            back に設定する値
     */
    final void setBack(final boolean back) {
        this.back = back;
    }

    /**
     * @param up
     *            up に設定する値
     */
    final void setUp(final boolean up) {
        // up, down, left and right act only through changeOffset, on the y and x offset.
        this.up = up;
    }

    /**
     * @param down
     *            down に設定する値
     */
    final void setDown(final boolean down) {
        this.down = down;
    }

    /**
     * @param left
     *            left に設定する値
     */
    final void setLeft(final boolean left) {
        this.left = left;
    }

    /**
     * @param right
     *            right に設定する値
     */
    final void setRight(final boolean right) {
        this.right = right;
    }

}
