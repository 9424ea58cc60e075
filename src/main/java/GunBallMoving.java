/*
 * Holds the settings a gun of plain moving balls gives its shots: radius, restitution, repulsion,
 * durability, acceleration, trail length, glow colours and 3D models. A builder or a chain of
 * constructors fills these settings. The shorter constructors supply a muzzle at the origin
 * pointing along negative z, and a bullet count worked out from lifetime, trail and fire interval.
 * The bullet radius comes from one static value that all instances share, and the same value is
 * passed when models are loaded.
 */
import java.util.ArrayList;

abstract class GunBallMoving extends Gun
{
	/**
	 * Indices into the RGBA float arrays below; each channel runs from 0 to 1.
	 */
	static final int	R=0,G=1,B=2,A=3;// Index of color {red,green,blue,alpha} 0 to 1
	/**
	 * Shared by every gun. A change affects guns built and models loaded afterwards, not radii
	 * already copied into a field.
	 */
	private static double			bulletRadiusCommon= 0.5;
	static final double getBulletRadiusCommon()
	{
		return( bulletRadiusCommon);
	}
	static final void setBulletRadiusCommon(double bulletRadiusCommon)
	{
		GunBallMoving.bulletRadiusCommon=bulletRadiusCommon;
	}
	double							bulletRadius					= 1;
	double							bulletCoefficientOfRestitution	= 1;
	double							bulletCoefficientOfRepulsion	= 1;
	double							bulletDurability				= 1;
	double							accelerationScalar 		= 0;
	double							trailTimeLengthSec		= 0;
	private ArrayList<Model3d>		bulletModels 			= new ArrayList<Model3d>(0);
	/**
	 * setEmissionBullet and setEmissionTrail always force alpha to 1.
	 */
	final float[]					emissionBullet			= {1f,1f,1f,1f};	// Radiance
	final float[]					emissionTrail			= {1f,1f,1f,1f};	// Radiance

	static class BuilderGunBallMoving extends Builder
	{
		double				bulletRadius					= 1;
		double				bulletCoefficientOfRestitution	= 0.75;
		double				bulletCoefficientOfRepulsion	= 0.5;
		double				bulletDurability				= 1;
		double				accelerationScalar 				= 0;
		double				trailTimeLengthSec		= 0;
		/**
		 * A value below 1 means the count is derived from lifetime, trail and fire interval when
		 * the gun is built.
		 */
		int					numBulletMax					= -1;
		ArrayList<String>	bulletModelPath 				= new ArrayList<String>(0);
		final BuilderGunBallMoving bulletRadius(double				radius)
		{
			this.bulletRadius				= radius					;
			return( this);
		}
		final BuilderGunBallMoving bulletCoefficientOfRestitution(double				e)
		{
			this.bulletCoefficientOfRestitution		= e					;
			return( this);
		}
		final BuilderGunBallMoving bulletCoefficientOfRepulsion(double				e)
		{
			this.bulletCoefficientOfRepulsion		= e					;
			return( this);
		}
		final BuilderGunBallMoving bulletDurability(double				bulletDurability)
		{
			this.bulletDurability		= bulletDurability					;
			return( this);
		}
		final BuilderGunBallMoving accelerationScalar(double				a)
		{
			this.accelerationScalar		= a					;
			return( this);
		}
		final BuilderGunBallMoving trailTimeLengthSec(double				time)
		{
			this.trailTimeLengthSec		= time					;
			return( this);
		}
		/**
		 * Adds to the list, so repeated calls accumulate paths instead of replacing them.
		 */
		final BuilderGunBallMoving bulletModelPath(String				path)
		{
			bulletModelPath.add( path);
			return( this);
		}
		final BuilderGunBallMoving bulletModelPath(ArrayList<String>	paths)
		{
			bulletModelPath.addAll( paths);
			return( this);
		}
		/**
		 * The first assignment is overwritten at once. A count of 0 or less is derived from
		 * bulletTimeToLive, trailTimeLengthSec and fireInterval as they stand at this call, so set
		 * those first. Example: lifetime 2 s, trail 0.5 s and interval 0.25 s give
		 * (2+0.5+0.5)/0.25+2 = 14.
		 */
		final BuilderGunBallMoving numBulletMax(int numBulletMax)
		{
			this.numBulletMax		= numBulletMax					;
			this.numBulletMax		= (numBulletMax>0)?numBulletMax:(int)((bulletTimeToLive
									+trailTimeLengthSec+0.5)/fireInterval	+1+1);
			return( this);
		}
	}

