/**
 * sp{@includeCode.ja Gameルール}
 * 	3次元の線分。
 * sp{@includeCode.ja-close}
 * sp{@includeCode.en Game-Rule}
 * 	3D Line class.
 * sp{@includeCode.en-close}
 */
class Line3D{
	/**
	 * Empty hook: the Game argument is not used and no state is set.
	 */
	static final void init(Game g){}
	/**
	 * Owned endpoint objects: every setter copies coordinates into these fields rather than
	 * keeping the caller's point.
	 */
	private final Point3dbl p0 = new Point3dbl();
	private final Point3dbl p1 = new Point3dbl();
	/**
	 * Scratch point reused by calcCenter, so the point it returns is overwritten by the next
	 * calcCenter call on this line.
	 */
	private final Point3dbl center = new Point3dbl();
	/**
	 * Cached p1 - p0. Each endpoint setter ends with reCalc so the distance and collision methods
	 * can read it through getVector without recomputing it.
	 */
	private final Vector3dbl vector = new Vector3dbl();
//******************************************************************************
// Constructor
	Line3D(){
	}


	/**
	 * Makes a zero-length segment with both ends at p, so its vector is (0,0,0).
	 */
	Line3D(Point3dbl p){
		set(p);
	}
	Line3D(Point3dbl p0, Point3dbl p1){
		set(p0, p1);
	}
	Line3D(double x0, double y0, double z0, double x1, double y1, double z1){
		set(x0, y0, z0, x1, y1, z1);
	}
	Line3D(Point3dbl p0, double x1, double y1, double z1){
		set(p0, x1, y1, z1);
	}

	Line3D(double x0, double y0, double z0, Point3dbl p1){
		set(x0, y0, z0, p1);
	}
	/**
	 * Copies the other line's endpoint coordinates, so later changes to either line do not affect
	 * the other.
	 */
	Line3D(Line3D line){
		set(line.getP0(), line.getP1());
	}

//******************************************************************************
	final void set(Point3dbl p){set(p, p);}
	/**
	 * The same array feeds both endpoints, giving a zero-length segment.
	 */
	final void set(double[] p){set(p, p);}
	final void set(double x, double y, double z){set(x, y, z, x, y, z);}
	final void set(Point3dbl p0, Point3dbl p1){
		this.p0.set(p0);	this.p1.set(p1); reCalc();
	}
	final void set(double[] p0, double[] p1){
		this.p0.set(p0);	this.p1.set(p1); reCalc();
	}
	final void set(double x0, double y0, double z0, double x1, double y1, double z1){
		p0.set(x0, y0, z0);	p1.set(x1, y1, z1); reCalc();
	}
	final void setP0(double x, double y, double z){p0.set(x, y, z); reCalc();}
	final void setP1(double x, double y, double z){p1.set(x, y, z); reCalc();}
	final void setX(double x0, double x1){p0.setX(x0); p1.setX(x1); reCalc();}
	final void setY(double y0, double y1){p0.setY(y0); p1.setY(y1); reCalc();}
	final void setZ(double z0, double z1){p0.setZ(z0); p1.setZ(z1); reCalc();}
	final void setX(double x){setX(x, x); reCalc();}
	final void setY(double y){setY(y, y); reCalc();}
	final void setZ(double z){setZ(z, z); reCalc();}
	/**
	 * Midpoint at t = 0.5; for p0=(0,0,0) and p1=(2,4,6) the result is (1,2,3).
	 */
	final Point3dbl calcCenter(){ center.interpolate(p0, p1, 0.5);return center;}
	final Point3dbl getP0(){return p0;}
	final Point3dbl getP1(){return p1;}
	final double getP0x(){return p0.getX();}
	final double getP0y(){return p0.getY();}
	final double getP0z(){return p0.getZ();}
	final double getP1x(){return p1.getX();}
	final double getP1y(){return p1.getY();}
	final double getP1z(){return p1.getZ();}

	final void setP0(Point3dbl p){p0.set(p);  reCalc();}
	final void setP1(Point3dbl p){p1.set(p);  reCalc();}
	final void set(Point3dbl p0, double x1, double y1, double z1){this.p0.set(p0); p1.set(x1, y1, z1); reCalc();}
	final void set(double x0, double y0, double z0, Point3dbl p1){p0.set(x0, y0, z0); this.p1.set(p1); reCalc();}

