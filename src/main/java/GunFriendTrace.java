/*
 * Produces a fresh FriendTrace on each getNewBallMovingOriented call. The constructors only set
 * the sounds, a durability of 2^17 = 131072 and a reload time of 16.
 */
import java.util.List;

/**
 * FriendTrace専用の火器
 */
final class GunFriendTrace extends GunBallMovingOriented{
	
	GunFriendTrace(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets){
		this(interval, ttl, trailLength, parent, bullets, 0, 0, 0);
	}
	
	GunFriendTrace(double interval, double ttl, double trailLength, FirstPersonView parent,
			List<BallMovingOriented> bullets, double x, double y, double z){
		super(interval, ttl, 4, trailLength, parent, bullets, x, y, z);
		setSoundFire("weapon3.wav");
		setSoundReload("reload3.wav");
		setBulletDurability(Math.pow(2, 17));
		setReloadTime(16);
	}

	@Override
	final BallMovingOriented getNewBallMovingOriented() {
		// The object is returned with no per-object setup, unlike the Around and Chase guns.
		return new FriendTrace();
	}
	
}
