/*
 * An AWT drop-down listing every AnalogControlType name in declaration order, selectable by
 * constant.
 */
import java.awt.Choice;

class AnalogControlTypeChoice extends Choice {
	private static final long serialVersionUID = 1L;

	AnalogControlTypeChoice() {
		add(AnalogControlType.DISABLE.toString());
		add(AnalogControlType.SIDE.toString());
		add(AnalogControlType.VERTICAL.toString());
		add(AnalogControlType.FORWARD_BACK.toString());
		add(AnalogControlType.ROLL.toString());
	}

	/**
	 * Selects by the constant's toString, which matches the added item text.
	 */
	final void select(AnalogControlType analogControlType) {
		select(analogControlType.toString());
	}
}
