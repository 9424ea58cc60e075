import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.texture.Texture;

/**
 * The hub of one played stage: its window, its start-up, its frame and what every part of the
 * stage reads through getInstance().
 */
final class Game implements GLEventListener {

	private static Game instance = null;

	final Main main;
	final Stage stage;
	final int stageIndex;
	GLUtility glutil = null;
	final GLU glu = new GLU();
	Texture textureDummy = null;

	final Random random = new Random(0L);

	private StateOfGame state = StateOfGame.BRIEFING;

	private double timeStepSecond;
	private double timeElapsedSecond = 0.0;
	int frameIndexRecord = 0;
	int frameIndexReplay = 0;

	final ArrayList<BallMoving> bulletsFriend = new ArrayList<BallMoving>(0);
	final ArrayList<Missile> missilesFriend = new ArrayList<Missile>(0);
	/** Own stands at index 0 once the stage is reset. */
	final ArrayList<BallMovingOriented> friendsBall = new ArrayList<BallMovingOriented>(0);
	final ArrayList<Balls> friendsBalls = new ArrayList<Balls>(0);
	final ArrayList<Balls> ballses = new ArrayList<Balls>(0);
	final ArrayList<BallMoving> ballMovings = new ArrayList<BallMoving>(0);
	final ArrayList<Sphere> spheres = new ArrayList<Sphere>(0);
	final ArrayList<CylinderCapsule> cylinders = new ArrayList<CylinderCapsule>(0);
	final ArrayList<CylinderAxisAligned> cylinderAAs = new ArrayList<CylinderAxisAligned>(0);
	final ArrayList<CylinderX> cylinderXs = new ArrayList<CylinderX>(0);
	final ArrayList<CylinderY> cylinderYs = new ArrayList<CylinderY>(0);
	final ArrayList<CylinderZ> cylinderZs = new ArrayList<CylinderZ>(0);
	final ArrayList<AxisAlignedBoundingBox> aabbs = new ArrayList<AxisAlignedBoundingBox>(0);
	/** Loop bounds of CollisionReflectExcecutor, taken from the list sizes once a frame. */
	int sizeCylinders = 0;
	int sizeAABBs = 0;
	final ArrayList<Model3d> lands = new ArrayList<Model3d>(0);
	final ArrayList<CameraSeeker> areas = new ArrayList<CameraSeeker>(0);
	final ArrayList<ExplosionSphere> explosionSpheres = new ArrayList<ExplosionSphere>(0);

	private CageBox cageBox = null;
	private CageSphere cageSphere = null;
	private CageGround cageGround = null;
	private CageCylinderY cageCylinderY = null;
	private CageCylinderZ cageCylinderZ = null;
	/** The cages that are set, in a fixed order. */
	final ArrayList<Cage> cages = new ArrayList<Cage>(0);

	private Own own = null;
	private Camera camera = null;
	/** 0 slow, 1 fast */
	int speedCurrent = 0;
	private double ownMoveSpeedSlow = 1.0;
	private double ownMoveSpeedFast = 1.0;
	GunCannonType gunCannonType = GunCannonType.CHARGE;
	private FriendType friendType = FriendType.chase;
	private MissileType missileType = MissileType.curve;
	private Difficulty difficulty = Difficulty.EASY;
	private final ArrayList<Model3d> cannonModelOwn = new ArrayList<Model3d>(0);

	private double aspect = 1.0;
	private int height = 1;
	private final Point3dbl ownCenter = new Point3dbl();
	private final Vector3dbl ownVectorMove = new Vector3dbl();
	private final Point3dbl ownPositionBefore = new Point3dbl();

	private static final int MESSAGE_LINES = 8;
	private final String[] messages = new String[MESSAGE_LINES];
	private double messageTimeSecond = 0.0;

	private Game(final Main main, final Stage stage, final int stageIndex) {
		this.main = main;
		this.stage = stage;
		this.stageIndex = stageIndex;
		timeStepSecond = 1.0 / main.getMotionFPS();
		Arrays.fill(messages, "");
	}

	static final Game newInstance(final Main main, final Stage stage, final int stageIndex) {
		instance = new Game(main, stage, stageIndex);
		return instance;
	}

	static final Game getInstance() {
		return instance;
	}

	final Stage getStage() { return stage; }
	final StateOfGame getState() { return state; }

	final void loadModels() {
	}

	final void garbageCollection() {
		Main.garbageCollection();
	}

	final void alert() {
		final String method = getClass().getName() + "#alert()";
		System.err.println(method + " " + getTimeElapsedString());
		Thread.dumpStack();
	}

