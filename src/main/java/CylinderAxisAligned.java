/*
 * Tests collisions between a cylinder lying along one coordinate axis and moving spheres
 * (SphereSweptLine), singly or in a Balls group. Each check first compares the squared distance to
 * the swept segment with the sum of the radii, then uses collisionDecide for the contact times. It
 * then either pushes the sphere back with repulsionNoDamage or adds a restitution velocity,
 * optionally turning the kinetic energy lost into damage. Subclasses supply the axis-specific
 * distance, contact-time and response methods. Static state holds the slice count read from
 * Stage.xml and a display list that initDisplayList must build, with GL available, before
 * glCallList is used.
 */
import com.jogamp.opengl.glu.GLUquadric;

import org.w3c.dom.Element;

/**
 * X軸、Y軸、Z軸のいずれかに沿う立体端面付き円柱同士の衝突
 *
 */
abstract class CylinderAxisAligned extends ColliderColored
{

	/** 半径 */
	double radius = 1.0;
	/**
	 * Defaults of -4096 and 4096, replaced only by the three-argument constructor.
	 */
	double min = -4096.0;
	double max = 4096.0;


	static private int slices;
	static private int stacks = 1;
	/**
	 * Created when the class is initialised, so glu must already be usable at that point.
	 */
	static private GLUquadric quad = glu.gluNewQuadric();
	static private int cylinderAA;


	/**
	 * Takes slices from the ball/slice value in Stage.xml and falls back to 6 if the file is
	 * absent or the value is below 3. For example, 2.5 gives 6 and 8.9 is truncated by the cast to
	 * 8.
	 */
	static
	{
		Element xml = XMLUtility.getRoot("Stage.xml");
		if (null == xml)
		{
			slices = 6;
		}
		else
		{
			if (XMLUtility.getDouble(xml, "ball", "slice", 6.0) >= 3.0)
			{
				slices = (int)XMLUtility.getDouble(xml, "ball", "slice", 6.0);
			}
			else
			{
				slices = 6;
			}
		}
	}

