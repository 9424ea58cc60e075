/*
 * Drives whole games the way the launcher starts them and checks what follows in play. One Main is
 * built once on the AWT thread. Each test starts a Game from a shipped stage or from stage XML
 * written to a temporary file, waits for the BRIEFING state, and feeds synthetic key events
 * through the game's own handlers. It then polls game fields until a condition holds or a deadline
 * fails the test. Changes to game objects go through EventQueue.invokeAndWait so they land between
 * frames, and each game is closed after its test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import com.jogamp.opengl.util.FPSAnimator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Games started as the launcher starts them (Game.newInstance on the AWT thread), driven by the
 * keys they listen to. Runs under a display (Xvfb).
 */
class GameTest {

	/**
	 * One directory for all tests, holding the stick file, the written stage files and the OBJ
	 * models.
	 */
	@TempDir
	static Path directory;
	/**
	 * Shared by every test; tests that change its gunCannonType or friendType set it back in a
	 * finally block.
	 */
	private static Main main;
	/**
	 * The current test's game, closed by close(); it stays null if start fails before
	 * Game.newInstance.
	 */
	private Game game;

	@BeforeAll
	static void launcher() throws Exception {
		// Set before Main is built; the stick test steers by writing its state to this file.
		System.setProperty("stubstick.file", directory.resolve("stick.txt").toString());
		EventQueue.invokeAndWait(() -> main = new Main());
	}

	@AfterEach
	void close() throws Exception {
		// invokeAndWait returns only after close has run, so the next test does not overlap it.
		if (game != null) EventQueue.invokeAndWait(game::close);
	}

	/**
	 * stateOfGame is set to STAGE_SELECT before newInstance, as when a stage is picked. start then
	 * waits up to 60 s for the camera and glutil, plus half a second, before it reads the state.
	 */
	private final Game start(final Stage stage) throws Exception {
		EventQueue.invokeAndWait(() -> {
			main.stateOfGame = StateOfGame.STAGE_SELECT;
			game = Game.newInstance(main, stage, 0);
		});
		waitFor(() -> game.getCamera() != null && game.glutil != null, 60);
		Thread.sleep(500);
		assertEquals(StateOfGame.BRIEFING, game.getState());
		return game;
	}

	private final Stage stageFile(final String xml) throws Exception {
		// Each call gets a fresh file name, so stage files in the shared directory do not
		// overwrite each other.
		final Path file = Files.createTempFile(directory, "Stage", ".xml");
		Files.writeString(file, xml);
		// StageTest is given Stage.xml's root along with the written file's root.
		return new StageTest(XMLUtility.getRoot("Stage.xml"), XMLUtility.getRoot(file.toString()));
	}

	/** A phase with a seeker far off own's way: without a phase, loadXML stops before what follows it. */
	private static final String PHASE = "<phase><group><foe class='CameraSeeker' radius='1'><position x='0' y='256' z='0'/></foe></group></phase>";

