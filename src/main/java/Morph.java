/*
 * Stores the animation track of one named morph as a list of MorphFrame weights, sorted by frame
 * index. Keyframes go in through addMorphFrame. interpolateFrames then fills every gap with linear
 * values and pads the list out to a last frame, so that list position equals frame index.
 * getMorphFrame and getValue depend on that dense layout: they read by list position and do not
 * search frame indices.
 */
import java.util.ArrayList;

class Morph {
	private final String nameJapanese;

	private final String nameEnglish;

	/**
	 * Sorted ascending by frame index, with at most one entry per index; the constructor seeds
	 * frames 0 and 1 at weight 0.
	 */
	private final ArrayList<MorphFrame> morphFrames = new ArrayList<MorphFrame>(1);

	private final byte controlPanel;

	private final int morphIndex;

	Morph(final String nameJapanese,
	            final String nameEnglish,
	            final byte controlPanel,
	            final int morphIndex) {
		this.nameJapanese = nameJapanese;
		this.nameEnglish =  nameEnglish;
		this.controlPanel = controlPanel;
		this.morphIndex = morphIndex;

		//                     morph, frameIndex, value
		morphFrames.add(new MorphFrame(this,           0,     0));
		morphFrames.add(new MorphFrame(this,           1,     0));
	}

	final String getName() {
		return nameJapanese;
	}

	/**
	 * add frame and remove duplicate frame.
	 */
	final void addMorphFrame(final MorphFrame morphFrame) {
		// Stops at the first frame whose index is at or past the new one, and removes an equal one
		// so the new frame takes its slot. Example: indices [0, 1, 5] plus 3 inserts at position
		// 2, and plus 5 replaces the old 5. The list must already be sorted.
		int f;
		for (f=0; f < morphFrames.size(); f++) {
			if (morphFrame.getFrameIndex() < morphFrames.get(f).getFrameIndex()) break;
			if (morphFrame.getFrameIndex() == morphFrames.get(f).getFrameIndex()) {
				morphFrames.remove(f);
				break;
			}
		}
		morphFrames.add(f, morphFrame);
	}

	/**
	 * frames add interpolated one.
	 */
	final void interpolateFrames(final int frameMax) {
		final String method = this.getClass().getName() + "#interpolateFrames(" + frameMax + ")";
		System.out.println(method + " start");
		System.out.println(method + " name               : " + nameJapanese);
		System.out.println(method + " morphFrames.size() : " + morphFrames.size());
		// Restores the minimum pair of frames, so the loop below leaves f at a position of at
		// least 1.
		if (morphFrames.size() == 0) morphFrames.add(0, new MorphFrame(this, 0, 0));
		if (morphFrames.size() == 1) morphFrames.add(1, new MorphFrame(this, 1, 0));

		int f;
		 // Inserting at f+1 and then advancing f keeps f on the newest inserted frame, while f1
		 // still holds the next keyframe. Example: weight 0 at frame 1 and 1.0 at frame 5 insert
		 // frames 2, 3 and 4 with weights 0.25, 0.5 and 0.75.
		 for (f=0; f < morphFrames.size()-1; f++) {
			final MorphFrame f0 = morphFrames.get(f);
			final MorphFrame f1 = morphFrames.get(f+1);
			System.out.println(method + " morphFrames.get(" + f + ").getValue() : " + f0.getValue());
			System.out.println(method + " morphFrames.get(" + (f+1) + ").getValue() : " + f1.getValue());

			final int diffFrames = f1.getFrameIndex() - f0.getFrameIndex();
			for (int i=1; i < diffFrames; i++) {
				final double value = f0.getValue() * (1 - (double) i / diffFrames) + f1.getValue() * i / diffFrames;
				final MorphFrame boneFrame = new MorphFrame(
						this, f0.getFrameIndex() + i, value);
				morphFrames.add(f+1, boneFrame);
				f++;
			}
		}

		System.out.println(method + " remain f : " + f);

		System.out.println(method + " morphFrames.size() : " + morphFrames.size());

		// Pads up to frameMax by inserting the previous slot's own MorphFrame object, so padded
		// slots share one instance and report its earlier frame index.
		for ( ; f <= frameMax; f++) {
			if (morphFrames.size() <= f || getMorphFrame(f).getFrameIndex() > f) {
				morphFrames.add(f, getMorphFrame(f-1));
			}
		}

		System.out.println(method + " end");
	}

	final MorphFrame getMorphFrame(final int frameIndex) {
		if (frameIndex >= 0 && frameIndex < morphFrames.size()) return morphFrames.get(frameIndex);

		final String method = this.getClass().getName() + "#getMorphFrame(" + frameIndex + ")";
		System.err.println(method + " " + "morphFrames.size() " + morphFrames.size());
		// An out-of-range index falls back to the last frame, or to null when the list is empty.
		return morphFrames.size() == 0 ? null : morphFrames.get(morphFrames.size()-1);
	}

	final double getValue(final int frameIndex) {
		if (frameIndex >= 0 && frameIndex < morphFrames.size()) return morphFrames.get(frameIndex).getValue();

		// Unlike getMorphFrame, an out-of-range index reads as weight 0 and does not fall back to
		// the last frame's weight.
		return 0.0;
	}

	final int getMorphIndex() {
		return morphIndex;
	}

	final byte getControlPanel() {
		return controlPanel;
	}
}
