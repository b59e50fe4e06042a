/*
 * Drives a filter wheel and a shutter through a serial controller, and shows each wheel position
 * and the shutter as child Optic beans. open acquires a PriorController for the configured port
 * and axes. It then runs initialize to fit the child list to the device and starts a service
 * thread that runs the run loop. select sends a move command under the object lock, records a
 * pending DeviceCompletion with a target and a deadline, and wakes the thread, which polls
 * positions, fires "opticSelected" on changes and completes the operation on a match or on
 * timeout. The pending completion, targets, positions and shutterSelect are shared between callers
 * and that thread and are guarded by synchronizing on this.
 */
package dortatia.device.prior;

import gnu.io.RXTXVersion;

import dortatia.Bean;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.OpticSet;
import dortatia.device.OpticType;
import dortatia.device.SerialController;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OpticSet controller for a Prior filter wheel.
 */
public class PriorOpticSet extends OpticSet implements Runnable {
	private static final long serialVersionUID = 7971642831274462079L;
	private static final String CLASS_NAME = "dortatia.device.prior.PriorOpticSet";
	final static transient Logger logger11 = Logger.getLogger(CLASS_NAME);
	/**
	 * Service-loop wait intervals: the longer one while no completion is pending, the shorter one
	 * while an operation is in flight; BUSY_POLL_MS also paces waitUntilNotBusy.
	 */
	private final static transient int IDLE_POLL_MS = 1000;
        private final static transient int BUSY_POLL_MS = 200;
        /**
         * HOME_TIMEOUT_MS bounds the busy wait at the end of initialize; FILTER_TIMEOUT_MS and
         * SHUTTER_TIMEOUT_MS bound how long a selection may stay pending before it completes as
         * TIMED_OUT.
         */
        private final static transient int HOME_TIMEOUT_MS = 3000;
	private final static transient int FILTER_TIMEOUT_MS = 1000;
	private final static transient int SHUTTER_TIMEOUT_MS = 500;
	
	private PriorController controller = null;
	/**
	 * Set by select and cleared by abort or by the service loop; null means no operation is in
	 * flight. deadlineMillis is an absolute wall-clock time.
	 */
	private transient DeviceCompletion pendingCompletion;
	private transient long deadlineMillis;
	/**
	 * Wheel positions are zero-based here and -1 means unknown; the controller counts from 1, so
	 * run subtracts 1 from its reply and select adds 1 to the command.
	 */
	private transient int currentPosition = -1;
	private transient int targetPosition = -1;
        /**
         * Shutter value 0 means open (see getShutterState); select targets 0 for open and -1 for
         * closed, and run derives the current value as the query reply minus 1.
         */
        private transient int currentShutterPosition = -1;
        private transient int targetShutterPosition = -1;
        /** true while a shutter change is pending, false for a filter change */
        private transient boolean shutterSelect;

	/**
	 * A live serviceThread is part of isOpen; close sets it to null and notifies, so the loop sees
	 * isOpen false and exits.
	 */
	transient Thread serviceThread;
	String portName;
	String wheelID = wheelIDOptions[0];
	String shutterID = shutterIDOptions[1];
        /**
         * The single shutter child found at the end of initialize; run uses it as the event value,
         * and it stays null when no shutter is configured.
         */
        private Optic selectedShutter;
        
        /**
         * Index 0 ("None") marks an unused axis; the other entries are the IDs placed into
         * controller commands.
         */
        static final String[] wheelIDOptions;
        static final String[] shutterIDOptions;
        
	/**
	 * While true, initialize skips the wheel homing command and logs that homing is disabled.
	 */
	boolean disableHoming = true;

        static {
            wheelIDOptions = new String[] { "None", "1", "2" };
            shutterIDOptions = new String[] { "None", "1", "2", "3" };
        }
        
	@Override
	public void abort() {
		logger11.entering(CLASS_NAME, "abort");
		if (pendingCompletion != null) {
			DeviceCompletion completion = pendingCompletion;
			pendingCompletion = null;
			completion.complete(DeviceErrorCode.ABORTED);
		}
	}

	@Override
	public boolean isBusy() {
		logger11.entering(CLASS_NAME, "isBusy");

		final String query;
                if (this.wheelID.equals(wheelIDOptions[1])) {
                    query = "$ F1";
                } else if (this.wheelID.equals(wheelIDOptions[2])) {
                    query = "$ F1";
                } else {
                    query = "$ F";
                }
		
		int status = controller.queryInt(query);
        	logger11.finer("status=" + status);
		
		if(status != 0) { return true; } 
        	else { return false; }
	}
	
