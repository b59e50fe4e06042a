/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.qd.QDRect;

/** The grabber's video channel: a 640x480 source */
public class SGVideoChannel {

	final SequenceGrabber grabber;
	QDRect bounds;
	int usage;
	float frameRate;
	int compressorType;

	public SGVideoChannel(SequenceGrabber grabber) throws QTException {
		this.grabber = grabber;
		grabber.channel = this;
	}

	public QDRect getSrcVideoBounds() throws QTException {
		return new QDRect(640, 480);
	}

	public void setBounds(QDRect bounds) throws QTException {
		this.bounds = bounds;
	}

	public void setUsage(int usage) throws QTException {
		this.usage = usage;
	}

	public void setFrameRate(float frameRate) throws QTException {
		this.frameRate = frameRate;
	}

	public void setCompressorType(int compressorType) throws QTException {
		this.compressorType = compressorType;
	}
}
