/*
 * Builds a heavy hostile shooter with two banks of 16 forward guns. Each step it rolls to the
 * player's up vector, turns toward the player, accelerates and fires. Skins, the trail texture,
 * radius and builder are static and shared, and load rebuilds them from two XML roots. reset aims
 * every gun with a narrow random spread and gives all of them one shared start delay, so they fire
 * in step.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterCorn2 extends BallMovingOriented implements Shooter {
    private static final String className = ShooterCorn2.class.getName();
    private static final Shooter.Builder builder = new Shooter.Builder(); 
    /**
     * Mass is 1024 and durability is 2^21, that is 2097152. inertiaMove 0.99951171875 equals 1 -
     * 1/2048.
     */
    private static final double massDefault = Math.pow(2.0, 10.0);
    private static final double durabilityDefault = Math.pow(2.0, 21.0);
    private static final double radiusDefault = 1.0;
    private static double radiusCommon = radiusDefault;
    private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
    private static Texture textureTrail;
    private static final int numGun = 16;
    private static final double fireInterval = 1.0;
    
    static {
        builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.99951171875);
    }
    
    /** オブジェクトの静的初期化 */
    static final void initClass() {
        initClass(radiusCommon);
    }
    
    /** オブジェクトの静的初期化 */
    static final void initClass(double radius) {
        initClass(radius, className);
    }
    
    /** オブジェクトの静的初期化 */
    static final void initClass(double radius, String modelName) {
        radiusCommon = radius;
        addModels(modelName);
    }
    
    static final void addModels(String modelName) {
        if (modelName == null) {
            modelName = className;
        } else if (modelName.isEmpty()) {
            modelName = className;
        }
        Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
    }
    
    static final void load(Element rootCommon, Element root) {
        skins.clear();
        builder.reset();
        // As in the other shooters, the skins are added before loadRadius runs, so they are sized
        // with radiusDefault.
        builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.99951171875).radius(radiusCommon = radiusDefault);
        textureTrail = null;
        {
            ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
            paths.addAll(XMLUtility.getModelPaths(root, className));
            for (String path : paths) {
                addModels(path);
            }
        }
        radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
        textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
        textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
        builder.load(rootCommon, className);
        builder.load(root, className);
    }
    
    ShooterCorn2() {
        this(radiusCommon);
    }
    
    public ShooterCorn2(double radius) {
        super(builder);
        init();
    }
    
    ShooterCorn2(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz, long seed) {
        super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
        init();
    }
    
    ShooterCorn2(double px, double py, double pz) {
        this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, 0);
    }
    
    ShooterCorn2(double px, double py, double pz, long seed) {
        this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, seed);
    }
    
    ShooterCorn2(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper, radiusCommon);
        init();
    }
    
    private final void init() {
        // Logs to standard output on each init.
        final String method = getClass().getName() + "#" + "init" + "(" + ")";
        System.out.println(method + " " + "start");
        
        setInertiaSpin(0.984375);
        // Turn limit is 8, half that of the lighter corn shooter.
        setAngleTurnLimit(8.0);
        setFaction(Faction.FOE);
        setTargetToDestroy(true);
        // lr takes -1 and then +1, giving 32 guns: indices 0–15 on the left and 16–31 on the
        // right.
        for (int lr = -1; lr <= 1; lr += 2) {
            for (int g = 0; g < numGun; g++) {
                GunBullet gun = new GunBullet(1.0, 8.0, 0.125, getFirstPersonView(), null);
                gun.setBulletMass(1.0);
                gun.setBulletCoefficientOfRestitution(0.5);
                gun.setBulletInertia(1.0);
                gun.setBulletDurability(1.0);
                gun.setMuzzleVelocityPerSec(64.0);
                // getRadius is read at init time. With radius 1 the banks sit at x=±0.5, z=-1.
                gun.setMuzzlePositionOffset(lr * 0.5 * getRadius(), 0.0, -1.0);
                gun.getMuzzleDirection().normalize();
                gun.setMagazineCapacity(1);
                gun.setBulletFaction(Faction.FOE_MISSILE);
                gun.setAccelerationScalar(128.0);
                gunBullets.add(gun);
            }
        }
        reset();
    }

    @Override
    public final void reset() {
        super.reset();
        // One delay is drawn once and shared by every gun, so all 32 start in sync.
        final double fireIntervalRemain = game.random.nextDouble() * fireInterval;
        for (GunBullet gun : gunBullets) {
            // The forward part of -32 keeps the spread tight. The largest lateral offset, about
            // 0.707, gives 0.707/32 ≈ 0.022, roughly 1.3° off axis.
            gun.setMuzzleDirectionOffset(game.random.nextDouble() - 0.5, game.random.nextDouble() - 0.5, -32.0);
            gun.getMuzzleDirection().normalize();
            gun.reset(fireIntervalRemain);
        }
        // Index 0 is the first left gun and the last index is the last right gun. These two are
        // set to fire straight ahead.
        gunBullets.get(0).setMuzzleDirectionOffset(0.0, 0.0, -1.0);
        gunBullets.get(gunBullets.size() - 1).setMuzzleDirectionOffset(0.0, 0.0, -1.0);
    }

    @Override
    final void update() {
        // The ship rolls and turns before it accelerates, so thrust follows the new heading.
        // Firing comes next, and updateBallMovingOriented runs last.
        super.rollToUpper(game.getOwnUpper());
        turnToPoint(game.getOwnPosition());
        (getVelocityPerSec()).scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());
        for (GunBullet gun : gunBullets) {
            gun.updateAndFireAuto();
        }
        for (GunMissile gun : gunMissiles) {
            gun.updateAndFireAuto();
        }
        super.updateBallMovingOriented();
    }
    
    @Override
    final void draw() {
        drawWithTrail(skins, textureTrail);
    }
    
    @Override
    public final void add(Model3d skin) {
        addSkin(skin);
    }
    
    private static final void addSkin(Model3d skin) {
        // Duplicates are skipped. The list is static, so every instance shares it.
        if (!skins.contains(skin)) {
            skins.add(skin);
        }
    }
}
