package dortatia.device;

import dortatia.Bean;

/**
 * Base for all devices; as a Bean it fires property changes named by these constants, for example
 * openProperty when a device opens or closes.
 */
abstract public class Device extends Bean {
    
    //
    // Constants
    //
    
    /* Property names */
    
    public static final String openProperty = "open";
    public static final String busyProperty = "busy";
    
 	/**
	 * Cancels any current long running operation.
	 * 
	 * The Component must stop as soon as possible. 
	 * 
	 * The component must be prepared to receive commands following 
	 * the abort operation.
	 */

	abstract public void abort();
    
    /**
     * Open the device 
     */
    
    abstract public void open();
	
	/**
	 * Closes the component and releases all resources.
	 */ 
	
	abstract public void close();

	
	/**
	 * Return true if the component is open
	 * 
	 * @return true if the component is open
	 */
	
	abstract public boolean isOpen();

	/**
	 * Returns true if an operation is in progress
	 * 
	 * @return true if an operation is in progress
	 */

	abstract public boolean isBusy();
		
	/**
	 * Gets the root instrument for the device
	 * 
	 * @return the root instrument
	 */
	
	public Instrument getInstrument() {
		// The cast requires the bean tree's root to be an Instrument; any other root type throws
		// ClassCastException.
		return (Instrument) getRoot();
	}
}
