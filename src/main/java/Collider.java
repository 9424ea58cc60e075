/*
 * Holds the physical values shared by every collidable object: mass, restitution e, spring
 * constant k, friction, durability, faction and a time-to-live countdown. The static game, glu and
 * glutil are null until init runs, so timing and drawing code need init first. Most numeric fields
 * are volatile, so a write from one thread is seen by other threads; the elapsed counter is not
 * volatile.
 */
import com.jogamp.opengl.glu.GLU;

class Collider {
	
	static Game game = null;
	static GLU glu = null;
	static GLUtility glutil = null;
	
	volatile double mass = 1.0;
	volatile double e = 1.0;
	volatile double k = 0.5;
	/**
	 * 0.5^6 = 0.015625.
	 */
	volatile double friction = Math.pow(0.5, 6.0);
	volatile double durability = 1.0;
	
	boolean targetToDestroy = false;
	Faction faction = Faction.NONE;
	
	/**
	 * MAX_VALUE acts as no expiry until setTimeToLiveSecond is called.
	 */
	private volatile double timeToLiveSecond = Double.MAX_VALUE;
	private double timeElapsedSecond = 0.0;
	
	boolean invisible = false;
	
	static void init(Game newGame) {
		game = newGame;
		glu = game.glu;
		glutil = game.glutil;
	}

	public final void setMass(double m) {
		this.mass = m;
	}

	final double getMass() {
		return mass;
	}

	/**
	 * setE and setCoefficientOfRestitution write the same field.
	 */
	public final void setE(double e) {
		this.e = e;
	}

	final void setCoefficientOfRestitution(double e) {
		this.e = e;
	}

	final double getE() {
		return e;
	}

	final double getCoefficientOfRestitution() {
		return e;
	}
	
	public final void setK(double k) {
		this.k = k;
	}
	
	final double getK() {
		return k;
	}
	
	final void setDurability(double durability) {
		this.durability = durability;
	}
	
	public final double getDurability() {
		return durability;
	}
	
	void damage(double energy) {
		// There is no lower bound, so durability can go below zero.
		this.durability -= energy;
	}
	
	final void setTargetToDestroy(boolean flag) {
		this.targetToDestroy = flag;
	}
	
	final void setFaction(Faction faction) {
		this.faction = faction;
	}
	
	final void setTimeToLiveSecond(double ttl) {
		this.timeToLiveSecond = ttl;
		// Setting a new lifetime restarts the elapsed count.
		timeElapsedSecond = 0.0;
	}
	
	final double getTimeToLiveSecond() {
		return timeToLiveSecond;
	}
	
	final Faction getFaction() {
		return faction;
	}
	
	final void timeToLiveSecondDown() {
		// Both counters move by the same step, so ttl plus elapsed stays fixed: ttl 2.0 with step
		// 0.5 reaches 0 after four calls, with 2.0 elapsed.
		timeToLiveSecond -= game.getTimeStepSecond();
		timeElapsedSecond += game.getTimeStepSecond();
	}
	
	final void timeToLiveSecondDown(double ttl) {
		timeToLiveSecond -= ttl;
		timeElapsedSecond += ttl;
	}

	final double getTimeElapsedSecond() {
		return timeElapsedSecond;
	}
	
	final double getFriction() {
		return friction;
	}
	
	public final void setFriction(double friction) {
		this.friction = friction;
	}

}
