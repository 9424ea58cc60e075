/*
 * Holds one IK entry: bone indices, chain length, iteration count and weight, which are fixed at
 * construction. The matching Bone objects and child bones are filled in later by callers. Child
 * bones and child indices are kept in two separate lists.
 */
import java.util.ArrayList;

final class IK {
	private final int boneIndex;
	private final int boneIndexTarget;
	private final int chainLength;
	private final int iteration;
	private final float weight;
	/**
	 * Kept apart from children, so getChildIndex(i) and getChild(i) refer to the same bone only if
	 * callers add to both lists in the same order.
	 */
	private final ArrayList<Integer> childrenIndex = new ArrayList<>(0);
	private Bone bone = null;
	private Bone boneTarget = null;
	private final ArrayList<Bone> children = new ArrayList<>(0);

	IK(final int boneIndex, final int boneIndexTarget, final int chainLength,
			final int iteration, final float weight) {
		this.boneIndex = boneIndex;
		this.boneIndexTarget = boneIndexTarget;
		this.chainLength = chainLength;
		this.iteration = iteration;
		this.weight = weight;
	}
	final Bone getBone() {
		return bone;
	}
	/**
	 * Returns the text "(null)" rather than throwing when the bone has not been set yet, so it can
	 * be printed safely.
	 */
	final String getBoneName() {
		if (bone != null) {
			return this.bone.getName();
		}
		return "(null)";
	}
	final void setBone(final Bone bone) {
		this.bone = bone;
	}
	final Bone getBoneTarget() {
		return boneTarget;
	}

	final String getBoneTargetName() {
		if (this.boneTarget != null) {
			return this.boneTarget.getName();
		}
		return "(null)";
	}

	final void setBoneTarget(final Bone bone) {
		this.boneTarget = bone;
	}
	final void addChild(final Bone child) {
		children.add(child);
	}
	final String getChildName(final int index) {
		// Throws IndexOutOfBoundsException when index is outside 0 to getChildlenSize() - 1.
		return this.children.get(index).getName();
	}
	final Bone getChild(final int index) {
		return children.get(index);
	}
	final int getChildIndex(final int index) {
		return childrenIndex.get(index);
	}
	/**
	 * Counts only children, not childrenIndex, so the two sizes can differ.
	 */
	final int getChildlenSize() {
		return children.size();
	}
	final void addChildIndex(final int index) {
		childrenIndex.add(index);
	}
	
	final int getBoneIndex() {
		return boneIndex;
	}
	
	public int getBoneIndexTarget() {
		return boneIndexTarget;
	}

	public int getChainLength() {
		return chainLength;
	}
	public int getIteration() {
		return iteration;
	}
	public float getWeight() {
		return weight;
	}
}
