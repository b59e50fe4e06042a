package dortatia.device;

import dortatia.FrameBuffer;

import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.Histogram;
import javax.media.jai.ROIShape;

/**
 * Takes an image and calculates the exposure. Looks at the ROI in the image to do this.
 * 
 *
 */

public class ExposureMeter extends Device implements Runnable {
    
    //
    // Constants
    //
    
    /**
     * Exposure meter takes a grabbed image and calculates the exposure for a region of interest
     * 
     * The ROI, x step size and y step size can be set. The target intensity can also be set.
     * 
     * After the setEnable() method is called the exposure meter will calculate a new histogram each time
     * a new exposure is set.
     * 
     * The meter will fire a change event whenever the exposure is changed.
     */
    
        /* Class name (for logging) */
        
        private static final String className = ExposureMeter.class.getName();
        
        /* Logger */
        
        static final Logger logger = Logger.getLogger(className);
        
        //
        // Properties
        //
        
        /* The image to be measured (could be in float, short, byte etc) */
        
        BufferedImage image = null;
        
        /**
         * Return the image which will be measured
         * 
         * @return the image which will be measured
         */
        
        public BufferedImage getImage() {
            logger.entering(className, "getImage");
            return image;
        }
        
        /**
         * Set the image to be measured
         * 
         * XxX copy for thread safety
         * 
         * @param image the image to be measured
         */
        
        public void setImage(BufferedImage image) {
            logger.entering(className, "setImage", image);
            // Only single-band images are measured; the histogram has one band and only band 0 is
            // read.
            assert image.getRaster().getNumBands() == 1;
            this.image = image;
        }
        
        /* The origin of the first sample in the region to examine */
        
        int xStart = 0;
        
        /**
         * Get the origin of the first sample along the X axis in the region to examine
         * 
         * @return the origin of the first sample along the X axis in the region to examine
         */
        
        public int getxStart() {
            return xStart;
        }

        /**
         * Set the origin of the first sample along the X axis in the region to examine
         * 
         * @param xStart the origin of the first sample along the X axis in the region to examine
         */
        
        public void setxStart(int xStart) {
            this.xStart = xStart;
        }

        /**
         * Get the origin of the first sample along the Y axis in the region to examine
         * 
         * @return the origin of the first sample along the Y axis in the region to examine
         */
        
        public int getyStart() {
            return yStart;
        }

        /**
         * Set the origin of the first sample along the Y axis in the region to examine
         * 
         * @param yStart the origin of the first sample along the Y axis in the region to examine
         */
        
        public void setyStart(int yStart) {
            this.yStart = yStart;
        }

        /**
         * Get the number of pixels to advance along the X axis in the region to examine
         * 
         * @return the number of pixels to advance along the X axis in the region to examine
         */        
        
        public int getxPeriod() {
            return xPeriod;
        }

        /**
         * Set the number of pixels to advance along the X axis in the region to examine
         * 
         * @param xPeriod the number of pixels to advance along the X axis in the region to examine
         */
        
        public void setxPeriod(int xPeriod) {
            // A period of 1 samples every pixel; 2 samples every second one, so a 100-pixel-wide
            // image gives 50 columns.
            this.xPeriod = xPeriod;
        }

        /**
         * Get the number of pixels to advance along the Y axis in the region to examine
         * 
         * @return the number of pixels to advance along the Y axis in the region to examine
         */

        public int getyPeriod() {
            return yPeriod;
        }

        /**
         * Set the number of pixels to advance along the Y axis in the region to examine
         * 
         * @param yPeriod the number of pixels to advance along the Y axis in the region to examine
         */
        
        public void setyPeriod(int yPeriod) {
            this.yPeriod = yPeriod;
        }

        /* Y origin of the first sample in the image */
        
        int yStart = 0;
        
        /* X step size in the image */
        
        int xPeriod = 1;

        /* Y step size in the image */
        
        int yPeriod = 1;

        /* The region of interest pixels to search (null for all pixels) */

        Shape roi = null;

        /* The roi shape used by JAI */
        
        transient ROIShape roiShape = null;
        
        /* The ROI to be measured */
        
        /**
         * @return the roi
         */
        
        public Shape getRoi() {
            logger.entering(className, "getRoi");
            return roi;
        }

        /**
         * @param roi the roi to set
         */
        
        public void setRoi(Shape roi) {
            logger.entering(className, "setRoi", roi);
            this.roi = roi;
            // The JAI shape is built once per roi change and reused for every frame; null counts
            // the whole image.
            this.roiShape = roi == null ? null : new ROIShape(roi);
        }
        
        /**
         * Target grey level to aim for
         */
        
        int target = 4096;

        /**
         * Return the target 
         * 
         * @return the target 
         */
        
        public int getTarget() {
            logger.entering(className, "getTarget");
            return target;
        }
        /**
         * Set the target and update the histogram change event
         * 
         * @param target the target to set
         */
        
        public static final String targetProperty = "target";
        
