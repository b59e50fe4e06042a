/*
 * Maps the bit flags and four-bit type code of a property attribute word to named constants.
 * fromValue needs an exact match with one constant, while flagsToString and decodeFlags split a
 * combined word: the low nibble is compared whole against the type constants and the remaining
 * bits are tested as masks.
 */
package dortatia.hamamatsu;

import java.util.EnumSet;

public enum DCAMPROPATTRIBUTE
{
	
	
	/**
	 * Evaluates to Integer.MIN_VALUE, 0x80000000, the top bit.
	 */
	ATTR_HASRANGE           (  -1 * 2147483647 - 1 ),
	ATTR_HASSTEP             ( 0x40000000 ),
	ATTR_HASDEFAULT          ( 0x20000000 ),
	ATTR_HASVALUETEXT        ( 0x10000000 ),
	ATTR_HASCHANNEL          ( 0x08000000 ),
	ATTR_AUTOROUNDING        ( 0x00800000 ),
	ATTR_STEPPING_INCONSISTENT ( 0x00400000 ),
	ATTR_DATASTREAM           ( 0x00200000 ),
	ATTR_HASRATIO          ( 0x00100000 ),
	ATTR_VOLATILE           ( 0x00080000 ),
	ATTR_WRITABLE           ( 0x00020000 ),
	ATTR_READABLE         ( 0x00010000 ),
	ATTR_HASVIEW         ( 0x00008000 ),
	ATTR__SYSTEM             ( 0x00004000 ),
	ATTR_ACCESSREADY      ( 0x00002000 ),
	ATTR_ACCESSBUSY          ( 0x00001000 ),
	ATTR_ADVANCED             ( 0x00000800 ),
	ATTR_ACTION              ( 0x00000400 ),
	
	ATTR_EFFECTIVE           ( 0x00000200 ),
	
	TYPE_NONE                 ( 0x00000000 ),
	TYPE_MODE                 ( 0x00000001 ),
	TYPE_LONG                 ( 0x00000002 ),
	TYPE_REAL                 ( 0x00000003 ),
	
	TYPE_MASK                 ( 0x0000000F );
	
	
	
	DCAMPROPATTRIBUTE( int value )
	{
		this.value = value;
	}
	
	
	int value;
	
	
	/**
	 * Exact match only: a combined word such as 0x00030000, READABLE plus WRITABLE, equals no
	 * single constant and throws IllegalArgumentException.
	 */
	public static DCAMPROPATTRIBUTE fromValue( int value )
	{
		for ( DCAMPROPATTRIBUTE attr : values() )
		{
			if ( attr.value == value )
			{
				return attr;
			}
		}
		
		throw new IllegalArgumentException( String.format(
				"Cannot convert 0X%X to DCAMPROPATTRIBUTE", value ) );
	}
	
	
	/**
	 * For 0x00030002 the low nibble 2 gives TYPE_LONG and the other bits give ATTR_WRITABLE then
	 * ATTR_READABLE in declaration order, so the result is "TYPE_LONG ATTR_WRITABLE ATTR_READABLE
	 * " with a trailing space; 0 gives "TYPE_NONE ".
	 */
	public static String flagsToString( int flags )
	{
		int typeFlag = flags & TYPE_MASK.value;
		int miscFlags = flags & ~TYPE_MASK.value;
		
		StringBuffer sb = new StringBuffer();
		
		for ( DCAMPROPATTRIBUTE attr : values() )
		{
			if ( attr.value == typeFlag )
				sb.append( attr.toString() + " " );
		}
		
		// Type constants never match here, because their bits lie in the cleared low nibble and
		// TYPE_NONE is 0.
		for ( DCAMPROPATTRIBUTE attr : values() )
		{
			if ( ( attr.value & miscFlags ) != 0 )
				sb.append( attr.toString() + " " );
		}
		
		return sb.toString();
	}
	
	
	/**
	 * As flagsToString: the type code in the low four bits matches one type constant by its whole
	 * value, so a low nibble of 3 adds TYPE_REAL alone; the attributes are tested as bit masks.
	 */
	public static EnumSet decodeFlags( int flags )
	{
		EnumSet< DCAMPROPATTRIBUTE > attrs = noneOf();
		
		for ( DCAMPROPATTRIBUTE attr : values() )
		{
			if ( attr.value == ( flags & TYPE_MASK.value ) || ( attr.value & flags & ~TYPE_MASK.value ) != 0 )
			{
				attrs.add( attr );
			}
		}
		
		return attrs;
	}
	
	
	public static EnumSet< DCAMPROPATTRIBUTE > noneOf()
	{
		return EnumSet.noneOf( DCAMPROPATTRIBUTE.class );
	}
	
	
	public static EnumSet< DCAMPROPATTRIBUTE > allOf()
	{
		return EnumSet.allOf( DCAMPROPATTRIBUTE.class );
	}
}
