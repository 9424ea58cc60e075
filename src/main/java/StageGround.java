/*
 * Sets up and runs the "ground" stage. reset() first ends any previous run. It then places the own
 * ball at (0,4,128), loads the XML and properties, and builds a wide ground cage. It adds five
 * shooters, with the addFoe and addFoes calls alternating. polling() uses the WorkSpace that
 * reset() creates, so reset() must run before polling().
 */
import java.sql.Timestamp;

/**
 * ground stage
 * @see Stage
 */
final class StageGround extends Stage {
	
	private static final double widthRadius = 16384.0;
	
	/**
	 * Null until reset() runs; each reset replaces it and polling() passes it to
	 * updateAndIfContinue.
	 */
	private WorkSpace tmp = null;
	
	/**
	 * ground stage
	 */
	StageGround() {
		super(null, null);
		this.title = "ground";
	}
	
	@Override
	final void load() {
		final String At = this.getClass().getName() + "#load()";
		System.out.println(At + " start " + new Timestamp(System.currentTimeMillis()));
		game.loadModels();
		System.out.println(At + " end   " + new Timestamp(System.currentTimeMillis()));
	}
	
	private final void initCage() {
		final String At = this.getClass().getName() + "#initCage()";
		System.out.println(At + " start");
		game.setCageGround(new CageGround(widthRadius));
		game.getCageGround().setColorDefault(1.0F, 1.0F, 1.0F);
		game.getCageGround().setE( 0.5 );
		System.out.println(At + " end");
	}
	
	@Override
	final void reset() {
		final String At = this.getClass().getName() + "#reset()";
		System.out.println(At + " start");
		// end() runs before the own ball is inserted at index 0 of friendsBall, so teardown cannot
		// remove the newly placed own ball.
		clear();
		tmp = new WorkSpace();
		game.getOwn().init(0.0, 4.0, 128.0);
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(this.getRootElementCommon(), this.getRootElement());
		super.loadProperties();
		initCage();
		this.addFoe( new ShooterRapid( 0.0, 4.0, 256.0));
		this.addFoes();
		this.addFoe( new ShooterRapid( 0.0, 4.0,  64.0));
		this.addFoes();
		this.addFoe( new ShooterTrail(64.0, 8.0,  64.0));
		this.addFoes();
		this.addFoe( new ShooterRapid(-64.0,4.0, 128.0) );
		this.addFoes();
		this.addFoe( new ShooterTrail(64.0,16.0, 256.0 ));
		System.out.println(At + " end");
	}
	
	@Override
	final boolean polling() {
		switch (this.phase) {
		case 0:
			// While the update says to continue, this returns false and phase stays 0; the first
			// time it stops, phase becomes 1 and every later call returns true.
			if ( super.updateAndIfContinue(tmp) ) return false;
			this.phase++;
			return true;
		default: return true;
		}
	}
	
	@Override
	final void clear() {
		super.end();
	}
}
