/*
 * A long-lived worker thread that, each time it is woken, moves its stripe of friendly and foe
 * bullets and tests them against the Game's static obstacles, mostly with non-damaging and
 * reflecting checks, counting the hits. Each pass sets done when it finishes. A coordinator clears
 * done with reset, wakes the thread through notify on this object, then polls isDone and reads
 * numCollision. Clearing the static alive flag ends each detector's loop once that detector next
 * wakes and finishes a pass.
 */
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Random;

final class CollisionDetector extends java.lang.Thread {
	/**
	 * Shared by all detectors and read only at the top of each loop turn, before waiting.
	 */
	static volatile boolean alive = true;
	private final Game game;
	private final Stage stage;
	private final int numThreadWhole;
	private int id = 0;
	/**
	 * Volatile so that the polling thread sees the flag that run sets after a pass.
	 */
	private volatile boolean done = false;
	private final WorkSpace tmp = new WorkSpace();
	private final Random random = new Random();
	private final ArrayList<BallMoving> collisionNoDamageBall = new ArrayList<>();
	private final ArrayList<Double> collisionNoDamageTime = new ArrayList<>();
	private final ArrayList<BallMoving> collisionDamageBall = new ArrayList<>();
	private final ArrayList<Double> collisionDamageTime = new ArrayList<>();
	/**
	 * Written only by this thread during a pass; volatile so that readers see the final total once
	 * done is true.
	 */
	volatile int numCollision = 0; 
	
