/*
 * Defines an enemy sphere with 64 guns spread over a half-circle in its local X–Z plane. reset
 * staggers their waits so that paired guns fire from both ends toward the middle. Skins, radius,
 * trail texture and builder are static and shared by all instances; load rebuilds them from the
 * common XML and then the game XML. Constructors call init, which builds the guns and calls reset.
 * Each update picks a random shoot-upper vector every fireInterval, runs guns and missiles, then
 * turns toward the player and updates the ball.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * はさみ弾を繰り出す敵の球体.
 */
final class ShooterScissors extends BallMovingOriented implements Shooter {
	/** モデルの既定名. */
	private static final String className = ShooterScissors.class.getName();
	/** 生成用の設定. */
	private static final Shooter.Builder builder = new Shooter.Builder();

	/** 質量の既定値. */
	private static final double massDefault = 128.0;
	/** 耐久力の既定値. */
	private static final double durabilityDefault = Math.pow(2.0, 17.0);

	// 質量, 耐久力, 移動の慣性を設定する.
	static {
		// The same inertia value is also applied to each instance in reset.
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.998046875);
	}

	/** 半径の既定値. */
	private static final double radiusDefault  = 1.0;
	/** 共通の半径. */
	private static double radiusCommon = radiusDefault;

	/**
	 * モデル一覧.
	 */
	private static final ArrayList<Model3d> skins = new ArrayList<>(0);

	/**
	 * 軌跡に使う画像.
	 */
	private static Texture textureTrail;

	/**
	 * クラスを初期化する.
	 */
	static final void initClass() {
		initClass(radiusCommon);
	}

	/**
	 * クラスを初期化する.
	 * @param radiusNew 指定する半径.
	 */
	static final void initClass(final double radiusNew) {
		initClass(radiusNew, className);
	}

	/**
	 * クラスを初期化する.
	 * @param radiusNew 指定する半径.
	 * @param modelName 追加するモデルファイル名.
	 */
	static final void initClass(final double radiusNew, String modelName) {
		radiusCommon = radiusNew;

		addModels(modelName);
	}

	/**
	 * モデルを追加する.
	 * @param modelName モデルのファイル名.
	 */
	static final void addModels(String modelName) {
		// A null or empty name falls back to the class name, so the default model is loaded
		// instead.
		if (modelName == null) {
			modelName = className;
		} else if (modelName.isEmpty()) {
			modelName = className;
		}

		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	/**
	 * 設定ファイルを読み込む.
	 * @param rootCommon 全天周共通のXMLエレメント.
	 * @param root このゲーム用のXMLエレメント.
	 */
	static final void load(final Element rootCommon,
			final Element root) {
		skins.clear();
		builder.reset();
		// Unlike the static block, no inertiaMove is set here; reset applies 0.998046875 to each
		// instance instead.
		builder.mass(massDefault).
			durability(durabilityDefault);
		radiusCommon = radiusDefault;
		builder.radius(radiusDefault);

		// テクスチャをクリアする.
		ShooterScissors.textureTrail = null;

		// モデルを読み込む.
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first, then game paths, and each is added in that order.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (final String path : paths) {
			addModels(path);
		}

		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);

		// The trail texture is read from the common entry first; the next call passes it as the
		// fallback so a game-specific entry replaces it.
		textureTrail = TextureUtil.loadTexture(rootCommon, root,
				XMLUtility.getString(rootCommon, className, "textureTrail", className));
		// 明示されたテクスチャを読み込む.
		textureTrail = TextureUtil.loadTexture(root,
				XMLUtility.getString(root, className, "textureTrail", className), textureTrail);

		// Game settings are loaded after the common ones so they apply last.
		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	/**
	 * 同時に放つ弾の数.
	 */
	private static final int numGun = 64;

	/**
	 * 弾を撃ちだす間隔.
	 */
	private static final double bulletDelay = Math.pow(0.5, 5);
	/**
	 * 弾の寿命.
	 */
	private static final double bulletTimeToLiveSecond = 0.25;
	/**
	 * 軌跡の残像秒数.
	 */
	private static final double trailLengthSec = 1;
	/**
	 * 打ち出す弾の速度.
	 */
	private static final double bulletSpeed = 1024.0;

	/**
	 *  64発全てを放つ時間.
	 */
	private static final double timeToFire;
	static {
		// 64 × 2^-5 = 2.0 s, so fireInterval below works out to 3.0 s.
		timeToFire = bulletDelay * numGun;
	}

	/**
	 * 射撃間隔.
	 */
	private static final double fireInterval = timeToFire * 1.5;

	/**
	 * コンストラクタ.
	 */
	ShooterScissors() {
		this(radiusCommon);
	}

	/**
	 * コンストラクタ.
	 * @param radius 球の半径.
	 */
	public ShooterScissors(final double radius) {
		// Mass and durability come from the shared builder configured by the static block and
		// load.
		super(builder);
		init();
	}

	/**
	 * コンストラクタ.
	 * @param px X座標.
	 * @param py Y座標.
	 * @param pz Z座標.
	 * @param vx X軸の速度.
	 * @param vy Y軸の速度.
	 * @param vz Z軸の速度.
	 * @param ux X軸の上方向.
	 * @param uy Y軸の上方向.
	 * @param uz Z軸の上方向.
	 */
	ShooterScissors(final double px, final double py, final double pz,
			final double vx, final double vy, final double vz,
			final double ux, final double uy, final double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	}

	/**
	 * コンストラクタ.
	 * @param px X座標.
	 * @param py Y座標.
	 * @param pz Z座標.
	 */
	ShooterScissors(final double px, final double py, final double pz) {
		// Passes (0, 0, -1) as the velocity and (0, 1, 0) as the up vector.
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	/**
	 * コンストラクタ.
	 * @param position 座標.
	 * @param direction 向き.
	 * @param upper 上向き.
	 */
	ShooterScissors(final Point3dbl position,
			final Vector3dbl direction,
			final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	}

	/**
	 * 初期化する.
	 */
	private final void init() {
		setFaction(Faction.FOE);
		setTargetToDestroy(true);

		newShootUpper();

		// 0.5^0 is 1.0.
		setAngleTurnLimit(Math.pow(0.5, 0.0));
		setAngleTargetRangeCompulsion(1.5);

		// ガトリング.
		for (int g = 0; g < numGun; g++) {
			// Gun g points at angle gπ/64 from +X toward −Z: g = 0 gives (1, 0, 0), g = 32 gives
			// (0, 0, −1), and g = 63 stops one step short of (−1, 0, 0).
			final GunBullet gun = new GunBullet(
					fireInterval, bulletTimeToLiveSecond, trailLengthSec, getFirstPersonView(), null,
					0.0, 0.0, 0.0,
					Math.cos(g * Math.PI / numGun), 0.0, -Math.sin(g * Math.PI / numGun));
			// Bullet mass is 2^-5, that is 1/32.
			gun.setBulletMass(Math.pow(0.5, 5));
			gun.setBulletCoefficientOfRestitution(0.5);
			gun.setBulletInertia(1.0);
			gun.setBulletDurability(1.0);
			gun.setMuzzleVelocityPerSec(bulletSpeed);
			gun.setBulletFaction(Faction.FOE_MISSILE);
			gun.setAccelerationScalar(64.0);
			gunBullets.add(gun);
		}

		// 変数をリセットする.
		reset();
	}

	/**
	 * 変数を初期化する.
	 */
	@Override
	public final void reset() {
		super.reset();
		// Inertia is set per instance here, so every reset restores it.
		setInertiaOfMove(0.998046875);

		// 両端の砲から順に発射されるよう, 対になる砲の待ち時間をずらす.
		for (int g = 0; g < gunBullets.size() / 2; g++) {
			// Each gun is reset before its wait is overwritten, so the staggered value is the one
			// that remains.
			gunBullets.get(g).reset();
			gunBullets.get(gunBullets.size() - 1 - g).reset();
			// Guns g and 63 − g share a wait of (g + 1) × 1/32 s: the outer pair (0, 63) waits
			// 1/32 s and the inner pair (31, 32) waits 1.0 s.
			gunBullets.get(g).fireIntervalRemainSecond = (g + 1 ) * bulletDelay;
			gunBullets.get(gunBullets.size() - 1 - g).fireIntervalRemainSecond = (g + 1 ) * bulletDelay;
		}

		// Zero makes the first update choose a random up vector at once.
		timeWait = 0.0;
	}

	/**
	 * 待ち時間.
	 */
	private double timeWait = 0.0;

	/**
	 * 更新する.
	 * gunMissiles, gunsの更新と, ジャイロとスラスターにかかわる位置計算を行う.
	 */
	@Override
	final void update() {
		// 待ち時間を測定する.
		timeWait -= game.getTimeStepSecond();
		if (timeWait <= 0.0) {
			// Adding rather than assigning keeps the overshoot: a timeWait of −0.01 becomes 2.99.
			timeWait += fireInterval;
			// Each component is drawn from [−0.5, 0.5).
			setShootUpper(game.random.nextDouble() - 0.5, game.random.nextDouble() - 0.5, game.random.nextDouble() - 0.5);
		}

		// 自動的に発射する.
		for (final GunBullet gun : gunBullets) {
			gun.updateAndFireAuto();
		}

		// 発射ミサイルを更新する.
		for (final GunMissile g : gunMissiles) {
			g.updateAndFireAuto();
		}

		// 自機の方を向く.
		turnToPoint(game.getOwnPosition());
		// Adds addSpeed × time step along the current facing to the velocity.
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());

		// ボール情報を更新する.
		super.updateBallMovingOriented();
	}

	/**
	 * 軌跡付きで描画する.
	 */
	@Override
	final void draw() {
		drawWithTrail(skins, textureTrail);
	}

	/**
	 * スキンを追加する.
	 */
	@Override
	public final void add(final Model3d skin) {
		addSkin(skin);
	}

	/**
	 * スキンを追加する.
	 * @param skin スキン.
	 */
	private static final void addSkin(final Model3d skin) {
		// contains uses equals, so a skin already in the shared list is not added twice.
		if (!skins.contains(skin)) {
			skins.add(skin);
		}
	}
}
