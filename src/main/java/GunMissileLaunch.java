/*
 * Builds guns whose bullets are ShooterPursuit objects, each tied to a parent Shooter. The two
 * shorter constructors delegate to the nine-argument one, which calls the superclass and then sets
 * bullet durability, muzzle velocity, inertia and mass. The shorter constructors store the parent
 * only after that delegation. getNewBallMovingOriented hands the current parent to each new
 * bullet. setParent replaces the parent and pushes it into every bullet already in the shared
 * collection, so bullets in flight retarget as well.
 */
import java.util.ArrayList;

/**
 * ユーザーの座標に自動的に命中する弾を発射する銃。
 * 
 *
 */
final class GunMissileLaunch extends GunBallMovingOriented {

	/** ショットの親 */
	private Shooter parentShooter;

	/**
	 * 発射間隔と弾の有効時間と、弾が増える為のトレイルの期間 を指定する。
	 * 
	 * @param fireInterval
	 * @param bulletTimeToLive
	 * @param numBulletMax
	 * @param trailTimeLengthSec
	 * @param shooter
	 * @param bullets 　射出した弾を追加していくコレクション
	 */
	GunMissileLaunch(final double fireInterval, final double bulletTimeToLive, final int numBulletMax,
			final double trailTimeLengthSec, final Shooter shooter, final ArrayList<BallMovingOriented> bullets) {
		// Takes the view from the shooter itself and places the gun at the origin.
		this(fireInterval, bulletTimeToLive, numBulletMax, trailTimeLengthSec, shooter.getFirstPersonView(), bullets,
				0.0, 0.0, 0.0);
		// Assigned only after delegation returns, so parentShooter is still null while the
		// nine-argument constructor runs.
		this.parentShooter = shooter;
	}

	/**
	 * 親となるShooterを指定するコンストラクタ
	 * 
	 * @param fireInterval
	 * @param bulletTimeToLive
	 * @param numBulletMax
	 * @param trailTimeLengthSec
	 * @param shooter
	 * @param parentShooter
	 * @param bullets
	 */
	GunMissileLaunch(final double fireInterval, final double bulletTimeToLive, final int numBulletMax,
			final double trailTimeLengthSec, final FirstPersonView shooter, final Shooter parentShooter, final ArrayList<BallMovingOriented> bullets) {
		this(fireInterval, bulletTimeToLive, numBulletMax, trailTimeLengthSec, shooter, bullets, 0.0, 0.0, 0.0);
		this.parentShooter = parentShooter;
		final String method = getClass().getName() + "(" + parentShooter + ")";
		System.out.println(method + " parentShooter : " + this.parentShooter);
	}

	/**
	 * 弾の有効時間とFirstPersonViewを指定するコンストラクタ
	 * 
	 * @param bullets
	 *            射出した弾を追加していくコレクション
	 */
	GunMissileLaunch(
			final double fireInterval, final double bulletTimeToLive,
			final int numBulletMax, final double trailTimeLengthSec,
			final FirstPersonView shooter,
			final ArrayList<BallMovingOriented> bullets, final double px,
			final double py, final double pz) {
		super(fireInterval, bulletTimeToLive, numBulletMax, trailTimeLengthSec, shooter, bullets, px, py, pz);
		// 2 to the power 0 is 1.0, so each bullet has a durability of one.
		setBulletDurability(Math.pow(2.0, 0.0));
		setMuzzleVelocityPerSec(32.0);
		// Equals 1 - 1/256, so only 1/256 of the bullet's motion is lost per inertia step.
		setBulletInertia(0.99609375);
		setBulletMass(8.0);
	}

	/**
	 * 弾を取得する。
	 * 
	 * @return 弾
	 */
	@Override
	final BallMovingOriented getNewBallMovingOriented() {
		final String method = getClass().getName() + "#getNewBallMovingOriented()";
		System.out.println(method + " parentShooter : " + this.parentShooter);
		// Uses the parent at call time, so a bullet created before setParent keeps the old parent
		// until setParent walks the collection.
		return new ShooterPursuit(this.parentShooter);
	}

	final void setParent(final Shooter parent) {
		final String method = getClass().getName() + "#setParent(" + parent + ")";
		System.out.println(method + " start");
		System.out.println(method + " parentShooter " + this.parentShooter);
		parentShooter = parent;
		System.out.println(method + " bullets.size() " + bullets.size());
		for (BallMovingOriented ball : bullets) {
			// The cast throws ClassCastException if any element of bullets is not a
			// ShooterPursuit.
			ShooterPursuit bullet = (ShooterPursuit) ball;
			bullet.setParentShooter(parent);
		}
		System.out.println(method + " end");
	}

}
