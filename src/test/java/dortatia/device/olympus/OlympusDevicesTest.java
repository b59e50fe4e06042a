/*
 * Tests OlympusOpticSet and OlympusAxis against OlympusStandIn over a linked pair of
 * pseudo-terminals. Each test opens devices on PORT, drives them SYNC or ASYNC and compares the
 * positions held on the controller side, covering rejection, reopening and one controller shared
 * by two devices.
 */
package dortatia.device.olympus;

import static org.junit.Assert.*;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.OlympusStandIn;
import standins.SerialStandIn;

/** The Olympus drivers on the Olympus stand-in, joined by a socat pseudo-terminal pair. */
public class OlympusDevicesTest {

    /**
     * The device end is PORT + "-dev"; both are absolute paths under target.
     */
    static final String PORT = new File("target/ttyOLYMPUS").getAbsolutePath();
    static Process socat;
    static OlympusStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // SerialStandIn.link starts the process that joins the two paths, before anything opens
        // them.
        socat = SerialStandIn.link(PORT, PORT + "-dev");
        // Names PORT to the gnu.io serial library through its SerialPorts property before any
        // device opens it.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
        standIn = new OlympusStandIn(PORT + "-dev");
        standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        // Destroying the process breaks the link once all tests have run.
        socat.destroy();
    }

    static OlympusOpticSet wheel(String wheelID) {
        OlympusOpticSet set = new OlympusOpticSet();
        set.setPortName(PORT);
        // Port and wheel ID are set before open, which uses them.
        set.setWheelID(wheelID);
        set.open();
        return set;
    }

    /** Selects SYNC, back to back as a program calling the driver does */
    static void select(OlympusOpticSet set, Optic optic, boolean insert) {
        assertEquals(DeviceErrorCode.NO_ERROR, set.select(optic, insert, CompletionMode.SYNC).getError());
    }

    @Test(timeout = 60000)
    public void filterWheelSelectsBackToBackAndOpensAgain() throws Exception {
        OlympusOpticSet set = wheel("FW1");
        List<Object> selected = new ArrayList<Object>();
        set.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("opticSelected")) selected.add(e.getNewValue()); });
        try {
            assertEquals("FW1.6 in the configuration", 6, set.getChildren().length);
            for (int i = 0; i < 20; i++) {
                // Child i % 6 is position i % 6 + 1 on the controller; for i = 10, child 4 is
                // position 5.
                select(set, (Optic) set.getChildren(i % 6), true);
                assertEquals(i % 6 + 1, (int) standIn.wheels.get("FW1"));
            }
            // closed and opened again: it already has its optics
            set.close();
            // Reopened, the set keeps the optics it already has, so child 4 is still position 5.
            set.open();
            assertTrue("opened again", set.isOpen());
            Optic fifth = (Optic) set.getChildren(4);
            select(set, fifth, true);
            assertEquals(5, (int) standIn.wheels.get("FW1"));
            // Polls up to 100 times 20 ms, 2 s in all, for an opticSelected event carrying the
            // fifth optic, sent once the position is read back.
            for (int i = 0; i < 100 && (selected.isEmpty() || selected.get(selected.size() - 1) != fifth); i++)
                Thread.sleep(20);
            assertEquals("the position read back", fifth, selected.get(selected.size() - 1));

            // FW2's eighth filter is a position that FW1 lacks: the controller rejects it, and the
            // wheel still moves at once
            OlympusOpticSet fw2 = wheel("FW2");
            try {
                // An optic of FW2 handed to FW1's set names position 8, which FW1 lacks; the
                // rejection surfaces as OPERATION_FAILED.
                set.select((Optic) fw2.getChildren(7), true, CompletionMode.SYNC);
                fail("rejected");
            } catch (DeviceException rejected) {
                assertEquals(DeviceErrorCode.OPERATION_FAILED, rejected.getErrorCode());
            } finally {
                fw2.close();
            }
            // After the rejection the wheel must still move on the next select.
            select(set, (Optic) set.getChildren(1), true);
            assertEquals(2, (int) standIn.wheels.get("FW1"));
        } finally {
            set.close();
        }
        assertFalse(set.isOpen());
    }

    @Test(timeout = 30000)
    public void shutterMovesInAndOut() throws Exception {
        OlympusOpticSet set = wheel("SHUTTER");
        try {
            Optic shutter = (Optic) set.getChildren(0);
            select(set, shutter, true);
            assertTrue(standIn.shutterIn);
            select(set, shutter, false);
            assertFalse(standIn.shutterIn);
        } finally {
            set.close();
        }
    }

    @Test
    public void focusReportsMovesAndStopsSharingTheController() throws Exception {
        OlympusAxis focus = new OlympusAxis();
        focus.setPortName(PORT);
        OlympusOpticSet set = wheel("CUBE");
        List<Object> positions = new ArrayList<Object>();
        focus.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("position")) positions.add(e.getNewValue()); });
        focus.open();
        try {
            // Two devices on one port get the same controller object.
            assertSame(set.controller, focus.controller);
            assertEquals(DeviceErrorCode.NO_ERROR, focus.moveTo(0.5, CompletionMode.SYNC).getError());
            // 0.5 is expected as 50000 controller steps, 100000 per unit.
            assertEquals(50000, standIn.focus(System.currentTimeMillis()));
            // The wait lets the position be read back and reported as an event.
            Thread.sleep(1200);
            assertEquals(0.5, focus.getPosition(), 1e-6);
            assertFalse(positions.isEmpty());

            DeviceCompletion move = focus.moveTo(30, CompletionMode.ASYNC);
            Thread.sleep(300);
            focus.abort();
            assertEquals(DeviceErrorCode.ABORTED, move.getError());
            Thread.sleep(200);
            // Two readings 300 ms apart must match, so the motor has stopped somewhere between the
            // start at 50000 and the target 30 × 100000 = 3000000.
            int stopped = standIn.focus(System.currentTimeMillis());
            Thread.sleep(300);
            assertEquals(stopped, standIn.focus(System.currentTimeMillis()));
            assertTrue(stopped > 50000 && stopped < 3000000);
        } finally {
            OlympusController controller = focus.controller;
            set.close();
            // The focus still holds the controller, so closing the set leaves it open; closing the
            // focus, its last user here, closes it.
            assertTrue(controller.isOpen());
            focus.close();
            assertFalse(controller.isOpen());
        }
    }
}
