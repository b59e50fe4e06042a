package dortatia.device.emulated;

import dortatia.Bean;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.OpticSet;
import dortatia.device.OpticType;

import java.util.Timer;
import java.util.logging.Logger;

/** An emulated optic set of exclusive filters.
 * Selection changes take effect after a configurable delay, driven by a timer.
 */
public class EmulatedOpticSet extends OpticSet {

	private static final long serialVersionUID = -3247774336525446233L;

	private static final String CLASEL_NAME_ = "dortatia.device.emulated.EmulatedOpticSet";
	static final Logger logger = Logger.getLogger(CLASEL_NAME_);

	DeviceCompletion pendingCompletion = null;

	Timer timer = null;

	int delay = 100; // ms

	public final String DELAY_PROPERTY = "delay";


	/**
	 * Starts with five exclusive filters named F0 to F4.
	 */
	public EmulatedOpticSet() {
		logger.entering(CLASEL_NAME_, "EmulatedOpticSet");
		try {
			setCount(5);
		} catch (DeviceException e) {
			e.printStackTrace();
		}
	}





	public void setCount(int newCount) throws DeviceException {
		logger.entering(CLASEL_NAME_, "setCount", Integer.valueOf(newCount));
		Bean[] children = getChildren();
		assert(children != null);
		int oldCount = children.length;
		if (newCount == oldCount) 
			return;
		// Surplus optics are detached from the last index down; an unchanged count does nothing.
		for (int i = oldCount; i > newCount; --i) {
			getChildren(i-1).detach();
		}

		for (int i = oldCount; i < newCount; ++i) {
			Optic op = new Optic();
			op.setOpticType(OpticType.FILTER);
			// Names continue from the old count, so growing 5 to 7 adds F5 and F6.
			op.setName("F" + i);
			op.setExclusive(true);
			insertChild(i, op);
		}
		firePropertyChange("count", oldCount, newCount);
	}

	public int getCount() {
		logger.entering(CLASEL_NAME_, "getCount");
		return getChildren().length;
	}
	 

	/** initiate changing the selected state of an optic of this set after the delay.
	 * If exclusive and selected, any other selected exclusive optic is deselected.
	 * 
	 * @param selectedOptic the optic to change state of
	 * @param selected the state to set the optic to
	 * @param mode the CompletionMode, synch waits, asynch
	 * @return promise to signal completion in mode
	 * @throws DeviceException if not open, busy, or an exclusive optic is deselected
	 */
	@Override
	public DeviceCompletion select(Optic selectedOptic, boolean selected, CompletionMode mode){
		logger.entering(CLASEL_NAME_, "setOpticSelected", 
				String.format("opticIndex=%d selected=%s mode=%s", 
						selectedOptic.getIndex(), selected, mode));

		Optic op = selectedOptic;
		assert(op != null);
		assert(op instanceof Optic);
		assert(op.getParent() == this);

		assert(mode != null);

		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN);

		// The busy check and scheduling share the monitor used by the task and abort, so only one
		// change is pending at a time.
		DeviceCompletion pending;
		synchronized (this) {
			if (pendingCompletion != null)
				throw new DeviceException(DeviceErrorCode.DEVICE_BUSY);

			// Asking for the current state completes at once without scheduling.
			if (selected == op.isSelected())
				return new DeviceCompletion(DeviceErrorCode.NO_ERROR);

			// can not de-select exclusive optics
			if (op.isExclusive() && (! selected))
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Cannot deselect an exclusive optic");

			pendingCompletion = new DeviceCompletion(DeviceErrorCode.PENDING);		
			OpticChangeTask task = new OpticChangeTask(this, op, selected, pendingCompletion);
			// The change is applied on the timer thread after getDelay() milliseconds.
			timer.schedule(task, getDelay());
			// Read here: the task or an abort may clear it once the lock is free
			pending = pendingCompletion;
		}
		if (mode == CompletionMode.SYNC) {		
			pending.waitIndefinitely();
		}
		return pending; 
	}

	/** cancels pending selections
	 */
	@Override
	public void abort() {
		logger.entering(CLASEL_NAME_, "abort");
		DeviceCompletion dc = null;
		synchronized(this) {
			if (pendingCompletion != null) {
				dc = pendingCompletion;
				pendingCompletion = null;
			}
		}
		if (dc != null)
			dc.notifyCompletion(DeviceErrorCode.ABORTED);
	}

	
	@Override
	public void open() {
		logger.entering(CLASEL_NAME_, "open");
		// open the Optic Set
		if (isOpen())
			return;
		// The timer must exist first, since select refuses while isOpen is false.
		timer = new Timer();
		firePropertyChange("open", false, true);
		// select the first optic
		Bean[] op = getChildren();
		if (op.length > 0) {
			assert(op[0] != null);
			assert(op[0] instanceof Optic);
			Optic first = (Optic) op[0];
			// Cleared first so the select below differs from the current state and schedules a
			// change; open therefore blocks for one delay.
			first.setSelected(false);
			first.select(true,CompletionMode.SYNC);
		}
	}

	@Override
	public void close() {
		logger.entering(CLASEL_NAME_, "close");
		boolean wasOpen = isOpen();
		
		synchronized(this) {
			if (timer != null) {
				// Cancelling drops scheduled tasks; abort then reports ABORTED to any waiter.
				timer.cancel();
				timer = null;
			}
			abort();
		}
		firePropertyChange("open", wasOpen, false);
	}

	@Override
	public boolean isOpen() {
		logger.entering(CLASEL_NAME_, "isOpen");
		// Open means a timer exists.
		if (timer != null )
			return true;
		return false;
	}


	@Override
	public boolean isBusy() {
		logger.entering(CLASEL_NAME_, "isBusy");
		if (pendingCompletion != null)
			return true;
		return false;
	}


	public int getDelay() {
		logger.entering(CLASEL_NAME_, "getDelay");
		return delay;
	}


	public void setDelay(int newDelay) {
		logger.entering(CLASEL_NAME_, "setDelay", Integer.valueOf(newDelay));
		int oldDelay = delay;
		delay = newDelay;
		firePropertyChange("delay", oldDelay, newDelay);
	}

}
