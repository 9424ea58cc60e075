import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * ### FriendAround ###
 * AI の味方で自機の周りを回る球体
 */
final class FriendAround extends BallMovingOriented {

	/**
	 * static
	 */
	/** クラス名 */
	private static final String className = FriendAround.class.getName();

	/** 質量の初期値 */
	private static final double massDefault = 1.0;

	/** 耐久力の初期値 */
	private static final double durabilityDefault = Math.pow(2.0, 16.0);

	/** 大きさの初期値 */
	private static final double radiusDefault = 1.0;

	/** このクラスを基に生成するインスタンス共通の大きさ; ロードされなければ radiusDefault を使う */
	private static double radiusCommon = radiusDefault;

	/** このクラスの 3D モデル */
	private final static ArrayList<Model3d> skins = new ArrayList<>(0);

	/** 軌跡のテクスチャ */
	private static Texture textureTrail;

	/** 自機の飛行軸に対する回転角度の変化量 [rad/sec] */
	private static final double angleSpeed = 8.0;

	/** 自機から離れる距離 */
	private static final double radiusDistance = 2.0;

	/** このクラスを基に生成するインスタンスの初期化用 */
	private static final Shooter.Builder builder = new Shooter.Builder();
	static {
		builder.mass(massDefault).durability(durabilityDefault);
	}

	/**
	 * ### FriendAround#initClass() ###
	 * 初期化
	 */
	static final void initClass() {
		initClass(radiusCommon);
	}

	/**
	 * ### FriendAround#initClass() ###
	 * 初期化
	 * @param radius 大きさ
	 */
	static final void initClass(final double radius) {
		initClass(radius, FriendAround.class.getName());
	}

	/**
	 * ### FriendAround#initClass() ###
	 * 初期化
	 * @param radius 大きさ
	 * @param modelName 3D モデルの名称
	 */
	static final void initClass(final double radius, final String modelName) {
		radiusCommon = radius;
		addModels(modelName);
	}

	/**
	 * ### FriendAround#addModels() ###
	 * 3D モデルの追加
	 * @param modelName 3D モデルの名称
	 */
	static final void addModels(String modelName) {
		// A null or empty model name falls back to the class name.
		if (modelName == null) {
			modelName = FriendAround.class.getName();
		} else {
			if (modelName.isEmpty()) {
				modelName = FriendAround.class.getName();
			}
		}
		// The skins are built at the current radiusCommon, so callers must set radiusCommon before
		// adding models. initClass does this at line 74.
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	/**
	 * ### FriendAround#load() ###
	 * FriendAround のロード
	 * @param rootCommon 再定義設定ファイル
	 * @param root 設定ファイル
	 */
	static final void load(final Element rootCommon, final Element root) {
		// Everything returns to its defaults first, so a second load keeps nothing from the
		// previous configuration.
		skins.clear();
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault);
		radiusCommon = radiusDefault;
		builder.radius(radiusDefault);
		textureTrail = null;

		// 設定ファイルから読み込む
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);

		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (final String path : paths) {
			addModels(path);
		}
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		// root is read after rootCommon, and the rootCommon texture is passed in as the default.
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		// ビルダーの設定の読み込み
		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	/**
	 * instance field
	 */
	/** 自機の飛行軸に対する角度 [rad] */
	private double angle;

	/** 回転のオフセット */
	private double offset;

	/** 回転軸と回転角度 */
	private final AxisAngle4dbl rotate = new AxisAngle4dbl();

	/** 回転行列 */
	private final Matrix3dbl matrix = new Matrix3dbl();

	/** 自機から自分への向き */
	private final Vector3dbl vector = new Vector3dbl();

	/**
	 * ### コンストラクタ ###
	 */
	FriendAround() { this(radiusCommon); }

	/**
	 * ### コンストラクタ ###
	 * @param radius 半径
	 */
	public FriendAround(final double radius) {
		super(builder);
		init();
	}

	/**
	 * ### コンストラクタ ###
	 * @param px x 座標
	 * @param py y 座標
	 * @param pz z 座標
	 * @param vx 速度ベクトルの x 要素
	 * @param vy 速度ベクトルの y 要素
	 * @param vz 速度ベクトルの z 要素
	 * @param ux 上方向ベクトルの x 要素
	 * @param uy 上方向ベクトルの y 要素
	 * @param uz 上方向ベクトルの z 要素
	 */
	FriendAround(final double px, final double py, final double pz,
				 final double vx, final double vy, final double vz,
				 final double ux, final double uy, final double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	}

