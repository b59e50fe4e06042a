/*
 * A Swing frame that joins ImageJ's window list: it makes itself the current window whenever it is
 * activated or gains focus, and removes itself when closed. It copies ImageJ's icon when the main
 * window exists and uses ImageJ's background colour on Linux.
 */
package TalviVio;

import ij.IJ;
import ij.ImageJ;
import ij.Menus;
import ij.WindowManager;
import ij.plugin.PlugIn;
import ij.plugin.frame.Recorder;

import java.awt.AWTEvent;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

public class PluginWindow extends JFrame implements PlugIn, FocusListener, WindowListener {

    String title;

    public PluginWindow(String title) {

        super(title);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        this.title = title;
        ImageJ ij = IJ.getInstance();
        addWindowListener(this);
        addFocusListener(this);
        if (IJ.isLinux()) {
            setBackground(ImageJ.backgroundColor);
        }

        if (ij != null) {
            Image img = ij.getIconImage();
            if (img != null) {
                try {
                    // A failure to set the icon is ignored and the frame still opens.
                    setIconImage(img);
                } catch (Exception e) {
                }
            }
        }
    }

    public void run(String arg) {
    }

    public void windowClosing(WindowEvent e) {
        // Only closing of this frame itself is handled: it is hidden, disposed and removed from
        // the window list, and a Close command is recorded when the macro recorder is on.
        if (e.getSource() == this) {
            closeFrame();
            if (Recorder.record) {
                Recorder.record("run", "Close");
            }
        }

    }

    public void closeFrame() {
        setVisible(false);
        dispose();
        WindowManager.removeWindow(this);
    }

    public void windowActivated(WindowEvent e) {
        if (IJ.isMacintosh() && IJ.getInstance() != null) {
            // On macOS, after a 10 ms pause, the frame is given ImageJ's menu bar.
            IJ.wait(10);
            setMenuBar(Menus.getMenuBar());
        }
        WindowManager.setWindow(this);
        
    }

    public void focusGained(FocusEvent e) {
        WindowManager.setWindow(this);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }
}
