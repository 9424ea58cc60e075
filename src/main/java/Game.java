/*
 * Runs one stage of a 3D shooter and ties its parts together. newInstance opens an AWT window
 * holding a JOGL drawable and starts an FPSAnimator, or hands the stage to GameLwjgl on a thread
 * of its own. On the animator's thread, init runs once to wire the shared classes to this
 * instance, load the stage, build the bullet-pass thread pool and find the controllers. After
 * that, display runs every frame: it reads input into a ControlLog, records it, advances one fixed
 * time step and draws. The key and mouse listeners run on the AWT thread and only set flags and
 * the held-key table, which the next frame reads. Because reset reseeds the random source, a
 * replay feeds the recorded logs back through the same step.
 */
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Controllers;

/**
 * The hub of one played stage: its window, its start-up, its frame and what every part of the
 * stage reads through getInstance().
 */
final class Game implements GLEventListener, KeyListener, MouseListener, MouseMotionListener {

	/**
	 * The one live game. newInstance closes any earlier game before replacing it, and getInstance
	 * hands this game to the stage's classes.
	 */
	private static Game instance = null;

	/**
	 * main and stage come from newInstance. glutil stays null until init runs on the GL thread, so
	 * nothing may draw before then.
	 */
	final Main main;
	final Stage stage;
	GLUtility glutil = null;
	final GLU glu = new GLU();
	/**
	 * A 1x1 opaque white texture made in init; foe bullets drawn by texture use it.
	 */
	Texture textureDummy = null;

	/**
	 * Seed 0, and reset sets the seed back to 0. A play and its replay therefore draw the same
	 * sequence, provided both make the same calls in the same order.
	 */
	final Random random = new Random(0L);

	/**
	 * display, drawMarksAndText and the key handlers all read this; it decides whether a frame
	 * steps, replays or only draws.
	 */
	private StateOfGame state = StateOfGame.BRIEFING;

	/**
	 * A fixed step of 1 / motion FPS seconds, for example about 0.0167 s at 60 FPS. Every step
	 * advances by this amount whatever the wall clock says, which is what lets a replay reproduce
	 * the play.
	 */
	private double timeStepSecond;
	/**
	 * The sum of the steps taken since reset; step compares it with the stage's time limit.
	 */
	private double timeElapsedSecond = 0.0;
	/**
	 * frameIndexRecord counts the frames recorded in this play and is also the replay's length.
	 * frameIndexReplay is the index of the next log to replay.
	 */
	int frameIndexRecord = 0;
	int frameIndexReplay = 0;

	/**
	 * The friend side's bullets and missiles. step and collide update them, hit the foes with them
	 * and retire them.
	 */
	final ArrayList<BallMoving> bulletsFriend = new ArrayList<BallMoving>(0);
	final ArrayList<Missile> missilesFriend = new ArrayList<Missile>(0);
	/** Own stands at index 0 once the stage is reset. */
	final ArrayList<BallMovingOriented> friendsBall = new ArrayList<BallMovingOriented>(0);
	/**
	 * The spiral cannon's shots, each a Balls. collide removes a shot once its time or durability
	 * runs out.
	 */
	final ArrayList<Balls> friendsBalls = new ArrayList<Balls>(0);
	/**
	 * Moving Balls bodies and moving balls that bounce the friends through collisionReflect.
	 * ballses is updated after the bullet pass.
	 */
	final ArrayList<Balls> ballses = new ArrayList<Balls>(0);
	final ArrayList<BallMoving> ballMovings = new ArrayList<BallMoving>(0);
	/**
	 * The fixed obstacles. collideObstacles bounces bodies off them and draw draws them each
	 * frame.
	 */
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
	/**
	 * The land models of this play. Only those whose collision flag is set stop bodies, but all of
	 * them are drawn.
	 */
	final ArrayList<Model3d> lands = new ArrayList<Model3d>(0);
	/** The models of the stage file's land elements, loaded once, put into lands on each reset. */
	private final ArrayList<Model3d> landModels = new ArrayList<Model3d>(0);
	/**
	 * Points own has to reach. step removes each one as own touches it, and drawMarksAndText marks
	 * the ones left.
	 */
	final ArrayList<CameraSeeker> areas = new ArrayList<CameraSeeker>(0);
	/**
	 * Blasts added when a body is retired. step removes each blast once its time to live reaches
	 * zero.
	 */
	final ArrayList<ExplosionSphere> explosionSpheres = new ArrayList<ExplosionSphere>(0);

	/**
	 * Each cage is null until the stage sets it through its setter. A null cage is skipped both in
	 * the cages list and in collideObstacles.
	 */
	private CageBox cageBox = null;
	private CageSphere cageSphere = null;
	private CageGround cageGround = null;
	private CageCylinderY cageCylinderY = null;
	private CageCylinderZ cageCylinderZ = null;
	/** The cages that are set, in a fixed order. */
	final ArrayList<Cage> cages = new ArrayList<Cage>(0);

	/**
	 * Created in loadModels before the first reset; it stays null until then.
	 */
	private Own own = null;
	private Camera camera = null;
	/** 0 slow, 1 fast */
	int speedCurrent = 0;
	/** Own's acceleration per second, slow and fast, unless the stage's Own sets them. */
	private double ownMoveSpeedSlow = 16.0;
	private double ownMoveSpeedFast = 64.0;
	/** Chosen in Main's stage select; kept for the replay. */
	final GunCannonType gunCannonType;
	/**
	 * Main's choices, read once in the constructor.
	 */
	private final FriendType friendType;
	private final MissileType missileType;
	private final Difficulty difficulty;
	/**
	 * Models for friendly cannon shots. When the list is empty, draw shows foe bullets as spheres
	 * in MODEL mode.
	 */
	private final ArrayList<Model3d> cannonModelOwn = new ArrayList<Model3d>(0);

	/**
	 * reshape sets aspect and height with a floor of 1; getUnitPointSize and mark use them.
	 */
	private double aspect = 1.0;
	private int height = 1;
	/**
	 * ownCenter is the single point returned by calcOwnCenter. ownVectorMove is own's displacement
	 * over the last step, and ownPositionBefore is own's position when that step began.
	 */
	private final Point3dbl ownCenter = new Point3dbl();
	private final Vector3dbl ownVectorMove = new Vector3dbl();
	private final Point3dbl ownPositionBefore = new Point3dbl();

	private static final int MESSAGE_LINES = 8;
	/**
	 * Eight text lines that are never null: the constructor and clearMessage fill them with empty
	 * strings.
	 */
	private final String[] messages = new String[MESSAGE_LINES];
	/**
	 * A countdown in seconds. step clears the messages when it reaches zero or below; a value of
	 * zero or less leaves them shown.
	 */
	private double messageTimeSecond = 0.0;

	/** The game's own window, its canvas and the animator that drives the frames. */
	private Frame frame = null;
	/**
	 * The GLJPanel or GLCanvas built in open. It receives the key and mouse listeners, so it needs
	 * focus to get keys.
	 */
	private Component canvas = null;
	private FPSAnimator animator = null;
	private Texture textureSphereMap = null;
	/**
	 * Half the vertical field of view. draw doubles it, so gluPerspective gets 60 degrees.
	 */
	private static final double FOVY_RADIUS_RADIAN = Math.toRadians(30.0);
	/**
	 * The near and far clip distances. NEAR also bounds the distance in getPixelSizeOnScreen.
	 */
	private static final double NEAR = 0.25;
	private static final double FAR = 8192.0;
	private int width = 1;

	/** One bullet pass: CollisionDamageExcecutor shares on a thread pool. */
	private ExecutorService executor = null;
	/**
	 * One CollisionDamageExcecutor per processor, each given its own index and the total count.
	 * invokeAll runs all of them once per step.
	 */
	private final ArrayList<Callable<Integer>> bulletPasses = new ArrayList<Callable<Integer>>(0);
	/**
	 * Scratch storage passed to the collision calls in collide and its helpers. All of those run
	 * one after another on the frame's thread.
	 */
	private final WorkSpace tmp = new WorkSpace();

