/**
 * Models a cylinder whose axis runs parallel to y, fixed at (x, z), spanning min to max along y.
 * Each query drops the other shape to the x-z plane, writes values relative to the axis into
 * WorkSpace buffers, and hands them to the parent's shared routine. The buffers are shared scratch
 * space, so they are refilled right before every super call and are overwritten by the next query.
 */
final class CylinderY extends CylinderAxisAligned
{
  //height means y axis

  private final double x, z;


  /**
   * minY and maxY bound the extent along the axis and go to the parent with the radius; x and z
   * place the axis.
   */
  CylinderY(double x, double z, double radius, double minY, double maxY)
  {
    super(radius, minY, maxY);

    //axis position
    this.x = x;
    this.z = z;
  }


  /**
   * Squared distance from p to the infinite axis, ignoring y; axis (0, 0) and p = (3, 7, 4) give 9
   * + 16 = 25 whatever the span.
   */
  @Override
  final double distanceSquared(final Point3dbl p)
  {
    //assume does not intersect
    return (this.getX() - p.getX()) * (this.getX() - p.getX()) + (this.getZ() - p.getZ()) * (this.getZ() - p.getZ());
  }


  /**
   * Same reduction as the override below, with Pthat also passed on to the parent.
   */
  final double distanceSquared(final Line3D that, final Point3dbl Pthat, final WorkSpace tmp)
  {
    // Endpoints are relative to the axis and the direction is absolute, all in x-z; the full
    // segment still goes along.
    tmp.vRltv0.set(that.getP0x() - this.getX(), that.getP0z() - this.getZ());
    tmp.vRltv1.set(that.getP1x() - this.getX(), that.getP1z() - this.getZ());
    tmp.vThat2d.set(that.getP1x() - that.getP0x(), that.getP1z() - that.getP0z());

    return super.distanceSquared(tmp.vRltv0, tmp.vRltv1, tmp.vThat2d, that, Pthat);
  }


  @Override
  final double distanceSquared(final Line3D that, final WorkSpace tmp)
  {
    tmp.vRltv0.set(that.getP0x() - this.getX(), that.getP0z() - this.getZ());
    tmp.vRltv1.set(that.getP1x() - this.getX(), that.getP1z() - this.getZ());
    tmp.vThat2d.set(that.getP1x() - that.getP0x(), that.getP1z() - that.getP0z());

    return super.distanceSquared(tmp.vRltv0, tmp.vRltv1, tmp.vThat2d, that);
  }


  @Override
  final void restitutionNoDamage(final SphereSweptLine that, final double Tthat, final Vector3dbl Vthat, final Vector3dbl Rthat, final WorkSpace tmp)
  {
    //rltv pos should be at x-z face
    //tmp vector buffers are used in the super method

    //current position
    tmp.pThat.set(that.getP0());
    // Moves the copy of P0 toward P1 by Tthat to get the position at that time.
    tmp.pThat.interpolate(that.getP1(), Tthat);

    // Zeroing y keeps only the radial offset from the axis in the x-z plane.
    tmp.vRltv.set(tmp.pThat.getX() - this.getX(), 0, tmp.pThat.getZ() - this.getZ());

    super.restitutionNoDamage(that, Tthat, Vthat, tmp.vRltv, Rthat, tmp);
  }


  @Override
  final boolean collisionDecide(final SphereSweptLine that, final double[] t, final Point3dbl Pthis, final WorkSpace tmp)
  {
    // The parent's test gets the segment direction and the offset of P0 from the axis, both in
    // x-z.
    tmp.p0p1v2.set(that.getP1x() - that.getP0x(), that.getP1z() - that.getP0z());

    tmp.q0p0v2.set(that.getP0x() - this.getX(), that.getP0z() - this.getZ());

    final boolean result = super.collisionDecide(tmp.p0p1v2, tmp.q0p0v2, that, t);

    if(result){
      // The reported point takes y from the segment's P1 and x, z from the axis.
      Pthis.set(this.getX(), that.getP1y(), this.getZ());
    }

    return result;
  }


  @Override
  final void draw()
  {
    glutil.getGl().glPushMatrix();
    // Translate to the axis start at min, turn local z onto world +y with -90 degrees about x,
    // then scale, so the length max - min lies along local z.
    glutil.getGl().glTranslated(this.getX(), this.min, this.getZ());
    glutil.getGl().glRotated(-90.0, 1.0, 0.0, 0.0);
    glutil.getGl().glScaled(this.radius, this.radius, this.max - this.min);
    this.glCallList();
    glutil.getGl().glPopMatrix();
  }


  @Override
  public final String toString()
  {
    return this.getClass().getName() + "(x:" + this.getX() + ", z:" + this.getZ() + ")";
  }


  final double getX()
  {
    return this.x;
  }

  final double getZ()
  {
    return this.z;
  }
}
