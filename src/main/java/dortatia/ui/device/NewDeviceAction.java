/*
 * A menu action that creates a device by name, attaches it to the frame's instrument and shows a
 * panel for it. actionPerformed takes the name from the action command and builds the device
 * through DeviceFactory. It then makes the instrument the device's parent and listener, restarts
 * the monitors, and picks a panel class by the device's runtime type. Finally it adds the panel to
 * the content pane, opens the device and repacks the frame. A DeviceException at any step is shown
 * in a dialog and logged.
 */
package dortatia.ui.device;

import dortatia.device.Camera;
import dortatia.device.Device;
import dortatia.device.DeviceException;
import dortatia.device.DeviceFactory;
import dortatia.device.ExposureMeter;
import dortatia.device.OpticSet;
import dortatia.device.XYZStage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

@SuppressWarnings ("serial")
class NewDeviceAction extends AbstractAction 
{ 
  final InstrumentFrame frame;

  public NewDeviceAction (InstrumentFrame frame, String name) {
    // The name becomes the menu text, and so the action command that actionPerformed reads.
    super (name);
    this.frame = frame;
    putValue (SHORT_DESCRIPTION, "Create new " + name + " device");
  }

  public void actionPerformed (ActionEvent e)
  {    
    String deviceName = null;
    Device device = null;
    DevicePanel devicePanel = null;
    try {
      InstrumentFrame.LOGGER.info ("e.getActionCommand() ->  "+e.getActionCommand());
      // Relies on the menu item's command being the name passed to the constructor.
      deviceName = e.getActionCommand();
      device = DeviceFactory.createDevice (deviceName);     
      frame.instrument.addChild (device);
      // The instrument becomes both the device's parent and a listener to it, so the device's
      // property changes reach the instrument.
      device.addPropertyChangeListener (frame.instrument);
      frame.instrument.startMonitors ();
      InstrumentFrame.LOGGER.info ("device = "+device);
      
      // The first matching type wins, so this order only matters for a device that is more than
      // one of these types.
      if (device instanceof Camera) {
        devicePanel = new CameraPanel ();
      } else if (device instanceof XYZStage) {
        devicePanel = new StagePanel ();
      } else if (device instanceof OpticSet) {
        devicePanel = new OpticSetPanel ();
      }
      else if (device instanceof ExposureMeter) {
        devicePanel = new ExposureMeterPanel ();
      }
      InstrumentFrame.LOGGER.info ("devicePanel = "+devicePanel);
      devicePanel.setDevice (device);
      frame.getContentPane ().add (devicePanel, BorderLayout.NORTH);
      // The device is opened only after its panel is in the frame. pack then resizes the window to
      // fit the new panel.
      device.open ();
      frame.pack ();
    } 
    catch (DeviceException err) {
      Component component = null;
      if (e.getSource () instanceof Component) {
        component = (Component) e.getSource ();
      }
      JOptionPane.showMessageDialog (component, "Failed to create " + deviceName, 
                                     "Error", JOptionPane.ERROR_MESSAGE);            
      InstrumentFrame.LOGGER.log (Level.SEVERE, 
                                  "Failed to create " + deviceName + " err=" + err.getMessage (), err);
    }
  }
}