	/** This frame's control input: set by the keys, the mouse and the sticks, or by the replay. */
	private final ControlLog control = new ControlLog();
	/** One log a frame of play, reused by the next play. */
	private final ArrayList<ControlLog> controlLogs = new ArrayList<ControlLog>(0);
	/** Held keys by key code; the codes played with all lie below 256. */
	private final boolean[] keys = new boolean[256];
	/**
	 * The pointer position in canvas pixels, set on the AWT thread and read by readControl.
	 * mouseInside turns mouse aiming on and off.
	 */
	private int mouseX = 0;
	private int mouseY = 0;
	private boolean mouseInside = false;
	/**
	 * Held fire buttons, set by the key and mouse handlers. readControl copies them into the
	 * control, and end clears them.
	 */
	private boolean triggerGun = false;
	private boolean triggerCannon = false;
	private boolean triggerMissile = false;
	private boolean triggerFriend = false;
	/** Set by r; the next frame starts the replay, so the lists are refilled on the frames' thread. */
	private boolean triggerReplay = false;
	/** The end state the replay returns to. */
	private StateOfGame stateEnd = StateOfGame.SUCCESS;
	/**
	 * Filled in init from the LWJGL controllers; it stays empty when none can be created.
	 */
	final ArrayList<AnalogController> analogControllers = new ArrayList<AnalogController>(0);
	/**
	 * Each button's state in the previous frame, so that a held button toggles only once.
	 */
	private boolean speedButtonBefore = false;
	private boolean cameraButtonBefore = false;

	/**
	 * Reads the time step and Main's weapon, friend, missile and difficulty choices once.
	 */
	private Game(final Main main, final Stage stage) {
		this.main = main;
		this.stage = stage;
		// Example: 60 FPS gives a step of 1/60 s.
		timeStepSecond = 1.0 / main.getMotionFPS();
		gunCannonType = main.gunCannonType;
		friendType = main.friendType;
		missileType = main.missileType;
		difficulty = main.difficulty;
		// Empty strings rather than nulls, so the first draw can render every line.
		Arrays.fill(messages, "");
	}

	/**
	 * Opens the game's window and starts its animator; returns at once. The frames run on the
	 * animator's thread.
	 */
	static final Game newInstance(final Main main, final Stage stage, final int stageIndex) {
		// Called with the launcher's chosen stage; it returns before the game has drawn anything.
		final String method = Game.class.getName() + "#newInstance(Main," + stageIndex + ")";
		System.out.println(method + " start");
		// close reposts itself onto the event thread when called from elsewhere, so the old game
		// may finish closing after this line.
		if (instance != null) instance.close();
		instance = new Game(main, stage);
		// On the LWJGL path this Game is created but never opened. No window, animator or init of
		// this class runs here, and the drawing loop runs on a new thread named after GameLwjgl.
		if (main.gui == GUI.LWJGL) {
			// GameLwjgl draws in a loop of its own until its display is closed.
			new Thread(() -> {
				// The constructor blocks this thread for as long as the display runs, so
				// maximizeFrame follows only after that.
				new GameLwjgl(main, stage, stageIndex);
				// The launcher, iconified while the display ran, comes back as Game.close brings it.
				EventQueue.invokeLater(main::maximizeFrame);
			}, GameLwjgl.class.getName()).start();
		} else {
			instance.open();
		}
		System.out.println(method + " end");
		return instance;
	}

