/*
 * Shows an exposure meter's latest exposure and histogram, and lets the user turn the meter on and
 * off. The checkbox writes the meter's enabled state in actionPerformed, and updatePanel reads it
 * back when the device changes. Each exposure change the meter reports arrives in propertyChange,
 * which updates the label and histogram on the event thread.
 */
package dortatia.ui.device;

import dortatia.device.ExposureMeter;
import dortatia.ui.HistogramPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows an exposure meter's exposure and the histogram it measured; the meter measures the
 * instrument camera's frames while it is enabled.
 */
@SuppressWarnings ("serial")
public class ExposureMeterPanel extends DevicePanel
{
  final JCheckBox enabledBox = new JCheckBox ("Enabled");
  final JLabel exposureLabel = new JLabel ("exposure=");
  final HistogramPanel histogramPanel = new HistogramPanel ();

  public ExposureMeterPanel ()
  {
    setLayout (new BorderLayout ());
    enabledBox.setActionCommand ("Enabled");
    enabledBox.addActionListener (this);
    add (enabledBox, BorderLayout.WEST);
    add (exposureLabel, BorderLayout.EAST);
    histogramPanel.setPreferredSize (new Dimension (256, 80));
    add (histogramPanel, BorderLayout.SOUTH);
  }

  public ExposureMeter getMeter ()
  {
    return (ExposureMeter) getDevice ();
  }

  @Override
  public void updatePanel ()
  {
    super.updatePanel ();
    // With no device set, the box is simply cleared.
    enabledBox.setSelected (getMeter () != null && getMeter ().isEnabled ());
  }

  @Override
  public void actionPerformed (ActionEvent e)
  {
    super.actionPerformed (e);
    if ("Enabled".equals (e.getActionCommand ())) {
      // The box's new state is sent to the meter; the meter's own state is read back only in
      // updatePanel.
      getMeter ().setEnabled (enabledBox.isSelected ());
    }
  }

  @Override
  public void propertyChange (PropertyChangeEvent evt)
  {
    super.propertyChange (evt);
    // Only exposure changes from this panel's own meter update the display.
    if (evt.getSource () != getDevice () || !ExposureMeter.exposureProperty.equals (evt.getPropertyName ())) {
      return;
    }
    // The exposure is read now, on the notifying thread, while the histogram is read later on the
    // event thread, so the two can come from different measurements.
    final double exposure = getMeter ().getExposure ();
    // the meter measures on its own thread
    SwingUtilities.invokeLater (new Runnable () {
      public void run () {
        exposureLabel.setText (String.format ("exposure=%.3f", exposure));
        // A meter with no histogram yet leaves the last one drawn in place.
        if (getMeter ().getHistogram () != null) {
          histogramPanel.setHistogram (getMeter ().getHistogram (), 0);
        }
      }
    });
  }
}
