/*
 * Produces FriendChase objects at a muzzle speed of 32. Each one gets an acceleration whose first
 * two components rotate by one radian per call, while the third component stays fixed.
 */
import java.util.List;

final class GunFriendChase extends GunBallMovingOriented{
	private double accelerationAngle;
	
	/**
	 * 
	 * @param interval			発射間隔(秒)
	 * @param ttl				弾の生存時間(秒)
	 * @param trailLength		弾の航跡の保持秒数
	 * @param parent			所有するFirstPersonView
	 * @param bullets			弾を登録するGameAbstractの新しい弾の配列
	 */
	GunFriendChase(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets){
		this(interval, ttl, trailLength, parent, bullets, 0, 0, 0);
	}
	
	GunFriendChase(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets, double x, double y, double z){
		super(interval, ttl, 2, trailLength, parent, bullets, x, y, z);
		setSoundFire("weapon3.wav");
		setSoundReload("reload3.wav");
		setBulletDurability(Math.pow(2, 17));
		setReloadTime(16);
		setMuzzleVelocityPerSec(32);
		
		accelerationAngle = 0.0;
	}

	@Override
	final BallMovingOriented getNewBallMovingOriented() {
		final FriendChase rtnval = new FriendChase();
		double bulletAccelerationScalar = 256;
		// With a scalar of 256, angle 0 gives (0, 256, -512) and angle 1 gives about (215.4,
		// 138.3, -512), so the first two components always have length 256.
		rtnval.setAccelerationByDirectionClose(
				bulletAccelerationScalar * Math.sin(accelerationAngle),
				bulletAccelerationScalar * Math.cos(accelerationAngle),
				-2 * bulletAccelerationScalar);
		// The angle grows by 1 rad per call without wrapping, and sin and cos repeat the direction
		// every 2π.
		accelerationAngle += 1.0;
		return rtnval;
	}
	
}
