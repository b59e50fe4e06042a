package dortatia.device.olympus;

import dortatia.Bean;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.OpticSet;
import dortatia.device.OpticType;
import dortatia.device.SerialController;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/** Optic set controlled through an Olympus controller. */
@SuppressWarnings("nls")
public class OlympusOpticSet extends OpticSet implements ReplyHandler {

	static final private String className = "dortatia.device.olympus.OlympusOpticSet";

	static final transient Logger logger10 = Logger.getLogger(className);

	/**
	 * Timeouts for shutter and move operations.
	 */
	private static final transient int shutterTimeoutMs = 500;
	private static final transient int moveTimeoutMs = 4000;

	/**
	 * Period for polling for position.
	 */
	private static final transient int pollPeriodMs = 500;

	/**
	 * The controller in use.
	 */
	OlympusController controller = null;

	/**
	 * Pending asynchronous operation
	 */
	private transient DeviceCompletion pending;

	/**
	 * Expiration time of pending operation.
	 */
	private transient long deadline;

	/**
	 * Position of currently selected item.
	 */
	transient int position = -1;

	/**
	 * Position requested by the last select: a 0-based index, 0 for shutter in, or -1 for shutter
	 * out, matching how replies set position.
	 */
	transient int target = -1;
	
	/**
	 * Last position announced through "opticSelected", so the event fires only when a poll reports
	 * a different position.
	 */
	transient int lastPosition = -1;

	/**
	 * Status polling timer.
	 */
	transient Timer timer;

	/**
	 * Communication port name.
	 */
	String portName;

	boolean ready = false;

	/** List of available optics wheels, in the Olympus controller's terminology. */
	static private final String[] wheelNames = 
		{"None","OB","FW1","FW2","FW3","CUBE","TURRET","LAMP-EPI","LAMP-DIA","CD","MU"};
	/** 
	 * Selected wheel. Note that this is the Olympus control name. 
	 * Although similar in appearance, it does not correspond to the actual optics types.
	 */
	String wheelID = wheelNames[0];

	/**
	 * Default constructor
	 */
	public OlympusOpticSet() {
	}

	@Override
	public void abort() {
		logger10.entering(className, "abort");
		// The field is cleared before notifying, so anything run from the notification sees no
		// pending operation.
		if (pending != null) {
			DeviceCompletion pendingOp = pending;
			pending = null;
			pendingOp.notifyCompletion(DeviceErrorCode.ABORTED);
		}
	}

	@Override
	public void open() {
		logger10.entering(className, "open");

		assert(wheelID != null);

		// Only open wheel if selected. Otherwise remain in "pseudo-open" state.
		if (wheelID.equals("None")) return;

		// Already open?
		if (isOpen()) return;

		try {
			// open the serial connection and acquire control
			controller = OlympusController.openAndClaim(this, portName, new String[]{wheelID});
			// This also starts the polling timer, and isOpen() requires the timer, so it must run
			// before the open check.
			syncChildren();
			assert(isOpen());
			firePropertyChange("open", false, true);
		} finally {
			// If claiming or syncing failed part way, this releases whatever was acquired.
			if (!isOpen()) this.close();
		}
	}

	@Override
	public synchronized void close() {

		logger10.entering(className, "close");
		
		// Captured before teardown so the event reports the state this call started from.
		boolean open = isOpen();
		
		// Abort any pending operation.
		abort();

		// Stop polling.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (controller != null) {
			controller.release(this);
			controller = null;
		}	

		assert(!isOpen());

