package dortatia.device.prior;

import dortatia.device.Axis;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.SerialController;
import dortatia.device.XYZStage;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

/**
 * The Class PriorStage.  This class controls one or more axes of a Prior stage.
 */
public class PriorStage extends XYZStage implements Runnable {
	private static final String className = "dortatia.device.prior.PriorStage";
	/** The Constant logger12. */
	final static transient Logger logger12 = Logger.getLogger(className);  
	
	/** The Constant busyTimeout. */
	private static final transient int busyTimeout = 5000;
	
	/** The Constant sleepInterval. */
	private static final transient int sleepInterval = 100;
	
	/** The controller. */
	private PriorController controller = null;
	
	/** The completion. */
	private transient DeviceCompletion completion;
	
	/** The deadline. */
	private transient long deadline;
	
	/** The target. */
	private transient Point3d target;
	
	/** The service thread. */
	transient Thread serviceThread;
	
	/** The port name. */
	String portName;
	
	/** The initialise method. */
	private InitMethod initialiseMethod = InitMethod.RESET;
    
	/** The calibration timeout. */
	private int calibrationTimeout = 100000;
    
	/** The w axis mode. */
	private AxisDirection wAxisMode = AxisDirection.DISABLED;
	
	/** The x axis mode. */
	private AxisDirection xAxisMode = AxisDirection.POSITIVE;
	
	/** The y axis mode. */
	private AxisDirection yAxisMode = AxisDirection.NEGATIVE;
	
	/** The z axis mode. */
	private AxisDirection zAxisMode = AxisDirection.DISABLED;
	
	/** The w axis present. */
	private boolean wAxisPresent = false;
	
	/** The x axis present. */
	private boolean xAxisPresent = true;
	
	/** The y axis present. */
	private boolean yAxisPresent = true;
	
	/** The z axis present. */
	private boolean zAxisPresent = false;

	/**
	 * The Enum InitMethod.
	 */
	enum InitMethod {
		
		/** The restore. */
		RESTORE, 
	 /** The reset. */
	 RESET
	}

	/**
	 * Instantiates a new prior stage.
	 */
	public PriorStage() {
		logger12.entering(className, "PriorStage()");
		completion = null;
		target = new Point3d();
		serviceThread = null;
	}

	/**
	 * Apply axis modes.
	 */
	void applyAxisModes() {
		logger12.entering(className, "init");
		// This re-sends each stored direction to the controller, so the device matches the fields
		// after a connection is made.
		setWAxisMode(getWAxisMode());
		setXAxisMode(getXAxisMode());
		setYAxisMode(getYAxisMode());
		setZAxisMode(getZAxisMode());
	}

	
	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#isOpen()
	 */
	@Override
	public boolean isOpen() {
		logger12.entering(className, "isOpen");
		// Open requires both a connected controller and a live service thread, because pending
		// completions are resolved only in run().
		if (controller != null && controller.isOpen() && serviceThread != null && serviceThread.isAlive()) return true;
		return false;
	}
	
	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#isBusy()
	 */
	@Override
	public boolean isBusy() {
		logger12.entering(className, "isBusy");
		// Status bit values 1 and 4 are treated as busy. All other bits are ignored.
		int status = controller.queryInt("$");
		logger12.fine("status=" + status);
		if ((status & 5) != 0) return true;
		else return false;
	}
	
