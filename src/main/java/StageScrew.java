/*
 * Runs the "screws" stage. Twelve icosahedron vertices, scaled to just outside the cage, serve as
 * launch points. reset() places shooters and adds one Screw to game.ballses per launch point,
 * parked far from the cage. Each polling() call adds elapsed time and, every intervalTime seconds,
 * launches the next screw toward the own ball. The same index walks both ballses and initPosition
 * and wraps around, so screws are reused in a cycle.
 */
import java.util.ArrayList;

/**
 * screws stage
 * @see Stage
 */
final class StageScrew extends Stage {
	
	/**
	 * The vertices of a unit icosahedron are (±X,0,±Z), (0,±Z,±X) and (±Z,±X,0); X² + Z² = 1, so
	 * every point starts at length 1.
	 */
	private static final double X = 0.525731112119133606; // icosahedron point, (X,0,Z)
    private static final double Z = 0.850650808352039932;
	
	private final ArrayList<Point3dbl> initPosition = new ArrayList<Point3dbl>(0);
	private static final double stageRadius = 512.0;
	private static final double foeRadius = 128.0;
	private final double intervalTime;
	private int screwIndex = 0;
	private double counter = 0.0;
	
	private WorkSpace tmp = null;
	
	/**
	 * screws stage
	 */
	StageScrew() {
		super(null, null);
		this.title = "screws";
		this.foesPositionRadius = foeRadius;
		initPosition.add(new Point3dbl(-X, 0.0, Z)); // icosahedron point
        initPosition.add(new Point3dbl(X, 0.0, Z));
        initPosition.add(new Point3dbl(-X, 0.0, -Z));
        initPosition.add(new Point3dbl(X, 0.0, -Z));
        initPosition.add(new Point3dbl(0.0, Z, X));
        initPosition.add(new Point3dbl(0.0, Z, -X));
        initPosition.add(new Point3dbl(0.0, -Z, X));
        initPosition.add(new Point3dbl(0.0, -Z, -X));
        initPosition.add(new Point3dbl(Z, X, 0.0));
        initPosition.add(new Point3dbl(-Z, X, 0.0));
        initPosition.add(new Point3dbl(Z, -X, 0.0));
        initPosition.add(new Point3dbl(-Z, -X, 0.0));
		// Each point is scaled to 512 + 8 = 520, which places the launch points 8 units outside
		// the 512 cage sphere.
		for ( int i=0; i<initPosition.size(); i++ ) {
			initPosition.get(i).scale(stageRadius + 8.0);
		}
		// 18.25 / 12 ≈ 1.521 seconds between launches, so a full cycle through all twelve screws
		// takes 18.25 seconds.
		intervalTime = 18.25 / (double)initPosition.size();
	}
	
	@Override
	final void load() {
		game.loadModels();
	}
	
	private void initCage() {
		game.setCageSphere(new CageSphere(512.0));
		game.getCageSphere().setColorDefault(1.0F, 1.0F, 1.0F);
		game.getCageSphere().setE( 0.75 );
		return;
	}
	
	@Override
	final void reset() {
		final String At = this.getClass().getName() + "#reset()";
		System.out.println(At + " start");
		clear();
		tmp = new WorkSpace();
		// Seeding the shared generator with 0 makes every random draw after a reset repeat
		// identically.
		game.random.setSeed(0);
		game.getOwn().init(0.0, 0.0, 0.0);
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(this.getRootElementCommon(), this.getRootElement());
		super.loadProperties();
		initCage();
		// The z loop runs only for z = -1, so this places four ShooterZ at (±128, ±128, -128),
		// each preceded by an addFoes call.
		for ( int x=-1; x<=1; x+=2 ) {
			for ( int y=-1; y<=1; y+=2 ) {
				this.addFoes();
				for ( int z=-1; z<=-1; z+=2 ) {
					this.addFoe( new ShooterZ(
						x * foeRadius,
						y * foeRadius,
						z * foeRadius
					));
				}
			}
		}
		for ( int i=0; i<4; i++ ) {
			this.addFoes();
			this.addFoe( new Shooter1());
		}
		for ( int i=0; i<4; i++ ) {
			this.addFoes();
			this.addFoe( new ShooterRapid());
		}
		this.addFoes();
		this.addFoe( new ShooterCorn2());
		final int numScrewAll = initPosition.size();
		System.out.println(At + " numScrewAll:" + numScrewAll);
		for ( int i=0; i<numScrewAll; i++ ) {
			// Every screw starts at (0,0,1024), twice the stage radius, and stays there until
			// polling() moves it to a launch point.
			game.ballses.add(new Screw( 0.0,0.0,(stageRadius*2.0), 0.0,0.0,1.0,0.0, 1.0, 0.0 ) );
		}
		System.out.println(At + " game.ballses.size():" + game.ballses.size());
		screwIndex = 0;
		counter = 0.0;
		System.out.println(At + " end");
	}
	
	@Override
	final boolean polling() {
		// Subtracting intervalTime instead of zeroing keeps the remainder: 1.5 + 0.1 = 1.6 gives
		// 1.6 − 1.521 = 0.079 carried over. At most one screw is launched per call.
		counter += game.getTimeStepSecond();
		if ( counter >= intervalTime ) {
			counter -= intervalTime;
			// The screw is moved to its launch point, aimed at the own ball's current position,
			// then given its velocity through its direction.
			game.ballses.get(screwIndex).setPosition(initPosition.get(screwIndex));
			game.ballses.get(screwIndex).setDirectionToward(game.getOwnPosition());
			game.ballses.get(screwIndex).setVelocityByDirection(0.0,0.0,-64.0);
			// The index wraps to 0 after the last screw. It also reads initPosition, whose 12
			// points match the 12 screws added in reset().
			screwIndex = (screwIndex+1)%game.ballses.size();
		}
		switch (this.phase) {
		case 0:
			// Screw launches above run before this switch, so they continue after the target is
			// destroyed. The phase jumps from 0 to 2, and any other value is logged to stderr.
			if ( super.updateAndIfContinue(tmp) ) return false;
			game.resetMessage(0, "target destroyed");
			this.phase=2;
			return true;
		case 2:
			return true;
		default:
			System.err.println(this.getClass().getName() + "#polling() phase:" + this.phase);
			return true;
		}
	}
	
	@Override
	void clear() {
		super.end();
	}
}
