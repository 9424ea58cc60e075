/*
 * Stand-in for a sound device: this machine has none. The Clip that StubMixer hands out: it keeps
 * the audio data and plays it silently, its frame position following the clock (System.nanoTime)
 * while started. A daemon timer ends the play at the last frame and sends the STOP event there.
 * Looping is not offered because AudioEngine never loops a clip.
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

final class StubMixerClip implements Clip {
	private static final Timer timer = new Timer("StubMixerClip end", true);

	private final DataLine.Info lineInfo;
	private final CopyOnWriteArrayList<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
	private final FloatControl gainControl = new FloatControl(FloatControl.Type.MASTER_GAIN, -80.0f, 6.0206f, 0.01f, -1, 0.0f, "dB") {};
	private final FloatControl volumeControl = new FloatControl(FloatControl.Type.VOLUME, 0.0f, 1.0f, 0.01f, -1, 1.0f, "") {};
	private AudioFormat format = null;
	private byte[] data = null;
	private long frameLength = 0;
	private boolean running = false;
	/** The frame at the last start, stop or seek. */
	private long frameStart = 0;
	/** System.nanoTime at the last start or seek while running. */
	private long nanoStart = 0;
	/** Ends the play at the last frame; null while stopped. */
	private TimerTask endTask = null;

	StubMixerClip(final DataLine.Info lineInfo) {
		this.lineInfo = lineInfo;
	}

	@Override
	public final synchronized void open(final AudioFormat format, final byte[] data, final int offset, final int bufferSize) throws LineUnavailableException {
		if (isOpen()) {
			throw new IllegalStateException("Clip is already open");
		}
		this.format = format;
		this.data = Arrays.copyOfRange(data, offset, offset + bufferSize);
		frameLength = bufferSize / format.getFrameSize();
		frameStart = 0;
	}

	@Override
	public final void open(final AudioInputStream stream) throws LineUnavailableException, IOException {
		final byte[] bytes = stream.readAllBytes();
		open(stream.getFormat(), bytes, 0, bytes.length);
	}

	@Override
	public final void open() throws LineUnavailableException {
		throw new IllegalArgumentException("A clip needs its audio data: open(AudioInputStream) or open(format, data, offset, length)");
	}

	@Override
	public final synchronized void close() {
		stop();
		data = null;
		format = null;
		frameLength = 0;
		frameStart = 0;
	}

	@Override
	public final synchronized boolean isOpen() { return data != null; }

	@Override
	public final synchronized void start() {
		if (!isOpen() || running) {
			return;
		}
		running = true;
		nanoStart = System.nanoTime();
		scheduleEnd();
		send(LineEvent.Type.START);
	}

	@Override
	public final synchronized void stop() {
		if (!running) {
			return;
		}
		frameStart = getLongFramePosition();
		running = false;
		endTask.cancel();
		endTask = null;
		send(LineEvent.Type.STOP);
	}

	/** Schedules the end of the play at the last frame, replacing any earlier schedule. */
	private void scheduleEnd() {
		if (endTask != null) {
			endTask.cancel();
		}
		final long millis = (long) Math.ceil((frameLength - frameStart) * 1000.0 / format.getFrameRate());
		endTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (StubMixerClip.this) {
					// A stop or seek that came first has replaced or dropped this task.
					if (endTask != this) {
						return;
					}
					frameStart = frameLength;
					running = false;
					endTask = null;
					send(LineEvent.Type.STOP);
				}
			}
		};
		timer.schedule(endTask, Math.max(0, millis));
	}

	private void send(final LineEvent.Type type) {
		final LineEvent event = new LineEvent(this, type, getLongFramePosition());
		for (final LineListener listener : listeners) {
			listener.update(event);
		}
	}

	@Override
	public final synchronized long getLongFramePosition() {
		if (!running) {
			return frameStart;
		}
		final long played = (long) ((System.nanoTime() - nanoStart) / 1.0e9 * format.getFrameRate());
		return Math.min(frameLength, frameStart + played);
	}

	@Override
	public final int getFramePosition() { return (int) getLongFramePosition(); }

	@Override
	public final synchronized void setFramePosition(final int frames) {
		frameStart = Math.max(0, Math.min(frameLength, frames));
		if (running) {
			nanoStart = System.nanoTime();
			scheduleEnd();
		}
	}

	@Override
	public final synchronized long getMicrosecondPosition() {
		return isOpen() ? (long) (getLongFramePosition() * 1.0e6 / format.getFrameRate()) : 0;
	}

	@Override
	public final synchronized void setMicrosecondPosition(final long microseconds) {
		if (isOpen()) {
			setFramePosition((int) (microseconds * format.getFrameRate() / 1.0e6));
		}
	}

	@Override
	public final synchronized int getFrameLength() { return (int) frameLength; }

	@Override
	public final synchronized long getMicrosecondLength() {
		return isOpen() ? (long) (frameLength * 1.0e6 / format.getFrameRate()) : 0;
	}

	@Override
	public final synchronized boolean isRunning() { return running; }

	@Override
	public final synchronized boolean isActive() { return running; }

	/** Nothing is buffered beyond the frame position, so there is nothing to drop. */
	@Override
	public final void flush() {}

	/**
	 * Returns at once even while running, whereas a javax.sound Clip's drain blocks until its data
	 * has played.
	 */
	@Override
	public final void drain() {}

	/**
	 * Loop points and loop both throw, whereas a javax.sound Clip plays between loop points
	 * repeatedly.
	 */
	@Override
	public final void setLoopPoints(final int start, final int end) {
		throw new UnsupportedOperationException("The stand-in clip does not loop");
	}

	@Override
	public final void loop(final int count) {
		throw new UnsupportedOperationException("The stand-in clip does not loop");
	}

	@Override
	public final synchronized AudioFormat getFormat() { return format; }

	@Override
	public final synchronized int getBufferSize() { return isOpen() ? data.length : 0; }

	@Override
	public final int available() { return 0; }

	@Override
	public final float getLevel() { return AudioSystem.NOT_SPECIFIED; }

	@Override
	public final Line.Info getLineInfo() { return lineInfo; }

	/**
	 * Values set on these controls are kept but change no output, since nothing is played.
	 */
	@Override
	public final Control[] getControls() { return new Control[] { gainControl, volumeControl }; }

	@Override
	public final boolean isControlSupported(final Control.Type control) {
		return control == gainControl.getType() || control == volumeControl.getType();
	}

	@Override
	public final Control getControl(final Control.Type control) {
		for (final Control c : getControls()) {
			if (c.getType() == control) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unsupported control type: " + control);
	}

	@Override
	public final void addLineListener(final LineListener listener) { listeners.add(listener); }

	@Override
	public final void removeLineListener(final LineListener listener) { listeners.remove(listener); }
}
