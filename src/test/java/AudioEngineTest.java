import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.junit.jupiter.api.Test;

/**
 * Runs a shipped sound through AudioEngine on whatever Clip AudioSystem offers (on a machine
 * without a sound device, the stand-in from stubs/).
 */
class AudioEngineTest {

	@Test
	void playPauseResumeFadeStop() throws Exception {
		final AudioEngine sound = AudioEngine.getInstance(null, null, "damage.wav");
		assertNotNull(sound);
		assertFalse(sound.isNull());
		assertSame(sound, AudioEngine.getInstance(null, null, "damage.wav"));
		final Field field = AudioEngine.class.getDeclaredField("clip");
		field.setAccessible(true);
		final Clip clip = (Clip) field.get(sound);
		final FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);

		assertTrue(sound.play());
		Thread.sleep(100);
		assertTrue(clip.isRunning());
		final int played = clip.getFramePosition();
		assertTrue(played > 0);

		// Each STOP event rewinds the clip; pause keeps its own position and resume goes on from it.
		sound.pause();
		assertFalse(clip.isRunning());
		assertEquals(0, clip.getFramePosition());
		sound.resume();
		assertTrue(clip.isRunning());
		assertTrue(clip.getFramePosition() >= played);

		sound.setGainNegative(0.5f);
		assertEquals(gain.getMinimum() * 0.5f, gain.getValue(), 0.01f);
		sound.setGainMinimum();
		assertEquals(gain.getMinimum(), gain.getValue(), 0.01f);
		sound.setGain(0.0f);
		assertEquals(0.0f, gain.getValue(), 0.01f);

		// After stop there is no saved position, so resume leaves the clip stopped.
		sound.stop();
		sound.resume();
		assertFalse(clip.isRunning());
		assertEquals(0, clip.getFramePosition());

		// Played to its end, the clip stops by itself and is rewound for the next play.
		sound.play();
		Thread.sleep(clip.getMicrosecondLength() / 1000 + 300);
		assertFalse(clip.isRunning());
		assertEquals(0, clip.getFramePosition());
	}

	@Test
	void missingSoundGivesNull() {
		assertNull(AudioEngine.getInstance(null, null, "no-such-sound.wav"));
	}

	@Test
	void aSoundMappedToAnotherFileIsLoadedOnce() {
		// Stage.xml maps boss.wav to bgm2.wav.
		final AudioEngine sound = AudioEngine.getInstance(XMLUtility.getRoot("Stage.xml"), null, "boss.wav");
		assertNotNull(sound);
		assertSame(sound, AudioEngine.getInstance(XMLUtility.getRoot("Stage.xml"), null, "boss.wav"));
	}
}