	/**
	 * Builds the drawable, the window and the animator. The animator then calls init once and
	 * display every frame.
	 */
	private final void open() {
		final GLCapabilities capabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
		final GLAutoDrawable drawable;
		// GL_JPANEL picks a Swing lightweight GLJPanel; any other choice picks a heavyweight
		// GLCanvas.
		if (main.gui == GUI.GL_JPANEL) {
			final GLJPanel panel = new GLJPanel(capabilities);
			drawable = panel;
			canvas = panel;
		} else {
			final GLCanvas glCanvas = new GLCanvas(capabilities);
			drawable = glCanvas;
			canvas = glCanvas;
		}
		// This object handles both the GL callbacks and the input events, so one instance holds
		// both the input state and the simulation.
		drawable.addGLEventListener(this);
		canvas.addKeyListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		frame = new Frame(stage.getTitle());
		// An undecorated frame is sized to the whole screen; otherwise the frame is a fixed
		// 1024x768 window.
		if (main.frameUnDecorated) {
			frame.setUndecorated(true);
			frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		} else {
			frame.setSize(1024, 768);
		}
		frame.add(canvas);
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public final void windowClosing(final WindowEvent e) {
				// Closing the game's window ends the game, not the launcher.
				close();
			}

		});
		frame.setVisible(true);
		// Asks for focus at once, since the keys reach the canvas only while it has focus.
		canvas.requestFocusInWindow();
		// Third argument true asks JOGL for fixed-rate scheduling at the motion FPS, matching the
		// fixed simulation step.
		animator = new FPSAnimator(drawable, main.getMotionFPS(), true);
		animator.start();
	}

	/**
	 * Stops the animator, the bullet pass threads and the sounds, and closes the window. Runs on
	 * the AWT event thread, never on the animator's own.
	 */
	final void close() {
		// Stops frames first, then the bullet-pass pool, then the stage, then the window, and
		// brings the launcher back.
		final String method = getClass().getName() + "#close()";
		// A call from the animator thread or any other thread is reposted here, so all of the
		// teardown happens on the event thread.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(this::close);
			return;
		}
		System.out.println(method + " start");
		// The frames stop before the pool is shut down, so no later step submits the bullet passes
		// to a pool that is closing.
		if (animator != null) animator.stop();
		if (executor != null) executor.shutdown();
		stage.pause();
		// Stops and empties the stage's own state before the window goes away.
		stage.clear();
		if (frame != null) frame.dispose();
		// Dropping the frame reference makes a repeated close skip dispose.
		frame = null;
		// The launcher, iconified while the game ran, comes back for the next stage.
		main.maximizeFrame();
		System.out.println(method + " end");
	}

	/**
	 * Null until the first newInstance; afterwards it is always the latest game, even after that
	 * game has closed.
	 */
	static final Game getInstance() {
		return instance;
	}

	final Stage getStage() { return stage; }
	final StateOfGame getState() { return state; }

	/**
	 * The body of every Stage.load(): the classes' shared models and settings, own and the
	 * camera, then the stage itself.
	 */
	final void loadModels() {
		// Each class loads from the shared root and the stage root before its initClass, in this
		// fixed order. own and camera are created before reset because reset calls camera.init and
		// reads own's position.
		final String method = getClass().getName() + "#loadModels()";
		System.out.println(method + " start");
		final org.w3c.dom.Element rootCommon = stage.getRootElementCommon();
		final org.w3c.dom.Element root = stage.getRootElement();
		Own.load(rootCommon, root); Own.initClass();
		CameraSeeker.load(rootCommon, root); CameraSeeker.initClass();
		FriendAround.load(rootCommon, root); FriendAround.initClass();
		FriendChase.load(rootCommon, root); FriendChase.initClass();
		FriendIntercept.load(rootCommon, root); FriendIntercept.initClass();
		FriendStandstill.load(rootCommon, root); FriendStandstill.initClass();
		FriendTrace.load(rootCommon, root); FriendTrace.initClass();
		Shooter1.load(rootCommon, root); Shooter1.initClass();
		Shooter2.load(rootCommon, root); Shooter2.initClass();
		Shooter9.load(rootCommon, root); Shooter9.initClass();
		ShooterAA.load(rootCommon, root); ShooterAA.initClass();
		ShooterArctia.load(rootCommon, root); ShooterArctia.initClass();
		ShooterBack.load(rootCommon, root); ShooterBack.initClass();
		ShooterCloser.load(rootCommon, root); ShooterCloser.initClass();
		ShooterCore.load(rootCommon, root); ShooterCore.initClass();
		ShooterCore2.load(rootCommon, root); ShooterCore2.initClass();
		ShooterCorn.load(rootCommon, root); ShooterCorn.initClass();
		ShooterCorn2.load(rootCommon, root); ShooterCorn2.initClass();
		ShooterCornAround.load(rootCommon, root); ShooterCornAround.initClass();
		ShooterGrid.load(rootCommon, root); ShooterGrid.initClass();
		ShooterHalo.load(rootCommon, root); ShooterHalo.initClass();
		ShooterLauncher.load(rootCommon, root); ShooterLauncher.initClass();
		ShooterLevel.load(rootCommon, root); ShooterLevel.initClass();
		ShooterMissiles.load(rootCommon, root); ShooterMissiles.initClass();
		ShooterNonStop.load(rootCommon, root); ShooterNonStop.initClass();
		ShooterNova.load(rootCommon, root); ShooterNova.initClass();
		ShooterPursuit.load(rootCommon, root); ShooterPursuit.initClass();
		ShooterRapid.load(rootCommon, root); ShooterRapid.initClass();
		ShooterRipple.load(rootCommon, root);
		ShooterRound.load(rootCommon, root); ShooterRound.initClass();
		ShooterScissors.load(rootCommon, root); ShooterScissors.initClass();
		ShooterSector.load(rootCommon, root); ShooterSector.initClass();
		ShooterSlow.load(rootCommon, root); ShooterSlow.initClass();
		ShooterSnake.load(rootCommon, root); ShooterSnake.initClass();
		ShooterSphere.load(rootCommon, root); ShooterSphere.initClass();
		ShooterTentacles.load(rootCommon, root);
		ShooterTrail.load(rootCommon, root); ShooterTrail.initClass();
		ShooterTrimed.load(rootCommon, root); ShooterTrimed.initClass();
		ShooterZ.load(rootCommon, root); ShooterZ.initClass();
		// Each land path's models are appended to landModels; reset copies them into lands for
		// every play.
		for (final String path : XMLUtility.getModelPaths(root, "land")) Model3d.addSkinsCommon(path, false, true, landModels);
		own = new Own();
		camera = new Camera();
		// Prepares the first play with the same code a replay uses.
		reset();
		System.out.println(method + " end");
	}

	/**
	 * Empties the lists and cages (Stage never does), then lets the stage fill them again. The
	 * seeds start over, so a replay meets the same stage.
	 */
	private final void reset() {
		// Puts the game back as it was at its start, so that the recorded controls replay the same
		// play.
		final String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");
		// Resetting the seed first makes anything the stage draws from random during stage.reset
		// repeat exactly.
		random.setSeed(0L);
		bulletsFriend.clear();
		missilesFriend.clear();
		friendsBall.clear();
		friendsBalls.clear();
		ballses.clear();
		ballMovings.clear();
		spheres.clear();
		cylinders.clear();
		cylinderAAs.clear();
		cylinderXs.clear();
		cylinderYs.clear();
		cylinderZs.clear();
		aabbs.clear();
		lands.clear();
		// lands is refilled from the land models loaded once, so those are never read from the
		// files again.
		lands.addAll(landModels);
		areas.clear();
		explosionSpheres.clear();
		// All cage fields are nulled and the cages list emptied. Cages the stage sets during
		// stage.reset are added back through the setters.
		cageBox = null;
		cageSphere = null;
		cageGround = null;
		cageCylinderY = null;
		cageCylinderZ = null;
		resetCages();
		clearMessage();
		timeElapsedSecond = 0.0;
		// Every play and replay starts at fast speed. The first recorded control then carries the
		// speed forward.
		speedCurrent = 1;
		// The stage refills the lists cleared above. camera.init and update come after it, so they
		// read own where the new play begins.
		stage.reset();
		camera.init();
		// The camera takes own's pose and its look-at point before the first frame.
		camera.update();
		// Own's start position after stage.reset, with a zero move vector, so the first step's
		// ownVectorMove holds only that step's motion.
		ownPositionBefore.set(own.getPosition());
		ownVectorMove.set(0.0, 0.0, 0.0);
		System.out.println(method + " end");
	}

	final void garbageCollection() {
		Main.garbageCollection();
	}

	/**
	 * Prints the play time and the current stack to standard error; the game goes on.
	 */
	final void alert() {
		final String method = getClass().getName() + "#alert()";
		System.err.println(method + " " + getTimeElapsedString());
		Thread.dumpStack();
	}

	final double getTimeStepSecond() { return timeStepSecond; }
	final double getTimeElapsedSecond() { return timeElapsedSecond; }
	final String getTimeElapsedString() {
		// Minutes, then seconds padded to width 5 with two decimals. Example: 65.3 s gives
		// "1:05.30".
		return String.format("%d:%05.2f", (int) (timeElapsedSecond / 60.0), timeElapsedSecond % 60.0);
	}
	/**
	 * Equal to the motion FPS, recovered from the step; for example a 1/60 s step gives 60.0.
	 */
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
	/**
	 * Each setter rebuilds cages, so the list always matches the five fields.
	 */
	final void setCageBox(final CageBox cage) { cageBox = cage; resetCages(); }
	final void setCageSphere(final CageSphere cage) { cageSphere = cage; resetCages(); }
	final void setCageGround(final CageGround cage) { cageGround = cage; resetCages(); }
	final void setCageCylinderY(final CageCylinderY cage) { cageCylinderY = cage; resetCages(); }
	final void setCageCylinderZ(final CageCylinderZ cage) { cageCylinderZ = cage; resetCages(); }
	/**
	 * Keeps box, sphere, ground, Y cylinder, Z cylinder order and skips nulls. Example: with only
	 * ground and Z cylinder set, cages holds [ground, Z cylinder].
	 */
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
	/**
	 * Returns the same Point3dbl on every call; a caller that keeps it must copy it before the
	 * next call.
	 */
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

	/**
	 * line must be 0 to 7 or the array access throws. Neither the other lines nor the countdown
	 * change.
	 */
	final void setMessage(final int line, final String message) {
		messages[line] = message;
	}
	/**
	 * Lines past the eighth are dropped. seconds greater than 0 clears all lines after that time;
	 * 0 or less keeps them until they are replaced.
	 */
	final void setMessage(final ArrayList<String> lines, final double seconds) {
		clearMessage();
		for (int i = 0; i < lines.size() && i < MESSAGE_LINES; i++) {
			messages[i] = lines.get(i);
		}
		messageTimeSecond = seconds;
	}
	/**
	 * Shows a single line with the others blanked and leaves the countdown as it was.
	 */
	final void resetMessage(final int line, final String message) {
		clearMessage();
		setMessage(line, message);
	}
	final void clearMessage() {
		Arrays.fill(messages, "");
	}

	final Texture getTextureSphereMap() { return textureSphereMap; }
	final boolean isIK() { return main.ik; }
	final CollisionBoundaryDisplay getCollisionBoundaryDisplay() { return main.collisionBoundaryDisplay; }
	final Random getRandom() { return random; }


	@Override
	public final void init(final GLAutoDrawable drawable) {
		final String method = getClass().getName() + "#init(GLAutoDrawable)";
		System.out.println(method + " start");
		// Runs on the GL thread with the context current, so the display lists, textures and
		// framebuffer calls below are valid here.
		glutil = new GLUtility(drawable, 8);
		// These classes get this game before stage.load, since loading and drawing reach the game
		// through them.
		Collider.init(this);
		FirstPersonView.init(this);
		Model3d.init(this);
		Gun.init(this);
		Movement.init(this);
		Stage.setGame(this);
		JetCornFan.init(this);
		Line3D.init(this);
		AxisAlignedBoundingBox.initDisplayList();
		CageBox.initDisplayList();
		CageCylinderY.initDisplayList();
		CageCylinderZ.initDisplayList();
		CageGround.initDisplayList();
		CageSphere.initDisplayList();
		CylinderAxisAligned.initDisplayList();
		ExplosionSphere.initDisplayList();
		JetCornFan.initDisplayList();
		Sphere.initDisplayList();
		SphereSweptLine.initDisplayList();
		Trail.init();
		BallMovingOriented.initDrawer(stage.getRootElementCommon(), stage.getRootElement());
		// A one-pixel opaque white image serves as the plain texture for bullets drawn by texture.
		final BufferedImage white = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		white.setRGB(0, 0, 0xFFFFFFFF);
		textureDummy = AWTTextureIO.newTexture(drawable.getGLProfile(), white, false);
		textureSphereMap = TextureUtil.loadTexture(stage.getRootElementCommon(), "sphereMap");
		// stage.load runs loadModels, which ends in reset, so the lists are full before the first
		// display.
		stage.load();
		// One pool thread per processor, with the bullet pass split the same number of ways.
		final int numThread = Runtime.getRuntime().availableProcessors();
		executor = Executors.newFixedThreadPool(numThread);
		for (int i = 0; i < numThread; i++) {
			CollisionDamageExcecutor.init(this, i);
			bulletPasses.add(new CollisionDamageExcecutor(i, numThread, timeStepSecond));
		}
		try {
			// Controllers are created once per process and reused by later games.
			if (!Controllers.isCreated()) Controllers.create();
			for (int i = 0; i < Controllers.getControllerCount(); i++) {
				analogControllers.add(new AnalogController(Controllers.getController(i)));
			}
		} catch (final LWJGLException | LinkageError e) {
			System.out.println(method + " no controller: " + e);
		}
		// Every game begins at the briefing and waits for Enter or Esc.
		state = StateOfGame.BRIEFING;
		System.out.println(method + " end");
	}

	@Override
	public final void dispose(final GLAutoDrawable drawable) {
		final String method = getClass().getName() + "#dispose(GLAutoDrawable)";
		System.out.println(method);
	}

	@Override
	public final void reshape(final GLAutoDrawable drawable, final int x, final int y, final int width, final int height) {
		// The floor of 1 keeps aspect and the mouse fractions from dividing by zero in a collapsed
		// window. Example: 1024x768 gives aspect 1.333.
		this.width = Math.max(width, 1);
		this.height = Math.max(height, 1);
		aspect = (double) this.width / this.height;
		glutil.glViewport(0, 0, this.width, this.height);
		// The camera takes the same half-angle that draw passes to gluPerspective.
		camera.setFovyRadiusRadian(FOVY_RADIUS_RADIAN);
	}

	/**
	 * One step of play a frame while the game or a replay runs, then the picture.
	 */
	@Override
	public final void display(final GLAutoDrawable drawable) {
		// r starts a replay only after a clear or a loss; in any other state the press is dropped,
		// since the flag is cleared either way.
		if (triggerReplay && (state == StateOfGame.SUCCESS || state == StateOfGame.FAILURE)) startReplay();
		triggerReplay = false;
		switch (state) {
		// Input is read, then recorded with own's state before the step, then applied. A replay
		// then applies the very same log.
		case GAME:
			readControl();
			record();
			step(control);
			break;
		case REPLAY_SUCCESS:
		case REPLAY_FAILURE:
			// Each replay frame applies the next recorded log; after the last one, endReplay
			// restores the end state.
			if (frameIndexReplay < frameIndexRecord) {
				step(controlLogs.get(frameIndexReplay++));
			} else {
				endReplay();
			}
			break;
		// Briefing, pause, the end states and the config states draw but do not step.
		default:
			break;
		}
		draw();
	}

	/** The keys, the mouse and the sticks, into this frame's control. */
	private final void readControl() {
		// Turning tops out at 2 rad/s. Example at 60 FPS: 2/60 = 0.0333 rad for a pointer at the
		// window's edge.
		final double turn = timeStepSecond * 2.0;
		double thetaX = 0.0;
		double thetaY = 0.0;
		if (mouseInside) {
			// The pointer's offset from the window's centre turns own, up to 2 rad/s at the edge.
			thetaX = turn * (mouseX - width / 2.0) / (width / 2.0);
			thetaY = turn * (height / 2.0 - mouseY) / (height / 2.0);
		}
		// D minus A; holding both gives 0.
		double accelerationX = axis(KeyEvent.VK_D, KeyEvent.VK_A);
		double accelerationY = axis(KeyEvent.VK_X, KeyEvent.VK_C);
		// Own's own axes: +x right, +y up, -z forward.
		double accelerationZ = axis(KeyEvent.VK_S, KeyEvent.VK_W);
		double roll = axis(KeyEvent.VK_E, KeyEvent.VK_Q);
		boolean speedButton = false;
		boolean cameraButton = false;
		for (final AnalogController analogController : analogControllers) {
			analogController.poll();
			accelerationX += analogController.getAnalogControlValue(AnalogControlType.SIDE);
			// The stick's vertical value is subtracted, so its sign runs against X and C.
			accelerationY -= analogController.getAnalogControlValue(AnalogControlType.VERTICAL);
			accelerationZ += analogController.getAnalogControlValue(AnalogControlType.FORWARD_BACK);
			roll += analogController.getAnalogControlValue(AnalogControlType.ROLL);
			// A button pressed on any controller counts.
			speedButton |= isPressed(analogController, ButtonControlType.CHANGE_SPEED);
			cameraButton |= isPressed(analogController, ButtonControlType.CHANGE_CAMERA);
		}
		// A button acts when it goes down.
		if (speedButton && !speedButtonBefore) speedCurrent = 1 - speedCurrent;
		if (cameraButton && !cameraButtonBefore) camera.toggleModePlay();
		speedButtonBefore = speedButton;
		cameraButtonBefore = cameraButton;
		// Only the input, the speed and own's durability are set here. The positional fields stay
		// zero, and record fills own's position into the stored log.
		control.set(0, System.nanoTime(), thetaX, thetaY, accelerationX, accelerationY, accelerationZ, roll, (byte) speedCurrent,
				triggerGun, triggerCannon, triggerMissile, triggerFriend, own.getDurability(),
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ownVectorMove, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * A negative index means no button is mapped to the type, so the result is false.
	 */
	private static final boolean isPressed(final AnalogController analogController, final ButtonControlType type) {
		final int index = analogController.getButtonIndex(type);
		return index >= 0 && analogController.isButtonPressed(index);
	}

	private final double axis(final int plus, final int minus) {
		return (keys[plus] ? 1.0 : 0.0) - (keys[minus] ? 1.0 : 0.0);
	}

	/** This frame's control and own's state before the step, into the log of frameIndexRecord. */
	private final void record() {
		// The list grows by one log when the play runs past its size; shorter plays overwrite
		// earlier entries.
		if (frameIndexRecord >= controlLogs.size()) controlLogs.add(new ControlLog());
		final ControlLog log = controlLogs.get(frameIndexRecord++);
		final ControlLog c = control;
		// A copy of the control with own's P0, P1, position and the number of friendly bullets
		// taken before the step.
		log.set(0, c.timeStepNano, c.thetaX, c.thetaY, c.inputAccelerationX, c.inputAccelerationY, c.inputAccelerationZ, c.inputRoll, c.speed,
				c.trigger1, c.trigger2, c.trigger3, c.launchFriend, own.getDurability(),
				own.getP0().getX(), own.getP0().getY(), own.getP0().getZ(), own.getP1().getX(), own.getP1().getY(), own.getP1().getZ(),
				own.getPositionX(), own.getPositionY(), own.getPositionZ(),
				bulletsFriend.size(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ownVectorMove, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Own takes the control, then everything moves one time step and meets what it hits.
	 */
	final void step(final ControlLog c) {
		// Play and replay both call this with a log. Speed comes from the log, so a replay
		// restores each recorded speed change.
		speedCurrent = c.speed;
		own.setSkin(speedCurrent);
		own.aimRadians(c.thetaX, c.thetaY);
		// Roll input of ±1 turns 2 rad/s, scaled to one step.
		own.rollRadians(c.inputRoll * timeStepSecond * 2.0);
		// Example: W alone gives z = -1, so own accelerates at -64 along its z axis when fast and
		// -16 when slow.
		final double speed = speedCurrent == 0 ? ownMoveSpeedSlow : ownMoveSpeedFast;
		own.setAccelerationByDirection(c.inputAccelerationX * speed, c.inputAccelerationY * speed, c.inputAccelerationZ * speed);
		own.setTriggerGun(c.trigger1);
		own.setTriggerCanon(c.trigger2);
		own.setTriggerMissile(c.trigger3);
		own.setTriggerFriend(c.launchFriend);

		timeElapsedSecond += timeStepSecond;
		// finished is checked only at the end of the step, after everything has moved.
		final boolean finished = stage.polling();
		// The message countdown runs on play time, so it stops during a pause.
		if (messageTimeSecond > 0.0) {
			messageTimeSecond -= timeStepSecond;
			if (messageTimeSecond <= 0.0) clearMessage();
		}

		// ownVectorMove is the position after update minus the position before it, and stays zero
		// while own is dead.
		ownPositionBefore.set(own.getPosition());
		if (own.isAlive()) own.update();
		ownVectorMove.sub(own.getPosition(), ownPositionBefore);
		// Starts at 1 because own sits at index 0 and was updated above.
		for (int i = 1; i < friendsBall.size(); i++) {
			if (friendsBall.get(i).isAlive()) friendsBall.get(i).update();
		}
		for (final Balls balls : friendsBalls) {
			if (balls.isAlive()) balls.update();
		}
		// Only groups in the stage's window move. calcDistanceOwn stores the distance
		// getTargetNearestBall compares.
		for (int i = stage.groupIndexFirst; i < stage.groupIndexNext; i++) {
			final Group group = stage.getFoeGroup(i);
			for (final BallMovingOriented foe : group.getFoesBall()) {
				if (foe.isAlive()) {
					foe.update();
					foe.calcDistanceOwn();
				}
			}
			for (final Balls foe : group.getFoesBalls()) {
				if (foe.isAlive()) {
					foe.update();
					foe.calcDistanceOwn();
				}
			}
		}
		// Live missiles steer and move, and dying ones fade their trail.
		for (final Missile missile : missilesFriend) {
			if (missile.isAlive()) {
				missile.turnToTarget();
				missile.update();
			} else if (missile.isDying()) {
				missile.updateDying(timeStepSecond);
			}
		}
		// Foe missiles are walked from bulletsIndexFirst, the same start the bullet loops in
		// collide use.
		for (int i = stage.bulletsIndexFirst; i < stage.groupIndexNext; i++) {
			for (final Missile missile : stage.getFoeGroup(i).getMissilesFoe()) {
				if (missile.isAlive()) missile.update(own.getPosition());
				else if (missile.isDying()) missile.updateDying(timeStepSecond);
			}
		}
		// The bullet pass: no firing and no adding to the lists while it runs.
		sizeCylinders = cylinders.size();
		sizeAABBs = aabbs.size();
		// invokeAll blocks until every pass has returned, so the lists are not touched
		// concurrently afterwards.
		try {
			executor.invokeAll(bulletPasses);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag and goes on with the step.
			Thread.currentThread().interrupt();
		}
		for (final BallMoving ballMoving : ballMovings) {
			if (ballMoving.isAlive()) ballMoving.update();
		}
		for (final Balls balls : ballses) {
			if (balls.isAlive()) balls.update();
		}
		collide();
		// Walks backwards so that a removal does not skip the next blast.
		for (int i = explosionSpheres.size() - 1; i >= 0; i--) {
			explosionSpheres.get(i).update();
			if (explosionSpheres.get(i).getTimeToLiveSecond() <= 0.0) explosionSpheres.remove(i);
		}
		// Walks backwards for the same reason, since a reached point is removed.
		for (int i = areas.size() - 1; i >= 0; i--) {
			final CameraSeeker area = areas.get(i);
			area.update();
			// A seeker is reached, and removed, when own touches it.
			if (area.collisionDetect(area.getP1(), own.getP1(), own.getRadius())) {
				area.clear();
				areas.remove(i);
			}
		}
		camera.update();
		// The end checks apply only in play, so a replay never calls end. A loss wins over a
		// clear, and a clear wins over the time limit; a clear in the step own dies gives FAILURE.
		if (state == StateOfGame.GAME) {
			if (!own.isAlive()) {
				end(StateOfGame.FAILURE);
			} else if (finished) {
				end(StateOfGame.SUCCESS);
			} else if (timeElapsedSecond > stage.getTimeLimitSecond()) {
				end(StateOfGame.TIMEOVER);
			}
		}
	}

	/**
	 * Bullets and missiles meet the bodies of the other side, bodies meet each other and the
	 * obstacles, and what has no durability left explodes and retires.
	 */
	private final void collide() {
		// Foe bullets and missiles, from bulletsIndexFirst, hit own and the friends.
		for (int i = stage.bulletsIndexFirst; i < stage.groupIndexNext; i++) {
			final Group group = stage.getFoeGroup(i);
			for (final BallMoving bullet : group.getBulletsFoe()) hitFriends(bullet);
			for (final Missile missile : group.getMissilesFoe()) hitFriends(missile);
		}
		for (final BallMoving bullet : bulletsFriend) hitFoes(bullet);
		for (final Missile missile : missilesFriend) hitFoes(missile);
		// The spiral cannon's shots, each a Balls, against the foes.
		for (final Balls shot : friendsBalls) {
			// A shot stops testing foes once it is no longer alive.
			for (int i = stage.groupIndexFirst; i < stage.groupIndexNext && shot.isAlive(); i++) {
				for (final BallMovingOriented foe : stage.getFoeGroup(i).getFoesBall()) {
					if (foe.isAlive()) shot.collisionDamage(foe, tmp);
				}
				for (final Balls foe : stage.getFoeGroup(i).getFoesBalls()) {
					if (foe.isAlive()) shot.collisionDamage(foe);
				}
			}
		}
		// Own, at index 0, is included in both loops.
		for (final BallMovingOriented friend : friendsBall) {
			hitFoes(friend);
			collideObstacles(friend);
		}
		for (int i = stage.groupIndexFirst; i < stage.groupIndexNext; i++) {
			for (final BallMovingOriented foe : stage.getFoeGroup(i).getFoesBall()) collideObstacles(foe);
		}
		// Only live pairs are tested, and liveness is checked per pair because a bounce can change
		// it.
		for (final BallMoving ballMoving : ballMovings) {
			for (final BallMovingOriented friend : friendsBall) {
				if (ballMoving.isAlive() && friend.isAlive()) ballMoving.collisionReflect(friend, tmp.rThis, tmp.rThat, tmp);
			}
		}
		for (final Balls screw : ballses) {
			for (final BallMovingOriented friend : friendsBall) {
				if (screw.isAlive() && friend.isAlive()) screw.collisionReflect(friend);
			}
		}
		// Own is retired here too; once dead, the end check in step sets FAILURE.
		for (final BallMovingOriented friend : friendsBall) retire(friend);
		// A spiral shot whose time or durability ran out ends and leaves the list; its gun reuses it.
		for (int i = friendsBalls.size() - 1; i >= 0; i--) {
			final Balls shot = friendsBalls.get(i);
			if (shot.getTimeToLive() <= 0.0 || shot.getDurability() <= 0.0) {
				shot.explode();
				shot.explodePartsAll();
				shot.setDead();
				friendsBalls.remove(i);
			}
		}
		for (int i = stage.bulletsIndexFirst; i < stage.groupIndexNext; i++) {
			final Group group = stage.getFoeGroup(i);
			for (final BallMovingOriented foe : group.getFoesBall()) retire(foe);
			for (final Balls foe : group.getFoesBalls()) {
				// Foe Balls break apart but add no ExplosionSphere, unlike bodies passed to
				// retire.
				if (foe.isAlive() && foe.getDurability() <= 0.0) {
					foe.explode();
					foe.explodePartsAll();
					foe.setDead();
				}
			}
			for (final BallMoving bullet : group.getBulletsFoe()) retire(bullet);
			for (final Missile missile : group.getMissilesFoe()) retire(missile);
		}
		for (final BallMoving bullet : bulletsFriend) retire(bullet);
		for (final Missile missile : missilesFriend) retire(missile);
	}

	/** A foe's bullet, missile or body against own and the friends. */
	private final void hitFriends(final BallMoving ball) {
		// A dead or dying ball hits nothing.
		if (!ball.isAlive()) return;
		for (final BallMovingOriented friend : friendsBall) {
			if (friend.isAlive()) ball.collisionDamage(friend, tmp);
		}
		for (final Balls friend : friendsBalls) {
			// The Balls side runs this test, with the ball as its argument.
			if (friend.isAlive()) friend.collisionDamage(ball, tmp);
		}
	}

	/** A friend's bullet, missile or body against the foes on stage. */
	private final void hitFoes(final BallMoving ball) {
		if (!ball.isAlive()) return;
		for (int i = stage.groupIndexFirst; i < stage.groupIndexNext; i++) {
			final Group group = stage.getFoeGroup(i);
			for (final BallMovingOriented foe : group.getFoesBall()) {
				// The ball is checked again inside the loop because a hit can end it part way
				// through.
				if (foe.isAlive() && ball.isAlive()) ball.collisionDamage(foe, tmp);
			}
			for (final Balls foe : group.getFoesBalls()) {
				if (foe.isAlive() && ball.isAlive()) foe.collisionDamage(ball, tmp);
			}
		}
	}

	/**
	 * A body bounces off the obstacles, the cages and the lands, as the bullets do. A body that
	 * did not move this step has no swept segment to test.
	 */
	private final void collideObstacles(final BallMoving ball) {
		// Equal endpoints mean the body did not move this step.
		if (!ball.isAlive() || ball.getP0().equals(ball.getP1())) return;
		for (final CylinderCapsule cylinder : cylinders) ball.collisionNoDamage(cylinder, tmp.rThis, tmp);
		for (final CylinderX cylinder : cylinderXs) ball.collisionNoDamage(cylinder, tmp);
		for (final CylinderY cylinder : cylinderYs) ball.collisionNoDamage(cylinder, tmp);
		for (final CylinderZ cylinder : cylinderZs) ball.collisionNoDamage(cylinder, tmp);
		for (final Sphere sphere : spheres) ball.collisionReflect(sphere, tmp.rThis, tmp);
		for (final AxisAlignedBoundingBox aabb : aabbs) ball.collisionNoDamage(aabb, tmp);
		if (cageBox != null) ball.collisionNoDamage(cageBox, tmp);
		if (cageSphere != null) ball.collisionNoDamage(cageSphere, tmp);
		if (cageGround != null) ball.collisionNoDamage(cageGround, tmp);
		if (cageCylinderY != null) ball.collisionNoDamage(cageCylinderY, tmp);
		// This cage runs the test itself, with the ball as its argument.
		if (cageCylinderZ != null) cageCylinderZ.collisionNoDamage(ball, tmp.rThat, tmp);
		for (final Model3d land : lands) {
			// Lands whose collision flag is off are passed through.
			if (land.collision) ball.collisionNoDamage(land, tmp);
		}
	}

	/**
	 * A bullet whose time or durability ran out starts dying, and a dying one dies when its
	 * trail has faded.
	 */
	private final void retire(final BallMoving ball) {
		// A live ball out of time or durability turns dying with its time to live set to the
		// trail's, so the trail can fade while it is drawn. When that time runs out it is set
		// dead. Example: a trail of 0.5 s keeps a spent bullet dying for 0.5 s.
		if (ball.isAlive()) {
			if (ball.getTimeToLiveSecond() <= 0.0 || ball.getDurability() <= 0.0) {
				ball.setDying();
				ball.setTrailTimeToLive();
				ball.setTimeToLiveSecond(ball.getTrailTimeToLive());
			}
		} else if (ball.isDying() && ball.getTimeToLiveSecond() <= 0.0) {
			ball.setDead();
		}
	}

	/** A body with no durability left explodes and is dead. */
	private final void retire(final BallMovingOriented body) {
		// Adds a blast the size of the body at its position.
		if (body.isAlive() && body.getDurability() <= 0.0) {
			body.explode();
			explosionSpheres.add(new ExplosionSphere(body.getPosition(), body.getRadius()));
			body.setDead();
		}
	}

	/**
	 * Only called from step in play.
	 */
	private final void end(final StateOfGame stateNew) {
		final String method = getClass().getName() + "#end(" + stateNew + ")";
		System.out.println(method + " " + getTimeElapsedString());
		state = stateNew;
		// stateEnd remembers the result, so endReplay can return to it.
		stateEnd = stateNew;
		// Triggers are released so that nothing keeps firing into the end screen.
		own.triggerReleaseAll();
		camera.controlRelease();
		triggerGun = triggerCannon = triggerMissile = triggerFriend = false;
		stage.pause();
	}

	/** The stage again with the same seeds, own driven by the recorded control. */
	private final void startReplay() {
		final String method = getClass().getName() + "#startReplay()";
		System.out.println(method + " frameIndexRecord:" + frameIndexRecord);
		// reset reseeds and refills the stage. frameIndexRecord is left alone because it is the
		// replay's length.
		reset();
		frameIndexReplay = 0;
		camera.restoreParameterReplay();
		// A TIMEOVER result cannot be replayed, since display starts replays only after SUCCESS or
		// FAILURE.
		state = stateEnd == StateOfGame.FAILURE ? StateOfGame.REPLAY_FAILURE : StateOfGame.REPLAY_SUCCESS;
	}

	private final void endReplay() {
		final String method = getClass().getName() + "#endReplay()";
		System.out.println(method + " frameIndexReplay:" + frameIndexReplay);
		// Returns to the end screen, so r can start the replay again.
		camera.restoreParameterPlay();
		stage.pause();
		state = stateEnd;
	}

	final float getPixelSizeOnScreen(final Point3dbl point, final double radius) {
		// The distance is held at NEAR or more. Example: radius 2 at distance 100 with a 768-pixel
		// height gives 2 / 100 × 665 ≈ 13.3 px.
		final double distance = Math.max(point.distance(camera.getPosition()), NEAR);
		return (float) (radius / distance * getUnitPointSize());
	}

	/** The height in pixels of a unit length seen from a unit distance. */
	final float getUnitPointSize() {
		// Example: height 768 gives 384 / tan 30° ≈ 665 px.
		return (float) (height / 2.0 / Math.tan(FOVY_RADIUS_RADIAN));
	}

	final double getTrailRadius() {
		return 1.0;
	}

	/** The nearest live foe in front of own, in the group window. */
	final BallMoving getTargetNearestBall() {
		// Compares the distances stored by calcDistanceOwn during step. Returns null when no foe
		// in the window is alive.
		BallMoving nearest = null;
		double distanceMin = Double.MAX_VALUE;
		for (int i = stage.groupIndexFirst; i < stage.groupIndexNext; i++) {
			for (final BallMovingOriented foe : stage.getFoeGroup(i).getFoesBall()) {
				if (foe.isAlive() && foe.getDistanceOwn() < distanceMin) {
					distanceMin = foe.getDistanceOwn();
					nearest = foe;
				}
			}
		}
		return nearest;
	}

	final FirstPersonView getTargetNearestFPV() {
		final BallMoving nearest = getTargetNearestBall();
		// A cast that holds because every foe in getFoesBall is a BallMovingOriented.
		return nearest == null ? null : ((BallMovingOriented) nearest).getFirstPersonView();
	}

	/**
	 * The picture: the camera's look-at, the stage's light after it, the world, then the marks
	 * and the text, each as Main's display fields say. With blooming the world goes through the
	 * framebuffer set first.
	 */
	private final void draw() {
		final GL2 gl = glutil.getGl();
		// Bloom applies only when Main asks for it and prepareBloom has framebuffers; the world is
		// then drawn into the scene buffer.
		final boolean bloom = main.blooming && prepareBloom();
		if (bloom) glutil.glBindFramebuffer(framebuffers[0]);
		glutil.glClear();
		glutil.glMatrixModeProjection();
		gl.glLoadIdentity();
		// The half-angle doubled gives the 60-degree vertical field of view.
		glu.gluPerspective(Math.toDegrees(FOVY_RADIUS_RADIAN * 2.0), aspect, NEAR, FAR);
		glutil.glMatrixModeModelView();
		gl.glLoadIdentity();
		final Point3dbl eye = camera.getPosition();
		final Vector3dbl upper = camera.getUpper();
		glu.gluLookAt(eye.getX(), eye.getY(), eye.getZ(), camera.getCenterX(), camera.getCenterY(), camera.getCenterZ(), upper.getX(), upper.getY(), upper.getZ());
		// The light is set after gluLookAt, so its position is taken in world coordinates.
		glutil.glLight(stage.lightPosition, stage.lightSpecular, stage.lightDiffuse, stage.lightAmbient);
		gl.glShadeModel(main.shading);
		if (main.fogEnable) glutil.glEnableFog(); else glutil.glDisableFog();
		if (main.culling) glutil.glEnableCullFace(); else glutil.glDisableCullFace();
		if (main.alphaBlending) glutil.glEnableBlending(); else glutil.glDisableBlending();

		// Obstacles, moving bodies, lands, friends and foes are drawn first, and then the bullets,
		// blasts and seekers.
		for (final Cage cage : cages) cage.draw();
		for (final Sphere sphere : spheres) sphere.draw();
		for (final CylinderCapsule cylinder : cylinders) cylinder.draw();
		for (final CylinderAxisAligned cylinder : cylinderAAs) cylinder.draw();
		for (final AxisAlignedBoundingBox aabb : aabbs) aabb.draw();
		for (final BallMoving ballMoving : ballMovings) ballMoving.drawBySphereTrailless();
		for (final Balls balls : ballses) {
			if (balls.isAlive()) balls.draw();
		}
		Model3d.drawModelsLoop(lands);
		for (final BallMovingOriented friend : friendsBall) {
			if (friend.isAlive()) friend.draw();
		}
		for (final Balls friend : friendsBalls) {
			if (friend.isAlive()) friend.draw();
		}
		stage.drawFoes();
		// Main's choice of how foe bullets look. TEXTURE and MODEL draw trails as well.
		switch (main.bulletDraw) {
		case POINT:
			stage.drawFoeBulletsByPoint();
			break;
		case SPHERE:
			stage.drawFoeBulletsBySphere();
			break;
		case TEXTURE:
			stage.drawFoeBulletsByTextureTrailless(textureDummy);
			stage.drawFoeBulletsTrail();
			break;
		case MODEL:
			// With no models the heads are spheres, as own's shots are drawn without theirs.
			if (getCannonModelOwn().isEmpty()) {
				stage.drawFoeBulletsBySphere();
				break;
			}
			stage.drawFoeBulletsByModel(getCannonModelOwn());
			stage.drawFoeBulletsTrail();
			break;
		}
		for (final BallMoving bullet : bulletsFriend) drawBullet(bullet);
		for (final Missile missile : missilesFriend) drawBullet(missile);
		for (final ExplosionSphere explosion : explosionSpheres) explosion.draw();
		for (final CameraSeeker area : areas) area.draw();
		// The matrices are saved after the world and before drawBloom replaces them, so mark
		// projects with the world's view.
		gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, model, 0);
		gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projection, 0);
		if (bloom) drawBloom();
		drawMarksAndText();
	}

	/** A friend's bullet by its models, a sphere without them, and its trail. */
	private final void drawBullet(final BallMoving bullet) {
		// A dying bullet is still drawn so its trail can fade.
		if (bullet.isDead()) return;
		if (!bullet.drawByModelTrailless()) bullet.drawBySphereTrailless();
		bullet.drawTrailColorless();
	}

	/** The framebuffer set of the bloom pass: the scene, then its blur along x and along y. */
	private final int[] framebuffers = new int[3];
	private final int[] textures = new int[3];
	private int bloomWidth = 0;
	private int bloomHeight = 0;

	private final boolean prepareBloom() {
		// Nothing is rebuilt while the size stays the same; the result says whether the
		// framebuffers exist.
		if (bloomWidth == width && bloomHeight == height) return framebuffers[0] != 0;
		final GL2 gl = glutil.getGl();
		// Without framebuffer support the size is not stored, so the check repeats every frame and
		// bloom stays off.
		if (!gl.isFunctionAvailable("glGenFramebuffers")) return false;
		bloomWidth = width;
		bloomHeight = height;
		glutil.glGenFrameBuffers(3, framebuffers);
		glutil.glGenTextures(3, textures);
		final int[] renderbuffer = new int[1];
		glutil.glGenRenderbuffers(1, renderbuffer);
		// One texture unit each for the scene, the x blur and the y blur.
		final int[] units = { GLUtility.GL_TEXTURE_INDEX_SCENE, GLUtility.GL_TEXTURE_INDEX_BLUR_X, GLUtility.GL_TEXTURE_INDEX_BLUR_Y };
		for (int i = 0; i < 3; i++) {
			glutil.glActiveTexture(units[i]);
			glutil.glBindTexture(textures[i]);
			glutil.glTexImage2D(width, height);
			glutil.glTexParameterLinear();
			glutil.glTexParameterWrapClamp();
			glutil.glBindFramebuffer(framebuffers[i]);
			glutil.glFramebufferTexture2D(textures[i]);
			// Only the scene buffer gets depth storage. The blur passes draw flat quads with the
			// depth test off.
			if (i == 0) {
				glutil.glBindRenderbuffer(renderbuffer[0]);
				glutil.glRenderbufferStorage(width, height);
				glutil.glFramebufferRenderbuffer(renderbuffer[0]);
			}
		}
		glutil.glActiveTexture(GLUtility.GL_TEXTURE_INDEX_DEFAULT);
		// Puts the screen back as the target and the default unit back as active.
		glutil.glBindFramebuffer(0);
		glutil.printGlError(getClass().getName() + "#prepareBloom()");
		return true;
	}

	/**
	 * Blurs the scene along x, then along y, by adding shifted copies, then draws the scene and
	 * adds the blur over it on the screen.
	 */
	private final void drawBloom() {
		final GL2 gl = glutil.getGl();
		// Saves all attributes so the later text drawing sees the world's settings again after the
		// pop.
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_CULL_FACE);
		glutil.glDisableFog();
		glutil.glUseProgram(0);
		glutil.glEnableTexture2D();
		glutil.glMatrixModeProjection();
		gl.glLoadIdentity();
		// The unit square fills the viewport, so one quad covers the whole buffer.
		gl.glOrtho(0, 1, 0, 1, -1, 1);
		glutil.glMatrixModeModelView();
		gl.glLoadIdentity();
		// Additive blending: each shifted copy adds alpha times its colour.
		glutil.glEnableBlending(GLUtility.GL_SRC_ALPHA, GLUtility.GL_ONE);
		// Pass 1 reads the scene and writes the x blur; pass 2 reads the x blur and writes the y
		// blur.
		for (int pass = 1; pass <= 2; pass++) {
			glutil.glBindFramebuffer(framebuffers[pass]);
			glutil.glClear();
			glutil.glBindTexture(textures[pass - 1]);
			for (int k = -2; k <= 2; k++) {
				// Example with width 1000: k from -2 to 2 gives shifts of -4, -2, 0, 2 and 4
				// pixels, each at alpha 0.2, for a total weight of 1.0.
				final float shift = k * 2.0f / (pass == 1 ? width : height);
				quad(pass == 1 ? shift : 0.0f, pass == 1 ? 0.0f : shift, 0.2f);
			}
		}
		glutil.glBindFramebuffer(0);
		// The scene goes on the screen opaque, then the blur is added over it at a quarter
		// strength.
		glutil.glClear();
		glutil.glDisableBlending();
		glutil.glBindTexture(textures[0]);
		quad(0.0f, 0.0f, 1.0f);
		glutil.glEnableBlending(GLUtility.GL_SRC_ALPHA, GLUtility.GL_ONE);
		glutil.glBindTexture(textures[2]);
		quad(0.0f, 0.0f, 0.25f);
		glutil.glBindTexture(0);
		gl.glPopAttrib();
	}

	/**
	 * Draws the full texture over the unit square offset by x and y, tinted white at the given
	 * alpha.
	 */
	private final void quad(final float x, final float y, final float alpha) {
		final GL2 gl = glutil.getGl();
		gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
		glutil.glBeginQuads();
		gl.glTexCoord2f(0, 0); gl.glVertex2f(x, y);
		gl.glTexCoord2f(1, 0); gl.glVertex2f(x + 1, y);
		gl.glTexCoord2f(1, 1); gl.glVertex2f(x + 1, y + 1);
		gl.glTexCoord2f(0, 1); gl.glVertex2f(x, y + 1);
		gl.glEnd();
	}

	/**
	 * Marks toward the areas and the foes on stage (with main.targetInformation beside them),
	 * then the messages, the gauges and the state's text.
	 */
	private final void drawMarksAndText() {
		final GL2 gl = glutil.getGl();
		// The viewport's origin entries stay 0; only the size follows the window.
		viewport[2] = width;
		viewport[3] = height;
		final TextRenderer text = glutil.getTextRenderer2();
		// The text is drawn flat, without fog, on texture unit 0 with no generated coordinates.
		glutil.glDisableFog();
		glutil.glUseProgram(0);
		glutil.glActiveTexture(GLUtility.GL_TEXTURE_INDEX_DEFAULT);
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		glutil.glDisablePointSprite();
		text.beginRendering(width, height);
		if (main.targetMarkerDisplay) {
			for (final CameraSeeker area : areas) mark(text, area.getPosition(), area);
			for (int i = stage.groupIndexFirst; i < stage.groupIndexNext; i++) {
				for (final BallMovingOriented foe : stage.getFoeGroup(i).getFoesBall()) {
					if (foe.isAlive()) mark(text, foe.getPosition(), foe);
				}
			}
		}
		// The line spacing is the font size plus 4 pixels.
		final int line = text.getFont().getSize() + 4;
		text.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		if (main.messageDisplay) {
			for (int i = 0; i < MESSAGE_LINES; i++) {
				// Messages start two thirds of the way up and run downward.
				text.draw(messages[i], width / 4, height * 2 / 3 - i * line);
			}
		}
		if (main.textDisplay) {
			text.draw(stage.getTitle() + "  " + getTimeElapsedString() + " / " + (int) stage.getTimeLimitSecond() + "s", 8, height - line);
			text.draw("durability " + String.format("%.1f", own.getDurability()) + (speedCurrent == 0 ? "  slow" : "  fast")
					+ "  camera " + camera.getMode(), 8, height - line * 2);
			// One readiness line per gun, counted up from the bottom.
			for (int i = 0; i < own.getNumGun(); i++) {
				text.draw(own.getReadyGunString(i), 8, line * (i + 1));
			}
		}
		if (main.ownPositionDisplay) {
			text.draw(String.format("own %.1f %.1f %.1f", own.getPositionX(), own.getPositionY(), own.getPositionZ()), 8, height - line * 3);
		}
		if (main.cursorDisplay && mouseInside) {
			// Mouse y counts from the top and text y from the bottom, hence height minus mouseY.
			text.draw("+", mouseX - line / 4, height - mouseY - line / 4);
		}
		final String stateText;
		switch (state) {
		case BRIEFING: stateText = stage.getTitle() + "  -  Enter/Esc : start"; break;
		case PAUSE: stateText = "PAUSE  -  Enter/Esc : resume"; break;
		case SUCCESS: stateText = "STAGE CLEAR  -  r : replay   Enter/Esc : quit"; break;
		case FAILURE: stateText = "DESTROYED  -  r : replay   Enter/Esc : quit"; break;
		case TIMEOVER: stateText = "TIME OVER  -  Enter/Esc : quit"; break;
		case REPLAY_SUCCESS:
		case REPLAY_FAILURE: stateText = "REPLAY " + frameIndexReplay + "/" + frameIndexRecord + "  -  v : camera   Enter/Esc : end"; break;
		default: stateText = null; break;
		}
		if (stateText != null) text.draw(stateText, width / 4, height / 2);
		text.endRendering();
	}

	/** The matrices and viewport of this frame's marks, and a projected point: reused each frame. */
	private final double[] model = new double[16];
	private final double[] projection = new double[16];
	private final int[] viewport = new int[4];
	private final double[] window = new double[3];

	/** A box round the point on the screen, or an arrow at the edge toward it when it is off. */
	private final void mark(final TextRenderer text, final Point3dbl p, final BallMovingOriented target) {
		// Projects with the matrices draw saved and a viewport of the window's size.
		glu.gluProject(p.getX(), p.getY(), p.getZ(), model, 0, projection, 0, viewport, 0, window, 0);
		final boolean behind = window[2] > 1.0;
		double x = window[0];
		double y = window[1];
		// A point behind the camera comes back with depth past 1 and its x and y mirrored.
		// Mirroring them back points the arrow at the right side, and such a point never counts as
		// inside.
		if (behind) { x = width - x; y = height - y; }
		final boolean inside = !behind && x >= 0 && x < width && y >= 0 && y < height;
		// The mark is kept at least 16 pixels inside the window. Example: x of -300 becomes 16 and
		// is drawn as an arrow.
		x = Math.min(Math.max(x, 16), width - 16);
		y = Math.min(Math.max(y, 16), height - 16);
		// A foe marked to be destroyed is yellow; any other foe is yellow-green.
		text.setColor(target.targetToDestroy ? 1.0f : 0.5f, 1.0f, 0.0f, 1.0f);
		text.draw(inside ? "[ ]" : "<>", (int) x - 12, (int) y - 8);
		String information = null;
		switch (main.targetInformation) {
		case DISTANCE: information = String.format("%.0f", p.distance(own.getPosition())); break;
		case POSITION: information = String.format("%.0f %.0f %.0f", p.getX(), p.getY(), p.getZ()); break;
		case DURABILITY: information = String.format("%.1f", target.getDurability()); break;
		default: break;
		}
		if (information != null) text.draw(information, (int) x + 16, (int) y - 8);
	}

	@Override
	public final void keyPressed(final KeyEvent e) {
		final int code = e.getKeyCode();
		// Codes of 256 or more are not stored in keys but still reach the switch.
		if (code >= 0 && code < keys.length) keys[code] = true;
		switch (code) {
		case KeyEvent.VK_ENTER:
		case KeyEvent.VK_ESCAPE:
			enterOrEscape();
			break;
		case KeyEvent.VK_SHIFT:
			// Toggles slow and fast; own's skin follows in the next step.
			if (state == StateOfGame.GAME) speedCurrent = 1 - speedCurrent;
			break;
		case KeyEvent.VK_V:
			if (state == StateOfGame.GAME) camera.toggleModePlay();
			else if (state == StateOfGame.REPLAY_SUCCESS || state == StateOfGame.REPLAY_FAILURE) camera.toggleModeReplay();
			break;
		case KeyEvent.VK_SPACE:
			// Space fires the cannon, like the middle mouse button.
			triggerCannon = true;
			break;
		case KeyEvent.VK_F:
			triggerFriend = true;
			break;
		case KeyEvent.VK_O:
			openConfig();
			break;
		case KeyEvent.VK_R:
			// Only sets the flag; display decides on the frames' thread whether a replay may
			// start.
			triggerReplay = true;
			break;
		case KeyEvent.VK_UP: camera.setForward(true); break;
		case KeyEvent.VK_DOWN: camera.setBack(true); break;
		case KeyEvent.VK_PAGE_UP: camera.setUp(true); break;
		case KeyEvent.VK_PAGE_DOWN: camera.setDown(true); break;
		case KeyEvent.VK_LEFT: camera.setLeft(true); break;
		case KeyEvent.VK_RIGHT: camera.setRight(true); break;
		case KeyEvent.VK_Y: camera.toggleAxisFixY(); break;
		case KeyEvent.VK_HOME: camera.resetParameterToDefault(); break;
		default:
			break;
		}
	}

	/**
	 * The joystick view, from the briefing, the pause, a clear and a loss; closing it returns to the
	 * state it came from.
	 */
	private final void openConfig() {
		// Only these four states can open the view; in any other state the key is ignored.
		final StateOfGame stateBefore = state;
		switch (state) {
		case BRIEFING: state = StateOfGame.CONFIG_BRIEFING; break;
		case PAUSE: state = StateOfGame.CONFIG_PAUSE; break;
		case SUCCESS: state = StateOfGame.CONFIG_REPLAY_SUCCESS; break;
		case FAILURE: state = StateOfGame.CONFIG_REPLAY_FAILURE; break;
		default: return;
		}
		// Held keys are cleared, since their releases go to the config window and would otherwise
		// stay stuck.
		Arrays.fill(keys, false);
		new AnalogControllerConfig(analogControllers, () -> {
			// Closing the window restores the earlier state and gives the canvas focus back, so
			// keys work again.
			state = stateBefore;
			canvas.requestFocus();
		});
	}

	/** Enter and Esc: start from the briefing, pause and resume, end a replay, quit from an end. */
	private final void enterOrEscape() {
		// In play this pauses and releases own's triggers and the camera controls; in any config
		// state it does nothing.
		switch (state) {
		case BRIEFING:
			state = StateOfGame.GAME;
			break;
		case GAME:
			state = StateOfGame.PAUSE;
			own.triggerReleaseAll();
			camera.controlRelease();
			stage.pause();
			break;
		case PAUSE:
			state = StateOfGame.GAME;
			stage.resume();
			break;
		case REPLAY_SUCCESS:
		case REPLAY_FAILURE:
			endReplay();
			break;
		case SUCCESS:
		case FAILURE:
		case TIMEOVER:
			close();
			break;
		default:
			break;
		}
	}

	@Override
	public final void keyReleased(final KeyEvent e) {
		final int code = e.getKeyCode();
		// Releasing a key clears its held state and ends the cannon, friend and camera moves it
		// started.
		if (code >= 0 && code < keys.length) keys[code] = false;
		if (code == KeyEvent.VK_SPACE) triggerCannon = false;
		if (code == KeyEvent.VK_F) triggerFriend = false;
		if (code == KeyEvent.VK_UP) camera.setForward(false);
		if (code == KeyEvent.VK_DOWN) camera.setBack(false);
		if (code == KeyEvent.VK_PAGE_UP) camera.setUp(false);
		if (code == KeyEvent.VK_PAGE_DOWN) camera.setDown(false);
		if (code == KeyEvent.VK_LEFT) camera.setLeft(false);
		if (code == KeyEvent.VK_RIGHT) camera.setRight(false);
	}

	@Override
	public final void keyTyped(final KeyEvent e) {
	}

	/** Left: the gun; right: the missiles; middle: the cannon. */
	@Override
	public final void mousePressed(final MouseEvent e) {
		// Buttons other than the first three are ignored.
		setMouseTrigger(e.getButton(), true);
	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		setMouseTrigger(e.getButton(), false);
	}

	private final void setMouseTrigger(final int button, final boolean trigger) {
		switch (button) {
		case MouseEvent.BUTTON1: triggerGun = trigger; break;
		case MouseEvent.BUTTON2: triggerCannon = trigger; break;
		case MouseEvent.BUTTON3: triggerMissile = trigger; break;
		default: break;
		}
	}

	@Override
	public final void mouseClicked(final MouseEvent e) {
	}

	@Override
	public final void mouseEntered(final MouseEvent e) {
		// Entering sets the position at once, so aiming starts from where the pointer came in.
		mouseMoved(e);
	}

	@Override
	public final void mouseExited(final MouseEvent e) {
		// Once the pointer leaves, readControl stops turning own.
		mouseInside = false;
	}

	@Override
	public final void mouseMoved(final MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		mouseInside = true;
	}

	@Override
	public final void mouseDragged(final MouseEvent e) {
		// Dragging counts as moving, so own keeps turning while a fire button is held.
		mouseMoved(e);
	}
}
