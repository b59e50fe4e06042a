/*
 * Decodes the camera capability bit flags. toSet and toNames split a mask into every flag whose
 * bit is set, while fromValue accepts only a code equal to one flag. For example, 0x6 gives
 * {BINNING2, BINNING4} but makes fromValue throw. Names come out in declaration order, which is
 * not numeric: 0x01100000 gives "BINNING6 USERMEMORY ", with a trailing space.
 */
package dortatia.hamamatsu;

import java.util.EnumSet;

public enum DCAM_CAPABILITY
{
	BINNING2(0x00000002),
	BINNING4(0x00000004),
	BINNING8(0x00000008),
	BINNING16(0x00000010),
	BINNING32(0x00000020),
	TRIGGER_EDGE(0x00000100),
	TRIGGER_LEVEL(0x00000200),
	TRIGGER_MULTISHOT_SENSITIVE(0x00000400),
	TRIGGER_CYCLE_DELAY(0x00000800),
	TRIGGER_SOFTWARE(0x00001000),
	TRIGGER_FASTREPETITION(0x00002000),
	TRIGGER_TDI(0x00004000),
	TRIGGER_TDIINTERNAL(0x00008000),
	TRIGGER_POSI(0x00010000),
	TRIGGER_NEGA(0x00020000),
	TRIGGER_START(0x00040000),
	TRIGGER_SYNCREADOUT(0x00800000),
	BINNING6(0x01000000),
	BINNING12(0x02000000),
	USERMEMORY(0x00100000),
	RAWDATA(0x00200000);
	public int value;

	DCAM_CAPABILITY(int v)
	{
		this.value = v;
	}

	public static DCAM_CAPABILITY fromValue(int v)
	{
		for (DCAM_CAPABILITY r : values())
		{
			if (r.value == v)
				return r;
		}
		throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_CAPABILITY", v));
	}

	public static String toNames(int val)
	{
		StringBuffer buf = new StringBuffer();
		for (DCAM_CAPABILITY value : values())
		{
			if ((value.value & val) != 0)
				buf.append(value.toString() + " ");
		}
		return buf.toString();
	}

	public static EnumSet<DCAM_CAPABILITY> toSet(int code)
	{
		EnumSet<DCAM_CAPABILITY> set = emptySet();
		for (DCAM_CAPABILITY result : DCAM_CAPABILITY.values())
		{
			if ((code & result.value) != 0)
				set.add(result);
		}
		return set;
	}

	public static EnumSet<DCAM_CAPABILITY> emptySet()
	{
		return EnumSet.<DCAM_CAPABILITY> noneOf(DCAM_CAPABILITY.class);
	}

	public static EnumSet<DCAM_CAPABILITY> allSet()
	{
		return EnumSet.<DCAM_CAPABILITY> allOf(DCAM_CAPABILITY.class);
	}
}