		firePropertyChange("open", open, false);
	}

	@Override
	public boolean isOpen() {
		logger10.entering(className, "isOpen");
		// Open only while the controller is open and polling is running.
		if (controller == null || !controller.isOpen() || (timer == null))
			return false;
		return true;
	}

	@Override
	public boolean isBusy() {
		logger10.entering(className, "isBusy");
		return false;
	}

	/**
	 * Get index (within given category or type) of optic in this filterset.
	 * @param optic an optic of this filterset, or null
	 * @return the index of the optic, starting from 0, or -1 if optic is null or not in the filterset
	 */
	int indexOfOptic(OlympusOptic optic) {
		// The index counts only children of the same optic type. For example, with children
		// FILTER, OBJECTIVE, FILTER, the third child gets index 1.
		if (optic == null) return -1;
		int i = -1;
		for (Bean bean : getChildren()) {
			assert(bean instanceof OlympusOptic);
			OlympusOptic child = (OlympusOptic)bean;
			if (optic.getOpticType() == child.getOpticType()) i++;
			if (optic == child) return i;
		}
		// This should never happen if optic is actually in the filterset.
		return -1;
	}

	/**
	 * Update list of optics according to state reported by controller
	 */
	synchronized void syncChildren() {

		logger10.entering(className, "init");

		assert(wheelID != null);
		
		int count = 0;
		OpticType opticType = OpticType.FILTER;
		
		// Set list of optics according to flags read from controller
		String status = controller.unitConfigs[1];
		assert(status != null);
		
		// Remove the leading header word from the configuration
		status = status.substring(status.indexOf(" ")).trim();

		// Number and type of optics depend on the selected wheel
		if (wheelID == null || wheelID.equals("None")) {
			count = 0;
			opticType = OpticType.FILTER;
		} else if (wheelID.equals("OB")) {
			opticType = OpticType.OBJECTIVE;
			// If no RV code matches, count stays 0.
			if		(status.contains("RV0")) count = 5;
			else if	(status.contains("RV1")) count = 6;
			else if	(status.contains("RV2")) count = 5;
			else if	(status.contains("RV3")) count = 6;
		} else if (wheelID.startsWith("CD") || wheelID.startsWith("MU") || wheelID.startsWith("FW")) {
			opticType = OpticType.FILTER;
			int index = status.indexOf(wheelID + ".");
			if (index >= 0) {
				// The digit follows the wheel name and its ".": "FW1.6" and "CD.6" give 6.
				count = Integer.parseInt(status.substring(index + wheelID.length() + 1, index + wheelID.length() + 2));
			}
		} else if (wheelID.equals("CUBE")) {
			opticType = OpticType.FILTER;
			int index = status.indexOf("CB.");
			if (index >= 0) {
				// Only one digit is read after "CB.", so "CB.6" gives 6.
				count = Integer.parseInt(status.substring(index+3,index+4));
			}
		} else if (wheelID.equals("SHUTTER")) {
			opticType = OpticType.SHUTTER;
			count = 1;
		} 

		// First retrieve current child list
		Bean[] children = getChildren();
		assert(children != null);

		int oldCount = children.length;
		// An unchanged count keeps the optics as they are; polling below starts all the same
		if (oldCount != count) {

			// Remove surplus children
			for (int i = oldCount; i > count; i--) {
				getChildren(i-1).destroy();
			}

			// Add new children
			for (int i = oldCount; i < count; i++)
				insertChild(i, new OlympusOptic());

			// Update existing ones
			for (int i=0; i<count; i++) {
				OlympusOptic child = (OlympusOptic)getChildren(i);
				child.setOpticType(opticType);
				// Names are 1-based, for example "FILTER 1".
				child.setName(opticType.toString() + " " + (i+1));
			}

			firePropertyChange("count", oldCount, count);
		}

		// Start polling for position if not already doing so.
		if (timer == null) {
			// The first query is sent after one period and then repeats every 500 ms. Its replies
			// arrive through handleReply().
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override public void run() {
					// Catching here keeps the exception inside run(), since an exception thrown
					// out of a TimerTask cancels the Timer and stops all polling.
					try {
						controller.sendCommand(UCB_UNIT.FRAME, wheelID + "?");
					} catch (DeviceException e) {
						e.printStackTrace();
					}					
				}
			}, pollPeriodMs, pollPeriodMs);
		}

	}


	/**
	 * Lets DeviceException from the checks and sendCommand propagate without being declared.
	 */
	@SneakyThrows
	@Override public DeviceCompletion select(Optic optic, boolean insert, CompletionMode completionMode)
	{
		logger10.entering(className, "select", optic);

		assert(optic != null);
		assert(optic instanceof OlympusOptic);
		assert(wheelID != null);
		assert(!wheelID.equals("None"));

		// Lock access to filter wheel
		DeviceCompletion completion;
		synchronized (this) {

			// Make sure open
			if (!isOpen()) {
				throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() +
						" is not open");
			}

			// Busy handling an asynchronous operation?
			if (pending != null)
				throw new DeviceException(DeviceErrorCode.DEVICE_BUSY, getClassName() +
						" is busy with pending async operation");

			// Set up pending operation, with a deadline that an idle reply during the login checks
			deadline = System.currentTimeMillis() + moveTimeoutMs;
			pending = new DeviceCompletion(DeviceErrorCode.PENDING);
			completion = pending;

			// Send move command
			if (optic.getOpticType() == OpticType.SHUTTER) {
				target = insert ? 0 : -1;
				controller.sendCommand(UCB_UNIT.FRAME, insert ? "SHUTTER IN" : "SHUTTER OUT");
				deadline = System.currentTimeMillis() + shutterTimeoutMs;
			} else {
				target = optic.getIndex();
				// The controller numbers positions from 1, so index 2 on "CUBE" sends "CUBE 3".
				controller.sendCommand(UCB_UNIT.FRAME, String.format("%s %d", wheelID, target + 1));
				deadline = System.currentTimeMillis() + moveTimeoutMs;
			}
		}

		// Wait for completion of operation
		if (completionMode == CompletionMode.SYNC) {
			completion.waitIndefinitely();
		}
		return completion;
	}

	int getPosition() {
		return position;
	}

	boolean getShutterState() {
		return false;
	}

	///////////////////////// Settings

	/**
	 * Get current value of port name.
	 * @return  the portName
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * Set port name.
	 * @param portName the portName to set
	 */
	public void setPortName(String portName) {
		logger10.entering(className, "setPortName(" + portName + ")");
		String oldPortName = this.portName;
		// Covers both values being null or the same reference; the next line handles distinct
		// equal strings.
		if (portName == oldPortName) return;
		if (portName != null && oldPortName != null && portName.equals(oldPortName)) return;
		boolean open = isOpen();
		if (open) close();
		this.portName = portName;
		if (open) open();
	}

	/**
	 * List the serial port names currently available on the system.
	 * 
	 * @return array of port names.
	 */
	public String[] listPortNames() {
		return SerialController.getPortNames();
	}


	/**
	 * Get wheel ID.
	 * 
	 * @return current wheel selection.
	 */
	public String getWheelID() {
		return wheelID;
	}

	/**
	 * Pick an optic wheel.
	 * 
	 * @param wheel to control.
	 */
	public void setWheelID(String wheel) {
		assert(wheel != null);

		// If open, close
		boolean open = isOpen();
		// Polling and the controller claim are tied to the wheel ID, so they are torn down before
		// it changes.
		if (open) close();

		String oldWheelID = wheelID;
		wheelID = wheel;

		firePropertyChange("wheelID",oldWheelID,wheel);

		// Re-open, if requested before
		if (open) open();
	}

	/**
	 * Get available wheels depending on configuration.
	 * 
	 * @return list of available wheel names.
	 */
	public String[] getAvailableWheels() {
		if (isOpen()) {
			Vector<String> names = new Vector<String>();
			String status = controller.unitConfigs[1];
			assert(status != null);
			if (status.contains("RV1") || status.contains("RV2") || 
					status.contains("RV3") || status.contains("RV4") ) names.add("OB");
			if (status.contains("FW1.")) names.add("FW1");
			if (status.contains("FW2.")) names.add("FW2");
			if (status.contains("FW3.")) names.add("FW3");
			if (status.contains("CB.")) names.add("CUBE");
			if (status.contains("UCD")) names.add("TURRET");
			if (status.contains("RFA")) names.add("SHUTTER");
			if (status.contains("CD.")) names.add("CD");
			if (status.contains("MU.")) names.add("MU"); 
			return names.toArray(new String[0]);
		} else {
			return wheelNames;
		}
	}

	/**
	 * Implementation of ReplyHandler to handle replies from the Olympus Controller
	 */
	@Override
	public boolean handleReply(String reply) {
		
		assert(reply != null);
		assert(wheelID != null);

		// An empty reply is a periodic tick. It completes an overdue operation with TIMED_OUT and
		// is not reported as handled.
		if (reply.equals("")) {
			// An empty reply serves as a timeout check.
			// If overdue, then flag this as an error.

			if (pending != null && System.currentTimeMillis() > deadline) {
				DeviceCompletion pendingOp = pending;

				logger10.severe("Operation timed out");

				pending = null;
				pendingOp.notifyCompletion(DeviceErrorCode.TIMED_OUT);
			}

			return false;
		}

		if (reply.equals(wheelID + " +")) {
			DeviceCompletion done = pending;
			pending = null;
			if (done != null) done.notifyCompletion(DeviceErrorCode.NO_ERROR);
			return true;
		}
		if (reply.startsWith(wheelID + " !")) {
			logger10.severe(String.format("Received error '%s'", reply));
			DeviceCompletion failed = pending;
			pending = null;
			if (failed != null) failed.notifyCompletion(DeviceErrorCode.OPERATION_FAILED);
			return true;			
		}

		// An "X" reply leaves the position unknown (-1).
		if (reply.startsWith(wheelID + " X")) {
			position = -1;
			return true;
		}

		if (reply.startsWith(wheelID + " ")) {
			// Wheel names contain no spaces, so everything after the first space is the position.
			// For example, "FW1 3" gives position 2, "IN" gives 0 and "OUT" gives -1.
			int index = reply.indexOf(" ");
			if (index > 0) {
				String pos = reply.substring(index+1);
				if (pos.equals("IN")) position = 0;
				else if (pos.equals("OUT")) position = -1;
				else position = Integer.parseInt(pos)-1;
				if (position != lastPosition) {
					firePropertyChange("opticSelected", getChildren(lastPosition), getChildren(position));
					lastPosition = position;					
				}
				return true;
			}
		}

		return false;
	}
}
