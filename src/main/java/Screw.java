/*
 * Builds a heavy, non-targetable, unarmed body with a spiral tail of small parts behind a central
 * core, launched along minus z and spun about its own direction every frame. Weapon entry points
 * do nothing, added models are ignored, and its weak point is its own position.
 */
import java.util.ArrayList;

/**
 * <pre>
 * This class is weapon intended.
 * Screw rotate himself.
 * 
 * </pre>
 *
 */
final class Screw extends Balls {

	private static final int tailLength = 128;
	private static final double radiusTail = 1.0;
	final static double radiusCore = 8.0;
	private static final double hub = 0.125;
	final static double speed = 64.0;
	final static double length = 144.0;

	private final BallPart[] tail = new BallPart[tailLength];

	Screw() { this(0.0, 0.0, 0.0); } // end Screw()

	Screw(final double x, final double y, final double z) { this(x, y, z, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0); } // end Screw(double, double, double)

	Screw(final double x, final double y, final double z, final double vx, final double vy, final double vz, final double ux, final double uy, final double uz) {
		super(x, y, z, vx, vy, vz, ux, uy, uz);
		init();
	} // end Screw(double, double, double, double, double, double, double, double, double)

	Screw(final Point3dbl p1, final Vector3dbl p2, final Vector3dbl p3) {
		super(p1, p2, p3);
		init();
	} // end Screw(Point3dbl, Vector3dbl, Vector3dbl)

	private final void init() {
		int index = 0;
		// tail.length * hub is 16, so the first 16 parts spiral outward: at index 15 the spiral
		// radius is 8*15/16 = 7.5 and the angle is 15*3/16 radians.
		for (; index < tail.length * hub; index++) {
			final double theta = index * 3.0 / (tail.length * hub);
			final double sin = Math.sin(theta);
			final double cos = Math.cos(theta);
			final double spire = index * radiusCore / (tail.length * hub);

			// Each part sits radiusTail further along z than the one before, starting at
			// radiusCore, so part 0 is at z 8 and part 127 at z 135.
			tail[index] = new BallPart(spire * cos, spire * sin, radiusCore + radiusTail * index, 1.0);
		} // end for

		for (int jndex = index; jndex < tail.length; jndex++) {
			final double theta = jndex * 3.0 / (tail.length * hub);
			final double sin = Math.sin(theta);
			final double cos = Math.cos(theta);
			// Radius tapers from radiusCore at jndex 16 down to 8*17/128 = 1.0625 at the last
			// part.
			final double spire = radiusCore * (tail.length - jndex + index) / tail.length;

			tail[jndex] = new BallPart(spire * cos, spire * sin, radiusCore + radiusTail * jndex, 1.0);
		} // end for

		add(new BallPart(0.0, 0.0, 0.0, radiusCore));

		setFaction(Faction.NONE);
		setColorDefault(1.0f, 1.0f, 1.0f);
		for (final BallPart part : tail) {
			part.setFaction(Faction.NONE);
			part.setColorDefault(1.0f, 1.0f, 1.0f);
			add(part);
		} // end for

		setTargetToDestroy(false);
		setMass(8196.0);
		setDurability(Math.pow(2.0, 20.0));
		setK(0.0);
		setAlive();
		// This local shadows the static speed; 144 / 2.25 also gives 64.
		final double speed = length / 2.25;
		setVelocityByDirection(0.0, 0.0, -speed);
		resetSpin();
	} // end init()

	@Override
	final void update() {
		resetSpin();
		super.updateParts();
	} // end update()

	/**
	 * Spin rate is 0.5^6 = 0.015625 about the current direction; update() re-applies it each frame
	 * before updating parts, so the rate stays fixed.
	 */
	final void resetSpin() { setSpin(this.getDirection(), Math.pow(0.5, 6.0)); } // end resetSpin()

	@Override
	public final void missilesEntry(final ArrayList<Missile> missiles) { return; };

	@Override
	public final void bulletsEntry(final ArrayList<BallMoving> bullets) { return; };

	@Override
	public final void bulletsEntry(final Group group) { return; };

	@Override
	final Point3dbl getWeakPoint() { return this.getPosition(); } // end getWeakPoint()

	@Override
	void draw() { this.display(null); } // end draw()

	/**
	 * Any Model3d passed in is dropped without effect.
	 */
	@Override
	public final void add(final Model3d model3d) { return; } // end add(Model3d)
} // end Screw
