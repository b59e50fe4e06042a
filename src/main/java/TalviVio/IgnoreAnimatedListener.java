/*
 * Stores the ignore-animated-windows checkbox state in the adjuster and in ImageJ preferences;
 * unlike the other option listeners, it does not ask for a refresh of the controls.
 */
package TalviVio;

import ij.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class IgnoreAnimatedListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	IgnoreAnimatedListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		adjuster.ignoreAnimatedWindows = ((JCheckBox)e.getSource()).isSelected();
		Prefs.set("Composite_Adjuster.IgnoreAnimatedWindows", adjuster.ignoreAnimatedWindows);
	}
}
