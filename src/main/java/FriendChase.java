/*
 * A friendly ball that hunts the nearest living foe in the current stage and cycles through wait,
 * move and fire phases on fixed timers. Models, trail texture, common radius and builder are
 * class-wide statics: load resets and refills them, and constructors read the builder and
 * radiusCommon as they stand at that moment. Each update first turns the ball toward its target
 * and picks an acceleration for the current phase, then advances the phase timer and applies
 * movement. Guns feed the game's shared friend bullet and missile pools, and one dropper gun is
 * added when none are configured.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class FriendChase
		extends BallMovingOriented {

	private static final String className = FriendChase.class.getName();

	private final static ArrayList<Model3d> skins = new ArrayList<>(0);
	private static Texture textureTrail;

	/**
	 * Shared by every instance; the static block below and load both seed it with massDefault and
	 * durabilityDefault.
	 */
	private static final Shooter.Builder builder = new Shooter.Builder();

	/** 質量の初期値 */
	private static final double massDefault = 1.0;

	/** 耐久力の初期値 */
	private static final double durabilityDefault = Math.pow(2.0, 16.0);

	/** 大きさの初期値 */
	private static final double radiusDefault = 1.0;

	/** このクラスを基に生成するインスタンス共通の大きさ; ロードされなければ radiusDefault を使う */
	private static double radiusCommon = radiusDefault;

	/** 移動状態にするときの抵抗の慣性パラメータ */
	private static final double inertiaMove = 1.0 - Math.pow(0.5, 7.0);

	/** 静止状態にするときの抵抗の慣性パラメータ */
	private static final double inertiaStop = 1.0 - Math.pow(0.5, 6.0);

	/**
	 * Phase lengths in seconds: WAIT_TO_MOVE lasts timeToWait, MOVE lasts timeToMove and
	 * WAIT_TO_FIRE lasts timeToFire, so one full cycle with these values takes 1.5 s.
	 */
	private static final double timeToMove = 0.5;
	private static final double timeToWait = 0.5;
	private static final double timeToFire = 0.5;

	/**
	 * Trail length in seconds; init turns it into a point count, e.g. at 60 fps (int)(60 * 0.25) +
	 * 1 = 16 points.
	 */
	private final double trailTimeLengthSec = 0.25;

	/**
	 * Seconds left in the current phase; updateLocal counts it down by the time step.
	 */
	private double timeWait;

	/**
	 * Acceleration used in MOVE while the target is far; when close, turnToTarget doubles x and y
	 * and drops z, giving (512, 512, 0) with these values.
	 */
	private final Vector3dbl accelerationByDirectionClose = new Vector3dbl(256.0, 256.0, -512.0);

	private final Point3dbl targetPosition = new Point3dbl();

	/**
	 * Scratch objects reused by turnToTarget on every frame instead of being created per call.
	 */
	private final Vector3dbl directionOwn = new Vector3dbl();
	private final Vector3dbl targetDirection = new Vector3dbl();
	private final Vector3dbl targetDirectionTmp = new Vector3dbl();
	private final Vector3dbl axis = new Vector3dbl();
	private final Matrix3dbl rotate = new Matrix3dbl();
	private final AxisAngle4dbl axisAngle = new AxisAngle4dbl();

	static {
		// 初期値をビルダーに設定する
		builder.mass(massDefault).durability(durabilityDefault);
	}
	static final void initClass() {
		initClass(radiusCommon);
	}
	static final void initClass(final double radius) {
		initClass(radius, className);
	}
	static final void initClass(final double radius, final String modelName) {
		String method = className + "#initClass(" + radius + ", " + modelName + ")";
		System.out.println(method + " start");
		radiusCommon = radius;
		addModels(modelName);
		System.out.println(method + " end");
	}
	static final void addModels(String modelName) {
		String method = FriendChase.class.getName() + "#addModels(" + modelName + ")";
		System.out.println(method + " start");
		if (modelName == null) {
			modelName = className;
		} else {
			if (modelName.isEmpty()) {
				modelName = className;
			}
		}
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
		System.out.println(method + " end");
	}
	/**
	 * Everything is first put back to defaults so a reload starts clean; rootCommon is read before
	 * root for each setting, so root's values are applied last.
	 */
	static final void load(final Element rootCommon, final Element root) {
		skins.clear();
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault);
		radiusCommon = radiusDefault;
		builder.radius(radiusDefault);
		textureTrail = null;

		// 設定ファイルから読み込む
		// 再定義設定ファイルから読み込み
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// 設定ファイルから読み込み
		paths.addAll(XMLUtility.getModelPaths(root, className));

		for (final String path : paths) {
			addModels(path);
		}
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	/**
	 * コンストラクタ
	 */
	FriendChase() {
		// Takes radiusCommon at call time, so instances made after load see the loaded radius.
		this(radiusCommon);
	}

	/**
	 * コンストラクタ
	 * 半径を指定する
	 */
	public FriendChase(final double radius) {
		super(builder);
		init();
	}

	/**
	 * コンストラクタ
	 * 開始位置と開始方向と上方向を指定する
	 */
	FriendChase(final double px, final double py, final double pz,
				 final double vx, final double vy, final double vz,
				 final double ux, final double uy, final double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	}

	/**
	 * 現れる位置だけを指定する
	 */
	FriendChase(final double px, final double py, final double pz) {
		// Defaults to a heading of (0, 0, -1) with up (0, 1, 0).
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	/**
	 * コンストラクタ
	 * 開始位置と開始方向と上方向を指定する
	 */
	FriendChase(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	}

	final void init() {
		// Turn limit is scaled by the time step in turnToTarget, e.g. 128 at a 1/60 s step caps a
		// frame's turn at about 2.13 rad.
		setInertiaSpin(1.0 - 0x1p-8);
		setFaction(Faction.FRIEND);
		setTargetToDestroy(false);
		setAngleTurnLimit(0x1p7);

		initTrail((int)(game.getFramePerSecond() * trailTimeLengthSec) + 1);
		setTrailRadius(0.25);

		setSoundDamage("");
		setSoundExplode("");

		// 外部の共通の FriendBullets FriendMissiles を使う
		for (final GunBullet gun : gunBullets) {
			gun.setBulletsGlobal(game.bulletsFriend);
		}
		for (final GunMissile gun : gunMissiles) {
			gun.setBulletsGlobal(game.missilesFriend);
		}

		// 機雷投下装置が設定されていなかったら追加する
		if (gunBullets.size() < 1 && gunMissiles.size() < 1) {
			// Runs once, so exactly one dropper is added.
			for (int g = 0; g < 1; g++) {
				// 機雷投下装置を生成する
				final GunBullet gun = new GunBullet(1.0, 2.0, 0.125, getFirstPersonView(), game.bulletsFriend);
				// 機雷投下装置の性能を定義する
				gun.setBulletMass(1.0); // 1 キロ
				gun.setBulletCoefficientOfRestitution(0.5);
				gun.setBulletInertia(1.0);
				gun.setBulletDurability(1.0);
				gun.setMuzzleVelocityPerSec(512.0);
				gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);
				gun.setMuzzleDirectionOffset(0.0, 0.0, -1.0);
				gun.setRecoilSpin(0.0, 0.0, 1.0, 0x1p-5);
				gunBullets.add(gun);
			}
		}

		// Guns must already be bound to the shared pools above before they register; reset then
		// starts the phase cycle.
		bulletsEntry();
		reset();
	}

	@Override
	public final void reset() {
		// Every restart begins in WAIT_TO_MOVE with a full timeToWait and no acceleration.
		super.reset();
		timeWait = timeToWait;
		setState(ActionState.WAIT_TO_MOVE);
		super.setAccelerationByDirection(0.0, 0.0, 0.0); // super! 加速度を設定するだけで加速しない
		setInertiaOfMove(inertiaMove);
	}

	/**
	 * Scans foe groups from groupIndexFirst up to but not including groupIndexNext and keeps the
	 * nearest living foe by squared distance; with >= a tie goes to the foe scanned later. Null
	 * groups are logged and skipped, and when no foe is alive the heading and acceleration are
	 * left unchanged.
	 */
	private final void turnToTarget(Stage stage) {
		boolean targetFound = false;
		double distanceSquaredMin = Double.POSITIVE_INFINITY;
		double targetAngle = 0.0;
		directionOwn.set(getDirection());
		for (int j = stage.groupIndexFirst; j < stage.groupIndexNext; j++) {
			final Group group = stage.getFoeGroup(j);
			if (group != null) {
				for (BallMovingOriented foe : group.getFoesBall()) {
					if (foe.isAlive()) {
						targetDirectionTmp.sub(foe.getP1(), getP1());
						double angle = directionOwn.angle(targetDirectionTmp);
						double distanceSquared = getP1().distanceSquared(foe.getP1());
						if (distanceSquaredMin >= distanceSquared) {
							distanceSquaredMin = distanceSquared;
							targetAngle = angle;
							targetPosition.set(foe.getP1());
							targetDirection.set(targetDirectionTmp);
							targetFound = true;
						}
					}
				}
				for (Balls foe : group.getFoesBalls()) {
					if (foe.isAlive()) {
						targetDirectionTmp.sub(foe.getPosition(), getPosition());
						double angle = directionOwn.angle(targetDirectionTmp);
						double distanceSquared = getPosition().distanceSquared(foe.getPosition());
						if (distanceSquaredMin >= distanceSquared) {
							distanceSquaredMin = distanceSquared;
							targetAngle = angle;
							targetPosition.set(foe.getPosition());
							targetDirection.set(targetDirectionTmp);
							targetFound = true;
						}
					}
				}
			} else {
				String method = this.getClass().getName() + "#turnToTarget(stage)";
				System.err.println(method + " stage.getFoeGroup(" + j + ") == null");
			}
		}
		if (targetFound) {
			axis.cross(directionOwn, targetDirection);
			// The cross product is zero when the target lies straight ahead or behind; the else
			// branch runs only when it is zero and the angle is exactly π.
			if (axis.x != 0.0 || axis.y !=0.0 || axis.z != 0.0 || targetAngle != Math.PI) {
				// Turns by the smaller of the remaining angle and the per-step cap, e.g. a 0.5 rad
				// offset with a 2.13 rad cap is closed in one frame.
				axisAngle.set(axis, Math.min(targetAngle, getAngleTurnLimit() * game.getTimeStepSecond()));
				rotate.set(axisAngle);
				// Up, direction and velocity get the same rotation so the frame stays consistent,
				// and normalize is applied after.
				rotate.transform(getUpper());
				rotate.transform(getDirection());
				rotate.transform(getVelocityPerSec());
				normalize();
			} else {
				// 目標が真後ろのときは回転軸が定まらないので上向きの軸で回る
				axis.set(0.0, 1.0, 0.0);
				axisAngle.set(axis, Math.min(Math.PI, getAngleTurnLimit() * game.getTimeStepSecond()));
				rotate.set(axisAngle);
				rotate.transform(getUpper());
				rotate.transform(getDirection());
				rotate.transform(getVelocityPerSec());
				normalize();
			}
			// Only MOVE accelerates; other phases coast with zero acceleration.
			switch (getState()) {
			case MOVE:
				// A squared distance of 512 means a true distance of about 22.6 units.
				if (distanceSquaredMin < 512.0f * 1.0f) {
					super.setAccelerationByDirection(accelerationByDirectionClose.getX() * 2.0, accelerationByDirectionClose.getY() * 2.0, 0.0);
				} else {
					super.setAccelerationByDirection(accelerationByDirectionClose);
				}
				break;
			default:
				super.setAccelerationByDirection(0.0, 0.0, 0.0);
				break;
			}
		}
	}

	/**
	 * When the timer expires, timeWait is reassigned rather than topped up, so any overshoot below
	 * zero is dropped. States outside these three leave the timer running negative, and the check
	 * repeats every frame.
	 */
	private final void updateLocal() {
		timeWait -= game.getTimeStepSecond();
		if (timeWait <= 0.0) {
			switch (getState()) {
			case MOVE:
				setState(ActionState.WAIT_TO_FIRE);
				setAccelerationByDirection(0.0, 0.0, 0.0);
				// Switches to the stopping inertia, 1 - 1/64, from the moving 1 - 1/128.
				setInertiaOfMove(inertiaStop);
				timeWait = timeToFire;
				break;
			case WAIT_TO_FIRE:
				setState(ActionState.WAIT_TO_MOVE);
				for (final GunBullet gun: gunBullets) {
					// Each gun fires once per cycle, at the end of WAIT_TO_FIRE.
					gun.fire();
				}
				for (final GunMissile gun: gunMissiles) {
					gun.fire();
				}
				timeWait = timeToWait;
				break;
			case WAIT_TO_MOVE:
				setState(ActionState.MOVE);
				setInertiaOfMove(inertiaMove);
				timeWait = timeToMove;
				break;
			default:
				break;
			}
		}
		// Movement is applied every frame whatever the phase.
		super.updateBallMovingOriented();
	}

	/**
	 * 位置の更新
	 */
	@Override
	final void update() {
		// Turning runs before the phase update, so a phase change made in updateLocal only affects
		// acceleration on the next update.
		turnToTarget(game.stage);
		updateLocal();
	}

	/**
	 * Changes only the far-range acceleration; the close-range value is derived from it in
	 * turnToTarget.
	 */
	final void setAccelerationByDirectionClose(double x, double y, double z) {
		accelerationByDirectionClose.set(x, y, z);
	}

	public final void bulletsEntry() {
		String method = this.getClass().getName() + "#bulletsEntry()";
		System.out.println(method + " start");
		// 各発砲装置に射撃装置を登録する
		for (final GunBullet gun: gunBullets) {
			gun.bulletsEntry();
		}
		System.out.println(method + " end");
	}

	/**
	 * Draws with the class-wide skins and trail texture shared by all instances.
	 */
	@Override
	void draw() { drawBoundless(skins, textureTrail); }

	@Override
	public final void add(final Model3d skin) { addSkin(skin); }

	/**
	 * 3D モデルを追加する
	 * @param skin Model3d による 3D モデル
	 */
	private static final void addSkin(final Model3d skin) {
		// The skin list is shared, so a model already present, as judged by contains, is not added
		// twice.
		if (! skins.contains(skin)) {
			skins.add(skin);
		}
	}
}
