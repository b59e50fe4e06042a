/*
 * Finds attached hardware keys through a native library loaded with JNA and wraps each one as a
 * SecurityKey holding the 16-bit word read at offset 0. findKeys points JNA at java.library.path
 * while the library loads. It then passes one packet buffer through format, initialize and
 * find-first, in that order, followed by a loop of read and find-next calls. Each successful read
 * adds one key to the caller's vector.
 */
package dortatia.security;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Vector;
import java.util.logging.Logger;

class SecurityKeySuperPro implements SecurityKey {
	/**
	 * Word read from offset 0 of the unit, shown as four hex digits by getDescription.
	 */
	private short unitId;
	
	private SecurityKeySuperPro(short unitId) {
		this.unitId = unitId;
	}
	

	private static final String	className = "dortatia.security.SecurityKeySuperPro";
	private static final Logger	logger = Logger.getLogger(className);	
	

	/**
	 * Adds nothing to v when the library fails to load. A failed read skips that unit but the
	 * search continues, while a find status other than success ends it.
	 */
	protected static final void findKeys(Vector v) {
		// Load the library.
		SuperProLibrary instance = null;
		String[] vars = {"jna.library.path", "java.library.path"};
		
		// Use java.library.path for JNA when jna.library.path is not set; the original
		// value is restored once the library has been loaded.
		String jvalue = System.getProperty(vars[0]);
		String value = System.getProperty(vars[1]);
		if ((jvalue == null) && (value != null)){
			System.setProperty(vars[0], value);
		}
		
		logger.info(String.format("%s='%s'", vars[0], jvalue));
		logger.info(String.format("%s='%s'", vars[1], value));
		
		// Attempt to load the SuperPro library
		try {
			instance = (SuperProLibrary)Native.loadLibrary("SuperPro", SuperProLibrary.class);
			logger.fine("Loaded SuperPro library");
		} catch (Throwable t) {
			logger.info("Failed to load SuperPro library");
			// Abandon search - failed to load required library
			return;
		}
		finally {
			// Restore system properties
			if (jvalue == null) {
				// This runs after a successful load and on the failed-load return alike, so
				// jna.library.path never stays pointed at java.library.path.
				System.clearProperty(vars[0]);
			}
			else {
				System.setProperty(vars[0], jvalue);
			}
		}
		
	    long[] packet = new long[1032]; // Allocate align buffer
	    short size = -1;
	    short type = 25229;				// SuperPro type
	    short serr;
	    
		// Initialize packet
		serr = instance.formatPacket(packet, (short)(packet.length*4));
		logger.fine("RNBOsproFormatPacket() -> " + serr);
		serr = instance.initialize(packet);
		logger.fine("RNBOsproInitialize() -> " + serr);
		
		//  Find SuperPro
		short[] pData= new short[1];	
		serr = instance.findFirstUnit(packet, type);
		logger.fine("RNBOsproFindFirstUnit() -> " + serr);
		while (serr == SuperProLibrary.STATUS_SUCCESS) {
			serr = instance.read(packet, (short)0, pData);
			logger.fine(String.format("RNBOsproRead() serr=%d data=0x%04X%n", serr, pData[0]));
		    if (serr == SuperProLibrary.STATUS_SUCCESS) {
		    	SecurityKeySuperPro key = new SecurityKeySuperPro(pData[0]);
		    	v.add(key);
		    }
			serr = instance.findNextUnit(packet);
			// Breaking here skips the log line below; any other non-success status is logged and
			// then ends the while loop.
			if (serr == SuperProLibrary.STATUS_NEXT_NOT_FOUND) {
				break;
			}
			logger.fine("RNBOsproFindNextUnit() -> " + serr);
		}
	}

	@Override
	public String getDescription() {
		// A negative short prints as its 16-bit pattern, for example -1 gives SuperPro:0xFFFF.
		return String.format("SuperPro:0x%04X", unitId);
	}

	/**
	 * JNA binds these methods to the loaded library; each returns a status that findKeys compares
	 * with the constants below.
	 */
	public interface SuperProLibrary extends Library {
		public SuperProLibrary instance = null;
			
		// Common status codes
		public static final short STATUS_SUCCESS = 0;
		public static final short STATUS_GENERAL_ERROR = 1;
		public static final short STATUS_NOT_DETECTED = 2;
		public static final short STATUS_NEXT_NOT_FOUND = 3;
		public static final short STATUS_MODE_NOT_IMPLEMENTED = 4;
		
		short formatPacket(long[] packet, short size);
		short initialize(long[] packet);
		short findFirstUnit(long[] packet, short id);
		short findNextUnit(long[] packet);
		short read(long[] packet, short offset, short[] value);
	}
}
