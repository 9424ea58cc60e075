import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 波紋を繰り出す敵の球体.
 */
final class ShooterRipple extends BallMovingOriented implements Shooter {
	/** モデルの既定名. */
	private static final String className = ShooterRipple.class.getName();
	/** 生成用の設定. */
	private static final Shooter.Builder builder = new Shooter.Builder();

	/** 質量の既定値. */
	private static final double massDefault = 1.0;
	/** 耐久力の既定値. */
	private static final double durabilityDefault = Math.pow(2.0, 16.0);

	// 質量, 耐久力, 移動の慣性を設定する.
	static {
		// Move inertia is 1 - 0.5^7 = 1 - 1/128 = 0.9921875.
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(0.5, 7.0));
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
		// A null or empty name falls back to the class name as the model name.
		if (modelName == null) {
			modelName = className;
		} else if (modelName.isEmpty()) {
			modelName = className;
		}

		// Models are sized by radiusCommon as it stands at this call, so a radius set later does
		// not resize models already added.
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	/**
	 * 設定ファイルを読み込む.
	 * @param rootCommon 全天周共通のXMLエレメント.
	 * @param root このゲーム用のXMLエレメント.
	 */
	static final void load(final Element rootCommon,
			final Element root) {
		// Skins, builder and radius are cleared first so that a repeated load starts from the
		// defaults and does not add to the previous one.
		skins.clear();
		builder.reset();
		builder.mass(massDefault).
			durability(durabilityDefault).inertiaMove(1.0 - Math.pow(0.5, 7.0));
		radiusCommon = radiusDefault;
		builder.radius(radiusDefault);

		// テクスチャをクリアする.
		ShooterRipple.textureTrail = null;

		// モデルを読み込む.
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first, then game-specific ones; both sets are added.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (final String path : paths) {
			addModels(path);
		}

		// The radius is read after the model loop, so models from the paths above are sized with
		// radiusDefault.
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);

		// The common texture name is read first, and the game-specific read below is passed that
		// result as its last argument.
		textureTrail = TextureUtil.loadTexture(rootCommon, root,
				XMLUtility.getString(rootCommon, className, "textureTrail", className));
		// 明示されたテクスチャを読み込む.
		textureTrail = TextureUtil.loadTexture(root,
				XMLUtility.getString(root, className, "textureTrail", className), textureTrail);

		// Common settings load before game-specific ones, the same order as models and texture.
		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	/**
	 * コンストラクタ.
	 */
	ShooterRipple() {
		this(radiusCommon);
	}

	/**
	 * コンストラクタ.
	 * @param radius 球の半径.
	 */
	public ShooterRipple(final double radius) {
		// Mass, durability and inertia come from the shared builder, as set by the static block
		// and by load.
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
	ShooterRipple(final double px, final double py, final double pz,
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
	ShooterRipple(final double px, final double py, final double pz) {
		// The default facing is -Z, with +Y up.
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	/**
	 * コンストラクタ.
	 * @param position 座標.
	 * @param direction 向き.
	 * @param upper 上向き.
	 */
	ShooterRipple(final Point3dbl position,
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
		setAngleTurnLimit(1.0);
		setAngleTargetRangeCompulsion(1.5);

		// 射撃間隔.
		final double fireInterval = 0.25;
		// 射撃時の弾の数
		final int numBullet = 64;
		// 弾の生存時間.
		final double tokenLife = 2.0;

		// Builds 64 rings of 64 guns, 4096 in all. Ring j holds indices j*64 to j*64+63, and
		// update relies on that layout.
		for (int j = 0; j < numBullet; j++) {
			// 緯度方向の角度.
			final double phi = ((double) j / (double) numBullet) * Math.PI * 2.0;
			// 半径.
			final double rp = Math.sin(phi);
			// 高さ.
			final double ph = Math.cos(phi);

			for (int i = 0; i < numBullet; i++) {
				// 経度方向の角度.
				final double theta = ((double) i / (double) numBullet) * Math.PI * 2.0;
				// 方向.
				final double tx = rp * Math.cos(theta);
				final double ty = rp * Math.sin(theta);
				// tz is -|cos phi|, so every direction points toward -Z. Rings j and 64-j cover
				// the same cone, because a negative rp only turns the ring by half a turn.
				final double tz = -Math.abs(ph);

				final GunBullet gun = new GunBullet(
						fireInterval, tokenLife, 0.0, getFirstPersonView(), null,
						0.0, 0.0, 0.0,
						tx, ty, tz);
				gun.setBulletMass(1.0);
				gun.setBulletCoefficientOfRestitution(0.5);
				gun.setBulletInertia(1.0);
				gun.setBulletDurability(1.0);
				gun.setMuzzleVelocityPerSec(32.0);
				gun.setAccelerationScalar(64.0);
				gunBullets.add(gun);
			}
		}

		// 極に当たる二つの輪の弾は質量を軽くする.
		for (int i = 0; i < numBullet; i++) {
			gunBullets.get(i).setBulletMass(1.0 / numBullet);
			// In rings 0 and 32, rp = sin(phi) is about 0, so all 64 guns point along -Z. A mass
			// of 1/64 each makes such a ring weigh as much as one bullet. Ring 32 starts at index
			// 64*32 = 2048.
			gunBullets.get(numBullet * (numBullet / 2) + i).setBulletMass(1.0 / numBullet);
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

		// 射撃までの経過時間.
		fireCounter = 0.0;
		// 射撃する弾の輪の番号.
		fireIndex = 0;
	}

	/**
	 * 射撃間隔.
	 */
	private final double fireInterval = 0.25;

	/**
	 * 弾の生存時間.
	 */
	private final double bulletTimeToLive = 2.0;

	/**
	 * 射撃までの経過時間.
	 */
	private double fireCounter = 0.0;

	/**
	 * 射撃する弾の輪の番号.
	 */
	private int fireIndex = 0;

	/**
	 * 残像の描画秒数.
	 */
	private final double trailLengthSec = 0.0;

	/**
	 * 弾の速度.
	 */
	private final double bulletVelocity = 32.0;

	/**
	 * 球面の分割数.
	 */
	private static final int SLICES = 64;

	/**
	 * 球面の分割数.
	 */
	private static final int STACKS = 64;

	/**
	 * 更新する.
	 * gunMissiles, gunsの更新と, ジャイロとスラスターにかかわる位置計算を行う.
	 */
	@Override
	final void update() {
		turnToPoint(game.getOwnPosition());
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());

		accelerateToPoint(game.getOwnPosition(), getAddSpeed());

		// ボール情報を更新する.
		super.updateBallMovingOriented();

		// 発射ミサイルを更新する.
		for (final GunMissile gun : gunMissiles) {
			gun.updateAndFireAuto();
		}

		// 自動的に発射する.
		fireCounter += game.getTimeStepSecond();
		// Fires one ring every 0.25 s. The counter resets to zero, which drops any overshoot.
		if (fireCounter < this.fireInterval) {
			// Missiles are already updated above, so returning here only skips the ring volley.
			return;
		}
		fireCounter = 0.0;
		// The index advances before firing, so the first volley after reset is ring 1. With 64
		// rings at 0.25 s each, the pattern repeats every 16 s.
		fireIndex++;
		fireIndex %= 64;
		for (int i = 0; i < 64; i++) {
			// This 64 must match numBullet in init, or the index runs past the list.
			gunBullets.get(fireIndex * 64 + i).fire();
		}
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
		// Duplicates are ignored. The list is static and shared by all instances.
		if (!skins.contains(skin)) {
			skins.add(skin);
		}
	}
}
