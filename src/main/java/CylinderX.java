/**
 * Models a cylinder whose axis runs parallel to x, fixed at (y, z), spanning min to max along x.
 * Each query drops the other shape to the y-z plane, fills WorkSpace buffers with values taken
 * relative to the axis, and passes them to the parent's shared routine. Because the buffers are
 * shared scratch space, they are refilled right before every super call and are overwritten by the
 * next query.
 */
final class CylinderX extends CylinderAxisAligned
{
  //height means x axis

  private final double y, z;


  /**
   * minX and maxX bound the extent along the axis and go to the parent with the radius; y and z
   * place the axis.
   */
  CylinderX(double y, double z, double radius, double minX, double maxX)
  {
    super(radius, minX, maxX);

    //axis position
    this.y = y;
    this.z = z;
  }


  /**
   * Squared distance from p to the infinite axis line, ignoring x, so neither the span nor the
   * radius counts; axis (1, 2) and p = (9, 4, 6) give 9 + 16 = 25.
   */
  @Override
  final double distanceSquared(final Point3dbl p)
  {
    //assume does not intersect
    return (this.getY() - p.getY()) * (this.getY() - p.getY()) + (this.getZ() - p.getZ()) * (this.getZ() - p.getZ());
  }


  /**
   * Same reduction as the override below, with Pthat passed on to the parent as an extra argument.
   */
  final double distanceSquared(final Line3D that, final Point3dbl Pthat, final WorkSpace tmp)
  {
    // Endpoints are taken relative to the axis and the segment direction is kept absolute, all in
    // y-z; the full segment still goes to the parent.
    tmp.vRltv0.set(that.getP0y() - this.getY(), that.getP0z() - this.getZ());
    tmp.vRltv1.set(that.getP1y() - this.getY(), that.getP1z() - this.getZ());
    tmp.vThat2d.set(that.getP1y() - that.getP0y(), that.getP1z() - that.getP0z());

    return super.distanceSquared(tmp.vRltv0, tmp.vRltv1, tmp.vThat2d, that, Pthat);
  }


  @Override
  final double distanceSquared(final Line3D that, final WorkSpace tmp)
  {
    tmp.vRltv0.set(that.getP0y() - this.getY(), that.getP0z() - this.getZ());
    tmp.vRltv1.set(that.getP1y() - this.getY(), that.getP1z() - this.getZ());
    tmp.vThat2d.set(that.getP1y() - that.getP0y(), that.getP1z() - that.getP0z());

    return super.distanceSquared(tmp.vRltv0, tmp.vRltv1, tmp.vThat2d, that);
  }


  @Override
  final void restitutionNoDamage(final SphereSweptLine that, final double Tthat, final Vector3dbl Vthat, final Vector3dbl Rthat, final WorkSpace tmp)
  {
    //rltv pos should be at y-z face
    //tmp vector buffers are used in the super method

    //current position
    tmp.pThat.set(that.getP0());
    // Moves the copy of P0 toward P1 by Tthat to get the segment's position at that time.
    tmp.pThat.interpolate(that.getP1(), Tthat);

    // Zeroing x leaves a purely radial offset from the axis in the y-z plane.
    tmp.vRltv.set(0, tmp.pThat.getY() - this.getY(), tmp.pThat.getZ() - this.getZ());

    super.restitutionNoDamage(that, Tthat, Vthat, tmp.vRltv, Rthat, tmp);
  }


  @Override
  final boolean collisionDecide(final SphereSweptLine that, final double[] t, final Point3dbl Pthis, final WorkSpace tmp)
  {
    // Only the y-z direction of the segment and the offset of P0 from the axis feed the parent's
    // test.
    tmp.p0p1v2.set(that.getP1y() - that.getP0y(), that.getP1z() - that.getP0z());

    tmp.q0p0v2.set(that.getP0y() - this.getY(), that.getP0z() - this.getZ());

    final boolean result = super.collisionDecide(tmp.p0p1v2, tmp.q0p0v2, that, t);

    if(result){
      // The reported point takes x from the segment's P1 and y, z from the axis.
      Pthis.set(that.getP1x(), this.getY(), this.getZ());
    }

    return result;
  }


  @Override
  final void draw()
  {
    glutil.getGl().glPushMatrix();
    // Translate to the axis start, turn local z onto world +x with 90 degrees about y, then scale,
    // so the length max - min is applied along local z.
    glutil.getGl().glTranslated(this.min, this.getY(), this.getZ());
    glutil.getGl().glRotated(90.0, 0.0, 1.0, 0.0);
    glutil.getGl().glScaled(this.radius, this.radius, this.max - this.min);
    this.glCallList();
    glutil.getGl().glPopMatrix();
  }


  @Override
  public final String toString()
  {
    return this.getClass().getName() + "(y:" + this.getY() + ", z:" + this.getZ() + ")";
  }


  final double getY()
  {
    return this.y;
  }

  final double getZ()
  {
    return this.z;
  }
}
