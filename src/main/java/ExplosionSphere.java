import com.jogamp.opengl.glu.GLUquadric;

/**
 * Explosion drawn as a coarse sphere from a display list shared by all instances. initDisplayList
 * must run once a GL context exists and before any draw, because draw replays the list id kept in
 * the static field. Each update ticks the lifetime down and grows the radius linearly.
 */
final class ExplosionSphere extends ExplosionEffect
{
  /**
   * Six slices and three stacks keep the sphere low-detail.
   */
  private static int slices = 6;
  private static int stacks = 3;


  /**
   * The quadric is created when the class loads, before initDisplayList uses it.
   */
  private static GLUquadric quad = ExplosionSphere.glu.gluNewQuadric();
  private static int displayList = 0;


  static void initDisplayList()
  {
    //call after opengl context generation

    //flat normals
    glu.gluQuadricNormals(quad, 100001);

    //generate new displayList
    try{
      displayList = glutil.getGl().glGenLists(1);
    }
    catch(Exception e){
      e.printStackTrace();
    }

    glutil.glNewList(displayList);

    // Unit radius, so draw's scale by radius gives the actual size.
    ExplosionSphere.glu.gluSphere(ExplosionSphere.quad, 1.0, ExplosionSphere.slices, ExplosionSphere.stacks);

    glutil.getGl().glEndList();
  }


  ExplosionSphere()
  {
    this(0.0, 0.0, 0.0, 1.0);
  }


  ExplosionSphere(final Point3dbl p)
  {
    this(p, 1.0);
  }


  ExplosionSphere(final Point3dbl p, final double r)
  {
    this(p.getX(), p.getY(), p.getZ(), r);
  }


  ExplosionSphere(final double x, final double y, final double z, final double r)
  {
    // ttl is fixed at 0.5 s, so the rate works out to r / 0.5 = 2r.
    super(x, y, z, r, 0.5);
  }


  @Override
  final void update()
  {
    super.timeToLiveSecondDown();
    this.radius += this.rate * game.getTimeStepSecond();
  }


  final void draw()
  {
    glutil.getGl().glPushMatrix();
    glutil.getGl().glTranslated(this.position.x, this.position.y, this.position.z);

    // Uniform scale because the stored sphere has radius 1.
    glutil.getGl().glScaled(this.radius, this.radius, this.radius);

    glutil.getGl().glCallList(displayList);

    glutil.getGl().glPopMatrix();
  }
}