	final double getTimeStepSecond() { return timeStepSecond; }
	final double getTimeElapsedSecond() { return timeElapsedSecond; }
	final String getTimeElapsedString() {
		return String.format("%d:%05.2f", (int) (timeElapsedSecond / 60.0), timeElapsedSecond % 60.0);
	}
	final double getFramePerSecond() { return 1.0 / timeStepSecond; }
	final double getTargetFPS() { return main.getMotionFPS(); }
	final int getMotionFPS() { return main.getMotionFPS(); }

	final int getBulletsFriendSize() { return bulletsFriend.size(); }
	final BallMoving getBulletFriend(final int index) { return bulletsFriend.get(index); }

	final CageBox getCageBox() { return cageBox; }
	final CageSphere getCageSphere() { return cageSphere; }
	final CageGround getCageGround() { return cageGround; }
	final CageCylinderY getCageCylinderY() { return cageCylinderY; }
	final CageCylinderZ getCageCylinderZ() { return cageCylinderZ; }
	final void setCageBox(final CageBox cage) { cageBox = cage; resetCages(); }
	final void setCageSphere(final CageSphere cage) { cageSphere = cage; resetCages(); }
	final void setCageGround(final CageGround cage) { cageGround = cage; resetCages(); }
	final void setCageCylinderY(final CageCylinderY cage) { cageCylinderY = cage; resetCages(); }
	final void setCageCylinderZ(final CageCylinderZ cage) { cageCylinderZ = cage; resetCages(); }
	private final void resetCages() {
		cages.clear();
		for (final Cage cage : new Cage[] { cageBox, cageSphere, cageGround, cageCylinderY, cageCylinderZ }) {
			if (cage != null) cages.add(cage);
		}
	}

	final Own getOwn() { return own; }
	final Point3dbl getOwnPosition() { return own.getPosition(); }
	final double getOwnPositionX() { return own.getPositionX(); }
	final double getOwnPositionY() { return own.getPositionY(); }
	final double getOwnPositionZ() { return own.getPositionZ(); }
	final Vector3dbl getOwnUpper() { return own.getUpper(); }
	final Vector3dbl getOwnDirection() { return own.getDirection(); }
	final Vector3dbl getOwnVelocity() { return own.getVelocity(); }
	final Vector3dbl getOwnVectorMove() { return ownVectorMove; }
	final Point3dbl calcOwnCenter() {
		ownCenter.set(own.getPosition());
		return ownCenter;
	}
	final void setOwnMoveSpeedSlow(final double speed) { ownMoveSpeedSlow = speed; }
	final void setOwnMoveSpeedFast(final double speed) { ownMoveSpeedFast = speed; }
	final FriendType getFriendType() { return friendType; }
	final MissileType getMissileType() { return missileType; }
	final Difficulty getDifficulty() { return difficulty; }
	final ArrayList<Model3d> getCannonModelOwn() { return cannonModelOwn; }

	final Camera getCamera() { return camera; }
	final void cameraTargetReset() { camera.targetReset(); }
	final double getAspect() { return aspect; }
	final double getCameraPositionX() { return camera.getPosition().getX(); }
	final double getCameraPositionY() { return camera.getPosition().getY(); }
	final double getCameraPositionZ() { return camera.getPosition().getZ(); }
	final double getCameraDirectionX() { return camera.getDirection().getX(); }
	final double getCameraDirectionY() { return camera.getDirection().getY(); }
	final double getCameraDirectionZ() { return camera.getDirection().getZ(); }
	final float getPixelSizeOnScreen(final Point3dbl point, final double radius) {
		return 0.0f;
	}
	final float getUnitPointSize() { return 1.0f; }
	final double getTrailRadius() { return 1.0; }

	final BallMoving getTargetNearestBall() { return null; }
	final FirstPersonView getTargetNearestFPV() { return null; }

	final void setMessage(final int line, final String message) {
		messages[line] = message;
	}
	final void setMessage(final ArrayList<String> lines, final double seconds) {
		clearMessage();
		for (int i = 0; i < lines.size() && i < MESSAGE_LINES; i++) {
			messages[i] = lines.get(i);
		}
		messageTimeSecond = seconds;
	}
	final void resetMessage(final int line, final String message) {
		clearMessage();
		setMessage(line, message);
	}
	final void clearMessage() {
		Arrays.fill(messages, "");
	}

	final Texture getTextureSphereMap() { return null; }
	final boolean isIK() { return main.ik; }
	final CollisionBoundaryDisplay getCollisionBoundaryDisplay() { return main.collisionBoundaryDisplay; }
	final Random getRandom() { return random; }

	@Override
	public final void init(final GLAutoDrawable drawable) {
	}

	@Override
	public final void dispose(final GLAutoDrawable drawable) {
	}

	@Override
	public final void display(final GLAutoDrawable drawable) {
	}

	@Override
	public final void reshape(final GLAutoDrawable drawable, final int x, final int y, final int width, final int height) {
	}
}
