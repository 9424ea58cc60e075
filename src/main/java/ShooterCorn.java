/*
 * Builds a light hostile shooter that rolls to match the player's up vector, turns toward the
 * player, accelerates along its heading and fires 32 single-round guns from its centre. Static
 * skins, trail texture, radius and builder are shared, and initClass or load fills them. Each
 * instance owns a Random seeded from its seed. reset reseeds that Random, so a given seed gives
 * the same muzzle spread every time. Firing delays come from game.random and vary from one reset
 * to the next.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

final class ShooterCorn extends BallMovingOriented implements Shooter {
    private static final String className = ShooterCorn.class.getName();
    private static final Shooter.Builder builder = new Shooter.Builder(); 
    private static final double massDefault = 1.0;
    private static final double durabilityDefault = Math.pow(2.0, 16.0);
    private static final double radiusDefault = 1.0;
    private static double radiusCommon = radiusDefault;
    private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
    private static Texture textureTrail;
    private static final int numGun = 32;
    private static final double fireInterval = 1.0;
    /**
     * Defaults to 0, so the constructors that take no seed spread the guns with seed 0.
     */
    private long seed = 0;
    private final Random random;
    
    static {
        builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.9990234375);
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
        // The model paths are handled before loadRadius, so these skins use radiusDefault (1.0).
        // The loaded radius only applies to later uses of radiusCommon.
        builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.9990234375).radius(radiusCommon = radiusDefault);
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
    
    ShooterCorn() {
        this(radiusCommon);
    }
    
    public ShooterCorn(double radius) {
        super(builder);
        // random must exist before init, because init calls setSeed, which reseeds it.
        random = new Random(seed);
        init(seed);
    }
    
    ShooterCorn(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz, long seed) {
        super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
        random = new Random(seed);
        init(seed);
    }
    
    ShooterCorn(double px, double py, double pz) {
        this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, 0);
    }
    
    ShooterCorn(double px, double py, double pz, long seed) {
        this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, seed);
    }
    
    ShooterCorn(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper, radiusCommon);
        random = new Random(seed);
        init();
    }
    
    private final void init() {
        init(seed);
    }
    
    private final void init(long seed) {
        // Logs the seed to standard output on each init.
        final String method = getClass().getName() + "#" + "init" + "(" + seed + ")";
        System.out.println(method + " " + "start");
        
        setSeed(seed);

        // Spin inertia is 1 - 1/64, and the turn limit of 16 is much looser than on the heavier
        // shooters.
        setInertiaSpin(0.984375);
        setAngleTurnLimit(16.0);
        setFaction(Faction.FOE);
        setTargetToDestroy(true);
        // All guns sit at the centre with a one-round magazine, and each bullet accelerates at 64.
        for (int i = 0; i < numGun; i++) {
            GunBullet gun = new GunBullet(1.0, 8.0, 0.5, getFirstPersonView(), null);
            gun.setBulletMass(1.0);
            gun.setBulletCoefficientOfRestitution(0.5);
            gun.setBulletInertia(1.0);
            gun.setBulletDurability(1.0);
            gun.setMuzzleVelocityPerSec(64.0);
            gun.setMuzzlePositionOffset(0.0, 0.0, 0.0);
            gun.getMuzzleDirection().normalize();
            gun.setMagazineCapacity(1);
            gun.setBulletFaction(Faction.FOE_MISSILE);
            gun.setAccelerationScalar(64.0);
            gunBullets.add(gun);
        }
        // Only gun 0 gets recoil spin, with magnitude 0.5^2 = 0.25 about z.
        gunBullets.get(0).setRecoilSpin(0.0, 0.0, 1.0, Math.pow(0.5, 2.0));
        reset();
    }

    @Override
    public final void reset() {
        super.reset();
        // The Random is reseeded before any draw, so the offsets repeat per seed. Each lateral
        // part lies in [-0.5, 0.5) against a forward -1. For example, (0.5, 0.5, -1) points about
        // 35° off axis.
        resetSeed();
        for (GunBullet gun : gunBullets) {
            gun.setMuzzleDirectionOffset(random.nextDouble() - 0.5, random.nextDouble() - 0.5, -1.0);
            gun.getMuzzleDirection().normalize();
            // Each gun waits a random start delay in [0, fireInterval) drawn from game.random.
            gun.reset(game.random.nextDouble() * fireInterval);
        }
        // After the loop, gun 0 is set to fire straight ahead.
        gunBullets.get(0).setMuzzleDirectionOffset(0.0, 0.0, -1.0);
    }

    @Override
    final void update() {
        // The ship rolls and turns first, then gains getAddSpeed times the time step along its
        // heading. The guns fire from the updated pose, and updateBallMovingOriented runs last.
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
    
    final void setSeed(long seed) {
        // Stores the seed and reseeds immediately. resetSeed replays that same stored seed.
        this.seed = seed;
        this.random.setSeed(this.seed);
    }
    
    final void resetSeed() {
        this.random.setSeed(this.seed);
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
        if (!skins.contains(skin)) {
            skins.add(skin);
        }
    }
}
