/*
 * Runs the camera through the JNA bindings from the command line, in a fixed order. It initialises
 * the library, logs the last error, and opens camera 0. It then reads model strings, capabilities
 * and every feature parameter, and gets and sets gain, shutter and light mode. It also queries
 * subarray, readout, data type, binning and exposure. Next it captures a sequence into a 3-buffer
 * ring until 10 frames have been locked and unlocked. Finally it idles the camera, lists its
 * properties, closes it and uninitialises. Any exception ends the run with a stack trace.
 */
package dortatia.hamamatsu;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.logging.Logger;

public class DCAM {
	private static final String className = DCAM.class.getCanonicalName();	
	private static final Logger LOGGER = Logger.getLogger(className);
	
	public static void main(String[] args) {
		System.out.println("hi");

		try {		
			DCAMErr dcErr = DCAMErr.NONE;
			PointerByReference phdcam = new PointerByReference();
			// Starts at -1, so the logged count stays -1 unless init writes to it.
			IntByReference counted = new IntByReference(-1);
			boolean inited = DCAMLibrary.dcam_init(phdcam, counted, null);
			LOGGER.info(
					 String.format("init returned %s %s cameras",
							 inited, counted.getValue() ));

			// A new PointerByReference holds a null pointer, so this asks for the last error with
			// no camera handle and no text buffer.
			NativeLong err = DCAMLibrary.dcam_getlasterror(new PointerByReference().getValue(), null, 0);
			dcErr = DCAMErr.fromCode(err.intValue());
			LOGGER.info(String.format("err=%X dcerr= %X = '%s'\n", err.intValue(), dcErr.code, dcErr.toString() ));

			DCAMCamera cam = new DCAMCamera(0);

			// An unsupported id throws DCAMException, which is logged so the loop goes on to the
			// next id.
			for (DCAM_IDSTR idstr : DCAM_IDSTR.values())
				try {
					String value = cam.getString(idstr);
					LOGGER.info(String.format("dcam_getmodelinfo(idstr=%s '%s')\n",idstr, value));
				} catch (DCAMException ex) {
					LOGGER.info(String.format("dcam_getmodelinfo(idstr=%s) -> UNSUPPORTED\n",idstr));				
				}

			LOGGER.info(String.format("Camera getcapability_functions=%s\n", cam.getcapability_functions()));
			LOGGER.info(String.format("Camera getcapability_datatype=%s\n", cam.getcapability_datatype()));
			LOGGER.info(String.format("Camera getcapability_bitstype=%s\n", cam.getcapability_bitstype()));
			LOGGER.info(String.format("Camera getcapability_events=%s\n", cam.getcapability_events()));


            // param feature test
            DCAM_PARAM_FEATURE_INQ inq = new DCAM_PARAM_FEATURE_INQ();
            // One inquiry struct is reused for every feature, and only featureId changes between
            // passes. NOTIMPLEMENT errors are skipped silently, and any other error is printed.
            for (DCAM_IDFEATURE idfeature : DCAM_IDFEATURE.values()) {
            	try {
            	inq.featureId = idfeature.value;
            	cam.extended(DCAM_IDMSG.GETPARAM, inq, inq.header.size);
            	System.out.printf("\tFeature:  %s\n", inq.describe());
            	} catch (DCAMException ex) {
            		if (ex.getErr() != DCAMErr.NOTIMPLEMENT.code) {
                    	System.out.printf(" feature %s -> exception = %s\n", idfeature.name(), ex);
            		}
            	}
            }
          
            // param feature test    	
            DCAM_PARAM_FEATURE feature = new DCAM_PARAM_FEATURE();
            feature.header.version = 7;
            feature.header.reserved = 0;
            feature.featureId = DCAM_IDFEATURE.GAIN.value;
            cam.extended(DCAM_IDMSG.GETPARAM, feature, feature.header.size);
            System.out.printf(" current gain = %g\n", feature.value);
            feature.value = 1.0f;
            feature.flags = 2;
            cam.extended(DCAM_IDMSG.SETPARAM, feature, feature.header.size);
            // Resetting the value to -1 before GETPARAM makes the next print show the camera's
            // value, not the 1.0 left over from the set.
            feature.value = -1.0f;
            cam.extended(DCAM_IDMSG.GETPARAM, feature, feature.header.size);
            System.out.printf(" current gain = %g\n", feature.value);

            feature.featureId = DCAM_IDFEATURE.SHUTTER.value;
            cam.extended(DCAM_IDMSG.GETPARAM, feature, feature.header.size);
            System.out.printf(" current shutter = %g\n", feature.value);
            feature.value= 5000;
            feature.flags = 2;
            // SETGETPARAM sets the value and writes back the camera's value in one call, so no
            // separate GETPARAM is needed here, unlike for gain.
            cam.extended(DCAM_IDMSG.SETGETPARAM, feature, feature.header.size);
            System.out.printf(" current shutter = %g\n", feature.value);

            feature.featureId = DCAM_IDFEATURE.LIGHTMODE.value;
            cam.extended(DCAM_IDMSG.GETPARAM, feature, feature.header.size);
            System.out.printf(" current LIGHTMODE = %g\n", feature.value);
            feature.value = 1.0f;
            feature.flags = 2;
            cam.extended(DCAM_IDMSG.SETGETPARAM, feature, feature.header.size);
            System.out.printf(" current LIGHTMODE = %g\n", feature.value);

            DCAM_PARAM_SUBARRAY_INQ saInq = cam.getSubarray(null, 1);
            System.out.printf(" sub array inq range = %s\n", saInq.toString());

            double time = cam.getFrameReadoutTime(null);
            System.out.printf(" frame readout time = %g\n", time);
            
            DCAM_DATATYPE dataType = cam.getdatatype();
            System.out.printf(" data type = %s\n", dataType.toString());
            DCAM_BITSTYPE bitsType = cam.getbitstype();
            System.out.printf(" bits type = %s\n", bitsType.toString());

            int frameBytes = cam.getdataframebytes();
            System.out.printf(" frameBytes = %d\n", frameBytes);

            DCAMCamera.DataRange dr = cam.getdatarange();
            System.out.printf(" dataRange = [%d,%d]\n", dr.max, dr.min);

            DCAM_SIZE sensor = cam.getSize(null);
            System.out.printf(" size = [%d,%d]\n", sensor.width, sensor.height);
            System.out.printf(" binning = %d\n", cam.getbinning());
            cam.setbinning(2);
            System.out.printf(" binning = %d\n", cam.getbinning());
            
            System.out.printf(" exposure = %g\n", cam.getexposuretime());
            cam.setexposuretime(0.001);
            System.out.printf(" exposure = %g\n", cam.getexposuretime());
            
            // Only orig.length (10) is used below, as the number of frames to collect.
            byte[][] orig = new byte[10][];
            for (int ix = 0; ix < orig.length; ++ix)
                orig[ix] = new byte[frameBytes];
            

            boolean attach = true;
            if (attach)
            {
                cam.setCaptureMode(DCAM_CAPTUREMODE.SEQUENCE);
                // Frames go into a ring of 3 buffers, and frame n is read from buffer n % 3; for
                // example, frame 7 comes from buffer 1.
                int nBuf = 3;// 3 frames
                cam.allocFrame(nBuf);

                cam.capture();

                int nLastFrame = 0;
                IntByReference nEvent = new IntByReference(DCAM_EVENT.FRAMEEND.value);
                IntByReference iNewestFrameIndex = new IntByReference();
                IntByReference nTotalFrame = new IntByReference();
                PointerByReference p = new PointerByReference();
                while (nLastFrame < orig.length)
                {
                	DCAM_EVENT event = cam.waitEvent(nEvent, Integer.MIN_VALUE); 

                    cam.getTransferCounts(iNewestFrameIndex, nTotalFrame);
                    System.out.printf("event=%s iNewstFrameIndex=%d nTotalFrame=%d\n", 
                    		event, iNewestFrameIndex.getValue(), nTotalFrame.getValue());

                	// Capping the total at 10 stops the inner loop at frame 10, which also ends
                	// the outer loop. For example, if 12 frames have been transferred, only frames
                	// 0 to 9 are handled.
                	if (nTotalFrame.getValue() > orig.length)
                		nTotalFrame.setValue(orig.length);

                	// Handles every frame transferred since the last event, in order.
                	while (nLastFrame != nTotalFrame.getValue())
                    {
                    	// Each lock is paired with its unlock before the next lock; the data view
                    	// and then the bits view are taken for the same buffer index.
                    	long rowBytes = cam.lockData(p, nLastFrame%nBuf);
                    	System.out.printf("\trowBytes=%d iFrame=%d p=%s\n", rowBytes, nLastFrame, p.getValue());
                    	cam.unlockData();
                       	rowBytes = cam.lockBits(p, nLastFrame%nBuf);
                    	System.out.printf("\tbits rowBytes=%d iFrame=%d p=%s\n", rowBytes, nLastFrame, p.getValue());
                    	cam.unlockBits();
                    	
                        nLastFrame++;
                    }                	
                } 
            }
            
            // Capture is stopped before properties are listed and the camera is closed.
            cam.idle();

            IntByReference piProp = new IntByReference();
            piProp.setValue(0);
            byte[] text = new byte[64];
            // Starting from id 0, each call moves piProp to the next supported property. The loop
            // ends when the call returns false or the id comes back as 0.
            while(DCAMLibrary.dcam_getnextpropertyid(cam.handle, piProp, 0) && piProp.getValue() != 0)
            {
            	// Zeroing the buffer keeps a shorter name from showing characters left over from a
            	// longer earlier one.
            	for (int ix = 0; ix < text.length; ++ix)
            		text[ix] = 0;
                DCAMLibrary.dcam_getpropertyname(cam.handle, piProp.getValue(), text, text.length);
                System.out.printf("0x%08X: %s property is supported.\n", piProp.getValue(),new String(text));
            	
               DCAM_PROPERTYATTR propAttr = new DCAM_PROPERTYATTR();
               propAttr.propertyId = piProp.getValue();
               // Attributes are printed only when the call succeeds, and each property gets a
               // fresh struct carrying its id.
               if (DCAMLibrary.dcam_getpropertyattr(cam.handle, propAttr))
               {
            	   String attr =  DCAMPROPATTRIBUTE.flagsToString(propAttr.attribute);
            	   String id = "";
            	   
            	   System.out.printf(" prop-attributes=%s\n attributes=%s\n", id,attr);
               }
            }
          
            cam.close();
            
			// Releases the library through the same reference that init filled.
			boolean uninited = DCAMLibrary.dcam_uninit(phdcam, null);
			LOGGER.info(String.format("uninit returned %s", uninited));
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
