//sphere for collsion detection
final class SphereSolid extends Sphere {
	SphereSolid() {
		this(0.0, 0.0, 0.0, 1.0);
	}

	/**
	 * Sphere() runs first and sets the origin center and the default color, then this constructor
	 * replaces the center.
	 */
	SphereSolid(double x, double y, double z, double radius) {
		center = new Point3dbl(x, y, z);
		this.radius = radius;
		init();
	}

	SphereSolid(Point3dbl center, double radius) {
		this.center = new Point3dbl(center);
		this.radius = radius;
		init();
	}

	private void init() {
		setColorDefault(0.0f, 0.0f, 1.0f);
	}

	/**
	 * Touching spheres count as colliding, because the comparison uses <= on squared values.
	 */
	final boolean collisionDetect(Point3dbl center, double radius) {
		if (getCenter().distanceSquared(center) <= ((getRadius() + radius)
				* (getRadius() + radius)))
			return true;
		return false;
	}
}
