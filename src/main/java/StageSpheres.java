/**
 * sphere stage
 * @see Stage
 */
final class StageSpheres extends Stage {
	
	private static final double stageRadius = 1024.0;
	
	private WorkSpace tmp = null;
	
	/**
	 * sphere stage
	 */
	StageSpheres() {
		super(null, null);
		this.title = "spheres";
	}
	
	@Override
	final void load() {
		game.loadModels();
	}
	
	@Override
	final void reset() {
		final String At = this.getClass().getName() + "#reset()";
		this.tmp = new WorkSpace();
		// The seed fixes the layout of the 1024 random spheres, so it is identical on every reset.
		game.random.setSeed(0);
		clear();
		game.getOwn().reset();
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(this.getRootElementCommon(), this.getRootElement());
		super.loadProperties();
		// i, j and k each take only -1 and 1, so this adds eight Shooter1 at the cube corners
		// ±foesPositionRadius, two after each of the four addFoes calls.
		for ( int i=-1; i<=1; i+=2 ) {
			for ( int j=-1; j<=1; j+=2 ) {
				this.addFoes();
				for ( int k=-1; k<=1; k+=2 ) {
					if ( !(i==0 && j==0 && k==0) ) {
						this.addFoe( new Shooter1(
							i * foesPositionRadius,
							j * foesPositionRadius,
							k * foesPositionRadius
						));
					}
				}
			}
		}
		this.addFoes();
		this.addFoe(new ShooterCorn2());
		for ( int i=0; i<4; i++ ) {
			this.addFoes();
			this.addFoe(new ShooterNonStop());
		}
		this.addFoes();
		this.addFoe( new ShooterSphere(0.0, 256.0, -256.0));
		// This local shadows the field and serves only the overlap tests below.
		WorkSpace tmp = new WorkSpace();
		// There are 1024 attempts, each with integer coordinates from -1024 to 1023 and radius 32
		// to 63. A sphere is dropped if it overlaps any friend ball or any foe in group 0, so
		// game.spheres gains at most 1024.
		for ( int i=0; i<1024; i++ ) {
			Sphere sphere = new Sphere(
					game.random.nextInt(2048) - 1024.0,
					game.random.nextInt(2048) - 1024.0,
					game.random.nextInt(2048) - 1024.0,
					game.random.nextInt(32) + 32
				);
			for ( int f=0; f<game.friendsBall.size(); f++ ) {
				if (game.friendsBall.get(f).collisionDetect(sphere, tmp)) {
					sphere = null;
					break;
				}
			}
			if ( sphere != null ) {
				for ( int k=0; k<getFoeGroup(0).getFoesBallSize(); k++ ) {
					if (getFoeGroup(0).getFoesBall(k).collisionDetect(sphere, tmp)) {
						sphere = null;
						break;
					}
				}
				if ( sphere != null ) {
					// Kept spheres get infinite durability and are added as fixed scenery.
					sphere.setDurability(Double.POSITIVE_INFINITY);
					sphere.setColorDefault(1.0F, 1.0F, 1.0F);
					game.spheres.add(sphere);
				}
			}
		}
		tmp = null;
		System.out.println(At + " spheres.size():" + game.spheres.size());
		System.out.println(At + " end");
	}
	
	@Override
	final boolean polling() {
		switch (this.phase) {
		case 0:
			if ( super.updateAndIfContinue(tmp) ) return false;
			game.resetMessage(0, "target destroyed");
			this.phase++;
			return true;
		default:
			return true;
		}
	}
	
	@Override
	final void clear() {
		super.end();
	}
}
