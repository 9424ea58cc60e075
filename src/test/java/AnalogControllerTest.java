/*
 * Tests AnalogController on the StubStick controller found through LWJGL Controllers. Setup points
 * the stubstick.file system property at a file in a temporary directory before the controllers are
 * created. Each test then writes a stick state to that file, polls, and checks how axis types,
 * dead zones and button types turn the raw values into results. After all tests the property gets
 * back its earlier value.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;

/**
 * AnalogController on the stand-in stick (stubs/java/StubStick*, needs -Djinput.plugins=StubStickEnvironment):
 * the stick's axes x, y, z, rz are indices 0..3 and its buttons b0..b3 indices 0..3, set through a
 * temporary stick file.
 */
class AnalogControllerTest {
	/**
	 * Static, so one directory serves every test and the stick file path set up in
	 * createControllers stays valid for all of them.
	 */
	@TempDir
	static Path directory;
	private static String stickFileBefore;
	private static Controller stick;

	@BeforeAll
	static void createControllers() throws LWJGLException {
		// setProperty returns the earlier value, or null if there was none; it is kept for
		// restoreStickFile and set before Controllers.create is called.
		stickFileBefore = System.setProperty("stubstick.file", directory.resolve("stick.txt").toString());
		Controllers.create();
		// If more than one controller carries StubStick.NAME, the last one found is kept.
		for(int ii=0; ii<Controllers.getControllerCount(); ii++) {
			if(Controllers.getController(ii).getName().equals(StubStick.NAME)) {
				stick = Controllers.getController(ii);
			}
		}
		assertNotNull(stick, "no stand-in stick: run with -Djinput.plugins=StubStickEnvironment");
	}

	@AfterAll
	static void restoreStickFile() {
		// A null earlier value means the property was unset, so it is cleared; System.setProperty
		// would throw on a null value.
		if(stickFileBefore==null) {
			System.clearProperty("stubstick.file");
		}else {
			System.setProperty("stubstick.file", stickFileBefore);
		}
	}

	/**
	 * Replaces the whole file content with the new state, then polls so the controller's values
	 * are read from it.
	 */
	private static void move(final AnalogController analogController, final String state) throws IOException {
		Files.writeString(directory.resolve("stick.txt"), state);
		analogController.poll();
	}

	@Test
	void axisIsReadThroughItsTypeFirstAxisWins() throws IOException {
		final AnalogController analogController = new AnalogController(stick);
		move(analogController, "x=0.5 y=-0.25 z=-0.75");
		// Not the preset device: every axis starts DISABLE, so no type reads anything.
		assertEquals(0.0f, analogController.getAnalogControlValue(AnalogControlType.SIDE));
		// Axes 1 (y) and 2 (z) both become SIDE; the result -0.25 is y's value, not z's -0.75, so
		// the lower index wins, and x at 0.5 stays DISABLE.
		analogController.setAnalogControlType(1, AnalogControlType.SIDE);
		analogController.setAnalogControlType(2, AnalogControlType.SIDE);
		assertEquals(-0.25f, analogController.getAnalogControlValue(AnalogControlType.SIDE));
		// No axis has VERTICAL, so it reads 0.
		assertEquals(0.0f, analogController.getAnalogControlValue(AnalogControlType.VERTICAL));
	}

	@Test
	void deadZoneCutsSmallDeflections() throws IOException {
		final AnalogController analogController = new AnalogController(stick);
		analogController.setAnalogControlType(3, AnalogControlType.ROLL);
		// A dead zone of 0.4 on rz: 0.3 lies inside it and reads 0, while 0.5 lies outside and
		// comes through unchanged as 0.5.
		analogController.setDeadZone(3, 0.4f);
		move(analogController, "rz=0.3");
		assertEquals(0.0f, analogController.getAnalogControlValue(AnalogControlType.ROLL));
		move(analogController, "rz=0.5");
		assertEquals(0.5f, analogController.getAnalogControlValue(AnalogControlType.ROLL));
	}

	@Test
	void buttonIsFoundByItsType() throws IOException {
		final AnalogController analogController = new AnalogController(stick);
		// -1 means no button has this type yet.
		assertEquals(-1, analogController.getButtonIndex(ButtonControlType.CHANGE_SPEED));
		analogController.setButtonControlType(2, ButtonControlType.CHANGE_SPEED);
		// b2=1 presses button index 2, the one just given CHANGE_SPEED.
		move(analogController, "b2=1");
		assertTrue(analogController.isButtonPressed(analogController.getButtonIndex(ButtonControlType.CHANGE_SPEED)));
	}
}
