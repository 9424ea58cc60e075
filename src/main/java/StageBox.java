/*
 * StageBox sets up a closed box cage with walls of restitution 1 and puts the player at z = 510.
 * It fills the box with a grid of ShooterCloser foes, each started from a random value, and adds
 * one ShooterGrid after an addFoes call. polling updates the stage until the update reports an
 * end, then moves past phase 0 and returns true from then on.
 */
import java.sql.Timestamp;

final class StageBox extends Stage {
	private static final double widthRadius = 512.0;
	private WorkSpace tmp = null;

	StageBox() {
		super(null, null);
		title = "box";
	}
	
	final void load() {
		String method = getClass().getName() + "#load()";
		System.out.println(method + " start " + new Timestamp(System.currentTimeMillis()));
		game.loadModels();
		System.out.println(method + " end   " + new Timestamp(System.currentTimeMillis()));
	}

	private final void initCage() {
		game.setCageBox(new CageBox(widthRadius, widthRadius, widthRadius));
		game.getCageBox().setColorDefault(1.0f, 1.0f, 1.0f);
		game.getCageBox().setE(1.0);
	}

	final void reset() {
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");
		clear();
		tmp = new WorkSpace();
		game.getOwn().init(0.0, 0.0, 510.0);
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();
		initCage();
		// The x steps give 9 values and the y steps give 5, so 45 ShooterCloser are added with no
		// addFoes call between them.
		for (int i = -100;
				i <= 100;
				i += 25) {
			for (int j = -64;
					j <= 64;
					j += 32) {
				ShooterCloser foe = new ShooterCloser(i, j, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0);
				// The value passed to reset is in the range 0 to 2047.
				foe.reset(game.random.nextInt(2048));
				addFoe(foe);
			}
		}
		addFoes();
		addFoe(new ShooterGrid(0.0, 0, -16.0));
		System.out.println(method + " end");
	}

	final boolean polling() {
		switch (phase) {
		case 0:
			if (super.updateAndIfContinue(tmp))
				return false;
			phase++;
			return true;
		default:
		}
		return true;
	}

	final void clear() {
		super.end();
	}
}
