/*
 * Gun that fires MissileZigzag missiles through GunMissile, giving each new missile the gun's
 * muzzle velocity.
 */
import java.util.ArrayList;

class GunMissileZigzag extends GunMissile {

	/**
	 * Private, so only code inside this class can build a zigzag gun with an explicit position,
	 * velocity and bullet radius.
	 */
	private GunMissileZigzag(final double fireInterval,
			final double bulletTimeToLiveSecond,
			final double trailTimeLengthSec,
			final int numBulletMax,
			final FirstPersonView shooter,
			final ArrayList<Missile> bullets,
			final double px, final double py, final double pz,
			final double vx, final double vy, final double vz,
			final double bulletRadius) {
		super(fireInterval, bulletTimeToLiveSecond, trailTimeLengthSec, numBulletMax, shooter, bullets, px, py, pz, vx, vy, vz, bulletRadius);
	}

	GunMissileZigzag(final double fireInterval,
			final double bulletTimeToLive,
			final double trailTimeLengthSec,
			final FirstPersonView shooter,
			final ArrayList<Missile> toEntry) {
		super(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, toEntry);
	}
	
	GunMissileZigzag(final BuilderGunMissile builder) {
		super(builder);
	}

	@Override
	final Missile newMissile(double radius) {
		final Missile missile = new MissileZigzag(radius);
		// Speed is copied when the missile is created, so changing the muzzle velocity later
		// affects only missiles made afterwards.
		missile.setVelocityPerSec(getMuzzleVelocityPerSec());
		return missile;
	}
}