	/**
	 * @param id is zero base 
	 */
	CollisionDetector(final Game game, final int id, final int numThreadWhole) {
		this.game = game;
		this.stage = game.stage;
		this.id = id;
		this.numThreadWhole = numThreadWhole;
		this.random.setSeed(id);
		System.out.println(getClass().getName() + "(" + 
				"game" + "," + id + "/" + numThreadWhole + ")" + 
				" getId():" + super.getId());
	}
	/**
	 * Must be called before waking the thread, otherwise isDone would still report the previous
	 * pass.
	 */
	final void reset() {
		done = false;
	}
	final boolean isDone() {
		return done;
	}
	/**
	 * Synchronized because wait() needs this object's monitor. The lock is released while waiting
	 * and held through each pass, so a notifying thread blocks until the pass ends and wait is
	 * reached again.
	 */
	@Override public final synchronized void run() {
		final String central = getClass().getName() + "#run()";
		System.out.println("\t" + central + " start");
		random.setSeed(id);
		while(alive) {
			try {
				// Blocks until another thread calls notify on this detector. An interrupt is only
				// printed, and the pass below still runs.
				wait();
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			
			// Emptied at the start of each pass, so collisionApply sees only entries from the
			// latest pass.
			collisionNoDamageBall.clear();
			collisionNoDamageTime.clear();
			collisionDamageBall.clear();
			collisionDamageTime.clear();
			
			numCollision = 0; 
			// Example: with numThreadWhole 3 and id 0, this visits friendly bullets 0, 3, 6, ...
			// Here update and the dying countdown take no time step argument.
			for(int i = id, n = game.bulletsFriend.size(); i < n; i += numThreadWhole) {
				if(game.bulletsFriend.get(i).isAlive()) {
					game.bulletsFriend.get(i).update();
					for(CylinderCapsule cylinder:game.cylinders) { 
						/* Multi Cylnder Collisions and no damage */
						if(game.bulletsFriend.get(i).collisionNoDamage(cylinder, tmp.rThis, tmp)) {
							numCollision++;
						}
					}
					for(CylinderX cylinder:game.cylinderXs) { 
						if(game.bulletsFriend.get(i).collisionNoDamage(cylinder, tmp)) {
							numCollision++;
						}
					}
					// Only CylinderY obstacles use the damaging check, and a hit is counted when
					// its result is positive.
					for(CylinderY cylinder:game.cylinderYs) { 
						if(game.bulletsFriend.get(i).collisionDamage(cylinder, tmp) > 0.0) {
							numCollision++;
						}
					}
					for(CylinderZ cylinder:game.cylinderZs) { 
						if(game.bulletsFriend.get(i).collisionNoDamage(cylinder, tmp)) {
							numCollision++;
						} 
					}							
					// Spheres use collisionReflect rather than a no-damage test.
					for(Sphere spherePeek:game.spheres) {
						if(game.bulletsFriend.get(i).collisionReflect(spherePeek, tmp.rThis, tmp)) {
							numCollision++;
						}
					}
					for(AxisAlignedBoundingBox b:game.aabbs) {
						if(game.bulletsFriend.get(i).collisionNoDamage(b, tmp)) {
							numCollision++;
						} 
					}
					if(game.getCageBox() != null) { 
						if(game.bulletsFriend.get(i).collisionNoDamage(game.getCageBox(), tmp)) {
							numCollision++;
						}
					}
					if(game.getCageSphere() != null) {
						if(game.bulletsFriend.get(i).collisionNoDamage(game.getCageSphere(), tmp)) {
							numCollision++;
						}
					}
					if(game.getCageGround() != null) { 
						if(game.bulletsFriend.get(i).collisionNoDamage(game.getCageGround(), tmp)) {
							numCollision++;
						}
					}
					if(game.getCageCylinderY() != null) { 
						if(game.bulletsFriend.get(i).collisionNoDamage(game.getCageCylinderY(), tmp)) {
							numCollision++;
						}
					}
					// Land hits are neither counted nor filtered by the model's collision flag
					// here.
					for(Model3d model3d:game.lands) {
						game.bulletsFriend.get(i).collisionBulletNoDamage(model3d, tmp);
					}
				} else if(game.bulletsFriend.get(i).isDying()) {
					game.bulletsFriend.get(i).timeToLiveSecondDown();
				}
			} /* friend colisions */
			
			// Groups run from bulletsIndexFirst up to but excluding groupIndexNext, and null slots
			// are skipped. For foe bullets, only capsule hits and cage sphere, ground and
			// Y-cylinder hits are counted.
			for(int i = stage.bulletsIndexFirst; i < stage.groupIndexNext; i++) {
				if(stage.getFoeGroup(i) == null) {
					continue;
				}
				/* Foe bullets collision */					
				for(int j = id, n = stage.getFoeGroup(i).getBulletsFoeSize(); j < n; 
						j += numThreadWhole) {
					BallMoving bullet = stage.getFoeGroup(i).bulletsFoe.get(j);
					if(bullet.isAlive()) {
						bullet.update();
						for(CylinderCapsule cylinder:game.cylinders) {
							if(bullet.collisionNoDamage(cylinder, tmp.rThis, tmp)) {
								numCollision++;
							}
						}	
						for(CylinderX cylinder:game.cylinderXs) {
							bullet.collisionNoDamage(cylinder, tmp);
						}	
						for(CylinderY cylinder:game.cylinderYs) {
							bullet.collisionDamage(cylinder, tmp);
						}	
						for(CylinderZ cylinder:game.cylinderZs) {
							bullet.collisionNoDamage(cylinder, tmp);
						}	
									
						for(Sphere spherePeek:game.spheres) {
							bullet.collisionReflect(spherePeek, tmp.rThis, tmp);
						}
						for(AxisAlignedBoundingBox aabb:game.aabbs) {
							bullet.collisionNoDamage(aabb, tmp); 
						}

						if(game.getCageBox() != null) { 
							bullet.collisionNoDamage(game.getCageBox(), tmp);
						}
						if(game.getCageSphere() != null && 
								bullet.collisionNoDamage(game.getCageSphere(), tmp)) {
							numCollision++;
						}
						if(game.getCageGround() != null && 
								bullet.collisionNoDamage(game.getCageGround(), tmp)) {
							numCollision++;
						}
						if(game.getCageCylinderY() != null && 
								bullet.collisionNoDamage(game.getCageCylinderY(), tmp)) {
							numCollision++;
						}
						for(Model3d model3d:game.lands) {
							bullet.collisionBulletNoDamage(model3d, tmp);
						}
					} else if(bullet.isDying()) {
						bullet.timeToLiveSecondDown();
					}
				}
			}
			// Set after both stripes finish; the next loop turn waits again.
			done = true;
		}
		// Logged once, after alive is false and the last pass has finished.
		System.out.println("\t" + central + " " + this + " end " + new Timestamp(System.currentTimeMillis()));
	}
	final void collisionApply() {
		// Applies stored pairs: entries c and c+1 of each ball list, with the times at the same
		// indices.
		for(int c = 0; c < collisionDamageBall.size(); c += 2) {
			collisionDamageBall.get(c + 0).collisionDamageApply(//
					collisionDamageBall.get(c + 1), //
					collisionDamageTime.get(c + 0), //
					collisionDamageTime.get(c + 1), //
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
		return getClass().getName() + "[" + id + "]";
	} }
