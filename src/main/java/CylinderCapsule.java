/**
 * 任意方向へ延びた端面付き円柱同士の衝突
 *
 */
final class CylinderCapsule extends SphereSweptLine
{
	/**
	 * Radius 1, with both ends at the origin.
	 */
	CylinderCapsule()
	{
		this(1.0);
	}

	CylinderCapsule(double r)
	{
		this(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, r);
	}

	CylinderCapsule(Point3dbl p1, Point3dbl p2, double r)
	{
		super(p1, p2, r);
		init();
	}

	CylinderCapsule(double x1, double y1, double z1, double x2, double y2, double z2, double r)
	{
		super(x1, y1, z1, x2, y2, z2, r);
		init();
	}

	CylinderCapsule(Point3dbl p, double x2, double y2, double z2, double r)
	{
		super(p, x2, y2, z2, r);
		init();
	}

	/**
	 * Both ends at one point, so the capsule degenerates to a sphere.
	 */
	CylinderCapsule(double x1, double y1, double z1, double r)
	{
		this(x1, y1, z1, x1, y1, z1, r);
	}

	CylinderCapsule(Point3dbl p, double r)
	{
		this(p, p, r);
	}

	private final void init()
	{

	}

	/**
	 * 両端の球とその間の円柱を描画する
	 */
	final void draw()
	{
		if (invisible)
		{
			return;
		}
		glutil.getGl().glPushMatrix();
		{
			// Sphere of the capsule's radius at P1.
			glutil.getGl().glTranslated(getP1x(), getP1y(), getP1z());
			glutil.getGl().glScaled(getRadius(), getRadius(), getRadius());
			glCallListSphere();
		}
		glutil.getGl().glPopMatrix();
		glutil.getGl().glPushMatrix();
		{
			// The radius scale stays in effect for the cylinder, so the later offsets and Z scales
			// divide by the radius.
			glutil.getGl().glTranslated(getP0x(), getP0y(), getP0z());
			glutil.getGl().glScaled(getRadius(), getRadius(), getRadius());
			glCallListSphere();
			double height = 1.0;
			Vector3dbl f = calcVector();
			// Segment parallel to Z. A negative Z first moves the base to the P1 end so that the
			// height stays positive. Example: radius 2 and f=(0,0,-6) give an offset of -3 scaled
			// units (-6 in world space), height 6 and a Z scale of 3.
			if (f.getX() == 0.0 && f.getY() == 0.0)
			{
				if (f.getZ() < 0.0)
				{
					glutil.getGl().glTranslated(0.0, 0.0, f.getZ() / getRadius());
					height = -f.getZ();
				}
				else
				{
					height = f.getZ();
				}
				glutil.getGl().glScaled(1.0, 1.0, height / getRadius());
			}
			else
			{
				//Z軸を線分の向きに合わせる行列
				double x2y2 = (f.getX() * f.getX() + f.getY() * f.getY());
				double ood1 = 1.0 / Math.sqrt(x2y2);
				double ood2 = 1.0 / Math.sqrt(x2y2 * (x2y2 + f.getZ() * f.getZ()));//分母が0にはならない
				// Column-major matrix whose first two columns are perpendicular unit vectors and
				// whose third column is f, so the unit cylinder's axis maps onto the segment; the
				// 1/radius Z scale cancels the earlier radius scale along it.
				double[] m = new double[]
					{
						-f.getY() * ood1, f.getX() * ood1, 0.0, 0.0,
						-f.getZ() * f.getX() * ood2, -f.getZ() * f.getY() * ood2, x2y2 * ood2, 0.0,
						f.getX(), f.getY(), f.getZ(), 0.0,
						0.0,0.0,0.0, 1.0
					};
				glutil.getGl().glMultMatrixd(m, 0);
				glutil.getGl().glScaled(1.0, 1.0, 1.0 / getRadius());
			}
			glCallListCylinder();
		}
		glutil.getGl().glPopMatrix();
	}


	/**
	 * On each axis a zero flag spans the box from min to max; otherwise the coordinate is fixed at
	 * center + flag·radius. Example: centerY 5, radiusY 2 and flagY -1 give y=3.
	 */
	final void setEdge(int flagX, int flagY, int flagZ, AxisAlignedBoundingBox box)
	{
		if (flagX == 0)
		{
			getLine().setX(box.getMinX(), box.getMaxX());
		}
		else
		{
			getLine().setX(box.getCenterX() + flagX * box.getRadiusX());
		}
		if (flagY == 0)
		{
			getLine().setY(box.getMinY(), box.getMaxY());
		}
		else
		{
			getLine().setY(box.getCenterY() + flagY * box.getRadiusY());
		}
		if (flagZ == 0)
		{
			getLine().setZ(box.getMinZ(), box.getMaxZ());
		}
		else
		{
			getLine().setZ(box.getCenterZ() + flagZ * box.getRadiusZ());
		}
	}
}
