package dortatia.device;

import java.util.logging.Logger;

/**
 * Allows a device to return the result of an asynchronous operation.
 * 
 * notifyCompletion must only be called once. 
 * 
 * waitForCompletion can be called once but may be called again.
 */

public class DeviceCompletion {
    
    /** Class name (for logging) */
    
    private static final String className = DeviceCompletion.class.getName();
    
    /** Logger */
    
    static final Logger logger = Logger.getLogger(className);
    
    /** Error code for the operation */
    
    protected transient DeviceErrorCode errorCode = DeviceErrorCode.NO_ERROR;
    
    /**
     * Constructs a DeviceCompletion with a state, which can be either PENDING or NO_ERROR.
     * 
     * The state allows to distinguish successfully completed operations from unfinished
     * operations.
     * 
     * @param errorCode
     *            the code for the operation, either PENDING or NO_ERROR
     */
    
    public DeviceCompletion(DeviceErrorCode errorCode) {
        // This check runs only with assertions enabled; without them any code is stored.
        assert errorCode == DeviceErrorCode.PENDING 
             || errorCode == DeviceErrorCode.NO_ERROR;
        this.errorCode = errorCode;
    }
    
    /**
     * Notifies all waiting clients of the completion of the operation (waking 
     * up all threads waiting in waitForCompletion). It also sets the error.
     * 
     * @param errorCode
     *            error code
     */
    
    synchronized public void notifyCompletion(DeviceErrorCode errorCode) {
        assert errorCode != DeviceErrorCode.PENDING;
        // Once the code leaves PENDING it never changes, so a second notify, or any notify on a
        // completion built with NO_ERROR, throws.
        if (this.errorCode != DeviceErrorCode.PENDING) {
            throw new IllegalArgumentException(
            "notifyCompletion called more than once");
        }
        // Repeats the assert above so PENDING is rejected even with assertions off.
        if (errorCode == DeviceErrorCode.PENDING) {
            throw new IllegalArgumentException(
            "notifyCompletion called with " + "device="
            + errorCode);
        }
        this.errorCode = errorCode;
        // Wakes every thread in waitForCompletion; each rechecks the loop condition.
        notifyAll();
    }
    
    /**
     * Wait indefinitely for completion
     */
    
    synchronized public void waitIndefinitely() {
        // Half of Long.MAX_VALUE, so adding the current time in milliseconds cannot overflow into
        // a negative deadline.
        waitForCompletion(Long.MAX_VALUE / 2);
    }

    /** Same as notifyCompletion */

    public void complete(DeviceErrorCode errorCode) { notifyCompletion(errorCode); }

    /** Same as waitIndefinitely */

    public void waitForCompletion() { waitIndefinitely(); }
    
    /**
     * Waits for the operation to completion for a maximum timeout period in
     * milliseconds.
     * 
     * Throws a DeviceException if the operation could not be completed within a
     * reasonable time period. The catcher needs to abort the operation.
     * 
     * @param milliseconds
     *            number of milliseconds to wait
     * @throws DeviceException
     *             if the operation could not completed within milliseconds
     *             or completed with an error
     */
    
    synchronized public void waitForCompletion(long milliseconds) {
        try {
            logger.entering(className, "waitForCompletion", milliseconds);
            // The deadline is fixed once, so after a spurious wakeup only the remaining time is
            // waited.
            long tTimeout = System.currentTimeMillis() + milliseconds;
            while (errorCode == DeviceErrorCode.PENDING) {
                logger.finest("in while loop");
                try {
                    long tNow = System.currentTimeMillis();
                    // Checking before waiting means a zero or negative timeout on a pending
                    // operation throws at once, and wait is never called with 0, which would wait
                    // forever.
                    if (tNow >= tTimeout) {
                        throw new DeviceException(
                        DeviceErrorCode.TIMED_OUT);
                    }
                    wait(tTimeout - tNow);
                } catch (InterruptedException e) {
                    // An interrupt is reported as TIMED_OUT, with the InterruptedException as
                    // cause.
                    throw new DeviceException(
                    DeviceErrorCode.TIMED_OUT, e);
                }
            }
            if (errorCode != DeviceErrorCode.NO_ERROR) {
                throw new DeviceException(errorCode);
            }
        } catch (Throwable e) {
            // DeviceException is checked but undeclared here; it propagates unchanged. Since the
            // compiler does not know this, callers must catch Exception or Throwable to handle it.
            throw rethrowUnchecked(e);
        }
    };
    
    /**
     * @return the errorCode of this completion
     */
    
    public DeviceErrorCode getError() {
        return errorCode;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceCompletion [error=").append(errorCode).append(
        "]");
        return builder.toString();
    }
    
    /**
     * Rethrows a throwable, including checked exceptions, without declaring it
     */
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the erased cast passes any
        // throwable through; the return type lets callers write "throw rethrowUnchecked(e)".
        throw (T) thrown;
    }
    
}
