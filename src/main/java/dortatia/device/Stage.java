package dortatia.device;

import dortatia.Bean;
import dortatia.device.emulated.EmulatedAxis;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

/** Stage device.
 *  Instances of this class represent stage devices that contain one axis device for each of the X, Y and
 *  Z axes. The axis device implementations are created dynamically through the text specified for the
 *  XAxisModel, YAxisModel and ZAxisModel properties, respectively.
 */
public class Stage extends XYZStage
{
	/**
	 * Names of the bound properties fired when an axis instance is replaced; old and new values
	 * are the axis objects.
	 */
	public final String X_AXIS_PROPERTY = "XAxis", Y_AXIS_PROPERTY = "YAxis", Z_AXIS_PROPERTY = "ZAxis";
	
	/** Source class name used for logging. */
	private static final String LOG_SOURCE = "dortatia.device.Stage";
	static final Logger LOGGER = Logger.getLogger(LOG_SOURCE);

	/** Current position of the stage. */
	Point3d currentPosition = new Point3d();

	/** Previous position of the stage. */
	Point3d previousPosition = new Point3d();

	/** The most recent device completion object. */
	private transient DeviceCompletion completion = null;

	/** Cached names of the available axis device models. */
	static String[] axisModelNames = null;

	/**
	 * Builds a stage with three emulated axes so it is usable without any hardware model selected.
	 */
	public Stage()
	{
		this(
		    new EmulatedAxis(X_AXIS_NAME),
		    new EmulatedAxis(Y_AXIS_NAME),
		    new EmulatedAxis(Z_AXIS_NAME));
	}
	
	public Stage(Axis xAxis, Axis yAxis, Axis zAxis)
	{
		if (xAxis != null) {
			xAxis.setName(X_AXIS_NAME);
			// The stage listens to each axis so that axis position events reach propertyChange and
			// are re-fired as a stage position.
			xAxis.addPropertyChangeListener((PropertyChangeListener)this);
		}
		// The slot is inserted even for a null axis, so the X, Y and Z children stay at indexes 0,
		// 1 and 2 and the getters return null for the missing one.
		insertChild(0, xAxis);
		
		if (yAxis != null) {
			yAxis.setName(Y_AXIS_NAME);
			yAxis.addPropertyChangeListener((PropertyChangeListener)this);
		}
		insertChild(1, yAxis);
		
		if (zAxis != null) {
			zAxis.setName(Z_AXIS_NAME);
			zAxis.addPropertyChangeListener((PropertyChangeListener)this);
		}		
		insertChild(2, zAxis);
	}
	
	@Override
	public void refreshTree()
	{
		super.refreshTree();
		// Registers this stage again on every axis child after the tree is refreshed, so position
		// events keep arriving.
		for (Bean b : getChildren())
			if (b != null && b instanceof Axis)
				b.addPropertyChangeListener((PropertyChangeListener)this);
	}
	
	/** Returns the current instance of the X axis in this stage. */
	@Override
	public Axis getXAxis()
	{
		Bean b = getChildren(0);
		assert b == null || b instanceof Axis;
		return (Axis)b;
	}
	
	/** Returns the current instance of the Y axis in this stage. */
	@Override
	public Axis getYAxis()
	{
		Bean b = getChildren(1);
		assert b == null || b instanceof Axis;
		return (Axis)b;
	}
	
	/** Returns the current instance of the Z axis in this stage. */
	@Override
	public Axis getZAxis()
	{
		Bean b = getChildren(2);
		assert b == null || b instanceof Axis;
		return (Axis)b;
	}
	
	/** Returns the names of the stage axis device models that are available to choose from. The names are
	 * looked up on the first request and cached afterwards.
	 * 
	 * @return	a copy of the names of the axis device models
	 */
	private String[] getAxisModelNames()
	{
		if (axisModelNames == null)
			axisModelNames = DeviceFactory.getDeviceNamesOfType(Axis.class);
		// The cache is static and shared by all stages; a copy is returned so callers cannot
		// change the cached array.
		return axisModelNames.clone();
	}
	
	/** Choices for the property sheet: the axis models under their properties' names */
	public String[] XAxisModelTags() { return getAxisModelNames(); }
	public String[] YAxisModelTags() { return getAxisModelNames(); }
	public String[] ZAxisModelTags() { return getAxisModelNames(); }

	public String[] getXAxisModelNames()
	{
		return getAxisModelNames();
	}
	
	public String getXAxisModel()
	{
		// "None" is reported when the X slot holds no axis.
		return getXAxis() == null ? "None" : getXAxis().getClassName();
	}
	
	public void setXAxisModel(String model)
	{
		resetAxisModel(0, model);
	}

	public String[] getYAxisModelNames()
	{
		return getAxisModelNames();
	}
	
