/*
 * Defines a spherical foe that turns toward the player and fires from a full sphere of bullet guns
 * around its centre. Skins and the trail texture are per-class statics that load resets and
 * reloads, while the shared builder gives each new instance its mass, durability and inertia. Each
 * update fires first, then turns the sphere, adds speed along its facing and calls
 * accelerateToPoint with the player's position before the superclass moves it.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ShooterSphere extends BallMovingOriented implements Shooter {

	private final static String	className 	= ShooterSphere.class.getName();
	private final static Shooter.Builder builder 	= new Shooter.Builder();
	
	private final static double	radiusDefault = 1;
	private static double radius = radiusDefault;
	
	private final static double	mass			 = 1;
	private final static double	durability		 = Math.pow(2, 16);
	
	private final	static ArrayList<Model3d> s = new ArrayList<>(0);

	private static Texture textureTrail;
	
	private final static int 	slices = 32, stacks = slices / 2;
	
	private final static double fireInterval = .25;
	private final    double bulletTimeToLiveSecond = 4;
	private final    double bulletTrailLengthSec = 0;
	private final    double bulletSpeed = 1;

	static { builder.mass(mass).durability(durability).inertiaMove(.9990234375); }
	
	static final void initClass() { initClass(radius); }
	static final void initClass(final double radius) {
		initClass(radius, className);
	}
	static final void initClass(double radius, String path) {
		ShooterSphere.radius = radius;
		addModels(path);
	}
	static final void addModels(String path) {
		if(path == null) path = className;
		else if(path.isEmpty()) path = className;
		
		Model3d.addSkinsCommon(path, radius, false, s);
	}
	
	/**
	 * Models are added while radius is still radiusDefault. loadRadius runs only afterwards, so
	 * the loaded value reaches later construction and addModels calls, not these skins.
	 */
	static final void load(final Element rootCommon, final Element root) {
		s.clear();
		builder.reset();
		builder.mass(mass).durability(durability).inertiaMove(.9990234375);	// 初期値
		radius = radiusDefault;
		builder.radius(radiusDefault);
		textureTrail = null;
		
		final ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		for(final String path : paths) {
			addModels(path);
		}
	
		radius = loadRadius(rootCommon, root, className, radius);
		// The trail texture is looked up in the common document first, with the class name as the
		// default. The stage document is then read with the common texture passed along.
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);

		builder.load(rootCommon, className);
		builder.load(root, className);
	}

	ShooterSphere() { this(radius); }
	public ShooterSphere(final double radius) {
		super(builder);
		init();
	}
	ShooterSphere(double px, double py, double pz, final double vx, final double vy, final double vz, double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radius);
		init();
	}
	ShooterSphere(final double px, final double py, final double pz) {
		this(px, py, pz, 0, 0, -1, 0, 1, 0);
	}
	ShooterSphere(final Point3dbl p, final Vector3dbl v, final Vector3dbl u) {
		super(p, v, u, radius);
		init();
	}
	private final void init() {
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		setAngleTurnLimit(1);

		// 32 slices by 16 stacks gives 33 * 17 = 561 guns. Phi runs the full 0 to π, so the
		// directions (sinφcosθ, sinφsinθ, cosφ) cover the whole sphere, all from the centre.
		for(int i = 0; i <= slices; i++) {
			final double theta = (i / (double)slices) * Math.PI * 2, cosTheta = Math.cos(theta), sinTheta = Math.sin(theta);
			for(int j = 0; j <= stacks ; j++) {
				final double phi = (j / (double)stacks) * Math.PI, cosPhi = Math.cos(phi), sinPhi = Math.sin(phi);
				final GunBullet g = new GunBullet(fireInterval, bulletTimeToLiveSecond, bulletTrailLengthSec,
						getFirstPersonView(), null, 0, 0, 0, sinPhi * cosTheta, sinPhi * sinTheta, cosPhi);

				g.setBulletMass(1);
				g.setBulletCoefficientOfRestitution(.5);
				g.setBulletInertia(1);
				g.setBulletDurability(1);
				g.setMuzzleVelocityPerSec(bulletSpeed);
				g.setAccelerationScalar(bulletSpeed * 128);
				gunBullets.add(g);
			}} // i, j
		
		// The offset lies in [0, 0.25), so spheres made at the same moment do not all start their
		// firing cycle together.
		reset(game.random.nextDouble() * fireInterval);	// 時間をずらす
	} // init()
	
	@Override final void update() {
		for(GunBullet g : gunBullets) g.updateAndFireAuto();
		for(GunMissile g : gunMissiles) g.updateAndFireAuto();
		turnToPoint(game.getOwnPosition());
		// Speed is added along the facing direction, and then accelerateToPoint is called, before
		// the superclass integrates the motion.
		getVelocityPerSec().scaleAdd(getAddSpeed() * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());
		accelerateToPoint(game.getOwnPosition(), getAddSpeed());
		super.updateBallMovingOriented();
	}

	@Override final void draw() { drawWithTrail(s, textureTrail); }

	@Override public final void add(final Model3d skin) {
		addSkin(skin);
	}
	/**
	 * A skin already in the list is skipped, so adding the same skin twice leaves a single entry.
	 */
	private final static void addSkin(final Model3d skin) {
		if(!s.contains(skin)) s.add(skin);
	}
} // class ShooterSphere
