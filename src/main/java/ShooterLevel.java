/*
 * A hostile turret that yaws toward the position from game.getOwnPosition, gains speed along its
 * facing and fires a fan of GunMissileCurve guns. Class-wide skins, radius and builder are set by
 * initClass or load before construction. Every constructor ends in init, which adds six guns when
 * neither gun list holds any and then resets with a first delay drawn in [0, 1) s from
 * game.random. Each update rotates, adds speed, steps every gun and calls
 * updateBallMovingOriented; there is no state cycle and no trail.
 */
import java.util.ArrayList;

import org.w3c.dom.Element;

// 砲台
final class ShooterLevel extends BallMovingOriented implements Shooter {
	//++++ クラス変数 ++++//
	// クラス名
	private static final String className = ShooterLevel.class.getName();
	// コンストラクタビルダ
	// 個性マクロ定数
	private static final Shooter.Builder builder = new Shooter.Builder();
	// 個性ミクロ定数
	// 質量[kg]
	private static final double massDefault = 1.0;
	// 耐久力
	private static final double durabilityDefault = Math.pow(2, 16);
	// 半径
	private static final double radiusDefault = 1.0;
	//++++ クラス変数(宣言的記憶) ++++//
	// 共通ミクロ定数
	// 半径
	private static double radiusCommon = radiusDefault;
	// 共通マクロ定数(モデル/機能)
	private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
	// 共通ミクロ定数(機能)
	// 砲台の数
	private static final int numGun = 6;
	// 射撃間隔
	private static final double gunFireInterval = 1.0;

