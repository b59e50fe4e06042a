/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime.util;

/** Raw pixel data: rows of rowBytes bytes, one 32-bit xRGB int a pixel */
public class RawEncodedImage {

	private final int rowBytes;
	private final int[] data;

	public RawEncodedImage(int rowBytes, int height) {
		this.rowBytes = rowBytes;
		this.data = new int[rowBytes / 4 * height];
	}

	public int getRowBytes() {
		return rowBytes;
	}

	/** The ints, for whoever draws into them */
	public int[] getInts() {
		return data;
	}

	/** Copies length ints from the offset into dst at dstOffset */
	public synchronized void copyToArray(int offset, int[] dst, int dstOffset, int length) {
		System.arraycopy(data, offset, dst, dstOffset, length);
	}
}
