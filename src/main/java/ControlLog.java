/**
 * 自機のプログラム制御の記録
 */
final class ControlLog
{

	//入力状態
	double inputAccelerationX = 0.0;
	/**
	 * The three acceleration inputs and inputRoll are plain doubles with no range check, so
	 * whatever the caller passes to the constructor or set is stored as is.
	 */
	double inputAccelerationY = 0.0;
	double inputAccelerationZ = 0.0;
	double inputRoll = 0.0;
	/**
	 * Held as a byte, so only values from -128 to 127 fit; the constructor and set take a byte as
	 * well, so no widening or clamping happens here.
	 */
	byte speed = 0;

	//入力に対するOwnAirplaneMovingクラスの状態変化
	double ownP0X = 0.0;
	double ownP0Y = 0.0;
	double ownP0Z = 0.0;
	/**
	 * ownP0X..ownP0Z and ownP1X..ownP1Z are two separate points, each given as three coordinates;
	 * ownPositionX..Z is a third point and is passed independently of them.
	 */
	double ownP1X = 0.0;
	double ownP1Y = 0.0;
	double ownP1Z = 0.0;
	double ownPositionX = 0.0;
	double ownPositionY = 0.0;
	double ownPositionZ = 0.0;
	/**
	 * Stored at each constructor or set call next to the point coordinates; nothing here derives
	 * it from them.
	 */
	double ownDurability = 0.0;
	boolean launchFriend=false;

	//衝突系
	/** 味方総弾数 */
	int bulletNumFriendsWhole = 0;
	/** 味方生存弾数 */
	int bulletNumFriendsAlive = 0;
	/** 敵総弾数 */
	int bulletNumFoes = 0;
	/** 衝突中弾群数 */
	int numCollision = 0;
	/** 多重衝突弾群数 */
	int numCollisionMulti = 0;
	/** 生存弾寿命総計 */
	int timeToLiveSumAlive = 0;
	/** 余韻弾寿命総計 */
	int timeToLiveSumDying = 0;
	/** 死後弾貢献総計 */
	double timeToLiveSumDead = 0.0;
	/** 生存味方弾貢献総計 */
	double timeToLiveSumFriend = 0.0;
	/** 生存敵弾貢献総計 */
	double timeToLiveSumFoe = 0.0;
	
	/** 生存自弾寿命時間総計 */
	int timeToLiveSumBulletOwn = 0;
	/** 生存敵弾寿命時間総計 */
	int timeToLiveSumBulletFoe = 0;

	/** 吸収前ダメージ総計 */
	double damageSumBefore = 0.0;
	/** 吸収鳩弾→カゴダメージ総計 */
	double damageSumBulletsFriendCage = 0.0;
	/** 吸収鳩弾→玉ダメージ総計 */
	double damageSumBulletsFriendBall = 0.0;
	
	/**
	 * Holds an energy total rather than a damage total, unlike the neighbouring fields, but both
	 * are written in the same calls.
	 */
	double energySumBulletsFriendBall = 0.0;

	/**
	 * Filled from its own parameter, separate from damageSumBulletsFriendBall; nothing here
	 * derives one from the other.
	 */
	double damageSumBulletsFriendBallVsBalls = 0.0;

	/**
	 * Created once with the log, and never replaced: the constructor and set pass the argument to
	 * this.vector.set instead of reassigning the field, so a reused ControlLog keeps the same
	 * Vector3dbl instance.
	 */
	Vector3dbl vector = new Vector3dbl();

	/** 吸収敵弾→カゴダメージ総計 */
	double damageSumBulletsFoeCage = 0.0;
	/** 吸収敵弾→玉ダメージ総計 */
	double damageSumBulletsFoeBall = 0.0;
	/** 吸収鳩ミサイル→カゴダメージ総計 */
	double damageSumMissilesFriendCage = 0.0;
	/** 吸収鳩ミサイル→玉ダメージ総計 */
	double damageSumMissilesFriendBall = 0.0;
	/** 吸収敵ミサイル→カゴダメージ総計 */
	double damageSumMissilesFoeCage = 0.0;
	/** 吸収敵ミサイル→玉ダメージ総計 */
	double damageSumMissilesFoeBall = 0.0;

	/**
	 * A long counter in nanoseconds; it is the only time value the class stores.
	 */
	long timeStepNano = 0L;
	/**
	 * thetaX and thetaY are written together with the inputs on every constructor or set call.
	 */
	double thetaX = 0.0;
	double thetaY = 0.0;
	/**
	 * Three independent flags sharing one declaration; each gets its own parameter in the
	 * constructor and in set.
	 */
	boolean trigger1=false,trigger2=false,trigger3=false;

