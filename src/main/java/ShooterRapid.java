import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**Shooter like-ball that move small distance and then fire the gun.*/
final class ShooterRapid extends BallMovingOriented implements Shooter {
	/**class name (full qualified name) to store and share models.*/
	private static final String className = ShooterRapid.class.getName();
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
	/**texture for the trail.*/
	private static Texture textureTrail = null;
	/**time to move, in second.*/
	private static final double timeToMove = 1 / 4.0d;
	/**time interval to wait to fire the gun, in second.*/
	private static final double timeToWait = 1 / 4.0d;
	/**time to wait after firing the gun, in second.*/
	private static final double timeToFire = 1 / 4.0d;
	/**remaining time in the current state, in second.*/
	private double timeWait = timeToWait;
	/** 3-dimensional acceleration by self-direction. */
	private final Vector3dbl accelerationByDirectionClose = new Vector3dbl();

	static { // default values.
		// Move inertia is 1 - 1/128 = 0.9921875.
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.inertiaMove(1 - 1 / 128.0d);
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
		skins.clear();
		//
		builder.reset();
		builder.mass(massDefault)
		.durability(durabilityDefault)
		.inertiaMove(1 - 1 / 128.0d)
		.radius(radiusCommon = radiusDefault);
		//
		textureTrail = null;
		//
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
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
		textureTrail = TextureUtil.loadTexture(
						root,
						XMLUtility.getString(root, className, "textureTrail", className),
						textureTrail
		);
		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	/** constructor, class-loader may share a given skin. */
	ShooterRapid() {
		this(radiusCommon);
	}

	/** constructor, class-loader may share a given skin. */
	public ShooterRapid(double radius) {
		super(builder);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterRapid(double px, double py, double pz, double vx, double vy, double vz,
			double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	} // constructor.

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterRapid(double px, double py, double pz) {
		this(px, py, pz, 0.0d, 0.0d, -1.0d, 0.0d, 1.0d, 0.0d);
	}

	/**simplex constructor to be invoked by the emitter, intended to use by this class only.*/
	ShooterRapid(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		super(position, direction, upper, radiusCommon);
		init();
	} // constructor.

	/** common part for constructors. */
	private final void init() {
		setInertiaSpin(1 - 1 / 256.0d);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		setAngleTurnLimit(0.125d);
		initTrail(1 + (int) (game.getFramePerSecond() * (1 / 4.0d)));
		setTrailRadius(1 / 4.0d);
		setTrailEmission(1.0f, 1.0f, 1.0f);
		// One gun. Its 0.75 s interval equals the three 1/4 s phases of updateLocal().
		for(int g = 0; g < 1; g ++) {
			GunBullet gun = new GunBullet(0.75d,
					8.0d, // life time in seconds.
					1 / 4.0d,
					getFirstPersonView(),
					null); // emit only.
			gun.setBulletMass(0.125d);
			gun.setBulletCoefficientOfRestitution(0.50d);
			gun.setBulletInertia(1.0d);
			gun.setBulletDurability(1.0d);
			gun.setMuzzleVelocityPerSec(128.0d);
			gun.setMuzzlePositionOffset(0.0d, 0.0d, 0.0d);
			gun.setMuzzleDirectionOffset(0.0d, 0.0d, -1.0d);
			// Each shot adds a recoil spin of 0.5^5 = 1/32 about z.
			gun.setRecoilSpin(0.0d, 0.0d, 1.0d, Math.pow(0.5d, 5.0d));
			gunBullets.add(gun);
		}

		reset();
	}

	@Override
	public final void reset() {
		super.reset();
		// A random phase in [0, 1/4) s desynchronises the first state change between instances.
		timeWait = game.random.nextDouble() * timeToWait;
		// A random heading in the x-y plane gives a lateral 256 at that angle plus -512 along z.
		// At angle pi/2 the vector is (0, 256, -512).
		final double angle = 2.0d * Math.PI * game.random.nextDouble();
		accelerationByDirectionClose.set(
				256.0d * Math.cos(angle),
				256.0d * Math.sin(angle),
				-512.0d
		);
	}

	private final void updateLocal() {
		// The timer is decremented before the switch, so a phase ends on the first step where it
		// reaches zero. The remainder is dropped when the timer is refilled.
		timeWait -= game.getTimeStepSecond();
		// The cycle is MOVE -> WAIT_TO_FIRE -> WAIT_TO_MOVE -> MOVE, 1/4 s each; other states do
		// nothing here.
		switch(getState()) {
		default: break;
		case MOVE:
			if(timeWait <= 0.0d) {
				setState(ActionState.WAIT_TO_FIRE);
				// Thrust stops while waiting to fire.
				setAccelerationByDirection(0.0d, 0.0d, 0.0d);
				timeWait = timeToWait;
			} else {
				if(getDistanceOwn() < 4.0d) { // at close distance.
					// When close, the z sign is flipped to +512, backing away while keeping the
					// lateral drift.
					this.setAccelerationByDirection( // by self-direction.
							accelerationByDirectionClose.getX(),
							accelerationByDirectionClose.getY(),
							-accelerationByDirectionClose.getZ()
					);
				} else { // at far distance. by self-direction.
					this.setAccelerationByDirection(accelerationByDirectionClose);
				}
			}
			break;

		case WAIT_TO_FIRE:
			if(timeWait <= 0.0d) {
				setState(ActionState.WAIT_TO_MOVE);
				for(GunBullet gun : gunBullets) {
					// Fires explicitly once per cycle instead of through updateAndFireAuto().
					gun.fire();
				}
				for(GunMissile gun : gunMissiles) {
					gun.fire();
				}
				timeWait = timeToFire;
			}
			break;

		case WAIT_TO_MOVE:
			if(timeWait <= 0.0d) {
				setState(ActionState.MOVE);
				timeWait = timeToMove;
			}
			break;
		}
		// Movement is integrated every step, whatever the state.
		super.updateBallMovingOriented();
	} // update-local.

	@Override
	final void update() {
		// Turns toward own ship every step, even while moving or waiting.
		turnToPoint(game.getOwnPosition()); // turn
		updateLocal();
	} // update.

	//implementation-duty.
	public final void bulletsEntry() {
		// Only bullet guns are forwarded; missile guns are not.
		for(GunBullet gun : gunBullets) {
			gun.bulletsEntry();
		}
	}

	@Override final void draw() {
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
