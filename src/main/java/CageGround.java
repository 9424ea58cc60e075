/**
 * Models a flat ground at y = 0 that balls cannot sink below. The collision code reads only Y;
 * radius only sets the drawn size of the unit quad built by initDisplayList, which needs a live GL
 * context before draw. collisionNoDamage changes the ball's velocity directly and reports the
 * change through Rthat.
 */
final class CageGround extends Cage {
	private double radius = 8192.0;
	
	private final boolean drawBottom = true;
	
	private static int bottom = 0;
	static final void initDisplayList() {
		try {
			bottom = glutil.getGl().glGenLists(1);
		} catch(Exception e) {
			e.printStackTrace();
		}
		glutil.glNewList(bottom);
			glutil.glBeginQuads();
					glutil.getGl().glVertex3d(-1, 0, -1);
					glutil.getGl().glVertex3d(-1, 0,  1);
					glutil.getGl().glVertex3d( 1, 0,  1);
					glutil.getGl().glVertex3d( 1, 0, -1);
				glutil.getGl().glEnd();
		glutil.getGl().glEndList();
	}
	
	CageGround() {
		// Collision code never reads radius, so the default affects only the scale used
		// by draw.
		this(8192.0);
	}

	CageGround(final double r) {
		radius = r;
	}

	final void setRadius(final double r) {
		this.radius = r;
	}

	final boolean collisionNoDamage(BallMoving ball, Vector3dbl Rthat, WorkSpace tmp) {
		boolean result = false;
		final double k = getK() * ball.getK();
		// Rthat starts with the velocity from before contact, so that the subtraction below can
		// turn it into the change in velocity.
		Rthat.set(ball.getVelocityPerSec());
		final double d;
		// d is how far the ball at P1 reaches below y = 0; for example, radius 1 and P1y 0.25 give
		// d = 0.75.
		if((d = ball.getRadius() - ball.getP1y()) > 0.0) {			
			result = true;
			if(ball.getRadius() - ball.getP0y() > 0.0) {
				// The ball was already sunk at P0, so a spring push upward of k·d per second is
				// added. On first contact the Y velocity is instead reflected, using only this
				// ground's e.
				ball.getVelocityPerSec().y += k * d * game.getFramePerSecond();
			}else {
				ball.getVelocityPerSec().y *= -e;
			}
		}
		if(result) {
			Rthat.sub(ball.getVelocityPerSec(), Rthat);
		}else {
			Rthat.set(0, 0, 0);
		}
		return result;
	}
	
	final boolean collisionDetect(final Point3dbl center, final double radius, WorkSpace tmp) {
		return collisionDetect(center, radius);
	}
	
	final boolean collisionDetect(final Point3dbl center, final double radius) {
		// The test is strict, so a sphere that only touches the ground is not a collision.
		if(radius > center.getY()) {
			return true;
		}
		return false;
	}

	@Override
	final void draw() {
		super.applyColor();
		glutil.getGl().glPushMatrix();
			// The quad has y = 0, so only the X and Z scale matter: the quad spans -radius to
			// radius.
			glutil.getGl().glScaled(radius, radius, radius);
			glutil.getGl().glCallList(bottom);
		glutil.getGl().glPopMatrix();
	}
}