	/**
	 * logの各種情報の初期化
	 */
	ControlLog()
	{
		
	}
	
	/**
	 * Fills every field from one positional call. The parameters follow a different order from the
	 * field declarations, and many of them are adjacent doubles or ints. Swapping two of them
	 * still compiles and silently stores values in the wrong fields, so keep callers in step with
	 * this exact order.
	 */
	ControlLog(long timeStepNano,double thetaX,double thetaY,double inputAccelerationX,double inputAccelerationY,double inputAccelerationZ,double inputRoll,byte speed,boolean trigger1,boolean trigger2,boolean trigger3,boolean launchFriend,
			double ownDurability,
			double ownP0X,double ownP0Y,double ownP0Z,double ownP1X,double ownP1Y,double ownP1Z,
			double ownPositionX,double ownPositionY,double ownPositionZ,
			int bulletNumFriendsWhole,int bulletNumFriendsAlive,int bulletNumFoes,int numCollision,int numCollisionMulti,int timeToLiveSumAlive,int timeToLiveSumDying,double timeToLiveSumDead,double timeToLiveSumFriend,double timeToLiveSumFoe,int timeToLiveSumBulletOwn,int timeToLiveSumBulletFoe,
			double damageSumBefore,double damageSumBulletsFriendCage,double damageSumBulletsFriendBall,double energySumBulletsFriendBall,double damageSumBulletsFriendBallVsBalls,Vector3dbl vector,double damageSumBulletsFoeCage, double damageSumBulletsFoeBall, double damageSumMissilesFriendCage, double damageSumMissilesFriendBall, double damageSumMissilesFoeCage, double damageSumMissilesFoeBall
			)
	{
		this.timeStepNano=timeStepNano;
		this.thetaX=thetaX;
		this.thetaY=thetaY;
		this.inputAccelerationX = inputAccelerationX;
		this.inputAccelerationY = inputAccelerationY;
		this.inputAccelerationZ = inputAccelerationZ;
		this.inputRoll = inputRoll;
		this.speed = speed;
		this.trigger1=trigger1;
		this.trigger2=trigger2;
		this.trigger3=trigger3;
		this.launchFriend=launchFriend;
		this.ownDurability=ownDurability;
		this.ownP0X=ownP0X;
		this.ownP0Y=ownP0Y;
		this.ownP0Z=ownP0Z;
		this.ownP1X=ownP1X;
		this.ownP1Y=ownP1Y;
		this.ownP1Z=ownP1Z;
		this.ownPositionX=ownPositionX;
		this.ownPositionY=ownPositionY;
		this.ownPositionZ=ownPositionZ;
		this.bulletNumFriendsWhole=bulletNumFriendsWhole;
		this.bulletNumFriendsAlive=bulletNumFriendsAlive;
		this.bulletNumFoes=bulletNumFoes;
		this.numCollision=numCollision;
		this.numCollisionMulti=numCollisionMulti;
		this.timeToLiveSumAlive=timeToLiveSumAlive;
		this.timeToLiveSumDying=timeToLiveSumDying;
		this.timeToLiveSumDead=timeToLiveSumDead;
		this.timeToLiveSumFriend=timeToLiveSumFriend;
		this.timeToLiveSumFoe=timeToLiveSumFoe;
		this.timeToLiveSumBulletOwn=timeToLiveSumBulletOwn;
		this.timeToLiveSumBulletFoe=timeToLiveSumBulletFoe;
		this.damageSumBefore=damageSumBefore;
		this.damageSumBulletsFriendCage=damageSumBulletsFriendCage;
		this.damageSumBulletsFriendBall=damageSumBulletsFriendBall;
		this.energySumBulletsFriendBall=energySumBulletsFriendBall;
		this.damageSumBulletsFriendBallVsBalls =damageSumBulletsFriendBallVsBalls;
		// Writes into the existing vector field instead of storing the caller's reference.
		this.vector.set(vector);
		this.damageSumBulletsFoeCage=damageSumBulletsFoeCage;
		this.damageSumBulletsFoeBall=damageSumBulletsFoeBall;
		this.damageSumMissilesFriendCage=damageSumMissilesFriendCage;
		this.damageSumMissilesFriendBall=damageSumMissilesFriendBall;
		this.damageSumMissilesFoeCage=damageSumMissilesFoeCage;
		this.damageSumMissilesFoeBall=damageSumMissilesFoeBall;
	}

