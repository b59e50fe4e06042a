package dortatia.ui;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Demo whose panel keeps a width-to-height ratio of 1 to ratio and is resized whenever an ancestor
 * is resized.
 */
public class ProportionatePanel {

  public static void main(String[] args) {
	  SwingUtilities.invokeLater(new ProportionatePanel$1());
  }

  JPanel panel;
  double ratio = 0.333;

  public void build() {
    panel = new JPanel();
    panel.setBackground(Color.YELLOW);
    panel.setBorder(BorderFactory.createLineBorder(Color.RED));
    panel.addHierarchyBoundsListener(new ProportionatePanel$2(this));

    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    frame.setSize(400, 400);
    // GridBagLayout with default constraints centres the single panel at the preferred size set by
    // the resize listener.
    frame.setLayout(new GridBagLayout()); // Center the panel

    frame.add(panel);

    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }
}