	/**
	 * Records a cylinder of radius 1 and height 1 into a new display list; callers scale it to
	 * size.
	 */
	static void initDisplayList()
	{
		try
		{
			cylinderAA = glutil.getGl().glGenLists(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		glutil.glNewList(cylinderAA);
		glu.gluCylinder(quad, 1.0, 1.0, 1.0, slices, stacks);
		glutil.getGl().glEndList();
	}

	CylinderAxisAligned(double r)
	{
		radius = r;
	}


	CylinderAxisAligned(double r, double min, double max)
	{
		this(r);
		this.min = min;
		this.max = max;
	}

	/**
	 * Finds the squared distance to the segment and its nearest point. If d is not positive the
	 * nearest point is P0; if d reaches norm2, or the segment has zero length, it is P1. Otherwise
	 * t = d/norm2 and the result is |Vrltv0|² - d·t. Example: Vrltv0=(2,1), Vthat=(4,0) give d=8,
	 * norm2=16, t=0.5 and 5-4=1.
	 */
	final double distanceSquared(Vector2dbl Vrltv0, Vector2dbl Vrltv1, Vector2dbl Vthat, Line3D that, Point3dbl Pthat)
	{
		double d = Vrltv0.dot(Vthat);
		if (d <= 0.0)
		{
			Pthat.set(that.getP0());
			return Vrltv0.lengthSquared();
		}
		double norm2 = Vthat.lengthSquared();
		if (d >= norm2 || norm2 == 0.0)
		{
			Pthat.set(that.getP1());
			return Vrltv1.lengthSquared();
		}
		else
		{
			double t = d / norm2;
			Pthat.interpolate(that.getP0(), that.getP1(), t);//Vrltv0+Vthat*t
			//dot(P0+Vrltv0+Vthat*t)=0を解いてt=d/(Vthat・Vthat)等
			return Vrltv0.lengthSquared() - d * t;
		}
	}

	/**
	 * Like the overload above, but it negates the dot product and reports no nearest point.
	 * Example: Vrltv0=(-2,1), Vthat=(4,0) give d=8 and 5-64/16=1.
	 */
	final double distanceSquared(Vector2dbl Vrltv0, Vector2dbl Vrltv1, Vector2dbl Vthat, Line3D that)
	{
		double d = -Vrltv0.dot(Vthat);
		if (d <= 0.0)
		{
			return Vrltv0.lengthSquared();
		}
		double norm2 = Vthat.lengthSquared();
		if (d >= norm2 || norm2 == 0.0)
		{
			return Vrltv1.lengthSquared();
		}
		else
		{
			try
			{
				return Vrltv0.lengthSquared() - d * d / norm2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				String log = getClass().getName() + "#distanceSquared(" + Vrltv0 + "," + Vrltv1 + "," + Vthat + "," + that + ")";
				System.err.println(log);
			}
			return -1;
		}
	}

	/**
	 * 戻すのみ衝突判定
	 */
	final boolean collisionDetect(Balls that, WorkSpace tmp)
	{
		// Stops at the first part of the group that touches.
		for (int i = 0; i < that.getSize(); i++)
		{
			if (collisionDetect(that.getPart(i), tmp))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 戻すのみ当りをとる
	 */
	final boolean collisionNoDamage(Balls that, WorkSpace tmp)
	{
		boolean result = false;
		// Collects the push-back of every hit part so that one averaged correction is applied
		// afterwards.
		tmp.rThatSum.set(0.0, 0.0, 0.0);
		int numCollision = 0;
		for (int i = 0; i < that.getSize(); i++)
		{
			tmp.rThat.set(0.0, 0.0, 0.0);
			if (collisionNoDamage(that.getPart(i), tmp.rThat, tmp))
			{
				numCollision++;
				tmp.rThatSum.add(tmp.rThat);//crashedは操作してない
				result = true;
			}
		}
		if (numCollision > 0)
		{
			// Adds the mean response to the group's velocity. Example: two hits with (1,0,0) and
			// (3,0,0) add (2,0,0).
			that.getVelocityPerSec().scaleAdd(1.0 / (double)numCollision, tmp.rThatSum, that.getVelocityPerSec());
		}
		return result;
	}

	/**
	 * Uses the group mass and leaves the response vector in tmp.rThat.
	 */
	final double collisionDamage(BallMoving that, WorkSpace tmp)
	{
		return collisionDamage(that, that.getMass(), tmp.rThat, tmp);
	}

	final boolean collisionNoDamage(BallMoving that, WorkSpace tmp)
	{
		return collisionNoDamage(that, tmp.rThat, tmp);
	}

	/**
	 * 衝突で失われたエネルギーをダメージとして与え、その量を返す
	 */
	final double collisionDamage(BallMoving that, double mThat, Vector3dbl rThat, WorkSpace tmp)
	{
		rThat.set(0.0, 0.0, 0.0);//crashedは操作してない
		if (!collisionDetect(that, tmp))
		{
			return 0.0;
		}

		double[] t = new double[]{0.0, 0.0};
		// If collisionDecide returns false, t stays {0,0}, so the range check below also fails and
		// the restitution branch runs with time 0.
		if (collisionDecide(that, t, tmp.pThis, tmp) && t[0] < 0.0 && 1.0 < t[1])
		{//全部ではじいてしまうとダメージをとっても問題ないような状態でも1フレームすべては予測できないので戻す

			that.repulsionNoDamage(getK(), that.getP1(), tmp.pThis, that.getRadius(), getRadius(), rThat);//crashedは操作してない
			return 0.0;
		}
		else if (t[0] < 0.0 || 1.0 < t[0])
		{

			return 0.0;
		}
		else
		{
			// Damage is the absolute change in energy. Example: energy 10 before and 6 after gives
			// damage 4.
			double energyBefore = that.getEnergy(mThat);
			restitutionNoDamage(that, t[0], that.getVelocityPerSec(), rThat, tmp);
			that.addVelocityPerSec(rThat);
			double energyAfter = that.getEnergy(mThat);
			double energyDiff = Math.abs(energyBefore - energyAfter);//ふつう非負の値
			that.damage(energyDiff);//衝突位置は無視する
			return energyDiff;
		}
	}

	/**
	 * 自分の動きに対して戻すのみ衝突
	 */
	final boolean collisionNoDamage(BallMoving that, Vector3dbl Rthat, WorkSpace tmp)
	{
		Rthat.set(0.0, 0.0, 0.0);//crashedは操作してない
		if (!collisionDetect(that, tmp))
		{
			return false;
		}

		double[] t = new double[]{0.0, 0.0};
		// Same time classification as collisionDamage, but no energy is measured and no damage is
		// applied.
		if (collisionDecide(that, t, tmp.pThis, tmp) && t[0] < 0.0 && 1.0 < t[1])
		{//全部ではじいてしまうとダメージをとっても問題ないような状態でも1フレームすべては予測できないので戻す

			that.repulsionNoDamage(getK(), that.getP1(), tmp.pThis, that.getRadius(), getRadius(), Rthat);//crashedは操作してない
			t = null;
			return true;
		}
		else if (t[0] < 0.0 || 1.0 < t[0])
		{
			//この場合何もしない
			t = null;
			return false;
		}
		else
		{
			restitutionNoDamage(that, t[0], that.getVelocityPerSec(), Rthat, tmp);
			that.addVelocityPerSec(Rthat);
			t = null;
			return true;
		}
	}


	/**
	 * 自分の動きに対して衝突の応答速度を返す
	 */
	abstract void restitutionNoDamage(SphereSweptLine that, double Tthat, Vector3dbl Vthat, Vector3dbl Rthat, WorkSpace tmp);

	/**
	 * 衝突の時刻と接触点を返す
	 */
	abstract boolean collisionDecide(SphereSweptLine that, double[] t, Point3dbl pThis, WorkSpace tmp);


	/**
	 * 自分の動きに対して衝突の応答速度を返す
	 */
	final boolean restitutionNoDamage(SphereSweptLine that, double Tthat, Vector3dbl Vthat, Vector3dbl Vrltv, Vector3dbl Rthat, WorkSpace tmp)
	{
		// Returns R = -(1+e)(V·N)/|N|² N, with e the product of both coefficients, and leaves R at
		// zero when N has zero length. Example: V=(0,-2,0), N=(0,1,0), e=0.5 give R=(0,3,0), so
		// the velocity becomes (0,1,0).
		Rthat.set(0.0, 0.0, 0.0);//crashedは操作してない
		double P2 = Vrltv.lengthSquared();
		if (P2 == 0.0)
		{
			return false;
		}
		else
		{
			double quadP2 = 1.0 / P2;
			double Dthat = Vthat.dot(Vrltv);
			double e = this.e * that.e;
			Rthat.scale((-1.0 - e) * Dthat * quadP2, Vrltv);
			return true;
		}
	}

	final double getRadius()
	{
		return radius;
	}

	/**
	 * 球からの距離が半径以下か判定する
	 */
	final boolean collisionDetect(Point3dbl center, double radius)
	{
		if (distanceSquared(center) <= (this.radius + radius) * (this.radius + radius))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 動く球と衝突を判定する
	 */
	final boolean collisionDetect(SphereSweptLine that, WorkSpace tmp)
	{
		// Uses the sphere's whole swept segment, so a hit anywhere along this step's motion
		// counts.
		double between = getRadius() + that.getRadius();
		double distanceSquared = distanceSquared(that.getLine(), tmp);
		if (distanceSquared <= between * between)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 線分との最短距離の2乗を返す
	 */
	abstract double distanceSquared(Line3D that, WorkSpace tmp);

	/**
	 * 点との距離の2乗を返す
	 */
	abstract double distanceSquared(Point3dbl center);


	/**
	 * 時刻を出す
	 */
	final boolean collisionDecide(Vector2dbl P0P1, Vector2dbl Q0P0, SphereSweptLine that, double[] t)
	{
		//dot((Vrltv0+Vthat*t)・(Vrltv0+Vthat*t))=(r+that.radius)^2を解いてtを求める
		double P0P1_P0P1 = P0P1.dot(P0P1);
		// Solves A t² + 2B t + C = 0 with discriminant B²-AC. Example: P0P1=(4,0), Q0P0=(-3,0) and
		// a radius sum of 1 give A=16, B=-12, C=8, D1=16, and so t=0.5 and 1.0.
		double P0P1_Q0P0 = P0P1.dot(Q0P0);
		double Q0P0_Q0P0 = Q0P0.dot(Q0P0);

		double A = P0P1_P0P1;
		double B = P0P1_Q0P0;
		double C = Q0P0_Q0P0 - (this.getRadius() + that.getRadius()) * (this.getRadius() + that.getRadius());

		double D1 = B * B - A * C;
		if (D1 < 0.0)
		{
			return false;
		}
		else
		{
			double sqrtD = Math.sqrt(D1);
			t[0] = (-B - sqrtD) / A;
			t[1] = (-B + sqrtD) / A;
			return true;
		}
	}

	abstract void draw();

	/**
	 * Draws the list built by initDisplayList, which must already have run.
	 */
	static final void glCallList()
	{
		glutil.getGl().glCallList(cylinderAA);
	}
}
