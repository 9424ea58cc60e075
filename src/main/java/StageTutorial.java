/*
 * Runs a scripted tutorial as a phase machine. reset() places the own ball and loads the XML. When
 * no lands were loaded, it also builds a ground cage and a 4×4 grid of boxes, then shows the
 * opening messages and sets phase 1. Each polling() call adds the time step to time. Phases 1 to 8
 * wait for a delay or a condition, swap the messages, reset time and advance. Phase 9 returns true
 * once the target is dead, and phase 10 keeps returning true.
 */
import java.util.Random;

import org.w3c.dom.Element;

/**
 * tutorial stage
 * @see Stage
 */
final class StageTutorial extends Stage {
	
	private static final double buildingRadiusWidth = 16.0 * 2.0;
	private static final double buildingInterval    = 64.0 * 2.0;
	private static final double buildingRadiusHeightMin = 64.0 * 2.0;
	private static final double buildingRadiusHeightMax =128.0 * 2.0;
	private static final double cageRadius = 256.0 * 2.0;
	
	/**
	 * A private generator, reseeded to 0 in reset(), so box heights repeat on every reset without
	 * disturbing game.random.
	 */
	private final Random random = new Random(0L);
	private double time = 0.0;
	/**
	 * Recreated on each reset and added as a foe only in phase 8; phase 9 waits for its death.
	 */
	private CameraSeeker target = null;
	/**
	 * A scratch vector reused for the direction from the own ball to the current target.
	 */
	private final Vector3dbl vector = new Vector3dbl();
	
	/**
	 * tutorial stage
	 */
	StageTutorial(final Element rootCommon, final Element root) {
		super(rootCommon, root);
	}
	
	@Override
	final void load() {
		final String At = this.getClass().getName() + "#load()";
		System.out.println(At + " start");
		game.loadModels();
		System.out.println(At + " end");
	}
	
	private final void initCage() {
		game.setCageGround(new CageGround(cageRadius));
		game.getCageGround().setColorDefault(0.25F, 0.25F, 0.25F);
		game.getCageGround().setE(0.75);
	}
	
	@Override
	final void reset() {
		final String At = this.getClass().getName() + "#reset()";
		System.out.println(At + " start");
		clear();
		random.setSeed(0);
		game.getOwn().init(0.0, 8.0, 0.0);
		game.friendsBall.add(0, game.getOwn());
		super.loadXML(this.getRootElementCommon(), this.getRootElement());
		super.loadPropertiesOwn();
		// The default scenery is built only when the XML supplied no lands.
		if ( game.lands.size() < 1 ) {
			initCage();
			// i and j take -3, -1, 1 and 3, so box centres fall at ±64 and ±192 on x and z: 16
			// boxes, each with width radius 32.
			for ( int i=-3; i<=3; i+=2 ) {
				for ( int j=-3; j<=3; j+=2 ) {
					// nextInt(256) plus 128 gives 128 to 383. The same value is passed as both the
					// y coordinate and the height radius; a draw of 100 gives 228 for both.
					final double radiusHeight = buildingRadiusHeightMin + random.nextInt((int)buildingRadiusHeightMax);
					game.aabbs.add(
						new AxisAlignedBoundingBox(
							i*buildingInterval/2.0,
							radiusHeight,
							j*buildingInterval/2.0,
							buildingRadiusWidth,
							radiusHeight,
							buildingRadiusWidth
						)
					);
				}
			}
		}
		target = new CameraSeeker();
		game.clearMessage();
		game.setMessage(0, "tutorial start");
		game.setMessage(1, "Enter/Esc : pause");
		time = 0.0;
		// Starts at 1 because polling() has no case 0.
		this.phase = 1;
		System.out.println(At + " end");
	}
	
