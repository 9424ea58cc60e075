import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A shot in a game with one cage, bounced by the bullet pass. Runs under a display (Xvfb).
 */
class CageTest {

	@TempDir
	static Path directory;
	private static Main main;
	private Game game;

	@BeforeAll
	static void launcher() throws Exception {
		EventQueue.invokeAndWait(() -> main = new Main());
	}

	@AfterEach
	void close() throws Exception {
		if (game != null) EventQueue.invokeAndWait(game::close);
	}

	@ParameterizedTest
	@Timeout(120)
	@ValueSource(strings = { "<sphere radius='64'/>", "<box><radius x='64' y='64' z='64'/></box>", "<ground radius='64'/>" })
	void aShotSentAtTheWallNeverSpeedsUp(final String cage) throws Exception {
		final Path file = Files.createTempFile(directory, "Stage", ".xml");
		Files.writeString(file, "<stage title='cage'><cage>" + cage + "</cage></stage>");
		final Stage stage = new StageTest(XMLUtility.getRoot("Stage.xml"), XMLUtility.getRoot(file.toString()));
		EventQueue.invokeAndWait(() -> {
			main.stateOfGame = StateOfGame.STAGE_SELECT;
			game = Game.newInstance(main, stage, 0);
		});
		while (game.getOwn() == null) Thread.sleep(50);
		final BallMoving shot = new BallMoving(0.0, 16.0, 0.0, 1.0);
		final double speed = 150.0 * Math.sqrt(2.0);
		final int frame = game.frameIndexRecord;
		EventQueue.invokeAndWait(() -> {
			shot.setVelocityPerSec(150.0, -150.0, 0.0);
			shot.setDurability(Double.MAX_VALUE);
			game.bulletsFriend.add(shot);
			game.keyPressed(new KeyEvent(new Button(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals(StateOfGame.GAME, game.getState());
		boolean bounced = false;
		while (game.frameIndexRecord < frame + 120) {
			EventQueue.invokeAndWait(() -> assertTrue(shot.getVelocityPerSec().length() <= speed + 1e-9, shot.toString()));
			bounced |= shot.getVelocityPerSec().y > 0.0;
			Thread.sleep(5);
		}
		assertTrue(bounced && shot.isAlive());
	}
}
