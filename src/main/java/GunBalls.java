/*
 * Fires Balls bullets from a per-gun pool and appends each shot to a shared global list. At
 * construction the pool is filled with dead bullets of zero lifetime and durability. The setters
 * push durability, mass, lifetime and faction to every pooled bullet. fire reuses the first dead
 * bullet or grows the pool by one.
 */
import java.util.ArrayList;

abstract class GunBalls extends Gun
{
	ArrayList<Balls>	bullets	= new ArrayList<Balls>(0);
	ArrayList<Balls>	bulletsGlobal;
	double				bulletDurability;

	GunBalls(double							fireInterval
					   ,double							bulletTimeToLive
					   ,double							trailTimeLengthSec
					   ,FirstPersonView		shooter
					   ,ArrayList<Balls>		bullets)
	{
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, bullets, 0, 0, 0);
	}
	GunBalls(double							fireInterval
				 ,double							bulletTimeToLive
				 ,double							trailTimeLengthSec
				 ,FirstPersonView		shooter
				 ,ArrayList<Balls>			bullets
				 ,double							x
				 ,double							y
				 ,double							z)
	{
		super(fireInterval, bulletTimeToLive, shooter, x, y, z);
		bulletsGlobal	= bullets;
		// The bound is compared as a double, so the count is rounded up. Lifetime 1 s, trail 0 and
		// interval 0.4 s give 1.5/0.4+2 = 5.75, hence 6 bullets, where the int cast in the other
		// guns gives 5.
		for(int i=0;i<(bulletTimeToLive+trailTimeLengthSec+0.5)/fireInterval+1+1;i++)
		{
			this.bullets.add( getNewBalls());
			this.bullets.get(i).setTimeToLive(0.);
			this.bullets.get(i).setDurability(0.  );
			this.bullets.get(i).setDead(          );
		}
	}

	abstract Balls getNewBalls();

	final void setBulletDurability(double value)
	{
		bulletDurability	= value;
		for(Balls bullet:bullets)
		{
			bullet.setDurability(value);
		}
	}

	/**
	 * Sets mass of the bullet for all bullets.
	 * @param mass
	 */
	@Override
	public final void setBulletMass(double mass)
	{
		bulletMass	= mass;
		for(Balls bullet:bullets)
		{
			bullet.setMass(mass);
		}
	}

	@Override
	final void setBulletTimeToLive(double ttl)
	{
		bulletTimeToLiveSecond	= ttl;
		for(Balls bullet:bullets)
		{
			bullet.setTimeToLive(ttl);
		}
	}

	@Override
	final void setBulletFaction(Faction faction)
	{
		super.setBulletFaction(faction);
		for(Balls bullet:bullets)
		{
			bullet.setFaction(faction);
		}
	}

	@Override
	final void fire()
	{
		super.fireBlank();
		Balls bullet=null;
		for(Balls b:bullets)
		{
			if(b.isDead())
			{
				bullet	= b;
				break;
			}
		}
		if(bullet==null)
		{
			// With no dead bullet free, the size is logged and the pool grows by one.
			System.err.println( getClass().getName()+"#fire()"+" bullets.size():"+bullets.size());
			bullet	= getNewBalls();
			bullets.add( bullet);
		}
		bullet.setAlive();
		bullet.setPosition( muzzlePositionTmp);
		bullet.resetTrailPosition(muzzlePositionTmp);
		bullet.setDurability( bulletDurability);
		bullet.setMass( bulletMass);
		bullet.setTimeToLive(bulletTimeToLiveSecond);
		// Velocity is speed times direction only; the shooter's velocity is not added here.
		bullet.getVelocityPerSec().scale( muzzleSpeedPerSec, muzzleDirectionTmp);

		// Appended after setup on every shot, so a reused bullet may appear in the list again.
		bulletsGlobal.add( bullet);
	}

	void clear()
	{
		bullets.clear();
	}
}