        public void setTarget(int target) {
            logger.entering(className, "setTarget", target);
            // The target is the histogram's upper bound, so it must be positive; an unchanged
            // value returns without an event.
            if (target <= 0)
                throw new IllegalArgumentException("target must be > 0");
            if (target == this.target)
                return;
            int old = this.target;
            this.target = target;
            // The histogram was built over 0..old target; dropping it makes calculateExposure
            // rebuild it with the new bound.
            histogram = null;
            firePropertyChange(targetProperty, Integer.valueOf(old), Integer.valueOf(target));
        }
        
        /**
         * The percentile to match in 0..1
         */
        
        double percentile = 0.95;

        /**
         * @return the percentile
         */
        
        public double getPercentile() {
            return percentile;
        }
        
        /**
         * @param percentile the percentile to set
         */
        
        public void setPercentile(double percentile) {
            // Passed straight to getPTileThreshold and expected in 0..1; no range check is made
            // here.
            this.percentile = percentile;
        }
         
        /* Histogram result of operation */

        Histogram histogram;
        
        public Histogram getHistogram() {
            logger.entering(className, "getHistogram");
            return histogram;
        }

        private boolean enabled = false;
       
        /**
         * True if the meter is enabled
         * @return the meterEnable
         */
        
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @param enabled set true to enable 
         */
        
        public void setEnabled(boolean enabled) {
            // Read by the service thread on each wakeup; while false, frames still arrive but no
            // exposure is computed.
            this.enabled = enabled;
        }

        /**
         * Thread which performs processing on a camera
         */
        
        private Thread thread;
        
        /**
         * Cleared before each wait and set while an exposure is being computed.
         */
        private boolean busy = false;
        
        /**
         * Create an exposure meter
         */
        
        public ExposureMeter() {
            logger.entering(className, "ExposureMeter");
        }
        
        //
        // Calculate
        //
        
        /**
         * Thread which runs the exposure meter
         */
        
        @Override
        public void run() {
            logger.entering(className, "run");

            // The loop ends only when isOpen() is false at the top; close() nulls the thread and
            // notifies to get here.
            for (;;) {
                try {
                    // If closed quit thread
                    
                    if (!isOpen())
                        break;
                    
                    // Wait for something to do XxX synchronize on this
                    
                    logger.finest("run() about to synchronised wait()");
                    // wait() needs this monitor, the same one propertyChange and close() notify
                    // under.
                    synchronized (this) {
                        logger.finest("run() in to synchronised wait()");
                        busy = false;
                        // Wait for something to do
                        wait();
                    }
                    
                    // A wakeup with no image, such as from an empty frame buffer or from close(),
                    // does nothing.
                    if (image != null) {
                        if (enabled && isOpen()) {
                            busy = true;
                            double oldExposure = exposure;
                            // The old value is kept so the event carries both old and new
                            // exposure.
                            exposure = calculateExposure();
                            firePropertyChange(exposureProperty, Double.valueOf(oldExposure), Double.valueOf(exposure));
                        }
                    }
                    
                } catch (Exception e) {
                    // Any exception, including an interrupt of wait(), is logged and the loop
                    // continues, so one bad frame does not stop the thread.
                    logger.log(Level.SEVERE, 
                    "Exception caught in HamamatsuCamera.run()", e);
                    continue;
                }
            }
            logger.exiting(className, "run");
        }
            
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            
            logger.entering(className,
                    "propertyChange",
                   String.format("channelName='%s' old=%s new=%s\n", 
                           event.getPropertyName(), event.getOldValue(),
                           event.getNewValue()));
            
            // Only events whose source is a Camera are handled; all others are ignored.
            if (!(event.getSource() instanceof Camera))
                return;
            // Property names are compared with ==, so cameras must fire events using the Camera
            // constants themselves, not equal strings built elsewhere.
            Camera camera = (Camera) event.getSource();

            // On a new frame grab the latest frame
            