	public String getYAxisModel()
	{
		return getYAxis() == null ? "None" : getYAxis().getClassName();
	}
	
	public void setYAxisModel(String model)
	{
		resetAxisModel(1, model);
	}
	
	public String[] getZAxisModelNames()
	{
		return getAxisModelNames();
	}
	
	public String getZAxisModel()
	{
		return getZAxis() == null ? "None" : getZAxis().getClassName();
	}
	
	public void setZAxisModel(String model)
	{
		resetAxisModel(2, model);
	}

	public final String X_AXIS_MODEL_PROPERTY = "XAxisModel", Y_AXIS_MODEL_PROPERTY = "YAxisModel",
			Z_AXIS_MODEL_PROPERTY = "ZAxisModel";
	
	/**
	 * Replaces the axis at index 0, 1 or 2, or fills the empty slot, with a new instance of the
	 * named model. The same name returns at once without any event. When the new axis cannot be
	 * created the child is left unchanged, the stage listens to it again and is not reopened, no
	 * event is fired and the DeviceException is rethrown.
	 */
	private void resetAxisModel(int index, String name)
	{
		LOGGER.entering(LOG_SOURCE, "resetAxisModel", String.format("axisIndex=%d newAxisModelName=%s", index, name));
		
		// Validate index.
		assert index >= 0 && index <= 2;
		Bean axis = getChildren(index);
		
		// Validate name.
		String currentName = axis == null ? "None" : axis.getClassName();
		Bean newAxis = null;
		if (currentName.equals(name))
			// No change to the current model, nothing to do.
			return;
		
		// The model needs to be changed.
		String propertyName;
		// Serializes model replacement on this stage. Listeners are notified only after the lock
		// is released.
		synchronized (this)
		{
			try
			{
				// Close the stage axis tree if it's currently open.
				boolean isOpen = isOpen();
				if (isOpen)
				{
					// Pending motion is stopped before the axes are closed, and the whole tree is
					// closed before a child is swapped.
					abort();
					close();
				}
				
				// Stop listening to the axis being replaced.
				if (axis != null)
					axis.removePropertyChangeListener(this);
				
				// Request to create the desired stage axis model.
				newAxis = DeviceFactory.createDevice(name);
				if (newAxis == null)
					throw new DeviceException(DeviceErrorCode.DEVICE_NOT_FOUND, name);
				// The old axis no longer receives calls from this stage once it is replaced here.
				setChildren(index, newAxis);
				newAxis.addPropertyChangeListener((PropertyChangeListener)this);
				
				// Re-open the stage axis tree if it was previously opened.
				if (isOpen)
					open();
			}
			catch (DeviceException e)
			{
				String text = String.format("failed to create stage axis %s device", name);
				LOGGER.log(Level.SEVERE, text, e);
				// Not created: the old axis stays, so the stage listens to it again
				if (newAxis == null) {
					if (axis != null)
						axis.addPropertyChangeListener(this);
					throw e;
				}
			}
			
			// The new axis replaced the old one, even if opening it failed.
			propertyName =
					index == 0 ? X_AXIS_MODEL_PROPERTY :
					index == 1 ? Y_AXIS_MODEL_PROPERTY :
					Z_AXIS_MODEL_PROPERTY;
		}
		
		// The old value is the previous model name and the new value is the requested one.
		firePropertyChange(propertyName, currentName, name);
		firePropertyChange(
				index == 0 ? X_AXIS_PROPERTY :
				index == 1 ? Y_AXIS_PROPERTY :
				Z_AXIS_PROPERTY, axis, newAxis);
	}
	
	/** Sets the stage device to the open state.
	 * Invokes the open method on each axis managed by this stage device and raises an open property
	 * change. If opening an axis fails, the stage is closed again and the failure is rethrown.
	 */
	@Override
	@SneakyThrows
	public void open()
	{
		// An already open stage returns without firing another open event.
		if (isOpen())
			return;
		try
		{
			// Axes are opened in child order. If one fails, every axis is closed again and the
			// original exception is rethrown, unless close throws something other than a
			// DeviceException.
			for (Bean b : getChildren())
			{
				if (b instanceof Axis)
				{
					Axis a = (Axis)b;
					a.open();
				}
			}
		
			// Raise open property change.
			firePropertyChange("open", false, true);
		}
		catch (DeviceException ex)
		{
			String text = String.format("failed to open %s device", getClassName());
			LOGGER.log(Level.SEVERE, text, ex);
			try
			{
				close();
			}
			catch (Exception closeError)
			{
				// Only device failures while closing are ignored.
				if (!(closeError instanceof DeviceException))
					throw closeError;
			}
			throw ex;
		}		
	}
	
