/*
 * Tests LudlOpticSet and SerialController against LudlStandIn devices reached through linked pairs
 * of serial paths, where bytes written at one end of a pair are read at the other. The class links
 * three pairs once. PORT is shared by the selection test and the window test, and the wheel's
 * position is read from standIn.filter. SILENT answers nothing until its own test starts a
 * LudlStandIn on it. SERIAL has no device and is used by the SerialController test alone.
 */
package dortatia.ui.device;

import static org.junit.Assert.*;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.SerialController;
import dortatia.device.ludl.LudlOpticSet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import gnu.io.SerialPort;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.LudlStandIn;
import standins.SerialStandIn;

/** The Ludl filter wheel on the Ludl stand-in: as a device, and from the instrument window. */
public class LudlOpticSetTest {

    /**
     * The application opens this path; the LudlStandIn works on PORT + "-dev", the other end of
     * the same pair.
     */
    static final String PORT = new File("target/ttyLUDL").getAbsolutePath();
    /** A port where nothing answers, until a test starts a stand-in on it */
    static final String SILENT = new File("target/ttyLUDL-SILENT").getAbsolutePath();
    /** A port for the serial controller alone */
    static final String SERIAL = new File("target/ttySERIAL").getAbsolutePath();
    /**
     * Kept only so the pairs can be destroyed after the last test.
     */
    static Process socat, silentSocat, serialSocat;
    static LudlStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Each pair is linked before the port list is set and before any LudlStandIn opens its
        // "-dev" end.
        socat = SerialStandIn.link(PORT, PORT + "-dev");
        silentSocat = SerialStandIn.link(SILENT, SILENT + "-dev");
        serialSocat = SerialStandIn.link(SERIAL, SERIAL + "-dev");
        // RXTX reads this property as the colon-separated list of ports it offers. It has to name
        // these paths before any port is opened.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT + ":" + SILENT + ":" + SERIAL);
        standIn = new LudlStandIn(PORT + "-dev");
        standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        socat.destroy();
        silentSocat.destroy();
        serialSocat.destroy();
    }

    @Test
    public void serialReadsWithNoTimeoutAndARefusedSetupReleasesThePort() throws Exception {
        try {
            // A baud rate of -1 makes the constructor throw. The second constructor call below
            // succeeds only if the failed setup let go of SERIAL.
            new SerialController(SERIAL, -1, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            fail("a baud rate the driver refuses");
        } catch (DeviceException expected) {
        }
        SerialController controller = new SerialController(SERIAL);
        // Writing to the "-dev" end of the pair feeds the controller's input, so the three bytes
        // are waiting when read is called.
        try (FileOutputStream device = new FileOutputStream(SERIAL + "-dev")) {
            device.write("abc".getBytes());
            device.flush();
            byte[] reply = new byte[3];
            // a timeout of 0 waits as long as it takes
            assertEquals(3, controller.read(reply, 3, 0));
            assertEquals("abc", new String(reply));
        } finally {
            controller.close();
        }
    }

    @Test
    public void aPortWhereNothingAnswersIsLeftToTheOtherDevices() throws Exception {
        LudlOpticSet set = new LudlOpticSet();
        set.setPortName(SILENT);
        try {
            // No LudlStandIn listens on SILENT yet, so open ends with TIMED_OUT rather than
            // hanging.
            set.open();
            fail("nothing answers");
        } catch (DeviceException expected) {
            assertEquals(DeviceErrorCode.TIMED_OUT, expected.getErrorCode());
        }
        assertFalse("released", set.isOpen());
        // With a LudlStandIn now on SILENT, a second set opens there. This only works if the
        // timed-out open released both the port and its claim on the filter module.
        new LudlStandIn(SILENT + "-dev").start();
        LudlOpticSet other = new LudlOpticSet();
        other.setPortName(SILENT);
        other.open();
        try {
            assertTrue("the claim and the port are free", other.isOpen());
        } finally {
            other.close();
        }
    }

    @Test
    public void filterWheelSelectsAndSharesThePort() throws Exception {
        LudlOpticSet set = new LudlOpticSet();
        set.setPortName(PORT);
        List<Object> selected = new ArrayList<Object>();
        // Only "opticSelected" events are recorded, so the later check sees exactly one event,
        // whose new value is the chosen optic.
        set.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("opticSelected")) selected.add(e.getNewValue()); });
        set.open();
        LudlOpticSet second = new LudlOpticSet();
        second.setPortName(PORT);
        try {
            assertTrue(set.isOpen());
            // Children are indexed from 0 while standIn.filter counts from 1: child 3 is filter 4
            // and child 1 is filter 2.
            assertEquals(6, set.getChildren().length);
            Optic fourth = (Optic) set.getChildren(3);
            assertEquals(DeviceErrorCode.NO_ERROR, set.select(fourth, true, CompletionMode.SYNC).getError());
            // Gives the LudlStandIn time to record the move before its field is read.
            Thread.sleep(200);
            assertEquals(4, standIn.filter);
            assertTrue(fourth.isSelected());
            assertEquals(java.util.Arrays.asList(fourth), selected);

            // the filter module is claimed: a second set on the port is refused, and the port stays open
            try {
                // The first set still holds the filter module, so this open fails with
                // DEVICE_IN_USE. The first set stays open and can still move the wheel.
                second.open();
                fail("the module is claimed");
            } catch (DeviceException expected) {
                assertEquals(DeviceErrorCode.DEVICE_IN_USE, expected.getErrorCode());
            }
            assertTrue(set.isOpen());
            assertEquals(DeviceErrorCode.NO_ERROR, set.select((Optic) set.getChildren(1), true, CompletionMode.SYNC).getError());
            Thread.sleep(200);
            assertEquals(2, standIn.filter);
        } finally {
            set.close();
        }
        assertFalse(set.isOpen());
        // Once the first set has closed, the same port opens for the second set; the check is that
        // it gets a working controller.
        second.open();
        assertTrue("the closed controller is not handed out again", second.isOpen());
        second.close();
    }

    @Test
    public void newDeviceInTheWindowMovesTheWheel() throws Exception {
        // A one-element array, so the lambda run on the event thread can hand the frame back.
        InstrumentFrame[] frame = new InstrumentFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new InstrumentFrame();
            frame[0].pack();
            frame[0].setVisible(true);
            // Calls the action directly with an ActionEvent, as choosing it from a menu would.
            new NewDeviceAction(frame[0], "LudlOpticSet").actionPerformed(
                    new ActionEvent(frame[0], ActionEvent.ACTION_PERFORMED, "LudlOpticSet"));
        });
        try {
            // The new panel has one OpticButton per filter; component 4 is filter 5.
            OpticSetPanel panel = (OpticSetPanel) frame[0].getContentPane().getComponent(0);
            assertEquals(6, panel.getComponentCount());
            SwingUtilities.invokeAndWait(((OpticButton) panel.getComponent(4))::doClick);
            // The click returns before the wheel moves, so the position is awaited rather than
            // checked at once.
            InstrumentFrameTest.waitFor("the wheel moves to filter 5", () -> standIn.filter == 5);
            InstrumentFrameTest.waitFor("the button is highlighted", () -> ((OpticButton) panel.getComponent(4)).isSelected());
        } finally {
            // Runs even when an assertion fails, so the instrument is closed and the window
            // disposed before the next test.
            frame[0].instrument.close();
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }
}
