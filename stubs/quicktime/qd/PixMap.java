/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime.qd;

import quicktime.util.RawEncodedImage;

/** The pixels of a drawing world; rows are padded to a multiple of 16 pixels */
public class PixMap {

	private final RawEncodedImage pixelData;

	PixMap(int width, int height) {
		pixelData = new RawEncodedImage(((width + 15) / 16 * 16) * 4, height);
	}

	public RawEncodedImage getPixelData() {
		return pixelData;
	}
}
