/*
 * Models a moving ball as a sphere swept along a segment from P0, where it was one step ago, to
 * P1, where it is now, and resolves its contacts with other balls, capsules, spheres, cages,
 * axis-aligned cylinders and boxes, and triangle-mesh models. update moves P0 to P1, advances P1
 * along the Movement's velocity, and then refreshes head and the trail. Most collision tests find
 * the fraction of the step at which contact begins and write a velocity change into a vector the
 * caller supplies, usually a WorkSpace field. Most paths then add that change to the Movement's
 * velocity. Damage variants measure kinetic energy before the change and pass the difference to
 * damage. WorkSpace fields are scratch space shared by nested calls, so each value lasts only
 * until the next call overwrites it.
 */
import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;

class BallMoving extends SphereSweptLine {

	private static final int MIN = 0;
	private static final int MAX = 1;

	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	static final int XYZ = 3;

	/**
	 * Direction the models face before rotation, the negative z axis; drawByModelTrailless turns
	 * it onto the motion vector.
	 */
	private static final Vector3dbl forward = new Vector3dbl(0.0, 0.0, -1.0);

	/**
	 * Holds velocity, acceleration and the alive, dying and dead state that every physics method
	 * reads. It is volatile so that a Movement swapped in by setMovement is seen by other threads
	 * that read this field.
	 */
	private volatile Movement movement;

	/**
	 * Stays null unless initTrail gets a positive length; every trail method checks for null
	 * first, so a ball without a trail simply draws and updates without one.
	 */
	private Trail    trail = null;
	/**
	 * initTrail sets this to the ball radius; the draw methods turn it into an on-screen pixel
	 * width at P1's depth.
	 */
	private double   trailRadius = 1.0;
	/**
	 * Both explosion objects are positioned, timed and sized together by the setExplode methods.
	 */
	private final ExplosionSphere explosionSphere = new ExplosionSphere();
	private final ExplosionModel  explosionModel  = new ExplosionModel();

	/**
	 * The origin, used to spot a zero motion vector in update and updateToPoint, and as the centre
	 * for P0's distance test in the spherical cage.
	 */
	private static final Point3dbl zero = new Point3dbl(0.0, 0.0, 0.0);
	/**
	 * Leading surface point, one radius ahead of P1 along the motion, or P0 when the ball did not
	 * move; the mesh bullet test sweeps from P0 to here.
	 */
	private final Point3dbl head = new Point3dbl();

	/**
	 * Models drawn by the no-argument drawByModel methods; when this is null or empty,
	 * drawByModelTrailless() draws nothing and returns false.
	 */
	private ArrayList<Model3d> models;

	/**
	 * The range defaults to its widest, 0 up to Integer.MAX_VALUE; this class only stores the two
	 * ends for callers.
	 */
	private int phaseStart = 0;
	private int phaseEnd = Integer.MAX_VALUE;

	/**
	 * Zero-radius capsule that is reused for box edges and corners; its endpoints are overwritten
	 * on every box collision call.
	 */
	private final CylinderCapsule edge = new CylinderCapsule(0.0);
	/**
	 * Triangles already tested in one collisionNoDamage(Model3d) call. It is cleared at the start
	 * of each call because a triangle that spans several grid cells is listed in each of them.
	 */
	private final ArrayList<Triangle> judged = new ArrayList<>(0);
	/**
	 * Scratch rotation axis for drawByModelTrailless, kept as a field so drawing allocates nothing
	 * per frame.
	 */
	private final Vector3dbl axis = new Vector3dbl();

	/**
	 * The single-position forms give P0 and P1 the same point, so the first motion vector is zero
	 * and head starts at that point.
	 */
	BallMoving()                                      { this(0.0, 0.0, 0.0, 1.0); }
	BallMoving(double radius)                         { this(0.0, 0.0, 0.0, radius); }

	BallMoving(Point3dbl position, double radius)     { this(position, position, radius); }
	BallMoving(double x0, double y0, double z0, double radius)
			{ this(x0, y0, z0, x0, y0, z0, radius); }
	BallMoving(double x0, double y0, double z0, double x1, double y1, double z1, double radius)
			{ this(x0, y0, z0, x1, y1, z1, radius, new Movement()); }
	/**
	 * Both constructor chains end here or in the Point3dbl form below; each stores the movement
	 * and then calls init, so the movement is set before reset is called.
	 */
	BallMoving(double x0, double y0, double z0, double x1, double y1, double z1, double radius, Movement movement)
			{ super(x0, y0, z0, x1, y1, z1, radius); this.movement = movement; init(); }

	BallMoving(Point3dbl start, Point3dbl end, double radius) { this(start, end, radius, new Movement()); }
	BallMoving(Point3dbl start, Point3dbl end, double radius, Movement movement)
			{ super(start, end, radius); this.movement = movement; init(); }

	/**
	 * Resets the movement and puts head on P0, because a freshly built segment has no motion to
	 * lead it.
	 */
	private final void init() {
		movement.reset();

		head.set(getP0());
	}

	/**
	 * A length of zero or less leaves trail null; otherwise the trail starts at P0 and its width
	 * radius matches the ball radius until setTrailRadius changes it.
	 */
	final void initTrail(int trailLengthFrame) {
		if (trailLengthFrame > 0) {
			trail = new Trail(getP0(), trailLengthFrame);
			setTrailRadius(getRadius());
		}
	}

	/**
	 * Each overload hands the position to the trail's setPointAll; it does nothing when no trail
	 * exists.
	 */
	final void resetTrailPosition(Point3dbl position) {
		if (trail != null)
			trail.setPointAll(position);
	}
	final void resetTrailPosition(double[] position) {
		if (trail != null)
			trail.setPointAll(position);
	}
	final void resetTrailPosition(double x, double y, double z) {
		if (trail != null)
			trail.setPointAll(x, y, z);
	}

	/**
	 * Teleports the ball: head goes to P0 after setPoint, and the trail is moved to the new spot
	 * so no streak is drawn from the old position.
	 */
	void setPosition(Point3dbl position) {
		super.setPoint(position);
		this.head.set(this.getP0());

		resetTrailPosition(position);
	}
	void setPosition(double[] position) {
		super.setPoint(position);
		this.head.set(this.getP0());
		resetTrailPosition(position);
	}
	void setPosition(double x, double y, double z) {
		super.setPoint(x, y, z);
		this.head.set(this.getP0());
		resetTrailPosition(x, y, z);
	}

	/**
	 * Uses tmp.rThis and tmp.rThat as the two velocity changes. Returns -1 when no contact is
	 * found; otherwise returns the energy change that both balls were charged.
	 */
	final double collisionDamage(BallMoving that, WorkSpace tmp) { return collisionDamage(that, tmp.rThis, tmp.rThat, tmp); }

	/**
	 * Adds a roll to the other ball as well: the roll angle is divided by that ball's radius times
	 * its mass before addSpin, and it is applied only when damage is positive. For example, an
	 * angle of 6 with radius 2 and mass 3 becomes a spin angle of 1.
	 */
	double collisionDamage(BallMovingOriented that, WorkSpace tmp) {
		double damage = collisionDamage(that, tmp.rThis, tmp.rThat, tmp.axisAngle, tmp);
		if (damage > 0.0) {
			tmp.axisAngle.angle /= that.getRadius() * that.getMass();
			that.addSpin(tmp.axisAngle);
		}
		return damage;
	}

	/**
	 * Combined kinetic energy is taken before collisionReflect changes both velocities, so damage
	 * can compare the totals before and after.
	 */
	final double collisionDamage(BallMoving that, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		double energy  =  getEnergy() +  that.getEnergy();
		boolean   result = collisionReflect(that, getMass(), that.getMass(), rThis, rThat, tmp);
		if (result)    return damage(that, energy);
		else           return -1.0;
	}

	private final double collisionDamage(BallMoving that, Vector3dbl rThis, Vector3dbl rThat, AxisAngle4dbl roll, WorkSpace tmp) {
		double energy  =  getEnergy() +  that.getEnergy();
		boolean   result = collisionReflect(that, getMass(), that.getMass(), rThis, rThat, roll, tmp);
		if (result)    return damage(that, energy);
		else           return -1.0;
	}

	/**
	 * Skips detection: t1 and t2 are the start and end of a contact interval the caller already
	 * knows, so the response and the damage are always applied.
	 */
	final void collisionDamageApply(BallMoving that, double t1, double t2, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		double energy  =  getEnergy() +  that.getEnergy();
		collisionReflectApply(that, t1, t2, rThis, rThat, tmp);
		damage(that, energy);
	}

	final boolean collisionReflect(final BallMoving that, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		return collisionReflect(that, this.getMass(), that.getMass(), rThis, rThat, tmp);
	}

	final void collisionReflectApply(final BallMoving that, double t1, double t2, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		collisionReflectApply(that, this.getMass(), that.getMass(), t1, t2, rThis, rThat, tmp);
	}

	/**
	 * When contact is found, rThis and rThat are added to the two balls' velocities and stay in
	 * the vectors for the caller to read; on false, both vectors hold zero.
	 */
	final boolean collisionReflect(final BallMoving that, double mThis, double mThat, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		if (collisionNoDamage(that, mThis, mThat, rThis, rThat, tmp)) {
			addVelocityPerSec(rThis);
			that.addVelocityPerSec(rThat);
			return true;
		}
		else
			return false;
	}

	private final boolean collisionReflect(final BallMoving that, double mThis, double mThat, Vector3dbl rThis, Vector3dbl rThat, AxisAngle4dbl roll, WorkSpace tmp) {
		if (collisionNoDamage(that, mThis, mThat, rThis, rThat, roll, tmp)) {
			addVelocityPerSec(rThis);
			that.addVelocityPerSec(rThat);
			return true;
		}
		else
			return false;
	}

	final void collisionReflectApply(final BallMoving that, double mThis, double mThat, double t1, double t2, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		collisionNoDamageCalc(that, mThis, mThat, t1, t2, rThis, rThat, tmp);
		addVelocityPerSec(rThis);
		that.addVelocityPerSec(rThat);
	}

	/**
	 * Both vectors are zeroed first so that every early false, and every true return that leaves
	 * them untouched, means no velocity change. collisionDecide fills tmp.t with the contact
	 * interval.
	 */
	final boolean collisionNoDamage(final BallMoving that, double mThis, double mThat, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		rThat.set(0.0, 0.0, 0.0);

		if (collisionDecide(that, tmp.t, tmp) == false)    return false;
		collisionNoDamageCalc(that, mThis, mThat, tmp.t[0], tmp.t[1], rThis, rThat, tmp);
		return true;
	}

	private final boolean collisionNoDamage(final BallMoving that, double mThis, double mThat, Vector3dbl rThis, Vector3dbl rThat, AxisAngle4dbl roll, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		rThat.set(0.0, 0.0, 0.0);

		if (collisionDecide(that, tmp.t, tmp) == false)    return false;
		collisionNoDamageCalc(that, mThis, mThat, tmp.t[0], tmp.t[1], rThis, rThat, roll, tmp);
		return true;
	}

