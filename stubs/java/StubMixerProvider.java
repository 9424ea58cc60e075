/*
 * Stand-in for a sound device: this machine has none, so AudioSystem would offer no Clip and
 * AudioEngine would load no sound. Registered through
 * stubs/resources/META-INF/services/javax.sound.sampled.spi.MixerProvider, on the test and start
 * classpath only, never in src/main.
 */
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one silent mixer, StubMixer; a null info asks for the default mixer and gets it too.
 */
public final class StubMixerProvider extends MixerProvider {
	private static final StubMixer mixer = new StubMixer();

	@Override
	public final Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { mixer.getMixerInfo() };
	}

	@Override
	public final Mixer getMixer(final Mixer.Info info) {
		if (info == null || info.equals(mixer.getMixerInfo())) {
			return mixer;
		}
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}
}
