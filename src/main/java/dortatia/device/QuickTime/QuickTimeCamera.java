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
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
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

    /**
     * Rows in pixels are rowPixels ints wide, so each row may carry padding past width; copyFrame
     * and run strip it.
     */
    SequenceGrabber grabber;
    SGVideoChannel videoChannel;
    QDRect bounds;
    QDGraphics graphics;
    public int[] pixels;
    int rowPixels;
    int width;
    int height;
    boolean recording = true;
    int frameCounter;
    boolean paused;
    BufferedImage image = null;
    private transient DeviceCompletion completion;
    private transient BufferedImage[] images = null;
    private transient int imageIndex = 0;

    @Override
    public boolean isOpen()
    {
        // Open state follows the process-wide QuickTime session, not this instance, so any other
        // session holder also makes this report open.
        return QTSession.isInitialized();
    }

    private void reset()
    {
    }

    @Override
    public void abort()
    {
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
                // Output goes to no file, so recorded frames only reach the offscreen graphics
                // that copyFrame reads.
                grabber.setDataOutput(null, 32);

                grabber.prepare(true, true);

                grabber.startRecord();
                // Each pass lets the grabber work, redraws into the offscreen graphics, then
                // copies that frame into pixels.
                while (recording)
                {
                    grabber.idle();
                    grabber.update(null);
                    copyFrame();
                }
            }
            catch (QTException e)
            {
                // Only QuickTime failures become a DeviceException; other throwables leave
                // unchanged through rethrow.
                throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
                                          "failed to capture image",
                                          e);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw rethrow(error);
        }
    }

    @Override
    public int getFrameCount()
    {
        return 0;
    }

    @Override
    public FrameBuffer getFrames()
    {
        return null;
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
        // Binning stays fixed at 1x1.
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

    void copyFrame()
    {
        // Copies whole padded rows; pixels was sized rowPixels * height in open, so this fills it
        // exactly.
        graphics.getPixMap().getPixelData().copyToArray(0, this.pixels, 0, pixels.length);
        int[] copy = new int[width * height];
        // strip the row padding
        if (rowPixels != width)
        {
            for (int i = 0; i < height; i++)
            {
                // Copies only the first width ints of each padded row, e.g. 640 of 656 when rows
                // are padded by 16 ints.
                System.arraycopy(pixels, i * rowPixels, copy, i * width, width);
            }
        }
        frameCounter++;
    }

    public void run()
    {
        DataBuffer dataBuffer = image.getData().getDataBuffer();
        int bytes = dataBuffer.getSize() * DataBuffer.getDataTypeSize(dataBuffer.getDataType());
        // A TYPE_INT_RGB image keeps its pixels in ints, so the cast holds; with assertions off a
        // wrong type fails at the cast instead.
        assert dataBuffer instanceof DataBufferInt;
        DataBufferInt dbi = (DataBufferInt) dataBuffer;

        // Runs until the QuickTime session is closed, reading the same offscreen graphics as
        // copyFrame.
        while (isOpen())
        {

            graphics.getPixMap().getPixelData().copyToArray(0, this.pixels, 0, pixels.length);
            if (rowPixels != width)
            {
                for (int i = 0; i < height; i++)
                {
                }
                continue;
            }

            frameCounter++;
        }
    }

    @Override
    public synchronized void open()
    {
        // The session is process-wide, so a second open on any instance returns without building a
        // grabber.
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
            // A source taller than the screen height less 40 is capped at 640x480 before the
            // offscreen graphics is built from bounds.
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

            // Each 32-bit pixel is one int of 4 bytes; rows may be padded, so rowPixels can exceed
            // width.
            rowPixels = graphics.getPixMap().getPixelData().getRowBytes() / 4;
            pixels = new int[rowPixels * height];

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            // Started last because run reads image, graphics and pixels, which must all exist by
            // then.
            serviceThread = new Thread(this, "QuickTime Service Thread");
            serviceThread.start();
        }
        catch (QTException e)
        {
            try
            {
                open();
            }
            catch (DeviceException nestedError)
            {
            }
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
        QTSession.close();
    }

    @Override
    public int getBitDepth()
    {
        return 8;
    }

    /**
     * T is inferred as an unchecked type, so checked exceptions pass out unwrapped; the return
     * type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
