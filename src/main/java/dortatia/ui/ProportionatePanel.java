/*
 * Demo window that keeps a bordered panel at a fixed height-to-width ratio inside its frame.
 * BuildTask runs build on the event thread, and build adds the panel to a GridBagLayout frame,
 * which centres it. On each ancestor resize, ResizeListener recomputes the panel's preferred size
 * from the parent's inner size and ratio.
 */
package dortatia.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProportionatePanel {

  public static void main(String[] args) {
	  SwingUtilities.invokeLater(new BuildTask());
  }

  JPanel panel;
  /**
   * Panel height divided by panel width; 0.333 makes the panel about three times as wide as it is
   * tall.
   */
  double ratio = 0.333;

  public void build() {
    panel = new JPanel();
    panel.setBackground(Color.YELLOW);
    panel.setBorder(BorderFactory.createLineBorder(Color.RED));
    panel.addHierarchyBoundsListener(new ResizeListener(this));

    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    frame.setSize(400, 400);
    frame.setLayout(new GridBagLayout()); // Center the panel

    frame.add(panel);

    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  static class BuildTask implements Runnable {
  	@Override
  	public void run() {
  		new ProportionatePanel().build();
  	}
  }

  static class ResizeListener extends HierarchyBoundsAdapter {
  	final ProportionatePanel owner;

  	ResizeListener(ProportionatePanel owner) {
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

  		owner.panel.setPreferredSize(new Dimension(panelWidth, panelHeight));
       }
     }
}
