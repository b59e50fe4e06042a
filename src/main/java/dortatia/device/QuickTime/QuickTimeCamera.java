/*
 * Captures video frames from a QuickTime sequence grabber into a FrameBuffer on a background
 * service thread. open starts the QuickTime session, sizes an offscreen graphics world to the
 * video source and starts the thread. acquireFrames starts recording on the grabber, sizes the
 * buffer and arms a pending completion. The thread then grabs each frame, strips row padding into
 * image and copies it into the next buffer slot. recording, completion, frameCounter and
 * framesRequested are shared between callers and the thread and are changed under the object's
 * lock, while completions are notified outside it.
 */
package dortatia.device.QuickTime;

import dortatia.FrameBuffer;
import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.vecmath.Vector2d;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

//requires quicktime.jar in classpath
public class QuickTimeCamera extends Camera implements Runnable
{

    SequenceGrabber grabber;
    SGVideoChannel videoChannel;
    QDRect bounds;
    QDGraphics graphics;
    /**
     * Raw grabber pixels, one int per pixel including any row padding, sized rowPixels times
     * height in open.
     */
    public int[] pixels;
    /**
     * Ints per row of the pixel map, which can exceed width when rows are padded.
     */
    int rowPixels;
    int width;
    int height;
    /**
     * Set by acquireFrames and cleared by abort or when the requested count is reached; the
     * service thread grabs only while it is true.
     */
    boolean recording = false;
    /**
     * Frames copied since the last acquireFrames, read without the lock by getFrameCount.
     */
    int frameCounter;
    boolean paused;
    BufferedImage image = null;
    private transient DeviceCompletion completion;
    private transient BufferedImage[] images = null;
    private transient int imageIndex = 0;
    /** The acquired frames, and how many were asked for (negative: until aborted) */
    private transient FrameBuffer frames = new FrameBuffer();
    /**
     * Compared with frameCounter after each frame; a negative request is never matched, so
     * recording goes on until abort.
     */
    private transient int framesRequested = 0;

    @Override
    public boolean isOpen()
    {
        return QTSession.isInitialized();
    }

    private void reset()
    {
    }

    @Override
    public void abort()
    {
        // Swaps out the completion under the lock and notifies it outside, so listeners run
        // without holding this object; a second abort finds null and notifies nothing.
        DeviceCompletion aborted;
        synchronized (this)
        {
            aborted = completion;
            completion = null;
            recording = false;
        }
        if (aborted != null)
        {
            aborted.notifyCompletion(DeviceErrorCode.ABORTED);
        }
    }

