import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A shooter made of a grid of balls that fires curving missiles in 26 directions.
 */
final class ShooterGrid extends Balls implements Shooter  {

	/**
	 * Used as the fallback model name, the XML lookup key and the trail texture name.
	 */
	private static final String className = ShooterGrid.class.getName();

	private static final Shooter.Builder builder = new Shooter.Builder();

	/**
	 * Shared by all instances; init() builds the grid of balls from the skins present at
	 * construction time.
	 */
	private static final ArrayList<Model3d> skins = new ArrayList<Model3d>(0);

	private static Texture textureTrail;

	private static final double massDefault      = 1024.0;
	/**
	 * 2^21 = 2097152; init() sets the same value again.
	 */
	private static final double durabilityDefault = Math.pow(2,  21);
	private static final double radiusDefault    = 1.0;

	private static double radiusCommon = radiusDefault;

	private final double addVelocity = 8.0;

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
	 * Adds the models loaded with the given name to {@link ShooterGrid#skins}.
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
	 * Loads class information and spawnable balls from the XML file.
	 * @param rootCommon  the root of the XML document for this common
	 * @param root        the root of the XML document for this class
	 */
	static final void load(final Element rootCommon, final Element root) {
		skins.clear();
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault);

		// The radius is loaded before the models below are added, so they are scaled with it.
		radiusCommon = radiusDefault;
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		builder.radius(radiusCommon);

		textureTrail = null;

		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths first, then class-specific paths are appended.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for (String path : paths) {
			addModels(path);
		}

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
	ShooterGrid() {
		this(radiusCommon);
	}

//----------------------------------------------------------------------------------
	/**
	 * Default constructor. Object created with default arguments.
	 * @param radius  the radius of the ball.
	 */
	public ShooterGrid(final double radius) {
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
	ShooterGrid(
		final double px, final double py, final double pz,
		final double vx, final double vy, final double vz,
		final double ux, final double uy, final double uz
	) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz);
		init();
	}

//----------------------------------------------------------------------------------
	/**
	 * @param px  the component of position x
	 * @param py  the component of position y
	 * @param pz  the component of position z
	 */
	ShooterGrid(final double px, final double py, final double pz) {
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
	ShooterGrid(final Point3dbl position, final Vector3dbl velocity, final Vector3dbl upper) {
		super(position, velocity, upper);
		init();
	}

//----------------------------------------------------------------------------------
	/**
	 * Initializes parameters.
	 */
	private final void init() {
		final String method = getClass().getName() + "#init()";
		System.out.println(method + " start");

		if (skins != null) {
			// The loop stops at the first skin whose getMinOfMax() is not positive, so the
			// divisions by min below never divide by zero or a negative value.
			for (int s = 0; s < skins.size() && skins.get(s).getMinOfMax() > 0.0; ++s) {
				final Model3d skin = skins.get(s);
				final double min = skin.getMinOfMax();
				System.out.println(method + " skins.get(" + s + ").getMinMax() : " + min);
				// Example: max = (3, 1, 1) and min = 1 give n = (3, 1, 1) and v = (2, 0, 0).
				final double[] r = new double[] {skin.max[0]/min, skin.max[1]/min, skin.max[2]/min};
				final int[] n = new int[] {(int)r[0], (int)r[1], (int)r[2]};
				final double[] v = new double[] {skin.max[0]-min, skin.max[1]-min, skin.max[2]-min};
				// Stepping by 2 from -n to n gives n + 1 positions per axis. In the example x is
				// -2, -0.67, 0.67 or 2, and y and z are 0 at both steps, making 4 * 2 * 2 = 16
				// balls of radius min.
				for (int ix = -n[0]; ix <= n[0]; ix = ix+2) {
					for (int iy = -n[1]; iy <= n[1]; iy = iy+2) {
						for (int iz = -n[2]; iz <= n[2]; iz = iz+2) {
							add(v[0]*ix/n[0], v[1]*iy/n[1], v[2]*iz/n[2], min);
						}
					}
				}
			}
		}

		System.out.println(method + " this.getSize() : " + this.getSize());
		// Without any usable skin, a single ball of the object's radius at the centre keeps the
		// object from being empty.
		if (this.getSize() < 1) {
			this.add(0, 0, 0, getRadius());
		}
		setDurabilityMax(Math.pow(2, 21));
		setMass(massDefault);
		setInertiaMove(1.0-Math.pow(2, -10));
		setColorDefault(0.0f, 1.0f, 0.0f, 1.0f);

		setFaction(Faction.FOE);

		angleSpeed = 0.5;

		setTargetToDestroy(true);

		// Guns are added only if none exist yet, so running init() again does not multiply them.
		if (gunBullets.size() < 1 && gunMissiles.size() < 1) {
			for (int x = -1; x <= 1; ++x) {
				for (int y = -1; y <= 1; ++y) {
					for (int z = -1; z <= 1; ++z) {
						// Every combination of -1, 0 and 1 except the zero vector gives 3^3 - 1 =
						// 26 directions.
						if (x != 0 || y != 0 || z != 0) {
							GunMissileCurve gun = new GunMissileCurve(1.0, 4.0, 0.25, this, null, 0.0, 0.0, 0.0, x, y, z);
							gun.setBulletMass(1.0);
							gun.setBulletCoefficientOfRestitution(0.5);
							gun.setBulletInertia(1.0);
							gun.setBulletDurability(1.0);
							gun.setMuzzleVelocityPerSec(32.0);
							gun.setAngleTurnMax(1.0);
							gun.setBulletFaction(Faction.FOE_MISSILE);
							gun.setTargetFaction(Faction.OWN);
							gun.setAccelerationScalar(64.0);
							gunMissiles.add(gun);
						}
					}
				}
			}
		}

		// Runs after the parts and guns exist.
		reset();

		System.out.println(method + " end");
	}

//----------------------------------------------------------------------------------
	/**
	 * Updates status for a time step.
	 */
	@Override
	final void update() {
		turnToPoint(game.getOwnPosition());

		// The increment is scaled by the time step, so speed grows by about 8 per second.
		addVelocityPerSec(addVelocity * game.getTimeStepSecond());
		for (GunBullet gun : gunBullets) {
			gun.updateAndFireAuto();
		}

		for (GunMissile gun : gunMissiles) {
			gun.updateAndFireAuto();
		}

		// Parts are updated after the guns fire.
		super.updateParts();
	}

//----------------------------------------------------------------------------------
	@Override
	final Point3dbl getWeakPoint() {
		// The centre position is reported as the point to aim at.
		return getPosition();
	}

//----------------------------------------------------------------------------------
	@Override
	final void draw() {
		draw(skins, textureTrail);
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
} // class ShooterGrid
