package dortatia.device.prior;

/**
 * the values disabled, negative and positive are defined.
 * @see PriorAxis
 * 
 */
public enum AxisDirection{
	/**
	 * DISABLED sends no direction command, and isBusy then skips the status query and reports not
	 * busy.
	 */
	NEGATIVE,
	DISABLED,
	POSITIVE
}
