package dortatia.device.emulated;

import dortatia.Bean;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timer task that applies one selection change to an EmulatedOpticSet and fulfils its completion.
 */
class OpticChangeTask extends TimerTask {

	private final String CLASEL_NAME_ = "dortatia.device.emulated.OpticChangeTask";
	final Logger logger = Logger.getLogger(CLASEL_NAME_);

	DeviceCompletion completion;
	Optic optic;	
	boolean selected;
	final EmulatedOpticSet owner;

	/** Task to update eOS associated with optic, target state, fulfilling completion
	 * 
	 * @param eos owner of associated optic
	 * @param optic target optic attached to eos
	 * @param selected target state of the optic, true = selected
	 * @param completion promise to report success/failure.  Must be PENDING.
	 */
	OpticChangeTask(EmulatedOpticSet eos, Optic optic, boolean selected,
			DeviceCompletion completion) {
		super();
		owner = eos;
		logger.entering(CLASEL_NAME_, "OpticChangeTask");

		assert(optic != null);
		assert(optic.getParent() != null);
		assert(optic.getParent() instanceof EmulatedOpticSet);
		assert(completion != null);

		this.completion =completion;		
		this.optic = optic;		
		this.selected = selected;

	}

	@Override
	public void run() {
		logger.entering(CLASEL_NAME_, "run");	
	

		EmulatedOpticSet eos = null;
		Optic old = null;

		try {
			// Locks the optic's parent, the monitor select and abort hold, so this check and
			// update cannot interleave with them.
			eos = (EmulatedOpticSet) optic.getParent();
			synchronized (eos) {

				// not aborted or already fired
				if (completion.getError() != DeviceErrorCode.PENDING)
					return;

				assert(completion == eos.pendingCompletion);
				assert(selected != optic.isSelected());
				assert(! optic.isExclusive() || selected);

				// Selecting an exclusive optic deselects the one already selected, kept as old for
				// the event.
				if (optic.isExclusive() && selected) {
					for (Bean o: eos.getChildren()){ 
						assert (o instanceof Optic);
						Optic op = (Optic)o;
						if (op.isExclusive() && op.isSelected()) {
							op.setSelected(false);
							assert(old == null); // should only be one
							old = op;
						}
					}
				}

				optic.setSelected(selected);
				// Cleared under the lock so the set reports not busy before the completion is
				// signalled.
				eos.pendingCompletion = null;
			}
			// Events and completion are raised outside the lock so listeners can call back into
			// the set; the completion comes last, so a SYNC select returns after the listeners.
			// Exclusive changes report old and new optic; others report the optic as new value
			// when selected and old value when deselected.
			if (optic.isExclusive())
				eos.firePropertyChange("opticSelected", old, optic);
			else if (selected) 
				eos.firePropertyChange("opticSelected", null, optic);
			else  /* (!selected) */
				eos.firePropertyChange("opticSelected", optic, null);
			completion.notifyCompletion(DeviceErrorCode.NO_ERROR);
		} catch (DeviceException e) {
			// Failures are logged and end the change with their error, which frees the set;
			// nothing is rethrown on the timer thread.
			logger.log(Level.SEVERE, "failed to selected emulated optic " + optic.getName(), e);
			synchronized (owner) {
				if (owner.pendingCompletion == completion)
					owner.pendingCompletion = null;
			}
			if (completion.getError() == DeviceErrorCode.PENDING)
				completion.notifyCompletion(e.getErrorCode());
		} 

	}
}
