/*
 * Opens the launcher once on the AWT event thread, gathers the components of the frames it opened,
 * and drives them as a user would: it reads the stage list, toggles the culling box and presses
 * start. All tests share the one Main and the one component list, so selections made in one test
 * stay for the next; the start test therefore puts the front-end and difficulty back before it
 * closes its game. Game.getInstance gives the game last started, and the tests poll up to a minute
 * for its GL state before checking it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The launcher's stage select: its stage list, its culling box, its front-end choice and the
 * built-in stages it offers. Runs under a display (Xvfb).
 */
class MainTest {

	/**
	 * Made once in launcher() and shared by every test, so field changes made in one test stay for
	 * the others.
	 */
	private static Main main;
	/**
	 * Filled in depth-first order by collect, a container ahead of its children, so findFirst on
	 * its stream picks the earliest match in that order.
	 */
	private static final List<Component> components = new ArrayList<Component>();

	@BeforeAll
	static void launcher() throws Exception {
		// Frames that were open before the launcher are left out, so components from other frames
		// in the same JVM are not searched.
		final List<Frame> before = List.of(Frame.getFrames());
		// invokeAndWait returns only after the constructor has run on the event thread, so the new
		// frames exist when the loop below reads them.
		EventQueue.invokeAndWait(() -> main = new Main());
		for (final Frame frame : Frame.getFrames()) {
			if (!before.contains(frame)) collect(frame);
		}
		// The tests below, Game.newInstance among them, run with the launcher in STAGE_SELECT.
		main.stateOfGame = StateOfGame.STAGE_SELECT;
	}

	private static final void collect(final Container container) {
		for (final Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container) collect((Container) component);
		}
	}

	/**
	 * The item only identifies the box: the first Choice that lists it anywhere is returned,
	 * whatever that box has selected.
	 */
	private static final Choice choiceWith(final String item) {
		for (final Component component : components) {
			if (component instanceof Choice) {
				final Choice choice = (Choice) component;
				for (int i = 0; i < choice.getItemCount(); i++) {
					if (choice.getItem(i).equals(item)) return choice;
				}
			}
		}
		// Thrown as an AssertionError so a missing box fails the test rather than erroring it.
		throw new AssertionError("no choice offers " + item);
	}

	/**
	 * Polls every 50 ms from the test thread and fails with "timed out" once 60 seconds have
	 * passed without the condition holding.
	 */
	private static final void waitFor(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 60000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void stageSelectListsTheTutorialTheFilesThenTheBuiltInStages() {
		final Choice stages = choiceWith("0 TUTORIAL");
		// One tutorial, four stage files and thirteen built-in stages: 18 items, indices 0 to 17.
		assertEquals(1 + 4 + 13, stages.getItemCount());
		assertEquals("1 SPHERE", stages.getItem(1));
		assertEquals("5 moving balls", stages.getItem(5));
		assertEquals("17 spheres", stages.getItem(17));
		// Each item is its index, a space and the stage title, so the list order matches
		// main.stages.
		for (int i = 0; i < stages.getItemCount(); i++) {
			assertEquals(i + " " + main.stages.get(i).getTitle(), stages.getItem(i));
		}
	}

	@Test
	void cullingBoxSwitchesCulling() throws Exception {
		// The first checkbox labelled "culling"; the event is dispatched by hand after setState,
		// so the listener sees the new state.
		final Checkbox culling = (Checkbox) components.stream()
				.filter(c -> c instanceof Checkbox && ((Checkbox) c).getLabel().equals("culling")).findFirst().get();
		EventQueue.invokeAndWait(() -> {
			culling.setState(false);
			culling.dispatchEvent(new ItemEvent(culling, ItemEvent.ITEM_STATE_CHANGED, culling, ItemEvent.DESELECTED));
		});
		assertFalse(main.culling);
		EventQueue.invokeAndWait(() -> {
			culling.setState(true);
			culling.dispatchEvent(new ItemEvent(culling, ItemEvent.ITEM_STATE_CHANGED, culling, ItemEvent.SELECTED));
		});
		assertTrue(main.culling);
	}

	@Test
	void startOpensTheChosenStageWithTheChosenFrontEndAndDifficulty() throws Exception {
		// Several buttons may be labelled "start", so the one wanted is the one whose panel has a
		// first component mentioning "select stage".
		final Button start = (Button) components.stream()
				.filter(c -> c instanceof Button && ((Button) c).getLabel().equals("start") && c.getParent().getComponent(0).toString().contains("select stage"))
				.findFirst().get();
		EventQueue.invokeAndWait(() -> {
			choiceWith("GL_JPANEL").select("GL_JPANEL");
			choiceWith("SUDDEN_DEATH").select("SUDDEN_DEATH");
			// Index 5 is "5 moving balls", the first built-in stage after the tutorial and the
			// four files.
			choiceWith("0 TUTORIAL").select(5);
			start.dispatchEvent(new ActionEvent(start, ActionEvent.ACTION_PERFORMED, "start"));
		});
		// gui and the chosen stage are read from the boxes when start is handled.
		assertEquals(GUI.GL_JPANEL, main.gui);
		final Game game = Game.getInstance();
		assertSame(main.stages.get(5), game.getStage());
		// The game's GL state and camera are made after start returns, so the check waits for both
		// before reading the own's durability.
		waitFor(() -> game.glutil != null && game.getCamera() != null);
		// Own takes the smallest durability there is.
		assertEquals(Double.MIN_VALUE, game.getOwn().getDurability());
		EventQueue.invokeAndWait(() -> {
			choiceWith("GL_JPANEL").select("GL_CANVAS");
			choiceWith("SUDDEN_DEATH").select("EASY");
			// Set directly as well, since a programmatic select on an AWT Choice sends no item
			// event, so later tests start with EASY.
			main.difficulty = Difficulty.EASY;
			game.close();
		});
	}

	@Test
	void everyStageFileAndBuiltInStagePlays() throws Exception {
		// Starts at 1, leaving out the tutorial at index 0.
		for (int i = 1; i < main.stages.size(); i++) {
			final int index = i;
			// Opens the stage with its index the way start does, without the launcher's boxes.
			EventQueue.invokeAndWait(() -> Game.newInstance(main, main.stages.get(index), index));
			final Game game = Game.getInstance();
			waitFor(() -> game.glutil != null && game.getCamera() != null);
			// A pressed Enter key with a fresh Button as its source and no key character.
			final KeyEvent enter = new KeyEvent(new Button(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED);
			EventQueue.invokeAndWait(() -> game.keyPressed(enter));
			// The clock only runs while frames are drawn without a fault.
			waitFor(() -> game.getTimeElapsedSecond() > 0.5);
			// Each game is closed before the next index opens its own.
			EventQueue.invokeAndWait(game::close);
		}
	}
}
