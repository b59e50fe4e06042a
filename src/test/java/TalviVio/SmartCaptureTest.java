/*
 * Checks that SmartCaptureLauncher, with its licence flag on, opens every file picked in its file
 * chooser and opens nothing when the chooser is cancelled. A hidden ImageJ is started once for the
 * class. Each test runs the launcher on its own thread, finds the chooser among the shown windows,
 * answers it on the Swing event thread, and then inspects WindowManager. After every test the flag
 * is turned off and all images are closed.
 */
package TalviVio;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmartCaptureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** ImageJ itself, not shown, so opened images get windows as in ImageJ */
    static ImageJ imageJ;

    @BeforeClass
    public static void startImageJ() {
        // NO_SHOW keeps the ImageJ window hidden while still giving opened images their windows,
        // which WindowManager counts.
        imageJ = new ImageJ(ImageJ.NO_SHOW);
    }

    @AfterClass
    public static void quitImageJ() {
        imageJ.dispose();
    }

    @After
    public void licenceFlagOff() {
        SmartCaptureLauncher.enabled = false;
        // Setting changes to false first stops close from asking to save, a prompt that would
        // block the test; each close makes another image current until none is left.
        while (WindowManager.getCurrentImage() != null) {
            WindowManager.getCurrentImage().changes = false;
            WindowManager.getCurrentImage().close();
        }
    }

    /**
     * Depth-first search of the component tree: it returns the first JFileChooser found, or null
     * when there is none.
     */
    static JFileChooser find(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JFileChooser)
                return (JFileChooser) c;
            if (c instanceof Container) {
                JFileChooser found = find((Container) c);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Runs the launcher as ImageJ does, and answers its file chooser */
    static void launchAndChoose(final File[] files) throws Exception {
        // The launcher blocks in its chooser, so it runs on another thread while this one looks
        // for the chooser.
        Thread launcher = new Thread(() -> new SmartCaptureLauncher().run(""));
        launcher.start();
        JFileChooser chooser = null;
        // Polls up to 100 times at 100 ms, so about 10 seconds, for a shown window that holds a
        // chooser.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w.isShowing() && chooser == null)
                    chooser = find(w);
        }
        assertNotNull("the file chooser is shown", chooser);
        final JFileChooser shown = chooser;
        // invokeAndWait answers the chooser on the event thread and returns only once the
        // selection is approved or cancelled.
        SwingUtilities.invokeAndWait(() -> {
            if (files == null) {
                shown.cancelSelection();
            } else {
                shown.setCurrentDirectory(files[0].getParentFile());
                shown.setSelectedFiles(files);
                shown.approveSelection();
            }
        });
        // Joining for up to 10 seconds and then asserting that the thread has ended fails the test
        // if the launcher hangs.
        launcher.join(10000);
        assertFalse(launcher.isAlive());
    }

    @Test
    public void opensEachChosenFile() throws Exception {
        SmartCaptureLauncher.enabled = true;
        File a = new File(folder.getRoot(), "a.tif"), b = new File(folder.getRoot(), "b.tif");
        IJ.saveAsTiff(IJ.createImage("a", "8-bit black", 5, 4, 1), a.getPath());
        IJ.saveAsTiff(IJ.createImage("b", "16-bit black", 7, 3, 1), b.getPath());

        launchAndChoose(new File[] {a, b});

        for (int i = 0; i < 50 && WindowManager.getImageCount() < 2; i++)
            Thread.sleep(100); // image windows are shown on the event thread
        assertEquals(2, WindowManager.getImageCount());
        ImagePlus last = WindowManager.getCurrentImage();
        // b was chosen second, so it is the current image; its width of 7 rules out a, whose width
        // is 5.
        assertEquals("b.tif", last.getTitle());
        assertEquals(7, last.getWidth());
    }

    @Test
    public void cancellingOpensNothing() throws Exception {
        SmartCaptureLauncher.enabled = true;
        launchAndChoose(null);
        assertEquals(0, WindowManager.getImageCount());
    }

}
