/*
 * Shows a camera's newest frame and drives the camera from three toolbar buttons. Button clicks
 * reach actionPerformed, which asks the camera for one frame, for a stream with count -1, or for
 * an abort. The camera's frameCount property changes reach propertyChange, which takes the frame
 * at that index, converts it with toDisplay and puts it on the label on the event thread. The
 * camera is whatever device DevicePanel holds, so setDevice must come before any button is used.
 */
package dortatia.ui.device;

import dortatia.FrameBuffer;
import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Shows a camera's newest frame, scaled to 8 bits, and lets the user take one frame or run and
 * stop a live stream.
 */
@SuppressWarnings ("serial")
public class CameraPanel extends DevicePanel
{
  private static final String CLASS_NAME = "dortatia.ui.device.CameraPanel";
  private static final Logger LOGGER = Logger.getLogger (CLASS_NAME);

  final JLabel preview = new JLabel ();

  public CameraPanel ()
  {
    setLayout (new BorderLayout ());
    JToolBar toolBar = new JToolBar ();
    toolBar.setFloatable (false);
    // JButton's default action command is its text, so these three strings are also the commands
    // matched in actionPerformed.
    for (String command : new String[] {"Snap", "Live", "Stop"}) {
      JButton button = new JButton (command);
      button.addActionListener (this);
      toolBar.add (button);
    }
    add (toolBar, BorderLayout.NORTH);
    JScrollPane scrollPane = new JScrollPane (preview);
    scrollPane.setPreferredSize (new Dimension (320, 240));
    add (scrollPane, BorderLayout.CENTER);
  }

  public Camera getCamera ()
  {
    return (Camera) getDevice ();
  }

  @Override
  public void actionPerformed (ActionEvent e)
  {
    // The base class handles the popup menu's "Properties" command; the button commands fall
    // through it untouched.
    super.actionPerformed (e);
    String command = e.getActionCommand ();
    try {
      if (command.equals ("Snap")) {
        getCamera ().acquireFrames (CompletionMode.ASYNC, 1);
      } else if (command.equals ("Live")) {
        getCamera ().acquireFrames (CompletionMode.ASYNC, -1);
      } else if (command.equals ("Stop")) {
        getCamera ().abort ();
      }
    } catch (DeviceException err) {
      // A failed command is only logged; the panel shows nothing to the user.
      LOGGER.log (Level.SEVERE, command + " failed", err);
    }
  }

  @Override
  public void propertyChange (PropertyChangeEvent evt)
  {
    super.propertyChange (evt);
    // The panel hears every property of its device; only frameCount brings a new frame.
    if (evt.getSource () != getDevice () || !Camera.frameCountProperty.equals (evt.getPropertyName ())) {
      return;
    }
    FrameBuffer frames = getCamera ().getFrames ();
    if (frames == null || frames.isEmpty ()) {
      return;
    }
    // The event's new value is used as the index into the frame buffer. The conversion runs on the
    // notifying thread; only the icon change goes to the event thread.
    final BufferedImage shown = toDisplay (frames.get (((Integer) evt.getNewValue ()).intValue ()),
                                           getCamera ().getBitDepth ());
    // frames arrive on the camera's thread
    SwingUtilities.invokeLater (new Runnable () {
      public void run () {
        preview.setIcon (new ImageIcon (shown));
      }
    });
  }

  /** An 8-bit copy of a grey frame of the given bit depth; a colour frame is shown as it is */
  static BufferedImage toDisplay (BufferedImage frame, int bitDepth)
  {
    // Only 16-bit and 8-bit grey frames are rescaled; any other type is returned as it is, and no
    // copy is made.
    if (frame.getType () != BufferedImage.TYPE_USHORT_GRAY && frame.getType () != BufferedImage.TYPE_BYTE_GRAY) {
      return frame;
    }
    // Keeps the top 8 bits of the camera's depth: a 12-bit camera gives shift 4, so 4095 becomes
    // 255; depths of 8 or less give shift 0.
    int shift = Math.max (0, bitDepth - 8);
    BufferedImage shown = new BufferedImage (frame.getWidth (), frame.getHeight (), BufferedImage.TYPE_BYTE_GRAY);
    Raster in = frame.getRaster ();
    int[] row = new int[frame.getWidth ()];
    for (int y = 0; y < frame.getHeight (); y++) {
      in.getSamples (0, y, row.length, 1, 0, row);
      for (int x = 0; x < row.length; x++) {
        // Caps samples that exceed the stated depth: a 12-bit camera's sample 5000 shifts to 312
        // and is shown as 255.
        row[x] = Math.min (255, row[x] >> shift);
      }
      shown.getRaster ().setSamples (0, y, row.length, 1, 0, row);
    }
    return shown;
  }
}
