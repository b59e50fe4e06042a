/*
 * A square toggle button that draws one Optic and lets a click select or deselect it. setOptic
 * moves this button's listener registration from the old optic to the new one. propertyChange then
 * refreshes the tooltip and the text whenever that optic reports a change. All drawing is done by
 * paintOptic from the optic's colour, selection, exclusivity, enabled state and name, shifted by
 * two pixels while the button is pressed. Mouse press and release swap a lowered and a raised
 * bevel, and a popup menu opens a property sheet for the optic.
 */
package dortatia.ui.device;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.ui.PropertyEditorSheet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

@SuppressWarnings ("serial")
class OpticButton extends JButton implements MouseListener, PropertyChangeListener
{
  private static final long serialVersionUID = 1L;
  private static final String CLASS_NAME = "dortatia.ui.device.OpticButton";
  static final Logger LOGGER = Logger.getLogger (CLASS_NAME);
  
  Optic optic;

  // Shared static borders, swapped by mousePressed and mouseReleased.
  private static final BevelBorder raisedBorder = new BevelBorder (BevelBorder.RAISED);
  private static final BevelBorder loweredBorder = new BevelBorder (BevelBorder.LOWERED);

  public OpticButton () 
  { 
    LOGGER.entering (CLASS_NAME, "OpticButton");
    
    // Clicking does not take focus, in line with isFocusTraversable returning false.
    this.setRequestFocusEnabled (false);
    
    JPopupMenu popup = new JPopupMenu ();
    DevicePanel.addPopup (this, popup);
    this.setBorder (raisedBorder);
    addMouseListener (this);

    JMenuItem mntmProperties = new JMenuItem ("Properties");
    mntmProperties.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        if (optic != null) {
          PropertyEditorSheet sheet = new PropertyEditorSheet (optic);
          sheet.setVisible (true); 
        }
      }
    });
    // The Properties item is the popup's only entry, and it does nothing until an optic is set.
    popup.add (mntmProperties);

    this.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        LOGGER.info (String.format ("%s\n", e)); 
        assert e.getSource () instanceof OpticButton;
        if (optic != null) {
          try {
            // An exclusive optic that is already selected ignores clicks, so its own button cannot
            // deselect it. Every other click flips the selection asynchronously.
            if (optic.isExclusive () == false || optic.isSelected () == false) {
              optic.select (!optic.isSelected(), CompletionMode.ASYNC); 
            }
          }
          catch (DeviceException err) {
            // Only DEVICE_BUSY shows a dialog. Every error code, including that one, is logged.
            if (err.getErrorCode () == DeviceErrorCode.DEVICE_BUSY) {
              JOptionPane.showMessageDialog (null, 
                                             "Opertation cannot be completed as device is busy.",
                                             "Device Error",
                                             JOptionPane.ERROR_MESSAGE);
            }
            LOGGER.info (String.format ("%s\n", err));             
          }
        }
      }
    });
  }

  public void setOptic (Optic optic) 
  { 
    LOGGER.entering (CLASS_NAME, "setOptic", optic);
    
    // Unregister from the old optic first, so events from an optic that has been replaced no
    // longer update this button.
    if (this.optic != null) {
      this.optic.removePropertyChangeListener (this);
    }
    this.optic = optic;
    // Passing null leaves the last text and tooltip in place, because the update runs only for a
    // non-null optic.
    if (this.optic != null) {
      this.optic.addPropertyChangeListener (this);
      updateOpticInfo ();
    }
  }

  void updateOpticInfo () 
  {
    LOGGER.entering (CLASS_NAME, "updateOpticInfo");

    if (optic == null) {
      return;
    }
    try {
      // Text and tooltip both start as the name. The next property event replaces the tooltip with
      // the full details.
      setText (optic.getName ());          
      Color ocolor = optic.getColor ();
      Color c = new Color (ocolor.getRed(), ocolor.getGreen(), ocolor.getBlue(), 200);
      setToolTipText (optic.getName ().toString ());
      setEnabled (optic.isEnabled ());
    } catch (DeviceException e) {
      e.printStackTrace ();
    }
  }

  // PropertyChangeListener interface
  public void propertyChange (PropertyChangeEvent evt) 
  {
    LOGGER.entering (CLASS_NAME, "propertyChange", 
                     String.format ("name=%s old=%s, new=%s", 
                                    evt.getPropertyName (), 
                                    evt.getOldValue (), 
                                    evt.getNewValue ()));
    
    assert evt != null;
    assert evt.getSource () == optic;
    // Assertions are usually disabled, so this check is what guards the cast below.
    if (evt.getSource () instanceof Optic == false) {
      return;
    }
    Optic eventOptic = (Optic) evt.getSource ();

    try {
      String toolTip = String.format ("Name=%s Magnification=%g Type=%s Correction=%s", 
                                      eventOptic.getName (),
                                      eventOptic.getMagnification (),
                                      eventOptic.getOpticType ().toString (),
                                      eventOptic.getCorrection ().toString ());
      this.setToolTipText (toolTip);
    } catch (DeviceException e) {
      // Tooltip is left unchanged
    }    
    // Every event rebuilds the tooltip, but only a name change replaces the label text.
    if (evt.getPropertyName ().equals ("name") && 
        evt.getNewValue () instanceof String) {
      this.setText ((String) evt.getNewValue ());
    }
  }
  

  protected void paintComponent (Graphics g) 
  {
    LOGGER.entering (CLASS_NAME, "paintComponent");

    Graphics2D g2d = (Graphics2D) g;
    // While the button is pressed, the drawing shifts 2 pixels right and down. The shift is undone
    // afterwards, so later painting through g is not offset.
    boolean pressed = getModel().isPressed();
    if (pressed) {
      g2d.translate (2, 2); // Shadow
    }
    
    paintOptic (g2d);
    if (pressed) {
      g2d.translate (-2, -2); // Shadow
    }    
  }

  // Fixed preferred size of 48 and minimum size of 40. The maximum is unbounded so stretching
  // layouts can enlarge the button.
  @Override
  public Dimension getPreferredSize () {
    LOGGER.entering (CLASS_NAME, "getPreferredSize");

    final Dimension size = new Dimension (48, 48);
    return size;
  }

  @Override
  public Dimension getMinimumSize () {
    LOGGER.entering (CLASS_NAME, "getMinimumSize");

    final Dimension size = new Dimension (40, 40);
    return size;
  }

  @Override
  public Dimension getMaximumSize () {
    LOGGER.entering (CLASS_NAME, "getMaximumSize");

    final Dimension size = new Dimension (Integer.MAX_VALUE, Integer.MAX_VALUE);
    return size;
  }

  public boolean isFocusTraversable () {
    LOGGER.entering (CLASS_NAME, "isFocusTraversable");

    return false;
  }

  //===========================================================================
  // Paint Button
  //===========================================================================

  @SuppressWarnings ("deprecation")
  public void paintOptic (Graphics2D g2d)
  {
    // Draws inside the insets plus a 6-pixel margin. It clears that box, fills it when the optic
    // is selected (rounded for exclusive optics, square otherwise) and centres the name. A
    // DeviceException from any getter stops painting at that point.
    LOGGER.entering (CLASS_NAME, "paintOptic");

    assert optic != null;
    
    final int borderSize = 2;
    final BasicStroke stroke = new BasicStroke (2);
    
    try {
      Color penColor = optic.getColor ();
    
      
    boolean selected = optic.isSelected ();
    boolean exclusive = optic.isExclusive ();
    boolean enabled = optic.isEnabled() ;
    String name = optic.getName ();
    
    final int height = getHeight ();
    final int width = getWidth ();
    final int minDimension = Math.min (height, width);
    final int offset = 6;
    
    // A disabled optic is drawn in grey, for both the fill and the text.
    if (!enabled) {      
      penColor = Color.GRAY;
    }
    g2d.setStroke (stroke);
    // The corner arc is a quarter of the shorter side: a 48x48 button gives 12.
    final int arcWidth = minDimension / 4;
    final int archeight = arcWidth;

    // Offset to draw inside border
    final Insets b = getInsets();
    // Example: a 48x48 button with 2-pixel insets on every side gives a box at (8,8) that is 32 by
    // 32.
    final Rectangle r = new Rectangle (offset, offset,
                                       getWidth() - offset*2, getHeight() - offset*2);
    r.x += b.left;
    r.y += b.top;
    r.width -= (b.left + b.right);
    r.height -= (b.top + b.bottom);

    // Clear box
    g2d.setColor (getBackground ());
    g2d.fill (r);
    
    g2d.setColor (penColor);
    if (exclusive) {
      if (selected) {
        g2d.fillRoundRect (r.x, r.y, r.width, r.height, arcWidth, archeight);
      } 
    } else {
      if (selected) {
        g2d.fillRect (r.x, r.y, r.width, r.height);
      } 
    }
    if (selected) {
      // Selected text contrasts with the fill: white on a black fill, black on any other colour.
      // Unselected text uses the pen colour on the cleared box.
      final Color txtColor = penColor.equals (Color.BLACK) ? Color.WHITE : Color.BLACK;
      g2d.setColor (txtColor);
    } else {
      g2d.setColor (penColor);
    }
    final Font font = new Font ("Helvetica", Font.BOLD, 12);
    g2d.setFont (font);
    final FontMetrics fm = g2d.getFontMetrics ();
    final int txtWidth = fm.stringWidth (name);
    final int txtHeight = fm.getAscent ()+fm.getDescent ();
    // The name is centred on the whole button, not on the box. With height 48, ascent 12 and
    // descent 3, the baseline is 24 + 7 - 3 = 28.
    g2d.drawString (name, width/2-txtWidth/2, height/2+txtHeight/2-fm.getDescent ());
    }
    catch (DeviceException e) {
      // Nothing is painted if the optic cannot be read
    }
  }

  public void mouseClicked (MouseEvent e) { 
  }

  public void mousePressed (MouseEvent e) { 
    // The border follows the mouse buttons, separately from the model's pressed state that
    // paintComponent reads.
    setBorder (loweredBorder);
  }

  public void mouseReleased (MouseEvent e) { 
    setBorder(raisedBorder);
  }

  public void mouseEntered (MouseEvent e) { 
  }

  public void mouseExited (MouseEvent e) { 
  }

}
