package dortatia.device;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Capture thread of Camera.autoCapture: acquires the frames one by one and, between frames,
 * corrects the camera's exposure time from the instrument's exposure meter.
 */
class AutoCaptureRunnable implements Runnable {

    private static final String className = AutoCaptureRunnable.class.getName();
    static final Logger logger = Logger.getLogger(className);

    final DeviceCompletion completion;
    final Camera camera;
    final int count;

    AutoCaptureRunnable(DeviceCompletion completion, Camera camera, int count) {
        this.completion = completion;
        this.camera = camera;
        this.count = count;
    }

    @Override
    public void run() {
        logger.entering(className, "run", count);
        DeviceErrorCode result = DeviceErrorCode.NO_ERROR;
        try {
            Instrument instrument = camera.getRoot() instanceof Instrument ? camera.getInstrument() : null;
            ExposureMeter meter = instrument == null ? null : instrument.getExposureMeter();
            for (int i = 0; i < count; i++) {
                camera.acquireFrames(CompletionMode.SYNC, 1);
                if (meter == null || i == count - 1)
                    continue;
                // The meter measures the frame on its own thread once the camera fires frameCount.
                Thread.sleep(20);
                while (meter.isBusy())
                    Thread.sleep(5);
                double exposure = meter.getExposure();
                // A positive exposure is the measured level over the target; a negative one is the
                // saturated fraction, so the time is halved.
                double time = camera.getExposureTime();
                if (exposure > 0)
                    time = time / exposure;
                else if (exposure < 0)
                    time = time / 2;
                logger.fine(String.format("frame %d exposure=%g new exposure time=%g", i, exposure, time));
                if (time > 0 && time != camera.getExposureTime())
                    camera.setExposureTime(time);
            }
        } catch (DeviceException e) {
            logger.log(Level.SEVERE, "autoCapture failed", e);
            result = e.getErrorCode();
        } catch (InterruptedException e) {
            result = DeviceErrorCode.ABORTED;
        }
        // A SYNC completion starts as NO_ERROR and needs no notification.
        if (completion.getError() == DeviceErrorCode.PENDING)
            completion.notifyCompletion(result);
        else if (result != DeviceErrorCode.NO_ERROR)
            throw new DeviceException(result);
    }
}
