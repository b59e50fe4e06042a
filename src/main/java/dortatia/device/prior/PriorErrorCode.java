/*
 * Maps the controller's numeric error codes to named constants, each holding its number, and finds
 * a constant from its number.
 */
package dortatia.device.prior;

/**
 * Numerical error codes returned by the Prior Controller.
 * @see PriorController
 * 
 */
public enum PriorErrorCode 
{
    NO_STAGE(1),
	NOT_IDLE(2),
	NO_DRIVE(3),
	STRING_PARSE(4),
	COMMAND_NOT_FOUND(5),
	INVALID_SHUTTER(6),
	NO_FOCUS(7),
	VALUE_OUT_OF_RANGE(8),
	INVALID_WHEEL(9),
	ARG1_OUT_OF_RANGE(10),
	ARG2_OUT_OF_RANGE(11),
	ARG3_OUT_OF_RANGE(12),
	ARG4_OUT_OF_RANGE(13),
	ARG5_OUT_OF_RANGE(14),
	ARG6_OUT_OF_RANGE(15),
	INCORRECT_STATE(16),
	WHEEL_NOT_FITTED(17),
	QUEUE_FULL(18),
	COMPATIBILITY_MODE_SET(19),
	SHUTTER_NOT_FITTED(20),
	INVALID_CHECKSUM(21),
	ENCODER_ERROR(60),
	ENCODER_RUN_OFF(61),
	NO_DSP_FOR_AXIS(129);
	
	int code;
	
	PriorErrorCode(int code)
	{
		this.code = code;
	}

	/**
	 * Scans values() in order and returns the constant whose code matches. An unlisted number such
	 * as 22 throws IllegalArgumentException, with the number shown in hex, here 0X16.
	 */
	public static PriorErrorCode fromCode(int code) 
	{
		for (PriorErrorCode errorCode : values())
		{
			if (errorCode.code == code)
				return (errorCode);
		}
		throw new IllegalArgumentException(String.format("Cannot convert 0X%X to PriorErrorCode", Integer.valueOf(code)));
	}
}
