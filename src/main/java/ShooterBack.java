/*
 * Defines an enemy that turns toward the own ship and launches curving missiles from four
 * launchers. It reverses its z thrust when it is close to the own ship and lies ahead of the own
 * ship's heading. The builder, skins, trail texture and common radius are class-wide, filled by
 * initClass or load, and shared by all instances. Constructors end in init, which creates the
 * launchers once and gives them a random initial delay. update steers, sets thrust, fires
 * automatically and then calls updateBallMovingOriented.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 単機のシューター。
 */
final class ShooterBack extends BallMovingOriented implements Shooter {
    
    // ---------------------------------------------------------------
    /** このクラスの名前。 */
    private static final String className = ShooterBack.class.getName();
    /** デフォルトのビルダー。 */
    private static final Shooter.Builder builder = new Shooter.Builder();
    /** デフォルトの質量。 */
    private static final double massDefault = 1.0;
    /** デフォルトの耐久力。 */
    private static final double durabilityDefault = Math.pow(2.0, 16.0);
    /** デフォルトの半径。 */
    private static final double radiusDefault = 1.0;
    /** 半径の共通の初期値。 */
    private static double radiusCommon = radiusDefault;
    /** 表面に描く画像。 */
    private static final ArrayList<Model3d> skins = new ArrayList<>(0);
    /** 軌跡に付ける画像。 */
    private static Texture textureTrail;
    /** ミサイルの数。 */
    private static final int numGun = 4;
    /** ガンの発射間隔。 */
    private static final double gunFireInterval = 0.25;
    /** 自機から見た自身の方向。 */
    private final Vector3dbl direction = new Vector3dbl();
    // ---------------------------------------------------------------
    static {
        // Class-load defaults: mass 1, durability 65536, and inertiaMove 1 - 1/1024 =
        // 0.9990234375.
        builder.mass(massDefault).durability(durabilityDefault)
            .inertiaMove(1.0 - 1.0/1024.0) ;
    }
    /**
     * 出現準備。
     */
    static final void initClass() {
        initClass(radiusCommon);
    }
    /**
     * 出現準備。
     * @param radius 半径
     */
    static final void initClass(double radius) {
        initClass(radius, className);
    }
    /**
     * 出現準備。
     * @param radius 半径
     * @param modelName 呼び出すモデル。nullなら標準のモデルを呼び出します。
     */
    static final void initClass(double radius, String modelName) {
        // Set before addModels because addSkinsCommon receives radiusCommon.
        radiusCommon = radius;
        addModels(modelName);
    }
    /**
     * モデルの追加。
     * @param modelName 呼び出すモデルの名前
     */
    static final void addModels(String modelName) {
        // モデルを読み込んでおく。
        if (modelName == null) {
            // A null or empty name falls back to the class name.
            modelName = className;
        } else if (modelName.isEmpty()) {
            modelName = className;
        }
        // Appends to the class-wide skins list used by every instance's draw.
        Model3d.addSkinsCommon(modelName, radiusCommon, false, skins) ;
    }
    /**
     * XMLファイルから設定を読込む
     */
    static final void load(Element rootCommon, Element root) {
        // XMLファイルの読み込み
        //
        // 古いデータを破棄してから
        skins.clear();
        // Mass, durability and inertia are set again after reset. The XML supplies the rest.
        builder.reset(); // 初期状態へ戻す。
        builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - 1.0/1024.0);
        // 初期状態へ戻す。
        radiusCommon = radiusDefault;
        builder.radius(radiusDefault);
        textureTrail = null;
        // XMLファイルを読み込むことで新しい論理値に書き換えられる。
        // モデル
        ArrayList<String> paths
            = XMLUtility.getModelPaths(rootCommon, className);
        // Common paths come first, then specific ones. Models load at radiusDefault because the
        // radius is read after this loop.
        paths.addAll(XMLUtility.getModelPaths(root, className));
        for (String path : paths) {
            addModels(path);
        }
        // 半径
        radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
        // 軌跡に描く画像
        textureTrail = TextureUtil.loadTexture(rootCommon, root,
                XMLUtility.getString(rootCommon,
                        className, "textureTrail", className));
        // The second lookup reads the specific root and receives the common result as its last
        // argument.
        textureTrail = TextureUtil.loadTexture(root,
                XMLUtility.getString(root, className, "textureTrail", className),
                textureTrail);
        // 物体パラメータの読み込みこみ
        builder.load(rootCommon, className);
        // root is applied last, after rootCommon.
        builder.load(root, className);
    }
    // ---------------------------------------------------------------
    /**
     * 標準の半径で生成。
     */
    ShooterBack() {
        // Delegates to the one-argument constructor and the shared builder.
        this(radiusCommon);
    }
    /**
     * 出現場所と向きの無作為に初期化。
     * 半径の指定付き。
     */
    public ShooterBack(double radius) {
        // Uses the shared builder, so load should precede construction.
        super(builder);
        init();
    }
    /**
     * コンストラクタ。
     * データファイルの読み込みが済んでいることが前提です。
     * @param px 出現位置のx成分
     * @param py 出現位置のy成分
     * @param pz 出現位置のz成分
     * @param vx 自機へ向かう方向ベクトルのx成分
     * @param vy 自機へ向かう方向ベクトルのy成分
     * @param vz 自機へ向かう方向ベクトルのz成分
     * @param ux 自機へ向かう方向ベクトルと直交する向きベクトルのx成分
     * @param uy 自機へ向かう方向ベクトルと直交する向きベクトルのy成分
     * @param uz 自機へ向かう方向ベクトルと直交する向きベクトルのz成分
     */
    ShooterBack(double px, double py, double pz,
                double vx, double vy, double vz, double ux, double uy, double uz) {
        // The size comes from radiusCommon at construction time.
        super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon) ;
        init();
    }
    /**
     * Z軸負の方向を向いて出現。
     * @param px 出現位置のx成分
     * @param py 出現位置のy成分
     * @param pz 出現位置のz成分
     */
    ShooterBack(double px, double py, double pz) {
        // Default pose: facing (0,0,-1) with up (0,1,0).
        this(px, py, pz,
             0.0, 0.0, -1.0, 0.0, 1.0, 0.0) ;
    }
    /**
     * 指定の位置と向きで出現。
     * @param position 出現位置
     */
    ShooterBack(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper, radiusCommon) ;
        init();
    }
    /**
     * 初期化。
     */
    private final void init() {
        // Spin inertia is 1 - 1/256 = 0.99609375.
        setInertiaSpin(1.0 - 1.0/256.0) ;
        // Launchers are created only when this object has no guns or missiles yet, so no second
        // set is added.
        if (gunBullets.size() < 1 && gunMissiles.size() < 1) {
            for(int i = 0; i < numGun; i++) {
                // The fire interval of 0.25 is passed both as the first and as the third argument.
                GunMissileCurve gun
                    = new GunMissileCurve(gunFireInterval, 4.0,
                                          gunFireInterval, getFirstPersonView(), null);
                // Each missile weighs 1/128 = 0.0078125 and leaves at 256 units per second.
                gun.setBulletMass(1.0/128.0);
                gun.setBulletCoefficientOfRestitution(0.5);
                gun.setBulletInertia(1.0);
                gun.setBulletDurability(1.0);
                gun.setMuzzleVelocityPerSec(256.0) ;
                gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);         // 弾の出現位置の補正
                // The angles i·π/4 for i = 0..3 give the offsets (1,0,0), (0.707,0,-0.707),
                // (0,0,-1) and (-0.707,0,-0.707), fanning the four launchers across the x-z
                // half-plane ahead.
                gun.setMuzzleDirectionOffset(
                        Math.cos(i * Math.PI/numGun), 0.0,
                        -Math.sin(i * Math.PI/numGun)) ;
                // Eight rounds per magazine, then a 4-second reload that starts automatically.
                gun.setMagazineCapacity(8);
                gun.setReloadTime(4.0);
                gun.setAutoReload(true);
                gun.setAngleTurnMax(1.0);
                gun.setBulletFaction(Faction.FOE_MISSILE) ;            // 弾の陣営
                // Missiles are set to aim at the own ship's faction.
                gun.setTargetFaction(Faction.OWN);
                gun.setEmissionTrail(0.5f, 1.0f, 1.0f);
                // The recoil spin is about the z axis with magnitude 1/512.
                gun.setRecoilSpin(0.0, 0.0, 1.0,
                                 1.0/512.0);
                gunMissiles.add(gun) ;
            }
        }
        setAngleTurnLimit(2.0);     // 旋回角度（ラジアン）
        setFaction(Faction.FOE);
        setTargetToDestroy(true);
        // Random first delay in [0, 0.25), so separate instances do not fire in step.
        reset(gunFireInterval * game.getRandom().nextDouble());
    }
    /**
     * 自機の後方を追尾。
     */
    @Override
    final void update() {
        // Vector from the own ship to this shooter, using getP1().
        direction.sub(getP1(), game.getOwnPosition() );
        // Angle in radians between that vector and the own ship's heading. A small angle means
        // this shooter lies ahead of the own ship.
        double angle = direction.angle(game.getOwnDirection());
        turnToPoint(game.getOwnPosition());
        // Closer than 32 and within 0.5 rad (about 28.6°) of the own heading: the z thrust is +32.
        // Otherwise it is -32. The y thrust of 32 is the same in both cases.
        if (getDistanceOwn() < 32.0 && angle < 0.5) {
            setAccelerationByDirection(0.0,
                    32.0, 32.0) ;
        } else {
            setAccelerationByDirection(0.0,
                                       32.0, -32.0) ;            
        }
        for (GunBullet gun : gunBullets) {
            gun.updateAndFireAuto();
        }
        for (GunMissile gun : gunMissiles) {
            gun.updateAndFireAuto();
        }
        // The physics update runs after steering, thrust and firing.
        super.updateBallMovingOriented();
    }
    /**
     * 描画する。
     */
    @Override
    final void draw() {
        // Draws the shared skins and trail texture.
        drawWithTrail(skins, textureTrail);
    }
    @Override
    public final void add(Model3d skin) {
        // Adds to the class-wide list, so all instances are affected.
        addSkin(skin) ;
    }
    private static final void addSkin(Model3d skin) {
        // Already present skins (by equals) are skipped.
        if (!skins.contains(skin)) {
            skins.add(skin) ;
        }
    }
}
