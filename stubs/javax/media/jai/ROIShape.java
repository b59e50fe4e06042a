/*
 * Stand-in for javax.media.jai.ROIShape of Java Advanced Imaging, which no registry serves here:
 * only what dortatia.device.ExposureMeter uses.
 */
package javax.media.jai;

import java.awt.Shape;

/** A region of interest given by a shape; a pixel belongs to it when its centre is inside. */
public class ROIShape extends ROI {

	private final Shape shape;

	public ROIShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public boolean contains(int x, int y) {
		return shape.contains(x + 0.5, y + 0.5);
	}
}
