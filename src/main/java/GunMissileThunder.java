/*
 * Gun that uses all of GunMissile's firing behaviour but fills its missile list with
 * MissileThunder instances of the requested radius.
 */
import java.util.ArrayList;

class GunMissileThunder extends GunMissile {

	GunMissileThunder(final double fireInterval,
			final double bulletTimeToLive,
			final double trailTimeLengthSec,
			final FirstPersonView shooter,
			final ArrayList<Missile> toEntry) {
		super(fireInterval, bulletTimeToLive, trailTimeLengthSec, shooter, toEntry);
	}
	
	GunMissileThunder(final BuilderGunMissile builder) {
		super(builder);
	}

	@Override
	final Missile newMissile(double radius) {
		return new MissileThunder(radius);
	}
}
