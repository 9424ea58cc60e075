/*
 * Builds and drives a large hostile shooter made of a cluster of ball parts. Each step it turns
 * toward the player's position, gains speed and fires four missile guns at the OWN faction. Skins,
 * the trail texture, the common radius and the builder are static, so every instance shares them.
 * initClass or load fills that shared state, and load rebuilds it from two XML roots. The
 * no-argument and radius constructors hand the shared builder to the superclass, so they pick up
 * whatever load last put into it. Every constructor ends in init, which lays out parts and weapons
 * and then calls reset.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * <ur>
 * <li> FOE
 * <li> GunMissileCurve * 4
 * </ur>
 */
final class ShooterCore2 extends Balls implements Shooter {
    private static final String className = ShooterCore2.class.getName();
    private static final Shooter.Builder builder = new Shooter.Builder(); 
    private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);
    private static Texture textureTrail;
    private static final double massDefault = 1024.0;
    /**
     * 2^16, that is 65536.
     */
    private static final double durabilityDefault = Math.pow(2.0, 16.0);
    private static final double radiusDefault = 9.0;
    private static double radiusCommon = radiusDefault;
    private final double addVelocity = 8.0;
    
    static {
        // 0.9990234375 equals 1 - 1/1024. load repeats this same chain, so a reload restores
        // exactly these defaults before the XML is applied.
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
        // The radius is stored before models are added, so the new skins are built at that radius.
        radiusCommon = radius;
        addModels(modelName);
    }
    
    /**
     * A null or empty name falls back to the class name. Skins are appended to the static list, so
     * they are shared by all instances.
     */
    static final void addModels(String modelName) {
        if (modelName == null) {
            modelName = className;
        } else if (modelName.isEmpty()) {
            modelName = className;
        }
        Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
    }
    
    static final void load(Element rootCommon, Element root) {
        // Everything is cleared first so that a second load does not stack skins or keep the
        // previous texture.
        skins.clear();
        builder.reset();
        builder.mass(massDefault).durability(durabilityDefault).inertiaMove(0.9990234375).radius(radiusCommon = radiusDefault);
        textureTrail = null;
        // The radius is loaded before the model paths are processed, so the skins are sized with
        // the loaded radius rather than the default.
        radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
        {
            // Paths from rootCommon come first, then those from root, and each is added in that
            // order.
            ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
            paths.addAll(XMLUtility.getModelPaths(root, className));
            for (String path : paths) {
                addModels(path);
            }
        }
        textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
        // The second call is given the common result, so a root with no texture entry of its own
        // can keep the common one.
        textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
        builder.load(rootCommon, className);
        // rootCommon is applied to the builder first and root after it, so root's settings are the
        // last applied.
        builder.load(root, className);
    }
    
    ShooterCore2() {
        this(radiusCommon);
        
    }
    
    public ShooterCore2(double radius) {
        super(builder);
        init();
    }
    
    ShooterCore2(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
        // This constructor and the Point3dbl one pass vectors to the superclass instead of the
        // shared builder.
        super(px, py, pz, vx, vy, vz, ux, uy, uz);
        init();
    }
    
    ShooterCore2(double px, double py, double pz) {
        // Defaults to heading along -Z with +Y as up.
        this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
    }
    
    ShooterCore2(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
        super(position, direction, upper);
        init();
    }
    
    private final void init() {
        // This lays down 33 parts in the y=0 plane on a 2-unit grid, with x from -4 to 4 and z
        // from -8 to 6. The first two calls, at x=±2, become parts 0 and 1.
        add(-2.0,  0.0,  0.0, 1.0);
        add( 2.0,  0.0,  0.0, 1.0);
        add( 0.0, 0.0, -6.0, 1.0);
        add( 0.0, 0.0, -4.0, 1.0);
        add( 0.0, 0.0, -2.0, 1.0);
        add( 0.0, 0.0,  0.0, 1.0);
        add( 0.0, 0.0,  2.0, 1.0);
        add( 0.0, 0.0,  4.0, 1.0);
        add( 0.0, 0.0,  6.0, 1.0);
        add( -4.0, 0.0, -4.0, 1.0);
        add( -4.0, 0.0, -2.0, 1.0);
        add( -4.0, 0.0,  0.0, 1.0);
        add( -4.0, 0.0,  2.0, 1.0);
        add( -4.0, 0.0,  4.0, 1.0);
        add( -2.0, 0.0, -8.0, 1.0);
        add( -2.0, 0.0, -6.0, 1.0);
        add( -2.0, 0.0, -4.0, 1.0);
        add( -2.0, 0.0, -2.0, 1.0);
        add( -2.0, 0.0,  2.0, 1.0);
        add( -2.0, 0.0,  4.0, 1.0);
        add( -2.0, 0.0,  6.0, 1.0);
        add( 2.0, 0.0, -8.0, 1.0);
        add( 2.0, 0.0, -6.0, 1.0);
        add( 2.0, 0.0, -4.0, 1.0);
        add( 2.0, 0.0, -2.0, 1.0);
        add( 2.0, 0.0,  2.0, 1.0);
        add( 2.0, 0.0,  4.0, 1.0);
        add( 2.0, 0.0,  6.0, 1.0);
        add( 4.0, 0.0, -4.0, 1.0);
        add( 4.0, 0.0, -2.0, 1.0);
        add( 4.0, 0.0,  0.0, 1.0);
        add( 4.0, 0.0,  2.0, 1.0);
        add( 4.0, 0.0,  4.0, 1.0);
        setColorDefault(0.0F, 1.0F, 0.0F, 1.0F);
        setFaction(Faction.FOE);
        // Parts 0 and 1 are skipped here, so only they escape the white colour and Faction.NONE.
        for (int i = 2; i < getSize(); i++) {
            getPart(i).setColorDefault(1.0F, 1.0F, 1.0F);
            getPart(i).setFaction(Faction.NONE);
        }
        
        // Spin inertia is 1 - 1/2048.
        setInertiaSpin(0.99951171875);
        setAngleTurnLimit(+0.5);
        setTargetToDestroy(true);
        // Two mounts sit at x=±1, z=-8 and two at x=±4, z=-4, mirrored across the x axis.
        gunMissiles.add(new GunMissileCurve(1.0, 4.0, 0.25, this, null,  1.0, 0.0, -8.0));
        gunMissiles.add(new GunMissileCurve(1.0, 4.0, 0.25, this, null, -1.0, 0.0, -8.0));
        gunMissiles.add(new GunMissileCurve(1.0, 4.0, 0.25, this, null,  4.0, 0.0, -4.0));
        gunMissiles.add(new GunMissileCurve(1.0, 4.0, 0.25, this, null, -4.0, 0.0, -4.0));
        for (GunMissile gun : gunMissiles) {
            gun.setBulletMass(1.0);
            gun.setBulletCoefficientOfRestitution(0.5);
            gun.setBulletInertia(1.0);
            gun.setBulletDurability(1.0);
            // All four guns share these bullet settings.
            gun.setMuzzleVelocityPerSec(128.0);
            gun.setAngleTurnMax(+1.0);
            gun.setBulletFaction(Faction.FOE_MISSILE);
            gun.setTargetFaction(Faction.OWN);
        }
        reset();
    }

    @Override
    final void update() {
        // The ship turns before it accelerates, so the new speed is added along the new heading.
        // For example, 8 × 1/60 s adds about 0.133 per step. updateParts runs last, so the parts
        // follow the updated body.
        turnToPoint(game.getOwnPosition());
        addVelocityPerSec(addVelocity * game.getTimeStepSecond());
        for (GunBullet gun : gunBullets) {
            gun.updateAndFireAuto();
        }
        for (GunMissile gun : gunMissiles) {
            gun.updateAndFireAuto();
        }
        super.updateParts();
    }

    @Override
    final Point3dbl getWeakPoint() {
        // The weak point is the body's own centre.
        return getPosition();
    }
    
    @Override
    final void draw() {
        draw(skins, textureTrail);
    }
    
    @Override
    public final void add(Model3d skin) {
        addSkin(skin);
    }
    
    /**
     * Skips duplicates. The list is static, so a skin added through any one instance shows on all
     * of them.
     */
    private static final void addSkin(Model3d skin) {
        if (!skins.contains(skin)) {
            skins.add(skin);
        }
    }
}
