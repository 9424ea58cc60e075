/*
 * Bone morph: a Morph whose inherited weight track drives a list of per-bone entries, each holding
 * an index, a translation and a rotation quaternion. add builds and appends one logged entry per
 * call. scaleMove rescales every translation in place.
 */
import java.util.ArrayList;

class MorphBone extends Morph {

	/**
	 * Kept in insertion order; repeated indices stay as separate entries.
	 */
	ArrayList<MorphData> data = new ArrayList<MorphData>(0);

	class MorphData {
		int index;
		Vector3dbl move = new Vector3dbl();
		Quat4dbl quaternion = new Quat4dbl();
		AxisAngle4dbl axisAngle = new AxisAngle4dbl();

		MorphData(final int index,
				final double xMove, final double yMove, final double zMove,
				final double x, final double y, final double z, final double w) {
			final String method = this.getClass().getName() + "(" + index + ", " + xMove + ", " + yMove + ", " + zMove + ", " + x + ", " + y + ", " + z + ", " + w + ")";
			this.index = index;
			move.set(xMove, yMove, zMove);
			quaternion.set(x, y, z, w);
			// The axis-angle is derived only here, so later writes to the quaternion returned by
			// getQuaternion leave it unchanged.
			axisAngle.set(quaternion);
			System.out.println(method + " axisAngle " + axisAngle);
		}

		final int getIndex() {
			return index;
		}

		final Vector3dbl getMove() {
			return move;
		}

		final Quat4dbl getQuaternion() {
			return quaternion;
		}

		final AxisAngle4dbl getAxisAngle() {
			return axisAngle;
		}
	}

	MorphBone(final String nameJapanese,
	            final String nameEnglish,
	            final byte controlPanel,
	            final int morphIndex) {
		super(nameJapanese, nameEnglish, controlPanel, morphIndex);
	}

	final void add(final int index,
			final double xMove, final double yMove, final double zMove,
			final double xQuat, final double yQuat, final double zQuat, final double wQuat) {
		final String method = this.getClass().getName() + "#add(" + index + ", " + xMove + ", " + yMove + ", " + zMove + ", " + xQuat + ", " + yQuat + ", " + zQuat + ", " + wQuat + ")";
		System.out.println(method + " invoked");
		data.add(new MorphData(index, xMove, yMove, zMove, xQuat, yQuat, zQuat, wQuat));
	}

	final ArrayList<MorphData> getData() {
		return data;
	}

	@Override
	public final String toString() {
		return this.getClass().getName() + " data\n" + data;
	}

	final void scaleMove(final double scale) {
		// Example: a move of (2, 0, 4) with scale 0.5 becomes (1, 0, 2), and rotations are
		// untouched.
		for (final MorphData morph: data) morph.move.scale(scale);
	}

}
