/*
 * Defines a large enemy made of linked balls: a central part with four missile launchers mounted
 * on outer balls. It turns toward the own ship and speeds up while it closes in. The builder,
 * skins, trail texture and common radius are class-wide, filled by initClass or load, and shared
 * by all instances. Each constructor ends in init, which lays out the balls, colours and assigns
 * factions to them, and adds the launchers before calling reset. update steers, accelerates and
 * fires, then calls updateParts. getWeakPoint reports the position of the whole object.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 球を複数連結したシューター。
 */
final class ShooterCore extends Balls implements Shooter {
    
    // -----------------------------------------------------------------
    /** このクラスの名前 */
    private static final String className = ShooterCore.class.getName();
    /** デフォルトの物体ビルダー。 */
    private static final Shooter.Builder builder = new Shooter.Builder();
    /** 表面に描く画像。 */
    private static final ArrayList<Model3d> skins = new ArrayList<>(0);
    /** 軌跡に付ける画像。 */
    private static Texture textureTrail;
    /** 標準の質量 */
    private static final double massDefault = Math.pow(2.0, 10.0);
    /** 標準の耐久力 */
    private static final double durabilityDefault = Math.pow(2.0, 16.0);
    /** 標準の半径 */
    private static final double radiusDefault = 7.0;
    /** 標準の大きさ */
    private static double radiusCommon = radiusDefault;
    /** 接近の速さ */
    private final double addVelocity = 8.0;
    /** ガンの発射間隔。 */
    private static final double gunFireInterval = 1.0;
    // -----------------------------------------------------------------
    static {
        // Class-load defaults: mass 2^10 = 1024, durability 2^16 = 65536, and inertiaMove 1 -
        // 1/1024.
        builder.mass(massDefault).durability(durabilityDefault)
            .inertiaMove(1.0 - 1.0/1024.0) ;
    }
    /**
     * 出現準備
     */
    static final void initClass() {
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
        // Set before addModels because addSkinsCommon receives radiusCommon.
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
        // Common paths come first, then specific ones.
        paths.addAll(XMLUtility.getModelPaths(root, className));
        // 半径
        radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
        // The radius is read before this loop, so models are sized with the loaded radius rather
        // than the default of 7.
        for (String path : paths) {
            addModels(path);
        }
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
    // -----------------------------------------------------------------
    /**
     * 標準の半径で生成。
     */
    ShooterCore() {
        // Delegates to the one-argument constructor and the shared builder.
        this(radiusCommon);
    }
    /**
     * 標準の大きさで生成。
     */
    public ShooterCore(double radius) {
        // Uses the shared builder, so load should precede construction.
        super(builder);
        init();
    }
    /**
     * コンストラクタ
     * @param px 出現位置のx成分
     * @param py 出現位置のy成分
     * @param pz 出現位置のz成分
     * @param vx 進路のx成分
     * @param vy 進路のy成分
     * @param vz 進路のz成分
     * @param ux 進路と直交する向きベクトルのx成分
     * @param uy 進路と直交する向きベクトルのy成分
     * @param uz 進路と直交する向きベクトルのz成分
     */
    ShooterCore(double px, double py, double pz,
                double vx, double vy, double vz,
                double ux, double uy, double uz) {
        // No radius is passed here, unlike the single-ball shooters.
        super(px, py, pz, vx, vy, vz, ux, uy, uz) ;
        init();
    }
    /**
     * Z軸負の方向を向いて出現。
     * @param px 出現位置のx成分
     * @param py 出現位置のy成分
     * @param pz 出現位置のz成分
     */
    ShooterCore(double px, double py, double pz) {
        // Default pose: facing (0,0,-1) with up (0,1,0).
        this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
    }
    /**
     * 指定の位置と向きで出現。
     * @param position 出現位置
     */
    ShooterCore(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper);
        init();
    }
    /**
     * 初期化
     */
    private final void init() {
        // 球を追加する。
        add( 0.0, 0.0, 0.0, 1.0);
        // Balls are laid out on a grid of step 2 in the y = 0 plane, with z from -6 to 6 and x
        // from -4 to 4. Together with the first one at the origin there are 24.
        add( 2.0, 0.0,-2.0, 1.0);
        add( 2.0, 0.0, 0.0, 1.0);
        add( 2.0, 0.0, 2.0, 1.0);
        add( 0.0, 0.0, 2.0, 1.0);
        add(-2.0, 0.0, 2.0, 1.0);
        add(-2.0, 0.0, 0.0, 1.0);
        add(-2.0, 0.0,-2.0, 1.0);
        add(-2.0, 0.0,-4.0, 1.0);
        add(-2.0, 0.0,-6.0, 1.0);
        add(-4.0, 0.0,-2.0, 1.0);
        add(-4.0, 0.0, 0.0, 1.0);
        add(-4.0, 0.0, 2.0, 1.0);
        add(-2.0, 0.0, 4.0, 1.0);
        add( 0.0, 0.0, 4.0, 1.0);
        add( 2.0, 0.0, 4.0, 1.0);
        add(-2.0, 0.0, 6.0, 1.0);
        add( 0.0, 0.0, 6.0, 1.0);
        add( 2.0, 0.0, 6.0, 1.0);
        add( 4.0, 0.0,-2.0, 1.0);
        add( 4.0, 0.0, 0.0, 1.0);
        add( 4.0, 0.0, 2.0, 1.0);
        add( 2.0, 0.0,-4.0, 1.0);
        add( 2.0, 0.0,-6.0, 1.0);
        // This colour and faction apply to the object itself. The loop below overrides the parts
        // from index 1 onward.
        setColorDefault(0f, 1f, 0f, 1f);
        setFaction(Faction.FOE);
        // Starts at 1, so part 0, the ball at the origin, keeps its own settings while every other
        // ball turns white with faction NONE.
        for (int i = 1; i < getSize(); i++) {
            getPart(i).setColorDefault(1.0f, 1.0f, 1.0f);
            getPart(i).setFaction(Faction.NONE);
        }
        setAngleTurnLimit(0.5);
        setTargetToDestroy(true);
        // ４つのガンを追加する。
        gunMissiles.add(new GunMissileCurve(gunFireInterval, 4.0, 0.25, this, null,  2.0, 0.0, -6.0));
        gunMissiles.add(new GunMissileCurve(gunFireInterval, 4.0, 0.25, this, null, -2.0, 0.0, -6.0));
        gunMissiles.add(new GunMissileCurve(gunFireInterval, 4.0, 0.25, this, null,  4.0, 0.0, -2.0));
        gunMissiles.add(new GunMissileCurve(gunFireInterval, 4.0, 0.25, this, null, -4.0, 0.0, -2.0));
        for (GunMissile gun : gunMissiles) {
            gun.setBulletMass(1.0);
            gun.setBulletCoefficientOfRestitution(0.5);
            gun.setBulletInertia(1.0);
            gun.setBulletDurability(1.0);
            // Missiles leave at 128 units per second with a turn limit of 1.0 and aim at the own
            // ship's faction.
            gun.setMuzzleVelocityPerSec(128.0) ;
            gun.setAngleTurnMax(1.0);
            gun.setBulletFaction(Faction.FOE_MISSILE) ;            // 弾の陣営
            gun.setTargetFaction(Faction.OWN) ;
        }
        // Runs after all balls and guns are added, so reset sees the finished object.
        reset();            // 初期化しておく。
    }
    /**
     * 目標を向いて移動する。
     */
    @Override
    final void update() {
        // 目標を向く。
        turnToPoint(game.getOwnPosition());
        // 目標へ近づく。
        addVelocityPerSec(addVelocity * game.getTimeStepSecond());
        // init adds no bullet guns, so this loop only matters if gunBullets holds entries.
        for (GunBullet gun : gunBullets) {
            gun.updateAndFireAuto();
        }
        for (GunMissile gun : gunMissiles) {
            gun.updateAndFireAuto();
        }
        // Updates the linked parts after steering, speed and firing for this step.
        super.updateParts();
    }
    /**
     * 弱点の位置。
     */
    @Override
    final Point3dbl getWeakPoint() {
        // Returns the object's position, which matches the ball at the origin.
        return getPosition();
    }
    @Override
    final void draw() {
        // Unlike the single-ball shooters, this calls draw rather than drawWithTrail, passing the
        // shared skins and trail.
        draw(skins, textureTrail);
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
