/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime.qd;

import quicktime.QTException;

/** An offscreen drawing world of 32-bit pixels */
public class QDGraphics {

	private final PixMap pixMap;

	public QDGraphics(QDRect bounds) throws QTException {
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0)
			throw new QTException("empty bounds");
		pixMap = new PixMap(bounds.getWidth(), bounds.getHeight());
	}

	public PixMap getPixMap() {
		return pixMap;
	}
}
