/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.util.RawEncodedImage;

/**
 * Grabs video into its graphics world. Here the source is a test pattern: a grey ramp with a bright
 * bar that moves a step to the right on each idle().
 */
public class SequenceGrabber {

	SGVideoChannel channel;
	QDGraphics graphics;
	boolean prepared, recording;
	int tick = 0;

	public SequenceGrabber() throws QTException {
	}

	public void setGWorld(QDGraphics graphics, Object device) throws QTException {
		this.graphics = graphics;
	}

	public void setDataOutput(QTFile file, int flags) throws QTException {
	}

	public void prepare(boolean preview, boolean record) throws QTException {
		if (graphics == null || channel == null)
			throw new QTException("no graphics world or channel");
		prepared = true;
	}

	public void startRecord() throws QTException {
		if (!prepared)
			throw new QTException("not prepared");
		recording = true;
	}

	/** Grabs the next frame into the graphics world */
	public void idle() throws QTException {
		if (!recording)
			return;
		RawEncodedImage image = graphics.getPixMap().getPixelData();
		int width = channel.bounds.getWidth(), height = channel.bounds.getHeight();
		int row = image.getRowBytes() / 4, bar = (tick++ * 8) % width;
		int[] pixels = image.getInts();
		synchronized (image) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int grey = Math.abs(x - bar) < 4 ? 255 : 255 * (x + y) / (width + height);
					pixels[y * row + x] = (grey << 16) | (grey << 8) | grey;
				}
			}
		}
	}

	public void update(Object region) throws QTException {
	}
}
