/*
 * Moves one stripe of the friendly and foe bullets forward by a fixed time step. Each live bullet
 * is tested against every static obstacle in the Game using damage-applying checks, and hits are
 * counted. All executors share the Game and Stage through static fields, so init must run before
 * any call. An instance handles bullet indices id, id+numThreadWhole and so on. call returns the
 * hit count, and collisionApply then walks the paired ball lists.
 */
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

final class CollisionDamageExcecutor implements Callable<Integer> {
	/** class initialized */
	static {
		System.out.println(
				CollisionDamageExcecutor.class.getName()
				+ "#static{}");
	}
	/**
	 * Static and volatile so that every executor, on any thread, sees the Game stored by init.
	 */
	private static volatile Game game;
	private static volatile Stage stage;
	/**
	 * Stride through the bullet lists. With ids 0 to numThreadWhole-1, each bullet falls to
	 * exactly one executor.
	 */
	private final int numThreadWhole;
	private final int id;
	private final double timeStepSecond;
	/**
	 * Per-instance scratch vectors passed into every collision test, so executors do not share
	 * temporaries.
	 */
	private final WorkSpace tmp = new WorkSpace();
	private final Random random = new Random();
	/**
	 * Parallel lists. Ball entries pair up at indices c and c+1, and their times sit at the same
	 * indices in the time list.
	 */
	private final ArrayList<BallMoving> collisionNoDamageBall = new ArrayList<>();
	private final ArrayList<Double> collisionNoDamageTime = new ArrayList<>();
	private final ArrayList<BallMoving> collisionDamageBall = new ArrayList<>();
	private final ArrayList<Double> collisionDamageTime = new ArrayList<>();
	private int numCollision; 
	/**
	 * Stores the shared Game and its stage; id appears only in the log text.
	 */
	static void init(Game game, int id) {
		final String central = CollisionDamageExcecutor.class.getName()
				+ "#init(Game," + id + ")";
		System.out.println(central + " start");
		CollisionDamageExcecutor.game = game;
		CollisionDamageExcecutor.stage = game.stage;
		System.out.println(central + " end");
	}
	CollisionDamageExcecutor(final int id, final int numThreadWhole, 
			final double timeStepSecond) {
		this.id = id;
		this.numThreadWhole = numThreadWhole;
		this.timeStepSecond = timeStepSecond;
		this.random.setSeed(id);
	}
	@Override 
	public final Integer call() throws Exception {
		// Reseeding and clearing here make each call start from the same state, so nothing from an
		// earlier call carries over.
		random.setSeed(id);
		collisionNoDamageBall.clear();
		collisionNoDamageTime.clear();
		collisionDamageBall.clear();
		collisionDamageTime.clear();
		numCollision = 0; 
		// Example: with numThreadWhole 4 and id 1, this visits bullets 1, 5, 9, ... below the size
		// read once at loop start.
		for(int i = id, n = game.getBulletsFriendSize(); i < n; i += numThreadWhole) {
			BallMoving ball = game.getBulletFriend(i);
			// Only live bullets move and collide, and dying ones just advance their dying phase.
			// Any other bullet is left as it is.
			if(ball.isAlive()) {
				ball.update(timeStepSecond);

				// A positive return from collisionDamage marks a hit, and each obstacle struck
				// adds one to the count.
				for(CylinderCapsule c:game.cylinders) {
					if(ball.collisionDamage(c, tmp.rThis, 
						tmp.pThis, tmp.pThat, tmp) > 0.0f) numCollision++;
				}

				for(CylinderX c:game.cylinderXs) {
					if(ball.collisionDamage(c, tmp) > 0.0f) numCollision++;
				}

				for(CylinderY c:game.cylinderYs) {
					if(ball.collisionDamage(c, tmp) > 0.0f) numCollision++;
				}

				for(CylinderZ c:game.cylinderZs) {
					if(ball.collisionDamage(c, tmp) > 0.0f) numCollision++;
				}							

				for(Sphere spherePeek:game.spheres) {
					if(ball.collisionDamage(spherePeek, ball.getMass(), tmp.rThis, tmp) > 0.0F) {
						numCollision++;
					}
				}

				for(AxisAlignedBoundingBox b:game.aabbs) {
					if(ball.collisionDamage(b, tmp) > 0.0f) numCollision++;
				}

				// Cage objects are optional, and each is tested only when the Game currently holds
				// one.
				if(game.getCageBox() != null) { 
					if(ball.collisionDamage(game.getCageBox(), tmp) > 0.0f) numCollision++;
				}
				if(game.getCageSphere() != null) { 
					if(ball.collisionDamage(game.getCageSphere(), tmp)) numCollision++;
				}
				if(game.getCageGround() != null) { 
					if(ball.collisionDamage(game.getCageGround(), tmp)) numCollision++;
				}
				if(game.getCageCylinderY() != null) { 
					if(ball.collisionNoDamage(game.getCageCylinderY(), tmp)) numCollision++;
				}
				game.getCageCylinderZ();
				// Only land models whose collision flag is set take part.
				for(Model3d land:game.lands) {
					if(land.collision && ball.collisionBulletDamage(land, tmp)) numCollision++;
				}
			} else if(ball.isDying()) {
				ball.updateDying(timeStepSecond);
			}
		}
		// Foe bullets live in stage groups from bulletsIndexFirst up to but excluding
		// groupIndexNext, and null group slots are skipped.
		for(int i = stage.bulletsIndexFirst; i < stage.groupIndexNext; i++) {
			if(stage.getFoeGroup(i) == null) {
				continue;
			}
			/* Foe bullets collision with damage */					
			for(int j = id, n = stage.getFoeGroup(i).getBulletsFoeSize(); j < n; 
					j += numThreadWhole) {
				BallMoving b = stage.getFoeGroup(i).bulletsFoe.get(j);
				if(b.isAlive()) {
					b.update(timeStepSecond);

					for(CylinderCapsule c:game.cylinders) {
						if(b.collisionDamage(c, tmp.rThis, 
							tmp.pThis, tmp.pThat, tmp) > 0.0f) numCollision++;
					}

					// For foe bullets, only capsule hits and cage sphere, ground and Y-cylinder
					// hits are counted. The other checks run, but their results are not counted.
					for(CylinderX c:game.cylinderXs) {
						b.collisionDamage(c, tmp);
					}

					for(CylinderY c:game.cylinderYs) {
						b.collisionDamage(c, tmp);
					}

					for(CylinderZ c:game.cylinderZs) {
						b.collisionDamage(c, tmp);
					}
								
					for(Sphere spherePeek:game.spheres) {
						b.collisionDamage(spherePeek, b.getMass(), tmp.rThis, tmp);
					}

					for(AxisAlignedBoundingBox aabb:game.aabbs) {
						b.collisionDamage(aabb, tmp); 
					}

					if(game.getCageBox() != null) { 
						b.collisionDamage(game.getCageBox(), tmp);
					}

					if(game.getCageSphere() != null && 
							b.collisionDamage(game.getCageSphere(), tmp)) {
						numCollision++;
					}
					if(game.getCageGround() != null && 
							b.collisionDamage(game.getCageGround(), tmp)) {
						numCollision++;
					}
					if(game.getCageCylinderY() != null && 
							b.collisionNoDamage(game.getCageCylinderY(), tmp)) {
						numCollision++;
					}
					game.getCageCylinderZ();
					for(Model3d model3d:game.lands) {
						if(model3d.collision) b.collisionBulletDamage(model3d, tmp);
					}
				} else if(b.isDying()) {
					b.updateDying(timeStepSecond);
				}
			}
		}
		return numCollision;
	}
	final void collisionApply() {
		// Consumes the lists two entries at a time, applying each pair's collision with the pair's
		// two times.
		for(int c = 0; c < collisionDamageBall.size(); c += 2) {
			collisionDamageBall.get(c + 0).collisionDamageApply(collisionDamageBall.get(c + 1), 
					collisionDamageTime.get(c + 0), collisionDamageTime.get(c + 1), 
					tmp.rThis, tmp.rThat, tmp);
		}
		for(int c = 0; c < collisionNoDamageBall.size(); c += 2) {
			collisionNoDamageBall.get(c + 0).collisionReflectApply(//
					collisionNoDamageBall.get(c + 1), //
					collisionNoDamageTime.get(c + 0), //
					collisionNoDamageTime.get(c + 1), //
					tmp.rThis, tmp.rThat, tmp);
		}
	}
	@Override
	public String toString() {
		// For example, id 2 gives CollisionDamageExcecutor[2].
		return getClass().getName() + "[" + id + "]";
	}} /* class{CollisionDamageExcecutor} */
