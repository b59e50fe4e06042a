/*
 * Runs HamamatsuCamera through settings, tag lists, SYNC and ASYNC snaps and many short continuous
 * captures. It checks that a setting made while closed survives a refusal on open and that each
 * abort ends its capture.
 */
package dortatia.device.hamamatsu;

import static org.junit.Assert.*;

import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Vector2d;

import org.junit.Test;

/** The Hamamatsu camera as a device, on the stand-in DCAM library. */
public class HamamatsuCameraTest {

    @Test
    public void settingsSnapsAndContinuousCapture() throws Exception {
        HamamatsuCamera camera = (HamamatsuCamera) DeviceFactory.createDevice("HamamatsuCamera");
        List<Object> counts = new ArrayList<Object>();
        camera.addPropertyChangeListener(e -> { if (e.getPropertyName().equals(Camera.frameCountProperty)) counts.add(e.getNewValue()); });
        // Binning set while closed is held until open.
        camera.setBinning(new Dimension(3, 3)); // kept while closed, refused by the camera on open
        camera.open();
        try {
            // The camera refuses 3 by 3, yet the getter still reports the requested value.
            assertEquals("a refused setting is not left at its placeholder", new Dimension(3, 3), camera.getBinning());
            assertEquals(Arrays.asList("UINT8", "UINT8 INDEX8", "UINT16", "UINT16 INDEX8"), Arrays.asList(camera.formatTags()));
            assertEquals(Arrays.asList("1,1", "2,2", "4,4"), Arrays.asList(camera.binningTags()));
            assertEquals(Arrays.asList("Low light", "High light"), Arrays.asList(camera.lightModeTags()));
            assertEquals(Arrays.asList(1, 2), Arrays.asList(camera.scanModeTags()));
            assertEquals(1, camera.IDTags().length);
            assertEquals(new Vector2d(6.7e-3, 6.7e-3), camera.getPixelSize());

            camera.setFormat("UINT16");
            // UINT16 reports a bit depth of 12 here.
            assertEquals(12, camera.getBitDepth());
            camera.setExposureTime(0.02);
            assertEquals(0.02, camera.getExposureTime(), 1e-9);
            camera.setBinning(new Dimension(2, 2));
            camera.setGain(5.5);
            // The gain may come back rounded, hence the 0.05 tolerance.
            assertEquals(5.5, camera.getGain(), 0.05);
            camera.setLightMode("High light");

            assertEquals(DeviceErrorCode.NO_ERROR, camera.acquireFrames(CompletionMode.SYNC, 3).getError());
            assertEquals(3, camera.getFrames().size());
            BufferedImage frame = camera.getFrames().get(0);
            // 320 is the width expected with the 2 by 2 binning set above.
            assertEquals(320, frame.getWidth());
            assertEquals(BufferedImage.TYPE_USHORT_GRAY, frame.getType());
            // A nonzero sample well inside the frame shows that image data arrived.
            assertTrue(frame.getRaster().getSample(300, 200, 0) > 0);

            camera.setFormat("UINT8 INDEX8");
            DeviceCompletion snap = camera.acquireFrames(CompletionMode.ASYNC, 2);
            snap.waitForCompletion(5000);
            // The UINT8 INDEX8 format delivers byte grey frames.
            assertEquals(BufferedImage.TYPE_BYTE_GRAY, camera.getFrames().get(0).getType());
            assertTrue(camera.getFrames().get(1).getRaster().getSample(300, 200, 0) > 0);

            // Live then Stop, again and again: an abort frees the frames the service thread locks
            camera.setExposureTime(0.002);
            counts.clear();
            // With the 2 ms exposure set above, several frames can arrive in each round.
            for (int round = 0; round < 60; round++) {
                DeviceCompletion live = camera.acquireFrames(CompletionMode.ASYNC, -2);
                // Waits of 20, 40, 60 and 80 ms in turn vary where the abort falls.
                Thread.sleep(20 + round % 4 * 20);
                camera.abort();
                assertEquals(DeviceErrorCode.ABORTED, live.getError());
            }
            // More than 60 counts over 60 rounds means capture went on within rounds and restarted
            // after each abort.
            assertTrue("frames keep coming until each abort: " + counts.size(), counts.size() > 60);
        } finally {
            camera.close();
        }
        assertFalse(camera.isOpen());
    }
}
