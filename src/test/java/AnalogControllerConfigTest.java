import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;

/**
 * AnalogControllerConfig on the stand-in stick (stubs/java/StubStick*, needs
 * -Djinput.plugins=StubStickEnvironment and a display): its rows are axes x, y, z, rz, then
 * buttons b0..b3, each axis row with a type Choice and a dead zone Choice.
 */
class AnalogControllerConfigTest {

	private static void collect(final Container container, final List<Component> components) {
		for (final Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				collect((Container) component, components);
			}
		}
	}

	/** Selects the item and delivers the ItemEvent the way a user's pick does. */
	private static void choose(final Choice choice, final String item) {
		choice.select(item);
		choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	@Test
	void choicesChangeTheMappingAndCloseRunsTheCallback() throws LWJGLException {
		Controllers.create();
		Controller stick = null;
		for (int ii = 0; ii < Controllers.getControllerCount(); ii++) {
			if (Controllers.getController(ii).getName().equals(StubStick.NAME)) {
				stick = Controllers.getController(ii);
			}
		}
		assertNotNull(stick, "no stand-in stick: run with -Djinput.plugins=StubStickEnvironment");
		final AnalogController analogController = new AnalogController(stick);
		final boolean[] closed = { false };
		final AnalogControllerConfig config = new AnalogControllerConfig(List.of(analogController), () -> closed[0] = true);

		final List<Component> components = new ArrayList<Component>();
		collect(config, components);
		final List<Choice> choices = new ArrayList<Choice>();
		Button closeButton = null;
		for (final Component component : components) {
			if (component instanceof Choice) {
				choices.add((Choice) component);
			} else if (component instanceof Button) {
				closeButton = (Button) component;
			}
		}
		// Axis x: type and dead zone; the first button row follows the four axis rows.
		final AnalogControlTypeChoice axisChoice = (AnalogControlTypeChoice) choices.get(0);
		final ButtonControlTypeChoice buttonChoice = (ButtonControlTypeChoice) choices.get(8);
		assertEquals(AnalogControlType.DISABLE.toString(), axisChoice.getSelectedItem());

		choose(axisChoice, AnalogControlType.ROLL.toString());
		choose(choices.get(1), "0.3");
		choose(buttonChoice, ButtonControlType.CHANGE_CAMERA.toString());
		assertEquals(AnalogControlType.ROLL, analogController.getAnalogControlType(0));
		assertEquals(0.3f, analogController.getDeadZone(0));
		assertEquals(ButtonControlType.CHANGE_CAMERA, analogController.getButtonControlType(0));

		closeButton.dispatchEvent(new ActionEvent(closeButton, ActionEvent.ACTION_PERFORMED, closeButton.getLabel()));
		assertTrue(closed[0]);
		assertFalse(config.isDisplayable());
	}
}
