package dortatia.device.olympus;

import dortatia.device.DeviceException;

import java.util.TimerTask;

/**
 * An utility object to schedule a logout of a remote unit at some time in the future.
 */
class ScheduledLogout extends TimerTask {

	OlympusController controller;
	UCB_UNIT unit;
		
	ScheduledLogout(OlympusController controller, UCB_UNIT unit) {
		this.controller = controller;
		this.unit = unit;
	}

	/**
	 * This runs on a timer thread with no caller to report to, and a thrown exception would cancel
	 * the Timer.
	 */
	@Override public void run() {
		try {
			controller.logInOut(unit, false);
		} catch (DeviceException nope) {
		}
	}
	
}
