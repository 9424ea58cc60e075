/*
 * Produces FriendStandstill objects with a muzzle speed of 32 and an inertia of 127/128. It is
 * configured like the intercept gun, except that only object creation is logged, together with the
 * elapsed game time.
 */
import java.util.List;

/**
 * FriendStandstillを発射する火器<br>
 * 
 *
 */
final class GunFriendStandstill extends GunBallMovingOriented{
	/**
	 * 
	 * @param interval			発射間隔(秒)
	 * @param ttl				弾の生存時間(秒)
	 * @param trailLength		弾の航跡の保持秒数
	 * @param parent			所有するFirstPersonView
	 * @param bullets			弾を登録するGameの新しい弾の配列
	 */
	GunFriendStandstill(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets){
		// Delegates with x, y and z all set to zero.
		this(interval, ttl, trailLength, parent, bullets, 0, 0, 0);
	}
	
	GunFriendStandstill(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets, double x, double y, double z){
		super(interval, ttl, 1, trailLength, parent, bullets, x, y, z);
		setSoundFire("weapon3.wav");
		setSoundReload("reload3.wav");
		setBulletDurability(Math.pow(2, 17));
		setReloadTime(16);
		setMuzzleVelocityPerSec(32);
		// The double division gives 0.9921875.
		setBulletInertia(127 / 128.0);
	}

	
	@Override
	final BallMovingOriented getNewBallMovingOriented(){
		final String methodName = getClass().getName() + "#getNewBallMovingOriented()";
		System.out.println(methodName + " invoked");
		// Each new object prints two lines. The second line calls game.getTimeElapsedSecond(),
		// which needs the inherited game field to be set.
		System.out.println(methodName + " time " + game.getTimeElapsedSecond() + "[sec]");
		return new FriendStandstill();
	}
	
}
