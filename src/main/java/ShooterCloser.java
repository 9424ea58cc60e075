/*
 * Defines an enemy that keeps facing the own ship, rolls to match its up vector and gains speed
 * along its heading while firing straight-ahead bullet guns. The gun count, builder, skins, trail
 * texture and common radius are class-wide, filled by initClass or load, and shared by all
 * instances. Each constructor ends in init, which creates the guns once from numGun and sets a
 * random first delay. load and init print start and end markers to standard output.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 単機のシューター。
 */
final class ShooterCloser extends BallMovingOriented implements Shooter {
    
    // ---------------------------------------------------------------
    /** このクラスの名前。 */
    private static final String className = ShooterCloser.class.getName();
    /** デフォルトのビルダー。 */
    private static final Shooter.Builder builder = new Shooter.Builder();
    /** デフォルトの質量。 */
    private static final double massDefault = 1.0;
    /** デフォルトの耐久力。 */
    private static final double durabilityDefault = Math.pow(2.0, 10.0);
    /** デフォルトの半径。 */
    private static final double radiusDefault = 1.0;
    /** 半径の共通の初期値。 */
    private static double radiusCommon = radiusDefault;
    /** 表面に描く画像。 */
    private static final ArrayList<Model3d> skins = new ArrayList<>(0);
    /** 軌跡に付ける画像。 */
    private static Texture textureTrail;
    /** ガンの数。 */
    private static int numGun = 1;
    /** ガンの発射間隔。 */
    private static final double gunFireInterval = 2.0;
    // ---------------------------------------------------------------
    static {
        // Class-load defaults: mass 1, durability 2^10 = 1024, and inertiaMove 1 - 1/1024.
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
        Model3d.addSkinsCommon(modelName, radiusCommon, false, skins) ;
    }
    /**
     * XMLファイルから設定を読込
     */
    static final void load(Element rootCommon, Element root) {
        // Prefix for the console trace lines printed by this method.
        String method = className + "#load(" + root + ")";
        System.out.println(method + " start");
        // XMLファイルの読み込み
        //
        // 古いデータを破棄してから
        skins.clear();
        builder.reset(); // 初期状態へ戻す。
        // The reset clears earlier XML values; mass, durability and move inertia are then restored
        // before the XML is applied.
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
        // radius is read later.
        paths.addAll(XMLUtility.getModelPaths(root, className));
        for (String path : paths) {
            addModels(path);
        }
        // ガンの数
        numGun = (int)XMLUtility.getDouble(root, className, "numGun", 1.0);
        System.out.println(method + " numGun " + numGun);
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
        System.out.println(method + " end");
    }
    // ---------------------------------------------------------------
    /**
     * 標準の半径で生成。
     */
    ShooterCloser() {
        // Delegates to the one-argument constructor and the shared builder.
        this(radiusCommon);
    }
    /**
     * 出現場所と向きの無作為に初期化。
     * 半径の指定付き。
     */
    public ShooterCloser(double radius) {
        // Uses the shared builder, so load should precede construction.
        super(builder);
        init();
    }
    /**
     * コンストラクタ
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
    ShooterCloser(double px, double py, double pz,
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
    ShooterCloser(double px, double py, double pz) {
        // Default pose: facing (0,0,-1) with up (0,1,0).
        this(px, py, pz,
             0.0, 0.0, -1.0, 0.0, 1.0, 0.0) ;
    }
    /**
     * 指定の位置と向きで出現。
     * @param position 出現位置
     */
    ShooterCloser(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper, radiusCommon) ;
        init();
    }
    /**
     * 初期化
     */
    private final void init() {
        String method = this.getClass().getName() + "#init()";
        System.out.println(method + " start");
        // Add speed is 2^3 = 8. update multiplies it by the time step to get the velocity gain per
        // frame.
        setAddSpeed(Math.pow(2.0, 3.0));
        setFaction(Faction.FOE);
        setTargetToDestroy(true);
        // 弾の設定
        if (gunBullets.size() < 1 && gunMissiles.size() < 1) {
            // Guns are created only when none exist yet, using the numGun value current at
            // construction time.
            for(int g = 0; g < numGun; g++) {
                // The fire interval is 2.0 for every gun.
                GunBullet gun = new GunBullet(gunFireInterval, 2.0, 0.0,
                                              getFirstPersonView(), null);
                gun.setBulletMass(1.0);
                gun.setBulletCoefficientOfRestitution(0.5);
                gun.setBulletInertia(1.0);
                gun.setBulletDurability(1.0);
                gun.setMuzzleVelocityPerSec(32.0) ;
                gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);         // 弾の出現位置の補正
                // Every gun aims straight along -Z, the facing direction.
                gun.setMuzzleDirectionOffset(0.0, 0.0, -1.0) ;
                gun.setBulletFaction(Faction.FOE_MISSILE) ;            // 弾の陣営
                gunBullets.add(gun) ;
            }
        }
        // Random first delay in [0, 2.0).
        reset(gunFireInterval * game.getRandom().nextDouble());
        System.out.println(method + " end");
    }
    /**
     * 自機の位置を向いて近づく。
     */
    @Override
    final void update() {
        turnToPoint(game.getOwnPosition());
        // Rolls so that this shooter's up vector follows the own ship's up vector.
        rollToUpper(game.getOwnUpper());
        // velocity += addSpeed × dt × direction. At dt = 1/60 that is 8/60 ≈ 0.133 per frame along
        // the current heading.
        getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(),
                                     getDirection(), getVelocityPerSec()) ;
        for (GunBullet gun : gunBullets) {
            gun.updateAndFireAuto();
        }
        for (GunMissile gun : gunMissiles) {
            gun.updateAndFireAuto();
        }
        // The physics update runs after turning, speeding up and firing.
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
