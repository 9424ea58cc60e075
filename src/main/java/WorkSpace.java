/*
 * Bundles preallocated vectors, points, arrays and a triangle list so that geometry code can reuse
 * the same objects instead of allocating them on each call. The instance fields are shared
 * scratch: a method that writes one overwrites whatever another caller left there. Each concurrent
 * or nested calculation therefore needs its own instance.
 */
import java.util.ArrayList;

/**
 * Scratch values reused by collision calculations
 */
final class WorkSpace {
    static final int XYZ = 3;
    static final int MIN_MAX = 2;
    final Point3dbl pThis = new Point3dbl();
    final Point3dbl pThat = new Point3dbl();
    final Vector3dbl rThis = new Vector3dbl();
    final Vector3dbl rThat = new Vector3dbl();
    final Vector3dbl pRltv = new Vector3dbl();
    final Vector3dbl cRltv = new Vector3dbl();
    final Vector3dbl p0p1 = new Vector3dbl();
    final Vector3dbl q0q1 = new Vector3dbl();
    final Vector3dbl q0p0 = new Vector3dbl();
    final Vector3dbl q0pt = new Vector3dbl();
    final Vector3dbl pq0 = new Vector3dbl();
    final Vector3dbl p = new Vector3dbl();
    final Vector3dbl q = new Vector3dbl();
    final Point3dbl corner = new Point3dbl();
    final Vector3dbl vThis = new Vector3dbl();
    final Vector3dbl vThat = new Vector3dbl();
    final Vector3dbl d1 = new Vector3dbl();
    final Vector3dbl d2 = new Vector3dbl();
    final Vector3dbl rThisSum = new Vector3dbl();
    final Vector3dbl rThatSum = new Vector3dbl();
    final Vector3dbl vRltv = new Vector3dbl();
    final Vector3dbl debug = new Vector3dbl();
    final Vector3dbl axis = new Vector3dbl();
    final AxisAngle4dbl axisAngle = new AxisAngle4dbl();
    final Vector3dbl normal = new Vector3dbl();
    final Vector2dbl vRltv0 = new Vector2dbl();
    final Vector2dbl vRltv1 = new Vector2dbl();
    final Vector2dbl vThat2d = new Vector2dbl();
    final Vector2dbl vThis2d = new Vector2dbl();
    final Vector2dbl p2 = new Vector2dbl();
    final Vector2dbl q2 = new Vector2dbl();
    final Vector2dbl p0p1v2 = new Vector2dbl();
    final Vector2dbl q0p0v2 = new Vector2dbl();
    final double[] t = new double[2];
    final double[] a = new double[2];
    volatile double inverse = 0.0;
    /**
     * One row per axis (XYZ = 3), each with a min slot and a max slot (MIN_MAX = 2).
     */
    final int[][] index = new int[XYZ][MIN_MAX];
    /**
     * Starts empty with zero capacity and grows on the first add.
     */
    final ArrayList<Triangle> judged = new ArrayList<Triangle>(0);
    final Point3dbl pThisTmp = new Point3dbl();
    final Vector3dbl vThisSum = new Vector3dbl();
    // used by Triangle
    final Vector3dbl ap = new Vector3dbl();
    final Vector3dbl bp = new Vector3dbl();
    final Vector3dbl cp = new Vector3dbl();
    final Vector3dbl qp = new Vector3dbl();
    final Vector3dbl ev = new Vector3dbl();
}
