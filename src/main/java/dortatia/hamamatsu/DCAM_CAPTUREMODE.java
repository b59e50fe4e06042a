/*
 * Pairs capture modes with their int codes. fromValue(0) returns SNAP. Because toNames tests with
 * a bitwise AND, a SNAP value of 0 never matches, so toNames(1) gives "SEQUENCE " and toNames(0)
 * gives "".
 */
package dortatia.hamamatsu;

public enum DCAM_CAPTUREMODE
{
	SNAP(0),
	SEQUENCE(1);

	int value;

	DCAM_CAPTUREMODE(int v)
	{
		this.value = v;
	}

	public static DCAM_CAPTUREMODE fromValue(int v)
	{
		for (DCAM_CAPTUREMODE r : values())
		{
			if (r.value == v)
				return r;
		}
		throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_CAPTUREMODE", v));
	}

	public static String toNames(int val)
	{
		StringBuffer buf = new StringBuffer();
		for (DCAM_CAPTUREMODE value : values())
		{
			if ((value.value & val) != 0)
				buf.append(value.toString() + " ");
		}
		return buf.toString();
	}

}
