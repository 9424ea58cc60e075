/*
 * Declares what a shooting body exposes for firing, locking, state and physics, and provides a
 * Builder that collects its settings. The Builder starts from defaults and can be changed through
 * chained setters or read from XML by load(); reset() restores every default and empties the gun
 * builder lists. Trail length is kept both in frames and in seconds, each setter deriving the
 * other from the game's target frame rate. load() reads only direct children of the given element,
 * and within each one a value replaces the current one only when it passes a range check.
 */
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

interface Shooter {

	public void bulletsEntry(final ArrayList<BallMoving> bullets);
	public void missilesEntry(final ArrayList<Missile> missiles);
	public void bulletsEntry(final Group group);

	public boolean isDead();
	boolean isAlive();
	public boolean isMissileLocked();
	public void setMissileLocked(final boolean locked);
	public Point3dbl getPosition();
	public void reset();
	public Vector3dbl getDirection();
	public Vector3dbl getUpper();
	public void setPosition(final double[] position);
	public void setDirection(final double[] direction);
	public void setUpper(final double[] upper);
	public double getRadius();
	public void setDurabilityMax(final double durabilityMax);
	public double getDurabilityMax();
	public double getDurability();
	public void setMass(final double mass);
	public void setE(final double rebound);
	public void setK(final double repulse);
	public void setInertiaMove(final double inertiaMove);
	public void setInertiaSpin(final double inertiaSpin);
	public void setFriction(final double friction);
	public void setSoundDamage(final String fileName);
	public void setSoundExplode(final String fileName);
	public void  add(final Model3d model3d);
	public Vector3dbl getVelocity();
	public FirstPersonView getFirstPersonView();
	public double calcDistanceOwn();
	public double getDistanceOwn();
	public void setMissileLockedTime(double missileLockedSec);
	public double getMissileLockedTime();

	/**
	 * Mutable settings holder; each setter returns this so calls can be chained.
	 */
	public static class Builder {
		/**
		 * Indexes into the position, direction and upper arrays.
		 */
		private final int X = 0;
		private final int Y = 1;
		private final int Z = 2;
		double radius = 1.0;
		double mass = 1.0;
		double durability = 1.0;
		/**
		 * Inertia defaults are 1 - 0.5^8 = 0.99609375 and friction is 0.5^6 = 0.015625; reset()
		 * restores the same numbers.
		 */
		double rebound = 0.5, repulse = 0.5, inertiaMove = 1.0 - Math.pow(0.5, 8.0), inertiaSpin = 1.0 - Math.pow(0.5, 8.0), friction = Math.pow(0.5, 6.0);
		double timeToLive = Double.MAX_VALUE;
		/**
		 * These arrays are final and only written element by element, so the setters and reset()
		 * change them in place; direction defaults to minus z with plus y as up.
		 */
		final double[] position = new double[]{0.0, 0.0, 0.0};
		final double[] direction = new double[]{0.0, 0.0, -1.0};
		final double[] upper = new double[]{0.0, 1.0, 0.0};
		String soundDamage = "";
		String soundExplode = "explode1.wav";
		int trailLengthFrame = 0;
		double trailLengthSec = 0.0;
		final ArrayList<GunBullet.BuilderGunBullet> buildersGunBullet = new ArrayList<GunBullet.BuilderGunBullet>(0);
		final ArrayList<GunMissile.BuilderGunMissile> buildersGunMissile = new ArrayList<GunMissile.BuilderGunMissile>(0);

		final Builder radius(final double radius) { this.radius = radius; return this; }
		final Builder mass(final double mass) { this.mass = mass; return this; }
		final Builder durability(final double durability) { this.durability = durability; return this; }
		final Builder rebound(final double rebound) { this.rebound = rebound; return this; }
		final Builder repulse(final double repulse) { this.repulse = repulse; return this; }
		final Builder inertiaMove(final double inertiaMove) { this.inertiaMove = inertiaMove; return this; }
		final Builder inertiaSpin(final double inertiaSpin) { this.inertiaSpin = inertiaSpin; return this; }
		final Builder timeToLive(final double timeToLive) { this.timeToLive = timeToLive; return this; }
		final Builder friction(final double friction) { this.friction = friction; return this; }
		final Builder soundDamage(final String file) { this.soundDamage = file; return this; }
		final Builder soundExplode(final String file) { this.soundExplode = file; return this; }
		final Builder position(final double x, final double y, final double z) { position[X] = x; position[Y] = y; position[Z] = z; return this; }
		final Builder direction(final double x, final double y, final double z) { direction[X] = x; direction[Y] = y; direction[Z] = z; return this; }
		final Builder upper(final double x, final double y, final double z) { upper[X] = x; upper[Y] = y; upper[Z] = z; return this; }

		final Builder trailLengthFrame(final int frame) {
			this.trailLengthFrame = frame;
			// The cast forces floating division: 30 frames at a target of 60 FPS gives 0.5 s.
			this.trailLengthSec = (double) frame / Game.getInstance().getTargetFPS();
			return this;
		} // end trailLengthFrame

		final Builder trailLengthSec(final double time) {
			// Truncates toward zero: 0.51 s at 60 FPS is 30.6, stored as 30 frames.
			this.trailLengthFrame = (int) (time * Game.getInstance().getTargetFPS());
			this.trailLengthSec = time;
			return this;
		} // end trailLengthSec

