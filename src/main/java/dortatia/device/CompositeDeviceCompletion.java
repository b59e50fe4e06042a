package dortatia.device;

import java.util.logging.Logger;

/**
 * This is a composite object which can be returned by multi-actuator components like XY stages
 * 
 * All that it does is contain an array of DeviceCompletion objects for dispatching 
 * waitForCompletion calls.
 *
 */

class CompositeDeviceCompletion extends DeviceCompletion {
	
	// Class name (for logging)
	
	private static final String className = CompositeDeviceCompletion.class.getName();

	// Logger
	
	static final Logger logger = Logger.getLogger(className);
	
	// Completions to wait for
	
	DeviceCompletion[] completions;
	
	/**
	 * Creates a composite completion
	 * 
	 * @param completions the array of completions
	 */
	
	CompositeDeviceCompletion(DeviceCompletion[] completions)
	{
		// The base code is NO_ERROR because the children carry the real state; both overrides
		// below dispatch to them instead of using the inherited field.
		super(DeviceErrorCode.NO_ERROR);
		this.completions = completions;
	}
	
	/**
	 * Wait for completion of all the completions
	 * 
	 * @param milliseconds the number of milliseconds before timeout occurs
	 */
	
	@Override
	public void waitForCompletion(long milliseconds) {
		// One deadline is shared by all children, so each wait gets only what is left: with 1000
		// ms, a first child taking 700 ms leaves 300 ms for the next. A still-pending child
		// reached after the deadline times out at once.
		long tTimeout = System.currentTimeMillis() + milliseconds;
		for (DeviceCompletion completion : completions)
		{
		    logger.severe(String.format("waiting for %s", completion));
		    // Null entries are skipped while waiting.
		    if (completion != null)
			    completion.waitForCompletion(tTimeout 
					- System.currentTimeMillis());
		}
	}
	
    /**
     * Gets the first error in the array of DeviceCompletion objects
     * 
     * If all the errors are NO_ERROR, then return NO_ERROR.
     * 
     * If one completion is PENDING, return PENDING
     * Otherwise return the first error code in the array. 
     * 
     * @return error code
     */
	
    @Override
	public DeviceErrorCode getError() {
		DeviceErrorCode result = DeviceErrorCode.NO_ERROR;
		// PENDING does not stop the scan, so a later real error still wins: [PENDING, ABORTED]
		// gives ABORTED, while [NO_ERROR, PENDING] gives PENDING.
		for (DeviceCompletion completion : completions)
			if (completion.getError() == DeviceErrorCode.PENDING)
				result = DeviceErrorCode.PENDING;
			else if (completion.getError() != DeviceErrorCode.NO_ERROR)
				return completion.getError();
		return result;
	}
}