	/**
	 * ### コンストラクタ ###
	 * 現れる位置だけを指定する
	 * @param px x 座標
	 * @param py y 座標
	 * @param pz z 座標
	 */
	FriendAround(final double px, final double py, final double pz) {
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	/**
	 * ### コンストラクタ ###
	 * 開始位置と開始方向と上方向を指定する
	 * @param position 開始位置
	 * @param direction 開始方向
	 * @param upper 上方向
	 */
	FriendAround(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	}

	/**
	 * ### FriendAround#init() ###
	 * 初期化
	 */
	final void init() {
		setFaction(Faction.NONE);
		setTargetToDestroy(false);
		setAngleRollMargin(0.0);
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
			for (int g = 0; g < 1; g++) {
				// 機雷投下装置を生成する
				final GunBullet gun = new GunBullet(0.125, 1.0, 0.0625, getFirstPersonView(), game.bulletsFriend);
				// 機雷投下装置の性能を定義する
				gun.setMagazineCapacity(8); // 8 発
				// 0x1p-1 is 0.5.
				gun.setBulletMass(0x1p-1); // 半キロ
				gun.setBulletCoefficientOfRestitution(0.5);
				gun.setBulletInertia(1.0);
				gun.setBulletDurability(1.0);
				gun.setMuzzleVelocityPerSec(512.0);
				gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);
				gun.setMuzzleDirectionOffset(0.0, 0.0, -1.0); // 後方へ投下
				gun.setAutoReload(true);
				gunBullets.add(gun);
			}
		}

		// Guns are registered before reset, so the default dropper added above is registered too.
		bulletsEntry();
		reset();
	}

	/**
	 * ### FriendAround#reset() ###
	 * 再開用初期化
	 */
	@Override
	public final void reset() {
		String method = this.getClass().getName() + "#reset()";
		System.out.println(method + " start");
		super.reset();

		// 加速度を 0 に設定する
		super.setAccelerationByDirection(0.0, 0.0, 0.0); // super! 加速度を設定するだけで加速しない
		System.out.println(method + " time " + game.getTimeElapsedSecond());
		// The starting phase comes from elapsed game time. At 8 rad/sec, a reset at 2.0 sec starts
		// at 16 rad.
		angle = game.getTimeElapsedSecond() * angleSpeed;
		System.out.println(method + " end");
	}

	/**
	 * ### FriendAround#update() ###
	 * 位置の更新
	 */
	@Override
	final void update() {
		// 自機の飛行軸の周りで自機から radiusDistance 離れた位置に置く
		setDirection(game.getOwn().getDirection());
		rollToUpper(game.getOwn().getUpper());
		angle += game.getTimeStepSecond() * angleSpeed;
		// Turns about the own ship's heading by offset + angle. A 0.5 sec step adds 4 rad to
		// angle.
		rotate.set(game.getOwn().getDirection(), offset + angle);
		matrix.set(rotate);
		// Rotates the own ship's up vector into the radial direction. normalize keeps the distance
		// equal to radiusDistance whatever the length of the up vector.
		matrix.transform(game.getOwn().getUpper(), vector);
		vector.normalize();
		// position = own position + 2.0 * unit radial vector.
		getPosition().scaleAdd(radiusDistance, vector, game.getOwn().getPosition());

		super.updateToPoint(getPosition());
		super.timeToLiveSecondDown();
		for (final GunBullet gun : gunBullets) {
			gun.setTrigger(game.getOwn().getTriggerGun());
			gun.updateAndFire();
		}
		for (final GunMissile gun : gunMissiles) {
			gun.setTrigger(game.getOwn().getTriggerGun());
			gun.updateAndFire();
		}
	}

	/**
	 * ### FriendAround#bulletsEntry() ###
	 * 共通の弾薬に射撃装置を登録する
	 */
	private final void bulletsEntry() {
		String method = this.getClass().getName() + "#bulletsEntry()";
		System.out.println(method + " start");
		for (final GunBullet gun : gunBullets) {
			gun.bulletsEntry();
		}
		System.out.println(method + " end");
	}

	/**
	 * ### FriendAround#draw() ###
	 * 3D モデルを描く
	 */
	@Override
	final void draw() {
		drawWithTrail(skins, textureTrail);
	}

	/**
	 * ### FriendAround#add() ###
	 * 3D モデルの追加
	 * @param skin Model3d による 3D モデル
	 */
	@Override
	public final void add(final Model3d skin) {
		addSkin(skin);
	}

	/**
	 * ### FriendAround#addSkin() ###
	 * 3D モデルの追加
	 * @param skin Model3d による 3D モデル
	 */
	private static final void addSkin(final Model3d skin) {
		// skins is static and shared by every instance. A skin that is already present is not
		// added again.
		if (!skins.contains(skin)) {
			skins.add(skin);
		}
	}

	/**
	 * ### FriendAround#setOffset() ###
	 * 回転角度のオフセットを設定する
	 * @param offset オフセット値 [rad]
	 */
	final void setOffset(double offset) {
		// The offset is in radians. Two friends with offsets 0 and PI orbit on opposite sides of
		// the own ship.
		this.offset = offset;
	}
}
