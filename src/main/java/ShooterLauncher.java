/*
 * A hostile shooter that turns toward the position from game.getOwnPosition and fires a bank of
 * GunMissileLaunch launchers. Class-wide skins, trail texture, radius and constructor builder are
 * filled by initClass or load before instances are built. Every constructor ends in init, which
 * sets faction and aim limits, builds six launchers and calls reset. Each update counts one shared
 * timer down through a MOVE, WAIT_TO_FIRE, FIRING, WAIT_TO_MOVE cycle and finishes in
 * updateBallMovingOriented. A per-instance Random, reseeded from a stored seed on reset, makes the
 * timer and movement draws repeat for a given seed.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

// シューター(射出口)
final class ShooterLauncher extends BallMovingOriented implements Shooter {
	//++++ クラス変数 ++++//
	// クラス名
	private static final String className = ShooterLauncher.class.getName();
	// コンストラクタビルダ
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
	// 共通マクロ定数(モデル)
	private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
	// 共通マクロ定数(機器)
	// トレイル用テクスチャ
	private static Texture textureTrail;
	// 共通ミクロ定数
	private static final int numGun = 0; // 機銃の数
	// 移動時間(timer、タイマー)
	private static final double timeToMove = 4.0;
	// 待機時間(timer、タイマー)
	private static final double timeToWait = 1.0;
	// 攻撃時間(timer、タイマー)
	private static final double timeToFire = 1.0;
	//++++ 機内変数 ++++//
	// タイマー
	private double timeWait = timeToMove;
	//++++ 機内変数(宣言的経験則) ++++//
	// 接近時の移動用加速度ベクトル
	private final Vector3dbl accelerationByDirectionClose = new Vector3dbl();
	// シード
	private long seed = 0;
	// 乱数生成器
	private final Random random = new Random(seed);
	//++++ クラス変数(機能的記憶) ++++//
	// 射撃間隔のクラス変数
	private static final double fireInterval = Double.MAX_VALUE;

	//++++ クラス初期化子 ++++//
	static {
		//++++ コンストラクタビルダのデフォルト初期化 ++++//
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.99609375);
	}

	//++++ エントリメソッド ++++//
	// クラス初期化メソッド
	static final void initClass() {// コンストラクタなどで明示的に初期化されない場合のクラス変数代替初期化メソッド
		// 基本クラス初期化メソッド
		initClass(radiusCommon);
	}

	// クラス初期化メソッド(パラメータ版)
	static final void initClass(final double radius) {
		// 基本クラス初期化メソッド
		initClass(radius, className);
	}

	// クラス初期化メソッド(パラメータ項目版No.0)
	static final void initClass(final double radius, String modelName) {
		// クラス変数設定
		// 半径
		radiusCommon = radius;
		//++++ 各種モデル生成 ++++//
		addModels(modelName);
	}

	// モデル追加メソッド
	static final void addModels(String modelName) {
		// モデル名
		if (modelName == null) modelName = className; // 未指定はクラス名をデフォルトとする
		else if (modelName.isEmpty()) modelName = className; // 空名もデフォルトデータとしてくくる
		// Passes the shared skins list and the radiusCommon current at call time, so the radius
		// used is whatever was set before this call.
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	// クラス読み込みメソッド
	static final void load(final Element rootCommon, final Element root) {
		// 個性初期化(必要性低)
		skins.clear();
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault);
		// The radius returns to its default before models are added below, so the models from this
		// load are made with radiusDefault and not with the radius that loadRadius reads
		// afterwards.
		radiusCommon = radiusDefault;
		builder.radius(radiusCommon);
		textureTrail = null;

		//++++ モデル登録(設定ファイル) ++++//
		// 複数登録可能(スクリプト的スタイル)
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className); //アイテムのファイル名を取得
		// Common paths come first and local ones after, so local models are added last.
		paths.addAll(XMLUtility.getModelPaths(root, className)); // ローカルは後から入れて上書きする
		for (String path : paths) {
			addModels(path);
		}
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		// The texture name is read from the common XML and falls back to the class name; the next
		// line looks the name up in the local XML and passes this first texture as its fallback,
		// so a local entry replaces the common one.
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		builder.load(rootCommon, className);
		builder.load(root, className); // ローカルは後から読み込み上書きする
	}

	//++++ インスタンスエントリ ++++//
	// 大砲
	ShooterLauncher() {
		this(radiusCommon);
	}

	// 大砲(パラメータ項目版No.0)
	public ShooterLauncher(final double radius) {
		// Body settings come from the builder as load left it. The seed field is still 0 here,
		// because field initializers run before the constructor body, so init starts the Random
		// from 0.
		super(builder);
		//++++ 各種機器初期化 ++++//
		init(seed);
	}

	// 大砲(キャンセル機能なし実装版)(パラメータ項目版No.0)
	ShooterLauncher(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz) {
		// 基本コンストラクタ
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		//++++ 各種機器初期化 ++++//
		init(seed);
	}

	// 大砲(キャンセル機能なし実装版)(パラメータ項目版No.0)
	ShooterLauncher(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz, final long seed) {
		// 基本コンストラクタ
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		//++++ 各種機器初期化 ++++//
		// 宣言的記憶初期化
		// 乱数シード値
		init(seed);
	}

	// 大砲(キャンセル機能なし実装版)(パラメータ項目版No.1)
	ShooterLauncher(final double px, final double py, final double pz) {
		// Supplies (0, 0, -1) for the second vector triple and (0, 1, 0) for the third, and the
		// seed stays 0.
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	// 大砲(キャンセル機能なし実装版)(パラメータ項目版No.1)
	ShooterLauncher(final double px, final double py, final double pz, final long seed) {
		// Same defaults as above, but the given seed reaches init and the movement Random.
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, seed);
	}

	// 大砲
	ShooterLauncher(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		//++++ 各種機器初期化 ++++//
		init();
	}

	//++++ オブジェクトメソッド ++++//
	// 初期化メソッド
	private final void init() { // 宣言的記憶
		// Reuses the stored seed, which is 0 unless setSeed has changed it.
		init(seed);
	}

	// 初期化メソッド(パラメータ項目版No.0)
	private final void init(final long seed) { // 宣言的記憶
		//++++ 各種変数のインスタンス初期化 ++++//
		setSeed(seed);
		//++++ 各種機器初期化 ++++//
		// 宣言的記憶初期化
		setFaction(Faction.FOE);
		setTargetToDestroy(true); // 敵を直接攻撃
		// シューターの照準角度
		setAngleTurnLimit(0.5);
		setAngleTargetRangeCompulsion(0.75);

		// トレイル初期化
		initTrail((int)(game.getFramePerSecond() * 0.5) + 1);
		// 射出配列初期化
		{
			// With n = 1, x takes only -1 and 1 (step 2n) while y takes -1, 0 and 1, giving six
			// launchers: two columns either side of the body with three rows each.
			int n = 1;

			// 射出座標軸を展開
			for (int x = -n; x <= n; x += (n * 2)) {
				for (int y = -n; y <= n; y++) {
					// ミサイル(ロックオン式放物線)　+仰角　-射角
					final GunMissileLaunch gun = new GunMissileLaunch(Double.MAX_VALUE, 8.0, 3, 0.5, this, null);
					gun.setBulletMass(8.0);
					// With radius 1, the launcher at x = 1, y = -1 sits at (1, -1.5, -2) and its
					// direction offset (1, -1, -0.125) points it outward and down.
					gun.setMuzzlePositionOffset(x * getRadius(), y * getRadius() * 2 + 0.5, -getRadius() * 2);
					gun.setMuzzleDirectionOffset(x, y, -0.125);
					gunMissileLaunchs.add(gun);
				}
			}

			// 射出方向初期化
			newShootDirection(calcVector());
		}
		// 射出配列初期化
		for (int i = 0; i < numGun; i++) {
			// ビーム
			final GunBullet gun = new GunBullet(1.0, 1.0, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, Math.sin(i * 2 * Math.PI / numGun), 0.0, -Math.cos(i * 2 * Math.PI / numGun));
			// 銃雪玉
			gun.setBulletMass(1.0);
			gun.setBulletCoefficientOfRestitution(0.5);
			gun.setBulletInertia(1.0);
			gun.setBulletDurability(1.0);
			gun.setMuzzleVelocityPerSec(1.0);
			gun.setAccelerationScalar(4.0 * 4.0 * 4.0);
			gunBullets.add(gun);
		}

		//++++ 各種変数のインスタンス設定(機能的記憶) ++++//
		reset();
	}

	// リセットメソッド
	@Override
	public final void reset() {
		super.reset(); // パーティクルリセット
		//++++ 各種変数リセット ++++//
		resetSeed();
		// resetSeed has just reseeded random, so the timer and acceleration drawn below repeat on
		// every reset with the same seed.
		setState(ActionState.WAIT_TO_FIRE);
		// The cycle restarts in WAIT_TO_FIRE with a timer in [0, 1) s; for example, a draw of 0.3
		// starts firing after 0.3 s.
		timeWait = random.nextDouble() * timeToWait;
		resetAccelerationByDirectionCloseRandom();
		for (final GunMissileLaunch gun : gunMissileLaunchs) {
			// Each launcher is reset with the same initial wait as the state timer.
			gun.reset(timeWait);
		}
		// 射出方向をランダムに設定
		setShootDirection(game.getRandom().nextDouble() - 0.5, game.getRandom().nextDouble() - 0.5, game.getRandom().nextDouble() - 0.5);
	}

	// 自動体更新メソッド
	@Override
	final void update() {
		turnToPoint(game.getOwnPosition());

		// One countdown drives all four states. Each state reloads it with a fixed value when it
		// leaves, so any time below zero is dropped.
		timeWait -= game.getTimeStepSecond(); // 経過時間
		for (final GunMissileLaunch gun : gunMissileLaunchs) {
			// Launchers are stepped every frame whatever the state is; the state machine only
			// re-randomizes their remaining interval.
			gun.updateAndFireAuto();
		}

		switch (getState()) {
			case MOVE: {
				// 減速部
				if (getDistanceOwn() < 3.0) {
					// Within 3.0 of the own position the z component is mirrored, so (16, -8, -64)
					// becomes (16, -8, 64).
					setAccelerationByDirection(accelerationByDirectionClose.getX(), accelerationByDirectionClose.getY(), -accelerationByDirectionClose.getZ());
				} else {
					setAccelerationByDirection(accelerationByDirectionClose);
				}

				// After 4 s of moving, acceleration is zeroed and the 1 s wait before firing
				// begins.
				if (timeWait <= 0.0) {
					setAccelerationByDirection(0, 0, 0);
					timeWait = timeToWait;
					setState(ActionState.WAIT_TO_FIRE);
				}
			}
			;
			break;

			case WAIT_TO_FIRE: {
				if (timeWait <= 0.0) {
					for (final GunMissileLaunch gun : gunMissileLaunchs) {
						// Draws from game.random rather than the per-instance random, so this
						// stagger of 0 to 1 s per launcher does not follow this instance's seed.
						gun.fireIntervalRemainSecond = game.random.nextDouble() * 1.0;
					}

					timeWait = timeToFire;
					setState(ActionState.FIRING);
				}
			}
			;
			break;

			case FIRING: {
				if (timeWait <= 0.0) {
					// With these constants the full cycle is MOVE 4 s, WAIT_TO_FIRE 1 s, FIRING 1
					// s and WAIT_TO_MOVE 1 s, 7 s in all.
					timeWait = timeToWait;
					setState(ActionState.WAIT_TO_MOVE);
				}
			}
			;
			break;

			case WAIT_TO_MOVE: {
				if (timeWait <= 0.0) {
					setState(ActionState.MOVE);
					// A fresh random acceleration is drawn for every move phase.
					resetAccelerationByDirectionCloseRandom();
					timeWait = timeToMove;
				}
			}
			;
			break;

			default:
				break;
		}

		boolean fired = false;
		for (final GunBullet gun : gunBullets) {
			fired = gun.updateAndFireAuto();
		}
		for (final GunMissile gun : gunMissiles) {
			fired = gun.updateAndFireAuto();
		}
		// After a reported shot, the shoot direction gets new components, each in [-0.5, 0.5) from
		// game.getRandom.
		if (fired) {
			// 発射時は射出方向をランダムに変える
			setShootDirection(game.getRandom().nextDouble() - 0.5, game.getRandom().nextDouble() - 0.5, game.getRandom().nextDouble() - 0.5);
		}
		// Runs last so the motion update sees the acceleration and state chosen this frame.
		super.updateBallMovingOriented();
	}

	//++++ コンストラクタ基本機能メソッド ++++//
	// 乱数初期化メソッド
	final void setSeed(long seed) {
		this.seed = seed;
		// Keeps the seed so resetSeed can restart the same sequence later.
		random.setSeed(this.seed);
	}

	// 乱数リセットメソッド
	final void resetSeed() {
		random.setSeed(seed);
	}

	//++++ ユーティリティメソッド ++++//
	// 移動時加速度設定メソッド
	private final void setAccelerationByDirectionClose(final double x, final double y, final double z) {
		accelerationByDirectionClose.set(x, y, z);
	}

	private final void resetAccelerationByDirectionCloseRandom() {
		// x and y fall in [-32, 32) and z is fixed at -64; a draw of 0.75 gives 0.75 * 64 - 32 =
		// 16.
		setAccelerationByDirectionClose(random.nextDouble() * 64 - 32, random.nextDouble() * 64 - 32, -64);
	}

	// エントリメソッド(ユーティリティ)
	@Override
	public final void bulletsEntry(final Group group) {
		for (final GunMissileLaunch gun : gunMissileLaunchs) {
			// Only reaches launchers that init has already built.
			gun.setBulletsGlobal(group.getFoesBall());
			gun.setParent(this);
		}
	}

	//++++ オーバライドメソッド ++++//
	// ソリッド描画メソッド
	@Override
	final void draw() {
		// 皮モデル群対応
		// 不透過描画
		drawWithTrail(skins, textureTrail);
	}

	@Override
	public final void add(final Model3d skin) {
		// Although this is an instance call, it edits the static skins list, so a skin added
		// through one instance is drawn by all of them.
		addSkin(skin);
	}

	private static final void addSkin(final Model3d skin) {
		// contains compares with equals, so a skin already listed is not added twice.
		if (!skins.contains(skin)) {
			skins.add(skin);
		}
	}
}
