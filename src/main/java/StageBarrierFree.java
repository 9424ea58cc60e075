//stage for barrier-free test
final class StageBarrierFree extends Stage {
	private WorkSpace tmp = null;

	StageBarrierFree() {
		super(null, null);
		title = "barrier free";
	}

	final void load() {
		game.loadModels();
	}

	final void reset() {
		String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");
		// tmp is created before clear here, and the other stages create it after clear.
		tmp = new WorkSpace();
		clear();
		foesPositionRadius = 128.0;
		// The player starts at (0, 128, 0), at the same distance as the foes.
		game.getOwn().init(0.0, foesPositionRadius, 0.0);
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();
		// This places eight ShooterSlow, one at each corner (±128, ±128, ±128) of a cube, each
		// after its own addFoes call.
		for (int i = -1; i <= 1; i += 2) {
			for (int j = -1; j <= 1; j += 2) {
				for (int k = -1; k <= 1; k += 2) {
					addFoes();
					addFoe(new ShooterSlow(i * foesPositionRadius, j * foesPositionRadius, k * foesPositionRadius));
				}
			}
		}
		addFoes();
		addFoe(new ShooterSnake(0, 256.0, -256.0));
		addFoes();
		addFoe(new ShooterRound());
		System.out.println(method + " end");
	}

	final boolean polling() {
		switch (phase) {
		case 0:
			// The stage continues while updateAndIfContinue is true; after that it logs completion
			// once and moves to phase 2.
			if (updateAndIfContinue(tmp))
				return false;
			System.out.println(getClass().getName() + "#polling() complete");
			game.resetMessage(0, "target destroyed");
			phase = 2;
			return true;
		case 2:
			return true;
		default:
			System.err.println(getClass().getName() + "#polling() phase:" + phase);
		}
		return true;
	}

	final void clear() {
		super.end();
	}
}