	/**
	 * Sets p0 = p and p1 = p + s*v. vector holds s*v, which already equals p1 - p0, so no reCalc
	 * is needed; for p=(1,0,0), v=(0,2,0) and s=3, p1 becomes (1,6,0).
	 */
	final void scaleAdd(double s,Vector3dbl v,Point3dbl p){p0.set(p);vector.scale(s, v); p1.add(p0, vector);}
	/**
	 * calcVector recomputes the cached vector first, while getVector returns it as it stands.
	 */
	final Vector3dbl calcVector(){reCalc();return vector;}
	final Vector3dbl getVector(){return vector;}

	/**
	 * Squared point-to-segment distance from the projection d = (p1-p0)·(q-p0). If d <= 0, p0 is
	 * nearest; if d >= |p1-p0|², p1 is nearest; otherwise the result is |q-p0|² - d²/|p1-p0|². For
	 * p0=(0,0,0), p1=(4,0,0) and q=(1,3,0): d=4 and norm2=16, so the result is 10-1 = 9. A
	 * zero-length segment gives d=0 and takes the first branch. tmp.pq0 is overwritten.
	 */
	final double distanceSquared(Point3dbl q, WorkSpace tmp) {
	       Vector3dbl p01 = getVector();

	       tmp.pq0.sub(q,p0);

	       // Vector q0 into p' = p0 + t*(p1-p0).
	       // If t is not in [0,1], then one of the endpoints of the segment
	       // is the closest point.
	       double d = p01.dot(tmp.pq0);
	       if(d <= 0) return tmp.pq0.lengthSquared();
	       double norm2 = p01.lengthSquared();
	       if(d >= norm2) return p1.distanceSquared(q);

	       return tmp.pq0.lengthSquared() - d*d/norm2;
	}
	/* returns minimum distance between point q and segment p (inclusive)
	   and the closest point is stored in result p.
	 */
	final double distanceSquared(Point3dbl q, Point3dbl  p, WorkSpace tmp) {
	       Vector3dbl p01 = getVector();

	       tmp.pq0.sub(q,p0);
	       double d =  p01.dot(tmp.pq0);
	       double t;

	       if (d <= 0) {
	             p.set(p0);
	             return( tmp.pq0.lengthSquared());

	       }else{
	             double norm2 =  p01.lengthSquared();
	             if (d >= norm2 || norm2 == 0) {
	                  p.set(p1);
	                  return(p1.distanceSquared(q));

	            } else {
					// t = d/norm2 is the projection's fraction along the segment, and d*t equals
					// d²/norm2 as in the version above.
					t = d / norm2;
		             p.interpolate(p0, p1, t);
		             return(tmp.pq0.lengthSquared() - (d * t));
	            }
	       }
	    }

	private final double clamp(double val, double min, double max){
		return (val <  min)? min:((val > max)? max : val);
	}

