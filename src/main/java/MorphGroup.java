/*
 * Group morph: a Morph whose own weight track is shared by a list of (index, rate) entries.
 * Material lookups compare each entry index with the material entry's parent morph index. The
 * first matching entry wins, and no match yields 0.
 */
import java.util.ArrayList;

class MorphGroup extends Morph {
	ArrayList<MorphData> data = new ArrayList<MorphData>(0);

	class MorphData {
		int index;
		float rate;

		MorphData(final int index, final float rate) {
			this.index = index;
			this.rate = rate;
		}

        final double getMorphValue(final int frameIndex) {
    		// Returns the group's weight without applying this entry's rate.
    		return MorphGroup.this.getValue(frameIndex);
        }
	}

	MorphGroup(final String nameJapanese,
	            final String nameEnglish,
	            final byte controlPanel,
	            final int morphIndex) {
		super(nameJapanese, nameEnglish, controlPanel, morphIndex);
	}

	final void add(final int index, final float rate) {
		data.add(new MorphData(index, rate));
	}

	final int getDataSize() {
		return data.size();
	}

	final int getIndex(final int d) {
		return data.get(d).index;
	}

	final float getRate(final int d) {
		return data.get(d).rate;
	}

	final float getRate(final MorphMaterial.MorphData materialMorph) {
		for (int d=0; d < data.size(); d++) {
			if (materialMorph.getParentMorphIndex() == this.getIndex(d)) {
				return getRate(d);
			}
		}
		return 0;
	}

	final float getMorphValue(final MorphMaterial.MorphData materialMorph, final int frameIndex) {
		for (int d=0; d < data.size(); d++) {
			if (materialMorph.getParentMorphIndex() == this.getIndex(d)) {
				// Example: rate 0.5 and a group weight of 0.8 at frameIndex give 0.4.
				return getRate(d) * (float) super.getValue(frameIndex);
			}
		}
		return 0;
	}

}
