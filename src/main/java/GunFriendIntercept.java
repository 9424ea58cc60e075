/*
 * Produces FriendIntercept objects with a muzzle speed of 32 and a bullet inertia of 127/128. It
 * logs to standard output when constructed and each time a new object is made.
 */
import java.util.List;

final class GunFriendIntercept extends GunBallMovingOriented{
	/**
	 * 
	 * @param interval			発射間隔(秒)
	 * @param ttl				弾の生存時間(秒)
	 * @param trailLength		弾の航跡の保持秒数
	 * @param parent			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 */
	GunFriendIntercept(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets){
		this(interval, ttl, trailLength, parent, bullets, 0, 0, 0);
	}
	
	GunFriendIntercept(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets, double x, double y, double z){
		super(interval, ttl, 1, trailLength, parent, bullets, x, y, z);
		final String methodName = GunFriendIntercept.class.getName() + "(" + interval + ", " + ttl + ", " + trailLength + ", ...)";
		
		System.out.println(methodName + " invoked");
		setSoundFire("weapon3.wav");
		setSoundReload("reload3.wav");
		setBulletDurability(Math.pow(2, 17));
		setReloadTime(16);
		setMuzzleVelocityPerSec(32);
		// 127 / 128.0 is a double division giving 0.9921885 would be wrong, it gives 0.9921875,
		// whereas the integer division 127 / 128 would give 0.
		setBulletInertia(127 / 128.0);
	}

	
	@Override
	final BallMovingOriented getNewBallMovingOriented(){
		final String methodName = getClass().getName() + "#getNewBallMovingOriented()";
		System.out.println(methodName + " invoked");
		// This reads the elapsed time from the inherited game field, so game must be set before
		// the first object is requested.
		System.out.println(methodName + " time " + game.getTimeElapsedSecond() + "[sec]");
		return new FriendIntercept();
	}
	
}