	/**
	 * Wait until the stage is no longer busy.
	 *
	 * @param timeout the timeout in milliseconds
	 * @throws DeviceException the device exception
	 */
	private void waitUntilNotBusy(int timeout) throws DeviceException {
		logger12.entering(className, "waitUntilNotBusy",timeout);
		// Only the stage leaving the busy state or the timeout ends this wait. An interrupted
		// sleep is logged and the loop keeps polling.
		long timeoutAt = System.currentTimeMillis() + timeout;
		while (true) {
			if (!isBusy()) break;
			if (System.currentTimeMillis() > timeoutAt)  {
				throw new DeviceException(DeviceErrorCode.TIMED_OUT,"Prior stage calibration timed out");				
			}
			try {
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
				logger12.log(Level.SEVERE,"sleep aborted",e);
			}
		}
	}


	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#abort()
	 */
	@Override
	@SneakyThrows
	public void abort() {
		logger12.entering(className, "abort");
		try {
			controller.getSerialPort().getOutputStream().write("I\r".getBytes());
			if (completion != null) {
				// Clearing completion before notifying keeps run() from also completing the same
				// operation, and lets listeners issue a new request.
				DeviceCompletion oldCompletion = completion;
				completion = null;
				oldCompletion.notifyCompletion(DeviceErrorCode.ABORTED);
			}
		} catch (IOException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,e);
		}
	}
	
	
	@Override
	@SneakyThrows
	public DeviceCompletion calibrate(CompletionMode mode) {
		logger12.entering(className, "calibrate");
		if (!isOpen()) throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,this.getClassName() + " is not open");
		if (completion != null) throw new DeviceException(DeviceErrorCode.DEVICE_BUSY,getClassName() +" is busy with pending async operation");
		synchronized(controller) {
			// The first calibration sends SIS and every later one sends RIS.
			// setInitialiseMethod(RESET) makes the next one send SIS again.
			String initCommand = (initialiseMethod == InitMethod.RESTORE) ? "RIS" : "SIS";
			controller.sendCommand(initCommand);
			initialiseMethod = InitMethod.RESTORE;	//after the first initialisation, use RESTORE.
			// The wait happens under the controller lock, so the initialise command finishes
			// before the controller is used for anything else.
			waitUntilNotBusy(calibrationTimeout);
		}
		// The returned completion is resolved only by run(), when the position equals target or
		// the deadline passes. SYNC mode therefore blocks until the service thread sees one of
		// these.
		completion = new DeviceCompletion(DeviceErrorCode.PENDING);
		deadline = System.currentTimeMillis()  + calibrationTimeout;
		if (mode == CompletionMode.SYNC) completion.waitIndefinitely();
		return completion;
	}
	
	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#getPosition()
	 */
	@Override
	@SneakyThrows
	public Point3d getPosition() {
		logger12.entering(className, "getPosition");
		if (!isOpen()) throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,getClassName() + " is not open");
		String response = controller.queryString("P");
		String[] fields = response.split(",");
		int[] values = new int[3];
		// Each field is a comma-separated integer in thousandths. Missing fields leave their
		// coordinate at 0. For example, "1500,-250,0" gives (1.5, -0.25, 0.0).
		for (int i=0; i < fields.length; i++) {
			values[i] = Integer.parseInt(fields[i]);
		}
		Point3d result = new Point3d();
		result.x = values[0]/1000.0;
		result.y = values[1]/1000.0;
		result.z = values[2]/1000.0;
		return result;	
	}
	
	@Override
	@SneakyThrows
	public DeviceCompletion setPositionAsync(Point3d position, CompletionMode mode) {
		logger12.entering(className, "setPosition");
		logger12.info("setPosition(" + position + "," + mode + ")");
		assert position != null;
		assert mode == CompletionMode.ASYNC || mode == CompletionMode.SYNC;
		if (!isOpen()) throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,getClassName() + " is not open");
		if (completion != null) throw new DeviceException(DeviceErrorCode.DEVICE_BUSY,getClassName() +" is busy with pending async operation");		
		// Any motion in progress is stopped first, and the stage must report not busy within
		// busyTimeout before the new move is sent.
		controller.sendCommand("I");
		waitUntilNotBusy(busyTimeout);
		// Coordinates go to the device in thousandths, and the cast truncates toward zero. For
		// example, 1.2349 becomes 1234 and -0.0005 becomes 0.
		int x = (int) (position.x * 1000.0);
		int y = (int) (position.y * 1000.0);
		int z = (int) (position.z * 1000.0);
		
		// An axis takes part in a move only when it is present and its mode is not DISABLED.
		boolean xAxisActive = xAxisPresent && xAxisMode != AxisDirection.DISABLED;
		boolean yAxisActive = yAxisPresent && yAxisMode != AxisDirection.DISABLED;
		boolean zAxisActive = zAxisPresent && zAxisMode != AxisDirection.DISABLED;
		
		String command = null;
		// Only these five axis combinations produce a command. Any other mix, such as X and Z
		// without Y, or no active axis, sends nothing. A pending completion is still created, and
		// it then ends at the target or at the deadline.
		if (xAxisActive && yAxisActive && zAxisActive)
			command = String.format("G %d %d %d", x,y,z);
		else if (xAxisActive && yAxisActive && !zAxisActive)
			command = String.format("G %d %d", x,y);
		else if (xAxisActive && !yAxisActive && !zAxisActive)
			command = String.format("GX %d", x);
		else if (!xAxisActive && yAxisActive && !zAxisActive)
			command = String.format("GY %d", y);
		else if (!xAxisActive && !yAxisActive && zAxisActive)
			command = String.format("V %d", z);
		logger12.info("command=" + command);
		if (command != null) controller.sendCommand(command);
		// Target is rebuilt from the truncated integers, not from position, so that run() can
		// later see an exact equality. For example, a request of 1.2349 is stored as 1.234.
		target.set(x/1000.0, y/1000.0, z/1000.0);
		completion = new DeviceCompletion(DeviceErrorCode.PENDING);
		// The move deadline is a fixed 3000 ms, whatever the distance travelled.
		deadline = System.currentTimeMillis() + 3000L;
		if (mode == CompletionMode.SYNC) completion.waitIndefinitely();
		return completion;
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#setVelocity(javax.vecmath.Vector3d)
	 */
	@Override
	public void setVelocity(Vector3d velocity) {
		logger12.entering(className, "setVelocity");
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#getVelocity()
	 */
	@Override
	public Vector3d getVelocity() {
		logger12.entering(className, "getVelocity");
		return null;
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {

	}


	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public synchronized void run() {
		logger12.entering(className, "run");
		Point3d oldPos = new Point3d();
		Point3d currPos = new Point3d();
		// once a position change has been seen, keep polling at the fast rate
		boolean changed = false;
		while (true) {
			try {
				// The loop ends once isOpen() is false. close() causes this by clearing
				// serviceThread.
				if (isOpen()) {
					currPos = this.getPosition();
					if (!currPos.equals(oldPos)) {
						changed = true;
						// Clones are passed so that listeners never see oldPos being overwritten
						// afterwards.
						firePropertyChange("position",oldPos.clone(),currPos.clone());
						oldPos.set(currPos);
					}
					if (completion != null) {
						DeviceCompletion currCompletion = completion;
						// The match is exact. It only works because target holds the same
						// truncated thousandths that getPosition reports back, not the raw
						// requested values.
						if (currPos.equals(target)) {
							logger12.info("Operation completed");
							// Completion is cleared before notifying, so a listener can start a
							// new operation without being rejected as busy.
							completion = null;
							currCompletion.notifyCompletion(DeviceErrorCode.NO_ERROR);
						} else if (System.currentTimeMillis() > deadline){
							logger12.severe("Operation timed out");
							completion = null;
							currCompletion.notifyCompletion(DeviceErrorCode.TIMED_OUT);
						} else {
							logger12.finer("Operation in progress");
						}
					}
					// This is a timed wait on this object, so the monitor is released between
					// polls. Polling runs every 5 s until the first position change, and every 100
					// ms after that.
					this.wait(changed ? 100 : 5000);
				} else {
					break;
				}
			} catch (Exception e) {
				logger12.log(Level.SEVERE,"Exception caught in PriorStage.run()",e);
			}
		}
		logger12.exiting(className, "run");
	}


	/**
	 * Gets the port name.
	 *
	 * @return the port name
	 */
	public String getPortName() {
		return portName;
	}


	/**
	 * Sets the port name.
	 *
	 * @param portName the new port name
	 */
	public void setPortName(String portName) {
		logger12.entering(className, "setPortName(" + portName + ")");
		String oldValue = this.portName;
		// Setting the same name, or null over null, does nothing.
		if (portName == oldValue ) return;
		if (!(portName == null || oldValue == null)) {
			//if neither are null check for equality
			if (portName.equals(oldValue)) return;
		}
		boolean wasOpen = this.isOpen();
		if (wasOpen) this.open();
		this.portName = portName;
		if (wasOpen) this.open();
	}

	
	/**
	 * List port names.
	 *
	 * @return the string[]
	 */
	public String[] listPortNames() {
		return SerialController.getPortNames();
	}

	/**
	 * Gets the initialise method.
	 *
	 * @return the initialise method
	 */
	public InitMethod getInitialiseMethod() {
		return initialiseMethod;
	}


	/**
	 * Sets the initialise method. Only RESET is accepted.
	 *
	 * @param initialiseMethod the new initialise method
	 */
	public void setInitialiseMethod(InitMethod initialiseMethod) {
		// RESTORE is ignored here. It is set only by calibrate() after the first initialisation.
		if (initialiseMethod == InitMethod.RESET) {
			this.initialiseMethod = initialiseMethod;
		}
	}


	/**
	 * Gets the calibration timeout.
	 *
	 * @return the calibration timeout
	 */
	public int getCalibrationTimeout() {
		return calibrationTimeout;
	}


	/**
	 * Sets the calibration timeout.
	 *
	 * @param calibrationTimeout the new calibration timeout
	 */
	public void setCalibrationTimeout(int calibrationTimeout) {
		this.calibrationTimeout = calibrationTimeout;
	}


	/**
	 * Gets the w axis mode.
	 *
	 * @return the w axis mode
	 */
	public AxisDirection getWAxisMode() {
		return wAxisMode;
	}


	/**
	 * Sets the w axis mode.
	 *
	 * @param wAxisMode the new w axis mode
	 */
	public void setWAxisMode(AxisDirection wAxisMode) {
		this.wAxisMode = wAxisMode;
		// DISABLED is stored without sending anything. Any other mode sends "WD 1" or "WD -1" once a
		// controller is acquired; open sends the stored modes then.
		if (wAxisMode != AxisDirection.DISABLED && controller != null)  {
			String command = "WD " + ((wAxisMode == AxisDirection.POSITIVE) ? "1" : "-1") ;
			logger12.info(controller.queryString(command));
		}
	}


	/**
	 * Gets the x axis mode.
	 *
	 * @return the x axis mode
	 */
	public AxisDirection getXAxisMode() {
		return xAxisMode;
	}


	/**
	 * Sets the x axis mode.
	 *
	 * @param xAxisMode the new x axis mode
	 */
	public void setXAxisMode(AxisDirection xAxisMode) {
		this.xAxisMode = xAxisMode;
		// DISABLED is stored without sending anything. Any other mode sends "XD 1" or "XD -1" once a
		// controller is acquired; open sends the stored modes then.
		if (xAxisMode != AxisDirection.DISABLED && controller != null)  {
			String command = "XD " + ((xAxisMode == AxisDirection.POSITIVE) ? "1" : "-1") ;
			logger12.info(controller.queryString(command));
		}
	}


	/**
	 * Gets the y axis mode.
	 *
	 * @return the y axis mode
	 */
	public AxisDirection getYAxisMode() {
		return yAxisMode;
	}


	/**
	 * Sets the y axis mode.
	 *
	 * @param yAxisMode the new y axis mode
	 */
	public void setYAxisMode(AxisDirection yAxisMode) {
		this.yAxisMode = yAxisMode;
		// DISABLED is stored without sending anything. Any other mode sends "YD 1" or "YD -1" once a
		// controller is acquired; open sends the stored modes then.
		if (yAxisMode != AxisDirection.DISABLED && controller != null)  {
			String command = "YD " + ((yAxisMode == AxisDirection.POSITIVE) ? "1" : "-1") ;
			logger12.info(controller.queryString(command));
		}
	}


	/**
	 * Gets the z axis mode.
	 *
	 * @return the z axis mode
	 */
	public AxisDirection getZAxisMode() {
		return zAxisMode;
	}


	/**
	 * Sets the z axis mode.
	 *
	 * @param zAxisMode the new z axis mode
	 */
	public void setZAxisMode(AxisDirection zAxisMode) {
		this.zAxisMode = zAxisMode;
		// DISABLED is stored without sending anything. Any other mode sends "ZD 1" or "ZD -1" once a
		// controller is acquired; open sends the stored modes then.
		if (zAxisMode != AxisDirection.DISABLED && controller != null)  {
			String command = "ZD " + ((zAxisMode == AxisDirection.POSITIVE) ? "1" : "-1") ;
			logger12.info(controller.queryString(command));
		}
	}


	/**
	 * Checks if is w axis present.
	 *
	 * @return true, if is w axis present
	 */
	public boolean iswAxisPresent() {
		return wAxisPresent;
	}


	/**
	 * Checks if is x axis present.
	 *
	 * @return true, if is x axis present
	 */
	public boolean isxAxisPresent() {
		return xAxisPresent;
	}


	/**
	 * Checks if is y axis present.
	 *
	 * @return true, if is y axis present
	 */
	public boolean isyAxisPresent() {
		return yAxisPresent;
	}


	/**
	 * Checks if is z axis present.
	 *
	 * @return true, if is z axis present
	 */
	public boolean iszAxisPresent() {
		return zAxisPresent;
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#setCorrection(javax.vecmath.Vector3d)
	 */
	@Override
	public void setCorrection(Vector3d correction) {
		
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#getCorrection()
	 */
	@Override
	public Vector3d getCorrection() {
		return null;
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#open()
	 */
	@Override
	@SneakyThrows
	public synchronized  void open() {
		logger12.entering(className, "setOpen");
		if (true) throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED,"PriorStage withdrawn use Stage");
		if (isOpen()) return;
		try {
			Vector<String> disabledAxes = new Vector<String>();
			if (getWAxisMode() != AxisDirection.DISABLED) disabledAxes.add("AXIS_W");
			if (getXAxisMode() != AxisDirection.DISABLED) disabledAxes.add("AXIS_X");
			if (getYAxisMode() != AxisDirection.DISABLED) disabledAxes.add("AXIS_Y");
			if (getZAxisMode() != AxisDirection.DISABLED) disabledAxes.add("AXIS_Z");
			controller = PriorController.acquire(this, portName,disabledAxes.toArray(new String[0]));
			applyAxisModes();
			serviceThread = new Thread(this,"Prior XYZStage Service Thread");
			serviceThread.start();
			assert isOpen();
		} finally {
			if (isOpen()) firePropertyChange("open", false, true);
			else this.close();
		}
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#close()
	 */
	@Override
	@SneakyThrows
	public synchronized void close() {
		logger12.entering(className, "close");
		boolean oldValue = this.isOpen();
		try {
			if (serviceThread != null) {
				// serviceThread is cleared before the join, so isOpen() turns false and run()
				// leaves its loop. The join waits at most 15 s.
				Thread oldThread = serviceThread;
				serviceThread = null;
				oldThread.join(15000);
			}
		} catch (InterruptedException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,"Service thread would not die");
		}
		// The controller is released only after the service thread is stopped, because run() polls
		// the controller through getPosition().
		if (controller != null) {
			controller.release(this);
			controller = null;
		}
		assert !this.isOpen();
		firePropertyChange("open",oldValue,false);
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#getXAxis()
	 */
	@Override
	public Axis getXAxis() {
		return null;
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#getYAxis()
	 */
	@Override
	public Axis getYAxis() {
		return null;
	}

	/* (non-Javadoc)
	 * @see dortatia.device.XYZStage#getZAxis()
	 */
	@Override
	public Axis getZAxis() {
		return null;
	}
	
}
