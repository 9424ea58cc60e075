//sphere for collsion detection
final class SphereArea extends Sphere {
	SphereArea() {
		this(0.0, 0.0, 0.0, 1.0);
	}

	/**
	 * With no explicit super call, Sphere() runs first and builds a default center at the origin,
	 * which this line then replaces.
	 */
	SphereArea(double x, double y, double z, double radius) {
		center = new Point3dbl(x, y, z);
		this.radius = radius;
		init();
	}

	SphereArea(Point3dbl center, double radius) {
		this.center = new Point3dbl(center);
		this.radius = radius;
		init();
	}

	private void init() {
		setColorDefault(0.0f, 0.0f, 1.0f);
	}

	/**
	 * Same squared test as Sphere: with radii 1 and 1 and centers 2 apart, 4 <= 4 is a hit.
	 */
	final boolean collisionDetect(final Point3dbl center, final double radius) {
		if (getCenter().distanceSquared(center) <= ((getRadius() + radius)
				* (getRadius() + radius)))
			return true;
		return false;
	}
}
