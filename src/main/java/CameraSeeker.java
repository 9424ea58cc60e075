/*
 * A foe ball that, on each update, turns to face the camera and rolls to match the camera's up
 * direction; it is drawn with a trail. Class-wide state (skins, the Shooter builder, the common
 * radius and the trail texture) is shared by every instance. load rebuilds that state from a
 * common XML root and then a specific one, so it should run before instances are built. Each
 * constructor ends in init, which sets physics and display values and then calls reset.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class CameraSeeker extends BallMovingOriented {
	private static final String className = CameraSeeker.class.getName();
	
	private static final Shooter.Builder builder = new Shooter.Builder();
	
	private static final ArrayList<Model3d> skins = new ArrayList<>(0);
	
	private static final double massDefault = 1.0;
	/**
	 * 2^10 = 1024.
	 */
	private static final double durabilityDefault = Math.pow(2.0, 10.0);
	private static final double radiusDefault = 1.0;
	
	/**
	 * Sets the model scale in addModels and the radius for constructors that take none.
	 */
	private static double radiusCommon = radiusDefault;	
	private static Texture textureTrail;
	
	static {
		// inertiaMove = 1 - 0.5^10 = 0.9990234375 and inertiaSpin = 1 - 0.5^8 = 0.99609375; load
		// repeats these after resetting the builder.
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(0.5, 10.0))
				.inertiaSpin(1.0 - Math.pow(0.5, 8.0));
	}
	
	static final void initClass() {
		initClass(radiusCommon);
	}

	static final void initClass(double radius) {
		initClass(radius, CameraSeeker.class.getName());
	}

	/**
	 * The radius is stored before addModels, because the models are scaled with radiusCommon.
	 */
	static final void initClass(double radius, String modelName) {
		radiusCommon = radius;
		addModels(modelName);
	}
	
	static final void addModels(String modelName) {
		// A null or empty name falls back to the class name.
		if(modelName == null) {
			modelName = CameraSeeker.class.getName();
		}else if(modelName.isEmpty()) {
			modelName = CameraSeeker.class.getName();
		}
		
		Model3d.addSkinsCommon(modelName, radiusCommon, false, skins);
	}
	
	static final void load(Element rootCommon, Element root) {
		// Clearing first means that loading again does not stack skins or keep the earlier builder
		// settings.
		skins.clear();
		builder.reset();
		builder.mass(massDefault).durability(durabilityDefault).inertiaMove(1.0 - Math.pow(0.5, 10.0))
				.inertiaSpin(1.0 - Math.pow(0.5, 8.0));
		radiusCommon = radiusDefault;
		builder.radius(radiusDefault);
		textureTrail = null;
		
		ArrayList<String> paths = XMLUtility.getModelPaths(rootCommon, className);
		paths.addAll(XMLUtility.getModelPaths(root, className));
		// Paths from the common root come first, and models are added while radiusCommon is still
		// the default from the reset above.
		for(String path : paths) {
			addModels(path);
		}
		
		radiusCommon = loadRadius(rootCommon, root, className, radiusCommon);
		textureTrail = TextureUtil.loadTexture(rootCommon, root, XMLUtility.getString(rootCommon, className, "textureTrail", className));
		// The specific root is read second, and the texture from the common root is passed in.
		textureTrail = TextureUtil.loadTexture(root, XMLUtility.getString(root, className, "textureTrail", className), textureTrail);
		builder.load(rootCommon, className);
		builder.load(root, className);
	}
	
	CameraSeeker() {
		this(radiusCommon);
	}

	public CameraSeeker(double radius) {
		super(builder);
		init();
	}
	
	CameraSeeker(double px, double py, double pz) {
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}
	
	CameraSeeker(double px, double py, double pz, double vx, double vy, double vz) {
		this(px, py, pz, vx, vy, vz, 0.0, 1.0, 0.0);
	}
	
	CameraSeeker(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
		this(px, py, pz, vx, vy, vz, ux, uy, uz, radiusCommon);
	}
	
	CameraSeeker(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz, double radius) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz, radius);
		init();
	}
	
	CameraSeeker(Point3dbl position, Vector3dbl direction, Vector3dbl upper) {
		this(position, direction, upper, radiusCommon);
	}
	
	CameraSeeker(Point3dbl position, Vector3dbl direction, Vector3dbl upper, double radius) {
		super(position, direction, upper, radius);
		init();
	}
	
	private final void init() {
		final String method = getClass().getName() + "init()";
		System.out.println(method + " start");
		System.out.println(method + " radius : " + getRadius());
		
		setE(0.5);
		// 0.5^0 = 1.0.
		setAngleTurnLimit(Math.pow(0.5, 0.0));
		setAngleRollMargin(0.0);
		// A label at (-r, 0, -r) sized r/64; with radius 1 that is 0.015625.
		addTextTexture("TARGET", (float)-getRadius(), 0.0f, (float)-getRadius(), (float)(getRadius() * Math.pow(0.5, 6.0)));
		setTextColor(1.0f, 1.0f, 0.0f);
		setFaction(Faction.FOE);
		setTargetToDestroy(true);
		// 0.5^1 = 0.5.
		setFriction(Math.pow(0.5, 1.0));

		reset();
		System.out.println(method + " end");
	}
	
	@Override
	final void update() {	
		// Motion is updated first, so turning uses the new position.
		super.updateBallMovingOriented();
		// keep facing the camera with the camera's up direction
		rollToUpper(game.getCamera().getUpper());
		turnToPoint(game.getCamera().getPosition());
	}
	
	@Override
	final void draw() {	
		drawWithTrail(skins, textureTrail);
	}
	
	@Override
	public final void add(Model3d skin) {
		addSkin(skin);
	}
	
	private static final void addSkin(Model3d skin) {
		// Duplicates, judged by equals, are skipped.
		if(!skins.contains(skin)) skins.add(skin);
	}

}
