/*
 * Loads sound files into Java Sound Clips and plays, pauses, resumes and stops them, caching one
 * engine per file name in a static list. getInstance resolves a name first as given, then through
 * the course XML element, then through the common XML element, and finally as a raw path,
 * returning the first engine whose clip opened. Each engine listens to its own clip, rewinding it
 * to frame 0 on every STOP event. Because of that rewind, pause saves the frame position in a
 * field before stopping, and resume relies on that field rather than on the clip.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.w3c.dom.Element;

final class AudioEngine implements LineListener {
	/**
	 * Cache searched by filename; the static block seeds it with one engine that has no clip.
	 */
	private static final ArrayList<AudioEngine> instances = new ArrayList<AudioEngine>(0);
	static {
		instances.add( new AudioEngine() );
	}
	private Clip clip = null;
	private FloatControl volumeControl = null;
	private FloatControl gainControl   = null;
	private String filename = "";
	private long   framePosition = 0;
	
	
	
	/**
	 * Each lookup step checks the cache before loading, so a resolved name is only loaded once; an
	 * engine is cached only when its clip is non-null.
	 */
	static final AudioEngine getInstance(Element rootElementCommon, Element rootElementCourse, String filename) {
		String filenameTmp="";
		AudioEngine cached = findInstance(filename);
		if(cached!=null) {
			return cached;
		}
		if(rootElementCourse!=null) {
			// The requested name is passed as both the lookup key and the second argument.
			filenameTmp=XMLUtility.getStringValue(rootElementCourse, filename, filename);
			cached = findInstance(filenameTmp);
			if(cached!=null) {
				return cached;
			}
			AudioEngine instance = new AudioEngine(filenameTmp);
			if(instance.clip!=null) {
				instances.add(instance);
				return instance;
			}
		}
		if(rootElementCommon!=null) {
			filenameTmp=XMLUtility.getStringValue(rootElementCommon, filename, filename);
			cached = findInstance(filenameTmp);
			if(cached!=null) {
				return cached;
			}
			AudioEngine instance = new AudioEngine(filenameTmp);
			if(instance.clip!=null) {
				instances.add(instance);
				return instance;
			}
		}
		{
			// Last attempt loads the requested name directly; null is returned if this fails too.
			AudioEngine instance = new AudioEngine(filename);
			if(instance.clip!=null) {
				instances.add(instance);
				return instance;
			}
		}
		return null;
	}
	
	
	private static AudioEngine findInstance(String filename) {
		for(AudioEngine instance : instances) {
			if(instance.filename.equals(filename)) {
				return instance;
			}
		}
		return null;
	}
	
	private AudioEngine() {
		System.out.println(getClass().getName()+"()");
	}
	
	private AudioEngine(String filename) {
		load(filename);
	}
		
	
	
	/**
	 * Tries a file path first, then a classpath resource. Returns false only when neither source
	 * can be opened or the format is unsupported. An unsupported line or a failed open still
	 * returns true with clip left null, so callers such as getInstance test clip rather than the
	 * result.
	 */
	final boolean load(final String filename) {
		String method = getClass().getName()+"#load("+filename+")";
		System.out.println(method+" start");
		// Records the name before loading; it is overwritten with the same value at the end
		// anyway.
		if(this.filename.isEmpty()) {
			this.filename=filename;
		}
		try {
			{
				AudioInputStream ais = null;
				try {
					ais=AudioSystem.getAudioInputStream( new File(filename) );
				}catch(FileNotFoundException fnfe) {
					try {
						ais=AudioSystem.getAudioInputStream( getClass().getResource(filename) );
					}catch(FileNotFoundException fnf) {
						System.err.println(method+" resource not found");
						return false;
					}catch(UnsupportedAudioFileException uafe1) {
						System.err.println(method+" unsupported audio file "+uafe1);
						// getResource gives null for a missing resource, which surfaces here as a
						// NullPointerException.
						return false;
					}catch(NullPointerException e) {return false;}
				}catch(UnsupportedAudioFileException uafe2) {
					System.err.println(method+" unsupported audio file "+uafe2);
					return false;
				}
				AudioFormat af = ais.getFormat();
				// u-law and A-law data are converted to signed big-endian PCM with twice the
				// sample and frame size, e.g. 8-bit mono with 1-byte frames becomes 16-bit with
				// 2-byte frames.
				if( (af.getEncoding()==AudioFormat.Encoding.ULAW)||(af.getEncoding()==AudioFormat.Encoding.ALAW) ) {
					System.out.println(method+" format.getEncoding() : "+af.getEncoding());
					AudioFormat af2 = new AudioFormat(
							AudioFormat.Encoding.PCM_SIGNED, 
							af.getSampleRate(), 
							af.getSampleSizeInBits()*2, 
							af.getChannels(), 
							af.getFrameSize()*2, 
							af.getFrameRate(), 
							true);
					ais = AudioSystem.getAudioInputStream(af2,ais);
					af = af2;
				}
				DataLine.Info li = new DataLine.Info(Clip.class, af);
				if( !AudioSystem.isLineSupported(li) ) {
					System.err.println(method+" unknown format.");
				}else {
					try {
						clip=(Clip)AudioSystem.getLine(li);
						clip.addLineListener(this);
						clip.open(ais);
					}catch( LineUnavailableException | IOException e) {
						ais.close();
						throw e;
					}
					// A VOLUME control is often absent, so its lack is only logged; gainControl,
					// used by the setGain methods, stays null if MASTER_GAIN is missing too.
					try {
						volumeControl = (FloatControl) clip.getControl(FloatControl.Type.VOLUME);
						System.out.println(method+" volumeControl : "+volumeControl.toString());
					}catch( IllegalArgumentException e) {
						System.out.println(method+" "+e);
					}
					try {
						gainControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
						System.out.println(method+" gainControl : "+gainControl.toString());
					}catch( IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				ais.close();
			}
		}catch( NullPointerException e) {
			e.printStackTrace();
		}catch( IOException e) {
			e.printStackTrace();
		}catch( LineUnavailableException e) {
			e.printStackTrace();
		}
		this.filename=filename;
		
		System.out.println(method+" end");
		return true;
	}
	
	/**
	 * Restarts from the beginning only when the clip is not running, so repeated calls let a
	 * playing sound continue.
	 */
	final void playContinue() {
		if(clip!=null) {
			if( !clip.isRunning() ) {
				clip.stop();
				clip.flush();
				clip.setFramePosition(0);
				framePosition=0;
				clip.start();
			}
		}
	}
	/**
	 * Always rewinds and restarts; false means no clip is loaded.
	 */
	final boolean play() {
		if(clip!=null) {
			clip.stop();
			clip.flush();
			clip.setFramePosition(0);
			framePosition=0;
			clip.start();
		}else {
			return false;
		}
		return true;
	}

	final void pause() {
		String method = getClass().getName()+"#pause()";
		System.out.println(method+" start");
		if(clip!=null) {
			System.out.println(method+" filename : "+filename);
			// Saved before stop() because the STOP event handler rewinds the clip to frame 0.
			framePosition = clip.getLongFramePosition();
			System.out.println(method+" clip.getFramePosition()     : "+clip.getFramePosition());
			System.out.println(method+" clip.getLongFramePosition() : "+clip.getLongFramePosition());
			clip.stop();
			System.out.println(method+" clip.getFramePosition()     : "+clip.getFramePosition());
			System.out.println(method+" clip.getLongFramePosition() : "+clip.getLongFramePosition());
			clip.flush();
			System.out.println(method+" clip.getFramePosition()     : "+clip.getFramePosition());
			System.out.println(method+" clip.getLongFramePosition() : "+clip.getLongFramePosition());
		}
		System.out.println(method+" end");
	}
	final void stop() {
		if(clip!=null) {
			clip.stop();
			clip.flush();
			clip.setFramePosition(0);
			framePosition=0;
		}
	}
	final void resume() {
		String method = getClass().getName()+"#resume()";
		System.out.println(method+" start");
		if(clip!=null) {
			System.out.println(method+" filename : "+filename);
			System.out.println(method+" clip.getFramePosition()     : "+clip.getFramePosition());
			System.out.println(method+" clip.getLongFramePosition() : "+clip.getLongFramePosition());
			System.out.println(method+" framePosition               : "+framePosition);
			// A saved position of 0, from stop(), play() or a pause at the very start, leaves the
			// clip stopped.
			if(framePosition!=0) {
				// The long position is narrowed to int for setFramePosition.
				clip.setFramePosition((int)framePosition);
				clip.start();
			}
		}
		System.out.println(method+" end");
	}
	
	
	final void setGain(float gain) {
		try {
			// A missing gain control makes this a no-op instead of an error.
			gainControl.setValue(gain);
		}catch(NullPointerException e) {}
	}
	/**
	 * MASTER_GAIN is in decibels with a negative minimum, so the ratio scales toward silence: a
	 * minimum of -80 dB with ratio 0.5 gives -40 dB.
	 */
	final void setGainNegative(float ratio) {
		if(gainControl!=null) {
			setGain( gainControl.getMinimum()*ratio );
		}
	}
	final void setGainMinimum() {
		if(gainControl!=null) {
			setGain( gainControl.getMinimum() );
		}
	}
	
  @Override
    public final void update(LineEvent le) {
		// Fires both at natural end and after stop(), so every stopped clip is rewound.
		if(le.getType()==LineEvent.Type.STOP) {
			clip.stop();
			clip.flush();
			clip.setFramePosition(0);
		}
    }
  
  @Override
  public final String toString() {
	  String string=getClass().getName();
	  if(clip!=null) {
		  string+=" clip.isActive():" +clip.isActive()+" clip.isRunning():" +clip.isRunning()+" clip.getFramePosition():" +clip.getFramePosition();
	  }
	  return string;
  }
  

  /**
   * True when no clip was loaded.
   */
  final boolean isNull() {
	  if(clip==null) {
		  return true;
	  }
	  return false;
  }
}
