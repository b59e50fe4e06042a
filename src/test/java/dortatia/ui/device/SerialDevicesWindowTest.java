/*
 * Creates Prior and Olympus optic sets through the window's New Device action, sets their
 * properties in the device sheet, then clicks filter buttons and reads the wheel positions from
 * PriorStandIn and OlympusStandIn. The device pairs and the two objects that answer on them last
 * for the whole class. Each test gets a fresh visible InstrumentFrame, whose instrument is closed
 * and which is disposed afterwards. The Olympus test replaces frame with a window reopened from a
 * saved configuration, so that window is the one cleaned up.
 */
package dortatia.ui.device;

import static org.junit.Assert.*;

import dortatia.device.OpticSet;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.OlympusStandIn;
import standins.PriorStandIn;
import standins.SerialStandIn;

/** New Device > a serial optic set in the instrument window, on the device stand-ins. */
public class SerialDevicesWindowTest {

    /**
     * Paired with PRIOR + "-dev", where PriorStandIn answers; OLYMPUS pairs the same way.
     */
    static final String PRIOR = new File("target/ttyPRIOR").getAbsolutePath();
    static final String OLYMPUS = new File("target/ttyOLYMPUS").getAbsolutePath();
    static Process priorLink, olympusLink;
    static PriorStandIn prior;
    static OlympusStandIn olympus;
    InstrumentFrame frame;

    @BeforeClass
    public static void startStandIns() throws Exception {
        priorLink = SerialStandIn.link(PRIOR, PRIOR + "-dev");
        olympusLink = SerialStandIn.link(OLYMPUS, OLYMPUS + "-dev");
        // PRIOR is listed first; the Prior test expects a new set to open on the first port.
        System.setProperty("gnu.io.rxtx.SerialPorts", PRIOR + ":" + OLYMPUS);
        prior = new PriorStandIn(PRIOR + "-dev");
        prior.start();
        olympus = new OlympusStandIn(OLYMPUS + "-dev");
        olympus.start();
    }

    @AfterClass
    public static void stopStandIns() {
        priorLink.destroy();
        olympusLink.destroy();
    }

    @Before
    public void openFrame() throws Exception {
        // The frame is built and shown on the event thread before each test.
        SwingUtilities.invokeAndWait(() -> {
            frame = new InstrumentFrame();
            frame.pack();
            frame.setVisible(true);
        });
    }

    @After
    public void closeFrame() throws Exception {
        // Acts on whatever frame holds at the end, which the Olympus test sets to its reopened
        // window.
        frame.instrument.close();
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    OpticSetPanel newOpticSet(String name) throws Exception {
        SwingUtilities.invokeAndWait(() ->
            new NewDeviceAction(frame, name).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, name)));
        // New Device appends its panel, so the last component is the one just created.
        return (OpticSetPanel) frame.getContentPane().getComponent(frame.getContentPane().getComponentCount() - 1);
    }

    /** Sets a property in the device's sheet, opened from the panel's popup */
    static void setInSheet(DevicePanel panel, String property, String value) throws Exception {
        // Opens the sheet from the panel's popup. The value goes into column 1 of the row whose
        // name matches property.
        InstrumentFrameTest.command(panel, "Properties");
        JTable sheet = InstrumentFrameTest.sheetOn(panel.getDevice().getClass());
        sheet.setValueAt(value, InstrumentFrameTest.row(sheet, property), 1);
    }

    @Test
    public void priorOpticSetButtonsMoveTheWheel() throws Exception {
        OpticSetPanel panel = newOpticSet("PriorOpticSet");
        OpticSet set = (OpticSet) panel.getDevice();
        assertTrue("opened on the first port", set.isOpen());
        // After the change the panel rebuilds its buttons, so the test waits for seven of them and
        // for the set to be open again.
        setInSheet(panel, "wheelID", "1");
        InstrumentFrameTest.waitFor("a button per filter and the shutter", () -> panel.getComponentCount() == 7 && set.isOpen());

        SwingUtilities.invokeAndWait(((OpticButton) panel.getComponent(2))::doClick);
        // Button 2 is filter 3, as reported by PriorStandIn for wheel 0 at the current time.
        InstrumentFrameTest.waitFor("the wheel moves to filter 3", () -> prior.wheelAt(0, System.currentTimeMillis()) == 3);
        InstrumentFrameTest.waitFor("the button is highlighted", () -> ((OpticButton) panel.getComponent(2)).isSelected());
    }

    @Test
    public void olympusOpticSetButtonsMoveTheWheel() throws Exception {
        OpticSetPanel panel = newOpticSet("OlympusOpticSet");
        setInSheet(panel, "portName", OLYMPUS);
        setInSheet(panel, "wheelID", "FW2");
        // a wheel chosen after New Device opens with the configuration File > Save wrote
        File file = new File("target/olympus-window.xml");
        // Saving waits on a file dialog, so it runs off the test thread while choose answers that
        // dialog with file. join waits at most ten seconds.
        Thread save = new Thread(() -> { try { frame.saveConfiguration(); } catch (Exception e) { throw new RuntimeException(e); } });
        save.start();
        InstrumentFrameTest.choose(file);
        save.join(10000);
        // Closed before reopening, so the saved configuration can open the Olympus port again.
        frame.instrument.close();
        // invokeLater, because the first item of the first menu blocks in a file dialog that
        // choose then answers.
        SwingUtilities.invokeLater(frame.getJMenuBar().getMenu(0).getItem(0)::doClick);
        InstrumentFrameTest.choose(file);
        InstrumentFrame[] opened = new InstrumentFrame[1];
        // The reopened window is the showing InstrumentFrame that is not the old one.
        InstrumentFrameTest.waitFor("the saved window is open", () -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof InstrumentFrame && w != frame && w.isShowing())
                    opened[0] = (InstrumentFrame) w;
            return opened[0] != null;
        });
        frame = opened[0];
        OpticSetPanel reopened = (OpticSetPanel) frame.getContentPane().getComponent(0);
        // Eight buttons on FW2; button 5 is filter 6.
        InstrumentFrameTest.waitFor("a button per filter", () -> reopened.getComponentCount() == 8);
        SwingUtilities.invokeAndWait(((OpticButton) reopened.getComponent(5))::doClick);
        InstrumentFrameTest.waitFor("the wheel moves to filter 6", () -> olympus.wheels.get("FW2") == 6);
        InstrumentFrameTest.waitFor("the button is highlighted", () -> ((OpticButton) reopened.getComponent(5)).isSelected());
    }
}
