package dortatia.ui.device;

import dortatia.device.Device;
import dortatia.ui.PropertyEditorSheet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Base of the panels that show one device. The panel listens to its device; its popup menu
 * offers the device's property sheet, and subclasses add their own commands to it.
 */
@SuppressWarnings ("serial")
public abstract class DevicePanel extends JPanel implements PropertyChangeListener, ActionListener
{
  private static final String CLASS_NAME = "dortatia.ui.device.DevicePanel";
  private static final Logger LOGGER = Logger.getLogger (CLASS_NAME);

  private Device device = null;
  private final JPopupMenu popupMenu = new JPopupMenu ();

  public DevicePanel ()
  {
    JMenuItem mntmProperties = new JMenuItem ("Properties");
    mntmProperties.setActionCommand ("Properties");
    mntmProperties.addActionListener (this);
    popupMenu.add (mntmProperties);
    addPopup (this, popupMenu);
  }

  public Device getDevice ()
  {
    return device;
  }

  /** Stops listening to the old device, listens to the new one and updates the panel */
  public void setDevice (Device device)
  {
    LOGGER.entering (CLASS_NAME, "setDevice", device);
    if (this.device != null) {
      this.device.removePropertyChangeListener (this);
    }
    this.device = device;
    if (device != null) {
      device.addPropertyChangeListener (this);
    }
    updatePanel ();
  }

  /** Shows the device's name; subclasses rebuild their own components */
  public void updatePanel ()
  {
    setBorder (device == null ? null : BorderFactory.createTitledBorder (device.getName ()));
  }

  public void propertyChange (PropertyChangeEvent evt)
  {
    LOGGER.entering (CLASS_NAME, "propertyChange", evt.getPropertyName ());
  }

  public void actionPerformed (ActionEvent e)
  {
    if ("Properties".equals (e.getActionCommand ()) && device != null) {
      new PropertyEditorSheet (device);
    }
  }

  public JPopupMenu getPopupMenu ()
  {
    return popupMenu;
  }

  /** Shows the popup on the component's popup trigger */
  public static void addPopup (Component component, final JPopupMenu popup)
  {
    component.addMouseListener (new MouseAdapter () {
      public void mousePressed (MouseEvent e) {
        showMenu (e);
      }

      public void mouseReleased (MouseEvent e) {
        showMenu (e);
      }

      private void showMenu (MouseEvent e) {
        if (e.isPopupTrigger ()) {
          popup.show (e.getComponent (), e.getX (), e.getY ());
        }
      }
    });
  }
}
