package dortatia.device;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Base for stages whose children at X_INDEX, Y_INDEX and Z_INDEX are the three axes; subclasses
 * provide the axis access, motion, velocity and correction operations.
 */
public abstract class XYZStage extends Device
{
	/** Child indexes of the X, Y, and Z axes. */
	public static final int X_INDEX = 0, Y_INDEX = 1, Z_INDEX = 2;

	/**
	 * Returns the X axis at index X_INDEX.
	 */
	public abstract Axis getXAxis();

	/**
	 * Returns the Y axis at index Y_INDEX.
	 */
	public abstract Axis getYAxis();

	/**
	 * Returns the Z axis at index Z_INDEX.
	 */
	public abstract Axis getZAxis();

	/**
	 * Starts calibrating the axes.
	 * Pass SYNC to mode to wait for completion to finish.
	 * @throws DeviceException
	 */
	public abstract DeviceCompletion calibrate(CompletionMode mode) throws DeviceException;

	/**
	 * Returns the current position of the stage.
	 */
	public abstract Point3d getPosition();

	/**
	 * Moves the stage to the specified position and waits until the move operation completes.
	 * @throws DeviceException
	 */
	public void setPosition(Point3d position) throws DeviceException
	{
		// This is a blocking call: it delegates with SYNC, so it returns only after the completion
		// wait, and the completion object is discarded.
		setPositionAsync(position, CompletionMode.SYNC);
	}
	
	/**
	 * Sets the stage to the specified position.
	 * The returned completion object can be used to detect the end of the move operation.
	 * Pass SYNC to mode to block until the move operation completes.
	 * @throws DeviceException
	 */
	public abstract DeviceCompletion setPositionAsync(Point3d position, CompletionMode mode)
	        throws DeviceException;

	/**
	 * Sets the stage velocity.
	 * @throws DeviceException
	 */
	public abstract void setVelocity(Vector3d velocity) throws DeviceException;

	/**
	 * Gets the stage current velocity.
	 */
	public abstract Vector3d getVelocity();
	
	/** Channel name used for correction change notifications. */
	public static final String CORRECTION_PROPERTY = "correction";

	/**
	 * Sets the position correction values for each axis.
	 * @throws DeviceException
	 */
	public abstract void setCorrection(Vector3d correction) throws DeviceException;
	
	/**
	 * Gets the position correction values for each axis.
	 * @return position correction values for each axis
	 */
	public abstract Vector3d getCorrection();
}
