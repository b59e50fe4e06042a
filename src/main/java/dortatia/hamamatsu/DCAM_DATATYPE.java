/*
 * Maps image data type flags to and from int codes. fromValue wants one exact flag and throws
 * IllegalArgumentException for anything else, such as 0x3. toSet and toNames decompose a mask: for
 * example, 0x22 gives {UINT16, INT16} and "UINT16 INT16 ". Bits that match no constant are
 * dropped.
 */
package dortatia.hamamatsu;

import java.util.EnumSet;

public enum DCAM_DATATYPE
{
	UINT8(0x00000001),
	UINT16(0x00000002),
	UINT32(0x00000008),
	MOSAIC8(0x00010000),
	MOSAIC16(0x00020000),
	RGB24(0x00040000),
	RGB48(0x00100000),
	YUV411(0x01000000),
	YUV422(0x02000000),
	YUV444(0x04000000),
	INT8(0x00000010),
	INT16(0x00000020),
	INT32(0x00000080),
	BGR24(0x00000400),
	BGR48(0x00001000);

	int value;

	DCAM_DATATYPE(int v)
	{
		this.value = v;
	}

	public static DCAM_DATATYPE fromValue(int v)
	{
		for (DCAM_DATATYPE r : values())
		{
			if (r.value == v)
				return r;
		}
		throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_DATATYPE", v));
	}

	public static String toNames(int val)
	{
		StringBuffer buf = new StringBuffer();
		for (DCAM_DATATYPE value : values())
		{
			if ((value.value & val) != 0)
				buf.append(value.toString() + " ");
		}
		return buf.toString();
	}

	public static EnumSet<DCAM_DATATYPE> toSet(int code)
	{
		EnumSet<DCAM_DATATYPE> set = emptySet();
		for (DCAM_DATATYPE result : DCAM_DATATYPE.values())
		{
			if ((code & result.value) != 0)
				set.add(result);
		}
		return set;
	}

	public static EnumSet<DCAM_DATATYPE> emptySet()
	{
		return EnumSet.<DCAM_DATATYPE> noneOf(DCAM_DATATYPE.class);
	}

	public static EnumSet<DCAM_DATATYPE> allSet()
	{
		return EnumSet.<DCAM_DATATYPE> allOf(DCAM_DATATYPE.class);
	}
}
