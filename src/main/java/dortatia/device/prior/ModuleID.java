package dortatia.device.prior;

/**
 * the values are: NONE, AXIS_(X,Y,Z,W), "FILTERWHEEL_1", "FILTERWHEEL_2", "SHUTTER_1", "SHUTTER_2", "SHUTTER_3".
 * @see PriorController
 * @see PriorAxis
 * @see PriorOpticSet
 * 
 */
public enum ModuleID 
{
	NONE,
	/**
	 * The axis names match the strings PriorAxis stores as its module ID.
	 */
	AXIS_W,
	AXIS_X,
	AXIS_Y,
	AXIS_Z,
	FILTERWHEEL_1,
	FILTERWHEEL_2,
	SHUTTER_1,
	SHUTTER_2,
	SHUTTER_3
}
