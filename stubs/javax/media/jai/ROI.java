/*
 * Stand-in for javax.media.jai.ROI of Java Advanced Imaging, which no registry serves here: only
 * what dortatia.device.ExposureMeter and javax.media.jai.Histogram use.
 */
package javax.media.jai;

/** A region of interest: which pixels are counted */
public abstract class ROI {

	public abstract boolean contains(int x, int y);
}
