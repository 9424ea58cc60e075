/*
 * Animates a foe made of a core ball and six 64-segment tentacles that sweep in a travelling wave,
 * with a missile gun at each tentacle tip. Only tentacle 0's offsets are computed on each update.
 * The other five are its negation and axis permutations, so all six stay symmetric around the
 * core. The missile guns fire only while the player is farther away than the tentacles reach.
 */
import org.w3c.dom.Element;

final class ShooterTentacles extends Balls implements Shooter {

	private final static String	className 	= ShooterTentacles.class.getName();
	private final static Shooter.Builder builder 	= new Shooter.Builder();

	private final static double	mass = Math.pow(2, 13), durability = Math.pow(2, 20);
	
	private final BallPart[][] tentacle = new BallPart[6][64];
	private final FirstPersonView[] tip = new FirstPersonView[tentacle.length];
	private final double radiusTentacle = 1, radiusCore = 2;
	private final double angleSpeed = 1, angleDiff = .0625, addVelocity = 8;
	private double timeElapsed = 0, range;

	static { builder.mass(mass).durability(durability).inertiaMove(.9990234375); }

	static final void load(Element rootCommon, Element root) {
		builder.reset();
		builder.mass(mass).durability(durability).inertiaMove(.9990234375);
		builder.load(rootCommon, className);
		builder.load(root, className);
	}
	
	ShooterTentacles() {
		this(2);
	}
	public ShooterTentacles(final double radius) {
		super(builder);
		init();
	}
	ShooterTentacles(double px, double py, double pz) {
		this(px, py, pz, 0, 0, -1, 0, 1, 0);
	}
	ShooterTentacles(double px, double py, double pz, final double vx, final double vy, final double vz, double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz);
		init();
	}
	ShooterTentacles(final Point3dbl p, final Vector3dbl v, final Vector3dbl u) {
		super(p, v, u);
		init();
	}
	
	private final void init() {
		tentacle[0][0] = new BallPart(radiusCore, 0, 0, radiusTentacle);	// 片方
		tentacle[1][0] = new BallPart(-radiusCore, 0, 0, radiusTentacle);	// もう片方
		tentacle[2][0] = new BallPart(0, radiusCore, 0, radiusTentacle);	// 片方
		tentacle[3][0] = new BallPart(0, -radiusCore, 0, radiusTentacle);	// もう片方
		tentacle[4][0] = new BallPart(0, 0, radiusCore, radiusTentacle);	// 片方
		tentacle[5][0] = new BallPart(0, 0, -radiusCore, radiusTentacle);	// もう片方
		for(int t = 0; t < tentacle.length; t++) {
			for(int l = 1; l < tentacle[t].length; l++) {
				// Segment l starts on its tentacle's axis at distance radiusCore + l. The base
				// offset of 2 is scaled by (2 + l)/2, so l = 63 lands at 65.
				tentacle[t][l] = new BallPart(tentacle[t][0].getP1(), radiusTentacle);
				tentacle[t][l].getOffset().scale((radiusCore + radiusTentacle * l) / radiusCore);
			}
			tip[t] = new FirstPersonView();
		}
		add(new BallPart(0, 0, 0, radiusCore));	// 本体
		setFaction(Faction.FOE);
		
		setColorDefault(0, 1, 0);
		for(int i = 0; i < tentacle.length; i++) for(int j = 0; j < tentacle[i].length; j++) {
			tentacle[i][j].setFaction(Faction.NONE);
			tentacle[i][j].setColorDefault(1, 1, 1);
			add(tentacle[i][j]);
		}
		
		setTargetToDestroy(true);

		setAngleTurnLimit(radiusTentacle * .5);
		
		// Each tentacle gets one GunMissileCurve, which fires from that tentacle's tip view.
		// update positions the tip views.
		for(int t = 0; t < tentacle.length; t++) {
			final GunMissileCurve g = new GunMissileCurve(1, 4, .25, tip[t], null);
			g.setMuzzleVelocityPerSec(16);
			g.setAccelerationScalar(16 * 4);
			g.setAngleTurnMax(1);
			g.setBulletFaction(Faction.FOE_MISSILE);
			g.setTargetFaction(Faction.OWN);
			g.setMuzzleDirectionOffset(0, 0, -1);
			gunMissiles.add(g);
		}

		reset();
	} // init()
	
	@Override public final void reset() {
		super.reset();
		
		// The range is 2 + 1 * 64 = 66, one unit beyond the last segment's distance of 65.
		range = radiusCore + radiusTentacle * tentacle[0].length;
	}
	
	@Override final void update() {
		turnToPoint(game.getOwnPosition());
		
		getVelocityPerSec().scaleAdd(addVelocity * game.getTimeStepSecond(), getDirection(), getVelocityPerSec());
		
		timeElapsed += game.getTimeStepSecond();

		// The loop runs once, with t = 0, and its body writes all six tentacles directly.
		for(int t = 0; t < 1; t+=2+1) {	// 片方のみ
		for(int l = 0; l < tentacle[t].length; l++) {
			// Each segment's angle lags the previous one by 0.0625 rad, so the motion travels out
			// along the tentacle as a wave. angle / 8 slowly tilts the sweep out of the x-z plane.
			final double diffAngle = angleDiff * l, angleTime = angleSpeed * timeElapsed, angle = angleTime - diffAngle;
			final double sinTime = Math.sin(angle), cosTime = Math.cos(angle);
			final double angleTime2 = angle / 8, sinTime2 = Math.sin(angleTime2), cosTime2 = Math.cos(angleTime2);
			// These components have length (2 + l) times √(cos²a2·(cos²a + sin²a) + sin²a2) = 2 +
			// l, so each segment keeps its distance from the core while it moves.
			tentacle[0][l].getOffset().set((radiusCore + radiusTentacle * l) * cosTime2 * cosTime, (radiusCore + radiusTentacle * l) * sinTime2, (radiusCore + radiusTentacle * l) * cosTime2 * sinTime);
			tentacle[1][l].getOffset().negate(tentacle[0][l].getOffset());

			// Tentacles 2 and 4 cycle tentacle 0's components to (y, z, x) and (z, x, y). Each odd
			// tentacle is the negation of the one before it.
			tentacle[2][l].getOffset().set(tentacle[0][l].getOffsetY(), tentacle[0][l].getOffsetZ(), tentacle[0][l].getOffsetX());
			tentacle[3][l].getOffset().negate(tentacle[2][l].getOffset());

			tentacle[4][l].getOffset().set(tentacle[0][l].getOffsetZ(), tentacle[0][l].getOffsetX(), tentacle[0][l].getOffsetY());
			tentacle[5][l].getOffset().negate(tentacle[4][l].getOffset());
		}}

		updateParts();

		// Beyond the range, each tip view takes the last segment's position and velocity and is
		// aimed along the core-to-player line, not the tip-to-player line, before its gun fires.
		if(getDistanceOwn() > range) {
			final int n = gunMissiles.size();
			for(int t = 0; t < n; t++) {
			final BallPart p = tentacle[t][tentacle[t].length-1];
			tip[t].setPosition(p.getP1());
			tip[t].setDirectionSub(game.getOwnPosition(), getPosition());
			tip[t].setVelocityPerSec(p.getVelocityPerSec());
			gunMissiles.get(t).updateAndFireAuto();
			}
		}
		
		for(GunBullet g : gunBullets) { g.updateAndFireAuto(); }
	} // update()
	
	@Override final Point3dbl getWeakPoint() { return getPosition(); }

	@Override final void draw() { display(null); }

	@Override public final void add(final Model3d skin) {
	}

} // class ShooterTentacles
