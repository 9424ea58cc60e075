/*
 * UV morph: a Morph whose weight track drives a list of per-index texture-coordinate offsets of
 * two floats each, appended by add.
 */
import java.util.ArrayList;

class MorphUV extends Morph {

	static final int U = 0;
	static final int V = 1;
	static final int UV= 2;

	ArrayList<MorphData> data = new ArrayList<MorphData>(0);

	class MorphData {
		int index;
		float[] offset = new float[2];

		MorphData(final int index, final float offsetS, final float offsetT) {
			this.index = index;
			this.offset[U] = offsetS;
			this.offset[V] = offsetT;
		}
	}

	MorphUV(final String nameJapanese,
	            final String nameEnglish,
	            final byte controlPanel,
	            final int morphIndex) {
		super(nameJapanese, nameEnglish, controlPanel, morphIndex);
	}

	final void add(final int index,
			final float offsetS, final float offsetT, final float offsetP, final float offsetQ) {
		// Only offsetS and offsetT are stored, in slots U and V; offsetP and offsetQ are accepted
		// but not kept.
		data.add(new MorphData(index, offsetS, offsetT));
	}
}
