/*
 * Defines an enemy that steers toward a point 16 units ahead of the own ship, circles that point
 * with a rotating thrust, and fires sixteen bullet guns. The builder, skins, trail texture and
 * common radius are class-wide and shared by every instance, and they are filled by initClass or
 * load before construction. Each constructor ends in init, which creates the guns and calls reset
 * to randomise their aim, their first fire delay and the orbit phase. update steers, sets thrust,
 * lets each gun fire automatically and then calls updateBallMovingOriented. draw renders the
 * shared skins with the trail.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 単機のシューター。
 */
final class ShooterArctia extends BallMovingOriented implements Shooter {
    
    // ---------------------------------------------------------------
    /** このクラスの名前。 */
    private static final String className = ShooterArctia.class.getName();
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
    /** ガンの発射間隔。 */
    private static final double gunFireInterval = 1.0;
    /** 現在の向き。軌道面上の角度。 */
    private double angle = 0.0;
    /** 自機への接近目標位置。 */
    private final Point3dbl targetPosition = new Point3dbl();
    // ---------------------------------------------------------------
    static {
        // Runs once when the class loads: mass 1, durability 2^16 = 65536, and inertiaMove 1 -
        // 1/256 = 0.99609375.
        builder.mass(massDefault).durability(durabilityDefault)
            .inertiaMove(1.0 - 1.0/256.0) ;
    }
    /**
     * 出現準備
     */
    static final void initClass() {
        // Reuses the current common radius, so a value set earlier by initClass(radius) or load is
        // kept.
        initClass(radiusCommon);
    }
    /**
     * 出現準備
     * @param radius 半径
     */
    static final void initClass(double radius) {
        initClass(radius, className);
    }
    /**
     * 出現準備
     * @param radius 半径
     * @param modelName 呼び出すモデル。nullなら標準のモデルを呼び出します。
     */
    static final void initClass(double radius, String modelName) {
        // Assigned before addModels because addSkinsCommon receives radiusCommon to size the
        // models.
        radiusCommon = radius;
        addModels(modelName);
    }
    /**
     * モデルの追加
     * @param modelName 呼び出すモデル。nullなら標準のモデルを呼び出します。
     */
    static final void addModels(String modelName) {
        // モデルを読み込んでおく。
        if (modelName == null) {
            // A null or empty name falls back to the class name, so both load the class's default
            // models.
            modelName = className;
        } else if (modelName.isEmpty()) {
            modelName = className;
        }
        // Appends to the class-wide skins list that draw uses for every instance.
        Model3d.addSkinsCommon(modelName, radiusCommon, false, skins) ;
    }
    /**
     * XMLファイルから設定を読込
     */
    static final void load(Element rootCommon, Element root) {
        // XMLファイルの読み込み
        //
        // 古いデータを破棄してから
        skins.clear();
        // The reset clears earlier XML values, and mass and durability are then restored to the
        // defaults before the XML is applied.
        builder.reset(); // 初期状態へ戻す。
        builder.mass(massDefault).durability(durabilityDefault);
        // 初期状態へ戻す。
        radiusCommon = radiusDefault;
        builder.radius(radiusDefault);
        textureTrail = null;
        // XMLファイルを読み込むことで新しい論理値に書き換えられる。
        // モデル
        ArrayList<String> paths
            = XMLUtility.getModelPaths(rootCommon, className);
        // Common paths come first, then those of the specific root. Each path goes through
        // addModels with the current radiusCommon, which at this point is still radiusDefault
        // because the radius is read afterwards.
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
        // The second lookup reads the specific root and receives the texture from the common
        // lookup as its last argument.
        textureTrail = TextureUtil.loadTexture(root,
                XMLUtility.getString(root, className, "textureTrail", className),
                textureTrail);
        // 物体パラメータの読み込みこみ
        builder.load(rootCommon, className);
        // root is loaded after rootCommon, so its builder values are applied last.
        builder.load(root, className);
    }
    // ---------------------------------------------------------------
    /**
     * 標準の半径で生成。
     */
    ShooterArctia() {
        // Delegates to the one-argument constructor, which builds from the shared builder.
        this(radiusCommon);
    }
    /**
     * 出現場所と向きの無作為に初期化。
     * 半径の指定付き。
     */
    public ShooterArctia(double radius) {
        // Built from the shared builder, so XML settings only take effect if load ran first.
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
    ShooterArctia(double px, double py, double pz,
                  double vx, double vy, double vz, double ux, double uy, double uz) {
        // Every instance made this way gets the radius that is common at construction time.
        super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon) ;
        init();
    }
    /**
     * Z軸負の方向を向いて出現。
     * @param px 出現位置のx成分
     * @param py 出現位置のy成分
     * @param pz 出現位置のz成分
     */
    ShooterArctia(double px, double py, double pz) {
        // Default pose: facing (0,0,-1) with up (0,1,0).
        this(px, py, pz,
             0.0, 0.0, -1.0, 0.0, 1.0, 0.0) ;
    }
    /**
     * 指定の位置と向きで出現。
     * @param position 出現位置
     */
    ShooterArctia(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper, radiusCommon) ;
        init();
    }
    // ---------------------------------------------------------------------------
    /**
     * 初期化
     */
    private final void init() {
        // Called at the end of each constructor. It adds sixteen guns to gunBullets and finishes
        // with reset, which gives them their aim and timing.
        setInertiaSpin(1.0) ;
        setFaction(Faction.FOE);
        setTargetToDestroy(true);
        setAngleTurnLimit(128.0);        // 旋回角度（ラジアン）
        // 弾の設定
        for (int g = 0; g < 16; g++) {
            // Every gun is created with the same fire interval of 1.0. Its muzzle direction is
            // assigned later in reset.
            GunBullet gun = new GunBullet(gunFireInterval, 4.0, 0.0,
                                          getFirstPersonView(), null);
            // Bullets use the shooter's default mass of 1.0.
            gun.setBulletMass(massDefault);
            gun.setBulletCoefficientOfRestitution(0.5);
            gun.setBulletInertia(1.0);
            gun.setBulletDurability(1.0);
            gun.setMuzzleVelocityPerSec(64.0) ;
            gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);         // 弾の出現位置の補正
            gun.setBulletFaction(Faction.FOE_MISSILE) ;            // 弾の陣営
            gunBullets.add(gun);
        }
        // Needed here: the guns get their muzzle directions and first fire delay only from reset.
        reset();
    }
    /**
     * 出現場所と向きの無作為に初期化。
     */
    @Override
    public final void reset() {
        super.reset();
        // One random delay in [0, gunFireInterval) is shared by all guns, so they start in step.
        double interval = gunFireInterval * game.getRandom().nextDouble();
        for (GunBullet gun : gunBullets) {
            // x and y offsets lie in [-0.5, 0.5) and z is -4, which spreads the guns in a cone
            // around straight ahead. For example, (0.5, -0.5, -4) points about 10 degrees off
            // axis.
            gun.setMuzzleDirectionOffset(game.random.nextDouble() - 0.5,
                                         game.random.nextDouble() - 0.5, -4.0) ;
            // Normalised after the offset is set, so the muzzle direction has unit length.
            gun.getMuzzleDirection().normalize();
            gun.reset(interval);
        }
        // After the loop, gun 0 alone is reset to aim straight along -Z, so one gun aims dead
        // ahead after every reset.
        gunBullets.get(0).setMuzzleDirectionOffset(0.0, 0.0, -1.0);
        // The orbit phase starts at a random angle in [0, 2π).
        angle = game.random.nextDouble() * Math.PI * 2.0;
    }
    /**
     * 自機の位置を向いて近づく。
     */
    @Override
    final void update() {
        // Lead point = own position + 16 × own direction, a point ahead of the own ship along its
        // heading.
        targetPosition.scaleAdd(16.0, game.getOwnDirection(), game.getOwnPosition());
        turnToPoint(targetPosition);
        // The phase advances 0.5 rad per second. At a step of 1/60 s that is about 0.0083 rad per
        // frame, or one full turn in 4π ≈ 12.6 s.
        angle += game.getTimeStepSecond() * 0.5;
        // Within 8 units of the lead point only the rotating 64-unit x/y thrust is applied.
        // Farther away, a z component of -128 is added as well.
        if (getPosition().distance(targetPosition) < 8.0) {
            setAccelerationByDirection(64.0 * Math.cos(angle),
                                       64.0 * Math.sin(angle), 0.0) ;
        } else {
            setAccelerationByDirection(64.0 * Math.cos(angle),
                                       64.0 * Math.sin(angle), -128.0) ;
        }
        // A second turn, this time toward the own ship itself, happens just before the guns fire.
        turnToPoint(game.getOwnPosition());
        for (GunBullet gun : gunBullets) {
            gun.updateAndFireAuto();
        }
        for (GunMissile gun : gunMissiles) {
            gun.updateAndFireAuto();
        }
        // The physics update runs last, after orientation and acceleration are set for this step.
        super.updateBallMovingOriented();
    }
    /**
     * 描画する。
     */
    @Override
    final void draw() {
        // Draws the class-wide skins and trail texture that every instance shares.
        drawWithTrail(skins, textureTrail);
    }
    @Override
    public final void add(Model3d skin) {
        // Adds to the class-wide list, so every instance is affected, not just this one.
        addSkin(skin) ;
    }
    private static final void addSkin(Model3d skin) {
        // A skin already in the list (by equals) is skipped, so repeated adds do not duplicate it.
        if (!skins.contains(skin)) {
            skins.add(skin) ;
        }
    }
}
