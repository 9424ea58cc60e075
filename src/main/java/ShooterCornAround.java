import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;

/**
 * A shooter that circles around while approaching the player and fires bullets from many guns.
 */
final class ShooterCornAround extends BallMovingOriented implements Shooter  {

	/**
	 * Used as the fallback model name, the XML lookup key and the trail texture name.
	 */
	private static final String className = ShooterCornAround.class.getName();

	/**
	 * Shared by every instance; load() rebuilds it and the constructors that take it read it, so
	 * only instances created after load() see the loaded settings.
	 */
	private static final Shooter.Builder builder = new Shooter.Builder();

	private static final double massDefault      = 1.0;
	/**
	 * 2^16 = 65536.
	 */
	private static final double durabilityDefault = Math.pow(2,  16);
	private static final double radiusDefault    = 1.0;

	private static double radiusCommon = radiusDefault;

	/**
	 * Shared by all instances and read at draw time, so clearing it in load() also changes how
	 * existing instances are drawn.
	 */
	private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);

	private static Texture textureTrail;

	private static final int numGun = 32;

	private static final double fireInterval = 0.5;

	/**
	 * Radians per second of the sideways circling in update(); 4.0 turns one full circle about
	 * every 1.57 s.
	 */
	private static final double angleSpeed = 4.0;

	/** The seed for the random. */
	private long seed = 0;
	/** The random. */
	private final Random random = new Random(seed);

//----------------------------------------------------------------------------------
	static {
		// 1 - 2^-10 = 0.9990234375.
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(2, -10));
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
	 * Adds the models loaded with the given name to {@link ShooterCornAround#skins}.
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
	 * load class information and spawnable balls from the XML file.
	 * @param rootCommon  the root of the XML document for this common
	 * @param root        the root of the XML document for this class
	 */
	static final void load(final Element rootCommon, final Element root) {
		// Everything is set back to its default before reading, so nothing from a previous load()
		// carries over.
		skins.clear();

		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(2, -10));

		// The models below are added while radiusCommon still holds the default, so they are
		// scaled with radiusDefault; the radius read further down only affects later addModels()
		// calls.
		radiusCommon = radiusDefault;
		builder.radius(radiusCommon);

		textureTrail = null;

		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first and class-specific paths are appended, so both sets of models
		// are added, in that order.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (String path : paths) {
			addModels(path);
		}

		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		// The class-specific lookup runs second and is given the common texture, so root is
		// consulted after rootCommon.
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);

		builder.load(rootCommon, className);
		// root is applied after rootCommon.
		builder.load(root,       className);

	}

//----------------------------------------------------------------------------------
	/**
	 * Default constructor. Object created with default arguments.
	 */
	ShooterCornAround() {
		this(radiusCommon);
	}

//----------------------------------------------------------------------------------
	/**
	 * Default constructor. Object created with default arguments.
	 * @param radius  the radius of the ball.
	 */
	public ShooterCornAround(final double radius) {
		super(builder);
		// The seed field still holds its initial 0 here, so instances built this way start from
		// seed 0.
		init(seed);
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
	 * @param seed  the seed of the random
	 */
	ShooterCornAround(
		final double px, final double py, final double pz,
		final double vx, final double vy, final double vz,
		final double ux, final double uy, final double uz,
		final long seed
	) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init(seed);
	}

//----------------------------------------------------------------------------------
	/**
	 * @param px  the component of position x
	 * @param py  the component of position y
	 * @param pz  the component of position z
	 */
	ShooterCornAround(final double px, final double py, final double pz) {
		this(
			px,  py,  pz,  // position xyz
			0,   0,  -1,   // velocity xyz unit vector
			0,   1,   0,   // upper xyz unit vector
			0    // seed
		);
	}

//----------------------------------------------------------------------------------
	/**
	 * @param px  the component of position x
	 * @param py  the component of position y
	 * @param pz  the component of position z
	 * @param seed     the seed for the random
	 */
	ShooterCornAround(final double px, final double py, final double pz, final long seed) {
		this(
			px,  py,  pz,  // position xyz
			0,   0,  -1,   // velocity xyz unit vector
			0,   1,   0,   // upper xyz unit vector
			seed
		);
	}

