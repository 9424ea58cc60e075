//stage for collision with moving balls test
final class StageBallMoving extends Stage {
	/**
	 * All sizes come from stageRadius: start spread 512, foe spacing 128, ball radius 16, ball
	 * speed 64 per second.
	 */
	private static final double stageRadius = 4096.0;
	private static final double ballStartRadius = stageRadius / 8.0;
	private static final double foeRadius = stageRadius / 32.0;
	private static final double ballRadius = stageRadius / 256.0;

	private static final double intervalTime = 0.25;
	private static final int numBall = 4;
	private static final double ballVelocity = stageRadius / 64.0;
	/**
	 * ballIndex cycles through the ball pool, so balls are reused instead of created again.
	 */
	private int ballIndex = 0;

	private double counter = 0.0;
	private BallMoving ball = null;
	private WorkSpace tmp = null;

	StageBallMoving() {
		super(null, null);
		title = "moving balls";
	}

	final void load() {
		game.loadModels();
	}

	private final void initCage() {
		game.setCageBox(new CageBox(4080.0));
		game.getCageBox().setColorDefault(1.0f, 1.0f, 1.0f);
		game.getCageBox().setE(0.75);
	}

	final void reset() {
		final String method = getClass().getName() + "#reset()";
		System.out.println(method + " start");
		clear();
		tmp = new WorkSpace();
		// The random generator is seeded with 0, so ball placement repeats from run to run.
		game.random.setSeed(0);
		game.getOwn().init(0.0, foeRadius, 0.0);
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(getRootElementCommon(), getRootElement());
		super.loadProperties();
		initCage();
		// The z loop runs only once, with z = -1, which gives four ShooterZ at (±128, 0 or 256,
		// -128).
		for (int x = -1; x <= 1; x += 2) {
			for (int y = -1; y <= 1; y += 2) {
				addFoes();
				for (int z = -1; z <= -1; z += 2)
					addFoe(new ShooterZ(x * foeRadius,
							y * foeRadius + foeRadius,
							z * foeRadius));
			}
		}
		for (int i = 0;
				i < numBall;
				i++) {
			addFoes();
			addFoe(new Shooter1());
		}
		for (int i = 0;
				i < numBall;
				i++) {
			addFoes();
			addFoe(new ShooterRapid());
		}
		addFoes();
		addFoe(new ShooterCorn2());
		// The pool has 256 balls, parked at z = 4096 and moving +z at 64 per second.
		final int numBallAll = (int) (256 * 1.0);
		System.out.println(method + " numBallAll:" + numBallAll);
		for (int i = 0;
				i < numBallAll;
				i++) {
			ball = new BallMoving(0, 0.0, 4096.0, ballRadius);
			ball.setPoint(0.0, 0.0, 4096.0);
			ball.setVelocityPerSec(0.0, 0.0, ballVelocity);
			ball.setMass(1024.0);
			ball.setE(1.0);
			ball.setColorDefault(1.0f, 1.0f, 1.0f);
			ball.setAlive();
			game.ballMovings.add(ball);
		}
		System.out.println(method + " game.ballMovings.size():" + game.ballMovings.size());
		ballIndex = 0;
		counter = 0.0;
		System.out.println(method + " end");
	}

	final boolean polling() {
		// Subtracting the interval keeps the remainder: a 0.3 s step leaves 0.05. At most one
		// batch of 4 balls is placed per call.
		counter += game.getTimeStepSecond();
		if (counter >= intervalTime) {
			counter -= intervalTime;
			for (int i = 0; i < numBall; i++) {
				ball = game.ballMovings.get(ballIndex);
				ballIndex = (ballIndex + 1) % game.ballMovings.size();
				// The recycled ball is placed within ±256 in x and y around the player, and 512
				// units toward -z.
				ball.setPoint(
						(game.random.nextDouble() - 0.5) * ballStartRadius + game.getOwnPosition().x,
						(game.random.nextDouble() - 0.5) * ballStartRadius + game.getOwnPosition().y,
						game.getOwnPosition().z - ballStartRadius);
				// collision
				if (collisionDetectFragiles(ball.getP0(), ball.getRadius())) {
					// A ball that overlaps a fragile object is sent back to z = 4096 and logged.
					ball.setPointZ(4096.0);
					final String method = getClass().getName() + "#polling()";
					System.err.println(method + game.getTimeElapsedSecond() + "[sec]"
							+ " ball: " + ball.toString());
				}
			}
		}
		// polling returns false while the stage goes on; once the update reports an end, it shows
		// the message and stays in phase 2.
		switch (phase) {
		case 0:
			if (super.updateAndIfContinue(tmp))
				return false;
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
