package dortatia.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;

class ProportionatePanel$2 extends HierarchyBoundsAdapter {
	final ProportionatePanel owner;

	ProportionatePanel$2(ProportionatePanel owner) {
		this.owner = owner;
	}
  
	@Override
	public void ancestorResized(HierarchyEvent e) {
		// Get the size of the parent, less its insets
		JComponent parent = (JComponent) owner.panel.getParent();
		Insets insets = parent.getInsets();
		int pw = parent.getWidth() - insets.left - insets.right;
		int ph = parent.getHeight() - insets.top - insets.bottom;

		// Calculate the size of our panel
		int panelWidth = (int) Math.min(pw, ph / owner.ratio);
		int panelHeight = (int) Math.min(panelWidth * owner.ratio, ph);

		// Only the preferred size changes; the GridBagLayout applies it on the next layout pass.
		owner.panel.setPreferredSize(new Dimension(panelWidth, panelHeight));
     }
   }
