/**
 * Base for an expanding explosion: a center, a radius and a constant growth rate, with lifetime
 * kept through the Collider time-to-live calls. Constructors chain down to two full forms. When no
 * rate is given it is radius / ttl, so growing at that rate for the whole ttl adds one more
 * radius. Subclasses supply update to advance the effect each step.
 */
abstract class ExplosionEffect extends Collider
{
  final Point3dbl position = new Point3dbl();//explosion center
  double radius = 1.0;//explosion radius. not rate
  final double rate;//radius velocity


  ExplosionEffect()
  {
    // Defaults are the origin and radius 1, then through the chain ttl 0.5 and rate 1 / 0.5 = 2.
    this(0.0, 0.0, 0.0, 1.0);
  }


  ExplosionEffect(final Point3dbl p)
  {
    this(p, 1.0);
  }


  ExplosionEffect(final Point3dbl p, final double r)
  {
    this(p.getX(), p.getY(), p.getZ(), r);
  }


  ExplosionEffect(final double x, final double y, final double z, final double r)
  {
    this(x, y, z, r, 0.5);
  }


  ExplosionEffect(final double x, final double y, final double z, final double radius, final double ttl)
  {
    // Plain floating-point division: ttl 0 makes the rate infinite, or NaN when radius is also 0.
    this(x, y, z, radius, ttl, radius / ttl);
  }


  ExplosionEffect(final double x, final double y, final double z, final double radius, final double ttl, final double rate)
  {
    this.setPosition(x, y, z);
    this.radius = radius;
    this.setTimeToLiveSecond(ttl);
    this.rate = rate;
  }


  ExplosionEffect(final Point3dbl position, final double radius, final double ttl)
  {
    // Same derivation as the coordinate form: radius 3 and ttl 1.5 give rate 2.
    this(position, radius, ttl, radius / ttl);
  }


  ExplosionEffect(final Point3dbl position, final double radius, final double ttl, final double rate)
  {
    // position is a final Point3dbl, so it is written in place and p is not kept.
    this.setPosition(position);
    this.radius = radius;
    this.setTimeToLiveSecond(ttl);

    this.rate = rate;
  }


  abstract void update();


  final void setPosition(double x, double y, double z)
  {
    this.position.set(x, y, z);
  }


  final void setPosition(final Point3dbl p)
  {
    this.position.set(p);
  }


  final void setRadius(final double r)
  {
    this.radius = r;
  }


  final double getRadius()
  {
    return this.radius;
  }


  final double getPositionX()
  {
    return this.position.getX();
  }


  final double getPositionY()
  {
    return this.position.getY();
  }


  final double getPositionZ()
  {
    return this.position.getZ();
  }
}
