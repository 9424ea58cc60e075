/**
 * Holds one triangle whose edges and normals reCalc computes once at construction, and answers two
 * queries: the closest point on it to a given point, and whether a segment crosses it from the
 * front. Both queries write only into outputs supplied by the caller and into WorkSpace scratch
 * vectors. The getters return the internal objects themselves, not copies.
 */
final class Triangle {
    private final Point3dbl[] corner = new Point3dbl[]{new Point3dbl(), new Point3dbl(), new Point3dbl()};
    /**
     * Unnormalized edge[0] × edge[1], whose length is twice the area; normalnormal holds the same
     * direction at unit length.
     */
    private final Vector3dbl normal = new Vector3dbl();
    private final Vector3dbl normalnormal = new Vector3dbl();
    /**
     * edge[0] = c1 - c0, edge[1] = c2 - c0, edge[2] = c2 - c1; the first two span the triangle
     * from corner 0.
     */
    private final Vector3dbl[] edge = new Vector3dbl[]{new Vector3dbl(), new Vector3dbl(), new Vector3dbl()};

    Triangle(final double x0, final double y0, final double z0,
             final double x1, final double y1, final double z1,
             final double x2, final double y2, final double z2) {
        corner[0].set(x0, y0, z0);
        corner[1].set(x1, y1, z1);
        corner[2].set(x2, y2, z2);
        reCalc();
    }

    Triangle(final double[] v0, final double[] v1, final double[] v2) {
        corner[0].set(v0);
        corner[1].set(v1);
        corner[2].set(v2);
        reCalc();
    }

    private final void reCalc() {
        edge[0].sub(corner[1], corner[0]);
        edge[1].sub(corner[2], corner[0]);
        edge[2].sub(corner[2], corner[1]);
        normal.cross(edge[0], edge[1]);
        normalnormal.normalize(normal);
    }

    /**
     * Stores in q the point of this triangle closest to p and returns the squared distance.
     */
    final double calcClosestPoint(final Point3dbl p, final Point3dbl q, final WorkSpace tmp) {
        // Tests the regions in turn (corner 0, corner 1, edge 0-1, corner 2, edge 0-2, edge 1-2,
        // interior) and returns at the first match. Example: corners (0,0,0),(1,0,0),(0,1,0) and
        // p=(-1,-1,5) give d1=d2=-1, so q is corner 0 and the result is 1+1+25=27.
        tmp.ap.sub(p, corner[0]);
        final double d1 = edge[0].dot(tmp.ap);
        final double d2 = edge[1].dot(tmp.ap);
        if (d1 <= 0.0 && d2 <= 0.0) {
            q.set(corner[0]);
            return p.distanceSquared(q);
        }
        tmp.bp.sub(p, corner[1]);
        final double d3 = edge[0].dot(tmp.bp);
        final double d4 = edge[1].dot(tmp.bp);
        if (d3 >= 0.0 && d4 <= d3) {
            q.set(corner[1]);
            return p.distanceSquared(q);
        }
        final double vc = d1 * d4 - d3 * d2;
        if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
            final double v = d1 / (d1 - d3);
            q.scaleAdd(v, edge[0], corner[0]);
            return p.distanceSquared(q);
        }
        tmp.cp.sub(p, corner[2]);
        final double d5 = edge[0].dot(tmp.cp);
        final double d6 = edge[1].dot(tmp.cp);
        if (d6 >= 0.0 && d5 <= d6) {
            q.set(corner[2]);
            return p.distanceSquared(q);
        }
        final double vb = d5 * d2 - d1 * d6;
        if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
            final double w = d2 / (d2 - d6);
            q.scaleAdd(w, edge[1], corner[0]);
            return p.distanceSquared(q);
        }
        final double va = d3 * d6 - d5 * d4;
        final double d43 = d4 - d3;
        final double d56 = d5 - d6;
        if (va <= 0.0 && d43 >= 0.0 && d56 >= 0.0) {
            final double w = d43 / (d43 + d56);
            q.scaleAdd(w, edge[2], corner[1]);
            return p.distanceSquared(q);
        }
        // Inside the face, vb and vc divided by their sum are the weights of edge[0] and edge[1]
        // measured from corner 0.
        final double denom = 1.0 / (va + vb + vc);
        final double v = vb * denom;
        final double w = vc * denom;
        q.scaleAdd(v, edge[0], corner[0]);
        q.scaleAdd(w, edge[1], q);
        return p.distanceSquared(q);
    }

    /**
     * On intersection, r receives the barycentric coordinates of the hit point.
     */
    final boolean isIntersectLineSegment(final Point3dbl p0, final Point3dbl p1, final Point3dbl r, final WorkSpace tmp) {
        // qp runs from p1 to p0, so d > 0 means the segment travels against the normal; t/d is the
        // fraction of the way from p0 at which it meets the plane.
        tmp.qp.sub(p0, p1);
        final double d = tmp.qp.dot(normal);
        if (d <= 0.0) return false;           // Poly normal facing away or segment is parallel to poly
        tmp.ap.sub(p0, corner[0]);
        final double t = tmp.ap.dot(normal);
        if (t < 0.0) return false;
        if (t > d) return false;              // For segment; exclude this code line for a ray test
        tmp.ev.cross(tmp.qp, tmp.ap);        // Now test if the intersection point is inside the poly
        // r.y and r.z are written before their range checks, so a false return can leave r partly
        // changed.
        r.y = edge[1].dot(tmp.ev);
        if (r.y < 0.0 || r.y > d) return false;
        r.z = -edge[0].dot(tmp.ev);
        if (r.z < 0.0 || r.y + r.z > d)
            return false;
        // Example: corners (0,0,0),(1,0,0),(0,1,0) with p0=(0.25,0.25,1) and p1=(0.25,0.25,-1)
        // give d=2 and r.y=r.z=0.5 before scaling. That yields r=(0.5,0.25,0.25), the weights of
        // corners 0, 1 and 2 for the point (0.25,0.25,0).
        final double ood = 1.0 / d;        // there was an intersection
        r.y *= ood;
        r.z *= ood;
        r.x = 1.0 - r.y - r.z;
        return true;
    }

    final Vector3dbl getNormal() {
        return normal;
    }

    final Vector3dbl getNormalNormal() {
        return normalnormal;
    }

    final Point3dbl getCorner(final int c) {
        return corner[c];
    }

    final Vector3dbl getEdge(final int e) {
        return edge[e];
    }
}
