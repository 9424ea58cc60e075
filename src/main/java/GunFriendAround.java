/*
 * Produces FriendAround objects for the GunBallMovingOriented base. The constructors set the
 * sounds, a durability of 2^17 = 131072 and a reload time of 16, and getNewBallMovingOriented
 * stamps each new object with the current offsetAngle.
 */
import java.util.List;

/**
 * 友機発射装置のうち、FriendAroundを発射するもの
 * @see GunFriendChase
 * @see GunFriendIntercept
 * @see GunFriendTrace
 *
 */
final class GunFriendAround extends GunBallMovingOriented{
	/** 次に生成する友機に設定するずらし角度[rad] */
	private double offsetAngle = 0;
	
	GunFriendAround(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets){
		this(interval, ttl, trailLength, parent, bullets, 0, 0, 0);
	}
	
	GunFriendAround(
			double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets,
			double x, double y, double z){
		super(interval, ttl, 2, trailLength, parent, bullets, x, y, z);
		setSoundFire("weapon3.wav");
		setSoundReload("reload3.wav");
		setBulletDurability(Math.pow(2, 17));
		setReloadTime(16);
		
		offsetAngle = 0.0;
	}

	@Override
	final BallMovingOriented getNewBallMovingOriented() {
		final FriendAround rtnval = new FriendAround();
		rtnval.setOffset(offsetAngle);
		// The angle advances by π after it is used and is never wrapped, so successive objects get
		// offsets 0, π, 2π, 3π and so on.
		offsetAngle += Math.PI;
		return rtnval;
	}
	
}
