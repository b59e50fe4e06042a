package dortatia.device.prior;

import dortatia.device.Axis;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.SerialController;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Single axis of a Prior stage; the position is polled by a service thread.
 * 
 */
public class PriorAxis 
extends Axis
implements Runnable 
{
	private static final String CLASS_NAME = "dortatia.device.prior.PriorAxis";
	final static transient Logger LOG = Logger.getLogger(CLASS_NAME);
	private static final transient int BUSY_POLL_INTERVAL = 500;
	private static final transient int IDLE_POLL_INTERVAL = 50;

	private PriorController controller = null;
	private transient DeviceCompletion pendingCompletion ;
	private transient long operationDeadline ;
	private transient int targetRaw;
	private transient int rawPosition=0;
	transient double correction = 0d;
	transient Thread serviceThread=null;

	/* stepsPerUnit - number of controller steps per position unit*/
	double stepsPerUnit = (1.0d/0.025) * 100.0d;

	/* max and min refer to the physical limit of the stage.*/
	transient Double lowerLimit;
	transient Double upperLimit;

	/**
	 * serial port the controller is opened on
	 */
	String portName;

	/* calibration command: restore (RIS) or reset (SIS)*/
	private InitMethod initMethod = InitMethod.RESET;
	private int calibrationTimeout = 100000;

	/**
	 * Axis Direction : motor direction, sent to the controller when the axis is open.
	 */
	private AxisDirection axisDirection = AxisDirection.DISABLED;

	/**
	 * these are the module IDs an axis can take
	 */
	String[] moduleIDTags = {"None", "AXIS_W", "AXIS_X", "AXIS_Y", "AXIS_Z" };

	/**
	 * Defaults to "AXIS_X"; the last character is the axis letter used in every command sent for
	 * this axis.
	 */
	String moduleID = moduleIDTags[2];

	public static final String INTERRUPTIBLE_PROPERTY = "interruptible";

	boolean interruptable = true;

	/**
	 * the values reset and restore are defined.
	 * @see PriorAxis
	 * 
	 */
	enum InitMethod
	{
		RESTORE,
		RESET
	}

	/**
	 * Events are fired when the position value changes.
	 */
	public PriorAxis() 
	{
		LOG.entering(CLASS_NAME, "PriorAxis()");

		this.pendingCompletion = null;
		this.targetRaw = 0;
		this.rawPosition = 0;
		this.serviceThread = null;
	}

	/**
	 * InitAxis is in charge of finalizing the axis creation sequence.
	 * This is called after the PriorController is obtained and the service thread started.
	 */
	void initialise()
	{
		LOG.entering(CLASS_NAME, "init");
		this.setAxisDirection(this.getAxisDirection());
	}

	/**
	 * True if open.
	 * @return true if open
	 */
    @Override
	public boolean isOpen() 
	{
		LOG.entering(CLASS_NAME, "isOpen");
		/* path up to the controller*/
		
		if (controller == null)
			return false;
		
		if (!controller.isOpen())
			return false;

		/* and the periodic task is alive*/
		if(serviceThread == null)
			return false;
		// The axis only counts as open while the polling thread is alive, so a dead thread also
		// makes the axis report closed.
		if(!serviceThread.isAlive())
			return false;

		return true;
	}

    @Override
	/* needed for knowing when the operation completes*/
	public boolean isBusy() 
	{
		LOG.entering(CLASS_NAME, "isBusy");

		if (!this.isOpen())
			return false;

		String axisRequest = null;
		if (axisDirection != AxisDirection.DISABLED)
		{
			// Builds a status query such as "$ X"; a non-zero reply is taken to mean the axis is
			// moving.
			axisRequest = new StringBuilder("$ ").append(moduleID.substring(moduleID.length() - 1)).toString();
		}

		int status = 0;
		if (axisRequest != null)
		{
			status = this.controller.queryInt(axisRequest);
		}
		LOG.fine(new StringBuilder("status=").append(status).toString());
		if (status != 0)
			return true;
		return false;
	}

	private void waitUntilNotBusy(int millis) 
	throws DeviceException 
	{
		LOG.entering(CLASS_NAME, "waitUntilNotBusy", millis);
		long deadline = System.currentTimeMillis() + millis;
		// Polls every 50 ms; an interrupted sleep is logged and polling continues, and passing the
		// deadline throws TIMED_OUT.
		while (isBusy() == true) 
		{
			if (System.currentTimeMillis() > deadline)
				throw new DeviceException(DeviceErrorCode.TIMED_OUT, "Prior stage timed out");
			try 
			{
				Thread.sleep(50);
			} 
			catch (InterruptedException intEx) 
			{
				LOG.log(Level.SEVERE, "sleep aborted", intEx);
			}
		}
	}

    @Override
	public void abort() 
	{
		LOG.entering(CLASS_NAME, "abort");
		if (pendingCompletion != null) 
		{
			DeviceCompletion completion = pendingCompletion;
			// The field is cleared before completing so the service thread cannot complete the
			// same object a second time.
			pendingCompletion = null;
			completion.complete(DeviceErrorCode.ABORTED);
		}
		controller.sendCommand("I");
	}

	/**
	 * This runs as a separate thread, since getting new position can be slow.
	 * The service thread holds the axis lock while reading the position.
	 */
    @Override
	public void run() 
    {
		LOG.entering(CLASS_NAME, "run");
		// old starts at 0, so the first reading that is not 0 fires a position change.
		int old = 0;
		boolean moved = true;

		while (true) 
		{
			try 
			{
				long interval = 50;
				synchronized (this) 
				{
					// With adaptive polling the wait is 50 ms right after the position changed and
					// 500 ms while it stays put; otherwise it is always 50 ms.
					// A controller released by close leaves only the wait before the loop ends
					if(controller != null && controller.adaptivePolling)
						interval = (moved) ? IDLE_POLL_INTERVAL : BUSY_POLL_INTERVAL;
					
					// wait releases the lock, so moveTo can take it and wake this thread early
					// with notify.
					wait(interval);

					/* stop the thread once the device is closed*/
					if (!isOpen())
					{
						LOG.exiting(CLASS_NAME, "run");
						return;
					}
	
					/* we compare with previous position, if it changes we publish a position change*/
					getRawPosition();
				}
				if (rawPosition != old) 
				{
					moved = true;
					firePropertyChange("position", toPosition(old), toPosition(rawPosition));
					old = rawPosition;
				} 
				else
					moved = false;

				// Under the lock, so a move that aborts this completion and sets its own is not
				// mixed with it
				synchronized (this)
				{
				if (this.pendingCompletion != null) 
				{
					DeviceCompletion completion = this.pendingCompletion;
					// Completion needs the raw count to equal the target exactly; otherwise it
					// ends only when the deadline passes.
					if (rawPosition == targetRaw) 
					{
						LOG.info("Operation completed");
						this.pendingCompletion = null;
						completion.complete(DeviceErrorCode.NO_ERROR);
					} 
					else if (System.currentTimeMillis() > operationDeadline) 
					{
						LOG.severe("Operation timed out");
						this.pendingCompletion = null;
						completion.complete(DeviceErrorCode.TIMED_OUT);
					} 
					else 
						LOG.finer("Operation in progress");

				}
				}

				
			} 
			catch (Exception err) 
			{
				LOG.log(Level.SEVERE, "Exception caught in PriorStage.run()", err);
			}
		}
	}
    
	@Override
	@SneakyThrows
	public DeviceCompletion home(CompletionMode mode) 
	{
		LOG.entering(CLASS_NAME, "calibrate");
		if (!this.isOpen()) 
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, this.getClassName() + " is not open");

		if (this.pendingCompletion != null) 
			throw new DeviceException(DeviceErrorCode.DEVICE_BUSY, this.getClassName() + " is busy with pending async operation");

		/* only the X axis module sends the calibration command*/
		if(!this.getModuleID().equals("AXIS_X"))
			return new DeviceCompletion(DeviceErrorCode.NO_ERROR);
		
		// Holding the controller lock keeps other users of the shared controller from sending
		// commands during calibration.
		synchronized (this.controller) 
		{
			String command;
			if (initMethod == InitMethod.RESTORE)
				command = "RIS";	
			else
				command = "SIS";	
		
			this.controller.sendCommand(command);
			// After the first calibration every later one uses RIS; setInitialiseMethod can switch
			// back only to RESET.
			this.initMethod = InitMethod.RESTORE;

			// Blocks the caller for up to calibrationTimeout ms before the completion object even
			// exists.
			this.waitUntilNotBusy(calibrationTimeout);
		}
		// The service thread completes this once the raw count equals targetRaw, home at 0, or
		// after calibrationTimeout ms.
		this.targetRaw = 0;
		// The deadline comes first and the completion is kept here, since the service thread may
		// finish and clear it at once
		this.operationDeadline = System.currentTimeMillis() + this.calibrationTimeout;
		DeviceCompletion pending = new DeviceCompletion(DeviceErrorCode.PENDING);
		this.pendingCompletion = pending;
		if (mode == CompletionMode.SYNC)
			pending.waitForCompletion();
		return pending;
	}

	@Override
	public double getPosition() 
	throws DeviceException 
	{
		LOG.entering(CLASS_NAME, "getPosition");
		if (!this.isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, this.getClassName() + " is not open");
		
		return toPosition(rawPosition);		
	}

	/**
	 * Reads the raw step count of this axis from the controller.
	 */
	@SneakyThrows
	void getRawPosition() 
	{
		LOG.entering(CLASS_NAME, "getRawPosition");

		if (!this.isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, this.getClassName() + " is not open");

		String AxisRequest = new StringBuilder("P").append(moduleID.substring(moduleID.length() - 1)).toString();

		this.rawPosition = controller.queryInt(AxisRequest);
	}

	/**
	 * Convert a number of steps to a position, shifted by the correction factor.
	 * @param raw
	 * @return position
	 */
	double toPosition(int raw) 
	{
		// Example: raw 8000 with correction 0.5 gives 8000/4000 + 0.5 = 2.5.
		return ((double) raw) / stepsPerUnit + correction;
	}

	/**
	 * Shift a position by the correction factor, then convert that number to steps.
	 * @param pos
	 * @return integer value (steps)
	 */
	int toRaw(double pos) 
	{
		// The cast truncates toward zero: pos 1.00005 with correction 0 gives 4000.2, so 4000
		// steps.
		return ((int) ((pos - correction) * stepsPerUnit));
	}

	/**
	 * Sends the move command; the service thread completes the returned object
	 * when the target number of steps is reached or the deadline passes.
	 */
	@Override
	@SneakyThrows
	public DeviceCompletion moveTo(double pos, CompletionMode mode) 
	{
		LOG.entering(CLASS_NAME, "setPosition", String.format("position=%g mode=%s", pos, mode));

		assert mode != null;

		DeviceCompletion pending;
		synchronized (this) 
		{
			if (!this.isOpen())
				throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, this.getClassName() + " is not open");

			if (this.pendingCompletion != null) 
			{
				// When interruptible, the earlier operation is only reported ABORTED; no stop
				// command is sent before the new move.
				if (this.interruptable == false) 
				{
					throw new DeviceException(DeviceErrorCode.DEVICE_BUSY, this.getClassName() + " is busy with pending async operation");
				} 
				else 
				{
					DeviceCompletion completion = this.pendingCompletion;
					this.pendingCompletion = null;
					completion.complete(DeviceErrorCode.ABORTED);
				}
			}
			this.targetRaw = toRaw(pos);
			String AxisRequest = null;

			// The Z axis uses "V n"; the others use "G<letter> n", for example "GX 8000" for
			// position 2.0 at correction 0.
			if (this.moduleID.endsWith("Z")) 
				AxisRequest = String.format("V %d", this.targetRaw);
			else
				AxisRequest = String.format("G%s %d", this.moduleID.substring(this.moduleID.length() - 1), this.targetRaw);

			LOG.info(new StringBuilder("command=").append(AxisRequest).toString());

			if (AxisRequest != null) 
				this.controller.sendCommand(AxisRequest);

			/* the pending completion is set while holding the lock, so the service thread sees it*/
			this.pendingCompletion = new DeviceCompletion(DeviceErrorCode.PENDING);
			pending = this.pendingCompletion;
			// Moves get a fixed 3 s deadline, whatever the distance.
			this.operationDeadline = System.currentTimeMillis() + 3000;
			// Wakes the service thread so it starts checking the target without waiting out its
			// poll interval.
			this.notify();
		}
		if (mode == CompletionMode.SYNC)
			pending.waitForCompletion();
		return pending;
	}

	@Override
	public void setVelocity(double velocity) 
	throws DeviceException 
	{
		LOG.entering(CLASS_NAME, "setVelocity");
		LOG.info(new StringBuilder("setVelocity(").append(velocity).append(")").toString());

		// X and Y are refused before the open check; every other axis is refused after it, so this
		// method never succeeds.
		if ((this.moduleID.endsWith("X")) || (this.moduleID.endsWith("Y"))) 
			throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED, this.getClassName() + " single axis set velocity not implemented for x and Y axis");

		if (this.isOpen() == false)
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, this.getClassName() + " is not open");

		throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED, this.getClassName() + " not implemented yet!");
	}

	@Override
	public double getVelocity() 
	{
		if (!this.isOpen())
			return (0.0);

		return (0.0);
	}

	@Override
	public double getLowerLimit() 
	{
		if (lowerLimit == null) 
		{
			// When unset, the lower limit defaults to 0 and is then kept.
			Double zero = new Double(0.0);
			lowerLimit = zero;
		}
		return (lowerLimit);
	}

	@Override
	public void setLowerLimit(double lowerLimit) 
	{
		this.lowerLimit = new Double(lowerLimit);
	}

	@Override
	public double getUpperLimit() 
	{
		if (upperLimit == null) 
		{
			// When unset, the upper limit defaults to 100 and is then kept.
			Double limit = new Double(100.0);
			upperLimit = limit;
		}
		return (upperLimit);
	}

	@Override
	public void setUpperLimit(double upperLimit) 
	{
		this.upperLimit = new Double(upperLimit);
	}


	@Override
	public boolean isAtLoadPosition()
	{
		return false;
	}


	@Override
	public DeviceCompletion moveToLoadPosition(boolean toLoadPosition, CompletionMode mode)
	{
		return null;
	}

	/**
	 * We retrieve the port name.
	 */
	public String getPortName() 
	{
		return portName;
	}

	public void setPortName(String newPortName) 
	{
		LOG.entering(CLASS_NAME, new StringBuilder("setPortName(").append(newPortName).append(")").toString());
		String old = this.portName;

		/* reentering case - nothing to do*/
		if (newPortName == old)
			return;
		// An unchanged port, whether the same object or an equal string, does nothing; otherwise
		// an open axis is closed and reopened on the new port.
		if (newPortName != null && old != null && newPortName.equals(old))
			return;

		boolean opened = isOpen();

		if (opened)
			close();

		this.portName = newPortName;

		if (opened)
			open();
	}

	public String[] listPortNames() 
	{
		return (SerialController.getPortNames());
	}


	public InitMethod getInitialiseMethod() 
	{
		return this.initMethod;
	}

	public void setInitialiseMethod(InitMethod method) 
	{
		// Any value other than RESET is ignored.
		if (method == InitMethod.RESET)
			this.initMethod = method;
	}

	public int getCalibrationTimeout() 
	{
		return (calibrationTimeout);
	}

	public void setCalibrationTimeout(int calibrationTimeout) 
	{
		this.calibrationTimeout = calibrationTimeout;
	}


	/**
	 * Get the motor direction property.
	 * @return the axis direction
	 */
	public AxisDirection getAxisDirection() 
	{
		LOG.entering(CLASS_NAME, "getAxisDirection");
		return this.axisDirection;
	}

	public void setAxisDirection(AxisDirection axisDirection) 
	{
		LOG.entering(CLASS_NAME, "setAxisDirection", axisDirection);
		// The value is stored even while closed; initialise sends it again on open.
		this.axisDirection = axisDirection;
		if (isOpen() == false)
			return;// we reapply at open time

		String AxisRequest = null;
		if (axisDirection != AxisDirection.DISABLED) 
		{
			// Sends, for example, "XD -1" for a negative X axis and logs the controller's reply.
			String D = String.format("%s", axisDirection == AxisDirection.NEGATIVE ? "-1" : "1");
			AxisRequest = this.moduleID.substring(this.moduleID.length() - 1) + "D " + D;
			LOG.info(this.controller.queryString(AxisRequest));
		}
	}

	/**
	 * it's of the kind "AXIS_[WXYZ]" 
	 */
	public String getModuleID() 
	{
		LOG.entering(CLASS_NAME, "getModuleID");
		return this.moduleID;
	}

	/**
	 * String id is one of: ("None", "AXIS_W", "AXIS_X", "AXIS_Y", "AXIS_Z")
	 */
	public void setModuleID(String moduleID) 
	{
		LOG.entering(CLASS_NAME, "setModuleID", moduleID);
		assert moduleID != null;
		assert moduleID.startsWith("AXIS");
		boolean open = isOpen();

		// Always closes, but reopens only if the axis was open before.
		close();

		this.moduleID = moduleID;

		if (open)
			open();
	}

	/**
	 * @return the module ID tags
	 */
	public String[] getModuleIDTags() 
	{
		LOG.entering(CLASS_NAME, "moduleIDTags");
		return moduleIDTags;
	}

	/** Choices for the property sheet's moduleID */
	public String[] moduleIDTags() { return getModuleIDTags(); }

	public boolean isInterruptable() 
	{
		return interruptable;
	}

	public void setInterruptable(boolean interruptable) 
	{
		boolean old = this.interruptable;
		this.interruptable = interruptable;
		firePropertyChange(INTERRUPTIBLE_PROPERTY, old, interruptable);
	}

	@Override
	public double getResolution() 
	{
		LOG.entering(CLASS_NAME, "getResolution");
		return 1e-3;
	}

	@Override
	public double getCorrection() 
	{
		return correction;
	}

	@Override
	public void setCorrection(double correction) 
	{
		double old = this.correction;
		this.correction = correction;
		firePropertyChange("correction", old, correction);
	}

	/**
	 * PriorAxis has a module ID attribute, always passed to PriorController.getSharedInstance()
	 */
	@Override
	@SneakyThrows
	public void open() 
	{
		LOG.entering(CLASS_NAME, "open");
		if (isOpen() == true)
			return;

		// This check holds even when asserts are disabled, unlike the asserts in setModuleID.
		if (this.moduleID == null  ||  this.moduleID.startsWith("AXIS") == false) 
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Invalid module ID: " + this.moduleID);
		try
		{
			this.controller = PriorController.acquire(this, portName, new String[]{moduleID});

			// The thread must be running before initialise, because isOpen, which setAxisDirection
			// checks, needs it alive.
			this.serviceThread = new Thread(this, "Prior XYZStage Service Thread");
			this.serviceThread.start();
			assert this.isOpen();

			this.initialise();
		}
		finally
		{
			/* in case serviceThread fails, errors*/
			if (!this.isOpen()) 
				this.close();
		}
	}

	@Override
	@SneakyThrows
	public void close() 
	{
		try 
		{
			if (this.serviceThread != null) 
			{
				// After 1.5 s the reference is dropped even if the thread has not yet ended.
				this.serviceThread.join(1500);// waiting for getRawPosition returns/times out
				this.serviceThread = null;
			}
		} 
		catch (InterruptedException e) 
		{
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Service thread would not die");
		}
		if(this.controller != null)
		{
			// The controller is released only after the thread has been joined, so a poll in
			// progress does not lose its controller.
			this.controller.release(this);
			this.controller = null;
		}
		assert !this.isOpen();
	}
}
