/*
 * A hostile carrier that turns toward the position from game.getOwnPosition, moves in bursts and
 * carries sixteen GunMissileCurve guns whose missiles target the OWN faction. Class-wide skins,
 * trail texture, radius and builder come from initClass or load. Every constructor ends in init,
 * which seeds the per-instance Random, sets aim limits and a white trail, builds the missile grid
 * and calls reset. Each update steps all guns, then moves one countdown through MOVE,
 * WAIT_TO_FIRE, FIRING and WAIT_TO_MOVE before updateBallMovingOriented. Move phases after a reset
 * last a whole number of seconds, 0 to 3, drawn from the seeded Random.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

// ミサイル
final class ShooterMissiles extends BallMovingOriented implements Shooter {
	//++++ クラス変数 ++++//
	// クラス名
	private static final String className = ShooterMissiles.class.getName();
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
	static final void initClass() {//コンストラクタなどで明示的に初期化されない場合のクラス変数代替初期化メソッド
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
		// Passes the radiusCommon current at call time.
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	// クラス読み込みメソッド
	static final void load(final Element rootCommon, final Element root) {
		// 個性初期化(必要性低)
		skins.clear();
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault);
		// Reset before the models below are added, so they use radiusDefault rather than the value
		// loadRadius reads later.
		radiusCommon = radiusDefault;
		builder.radius(radiusCommon);
		textureTrail = null;

		//++++ モデル登録(設定ファイル) ++++//
		// 複数登録可能(スクリプト的スタイル)
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className); //アイテムのファイル名を取得
		paths.addAll(XMLUtility.getModelPaths(root, className)); // ローカルは後から入れて上書きする
		for (String path : paths) {
			addModels(path);
		}
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		// The texture name falls back to the class name; the local lookup on the next line keeps
		// this common texture as its fallback, so a local entry replaces it.
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		builder.load(rootCommon, className);
		builder.load(root, className); // ローカルは後から読み込み上書きする
	}

	//++++ インスタンスエントリ ++++//
	// ミサイル
	ShooterMissiles() {
		this(radiusCommon);
	}

	// ミサイル(パラメータ項目版No.0)
	public ShooterMissiles(final double radius) {
		// The seed field is still 0 here, because field initializers run before the constructor
		// body.
		super(builder);
		//++++ 各種機器初期化 ++++//
		init(seed);
	}

	// ミサイル(キャンセル機能なし実装版)(パラメータ項目版No.0)
	ShooterMissiles(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz) {
		// 基本コンストラクタ
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		//++++ 各種機器初期化 ++++//
		init(seed);
	}

	// ミサイル(キャンセル機能なし実装版)(パラメータ項目版No.0)
	ShooterMissiles(final double px, final double py, final double pz, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz, final long seed) {
		// 基本コンストラクタ
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		//++++ 各種機器初期化 ++++//
		// 宣言的記憶初期化
		// 乱数シード値
		init(seed);
	}

	// ミサイル(キャンセル機能なし実装版)(パラメータ項目版No.1)
	ShooterMissiles(final double px, final double py, final double pz) {
		// Supplies (0, 0, -1) and (0, 1, 0) for the second and third vector triples, with seed 0.
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	// ミサイル(キャンセル機能なし実装版)(パラメータ項目版No.1)
	ShooterMissiles(final double px, final double py, final double pz, final long seed) {
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, seed);
	}

	// ミサイル
	ShooterMissiles(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		//++++ 各種機器初期化 ++++//
		init();
	}

	//++++ オブジェクトメソッド ++++//
	// 初期化メソッド
	private final void init() {
		// Reuses the stored seed, 0 unless setSeed has changed it.
		init(seed);
	}

	// 初期化メソッド
	private final void init(final long seed) {
		//++++ 各種変数のインスタンス初期化 ++++//
		setSeed(seed);
		//++++ 各種機器初期化 ++++//
		// 宣言的記憶初期化
		setFaction(Faction.FOE);
		setTargetToDestroy(true); // 敵を直接攻撃

		// 追従角度
		setAngleTurnLimit(0.5);
		setAngleTargetRangeCompulsion(0.375);

		// トレイル初期化
		initTrail((int)(game.getFramePerSecond() * 0.5) + 1);
		// The trail length comes from fps * 0.5 + 1, so 60 frames per second gives 31, drawn with
		// radius 0.25 and full white emission.
		setTrailRadius(0.25);
		setTrailEmission(1.0f, 1.0f, 1.0f); // 色設定

		// 射出配列初期化
		{
			// With n = 3 and step 2, x and y each take -3, -1, 1 and 3, a 4 x 4 grid of 16
			// missiles that all leave from (0, 0, -0.75).
			int n = 3;

			// 射出座標軸を展開
			for (int x = -n; x <= n; x += 2) {
				for (int y = -n; y <= n; y += 2) {
					// ミサイル　+仰角　-射角
					final GunMissile gun = new GunMissileCurve(Double.MAX_VALUE, 4.0, 0.5, getFirstPersonView(), null);
					gun.setBulletMass(1.0);
					gun.setBulletCoefficientOfRestitution(0.5);
					gun.setBulletInertia(1.0);
					gun.setBulletDurability(1.0);
					gun.setMuzzleVelocityPerSec(64.0);
					gun.setAccelerationScalar(128.0);
					gun.setMuzzlePositionOffset(0.0, 0.0, -0.75);
					gun.setMuzzleDirectionOffset(x, y, -1.0);
					// Normalizes the muzzle direction in place: (3, 3, -1) has length sqrt(19) ≈
					// 4.36, so a corner missile leaves about 77 degrees off -z.
					gun.getMuzzleDirection().normalize();
					// The turn limit is drawn in [0, 4) from the seeded Random, so the same seed
					// gives the same spread of missile agility.
					gun.setAngleTurnMax(random.nextDouble() * 4.0);
					gun.setBulletFaction(Faction.FOE_MISSILE); // 条件
					gun.setTargetFaction(Faction.OWN); // 条件
					gunMissiles.add(gun);
				}
			}
		}
		//++++ 機能的記憶 ++++//
		reset();
	}

	// リセットメソッド
	@Override
	public final void reset() {
		super.reset(); // パーティクルリセット
		//++++ 各種変数リセット ++++//
		resetSeed();
		// nextInt(4) gives 0, 1, 2 or 3 s. reset sets no state here, so the cycle carries on from
		// whatever state is current.
		timeWait = random.nextInt((int)timeToMove);
		resetAccelerationByDirectionCloseRandom();
		for (final GunMissile gun : gunMissiles) {
			// Each gun's first shot is staggered by 0 to 1 s from game.random, not from the seeded
			// Random.
			gun.reset(game.random.nextDouble() * 1.0);
		}
	}

	// 自動体更新メソッド
	@Override
	final void update() {
		turnToPoint(game.getOwnPosition());
		// One countdown drives all states; each transition reloads it with a new value, so any
		// time below zero is dropped.
		timeWait -= game.getTimeStepSecond(); // 経過時間
		for (final GunBullet gun : gunBullets) {
			gun.updateAndFireAuto();
		}
		for (final GunMissile gun : gunMissiles) {
			// Guns are stepped before the switch, so an interval re-randomized in WAIT_TO_FIRE
			// takes effect on the next frame.
			gun.updateAndFireAuto();
		}
		switch (getState()) {
			case MOVE: {
				// 減速部
				if (getDistanceOwn() < 3.0) {
					// Within 3.0 of the own position the z component is mirrored, so (-40, 100,
					// -512) becomes (-40, 100, 512).
					setAccelerationByDirection(accelerationByDirectionClose.getX(), accelerationByDirectionClose.getY(), -accelerationByDirectionClose.getZ());
				} else {
					setAccelerationByDirection(accelerationByDirectionClose);
				}

				if (timeWait <= 0.0) { // 自動体時間
					setAccelerationByDirection(0.0, 0.0, 0.0);
					timeWait = timeToWait;
					setState(ActionState.WAIT_TO_FIRE);
				}
			}
			;
			break;

			case WAIT_TO_FIRE: {
				if (timeWait <= 0.0) { // 待機終了で発射へ
					for (final GunMissile gun : gunMissiles) {
						// Staggers each gun's next shot by 0 to 1 s.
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
					// WAIT_TO_FIRE, FIRING and WAIT_TO_MOVE each last 1 s; only the move time
					// varies.
					timeWait = timeToWait;
					setState(ActionState.WAIT_TO_MOVE);
				}
			}
			;
			break;

			case WAIT_TO_MOVE: {
				if (timeWait <= 0.0) { // 待機終了で移動へ
					setState(ActionState.MOVE);
					resetAccelerationByDirectionCloseRandom();
					// A draw of 0 leaves the timer at 0, so the next update makes it negative and
					// MOVE ends after a single frame.
					timeWait = random.nextInt((int)timeToMove);
				}
			}
			;
			break;

			default:
				break;
		}

		// Runs last so the motion update sees the acceleration and state chosen this frame.
		super.updateBallMovingOriented();
	}

	//++++ コンストラクタ基本機能メソッド ++++//
	// 乱数初期化メソッド
	final void setSeed(final long seed) {
		this.seed = seed;
		// Keeps the seed so resetSeed can replay the same draws.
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
		// x and y are whole numbers from -128 to 127 and z is fixed at -512; draws of 200 and 10
		// give (72, -118, -512).
		setAccelerationByDirectionClose(random.nextInt(256) - 128, random.nextInt(256) - 128, -256.0 * 2.0);
	}

	//++++ オーバライドメソッド ++++//
	// ソリッド三次元描画メソッド
	@Override
	final void draw() {
		// 皮モデル群対応
		// 不透過描画
		drawWithTrail(skins, textureTrail);
	}

	@Override
	public final void add(final Model3d skin) {
		// Edits the static skins list, so every instance draws the added skin.
		addSkin(skin);
	}

	private static final void addSkin(final Model3d skin) {
		// contains uses equals, so a skin already listed is ignored.
		if (!skins.contains(skin)) {
			skins.add(skin);
		}
	}
}
