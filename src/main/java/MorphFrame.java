/**
 * One keyframe of a Morph: a weight at a frame index, linked back to its owning morph. Morph may
 * place one instance in several list slots, so the setters change every slot that shares that
 * instance.
 */
final class MorphFrame {
	private double value;
	private final Morph morph;

	private int frameIndex;

	MorphFrame(final Morph morph, final int frameIndex,
			final double value) {
		
		final String method = MorphFrame.class.getName() + "(" + "morph" + ", "
			+ frameIndex + ", " + value + ")";
		System.out.println(method + " invoked");
		this.morph = morph;
		this.frameIndex = frameIndex;
		this.value = value;
	}

	final Morph getMorph() {
		return morph;
	}

	final int getFrameIndex() {
		return frameIndex;
	}

	final double getValue() {
		return value;
	}

	final void setFrameIndex(final int frameIndex) {
		this.frameIndex = frameIndex;
	}

	final void setValue(final double value) {
		this.value = value;
	}
}
