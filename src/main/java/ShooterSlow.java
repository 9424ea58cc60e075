/*
 * Defines an enemy ball that turns toward game.getOwnPosition() and moves through a timed cycle:
 * it moves, stops and waits, fires all eight missile guns at once, waits again, then moves. The
 * builder, radius, skins and trail texture are static and shared, and load rebuilds them before
 * instances are created. Each instance keeps its own countdown timer and a random approach vector,
 * and reset sets both.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterSlow extends BallMovingOriented implements Shooter{
	
	private static final String className =
			ShooterSlow.class.getName();
	
	private static final Builder csBuilder =
			new Builder();
	private static final double MASS_DEFAULT = 1.0e0;
	private static final double DURABILITY_DEFAULT = Math.pow(2.0, 16.0);
	private static final double RADIUS_DEFAULT = 1.0e0;
	static{
		csBuilder
				.mass(MASS_DEFAULT)
				.durability(DURABILITY_DEFAULT)
				.inertiaMove(255.0f / 256.0f);
	}
	
	private static double radiusCommon = RADIUS_DEFAULT;
	
	private static final ArrayList<Model3d> skins =
			new ArrayList<Model3d>(0);
	
	private static Texture textureTrail;
	
	private static final int NUM_GUN = 8;
	private static final double GUN_FIRE_INTERVAL = 1.0e0;
	
	private static final double timeToMove = 5.0e-1;
	private static final double timeToWait = 5.0e-1;
	private static final double timeToFire = 5.0e-1;
	
	/**
	 * Seconds left in the current phase. updateLocal counts it down, and reset replaces this
	 * starting value with a random one.
	 */
	private double timeWait = timeToWait;
	
	/**
	 * Per-instance acceleration chosen in reset: a sideways part of length 32 at a random angle
	 * plus -128 on z.
	 */
	private final Vector3dbl accelerationByDirectionClose = new Vector3dbl();
	
	static final void initClass(){
		initClass(radiusCommon);
	}
	
	static final void initClass(final double size){
		initClass(size, className);
	}
	
	static final void initClass(final double size, final String path){
		radiusCommon = size;
		addModels(path);
	}
	
	/**
	 * A null or empty path falls back to the class name, and skins are sized by the current
	 * radiusCommon.
	 */
	static final void addModels(String path){
		if(null == path)
			path = className;
		else if(path.isEmpty())
			path = className;
		Model3d.addSkinsCommon(path, radiusCommon, false, skins);
	}
	
	/**
	 * Resets the shared state and applies mass and durability defaults, then reads model paths,
	 * radius, trail texture and builder values from the common root and then the specific root.
	 */
	static final void load(Element rootCommon, Element root){
		skins.clear();
		csBuilder.reset();
		Builder builder = csBuilder.mass(MASS_DEFAULT).durability(DURABILITY_DEFAULT);
		radiusCommon = RADIUS_DEFAULT;
		builder.radius(RADIUS_DEFAULT);
		textureTrail = null;
		ArrayList<String> paths =
				XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(String path : paths){
			addModels(path);
		}
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(rootCommon, root,
				XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root,
				XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		csBuilder.load(rootCommon, className);
		csBuilder.load(root, className);
	}
	
	ShooterSlow(){
		this(radiusCommon);
	}
	
	public ShooterSlow(final double radius){
		super(csBuilder);
		init();
	}
	
	ShooterSlow(final double px, final double py, final double pz,
			final double vx, final double vy, final double vz,
			final double ux, final double uy, final double uz){
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	}
	ShooterSlow(final double px, final double py, final double pz){
		this(px, py, pz, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
	}
	
	ShooterSlow(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper){
		super(position, direction, upper, radiusCommon);
		init();
	}
	
	private final void init(){
		setInertiaSpin(1.0f);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		setAngleTurnLimit(64.0f);
		// Guns are built only while both gun lists are empty, so this never adds a second set.
		if((gunBullets.size() < 1) && (gunMissiles.size() < 1)){
			// g runs 0..7 in PI/8 steps, covering 0 to 157.5 degrees.
			for(int g = 0; g < NUM_GUN; g++){
				GunMissileCurve gun = new GunMissileCurve(
						GUN_FIRE_INTERVAL,
						4.0f,
						0.5f,
						getFirstPersonView(),
						null);
				gun.setBulletMass(0.5f);
				gun.setBulletCoefficientOfRestitution(0.5f);
				gun.setBulletInertia(1.0f);
				gun.setBulletDurability(1.0f);
				gun.setMuzzleVelocityPerSec(32.0f);
				gun.setAccelerationScalar(64.0f);
				gun.setMuzzlePositionOffset(0.0f, 0.0f, 0.0f);
				// guns fan out in steps of PI / NUM_GUN in the horizontal plane
				gun.setMuzzleDirectionOffset(
						Math.cos((double)g * Math.PI / NUM_GUN),
						0.0f,
						-Math.sin((double)g * Math.PI / NUM_GUN));
				gun.setAngleTurnMax(1.0f);
				// Missiles fly as FOE_MISSILE and aim at the OWN faction.
				gun.setBulletFaction(Faction.FOE_MISSILE);
				gun.setTargetFaction(Faction.OWN);
				gun.setEmissionTrail(0.5f, 1.0f, 1.0f);
				gunMissiles.add(gun);
			}
		}
		reset();
	}
	
	@Override
	public final void reset(){
		super.reset();
		setSpin(game.random.nextDouble(),
				game.random.nextDouble(),
				game.random.nextDouble(),
				4.0f);
		// The first phase lasts a random time in [0, 0.5) s, so shooters created together start
		// out of step.
		timeWait = game.random.nextDouble() * timeToWait;
		final double angle = game.random.nextDouble() * Math.PI * 2.0;
		// Example: angle 0 gives (32, 0, -128), and angle PI/2 gives about (0, 32, -128).
		accelerationByDirectionClose.set(Math.cos(angle) * 32.0, Math.sin(angle) * 32.0, -128.0);
	}
	
	// cycles MOVE -> WAIT_TO_FIRE -> (fire all guns) WAIT_TO_MOVE -> MOVE
	private final void updateLocal(){
		// The time step is taken off before the switch. When a phase ends, the timer is set to the
		// full phase length and the overshoot past zero is dropped, so each phase can run up to
		// one step long.
		timeWait -= game.getTimeStepSecond();
		switch(getState()){
			case MOVE :
				if(0.0f >= timeWait){
					setState(ActionState.WAIT_TO_FIRE);
					setAccelerationByDirection(0.0f, 0.0f, 0.0f);
					timeWait = timeToWait;
					break;
				}
				final double distanceOwn = getDistanceOwn();
				// Within 8 units of the own position, the z part is dropped and only the sideways
				// push stays: (32, 0, -128) becomes (32, 0, 0).
				if(distanceOwn < 8.0f){
					setAccelerationByDirection(accelerationByDirectionClose.getX(), accelerationByDirectionClose.getY(), 0.0f);
					break;
				}
				setAccelerationByDirection(accelerationByDirectionClose);
				break;
			case WAIT_TO_FIRE :
				if(0.0f >= timeWait){
					setState(ActionState.WAIT_TO_MOVE);
					// Guns are fired by hand here, one shot from each gun, once per cycle of about
					// 1.5 s.
					for(GunBullet gun : gunBullets){
						gun.fire();
					}
					for(GunMissile gun : gunMissiles){
						gun.fire();
					}
					timeWait = timeToFire;
				}
				break;
			case WAIT_TO_MOVE :
				if(0.0f >= timeWait){
					setState(ActionState.MOVE);
					timeWait = timeToMove;
				}
				break;
			default :
		}
		// The base movement update runs in every state, including a state with no case here.
		super.updateBallMovingOriented();
	}
	
	@Override
	final void update(){
		// Turning comes before the state update, so movement and firing use the new facing.
		turnToPoint(game.getOwnPosition());
		updateLocal();
	}
	
	@Override
	final void draw(){
		drawWithTrail(skins, textureTrail);
	}
	
	@Override
	public final void add(final Model3d skin){
		addSkin(skin);
	}
	
	/**
	 * A skin already in the list, by equals, is not added a second time.
	 */
	private static final void addSkin(final Model3d skin){
		if(false == skins.contains(skin))
			skins.add(skin);
	}
	
}
