/*
 * Stand-in for Apple's QuickTime for Java, which no registry serves and which cannot run here: only
 * the members that dortatia.device.QuickTime.QuickTimeCamera calls.
 */
package quicktime;

/** The process-wide QuickTime session */
public class QTSession {

	private static boolean initialized = false;

	public static synchronized void open() throws QTException {
		initialized = true;
	}

	public static synchronized void close() {
		initialized = false;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}
}
