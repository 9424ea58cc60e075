/*
 * Vertex morph: a Morph whose weight track drives a list of per-vertex position offsets, each a
 * vertex index with three doubles. The list is private and is read by position through
 * getDataSize, getVertexIndex and getOffset. scale rescales every offset in place.
 */
import java.util.ArrayList;

class MorphVertex extends Morph {

	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;
	private static final int XYZ= 3;

	private final ArrayList<MorphData> data = new ArrayList<MorphData>(0);

	final class MorphData {
		int index;
		final double[] offset = new double[XYZ];

		MorphData(final int index,
				final double xOffset, final double yOffset, final double zOffset) {
			this.index = index;
			this.offset[X] = xOffset;
			this.offset[Y] = yOffset;
			this.offset[Z] = zOffset;
		}
	}

	MorphVertex(final String nameJapanese,
	            final String nameEnglish,
	            final byte controlPanel,
	            final int morphIndex) {
		super(nameJapanese, nameEnglish, controlPanel, morphIndex);
	}

	final void add(final int index,
			final double xOffset, final double yOffset, final double zOffset) {
		data.add(new MorphData(index, xOffset, yOffset, zOffset));
	}

	final int getDataSize() {
		return data.size();
	}

	final int getVertexIndex(final int d) {
		return data.get(d).index;
	}

	final double getOffset(final int morphDataIndex, final int xyz) {
		// xyz must be X, Y or Z (0 to 2); any other value throws ArrayIndexOutOfBoundsException.
		return data.get(morphDataIndex).offset[xyz];
	}

	final void scale(final double scale) {
		// Example: an offset of (1, 2, 3) with scale 0.1 becomes (0.1, 0.2, 0.3).
		for (final MorphData morph: data) {
			for (int xyz = 0; xyz < XYZ; xyz++) {
				morph.offset[xyz] *= scale;
			}
		}
	}
}