	/**
	 * Overwrites every stored field of an existing instance with the given values, in the same
	 * order the constructor uses. One ControlLog can therefore be refilled repeatedly instead of
	 * being constructed again; earlier values are lost on each call.
	 */
	final void set(
			int timeStepMillis,
			long timeStepNano,
			double thetaX,
			double thetaY,
			double inputAccelerationX,
			double inputAccelerationY,
			double inputAccelerationZ,
			double inputRoll,
			byte speed,
			boolean trigger1,
			boolean trigger2,
			boolean trigger3,
			boolean launchFriend,
			double ownDurability,
			double ownP0X,double ownP0Y,double ownP0Z,double ownP1X,double ownP1Y,double ownP1Z,
			double ownPositionX,double ownPositionY,double ownPositionZ,
			int bulletNumFriendsWhole,
			int bulletNumFriendsAlive,
			int bulletNumFoes,
			int numCollision,
			int numCollisionMulti,
			int timeToLiveSumAlive,
			int timeToLiveSumDying,
			double timeToLiveSumDead,
			double timeToLiveSumFriend,
			double timeToLiveSumFoe,
			int timeToLiveSumBulletOwn,
			int timeToLiveSumBulletFoe,
			double damageSumBefore,
			double damageSumBulletsFriendCage,
			double damageSumBulletsFriendBall,
			double energySumBulletsFriendBall,
			double damageSumBulletsFriendBallVsBalls,
			Vector3dbl vector,
			double damageSumBulletsFoeCage,
			double damageSumBulletsFoeBall,
			double damageSumMissilesFriendCage,
			double damageSumMissilesFriendBall,
			double damageSumMissilesFoeCage,
			double damageSumMissilesFoeBall
			
			)
	{
		this.timeStepNano=timeStepNano;
		this.thetaX=thetaX;
		this.thetaY=thetaY;
		this.inputAccelerationX = inputAccelerationX;
		this.inputAccelerationY = inputAccelerationY;
		this.inputAccelerationZ = inputAccelerationZ;
		this.inputRoll = inputRoll;
		this.speed = speed;
		this.trigger1=trigger1;
		this.trigger2=trigger2;
		this.trigger3=trigger3;
		this.launchFriend=launchFriend;
		this.ownDurability=ownDurability;
		this.ownP0X=ownP0X;
		this.ownP0Y=ownP0Y;
		this.ownP0Z=ownP0Z;
		this.ownP1X=ownP1X;
		this.ownP1Y=ownP1Y;
		this.ownP1Z=ownP1Z;
		this.ownPositionX=ownPositionX;
		this.ownPositionY=ownPositionY;
		this.ownPositionZ=ownPositionZ;
		this.bulletNumFriendsWhole=bulletNumFriendsWhole;
		this.bulletNumFriendsAlive=bulletNumFriendsAlive;
		this.bulletNumFoes=bulletNumFoes;
		this.numCollision=numCollision;
		this.numCollisionMulti=numCollisionMulti;
		this.timeToLiveSumAlive=timeToLiveSumAlive;
		this.timeToLiveSumDying=timeToLiveSumDying;
		this.timeToLiveSumDead=timeToLiveSumDead;
		this.timeToLiveSumFriend=timeToLiveSumFriend;
		this.timeToLiveSumFoe=timeToLiveSumFoe;
		this.timeToLiveSumBulletOwn=timeToLiveSumBulletOwn;
		this.timeToLiveSumBulletFoe=timeToLiveSumBulletFoe;
		this.damageSumBefore=damageSumBefore;
		this.damageSumBulletsFriendCage=damageSumBulletsFriendCage;
		this.damageSumBulletsFriendBall=damageSumBulletsFriendBall;
		this.energySumBulletsFriendBall=energySumBulletsFriendBall;
		this.damageSumBulletsFriendBallVsBalls=damageSumBulletsFriendBallVsBalls;
		// Same in-place write as in the constructor, so the field object survives repeated calls
		// to set.
		this.vector.set(vector);
		this.damageSumBulletsFoeCage=damageSumBulletsFoeCage;
		this.damageSumBulletsFoeBall=damageSumBulletsFoeBall;
		this.damageSumMissilesFriendCage=damageSumMissilesFriendCage;
		this.damageSumMissilesFriendBall=damageSumMissilesFriendBall;
		this.damageSumMissilesFoeCage=damageSumMissilesFoeCage;
		this.damageSumMissilesFoeBall=damageSumMissilesFoeBall;
	}
}
