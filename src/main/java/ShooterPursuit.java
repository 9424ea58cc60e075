import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**Shooter that pursues own ship, aiming at its predicted position.*/
final class ShooterPursuit extends BallMovingOriented implements Shooter {
	/**class name (full qualified name) to store and share models.*/
	private static final String className = ShooterPursuit.class.getName();
	/**builder for this class initializer.*/
	private static final Shooter.Builder builder = new Shooter.Builder();
	/**default mass, guided missiles could have smaller values.*/
	private static final double massDefault = 16.0d;
	/**default limit damage to be destroyed, guided missiles might have larger values.*/
	private static final double durabilityDefault = Math.pow(2.0d, 1.0d);
	/**default radius.*/
	private static final double radiusDefault = 1.0d;
	/**radius of ball, could be changed by class loader.*/
	private static double radiusCommon = radiusDefault;
	/**shaded models arranged by that share-count, created here as a re-loction-box.*/
	private static final ArrayList<Model3d> skins = new ArrayList<>(0);
	/**texture for the trail.*/
	private static Texture textureTrail = null;

	static { // default values.
		// Move inertia is 1 - 1/512. Mass 16 with durability 2 makes this shooter heavy but
		// fragile.
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.inertiaMove(1 - 1 / 512.0d);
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
		.inertiaMove(1 - 1 / 512.0d)
		.radius(radiusCommon = radiusDefault);
		//
		textureTrail = null;
		//
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		// Common paths come first, then level-specific ones.
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(String path : paths) {
			addModels(path); // will add normal models.
		}
		//
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(
						rootCommon, root,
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
		builder.load(root, className);
	}

	/** constructor, class-loader may share a given skin. */
	ShooterPursuit() {
		this(radiusCommon);
	}

	/** constructor, class-loader may share a given skin. */
	public ShooterPursuit(double radius) {
		super(builder);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterPursuit(double px, double py, double pz, double vx, double vy, double vz,
			double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterPursuit(double px, double py, double pz) {
		this(px, py, pz, 0.0d, 0.0d, -1.0d, 0.0d, 1.0d, 0.0d);
	}

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterPursuit(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	} // constructor.

	/**constructor with the parent shooter that emits this one.*/
	ShooterPursuit(Shooter parentShooter) {
		this();
		System.out.println(ShooterPursuit.class.getName() + "(" + parentShooter + ") invoked");
		// Set after this() returns, so init() and reset() run with no parent.
		this.parentShooter = parentShooter;
	} // constructor

	/** common part for constructors. */
	private final void init() {
		setE(0.5d);
		setAddSpeed(Math.pow(2.0d, 8.0d));
		setAngleTurnLimit(2.0d);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		// Trail length is 1 + fps/4, truncated. At 60 fps that is 1 + 15 = 16 points, about a
		// quarter second.
		initTrail(1 + (int) (game.getFramePerSecond() * (1 / 4.0d)));
		reset();
	}

	/** parent shooter; this one is destroyed when the parent is gone. */
	private Shooter parentShooter = null;
	/**temporary position vector for imagination to calculate shoot-direction.*/
	private final Point3dbl imaginary = new Point3dbl();

	final Shooter getParentShooter() {
		return parentShooter;
	}

	final void setParentShooter(Shooter parentShooter) {
		this.parentShooter = parentShooter;
	}

	@Override
	final void update() {
		// This shooter dies with its parent: time to live is set to zero and full damage is
		// applied. It then returns before steering or firing.
		if((parentShooter!= null) && (
				(!parentShooter.isAlive()) || (parentShooter.isDead()) || (parentShooter.getDurability() <= 0.0d))) {
			super.setTimeToLiveSecond(0.0d);
			damage(super.getDurabilityMax());
			return;
		}

		final double speed = getVelocityPerSec().length();
		if(speed > 0.0d) {
			// For lead aim, this is the time to cover the distance at current speed. At distance
			// 32 and speed 16, time is 2 s, and own velocity (4, 0, 0) puts the aim point 8 units
			// ahead along x.
			final double time = getDistanceOwn() / speed;
			imaginary.scaleAdd(time, game.getOwnVelocity(), game.getOwnPosition());
			super.turnToPoint(imaginary); // turn
		} else {
			super.turnToPoint(game.getOwnPosition()); // turn
		}
		// Rolls to own ship's up vector so the two stay aligned.
		rollToUpper(game.getOwnUpper()); // roll
		// Thrust along the facing is 256 * dt per step, about 4.27 units/s added at dt 1/60.
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(),
				getDirection(), getVelocityPerSec());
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
		// Skins are shared by all instances; the check keeps each model once.
		if(!skins.contains(skin)) {
			skins.add(skin);
		}
	} // addskin.
} // class.
