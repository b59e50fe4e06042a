package dortatia.device;

/**
 * Axis interface for controlling linear actuators
 */
public abstract class Axis extends Device {
    
    //
    // Constants
    //
    
    /* Property names */
    
    public static final String positionProperty = "position";
    /**
     * These strings are the bean property keys, and AxisBeanInfo registers the limits and
     * resolution under them, so renaming one renames the exposed property.
     */
    public static final String velocityProperty = "velocity";
    public static final String lowerLimitProperty = "lowerLimit";
    public static final String upperLimitProperty = "upperLimit";
    public static final String resolutionProperty = "resolution";
    public static final String atLoadPositionProperty = "atLoadPosition";
    /**
     * Correction is in microns, unlike position, velocity and limits, which are in mm.
     */
    public static final String correctionProperty = "correction"; // in microns
    
    /**
     * Homes the axis
     * 
     * @return a DeviceCompletion object for waiting to completion
     */
    
    abstract public DeviceCompletion home(CompletionMode mode);
    
    /**
     * Returns the position of the axis in mm
     * 
     * @return axis position in mm
     * @throws DeviceException if the device is not open 
     */
    
    abstract public double getPosition() throws DeviceException;
    
    /**
     * Move the axis to a position, in mm
     * 
     * @param position the position to move to in mm
     * @param mode synchronous or asynchronous mode
     * 
     * @return a DeviceCompletion object for waiting to completion
     */
    
    abstract public DeviceCompletion moveTo(double position, CompletionMode mode);
    
    /**
     * Sets the position of the axis in mm. The axis will move to the absolute position
     * in synchronous mode. This is a "set" type method.
     * @param position the position to move to in mm
     */
    
    public void setPosition(double position) {
        // Always blocks in SYNC mode and drops the completion moveTo returns, so a caller that
        // needs the outcome must call moveTo directly.
        moveTo(position, CompletionMode.SYNC);
    }
    
    /**
     * Sets the axis velocity in mm/s
     * 
     * @param velocity the velocity in mm/s
     * @throws DeviceException if the velocity is invalid 
     */
    
    abstract public void setVelocity(double velocity) throws DeviceException;
    
    /**
     * Gets the axis velocity in mm/s 
     * 
     * @return the velocity in mm/s
     */
    
    abstract public double getVelocity();
    
    /**
     * Gets the lower limit in mm 
     * 
     * @return the low limit in mm
     */
    
    abstract public double getLowerLimit();

    /**
     * Sets the lower limit in mm 
     * 
     * @param lowerLimit the lower limit in mm
     */
    
    abstract public void setLowerLimit(double lowerLimit);
    
    /**
     * Gets the high limit in mm 
     * 
     * @return the high limit in mm
     */
    
    abstract public double getUpperLimit();

    /**
     * Sets the upper limit in mm 
     * 
     * @param upperLimit the high limit in mm
     */
    
    abstract public void setUpperLimit(double upperLimit);
    
    /**
     * Gets the resolution
     * 
     * @return the resolution
     */
    
    abstract public double getResolution();
    
    /**
     * Sets the resolution. Not supported by default.
     * 
     * @param resolution the resolution
     * @throws DeviceException always, with OPERATION_NOT_SUPPORTED
     */
    
    public void setResolution(double resolution) throws DeviceException {
        // Axes that can change resolution override this; on all others every call fails with
        // OPERATION_NOT_SUPPORTED.
        throw new DeviceException(
                DeviceErrorCode.OPERATION_NOT_SUPPORTED);
    }
    
    /**
     * Return true this axis is at the load position
     * 
     * @return true if this axis is at the load position
     */
    
    abstract public boolean isAtLoadPosition();
    
    /**
     * Gets the focus correction for this axis, in microns
     * 
     * @return the focus correction for this axis, in microns
     */
    
    abstract public double getCorrection();
    
    /**
     * Sets the focus correction for this axis, in microns
     * 
     */
    
    abstract public void setCorrection(double correction) throws DeviceException;
    
    /**
     * Moves to or from the load position
     * 
     * @param positionBool true moves to the load
     *        position, false moves from the load position
     * @param mode synchronous or asynchronous mode
     * @return a DeviceCompletion object for completion waiting
     */
    
    abstract public DeviceCompletion moveToLoadPosition(boolean positionBool, CompletionMode mode);
}