	/** Sets the stage device to the close state.
	 * Invokes the close method on each axis managed by this stage device and raises an open property change.
	 */
	@Override
	@SneakyThrows
	public void close()
	{
		// The state is taken before closing, so the event's old value shows whether the stage was
		// open.
		boolean isOpen = isOpen();
		DeviceException throwEx = null;
		// Every axis gets a close attempt. The first failure is thrown after the loop, and in that
		// case no open event is fired.
		for (Bean b : getChildren())
		{
			if (b instanceof Axis)
			{
				try
				{
					Axis a = (Axis)b;
					a.close();
				}
				catch (DeviceException e)
				{
					// Capture the first exception that occurred and throw below;
					// continue closing the other axes.
					if (throwEx == null)
						throwEx = e;
				}
			}
		}
		if (throwEx != null)
			throw throwEx;

		firePropertyChange("open", isOpen, false);
	}
	
	/** Returns true if all axis devices are open, false otherwise or if there are no axes. */
	@Override
	public boolean isOpen()
	{
		// Empty slots are not counted, so only the axes present must all be open. A stage with no
		// axes is never open.
		int count = 0, opened = 0;
		for (Bean b : getChildren())
		{
			if (b instanceof Axis)
			{
				count++;
				if (((Axis)b).isOpen())
					opened++;
			}
		}
		if (count == 0)
			return false;
		if (opened == count)
			return true;
		return false;
	}
	
	/** Returns true if any managed axis is busy. */
	@Override
	public boolean isBusy()
	{
		boolean busy = false;
		for (Bean b : getChildren())
		{
			if (b instanceof Axis)
			{
				if (((Axis)b).isBusy())
				{
					busy = true;
					break;
				}
			}
		}
		return busy;
	}
	
	/** Invokes abort on each child that is an axis. Continues processing all children even if an exception
	 *  occurs. Throws the first exception that occurs.
	 */
	@Override
	@SneakyThrows
	public void abort()
	{
		LOGGER.entering(LOG_SOURCE, "abort");
		DeviceException throwEx = null;
		for (Bean b : getChildren())
		{
			if (b instanceof Axis)
			{
				try
				{
					Axis a = (Axis)b;
					a.abort();
				}
				catch (DeviceException e)
				{
					// Capture the first exception that occurred and throw below; continue aborting other child axes.
					if (throwEx == null)
						throwEx = e;
				}
			}
		}
		if (throwEx != null)
			throw throwEx;
	}
	
