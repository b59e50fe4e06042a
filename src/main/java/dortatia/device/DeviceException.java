/*
 * Unchecked exception that carries a DeviceErrorCode, so device calls can report failures without
 * throws clauses; each constructor stores the code alongside the usual message and cause.
 */
package dortatia.device;

/**
 * Device exception
 *
 */

public class DeviceException extends RuntimeException {
    
    private static final long serialVersionUID = 8809516973645260514L;
    
    /**
     * Return the error code
     * 
     * @return the error code
     */
    
    public DeviceErrorCode getErrorCode() {
        return errorCode;
    }
    
	/**
	 * Starts as NO_ERROR, but every constructor overwrites it with the code the caller passes.
	 */
	DeviceErrorCode errorCode = DeviceErrorCode.NO_ERROR;
	
    public DeviceException(DeviceErrorCode errorCode) {
        super();
        this.errorCode = errorCode;
    }
    
    public DeviceException(DeviceErrorCode errorCode, String msg) {
    	super(msg);
        this.errorCode = errorCode;
    }
    
    public DeviceException(DeviceErrorCode errorCode, Throwable cause) {
    	super(cause);
        this.errorCode = errorCode;
    }

    public DeviceException(DeviceErrorCode errorCode, String msg, Throwable cause) {
    	super(msg, cause);
        this.errorCode = errorCode;
    }
    
    @Override
    public String toString() {
        // An exception built with only a code formats as, for example, error=TIMED_OUT msg=null
        // cause=null.
        return String.format(
        		"DeviceException error=%s msg=%s cause=%s", 
        		errorCode.name(), getMessage(), getCause());
    }
}
