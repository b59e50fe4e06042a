/*
 * Builds a Swing window around one Instrument and saves or restores it with java.beans XML. The
 * constructor creates an empty instrument, a File menu whose Open, Save and Close items call
 * loadFrame, saveConfiguration and Instrument.close, and a Device menu with one NewDeviceAction
 * per name from DeviceFactory. saveConfiguration writes the frame and then the instrument as two
 * top-level objects in one file. loadFrame reads only the first object and returns it as a new
 * frame. loadInstrument reads both objects, in that order, into this frame. Open and
 * loadInstrument read customClassLoader when they run, so setCustomClassLoader must be called
 * before them to take effect.
 */
package dortatia.ui.device;

import dortatia.PersistenceDelegatesRegister;
import dortatia.device.DeviceException;
import dortatia.device.DeviceFactory;
import dortatia.device.Instrument;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class InstrumentFrame extends javax.swing.JFrame 
{
  private static final long serialVersionUID = 1213046803775929417L;
  private static final String CLASS_NAME = "dortatia.ui.device.InstrumentFrame";
  /**
   * Package-visible so that NewDeviceAction logs through this same logger.
   */
  static final Logger LOGGER = Logger.getLogger (CLASS_NAME);
  
  /**
   * Public, with a getter and setter, so XMLEncoder writes the instrument as part of the frame.
   * NewDeviceAction also reaches this field directly to add devices.
   */
  public Instrument instrument = null;
  public JPanel contentPanel = null;

  /**
   * Launch the application.
   */
  public static void main (String[] args) 
  {
    // main prints the logging configuration property, and sets it to logging.properties in the
    // working directory if it is unset.
    String key = "java.util.logging.config.file";
    System.out.printf ("property %s = %s\n", key, System.getProperty (key));
    System.out.printf ("LOGGER.getName()=%s\n", LOGGER.getName ());
    System.out.printf ("LOGGER.getLevel()=%s\n", LOGGER.getLevel ());
    // Logged at SEVERE so the line passes almost any level setting. The FINE line below shows
    // whether the configured level lets fine messages through.
    LOGGER.severe (String.format ("property %s = %s\n", key, System.getProperty (key)));
    if (System.getProperty (key) == null) {
      System.setProperty (key, "logging.properties");
    }
    LOGGER.severe (String.format ("property %s = %s\n", key, System.getProperty (key)));
    LOGGER.fine ("fine");

    // The frame is built and shown on the event dispatch thread. Any exception from construction
    // is only printed.
    EventQueue.invokeLater (new Runnable () {
      public void run () {
        try {
          InstrumentFrame frame = new InstrumentFrame ();
          frame.pack ();
          frame.setVisible (true);
        } catch (Exception e) {
          e.printStackTrace ();
        }
      }
    });
  }

  /**
   * Create the frame.
   */
  public InstrumentFrame () 
  {
    // Each new frame starts with an empty instrument. Open replaces the whole frame, and
    // loadInstrument replaces only this field.
    instrument = new Instrument ();
    // Closing disposes only this window, so a frame opened from a file can stay up after the one
    // that loaded it is gone.
    setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
    
    JMenuBar menuBar = new JMenuBar ();
    setJMenuBar (menuBar);
    
    JMenu mnConfiguration = new JMenu ("File");
    menuBar.add (mnConfiguration);
    
    JMenuItem mntmOpen = new JMenuItem ("Open...");
    mntmOpen.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent event) {
        try {
          // Save writes the whole frame: the frame read back replaces this one
          InstrumentFrame frame = loadFrame (customClassLoader);
          // null means the chooser was cancelled, the first object was not a frame, or reading
          // failed; loadFrame has already reported a failure.
          if (frame != null) {
            frame.setVisible (true);
            // The new frame is shown before this one is disposed.
            dispose ();
          }
        }
        catch (Throwable t) {
          Component component = null;
          String s = "Failed to open configuration";
          // The dialog is placed relative to the menu item when the source is a component.
          // Otherwise JOptionPane falls back to its default frame.
          if (event.getSource () instanceof Component) {
            component = (Component) event.getSource ();
          }
          JOptionPane.showMessageDialog (component, s, "Error", JOptionPane.ERROR_MESSAGE);          
          LOGGER.log (Level.SEVERE, s, t);               
        }
      }
    });
    mnConfiguration.add (mntmOpen);
    
    JMenuItem mntmSave = new JMenuItem ("Save...");
    mntmSave.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent event) {
        try {
          // Only FileNotFoundException is caught here. It is printed to the console, with no
          // dialog.
          saveConfiguration ();
        }
        catch (FileNotFoundException e) {
          e.printStackTrace ();
        }
      }
    });
    mnConfiguration.add (mntmSave);
    
    JMenuItem mntmClose = new JMenuItem ("Close");
    mntmClose.addActionListener (new ActionListener () {
      public void actionPerformed(ActionEvent event) {
        try {
          // Close acts only on the instrument; the frame and its device panels stay on screen.
          instrument.close ();
        } 
        catch (DeviceException e) {
          Component component = null;
          if (event.getSource () instanceof Component) {
            component = (Component) event.getSource ();
          }
          JOptionPane.showMessageDialog (component, "Failed to create device", "fred", JOptionPane.ERROR_MESSAGE);            
          e.printStackTrace ();
        }
      }
    });
    mnConfiguration.add (mntmClose);
    
    JMenu mnDevice = new JMenu ("Device");
    menuBar.add (mnDevice);
    
    JMenu mntmNewMenuItem = new JMenu ("New Device");
    mnDevice.add (mntmNewMenuItem);
    
    // One item per factory name. The item's text is that name, and NewDeviceAction reads it back
    // as the action command.
    for (String string : DeviceFactory.getDeviceNames()) {
      mntmNewMenuItem.add (new JMenuItem(new NewDeviceAction (this, string)));
    }
    
    contentPanel = new JPanel ();
    contentPanel.setBorder (new EmptyBorder (5, 5, 5, 5));
    setContentPane (contentPanel);
    // Vertical BoxLayout, so each device panel stacks below the one before it. BoxLayout does not
    // use the BorderLayout constraint that NewDeviceAction passes.
    contentPanel.setLayout (new BoxLayout (contentPanel, BoxLayout.Y_AXIS));
  }

  public Instrument getInstrument () {
    return instrument;
  }

  public void setInstrument (Instrument instrument) {
    this.instrument = instrument;
  }

  /**
   * Static, so a frame can be built without an existing one. loader is passed to XMLDecoder to
   * resolve classes; with null, XMLDecoder picks its own default.
   */
  public static InstrumentFrame loadFrame (ClassLoader loader)
  {
    JFileChooser fc = new JFileChooser ();
    // With a null parent, the chooser is centred on the screen.
    int returnVal = fc.showOpenDialog (null);
    XMLDecoder decoder = null;
    
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      try {
        InputStream inputStream = 
          new BufferedInputStream (new FileInputStream (fc.getSelectedFile ()));      
        // The two nulls are the decoder's owner and exception listener. With no listener,
        // XMLDecoder's default prints each decoding error and carries on.
        decoder = new XMLDecoder (inputStream, null, null, loader);
        
        // Only the first object, the frame, is read. The instrument that saveConfiguration wrote
        // second stays unread.
        Object object = decoder.readObject ();
        if (object instanceof InstrumentFrame == false) {
          return null;
        }
        InstrumentFrame frame = (InstrumentFrame) object;
        
        // pack sizes the window to the decoded panels before the caller shows it.
        frame.pack ();
        frame.invalidate ();
        frame.repaint ();
        
        // Monitors are started before the instrument is opened. If the decoded frame has no
        // instrument, both steps are skipped.
        if (frame.instrument != null) {
          frame.instrument.startMonitors ();
          frame.instrument.open ();
        }
        return frame;           
      } catch (Throwable t) {
        // Any failure is shown in a dialog and logged, and the method then falls through to return
        // null.
        String s = "Failed to open configuration";
        JOptionPane.showMessageDialog (null, s, "Error", JOptionPane.ERROR_MESSAGE);          
        LOGGER.log (Level.SEVERE, s, t);               
      } finally {
        // Closing the decoder also closes its input stream, so the file is released on both the
        // success path and the failure path.
        if (decoder != null) {
          decoder.close ();
        }
      }
    }
    return null;
  }
  private ClassLoader customClassLoader = null;
  
  /**
   * Reads a saved file into this frame instead of a new one. The first object supplies the content
   * pane, and the second replaces the instrument. Listeners registered on the old instrument are
   * moved to the new one, so whatever watched it keeps receiving events.
   */
  protected void loadInstrument () 
  {
    JFileChooser fc = new JFileChooser ();
    int returnVal = fc.showOpenDialog (this);
    XMLDecoder decoder = null;
    
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      try {
        InputStream inputStream = 
            new BufferedInputStream (new FileInputStream (fc.getSelectedFile ()));      
        decoder = new XMLDecoder (inputStream, null, null, customClassLoader);
        
        Object containerObject = decoder.readObject ();
        // Save writes the whole frame: its panels are the content
        if (containerObject instanceof InstrumentFrame) {
          containerObject = ((InstrumentFrame) containerObject).getContentPane ();
        }
        if (containerObject instanceof Container) {
          this.setContentPane ((Container) containerObject);
        }
        // The old listeners must be collected before the instrument field is overwritten.
        PropertyChangeListener[] propertyChangeListeners = instrument.getPropertyChangeListeners ();
        // The second object must be the Instrument, as saveConfiguration writes it. Anything else
        // fails the cast and is reported by the catch below.
        Instrument instrumentNew = (Instrument) decoder.readObject ();
        instrumentNew.startMonitors ();
        this.instrument = instrumentNew;
        for (PropertyChangeListener listener: propertyChangeListeners) {
          this.instrument.addPropertyChangeListener (listener);
        }
        
        this.pack ();
        this.invalidate ();
        this.repaint ();      
      } catch (Throwable t) {
        String s = "Failed to open configuration";
        JOptionPane.showMessageDialog (this, s, "Error", JOptionPane.ERROR_MESSAGE);          
        LOGGER.log (Level.SEVERE, s, t);               
      } finally {
        if (decoder != null) {
          decoder.close ();
        }
      }
    }
  }

  /**
   * Writes exactly two top-level objects, the frame and then its instrument. loadInstrument reads
   * them back in that order. Cancelling the chooser writes nothing.
   */
  void saveConfiguration () throws FileNotFoundException 
  {
    JFileChooser fc = new JFileChooser ();
    int returnVal = fc.showSaveDialog (this);

    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fc.getSelectedFile ();
      OutputStream outputStream = new BufferedOutputStream (new FileOutputStream (file));
      // The project's persistence delegates are registered before either object is written, so the
      // encoder can use them.
      PersistenceDelegatesRegister.registerPersistenceDelegates ();
      XMLEncoder encoder = new XMLEncoder (outputStream);
      encoder.writeObject (this);
      // The instrument in the encoder's own order too: statements reached only through the public
      // field are written last, in no fixed order, and a slide's marks could come back rotated
      encoder.writeObject (instrument);
      // close finishes the XML document and closes the file stream.
      encoder.close ();
    }
  }
  
  public ClassLoader getCustomClassLoader () {
    return customClassLoader;
  }

  /**
   * Takes effect on the next Open or loadInstrument, since both read this field when they run.
   */
  public void setCustomClassLoader (ClassLoader customClassLoader) {
    this.customClassLoader = customClassLoader;
  }
}
