/*
 * A Callable that moves a stripe of friendly and foe bullets by a fixed time step and bounces them
 * off the Game's static obstacles, using non-damaging and reflecting checks. init stores the
 * shared Game and Stage in static fields and must run before any call. An executor with a given id
 * handles bullet indices id, id+numThreadWhole and so on, so ids 0 to numThreadWhole-1 cover each
 * list once. collisionApply afterwards works through the paired ball lists.
 */
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

final class CollisionReflectExcecutor implements Callable<Integer> {
	/**
	 * Static so that all executors share the Game from init; volatile so that worker threads see
	 * it once it is set.
	 */
	private static volatile Game game;
	private static volatile Stage stage;
	private final int numThreadWhole;
	private final int id;
	private final double timeStepSecond;
	/**
	 * Private scratch space used by every test, kept per executor so that parallel calls do not
	 * share temporaries.
	 */
	private final WorkSpace tmp = new WorkSpace();
	private final Random random = new Random();
	private final ArrayList<BallMoving> collisionNoDamageBall = new ArrayList<>();
	private final ArrayList<Double> collisionNoDamageTime = new ArrayList<>();
	private final ArrayList<BallMoving> collisionDamageBall = new ArrayList<>();
	private final ArrayList<Double> collisionDamageTime = new ArrayList<>();
	private int numCollision; 
	static void init(Game game, int id) {
		// id is used only in the log text.
		String method = CollisionReflectExcecutor.class.getName() + "#init(Game," + id + ")";
		System.out.println(method + " start");
		CollisionReflectExcecutor.game = game;
		CollisionReflectExcecutor.stage = game.stage;
		System.out.println(method + " end");}
	CollisionReflectExcecutor(final int id, final int numThreadWhole, final double timeStepSecond) {
		this.id = id;
		this.numThreadWhole = numThreadWhole;
		this.timeStepSecond = timeStepSecond;
		random.setSeed(id);
	}
	@Override public final Integer call() throws Exception {
		// Restarting the seed and emptying the lists give every call the same starting state.
		random.setSeed(id);
		collisionNoDamageBall.clear();
		collisionNoDamageTime.clear();
		collisionDamageBall.clear();
		collisionDamageTime.clear();
		numCollision = 0; 
					/* friend collisions */
					for(int i = id, n = game.getBulletsFriendSize(); i < n; i += numThreadWhole) {
						BallMoving bullet = game.getBulletFriend(i);
						// Dying bullets only advance their dying phase, and bullets that are
						// neither alive nor dying are skipped.
						if(bullet.isAlive()) {
							bullet.update(timeStepSecond);
							for(CylinderCapsule cylinder:game.cylinders) { /* Multi Cylnder Collisions and no damage */
								if(bullet.collisionNoDamage(cylinder, tmp.rThis, tmp)) numCollision++;}
							for(CylinderX cylinder:game.cylinderXs) { /* Multi Cylnder Collisions and no damage */
								if(bullet.collisionNoDamage(cylinder, tmp)) numCollision++;}
							for(CylinderY cylinder:game.cylinderYs) { 
								if(bullet.collisionNoDamage(cylinder, tmp)) numCollision++;}
							for(CylinderZ cylinder:game.cylinderZs) { 
								if(bullet.collisionNoDamage(cylinder, tmp)) numCollision++;}							
							for(Sphere spherePeek:game.spheres) {
								if(bullet.collisionReflect(spherePeek, tmp.rThis, tmp))
								numCollision++;}
							for(AxisAlignedBoundingBox aabb:game.aabbs) {
								if(bullet.collisionNoDamage(aabb, tmp)) numCollision++;}
							if(game.getCageBox() != null && bullet.collisionNoDamage(game.getCageBox(), tmp)) {
								numCollision++;}
							// A cage sphere hit here is not added to the count.
							if(game.getCageSphere() != null) bullet.collisionNoDamage(game.getCageSphere(), tmp);
							if(game.getCageGround() != null && bullet.collisionNoDamage(game.getCageGround(), tmp)) numCollision++;
							if(game.getCageCylinderY() != null && bullet.collisionNoDamage(game.getCageCylinderY(), tmp)) numCollision++;
							game.getCageCylinderZ();
							for(Model3d model3d:game.lands) {
								// Land models take part only when their collision flag is set.
								if(model3d.collision && bullet.collisionBulletNoDamage(model3d, tmp)) numCollision++;}
						} else if(bullet.isDying()) {
							bullet.updateDying(timeStepSecond);
						}
					}
					
					// Foe groups span bulletsIndexFirst up to but not including groupIndexNext,
					// and null entries are skipped.
					for(int i = stage.bulletsIndexFirst; i < stage.groupIndexNext; i++) {
						Group group = stage.getFoeGroup(i);
						if(group != null) {
							
							/* Foe bullets collision without damage */					
							for(int j = id, n = group.getBulletsFoeSize();
									j < n; j += numThreadWhole) {
								BallMoving bullet = group.bulletsFoe.get(j);
								if(bullet.isAlive()) {
									bullet.update(timeStepSecond);
									// Bounded by game.sizeCylinders rather than the list size, so
									// that field must not exceed the length of game.cylinders. The
									// same holds for sizeAABBs below.
									for(int c = 0; c < game.sizeCylinders; c++) {
										if(bullet.collisionNoDamage(game.cylinders.get(c), tmp.rThis, tmp)) numCollision++;}	
									// For foe bullets, only capsule hits and cage sphere, ground
									// and Y-cylinder hits are counted.
									for(CylinderX cylinderPeek:game.cylinderXs) {
										bullet.collisionNoDamage(cylinderPeek, tmp);} 
									for(CylinderY cylinderPeek:game.cylinderYs) {
										bullet.collisionNoDamage(cylinderPeek, tmp);}
									for(CylinderZ cylinderPeek:game.cylinderZs) {
										bullet.collisionNoDamage(cylinderPeek, tmp);}	
									for(Sphere spherePeek:game.spheres) 
									{   bullet.collisionReflect(spherePeek, tmp.rThis, tmp);}
									for(int b = 0; b  < game.sizeAABBs; b++) {
										bullet.collisionNoDamage(game.aabbs.get(b), tmp);}
									if(game.getCageBox() != null) { 
										bullet.collisionNoDamage(game.getCageBox(), tmp);}
									if(game.getCageSphere() != null && 
											bullet.collisionNoDamage(game.getCageSphere(), tmp)) {
										numCollision++;}
									if(game.getCageGround() != null && 
											bullet.collisionNoDamage(game.getCageGround(), tmp)) {
										numCollision++;}									
									if(game.getCageCylinderY() != null && 
											bullet.collisionNoDamage(game.getCageCylinderY(), tmp)) {
										numCollision++;}									
									game.getCageCylinderZ();
									for(Model3d model3d:game.lands) if(model3d.collision) {
										bullet.collisionBulletNoDamage(model3d, tmp);
									}
								} else if(bullet.isDying()) {
									bullet.updateDying(timeStepSecond);
								}
							}
						}
					}
		// Returns 0 whatever the tally; numCollision keeps the count in the instance.
		return 0;
	}
	final void collisionApply() {
		// Takes entries two at a time. The c + 1 bound stops before a trailing entry that has no
		// partner; for example, size 5 handles pairs 0-1 and 2-3.
		for(int c = 0; c + 1 < collisionDamageBall.size(); c += 2) {
			collisionDamageBall.get(c + 0).collisionDamageApply(//
					collisionDamageBall.get(c + 1), //
					collisionDamageTime.get(c + 0), //
					collisionDamageTime.get(c + 1), //
					tmp.rThis, tmp.rThat, tmp);
		}
		for(int c = 0; c + 1 < collisionNoDamageBall.size(); c += 2) {
			collisionNoDamageBall.get(c + 0).collisionReflectApply(//
					collisionNoDamageBall.get(c + 1), //
					collisionNoDamageTime.get(c + 0), //
					collisionNoDamageTime.get(c + 1), //
					tmp.rThis, tmp.rThat, tmp);
		}}
	@Override public String toString() {
		return getClass().getName() + "[" + id + "]";}}
