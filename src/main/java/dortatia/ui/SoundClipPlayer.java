/*
 * Loads one audio resource into a Clip at construction and replays it on demand. The constructor
 * resolves the name with Class.getResource, relative to this class's package unless it starts with
 * "/", and opens the whole clip, so missing or unreadable audio fails there. play rewinds to the
 * first frame and starts; close releases the line.
 */
package dortatia.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundClipPlayer {

	private static final String loggerName = "dortatia.ui.SoundClipPlayer";
	private static final Logger logger = Logger.getLogger(loggerName);
	
	URL url;
	Clip clip;
	
	public SoundClipPlayer(String string) throws IOException, LineUnavailableException, UnsupportedAudioFileException {
		url = this.getClass().getResource(string);
		if (url == null) {
			throw new FileNotFoundException("Could not locate \"" + string + "\" sound resource");
		}
		AudioInputStream audioIn = AudioSystem.getAudioInputStream(url);
		clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audioIn.getFormat()));
		clip.open(audioIn);
	}
	
	public void play() {
		if (clip == null) {
			logger.severe("Cannot play sound clip \"" + url + "\" sound resource");		
		}
		// Rewinding first makes every call play from the start, even after an earlier play has
		// finished.
		clip.setFramePosition(0);
		clip.start();
	}
	
	public void close() {
		clip.close();
	}
}
