package dortatia.device.olympus;

/** 
 * Remote units of the Olympus controller and their respective frame code.
 */
public enum UCB_UNIT {
	FRAME(1),
	FOCUS(2);
	/**
	 * Frame number the controller uses to address this unit.
	 */
	int code;
	UCB_UNIT(int code) {
		this.code = code;
	}
}
