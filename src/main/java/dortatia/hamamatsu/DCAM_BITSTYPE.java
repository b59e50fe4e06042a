/*
 * Maps bitmap pixel-format flags to and from their int codes. fromValue needs an exact single-flag
 * match and throws IllegalArgumentException otherwise. toNames and toSet split an ORed mask into
 * its flags in declaration order and ignore bits that match no constant. For example, 0x5 gives
 * "INDEX8 RGB24 " and {INDEX8, RGB24}, while 0 gives "" and an empty set.
 */
package dortatia.hamamatsu;

import java.util.EnumSet;

public enum DCAM_BITSTYPE
{
	INDEX8(0x00000001),
	RGB16(0x00000002),
	RGB24(0x00000004),
	RGB32(0x00000008);
	int value;

	DCAM_BITSTYPE(int v)
	{
		this.value = v;
	}

	public static DCAM_BITSTYPE fromValue(int v)
	{
		for (DCAM_BITSTYPE r : values())
		{
			if (r.value == v)
				return r;
		}
		throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_BITSTYPE", v));
	}

	public static String toNames(int val)
	{
		StringBuffer buf = new StringBuffer();
		for (DCAM_BITSTYPE value : values())
		{
			if ((value.value & val) != 0)
				buf.append(value.toString() + " ");
		}
		return buf.toString();
	}

	public static EnumSet<DCAM_BITSTYPE> toSet(int code)
	{
		EnumSet<DCAM_BITSTYPE> set = emptySet();
		for (DCAM_BITSTYPE result : DCAM_BITSTYPE.values())
		{
			if ((code & result.value) != 0)
				set.add(result);
		}
		return set;
	}

	public static EnumSet<DCAM_BITSTYPE> emptySet()
	{
		return EnumSet.<DCAM_BITSTYPE> noneOf(DCAM_BITSTYPE.class);
	}

	public static EnumSet<DCAM_BITSTYPE> allSet()
	{
		return EnumSet.<DCAM_BITSTYPE> allOf(DCAM_BITSTYPE.class);
	}
}
