/**
 * Models a cylinder whose axis runs parallel to z, fixed at (x, y), spanning min to max along z.
 * Each query drops the other shape to the x-y plane, writes values relative to the axis into
 * WorkSpace buffers, and passes them to the parent's shared routine. The buffers are shared
 * scratch space, refilled right before every super call and overwritten by the next query.
 */
final class CylinderZ extends CylinderAxisAligned
{
  //height means z axis

  private final double x, y;


  /**
   * minZ and maxZ bound the extent along the axis and go to the parent with the radius; x and y
   * place the axis.
   */
  CylinderZ(double x, double y, double radius, double minZ, double maxZ)
  {
    super(radius, minZ, maxZ);

    //axis position
    this.x = x;
    this.y = y;
  }


  /**
   * Squared distance from p to the infinite axis, ignoring z; axis (1, 1) and p = (4, 5, 9) give 9
   * + 16 = 25.
   */
  @Override
  final double distanceSquared(final Point3dbl p)
  {
    //assume does not intersect
    return (this.getX() - p.getX()) * (this.getX() - p.getX()) + (this.getY() - p.getY()) * (this.getY() - p.getY());
  }


  /**
   * Same reduction as the override below, with Pthat also passed on to the parent.
   */
  final double distanceSquared(final Line3D that, final Point3dbl Pthat, final WorkSpace tmp)
  {
    // Endpoints are relative to the axis and the direction is absolute, all in x-y; the full
    // segment still goes along.
    tmp.vRltv0.set(that.getP0x() - this.getX(), that.getP0y() - this.getY());
    tmp.vRltv1.set(that.getP1x() - this.getX(), that.getP1y() - this.getY());
    tmp.vThat2d.set(that.getP1x() - that.getP0x(), that.getP1y() - that.getP0y());

    return super.distanceSquared(tmp.vRltv0, tmp.vRltv1, tmp.vThat2d, that, Pthat);
  }


  @Override
  final double distanceSquared(final Line3D that, final WorkSpace tmp)
  {
    tmp.vRltv0.set(that.getP0x() - this.getX(), that.getP0y() - this.getY());
    tmp.vRltv1.set(that.getP1x() - this.getX(), that.getP1y() - this.getY());
    tmp.vThat2d.set(that.getP1x() - that.getP0x(), that.getP1y() - that.getP0y());

    return super.distanceSquared(tmp.vRltv0, tmp.vRltv1, tmp.vThat2d, that);
  }


  @Override
  final void restitutionNoDamage(final SphereSweptLine that, final double Tthat, final Vector3dbl Vthat, final Vector3dbl Rthat, final WorkSpace tmp)
  {
    //rltv pos should be at x-y face
    //tmp vector buffers are used in the super method

    //current position
    tmp.pThat.set(that.getP0());
    // Moves the copy of P0 toward P1 by Tthat to get the position at that time.
    tmp.pThat.interpolate(that.getP1(), Tthat);

    // Zeroing z keeps only the radial offset in the x-y plane.
    tmp.vRltv.set(tmp.pThat.getX() - this.getX(), tmp.pThat.getY() - this.getY(), 0);

    super.restitutionNoDamage(that, Tthat, Vthat, tmp.vRltv, Rthat, tmp);
  }


  @Override
  public final boolean collisionDecide(final SphereSweptLine that, final double[] t, final Point3dbl Pthis, final WorkSpace tmp)
  {
    // The parent's test gets the x-y segment direction and the offset of P0 from the axis.
    tmp.p0p1v2.set(that.getP1x() - that.getP0x(), that.getP1y() - that.getP0y());

    tmp.q0p0v2.set(that.getP0x() - this.getX(), that.getP0y() - this.getY());

    final boolean result = super.collisionDecide(tmp.p0p1v2, tmp.q0p0v2, that, t);

    if(result){
      // The reported point takes z from the segment's P1 and x, y from the axis.
      Pthis.set(this.getX(), this.getY(), that.getP1z());
    }

    return result;
  }


  @Override
  final void draw()
  {
    glutil.getGl().glPushMatrix();
    // No rotation is needed, since local z already runs along this axis; translate to min, then
    // stretch z to max - min.
    glutil.getGl().glTranslated(this.getX(), this.getY(), this.min);
    glutil.getGl().glScaled(this.radius, this.radius, this.max - this.min);
    this.glCallList();
    glutil.getGl().glPopMatrix();
  }


  @Override
  public final String toString()
  {
    return this.getClass().getName() + "(x:" + this.getX() + ", y:" + this.getY() + ")";
  }


  final double getX()
  {
    return this.x;
  }

  final double getY()
  {
    return this.y;
  }
}
