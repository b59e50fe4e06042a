package dortatia.device;

import static org.junit.Assert.*;

import dortatia.device.emulated.EmulatedAxis;
import dortatia.device.emulated.EmulatedCamera;
import dortatia.device.emulated.EmulatedOpticSet;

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
        set.addPropertyChangeListener(e -> { if (e.getPropertyName().equals("opticSelected")) selected.add(e.getNewValue()); });
        try {
            assertEquals(DeviceErrorCode.NO_ERROR, axis.moveTo(1.5, CompletionMode.SYNC).getError());
            assertEquals(1.5, axis.getPosition(), 0.01);
            assertEquals(DeviceErrorCode.NO_ERROR, camera.acquireFrames(CompletionMode.SYNC, 2).getError());
            assertEquals(2, camera.getFrameCount());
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
        axis.setInterruptable(!axis.isInterruptable());
        Slide slide = new Slide();
        slide.addPropertyChangeListener(e -> names.add(e.getPropertyName()));
        slide.setName("renamed");
        assertEquals(java.util.Arrays.asList("interruptable", "name"), names);

        List<String> opticProperties = new ArrayList<String>();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(Optic.class).getPropertyDescriptors())
            opticProperties.add(pd.getName());
        assertTrue(opticProperties.toString(), opticProperties.contains(Optic.NUMERICAL_APERTURE));
    }
}