	/**
	 * Chooses among three cases. With NaN times, nothing is done. If t0 < 0, the balls already
	 * touched at the start of the step, and they are pushed apart at their end positions only when
	 * contact also lasts to the end (t1 >= 1). Otherwise they bounce at t0. Returns true only for
	 * the bounce.
	 */
	final boolean collisionNoDamageCalc(final BallMoving that, double mThis, double mThat, double t0, double t1, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		if ((Double.isNaN(t0) == true) || (Double.isNaN(t1) == true)) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return false;
		}
		else if (t0 < 0.0) {
			if (1.0 <= t1)   repulsionNoDamage(that, mThis, mThat, getP1(), that.getP1(), getRadius(), that.getRadius(), rThis, rThat, tmp);
			return false;
		}
		else {
			// Both contact points use the same fraction t0, because the interval was solved from
			// the relative motion over one shared step.
			restitutionNoDamage(that, mThis, mThat, t0, t0, getVelocityPerSec(), that.getVelocityPerSec(), rThis, rThat, tmp.pThis, tmp.pThat, tmp);
			return true;
		}
	}

	/**
	 * Same three cases as the method above; the bounce branch also fills roll with the tangential
	 * slip between the balls.
	 */
	private final boolean collisionNoDamageCalc(final BallMoving that, double mThis, double mThat, double t0, double t1, Vector3dbl rThis, Vector3dbl rThat, AxisAngle4dbl roll, WorkSpace tmp) {
		if ((Double.isNaN(t0) == true) || (Double.isNaN(t1) == true)) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return false;
		}
		else if (t0 < 0.0) {
			if (1.0 <= t1)   repulsionNoDamage(that, mThis, mThat, getP1(), that.getP1(), getRadius(), that.getRadius(), rThis, rThat, tmp);
			return false;
		}
		else {
			restitutionNoDamage(that, mThis, mThat, t0, t0, getVelocityPerSec(), that.getVelocityPerSec(), rThis, rThat, tmp.pThis, tmp.pThat, roll, tmp);
			return true;
		}
	}

	/**
	 * Pushes overlapping balls apart. k is the penetration depth divided by the total mass, times
	 * frames per second and both k values. The push is returned in rThis and rThat and is not
	 * applied here.
	 */
	private final boolean repulsionNoDamage(final BallMoving that, double mThis, double mThat, Point3dbl pThis, Point3dbl pThat, double radThis, double radThat, Vector3dbl rThis, Vector3dbl rThat, WorkSpace tmp) {
		tmp.pRltv.sub(pThat, pThis);

		final double pp = tmp.pRltv.length();
		// Coincident centres give no direction to push along, so both changes stay zero.
		if (pp == 0.0) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return true;
		}

		tmp.pRltv.normalize();
		if ((Double.isNaN(tmp.pRltv.x) == true) || (Double.isNaN(tmp.pRltv.y) == true) || (Double.isNaN(tmp.pRltv.z) == true)) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return true;
		}

		// Example: radii 1 and 1 with centres 1.5 apart give a penetration of 0.5. With masses 1
		// and 3, 60 frames per second and both k values 1, k = 0.5/4*60 = 7.5.
		double k = (radThis + radThat - pp) / (mThis + mThat) * game.getFramePerSecond() * this.getK() * that.getK();

		// Scaling by the other ball's mass makes the lighter ball move more, and mThis*rThis +
		// mThat*rThat is zero, so momentum is kept; the example gives -22.5 and +7.5 along the
		// unit direction.
		rThis.scale(-k *mThat, tmp.pRltv);
		rThat.scale( k *mThis, tmp.pRltv);

		if ((Double.isNaN(rThis.x) == true) || (Double.isNaN(rThis.y) == true) || (Double.isNaN(rThis.z) == true) || (Double.isNaN(rThat.x) == true) || (Double.isNaN(rThat.y) == true) || (Double.isNaN(rThat.z) == true)) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return true;
		}
		else
			return true;
	}

	/**
	 * Works in this ball's frame relative to that one and solves |pRltv + t*vRltv| = sum of radii
	 * for t, measured in fractions of the step (0 at P0, 1 at P1). t starts as [2, -1], meaning no
	 * contact. Returns true only when the interval overlaps the step: t[0] <= 1 and t[1] >= 0.
	 */
	private final boolean collisionDecide(final BallMoving that, double[] t, WorkSpace tmp) {
		t[0] = 2.0;
		t[1] = -1.0;
		// Subtracting the other ball's motion lets it be treated as standing still at its P0 while
		// this ball moves by the difference.
		tmp.vRltv.sub(this.getVector(), that.getVector());
		tmp.pRltv.sub(this.getP0(),     that.getP0());

		final double vr2 = tmp.vRltv.lengthSquared();
		final double pr2 = tmp.pRltv.lengthSquared();
		final double rd2 = Math.pow(this.getRadius() + that.getRadius(),  2.0);
		// With no relative motion the distance is fixed for the whole step, so an overlap is
		// reported as [-1, 2], which spans the step; collisionNoDamageCalc then pushes the balls
		// apart instead of bouncing them.
		if (vr2 == 0.0) {    // いわゆるsphere-sphere intersection test
			if (pr2 <= rd2) {
				t[0] = -1.0;
				t[1] =  2.0;
				return true;
			}
			else    return false;
		}
		// pv is half the linear coefficient, so d is a quarter of the discriminant. Example: P0s 3
		// apart on x, this ball moving 4 toward a still ball, radii 1+1: vr2=16, pr2=9, rd2=4,
		// pv=-12, d=144-80=64, so t = (12-8)/16 = 0.25 and (12+8)/16 = 1.25.
		final double pv = tmp.pRltv.dot(tmp.vRltv);
		final double pv2 = pv * pv;
		final double d = pv2 - vr2 * (pr2 - rd2);
		if (d < 0.0)    return false;
		else {
			final double sqrtD = Math.sqrt(d);
			final double t0 = -pv - sqrtD;
			// If the arithmetic produced NaN, the decision falls back to whether the end positions
			// overlap, which is reported as contact over the whole step.
			if (Double.isNaN(t0) == true) {
				if (this.getP1().distanceSquared(that.getP1()) <= rd2) {
					t[0] = -1.0;
					t[1] = 2.0;
					return true;
				}
				else    return false;
			}
			// If the division gives NaN, the sign of the numerator picks an interval after the
			// step or before it, and both report no contact.
			t[0] = t0 / vr2;
			if (Double.isNaN(t[0]) == true) {
				if (t0 > 0.0) {
					t[0] = 2.0;
					t[1] = 3.0;
					return false;
				}
				else {
					t[0] = -1.0;
					return false;
				}
			}
			
			// Contact only begins after this step ends, so the exit time is set just past the
			// entry time and the test reports no contact.
			if (t[0] > 1.0) {
				t[1] = t[0] + 1.0;
				return false;
			}
			// Exit time; if it is NaN, the end-position overlap only chooses which sentinel to
			// store, and the result is still false.
			final double t1 = -pv + sqrtD;
			if (Double.isNaN(t1) == true) {
				if (this.getP1().distanceSquared(that.getP1()) <= rd2) {
					t[1] = 2.0;
					return false;
				}
				else {
					t[1] = -1.0;
					return false;
				}
			}
			t[1] = t1 / vr2;
			if (Double.isNaN(t[1]) == true) {
				if (t1 < 0.0) {
					t[1] = -1.0;
					return false;
				}
				else {
					t[1] = 2.0;
					return false;
				}
			}
			// A negative exit time means the contact ended before this step began.
			if (t[1] < 0.0)   return false;
			else              return true;
		}
	}

	/**
	 * Sweeps this ball against a fixed sphere by solving |q + t*p| = r + R with a = p.p, b = p.q
	 * and c = q.q - (r+R)^2. The times are not clamped; callers reject an interval with time[1] <
	 * 0 or time[0] > 1.
	 */
	private final boolean collisionDecide(Point3dbl center, double radius, double[] time, WorkSpace tmp) {
		tmp.p.set(this.getVector());

		tmp.q.sub(this.getP0(), center);
		double a = tmp.p.dot(tmp.p);
		double b = tmp.p.dot(tmp.q);
		double c = tmp.q.dot(tmp.q) - Math.pow(this.getRadius() + radius, 2.0);
		double d = b*b - a*c;
		if (d < 0.0)    return false;
		else {
			final double sqrtD = Math.sqrt(d);
			time[0] = (-b - sqrtD) / a;
			time[1] = (-b + sqrtD) / a;
			return true;
		}
	}

	/**
	 * Finds when this swept ball's centre comes within the sum of radii of the capsule's infinite
	 * axis line. t is the fraction of this ball's step and s is the matching fraction along the
	 * capsule axis; callers check that both lie in [0, 1].
	 */
	private final boolean collisionDecide(CylinderCapsule that, double[] t, double[] s, WorkSpace tmp) {
		tmp.p0p1.set(getVector());
		tmp.q0q1.set(that.getVector());
		tmp.q0p0.sub(getP0(), that.getP0());

		  final double P0P1_Q0Q1 = tmp.p0p1.dot(tmp.q0q1);
		  final double P0P1_P0P1 = tmp.p0p1.dot(tmp.p0p1);
		  final double Q0Q1_Q0Q1 = tmp.q0q1.dot(tmp.q0q1);
		  final double P0P1_Q0P0 = tmp.p0p1.dot(tmp.q0p0);
		  final double Q0Q1_Q0P0 = tmp.q0q1.dot(tmp.q0p0);
		  final double Q0P0_Q0P0 = tmp.q0p0.dot(tmp.q0p0);
		
		// Each coefficient removes the part along the capsule axis, so the quadratic A t^2 + 2B t
		// + C = 0 measures only the squared distance perpendicular to the axis, minus the squared
		// sum of radii.
		final double A = P0P1_P0P1 - P0P1_Q0Q1*P0P1_Q0Q1 / Q0Q1_Q0Q1;
		final double B = P0P1_Q0P0 - P0P1_Q0Q1*Q0Q1_Q0P0 / Q0Q1_Q0Q1;
		final double C = Q0P0_Q0P0 - Q0Q1_Q0P0*Q0Q1_Q0P0 / Q0Q1_Q0Q1 - Math.pow(this.getRadius() + that.getRadius(), 2.0);

		final double D1 = B*B - A*C;
		if (D1 < 0.0)    return false;
		else {
			final double sqrtD = Math.sqrt(D1);
			t[0] = (-B - sqrtD) / A;
			t[1] = (-B + sqrtD) / A;

			// q0pt becomes t*p0p1 + q0p0, the offset from Q0 to the ball centre at time t;
			// projecting it onto the axis and dividing by the axis length squared gives s.
			tmp.q0pt.set(tmp.p0p1);
			tmp.q0pt.scaleAdd(t[0], tmp.q0p0);
			s[0] = tmp.q0pt.dot(tmp.q0q1) / tmp.q0q1.dot(tmp.q0q1);

			tmp.q0pt.set(tmp.p0p1);
			tmp.q0pt.scaleAdd(t[1], tmp.q0p0);
			s[1] = tmp.q0pt.dot(tmp.q0q1) / tmp.q0q1.dot(tmp.q0q1);

			return true;
		}
	}

	final double collisionDamage(CylinderCapsule that, Vector3dbl Rthis, Point3dbl Pthis, Point3dbl Pthat, WorkSpace tmp) {
		return collisionDamage(that, this.getMass(), Rthis, Pthis, Pthat, tmp);
	}

	/**
	 * Returns -1 when the broad test misses, 0 when the ball started in contact or no hit was
	 * found, and otherwise the energy change. It tries the cylindrical side first, then the
	 * end-cap spheres, and the earlier cap wins if both are hit.
	 */
	final double collisionDamage(CylinderCapsule that, double Mthis, Vector3dbl Rthis, Point3dbl Pthis, Point3dbl Pthat, WorkSpace tmp) {
		if (super.collisionDecide(that, Pthis, Pthat, tmp) == false)
			return -1.0;

		else if (collisionDetectEnd0(that, tmp)) {
			// Started touching the capsule: collisionDecideEnd1 writes into Pthat the nearest axis
			// point to P1, and a push out from it is applied only if P1 is also within reach. No
			// damage is charged.
			Pthat.set(0.0, 0.0, 0.0);
			if (collisionDecideEnd1(that, Pthat, tmp))
				{    repulsionNoDamage(that, getP1(), Pthat, getRadius(), that.getRadius(), Rthis, tmp);
					addVelocityPerSec(Rthis);    }
			return 0.0;
		}
		else {
			double t[] = { 0.0, 0.0, };
			double s[] = { 0.0, 0.0, };

			// Both fractions must lie in [0, 1]; otherwise the hit would fall outside this step or
			// beyond the capsule's ends, and the end caps are tried instead.
			if (collisionDecide(that, t, s, tmp) && (0.0 <= t[0]) && (t[0] <= 1.0) && (0.0 <= s[0]) && (s[0] <= 1.0)) {
				// Energy is taken with the given mass before restitution, so damage compares it
				// against the energy after rThis is applied.
				final double energy = getEnergy(Mthis);

				Pthat.interpolate(that.getP0(), that.getP1(), s[0]);

				Rthis.set(0.0, 0.0, 0.0);
				restitutionNoDamage(that, t[0], s[0], getVelocityPerSec(), Rthis, Pthis, Pthat, tmp);
				double result = damage(Rthis, Mthis, energy);

				t = null;
				s = null;

				// The travel left past the contact point is spent again from the contact point
				// along the new direction. For example, with P1 3 units past contact and a new
				// velocity of (0,4,0), scaleAdd gets 3, (0,1,0) and the contact point.
				double length = getP1().distance(Pthis);
				tmp.vThis.set(getVelocityPerSec());
				tmp.vThis.normalize();
				scaleAdd(length, tmp.vThis, Pthis);
				return result;
			}
			else {
				s[1] = 0.0;    s[0] = 0.0;
				t[1] = 0.0;    t[0] = 0.0;

				// Each end cap is treated as a sphere of the capsule's radius at Q0 or Q1; t now
				// holds the Q0 interval and s holds the Q1 interval.
				boolean flag0 = this.collisionDecide(that.getP0(), that.getRadius(), t, tmp);
				boolean flag1 = this.collisionDecide(that.getP1(), that.getRadius(), s, tmp);
				if ((t[1] < 0.0) || (t[0] > 1.0)) {    flag0 = false;    }
				if ((s[1] < 0.0) || (s[0] > 1.0)) {    flag1 = false;    }
				// When both caps are hit, only the one reached first keeps its flag.
				if ((flag0 == true) && (flag1 == true)) {
					if (t[0] < s[0])
						flag1 = false;
					else
						flag0 = false;
				}

				if (flag0 == true) {
					final double energy = getEnergy(Mthis);

					// A tThat of 0.0 puts that ball's contact point at its P0; the Q1 branch below
					// passes 1.0 for P1.
					restitutionNoDamage(that, t[0], 0.0, getVelocityPerSec(), Rthis, Pthis, Pthat, tmp);
					double result = damage(Rthis, Mthis, energy);

					t = null;
					s = null;

					double length = getP1().distance(Pthis);
					tmp.vThis.set(getVelocityPerSec());
					tmp.vThis.normalize();
					scaleAdd(length, tmp.vThis, Pthis);
					return result;
				}

				if (flag1 == true) {
					final double energy = getEnergy(Mthis);

					restitutionNoDamage(that, s[0], 1.0, getVelocityPerSec(), Rthis, Pthis, Pthat, tmp);
					double result = damage(Rthis, Mthis, energy);

					t = null;
					s = null;

					double length = getP1().distance(Pthis);
					tmp.vThis.set(getVelocityPerSec());
					tmp.vThis.normalize();
					scaleAdd(length, tmp.vThis, Pthis);
					return result;
				}

				// A broad hit with no side or cap contact in this step returns 0, not -1, so the
				// caller sees contact without damage.
				t = null;
				s = null;
				return 0.0;
			}
		}
	}

	/**
	 * Same case split as the damage version. It returns true whenever the broad test passes, even
	 * when no velocity change was applied.
	 */
	final boolean collisionNoDamage(CylinderCapsule that, Vector3dbl Rthis, WorkSpace tmp) {
		if (super.collisionDecide(that, tmp.pThis, tmp.pThat, tmp) == false)
			return false;

		else if (collisionDetectEnd0(that, tmp)) {
			tmp.pThat.set(0, 0, 0);
			if (collisionDecideEnd1(that, tmp.pThat, tmp))
				{    repulsionNoDamage(that, getP1(), tmp.pThat, getRadius(), that.getRadius(), Rthis, tmp);
					addVelocityPerSec(Rthis);    }
			return true;
		}
		else {
			double t[] = { 0.0, 0.0, };
			double s[] = { 0.0, 0.0, };

			if (collisionDecide(that, t, s, tmp) && (0.0 <= t[0]) && (t[0] <= 1.0) && (0.0 <= s[0]) && (s[0] <= 1.0)) {
				this.restitutionNoDamage(that, t[0], s[0], getVelocityPerSec(), Rthis, tmp.pThis, tmp.pThat, tmp);
				addVelocityPerSec(Rthis);

				double length = getP1().distance(tmp.pThis);
				tmp.vThis.set(getVelocityPerSec());
				tmp.vThis.normalize();
				scaleAdd(length, tmp.vThis, tmp.pThis);

				t = null;
				s = null;
				return true;
			}
			else {
				s[1] = 0.0;    s[0] = 0.0;
				t[1] = 0.0;    t[0] = 0.0;

				boolean flag0 = this.collisionDecide(that.getP0(), that.getRadius(), t, tmp);
				boolean flag1 = this.collisionDecide(that.getP1(), that.getRadius(), s, tmp);
				if ((t[1] < 0.0) || (t[0] > 1.0)) {    flag0 = false;    }
				if ((s[1] < 0.0) || (s[0] > 1.0)) {    flag1 = false;    }
				if ((flag0 == true) && (flag1 == true)) {
					if (t[0] < s[0])
						flag1 = false;
					else
						flag0 = false;
				}

				// At most one of these two blocks runs, because the earlier comparison cleared one
				// flag.
				if (flag0 == true) {
					this.restitutionNoDamage(that, t[0], 0.0, getVelocityPerSec(), Rthis, tmp.pThis, tmp.pThat, tmp);
					addVelocityPerSec( Rthis );

					double length = getP1().distance(tmp.pThis);
					tmp.vThis.set(getVelocityPerSec());
					tmp.vThis.normalize();
					scaleAdd(length, tmp.vThis, tmp.pThis);
				}

				if (flag1 == true) {
					this.restitutionNoDamage(that, s[0], 1.0, getVelocityPerSec(), Rthis, tmp.pThis, tmp.pThat, tmp);
					addVelocityPerSec( Rthis );

					double length = getP1().distance(tmp.pThis);
					tmp.vThis.set(getVelocityPerSec());
					tmp.vThis.normalize();
					scaleAdd(length, tmp.vThis, tmp.pThis);
				}

				t = null;
				s = null;
				return true;
			}
		}
	}

	/**
	 * Returns -1 if the broad test misses, 0 if the ball started overlapping or the sweep misses
	 * within this step, and otherwise the energy change from bouncing off the fixed sphere.
	 */
	final double collisionDamage(Sphere that, double mThis, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		if (super.collisionDetect(that, tmp) == false)
			return -1.0;
		else if (this.collisionDetect(this.getP0(), that)) {
			// Started inside: only a ball still inside at P1 is pushed out, and that
			// repulsionNoDamage overload adds the push to the velocity itself.
			if (this.collisionDetect(this.getP1(), that)) {
				repulsionNoDamage(that, this.getP1(), rThis);
			}
			return 0.0;
		}
		else {
			double[] time = { 0.0, 0.0, };
			boolean flag0 = this.collisionDecide(that.center, that.radius, time, tmp);
			if ((time[1] < 0.0) || (time[0] > 1.0))
				flag0 = false;

			if (flag0 == true) {
				final double energy = getEnergy(mThis);

				// Bounces along the line from the sphere's centre to the contact point using both
				// e values; the sphere itself is never moved.
				restitutionNoDamage(that, time[0], this.getVelocityPerSec(), rThis, tmp.pThis, tmp);

				final double result = damage(rThis, mThis, energy);

				time = null;

				final double length = this.getP1().distance(tmp.pThis);
				tmp.vThis.set(this.getVelocityPerSec());
				tmp.vThis.normalize();
				this.scaleAdd(length, tmp.vThis, tmp.pThis);

				return result;
			}
			else {
				time = null;
				return 0;
			}
		}
	}

	/**
	 * Compares squared distances to avoid a square root; exact touching counts as contact.
	 */
	private final boolean collisionDetect(Point3dbl pThis, Sphere that) {
		if (pThis.distanceSquared(that.center) <= Math.pow(that.radius + this.getRadius(), 2.0))
			return true;
		else
			return false;
	}

	final boolean collisionDetect(Point3dbl pThis, Point3dbl pThat, double rThat) {
		if (pThis.distanceSquared(pThat) <= Math.pow(rThat + this.getRadius(), 2.0))
			return true;
		else
			return false;
	}

	/**
	 * Same flow as the sphere damage method, but the bounce is added here and the method returns
	 * true whenever the broad test passes.
	 */
	final boolean collisionReflect(Sphere that, Vector3dbl rThis, WorkSpace tmp) {
		boolean result;
		if (super.collisionDetect(that, tmp) == false)
			return false;
		else if (this.collisionDetect(this.getP0(), that)) {
			if (this.collisionDetect(this.getP1(), that)) {
				repulsionNoDamage(that, this.getP1(), rThis);
			}
			return true;
		}
		else {
			double[] time = { 0.0, 0.0, };
			result = this.collisionDecide(that.getCenter(), that.getRadius(), time, tmp);
			if ((time[1] < 0.0) || (time[0] > 1.0))
				result = false;
			if (result == true) {
				this.restitutionNoDamage(that, time[0], this.getVelocityPerSec(), rThis, tmp.pThis, tmp);
				this.addVelocityPerSec(rThis);

				final double length = this.getP1().distance(tmp.pThis);
				tmp.vThis.set(this.getVelocityPerSec());
				tmp.vThis.normalize();
				this.scaleAdd(length, tmp.vThis, tmp.pThis);
			}

			time = null;
			return true;
		}
	}

	/**
	 * Uses the game's fixed step so every ball advances by the same time.
	 */
	void update() { update(game.getTimeStepSecond()); }

	/**
	 * Order matters: the movement updates its velocity first, then P0 takes P1 and P1 advances by
	 * step times velocity, so the swept segment covers exactly this step's motion before head and
	 * trail are refreshed.
	 */
	void update(double timeStepSecond) {
		super.timeToLiveSecondDown(timeStepSecond);

		getMovement().updateVelocityPerSec();

		getP0().set(getP1());
		getP1().scaleAdd(game.getTimeStepSecond(), getMovement().getVelocityPerSec(), getP0());
		getMovement().setPosition(getP1());

		// With zero motion, head falls back to P0 because the direction is undefined.
		if ( this.calcVector().equals(zero) ) {
			this.head.set(this.getP0());
		}
		else {
			final double length = this.getVector().length();
			// Places head one radius beyond P1. Example: P0 (0,0,0), P1 (2,0,0), radius 0.5 gives
			// (2.5/2)*(2,0,0) = (2.5,0,0).
			this.head.scaleAdd((length + this.getRadius())/length, this.getVector(), this.getP0());
		}

		updateTrail();
	}

	/**
	 * Keeps counting the time to live down but stops the ball: P0 catches up to P1, so the segment
	 * has no length and head sits on the ball.
	 */
	void updateDying(double timeStepSecond) {
		super.timeToLiveSecondDown( timeStepSecond );

		getP0().set( getP1() );
		getMovement().setPosition(getP1());

		this.head.set(this.getP0());

		updateTrail();
	}

	final void updateToPoint(Point3dbl point) { updateToPoint(point, point); }

	/**
	 * Moves the ball to a given point rather than by velocity; root, not the new P1, is the point
	 * fed to the trail.
	 */
	final void updateToPoint(Point3dbl point, Point3dbl root) {
		getP0().set(getP1());
		getP1().set(point);

		if (this.calcVector().equals(zero))
			this.head.set(this.getP0());
		else {
			double length = this.getVector().length();
			this.head.scaleAdd((length + this.getRadius())/length, this.getVector(), this.getP0());
		}
		updateTrail(root);
	}

	/**
	 * After the base repositioning, head is moved to the new P1, and both segment ends go into the
	 * trail so the bent path after a bounce shows.
	 */
	@Override
	final void scaleAdd(double s, Vector3dbl v, Point3dbl p) {
		super.scaleAdd(s, v, p);

		this.head.set(this.getP1());

		updateTrail(getP0());
		updateTrail(getP1());
	}

	/**
	 * Adds one point and advances the trail; does nothing without a trail.
	 */
	private final void updateTrail(Point3dbl p) {
		if (trail != null) {
			trail.setPoint(p);
			trail.update();
		}
	}
	final void updateTrail() { updateTrail(this.getP1()); }

	final void drawByModelWithTrailColorless() {
		drawByModelWithTrailColorless(models);
	}
	/**
	 * Draws the models first and the trail after, leaving colour to whatever is already set.
	 */
	final void drawByModelWithTrailColorless(ArrayList<Model3d> models) {
		drawByModelTrailless(models);
		drawTrailColorless();
	}

	final boolean drawByModelTrailless() {
		if (models == null || models.size() == 0) {
			return false;
		}
		else {
			drawByModelTrailless(models);
			return true;
		}
	}
	/**
	 * The translation comes before the rotation, so the model turns about its own origin and is
	 * then placed at P1. angle returns radians, which glRotated needs in degrees, and the models
	 * animate by elapsed seconds.
	 */
	final void drawByModelTrailless(ArrayList<Model3d> models) {
		if (isAlive()) {
			glutil.getGl().glPushMatrix();
			glutil.getGl().glTranslated(this.getP1x(), this.getP1y(), this.getP1z());
			// rotate the model's forward axis onto the direction of motion
			axis.cross(forward, this.getVector());
			glutil.getGl().glRotated(Math.toDegrees(forward.angle(this.getVector())), axis.getX(), axis.getY(), axis.getZ());
			Model3d.drawModelsLoop(models, (float) getTimeElapsedSecond());
			glutil.getGl().glPopMatrix();
		}
	}

	/**
	 * Applies this ball's colour, then draws the head sphere and the textured or plain trail.
	 */
	final void drawBySphereWithTrail(Texture texture) {
		super.applyColor();
		this.drawHeadSphereColorless();
		this.drawTrail(texture);
	}

	final void drawBySphereTrailless() {
		super.applyColor();
		this.drawHeadSphereColorless();
	}

	final void drawBySphereColorless() {
		this.drawHeadSphereColorless();
		this.drawTrailColorless();
	}

	/**
	 * Scales the unit-sphere display list by the radius at P1, inside a push/pop pair so the
	 * matrix stack is left unchanged.
	 */
	final void drawHeadSphereColorless() {
		if (isAlive()) {
			glutil.getGl().glPushMatrix();
			glutil.getGl().glTranslated(this.getP1x(), getP1y(), getP1z());
			glutil.getGl().glScaled(this.getRadius(), this.getRadius(), this.getRadius());
			glCallListSphere();
			glutil.getGl().glPopMatrix();
		}
	}

	/**
	 * The trail width is the pixel size of trailRadius seen at P1, so the trail narrows as the
	 * ball moves away from the camera.
	 */
	final void drawTrailColorless() {
		if (trail != null) {
			float lineSize = game.getPixelSizeOnScreen(this.getP1(), this.getTrailRadius());
			trail.setWidth(lineSize);
			trail.drawColorless();
		}
	}

	final void drawTrailColorless(Texture texture) {
		if (trail != null) {
			float lineSize = game.getPixelSizeOnScreen(this.getP1(), this.getTrailRadius());
			trail.setWidth(lineSize);
			trail.drawWithPointSprite(texture);
		}
	}

	/**
	 * A null texture selects the plain line trail; otherwise the trail is drawn as point sprites
	 * with the texture.
	 */
	final void drawTrail(Texture texture) {
		if (trail != null) {
			float lineSize = game.getPixelSizeOnScreen(this.getP1(), this.getTrailRadius());
			trail.setWidth(lineSize);

			if (texture == null)
				trail.draw();
			else
				trail.drawWithPointSprite(texture);
		}
	}

	final void drawByPointWithTrail() {
		drawByPointTrailless();
		drawTrailColorless();
	}

	/**
	 * One GL point at P1, skipped once the ball is no longer alive.
	 */
	final void drawByPointTrailless() {
		if (isAlive()) {
			glutil.glBeginPoints();
			glutil.getGl().glVertex3d(this.getP1x(), getP1y(), getP1z());
			glutil.getGl().glEnd();
		}
	}

	/**
	 * The point is drawn with the texture enabled and the texture is disabled again before the
	 * trail is drawn.
	 */
	final void drawByTextureWithTrail(Texture texture) {
		if (isAlive()) {
			glutil.enable(texture);

			glutil.glBeginPoints();
			glutil.getGl().glVertex3d(getP1x(), getP1y(), getP1z());
			glutil.getGl().glEnd();

			glutil.disable(texture);
		}
		drawTrailColorless();
	}
	final void drawByTextureTrailless(Texture texture) {
		if (isAlive()) {
			glutil.enable(texture);

			glutil.glBeginPoints();
			glutil.getGl().glVertex3d(getP1x(), getP1y(), getP1z());
			glutil.getGl().glEnd();

			glutil.disable(texture);
		}
		drawTrailColorless();
	}

	/**
	 * Velocity changes all go through the Movement, which owns the velocity vector.
	 */
	final void addVelocityPerSec(Vector3dbl velocity) {
		getMovement().addVelocityPerSec(velocity);
	}

	final void addVelocityPerSec(double scale, Vector3dbl velocity) {
		getMovement().addVelocityPerSecScale(velocity, scale);
	}

	final Vector3dbl getAcceleration() {return getMovement().getAcceleration();}

	final double getInertia()        {return getMovement().getInertiaOfMove();}

	final Vector3dbl getVelocityPerSec() {return getMovement().getVelocityPerSec();}
	final double getVelocityPerSecX()  {return getMovement().getVelocityPerSecX();}
	final double getVelocityPerSecY()  {return getMovement().getVelocityPerSecY();}
	final double getVelocityPerSecZ()  {return getMovement().getVelocityPerSecZ();}

	final void setAcceleration(double x, double y, double z) { getMovement().getAcceleration().set(x, y, z); }

	final void setAcceleration(Vector3dbl acceleration) { getMovement().getAcceleration().set(acceleration); }

	final void setInertiaOfMove(double inertia)        { getMovement().setInertiaMove(inertia); }

	final void setVelocityPerSec(double x, double y, double z) { getMovement().getVelocityPerSec().set(x, y, z); }

	final void setVelocityPerSec(Vector3dbl velocityPerSec) { getMovement().getVelocityPerSec().set(velocityPerSec); }

	/**
	 * Sets the velocity direction to point from t2 to t1, then hands scale to
	 * setVelocityPerSec(double).
	 */
	final void subNormalizeScaleVelocityPerSec(Point3dbl t1, Point3dbl t2, double scale) {
		getMovement().getVelocityPerSec().sub(t1, t2);
		setVelocityPerSec(scale);
	}

	void setVelocityPerSec(double velocityPerSec) {
		getMovement().setVelocityPerSec(velocityPerSec);
	}

	/**
	 * Kinetic energy, 0.5*m*|v|^2; for example, mass 2 with velocity (3,4,0) gives 0.5*2*25 = 25.
	 */
	final double getEnergy() { return getEnergy(getMass()); }
	final double getEnergy(double mass) {
		return 0.5 * mass * getVelocityPerSec().lengthSquared();
	}

	/**
	 * The time to live is the trail length times the step; for example, 30 at 1/60 s gives 0.5 s.
	 */
	final void setTrailTimeToLive() {
		if (trail != null) {
			trail.setTimeToLiveSecond(trail.getLength() * game.getTimeStepSecond());
		}
	}

	final double getTrailTimeToLive() {
		if (trail != null)    return trail.getTimeToLiveSecond();
		else                  return 0.0;
	}

	final void setTrailEmission(float r, float g, float b)
	{
		if (trail != null)
			trail.setEmission(r, g, b, 1.0F);
	}
	final void setTrailEmission(float[] emission) {
		if (trail != null)
			trail.setEmission(emission);
	}

	final ExplosionSphere getExplosionSphere() {    return explosionSphere;    }
	final ExplosionModel  getExplosionModel()  {    return explosionModel ;     }

	final void setExplodePosition(double x, double y, double z) {
		explosionSphere.setPosition(x, y, z);
		explosionModel.setPosition(x, y, z);
	}
	final void setExplodePosition(Point3dbl p1) {
		explosionSphere.setPosition(p1);
		explosionModel.setPosition(p1);
	}
	final void setExplodeTimeSecond(double ttl) {
		explosionSphere.setTimeToLiveSecond(ttl);
		explosionModel.setTimeToLiveSecond(ttl);
	}
	final void setExplodeRadius(double r) {
		explosionSphere.setRadius(r);
		explosionModel.setRadius(r);
	}

	/**
	 * Dead also zeroes the time to live; alive and dying only change the movement state.
	 */
	final void setDead()  { movement.setDead();  setTimeToLiveSecond(0.0); }
	final void setAlive() { movement.setAlive(); }
	final void setDying() { movement.setDying(); }

	public final boolean isAlive() { return movement.isAlive(); }
	final boolean isDying() { return movement.isDying(); }
	public final boolean isDead()  { return movement.isDead(); }

	final Trail getTrail() { return trail; }

	final void setAccelerationScalar(double accelerationScalar) {
		getMovement().setAccelerationScalar(accelerationScalar);
	}

	final double getTrailRadius() { return trailRadius; }
	final void setTrailRadius(double trailRadius) { this.trailRadius = trailRadius; }

	/**
	 * Replaces the shared movement; init is not rerun, so the new movement's state is used as it
	 * is.
	 */
	final void setMovement(Movement movement) { this.movement = movement; }
	final Movement getMovement() { return movement; }

	/**
	 * The current position is P1, the end of the latest step.
	 */
	Point3dbl getPosition() { return getP1(); }

	/**
	 * restitutionNoDamage only fills tmp.rThis, so the energy taken afterwards is still the energy
	 * before the change; damage then applies rThis and charges the difference.
	 */
	final boolean restitutionDamage(Sphere that, double mThis, double tThis, Vector3dbl vThis, WorkSpace tmp) {
		final boolean result = restitutionNoDamage(that, tThis, vThis, tmp.rThis, tmp.pThis, tmp);
		if (result == true) {
			final double energy = getEnergy();
			damage(tmp.rThis, mThis, energy);
		}
		return result;
	}

	final double collisionDamage(CageBox cageBox, WorkSpace tmp) {    return collisionDamage(cageBox, tmp.rThis, getMass());    }
	/**
	 * Returns -1 when no wall is touched, otherwise the energy change.
	 */
	final double collisionDamage(CageBox cageBox, Vector3dbl rThis, double mThis) {
		final double energy = getEnergy(mThis);
		if (collisionNoDamage(cageBox, rThis)) {
			getVelocityPerSec().sub(rThis);    // damage adds the change back
			return damage(rThis, mThis, energy);
		}
		else
			return -1.0;
	}

	final boolean collisionNoDamage(CageBox cageBox, WorkSpace tmp) {
		return collisionNoDamage(cageBox, tmp.rThis);
	}

	final boolean collisionDamage(CageSphere cageSphere, WorkSpace tmp) {
		final double energy = getEnergy();
		if (collisionNoDamage(cageSphere, tmp.rThis, tmp)) {
			damage(tmp.rThis, getMass(), energy);
			return true;
		}
		else
			return false;
	}

	final boolean collisionNoDamage(CageSphere cageSphere, WorkSpace tmp) {
		if (collisionNoDamage(cageSphere, tmp.rThis, tmp)) {
			this.addVelocityPerSec( tmp.rThis );
			return true;
		}
		else
			return false;
	}

	/**
	 * The walls sit at plus and minus each half size about the origin, since no box centre is
	 * read. On each axis, a wall that P0 had already crossed gives a push of k*d times frames per
	 * second; a wall crossed only in this step reverses that velocity component, scaled by e.
	 */
	private final boolean collisionNoDamage(CageBox cageBox, Vector3dbl rThis) {
		/** 本当は面の法線に射影した速度成分を2乗して、mass を乗じて Sum すれば良いが、
		 * 面の法線は x, y, z だけと　決め付ける。
		 */
		boolean result = false;
		// Product of both k values, applied to the penetration depth d.
		double k = this.k * cageBox.getK();

		// rThis holds the old velocity until the end, when it becomes new minus old.
		rThis.set(this.getVelocityPerSec());

		double d;

		// Example: half size 10, radius 1, P1x 9.5 gives d = -0.5. If P0x was 8, vx is multiplied
		// by -e; if P0x was 9.2, vx gains k*(-0.5)*60, which is -30 with k = 1 at 60 frames per
		// second.
		if ((d = cageBox.getRadiusX() - this.getRadius() - this.getP1x()) < 0.0) {
			result = true;
			if (cageBox.getRadiusX() - this.getRadius() - this.getP0x() < 0.0)
				this.getVelocityPerSec().x += k*d*game.getFramePerSecond();
			else
				this.getVelocityPerSec().x *= -this.e;
		}
		if ((d = - cageBox.getRadiusX() + this.getRadius() - this.getP1x()) > 0.0) {
			result = true;
			if (-cageBox.getRadiusX() + this.getRadius() - this.getP0x() > 0.0)
				this.getVelocityPerSec().x += k*d*game.getFramePerSecond();
			else
				this.getVelocityPerSec().x *= -this.e;
		}

		if ((d = cageBox.getRadius().y - this.getRadius() - this.getP1().y) < 0.0) {
			result = true;
			if (cageBox.getRadius().y - this.getRadius() - this.getP0().y < 0.0)
				this.getVelocityPerSec().y += k*d*game.getFramePerSecond();
			else
				this.getVelocityPerSec().y *= -this.e;
		}
		if ((d = - cageBox.getRadius().y + this.getRadius() - this.getP1().y) > 0.0) {
			result = true;
			if (-cageBox.getRadius().y + this.getRadius() - this.getP0().y > 0.0)
				this.getVelocityPerSec().y += k*d*game.getFramePerSecond();
			else
				this.getVelocityPerSec().y *= -this.e;
		}

		if ((d = cageBox.getRadius().z - this.getRadius() - this.getP1().z) < 0.0) {
			result = true;
			if (cageBox.getRadius().z - this.getRadius() - this.getP0().z < 0.0)
				this.getVelocityPerSec().z += k*d*game.getFramePerSecond();
			else
				this.getVelocityPerSec().z *= -this.e;
		}
		if ((d = - cageBox.getRadius().z + this.getRadius() - this.getP1().z) > 0.0) {
			result = true;
			if (- cageBox.getRadius().z + this.getRadius() - this.getP0().z > 0.0)
				this.getVelocityPerSec().z += k*d*game.getFramePerSecond();
			else
				this.getVelocityPerSec().z *= -this.e;
		}

		if (result)    rThis.sub(getVelocityPerSec(), rThis);
		else           rThis.set(0.0, 0.0, 0.0);

		return result;
	}

	/**
	 * The cylinder wrappers pass a WorkSpace vector as the change output; the Y and Z damage forms
	 * and all no-damage forms use tmp.rThat.
	 */
	final double   collisionDamage(CylinderX cylinder, WorkSpace tmp) {    return collisionDamage(cylinder, getMass(), tmp.rThis, tmp);        }

	final double   collisionDamage(CylinderY cylinder, WorkSpace tmp) {    return collisionDamage(cylinder, getMass(), tmp.rThat, tmp);        }

	final double   collisionDamage(CylinderZ cylinder, WorkSpace tmp) {    return collisionDamage(cylinder, getMass(), tmp.rThat, tmp);        }

	final boolean collisionNoDamage(CylinderX cylinder, WorkSpace tmp) {    return collisionNoDamage(cylinder, tmp.rThat, tmp);    }

	final boolean collisionNoDamage(CylinderY cylinder, WorkSpace tmp) {    return collisionNoDamage(cylinder, tmp.rThat, tmp);    }

	final boolean collisionNoDamage(CylinderZ cylinder, WorkSpace tmp) {    return collisionNoDamage(cylinder, tmp.rThat, tmp);    }

	/**
	 * Returns -1 when the path never comes within reach of the axis in this step, 0 when the ball
	 * is within reach for the whole step, and otherwise the energy change from bouncing off the
	 * curved side.
	 */
	private final double collisionDamage(CylinderX cylinder, double mThis, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		double[] t = {0.0, 0.0};

		if (this.collisionDecide(cylinder, t, tmp.pThat, tmp) == false)
			return -1.0;
		else if ((t[0] < 0.0) && (1.0 < t[1])) {
			// The ball is within reach before and after the step, so it is pushed out from the
			// axis point level with P1 instead of bounced.
			this.repulsionNoDamage(cylinder.getK(), this.getP1(), tmp.pThat, this.getRadius(), cylinder.radius, rThis);
			t = null;
			return 0.0;
		}
		else if ((t[0] < 0.0) || (1.0 < t[0])) {    /* まだ衝突は起こっていない or out */
			t = null;
			return -1.0;
		}
		else {
			// Energy is taken before restitution so damage measures the change that damage itself
			// applies.
			final double energy = getEnergy(mThis);
			this.restitutionNoDamage(cylinder, t[0], this.getVelocityPerSec(), rThis, tmp);
			final double result = damage(rThis, mThis, energy);

			t = null;
			return result;
		}
	}

	/**
	 * Same cases as the damage version; after a bounce the ball is also repositioned from the
	 * contact point.
	 */
	private final boolean collisionNoDamage(CylinderX cylinder, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		double[] t = {0.0, 0.0};

		if (this.collisionDecide(cylinder, t, tmp.pThat, tmp) == false)
			return false;

		else if ((t[0] < 0.0) && (1.0 < t[1])) {
			this.repulsionNoDamage(cylinder.getK(), this.getP1(), tmp.pThat, this.getRadius(), cylinder.getRadius(), rThis);
			t = null;
			return true;
		}
		else if ((t[0] < 0.0) || (1.0 < t[0])) {    /* まだ衝突は起こっていない or out */
			t = null;
			return false;
		}
		else {
			this.restitutionNoDamage(cylinder, t[0], getVelocityPerSec(), rThis, tmp);
			addVelocityPerSec(rThis);

			// The contact point is recomputed here because the repositioning needs the distance
			// from it to P1.
			tmp.pThis.interpolate(getP0(), getP1(), t[0]);
			final double length = this.getP1().distance(tmp.pThis);
			tmp.vThis.set(this.getVelocityPerSec());
			tmp.vThis.normalize();
			scaleAdd(length, tmp.vThis, tmp.pThis);

			t = null;
			return true;
		}
	}

	private final double collisionDamage(CylinderY cylinder, double mThis, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		double[] t = {0.0, 0.0};

		if (this.collisionDecide(cylinder, t, tmp.pThat, tmp) == false)
			return -1.0;
		else if ((t[0] < 0.0) && (1.0 < t[1])) {
			this.repulsionNoDamage(cylinder.getK(), this.getP1(), tmp.pThat, this.getRadius(), cylinder.radius, rThis);
			t = null;
			return 0.0;
		}
		else if ((t[0] < 0.0) || (1.0 < t[0])) {    /* まだ衝突は起こっていない or out */
			t = null;
			return -1.0;
		}
		else {
			final double energy = getEnergy(mThis);

			restitutionNoDamage(cylinder, t[0], getVelocityPerSec(), rThis, tmp);
			final double result = damage(rThis, mThis, energy);

			t = null;
			return result;
		}
	}

	private final boolean collisionNoDamage(CylinderY cylinder, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		double[] t = {0.0, 0.0};

		if (this.collisionDecide(cylinder, t, tmp.pThat, tmp) == false) {
			return false;
		}
		else if ((t[0] < 0.0) && (1.0 < t[1])) {
			this.repulsionNoDamage(cylinder.getK(), this.getP1(), tmp.pThat, this.getRadius(), cylinder.radius, rThis);
			t = null;
			return true;
		}
		else if ((t[0] < 0.0) || (1.0 < t[0])) {    /* まだ衝突は起こっていない or out */
			t = null;
			return false;
		}
		else {
			restitutionNoDamage(cylinder, t[0], getVelocityPerSec(), rThis, tmp);
			addVelocityPerSec(rThis);

			tmp.pThis.interpolate(getP0(), getP1(), t[0]);
			final double length = this.getP1().distance(tmp.pThis);
			tmp.vThis.set(this.getVelocityPerSec());
			tmp.vThis.normalize();
			scaleAdd(length, tmp.vThis, tmp.pThis);
			t = null;

			return true;
		}
	}

	private final double collisionDamage(CylinderZ cylinder, double mThis, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		double[] t = {0.0, 0.0};

		if (this.collisionDecide(cylinder, t, tmp.pThat, tmp) == false)
			return -1.0;
		else if ((t[0] < 0.0) && (1.0 < t[1])) {
			this.repulsionNoDamage(cylinder.getK(), this.getP1(), tmp.pThat, this.getRadius(), cylinder.getRadius(), rThis);
			t = null;
			return 0.0;
		}
		else if ((t[0] < 0.0) || (1.0 < t[0])) {    /* まだ衝突は起こっていない or out */
			t = null;
			return -1.0;
		}
		else {
			final double energy = getEnergy(mThis);

			restitutionNoDamage(cylinder, t[0], getVelocityPerSec(), rThis, tmp);
			final double result = damage(rThis, mThis, energy);

			t = null;
			return result;
		}
	}

	private final boolean collisionNoDamage(CylinderZ cylinder, Vector3dbl rThis, WorkSpace tmp) {
		rThis.set(0.0, 0.0, 0.0);
		double[] t = {0.0, 0.0};

		if (this.collisionDecide(cylinder, t, tmp.pThat, tmp) == false)
			return false;
		else if ((t[0] < 0.0) && (1.0 < t[1])) {
			this.repulsionNoDamage(cylinder.getK(), this.getP1(), tmp.pThat, this.getRadius(), cylinder.getRadius(), rThis);
			t = null;
			return true;
		}
		else if ((t[0] < 0.0) || (1.0 < t[0])) {    /* まだ衝突は起こっていない or out */
			t = null;
			return false;
		}
		else {
			restitutionNoDamage(cylinder, t[0], getVelocityPerSec(), rThis, tmp);
			addVelocityPerSec(rThis);

			tmp.pThis.interpolate(getP0(), getP1(), t[0]);
			final double length = this.getP1().distance(tmp.pThis);
			tmp.vThis.set(this.getVelocityPerSec());
			tmp.vThis.normalize();
			scaleAdd(length, tmp.vThis, tmp.pThis);
			t = null;

			return true;
		}
	}

	/**
	 * Removes the velocity's component along vRltv and adds it back reversed and scaled by e,
	 * giving r = -(1+e)(v.n)n with n the unit radial direction. Example: vRltv (0,2,0), v
	 * (3,-4,0), e 0.5 gives r = (0,6,0), so v becomes (3,2,0).
	 */
	private final boolean restitutionNoDamage(CylinderAxisAligned cylinder, Vector3dbl vThis, Vector3dbl vRltv, Vector3dbl rThis) {
		rThis.set(0.0, 0.0, 0.0);

		final double p2 = vRltv.lengthSquared();
		// A zero radial vector has no direction, so rThis is left at zero.
		if (p2 == 0.0)    return true;

		final double dThis = vThis.dot(vRltv);

		final double e = this.e * cylinder.e;
		rThis.scale((-1 - e) * dThis / p2, vRltv);
		return true;
	}

	/**
	 * 2D form of the sweep test: solves |q0p0 + t*p0p1| = r + R within the plane across the
	 * cylinder's axis; the times are not clamped.
	 */
	private final boolean collisionDecide(Vector2dbl p0p1, Vector2dbl q0p0, CylinderAxisAligned cylinder, double[] t) {
		double p0p1_p0p1 = p0p1.dot(p0p1);
		double p0p1_q0p0 = p0p1.dot(q0p0);
		double q0p0_q0p0 = q0p0.dot(q0p0);
		final double A = p0p1_p0p1;
		final double B = p0p1_q0p0;
		final double C = q0p0_q0p0 - (getRadius() + cylinder.getRadius()) * (getRadius() + cylinder.getRadius());

		final double D1 = B*B - A*C;
		if (D1 < 0.0)    return false;
		else {
			final double sqrtD = Math.sqrt(D1);
			t[0] = (-B - sqrtD) / A;
			t[1] = (-B + sqrtD) / A;
			return true;
		}
	}

	/**
	 * pThat starts at P0 and interpolate moves it toward P1 by tThis, giving the contact centre;
	 * the x component of the normal is dropped because the axis runs along x.
	 */
	private final void restitutionNoDamage(CylinderX cylinder, double tThis, Vector3dbl vThis, Vector3dbl rThis, WorkSpace tmp) {
		tmp.pThat.set(this.getP0());
		tmp.pThat.interpolate(this.getP1(), tThis);
		tmp.vRltv.set(0.0, tmp.pThat.getY() - cylinder.getY(), tmp.pThat.getZ() - cylinder.getZ());
		restitutionNoDamage(cylinder, vThis, tmp.vRltv, rThis);
	}

	private final void restitutionNoDamage(CylinderY cylinder, double tThis, Vector3dbl vThis, Vector3dbl rThis, WorkSpace tmp) {
		tmp.pThat.set(this.getP0());
		tmp.pThat.interpolate(this.getP1(), tThis);
		tmp.vRltv.set(tmp.pThat.getX() - cylinder.getX(), 0.0, tmp.pThat.getZ() - cylinder.getZ());
		restitutionNoDamage(cylinder, vThis, tmp.vRltv, rThis);
	}

	private final void restitutionNoDamage(CylinderZ cylinder, double tThis, Vector3dbl vThis, Vector3dbl rThis, WorkSpace tmp) {
		tmp.pThat.set(this.getP0());
		tmp.pThat.interpolate(this.getP1(), tThis);
		tmp.vRltv.set(tmp.pThat.getX() - cylinder.getX(), tmp.pThat.getY() - cylinder.getY(), 0.0);
		restitutionNoDamage(cylinder, vThis, tmp.vRltv, rThis);
	}

	/**
	 * Projects the step onto the YZ plane, so the cylinder becomes a circle; on a hit, pThat is
	 * the axis point at P1's x, used for any push-out.
	 */
	private final boolean collisionDecide(final CylinderX cylinder, double[] t, Point3dbl pThat, WorkSpace tmp) {
		tmp.p0p1v2.set(getP1y() - getP0y(), getP1z() - getP0z());
		tmp.q0p0v2.set(getP0y() - cylinder.getY(), getP0z() - cylinder.getZ());

		final boolean result = collisionDecide(tmp.p0p1v2, tmp.q0p0v2, cylinder, t);
		if (result)    pThat.set(getP1x(), cylinder.getY(), cylinder.getZ());
		return result;
	}

	private final boolean collisionDecide(CylinderY cylinder, double[] t, Point3dbl pThat, WorkSpace tmp) {
		tmp.p0p1v2.set(getP1x() - getP0x(), getP1z() - getP0z());
		tmp.q0p0v2.set(getP0x() - cylinder.getX(), getP0z() - cylinder.getZ());

		final boolean result = collisionDecide(tmp.p0p1v2, tmp.q0p0v2, cylinder, t);
		if (result)                    pThat.set(cylinder.getX(), getP1y(), cylinder.getZ());
		return result;
	}

	private final boolean collisionDecide(CylinderZ cylinder, double[] t, Point3dbl pThat, WorkSpace tmp) {
		tmp.p0p1v2.set(getP1x() - getP0x(), getP1y() - getP0y());
		tmp.q0p0v2.set(getP0x() - cylinder.getX(), getP0y() - cylinder.getY());

		final boolean result = collisionDecide(tmp.p0p1v2, tmp.q0p0v2, cylinder, t);
		if (result)    pThat.set(cylinder.getX(), cylinder.getY(), getP1z());
		return result;
	}

	final double   collisionDamage(AxisAlignedBoundingBox box, WorkSpace tmp) {	return collisionDamage(box, tmp.rThis, getMass(), tmp); }
	final boolean collisionNoDamage(AxisAlignedBoundingBox box, WorkSpace tmp) {	return collisionNoDamage(box, tmp.rThis, tmp); }

	/**
	 * Returns -1 when the swept ball misses the box, and otherwise the result of the region found
	 * at the contact point: a corner or edge is handed to the capsule test, a face reflects or
	 * pushes, and the inside case pushes out along one axis.
	 */
	private final double collisionDamage(final AxisAlignedBoundingBox box, Vector3dbl rThis, double mThis, WorkSpace tmp) {
		// t starts as the whole step and is handed to collisionDetermine; the code after it reads
		// t[0] as the contact fraction and t[1] as the exit.
		final double t[] = {0,1};
		if (!getLine().collisionDetermine(box, t, getRadius()))	return -1.0;
		
		tmp.pThis.interpolate(getP0(), getP1(), t[0]);

		// Each flag is -1 below the box's slab on that axis, 1 above it and 0 inside it; numInside
		// counts the inside axes and so picks the region.
		int flagX = 0, flagY = 0, flagZ = 0, numInside = 0;

		if      (tmp.pThis.x < box.getMinX())    flagX = -1;
		else if (tmp.pThis.x > box.getMaxX())    flagX = 1;
		else                             {    ++numInside;    }

		if      (tmp.pThis.y < box.getMinY())    flagY = -1;
		else if (tmp.pThis.y > box.getMaxY())    flagY = 1;
		else                             {    ++numInside;    }

		if      (tmp.pThis.z < box.getMinZ())    flagZ = -1;
		else if (tmp.pThis.z > box.getMaxZ())    flagZ = 1;
		else                             {    ++numInside;    }

		switch (numInside) {
		case  0:
			// The nearest corner is the centre plus flag times half size; flags (1,-1,1) on a box
			// at the origin with half sizes (2,3,4) give (2,-3,4). The three edges tried run from
			// it to the corners that differ in x, then y, then z.
			tmp.corner.set(
					box.getCenterX() + flagX * box.getRadiusX(), 
					box.getCenterY() + flagY * box.getRadiusY(), 
					box.getCenterZ() + flagZ * box.getRadiusZ());
			this.edge.setPoint(
					tmp.corner,
					box.getCenterX() - flagX * box.getRadiusX(), 
					box.getCenterY() + flagY * box.getRadiusY(), 
					box.getCenterZ() + flagZ * box.getRadiusZ());
			this.edge.setE(this.getE());
			this.edge.setK(this.getK());

			double damage = 0;
			// The capsule test returns -1 only when its broad test misses, so the first edge that
			// passes that test decides the result.
			if ((damage = collisionDamage(this.edge, rThis, tmp.pThis, tmp.pThat, tmp)) >= 0.0)
				return damage;

			edge.setP1(
					box.getCenterX() + flagX * box.getRadiusX(), 
					box.getCenterY() - flagY * box.getRadiusY(), 
					box.getCenterZ() + flagZ * box.getRadiusZ());
			if ((damage = collisionDamage(this.edge, rThis, tmp.pThis, tmp.pThat, tmp)) >= 0.0)
				return damage;

			edge.setP1(
					box.getCenterX() + flagX * box.getRadiusX(), 
					box.getCenterY() + flagY * box.getRadiusY(), 
					box.getCenterZ() - flagZ * box.getRadiusZ());
			if ((damage = collisionDamage(this.edge, rThis, tmp.pThis, tmp.pThat, tmp)) >= 0.0)
				return damage;

			return -1.0;

		// Edge region: setEdge builds the edge from the flags and the box, and the capsule test
		// handles it.
		case 1:
			this.edge.setE(this.getE());
			this.edge.setK(this.getK());
			this.edge.setEdge(flagX, flagY, flagZ, box);
			return collisionDamage(this.edge, rThis, tmp.pThis, tmp.pThat, tmp);
		// Face region: the one nonzero flag gives the face's outward side.
		case 2:
			double energy = getEnergy(mThis);
			tmp.vThis.set(getVelocityPerSec());

			// t still spanning the full step is read as the ball overlapping the face throughout,
			// which calls for a push rather than a bounce.
			if (t[0] == 0.0 && t[1] == 1.0) { // lines overlapping
				double k = this.k * box.k;
				double d = 0.0;
				if (flagX != 0.0) {
					// d is the penetration on that axis; with half size 2, radius 0.5 and P1 2.2
					// past the centre on the + side, d = 0.3 and vx gains k*0.3*fps.
					d = box.getRadiusX() + this.getRadius() - flagX * (this.getP1x() - box.getCenterX());
					getVelocityPerSec().x += k*d * game.getFramePerSecond() * flagX;
				}
				if (flagY != 0.0) {
					d = box.getRadiusY() + this.getRadius() - flagY * (this.getP1y() - box.getCenterY());
					getVelocityPerSec().y += k*d * game.getFramePerSecond() * flagY;
				}
				if (flagZ != 0.0) {
					d = box.getRadiusZ() + this.getRadius() - flagZ * (this.getP1z() - box.getCenterZ());
					getVelocityPerSec().z += k*d * game.getFramePerSecond() * flagZ;
				}
			}
			else {
				// Only a component moving into the face (flag times velocity negative) is reversed
				// and scaled by the product of both e values.
				double e = this.e * box.e;
				if (flagX * getVelocityPerSecX() < 0.0) getVelocityPerSec().x *= -e;
				if (flagY * getVelocityPerSecY() < 0.0) getVelocityPerSec().y *= -e;
				if (flagZ * getVelocityPerSecZ() < 0.0) getVelocityPerSec().z *= -e;
			}
			// rThis becomes the velocity change, which damage then applies before measuring the
			// energy.
			rThis.sub(getVelocityPerSec(), tmp.vThis);
			damage = damage(rThis, mThis, energy);

			final double length = getP1().distance(tmp.pThis);
			tmp.vThis.set(getVelocityPerSec());
			tmp.vThis.normalize();
			scaleAdd(length, tmp.vThis, tmp.pThis);

			return damage;
		case 3:
			// The contact point is inside the box but the ball leaves before the step ends, so
			// nothing is changed.
			if (t[1] < 1.0) return 0.0;
			tmp.cRltv.sub( this.getP1(), box.getCenter() );
			tmp.d1.set( box.getRadius() );
			tmp.d1.x += this.getRadius();
			tmp.d1.y += this.getRadius();
			tmp.d1.z += this.getRadius();

			// d1 is the penetration per axis: half size plus radius minus the offset from the
			// centre. With half sizes 2, radius 0.5 and offset (0.5,-1.8,0.2), d1 is
			// (2.0,0.7,2.3).
			int flagX1 = 0, flagY1 = 0, flagZ1 = 0;
			if ( tmp.cRltv.getX() < 0.0 ) {    flagX1 = -1;    tmp.d1.x += tmp.cRltv.x;    }
			else if ( tmp.cRltv.getX() > 0.0 ) {    flagX1 =  1;    tmp.d1.x -= tmp.cRltv.x;    }

			if ( tmp.cRltv.getY() < 0.0 ) {    flagY1 = -1;    tmp.d1.y += tmp.cRltv.y;    }
			else if ( tmp.cRltv.getY() > 0.0 ) {    flagY1 =  1;    tmp.d1.y -= tmp.cRltv.y;    }

			if ( tmp.cRltv.getZ() < 0.0 ) {    flagZ1 = -1;    tmp.d1.z += tmp.cRltv.z;    }
			else if ( tmp.cRltv.getZ() > 0.0 ) {    flagZ1 =  1;    tmp.d1.z -= tmp.cRltv.z;    }

			tmp.d2.set( tmp.d1 );

			// push out only along the axis with the smallest penetration
			if ( tmp.d1.getX() < tmp.d1.getY() )    tmp.d2.y = 0.0;
			if ( tmp.d1.getX() < tmp.d1.getZ() )    tmp.d2.z = 0.0;
			if ( tmp.d1.getY() < tmp.d1.getZ() )    tmp.d2.z = 0.0;
			if ( tmp.d1.getY() < tmp.d1.getX() )    tmp.d2.x = 0.0;
			if ( tmp.d1.getZ() < tmp.d1.getX() )    tmp.d2.x = 0.0;
			if ( tmp.d1.getZ() < tmp.d1.getY() )    tmp.d2.y = 0.0;

			// The flags give the push the sign of the offset, so the example's d2 becomes
			// (0,-0.7,0), which points away from the centre.
			tmp.d2.x *= flagX1;
			tmp.d2.y *= flagY1;
			tmp.d2.z *= flagZ1;

			final double e = getK() * box.getK();
			energy = getEnergy(mThis);

			final Vector3dbl vThis = tmp.vThis;
			vThis.set( this.getVelocityPerSec() );

			// Velocity gains the product of both k values, times frames per second, times d2.
			this.getVelocityPerSec().scaleAdd(e * game.getFramePerSecond(), tmp.d2, this.getVelocityPerSec());

			rThis.sub(this.getVelocityPerSec(), vThis);
			return damage(rThis, mThis, energy);

		default:
			System.err.println(getClass().getName() + "#collisionDamage(box, ...) numInside:" + numInside + " Error!");
			return -1.0;
		}
	}

	/**
	 * Same region split as the damage version, but every face and inside case returns true, even
	 * when no velocity change is made.
	 */
	private final boolean collisionNoDamage(AxisAlignedBoundingBox box, Vector3dbl rThis, WorkSpace tmp) {
		final double t[] = {0,1};
		if (!getLine().collisionDetermine(box, t, getRadius()))	return false;
		
		tmp.pThis.interpolate(getP0(), getP1(), t[0]);

		int flagX = 0, flagY = 0, flagZ = 0, numInside = 0;

		if      (tmp.pThis.x < box.getMinX())    flagX = -1;
		else if (tmp.pThis.x > box.getMaxX())    flagX = 1;
		else                             {    ++numInside;    }

		if      (tmp.pThis.y < box.getMinY())    flagY = -1;
		else if (tmp.pThis.y > box.getMaxY())    flagY = 1;
		else                             {    ++numInside;    }

		if      (tmp.pThis.z < box.getMinZ())    flagZ = -1;
		else if (tmp.pThis.z > box.getMaxZ())    flagZ = 1;
		else                             {    ++numInside;    }

		switch (numInside) {
		case 0:
			tmp.corner.set(
					box.getCenterX() + flagX * box.getRadiusX(), 
					box.getCenterY() + flagY * box.getRadiusY(), 
					box.getCenterZ() + flagZ * box.getRadiusZ());
			this.edge.setPoint(
					tmp.corner,
					box.getCenterX() - flagX * box.getRadiusX(), 
					box.getCenterY() + flagY * box.getRadiusY(), 
					box.getCenterZ() + flagZ * box.getRadiusZ());
			this.edge.setE(this.getE());
			this.edge.setK(this.getK());
			if (collisionNoDamage(edge, rThis, tmp)) return true;

			edge.setP1(
					box.getCenterX() + flagX * box.getRadiusX(), 
					box.getCenterY() - flagY * box.getRadiusY(), 
					box.getCenterZ() + flagZ * box.getRadiusZ());
			if (collisionNoDamage(edge, rThis, tmp)) return true;

			edge.setP1(
					box.getCenterX() + flagX * box.getRadiusX(), 
					box.getCenterY() + flagY * box.getRadiusY(), 
					box.getCenterZ() - flagZ * box.getRadiusZ());
			if (collisionNoDamage(edge, rThis, tmp)) return true;

			return false;
		case 1:
			this.edge.setE(this.getE());
			this.edge.setK(this.getK());
			this.edge.setEdge(flagX, flagY, flagZ, box);
			return collisionNoDamage(edge, rThis, tmp);
		case 2:
			tmp.vThis.set(getVelocityPerSec());

			if (t[0] == 0.0 && t[1] == 1.0) { // lines overlapping
				double k = this.getK() * box.getK();
				double d = 0.0;
				if (flagX != 0.0) {
					d = box.getRadiusX() + this.getRadius() - flagX * (this.getP1x() - box.getCenterX());
					getVelocityPerSec().x += k*d * game.getFramePerSecond() * flagX;
				}
				if (flagY != 0.0) {
					d = box.getRadiusY() + this.getRadius() - flagY * (this.getP1y() - box.getCenterY());
					getVelocityPerSec().y += k*d * game.getFramePerSecond() * flagY;
				}
				if (flagZ != 0.0) {
					d = box.getRadiusZ() + this.getRadius() - flagZ * (this.getP1z() - box.getCenterZ());
					getVelocityPerSec().z += k*d * game.getFramePerSecond() * flagZ;
				}
			}
			else {
				double e = this.e * box.e;
				if (flagX * getVelocityPerSecX() < 0.0) getVelocityPerSec().x *= -e;
				if (flagY * getVelocityPerSecY() < 0.0) getVelocityPerSec().y *= -e;
				if (flagZ * getVelocityPerSecZ() < 0.0) getVelocityPerSec().z *= -e;
			}
			rThis.sub(getVelocityPerSec(), tmp.vThis);
			addVelocityPerSec(rThis);

			final double length = getP1().distance(tmp.pThis);
			tmp.vThis.set(getVelocityPerSec());
			tmp.vThis.normalize();
			scaleAdd(length, tmp.vThis, tmp.pThis);

			return true;
		case 3:
			// The inside case returns true even when the ball leaves in time and nothing is
			// pushed.
			if (t[1] < 1.0) return true;
			tmp.cRltv.sub( this.getP1(), box.getCenter() );
			tmp.d1.set( box.getRadius() );
			tmp.d1.x += this.getRadius();
			tmp.d1.y += this.getRadius();
			tmp.d1.z += this.getRadius();

			int flagX1 = 0, flagY1 = 0, flagZ1 = 0;
			if ( tmp.cRltv.getX() < 0.0 ) {    flagX1 = -1;    tmp.d1.x += tmp.cRltv.getX();    }
			else if ( tmp.cRltv.getX() > 0.0 ) {    flagX1 =  1;    tmp.d1.x -= tmp.cRltv.getX();    }

			if ( tmp.cRltv.getY() < 0.0 ) {    flagY1 = -1;    tmp.d1.y += tmp.cRltv.getY();    }
			else if ( tmp.cRltv.getY() > 0.0 ) {    flagY1 =  1;    tmp.d1.y -= tmp.cRltv.getY();    }

			if ( tmp.cRltv.getZ() < 0.0 ) {    flagZ1 = -1;    tmp.d1.z += tmp.cRltv.getZ();    }
			else if ( tmp.cRltv.getZ() > 0.0 ) {    flagZ1 =  1;    tmp.d1.z -= tmp.cRltv.getZ();    }

			tmp.d2.set( tmp.d1 );

			// push out only along the axis with the smallest penetration
			if ( tmp.d1.getX() < tmp.d1.getY() )    tmp.d2.y = 0.0;
			if ( tmp.d1.getX() < tmp.d1.getZ() )    tmp.d2.z = 0.0;
			if ( tmp.d1.getY() < tmp.d1.getZ() )    tmp.d2.z = 0.0;
			if ( tmp.d1.getY() < tmp.d1.getX() )    tmp.d2.x = 0.0;
			if ( tmp.d1.getZ() < tmp.d1.getX() )    tmp.d2.x = 0.0;
			if ( tmp.d1.getZ() < tmp.d1.getY() )    tmp.d2.y = 0.0;

			tmp.d2.x *= flagX1;
			tmp.d2.y *= flagY1;
			tmp.d2.z *= flagZ1;

			final double e = getK() * box.getK();

			final Vector3dbl vThis = tmp.vThis;
			vThis.set( this.getVelocityPerSec() );

			this.getVelocityPerSec().scaleAdd(e * game.getFramePerSecond(), tmp.d2, this.getVelocityPerSec());

			rThis.sub(this.getVelocityPerSec(), vThis);
			addVelocityPerSec(rThis);
			return true;

		default:
			System.err.println(getClass().getName() + "#collisionNoDamage(box, ...) numInside:" + numInside + " Error!");
			return false;
		}
	}

	/**
	 * Two-body bounce along the line between the contact centres. With equal masses, both e values
	 * 1, this velocity (2,0,0), that ball still and pRltv (-2,0,0), rThis is (-2,0,0) and rThat is
	 * (2,0,0), so the velocities swap. Returns false and zero changes on a degenerate normal or
	 * NaN.
	 */
	private final boolean  restitutionNoDamage(final BallMoving that, double mThis, double mThat, double tThis, double tThat, Vector3dbl vThis, Vector3dbl vThat, Vector3dbl rThis, Vector3dbl rThat, Point3dbl pThis, Point3dbl pThat, WorkSpace tmp) {
		pThis.interpolate(this.getP0(), this.getP1(), tThis);
		pThat.interpolate(that.getP0(), that.getP1(), tThat);

		tmp.pRltv.sub(pThis, pThat);

		final double p2 = tmp.pRltv.lengthSquared();
		if (p2 == 0.0) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return false;
		}
		// The inverse is kept in tmp because the roll variant reuses it after this returns.
		tmp.inverse = 1 / p2;
		if (Double.isNaN(tmp.inverse)) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return false;
		}

		final double dThis = vThis.dot(tmp.pRltv);
		final double dThat = vThat.dot(tmp.pRltv);

		final double e = this.e * that.e;

		// Each bracket is the new normal speed from the one-dimensional impact rule minus the old
		// one; multiplying by the inverse and by pRltv turns it into a vector along the unit
		// normal.
		rThis.scale((((mThis - e * mThat) * dThis + mThat * (1.0 + e) * dThat) / (mThis + mThat) - dThis) * tmp.inverse, tmp.pRltv);
		rThat.scale((((mThat - e * mThis) * dThat + mThis * (1.0 + e) * dThis) / (mThis + mThat) - dThat) * tmp.inverse, tmp.pRltv);

		if ((Double.isNaN(rThis.x) == true) || (Double.isNaN(rThis.y) == true) || (Double.isNaN(rThis.z) == true) || (Double.isNaN(rThat.x) == true) || (Double.isNaN(rThat.y) == true) || (Double.isNaN(rThat.z) == true)) {
			rThis.set(0.0, 0.0, 0.0);
			rThat.set(0.0, 0.0, 0.0);
			return false;
		}
		else
			return true;
	}

	/**
	 * After a successful bounce, roll's axis is pRltv cross the relative velocity, and its angle
	 * is that cross product's length over |pRltv|, which is the tangential relative speed, times
	 * both frictions. On failure the angle is zeroed.
	 */
	private final boolean restitutionNoDamage(final BallMoving that, double mThis, double mThat, double tThis, double tThat, Vector3dbl vThis, Vector3dbl vThat, Vector3dbl rThis, Vector3dbl rThat, Point3dbl pThis, Point3dbl pThat, AxisAngle4dbl roll, WorkSpace tmp) {
		if (restitutionNoDamage(that, mThis, mThat, tThis, tThat, vThis, vThat, rThis, rThat, pThis, pThat, tmp)) {
			tmp.vRltv.sub(vThis, vThat);
			tmp.axis.cross(tmp.pRltv, tmp.vRltv);
			roll.setX(tmp.axis.getX());
			roll.setY(tmp.axis.getY());
			roll.setZ(tmp.axis.getZ());
			// Example: pRltv (2,0,0) and relative velocity (0,3,0) give an axis of (0,0,6) and an
			// angle of sqrt(36/4) = 3 before the frictions are applied.
			roll.setAngle(Math.sqrt(tmp.axis.lengthSquared() * tmp.inverse) * this.getFriction() * that.getFriction());
			return true;
		}
		else {
			roll.setAngle(0.0);
			return false;
		}
	}

	/**
	 * Spherical cage centred at the origin. The ball stays inside while |P1| <= R - r. If P0 was
	 * also out, the ball is pushed back by the e product times the penetration d along the unit
	 * direction of P1.
	 */
	private final boolean collisionNoDamage(CageSphere cageSphere, Vector3dbl rThat, WorkSpace tmp) {
		// Compares squared distances from the origin with (R - r)^2; a ball within that bound
		// touches nothing.
		final double r2 = Math.pow( cageSphere.getRadius() - this.getRadius(),  2.0 );
		tmp.vThat.set( this.getP1() );
		double d1 = tmp.vThat.lengthSquared();
		if ( d1 <= r2 ) {
			rThat.set( 0.0, 0.0, 0.0 );
			return false;
		}
		double d0 = this.getP0().distanceSquared(zero);
		if (d0 >= r2) {
			double d = Math.sqrt( d1 ) + this.getRadius() - cageSphere.getRadius();
			rThat.scale( - this.getE() * cageSphere.getE() * d / Math.sqrt( d1 ), tmp.vThat );
		}
		else {
			// P0 was inside and P1 is outside, so the radial part of this step's displacement is
			// reversed with the product of both k values and converted to per second. Example: P1
			// (0,9,0), step (0,2,0), k 1, 60 fps gives r = -2*18/81*60*P1 = (0,-240,0).
			final double r = ( - 1.0 - cageSphere.getK() * this.getK() ) * this.getVector().dot(tmp.vThat) / d1 * game.getFramePerSecond();
			rThat.scale( r, tmp.vThat );
		}
		return true;
	}

	/**
	 * True when P0 already lies within the sum of radii of the capsule's axis segment, meaning the
	 * ball started in contact.
	 */
	private final boolean collisionDetectEnd0(CylinderCapsule that, WorkSpace tmp) {
		double between = this.getRadius() + that.getRadius();
		double distanceSquared = distanceSquared(this.getP0(), that.getLine(), tmp);
		if (distanceSquared <= between * between) return true;
		else                                      return false;
	}

	/**
	 * Squared distance from q to the segment, with the projection clamped to the ends. Example:
	 * segment (0,0,0)-(4,0,0) and q (1,2,0) give d = 4, norm2 = 16, and 5 - 16/16 = 4.
	 */
	private final double distanceSquared(final Point3dbl q, final Line3D line, final WorkSpace tmp) {
		Point3dbl p0 = line.getP0();

		tmp.vThat.set(line.getVector());
		tmp.pq0.sub(q, p0);
		double d = tmp.vThat.dot(tmp.pq0);
		if (d <= 0.0)
			return tmp.pq0.lengthSquared();
		double norm2 = tmp.vThat.lengthSquared();
		if (d >= norm2)
			return line.getP1().distanceSquared(q);

		return tmp.pq0.lengthSquared() - d*d / norm2;
	}

	/**
	 * Like the P0 test but for P1; it also writes the nearest axis point into p for the push-out.
	 */
	private final boolean collisionDecideEnd1(CylinderCapsule that, Point3dbl p, WorkSpace tmp) {
		if (distanceSquared(that.getLine(), this.getP1(), p, tmp) <= (getRadius() + that.getRadius()) * (getRadius() + that.getRadius())) return true;
		else                                                                                                                                                                        return false;
	}

	/**
	 * Same clamped projection, also writing the closest point into p; a zero-length segment takes
	 * the P1 end.
	 */
	private final double distanceSquared(final Line3D line, final Point3dbl q, Point3dbl p, WorkSpace tmp) {
		Point3dbl p0 = line.getP0();

		tmp.vThat.set(line.getVector());
		tmp.pq0.sub(q, p0);
		double d = tmp.vThat.dot(tmp.pq0);
		if (d <= 0) {
			final double result = tmp.pq0.lengthSquared();
			p.set(line.getP0());
			return result;
		}
		double norm2 = tmp.vThat.lengthSquared();
		if (d >= norm2 || norm2 == 0.0) {
			p.set(line.getP1());
			return line.getP1().distanceSquared(q);
		}

		double t = d / norm2;
		final double result = tmp.pq0.lengthSquared() - d*t;
		p.interpolate(line.getP0(), line.getP1(), t);
		return result;
	}

	final boolean collisionNoDamage(CageGround cageGround, WorkSpace tmp) { return collisionNoDamage(cageGround, tmp.rThis); }

	/**
	 * The ground is the plane y = 0. Example: radius 1, P1y 0.8 gives d = 0.2; if P0y was 2, vy is
	 * multiplied by -e, and if P0y was 0.9, vy gains k*0.2*fps.
	 */
	private final boolean collisionNoDamage(CageGround cageGround, Vector3dbl rThis) {
		final double k = this.getK() * cageGround.getK();

		rThis.set( this.getVelocityPerSec() );
		double d;
		if ((d = this.getRadius() - this.getP1y()) > 0.0) {
			if ( this.getRadius() - this.getP0y() > 0.0 )    this.getVelocityPerSec().y += k*d * game.getFramePerSecond();
			else                                     this.getVelocityPerSec().y *= -this.e;
			rThis.sub( this.getVelocityPerSec(), rThis );
			return true;
		}
		rThis.set( 0.0, 0.0, 0.0 );
		return false;
	}

	final boolean collisionDamage(CageGround cageGround, WorkSpace tmp) {
		return collisionDamage(cageGround, tmp.rThis, this.getMass());
	}

	/**
	 * Same as the no-damage ground test; the change is undone and then reapplied by damage so the
	 * energy can be measured around it.
	 */
	private final boolean collisionDamage(CageGround cageGround, Vector3dbl rThis, double mThis) {
		final double k = this.getK() * cageGround.getK();

		rThis.set( this.getVelocityPerSec() );

		final double energy = this.getEnergy(mThis);

		double d;
		if ((d = this.getRadius() - this.getP1y()) > 0.0) {
			if ( this.getRadius() - this.getP0y() > 0.0 ) this.getVelocityPerSec().y += k*d * game.getFramePerSecond();
			else                                          this.getVelocityPerSec().y *= -this.e;
			rThis.sub( this.getVelocityPerSec(), rThis );
			this.getVelocityPerSec().sub( rThis );    // damage adds the change back
			damage( rThis, mThis, energy );
			return true;
		}
		rThis.set( 0.0, 0.0, 0.0 );
		return false;
	}

	final boolean collisionNoDamage(CageCylinderY cage, WorkSpace tmp) {
		return collisionNoDamage(cage, tmp.rThis, tmp);
	}

	/**
	 * Upright cylindrical cage on the y axis, tested in the XZ plane with the same two cases as
	 * the spherical cage.
	 */
	private final boolean collisionNoDamage(CageCylinderY cage, Vector3dbl rThis, WorkSpace tmp) {
		final double r2 = Math.pow(cage.getRadius() - this.getRadius(), 2.0);
		tmp.q2.set( this.getP1x(), this.getP1z() );
		double d1 = tmp.q2.lengthSquared();
		if ( d1 <= r2 ) {
			rThis.set( 0.0, 0.0, 0.0 );
			return false;
		}

		tmp.p2.set( this.getP0x(), this.getP0z() );
		double d0 = tmp.p2.lengthSquared();

		if ( d0 >= r2 ) {
			double d = Math.sqrt( d1 ) + this.getRadius() - cage.getRadius();
			// P0 was also outside: the push is the product of both e values times the penetration
			// d, along the XZ offset of P1.
			tmp.vThat2d.scale( - cage.getE()*this.getE() * d, tmp.q2 );
		}
		else {
			tmp.vThat.set( this.getP1x(), 0.0, this.getP1z() );
			double r = ( - 1.0 - this.getK() * cage.getK() ) * this.getVector().dot(tmp.vThat) / d1 * game.getFramePerSecond();
			tmp.vThat2d.scale( r, tmp.q2 );
		}

		// The 2D result maps back to x and z; the cage never changes the y velocity.
		rThis.set(tmp.vThat2d.getX(), 0.0, tmp.vThat2d.getY());

		return true;
	}

	/**
	 * Compares combined kinetic energy after the response with the value given; NaN raises
	 * game.alert, is logged, and returns 0.
	 */
	private final double damage(final BallMoving that, double energyBefore) {
		double energyAfter = this.getEnergy() + that.getEnergy();
		if (Double.isNaN(energyAfter)) {
			game.alert();
			String method = getClass().getName() + "#damage(" + that.getClass().getName() + ", " + energyBefore + ")";
			System.err.println(method + " energyAfter : " + energyAfter);
			return 0.0;
		}
		// The absolute value counts a gain as well as a loss, and both balls are charged the full
		// amount.
		final double energyDiff = Math.abs(energyBefore - energyAfter);

		if (Double.isNaN(energyDiff)) {
			game.alert();
			String method = getClass().getName() + "#damage(" + that.getClass().getName() + ", " + energyBefore + ")";
			System.err.println(method + " energyAfter : " + energyAfter);
			System.err.println(method + " energyDiff  : " + energyDiff);
			return 0.0;
		}

		this.damage(energyDiff);
		that.damage(energyDiff);
		return energyDiff;
	}

	/**
	 * Applies rThis itself, so callers must not have added it already. A NaN change is skipped and
	 * returns 0.
	 */
	private final double damage(Vector3dbl rThis, double mThis, double energyBefore) {
		if (Double.isNaN(rThis.getX()) || Double.isNaN(rThis.getY()) || Double.isNaN(rThis.getZ())) {
			return 0.0;
		}
		else {
			this.addVelocityPerSec( rThis );
			final double energyAfter = this.getEnergy(mThis);
			if (Double.isNaN(energyAfter)) {
				return 0.0;
			}
			final double energyDiff = Math.abs( energyBefore - energyAfter );
			if (Double.isNaN(energyDiff)) {
				game.alert();
				return 0.0;
			}
			this.damage( energyDiff );
			return energyDiff;
		}
	}

	@Override
	public String toString() {
		return 	getClass().getName()
				+ "\n P0           : " + this.getP0()
				+ "\n P1           : " + this.getP1()
				+ "\n vector       : " + this.getVector()
				+ "\n velocity/sec : " + this.getVelocityPerSec()
				+ "\n acceleration : " + this.getAcceleration()
				+ "\n radius       : " + this.getRadius()
				+ "\n isAlive()    : " + this.isAlive()
				+ "\n faction      : " + this.getFaction()
				+ "\n TTL          : " + this.getTimeToLiveSecond();
	}

	/**
	 * Velocity derived from the last step's displacement: a vector of 0.5 per frame at 60 fps
	 * gives 30 per second.
	 */
	final void calculateVelocityPerSecByFramePosition() {
		movement.setVelocityPerSecScale( this.getVector(),  game.getFramePerSecond() );
	}

	private final boolean restitutionNoDamage(Sphere that, double tThis, Vector3dbl vThis, Vector3dbl rThis, Point3dbl pThis, WorkSpace tmp) {
		return restitutionNoDamage(that.getCenter(), that.getE(), tThis, vThis, rThis, pThis, tmp);
	}

	/**
	 * One-body bounce off a fixed point: r = -(1+e)(v.n)n along the line from pThat to the contact
	 * centre, using both e values.
	 */
	private final boolean restitutionNoDamage(Point3dbl pThat, final double eThat, double tThis, Vector3dbl vThis, Vector3dbl rThis, Point3dbl pThis, WorkSpace tmp) {
		pThis.interpolate(this.getP0(), this.getP1(), tThis);

		tmp.pRltv.sub(pThis, pThat);

		final double p2 = tmp.pRltv.lengthSquared();
		if (p2 == 0.0) {
			rThis.set(0.0, 0.0, 0.0);
			return true;
		}
		else {
			final double dThis = vThis.dot(tmp.pRltv);
			final double e = this.getE() * eThat;
			rThis.scale((-1 - e) * dThis / p2, tmp.pRltv);
			return true;
		}
	}

	/**
	 * Push out of an overlap with magnitude (sum of radii - distance) times fps and both k values;
	 * the result is left in rThis for the caller to apply.
	 */
	private final boolean repulsionNoDamage(SphereSweptLine that, Point3dbl pThis, Point3dbl pThat, final double radThis, double radThat, Vector3dbl rThis, WorkSpace tmp) {
		tmp.pRltv.sub(pThat, pThis);

		final double pp = tmp.pRltv.length();
		if (pp == 0.0) {
			rThis.set(0.0, 0.0, 0.0);
			return true;
		}
		else {
			rThis.scale(-((radThis + radThat) / pp - 1.0) * game.getFramePerSecond() * this.getK() * that.getK(), tmp.pRltv);
			return true;
		}
	}

	private final boolean repulsionNoDamage(final Sphere that, final Point3dbl pThis, Vector3dbl rThis) {
		return repulsionNoDamage(that.getK(), pThis, that.getCenter(), this.getRadius(), that.getRadius(), rThis);
	}

	/**
	 * Unlike the overload above, this one adds the push itself. Example: radii sum 2 with centres
	 * 1.5 apart gives a factor of -(2/1.5 - 1) = -1/3 on the 1.5-long offset, which is 0.5 away
	 * from that ball before fps and k.
	 */
	final boolean repulsionNoDamage(final double kThat, final Point3dbl pThis, final Point3dbl pThat, final double radThis, double radThat, Vector3dbl rThis) {
		rThis.sub(pThat, pThis);

		final double pp = rThis.length();
		if (pp == 0.0)    return true;
		else {
			rThis.scale(-((radThis + radThat) / pp - 1.0) * game.getFramePerSecond() * this.getK() * kThat);
			this.addVelocityPerSec(rThis);
			return true;
		}
	}

	/**
	 * Damage is charged only when the mesh bounce lost energy.
	 */
	final boolean collisionBulletDamage(Model3d model, WorkSpace tmp) {
		final double energy = getEnergy();

		if (collisionBulletNoDamage(model, tmp)) {
			double damage = energy - getEnergy();
			if (damage > 0)    damage(damage);
			return true;
		}
		else return false;
	}
	/**
	 * Applies the averaged velocity change, then respends the distance from head to the averaged
	 * hit point along the new direction.
	 */
	final boolean collisionBulletNoDamage(Model3d model, WorkSpace tmp) {
		if (collisionBulletNoDamage(model, tmp.vThisSum, tmp.pThis, tmp)) {
			this.addVelocityPerSec( tmp.vThisSum );

			final double length = head.distance(tmp.pThis);
			tmp.vThis.set(this.getVelocityPerSec());
			tmp.vThis.normalize();
			this.scaleAdd(length, tmp.vThis, tmp.pThis);

			return true;
		}
		else    return false;
	}

	/**
	 * Tests only the centre line from P0 to head against the mesh's triangles. The covered grid
	 * cells come from (coordinate - min)*gridScale, for example min 0 and gridScale 0.5 turn x
	 * from 3.1 to 6.7 into cells 1 to 3. Hits are averaged.
	 */
	private final boolean collisionBulletNoDamage(Model3d model, Vector3dbl vThisSum, Point3dbl pThisAve, WorkSpace tmp) {
		if (this.getP0x() < this.head.x) {
			tmp.index[0][0] = (int)((this.getP0x() - model.min[0])*model.gridScale[0]);
			tmp.index[0][1] = (int)((this.head.x - model.min[0])*model.gridScale[0]);
		}
		else {
			tmp.index[0][0] = (int)((this.head.x - model.min[0])*model.gridScale[0]);
			tmp.index[0][1] = (int)((this.getP0x() - model.min[0])*model.gridScale[0]);
		}
		if (this.getP0y() < this.head.y) {
			tmp.index[1][0] = (int)((this.getP0y() - model.min[1])*model.gridScale[1]);
			tmp.index[1][1] = (int)((this.head.y - model.min[1])*model.gridScale[1]);
		}
		else {
			tmp.index[1][0] = (int)((this.head.y - model.min[1])*model.gridScale[1]);
			tmp.index[1][1] = (int)((this.getP0y() - model.min[1])*model.gridScale[1]);
		}
		if (this.getP0z() < this.head.z) {
			tmp.index[2][0] = (int)((this.getP0z() - model.min[2])*model.gridScale[2]);
			tmp.index[2][1] = (int)((this.head.z - model.min[2])*model.gridScale[2]);
		}
		else {
			tmp.index[2][0] = (int)((this.head.z - model.min[2])*model.gridScale[2]);
			tmp.index[2][1] = (int)((this.getP0z() - model.min[2])*model.gridScale[2]);
		}

		// Clamps the range into the grid; a range lying wholly outside the grid leaves the loops
		// empty.
		for (int xyz = 0; xyz < 3; ++xyz) {
			if (tmp.index[xyz][0] < 0)                  tmp.index[xyz][0] = 0;
			if (tmp.index[xyz][1] >= model.numGrids[xyz]) tmp.index[xyz][1] = model.numGrids[xyz] - 1;
		}

		// A triangle stored in several cells is tested once per call.
		tmp.judged.clear();
		vThisSum.set(0.0, 0.0, 0.0);
		pThisAve.set(0.0, 0.0, 0.0);
		int numCollision = 0;
		for (int x = tmp.index[0][0]; x <= tmp.index[0][1]; ++x) {
			for (int y = tmp.index[1][0]; y <= tmp.index[1][1]; ++y) {
				for (int z = tmp.index[2][0]; z <= tmp.index[2][1]; ++z) {
					int n = model.triangles.get(x).get(y).get(z).size();
					for (int t = 0; t < n; ++t) {
						Triangle triangle = model.triangles.get(x).get(y).get(z).get(t);
						if (tmp.judged.contains(triangle) == false) {
							tmp.judged.add(triangle);
							if (isIntersectLineSegment(triangle, this.getP0(), this.head, tmp.pThisTmp, tmp)) {
								// Reflects the velocity off the unit normal using this ball's e
								// alone: v.n of -3 with e 0.5 adds 4.5 along n.
								double r = this.getVelocityPerSec().dot(triangle.getNormalNormal());
								tmp.vThis.scale((-1.0 - this.getE()) * r, triangle.getNormalNormal());
								vThisSum.add(tmp.vThis);
								// The barycentric weights rebuild the hit point from the three
								// corners, and the points are summed for averaging.
								pThisAve.scaleAdd(tmp.pThisTmp.getX(), triangle.getCorner(0), pThisAve);
								pThisAve.scaleAdd(tmp.pThisTmp.getY(), triangle.getCorner(1), pThisAve);
								pThisAve.scaleAdd(tmp.pThisTmp.getZ(), triangle.getCorner(2), pThisAve);
								++numCollision;
							}
						}
					}
				}
			}
		}
		if (numCollision > 0) {
			vThisSum.scale(1.0 / numCollision);
			pThisAve.scale(1.0 / numCollision);
			return true;
		}
		else    return false;
	}

	/**
	 * One-sided segment test: it hits only when p0 is in front of the triangle's plane and p1
	 * behind it. On success, r holds the barycentric weights of corners 0, 1 and 2 for the hit
	 * point.
	 */
	private final boolean isIntersectLineSegment(Triangle triangle, Point3dbl p0, Point3dbl p1, Point3dbl r, WorkSpace tmp) {
		tmp.qp.sub(p0, p1);
		double d = tmp.qp.dot(triangle.getNormal());
		// A d of zero or less means the segment runs parallel to the plane or crosses from the
		// back, which does not count as a hit.
		if (d <= 0.0)    return false;

		tmp.ap.sub(p0, triangle.getCorner(0));
		// t measures how far p0 is in front of the plane; it must lie between 0 and d for the
		// crossing to happen within the segment.
		double t = tmp.ap.dot(triangle.getNormal());
		if (t < 0.0)    return false;
		if (t > d)      return false;

		tmp.ev.cross(tmp.qp, tmp.ap);

		// The weights are tested before dividing by d, which avoids a division for most misses.
		r.y = triangle.getEdge(1).dot(tmp.ev);
		if (r.getY() < 0.0)   return false;
		if (r.getY() > d)     return false;

		r.z = -triangle.getEdge(0).dot(tmp.ev);
		if (r.getZ() < 0.0)             return false;
		if (r.getY() + r.getZ() > d)    return false;

		double ood = 1.0/d;
		r.y *= ood;
		r.z *= ood;
		r.x = 1.0 - r.y - r.z;
		return true;
	}


	/**
	 * As with the bullet test, damage is charged only for a loss of energy.
	 */
	final boolean collisionDamage(Model3d model, WorkSpace tmp) {
		final double energy = getEnergy();

		if (collisionNoDamage(model, tmp)) {
			double damage = energy - getEnergy();
			if (damage > 0) damage(damage);
			return true;
		}
		else
			return false;
	}

	/**
	 * Tries the centre-line bullet test first; only if that misses does it push P1 away from every
	 * triangle within one radius, using cells widened by the radius.
	 */
	final boolean collisionNoDamage(Model3d model, WorkSpace tmp) {
		  if (collisionBulletNoDamage(model, tmp))  return true;

		tmp.vThisSum.set(0.0, 0.0, 0.0);

		int numCollision = 0;
		if (this.getP0x() < this.getP1x()) {
			tmp.index[0][0] = (int)((this.getP0x() - this.getRadius() - model.min[0])*model.gridScale[0]);
			tmp.index[0][1] = (int)((this.getP1x() + this.getRadius() - model.min[0])*model.gridScale[0]);
		}
		else {
			tmp.index[0][0] = (int)((this.getP1x() - this.getRadius() - model.min[0])*model.gridScale[0]);
			tmp.index[0][1] = (int)((this.getP0x() + this.getRadius() - model.min[0])*model.gridScale[0]);
		}
		if (this.getP0y() < this.getP1y()) {
			tmp.index[1][0] = (int)((this.getP0y() - this.getRadius() - model.min[1])*model.gridScale[1]);
			tmp.index[1][1] = (int)((this.getP1y() + this.getRadius() - model.min[1])*model.gridScale[1]);
		}
		else {
			tmp.index[1][0] = (int)((this.getP1y() - this.getRadius() - model.min[1])*model.gridScale[1]);
			tmp.index[1][1] = (int)((this.getP0y() + this.getRadius() - model.min[1])*model.gridScale[1]);
		}
		if (this.getP0z() < this.getP1z()) {
			tmp.index[2][0] = (int)((this.getP0z() - this.getRadius() - model.min[2])*model.gridScale[2]);
			tmp.index[2][1] = (int)((this.getP1z() + this.getRadius() - model.min[2])*model.gridScale[2]);
		}
		else {
			tmp.index[2][0] = (int)((this.getP1z() - this.getRadius() - model.min[2])*model.gridScale[2]);
			tmp.index[2][1] = (int)((this.getP0z() + this.getRadius() - model.min[2])*model.gridScale[2]);
		}

		for (int xyz = 0; xyz < 3; ++xyz) {
			if (tmp.index[xyz][0] < 0)                  tmp.index[xyz][0] = 0;
			if (tmp.index[xyz][1] >= model.numGrids[xyz]) tmp.index[xyz][1] = model.numGrids[xyz] - 1;
		}

		this.judged.clear();
		for (int x = tmp.index[0][0]; x <= tmp.index[0][1]; ++x) {
			for (int y = tmp.index[1][0]; y <= tmp.index[1][1]; ++y) {
				for (int z = tmp.index[2][0]; z <= tmp.index[2][1]; ++z) {
					for (int t = 0; t < model.triangles.get(x).get(y).get(z).size(); ++t) {
						Triangle triangle = model.triangles.get(x).get(y).get(z).get(t);
						if (this.judged.contains(triangle) == false) {
							this.judged.add(triangle);
							double d = calcClosestPoint(triangle, this.getP1(), tmp.pThis, tmp);
							if (d < this.getRadiusSquared()) {
								tmp.vThis.sub(tmp.pThis, this.getP1());
								// Turns q - P1 into a push away from q of (radius -
								// distance)*fps*k; radius 1 with distance 0.8 gives factor -0.25
								// on a 0.8 offset, which is 0.2 outward.
								tmp.vThis.scale(-(this.getRadius() / Math.sqrt(d) - 1.0) * game.getFramePerSecond() * this.getK());
								tmp.vThisSum.add(tmp.vThis);
								++numCollision;
							}
						}
					}
				}
			}
		}
		// The pushes are averaged, not summed, so several close triangles do not multiply the
		// push-out.
		if (numCollision > 0) {
			tmp.vThisSum.scale(1.0 / numCollision);
			this.addVelocityPerSec( tmp.vThisSum );
			return true;
		}
		else return false;
	}

	/**
	 * Finds the point q of the triangle nearest p by testing which corner, edge or interior region
	 * p projects into, and returns the squared distance between them.
	 */
	private final double calcClosestPoint(Triangle triangle, Point3dbl p, Point3dbl q, WorkSpace tmp) {
		  tmp.ap.sub(p, triangle.getCorner(0));
		double d1 = triangle.getEdge(0).dot(tmp.ap);
		double d2 = triangle.getEdge(1).dot(tmp.ap);
		if (d1 <= 0.0 && d2 <= 0.0) { // vertex a
			q.set(triangle.getCorner(0));
			return p.distanceSquared(q);
		}

		tmp.bp.sub(p, triangle.getCorner(1));
		double d3 = triangle.getEdge(0).dot(tmp.bp);
		double d4 = triangle.getEdge(1).dot(tmp.bp);
		if (d3 >= 0.0 && d4 <= d3) { // vertex b
			q.set(triangle.getCorner(1));
			return p.distanceSquared(q);
		}

		double vc = d1*d4 - d3*d2;
		if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) { // edge ab
			double v = d1 / (d1 - d3);
			q.scaleAdd(v, triangle.getEdge(0), triangle.getCorner(0));
			return p.distanceSquared(q);
		}

		tmp.cp.sub(p, triangle.getCorner(2));
		double d5 = triangle.getEdge(0).dot(tmp.cp);
		double d6 = triangle.getEdge(1).dot(tmp.cp);
		if (d6 >= 0.0 && d5 <= d6) { // vertex c
			q.set(triangle.getCorner(2));
			return p.distanceSquared(q);
		}

		double vb = d5*d2 - d1*d6;
		if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) { // edge ac
			double w = d2 / (d2 - d6);
			q.scaleAdd(w, triangle.getEdge(1), triangle.getCorner(0));
			return p.distanceSquared(q);
		}

		double va = d3*d6 - d5*d4;
		double d43 = d4 - d3;
		double d56 = d5 - d6;
		if (va <= 0.0 && d43 >= 0.0 && d56 >= 0.0) { // edge bc
			double w = d43 / (d43 + d56);
			q.scaleAdd(w, triangle.getEdge(2), triangle.getCorner(1));
			return p.distanceSquared(q);
		}

		// Interior region: v and w are the barycentric weights along edges 0 and 1 from corner 0.
		double denom = 1.0 / (va+vb+vc);
		double v = vb * denom;
		double w = vc * denom;
		q.scaleAdd(v, triangle.getEdge(0), triangle.getCorner(0));
		q.scaleAdd(w, triangle.getEdge(1), q);
		return p.distanceSquared(q);
	}

	/**
	 * Applies the one-body bounce off the other segment and charges damage only for energy lost.
	 */
	final boolean restitutionDamage(final SphereSweptLine that, double tThis, double tThat, Vector3dbl vThis, Vector3dbl rThis, Point3dbl pThis, Point3dbl pThat, WorkSpace tmp) {
		restitutionNoDamage(that, tThis, tThat, vThis, rThis, pThis, pThat, tmp);
		final double energyBefore = getEnergy();
		this.addVelocityPerSec(rThis);

		final double energyAfter = getEnergy();
		final double energyDiff = energyBefore - energyAfter;
		if (energyDiff > 0.0)
			this.damage(energyDiff);
		return true;
	}

	/**
	 * Treats that segment's contact point as fixed and reflects this velocity with both e values;
	 * coincident points leave rThis at zero.
	 */
	final boolean restitutionNoDamage(final SphereSweptLine that, double tThis, double tThat, Vector3dbl vThis, Vector3dbl rThis, Point3dbl pThis, Point3dbl pThat, WorkSpace tmp) {
		pThis.interpolate(this.getP0(), this.getP1(), tThis);
		pThat.interpolate(that.getP0(), that.getP1(), tThat);

		tmp.pRltv.sub(pThis, pThat);

		final double p2 = tmp.pRltv.lengthSquared();
		if (p2 == 0.0) {
			rThis.set(0.0, 0.0, 0.0);
			return true;
		}
		else {
			final double quadP2 = 1.0 / p2;
			final double dThis = vThis.dot(tmp.pRltv);
			final double e = this.getE() * that.getE();
			rThis.scale((-1.0 - e) * dThis*quadP2, tmp.pRltv);
			return true;
		}
	}

	final Point3dbl getHead() { return head; }

	final void setModels(ArrayList<Model3d> models) { this.models = models; }

	final ArrayList<Model3d> getModels() { return models; }

	final int getPhaseStart() { return phaseStart; }
	final int getPhaseEnd() { return phaseEnd; }
	final void setPhaseStart(int phaseStart) { this.phaseStart = phaseStart; }
	final void setPhaseEnd(int phaseEnd) { this.phaseEnd = phaseEnd; }
}
