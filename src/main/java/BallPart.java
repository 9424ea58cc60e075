/**
 * A ball held at a fixed offset from a moving position: offset1 stores the unrotated offset, and
 * each call copies it into the scratch vector offset, rotates that copy by rot and adds it to pos,
 * so offset1 is never changed by the rotation. reposition places p0 and p1 at the same point and
 * resets the trail, so the ball jumps without motion. update instead moves the previous p1 into p0
 * before computing the new p1, then refreshes the vector, trail and velocity. Every offset getter
 * and setter reads or writes offset1. The through flag can only be turned on.
 */
final class BallPart extends BallMoving {
	private final Vector3dbl offset1;
	private final Vector3dbl offset;
	private boolean   through = false;
	
	
	private BallPart(Point3dbl p0, Point3dbl p1, double radius) {
		super(p0, p1, radius);
		this.offset1 = new Vector3dbl(p1);
		this.offset = new Vector3dbl();
	}
	private BallPart(double x0, double y0, double z0, double x1, double y1, double z1, double radius) {
		super(x0, y0, z0, x1, y1, z1, radius);
		this.offset1 = new Vector3dbl(x1, y1, z1);
		this.offset = new Vector3dbl();
	}
	BallPart(Point3dbl p1, double radius) {
		this(p1, p1, radius);
	}
	BallPart(double x1, double y1, double z1, double radius) {
		this(x1, y1, z1, x1, y1, z1, radius);
	}
	
	
	
	
	final Vector3dbl getOffset1() {
		return offset1;
	}
	final Vector3dbl getOffset() {
		return offset1;
	}
	final double getOffsetX() {
		return offset1.getX();
	}
	final double getOffsetY() {
		return offset1.getY();
	}
	final double getOffsetZ() {
		return offset1.getZ();
	}
	final void setOffset1(Vector3dbl offset1) {
		this.offset1.set(offset1);
	}
	final void setOffset(Vector3dbl offset) {
		this.offset1.set(offset);
	}
	final void setOffset(double x, double y, double z) {
		this.offset1.set(x, y, z);
	}
	
	final void reposition(final Point3dbl pos, final Matrix3dbl rot) {
		offset.set(offset1);
		rot.transform(offset);
		setP1(pos);
		getP1().add(offset);
		setP0(getP1());
		resetTrailPosition(getP1());
	}
	final void update(final Point3dbl pos, final Matrix3dbl rot) {
		setP0(getP1());
		offset.set(offset1);
		rot.transform(offset);
		setP1(pos);
		getP1().add(offset);
		calcVector();
		updateTrail();
		calculateVelocityPerSecByFramePosition();
	}
	
	final boolean isThrough() {
		return through;
	}
	final void setThrough() {
		this.through = true;
	}
}
