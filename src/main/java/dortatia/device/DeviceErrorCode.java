package dortatia.device;

/**
 * Error code returned by a device.
 */

public enum DeviceErrorCode {
    /** Operation still in progress */
    PENDING, 
    /** No error */
    NO_ERROR, 
    /** User asked for operation to be aborted */
    ABORTED, 
    /** Operation didn't complete within the specified timeout */
    TIMED_OUT, 
    /** Operation not implemented by this device */
    OPERATION_NOT_SUPPORTED, 
    /** Bad parameters passed to operation */
    ILLEGAL_PARAMETER, 
    /** Device not found */
    DEVICE_NOT_FOUND, 
    /** Device not open */
    DEVICE_NOT_OPEN, 
    /** Device busy */
    DEVICE_BUSY, 
    /** Device in use */
    DEVICE_IN_USE, 
    /** Operation failed */
    OPERATION_FAILED, 
    /** Insufficent memory */
    INSUFFICENT_MEMORY
}
