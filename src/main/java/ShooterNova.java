import java.util.ArrayList;

import org.w3c.dom.Element;

/**Shooter that turns to own ship and fires its gun periodically.*/
final class ShooterNova extends BallMovingOriented implements Shooter {
	/**class name (full qualified name) to store and share models.*/
	private static final String className = ShooterNova.class.getName();
	/**builder for this class initializer.*/
	private static final Shooter.Builder builder = new Shooter.Builder();
	/**default mass, guided missiles could have smaller values.*/
	private static final double massDefault = 1.0d;
	/**default limit damage to be destroyed, guided missiles might have larger values.*/
	private static final double durabilityDefault = Math.pow(2.0d, 16.0d);
	/**default radius.*/
	private static final double radiusDefault = 1.0d;
	/**radius of ball, could be changed by class loader.*/
	private static double radiusCommon = radiusDefault;
	/**shaded models arranged by that share-count, created here as a re-loction-box.*/
	private static final ArrayList<Model3d> skins = new ArrayList<>(0);
	/**number of guns that placed in this class.*/
	private static final int numGun = 1;
	/**time interval to fire the gun, in second.*/
	private static final double gunFireInterval = 2.0d;
	/**up direction to rotate this ship.*/
	private static final Vector3dbl upper = new Vector3dbl(0.0d, 1.0d, 0.0d);

	static { // default values.
		// Move inertia is 1 - 1.0 = 0.
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.inertiaMove(1 - 1.0d);
	} // default settings for this sub-class.

	/**initializer for game class only.*/
	static final void initClass() {
		initClass(radiusCommon);
	}

	/**initializer for game class only.*/
	static final void initClass(final double radius) {
		initClass(radius, className);
	}

	/**initializer for game class only.*/
	static final void initClass(double radius, String modelName) {
		radiusCommon = radius;
		addModels(modelName);
	}

	/**add sub-class-name or any model file as a model to be loaded.
	 * If null or empty string was given, class-name will be added. Else, the given path
	 * will be added to the module-list (set).
	 */
	static final void addModels(String modelName) {
		// Null and empty names both fall back to the class name.
		if(modelName == null) {
			modelName = className;
		} else if(modelName.isEmpty()) {
			modelName = className;
		}
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}

	static final void load(final Element rootCommon, final Element root) {
		// Emptied first so a reload does not keep models from the previous load.
		skins.clear();
		//
		builder.reset();
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.radius(radiusCommon = radiusDefault);
		//
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first, then level-specific ones, and both sets are added.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(String path : paths) {
			addModels(path); // will add normal models.
		}
		//
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		builder.load(rootCommon, className);
		// Root is loaded after the common element, so its values are applied last.
		builder.load(root, className);
	}

	/** constructor, class-loader may share a given skin. */
	ShooterNova() {
		this(radiusCommon);
	}

	/** constructor, class-loader may share a given skin. */
	public ShooterNova(double radius) {
		super(builder);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterNova(double px, double py, double pz, double vx, double vy, double vz,
			double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterNova(double px, double py, double pz) {
		this(px, py, pz, 0.0d, 0.0d, -1.0d, 0.0d, 1.0d, 0.0d);
	}

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterNova(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	} // constructor.

	/** common part for constructors. */
	private final void init() {
		// Added speed is zero; update() only turns, rolls and fires.
		setAddSpeed(0.0d);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		// Guns are only added while both gun lists are below numGun, so a repeated init() on the
		// same instance does not add a second gun.
		if((gunBullets.size() < numGun) && (gunMissiles.size() < numGun)) {
			for(int g = 0; g < numGun; g ++) {
				GunBullet gun = new GunBullet(gunFireInterval,
						2.0d, // life time in seconds.
						0.0d,
						getFirstPersonView(),
						null); // emit only.
				gun.setBulletMass(1.0d);
				gun.setBulletCoefficientOfRestitution(0.5d);
				gun.setBulletInertia(1.0d);
				gun.setBulletDurability(1.0d);
				gun.setMuzzleVelocityPerSec(64.0d);
				gun.setMuzzlePositionOffset(0.0d, 0.0d, 0.0d);
				// A single gun fires straight along -z, matching the default direction (0, 0, -1).
				gun.setMuzzleDirectionOffset(0.0d, 0.0d, -1.0d);
				gun.setBulletFaction(Faction.FOE_MISSILE);
				gunBullets.add(gun);
			}
		}

		// A random offset in [0, 2) s, one gun interval, keeps shooters spawned together from
		// firing in step.
		reset(game.random.nextDouble() * gunFireInterval);
	}

	@Override
	final void update() {
		turnToPoint(game.getOwnPosition()); // turn
		// The fixed +y up vector keeps the ship upright while it turns toward own ship.
		rollToUpper(upper);
		for(GunBullet gun : gunBullets) {
			gun.updateAndFireAuto();
		}
		for(GunMissile gun : gunMissiles) {
			gun.updateAndFireAuto();
		}
		super.updateBallMovingOriented();
	} // update-local.

	@Override
	final void draw() {
		drawTrailless(skins);
	} // draw.

	//implementation-duty.
	@Override
	public final void add(Model3d skin) {
		addSkin(skin);
	}

	/**add a given shade to be shared.*/
	private final static void addSkin(Model3d skin) {
		// Skins are shared by all instances; the check keeps each model once.
		if(!skins.contains(skin)) {
			skins.add(skin);
		}
	} // addskin.
} // class.
