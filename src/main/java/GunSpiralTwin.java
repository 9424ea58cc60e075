/*
 * Gun that fires SpiralTwin balls from a one-round magazine with a two-second reload, fixed
 * sounds, recoil, and the OWN_MISSILE faction.
 */
import java.util.ArrayList;

final class GunSpiralTwin extends GunBalls {
	
	GunSpiralTwin(final FirstPersonView shooter, final ArrayList<Balls> bullets) {
		this(shooter, bullets, 0.0, 0.0, 0.0);
	}

	GunSpiralTwin(final FirstPersonView shooter, final ArrayList<Balls> bullets,
			final double x, final double y, final double z) {
		super(2.0, 2.0, 0.5, shooter, bullets, x, y, z);
		setMagazineCapacity(1);
		setSoundFire("weapon2.wav");
		setSoundReload("reload2.wav");
		setBulletDurability(1.0);
		setReloadTime(2.0);
		setMuzzleVelocityPerSec(256.0);
		setMuzzleDirectionOffset(0.0, 0.0, -1.0);
		setRecoilMove(0.0, 0.0, 8.0);
		// 0.5 to the power 5 is 1/32, which gives a small recoil spin about the z axis.
		setRecoilSpin(0.0, 0.0, 1.0, Math.pow(0.5, 5.0));
		setBulletFaction(Faction.OWN_MISSILE);
	}

	@Override
	Balls getNewBalls() {
		return new SpiralTwin();
	}
}
