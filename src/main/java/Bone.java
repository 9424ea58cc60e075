/*
 * Represents one joint of a skeleton: its name, rest position, offset, links to parent, child and
 * IK bones, and a list of BoneFrame keyframes kept in ascending frame index. addBoneFrame inserts
 * frames into that list in order and merges frames that share an index. interpolateBoneFrames then
 * fills the gaps between keyframes and pads the list up to a maximum frame. The transfer methods
 * move a vertex by a frame's rotation and translation. transferRecursive does the same for this
 * bone and then each of its parents in turn.
 */
import java.util.ArrayList;

final class Bone
{
  /**
   * Index links stay at -1 until set; they are kept apart from the Bone references below, which
   * have their own setters.
   */
  private int parentIndex = -1;

  private int childIndex = -1;

  private int ikBoneIndex = -1;

  private Bone parent = null;
  private Bone child = null;
  private Bone ikBone = null;

  private String name = "";

  private byte[] nameBytes = null;

  private final Point3dbl position = new Point3dbl();
  private final Vector3dbl offset = new Vector3dbl();
  private int type;

  private Vector3dbl rotateAxis = null;

  /**
   * Keyframes in ascending frame index, kept in order by addBoneFrame; the constructor seeds two
   * frames, both at index 0.
   */
  private final ArrayList<BoneFrame> boneFrames = new ArrayList<BoneFrame>(2);

  Bone()
  {
    // set root bone frame
    boneFrames.add(new BoneFrame(this));

    // dummy bone frame
    boneFrames.add(new BoneFrame(this));
  }

  Bone(String name)
  {
    this();
    setName(name);
  }

  final String getName()
  {
    return name;
  }

  /**
   * Renames every frame already in the list; frames added later get the name through
   * BoneFrame.setBone instead.
   */
  final void setName(String name)
  {
    this.name = new String(name);
    for(BoneFrame boneFrame: boneFrames) {
      boneFrame.setBoneName(name);
    }
  }

  final Point3dbl getPosition()
  {
    return position;
  }

  final double getPositionX()
  {
    return position.getX();
  }

  final double getPositionY()
  {
    return position.getY();
  }

  final double getPositionZ()
  {
    return position.getZ();
  }

  final void setPosition(float x, float y, float z)
  {
    position.set(x, y, z);
  }

  /**
   * The index is a position in the keyframe list; past the end the list throws
   * IndexOutOfBoundsException.
   */
  final Vector3dbl getTranslate(int index)
  {
    return getBoneFrame(index).getTranslate();
  }

  final Quat4dbl getRotate(int index)
  {
    return getBoneFrame(index).getRotate();
  }

  final String getRotateAA(int index)
  {
    return getBoneFrame(index).toStringRotateAxisAngle();
  }

  /**
   * Fills the caller's axis-angle with the frame's rotation and returns its angle.
   */
  final double getRotate(int index, AxisAngle4dbl rotate)
  {
    return getBoneFrame(index).getRotate(rotate);
  }

  final void mulRotate(int index, AxisAngle4dbl rotate)
  {
    getBoneFrame(index).mulRotate(rotate);
  }

  final void setRotate(int index, AxisAngle4dbl rotate)
  {
    getBoneFrame(index).setRotate(rotate);
  }

  final int getParentIndex()
  {
    return parentIndex;
  }

  final void setParentIndex(int parent)
  {
    this.parentIndex = parent;
  }

  final int getChildIndex()
  {
    return childIndex;
  }

  final void setChildIndex(int child)
  {
    this.childIndex = child;
  }

  final void setOffset(float x, float y, float z)
  {
    String method = getClass().getName() + "#" + "setOffset(" + x + "," + y + "," + z + ")";
    offset.set(x, y, z);
    System.out.println(method + " " + "offset " + offset);
  }

  /**
   * Subtracts stride from one offset component and leaves the other two as they are.
   */
  final void setOffsetStrideX(double stride)
  {
    offset.x -= stride;
  }

  final void setOffsetStrideY(double stride)
  {
    offset.y -= stride;
  }

  final void setOffsetStrideZ(double stride)
  {
    offset.z -= stride;
  }

  final int getType()
  {
    return type;
  }

  final void setType(int type)
  {
    this.type = type;
  }

  final int getIkBoneIndex()
  {
    return ikBoneIndex;
  }

  final void setIkBoneIndex(int ikBone)
  {
    this.ikBoneIndex = ikBone;
  }

  final void setParent(Bone bone)
  {
    this.parent = bone;
  }

  final Bone getParent()
  {
    return parent;
  }

  final String getParentName()
  {
    if(parent != null) {
      return parent.getName();
    } else {
      return "(null)";
    }
  }

  /**
   * Walks the sorted list and stops at the first frame with a larger index to insert before it, or
   * merges into the first frame with an equal index and drops the argument. Example: for a list
   * 0,0,4, a new frame 2 goes in at position 2, and a new frame 0 merges into position 0.
   */
  final void addBoneFrame(BoneFrame boneFrame)
  {
    // merge into the BoneFrame which has same frameIndex
    int i;
    for(i = 0; i < boneFrames.size(); i++) {
      if(boneFrame.getFrameIndex() < boneFrames.get(i).getFrameIndex()) {
        break;
      } else if(boneFrame.getFrameIndex() == boneFrames.get(i).getFrameIndex()) {
        boneFrames.get(i).add(boneFrame);
        return;
      }
    }
    // Only inserted frames are bound to this bone; merged ones never join the list.
    boneFrame.setBone(this);
    boneFrames.add(i, boneFrame);
  }

