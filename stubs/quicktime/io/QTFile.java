/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime.io;

import java.io.File;

/** A file for QuickTime movie data */
public class QTFile extends File {
	private static final long serialVersionUID = 1L;

	public QTFile(File file) {
		super(file.getPath());
	}
}