	private final void key(final int code, final boolean press) throws Exception {
		// A new Button serves only as the event source.
		final KeyEvent event = new KeyEvent(new Button(), press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		// Handled on the AWT thread and waited for, so the key's effect is in place when key
		// returns.
		EventQueue.invokeAndWait(() -> {
			if (press) game.keyPressed(event); else game.keyReleased(event);
		});
	}

	private final void type(final int code) throws Exception {
		// A press followed by a release is a single tap.
		key(code, true);
		key(code, false);
	}

	/** No durability left, set between two frames. */
	private static final void destroy(final BallMovingOriented body) throws Exception {
		EventQueue.invokeAndWait(() -> body.setDurability(0.0));
	}

	private static final void waitFor(final BooleanSupplier condition, final int seconds) throws InterruptedException {
		// seconds * 1000L is computed as a long.
		final long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// Fails once the deadline passes; the condition is checked every 50 ms until then.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void tutorialBuildsItsTownAndRunsItsPhases() throws Exception {
		// Stage 0 of main's list is the tutorial.
		start(main.stages.get(0));
		// Its town gives 16 AABBs, and the ground cage is among the game's cages.
		assertEquals(16, game.aabbs.size());
		assertTrue(game.getCageGround() != null && game.cages.contains(game.getCageGround()));
		// Enter leaves the briefing and starts play.
		type(KeyEvent.VK_ENTER);
		assertEquals(StateOfGame.GAME, game.getState());
		// After four seconds the tutorial tells how to turn, after eight more it shows a seeker.
		waitFor(() -> game.stage.phase >= 3, 60);
		assertEquals(1, game.areas.size());
	}

	@Test
	void foesOfAStageFileAppearAndFire() throws Exception {
		start(main.stages.get(1));
		assertFalse(game.spheres.isEmpty());
		assertTrue(game.getCageSphere() != null);
		type(KeyEvent.VK_ENTER);
		// The first group is a seeker that does not fire: destroyed, it lets the next group in.
		waitFor(() -> game.getTargetNearestBall() instanceof CameraSeeker, 60);
		destroy((BallMovingOriented) game.getTargetNearestBall());
		// Waits for the group at groupIndexFirst to have a living foe and a living foe bullet.
		waitFor(() -> {
			final Group group = game.stage.getFoeGroup(game.stage.groupIndexFirst);
			return group != null && group.getFoesBall().stream().anyMatch(BallMovingOriented::isAlive)
					&& group.getBulletsFoe().stream().anyMatch(BallMoving::isAlive);
		}, 60);
	}

	@Test
	void aGroupThatFiredAndIsDestroyedLetsTheNextPhaseIn() throws Exception {
		// One Shooter1 at z -64; the phase is used twice so that a second phase exists.
		final String phase = "<phase><group><foe class='Shooter1' radius='1'><position x='0' y='0' z='-64'/></foe></group></phase>";
		// Both guns fire every 0.25 s, and their shots live 1 s.
		start(stageFile("<stage title='two'><Shooter1><gunBullet interval='0.25' bulletTimeToLive='1' muzzleSpeed='16'/>"
				+ "<gunMissile type='curve' interval='0.25' bulletTimeToLive='1' trailTimeLengthSec='0.5' muzzleSpeed='16'/></Shooter1>"
				+ phase + phase + "</stage>"));
		type(KeyEvent.VK_ENTER);
		waitFor(() -> game.getTargetNearestBall() != null, 60);
		final Group group = game.stage.getFoeGroup(game.stage.groupIndexFirst);
		// Its bullets and missiles still fly when it is destroyed.
		waitFor(() -> group.getBulletsFoe().stream().anyMatch(BallMoving::isAlive)
				&& group.getMissilesFoe().stream().anyMatch(BallMoving::isAlive), 60);
		destroy((BallMovingOriented) game.getTargetNearestBall());
		// phaseIndex 1 is the second phase.
		waitFor(() -> game.stage.phaseIndex == 1, 60);
	}

	@Test
	void aRippleFiresItsMissilesBetweenItsRings() throws Exception {
		start(stageFile("<stage title='ripple'><ShooterRipple><gunMissile type='curve' interval='0.25' bulletTimeToLive='4' trailTimeLengthSec='0.5' muzzleSpeed='16'/></ShooterRipple>"
				+ "<phase><group><foe class='ShooterRipple' radius='1'><position x='0' y='0' z='-64'/></foe></group></phase></stage>"));
		type(KeyEvent.VK_ENTER);
		waitFor(() -> game.getTargetNearestBall() != null, 60);
		final Group group = game.stage.getFoeGroup(game.stage.groupIndexFirst);
		// Missiles live four seconds: one every 0.25 s makes at least four in the first two.
		waitFor(() -> game.getTimeElapsedSecond() > 2.0, 60);
		// Counted on the AWT thread so the list is not read halfway through a frame.
		EventQueue.invokeAndWait(() -> assertTrue(group.getMissilesFoe().stream().filter(BallMoving::isAlive).count() >= 4));
	}

	@Test
	void aMissileMadeBeyondThePoolWearsTheGunsModel() throws Exception {
		// One triangle: three vertices and one face.
		Files.writeString(directory.resolve("missile.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
		// bulletModelPath points the missiles at the triangle model.
		start(stageFile("<stage title='pool'><Shooter1><gunMissile type='curve' bulletTimeToLive='4' muzzleSpeed='16' numBulletMax='1'"
				+ " bulletModelPath='" + directory.resolve("missile.obj") + "'/></Shooter1>"
				+ "<phase><group><foe class='Shooter1' radius='1'><position x='0' y='0' z='-64'/></foe></group></phase></stage>"));
		type(KeyEvent.VK_ENTER);
		waitFor(() -> game.getTargetNearestBall() != null, 60);
		final Group group = game.stage.getFoeGroup(game.stage.groupIndexFirst);
		// The pool holds one missile: the second shot, while the first flies, makes a new one.
		waitFor(() -> group.getMissilesFoe().size() > 1, 60);
		assertFalse(group.getMissilesFoe().get(0).getModels().isEmpty());
		// The pooled missile and the one made beyond the pool carry equal model lists.
		assertEquals(group.getMissilesFoe().get(0).getModels(), group.getMissilesFoe().get(1).getModels());
	}

	@Test
	void aTargetAheadIsMarkedAtTheCentreWithBlooming() throws Exception {
		assertTrue(main.blooming);
		start(stageFile("<stage title='mark'><phase><group><foe class='CameraSeeker' radius='1'>"
				+ "<position x='0' y='0' z='-64'/></foe></group></phase></stage>"));
		// In the briefing own stands still, facing the target.
		final double[] window = (double[]) field("window").get(game);
		// viewport[2] and viewport[3] are width and height; with a width of 800, window x must lie
		// within 100 of 400.
		final int[] viewport = (int[]) field("viewport").get(game);
		assertEquals(viewport[2] / 2.0, window[0], viewport[2] / 8.0);
		assertEquals(viewport[3] / 2.0, window[1], viewport[3] / 8.0);
	}

	private static final Field field(final String name) throws Exception {
		// Reflection reaches Game's private fields window, viewport and animator.
		final Field field = Game.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	void pauseStopsTheClockAndTimeRunsOut() throws Exception {
		// The stage lasts one second of play.
		start(stageFile("<stage title='short'><time seconds='1'/></stage>"));
		type(KeyEvent.VK_ENTER);
		// Escape during play pauses the game.
		type(KeyEvent.VK_ESCAPE);
		assertEquals(StateOfGame.PAUSE, game.getState());
		final double paused = game.getTimeElapsedSecond();
		Thread.sleep(500);
		// Exact equality: the paused clock does not move at all.
		assertEquals(paused, game.getTimeElapsedSecond());
		// Enter resumes play, and the clock then runs past 1 s into TIMEOVER.
		type(KeyEvent.VK_ENTER);
		waitFor(() -> game.getState() == StateOfGame.TIMEOVER, 60);
		assertTrue(game.getTimeElapsedSecond() > 1.0);
	}

	@Test
	void destroyingEveryFoeClearsTheStage() throws Exception {
		start(stageFile("<stage title='one'><phase><group><foe class='Shooter1' radius='1'>"
				+ "<position x='0' y='0' z='-64'/></foe></group></phase></stage>"));
		type(KeyEvent.VK_ENTER);
		waitFor(() -> game.getTargetNearestBall() != null, 60);
		// The stage's only foe.
		final BallMovingOriented foe = (BallMovingOriented) game.getTargetNearestBall();
		destroy(foe);
		waitFor(() -> game.getState() == StateOfGame.SUCCESS, 60);
		assertTrue(foe.isDead());
	}

	@Test
	void aTentaclesFoeKeepsItsClassDurability() throws Exception {
		start(stageFile("<stage title='tentacles'><phase><group><foe class='ShooterTentacles' radius='1'>"
				+ "<position x='0' y='0' z='-128'/></foe></group></phase></stage>"));
		waitFor(() -> game.stage.groupIndexNext > 0 && game.stage.getFoeGroup(0).getFoesBallsSize() > 0, 60);
		// 2^20 = 1048576 is the expected maximum durability of a ShooterTentacles foe.
		assertEquals(Math.pow(2, 20), game.stage.getFoeGroup(0).getFoesBalls(0).getDurabilityMax());
	}

	@Test
	void ownDestroyedFailsAndTheReplayRetracesThePlay() throws Exception {
		// An empty stage has no foes, so only own's movement is recorded.
		start(stageFile("<stage title='empty'/>"));
		type(KeyEvent.VK_ENTER);
		// W and Q are held for 1.5 s, then D replaces W for 1 s, so own ends off its resting z of
		// 8.
		key(KeyEvent.VK_W, true);
		key(KeyEvent.VK_Q, true);
		Thread.sleep(1500);
		key(KeyEvent.VK_W, false);
		key(KeyEvent.VK_D, true);
		Thread.sleep(1000);
		destroy(game.getOwn());
		waitFor(() -> game.getState() == StateOfGame.FAILURE, 60);
		key(KeyEvent.VK_D, false);
		key(KeyEvent.VK_Q, false);
		// A copy of the position at failure, compared after the replay.
		final Point3dbl end = new Point3dbl(game.getOwnPosition());
		assertNotEquals(8.0, end.getZ());
		// r leaves the lists to the frames' thread: with the frames held, nothing starts yet.
		final FPSAnimator animator = (FPSAnimator) field("animator").get(game);
		animator.pause();
		type(KeyEvent.VK_R);
		// With the frames held, r has not yet changed the state.
		assertEquals(StateOfGame.FAILURE, game.getState());
		animator.resume();
		// The replay runs through REPLAY_FAILURE and then returns to FAILURE.
		waitFor(() -> game.getState() == StateOfGame.REPLAY_FAILURE, 60);
		waitFor(() -> game.getState() == StateOfGame.FAILURE, 60);
		// The replay reaches the recorded frame index, and own ends within 1e-9 of where the play
		// ended.
		assertEquals(game.frameIndexRecord, game.frameIndexReplay);
		assertEquals(0.0, end.distance(game.getOwnPosition()), 1e-9);
	}

	@Test
	void ownsBulletsAndMissilesTakeTheCommonBulletRadius() throws Exception {
		start(stageFile("<stage title='radius'/>"));
		// Both lists must be non-empty, or allMatch below would hold on nothing.
		assertFalse(game.bulletsFriend.isEmpty() || game.missilesFriend.isEmpty());
		// An exact == comparison with the common radius.
		assertTrue(game.bulletsFriend.stream().allMatch(bullet -> bullet.getRadius() == GunBallMoving.getBulletRadiusCommon()));
		assertTrue(game.missilesFriend.stream().allMatch(missile -> missile.getRadius() == GunBallMoving.getBulletRadiusCommon()));
	}

	@Test
	void aHeldTrimMovesTheCameraAndHomeResetsIt() throws Exception {
		start(stageFile("<stage title='trim'/>"));
		type(KeyEvent.VK_ENTER);
		// The first-person camera sits its offset, 1 ahead, from own; held, the arrow moves it on.
		final Camera camera = game.getCamera();
		// Held Up moves the camera on until it is more than 2 from own.
		key(KeyEvent.VK_UP, true);
		waitFor(() -> camera.getPosition().distance(game.getOwnPosition()) > 2.0, 10);
		key(KeyEvent.VK_UP, false);
		// Home brings it back to its offset of 1, within 1e-9.
		type(KeyEvent.VK_HOME);
		waitFor(() -> Math.abs(camera.getPosition().distance(game.getOwnPosition()) - 1.0) < 1e-9, 10);
	}

	@Test
	void aScrewThatReachesOwnPushesItAway() throws Exception {
		start(stageFile("<stage title='screw'>" + PHASE + "<screws n='1'/></stage>"));
		// start() may return before the stage is read: the screw comes last.
		waitFor(() -> !game.ballses.isEmpty(), 60);
		// The one screw made by n='1'.
		final Balls screw = game.ballses.get(0);
		// Own rests at z 8; the screw comes at it from 64 ahead.
		EventQueue.invokeAndWait(() -> {
			// Placed on the AWT thread before Enter, so it starts moving when play begins.
			screw.setPosition(0.0, 0.0, -56.0);
			screw.setDirectionToward(game.getOwnPosition());
			screw.setVelocityByDirection(0.0, 0.0, -64.0);
		});
		type(KeyEvent.VK_ENTER);
		// By the time the screw passes z 24, 16 beyond own's resting z, own must have been pushed
		// past z 16.
		waitFor(() -> screw.getPosition().getZ() > 24.0, 60);
		assertTrue(game.getOwnPositionZ() > 16.0);
	}

	@Test
	void ballsMovingWithoutAVelocityStayInPlay() throws Exception {
		// Range 16: balls start 28 to 56 from own, and those past 32 are moved back in play.
		start(stageFile("<stage title='still'>" + PHASE + "<ballsMoving n='8' range='16'/></stage>"));
		// The balls exist once the stage is read.
		waitFor(() -> !game.ballMovings.isEmpty(), 60);
		type(KeyEvent.VK_ENTER);
		final int frame = game.frameIndexRecord;
		// Waits for more than 60 recorded frames after Enter.
		waitFor(() -> game.frameIndexRecord > frame + 60, 60);
		// No ball's x has become NaN.
		EventQueue.invokeAndWait(() -> game.ballMovings.forEach(ball -> assertFalse(Double.isNaN(ball.getPosition().getX()), ball.toString())));
	}

	@Test
	void aSpiralShotEndsWhenItsTimeRunsOut() throws Exception {
		// SPIRAL is in effect only while the game is built; finally restores CHARGE even if start
		// fails.
		main.gunCannonType = GunCannonType.SPIRAL;
		try {
			start(stageFile("<stage title='spiral'>" + PHASE + "</stage>"));
		} finally {
			main.gunCannonType = GunCannonType.CHARGE;
		}
		type(KeyEvent.VK_ENTER);
		// Space is held until a shot appears in friendsBalls.
		key(KeyEvent.VK_SPACE, true);
		waitFor(() -> !game.friendsBalls.isEmpty(), 60);
		key(KeyEvent.VK_SPACE, false);
		final Balls shot = game.friendsBalls.get(0);
		// It lives two seconds of game time, then leaves the list dead.
		waitFor(() -> game.friendsBalls.isEmpty(), 60);
		// The shot is dead, and at least two seconds of game time have passed.
		assertTrue(shot.isDead() && game.getTimeElapsedSecond() >= 2.0);
	}

	@Test
	void anInterceptFriendStopsThrustingWhenItsTargetIsGone() throws Exception {
		// The intercept friend is in effect only while the game is built; chase is restored
		// afterwards.
		main.friendType = FriendType.intercept;
		try {
			// The near seeker at z -4 has durability 2^30 = 1073741824; a second seeker waits far
			// up at y 256.
			start(stageFile("<stage title='intercept'><phase><group><foe class='CameraSeeker' radius='1' durability='1073741824'>"
					+ "<position x='0' y='0' z='-4'/></foe></group><group><foe class='CameraSeeker' radius='1'>"
					+ "<position x='0' y='256' z='0'/></foe></group></phase></stage>"));
		} finally {
			main.friendType = FriendType.chase;
		}
		type(KeyEvent.VK_ENTER);
		// F is held until friendsBall holds more than one ball; the one at index 1 is taken as the
		// new friend.
		key(KeyEvent.VK_F, true);
		waitFor(() -> game.friendsBall.size() > 1, 60);
		key(KeyEvent.VK_F, false);
		final BallMovingOriented friend = game.friendsBall.get(1);
		// The near seeker is in range, so the friend thrusts at it; once it is gone the thrust ends.
		waitFor(() -> friend.getAcceleration().length() > 0.0, 60);
		destroy((BallMovingOriented) game.getTargetNearestBall());
		// The acceleration must drop to exactly zero.
		waitFor(() -> friend.getAcceleration().length() == 0.0, 60);
	}

	@Test
	void aStageFilesLandIsLoadedAndStopsOwn() throws Exception {
		// A slab across own's way, z -4 to 4: own, from z 8 with w held, is past it in two seconds of play.
		final StringBuilder obj = new StringBuilder();
		// Vertices 1 to 4 lie at z -4 and 5 to 8 at z 4, each set a 128 by 128 square.
		for (final int z : new int[] { -4, 4 }) {
			obj.append("v -64 -64 " + z + "\nv 64 -64 " + z + "\nv 64 64 " + z + "\nv -64 64 " + z + "\n");
		}
		// Twelve triangles, two for each of the box's six faces.
		obj.append("f 5 6 7\nf 5 7 8\nf 1 3 2\nf 1 4 3\nf 1 5 8\nf 1 8 4\nf 2 3 7\nf 2 7 6\nf 1 2 6\nf 1 6 5\nf 4 8 7\nf 4 7 3\n");
		Files.writeString(directory.resolve("land.obj"), obj);
		start(stageFile("<stage title='land'>" + PHASE + "<land model='" + directory.resolve("land.obj") + "'/></stage>"));
		// Exactly one land is loaded from the stage file.
		assertEquals(1, game.lands.size());
		type(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_W, true);
		waitFor(() -> game.getTimeElapsedSecond() > 2.0, 60);
		key(KeyEvent.VK_W, false);
		// Own is still above z 4, on its starting side of the slab.
		assertTrue(game.getOwnPositionZ() > 4.0);
	}

	@Test
	void theStickViewOpensFromTheBriefingAndTheStickMovesOwnAndSwitches() throws Exception {
		start(stageFile("<stage title='stick'/>"));
		// O in the briefing opens the stick settings.
		type(KeyEvent.VK_O);
		assertEquals(StateOfGame.CONFIG_BRIEFING, game.getState());
		// Closing each displayable AnalogControllerConfig window with WINDOW_CLOSING brings the
		// game back to BRIEFING.
		for (final Frame frame : Frame.getFrames()) {
			if (frame instanceof AnalogControllerConfig && frame.isDisplayable()) {
				EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			}
		}
		assertEquals(StateOfGame.BRIEFING, game.getState());
		// Axis 1 (y) becomes forward/back, button 0 changes speed and button 1 changes the camera.
		final AnalogController stick = game.analogControllers.get(0);
		stick.setAnalogControlType(1, AnalogControlType.FORWARD_BACK);
		stick.setButtonControlType(0, ButtonControlType.CHANGE_SPEED);
		stick.setButtonControlType(1, ButtonControlType.CHANGE_CAMERA);
		type(KeyEvent.VK_ENTER);
		// Pushed forward, the stick moves own along its direction, -z.
		Files.writeString(directory.resolve("stick.txt"), "y=-1 b0=1 b1=1");
		// Own's z drops below 7, down from its resting z of 8.
		waitFor(() -> game.getOwnPositionZ() < 7.0, 60);
		// Both results are read with b0 and b1 pressed.
		assertEquals(0, game.speedCurrent);
		assertEquals(CameraMode.TRACE_OWN_BEHIND, game.getCamera().getMode());
		// Emptied so later tests sharing the file find no stick input.
		Files.writeString(directory.resolve("stick.txt"), "");
	}

	/** A shot bounced by the bullet pass in a game with one cage. */
	@ParameterizedTest
	@ValueSource(strings = { "<sphere radius='64'/>", "<box><radius x='64' y='64' z='64'/></box>", "<ground radius='64'/>" })
	void aShotSentAtTheCageWallNeverSpeedsUp(final String cage) throws Exception {
		start(stageFile("<stage title='cage'><cage>" + cage + "</cage></stage>"));
		final BallMoving shot = new BallMoving(0.0, 16.0, 0.0, 1.0);
		// The speed of (150, -150, 0) is 150 * √2 ≈ 212.13, the largest speed allowed.
		final double speed = 150.0 * Math.sqrt(2.0);
		final int frame = game.frameIndexRecord;
		EventQueue.invokeAndWait(() -> {
			shot.setVelocityPerSec(150.0, -150.0, 0.0);
			// The largest durability, so only the cage can affect it.
			shot.setDurability(Double.MAX_VALUE);
			game.bulletsFriend.add(shot);
		});
		type(KeyEvent.VK_ENTER);
		boolean bounced = false;
		while (game.frameIndexRecord < frame + 120) {
			// Read on the AWT thread; the speed may never rise above the starting speed plus 1e-9.
			EventQueue.invokeAndWait(() -> assertTrue(shot.getVelocityPerSec().length() <= speed + 1e-9, shot.toString()));
			// A positive y velocity after being sent down means it has bounced.
			bounced |= shot.getVelocityPerSec().y > 0.0;
			Thread.sleep(5);
		}
		// Over 120 frames it bounced at least once and stayed alive.
		assertTrue(bounced && shot.isAlive());
	}

	@Test
	void aShotCrossingTheSphereCageWallTurnsBackThere() throws Exception {
		start(stageFile("<stage title='sphere'><cage><sphere radius='64'/></cage></stage>"));
		final BallMoving shot = new BallMoving(0.0, 16.0, 0.0, 1.0);
		final int frame = game.frameIndexRecord;
		EventQueue.invokeAndWait(() -> {
			// Sent along +x at 150 per second from near the centre toward the wall at radius 64.
			shot.setVelocityPerSec(150.0, 0.0, 0.0);
			shot.setDurability(Double.MAX_VALUE);
			game.bulletsFriend.add(shot);
		});
		type(KeyEvent.VK_ENTER);
		// It meets the wall within the first second and ends a few units past it at most.
		while (game.frameIndexRecord < frame + 120) {
			// Its P1 point always stays within 72 of the centre.
			EventQueue.invokeAndWait(() -> assertTrue(shot.getP1().distance(new Point3dbl(0.0, 0.0, 0.0)) < 72.0, shot.toString()));
			Thread.sleep(5);
		}
	}
}
