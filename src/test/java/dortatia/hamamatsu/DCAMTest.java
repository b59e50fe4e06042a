/*
 * Runs the DCAM console program and the live preview window against the native dcamapi library.
 * The first test captures standard output while DCAM.main runs and looks for its feature list, its
 * camera readings and the properties listed in id order. The second drives the preview frame on
 * the event thread and, between sleeps, reads the camera's status and transfer counters to see
 * capture start, keep going and end when the window closes.
 */
package dortatia.hamamatsu;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The DCAM programs on the stand-in library (target/native/libdcamapi.so). */
public class DCAMTest {

    @Test
    public void dcamMainListsTheCameraAndCapturesTenFrames() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is redirected with autoflush on and restored in the finally block, so a main that
        // throws cannot leave later tests printing into this buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            DCAM.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Feature:  id=GAIN"));
        assertTrue(text, text.contains("Feature:  id=LIGHTMODE"));
        assertTrue(text, text.contains("current gain = 1.00000"));
        assertTrue(text, text.contains("dataRange = [4095,0]"));
        assertTrue(text, text.contains("size = [640,480]"));
        assertTrue(text, text.contains("binning = 2"));
        assertTrue(text, text.contains("exposure = 0.00100000"));
        assertTrue(text, text.contains("nTotalFrame=10"));
        // every property, in the order of their ids
        assertTrue(text, text.matches("(?s).*0x001F0110: EXPOSURE TIME.*0x00401110: BINNING.*0x00420180: BIT PER CHANNEL"
                + ".*0x00420210: IMAGE WIDTH.*0x00420220: IMAGE HEIGHT.*"));
        // A failure that main only prints, as an exception name in its output, would otherwise
        // pass every check above.
        assertFalse(text, text.contains("Exception"));

        // a real-valued, readable and writable property: its type code is one type
        assertEquals(java.util.EnumSet.of(DCAMPROPATTRIBUTE.TYPE_REAL, DCAMPROPATTRIBUTE.ATTR_WRITABLE,
                DCAMPROPATTRIBUTE.ATTR_READABLE), DCAMPROPATTRIBUTE.decodeFlags(0x00030003));
    }

    @Test
    public void previewShowsTheLivePatternAndStopsOnClose() throws Exception {
        DCAMPreviewFrame[] frame = new DCAMPreviewFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new DCAMPreviewFrame();
            frame[0].setVisible(true);
        });
        Thread.sleep(1000);
        // The upper slider reaches 4095, the same top of range that main prints as dataRange.
        assertEquals(4095, frame[0].maxSlider.getValue());
        SwingUtilities.invokeAndWait(frame[0].playCheckBox::doClick);
        Thread.sleep(1500);
        assertEquals(DCAM_STATUS.BUSY, frame[0].camera.getstatus());
        DCAMCamera.TransferInfo first = frame[0].camera.getTransferInfo(null);
        Thread.sleep(500);
        // Two transfer snapshots 500 ms apart must differ in frame count while live capture is on.
        assertTrue("frames keep coming", frame[0].camera.getTransferInfo(null).frameCount > first.frameCount);

        // Closing goes through WINDOW_CLOSING so the frame's own close handling runs; after it any
        // camera call must throw DCAMException, and the frame is then disposed separately.
        SwingUtilities.invokeAndWait(() -> frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING)));
        try {
            frame[0].camera.getstatus();
            fail("the camera is closed");
        } catch (DCAMException closed) {
        }
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
