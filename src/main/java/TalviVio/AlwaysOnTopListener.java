/*
 * Reacts to the always-on-top checkbox: copies its state into the adjuster, stores it in ImageJ
 * preferences so later sessions start with it, then applies it to the window.
 */
package TalviVio;

import ij.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

class AlwaysOnTopListener implements ActionListener
{
	final CompositeAdjuster adjuster;

	AlwaysOnTopListener(CompositeAdjuster adjuster)
	{
		this.adjuster = adjuster;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		adjuster.alwaysOnTop = ((JCheckBox)e.getSource()).isSelected();
		Prefs.set("Composite_Adjuster.AlwaysOnTop", adjuster.alwaysOnTop);
		adjuster.setAlwaysOnTop(adjuster.alwaysOnTop);
	}
}
