/*
 * Fires oriented balls from a per-gun pool, reusing dead bullets and growing the pool when none is
 * free. The constructor fills the pool with dead bullets. The setters push mass, durability,
 * lifetime and faction to every pooled bullet. fire picks a dead bullet, appends it to the shared
 * global list, then sets its pose, lifetime and velocity. Subclasses create new bullets through
 * getNewBallMovingOriented.
 */
import java.util.ArrayList;
import java.util.List;

abstract class GunBallMovingOriented extends Gun
{
	ArrayList<BallMovingOriented>	bullets	= new ArrayList<BallMovingOriented>(0);
	/**
	 * Shared list that fired bullets are appended to; set by the constructor or by
	 * setBulletsGlobal.
	 */
	List<BallMovingOriented>		bulletsGlobal;
	double							bulletDurability;

	GunBallMovingOriented(double							fireInterval
					   ,double							bulletTimeToLive
					   ,double							trailTimeLengthSec
					   ,FirstPersonView		shooter
					   ,List<BallMovingOriented>			bullets)
	{
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets, 0, 0, 0);
	}
	GunBallMovingOriented(double							fireInterval
				 ,double							bulletTimeToLive
				 ,double							trailTimeLengthSec
				 ,FirstPersonView		shooter
				 ,List<BallMovingOriented>			bullets
				 ,double							x
				 ,double							y
				 ,double							z)
	{
		// Pool size is (int)((lifetime + trail + 0.5) / interval + 2); for example 1 s, 0.5 s and
		// 0.5 s give 6.
		this(fireInterval, bulletTimeToLive
				, (int)((bulletTimeToLive+trailTimeLengthSec+0.5)/fireInterval+1+1)
				, trailTimeLengthSec
				, shooter, bullets, x, y, z);
	}
	GunBallMovingOriented(double							fireInterval
				 ,double							bulletTimeToLive
				 ,int									magazineCapacity
				 ,double							trailTimeLengthSec
				 ,FirstPersonView		shooter
				 ,List<BallMovingOriented>			bullets
				 ,double							x
				 ,double							y
				 ,double							z)
	{
		super(fireInterval, bulletTimeToLive, shooter, x, y, z);
		final String methodName	= getClass().getName()+"(...)";
		bulletsGlobal	= bullets;
System.out.println( methodName+" bulletsGlobal "+bulletsGlobal);
		// Each pre-made bullet starts dead so fire can take it. getNewBallMovingOriented runs
		// during construction, so a subclass version must not rely on the subclass's own fields
		// being initialised.
		for(int i=0;i<magazineCapacity;i++)
		{
			this.bullets.add(getNewBallMovingOriented());
			this.bullets.get(i).setTimeToLiveSecond(bulletTimeToLive);
			this.bullets.get(i).setDead();
		}
		setMagazineCapacity(magazineCapacity);
	}

	abstract BallMovingOriented getNewBallMovingOriented();

	/**
	 * Sets mass of the bullet for all bullets.
	 * @param mass
	 */
	@Override
	public final void setBulletMass(double mass)
	{
		bulletMass	= mass;
		for(BallMovingOriented bullet:bullets)
		{
			bullet.setMass(mass);
		}
	}
	final void setBulletDurability(double value)
	{
		bulletDurability	= value;
		for(BallMovingOriented bullet:bullets)
		{
			bullet.setDurability(value);
		}
	}

	@Override
	final void setBulletTimeToLive(double ttl)
	{
		bulletTimeToLiveSecond	= ttl;
		for(BallMovingOriented bullet:bullets)
		{
			bullet.setTimeToLiveSecond(ttl);
		}
	}

	@Override
	final void setBulletFaction(Faction faction)
	{
		super.setBulletFaction(faction);
		for(BallMovingOriented bullet:bullets)
		{
			bullet.setFaction(faction);
		}
	}

	@Override
	void fire()
	{
		super.fireBlank();
		BallMovingOriented bullet=null;
		// The first dead bullet in pool order is reused.
		for(BallMovingOriented b:bullets)
		{
			if(b.isDead())
			{
				bullet	= b;
				break;
			}
		}
		// With the pool exhausted, the sizes are reported on stderr and the pool grows by one.
		if(bullet==null)
		{
			final String methodName=getClass().getName()+"#fire()";
			System.err.println( methodName+" bullets.size():"+bullets.size());
			System.err.println( methodName+" bulletsGlobal.size():"+bulletsGlobal.size());
			bullet	= getNewBallMovingOriented();
			bullets.add( bullet);
		}

		// Appended on every shot, so a reused bullet can appear in the global list more than once.
		bulletsGlobal.add( bullet);
		bullet.reset();
		bullet.setAlive();
		bullet.set( muzzlePositionTmp, muzzleDirectionTmp, shooter.getUpper());
		(bullet).setDirection( muzzleDirectionTmp);
		(bullet).setUpper( shooter.getUpper());
		bullet.resetTrailPosition(muzzlePositionTmp);
		bullet.setDurabilityMax( bulletDurability);
		bullet.setMass( getBulletMass());
		bullet.setTimeToLiveSecond(bulletTimeToLiveSecond);
		bullet.setInertiaOfMove( bulletInertia);
		// Velocity is muzzle speed times direction plus the shooter's velocity. For example, speed
		// 100 along (0,0,-1) from a shooter moving at (1,0,0) gives (1,0,-100).
		bullet.getVelocityPerSec().scale(getMuzzleVelocityPerSec(), muzzleDirectionTmp);
		bullet.addVelocityPerSec( shooter.getVelocityPerSec());
	}

	/**
	 * Empties only the local pool; bulletsGlobal keeps its entries, and later shots create fresh
	 * bullets.
	 */
	void clear()
	{
		bullets.clear();
	}

	final void setBulletsGlobal(List<BallMovingOriented> bulletsGlobal)
	{
		this.bulletsGlobal	= bulletsGlobal;
	}
}
