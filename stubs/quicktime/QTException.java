/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime;

/** A QuickTime failure */
public class QTException extends Exception {
	private static final long serialVersionUID = 1L;

	public QTException(String message) {
		super(message);
	}
}
