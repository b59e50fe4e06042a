/*
 * Tests PriorAxis, PriorOpticSet and PriorController against PriorStandIn over a linked pair of
 * pseudo-terminals. A three-axis Stage moves, homes and aborts; a wheel and a shutter are selected
 * and read back; devices on one port share one PriorController until the last of them closes, and
 * an unknown command comes back as an error.
 */
package dortatia.device.prior;

import static org.junit.Assert.*;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.Optic;
import dortatia.device.OpticType;
import dortatia.device.Stage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.PriorStandIn;
import standins.SerialStandIn;

/** The Prior drivers on the Prior stand-in, joined by a socat pseudo-terminal pair. */
public class PriorDevicesTest {

    static final String PORT = new File("target/ttyPRIOR").getAbsolutePath();
    static Process socat;
    static PriorStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Links PORT to its device end before any device opens it.
        socat = SerialStandIn.link(PORT, PORT + "-dev");
        // Names PORT to the gnu.io serial library through its SerialPorts property.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
        standIn = new PriorStandIn(PORT + "-dev");
        standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        socat.destroy();
    }

    /**
     * Reads the private controller field by reflection, so tests can compare controllers without
     * an accessor.
     */
    static Object controllerOf(Object device) throws Exception {
        Field field = device.getClass().getDeclaredField("controller");
        field.setAccessible(true);
        return field.get(device);
    }

    static Stage priorStage() {
        Stage stage = new Stage();
        // Each model call puts a PriorAxis in its slot; the loop then gives each axis its module
        // and port, which must be set before open.
        stage.setXAxisModel("PriorAxis");
        stage.setYAxisModel("PriorAxis");
        stage.setZAxisModel("PriorAxis");
        String[] modules = {"AXIS_X", "AXIS_Y", "AXIS_Z"};
        for (int i = 0; i < 3; i++) {
            PriorAxis axis = (PriorAxis) stage.getChildren(i);
            axis.setModuleID(modules[i]);
            axis.setPortName(PORT);
        }
        return stage;
    }

    @Test
    public void priorAxesMoveHomeAndAbortAsAStage() throws Exception {
        Stage stage = priorStage();
        List<Object> positions = new ArrayList<Object>();
        stage.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("position")) positions.add(e.getNewValue()); });
        stage.open();
        try {
            assertTrue(stage.isOpen());
            // With SYNC this returns only after the stage reaches 2, -1, 0.5.
            stage.setPositionAsync(new Point3d(2, -1, 0.5), CompletionMode.SYNC);
            assertEquals(0, stage.getPosition().distance(new Point3d(2, -1, 0.5)), 1e-3);
            // X at 2 is expected as 8000 controller steps, 4000 per unit.
            assertEquals(8000, (int) standIn.position(0, System.currentTimeMillis()));
            assertFalse("position events", positions.isEmpty());

            // home after a move ends at home, in time
            long started = System.currentTimeMillis();
            assertEquals(DeviceErrorCode.NO_ERROR, stage.getXAxis().home(CompletionMode.SYNC).getError());
            // Homing must finish within 5 s and leave x at step 0.
            assertTrue(System.currentTimeMillis() - started < 5000);
            assertEquals(0, (int) standIn.position(0, System.currentTimeMillis()));

            // Y starts at -1, step -4000, and the target 50 is step 200000, so an abort midway
            // leaves y strictly between them.
            DeviceCompletion move = stage.getYAxis().moveTo(50, CompletionMode.ASYNC);
            Thread.sleep(100);
            stage.getYAxis().abort();
            assertEquals(DeviceErrorCode.ABORTED, move.getError());
            Thread.sleep(100);
            // The controller side must report the axis idle shortly after the abort.
            assertFalse(standIn.axisBusy(1, System.currentTimeMillis()));
            assertTrue(standIn.position(1, System.currentTimeMillis()) > -4000
                    && standIn.position(1, System.currentTimeMillis()) < 200000);
        } finally {
            stage.close();
        }
    }

    @Test
    public void filterWheelAndShutter() throws Exception {
        PriorOpticSet set = new PriorOpticSet();
        set.setPortName(PORT);
        // Wheel ID 1 and shutter ID 2 show on the controller side as index 0 of wheelAt and index
        // 1 of shutter.
        set.setWheelID("1");
        set.setShutterID("2");
        List<Object> selected = new ArrayList<Object>();
        set.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("opticSelected")) selected.add(e.getNewValue()); });
        set.open();
        try {
            // Seven children, the seventh, index 6, being the shutter.
            assertEquals(7, set.getChildren().length);
            Optic shutter = (Optic) set.getChildren(6);
            assertEquals(OpticType.SHUTTER, shutter.getOpticType());

            assertEquals(DeviceErrorCode.NO_ERROR, set.select(shutter, true, CompletionMode.SYNC).getError());
            assertEquals(1, standIn.shutter[1]);
            Optic f3 = (Optic) set.getChildren(3);
            assertEquals(DeviceErrorCode.NO_ERROR, set.select(f3, true, CompletionMode.SYNC).getError());
            // Child 3 is wheel position 4.
            assertEquals(4, standIn.wheelAt(0, System.currentTimeMillis()));
            // The wait lets polled state reach listeners as opticSelected events for both the
            // filter and the shutter.
            Thread.sleep(1200);
            assertTrue(selected.toString(), selected.contains(f3) && selected.contains(shutter));

            // After the shutter is closed outside the set and time passes, both selects below must
            // still succeed and leave it closed.
            standIn.shutter[1] = 0; // closed by hand
            Thread.sleep(1200);
            Optic f1 = (Optic) set.getChildren(1);
            assertEquals(DeviceErrorCode.NO_ERROR, set.select(f1, true, CompletionMode.SYNC).getError());
            assertEquals(DeviceErrorCode.NO_ERROR, set.select(shutter, false, CompletionMode.SYNC).getError());
            assertEquals(0, standIn.shutter[1]);
        } finally {
            set.close();
        }
    }

    @Test
    public void devicesOnOnePortShareOneController() throws Exception {
        PriorOpticSet set = new PriorOpticSet();
        set.setPortName(PORT);
        PriorAxis axis = new PriorAxis();
        axis.setPortName(PORT);
        set.open();
        axis.open();
        PriorController controller = (PriorController) controllerOf(set);
        assertSame(controller, controllerOf(axis));
        set.close();
        // Closing the set leaves the controller open for the axis that still holds it.
        assertTrue(controller.isOpen());
        assertTrue(axis.isOpen());
        axis.close();
        // Closing the axis, the last holder, closes the controller.
        assertFalse(controller.isOpen());

        // an unknown command answers an error
        PriorController again = PriorController.acquire(this, PORT, new String[] {"TEST"});
        try {
            // An unknown command must surface as a DeviceException whose message carries
            // COMMAND_NOT_FOUND.
            again.queryString("XYZZY");
            fail();
        } catch (dortatia.device.DeviceException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("COMMAND_NOT_FOUND"));
        } finally {
            again.release(this);
        }
    }

    @Test
    public void axisModesAreKeptUntilTheStageOpens() {
        PriorStage stage = new PriorStage();
        // The mode set before open is returned as set.
        stage.setXAxisMode(AxisDirection.POSITIVE);
        assertEquals(AxisDirection.POSITIVE, stage.getXAxisMode());
    }
}
