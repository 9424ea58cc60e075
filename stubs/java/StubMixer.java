/*
 * Stand-in for a sound device: this machine has none. A mixer that offers only Clip lines
 * (StubMixerClip) for 8- and 16-bit PCM at any rate, mono or stereo, and plays nothing out loud.
 * Only what AudioSystem and AudioEngine call does real work; the rest is trivial.
 */
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

final class StubMixer implements Mixer {
	private final Mixer.Info mixerInfo = new Mixer.Info("StubMixer", "stand-in",
			"Silent stand-in for a sound device", "1.0") {};
	private final DataLine.Info clipInfo;

	StubMixer() {
		final ArrayList<AudioFormat> formats = new ArrayList<AudioFormat>();
		for (final AudioFormat.Encoding encoding : new AudioFormat.Encoding[] { AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED }) {
			for (int bits = 8; bits <= 16; bits += 8) {
				for (int channels = 1; channels <= 2; channels++) {
					for (final boolean bigEndian : new boolean[] { false, true }) {
						formats.add(new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, bits, channels,
								bits / 8 * channels, AudioSystem.NOT_SPECIFIED, bigEndian));
					}
				}
			}
		}
		clipInfo = new DataLine.Info(Clip.class, formats.toArray(new AudioFormat[0]),
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public final Mixer.Info getMixerInfo() { return mixerInfo; }

	@Override
	public final Line.Info[] getSourceLineInfo() { return new Line.Info[] { clipInfo }; }

	@Override
	public final Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

	@Override
	public final Line.Info[] getSourceLineInfo(final Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public final Line.Info[] getTargetLineInfo(final Line.Info info) { return new Line.Info[0]; }

	@Override
	public final boolean isLineSupported(final Line.Info info) { return info.matches(clipInfo); }

	@Override
	public final Line getLine(final Line.Info info) {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("Line not supported: " + info);
		}
		return new StubMixerClip(clipInfo);
	}

	/** Any number of clips. */
	@Override
	public final int getMaxLines(final Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	/**
	 * Clips handed out by getLine are not tracked, so none are listed even while open, unlike
	 * javax.sound mixers, which list their open source lines.
	 */
	@Override
	public final Line[] getSourceLines() { return new Line[0]; }

	@Override
	public final Line[] getTargetLines() { return new Line[0]; }

	@Override
	public final void synchronize(final Line[] lines, final boolean maintainSync) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public final void unsynchronize(final Line[] lines) {
		throw new IllegalArgumentException("Synchronization not supported");
	}

	@Override
	public final boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) { return false; }

	@Override
	public final Line.Info getLineInfo() { return new Line.Info(Mixer.class); }

	/** The mixer needs no opening: it is always ready. */
	@Override
	public final void open() {}

	@Override
	public final void close() {}

	/**
	 * True even before open and after close, unlike javax.sound mixers, which report false while
	 * closed.
	 */
	@Override
	public final boolean isOpen() { return true; }

	@Override
	public final Control[] getControls() { return new Control[0]; }

	@Override
	public final boolean isControlSupported(final Control.Type control) { return false; }

	@Override
	public final Control getControl(final Control.Type control) {
		throw new IllegalArgumentException("Unsupported control type: " + control);
	}

	@Override
	public final void addLineListener(final LineListener listener) {}

	@Override
	public final void removeLineListener(final LineListener listener) {}
}
