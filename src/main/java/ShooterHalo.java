import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A halo. An enemy that fires bullets from a ring of guns and changes its shooting
 * direction at random after firing.
 */
final class ShooterHalo extends BallMovingOriented implements Shooter  {

	/**
	 * Used as the fallback model name, the XML lookup key and the trail texture name.
	 */
	private static final String className = ShooterHalo.class.getName();

	private static final double massDefault      = 1.0;
	private static final double durabilityDefault = Math.pow(2,  16);
	private static final double radiusDefault    = 1.0;

	private static double radiusCommon = radiusDefault;

	private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);

	private static final Shooter.Builder builder = new Shooter.Builder();

	private static Texture textureTrail;

	/**
	 * Static and read at construction time, so instances built before load() keep the earlier gun
	 * count.
	 */
	private static int numGun = 128;

	private static double fireInterval = 0.5;

	private static double bulletTimeToLiveSecond = 4.0;

	/** The trail length in seconds */
	private final double trailLengthSec = 0.0;

//----------------------------------------------------------------------------------
	static {
		// 1 - 2^-9 = 0.998046875.
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(2, -9));
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes {@link #radiusCommon} and call {@link #addModels(String)} with this
	 * class name.
	 */
	static final void initClass() {
		initClass(radiusCommon);
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes {@link #radiusCommon} and call {@link #addModels(String)} with this
	 * class name.
	 * @param radius    the radius of the bot to build
	 */
	static final void initClass(final double radius) {
		initClass(radius, className);
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes {@link #radiusCommon} and call {@link #addModels(String)} with the
	 * given model name.
	 * @param radius     the radius of the bot to build
	 * @param modelName  the model name to be loaded 3D models from jar file; it must
	 *                   be this class names or its sub-package name
	 */
	static final void initClass(final double radius, final String modelName) {
		radiusCommon = radius;
		addModels(modelName);
	}

//----------------------------------------------------------------------------------
	/**
	 * Adds the models loaded with the given name to {@link ShooterHalo#skins}.
	 * A null or empty name is replaced with this class name.
	 * @param modelName  the model name to be loaded 3D models from jar file; it must
	 *                   be this class names or its sub-package name
	 */
	static final void addModels(String modelName) {
		// The null test must come first, because isEmpty() on null would throw.
		if (modelName == null) modelName = className;
		else if (modelName.isEmpty()) modelName = className;
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

//----------------------------------------------------------------------------------
	/**
	 * load class information and spawnable balls from the XML file
	 * @param rootCommon  the root of the XML document for this common
	 * @param root        the root of the XML document for this class
	 */
	static final void load(final Element rootCommon, final Element root) {
		final String method = className + "#load(" + root + ")";
		skins.clear();

		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(2, -9));

		// The models below are added while radiusCommon still holds the default; the loaded radius
		// only affects later addModels() calls.
		radiusCommon = radiusDefault;
		builder.radius(radiusCommon);

		textureTrail = null;

		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (String path : paths) {
			addModels(path);
		}

		// Read from root only, not from rootCommon. The cast truncates, so 3.9 gives 3; a value of
		// 0 or less creates no guns in init().
		numGun = (int)XMLUtility.getDouble(root, className, "numGun", numGun);
		System.out.println(method + " numGun " + numGun);
		// Also read from root only. The previous value is the fallback, and load() does not
		// restore the defaults first, so a missing entry keeps the value from the last load.
		fireInterval = XMLUtility.getDouble(root, className, "fireInterval", fireInterval);
		System.out.println(method + " fireInterval " + fireInterval);
		bulletTimeToLiveSecond = XMLUtility.getDouble(root, className, "bulletTimeToLive", bulletTimeToLiveSecond);
		System.out.println(method + " bulletTimeToLiveMillis " + bulletTimeToLiveSecond);
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		// The class-specific lookup runs second and is given the common texture.
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		builder.load(rootCommon, className);
		// root is applied after rootCommon.
		builder.load(root,       className);
	}

//----------------------------------------------------------------------------------
	/**
	 * Default constructor. Object created with default arguments.
	 */
	ShooterHalo() {
		this(radiusCommon);
	}

//----------------------------------------------------------------------------------
	/**
	 * Default constructor. Object created with default arguments.
	 * @param radius  the radius of the ball.
	 */
	public ShooterHalo(final double radius) {
		super(builder);
		init();
	}

//----------------------------------------------------------------------------------
	/**
	 * Constructor using all parameters.
	 * @param px  the component of position x
	 * @param py  the component of position y
	 * @param pz  the component of position z
	 * @param vx  the component of speed x
	 * @param vy  the component of speed y
	 * @param vz  the component of speed z
	 * @param ux  the component of upper x
	 * @param uy  the component of upper y
	 * @param uz  the component of upper z
	 */
	ShooterHalo(
		final double px, final double py, final double pz,
		final double vx, final double vy, final double vz,
		final double ux, final double uy, final double uz
	) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	}

//----------------------------------------------------------------------------------
	/**
	 * @param px  the component of position x
	 * @param py  the component of position y
	 * @param pz  the component of position z
	 */
	ShooterHalo(final double px, final double py, final double pz) {
		this(
			px,  py,  pz,  // position xyz
			0,   0,  -1,   // velocity xyz unit vector
			0,   1,   0    // upper xyz unit vector
		);
	}

//----------------------------------------------------------------------------------
	/**
	 * Constructor with the center position, the velocity and the upward vector.
	 * @param position   the initial position of the ball.
	 * @param velocity   the initial direction of the ball.
	 * @param upper   the top direction of the ball.
	 */
	ShooterHalo(final Point3dbl position, final Vector3dbl velocity, final Vector3dbl upper) {
		super(position, velocity, upper, radiusCommon);
		init();
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes parameters and places the guns evenly on a ring.
	 */
	private final void init() {
		setE(0.5);

		setFaction(Faction.FOE);

		setTargetToDestroy(true);

		newShootDirection(calcVector());

		setAngleTurnLimit(1.0);

		// Guns sit evenly on a ring in the x-z plane at angle i * 2π / numGun. With 128 guns they
		// are 2.8125 degrees apart; i = 0 points along (0, 0, -1) and i = numGun / 4 along (1, 0,
		// 0).
		for (int i = 0; i < numGun; ++i) {
			GunBullet gun = new GunBullet(fireInterval, bulletTimeToLiveSecond, 0.0, getFirstPersonView(), null, 0.0, 0.0, 0.0, Math.sin(i*2*Math.PI/numGun), 0.0, -Math.cos(i*2*Math.PI/numGun));
			gun.setBulletMass(1.0);
			gun.setBulletCoefficientOfRestitution(0.5);
			gun.setBulletInertia(1.0);
			gun.setBulletDurability(1.0);
			// Bullets leave slowly at 1 per second, and the 64 acceleration set next does most of
			// the work.
			gun.setMuzzleVelocityPerSec(1.0);
			gun.setAccelerationScalar(64.0);
			gunBullets.add(gun);
		}

		// Runs after the guns are created, so their fire delays are set too.
		reset();
	}

//----------------------------------------------------------------------------------
	/**
	 * Resets with a random fire delay and a random shooting direction.
	 */
	@Override
	public final void reset() {
		// The fire delay falls in [0, fireInterval), which spreads out the first volleys of
		// different instances.
		super.reset(fireInterval * game.getRandom().nextDouble());
		// Each component lies in [-0.5, 0.5) and the vector is passed unnormalised.
		setShootDirection(
			game.getRandom().nextDouble()-0.5,
			game.getRandom().nextDouble()-0.5,
			game.getRandom().nextDouble()-0.5
		);
	}

//----------------------------------------------------------------------------------
	/**
	 * Updates status for a time step.
	 */
	@Override
	final void update() {
		boolean fired = false;
		for (GunBullet gun : gunBullets) {
			// Only the last gun's result survives these loops, so the direction changes when that
			// gun reports a shot.
			fired = gun.updateAndFireAuto();
		}
		for (GunMissile gun : gunMissiles) {
			fired = gun.updateAndFireAuto();
		}
		if (fired) {
			setShootDirection(
				game.getRandom().nextDouble()-0.5,
				game.getRandom().nextDouble()-0.5,
				game.getRandom().nextDouble()-0.5
			);
		}
		turnToPoint(game.getOwnPosition());
		// Speed is added along calcVector(), scaled by the time step, before the acceleration
		// toward the player.
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), calcVector(), getVelocityPerSec());
		accelerateToPoint(game.getOwnPosition(), getAddSpeed());

		// The movement step runs after firing and steering.
		super.updateBallMovingOriented();
	}

//----------------------------------------------------------------------------------
	@Override
	final void draw() {
		drawWithTrail(skins, textureTrail);
	}

//----------------------------------------------------------------------------------
	@Override
	public final void add(Model3d skin) {
		addSkin(skin);
	}

//----------------------------------------------------------------------------------
	/**
	 * Adds the skin to the common shape.
	 * @param skin
	 */
	private static final void addSkin(Model3d skin) {
		if (!skins.contains(skin)) skins.add(skin);
	}

//----------------------------------------------------------------------------------
} // class ShooterHalo
