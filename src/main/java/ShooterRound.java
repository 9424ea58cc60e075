/*
 * Defines an enemy sphere that fires bullets outward in 32 fixed directions, the 12 vertices and
 * 20 face centres of an icosahedron, while it turns toward a point circling around itself and
 * accelerates toward the player. Skins, radius, trail texture and builder are static, so all
 * instances share them, and load rebuilds them: it restores the defaults, then applies the common
 * XML before the game-specific XML. Constructors call init, which builds the guns and resets
 * timers. Each update then steers, runs every gun and missile, and finally updates the ball state.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 全方位に弾を放つ敵の球体.
 */
final class ShooterRound extends BallMovingOriented implements Shooter {
	/** モデルの既定名. */
	private static final String className = ShooterRound.class.getName();
	/** 生成用の設定. */
	private static final Shooter.Builder builder = new Shooter.Builder();

	/** 質量の既定値. */
	private static final double massDefault = 1.0;
	/** 耐久力の既定値. */
	private static final double durabilityDefault = Math.pow(2.0, 18.0);

	// 質量, 耐久力, 移動の慣性を設定する.
	static {
		// The inertia constant equals 1 − 0.5^10; load repeats this chain after builder.reset so a
		// reload restores the same defaults.
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.9990234375);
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
		// Keeps the current shared radius and adds the model named after the class.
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
		// The radius is stored before addModels because the skins are built with radiusCommon.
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
		// Restores the values the static block set, since builder.reset clears them before the XML
		// is applied.
		builder.mass(massDefault).
			durability(durabilityDefault).inertiaMove(0.9990234375);
		radiusCommon = radiusDefault;
		builder.radius(radiusDefault);

		// テクスチャをクリアする.
		ShooterRound.textureTrail = null;

		// モデルを読み込む.
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first, then game paths, and each is added in that order.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (final String path : paths) {
			addModels(path);
		}

		// Models added above are built with the radius in effect before this line.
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
	 * コンストラクタ.
	 */
	ShooterRound() {
		this(radiusCommon);
	}

	/**
	 * コンストラクタ.
	 * @param radius 球の半径.
	 */
	public ShooterRound(final double radius) {
		// Mass, durability and inertia come from the shared builder configured by the static block
		// and load.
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
	ShooterRound(final double px, final double py, final double pz,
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
	ShooterRound(final double px, final double py, final double pz) {
		// Passes (0, 0, -1) as the velocity and (0, 1, 0) as the up vector.
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	/**
	 * コンストラクタ.
	 * @param position 座標.
	 * @param direction 向き.
	 * @param upper 上向き.
	 */
	ShooterRound(final Point3dbl position,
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

		// 射撃間隔.
		final double fireInterval = 0.0625;
		// 弾の生存時間.
		final double tokenLife = 4.0;

		// 弾の動きを設定する.
		// 20面体の頂点座標.
		final double X = 0.525731112119133606;
		// X² + Z² = 1, so each of the 12 vertex directions below has unit length.
		final double Z = 0.850650808352039932;
		// 20面体の12頂点.
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, -X, 0.0, Z));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, X, 0.0, Z));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, -X, 0.0, -Z));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, X, 0.0, -Z));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, 0.0, Z, X));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, 0.0, Z, -X));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, 0.0, -Z, X));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, 0.0, -Z, -X));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, Z, X, 0.0));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, -Z, X, 0.0));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, Z, -X, 0.0));
		gunBullets.add(new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, -Z, -X, 0.0));

		// 20面体の各面の3頂点の平均の方向.
		final int[][] index = {
				{1, 4, 0},
				{4, 9, 0},
				{4, 5, 9},
				{8, 5, 4},
				{1, 8, 4},
				{1, 10, 8},
				{10, 3, 8},
				{8, 3, 5},
				{3, 2, 5},
				{3, 7, 2},
				{3, 10, 7},
				{10, 6, 7},
				{6, 11, 7},
				{6, 0, 11},
				{6, 1, 0},
				{10, 1, 6},
				{11, 0, 9},
				{2, 11, 9},
				{5, 2, 9},
				{11, 2, 7}
		};
		// The face table refers to guns by list position, so the 12 vertex guns must be added
		// first and hold indices 0 to 11; the 20 face guns follow as indices 12 to 31.
		for (int i = 0; i < index.length; i++) {
			gunBullets.add(
					new GunBullet(fireInterval, tokenLife, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0,
							average(
									gunBullets.get(index[i][0]).getMuzzleDirection(),
									gunBullets.get(index[i][1]).getMuzzleDirection(),
									gunBullets.get(index[i][2]).getMuzzleDirection()
									)
					));
		}

		// Runs over all 32 guns, so vertex and face directions get the same bullet settings.
		for (final GunBullet gun : gunBullets) {
			gun.setBulletMass(1.0);
			gun.setBulletCoefficientOfRestitution(0.5);
			gun.setBulletInertia(1.0);
			gun.setBulletDurability(1.0);
			gun.setMuzzleVelocityPerSec(1.0);
			gun.setAccelerationScalar(64.0);
		}

		// 変数をリセットする.
		reset(game.random.nextDouble() * fireInterval);
	}

	/**
	 * 3頂点の中心を返す.
	 * @param t1 頂点1.
	 * @param t2 頂点2.
	 * @param t3 頂点3.
	 * @return 中心.
	 */
	private final Vector3dbl average(final Vector3dbl t1, final Vector3dbl t2, final Vector3dbl t3) {
		// Component-wise mean: (1, 0, 0), (0, 1, 0) and (0, 0, 1) give (1/3, 1/3, 1/3).
		return new Vector3dbl(
				(t1.getX() + t2.getX() + t3.getX()) / 3.0,
				(t1.getY() + t2.getY() + t3.getY()) / 3.0,
				(t1.getZ() + t2.getZ() + t3.getZ()) / 3.0);
	}

	/**
	 * 残像の描画秒数.
	 */
	private final double trailLengthSec = 0.0;

	/**
	 * 向きを変える目標点.
	 */
	private final Point3dbl targetPoint = new Point3dbl();

	/**
	 * 更新する.
	 * gunMissiles, gunsの更新と, ジャイロとスラスターにかかわる位置計算を行う.
	 */
	@Override
	final void update() {
		// 経過秒数から角度を求める.
		final double angle = game.getTimeElapsedSecond() * 4;
		// angle grows at 4 rad/s and the /8 terms turn at 0.5 rad/s, so the target point sweeps
		// quickly around the Y axis while its height drifts slowly.
		final double sin = Math.sin(angle);
		final double cos = Math.cos(angle);
		final double sin2 = Math.sin(angle / 8);
		final double cos2 = Math.cos(angle / 8);
		// 自身の周りを回る点の方を向く.
		targetPoint.set(getPositionX() + cos2 * cos, getPositionY() + sin2, getPositionZ() + cos2 * sin);
		// The offset (cos2·cos, sin2, cos2·sin) always has length 1; at elapsed time 0 it is (1,
		// 0, 0), one unit along X from the sphere.
		turnToPoint(targetPoint);
		// Adds addSpeed × time step along the current facing to the velocity.
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());

		// 自機に向かう.
		accelerateToPoint(game.getOwnPosition(), getAddSpeed());

		// 自動的に発射する.
		for (final GunBullet gun : gunBullets) {
			gun.updateAndFireAuto();
		}

		// 発射ミサイルを更新する.
		for (final GunMissile gun : gunMissiles) {
			gun.updateAndFireAuto();
		}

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