        /**
         * Polls isBusy every BUSY_POLL_MS and throws TIMED_OUT once the deadline passes; an
         * interrupted sleep is only logged and polling continues. With a 3000 ms timeout this
         * allows roughly fifteen 200 ms polls.
         */
        private void waitUntilNotBusy(int timeout) throws DeviceException {
            logger11.entering(CLASS_NAME, "waitUntilNotBusy", timeout);

            long deadline = System.currentTimeMillis() + timeout;

            while (isBusy()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new DeviceException(DeviceErrorCode.TIMED_OUT, "Prior stage calibration timed out");
                }
				
                try {
                    Thread.sleep(BUSY_POLL_MS);
                } catch (InterruptedException e) {
                    logger11.log(Level.SEVERE, "sleep aborted", e);
                }
            }
        }
        
	@Override
	synchronized public boolean isOpen() {
		logger11.entering(CLASS_NAME, "isOpen");
		return
			controller != null &&
			controller.isOpen() &&
			serviceThread != null &&
			serviceThread.isAlive();
	}

	/**
	 * Get the Optic index for the specified child Optic.
	 *
	 * @param optic
	 *            An Optic or null
	 * 
	 * @return The corresponding Optic index or -1 if there is no corresponding
	 *         index;
	 */
	int getOpticIndex(PriorOptic optic) {
		if (optic == null) { return -1; }
		int index = -1;
		for (Bean bean : getChildren()) {
			assert bean instanceof PriorOptic;
			final PriorOptic other = (PriorOptic)bean;
                        if (optic.getOpticType() == other.getOpticType()) { index++; }
			if (optic == other) { return index; }
		}
		return -1;
	}

	/**
	 * Precondition: controller has been acquired. The wheel's position count comes from the "FPW"
	 * query, and homing is sent unless disabled. A configured shutter always counts as one
	 * position. After waiting for idle, surplus filters and shutters are detached, missing filters
	 * are inserted, and the shutter is moved to the end of the list.
	 */
	synchronized void initialize() throws DeviceException {
		logger11.entering(CLASS_NAME, "init");

		// Enumerate wheel and shutter positions
		assert this.wheelID != null;
                assert this.shutterID != null;
                if (this.disableHoming) { logger11.severe("Homing of Prior filter wheel disabled"); }

                int wheelPositions = 0;
                if (!this.wheelID.equals(wheelIDOptions[0])) {
                    wheelPositions = controller.queryInt("FPW " + this.wheelID);
                    if (!this.disableHoming) { controller.sendCommand("7 " + this.wheelID + " H"); }
                }

                int shutterPositions = 0;
                if (!this.shutterID.equals(shutterIDOptions[0])) {
                    // The reply is only logged; the shutter count does not depend on it.
                    int status = controller.queryInt("8 " + this.shutterID);
                    logger11.severe(String.format("Shutter status = %d", status));
                    shutterPositions = 1;
                }
                
                // Wait until that's all done
		waitUntilNotBusy(HOME_TIMEOUT_MS);
		logger11.fine("Filter wheel home complete");
                
		// Update the Optics if necessary
		final Bean[] children = getChildren();
		assert children != null;

                // Detach excess Optics
		int filterCount = 0;
                for (Bean bean : children) {
                    if (bean == null) { continue; }
                    assert bean instanceof Optic;
                    final Optic optic = (Optic)bean;
                    // The increment runs only for filters because && stops first; filterCount ends
                    // as the number of filters seen, detached ones included. Example: 4 existing
                    // filters and 6 positions leave filterCount 4, so F4 and F5 are added next.
                    if (optic.getOpticType()==OpticType.FILTER && ++filterCount>wheelPositions) { optic.detach(); }
                }
                int shutterCount = 0;
                for (Bean bean : children) {
                    if (bean == null) { continue; }
                    assert bean instanceof Optic;
                    final Optic optic = (Optic)bean;
                    if (optic.getOpticType()==OpticType.SHUTTER && ++shutterCount>shutterPositions) { optic.detach(); }
                }
                
                // Generate new Optics as needed
                for (int p=filterCount; p<wheelPositions; p++) {
                    insertChild(p, new PriorOptic(OpticType.FILTER, "F" + p));
                }

                for (int p=shutterCount; p<shutterPositions; p++) {
                    insertChild(p, new PriorOptic(OpticType.SHUTTER, "Shutter " + p));
                }
		
                // Move shutter to the back of the list
                this.selectedShutter = null;
                // Children are read again so newly inserted optics are included; the assert
                // expects at most one shutter among them.
                for (Bean bean: getChildren()) {
                    if (bean instanceof Optic) {
                        final Optic optic = ((Optic)bean);
                        if (optic.getOpticType()==OpticType.SHUTTER) {
                            optic.detach();
                            addChild(optic);
                            assert this.selectedShutter == null;
                            this.selectedShutter = optic;
                        }
                    }
                }
	}

	@Override
	public DeviceCompletion select(Optic optic, boolean open, CompletionMode completionMode) {
		logger11.entering(CLASS_NAME, "select", optic);
		assert optic != null;
		assert optic instanceof PriorOptic;

		final DeviceCompletion pending;
		synchronized (this) {
			if (!isOpen()) { throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + " is not open"); }
			abort();
			pendingCompletion = new DeviceCompletion(DeviceErrorCode.PENDING);
			// Kept here: the service thread may finish and clear it once the lock is free
			pending = pendingCompletion;
                        // shutterSelect tells the service loop which target decides completion.
                        if (optic.getOpticType() == OpticType.SHUTTER) {
                            final String cmd = "8 " + this.shutterID + (open ? ",1" : ",0");
                            controller.sendCommand(cmd);
                            this.targetShutterPosition = (open ? 0 : -1);
                            this.shutterSelect = true;
                            deadlineMillis = System.currentTimeMillis() + SHUTTER_TIMEOUT_MS;
                        } else {
                            this.targetPosition = optic.getIndex();
                            this.shutterSelect = false;
                            final String cmd = "7 " + this.wheelID + " " + (targetPosition+1);
                            controller.sendCommand(cmd);
                            deadlineMillis = System.currentTimeMillis() + FILTER_TIMEOUT_MS;
                        }
			notify();
		}
		
		// Waits outside the lock, because the service thread needs the lock to resolve the
		// completion.
		if (completionMode == CompletionMode.SYNC) { pending.waitForCompletion(); }
		
		return pending;
	}

	/**
	 * Both read fields the service thread writes, without taking the lock.
	 */
	int getPosition() { return currentPosition; }
        
        boolean getShutterState() { return this.currentShutterPosition==0; }
	
	@Override
	public void run() {
		logger11.entering(CLASS_NAME, "run");
		int lastPosition = -1;
		targetPosition = -1;
		currentPosition = -1;
                // -2 differs from every value the query can produce, so the first pass always
                // fires a shutter event when a shutter exists; lastPosition starts equal to
                // currentPosition, so the first filter event waits for a real reading.
                int lastShutterPosition = -2;
		
		while (true) {
                    try {
                        synchronized (this) {
                            wait((pendingCompletion == null) ? IDLE_POLL_MS : BUSY_POLL_MS);
                            if (!isOpen()) { break; }

                            assert this.wheelID != null;
                            assert this.shutterID != null;
                            
                            if (this.wheelID.equals(wheelIDOptions[1])) {
                                // With no wheel configured, currentPosition keeps its value, which
                                // run sets to -1.
                                this.currentPosition = controller.queryInt("7 1 F") - 1;
                            } else if (this.wheelID.equals(wheelIDOptions[2])) {
                                this.currentPosition = controller.queryInt("7 2 F") - 1;
                            }
                            if (!this.shutterID.equals("None")) {
                                this.currentShutterPosition = controller.queryInt("8 " + this.shutterID) - 1;
                            }
                        }					
                                                
                        if (wheelID != null && !wheelID.equals(wheelIDOptions[0])) {
                            logger11.fine(String.format("Filter position: cur=%d prev=%d target=%d", currentPosition, lastPosition, targetPosition));
                        }
                        if (shutterID != null && !shutterID.equals(shutterIDOptions[0])) {
                            logger11.fine(String.format("Shutter position: cur=%d prev=%d target=%d", currentShutterPosition, lastShutterPosition, targetShutterPosition));
                        }

                        // Signal changes in the filter position
                        if (currentPosition != lastPosition) {
                            // The old and new values are the children at the previous and the
                            // current index.
                            firePropertyChange("opticSelected", getChildren(lastPosition), getChildren(currentPosition));
                            lastPosition = currentPosition;
                        }
                
                        // Signal changes in the shutter position
                        if (this.selectedShutter != null && currentShutterPosition != lastShutterPosition) {
                            // Only 0 counts as open; every other value is reported as the shutter
                            // being deselected.
                            if (currentShutterPosition==0) {
                                firePropertyChange("opticSelected", null, this.selectedShutter);
                            } else {
                                firePropertyChange("opticSelected", this.selectedShutter, null);
                            }
                            lastShutterPosition = currentShutterPosition;
                        }
				
                        // Non-blocking handling, under the lock that select sets a new completion in
			synchronized (this) {
			if (pendingCompletion != null) {
				final DeviceCompletion completion = pendingCompletion;
				logger11.fine(String.format("comparing cur=%s with tar=%s -> %s", currentPosition, targetPosition, (currentPosition == targetPosition)));
                                // Completion needs the shutter or the wheel, whichever was
                                // selected, to match its target.
                                if (shutterSelect ? currentShutterPosition == targetShutterPosition : currentPosition == targetPosition) { 
                                    // completed successfully
                                    logger11.info("Operation completed");
                                    // Cleared before complete, the same order abort uses.
                                    pendingCompletion = null;
                                    completion.complete(DeviceErrorCode.NO_ERROR);
                                } else if (System.currentTimeMillis() > deadlineMillis) { 
                                    // exceeded deadline
                                    logger11.severe("Operation timed out");
                                    pendingCompletion = null;
                                    completion.complete(DeviceErrorCode.TIMED_OUT);
				} else {
                                    // still pending
                                    logger11.finer("Operation incomplete");
                                }
			}
			}
                    }
                    catch (Exception e) {
                        logger11.log(Level.SEVERE, "Exception caught in PriorOpticSet.run() "+e.getMessage(), e);
                        try {
                            abort();
                        } catch (DeviceException ex) {
                            // A failed abort is ignored; the service loop keeps running
                        }
                    }	
		}
		// Reached only through the break taken when the set is no longer open.
		logger11.exiting(CLASS_NAME, "run");
	}
	
        /**
	 * Gets the <b>portName</b> property.
	 * <p>
	 * Specifies the COM port to be used for communication with the controller.
	 * </p>
	 * 
	 * @return The <b>portName</b> property
	 * 
	 * @see #setPortName
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * Sets the <b>portName</b> property.
	 * <p>
	 * Specifies the COM port to be used for communication with the controller.
	 * </p>
	 * 
	 * @param portName
	 *            The <b>portName</b> property
	 * 
	 * @see #getPortName
	 */
	public void setPortName(String portName) {
		// Returns early on the same reference or equal strings. Otherwise an open device is
		// closed, the port changed, then reopened, which reruns initialize on the new port.
		logger11.entering(CLASS_NAME, "setPortName(" + portName + ")");

		final String old = this.portName;
		if (portName == old) { return; }
		if (portName != null && old != null && portName.equals(old)) { return; }

		// Close before changing
		final boolean wasOpen = isOpen();
		if (wasOpen) { close(); }

		this.portName = portName;

		// Reopen after changing
		if (wasOpen) { open(); }
	}

	/**
	 * Gets the list of possible port names.
	 * 
	 * @return The ordered list of port names, e.g. "COM1".
	 */
	public String[] listPortNames() { return SerialController.getPortNames(); }
        
        /**
         * Gets the list of wheel ID options
         * 
         * @return Array of wheelID strings
         */
        public String[] getWheelIDOptions() { return wheelIDOptions; }
        
        /**
         * Gets the current wheelID
         * 
         * @return wheelID string
         */
        public String getWheelID() { return this.wheelID; }
        
        /**
         * Sets the current wheelID
         * 
         * @param wheelID  wheelID string
         */
        public void setWheelID(String wheelID) { 
            // Closing first stops the service thread and releases the controller before the ID
            // changes; reopening reruns initialize with the new ID. No equality check is made, so
            // setting the same ID still closes and reopens.
            assert wheelID != null;
            final boolean isOpen = isOpen();                // cache isOpen
            if (isOpen) { this.close(); }                   // temporarily close
            final String oldWheelID = this.wheelID;         // cache old
            this.wheelID = wheelID;                         // assign new
            this.firePropertyChange("wheelID", oldWheelID, wheelID);
            if (isOpen) { this.open(); } 
        }
        
        /**
         * Gets the list of shutter ID options
         * 
         * @return Array of shutterID strings
         */
        public String[] getShutterIDOptions() { return shutterIDOptions; }
        
        /**
         * Gets the current shutterID
         * 
         * @return shutterID string
         */
        public String getShutterID() { return this.shutterID; }
        
        /**
         * Sets the current shutterID
         * 
         * @param shutterID  shutterID string
         */
        public void setShutterID(String shutterID) { 
            // Same close, assign, reopen order as setWheelID, so the axis set passed to acquire
            // matches the new shutter ID.
            assert shutterID != null;
            final boolean isOpen = isOpen();                    // cache isOpen
            if (isOpen) { this.close(); }                       // temporarily close
            final String oldShutterID = this.shutterID;         // cache old
            this.shutterID = shutterID;                         // assign new
            this.firePropertyChange("shutterID", oldShutterID, shutterID);
            if (isOpen) { this.open(); } 
        }
        
        /**
	 * Gets the <b>disableHoming</b> property
	 * 
	 * @return The <b>disableHoming</b> property
	 * 
	 * @see #setDisableHoming
	 */
	public boolean getDisableHoming() {
            return disableHoming;
	}
        
        /**
	 * Sets the <b>disableHoming</b> property
	 * 
	 * @param disableHoming The new <b>disableHoming</b> property
	 * 
	 * @see #getDisableHoming
	 */
	public void setDisableHoming(boolean disableHoming) {
            // Takes effect at the next initialize; an open device is not reopened.
            final boolean oldDisableHoming = this.disableHoming;
            this.disableHoming = disableHoming;
            firePropertyChange("disableHoming", oldDisableHoming, disableHoming);
	}
	
	@Override
	synchronized public void open() {
		logger11.entering(CLASS_NAME, "open");
                
                // Display versions
                logger11.info("--- dortatia.device.prior.PriorOpticSet ---");
                gnu.io.CommPortIdentifier.getPortIdentifiers(); // loads RXTXCommDriver, which RXTXVersion needs
                try {
                    logger11.info("The RXTXVersion: "+ RXTXVersion.getVersion());
                } catch (Throwable e) {
                    logger11.log(Level.SEVERE, "Failed to find RXTX library!", e);
                }
                
                // Display serial ports
                final StringBuffer sb = new StringBuffer("--- Serial Ports ---\n");
		for (String portName : SerialController.getPortNames()) {
                    final String line = String.format("   '%s'\n", portName);
                    sb.append(line);
		}
		sb.append("-------------\n");
		logger11.log(Level.INFO, sb.toString());
                
		// The version and port logging above runs even when the set is already open.
		if (isOpen()) { return; }
		try {
			// Open serial controller
			final Set<String> axisIDSet = new HashSet<String>();
                        if (!this.wheelID.equals("None")) { axisIDSet.add("WHEEL" + this.wheelID); }
                        if (!this.shutterID.equals("None")) {  axisIDSet.add("SHUTTE" + this.shutterID); }
                        // Thrown inside the try, so the finally block still runs close.
                        if (axisIDSet.isEmpty()) { throw new DeviceException(DeviceErrorCode.ILLEGAL_PARAMETER, "At least one wheel or shutter required"); }

			controller = PriorController.acquire(this, portName, axisIDSet.toArray(new String[0]));

			// Initialize
			initialize();

			// Start thread
			assert serviceThread == null;
			// isOpen depends on this thread being alive, so the assert below holds only after
			// start.
			serviceThread = new Thread(this, "Prior Filterwheel Service Thread");
			serviceThread.start();
                        
			// it worked!
			assert isOpen();
			firePropertyChange("open", false, true);
		} finally {
			if (!isOpen()) { close(); }
		}
	}
	
	@Override
	public void close() {
		logger11.entering(CLASS_NAME, "close");
		boolean wasOpen = isOpen();
		abort();
		try {
			Thread thread = null;
			synchronized (this) {
				thread = this.serviceThread;
				if (serviceThread != null) {
					serviceThread = null;
					notify();
				}
			}
			// Waits at most 3000 ms; an interrupted join becomes OPERATION_FAILED, and the
			// controller is then not released.
			if (thread != null) { thread.join(3000); }
		} catch (InterruptedException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Service thread would not die");
		}

		if (controller != null) {
			controller.release(this);
			controller = null;
		}

		assert !isOpen();
		// The old value is the open state seen on entry, so closing an already closed set fires
		// false to false.
		firePropertyChange("open", wasOpen, false);
	}
}
