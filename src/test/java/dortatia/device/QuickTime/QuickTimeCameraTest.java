/*
 * Opens the QuickTime camera built by DeviceFactory from its name and checks SYNC and ASYNC
 * acquisition, one count event per frame, a pattern that changes between frames, and abort of an
 * open-ended acquisition.
 */
package dortatia.device.QuickTime;

import static org.junit.Assert.*;

import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The QuickTime camera on the QuickTime for Java stand-in, whose grabber draws a moving bar. */
public class QuickTimeCameraTest {

    /** Where the bright bar is in a frame's first row */
    static int bar(BufferedImage frame) {
        // Scans row 0 for the first pixel whose blue byte and its right neighbour's are both 255;
        // returns -1 when there is none.
        for (int x = 0; x < frame.getWidth(); x++)
            if ((frame.getRGB(x, 0) & 0xFF) == 255 && (frame.getRGB(x + 1, 0) & 0xFF) == 255)
                return x;
        return -1;
    }

    @Test
    public void acquiresFramesOfAMovingPatternAndAborts() throws Exception {
        QuickTimeCamera camera = (QuickTimeCamera) dortatia.device.DeviceFactory.createDevice("QuickTimeCamera");
        List<Object> counts = new ArrayList<Object>();
        camera.addPropertyChangeListener(e -> { if (e.getPropertyName().equals(Camera.frameCountProperty)) counts.add(e.getNewValue()); });
        camera.open();
        try {
            assertEquals(DeviceErrorCode.NO_ERROR, camera.acquireFrames(CompletionMode.SYNC, 3).getError());
            assertEquals(3, camera.getFrameCount());
            // One event per frame, with counts 1, 2, 3 in order.
            assertEquals(java.util.Arrays.asList(1, 2, 3), counts);
            assertEquals(3, camera.getFrames().size());
            assertEquals(640, camera.getFrames().get(0).getWidth());
            java.util.Set<Integer> bars = new java.util.HashSet<Integer>();
            for (int i = 0; i < 3; i++)
                bars.add(bar(camera.getFrames().get(i)));
            // Three frames with three distinct bar positions show the pattern moving every frame.
            assertEquals("the bar moves from frame to frame: " + bars, 3, bars.size());
            assertFalse(bars.contains(-1));

            DeviceCompletion stream = camera.acquireFrames(CompletionMode.ASYNC, 2);
            stream.waitForCompletion(5000);
            assertEquals(DeviceErrorCode.NO_ERROR, stream.getError());

            // A count of -1 keeps acquiring until abort, which must end it as ABORTED after some
            // frames have arrived.
            DeviceCompletion live = camera.acquireFrames(CompletionMode.ASYNC, -1);
            Thread.sleep(300);
            camera.abort();
            assertEquals(DeviceErrorCode.ABORTED, live.getError());
            assertTrue(camera.getFrameCount() > 0);
        } finally {
            camera.close();
        }
        assertFalse(camera.isOpen());
    }
}