    @Override
    public DeviceCompletion acquireFrames(CompletionMode mode, int frameCount)
    {
        QTFile qtFile;
        try
        {
            qtFile = new QTFile(new File("NoFile"));

            try
            {
                grabber.setDataOutput(null, 32);

                grabber.prepare(true, true);

                grabber.startRecord();
            }
            catch (QTException e)
            {
                throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
                                          "failed to capture image",
                                          e);
            }
        }
        catch (Throwable error)
        {
            // rethrow passes the error on unchanged, checked or not, without wrapping it.
            throw rethrow(error);
        }
        // The service thread grabs the frames, as the emulated camera's does.
        abort();
        DeviceCompletion pending;
        synchronized (this)
        {
            frameCounter = 0;
            framesRequested = frameCount;
            // Sized to the absolute count, so a request of -3 keeps a ring of three images that
            // the thread overwrites in turn.
            frames.ensureImages(Math.abs(frameCount), width, height, BufferedImage.TYPE_INT_RGB);
            if (frameCount == 0)
            {
                // A count of zero completes at once; recording stays false, so the thread copies
                // nothing.
                return new DeviceCompletion(DeviceErrorCode.NO_ERROR);
            }
            pending = completion = new DeviceCompletion(DeviceErrorCode.PENDING);
            recording = true;
            // Wakes the service thread from its 200 ms wait so the first grab need not wait out
            // the timeout.
            notify();
        }
        if (mode == CompletionMode.SYNC)
        {
            // SYNC blocks until the service thread or abort notifies the completion.
            pending.waitIndefinitely();
        }
        return pending;
    }

    @Override
    public int getFrameCount()
    {
        return frameCounter;
    }

    @Override
    public FrameBuffer getFrames()
    {
        return frames;
    }

    @Override
    public double getExposureTime()
    {
        return 0;
    }

    @Override
    public void setExposureTime(double exposureTime)
    {
    }

    @Override
    public double getGain()
    {
        return 0;
    }

    @Override
    public void setGain(double gain)
    {
    }

    final Dimension binning = new Dimension(1, 1);
    Vector2d pixelSize = new Vector2d(0.01, 0.01);

    @Override
    public Dimension getBinning()
    {
        return binning;
    }

    @Override
    public void setBinning(Dimension dimension) throws DeviceException
    {
        throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED);
    }

    public Object[] getMetadata()
    {
        return null;
    }

    @Override
    public Vector2d getPixelSize()
    {
        return null;
    }

    /**
     * Copies the grabber's pixels into pixels, then packs the rows to width: with width 640 and
     * 656 ints per row, row 2 is read from offset 1312 and written at 1280.
     */
    void copyFrame()
    {
        graphics.getPixMap().getPixelData().copyToArray(0, this.pixels, 0, pixels.length);
        int[] copy = new int[width * height];
        // strip the row padding
        if (rowPixels != width)
        {
            for (int i = 0; i < height; i++)
            {
                System.arraycopy(pixels, i * rowPixels, copy, i * width, width);
            }
        }
        else
        {
            System.arraycopy(pixels, 0, copy, 0, copy.length);
        }
        // image is reused for every frame, so its contents must be copied into the buffer before
        // the next grab.
        image.getRaster().setDataElements(0, 0, width, height, copy);
    }

    public void run()
    {
        // Runs until the QuickTime session is closed: while frames are asked for, each pass lets
        // the grabber work, copies its frame into image and from there into the frame buffer.
        while (isOpen())
        {
            try
            {
                synchronized (this)
                {
                    if (!recording)
                    {
                        wait(200);
                        continue;
                    }
                }
                grabber.idle();
                grabber.update(null);
                copyFrame();
                DeviceCompletion done = null;
                int next;
                synchronized (this)
                {
                    // Checked again because abort may have run while the grabber worked without
                    // the lock; that frame is then dropped.
                    if (!recording)
                    {
                        continue;
                    }
                    next = ++frameCounter;
                    // The slot follows the counter modulo the buffer size: with three slots,
                    // frames 1, 2, 3, 4 go to slots 1, 2, 0, 1.
                    imageIndex = next % frames.size();
                    frames.get(imageIndex).setData(image.getRaster());
                    // Only an exact match ends recording.
                    if (next == framesRequested)
                    {
                        done = completion;
                        completion = null;
                        recording = false;
                    }
                }
                // Fired outside the lock, with the previous and new counter.
                firePropertyChange(frameCountProperty, next - 1, next);
                if (done != null)
                {
                    done.notifyCompletion(DeviceErrorCode.NO_ERROR);
                }
            }
            catch (Exception e)
            {
                // Any failure while grabbing ends the acquisition as aborted, and the loop goes
                // back to waiting.
                abort();
            }
        }
    }

    @Override
    public synchronized void open()
    {
        // Opening again while the session is initialised does nothing, so a second open starts no
        // second service thread.
        if (isOpen())
        {
            return;
        }
        try
        {
            QTSession.open();

            grabber = new SequenceGrabber();
            SGVideoChannel videoChannel = new SGVideoChannel(grabber);

            bounds = videoChannel.getSrcVideoBounds();

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Sources taller than the screen height minus 40 pixels are shrunk to 640 by 480.
            if (bounds.getHeight() > screenSize.height - 40)
            {
                bounds.resize(640, 480);
            }
            graphics = new QDGraphics(bounds);
            grabber.setGWorld(graphics, null);

            videoChannel.setBounds(bounds);
            videoChannel.setUsage(7);                           // record, preview and play during record
            videoChannel.setFrameRate(0);                               // max possible
            videoChannel.setCompressorType(2037741106);  // 'yuv2', an uncompressed data type

            width = bounds.getWidth();
            height = bounds.getHeight();

            // Row bytes divided by four gives ints per row, since each pixel is held in one int.
            rowPixels = graphics.getPixMap().getPixelData().getRowBytes() / 4;
            pixels = new int[rowPixels * height];

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            // The thread runs until isOpen turns false, which close brings about by closing the
            // session.
            serviceThread = new Thread(this, "QuickTime Service Thread");
            serviceThread.start();
        }
        catch (QTException e)
        {
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
                                      "failed to open quicktime camera",
                                      e);
        }
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    transient Thread serviceThread;

    @Override
    public void close()
    {
        // Aborting first reports ABORTED to any waiter; closing the session then makes isOpen
        // false and ends the service thread's loop.
        abort();
        QTSession.close();
    }

    @Override
    public int getBitDepth()
    {
        return 8;
    }

    /**
     * Throws t as its own type through an unchecked signature; the return type only lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
