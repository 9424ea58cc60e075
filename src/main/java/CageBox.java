/**
 * Axis-aligned box centred at the origin, with half-extents held in radius. For each of the six
 * faces, collisionNoDamage tests the ball's next position. If the previous position was past the
 * face as well, it adds a push-back proportional to the depth. Otherwise it flips that velocity
 * component, scaled by e. The velocity change is returned through R_that. initDisplayList builds
 * the shared GL display lists and must run before draw.
 */
final class CageBox extends Cage
{
  private final Point3dbl radius;

  private final boolean drawBottom = false;

  /**
   * Display-list ids shared by all boxes; they stay 0 until initDisplayList runs.
   */
  private static int frame;
  private static int bottom;

  /**
   * Builds a wire cube of side 2, with faces at ±1, and a quad on its y = -1 face; draw scales the
   * cube by the half-extents.
   */
  static final void initDisplayList()
  {
    try{
      frame = glutil.getGl().glGenLists(1);
    }catch(Exception e){
      e.printStackTrace();
    }
    glutil.glNewList(frame);
    glutil.getGl().glLineWidth(20f);
    glutil.getGlut().glutWireCube(2.0f);
    glutil.getGl().glEndList();

    try{
      bottom = glutil.getGl().glGenLists(1);
    }catch(Exception e){
      e.printStackTrace();
    }
    glutil.glNewList(bottom);
      glutil.glBeginQuads();
        glutil.getGl().glVertex3d(-1.0, -1.0, -1.0);
        glutil.getGl().glVertex3d(-1.0, -1.0,  1.0);
        glutil.getGl().glVertex3d( 1.0, -1.0,  1.0);
        glutil.getGl().glVertex3d( 1.0, -1.0, -1.0);
      glutil.getGl().glEnd();
    glutil.getGl().glEndList();
  }

  CageBox()
  {
    // Infinite half-extents make every face test false, because infinity minus a finite value is
    // never below zero, so the default box never collides.
    this(Double.POSITIVE_INFINITY);
  }

  CageBox(double x, double y, double z)
  {
    radius = new Point3dbl(x, y, z);
  }

  CageBox(double r)
  {
    this(r, r, r);
  }

  final void setRadius(double x, double y, double z)
  {
    radius.set(x, y, z);
  }

  final void setRadius(double r)
  {
    setRadius(r, r, r);
  }

  @Override
  final boolean collisionNoDamage(BallMoving ball, Vector3dbl R_that, WorkSpace tmp)
  {
    boolean result = false;

    double d;
    double k = getK() * ball.getK();

    R_that.set(ball.getVelocityPerSec());

    // d is negative when the ball's next position passes the +x face. Example: half-extent 10,
    // ball radius 1 and next x 9.5 give d = -0.5. If the previous x was already past the face,
    // k*d*fps pushes the ball back; otherwise the ball crosses only in this step and bounces.
    if((d = getRadiusX() - ball.getRadius() - ball.getP1x()) < 0.0){
      result = true;
      if(getRadiusX() - ball.getRadius() - ball.getP0x() < 0.0){
        ball.getVelocityPerSec().x += k * d * game.getFramePerSecond();
      }
      else{
        ball.getVelocityPerSec().x *= -e;
      }
    }

    // Mirror test for the -x face; here d is positive when the ball goes past it.
    if((d = - getRadiusX() + ball.getRadius() - ball.getP1x()) > 0.0){
      result = true;
      if(-getRadiusX() + ball.getRadius() - ball.getP0x() > 0.0){
        ball.getVelocityPerSec().x += k * d * game.getFramePerSecond();
      }
      else{
        ball.getVelocityPerSec().x *= -e;
      }
    }

    if((d = getRadiusY() - ball.getRadius() - ball.getP1y()) < 0.0){
      result = true;
      if(getRadiusY() - ball.getRadius() - ball.getP0y() < 0.0){
        ball.getVelocityPerSec().y += k * d * game.getFramePerSecond();
      }
      else{
        ball.getVelocityPerSec().y *= -e;
      }
    }

    if((d = - getRadiusY() + ball.getRadius() - ball.getP1y()) > 0.0){
      result = true;
      if(-getRadiusY() + ball.getRadius() - ball.getP0y() > 0.0){
        ball.getVelocityPerSec().y += k * d * game.getFramePerSecond();
      }
      else{
        ball.getVelocityPerSec().y *= -e;
      }
    }

    if((d = getRadiusZ() - ball.getRadius() - ball.getP1z()) < 0.0){
      result = true;
      if(getRadiusZ() - ball.getRadius() - ball.getP0z() < 0.0){
        ball.getVelocityPerSec().z += k * d * game.getFramePerSecond();
      }
      else{
        ball.getVelocityPerSec().z *= -e;
      }
    }

    if((d = - getRadiusZ() + ball.getRadius() - ball.getP1z()) > 0.0){
      result = true;
      if(-getRadiusZ() + ball.getRadius() - ball.getP0z() > 0.0){
        ball.getVelocityPerSec().z += k * d * game.getFramePerSecond();
      }
      else{
        ball.getVelocityPerSec().z *= -e;
      }
    }

    // R_that was seeded with the old velocity, so the subtraction leaves the change, new velocity
    // minus old.
    if(result){
      // make passive force R_that
      R_that.sub(ball.getVelocityPerSec(), R_that);
    }
    else{
      R_that.set(0, 0, 0);
    }
    return result;
  }

  @Override
  final boolean collisionDetect(Point3dbl p, double ballRadius, WorkSpace tmp)
  {
    return collisionDetect(p, ballRadius);
  }
  /**
   * Checks only the given position, with no previous position or velocity: true when the sphere
   * reaches past any face.
   */
  final boolean collisionDetect(Point3dbl p, double ballRadius)
  {
    if(getRadiusX() - ballRadius - p.getX() < 0.0){
        return true;
    }
    if(- getRadiusX() + ballRadius - p.getX() > 0.0){
        return true;
    }
    if(getRadiusY() - ballRadius - p.getY() < 0.0){
      return true;
    }
    if(- getRadiusY() + ballRadius - p.getY() > 0.0){
      return true;
    }
    if(getRadiusZ() - ballRadius - p.getZ() < 0.0){
      return true;
    }
    if(- getRadiusZ() + ballRadius - p.getZ() > 0.0){
      return true;
    }
    return false;
  }

  @Override
  final void draw()
  {
    super.applyColor();
    glutil.getGl().glPushMatrix();
      // Scaling the side-2 cube by the half-extents puts its faces at ±radius, the same bounds the
      // collision tests use.
      glutil.getGl().glScaled(getRadiusX(), getRadiusY(), getRadiusZ());
      glutil.getGl().glCallList(frame);
    glutil.getGl().glPopMatrix();
    drawBottom();
  }

  private final void drawBottom()
  {
  }

  /**
   * Returns the field itself, so changes made through it resize the box.
   */
  final Point3dbl getRadius()
    {
    return radius;
  }
  final double getRadiusX()
  {
    return radius.getX();
  }
  final double getRadiusY()
  {
    return radius.getY();
  }
  final double getRadiusZ()
  {
    return radius.getZ();
  }
}
