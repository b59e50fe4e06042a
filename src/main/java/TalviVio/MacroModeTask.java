/*
 * Task that switches a composite image to one display mode, COMPOSITE, COLOR or GRAYSCALE as sent
 * by the mode buttons, redrawing only when the mode actually changes. It then queues a refresh of
 * the adjuster's controls.
 */
package TalviVio;

import ij.CompositeImage;

import dortatia.Task;

import java.util.logging.Logger;

class MacroModeTask extends Task
{
	final private String className = MacroModeTask.class.getName();
	final private Logger logger = Logger.getLogger(className);
	CompositeImage compositeImage;

	int mode;
	final CompositeAdjuster adjuster;

	MacroModeTask(CompositeAdjuster adjuster, CompositeImage compositeImage,
			int mode)
	{
		super();
		this.adjuster = adjuster;
		this.compositeImage = compositeImage;
		this.mode = mode;
	}

	public void run()
	{
		logger.entering(className, "run", 
				String.format("mode=%d compositeImage=%s", mode, compositeImage==null?"null":compositeImage));
		if (compositeImage != null && compositeImage.getMode() != mode)
		{
			compositeImage.setMode(mode);
			compositeImage.updateAndDraw();
		}
		// The controls are refreshed even when there is no image or the mode was already set.
		adjuster.updateControlsLater();
	}

	@Override
	public boolean isSameAs(Task task)
	{
		if (task == null || !(task instanceof MacroModeTask))
			return false;
		// Any two MacroModeTasks count as the same, whatever their image or mode.
		return true;
	}

}
