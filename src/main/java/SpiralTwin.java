/*
 * SpiralTwin is a Balls projectile built from two parts added at x = +1 and x = -1, with reddish
 * and bluish emission and trails to match. The trail length is half a second of frames plus one.
 * The projectile is set up as an own missile that is not a destroy target, with mass 128 and no
 * sounds. Its list-entry methods and add(Model3d) are empty, so it places nothing into shared
 * lists. update moves only the parts, and draw calls display(null).
 */
import java.util.ArrayList;

//one bullet composed of two bullets spinning around
final class SpiralTwin extends Balls {
	SpiralTwin() {
		this(0, 0, 0);
	}

	SpiralTwin(double px, double py, double pz) {
		this(px, py, pz, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
	}

	SpiralTwin(double px, double py, double pz, double vx, double vy, double vz, double ux, double uy, double uz) {
		super(px, py, pz, vx, vy, vz, ux, uy, uz);
		init();
	}

	SpiralTwin(final Point3dbl position, final Vector3dbl direction, final Vector3dbl upper) {
		this(position.getX(), position.getY(), position.getZ(),
				direction.getX(), direction.getY(), direction.getZ(),
				upper.getX(), upper.getY(), upper.getZ());
	}

	/**
	 * The parts must be added before getPart(0) and getPart(1) are used, because the indices
	 * follow the order of the add calls.
	 */
	private final void init() {
		add(1.0, 0.0, 0.0, 0.125);
		add(-1.0, 0.0, 0.0, 0.125);
		getPart(0).setEmission(1.0f, 0.25f, 0.25f, 1.0f);
		getPart(1).setEmission(0.25f, 0.25f, 1.0f, 1.0f);
		// At 60 frames per second, (int)(30.0) + 1 gives 31 trail entries.
		getPart(0).initTrail((int) (game.getFramePerSecond() * 0.5) + 1);
		getPart(1).initTrail((int) (game.getFramePerSecond() * 0.5) + 1);
		getPart(0).setTrailEmission(1.0f, 0.25f, 0.25f);
		getPart(1).setTrailEmission(0.25f, 0.25f, 1.0f);
		setMass(128.0);
		setFaction(Faction.OWN_MISSILE);
		setTargetToDestroy(false);
		setSpin(0, 0, 1, 1);
		setE(0.5);
		setSoundDamage("");
		setSoundExplode("");
		// reset runs last, after all setup, and restores durability.
		reset();
	}

	public final void reset() {
		resetDurability();
	}

	final void update() {
		super.updateParts();
	}

	public final void missilesEntry(ArrayList<Missile> bulletsGlobal) {
	}

	public final void bulletsEntry(ArrayList<BallMoving> bulletsGlobal) {
	}
	
	public final void bulletsEntry(Group group) {
	}

	public void add(Model3d skin) {
	}

	final Point3dbl getWeakPoint() {
		return getPosition();
	}

	final void draw() {
		display(null);
	}
}
