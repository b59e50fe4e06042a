/*
 * Shows one OpticButton per Optic child of an OpticSet, laid out in a grid. updatePanel rebuilds
 * the buttons from the device's children. propertyChange calls updatePanel on a child event, moves
 * the selected state between buttons on opticSelected, and resizes the grid for the number of
 * children. A button is found by using its optic's index as a component position, so the component
 * order must match the optics' indexes.
 */
package dortatia.ui.device;

import dortatia.Bean;
import dortatia.device.Device;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.OpticSet;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

@SuppressWarnings ("serial") public class OpticSetPanel 
  extends DevicePanel implements PropertyChangeListener 
{
  private static final long serialVersionUID = -4313376965723736880L;
  private static final String CLASS_NAME = "dortatia.ui.device.OpticSetPanel";
  private static final Logger LOGGER = Logger.getLogger (CLASS_NAME);

  public void propertyChange (PropertyChangeEvent evt) 
  {
    assert evt != null;
    // The base class handles the event first. This class then acts only on events whose source is
    // an OpticSet.
    super.propertyChange (evt);
    LOGGER.info (String.format ("%s old=%s new=%s\n", 
                                evt.getPropertyName (), evt.getOldValue (), evt.getNewValue ()));

    if (evt.getSource () instanceof OpticSet == false) {
      return;
    }
    assert evt.getSource () == getDevice ();
    OpticSet opticSet = (OpticSet) getDevice ();
    
    if (evt.getPropertyName ().equals ("child")) {
      updatePanel ();
    } else if (evt.getPropertyName ().equals ("opticSelected")) {
      Component component;

      if (evt.getOldValue () != null) {
        assert evt.getOldValue () instanceof Optic;
  
        // An index outside the current component range is skipped, for example an event that
        // arrives after a rebuild removed buttons.
        int index = ((Optic) evt.getOldValue ()).getIndex ();
        if (index >= 0 && index < getComponentCount ()) {
          component = getComponent (index);
          assert component instanceof OpticButton;
          ((OpticButton) component).setSelected (false);        
        } 
      }
      if (evt.getNewValue () != null) {
        assert evt.getNewValue () instanceof Optic;
  
        int index = ((Optic) evt.getNewValue ()).getIndex ();
        if (index >= 0 && index < getComponentCount ()) {
          component = getComponent (index);
          assert component instanceof OpticButton;
          ((OpticButton) component).setSelected (true);
        }
      }
    }

    int cols = 6;
    // Six columns per row, plus one extra row: 5 children give 1 row and 6 give 2. With the column
    // count at 0, GridLayout derives the columns from the number of components, so 6 buttons in 2
    // rows sit 3 to a row.
    int rows = opticSet.getChildren ().length / cols + 1;
    LayoutManager layout = getLayout ();
    if (layout == null || 
        layout instanceof GridLayout == false ||
        ((GridLayout) layout).getRows () != rows) {
      // The layout is replaced only when the row count changes, so repeated events do not keep
      // installing new layouts.
      setLayout (new GridLayout (rows, 0, 0, 0));
    }
  }

  public OpticSetPanel () 
  {
    LOGGER.entering (CLASS_NAME, "OpticSetPanel");

    setLayout (new GridLayout (1, 0, 0, 0));
  }

  @Override
  public void updatePanel () 
  {
    LOGGER.entering (CLASS_NAME, "updatePanel");

    super.updatePanel ();

    // n is read once, before any removal. Each pass looks only at the first component and removes
    // it if it is a button.
    for (int i=0, n=getComponentCount (); i<n; i++) {
      // Removing shifts the remaining components down, so always take the first
      Component opticPanelO = getComponent (0);
      if (opticPanelO instanceof OpticButton) {
        OpticButton opticPanel = (OpticButton) opticPanelO;
        // Detaching the optic first removes the button's listener from it, so the discarded button
        // stops receiving events.
        opticPanel.setOptic (null);
        remove (opticPanel);
      }
    }

    for (Bean bean : getDevice ().getChildren ()) {
      if (bean instanceof Optic) {
        Optic optic = (Optic) bean;
        OpticButton toggle = new OpticButton ();
        try {
          // If the selection cannot be read, the new button starts unselected.
          toggle.setSelected (optic.isSelected ());
        }
        catch (DeviceException e) {
        }
        toggle.setOptic ((Optic) bean);
        add (toggle);
      }
    }
    // revalidate lays out the new buttons, and repaint clears the old ones from the screen.
    revalidate ();
    repaint ();
  }
  
  public void setDevice (Device device) 
  {
    LOGGER.entering (CLASS_NAME, "setDevice", device);
     
    // Only OpticSets are expected here. The check applies only when assertions are enabled.
    assert device instanceof OpticSet;
    super.setDevice (device);
  }
}
