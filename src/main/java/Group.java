/*
 * Tracks one wave of enemy NPCs and the projectiles they fire, so callers can ask whether every
 * foe or every projectile is finished. Foes come in two kinds kept in separate lists, and addFoe
 * hands each foe this group's shared missile and bullet lists. The status checks keep forward-only
 * cursors that skip entries already found dead. clear empties every list and rewinds the cursors.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Group
{
	/**
	 * Stays Double.MAX_VALUE when the group is built without a time.
	 */
	double							presentTime		= Double.MAX_VALUE;
	/**
	 * CopyOnWriteArrayList, so a for-each here walks a snapshot, and adding a foe meanwhile cannot
	 * throw ConcurrentModificationException.
	 */
	final List<BallMovingOriented>	foesBall		= new CopyOnWriteArrayList<BallMovingOriented>();	// Enemy NPC.
	private final ArrayList<Balls>	foesBalls		= new ArrayList<Balls>(0);							// Enemy NPC.
	/**
	 * Index of the first foe not yet seen dead. Entries below it are never checked again, so the
	 * checks hold only while dead foes stay dead.
	 */
	int								foesBallAliveFirst = 0;
	int								foesBallsAliveFirst =0;
	volatile int					missilesAliveFirst	= 0;
	volatile int					bulletsAliveFirst	= 0;
	/**
	 * Rewritten by isBulletsDeadAll: 1 when it finds a live projectile, otherwise 0.
	 */
	int								bulletsAliveNum		= 0;
	final ArrayList<Missile>		missilesFoe			= new ArrayList<Missile>(0);			// NPC's bullets.
	final ArrayList<BallMoving>		bulletsFoe			= new ArrayList<BallMoving>(0);		// NPC's bullets.

	Group(double time)
	{
		// On a new object the lists are empty, so this only zeroes the cursors; presentTime is set
		// after it.
		clear();
		(presentTime) = time;
	}
	Group()
	{
		this(Double.MAX_VALUE);
	}

	final void addFoe(BallMovingOriented foe)
	{
	final String methodName=getClass().getName()+"#"+"addFoe(BallMovingOriented)";
		System.out.println(methodName+" start");
		// Revived with an unlimited lifetime, so the foe stays in play until something marks it
		// dead.
		foe.setAlive();
		foe.setTimeToLiveSecond(Double.MAX_VALUE);
		// Gives the foe this group's projectile lists and the group itself; these are the lists
		// the bullet checks below scan.
		foe.missilesEntry(missilesFoe);
		foe.bulletsEntry(bulletsFoe);
		foe.bulletsEntry(this);
		System.out.println(methodName+" this. bulletsFoe.size():"+bulletsFoe.size());
		System.out.println(methodName+" this.missilesFoe.size():"+missilesFoe.size());
		foesBall.add(foe);
		System.out.println(methodName+" foesBall.size():"+foesBall.size());
		System.out.println(methodName+" end");
	}

	final void addFoe(Balls foe)
	{
	final String methodName=getClass().getName()+"#"+"addFoe(Balls)";
		System.out.println(methodName+" start");
		// Same steps as the other addFoe, but with setTimeToLive in place of setTimeToLiveSecond.
		foe.setAlive();
		foe.setTimeToLive(Double.MAX_VALUE);
		foe.missilesEntry(missilesFoe);
		foe.bulletsEntry(bulletsFoe);
		foe.bulletsEntry(this);
		System.out.println(methodName+" this. bulletsFoe.size():"+bulletsFoe.size());
		System.out.println(methodName+" this.missilesFoe.size():"+missilesFoe.size());
		foesBalls.add(foe);
		System.out.println(methodName+" foesBalls.size():"+foesBalls.size());
		System.out.println(methodName+" end");
	}

	/**
	 * Returns true if all enemy characters are dead.
	 *
	 * @return Returns true if all enemy characters are dead.
	 */
	final boolean isFoesDeadAll()
	{
		// Scans from the cursor and moves it past each dead foe, stopping at the first live one.
		// Example: foes dead, dead, alive move the cursor from 0 to 2 and return false, and the
		// next call starts at 2. Two empty lists return true.
		for(int i=foesBallAliveFirst,n=getFoesBallSize();i<n;i++)
		{
			if(!getFoesBall(i).isDead())return(false);
			foesBallAliveFirst++;
		}
		for(int i=foesBallsAliveFirst,n=getFoesBallsSize();i<n;i++)
		{
			if(!getFoesBalls(i).isDead())return(false);
			foesBallsAliveFirst++;
		}
		return(true);
	}

	final void setFoesDeadAll()
	{
	final String methodName=getClass().getName()+"#"+"setFoesDeadAll()";
		System.out.println(methodName+" start");
		System.out.println(methodName+" foesBall .size() : "+foesBall.size());
		System.out.println(methodName+" foesBalls.size() : "+foesBalls.size());
		// Only marks the foes dead; the cursors catch up on the next isFoesDeadAll.
		for(BallMovingOriented foe:foesBall)
		{
			foe.setDead();
		}
		for(Balls foe:foesBalls)
		{
			foe.setDead();
		}
		System.out.println(methodName+" end");
	}

	/**
	 * Returns true if all bullets and missiles are exploded.
	 *
	 * @return Returns true if all bullets and missiles are exploded.
	 */
	final boolean isBulletsDeadAll()
	{
		boolean	result	= true;
		// Missiles are checked before bullets, and the first live one ends the scan, so the count
		// never passes 1. Both scans advance their cursor in the same way as isFoesDeadAll.
		bulletsAliveNum = 0;
		for(int i=missilesAliveFirst,n = missilesFoe.size(); i < n; i++)
		{
			if(! missilesFoe.get( i).isDead())
			{
				result	= false;
				bulletsAliveNum++;
				return( false);
			}
			missilesAliveFirst++;
		}
		for(int i=bulletsAliveFirst,n = bulletsFoe.size(); i < n; i++)
		{
			if(! bulletsFoe.get( i).isDead())
			{
				result	= false;
				bulletsAliveNum++;
				return( false);
			}
			bulletsAliveFirst++;
		}
		return( result);
	}

	final void setBulletsDeadAll()
	{
	final String methodName	= getClass().getName()+"#"+"setBulletsDeadAll()";
		System.out.println( methodName+" start");
		System.out.println( methodName+" missilesFoe.size():"+missilesFoe.size());
		System.out.println( methodName+"  bulletsFoe.size():"+ bulletsFoe.size());
		for(Missile missile:missilesFoe)
		{
			missile.setDead();
		}
		for(BallMoving bullet:bulletsFoe)
		{
			bullet.setDead();
		}
		System.out.println( methodName+" end");
	}

	final boolean isBulletsAliveExist()
	{
		// A read-only scan: the cursors are not moved, and it tests isAlive rather than not
		// isDead.
		for(int i=missilesAliveFirst,n = missilesFoe.size(); i < n; i++)
		{
			if(	missilesFoe.get( i).isAlive())
			{
				return( true);
			}
		}
		for(int i=bulletsAliveFirst,n = bulletsFoe.size(); i < n; i++)
		{
			if(	bulletsFoe.get( i).isAlive())
			{
				return( true);
			}
		}
		return( false);
	}
	/**
	 * Each foe gets its own clear before the lists are emptied, while projectiles are only
	 * dropped. All four cursors return to 0, and bulletsAliveNum is left as it is.
	 */
	final void clear()
	{
		for(BallMovingOriented foe:foesBall)
		{
			foe.clear();
		}
		foesBall.clear();
		for(Balls foe:foesBalls)
		{
			foe.clear();
		}
		foesBalls.clear();
		missilesFoe.clear();
		bulletsFoe.clear();
		foesBallAliveFirst= 0;
		foesBallsAliveFirst= 0;
		missilesAliveFirst	= 0;
		bulletsAliveFirst	= 0;
	}

	final int getBulletsFoeSize()
	{
		return(bulletsFoe.size());
	}

	final List<BallMovingOriented> getFoesBall()
	{
		return(foesBall);
	}

	final BallMovingOriented getFoesBall(int index)
	{
		return(foesBall.get( index));
	}

	final int getFoesBallSize()
	{
		return(foesBall.size());
	}

	final ArrayList<Balls> getFoesBalls()
	{
		return(foesBalls);
	}

	final Balls getFoesBalls(int index)
	{
		return(foesBalls.get( index));
	}

	final int getFoesBallsSize()
	{
		return(foesBalls.size());
	}

	final ArrayList<Missile> getMissilesFoe()
	{
		return(missilesFoe);
	}

	final Missile getMissile(int index)
	{
		return(missilesFoe.get( index));
	}

	final ArrayList<BallMoving> getBulletsFoe()
	{
		return(bulletsFoe);
	}

	final BallMoving getBullet(int index)
	{
		return(bulletsFoe.get( index));
	}
}