	GunBallMoving(double							fireInterval
					   ,double							bulletTimeToLive
					   ,double							trailTimeLengthSec
					   ,int								numBulletMax
					   ,FirstPersonView	shooter
					   ,double							px
					   ,double							py
					   ,double							pz
					   ,double							vx
					   ,double							vy
					   ,double							vz
					   ,double							bulletRadius
					   ,double							bulletMass
					   ,double							bulletCoefficientOfRestitution
					   ,double							bulletCoefficientOfRepulsion
					   ,double							bulletDurability
					   ,double							accelerationScalar)
	{
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, numBulletMax
				, shooter, px, py, pz, vx, vy, vz);
		this.bulletRadius				= bulletRadius;
		// The second assignment wins, so in this constructor the bullet radius ends as
		// bulletRadiusCommon and the argument leaves no trace.
		this.bulletRadius				= bulletRadiusCommon;
		this.bulletMass					= bulletMass;
		this.bulletCoefficientOfRestitution		= bulletCoefficientOfRestitution;
		this.bulletCoefficientOfRepulsion		= bulletCoefficientOfRepulsion;
		this.bulletDurability			= bulletDurability;
		this.accelerationScalar 				= accelerationScalar;
	}
	GunBallMoving(double								fireInterval
					   ,double								bulletTimeToLive
					   ,double								trailTimeLengthSec
					   ,int									numBulletMax
					   ,FirstPersonView		shooter
					   ,double								px
					   ,double								py
					   ,double								pz
					   ,double								vx
					   ,double								vy
					   ,double								vz)
	{
		super(fireInterval, bulletTimeToLive, shooter, px, py, pz, vx, vy, vz);
		this.trailTimeLengthSec	= trailTimeLengthSec;
	}
	GunBallMoving(double								fireInterval
					   ,double								bulletTimeToLive
					   ,double								trailTimeLengthSec
					   ,FirstPersonView		shooter
					   ,double								px
					   ,double								py
					   ,double								pz
					   ,double								vx
					   ,double								vy
					   ,double								vz)
	{
		// Enough bullets for every shot fired within one lifetime plus trail plus half a second,
		// plus two, truncated to an int. Example: lifetime 1 s, trail 0.5 s and interval 0.5 s
		// give (int)(2.0/0.5+2) = 6.
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec
				, (int)((bulletTimeToLive+trailTimeLengthSec+0.5)/fireInterval+1+1), shooter, px, py, pz, vx, vy, vz);
	}
	GunBallMoving(double								fireInterval
				 ,double								bulletTimeToLive
				 ,double								trailTimeLengthSec
				 ,FirstPersonView		shooter)
	{
		// The muzzle sits at the origin.
		this(fireInterval,bulletTimeToLive,trailTimeLengthSec,shooter,0,0,0);
	}
	GunBallMoving(double								fireInterval
				 ,double								bulletTimeToLive
				 ,double								trailTimeLengthSec
				 ,FirstPersonView		shooter
				 ,double								x
				 ,double								y
				 ,double								z)
	{
		// The default muzzle direction is (0, 0, -1).
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, x, y, z, 0, 0, -1);
	}
	GunBallMoving(double								fireInterval
				 ,double								bulletTimeToLive
				 ,double								trailTimeLengthSec
				 ,FirstPersonView		shooter
				 ,double								x
				 ,double								y
				 ,double								z
				 ,Vector3dbl							v)
	{
		// Only the vector's components are passed on; the Vector3dbl itself is not kept.
		this(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, x, y, z, v.x, v.y, v.z);
	}
	GunBallMoving(BuilderGunBallMoving builder)
	{
		super(builder);
		final String methodName	= getClass().getName()+"(builder)";
		// The builder starts at -1, so unless numBulletMax got a positive value, the count is
		// derived here. It is written back into the builder after super(builder) has already run.
		if(builder.numBulletMax<1)
		{
			builder.numBulletMax	= (int)((builder.bulletTimeToLive+builder.trailTimeLengthSec+0.5)/builder.fireInterval+1+1);
		}
		trailTimeLengthSec				= builder.trailTimeLengthSec;
		bulletRadius			= builder.bulletRadius;
		// Same as in the long constructor: bulletRadiusCommon replaces the builder's radius.
		bulletRadius			= bulletRadiusCommon;
		bulletCoefficientOfRestitution	= builder.bulletCoefficientOfRestitution;
		bulletCoefficientOfRepulsion	= builder.bulletCoefficientOfRepulsion;
		bulletDurability		= builder.bulletDurability;
		accelerationScalar		= builder.accelerationScalar;
		// Emptied first, then each builder path is passed to Model3d.addSkinsCommon with the
		// shared radius and this gun's list as the destination.
		bulletModels.clear();
		for(String bulletModelPath:builder.bulletModelPath)
		{
			System.out.println( methodName+" bulletModelPath : "+bulletModelPath);
			Model3d.addSkinsCommon(bulletModelPath, bulletRadiusCommon, false, bulletModels);
		}
		System.out.println( methodName+" bulletModels.size() : "+bulletModels.size());
	}

	/**
	 * Sets mass of the bullet.
	 * @param mass
	 */
	@Override
	public void setBulletMass(double mass)
	{
		bulletMass	= mass;
	}

	void setBulletCoefficientOfRestitution(double e)
	{
		bulletCoefficientOfRestitution	= e;
	}

	void setBulletCoefficientOfRepulsion(double k)
	{
		bulletCoefficientOfRepulsion	= k;
	}

	void setBulletDurability(double value)
	{
		bulletDurability	= value;
	}

	void setTrailTimeLengthSec(double t)
	{
		trailTimeLengthSec	= t;
	}

	void setEmissionBullet(float r,float g,float b)
	{
		emissionBullet[R]=r;
		emissionBullet[G]=g;
		emissionBullet[B]=b;
		emissionBullet[A]=1.f;
	}

	void setEmissionTrail(float r,float g,float b)
	{
		emissionTrail[R]=r;
		emissionTrail[G]=g;
		emissionTrail[B]=b;
		emissionTrail[A]=1.f;
	}

	void setAccelerationScalar(double a)
	{
		accelerationScalar	= a;
	}

	final ArrayList<Model3d> getBulletModels()
	{
		return( bulletModels);
	}

	final void setBulletModels(ArrayList<Model3d> models)
	{
		// Null or empty input leaves the current models in place.
		if(	models==null
			||	models.size()==0)return;

		// Keeps the caller's list object itself, so later edits to that list change this gun's
		// models.
		bulletModels	= models;
	}

	final void addBulletModels(ArrayList<String> bulletModelPath)
	{
		final String methodName	= getClass().getName()+"#addBulletModels(bulletModelPath)";
		System.out.println( methodName+" bulletModels.size() : "+bulletModels.size());
		for(String path:bulletModelPath)
		{
			System.out.println( methodName+" "+path);
			// Appends to the existing models; unlike the builder constructor, nothing is cleared
			// first.
			Model3d.addSkinsCommon(path, bulletRadiusCommon, false, bulletModels);
		}
		System.out.println( methodName+" bulletModels.size() : "+bulletModels.size());
	}
}
