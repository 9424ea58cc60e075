/*
 * SphereSweptLine is a capsule: a segment held in an owned Line3D, widened by a radius that is
 * fixed at construction. Each collision test asks Line3D for a squared distance, passing the
 * caller's WorkSpace along, and compares it with the squared sum of radii. The static initializer
 * and initDisplayList build a unit sphere list and a unit cylinder list. Callers draw them through
 * glCallListSphere and glCallListCylinder under their own transforms. The endpoints can be changed
 * at any time through the setters, which delegate to the line.
 */
import com.jogamp.opengl.glu.GLUquadric;

import org.w3c.dom.Element;

//sphere swept line for collision detection
abstract class SphereSweptLine extends ColliderColored {
	/**
	 * getLine returns this object itself, so callers can move the segment through it.
	 */
	private final Line3D line = new Line3D();
	/**
	 * radius and radiusSquared are final and set only in the constructors; radiusSquared is cached
	 * so it is not computed again.
	 */
	private final double radius;
	private final double radiusSquared;

	//common parameter for display list
	private static int slices;
	private static int stacks;
	private static GLUquadric quad;
	/**
	 * Both ids stay 0 until initDisplayList assigns them.
	 */
	private static int sphere = 0; //display list
	private static int cylinder = 0; //display list

	static {
		quad = glu.gluNewQuadric();
		Element root = XMLUtility.getRoot("Stage.xml");
		if (root == null) {
			slices = 6;
			stacks = 3;
		} else {
			// The same clamp as in Sphere: slices below 3 fall back to 6, and stacks below 2 fall
			// back to 3.
			slices = XMLUtility.getDouble(root, "ball",
					"slice", 6) >= 3 ?
					(int) XMLUtility.getDouble(root, "ball",
							"slice", 6) : 6;
			stacks = XMLUtility.getDouble(root, "ball",
					"stack", 3) >= 2 ?
					(int) XMLUtility.getDouble(root, "ball",
							"stack", 3) : 3;
		}
	}

