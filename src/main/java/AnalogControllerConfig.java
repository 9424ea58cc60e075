import java.awt.Button;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * AWT window showing each controller's mapping: per axis its control type and dead zone, per
 * button its control type. A change applies to the controller at once. The close button and the
 * window's close box dispose the window and then run onClose.
 */
final class AnalogControllerConfig extends Frame {
	private static final long serialVersionUID = 1L;

	private static final String CLOSE = "close";
	private static final String[] DEAD_ZONES = { "0.0", "0.05", "0.1", "0.2", "0.3", "0.5" };

	private final Runnable onClose;

	AnalogControllerConfig(final List<AnalogController> controllers, final Runnable onClose) {
		super("controller");
		final String methodName = getClass().getName() + "()";
		System.out.println(methodName + " start controllers.size() " + controllers.size());
		this.onClose = onClose;

		final Panel panel = new Panel();
		// Zero rows with one column stacks any number of rows vertically.
		panel.setLayout(new GridLayout(0, 1));
		if (controllers.isEmpty()) {
			panel.add(new Label("no controller"));
		}
		for (final AnalogController controller : controllers) {
			panel.add(new Label(controller.getName()));
			for (int i = 0; i < controller.getAxisCount(); i++) {
				panel.add(axisPanel(controller, i));
			}
			for (int i = 0; i < controller.getButtonCount(); i++) {
				final int index = i;
				final Panel buttonPanel = new Panel();
				buttonPanel.add(new Label(controller.getButtonName(index)));
				final ButtonControlTypeChoice typeChoice = new ButtonControlTypeChoice();
				typeChoice.select(controller.getButtonControlType(index));
				typeChoice.addItemListener(e -> controller.setButtonControlType(index, ButtonControlType.fromString(typeChoice.getSelectedItem())));
				buttonPanel.add(typeChoice);
				panel.add(buttonPanel);
			}
		}
		final Button closeButton = new Button(AnalogControllerConfig.CLOSE);
		closeButton.addActionListener(e -> close());
		panel.add(closeButton);
		add(panel);

		addWindowListener(new WindowAdapter() {

			@Override
			public final void windowClosing(final WindowEvent e) {
				close();
			}

		});
		pack();
		setVisible(true);
		System.out.println(methodName + " end");
	}

	/**
	 * One row for the axis: its name, its control type and its dead zone. A dead zone outside
	 * DEAD_ZONES, set elsewhere, is added as its own item so the row shows it.
	 */
	private static final Panel axisPanel(final AnalogController controller, final int index) {
		final Panel axisPanel = new Panel();
		axisPanel.add(new Label(controller.getAxisName(index)));
		final AnalogControlTypeChoice typeChoice = new AnalogControlTypeChoice();
		typeChoice.select(controller.getAnalogControlType(index));
		typeChoice.addItemListener(e -> controller.setAnalogControlType(index, AnalogControlType.fromString(typeChoice.getSelectedItem())));
		axisPanel.add(typeChoice);

		final Choice deadZoneChoice = new Choice();
		for (final String deadZone : AnalogControllerConfig.DEAD_ZONES) {
			deadZoneChoice.add(deadZone);
		}
		final String deadZone = Float.toString(controller.getDeadZone(index));
		deadZoneChoice.select(deadZone);
		if (!deadZone.equals(deadZoneChoice.getSelectedItem())) {
			deadZoneChoice.add(deadZone);
			deadZoneChoice.select(deadZone);
		}
		deadZoneChoice.addItemListener(e -> controller.setDeadZone(index, Float.parseFloat(deadZoneChoice.getSelectedItem())));
		axisPanel.add(new Label("dead zone"));
		axisPanel.add(deadZoneChoice);
		return axisPanel;
	}

	private final void close() {
		final String methodName = getClass().getName() + "#close()";
		System.out.println(methodName);
		dispose();
		onClose.run();
	}
}