	//++++ クラス初期化子 ++++//
	static {
		//++++ コンストラクタビルダのデフォルト初期化 ++++//
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.9990234375);
	}

	//++++ エントリメソッド ++++//
	// クラス初期化メソッド
	static final void initClass() {//コンストラクタなどで明示的に初期化されない場合のクラス変数代替初期化メソッド
		// 基本クラス初期化メソッド
		initClass(radiusCommon);
	}

	// クラス初期化メソッド
	static final void initClass(final double radius) {//コンストラクタなどで明示的に初期化されない場合のクラス変数代替初期化メソッド
		// 基本クラス初期化メソッド
		initClass(radius, className);
	}

	// クラス初期化メソッド
	static final void initClass(final double radius, String modelName) {//コンストラクタなどで明示的に初期化されない場合のクラス変数代替初期化メソッド
		//++++ ミクロ定数設定クラス変数宣言的記憶 ++++//
		radiusCommon = radius;
		//++++ 各種モデル生成 ++++//
		addModels(modelName);
	}

	// モデル追加メソッド
	static final void addModels(String modelName) {
		// モデル名
		if (modelName == null) modelName = className; // 未指定はクラス名をデフォルトとする
		else if (modelName.isEmpty()) modelName = className; // 空名もデフォルトデータとしてくくる
		// Passes the radiusCommon current at call time.
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	// クラス読み込みメソッド
	static final void load(final Element rootCommon, final Element root) {
		// 個性初期化(必要性低)
		skins.clear();
		// ミクロ定数初期化
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.9990234375);
		// Reset before the models below are added, so this load builds them with radiusDefault;
		// loadRadius changes the radius only afterwards.
		radiusCommon = radiusDefault;
		builder.radius(radiusCommon);

		//++++ モデル登録(設定ファイル) ++++//
		// 複数登録可能(スクリプト的スタイル)
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className); // アイテムのファイル名を取得
		paths.addAll(XMLUtility.getModelPaths(root, className)); // ローカルは後から入れて上書きする
		for (String path :paths) {
			addModels(path);
		}
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);

		// コンストラクタビルダ宣言的記憶読み込み
		builder.load(rootCommon, className);
		// コンストラクタビルダ宣言的記憶読み込み(ローカルXML版)
		builder.load(root, className); // ローカルは後から読み込み上書きする
	}

	//++++ インスタンスエントリ ++++//
	// パスレス版
	ShooterLevel() { //constructor
		// 基本コンストラクタ
		this(radiusCommon);
	}

	// 砲台
	public ShooterLevel(final double radius) {
		// Uses the builder's current values, so load has to run first for XML settings to apply.
		super(builder);

		//++++ 各種機器初期化 ++++//
		init();
	}

	// キャンセル機能なし実装版
	ShooterLevel(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);

		//++++ 各種機器初期化 ++++//
		init();
	}

	// キャンセル機能なし実装版(パラメータ項目版No.0)
	ShooterLevel(final double px, final double py, final double pz) {
		// Fills in (0, 0, -1) for the second vector triple and (0, 1, 0) for the third.
		this(px, py, pz, 0.0, 0.0, -1.0,
				0.0, 1.0, 0.0);
	}

	// 砲台
	ShooterLevel(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		//++++ 各種機器初期化 ++++//
		init();
	}

	//++++ コンストラクタ基本機能メソッド(構文順一覧性高優先) ++++//
	// 初期化メソッド
	private final void init() { // 宣言的記憶
		//++++ 各種機器初期化(構文順一覧性高優先) ++++//
		// 宣言的記憶初期化
		setFaction(Faction.FOE);
		setTargetToDestroy(true); // 敵を直接攻撃
		// Guns are created only when both lists are empty, so a second init call does not double
		// them.
		if (gunBullets.size() >= 1 || gunMissiles.size() >= 1) ;
		else {
			for (int g = 0; g < numGun; g++) { // 機銃スロット
				// 宣言的記憶
				final GunMissileCurve gun = new GunMissileCurve(gunFireInterval, 8.0, 0.25, getFirstPersonView(), null);
				gun.setBulletMass(1.0);
				gun.setBulletCoefficientOfRestitution(0.5);
				gun.setBulletInertia(1.0);
				gun.setBulletDurability(1.0);
				gun.setMuzzleVelocityPerSec(64.0);
				gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);
				// Directions spread over a half circle in the x-z plane, 30 degrees apart: g = 0
				// gives (1, 0, 0), g = 3 gives (0, 0, -1), and g = 5 gives about (-0.87, 0, -0.5).
				gun.setMuzzleDirectionOffset(Math.cos(g * Math.PI / numGun), 0.0, -Math.sin(g * Math.PI / numGun)); // 射撃座標軸を展開
				gun.setAngleTurnMax(1.0);
				gunMissiles.add(gun);
			}
		}
		//++++ 機能的記憶 ++++//
		reset(game.random.nextDouble() * gunFireInterval);
	}

	// 自動体更新メソッド
	@Override
	final void update() {
		//++++ 更新処理 ++++//
		yawToPoint(game.getOwnPosition());
		// Adds getAddSpeed times the time step along the current direction to the velocity, so
		// speed builds each frame; for example, add speed 2 at a 0.5 s step adds 1.
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());

		// 射出
		for (final GunBullet gun : gunBullets) {
			// Guns are stepped every frame with no state gate; each waits on its own
			// gunFireInterval.
			gun.updateAndFireAuto();
		}
		for (final GunMissile gun : gunMissiles) {
			gun.updateAndFireAuto();
		}
		//++++ 各種変数の惰性的更新処理 ++++//
		super.updateBallMovingOriented();
	}

	//++++ オーバライドメソッド ++++//
	// ソリッド自動体描画メソッド
	@Override
	final void draw() {
		// 皮モデル群対応
		// 不透過描画
		drawTrailless(skins);
	}

	@Override
	public final void add(final Model3d skin) {
		// Edits the static skins list, so the skin is shared by every instance.
		addSkin(skin);
	}

	private static final void addSkin(final Model3d skin) {
		// contains uses equals, so a skin already listed is ignored.
		if(!skins.contains(skin)) {
			skins.add(skin);
		}
	}
}
