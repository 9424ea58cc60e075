/**
 * Models a spherical cage centred on the origin that keeps balls inside. It uses the same two
 * cases as the Z cylinder, but in all three axes, and it writes the result straight into Rthat.
 * draw scales a unit wire sphere, which needs initDisplayList to have run with a live GL context.
 */
final class CageSphere extends Cage {
	private double radius;
	/**
	 * The origin, shared by all instances, used as the sphere centre for the P0 distance.
	 */
	private static final Point3dbl center = new Point3dbl(0.0, 0.0, 0.0);
	
	private static int displayID;
	static final void initDisplayList() {
		try {
			displayID = glutil.getGl().glGenLists(1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		glutil.glNewList(displayID);
			glutil.getGlut().glutWireSphere(1.0, 64, 32);
		glutil.getGl().glEndList();
	}
	
	CageSphere() {
		this(512.0);
	}

	CageSphere(double r) {
		this.radius = r;
		setE(0.125);
	}

	final void setRadius(double r) {
		this.radius = r;
	}
	
	final boolean collisionNoDamage(BallMoving ball, Vector3dbl Rthat, WorkSpace tmp) {
		// Squared limit on the ball centre: for radius 512 and ball radius 1, r2 = 511² = 261121.
		double r2 = Math.pow(getRadius() - ball.getRadius(), 2.0);
		tmp.vThat.set(ball.getP1());
		double d1 = tmp.vThat.lengthSquared();
		if(d1 <= r2) {
			Rthat.set(0.0, 0.0, 0.0);
			return false;
		}
		double d0 = ball.getP0().distanceSquared(center);
		if(d0 >= r2) {
			double d = Math.sqrt(d1) + ball.getRadius() - getRadius();
			// Still outside at P0, so the push grows with the depth: a ball at distance 514 with
			// radius 1 gives d = 3, times the unnormalised position vector.
			Rthat.scale(-getE() * ball.getE() * d, tmp.vThat);
		} else{
			// The ball crossed the limit this step, so the velocity part along the position vector
			// is reversed with factor (1 + k·k) per second.
			Rthat.scale((-1.0 - ball.getK() * getK()) * ball.getVector().dot(tmp.vThat) / d1 * game.getFramePerSecond(), tmp.vThat);
		}
		return true;
	}
	
	final boolean collisionDetect(Point3dbl center, double radius, WorkSpace tmp) {
		double r2 = Math.pow(getRadius() - radius, 2.0);
		tmp.vThat.set(center);
		double d1 = tmp.vThat.lengthSquared();
		if(d1 > r2) return true;
		return false;
	}

	@Override
	final void draw() {
		super.applyColor();
		glutil.getGl().glPushMatrix();
			// Mirroring Z leaves a sphere's shape unchanged.
			glutil.getGl().glScaled(radius, radius, -radius);
			glutil.getGl().glLineWidth(20.0f);
			glutil.getGl().glCallList(displayID);
		glutil.getGl().glPopMatrix();
	}
	
	final double getRadius() {
		return radius;
	}
	
}
