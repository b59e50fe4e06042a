/*
 * Binds the native dcamapi library to Java through JNA direct mapping, so each static native
 * method calls the C function of the same name, and adds a few Java wrappers and a table of int
 * constants. A handle comes back through the PointerByReference of dcam_init or dcam_open, and its
 * Pointer value is what the other calls take as hdcam. Results come back through the ByReference,
 * array or structure arguments. Every native method here except dcam_getlasterror returns a
 * boolean, and the wrappers only fix trailing arguments to 0 or null.
 */
package dortatia.hamamatsu;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.logging.Logger;

public class DCAMLibrary
{
	
	
	private final static String LIBRARY_NAME = "dortatia.hamamats.DCAMLibrary";
	
	private final static Logger LOGGER = Logger.getLogger( LIBRARY_NAME );
	
	
	
	/**
	 * Runs once, on first use of the class: Native.register links every native method declared
	 * here to dcamapi, and if the library cannot be loaded it throws UnsatisfiedLinkError, so the
	 * class fails to initialize and none of its methods can be called.
	 */
	static
	{
		Native.register( "dcamapi" );
	}
	
	
	/**
	 * JNA hands the native code a copy of buf and copies it back after the call, so bufsize must
	 * not exceed buf.length; unlike the other calls the result is a NativeLong, not a boolean.
	 */
	public static native NativeLong dcam_getlasterror( Pointer hdcam, byte[] buf, int bufsize );
	
	
	public static native boolean dcam_init( PointerByReference returnhdcam, IntByReference returncount, String initoption );
	
	
	public static native boolean dcam_uninit( PointerByReference hdcam, String option );
	
	
	public static native boolean dcam_getmodelinfo( int iDevice, int index, byte[] param, int param_size );
	
	
	/**
	 * After the call, returnhdcam.getValue() is the Pointer that the hdcam parameter of the other
	 * methods expects.
	 */
	public static native boolean dcam_open( PointerByReference returnhdcam, int iDevice, byte[] option );
	
	
	public static native boolean dcam_close( Pointer hdcam );
	
	
	public static native boolean dcam_getstring( Pointer hdcam, int iString, byte[] pText, int iTextbytes );
	
	
	public static native boolean dcam_getcapability( Pointer hdcam, IntByReference pCapability, int categories );
	
	
	public static native boolean dcam_getdatatype( Pointer hdcam, IntByReference datatype );
	
	
	public static native boolean dcam_getbitstype( Pointer hdcam, IntByReference bitstype );
	
	
	public static native boolean dcam_setdatatype( Pointer hdcam, int datatype );
	
	
	public static native boolean dcam_setbitstype( Pointer hdcam, int bitstype );
	
	
	public static native boolean dcam_getdatasizeex( Pointer hdcam, DCAM_SIZE pSize );
	
	
	public static native boolean dcam_getbitssizeex( Pointer hdcam, DCAM_SIZE pSize );
	
	
	public static native boolean dcam_queryupdate( Pointer hdcam, IntByReference returnkinds, int flags );
	
	
	public static native boolean dcam_getbinning( Pointer hdcam, IntByReference binning );
	
	
	public static native boolean dcam_getexposuretime( Pointer hdcam, DoubleByReference exposuretime );
	
	
	public static native boolean dcam_gettriggermode( Pointer hdcam, IntByReference triggermode );
	
	
	public static native boolean dcam_gettriggerpolarity( Pointer hdcam, IntByReference triggerpolarity );
	
	
	public static native boolean dcam_setbinning( Pointer hdcam, int binning );
	
	
	public static native boolean dcam_setexposuretime( Pointer hdcam, double exposuretime );
	
	
	public static native boolean dcam_settriggermode( Pointer hdcam, int triggermode );
	
	
	public static native boolean dcam_settriggerpolarity( Pointer hdcam, int polarity );
	
	
	public static native boolean dcam_precapture( Pointer hdcam, int mode );
	
	
	public static native boolean dcam_getdatarange( Pointer hdcam, IntByReference returnmax, IntByReference returnmin );
	
	
	public static native boolean dcam_getdataframebytes( Pointer hdcam, IntByReference returnbytes );
	
	
	public static native boolean dcam_allocframe( Pointer hdcam, int requestframecount );
	
	
	public static native boolean dcam_getframecount( Pointer hdcam, IntByReference pnFrameCount );
	
	
	public static native boolean dcam_capture( Pointer hdcam );
	
	
	public static native boolean dcam_idle( Pointer hdcam );
	
	
	public static native boolean dcam_wait( Pointer hwait, IntByReference eventhappened, int timeoutmilisec, PointerByReference openedevent );
	
	
	public static boolean waitWithTimeout( Pointer Param, IntByReference index, int timeoutmilisec )
	{
		return dcam_wait( Param, index, timeoutmilisec, null );
	}
	
	
	/**
	 * A static overload, not an override of Object.wait, since its parameter types differ; it
	 * calls dcam_wait with a timeout of 0 and a null event, and what a timeout of 0 means is left
	 * to the native function.
	 */
	public static boolean wait( Pointer Param, IntByReference index )
	{
		return dcam_wait( Param, index, 0, null );
	}
	
	
	public static native boolean dcam_getstatus( Pointer hdcam, IntByReference status );
	
	
	public static native boolean dcam_gettransferinfo( Pointer hdcam, IntByReference returntotalframecount, IntByReference returnframeindex );
	
	
	public static native boolean dcam_freeframe( Pointer hdcam );
	
	
	public static native boolean dcam_attachbuffer( Pointer hdcam, PointerByReference userbuffer, int userbufbytes );
	
	
	public static native boolean dcam_releasebuffer( Pointer hdcam );
	
	
	public static native boolean dcam_lockdata( Pointer hdcam, PointerByReference voidpp, IntByReference rowbytes, int index );
	
	
	public static native boolean dcam_lockbits( Pointer hdcam, PointerByReference voidpp, IntByReference rowbytes, int index );
	
	
	public static native boolean dcam_unlockdata( Pointer hdcam );
	
	
	public static native boolean dcam_unlockbits( Pointer hdcam );
	
	
	public static native boolean dcam_setbitsinputlutrange( Pointer hdcam, int inputmin, int inputmax );
	
	
	/**
	 * Java bytes are signed, so a bound above 127 is passed by cast: (byte) 255 is -1 in Java but
	 * reaches the native side as the bit pattern 0xFF.
	 */
	public static native boolean dcam_setbitsoutputlutrange( Pointer hdcam, byte outputmin, byte outputmax );
	
	
	/**
	 * JNA passes param by pointer, writing its fields to native memory before the call and reading
	 * them back after; paramsize is passed through unchanged, so the caller has to match it to the
	 * structure, for example with param.size().
	 */
	public static native boolean dcam_extended( Pointer hdcam, int apino, Structure param, int paramsize );
	
	
	public static native boolean dcam_getpropertyattr( Pointer hdcam, DCAM_PROPERTYATTR propertyattr );
	
	
	public static native boolean dcam_getpropertyvalue( Pointer hdcam, int iProp, DoubleByReference pValue );
	
	
	public static native boolean dcam_setpropertyvalue( Pointer hdcam, int iProp, double fValue );
	
	
	public static native boolean dcam_setgetpropertyvalue( Pointer hdcam, int iProp, DoubleByReference fValue, int mode );
	
	
	/**
	 * Calls dcam_setgetpropertyvalue with mode fixed at 0; queryPropertyValueDefault below does
	 * the same with flagsCopyAction.
	 */
	public static boolean setGetPropertyValueDefault( Pointer hdcam, int iProp, DoubleByReference fValue )
	{
		return dcam_setgetpropertyvalue( hdcam, iProp, fValue, 0 );
	}
	
	
	public static native boolean dcam_querypropertyvalue( Pointer hdcam, int iProp, DoubleByReference fValue, int flagsCopyAction );
	
	
	public static boolean queryPropertyValueDefault( Pointer hdcam, int iProp, DoubleByReference fValue )
	{
		return dcam_querypropertyvalue( hdcam, iProp, fValue, 0 );
	}
	
	
	public static native boolean dcam_getnextpropertyid( Pointer hdcam, IntByReference id, int option );
	
	
	/**
	 * Fixes option at 0; id goes by reference so the native call can write a new value into it.
	 */
	public static boolean getNextPropertyId( Pointer hdcam, IntByReference id )
	{
		return dcam_getnextpropertyid( hdcam, id, 0 );
	}
	
	
	public static native boolean dcam_getpropertyname( Pointer hdcam, int iProp, byte[] buffer, int buffer_bytes );
	
	
	public static native boolean dcam_getpropertyvaluetext( Pointer hdcam, DCAM_PROPERTYVALUETEXT param );
	
	
	/**
	 * -1 * 2147483647 - 1 evaluates to -2147483648, which is Integer.MIN_VALUE, bit pattern
	 * 0x80000000 with only the top bit set.
	 */
	public final static int SIGN_BIT = -1 * 2147483647 - 1;
	public final static int ERROR_CODE_BASE = -1073446430;
	public final static int EVENT_FRAME_READY = 512;
	public final static int EVENT_CYCLE_END = 513;
	public final static int EVENT_VSYNC = 514;
	public final static int EVENT_TRIGGER = 515;
	public final static int EVENT_STOPPED = 516;
	public final static int FLAG_NONE = 0;
	public final static int FLAG_ONE = 1;
	public final static int FLAG_TWO = 2;
	/**
	 * Equal to FLAG_TWO, as FLAG_FOURTEEN_ALT, FLAG_SIXTEEN_ALT and FLAG_EIGHTEEN_ALT equal their
	 * partners, so comparing ints cannot tell a pair apart and one switch cannot use both names of
	 * a pair as case labels.
	 */
	public final static int FLAG_TWO_ALT = 2;
	public final static int FLAG_THREE = 3;
	public final static int FLAG_FOUR = 4;
	public final static int FLAG_FIVE = 5;
	public final static int FLAG_SIX = 6;
	public final static int FLAG_SEVEN = 7;
	public final static int FLAG_EIGHT = 8;
	public final static int FLAG_NINE = 9;
	public final static int FLAG_TEN = 10;
	public final static int FLAG_ELEVEN = 11;
	public final static int FLAG_TWELVE = 12;
	public final static int FLAG_THIRTEEN = 13;
	public final static int FLAG_FOURTEEN = 14;
	public final static int FLAG_FOURTEEN_ALT = 14;
	public final static int FLAG_FIFTEEN = 15;
	public final static int FLAG_SIXTEEN = 16;
	public final static int FLAG_SIXTEEN_ALT = 16;
	public final static int FLAG_SEVENTEEN = 17;
	public final static int FLAG_EIGHTEEN = 18;
	public final static int FLAG_EIGHTEEN_ALT = 18;
	public final static int FLAG_NINETEEN = 19;
	public final static int FLAG_TWENTY = 20;
	public final static int FLAG_TWENTY_ONE = 21;
	public final static int FLAG_TWENTY_TWO = 22;
	public final static int FLAG_TWENTY_THREE = 23;
	/**
	 * 1 << 16 is 65536; each MASK_ constant has a single bit set, so it can be tested with (value
	 * & MASK) != 0.
	 */
	public final static int MASK_64K = 1 << 16;
	public final static int MASK_128K = 1 << 17;
	/**
	 * Same value as MASK_128K, as is MASK_128K_BIS; likewise MASK_16M has two aliases and MASK_32M
	 * three, so the names in each group are interchangeable in any test.
	 */
	public final static int MASK_128K_ALT = 1 << 17;
	public final static int MASK_256K = 1 << 18;
	public final static int FLAG_BIT_ONE = 1;
	public final static int FLAG_BIT_TWO = 2;
	public final static int MASK_1M = 1 << 20;
	public final static int MASK_16M = 1 << 24;
	public final static int MASK_16M_ALT = 1 << 24;
	public final static int MASK_32M = 1 << 25;
	public final static int MASK_32M_ALT = 1 << 25;
	public final static int MASK_64M = 1 << 26;
	public final static int MASK_128K_BIS = 1 << 17;
	public final static int MASK_16M_BIS = 1 << 24;
	public final static int MASK_32M_BIS = 1 << 25;
	public final static int MASK_32M_TER = 1 << 25;
	/**
	 * 16777216 + 1 is 16777217, or 0x01000001: bit 24 plus a low value of 1, so (value & MASK_16M)
	 * != 0 holds for both CODE_ constants and only an exact comparison tells them apart.
	 */
	public final static int CODE_16M_PLUS_ONE = MASK_16M + 1;
	public final static int CODE_16M_PLUS_TWO = MASK_16M + 2;
}