	/**
	 * Closest points between two segments, written into Pthis and Pthat. tmp.q0p0 holds this.p0 -
	 * that.p0, and its dot products with both direction vectors drive the solve. If either segment
	 * has zero length, the call falls back to the point-segment version. Note that the two
	 * fallbacks pass the output points in swapped roles.
	 */
	final double  distanceSquared(Line3D that
			, Point3dbl Pthis
			, Point3dbl Pthat
			, WorkSpace tmp
	){
		Vector3dbl Vp = getVector();
		Vector3dbl Vq = that.getVector();
		tmp.q0p0.sub(p0, that.p0);
		double Vp2 = Vp.lengthSquared();
		if(Vp2 == 0){//p0==p1, つまりthisは点
			Pthis.set(p0);
			return that.distanceSquared(Pthis, Pthat, tmp);
		}
		double Vq2 = Vq.lengthSquared();
		if(Vq2 == 0){//q0==q1, つまりthatは点
			Pthat.set(that.p0);
			return distanceSquared(Pthat, Pthis, tmp);
		}
		double tmpP = tmp.q0p0.dot(Vp);
		double tmpQ = tmp.q0p0.dot(Vq);
		double VpVq = Vp.dot(Vq);
		double V2 = Vp2 * Vq2 - VpVq * VpVq;
		// s is the parameter on this segment where the infinite lines come closest, clamped to
		// [0,1]. When V2 is 0 the lines are parallel, and s is fixed at 0.
		double s = (V2 == 0)? 0 : clamp((VpVq * tmpQ - tmpP * Vq2) / V2, 0, 1);
		// t is the matching parameter on that segment. If it falls outside [0,1], it is clamped
		// and s is recomputed for that endpoint. For this=(0,0,0)-(2,0,0) and
		// that=(1,1,-1)-(1,1,1): s = 8/16 = 0.5 and t = 2/4 = 0.5, giving (1,0,0) and (1,1,0) with
		// a result of 1.
		double tnom = VpVq * s + tmpQ;
		double t = tnom / Vq2;
		if (tnom < 0) {
			t = 0;
			s = clamp(-tmpP / Vp2 , 0, 1);
		} else if (tnom > Vq2) {
			t = 1;
			s = clamp((VpVq - tmpP) / Vp2, 0, 1);
		}
		Pthis.interpolate(p0, p1, s);
		Pthat.interpolate(that.p0, that.p1, t);
		return Pthis.distanceSquared(Pthat);
	}
	/**
	 * 2次元に変換して比較
	 **/
	final double distanceSquared(Vector2dbl Vrltv0, Vector2dbl Vrltv1, Vector2dbl Vthis, Point3dbl Pthis){
		double d = Vrltv0.dot(Vthis);
		if(d <= 0){
			Pthis.set(getP0());
			return Vrltv0.lengthSquared();
		}else{
			double norm2 = Vthis.lengthSquared();
			if(d >= norm2 || norm2 == 0){
				Pthis.set(getP1());
				return Vrltv1.lengthSquared();
			}else{
				double t = d / norm2;
				Pthis.interpolate(getP0(), getP1(), t);
				return (Vrltv0.lengthSquared() - d * t);
			}
		}
	}
	/**
	 * 2次元に変換して比較
	 **/
	final double distanceSquared(Vector2dbl Vrltv0, Vector2dbl Vrltv1, Vector2dbl Vthis){
		double d = Vrltv0.dot(Vthis);
		if(d <= 0){
			return Vrltv0.lengthSquared();
		}else{
			double norm2 = Vthis.lengthSquared();
			if(d >= norm2 || norm2 == 0){
				return Vrltv1.lengthSquared();
			}else{
				return (Vrltv0.lengthSquared() - (d * d / norm2));
			}
		}
	}
	/**
	 * Drops x and measures in the yz plane relative to the cylinder's y and z. ws.vRltv0, vRltv1
	 * and vThis2d are overwritten.
	 */
	final double distanceSquared(CylinderX cylinder, Point3dbl Pthis, WorkSpace ws){
		// cylinderをyz平面にした2次元に変換
		ws.vRltv0.set((getP0y() - cylinder.getY()), (getP0z() - cylinder.getZ()));
		ws.vRltv1.set((getP1y() - cylinder.getY()), (getP1z() - cylinder.getZ()));
		ws.vThis2d.set((getP1y() - getP0y()), (getP1z() - getP0z()));
		// 変換したもので比較
		return distanceSquared(ws.vRltv0, ws.vRltv1, ws.vThis2d, Pthis);
	}
	final double distanceSquared(CylinderY cylinder, Point3dbl Pthis, WorkSpace ws){
		// cylinderをxz平面にした2次元に変換
		ws.vRltv0.set((getP0x() - cylinder.getX()), (getP0z() - cylinder.getZ()));
		ws.vRltv1.set((getP1x() - cylinder.getX()), (getP1z() - cylinder.getZ()));
		ws.vThis2d.set((getP1x() - getP0x()), (getP1z() - getP0z()));
		// 変換したもので比較
		return distanceSquared(ws.vRltv0, ws.vRltv1, ws.vThis2d, Pthis);
	}
	final double distanceSquared(CylinderZ cylinder, Point3dbl Pthis, WorkSpace ws){
		// cylinderをxy平面にした2次元に変換
		ws.vRltv0.set((getP0x() - cylinder.getX()), (getP0y() - cylinder.getY()));
		ws.vRltv1.set((getP1x() - cylinder.getX()), (getP1y() - cylinder.getY()));
		ws.vThis2d.set((getP1x() - getP0x()), (getP1y() - getP0y()));
		// 変換したもので比較
		return distanceSquared(ws.vRltv0, ws.vRltv1, ws.vThis2d, Pthis);
	}
	/**
	 * Same yz projection as above, but it returns only the squared value.
	 */
	final double distanceSquared(CylinderX cylinder, WorkSpace ws){
		// cylinderをyz平面にした2次元に変換
		ws.vRltv0.set((getP0y() - cylinder.getY()), (getP0z() - cylinder.getZ()));
		ws.vRltv1.set((getP1y() - cylinder.getY()), (getP1z() - cylinder.getZ()));
		ws.vThis2d.set((getP1y() - getP0y()), (getP1z() - getP0z()));
		// 変換したもので比較
		return distanceSquared(ws.vRltv0, ws.vRltv1, ws.vThis2d);
	}
	final double distanceSquared(CylinderY cylinder, WorkSpace ws){
		// cylinderをxz平面にした2次元に変換
		ws.vRltv0.set((getP0x() - cylinder.getX()), (getP0z() - cylinder.getZ()));
		ws.vRltv1.set((getP1x() - cylinder.getX()), (getP1z() - cylinder.getZ()));
		ws.vThis2d.set((getP1x() - getP0x()), (getP1z() - getP0z()));
		// 変換したもので比較
		return distanceSquared(ws.vRltv0, ws.vRltv1, ws.vThis2d);
	}
	final double distanceSquared(CylinderZ cylinder, WorkSpace ws){
		// cylinderをxy平面にした2次元に変換
		ws.vRltv0.set((getP0x() - cylinder.getX()), (getP0y() - cylinder.getY()));
		ws.vRltv1.set((getP1x() - cylinder.getX()), (getP1y() - cylinder.getY()));
		ws.vThis2d.set((getP1x() - getP0x()), (getP1y() - getP0y()));
		// 変換したもので比較
		return distanceSquared(ws.vRltv0, ws.vRltv1, ws.vThis2d);
	}