//----------------------------------------------------------------------------------
	/**
	 * Constructor with the center position, the velocity and the upward vector.
	 * @param position   the initial position of the ball.
	 * @param velocity   the initial direction of the ball. The direction is expressed by the unit vector.
	 * @param upper   the top direction of the ball. The direction is expressed by the unit vector.
	 */
	ShooterCornAround(final Point3dbl position, final Vector3dbl velocity, final Vector3dbl upper) {
		super(position, velocity, upper, radiusCommon);
		init();
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes parameters.
	 */
	private final void init() {
		init(seed);
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes parameters.
	 * @param seed  the seed of the random
	 */
	private final void init(final long seed) {
		final String method = getClass().getName() + "#init(" + seed + ")";
		System.out.println(method + " start");

		// Must run before reset() below, which reseeds the random from this value.
		setSeed(seed);

		setFaction(Faction.FOE);
		setTargetToDestroy(true);

		// 32 guns, each with a magazine of one bullet.
		for (int i = 0; i < numGun; ++i) {
			GunBullet gun = new GunBullet(fireInterval, 4.0, 0.25, getFirstPersonView(), null);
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

		// Runs last, so every gun already exists when its direction is scattered.
		reset();
	}

//----------------------------------------------------------------------------------
	/**
	 * Resets the random and scatters the muzzle directions of the guns.
	 */
	@Override
	public final void reset() {
		super.reset();
		// Reseeding replays the same sequence, so the same seed gives the same muzzle scatter on
		// every reset.
		resetSeed();
		for (GunBullet gun : gunBullets) {
			// x and y fall in [-0.5, 0.5) against z = -4, so a gun is tilted at most about 10
			// degrees (atan(0.707 / 4)) from the -z axis.
			gun.setMuzzleDirectionOffset(random.nextDouble() - 0.5, random.nextDouble() - 0.5, -4.0);
			gun.getMuzzleDirection().normalize();
			// Uses the game's random rather than the seeded one, so start delays in [0, 0.5) s
			// differ between resets even with the same seed.
			gun.reset(game.random.nextDouble() * fireInterval);
		}
		// Runs after the loop, so gun 0 loses its random offset and points straight along -z; the
		// vector is already unit length.
		gunBullets.get(0).setMuzzleDirectionOffset(0.0, 0.0, -1.0);
	}

//----------------------------------------------------------------------------------
	/**
	 * Updates status for a time step.
	 */
	@Override
	final void update() {
		turnToPoint(game.getOwnPosition());

		// The angle follows elapsed game time, so all instances circle in phase.
		final double angle = angleSpeed * game.getTimeElapsedSecond();
		final double sin = Math.sin(angle);
		final double cos = Math.cos(angle);

		// Within a distance of 4 the forward push of -64 along z is dropped and only the circling
		// remains; the circling magnitude is 16 in both cases.
		if (getDistanceOwn() < 4.0) {
			setAccelerationByDirection(16.0 * cos, 16.0 * sin, 0.0);
		} else {
			setAccelerationByDirection(16.0 * cos, 16.0 * sin, -64.0);
		}

		for (GunBullet gun : gunBullets) {
			gun.updateAndFireAuto();
		}
		for (GunMissile gun : gunMissiles) {
			gun.updateAndFireAuto();
		}

		// The movement step runs after the guns have fired.
		super.updateBallMovingOriented();
	}

//----------------------------------------------------------------------------------
	/**
	 * Sets the seed for the random.
	 * @param s  the seed
	 */
	final void setSeed(final long s) {
		seed = s;
		random.setSeed(seed);
	}

//----------------------------------------------------------------------------------
	/**
	 * Resets the random with the saved seed.
	 */
	final void resetSeed() {
		random.setSeed(seed);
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
} // class ShooterCornAround
