/**
 * Models a vertical cage along the Z axis that keeps balls inside it. The collision tests read
 * only X and Y, so the wall has no ends for physics, while draw shows a length running from
 * -length to +length. initDisplayList must run once with a live GL context before any draw,
 * because it builds the unit cylinder that every instance scales. The collision methods compare
 * squared distances from the axis with a squared limit, and they use the tmp scratch vectors
 * instead of allocating.
 */
final class CageCylinderZ extends Cage {
	private final double radius;
	private final double length;
	
	private static final int slices = 64;
	private static final int stacks = 8;
	/**
	 * Shared by all instances; it is 0 until initDisplayList runs.
	 */
	private static int displayCylinderID = 0;
	static final void initDisplayList() {
		try {
			// If this throws, the exception is only printed and the list below is recorded under
			// the old id.
			displayCylinderID = glutil.getGl().glGenLists(1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		glutil.glNewList(displayCylinderID);
			// Radius and height are 1, so draw can scale the cylinder to any size.
			glutil.getGlut().glutWireCylinder(1.0, 1.0, slices, stacks);
		glutil.getGl().glEndList();
	}
	
	CageCylinderZ() {
		this(512.0, 512.0);
	}

	CageCylinderZ(double r) {
		this(r, r);
	}
	
	CageCylinderZ(double r, double l) {
		this.radius = r;
		this.length = l;
		setE(0.5);
	}
	
	final boolean collisionNoDamage(final BallMoving ball, final Vector3dbl Rthat, WorkSpace tmp) {
		// Squared limit on how far the ball centre may sit from the axis: for radius 512 and ball
		// radius 1 the limit is 511, so r2 = 261121.
		final double r2 = Math.pow(getRadius() - ball.getRadius(), 2.0);
		// the cylinder wall only depends on the distance from the Z axis
		tmp.q2.set(ball.getP1x(), ball.getP1y());
		final double d1 = tmp.q2.lengthSquared();
		if(d1 <= r2) {
			Rthat.set(0.0, 0.0, 0.0);
			return false;
		}
		tmp.p2.set(ball.getP0x(), ball.getP0y());
		final double d0 = tmp.p2.lengthSquared();
		if(d0 >= r2) {
			// Both P0 and P1 are past the limit, so the push grows with the depth: a ball at
			// distance 513 gives d = 513 + 1 - 512 = 2. q2 is not normalised, so the distance also
			// scales the push.
			final double d = Math.sqrt(d1) + ball.getRadius() - getRadius();
			tmp.vThat2d.scale(-getE() * ball.getE() * d, tmp.q2);
		} else {
			tmp.vThat.set(ball.getP1x(), ball.getP1y(), 0.0);
			// The ball crossed the limit between P0 and P1: dot/d1 times q2 projects the ball
			// vector onto the radial direction, and that projection is reversed with factor (1 +
			// k·k) per second.
			tmp.vThat2d.scale((-1.0 - ball.getK() * getK()) * ball.getVector().dot(tmp.vThat) / d1 * game.getFramePerSecond(), tmp.q2);
		}
		// The Z component is zero, so the wall never changes motion along the axis.
		Rthat.set(tmp.vThat2d.getX(), tmp.vThat2d.getY(), 0.0);
		return true;
	}
	
	final boolean collisionDetect(final Point3dbl center, final double radius, WorkSpace tmp) {
		final double r2 = Math.pow(getRadius() - radius, 2.0);
		tmp.q2.set(center.getX(), center.getY());
		final double d1 = tmp.q2.lengthSquared();
		if(d1 > r2) return true;
		return false;
	}

	@Override
	final void draw() {
		super.applyColor();
		glutil.getGl().glPushMatrix();
			glutil.getGl().glTranslated(0.0, 0.0, -length);
			// The translate and the doubled Z scale stretch the unit cylinder from z = -length to
			// z = +length. The line width is not saved by the matrix push, so it stays at 20
			// afterwards.
			glutil.getGl().glScaled(radius, radius, length * 2.0);
			glutil.getGl().glLineWidth(20.0f);
			glutil.getGl().glCallList(displayCylinderID);
		glutil.getGl().glPopMatrix();
	}
	
	final double getRadius() {
		return radius;
	}
	
}