		final void reset() {
			radius = 1.0;
			mass = 1.0;
			durability = 1.0;
			rebound = 0.5;
			repulse = 0.5;
			inertiaMove = 1.0 - Math.pow(0.5, 8.0);
			inertiaSpin = 1.0 - Math.pow(0.5, 8.0);
			friction = Math.pow(0.5, 6.0);
			timeToLive = Double.MAX_VALUE;
			position(0.0, 0.0, 0.0);
			direction(0.0, 0.0, -1.0);
			upper(0.0, 1.0, 0.0);
			soundDamage = "";
			soundExplode = "explode1.wav";
			trailLengthFrame = 0;
			trailLengthSec = 0.0;
			// The lists are emptied rather than replaced, since the fields are final.
			this.buildersGunBullet.clear();
			this.buildersGunMissile.clear();
		} // end reset()

		Builder load(final Element parentElement, final String elementName) {
			final String head = this.getClass().getName() + "#load(" + parentElement + ", " + elementName + ")";
			// A null parent, a null name or an empty name returns the builder unchanged, before
			// any logging.
			if ((parentElement == null) || (elementName == null) || elementName.isEmpty()) {
				return this;
			} // end if
			System.out.println(head + " start");

			System.out.println(head + " buildersGunBullet .size() " + this.buildersGunBullet.size());
			System.out.println(head + " buildersGunMissile.size() " + this.buildersGunMissile.size());

			final NodeList nodeList = parentElement.getElementsByTagName(elementName);
			for (int index = 0; index < nodeList.getLength(); index++) {
				final Element element = (Element) nodeList.item(index);
				// getElementsByTagName matches descendants at any depth; this check keeps only
				// direct children, so nested elements of the same name are skipped.
				if (element.getParentNode() != parentElement) {
					continue;
				} // end if

				// Each read passes the current value as the default; with several matching
				// children they are applied in document order, so later ones win.
				final double radius = XMLUtility.getDouble(element, "radius", this.radius);
				// Radius, mass, durability and timeToLive must be positive; a zero or negative
				// value leaves the previous one.
				if (radius > 0.0) { this.radius = radius; }

				final double mass = XMLUtility.getDouble(element, "mass", this.mass);
				if (mass > 0.0) { this.mass = mass; }

				final double durability = XMLUtility.getDouble(element, "durability", this.durability);
				if (durability > 0.0) { this.durability = durability; }
				System.out.println(head + " durability " + this.durability);

				final double rebound = XMLUtility.getDouble(element, "rebound", this.rebound);
				// Rebound, repulse, both inertias and friction are accepted only within 0 to 1
				// inclusive.
				if ((0.0 <= rebound) && (rebound <= 1.0)) { this.rebound = rebound; }

				final double repulse = XMLUtility.getDouble(element, "repulse", this.repulse);
				if ((0.0 <= repulse) && (repulse <= 1.0)) { this.repulse = repulse; }

				final double inertiaMove = XMLUtility.getDouble(element, "inertiaMove", this.inertiaMove);
				if ((0.0 <= inertiaMove) && (inertiaMove <= 1.0)) { this.inertiaMove = inertiaMove; }

				final double inertiaSpin = XMLUtility.getDouble(element, "inertiaSpin", this.inertiaSpin);
				if ((0.0 <= inertiaSpin) && (inertiaSpin <= 1.0)) { this.inertiaSpin = inertiaSpin; }

				final double friction = XMLUtility.getDouble(element, "friction", this.friction);
				if ((0.0 <= friction) && (friction <= 1.0)) { this.friction = friction; }

				final double timeToLive = XMLUtility.getDouble(element, "timeToLive", this.timeToLive);
				if (timeToLive > 0.0) { this.timeToLive = timeToLive; }

				final String soundDamage = XMLUtility.getString(element, "soundDamage", this.soundDamage);
				// Sound names must be non-null and non-empty to replace the current file name.
				if ((soundDamage != null) && !soundDamage.isEmpty()) { this.soundDamage = soundDamage; }

				final String soundExplode = XMLUtility.getString(element, "soundExplode", this.soundExplode);
				if ((soundExplode != null) && !soundExplode.isEmpty()) { this.soundExplode = soundExplode; }
				System.out.println(head + " soundExplode : " + this.soundExplode);

				final double trailLengthSec = XMLUtility.getDouble(element, "trailLengthSec", this.trailLengthSec);
				// Goes through trailLengthSec(...) so the frame count stays in step with the
				// seconds.
				if (trailLengthSec > 0) { this.trailLengthSec(trailLengthSec); }

				// Read with a default of 0, so only an explicit positive frame count applies;
				// since it runs after the seconds value, frames take precedence when both are
				// given.
				final int trailLengthFrame = (int) XMLUtility.getDouble(element, "trailLengthFrame", 0);
				if (trailLengthFrame > 0) { this.trailLengthFrame(trailLengthFrame); }

				// Both gun builder lists are handed to XMLUtility for each child element, and
				// their sizes are logged before and after the loop.
				XMLUtility.loadGunBullets(element, this.buildersGunBullet);

				XMLUtility.loadGunMissiles(element, this.buildersGunMissile);
			} // end for index

			System.out.println(head + " buildersGunBullet .size() " + this.buildersGunBullet.size());
			System.out.println(head + " buildersGunMissile.size() " + this.buildersGunMissile.size());

			System.out.println(head + " end");
			return this;
		} // end load(Element, String)
	} // end Builder
} // end Shooter