	/**
	 * 与えられたAABBと衝突を判定。
	 */
	final boolean collisionDetermine(AxisAlignedBoundingBox box, double[] t, double r) {
		Vector3dbl d = getVector();
		if(!slab(getP0x(), d.getX(), box.getMinX() - r, box.getMaxX() + r, t)) return false;
		if(!slab(getP0y(), d.getY(), box.getMinY() - r, box.getMaxY() + r, t)) return false;
		if(!slab(getP0z(), d.getZ(), box.getMinZ() - r, box.getMaxZ() + r, t)) return false;
		return true;
	}
	/* AABBとの衝突判定用：p = start point, d = direction vector,
	 * min,max = box bound, t[0], t[1] = line parameter t of the intersections
	 */

	private final boolean slab(double p, double d, double min, double max, double[] t) {
		// With d == 0 the segment is parallel to this slab, so it passes only if p lies within
		// [min, max].
		if (d == 0) {
			if (p < min || p > max) return false;
		} else {
			double ood = 1.0f / d;
			// Parameters where the line crosses the two slab planes; for p=0, d=4, min=1 and
			// max=3, these are 0.25 and 0.75.
			double t1 = (min - p) * ood;
			double t2 = (max - p) * ood;
			if (t1 > t2) {/* Swap */
				double tmp = t1;
				t1 = t2;
				t2 = tmp;
			}
			if (t1 > t[0]) t[0] = t1;
			if (t2 < t[1]) t[1] = t2;
	        // An empty overlap means the parameter intervals of the axes tested so far share no
	        // point.
	        if(t[0] > t[1]) return false;
		}
		return true;
	}
//******************************************************************************
	public String toString(){return "p0:" +p0+ "\t" + "p1:" + p1;}
	/**
	 * Must run after any change to p0 or p1, or getVector and the distance methods read a stale
	 * vector.
	 */
	private final void reCalc(){vector.sub(p1, p0);}
}
