/*
 * Sphere keeps a center point and radius for overlap tests and draws itself from one unit-sphere
 * display list that all instances share. The static initializer reads the slice and stack counts
 * from the "ball" entry of Stage.xml, and initDisplayList compiles the list from them. draw only
 * calls that list, so initDisplayList must run first. Overlap is found by comparing the squared
 * distance between centers with the squared sum of the radii, which needs no square root.
 */
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;

import org.w3c.dom.Element;

//sphere for collsion detection
class Sphere extends ColliderColored {
	/**
	 * setCenter changes this object in place, and getCenter returns this same object.
	 */
	Point3dbl center;
	double radius;

	//common parameter for display list
	private static int slices;
	private static int stacks;
	private final static GLUquadric quad;
	/**
	 * This is a static list id, so every Sphere draws with the one list that initDisplayList
	 * compiled.
	 */
	private static int sphere; //display list

	static {
		quad = glu.gluNewQuadric();
		Element root = XMLUtility.getRoot("Stage.xml");
		if (root == null) {
			slices = 6;
			stacks = 3;
		} else {
			// The value is kept only if it is at least 3, otherwise 6 is used; a value such as 7.9
			// is cast down to 7.
			slices = XMLUtility.getDouble(root, "ball",
					"slice", 6) >= 3 ?
					(int) XMLUtility.getDouble(root, "ball",
							"slice", 6) : 6;
			// Stacks must be at least 2, otherwise 3 is used.
			stacks = XMLUtility.getDouble(root, "ball",
					"stack", 3) >= 2 ?
					(int) XMLUtility.getDouble(root, "ball",
							"stack", 3) : 3;
		}
	}

	final static void initDisplayList() {
		// Flat normals are set before gluSphere because the list records the quadric's state at
		// compile time.
		glu.gluQuadricNormals(quad, GLU.GLU_FLAT);
		try {
			sphere = glutil.getGl().glGenLists(1);
		} catch (Exception e) {
			System.out.println("Sphere static " + e);
		}
		glutil.glNewList(sphere);
		// The list holds a unit sphere, which draw resizes with glScaled by radius.
		glu.gluSphere(quad, 1.0, slices, stacks);
		glutil.getGl().glEndList();
	}

	Sphere() {
		this(0.0, 0.0, 0.0, 1.0);
	}

	Sphere(double x, double y, double z, double radius) {
		center = new Point3dbl(x, y, z);
		this.radius = radius;
		init();
	}

	Sphere(Point3dbl center, double radius) {
		this.center = new Point3dbl(center);
		this.radius = radius;
		init();
	}

	Sphere(double[] center, double radius) {
		this.center = new Point3dbl(center);
		this.radius = radius;
		init();
	}

	private final void init() {
		setColorDefault(0.0f, 0.0f, 1.0f);
	}

	final double getRadius() {
		return radius;
	}

	final Point3dbl getCenter() {
		return center;
	}

	final double getCenterX() {
		return center.getX();
	}

	final double getCenterY() {
		return center.getY();
	}

	final double getCenterZ() {
		return center.getZ();
	}

	/**
	 * Touching counts as a hit: with centers 3 apart and radii 1 and 2, 9 <= 9 gives true.
	 */
	boolean collisionDetect(final Point3dbl center, final double radius) {
		if (getCenter().distanceSquared(center) <= ((getRadius() + radius)
				* (getRadius() + radius)))
			return true;
		return false;
	}

	final void draw() {
		if (invisible)
			return;
		glutil.getGl().glPushMatrix();
		// Translate comes before scale so that the offset is not multiplied by radius, and
		// push/pop give the caller back its matrix.
		glutil.getGl().glTranslated(getCenterX(), getCenterY(), getCenterZ());
		glutil.getGl().glScaled(radius, radius, radius);
		glutil.getGl().glCallList(sphere);
		glutil.getGl().glPopMatrix();
	}

	void setCenter(final Point3dbl center) {
		this.center.set(center);
	}

	void setCenter(final double x, final double y, final double z) {
		center.set(x, y, z);
	}

	void setRadius(final double radius) {
		this.radius = radius;
	}

	final void setPosition(final double x, final double y, final double z) {
		setCenter(x, y, z);
	}

	final Point3dbl getPosition() {
		return getCenter();
	}

	/**
	 * After this call, every getter and collisionDetect dereferences a null center.
	 */
	final void clear() {
		center = null;
	}
}
