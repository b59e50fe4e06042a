/*
 * Toggles the percentage option from its checkbox, saves the choice as an ImageJ preference, and
 * asks the adjuster to refresh its controls later so they reflect the new setting.
 */
package TalviVio;

import ij.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class PercentageListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	PercentageListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		adjuster.percentage = ((JCheckBox)e.getSource()).isSelected();
		Prefs.set("Composite_Adjuster.Percentage", adjuster.percentage);
		adjuster.updateControlsLater();
	}
}
