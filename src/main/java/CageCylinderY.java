/**
 * Vertical cylinder about the Y axis that keeps balls inside. Collision is tested only on
 * horizontal distance, in the XZ plane; height is used only for drawing. Squared distances are
 * compared to the squared gap between the cylinder radius and the ball radius. Balls that were
 * already outside are pushed in by their overlap, and balls crossing in this step have their
 * radial motion reversed.
 */
final class CageCylinderY extends Cage
{
  // radius
  private final double radius;

  // height
  private final double height;

  private static final int slices = 64;
  private static final int stacks = 8;

  private static int displayCylinderID = 0;

  static final void initDisplayList()
  {
    try{
      displayCylinderID = glutil.getGl().glGenLists(1);
    }catch(Exception e){
      e.printStackTrace();
    }
    glutil.glNewList(displayCylinderID);
    glutil.getGlut().glutWireCylinder(1.0, 1.0, slices, stacks);
    glutil.getGl().glEndList();
  }

  CageCylinderY()
  {
    // Default radius 512; the one-argument form also uses the radius as the height.
    this(512.0);
  }

  CageCylinderY(double r)
  {
    this(r, r);
  }

  CageCylinderY(double r, double h)
  {
    radius = r;
    height = h;
    setE(0.125);
  }

  @Override
  final boolean collisionNoDamage(BallMoving ball, Vector3dbl R_that, WorkSpace tmp)
  {
    // Compares squared horizontal distances to avoid a square root; e.g. radius 512 and ball
    // radius 2 give a limit of 510 squared.
    double r2 = Math.pow(getRadius() - ball.getRadius(), 2);
    tmp.q2.set(ball.getP1x(), ball.getP1z());
    double d1 = tmp.q2.lengthSquared();
    if(d1 <= r2){
      // no collision
      R_that.set(0.0, 0.0, 0.0);
      return false;
    }
    tmp.p2.set(ball.getP0x(), ball.getP0z());
    double d0 = tmp.p2.lengthSquared();
    // Already outside at the previous position: push inward in proportion to the overlap d, along
    // the negative horizontal position vector.
    if(d0 >= r2){
      // collision
      // stop overlapping
      double d = Math.sqrt(d1) + ball.getRadius() - getRadius();
      tmp.vThat2d.scale(- getE() * ball.getE() * d, tmp.q2);
    }
    else{
      // collision
      tmp.vThat.set(ball.getP1x(), 0.0, ball.getP1z());
      // Crossed in this step: reverse the radial projection of getVector() onto the horizontal
      // position, scaled by 1 plus the product of the K factors and by the frame rate.
      tmp.vThat2d.scale(( - 1.0 - ball.getK() * getK()) * ball.getVector().dot(tmp.vThat) / d1 * game.getFramePerSecond(), tmp.q2);
    }
    R_that.set(tmp.vThat2d.getX(), 0.0, tmp.vThat2d.getY());
    return true;
  }
  @Override
  final boolean collisionDetect(Point3dbl p, double r, WorkSpace tmp)
  {
    double r2 = Math.pow(getRadius() - r, 2);
    tmp.q2.set(p.getX(), p.getZ());
    double d1 = tmp.q2.lengthSquared();
    if(d1 > r2){
      // collision
      return true;
    }
    return false;
  }

  @Override
  final void draw()
  {
    super.applyColor();
    glutil.getGl().glPushMatrix();
      // GLUT builds the cylinder along +z from 0 to 1. Scaling by 2*height, turning z onto +y and
      // then shifting down by height makes it span y from -height to +height.
      glutil.getGl().glTranslated(0, - height, 0);
      glutil.getGl().glRotated(- 90, 1, 0, 0);
      glutil.getGl().glScaled(radius, radius, height * 2.0);
      glutil.getGl().glLineWidth(20.0f);
      glutil.getGl().glCallList(displayCylinderID);
    glutil.getGl().glPopMatrix();
  }

  final double getRadius()
  {
    return radius;
  }
}
