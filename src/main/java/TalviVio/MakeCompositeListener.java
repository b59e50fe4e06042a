/*
 * Converts the current image into a new CompositeImage in composite mode, shows it, then hides the
 * original; does nothing when no image is open or the image is already composite.
 */
package TalviVio;

import ij.CompositeImage;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MakeCompositeListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	MakeCompositeListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ImagePlus current = WindowManager.getCurrentImage();
		if (current == null || current.isComposite())
			return;
		CompositeImage composite = new CompositeImage(current,CompositeImage.COMPOSITE);
		composite.show();
		current.hide();
	}
}