	static void initDisplayList() {
		final String method = SphereSweptLine.class.getName()
				+ "#initDisplayList()";
		System.out.println(method + " start");
		try {
			// The sphere and the cylinder are each compiled into their own list id.
			sphere = glutil.getGl().glGenLists(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		glutil.glNewList(sphere);
		glu.gluSphere(quad, 1.0, slices, stacks);
		glutil.getGl().glEndList();
		try {
			cylinder = glutil.getGl().glGenLists(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		glutil.glNewList(cylinder);
		// A GLU cylinder with radius 1 runs along +z from 0 to height 1, so callers must scale and
		// rotate it to fit the segment.
		glu.gluCylinder(quad, 1.0, 1.0, 1.0, slices, stacks);
		glutil.getGl().glEndList();
	}

	SphereSweptLine() {
		radius = 1.0;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	SphereSweptLine(Point3dbl p0, Point3dbl p1, double radius) {
		setPoint(p0, p1);
		this.radius = radius;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	SphereSweptLine(double x0, double y0, double z0, double x1, double y1, double z1, double radius) {
		setPoint(x0, y0, z0, x1, y1, z1);
		this.radius = radius;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	SphereSweptLine(Point3dbl p0, double x1, double y1, double z1, double radius) {
		setPoint(p0, x1, y1, z1);
		this.radius = radius;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	SphereSweptLine(double x0, double y0, double z0, Point3dbl p1, double radius) {
		setPoint(x0, y0, z0, p1);
		this.radius = radius;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	/**
	 * Both endpoints are p, so the capsule shrinks to a sphere at p.
	 */
	SphereSweptLine(Point3dbl p, double radius) {
		setPoint(p);
		this.radius = radius;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	SphereSweptLine(Point3dbl p) {
		this(p, 1.0);
	}

	SphereSweptLine(double x, double y, double z, double radius) {
		setPoint(x, y, z);
		this.radius = radius;
		radiusSquared = Math.pow(radius, 2);
		init();
	}

	SphereSweptLine(double x, double y, double z) {
		this(x, y, z, 1.0);
	}

	/**
	 * This gives a point capsule at the origin, built through setPoint(x, y, z).
	 */
	SphereSweptLine(double radius) {
		this(0.0, 0.0, 0.0, radius);
	}

	private final void init() {

	}

	public final double getRadius() {
		return radius;
	}

	final double getRadiusSquared() {
		return radiusSquared;
	}

	final void setPoint(Point3dbl p0, Point3dbl p1) {
		line.set(p0, p1);
	}

	final void setPoint(double[] p0, double[] p1) {
		line.set(p0, p1);
	}

	/**
	 * A one-point setter gives both ends the same point, which makes a zero-length segment.
	 */
	final void setPoint(Point3dbl p) {
		setPoint(p, p);
	}

	final void setPoint(double[] p) {
		setPoint(p, p);
	}

	final void setPoint(double x, double y, double z) {
		setPoint(x, y, z, x, y, z);
	}

	final void setPointX(double x) {
		line.setX(x);
	}

	final void setPointY(double y) {
		line.setY(y);
	}

	final void setPointZ(double z) {
		line.setZ(z);
	}

	final void setPoint(double x0, double y0, double z0, double x1, double y1, double z1) {
		line.set(x0, y0, z0, x1, y1, z1);
	}

	final void setPoint(Point3dbl p0, double x1, double y1, double z1) {
		line.set(p0, x1, y1, z1);
	}

	final void setPoint(double x0, double y0, double z0, Point3dbl p1) {
		line.set(x0, y0, z0, p1);
	}

	final void setPointX(double x0, double x1) {
		line.setX(x0, x1);
	}

	final void setPointY(double y0, double y1) {
		line.setY(y0, y1);
	}

	final void setPointZ(double z0, double z1) {
		line.setZ(z0, z1);
	}

	final void setLine(Point3dbl p0, Point3dbl p1) {
		setPoint(p0, p1);
	}

	final void setLine(double x0, double y0, double z0, double x1, double y1, double z1) {
		setPoint(x0, y0, z0, x1, y1, z1);
	}

	final Point3dbl getP0() {
		return line.getP0();
	}

	final Point3dbl getP1() {
		return line.getP1();
	}

	final double getP0x() {
		return line.getP0x();
	}

	final double getP0y() {
		return line.getP0y();
	}

	final double getP0z() {
		return line.getP0z();
	}

	final double getP1x() {
		return line.getP1x();
	}

	final double getP1y() {
		return line.getP1y();
	}

	final double getP1z() {
		return line.getP1z();
	}

	final void setP0(Point3dbl p) {
		line.setP0(p);
	}

	void setP1(Point3dbl p) {
		line.setP1(p);
	}

	final void setP0(double x, double y, double z) {
		line.setP0(x, y, z);
	}

	final void setP1(double x, double y, double z) {
		line.setP1(x, y, z);
	}

	void scaleAdd(double s, Vector3dbl v, Point3dbl p) {
		line.scaleAdd(s, v, p);
	}

	final Point3dbl calcCenter() {
		return line.calcCenter();
	}

	final Line3D getLine() {
		return line;
	}

	final Vector3dbl calcVector() {
		return line.calcVector();
	}

	final Vector3dbl getVector() {
		return line.getVector();
	}

	/**
	 * Capsule against capsule: with radii 1 and 2, the threshold is 3, so a squared segment
	 * distance up to 9 is a hit.
	 */
	final boolean collisionDecide(SphereSweptLine that,
			Point3dbl pThis, Point3dbl pThat, WorkSpace tmp) {
		double between = getRadius() + that.getRadius();
		if (getLine().distanceSquared(that.getLine(), pThis, pThat, tmp)
				<= between * between)
			return true;
		return false;
	}

	/**
	 * Only endpoint P1 is tested against the sphere, not the whole segment.
	 */
	final boolean collisionDetectP1(final Point3dbl center,
			final double radius) {
		final double between = getRadius() + radius;
		if (getP1().distanceSquared(center) <= between * between)
			return true;
		return false;
	}

	final boolean collisionDetect(Sphere sphere, WorkSpace tmp) {
		return collisionDetect(sphere.getCenter(), sphere.getRadius(), tmp);
	}

	/**
	 * The squared distance from the whole segment to center is compared with (radius sum) squared.
	 */
	final boolean collisionDetect(final Point3dbl center,
			final double radius, WorkSpace tmp) {
		final double between = getRadius() + radius;
		double distanceSquared = getLine().distanceSquared(center, tmp);
		if (distanceSquared <= between * between)
			return true;
		return false;
	}

	final boolean collisionDecide(Sphere sphere, Point3dbl p, WorkSpace tmp) {
		return collisionDecide(sphere.getCenter(), sphere.getRadius(), p, tmp);
	}

	/**
	 * This is the same test as collisionDetect, except that p is also passed to the Line3D
	 * distance call.
	 */
	final boolean collisionDecide(final Point3dbl center, final double radius, Point3dbl p, WorkSpace tmp) {
		if (getLine().distanceSquared(center, p, tmp)
				<= ((getRadius() + radius) * (getRadius() + radius)))
			return true;
		return false;
	}

	public String toString() {
		return line.toString();
	}

	/**
	 * This is static and calls only the list, so the caller must set the model transform before
	 * it.
	 */
	final static void glCallListSphere() {
		glutil.getGl().glCallList(sphere);
	}

	final static void glCallListCylinder() {
		glutil.getGl().glCallList(cylinder);
	}
}
