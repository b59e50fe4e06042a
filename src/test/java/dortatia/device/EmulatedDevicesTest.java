/*
 * Drives the emulated axis, camera and optic set through open, work and close. SYNC calls must
 * finish their work before returning, events carry their property names, an aborted axis resumes
 * at its own velocity, a failing listener ends an optic change with its error, and service threads
 * do not pile up over repeated open and close. Stage must keep its axes when a model name is
 * unknown, and SlideMark, Slide and ExposureMeter are checked for equality, XML text and sampling.
 */
package dortatia.device;

import static org.junit.Assert.*;

import dortatia.device.emulated.EmulatedAxis;
import dortatia.device.emulated.EmulatedCamera;
import dortatia.device.emulated.EmulatedOpticSet;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EmulatedDevicesTest {

    @Test
    public void syncCallsReturnTheirCompletionAfterTheWorkIsDone() {
        EmulatedAxis axis = new EmulatedAxis("X");
        axis.open();
        EmulatedCamera camera = new EmulatedCamera();
        camera.open();
        EmulatedOpticSet set = new EmulatedOpticSet();
        set.open();
        final List<Object> selected = new ArrayList<Object>();
        // Only opticSelected events are kept, so the last entry is the optic most recently
        // reported as selected.
        set.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("opticSelected")) selected.add(e.getNewValue()); });
        try {
            assertEquals(DeviceErrorCode.NO_ERROR, axis.moveTo(1.5, CompletionMode.SYNC).getError());
            assertEquals(1.5, axis.getPosition(), 0.01);
            assertEquals(DeviceErrorCode.NO_ERROR, camera.acquireFrames(CompletionMode.SYNC, 2).getError());
            assertEquals(2, camera.getFrameCount());
            // getChildren(3) is the fourth optic of the set.
            Optic f3 = (Optic) set.getChildren(3);
            assertEquals(DeviceErrorCode.NO_ERROR, set.select(f3, true, CompletionMode.SYNC).getError());
            assertEquals("opticSelected is fired before a SYNC select returns", f3, selected.get(selected.size() - 1));
        } finally {
            axis.close();
            camera.close();
            set.close();
        }
    }

    @Test
    public void eventsCarryTheirPropertysName() throws Exception {
        List<String> names = new ArrayList<String>();
        EmulatedAxis axis = new EmulatedAxis("X");
        axis.addPropertyChangeListener(e -> names.add(e.getPropertyName()));
        // Toggling makes the new value differ from the current one, so there is a change to
        // report.
        axis.setInterruptable(!axis.isInterruptable());
        Slide slide = new Slide();
        slide.addPropertyChangeListener(e -> names.add(e.getPropertyName()));
        slide.setName("renamed");
        assertEquals(java.util.Arrays.asList("interruptable", "name"), names);

        List<String> opticProperties = new ArrayList<String>();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(Optic.class).getPropertyDescriptors())
            opticProperties.add(pd.getName());
        // The optic bean must expose, as Introspector finds it, a property named by the
        // NUMERICAL_APERTURE constant.
        assertTrue(opticProperties.toString(), opticProperties.contains(Optic.NUMERICAL_APERTURE));
    }

    @Test
    public void anAbortedAxisMovesAgainAtItsOwnPace() throws Exception {
        EmulatedAxis axis = new EmulatedAxis("X");
        axis.open();
        try {
            axis.moveTo(100, CompletionMode.ASYNC);
            Thread.sleep(100);
            // The abort stops the move partway, well short of 100.
            axis.abort();
            double stopped = axis.getPosition();
            Thread.sleep(300);
            // a velocity set on the idle axis moves it
            axis.setVelocity(30);
            // At 30 units per second, 300 ms moves about 9 units, far beyond the margin of 1
            // checked below.
            Thread.sleep(300);
            assertTrue("moved from " + stopped + " to " + axis.getPosition(), axis.getPosition() > stopped + 1);
            axis.abort();
            // the idle time before a new move is not counted in its first step
            Thread.sleep(500);
            DeviceCompletion move = axis.moveTo(axis.getPosition() + 10, CompletionMode.ASYNC);
            Thread.sleep(50);
            // At 30 units per second, 10 units take 333 ms; if the 500 ms idle counted toward the
            // first step, the move would end at once instead of still being PENDING after 50 ms.
            assertEquals("10 units take a third of a second", DeviceErrorCode.PENDING, move.getError());
        } finally {
            axis.close();
        }

        // closed and opened again at once: one service thread
        for (int i = 0; i < 20; i++) {
            axis.open();
            axis.close();
        }
        // Each close must end its service thread even when open follows at once, so after the loop
        // and a settling pause exactly one thread of that name is alive.
        axis.open();
        Thread.sleep(300);
        int threads = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().equals("EmulatedAxis service thread"))
                threads++;
        axis.close();
        assertEquals(1, threads);
    }

    @Test(timeout = 10000)
    public void aFailedOpticChangeEndsWithItsError() {
        EmulatedOpticSet set = new EmulatedOpticSet();
        set.open();
        try {
            // The listener fails on opticSelected, so the selection cannot complete.
            set.addPropertyChangeListener(e -> {
                if (e.getPropertyName().equals("opticSelected"))
                    throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "listener failed");
            });
            try {
                set.select((Optic) set.getChildren(2), true, CompletionMode.SYNC);
                fail("the change failed");
            } catch (DeviceException failed) {
                assertEquals(DeviceErrorCode.OPERATION_FAILED, failed.getErrorCode());
            }
            // The set must not be left busy after the failure.
            assertFalse(set.isBusy());
        } finally {
            set.close();
        }
    }

    @Test
    public void stageAxisModels() {
        // The Z slot is left empty.
        Stage stage = new Stage(new EmulatedAxis("x"), new EmulatedAxis("y"), null);
        Axis x = stage.getXAxis();
        List<String> events = new ArrayList<String>();
        stage.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        try {
            // An unknown model name throws and leaves the X axis, its event forwarding and the
            // model property unchanged.
            stage.setXAxisModel("NoSuchAxis");
            fail("no such model");
        } catch (DeviceException expected) {
        }
        assertSame(x, stage.getXAxis());
        assertFalse("no model change is reported", events.contains(stage.X_AXIS_MODEL_PROPERTY));
        // the stage still follows the axis that stays
        x.firePropertyChange("position", 0.0, 1.0);
        // An event fired on the kept axis must still reach the stage's listeners.
        assertTrue(events.toString(), events.contains("position"));

        // the empty Z slot takes a model
        stage.setZAxisModel("EmulatedAxis");
        // Setting a model fills the empty slot with an axis of that model.
        assertNotNull(stage.getZAxis());
        assertEquals("EmulatedAxis", stage.getZAxisModel());
    }

    @Test
    public void marksAndSlides() throws Exception {
        java.util.Set<SlideMark> marks = new java.util.HashSet<SlideMark>();
        marks.add(new SlideMark("a", new Rectangle2D.Double(0, 0, 1, 1), 0));
        marks.add(new SlideMark("a", new Rectangle2D.Double(0, 0, 1, 1), 0));
        // Marks built from the same constructor values are equal and hash alike, so the set holds
        // one.
        assertEquals("equal marks are one", 1, marks.size());

        // the slide as XML keeps a name that is not ASCII
        Slide slide = new Slide();
        slide.setName("Hämatoxylin");
        // The XML flavor yields the slide as a stream XMLDecoder reads; the umlaut checks that the
        // character encoding is kept.
        java.io.InputStream xml = (java.io.InputStream) slide.getTransferData(Slide.xmlFlavor);
        Slide read = (Slide) new java.beans.XMLDecoder(xml).readObject();
        assertEquals("Hämatoxylin", read.getName());
    }

    @Test
    public void exposureMeterCountsTheSampledPixelsAndCloses() {
        ExposureMeter meter = new ExposureMeter();
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_USHORT_GRAY);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                image.getRaster().setSample(x, y, 0, 4095);
        meter.setImage(image);
        // With an x period of 2 only some columns are sampled, and all are at 4095, so the
        // expected result is -1.
        meter.setxPeriod(2);
        assertEquals("every sampled pixel is saturated", -1.0, meter.calculateExposure(), 1e-9);

        meter.open();
        // The service thread is found by name while open, so its end can be checked after close.
        Thread thread = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("ExposureMeter Service Thread") && t.isAlive())
                thread = t;
        meter.close();
        assertFalse("the service thread has ended", thread.isAlive());
    }
}