            if (event.getPropertyName() == Camera.busyProperty) {
            } else if (event.getPropertyName() == Camera.frameCountProperty) {
                assert event.getNewValue() instanceof Integer;
                
                // The new frameCount value is used as the index of the frame to measure.
                int frameNumber = ((Integer) event.getNewValue()).intValue();

                synchronized (this) {
                    FrameBuffer frames = null;
                    frames = camera.getFrames();
                    // Cleared first so an empty or missing buffer leaves no image, which run()
                    // then skips.
                    image = null;
                    if (frames != null && frames.size() > 0)
                        image = frames.get(frameNumber);
                    // notify() suffices because only the one service thread waits on this monitor.
                    notify(); // wake up the ExposureMeter service thread after new frame arrives
                }
            }
        }
        
        /**
         * Aborts any current operation
         */
        
        @Override
        public void abort() {
            // Only logs; a calculation in progress runs to its end.
            logger.entering(className, "abort");            
        }
        
        /**
         * Open the exposure meter
         */
        
        @Override
        synchronized public void open() {
            logger.entering(className, "open");
            
            // A second open while the service thread is alive does nothing.
            if (isOpen())
                return;
            
            // The field is set before start(), so run()'s first isOpen() check sees a live thread.
            thread = new Thread(this, "ExposureMeter Service Thread");
            thread.start();
            
            // Fired after the thread starts so listeners see isOpen() as true.
            firePropertyChange(openProperty, Boolean.valueOf(false), Boolean.valueOf(true));
        }
        
        /**
         * Close the exposure meter and wait for the service thread to complete
         */
        
        @Override
        synchronized public void close() {
            try {
                logger.entering(className, "close");

                if (!isOpen())
                    return;

                Thread copy = thread;
                // Nulling the field makes isOpen() false, which run() checks after waking.
                thread = null;
                notify();
                try {
                    // Waits at most 500 ms for the thread to end; unlike join, wait releases the
                    // monitor, which the thread needs to leave its own wait
                    long end = System.currentTimeMillis() + 500;
                    while (copy.isAlive() && System.currentTimeMillis() < end)
                        wait(10);
                } catch (InterruptedException e) {
                    // An interrupted join is reported as OPERATION_FAILED.
                    throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Exposure meter failed to terminate", e);
                }
                
                firePropertyChange(openProperty, Boolean.valueOf(true), Boolean.valueOf(false));
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        /**
         * @return true if the service thread is alive
         */
        
        @Override
        public boolean isOpen() {
            logger.entering(className, "isOpen");
            if (thread == null)
                return false;
            // Open means the service thread exists and is alive; it is null after close().
            return thread.isAlive();
        }
        
        /**
         * Return true if the meter is carrying out an operation
         * 
         * @return true if the meter is carrying out an operation
         */
        
        @Override
        public boolean isBusy() {
            logger.entering(className, "isBusy");
            return busy; 
        }
        
        /**
         * Calculates the exposure for the new image
         * 
         */
        
        public static final String exposureProperty = "exposure";

        double exposure = 0;
        
        public double getExposure() {
            return exposure;
        }
        
        /**
         * Synchronously calculates the exposure of the image. This involves caclulating a percentile
         * for the image and comparing it to the target. The two values are ratio'd to get the exposure.
         * 
         * @return the new exposure
         */
        
        double calculateExposure() {
            logger.entering(className, "calculateExposure");

            // Returns 0 without touching the histogram when no image is set.
            if (image == null)
                return 0;

            if (histogram == null)
                histogram = new Histogram(256, 0d, target, 1);
            
            // Counts are cleared so each frame is measured on its own.
            histogram.clearHistogram();
            
            // Check for ROI then ROI Shape then bounds and sampling
            
            histogram.countPixels(
                    image.getRaster(), roiShape, xStart, yStart, xPeriod, yPeriod);
            
            // One threshold per band; with a single band there is one entry.
            double[] thresholds = histogram.getPTileThreshold(percentile);
            assert thresholds != null;
            assert thresholds.length == 1;


            // Number of saturated pixels

            // Fewer pixels are counted with a region of interest or a period above one
            assert image.getWidth() * image.getHeight() >= histogram.getTotals()[0];
            double ave = histogram.getMean()[0];
            int lastBin = histogram.getNumBins(0) - 1;
            // Pixels counted in the last bin, the top 1/256 of 0..target, are treated as
            // saturated.
            int saturate = histogram.getSubTotal(0, lastBin, lastBin);
            double lastBinLow = histogram.getBinLowValue(0, lastBin) ;
            // Only logged; for target 4096 this is 4096 / 256 = 16.
            double binSize = (histogram.getHighValue(0) - histogram.getLowValue(0)) / histogram.getNumBins(0);
            
            // Without saturation the result is the percentile level relative to the last bin's low
            // edge: a threshold of 2040 with target 4096 gives 2040 / 4080 = 0.5.
            if (saturate <= 0)
                exposure = thresholds[0] / lastBinLow;
            else {
                
                // If pixels are saturating we want to find out what the exposure would have to be to 
                // bring the number up to the saturation level.

                exposure = (double) (-saturate) / histogram.getTotals()[0];
            }
            
            logger.fine(String.format("percentile=%g=%g exposure=%g mean=%g saturate=%d totals=%d binWidth=%g lastBinLowValue=%g", 
                    percentile, thresholds[0], exposure, ave, saturate, histogram.getTotals()[0], binSize, lastBinLow));
            

            StringBuffer sb = new StringBuffer();
            sb.append(
                    String.format("\twidth=%d height=%d\n\tbins=",
                    image.getWidth(), image.getHeight()));
            assert histogram.getTotals()[0] <=
                image.getHeight() * image.getWidth();
            return exposure;
        }

        /**
         * Rethrows a throwable, including checked exceptions, without declaring it
         */

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // Same pattern as DeviceCompletion: lets checked exceptions leave close() undeclared.
            throw (T) thrown;
        }
    }
