/*
 * Defines an enemy ball that turns toward game.getOwnPosition() each step, speeds up along its
 * facing and lets six curving missile guns fire on their own. The builder, common radius, skin
 * list and trail texture are static, so every instance shares them. load rebuilds that shared
 * state from XML, and constructors read radiusCommon and csBuilder when they run, so load should
 * come first. Each constructor then calls init to attach the guns.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterSector extends BallMovingOriented implements Shooter{
	
	private static final String className =
			ShooterSector.class.getName();
	
	/**
	 * Template builder handed to every constructor; the static block gives its defaults, and load
	 * resets it and then reads XML values into it.
	 */
	private static final Builder csBuilder =
			new Builder();
	private static final double MASS_DEFAULT = 1.0e0;
	private static final double DURABILITY_DEFAULT = Math.pow(2.0, 16.0);
	private static final double RADIUS_DEFAULT = 1.0e0;
	static{
		csBuilder
				.mass(MASS_DEFAULT)
				.durability(DURABILITY_DEFAULT)
				.inertiaMove(1023.0 / 1024.0);
	}
	
	private static double radiusCommon = RADIUS_DEFAULT;
	
	/**
	 * Shared by all instances and drawn by each one; load empties it, and addModels and addSkin
	 * refill it.
	 */
	private static final ArrayList<Model3d> skins =
			new ArrayList<Model3d>(0);
	
	private static Texture textureTrail;
	
	private static final int NUM_GUN = 6;
	private static final double GUN_FIRE_INTERVAL = 1.0e0;
	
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
	 * A null or empty path falls back to the class name. Skins are sized by the current
	 * radiusCommon, which is why initClass assigns the radius before calling this.
	 */
	static final void addModels(String path){
		if(null == path)
			path = className;
		else if(path.isEmpty())
			path = className;
		Model3d.addSkinsCommon(path, radiusCommon, false, skins);
	}
	
	/**
	 * Everything is put back to its defaults before any XML is read. Model paths from rootCommon
	 * come before those from root, and skins are added while radiusCommon is still RADIUS_DEFAULT,
	 * because loadRadius runs only afterwards.
	 */
	static final void load(Element rootCommon, Element root){
		skins.clear();
		csBuilder.reset();
		Builder builder = csBuilder.mass(MASS_DEFAULT).durability(DURABILITY_DEFAULT).inertiaMove(1023.0 / 1024.0);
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
		// The trail texture is read from the common root first, then from the specific root, which
		// falls back to the common result.
		textureTrail = TextureUtil.loadTexture(rootCommon, root,
				XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root,
				XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		// The common settings are loaded before the specific ones, in that order.
		csBuilder.load(rootCommon, className);
		csBuilder.load(root, className);
	}
	
	ShooterSector(){
		this(radiusCommon);
	}
	
	public ShooterSector(final double r){
		super(csBuilder);
		init();
	}
	
	ShooterSector(final double px, final double py, final double pz,
			final double vx, final double vy, final double vz,
			final double ux, final double uy, final double uz){
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
		init();
	}
	
	ShooterSector(final double px, final double py, final double pz){
		this(px, py, pz, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
	}
	
	ShooterSector(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper){
		super(position, direction, upper, radiusCommon);
		init();
	}
	
	private final void init(){
		setInertiaSpin(255.0f / 256.0f);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		// g runs 0..5, so directions span 0 to 150 degrees; g = 3 gives (0, 0, -1).
		for(int g = 0; g < NUM_GUN; g++){
			GunMissileCurve gun = new GunMissileCurve(
					GUN_FIRE_INTERVAL,
					8.0f,
					0.25f,
					getFirstPersonView(),
					null);
			gun.setBulletMass(1.0f);
			gun.setBulletCoefficientOfRestitution(0.5f);
			gun.setBulletInertia(1.0f);
			gun.setBulletDurability(1.0f);
			gun.setMuzzleVelocityPerSec(64.0f);
			gun.setMuzzlePositionOffset(0.0f, 0.0f, 0.0f);
			// guns fan out in steps of PI / NUM_GUN in the horizontal plane
			gun.setMuzzleDirectionOffset(
					Math.cos((double)g * Math.PI / NUM_GUN),
					0.0f,
					-Math.sin((double)g * Math.PI / NUM_GUN));
			gun.setAngleTurnMax(1.0f);
			gunMissiles.add(gun);
		}
		// Passes a random value in [0, GUN_FIRE_INTERVAL), so two shooters made together get
		// different values.
		reset(game.random.nextDouble() * GUN_FIRE_INTERVAL);
	}
	
	@Override
	final void update(){
		// Adds getAddSpeed() times the time step along the facing direction to the velocity, after
		// turning, so each step the speed grows in the direction the shooter now faces.
		turnToPoint(game.getOwnPosition());
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());
		for(GunBullet gun : gunBullets){
			gun.updateAndFireAuto();
		}
		for(GunMissile gun : gunMissiles){
			gun.updateAndFireAuto();
		}
		// The base movement update runs after turning, the speed change and gun firing.
		super.updateBallMovingOriented();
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
