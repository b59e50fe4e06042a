package dortatia.device;

import dortatia.FrameBuffer;

import java.awt.Dimension;

import javax.vecmath.Vector2d;

/**
 * ExposureMeter takes the new value of a frameCountProperty event as an index into getFrames(), so
 * cameras must fire that property with an Integer value.
 */
abstract public class Camera extends Device {
    
    /**
     * Camera provide access to the imaging capability of a device.
     * The acquireFrames class will initiate acquisition, in either
     * synchronous or asynchronous mode. The method getFrames will
     * return an object which stores frames retrieved from a camera.
     * 
     * Frames are returned in a buffer, which is a first in first
     * out (FIFO) buffer. The property frameCount determines how many
     * frames are kept in the buffer.
     * 
     * Camera acquires frames in a circular buffer, keeping the last
     * frameCount frames. Set the frameCount to zero for default
     * operation. This will give one frame per acquistion call.
     * 
     * When the frameCount increases the task which reads frames should stop
     * before the call to setFrameCount() and restart again after the 
     * frameCount has changed.
     * 
     * Set the frameCount to equal to or less than the number of frames 
     * which will be read so that no new frames are left in the buffer. 
     * These frames from one acquistion will confuse the next acquisition.
     * 
     */
    
    //
    // Constants
    //
    
    /* Property names */
    
    public static final String frameCountProperty = "frameCount";
    public static final String framesChangedProperty = "framesChanged";
    public static final String exposureTimeProperty = "exposureTime";
    public static final String gainProperty = "gain";
    public static final String bitDepthProperty = "bitDepth";
    public static final String binningProperty = "binning";
    public static final String pixelSizeProperty = "pixelSize";

    /**
     * Acquire the given number of frames
     * 
     * The call returns after or during parameter checking. The we must call
     * waitForCompletion() to wait for acquisition count synchronous frames.
     * 
     * @param mode synchronous or asynchronous
     * @param count number of frames
     * @return DeviceCompletion objec for determining comletion
     */
    
    abstract public DeviceCompletion acquireFrames(CompletionMode mode, int count);
    
    /**
     * Get the number of frames in the circular buffer
     * 
     * @return the number of frames in the circular buffer
     */
    
    abstract public int getFrameCount();
    
    /**
     * Get all the frames acquired
     * 
     * The frame buffer itself is returned. The frames should be used with care. 
     * New frames may replace existing frames if the buffer overflows.
     * 
     * @return the frame buffer
     */
    
    abstract public FrameBuffer getFrames();
    
    /**
     * Get the exposure time in milliseconds
     * 
     * @return the exposure time in milliseconds
     */
    
    abstract public double getExposureTime();
    
    /**
     * Set the exposure time in milliseconds
     * 
     * @param time the exposure time in milliseconds
     * 
     * @throws DeviceException
     */
    
    abstract public void setExposureTime(double time) 
        throws DeviceException;
    
    abstract public double getGain();
    
    abstract public void setGain(double gain) throws DeviceException;
  
    /**
     * Get the number of bits per pixel 
     * 
     * @return the number of bits per pixel
     */
    
    abstract public int getBitDepth();
    
    abstract public Dimension getBinning();
    
    abstract public void setBinning(Dimension binning) 
        throws DeviceException;
    
    /**
     * X and Y pixel sizes are held separately, so pixels need not be square.
     */
    abstract public Vector2d getPixelSize();
    
    /**
     * Default method for automatically capturing images, updating the exposure
     * time as we go. This method can be overridden for more more sophisticated
     * capture, eg an orbital scan.
     *
     */
    
    public DeviceCompletion autoCapture(CompletionMode mode, int count) {
        // In ASYNC mode the completion starts PENDING so waiters block until notifyCompletion; in
        // SYNC mode it starts NO_ERROR, which needs no notification.
        DeviceCompletion completion = new DeviceCompletion(mode == CompletionMode.ASYNC ? DeviceErrorCode.PENDING
                : DeviceErrorCode.NO_ERROR);
        AutoCaptureRunnable runnable = new AutoCaptureRunnable(completion, this, count);
        if (mode == CompletionMode.SYNC)
            runnable.run();
        else
            new Thread(runnable, "autoCapture Thread").start();
        return completion;
    }
}
