package capture;

import ij.IJ;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * SmartCapture's controller: lets the user choose files and opens them in ImageJ.
 */
public class CaptureController {

	private static final String className = CaptureController.class.getName();
	private static final Logger logger = Logger.getLogger(className);

	/** The files chosen by OpenFilesTask, null until the user approves a choice */
	File[] selectedFiles;

	/** The chosen folder's path, ending in the separator */
	String directoryPath;

	public CaptureController() {
	}

	/** Shows the file chooser on the event thread, then opens each chosen file. */
	public void start() {
		logger.entering(className, "start");
		OpenFilesTask task = new OpenFilesTask(this);
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(task);
			} catch (InterruptedException e) {
				return;
			} catch (InvocationTargetException e) {
				logger.log(Level.SEVERE, "file chooser failed", e.getCause());
				return;
			}
		}
		if (selectedFiles == null)
			return;
		for (File file : selectedFiles) {
			logger.info("opening " + directoryPath + file.getName());
			IJ.open(directoryPath + file.getName());
		}
	}
}
