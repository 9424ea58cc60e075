/**
 * Holds one keyframe of a bone: a frame index, a translation, a rotation quaternion and a 3x3
 * matrix that each rotation method rebuilds from the quaternion after normalizing it. Bone
 * creates, orders, merges and interpolates these frames. transfer uses the matrix and translation
 * to move a vertex about the owning bone's position. The matrix is set to identity at construction
 * and is kept equal to the quaternion from then on. Any direct change to the quaternion returned
 * by getRotate skips that rebuild. rotateTmp and axisAngleTmp are scratch values shared by the
 * rotation methods.
 */
final class BoneFrame
{
  private Bone bone = null;
  private String boneName = "";
  private byte[] nameBytes = null;
  private int frameIndex = 0;
  private final Vector3dbl translate = new Vector3dbl();
  private final Quat4dbl rotate = new Quat4dbl(0, 0, 0, 1);

  /**
   * Scratch objects reused by the rotation methods, so those methods allocate nothing per call.
   */
  private final Quat4dbl rotateTmp = new Quat4dbl(0, 0, 0, 1);
  private final AxisAngle4dbl axisAngleTmp = new AxisAngle4dbl(0, 0, 0, 1);

  private final Matrix3dbl matrix = new Matrix3dbl();

  BoneFrame()
  {
    matrix.setIdentity();
  }

  BoneFrame(Bone bone)
  {
    this();
    setBone(bone);
  }

  BoneFrame(String boneName)
  {
    this();
    setBoneName(boneName);
  }

  final String getBoneName()
  {
    return boneName;
  }

  final void setBoneName(String name)
  {
    this.boneName = new String(name);
  }

  final Vector3dbl getTranslate()
  {
    return translate;
  }

  final void addTranslate(double x, double y, double z)
  {
    this.translate.x += x;
    this.translate.y += y;
    this.translate.z += z;
  }

  final void addTranslate(Vector3dbl trans)
  {
    this.translate.add(trans);
  }

  final Quat4dbl getRotate()
  {
    return rotate;
  }

  final double getRotateAngle()
  {
    AxisAngle4dbl a = new AxisAngle4dbl();
    a.set(rotate);
    return a.angle;
  }

  final double getRotate(AxisAngle4dbl a)
  {
    a.set(rotate);
    return a.angle;
  }

  /**
   * Blends the two quaternions by weight a, then normalizes the result and refreshes the matrix
   * from it.
   */
  final void interpolateRotate(Quat4dbl rotate0, Quat4dbl rotate1, double a)
  {
    this.rotate.interpolate(rotate0, rotate1, a);
    this.rotate.normalize();
    matrix.set(this.rotate);
  }

  final void setRotate(double x, double y, double z, double w)
  {
    rotateTmp.set(x, y, z, w);
    rotate.set(x, y, z, w);
    rotate.normalize();
    matrix.set(rotate);
  }

  final void setRotate(AxisAngle4dbl a)
  {
    rotateTmp.set(a);
    rotate.set(a);
    rotate.normalize();
    matrix.set(rotate);
  }

  /**
   * Composes the stored rotation with the given axis-angle; normalizing after each multiply stops
   * rounding from drifting the quaternion away from unit length.
   */
  final void mulRotate(AxisAngle4dbl a)
  {
    rotateTmp.set(a);
    rotate.mul(rotateTmp);
    rotate.normalize();
    matrix.set(rotate);
  }

  /**
   * Same composition, but also returns a new axis-angle of the resulting rotation.
   */
  final AxisAngle4dbl mulRotate(double x, double y, double z, double w)
  {
    rotateTmp.set(x, y, z, w);
    rotate.mul(rotateTmp);
    rotate.normalize();
    matrix.set(rotate);
    AxisAngle4dbl tmp = new AxisAngle4dbl();
    tmp.set(rotate);
    return tmp;
  }

  final void mulRotate(Quat4dbl r)
  {
    rotate.mul(r);
    rotate.normalize();
    matrix.set(rotate);
  }

  /**
   * Used by Bone.addBoneFrame for frames with an equal index: translations add and rotations
   * compose.
   */
  final void add(BoneFrame boneFrame)
  {
    addTranslate(boneFrame.getTranslate());
    mulRotate(boneFrame.getRotate());
  }

  final void addScale(double s, Vector3dbl translate, AxisAngle4dbl rotate)
  {
    // The translation becomes s times the given one plus the current one, and the rotation angle
    // is scaled by s before composing. Example: s = 0.5 with a 90-degree turn adds half the
    // translation and a 45-degree turn.
    this.translate.scaleAdd(s, translate, this.translate);
    axisAngleTmp.set(rotate);
    axisAngleTmp.setAngle(axisAngleTmp.getAngle() * s);
    rotateTmp.set(axisAngleTmp);
    this.rotate.mul(rotateTmp);
    this.rotate.normalize();
    matrix.set(this.rotate);
  }

  final String toStringRotateAxisAngle()
  {
    AxisAngle4dbl a = new AxisAngle4dbl();
    a.set(rotate);
    return a.toString();
  }

  final String toStringRotate()
  {
    return rotate.toString();
  }

  /**
   * bone must be non-null, since its name is read here.
   */
  final void setBone(Bone bone)
  {
    this.bone = bone;
    this.setBoneName(bone.getName());
  }

  final Bone getBone()
  {
    return bone;
  }

  final Matrix3dbl getMatrix()
  {
    return matrix;
  }

  /**
   * Needs a bone to be set: the no-argument and name-only constructors leave bone null, and this
   * method reads the bone's position.
   */
  final void transfer(Point3dbl vertex)
  {
    vertex.sub(bone.getPosition());
    getMatrix().transform(vertex);
    vertex.add(bone.getPosition());
    vertex.add(getTranslate());
  }

  final void rotate(Vector3dbl vector)
  {
    getMatrix().transform(vector);
  }

  final int getFrameIndex()
  {
    return frameIndex;
  }

  final void setFrameIndex(int i)
  {
    this.frameIndex = i;
  }

  @Override
  public final String toString()
  {
    String info = "";
    info += getClass().getName();
    info += " " + getBoneName();
    info += " " + getFrameIndex();
    info += " translate:" + getTranslate();
    info += " AxisAngle:" + toStringRotateAxisAngle();
    info += " rotate:" + getRotate();
    return info;
  }

  final void scaleTranslate(double scale)
  {
    getTranslate().scale(scale);
  }

  final byte[] getNameBytes()
  {
    return nameBytes;
  }

  final void setNameBytes(byte[] name)
  {
    this.nameBytes = name;
  }
}
