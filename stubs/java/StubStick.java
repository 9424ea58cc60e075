import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

/**
 * Stand-in joystick: this machine has no joystick, so this JInput stick (type STICK, offered by
 * StubStickEnvironment) reads its state from a plain-text file on each poll.
 * File: the system property stubstick.file, default stick.txt in the working directory, read
 * again on every poll so it can be edited while the game runs. It holds key=value tokens
 * separated by blanks or line breaks, e.g. "x=0.5 y=-1 z=0 rz=0 b0=1 b1=0".
 * Axes x, y, z, rz take -1..1 (LWJGL scales an axis by the largest value it has seen, at least 1);
 * buttons b0..b3 are pressed when not 0. A key left out, or a missing file, reads 0. A file
 * that cannot be read as this format keeps the last state and is reported by JInput's log.
 * The names in the file are the names LWJGL's getAxisName/getButtonName give.
 */
final class StubStick extends AbstractController {
	static final String NAME = "Stub Stick";

	private int eventIndex = 0;

	StubStick() {
		super(NAME, new Component[] {
				new Part("x", Component.Identifier.Axis.X),
				new Part("y", Component.Identifier.Axis.Y),
				new Part("z", Component.Identifier.Axis.Z),
				new Part("rz", Component.Identifier.Axis.RZ),
				new Part("b0", Component.Identifier.Button._0),
				new Part("b1", Component.Identifier.Button._1),
				new Part("b2", Component.Identifier.Button._2),
				new Part("b3", Component.Identifier.Button._3),
		}, new Controller[0], new Rumbler[0]);
	}

	@Override
	public final Type getType() {
		return Type.STICK;
	}

	/**
	 * Reads the file into the parts; the events for them follow through getNextDeviceEvent.
	 */
	@Override
	protected final void pollDevice() throws IOException {
		final Component[] parts = getComponents();
		final float[] values = new float[parts.length];
		String text = "";
		try {
			text = Files.readString(Paths.get(System.getProperty("stubstick.file", "stick.txt")));
		}catch(NoSuchFileException e) {
			// No file: everything at rest.
		}
		for(String token : text.trim().split("\\s+")) {
			if(token.isEmpty()) {
				continue;
			}
			final String[] keyValue = token.split("=", 2);
			int index = parts.length-1;
			while(index>=0 && !parts[index].getName().equals(keyValue[0])) {
				index--;
			}
			if(index<0 || keyValue.length<2) {
				throw new IOException("stub stick: bad token '"+token+"'");
			}
			try {
				values[index] = Float.parseFloat(keyValue[1]);
			}catch(NumberFormatException e) {
				throw new IOException("stub stick: bad token '"+token+"'", e);
			}
		}
		for(int ii=0; ii<parts.length; ii++) {
			((Part)parts[ii]).value = values[ii];
		}
		eventIndex = 0;
	}

	/**
	 * One event per part with its value; AbstractController.poll drops those that did not change.
	 */
	@Override
	protected final boolean getNextDeviceEvent(final Event event) {
		final Component[] parts = getComponents();
		if(eventIndex>=parts.length) {
			return false;
		}
		final Part part = (Part)parts[eventIndex++];
		event.set(part, part.value, System.nanoTime());
		return true;
	}

	/** An axis or a button of the stub stick, holding the value last read from the file. */
	private static final class Part extends AbstractComponent {
		private float value = 0.0f;

		Part(final String name, final Component.Identifier identifier) {
			super(name, identifier);
		}

		@Override
		public final boolean isRelative() {
			return false;
		}

		@Override
		public final boolean isAnalog() {
			return getIdentifier() instanceof Component.Identifier.Axis;
		}

		@Override
		protected final float poll() {
			return value;
		}
	}
}
