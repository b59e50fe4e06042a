package dortatia;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A list of BufferedImage frames. Slots may be null until ensureImages fills them.
 */
public class FrameBuffer extends ArrayList {

	private static final long serialVersionUID = -1777981246803143868L;

	/***
	 * Sets number of images in frame buffer. If images are already in frame buffer, they are kept or added to. 
	 * Removed images are lost.
	 * 
	 * @param numFrames
	 */
	public boolean ensureImages(int numFrames, int width, int height, int imageType) {
		// Resizes the buffer, then replaces each null frame or frame of the wrong size or type.
		// Matching frames are kept.
		boolean changed = setFrameCount(numFrames);

		int frameCount = size();
		for (int i = 0; i < frameCount; i++) {
			BufferedImage image = (BufferedImage) get(i);
			if (image == null || image.getWidth() != width
					|| image.getHeight() != height
					|| image.getType() != imageType) {
				image = new BufferedImage(width, height, imageType);
				setFrame(i, image);
			}
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Sets number of frames in buffer. Returns true if changed.
	 * @param numFrames
	 */
	public boolean setFrameCount(int numFrames) {
		// Do we need more frames in frame buffer?
		boolean changed = false;
		// Shrinking drops frames from the end, and growing appends null slots. numFrames must not
		// be negative.
		int currentCount = size();
		if (currentCount > numFrames) {
			// We'll get rid of extra frames.
			removeRange(numFrames, currentCount);
			changed = true;
		} else if (currentCount < numFrames) {
			// Let's add some frames.
			for (int i = currentCount; i < numFrames; i++) {
				add(null);
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Gets specified frame. The index wraps around the number of frames.
	 * @param index
	 */
	public BufferedImage get(int index) {
		// With 3 frames, get(4) returns frame 1. An empty buffer throws ArithmeticException, and a
		// negative index stays negative and throws.
		index = index % this.size();
		return (BufferedImage) super.get(index);
	}
	
	/**
	 * Sets specified frame. The index wraps around the number of frames.
	 * @param index
	 * @param newValue
	 * @return previous frame at that index
	 */
	public BufferedImage setFrame(int index, BufferedImage newValue) {
		// The index wraps like get: with 3 frames, index 5 sets frame 2.
		index = index % this.size();
		BufferedImage oldValue = (BufferedImage) super.set(index, newValue);
		return oldValue;
	}

	/**
	 * Sets specified frame. 
	 * @param index
	 * @param newValue
	 * @return previous frame at that index
	 */
	public Object set(int index, Object newValue) {
		// Routes the inherited set through the wrapping setFrame. A value that is not a
		// BufferedImage throws ClassCastException.
		return setFrame(index, (BufferedImage) newValue);
	}
}