	@Override
	final boolean polling() {
		final String At = this.getClass().getName() + "#polling()";
		time += game.getTimeStepSecond();
		switch (this.phase) {
		case 1:
			if ( time > 4.0 ) {
				game.clearMessage();
				game.setMessage(0, "mouse : turn left,right,up,down");
				game.setMessage(1, "q,e   : roll left,right");
				time = 0.0;
				this.phase++;
			}
			return false;
		case 2:
			if ( time > 8.0 ) {
				game.clearMessage();
				game.setMessage(0, "look to target");
				game.setMessage(1, "( mark indicates target direction )");
				game.areas.add(new CameraSeeker());
				// Candidates are (-128,16,0), (0,16,128) and (128,16,0), since (1 − i²)·128 gives
				// 0, 128, 0. A candidate colliding with the own ball is skipped. The loop stops at
				// the first candidate more than 0.5 away from the own ball's calcVector; otherwise
				// the last candidate stays.
				for ( int i=-1; i<=1; i++ ) {
					game.areas.get(0).setPosition(i*128.0,16.0,(1-i*i)*128.0);
					if ( game.areas.get(0).collisionDetect(game.areas.get(0).getP1(), game.getOwn().getP1(), game.getOwn().getRadius()) ) {
					} else {
						vector.sub(game.areas.get(0).getPosition(), game.getOwnPosition());
						if (game.getOwn().calcVector().angle(vector) > 0.5) break;
					}
				}
				this.phase++;
				return false;
			}
			return false;
		case 3:
			vector.sub(game.areas.get(0).getPosition(), game.getOwnPosition());
			// Phase 3 holds until the own direction is within 0.5 of the vector to the target.
			if (game.getOwn().getDirection().angle(vector) > 0.5) return false;
			System.out.println(At + " phase:" + this.phase);
			System.out.println(At + " own    position:" + game.getOwnPosition());
			System.out.println(At + " target position:" + game.areas.get(0).getPosition());
			game.clearMessage();
			game.setMessage(0, "ok");
			time = 0.0;
			this.phase++;
			return false;
		case 4:
			if ( time > 4.0 ) {
				// Removing from the end keeps the remaining indices valid; each area is cleared
				// before removal.
				for ( int i=game.areas.size()-1; i>=0; i-- ) {
					game.areas.get(i).clear();
					game.areas.remove(i);
				}
				game.areas.clear();
				game.clearMessage();
				game.setMessage(0, "w,a,s,d,x,c : ");
				game.setMessage(1, "move forward,left,back,right,up,down");
				time = 0.0;
				this.phase++;
			}
			return false;
		case 5:
			if ( time > 8.0 ) {
				game.areas.add(new CameraSeeker());
				for ( int i=-1; i<=1; i++ ) {
					// Same candidate pattern at height 256, but with no angle test: the first
					// position not colliding with the own ball is taken.
					game.areas.get(0).setPosition(i*128.0,256.0,(1-i*i)*128.0);
					if ( game.areas.get(0).collisionDetect(game.areas.get(0).getP1(), game.getOwn().getP1(), game.getOwn().getRadius()) ) {
					} else {
						break;
					}
				}
				game.resetMessage(0, "go to target position");
				this.phase++;
				return false;
			}
			return false;
		case 6:
			// Phase 6 advances only once game.areas holds no entries.
			if ( game.areas.size() < 1 ) {
				game.clearMessage();
				game.setMessage(0, "ok");
				time = 0.0;
				this.phase++;
			}
			return false;
		case 7:
			if ( time > 4.0 ) {
				game.resetMessage(0, "left click : fire gun");
				time = 0.0;
				this.phase++;
			}
			return false;
		case 8:
			if ( time > 8.0 ) {
				// The labelled loop tries 3 × 2 × 3 = 18 points with y of 128 or 256. break search
				// leaves all three loops at the first point that is clear of the own ball and off
				// its aim by more than 0.5. If none qualifies, the target stays at (128,256,128).
				search:
				for ( int x=-1; x<=1; x++ ) {
					for ( int y=1; y<3; y++ ) {
						for ( int z=-1; z<=1; z++ ) {
							target.setPosition((x*128.0), (y*128.0), (z*128.0));
							if ( target.collisionDetect(target.getP1(), game.getOwn().getP1(), game.getOwn().getRadius()) ) {
							} else {
								vector.sub(target.getPosition(), game.getOwnPosition());
								if (game.getOwn().calcVector().angle(vector) > 0.5) break search;
							}
						}
					}
				}
				System.out.println(
					At + " phase      : " + this.phase + " " +
					"target     : " + target.getPosition() + " " +
					"durability : " + target.getDurability() + " " +
					"alive      : " + target.isAlive()
				);
				this.addFoe(target);
				game.clearMessage();
				game.setMessage(0, "destroy target");
				game.setMessage(1, "( mark indicates target direction )");
				this.phase++;
				return false;
			}
			return false;
		case 9:
			if ( target.isDead() ) {
				game.clearMessage();
				game.setMessage(0, "ok");
				game.setMessage(1, "Enter/Esc to quit");
				this.phase++;
				return true;
			}
			return false;
		case 10:
			return true;
		default:
			System.err.println(At + " phase:" + this.phase);
			return false;
		}
	}
	
	@Override
	final void clear() {
		super.end();
	}
}
