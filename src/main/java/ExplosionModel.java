import java.util.ArrayList;

/**
 * Explosion drawn from a list of Model3d shapes, blended by how much of its lifetime has passed.
 * Each update ticks the lifetime down and grows the radius by rate times the game time step. draw
 * centers the models on the position and scales them uniformly by that radius.
 */
final class ExplosionModel extends ExplosionEffect
{
  ExplosionModel()
  {
    // Same defaults as the parent: origin, radius 1, ttl 0.5.
    this(0.0, 0.0, 0.0, 1.0);
  }


  ExplosionModel(final Point3dbl p)
  {
    this(p, 1.0);
  }


  ExplosionModel(final Point3dbl p, final double r)
  {
    this(p.getX(), p.getY(), p.getZ(), r);
  }


  ExplosionModel(final double x, final double y, final double z, final double r)
  {
    this(x, y, z, r, 0.5);
  }


  ExplosionModel(final double x, final double y, final double z, final double r, final double ttl)
  {
    super(x, y, z, r, ttl);
  }


  ExplosionModel(final Point3dbl position, final double r, final double ttl)
  {
    super(position, r, ttl);
  }


  @Override
  final void update()
  {
    super.timeToLiveSecondDown();
    // Linear growth: rate 2 and a 0.02 s step add 0.04 per call.
    this.radius += this.rate * game.getTimeStepSecond();
  }


  final void draw(final ArrayList<Model3d> model, final double timeExplosionSecondMax)
  {
    // Push and pop keep the translate and scale from reaching later drawing.
    glutil.getGl().glPushMatrix();
    glutil.getGl().glTranslated(this.position.getX(), this.position.getY(), this.position.getZ());

    glutil.getGl().glScaled(this.radius, this.radius, this.radius);
    // Share of the lifetime used: max 0.5 with 0.2 left gives (0.5 - 0.2) / 0.5 = 0.6; a max of 0
    // gives NaN or infinity.
    final double interpolate = (timeExplosionSecondMax - this.getTimeToLiveSecond()) / timeExplosionSecondMax;

    Model3d.drawModelsInterpolate(model, interpolate, (float)this.getTimeElapsedSecond());

    glutil.getGl().glPopMatrix();
  }


  @Override
  public final String toString()
  {
    return this.getClass().getName() + " position:" + this.position + " radius:" + this.radius +
    " ttl:" + this.getTimeToLiveSecond() + "[sec]";
  }
}