	/**
	 * Invokes asynchronous calibrate methods on each child that is an axis.
	 * Waits for all axes to complete when mode is SYNC. Throws an exception if isOpen is false.
	 * @throws DeviceException
	 */
	@Override
	public DeviceCompletion calibrate(CompletionMode mode) throws DeviceException
	{
		LOGGER.entering(LOG_SOURCE, "calibrate");
		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + " is not open");
		// One slot per axis. Slots stay null when fewer than three axes are present.
		DeviceCompletion[] completions = new DeviceCompletion[3];
		int n = 0;
		for (Bean b : getChildren())
		{
			if (b instanceof Axis)
			{
				Axis axis = (Axis)b;
				// All axes start homing asynchronously, so they run at the same time, and the
				// composite completion covers them all.
				completions[n++] = axis.home(CompletionMode.ASYNC);
			}
		}
		completion = new CompositeDeviceCompletion(completions);
		if (mode == CompletionMode.SYNC)
			completion.waitIndefinitely();
		return completion;
	}

	/** Returns the position of the stage.
	 * @return - The current position of the X, Y and Z axis, respectively; 0 for a missing axis.
	 */
	@Override
	@SneakyThrows
	public Point3d getPosition()
	{
		LOGGER.entering(LOG_SOURCE, "getPosition");
		
		Point3d position = new Point3d();
		// A closed stage throws DeviceException through @SneakyThrows, even though the signature
		// declares nothing.
		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,
					getClassName() + " is not open");
		
		Axis xAxis = getXAxis();
		Axis yAxis = getYAxis();
		Axis zAxis = getZAxis();
		// A missing axis reads as 0. For example, X at 1.5, no Y and Z at -2 gives (1.5, 0, -2).
		position.set(
			xAxis == null ? 0 : xAxis.getPosition(),
			yAxis == null ? 0 : yAxis.getPosition(),
			zAxis == null ? 0 : zAxis.getPosition());
		return position;
	}

	/**
	 * Starts moving the stage to a position.
	 * If an axis is null, that axis does not move.
	 * @param position - The desired position of the X, Y and Z axis, respectively.
	 * @throws DeviceException
	 */
	@Override
	public DeviceCompletion setPositionAsync(Point3d position, CompletionMode mode) throws DeviceException
	{
		LOGGER.entering(LOG_SOURCE, "setPosition", String.format("position=%s mode=%s", position, mode));
		
		assert position != null;
		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + " is not open");
		
		// Each move is started asynchronously before any wait, so the axes move together. The slot
		// index matches the axis index.
		DeviceCompletion[] completions = new DeviceCompletion[3];
		Axis xAxis = getXAxis();
		if (xAxis != null)
			completions[0] = xAxis.moveTo(position.x, CompletionMode.ASYNC);
		Axis yAxis = getYAxis();
		if (yAxis != null)
			completions[1] = yAxis.moveTo(position.y, CompletionMode.ASYNC);
		Axis zAxis = getZAxis();
		if (zAxis != null)
			completions[2] = zAxis.moveTo(position.z, CompletionMode.ASYNC);

		completion = new CompositeDeviceCompletion(completions);
		if (mode == CompletionMode.SYNC)
			completion.waitIndefinitely();
		return completion;
	}

	/**
	 * Checks the stage velocity argument and the open state; the velocity is not applied to the axes.
	 * @throws DeviceException
	 */
	@Override
	public void setVelocity(Vector3d velocity) throws DeviceException
	{
		LOGGER.entering(LOG_SOURCE, "setVelocity");
		
		assert velocity != null;
		// Only the open state is checked; the velocity is not passed to any axis.
		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,
					getClassName() + " is not open");
	}
	
	/**
	 * Gets the stage current velocity.
	 */
	@Override
	@SneakyThrows
	public Vector3d getVelocity()
	{
		LOGGER.entering(LOG_SOURCE, "getVelocity");
				
		Vector3d velocity = new Vector3d();
		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,
					getClassName() + " is not open");
		
		Axis xAxis = getXAxis();
		Axis yAxis = getYAxis();
		Axis zAxis = getZAxis();
		// A missing axis reports a velocity of 0.
		velocity.set(
			xAxis == null ? 0 : xAxis.getVelocity(),
			yAxis == null ? 0 : yAxis.getVelocity(),
			zAxis == null ? 0 : zAxis.getVelocity());
		return velocity;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent change)
	{
		LOGGER.entering(LOG_SOURCE, "propertyChange",
				String.format("channelName='%s' old=%s new=%s\n",
				change.getPropertyName(), change.getOldValue(), change.getNewValue()));
		
		// Get the source; an instance of the Axis class.
		Object source = change.getSource();
		assert source != null;
		assert source instanceof Axis;
		
		// If the current position has changed, fire a position change at the stage level.
		if (source != null &
				source instanceof Axis &&
				POSITION_PROPERTY.equals(change.getPropertyName()))
		{
			assert change.getNewValue() instanceof Double;
			
			Axis axis = (Axis)source;
			// Axes are matched by identity against the current children. A position event from a
			// former child updates no coordinate but still fires.
			if (axis == getXAxis())
				this.currentPosition.x = (Double)change.getNewValue();
			if (axis == getYAxis())
				this.currentPosition.y = (Double)change.getNewValue();
			if (axis == getZAxis()) 
				this.currentPosition.z = (Double)change.getNewValue();
			
			// Listeners receive the live field objects. For example, if X moves from 0 to 3 while
			// Y and Z stay at 0, old is (0,0,0) and new is (3,0,0). Afterwards previousPosition is
			// overwritten with the new value.
			firePropertyChange(POSITION_PROPERTY, previousPosition, currentPosition);
			previousPosition.set(currentPosition);
		}
	}
	
	/**
	 * Sets the position correction values for each axis.
	 * @throws DeviceException
	 */
	@Override
	public void setCorrection(Vector3d correction) throws DeviceException
	{
		LOGGER.entering(LOG_SOURCE, "setCorrection", correction);

		// Unlike motion, corrections are applied without checking the open state, and missing axes
		// are skipped.
		Axis xAxis = getXAxis();
		if (xAxis != null)
			xAxis.setCorrection(correction.x);
		Axis yAxis = getYAxis();
		if (yAxis != null)
			yAxis.setCorrection(correction.y);
		Axis zAxis = getZAxis();
		if (zAxis != null)
			zAxis.setCorrection(correction.z);
	}
	
	/**
	 * Gets the position correction values for each axis.
	 * @return position correction values for each axis
	 */
	@Override
	public Vector3d getCorrection()
	{
		// A missing axis reports a correction of 0.
		Vector3d c = new Vector3d();
		Axis xAxis = getXAxis();
		if (xAxis != null)
			c.x = xAxis.getCorrection();
		Axis yAxis = getYAxis();
		if (yAxis != null)
			c.y = yAxis.getCorrection();
		Axis zAxis = getZAxis();
		if (zAxis != null)
			c.z = zAxis.getCorrection();
		return c;
	}
	
	
	/** Channel name used for position change notifications. */
	public static final String POSITION_PROPERTY = "position";
	
	/** Names of conventional XYZ stage axes. */
	public static final String X_AXIS_NAME = "X", Y_AXIS_NAME = "Y", Z_AXIS_NAME = "Z";
}