  final BoneFrame getBoneFrame(int i)
  {
    return boneFrames.get(i);
  }

  /**
   * Rotates the vertex in place about this bone's position with the frame's matrix, then shifts it
   * by the frame translation.
   */
  final void transfer(int frameIndex, Point3dbl vertex)
  {
    vertex.sub(getPosition());
    getBoneFrame(frameIndex).getMatrix().transform(vertex);
    vertex.add(getPosition());
    vertex.add(getBoneFrame(frameIndex).getTranslate());
  }

  final void transferRecursive(int frameIndex, Point3dbl vertex)
  {
    // Starts from this bone's own position and applies the frame at the same list position for
    // this bone and then each parent in turn, each rotating about its own bone's position.
    vertex.set(getPosition());
    for(Bone bone = this; bone != null; bone = bone.getParent()) {
      bone.getBoneFrame(frameIndex).transfer(vertex);
    }
  }

  final void transfer(Point3dbl vertex)
  {
    transfer(0, vertex);
  }

  /**
   * Fills each gap between neighbouring keyframes with new frames, blending translation and
   * interpolating rotation by i/numFrame. Inserting at f + 1 and advancing f keeps the outer loop
   * moving on to the next original frame.
   */
  final void interpolateBoneFrames(int maxFrame)
  {
    String method = getClass().getName() + "#" + "interpolateBoneFrames(" + maxFrame + ")";
    System.out.println(method + " start");
    System.out.println(method + " " + "name              : " + this.name);
    System.out.println(method + " " + "boneFrames.size() : " + boneFrames.size());
    int f;
    for(f = 0; f < boneFrames.size() - 1; f++) {
      BoneFrame boneFrame0 = boneFrames.get(f);
      BoneFrame boneFrame1 = boneFrames.get(f + 1);
      // Example: neighbours at index 0 and 4 give numFrame 4, so frames 1, 2 and 3 are made with
      // weights 0.25, 0.5 and 0.75; equal indexes, such as the two seeded frames, add nothing.
      int numFrame = boneFrame1.getFrameIndex() - boneFrame0.getFrameIndex();
      for(int i = 1; i < numFrame; i++) {
        BoneFrame boneFrame = new BoneFrame(this);
        boneFrame.setBoneName(getName());
        boneFrame.setFrameIndex(boneFrame0.getFrameIndex() + i);
        boneFrame.getTranslate().interpolate(boneFrame0.getTranslate(), boneFrame1.getTranslate(), (double)i/numFrame);
        boneFrame.interpolateRotate(boneFrame0.getRotate(), boneFrame1.getRotate(), (double)i/numFrame);
        boneFrames.add(f + 1, boneFrame);
        f += 1;
      }
    }
    System.out.println(method + " " + "remain f : " + f);
    // let remained boneframe point the previous boneframe
    for(; f <= maxFrame; f++) {
      if(boneFrames.size() <= f || getBoneFrame(f).getFrameIndex() > f) {
        boneFrames.add(f, getBoneFrame(f - 1));
      }
    }
    System.out.println(method + " " + "end");
  }

  @Override
  public final String toString()
  {
    String info = "";
    info += getClass().getName();
    info += " " + getName();
    info += getPosition();
    return info;
  }

  /**
   * Only lengths are scaled: position, every frame translation and offset; rotations stay
   * unchanged.
   */
  final void scaleTranslate(double scale)
  {
    position.scale(scale);
    for(BoneFrame boneFrame: boneFrames) {
      boneFrame.scaleTranslate(scale);
    }
    offset.scale(scale);
  }

  final Bone getChild()
  {
    return child;
  }

  final void setChild(Bone child)
  {
    this.child = child;
  }

  final String getChildName()
  {
    if(child != null) {
      return child.getName();
    } else {
      return "(null)";
    }
  }

  final Bone getIkBone()
  {
    return ikBone;
  }

  final void setIkBone(Bone ikBone)
  {
    this.ikBone = ikBone;
  }

  final String getIkBoneName()
  {
    if(ikBone != null) {
      return ikBone.getName();
    } else {
      return "(null)";
    }
  }

  /**
   * This overload reuses any existing vector and normalizes it; the Vector3dbl overload stores the
   * given object as is, without normalizing.
   */
  final void setRotateAxis(double x, double y, double z)
  {
    if(rotateAxis == null) {
      rotateAxis = new Vector3dbl(x, y, z);
    } else {
      rotateAxis.set(x, y, z);
    }
    rotateAxis.normalize();
  }

  final byte[] getNameBytes()
  {
    return nameBytes;
  }

  final void setNameBytes(byte[] name)
  {
    this.nameBytes = name;
  }

  final Vector3dbl getRotateAxis()
  {
    return rotateAxis;
  }

  final void setRotateAxis(Vector3dbl axis)
  {
    this.rotateAxis = axis;
  }
}
