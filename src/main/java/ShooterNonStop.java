import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/** Shooter ball. */
final class ShooterNonStop extends BallMovingOriented implements Shooter {
	/**class name (full qualified name) to store and share models.*/
	private static final String className = ShooterNonStop.class.getName();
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
	/**time interval to fire the gun, in second.*/
	private static final double gunFireInterval = 1 / 16.0d;
	/**shaded models arranged by that share-count, created here as a re-loction-box.*/
	private static final ArrayList<Model3d> skins = new ArrayList<>(0);
	/**texture for the trail.*/
	private static Texture textureTrail = null;

	static {
		// Move inertia is 1 - 1/256 = 0.99609375. This block runs once per class; load() resets
		// the builder and sets mass, durability and radius again.
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.inertiaMove(1 - 1 / 256.0d) ;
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
		// Emptied first so a reload does not keep models from the previous load; addSkin only
		// drops duplicates.
		skins.clear();
		//
		builder.reset();
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.radius(radiusCommon = radiusDefault);
		//
		textureTrail = null;
		//
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first, then level-specific ones, and both sets are added.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(String path : paths) {
			addModels(path); // will add normal models.
		}
		//
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(
						rootCommon,
						root,
						XMLUtility.getString(rootCommon, className, "textureTrail", className)
		);
		// Runs after the common lookup and receives its result, so the root setting is resolved
		// with the common texture at hand.
		textureTrail = TextureUtil.loadTexture(
						root,
						XMLUtility.getString(root, className, "textureTrail", className),
						textureTrail
		);
		builder.load(rootCommon, className);
		// Root is loaded after the common element, so its values are applied last.
		builder.load(root, className);
	}

	/** constructor, class-loader may share a given skin. */
	ShooterNonStop() {
		this(radiusCommon);
	}

	/** constructor, class-loader may share a given skin. */
	public ShooterNonStop(double radius) {
		super(builder);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterNonStop(double px, double py, double pz, double vx, double vy, double vz,
			double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterNonStop(double px, double py, double pz) {
		this(px, py, pz, 0.0d, 0.0d, -1.0d, 0.0d, 1.0d, 0.0d);
	}

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterNonStop(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	} // constructor.

	/** common part for constructors. */
	private final void init() {
		setInertiaSpin(1.0d);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		setAngleTurnLimit(64.0d);
		//
		for(int g = 0; g < 3; g ++) {
		GunBullet gun = new GunBullet(gunFireInterval,
				4.0d, // life time in seconds.
				0.0d,
				getFirstPersonView(),
				null); // emit only.
		gun.setBulletMass(1.0d);
		gun.setBulletCoefficientOfRestitution(0.5d);
		gun.setBulletInertia(1.0d);
		gun.setBulletDurability(1.0d);
		gun.setMuzzleVelocityPerSec(64.0d);
		gun.setMuzzlePositionOffset(0.0d, 0.0d, 0.0d);
		gun.setMuzzleDirectionOffset(Math.sin(g - 1), 0.0d, -Math.cos(g - 1));
		gun.setBulletFaction(Faction.FOE_MISSILE);
		gunBullets.add(gun);
		}

		// Called last, once faction, limits and guns are in place.
		reset();
	}

	@Override
	public final void reset() {
		// A random start offset in [0, 1/16) s keeps instances from firing in step.
		super.reset(game.random.nextDouble() * gunFireInterval);
		setSpin(game.random.nextDouble(),
				game.random.nextDouble(),
				game.random.nextDouble(), 2.0d);
	}

	@Override
	final void update() {
		turnToPoint(game.getOwnPosition()); // turn
		// Within 4 units of own ship the -128 forward thrust is dropped and only the sideways 64
		// remains.
		if(getDistanceOwn() < 4.0d) {
			setAccelerationByDirection(0.0d, 64.0d, 0.0d);
		} else {
			setAccelerationByDirection(0.0d, 64.0d, -128.0d);
		}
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
		drawWithTrail(skins, textureTrail);
	} // draw.

	//implementation-duty.
	@Override
	public final void add(Model3d skin) {
		addSkin(skin);
	}

	/**add a given shade to be shared.*/
	private final static void addSkin(Model3d skin) {
		// Skins are shared by all instances; the check keeps each model once, compared by
		// equals().
		if(!skins.contains(skin)) {
			skins.add(skin);
		}
	} // addskin.
} // class.
