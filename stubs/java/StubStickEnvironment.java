import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * Stand-in joystick: this machine has no joystick, so this JInput plug-in offers one plain
 * stick (StubStick) whose axes and buttons are read from a text file a user writes.
 * Use: start with -Djinput.plugins=StubStickEnvironment (JInput's DefaultControllerEnvironment
 * loads the classes named there), then LWJGL's Controllers.create() lists the stick next to the
 * real devices. The file and its format are described in StubStick.
 * Public with a public constructor because JInput creates it by reflection from its own package.
 */
public final class StubStickEnvironment extends ControllerEnvironment {
	private final Controller[] controllers = new Controller[] {new StubStick()};

	public StubStickEnvironment() {
		System.out.println(getClass().getName()+"() "+controllers[0].getName());
	}

	@Override
	public final Controller[] getControllers() {
		return controllers;
	}

	@Override
	public final boolean isSupported() {
		return true;
	}
}
