/*
 * Drives a camera through the DCAMCamera wrapper and exposes its settings (format, binning, gain,
 * exposure time, light mode, scan mode, ID) as bean properties. Each setter stores its value and
 * fires a property change event, and only reaches the camera while open; after open starts the
 * service thread, resetProperties replays the stored values onto the camera. acquireFrames sets up
 * a pending completion under the object's monitor and wakes run, which waits for camera events
 * outside the lock, copies the camera's frames into the shared FrameBuffer images and ends snap
 * captures. pendingCompletion is the hand-off between callers, abort and the service thread:
 * non-null means a capture is outstanding, and whoever clears it notifies the completion.
 */
package dortatia.device.hamamatsu;

import dortatia.FrameBuffer;
import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.hamamatsu.DCAMCamera;
import dortatia.hamamatsu.DCAMErr;
import dortatia.hamamatsu.DCAMException;
import dortatia.hamamatsu.DCAM_BITSTYPE;
import dortatia.hamamatsu.DCAM_CAPABILITY;
import dortatia.hamamatsu.DCAM_CAPTUREMODE;
import dortatia.hamamatsu.DCAM_DATATYPE;
import dortatia.hamamatsu.DCAM_EVENT;
import dortatia.hamamatsu.DCAM_FEATURE_FLAGS;
import dortatia.hamamatsu.DCAM_IDFEATURE;
import dortatia.hamamatsu.DCAM_IDMSG;
import dortatia.hamamatsu.DCAM_IDSTR;
import dortatia.hamamatsu.DCAM_PARAM_FEATURE;
import dortatia.hamamatsu.DCAM_PARAM_FEATURE_INQ;
import dortatia.hamamatsu.DCAM_PARAM_SCANMODE;
import dortatia.hamamatsu.DCAM_PARAM_SCANMODE_INQ;
import dortatia.hamamatsu.DCAM_SIZE;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.nio.ShortBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector2d;

import lombok.SneakyThrows;

/**
 * Controls a Hamamatsu camera through the DCAM API.
 * 
 * The image format is given as a DCAM data type name, optionally followed by
 * a space and a DCAM bits type name when the output of the camera's lookup
 * table is used.
 */
public class HamamatsuCamera extends Camera implements Runnable {

	/**
	 * Names the logger and is passed as the source class to every entering and exiting call.
	 */
	private static final String LOGGER_NAME = "dortatia.device.hamamatsu.HamamatsuCamera";
	final static Logger LOG = Logger.getLogger(LOGGER_NAME);

	/**
	 * Prints the number of Hamamatsu cameras found by DCAM.
	 */
	public static void printCameraCount(String[] args) {
		System.out.printf("Hi there\n");
		LOG.entering(LOGGER_NAME, "main");
		int cameras;
		try {
			// init returns the camera count; a DCAMException only prints its stack trace, and no
			// count is printed.
			cameras = DCAMCamera.init();
			System.out.printf("DCAMCamera.init()=%d", cameras);
		}
		catch (DCAMException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each construction puts a new map into the static pixelSizeByModel field, keyed by the model
	 * string that getClassName reads from the camera; getPixelSize looks sizes up there.
	 */
	public HamamatsuCamera() {
		final Vector2d standardPixelSize = new Vector2d(6.45e-3, 6.45e-3);
		final Vector2d largePixelSize = new Vector2d(6.7e-3, 6.7e-3);
		final Vector2d smallPixelSize = new Vector2d(3.63e-3, 3.63e-3);

		pixelSizeByModel = new HashMap<String, Vector2d>();

		pixelSizeByModel.put("C4742-95-12NRG", largePixelSize);
		pixelSizeByModel.put("C4742-95-12ERG", standardPixelSize);
		pixelSizeByModel.put("C4742-80-12AG", standardPixelSize);
		pixelSizeByModel.put("C4742-95-12G04", standardPixelSize);
		pixelSizeByModel.put("C4742-96-12G04", standardPixelSize);
		pixelSizeByModel.put("C4742-98-24ERG", standardPixelSize);
		pixelSizeByModel.put("C4742-98-24NR", standardPixelSize);
		pixelSizeByModel.put("C10600-10B", standardPixelSize);
		pixelSizeByModel.put("C8484-01G", standardPixelSize);
		pixelSizeByModel.put("C8484-05G", standardPixelSize);
		pixelSizeByModel.put("C8484-03G", standardPixelSize);
		pixelSizeByModel.put("C8484-03G02", standardPixelSize);
		
		// Any model not in this map gets the default size in getPixelSize, which equals
		// standardPixelSize.
		pixelSizeByModel.put("C11440-10C", smallPixelSize);
		
		LOG.entering(LOGGER_NAME, "HamamatsuCamera");
		
		// A null pendingCompletion means idle, and a null serviceThread keeps isOpen false until
		// open starts the thread.
		pendingCompletion = null;
		serviceThread = null;
	}

	/**
	 * Requires an open camera and is called by open after the service thread runs, because each
	 * setter only talks to the camera when isOpen is true.
	 */
	void resetProperties() {
		LOG.entering(LOGGER_NAME, "resetProperties");
		assert isOpen();
		// Some setters skip values equal to the current one, so set a
		// placeholder first and then the real value, which pushes every
		// property to the camera and fires the change events. A setter that
		// fails puts the real value back and the others still go ahead.
		// Clearing gainValues makes setGain() query the gain feature again for the camera now
		// open.
		gainValues = null; // Force the gain values to be recalculated
		// The "?" placeholder never equals a real format, so the equals check in setFormat cannot
		// skip; if format was null, setFormat while open picks the first entry of listFormatTags.
		String f_real = format;
		format = "?";
		try {
			setFormat(f_real);
		}
		catch (DeviceException e) {
			format = f_real;
			LOG.log(Level.SEVERE, "failed to reset some camera properties", e);
		}

		// A binning of -1 by -1 differs from any stored value, so setBinning reaches
		// camera.setbinning.
		Dimension b_real = binning;
		binning = new Dimension(-1, -1);
		try {
			setBinning(b_real);
		}
		catch (DeviceException e) {
			binning = b_real;
			LOG.log(Level.SEVERE, "failed to reset some camera properties", e);
		}
		
		// setGain returns early when the value equals the stored gain, and -1.0 differs from it
		// unless the stored gain is itself -1.0.
		double g_real = gain;
		gain = -1.0;
		try {
			setGain(g_real);
		}
		catch (DeviceException e) {
			gain = g_real;
			LOG.log(Level.SEVERE, "failed to reset some camera properties", e);
		}
		
		// setExposureTime has no equality check, so this placeholder only becomes the old value in
		// the fired event.
		double e_real = exposureTime;
		exposureTime = -1.0;
		try {
			setExposureTime(e_real);
		}
		catch (DeviceException e) {
			exposureTime = e_real;
			LOG.log(Level.SEVERE, "failed to reset some camera properties", e);
		}
		
		// setLightMode also has no equality check; "?" only becomes the old value in its event.
		String m_real = lightMode;
		lightMode = "?";
		try {
			setLightMode(m_real);
		}
		catch (DeviceException e) {
			lightMode = m_real;
			LOG.log(Level.SEVERE, "failed to reset some camera properties", e);
		}
	}
	
	/* Hamamatsu camera methods */

	/**
	 * Connects to the Hamamatsu camera and starts the service thread.
	 */
	@Override
	@SneakyThrows
	public synchronized void open() {
		// Synchronized, so open, close, isBusy, allocateFrames and the service thread's locked
		// sections do not interleave with it; SneakyThrows lets the DeviceException escape
		// undeclared.
		LOG.entering(LOGGER_NAME, "open");
		// A second open on an open camera returns without initialising DCAM again.
		if (isOpen())
			return;
		try {
			int numCameras = DCAMCamera.init();
			LOG.info(String.format("%d Hamamatsu cameras found\n", numCameras));
			// This exception is also caught by the Throwable handler below and wrapped in a
			// further DeviceException.
			if (numCameras <= 0) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
						"No cameras found");
			}
			
			// While opening, isOpen is still false, so listIdTags only returns cached tags; with
			// none cached, findIdIndex gives 0 and the first camera is used.
			camera = new DCAMCamera(findIdIndex(id));

			// A string the camera cannot supply is logged as UNDEFINED so one missing string does
			// not fail open.
			StringBuffer sb = new StringBuffer();
			for (DCAM_IDSTR idstr : DCAM_IDSTR.values()) {
				String value = "UNDEFINED";
				try {
					value = camera.getString(idstr);
				}
				catch (DCAMException e) {
				}
				sb.append(String.format("\t%s = '%s'\n", idstr, value));
			}
			
			LOG.info(String.format("Hamamatsu camera info:\n%s\n", sb.toString()));
			LOG.info(String.format("Supported functions = %s\n", camera
					.getcapability_functions()));
			LOG.info(String.format("Supported data types = %s\n", camera
					.getcapability_datatype()));
			LOG.info(String.format("Supported bit types = %s\n", camera
					.getcapability_bitstype()));
			LOG.info(String.format("Supported events = %s\n", camera
					.getcapability_events()));
			// (byte) -1 is the same byte as the (byte) 0xff used by setFormat, which sets both
			// ranges again for the chosen data type.
			camera.setbitsinputlutrange(4095, 0);
			camera.setBitsOutputLutRange((byte) -1, (byte) 0);
			// The thread must be alive before resetProperties, because isOpen needs serviceThread
			// alive and the setters skip the camera otherwise.
			serviceThread = new Thread(this, "Hamamatsu Service Thread");
			serviceThread.start();
			resetProperties();
		} catch (Throwable ex) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, ex);
		} finally {
			// If open never reached the open state, close releases the thread and camera it
			// created; close then fires "open" going from true to false.
			if (!isOpen()) {
				close();
			} else {
				firePropertyChange("open", false, true);
			}
		}
	}

	/**
	 * Stops the service thread and disconnects from the Hamamatsu camera.
	 */
	@Override
	@SneakyThrows
	public synchronized void close() {
		// abort runs first, so a waiting caller receives ABORTED and the camera is idled before
		// the thread is stopped.
		abort();
		try {
			if (serviceThread != null) {
				// serviceThread is cleared before notify, so the woken run loop finds isOpen false
				// at its next check and leaves; notify is legal here because close holds the
				// monitor run waits on.
				Thread thread = serviceThread;
				serviceThread = null;
				notify();
				// Waits at most JOIN_TIMEOUT_MS; if the thread has not ended by then, close
				// carries on.
				thread.join(JOIN_TIMEOUT_MS);
			}
		} catch (InterruptedException ex) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
					"Service thread would not die");
		}
		try {
			if (camera != null)
				camera.close();
		} catch (DCAMException ex) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
					"Failed to close camera");
		}
		// Holds because serviceThread was cleared above.
		assert !isOpen();
		firePropertyChange("open", true, false);
	}

	@Override
	public boolean isOpen() {
		LOG.entering(LOGGER_NAME, "isOpen");
		// All three must hold: a camera object, a service thread field, and that thread still
		// running.
		return camera != null && serviceThread != null && serviceThread.isAlive();
	}

	/**
	 * Not synchronized; with no pending request only the camera is idled and, without user memory,
	 * its frames freed. Called by acquireFrames, setFormat, setBinning, listFormatTags and close.
	 */
	@Override
	@SneakyThrows
	public void abort() {
		LOG.entering(LOGGER_NAME, "abort");
		if (pendingCompletion != null) {
			// pendingCompletion is cleared before notifying so the service thread, back from
			// waitEvent, sees null and skips copying frames.
			DeviceCompletion completion = pendingCompletion;
			pendingCompletion = null;
			completion.notifyCompletion(DeviceErrorCode.ABORTED);
			firePropertyChange("busy", true, false);
		}
		if (camera != null) {
			try {
				camera.idle();
				if (!userMemory)
					camera.freeFrame();
			} catch (DCAMException ex) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, ex);
			}
		}
	}

	@Override
	public synchronized boolean isBusy() {
		// True from acquireFrames until abort, a finished snap or an error in run clears the
		// request.
		return pendingCompletion != null;
	}

	/**
	 * Starts capturing frames. A negative frame count captures continuously
	 * into a ring of that many frames; a positive one takes a single snap.
	 */
	@Override
	@SneakyThrows
	public DeviceCompletion acquireFrames(CompletionMode mode, int frameCount) {
		LOG.entering(LOGGER_NAME, "acquireFrames", String.format("(frameCount=%d mode=%s)",
				frameCount, mode));
		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN);
		// Any earlier capture is aborted before frameCount is checked, so even a call with 0 ends
		// a running capture.
		abort();
		if (frameCount == 0)
			throw new DeviceException(DeviceErrorCode.ILLEGAL_PARAMETER,
					"capture called frameCount = 0");
		firePropertyChange("busy", false, true);
		DeviceCompletion pending;
		synchronized (this) {
			try {
				// For example -4 sets up a 4-frame ring in SEQUENCE mode, and 3 a 3-frame SNAP.
				int framesRequired = Math.abs(frameCount);
				LOG.fine(String.format("framesRequired=%d", framesRequired));
				assert frames != null;
				// Sizes the FrameBuffer and its images to the camera's current data size and
				// format before capture starts.
				allocateFrames(framesRequired);
				captureMode = frameCount < 0 ? DCAM_CAPTUREMODE.SEQUENCE
						: DCAM_CAPTUREMODE.SNAP;
				camera.setCaptureMode(captureMode);
				// DCAM gets as many frame buffers as there are images, so camera frame i is copied
				// into image i in run.
				if (!userMemory)
					camera.allocFrame(frames.size());
				camera.capture();
				// Restarted at zero so run's overrun check measures new frames since this capture
				// began.
				this.frameCount = 0;
				pendingCompletion = new DeviceCompletion(DeviceErrorCode.PENDING);
				// Deadline for the capture, -1 when capturing continuously
				if (frameCount < 0) { // Video mode
					captureDeadline = -1;
				} else {
					// Example: 3 frames at an exposure of 0.1 s give 300 ms plus 1000 ms, a
					// deadline 1300 ms from now.
					captureDeadline = (System.currentTimeMillis()
							+ (int) ((double) framesRequired
									* camera.getexposuretime() * 1000.0) + 1000);
				}
				
			} catch (DCAMException ex) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, ex);
			}
			// Read before the service thread can complete and clear it
			pending = pendingCompletion;
			notify(); // Wake up service thread so it can wait for events
		}
		// With SYNC the caller blocks until run or abort notifies the completion; otherwise the
		// completion is returned at once for the caller to wait on.
		if (mode == CompletionMode.SYNC)
			pending.waitIndefinitely();
		return pending;
	}

	/**
	 * Resizes the frame buffer to the given number of frames and replaces
	 * every frame that does not match the current frame size and format.
	 * @param nframes
	 * @throws DeviceException
	 */
	private synchronized void allocateFrames(int nframes)
			throws DeviceException {
		// Synchronized and reentered from acquireFrames; setFrameCount's result starts the change
		// flag that decides whether framesChanged fires.
		LOG.entering(LOGGER_NAME, "allocateFrames", nframes);
		boolean frameArrayResized = frames.setFrameCount(nframes);
		frameSize = camera.getDataSize(frameSize);
		LOG.finer(String.format("size=%s getdataframebytes()=%d", frameSize,
				camera.getdataframebytes()));
		DCAM_BITSTYPE bitsType = getBitsType();
		DCAM_DATATYPE dataType = getDataType();
		assert dataType != null;
		// Every image is checked against the current size and format; a null or mismatched one is
		// replaced, and any replacement also fires framesChanged with the FrameBuffer.
		for (int index = 0; index < frames.size(); index++) {
			BufferedImage image = frames.get(index);
			if (!isBufferedImageCompatible(image, frameSize, dataType, bitsType)) {
				frames.setFrame(index, createBufferedImage(frameSize, dataType,
						bitsType));
				frameArrayResized = true;
			}
		}
		if (frameArrayResized) {
			firePropertyChange("framesChanged", null, frames);
		}
	}

	/**
	 * Decides whether an existing image can be reused: null or a different width or height is
	 * never compatible. Without a bits type the data type picks the required image type, with one
	 * the bits type does, pairing with the images createBufferedImage builds for INT8, UINT8,
	 * INT16, UINT16, BGR24, INDEX8 and RGB32.
	 */
	static boolean isBufferedImageCompatible(BufferedImage bufferedImage,
			DCAM_SIZE size, DCAM_DATATYPE dataType, DCAM_BITSTYPE bitsType) {
		LOG.entering(LOGGER_NAME, "isBufferedImageCompatible", String.format(
				"(bufferedImage=%s size=%s, dataType=%s, bitsType=%s)", bufferedImage,
				size, dataType, bitsType));
		if (bufferedImage == null)
			return false;
		if (bufferedImage.getWidth() != size.width)
			return false;
		if (bufferedImage.getHeight() != size.height)
			return false;
		if (bitsType == null) {
			switch (dataType) { /* Ensure dataType and bufferedImage match */
			case UINT8:
			case INT8:
				return bufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY;
			case UINT16:
			case INT16:
				return bufferedImage.getType() == BufferedImage.TYPE_USHORT_GRAY;
			case UINT32:
			case INT32:
			case RGB24:
				return false; // Not yet implemented
			case BGR24:
				return bufferedImage.getType() == BufferedImage.TYPE_3BYTE_BGR;
			}
		} else {
			switch (bitsType) { /* Ensure bitsType and bufferedImage match */
			case INDEX8:
				return bufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY;
			case RGB16:
			case RGB24:
				return false; // Not yet implemented
			case RGB32:
				return bufferedImage.getType() == BufferedImage.TYPE_INT_RGB;
			}
		}
		// Reached when no switch case matches the type.
		return false;
	}

	/**
	 * Builds the image that camera data is copied into; without a bits type the raw data type
	 * decides the layout, with one the lookup table's output type does.
	 */
	static BufferedImage createBufferedImage(DCAM_SIZE size,
			DCAM_DATATYPE dataType, DCAM_BITSTYPE bitsType)
			throws DeviceException {
		LOG.entering(LOGGER_NAME, "createBufferedImage", String.format(
				"(size=%s, dataType=%s, bitsType=%s)", size, dataType, bitsType));
		if (bitsType == null) {
			int[] bandOffsets;
			switch (dataType) {
			case INT8:
			case UINT8:
				return new BufferedImage(size.width, size.height,
						BufferedImage.TYPE_BYTE_GRAY);
			case INT16:
			case UINT16:
				return new BufferedImage(size.width, size.height,
						BufferedImage.TYPE_USHORT_GRAY);
			case INT32:
			// One gray band of 32 bits in an int buffer, built from a ComponentColorModel because
			// no predefined BufferedImage type holds 32-bit gray.
			case UINT32: {
				ColorSpace cc = ColorSpace
						.getInstance(ColorSpace.CS_GRAY);
				int[] nBits = { 32 };
				ComponentColorModel cm = new ComponentColorModel(cc, nBits,
						false, true, Transparency.OPAQUE, DataBuffer.TYPE_INT);
				WritableRaster wr = cm.createCompatibleWritableRaster(size.width,
						size.height);
				return new BufferedImage(cm, wr, false, null);
			}

			// Pixels are three interleaved bytes with band offsets 0, 1 and 2 (index 0 stays at
			// its default 0), so bytes run R, G, B; a width of 640 gives a row stride of 1920
			// bytes.
			case RGB24: {
				ColorSpace cc = ColorSpace
						.getInstance(ColorSpace.CS_sRGB);
				int[] nBits = { 8, 8, 8 };
				bandOffsets = new int[3];
				bandOffsets[1] = 1;
				bandOffsets[2] = 2;
				
				int pixelStride = 3;

				ColorModel cm = new ComponentColorModel(cc, nBits, false, false,
						Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

				WritableRaster wr = Raster.createInterleavedRaster(
						DataBuffer.TYPE_BYTE, size.width, size.height, 
						size.width * pixelStride, pixelStride, bandOffsets, null);

				return new BufferedImage(cm, wr, false, null);

			}
			case BGR24:
				return new BufferedImage(size.width, size.height,
						BufferedImage.TYPE_3BYTE_BGR);
			// Any other data type cannot be shown, and the error names it.
			default:
				throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED,
						"Cannot create image for data type " + dataType.name());
			}
		} else {
			int[] bandOffsets;
			switch (bitsType) {
			// Eight-bit lookup table output lands in a byte gray image, the type run copies bytes
			// into.
			case INDEX8:
				return new BufferedImage(size.width, size.height,
						BufferedImage.TYPE_BYTE_GRAY);
			// Same R, G, B byte layout as the RGB24 data type above.
			case RGB24: {
				ColorSpace cc = ColorSpace
						.getInstance(ColorSpace.CS_sRGB);
				int[] nBits = { 8, 8, 8 };
				bandOffsets = new int[3];
				bandOffsets[1] = 1;
				bandOffsets[2] = 2;
				
				int pixelStride = 3;
				ColorModel cm = new ComponentColorModel(cc, nBits, false, false,
						Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

				WritableRaster wr = Raster.createInterleavedRaster(
						DataBuffer.TYPE_BYTE, size.width, size.height, 
						size.width * pixelStride, pixelStride, bandOffsets, null);
				
				return new BufferedImage(cm, wr, false, null);

			}
			// Matches the TYPE_INT_RGB check in isBufferedImageCompatible.
			case RGB32:
				return new BufferedImage(size.width, size.height,
						BufferedImage.TYPE_INT_RGB);
			default:
				throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED,
						"Cannot create image for bits type " + bitsType.name());
			}
		}
	}

	@Override
	public FrameBuffer getFrames() {
		LOG.entering(LOGGER_NAME, "getFrames");
		return frames;
	}

	@Override
	public int getFrameCount() {
		LOG.entering(LOGGER_NAME, "getFrameCount");
		// Updated by run from the camera's transfer count after each event.
		return frameCount;
	}

	/**
	 * Property names used in the events setFormat fires.
	 */
	static final String FORMAT_KEY = "format";
	static final String DATA_TYPE_KEY = "dataType";
	static final String BITS_TYPE_KEY = "bitsType";

	public String getFormat() {
		LOG.entering(LOGGER_NAME, "getFormat");
		return format;
	}

	/**
	 * Reads the first space-separated word of format: "UINT16 INDEX8" gives UINT16, and valueOf
	 * throws IllegalArgumentException for a word that names no data type.
	 */
	public DCAM_DATATYPE getDataType() {
		LOG.entering(LOGGER_NAME, "getDataType");
		if (format == null)
			return null;
		String[] s = format.split(" ");
		String dataTypeName = s != null && s.length > 0 ? s[0] : null;
		return dataTypeName == null ? null : DCAM_DATATYPE
				.valueOf(dataTypeName);
	}

	/**
	 * Reads the second word, so "UINT16 INDEX8" gives INDEX8 and plain "UINT16" gives null, which
	 * run and allocateFrames treat as no lookup table.
	 */
	public DCAM_BITSTYPE getBitsType() {
		LOG.entering(LOGGER_NAME, "getBitsType");
		if (format == null)
			return null;
		String[] s = format.split(" ");
		String bitsTypeName = s != null && s.length > 1 ? s[1] : null;
		return bitsTypeName == null ? null : DCAM_BITSTYPE
				.valueOf(bitsTypeName);
	}

	public void setFormat(String format) throws DeviceException {
		LOG.entering(LOGGER_NAME, "setFormat", format);
		// The same non-null format does nothing and fires no event; null is never skipped.
		if (format != null && format.equals(this.format))
			return;
		String oldFormat = this.format;
		int oldBitDepth = bitDepth;
		DCAM_DATATYPE datatype = null;
		DCAM_BITSTYPE bitstype = null;
		if (isOpen()) {
			// Opening with no format chosen takes the first tag, which is the first supported data
			// type alone.
			if (format == null)
				format = listFormatTags()[0];
			String[] s = format.split(" ");
			String dataTypeName = s != null && s.length > 0 ? s[0] : null;
			String bitsTypeName = s != null && s.length > 1 ? s[1] : null;
			datatype = dataTypeName == null ? null : DCAM_DATATYPE
					.valueOf(dataTypeName);
			bitstype = bitsTypeName == null ? null : DCAM_BITSTYPE
					.valueOf(bitsTypeName);
			try {
				// A pending capture ends with ABORTED and camera frames are freed before the data
				// type changes.
				abort();
				assert datatype != null;
				camera.setdatatype(datatype);
				if (bitstype != null)
					camera.setbitstype(bitstype);
				bitDepth = 0;
				if (bitstype == null) {
					// The bit depth is the bit length of the data range maximum: 4095 shifts out in
					// 12 steps, giving 12; 0 gives 0.
					int range = camera.getDataRange(null).max;
					while (range > 0) {
						bitDepth++;
						range >>>= 1;
					}
				} else {
					// Example: RGB16 gives 5, and INDEX8, RGB24 or RGB32 give 8.
					bitDepth = bitstype == DCAM_BITSTYPE.RGB16 ? 5 : 8;
				}
				/*
				 * Set the input and output ranges of the lookup table.
				 */
				camera.setbitsinputlutrange(datatype == DCAM_DATATYPE.UINT16 ? 4095
						: 255, 0);
				camera.setBitsOutputLutRange((byte) 0xff, (byte) 0);
			} catch (DCAMException ex) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, ex);
			}
		}
		// While closed the format is only stored; resetProperties sends it on the next open. The
		// dataType and bitsType events always carry a null old value, and while closed their new
		// values are null too.
		this.format = format;
		firePropertyChange(FORMAT_KEY, oldFormat, format);
		firePropertyChange(DATA_TYPE_KEY, null, datatype);
		firePropertyChange(BITS_TYPE_KEY, null, bitstype);
		firePropertyChange("bitDepth", oldBitDepth, bitDepth);
	}

	/**
	 * Either a data type name or a data type and bits type separated by one space.
	 */
	String format = null;
	String[] formatTags = null;
	/**
	 * Stays 12 until setFormat computes it from the camera.
	 */
	int bitDepth = 12;

	/** Choices for the property sheet: the lists below under their properties' names */
	public String[] formatTags() throws DeviceException { return listFormatTags(); }
	public String[] binningTags() throws DeviceException { return listBinningTags(); }
	public String[] IDTags() throws DeviceException { return listIdTags(); }
	public Object[] gainTags() throws DeviceException { return listGainValues(); }
	public Object[] lightModeTags() { return listLightModes(); }
	public Object[] scanModeTags() throws DeviceException { return listScanModes(); }

	/**
	 * Lists every supported data type, alone and combined with each bits type
	 * it supports.
	 */
	public String[] listFormatTags() throws DeviceException {
		// Probes the camera by switching data types, so the current data and bits types are saved
		// first and restored in finally.
		LOG.entering(LOGGER_NAME, "formatTags");
		// Null while closed, since the list comes from the camera.
		if (!isOpen())
			return null;
		// Later calls return this same array, not a copy, so a caller changing it changes the
		// cache.
		if (formatTags != null)
			return formatTags;
		DCAM_DATATYPE originalDatatype = null;
		DCAM_BITSTYPE originalBitstype = null;
		try {
			originalDatatype = camera.getdatatype();
			originalBitstype = camera.getbitstype();
			Vector<String> tags = new Vector<String>();
			abort();
			// Each data type is set on the camera before asking for bits types; a camera with
			// UINT8 and UINT16 and bits type INDEX8 for each yields UINT8, UINT8 INDEX8, UINT16,
			// UINT16 INDEX8.
			for (DCAM_DATATYPE datatype : camera.getcapability_datatype()) {
				tags.add(datatype.name());
				camera.setdatatype(datatype);
				for (DCAM_BITSTYPE bitstype : camera.getcapability_bitstype()) {
					tags.add(datatype.name() + " " + bitstype.name());
				}
			}
			formatTags = tags.toArray(new String[0]);
		} catch (DCAMException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, e);
		} finally {
			// Restore errors are dropped, so the probing result or its exception is what the
			// caller sees.
			try {
				camera.setdatatype(originalDatatype);
				camera.setbitstype(originalBitstype);
			} catch (DCAMException e) {
			}
		}
		return formatTags;
	}

	@Override
	public double getExposureTime() {
		LOG.entering(LOGGER_NAME, "getExposureTime");
		return exposureTime;
	}

	/**
	 * Read as seconds: acquireFrames and run multiply it by 1000 for millisecond timeouts.
	 */
	double exposureTime = 0.01;

	/**
	 * While open the value stored is read back from the camera, so any camera adjustment shows in
	 * the getter and the event; a failure leaves the stored value as it was.
	 */
	@Override
	public void setExposureTime(double exposureTime)
			throws DeviceException {
		LOG.entering(LOGGER_NAME, "setExposureTime", exposureTime);
		double old = this.exposureTime;
		if (isOpen()) {
			try {
				camera.setexposuretime(exposureTime);
				this.exposureTime = camera.getexposuretime();
			} catch (DCAMException e) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
						"failed to set exposure time of " + exposureTime);
			}
		} else {
			this.exposureTime = exposureTime;
		}
		firePropertyChange("exposureTime", old, this.exposureTime);
	}

	/**
	 * gainLevelCount 0 means a continuous gain whose gainValues holds the lowest and highest gain;
	 * otherwise gainValues holds one gain per level, indexed by the feature value.
	 */
	private double gain = 1.0;
	private Double gainValues[] = null;
	private int gainLevelCount = 0;

	/**
	 * Reused by setGain for each request; its value is the level index or the mapped continuous
	 * value.
	 */
	DCAM_PARAM_FEATURE gainFeature = new DCAM_PARAM_FEATURE(DCAM_IDFEATURE.GAIN,
			EnumSet.of(DCAM_FEATURE_FLAGS.MANUAL));

	/**
	 * Filled by listGainValues with the gain feature's min, max and step.
	 */
	DCAM_PARAM_FEATURE_INQ gainFeatureInq = new DCAM_PARAM_FEATURE_INQ(
			DCAM_IDFEATURE.GAIN);

	@Override
	public double getGain() {
		return gain;
	}

	@Override
	public void setGain(double proposedGain) throws DeviceException {
		LOG.entering(LOGGER_NAME, "setGain", proposedGain);
		// Lets resetProperties force a resend by first storing -1.0.
		if (proposedGain == gain)
			return;
		double oldGain = gain;
		if (isOpen()) {
			// Only run for its side effect of filling gainValues and gainLevelCount.
			listGainValues();
			// Discrete levels need an exact match: with levels 1.0, 2.0, 10.0, asking for 2.0
			// sends index 1 and 5.0 is rejected.
			if (gainLevelCount > 0) {
				int i;
				for (i = 0; i < gainValues.length
						&& gainValues[i] != proposedGain; i++)
					;
				if (i == gainValues.length)
					throw new DeviceException(DeviceErrorCode.ILLEGAL_PARAMETER,
							"not one of the gain levels: " + proposedGain);
				gainFeature.value = i;
			} else {
				// Continuous gain is mapped linearly onto the feature range: gains 1 to 10 over
				// min 0 to max 255 turn 5.5 into 127.5, which a step of 1 rounds to 128.
				gainFeature.value = (float) (gainFeatureInq.min + (gainFeatureInq.max - gainFeatureInq.min)
						* (proposedGain - gainValues[0])
						/ (gainValues[1] - gainValues[0]));
			}
			// Round gainFeature.value to a multiple of gainFeatureInq.step; a continuous gain has
			// step 0 and keeps its value
			if (gainFeatureInq.step > 0)
				gainFeature.value = (float) Math.rint(gainFeature.value
						/ gainFeatureInq.step)
						* gainFeatureInq.step;
			try {
				LOG.fine(String.format("setting gain of %g with feature=%s",
						proposedGain, gainFeature));
				// SETGETPARAM writes the value and the gain is then derived from gainFeature.value
				// after the call, so the stored gain reflects what the camera reports.
				camera.extended(DCAM_IDMSG.SETGETPARAM, gainFeature,
						gainFeature.header.size);
				if (gainLevelCount > 0) {
					gain = gainValues[(int) gainFeature.value];
				} else {
					// Inverse of the mapping above: value 128 over 0 to 255 gives 1 + 9 × 128/255,
					// about 5.52.
					gain = gainValues[0]
							+ (gainValues[1] - gainValues[0])
							* ((gainFeature.value - gainFeatureInq.min)
							/ (gainFeatureInq.max - gainFeatureInq.min));
				}
				// The event reports the gain derived from the camera, not the one asked for.
				proposedGain = gain;
			} catch (DCAMException e) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
						"failed to set gain value" + e.getMessage());
			}
		}
		firePropertyChange("gain", oldGain, proposedGain);
	}

	/**
	 * Returns the gain levels, or the minimum and maximum gain when the gain
	 * is continuous.
	 */
	public Object[] listGainValues() throws DeviceException {
		// Gain values depend on the camera model, so they are only known while open.
		LOG.entering(LOGGER_NAME, "gainTags");
		if (!isOpen()) {
			return null;
		}
		// Later calls return a copy of the cache, so callers cannot alter it.
		if (gainValues != null)
			return gainValues.clone();
		try {
			camera.extended(DCAM_IDMSG.GETPARAM, gainFeatureInq,
					gainFeatureInq.header.size);
		} catch (DCAMException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
					"failed to inquire about gain values");
		}
		// For example min 0, max 2, step 1 gives 3 levels; a step of 0 or less gives 0,
		// continuous.
		gainLevelCount = gainFeatureInq.step <= 0 ? 0
				: (int) ((gainFeatureInq.max - gainFeatureInq.min) / gainFeatureInq.step) + 1;
		String model = getClassName(); // getClassName is CACHING!
		if ("C4742-95-12NRG".equals(model) || "C4742-95-12ERG".equals(model)
				|| "C4742-80-12A".equals(model)
				|| "C4742-95-12G04".equals(model)
				|| "C4742-96-12G04".equals(model)
				|| "C10600-10B".equals(model)) {
			// These models get a continuous gain from 1.0 to 10.0 whatever the inquiry reported.
			gainValues = new Double[] { 1.0, 10.0 };
			gainLevelCount = 0; // Force continuous
		} else if ("C4742-98-24ERG".equals(model)
				|| "C4742-98-24NR".equals(model)) {
			if (true) {
				// Three levels sent as feature values 0, 1 and 2.
				gainValues = new Double[] { 1.0, 2.0, 10.0 };
				gainLevelCount = gainValues.length; // Force gain levels
			} else {
				gainValues = new Double[] { 1.0, 6.0 };
				gainLevelCount = 0; // Force continuous
			}
		} else if (model.startsWith("C8484-")) { // e.g. C8484-01G or
													// C8484-05
			gainValues = new Double[] { 1.0, 5.0 };
			// Two levels, 1.0 and 5.0, sent as feature values 0 and 1.
			gainLevelCount = gainValues.length; // Force gain levels
		} else {
			LOG.severe("Using default gain values for unknown camera model: " + model);
			if (gainFeatureInq.step > 0) {
				// Levels follow the inquiry: min 0, max 3, step 1 gives gains 0, 1, 2 and 3.
				gainLevelCount = (int) ((gainFeatureInq.max - gainFeatureInq.min) / gainFeatureInq.step) + 1;
				gainValues = new Double[gainLevelCount];
				for (int i = 0; i < gainLevelCount; i++) {
					gainValues[i] = new Double(gainFeatureInq.min
							+ i * gainFeatureInq.step);
				}
			} else {
				gainLevelCount = 0;
				gainValues = new Double[2];
				// The continuous range is the feature range shifted up by 1.0, so 0 to 255 becomes
				// 1 to 256.
				gainValues[0] = gainFeatureInq.min + 1.0;
				gainValues[1] = gainFeatureInq.max + 1.0;
			}
		}
		// The chosen table must agree with the inquiry: a step of 0 needs a continuous table, a
		// positive step needs exactly (max − min)/step + 1 levels. A model table forced continuous
		// fails against a positive step; three fixed levels pass against min 0, max 2, step 1.
		boolean error;
		if (gainFeatureInq.step == 0) {
			error = gainLevelCount != 0;
		} else if (gainFeatureInq.step > 0) {
			error = gainLevelCount != (int) ((gainFeatureInq.max - gainFeatureInq.min) / gainFeatureInq.step) + 1;
		} else
			error = false;
		if (error) {
			String mesg = String.format(
					"Inconsistent gain levels gainLevels=%d gainFeatureInq=%s",
					gainLevelCount, gainFeatureInq.describe());
			LOG.severe(mesg);
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, mesg);
		}
		// The rest of the class relies on these shapes: never a single level, and exactly two
		// bounds when continuous.
		assert gainLevelCount != 1;
		assert (gainLevelCount == 0 && gainValues.length == 2)
				|| gainLevelCount == gainValues.length;
		return gainValues.clone();
	}

	/**
	 * Width and height binning factors; getBinning hands out a copy.
	 */
	Dimension binning = new Dimension(1, 1);

	@Override
	public Dimension getBinning() {
		LOG.entering(LOGGER_NAME, "getBinning");
		return new Dimension(binning);
	}

	@Override
	public void setBinning(Dimension proposedBinning) throws DeviceException {
		LOG.entering(LOGGER_NAME, "setBinning", proposedBinning);
		if (proposedBinning.equals(binning))
			return;
		Dimension old = new Dimension(binning);
		if (isOpen()) {
			try {
				abort();
				// Only the width goes to the camera; the height is stored as given.
				camera.setbinning(proposedBinning.width);
				// The field is changed in place, which is why the old value was copied first.
				binning.setSize(proposedBinning);
			} catch (DCAMException e) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, e);
			}
		} else {
			binning.setSize(proposedBinning);
		}
		firePropertyChange("binning", old, proposedBinning);
	}

	/**
	 * Closed, the tags come from every capability in allSet; open, only from the camera's
	 * supported functions.
	 */
	public String[] listBinningTags() throws DeviceException {
		LOG.entering(LOGGER_NAME, "binningTags");
		Vector<String> tags = new Vector<String>();
		// No binning is always offered first.
		tags.add("1,1");
		try {
			for (DCAM_CAPABILITY capability : isOpen()
					? camera.getcapability_functions()
					: DCAM_CAPABILITY.allSet()) {
				if (capability.name().startsWith("BINNING")) {
					// The number after BINNING gives both factors, so BINNING4 becomes "4,4".
					int b = Integer.parseInt(capability.name().replaceAll(
							"BINNING", ""));
					tags.add(String.format("%d,%d", b, b));
				}
			}
			return tags.toArray(new String[0]);
		} catch (DCAMException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, e);
		}
	}

	private String id = null;
	private String[] idTags = null;

	public String getID() {
		LOG.entering(LOGGER_NAME, "getID");
		return id;
	}

	/**
	 * The open camera is closed first; open's exception passes straight through, so the ID event
	 * only fires when the new camera opened, though the new ID is stored either way.
	 */
	public void setID(String id) {
		LOG.entering(LOGGER_NAME, "setID");
		String old = this.id;
		// An open camera is closed, so that open connects to the new ID
		if (isOpen())
			close();
		this.id = id;
		open();
		firePropertyChange("ID", old, id);
	}

	/**
	 * Lists the connected cameras as "model cameraId".
	 */
	public String[] listIdTags() throws DeviceException {
		LOG.entering(LOGGER_NAME, "IDTags");
		// Once built the list is returned unchanged, including after close.
		if (idTags != null)
			return idTags;
		// While closed and not yet cached, null is returned.
		if (isOpen()) {
			try {
				int ncameras = DCAMCamera.init();
				idTags = new String[ncameras];
				for (int i = 0; i < ncameras; i++) {
					// Tags are "model cameraId" in DCAM index order, so a tag's position is the
					// index passed to the DCAMCamera constructor.
					idTags[i] = DCAMCamera.getModelInfo(i, DCAM_IDSTR.MODEL)
							+ " "
							+ DCAMCamera
									.getModelInfo(i, DCAM_IDSTR.CAMERAID);
				}
			} catch (DCAMException ex) {
				LOG.log(Level.SEVERE, "Failed to list Hamamatsu cameras", ex);
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, ex);
			}
		}
		return idTags;
	}

	int findIdIndex(String id) throws DeviceException {
		LOG.entering(LOGGER_NAME, "getIDIndex", id);
		// A null or blank ID, or no tags, gives index 0, the first camera.
		if (id == null || id.trim().equals("") || listIdTags() == null) {
			return 0;
		}
		for (int i = 0; i < idTags.length; i++) {
			if (id.equals(idTags[i])) {
				return i;
			}
		}
		// An ID matching no tag gives -1, which open passes on to the DCAMCamera constructor.
		return -1; // We were not found
	}

	/**
	 * The model string is read once and kept; while closed and not yet read it returns null
	 * without caching, and a read failure caches a fixed fallback name.
	 */
	@Override
	public String getClassName() {
		if (className == null) {
			try {
				if ( ! isOpen()) return null;
				className = camera.getString(DCAM_IDSTR.MODEL);
			} catch (Exception _ex) {
				LOG.log(Level.SEVERE, "failed to get model string", _ex);
				className = "Unknown Hamamatsu camera";
			}
		}
		return className;
	}

	String className = null;

	/**
	 * The scan mode lives in the parameter block itself, so getScanMode reads its mode field.
	 */
	DCAM_PARAM_SCANMODE scanModeFeature = new DCAM_PARAM_SCANMODE();
	Integer[] scanModeTags = null;

	public int getScanMode() {
		return scanModeFeature.mode;
	}

	/**
	 * While closed the mode is only stored in the parameter block; resetProperties does not resend
	 * it. On a camera error the old mode is put back before the exception.
	 */
	public void setScanMode(int proposedScanMode) throws DeviceException {
		if (proposedScanMode == scanModeFeature.mode)
			return;
		int oldscanMode = scanModeFeature.mode;
		try {
			scanModeFeature.mode = proposedScanMode;
			if (isOpen())
				camera.extended(DCAM_IDMSG.SETGETPARAM, scanModeFeature,
						scanModeFeature.header.size);
		} catch (DCAMException e) {
			scanModeFeature.mode = oldscanMode;
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
					"failed to set scanmode" + e.getMessage());
		}
		firePropertyChange("scanMode", oldscanMode, proposedScanMode);
	}

	/**
	 * Built once while open and then returned as the same array.
	 */
	public Object[] listScanModes() throws DeviceException {
		if (!isOpen()) {
			return null;
		}
		if (scanModeTags != null)
			return scanModeTags;
		DCAM_PARAM_SCANMODE_INQ inq = new DCAM_PARAM_SCANMODE_INQ();
		try {
			camera.extended(DCAM_IDMSG.GETPARAM, inq, inq.header.size);
		} catch (DCAMException e) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
					"failed to get scanmodes" + e.getMessage());
		}
		// Bit 0 of the header's reserved field decides whether the inquiry's scanMode count is
		// used; otherwise a single mode is offered.
		if ((inq.header.reserved & 1) != 0) {
			scanModeTags = new Integer[inq.scanMode];
		} else {
			scanModeTags = new Integer[1];
		}
		for (int i = 0; i < scanModeTags.length; i++) {
			// Modes are numbered from 1: a count of 3 gives 1, 2 and 3.
			scanModeTags[i] = new Integer(i + 1);
		}
		return scanModeTags;
	}

	/**
	 * A data type paired with an optional bits type.
	 */
	class Format {

		DCAM_DATATYPE dataType;
		DCAM_BITSTYPE bitsType;

		public Format(DCAM_DATATYPE dataType, DCAM_BITSTYPE bitsType) {
			this.dataType = dataType;
			this.bitsType = bitsType;
		}

		@Override
		public String toString() {
			return "Format [dataType=" + dataType + ", bitsType=" + bitsType
					+ "]";
		}

		/**
		 * Gives a readable name, such as "UINT16 with INDEX8 LUT" or "UINT8 without LUT".
		 */
		public String describe() {
			String s = dataType + " ";
			if (bitsType == null)
				s += "without LUT";
			else
				s += "with " + bitsType + " LUT";
			return s;
		}

	}

	/** Keyword used for LightMode property events. */
	public final String LIGHT_MODE_KEY = "lightMode";
	/** Name of the low light mode. */
	private final String LOW_LIGHT = "Low light";
	/** Name of the high light mode. */
	private final String HIGH_LIGHT = "High light";
	/** Name used when the light modes cannot be queried. */
	private final String UNSUPPORTED = "Unsupported";

	/** The feature that sets the light mode. */
	DCAM_PARAM_FEATURE lightModeFeature = new DCAM_PARAM_FEATURE(DCAM_IDFEATURE.LIGHTMODE,
			EnumSet.of(DCAM_FEATURE_FLAGS.MANUAL));

	/** The inquiry for the light mode feature. */
	DCAM_PARAM_FEATURE_INQ lightModeFeatureInq = new DCAM_PARAM_FEATURE_INQ(DCAM_IDFEATURE.LIGHTMODE);

	/** Name of the current light mode. */
	private String lightMode = LOW_LIGHT;
	/** Names of the available light modes. */
	private String lightModeTags[] = null;

	public String getLightMode() {
		LOG.entering(LOGGER_NAME, "getLightMode");
		return lightMode;
	}

	/**
	 * Null means low light, low light sends 0, high light sends 1. Any other name, such as a
	 * "Mode" tag or "Unsupported", keeps the feature's previous value but is still sent, and that
	 * name is stored.
	 */
	public void setLightMode(String proposedString) throws DeviceException {
		LOG.entering(LOGGER_NAME, "setLightMode", proposedString);
		if (proposedString == null) {
			proposedString = LOW_LIGHT;
		}
		String old = lightMode;
		if (isOpen()) {
			if (proposedString == null || proposedString.equals(LOW_LIGHT)) {
				lightModeFeature.value = 0;
			} else if (proposedString.equals(HIGH_LIGHT)) {
				lightModeFeature.value = 1;
			} else {
				// Other modes leave the feature value unchanged
			}
			try {
				LOG.fine(String.format("setting lightMode of %s with feature=%s",
						proposedString, lightModeFeature));
				camera.extended(DCAM_IDMSG.SETPARAM, lightModeFeature,
						lightModeFeature.header.size);
			} catch (DCAMException e) {
				throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
						"failed to set lightMode value" + e.getMessage());
			}
		}
		lightMode = proposedString;
		firePropertyChange(LIGHT_MODE_KEY, old, lightMode);
	}

	/**
	 * Cached after the first call while open; copies are returned so callers cannot alter the
	 * cache.
	 */
	public Object[] listLightModes() {
		LOG.entering(LOGGER_NAME, "lightModeTags");
		if (!isOpen()) {
			return null;
		}
		if (lightModeTags != null)
			return lightModeTags.clone();

		try {
			camera.extended(DCAM_IDMSG.GETPARAM, lightModeFeatureInq,
					lightModeFeatureInq.header.size);
		} catch (DCAMException e) {
			/*
			 * The light modes cannot be queried, so report them as
			 * unsupported.
			 */
			lightModeTags = new String[] { UNSUPPORTED };
			// A failed inquiry is cached too, so the camera is not asked again.
			return lightModeTags.clone();
		}

		if (lightModeFeatureInq.min != 0 || lightModeFeatureInq.max != 1) {
			LOG.severe("THIS NEEDS TESTING");
			// Any range other than 0 to 1 gets one "Mode" name per step: min 0, max 3, step 1
			// gives Mode 0.0 to Mode 3.0.
			lightModeTags = new String[(int) ((lightModeFeatureInq.max - lightModeFeatureInq.min) / lightModeFeatureInq.step) + 1];
			int i = 0;
			for (double value = lightModeFeatureInq.min; value <= lightModeFeatureInq.max; value += lightModeFeatureInq.step) {
				lightModeTags[i++] = "Mode " + value;
			}
		} else {
			/*
			 * The only options are low and high
			 */
			lightModeTags = new String[] { LOW_LIGHT, HIGH_LIGHT };
		}
		return lightModeTags.clone();
	}
	
	Vector2d pixelSize = null;
	static HashMap<String, Vector2d> pixelSizeByModel = null;
	
	@Override
	public Vector2d getPixelSize() {
		// The pixel size is chosen by model, and the model is only read while open.
		if ( ! isOpen()) return null; // Only know pixelSize when open
		
		// Worked out once from the model map and kept; callers get copies.
		if (null == pixelSize) { // Work out the pixel size if not yet known
			String className = getClassName(); // CACHED!
			if (pixelSizeByModel.containsKey(className)) { // If the camera model is known,
				pixelSize = new Vector2d(pixelSizeByModel.get(className)); // then use its pixelSize.
			} else { // Otherwise it is an unknown type, so
				LOG.warning("Using default pixel size for unknown camera model: '"+className+"'");
				pixelSize = new Vector2d(6.45e-3, 6.45e-3); // Use sensible default but WARN
			}
		}
		
		return (Vector2d) pixelSize.clone(); // Return pixel size (clone for safety)
	}
	
	/**
	 * Read by run for each copy: the image rows are filled bottom to top.
	 */
	private boolean verticalFlip = false;

	public boolean getVerticalFlip() {
		LOG.entering(LOGGER_NAME, "getVerticalFlip");
		return verticalFlip;
	}

	public void setVerticalFlip(boolean proposedVerticalFlip) {
		LOG.entering(LOGGER_NAME, "setVerticalFlip", proposedVerticalFlip);
		boolean old = verticalFlip;
		verticalFlip = proposedVerticalFlip;
		firePropertyChange("verticalFlip", old, proposedVerticalFlip);
	}

	/**
	 * Only applied by run to byte gray images and only while verticalFlip is on.
	 */
	private boolean columnSwap = false;

	public boolean getColumnSwap() {
		LOG.entering(LOGGER_NAME, "getColumnSwap");
		return columnSwap;
	}

	public void setColumnSwap(boolean proprosedColumnSwap) {
		LOG.entering(LOGGER_NAME, "setColumnSwap", proprosedColumnSwap);
		boolean old = columnSwap;
		columnSwap = proprosedColumnSwap;
		firePropertyChange("columnSwap", old, proprosedColumnSwap);
	}
	
	/**
	 * Only false can be set; true is refused, so camera memory is always allocated by
	 * acquireFrames and freed by abort.
	 */
	private boolean userMemory = false;

	public boolean getUserMemory() {
		LOG.entering(LOGGER_NAME, "getUserMemory");
		return userMemory;
	}

	public void setUserMemory(boolean proposedUserMemory) throws DeviceException {
		LOG.entering(LOGGER_NAME, "setUserMemory", proposedUserMemory);
		if (proposedUserMemory) {
			throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED,
					"User memory for capture not implemented yet");
		}
		boolean old = userMemory;
		userMemory = proposedUserMemory;
		firePropertyChange("userMemory", old, proposedUserMemory);
	}
	
	private int lutMinInput = 0;

	public int getLUTMinInput() {
		LOG.entering(LOGGER_NAME, "getLUTMinInput");
		return lutMinInput;
	}

	/**
	 * Only stored and reported through the event; no camera call is made here.
	 */
	public void setLUTMinInput(int proposedLUTMinInput) {
		LOG.entering(LOGGER_NAME, "setLUTMinInput", proposedLUTMinInput);
		int old = lutMinInput;
		lutMinInput = proposedLUTMinInput;
		firePropertyChange("LUTMinInput", old, proposedLUTMinInput);
	}	

	/**
	 * The timeout in milliseconds for waiting for the service thread to stop.
	 */
	private static final transient int JOIN_TIMEOUT_MS = 500;

	/**
	 * An outstanding acquire request.
	 */
	private transient DeviceCompletion pendingCompletion;

	/**
	 * When to give up on an outstanding request.
	 */
	private transient long captureDeadline;

	/**
	 * The frames of the current acquisition.
	 */
	private transient dortatia.FrameBuffer frames = new dortatia.FrameBuffer();

	/**
	 * The capture mode for the current acquisition.
	 */
	private transient DCAM_CAPTUREMODE captureMode = null;

	/**
	 * The number of frames captured in the current acquisition.
	 */
	private transient int frameCount = 0;

	/**
	 * The required frame size.
	 */
	private transient DCAM_SIZE frameSize = null;

	/**
	 * The Hamamatsu camera.
	 */
	private transient DCAMCamera camera = null;

	/**
	 * Cleared by close to end the run loop; isOpen needs it set and alive.
	 */
	transient Thread serviceThread = null;

	/**
	 * Service thread: waits for capture events and copies the captured frames
	 * into the frame buffer.
	 */
	@Override
	public void run() {
		// Started by open and ends once isOpen turns false; each pass either waits to be notified
		// or waits for one camera event and copies frames.
		LOG.entering(LOGGER_NAME, "run");
		DCAMCamera.TransferInfo transferInfo = null;
		DCAMCamera.FrameInfo frameInfo = null;
		DCAM_EVENT event;
		while (isOpen()) {
			// The capture this pass waits for, which an error below ends
			DeviceCompletion waited = null;
			try {
				LOG.finest("run() about to synchronised wait()");
				synchronized (this) {
					LOG.finest("run() in to synchronised wait()");
					// Idle: blocks until acquireFrames or close calls notify, then continue
					// rechecks isOpen and the pending request.
					if (pendingCompletion == null) {
						wait();
						LOG.finest("run() back from wait() with status="
								+ camera.getstatus());
						continue;
					}
					waited = pendingCompletion;
				}
				assert frames != null;
				int eventBits;
				int eventMax;
				// A sequence wakes on every frame end with a per-frame timeout; a snap waits for
				// capture end only. At 0.02 s exposure that is 520 ms per frame, or 1560 ms for a
				// 3-frame snap.
				if (captureMode == DCAM_CAPTUREMODE.SEQUENCE) {
					eventBits = DCAM_EVENT.FRAMEEND.value
							| DCAM_EVENT.CAPTUREEND.value;
					// Timeout for a single frame
					eventMax = (int) (getExposureTime() * 1000.0) + 500;
				} else {
					eventBits = DCAM_EVENT.CAPTUREEND.value;
					// Timeout for all frames of the snap
					eventMax = ((int) (getExposureTime() * 1000.0) + 500)
							* frames.size();
				}
				// The wait is where it all happens
				event = camera.waitEvent(eventBits, eventMax);
				LOG.finest("run() about to synchronised after camera.wait");
				synchronized (this) {
					LOG
							.finest(String
									.format(
											"run() in synchronised after camera.wait event=%s status =%s",
											event, camera.getstatus()));
					// The capture was aborted while waiting
					if (pendingCompletion == null) {
						continue;
					}

					// Gives the camera's total frame count and newest frame index for this event.
					transferInfo = camera.getTransferInfo(transferInfo);
					LOG.fine("event=" + event.toString() + " gettransferinfo = "
							+ transferInfo);
					// For a snap, the newest frame must be the last image.
					assert userMemory || captureMode == DCAM_CAPTUREMODE.SEQUENCE
							|| transferInfo.newestFrameIndex == frames.size() - 1;
					// Every image is refreshed on each event, not just the newest one.
					for (int i = 0;userMemory == false && i < frames.size(); i++) {
						BufferedImage bufferedImage = frames.get(i);
						DataBuffer dataBuffer = bufferedImage.getRaster()
								.getDataBuffer();
						// The element count times the element size in bits: a 640 by 480 ushort
						// image gives 307200 × 16.
						int bufferSize = dataBuffer.getSize()
								* DataBuffer.getDataTypeSize(dataBuffer
										.getDataType());
						// Without a bits type the raw data is locked, otherwise the lookup table
						// output.
						if (getBitsType() == null) {
							frameInfo = camera.lockDataInfo(frameInfo, i,
									bufferSize);
							LOG
									.fine("lockframedata done frameInfo.rowBytes="
											+ frameInfo.frameIndex);
						} else {
							frameInfo = camera.lockBitsInfo(frameInfo,
									i, bufferSize);
							LOG
									.fine("lockframebits done frameInfo.rowBytes="
											+ frameInfo.frameIndex);
						}
						if (bufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
							// These assertions expect frameInfo.frameIndex to equal the row length
							// in bytes: width for byte images, twice width for ushort images.
							assert frameInfo.frameIndex == frameSize.width;
							LOG.fine(String.format(
									"updating TYPE_BYTE_GRAY image=%s",
									bufferedImage));
							assert dataBuffer.getDataType() == DataBuffer.TYPE_BYTE;
							assert dataBuffer instanceof DataBufferByte;
							byte[] bytes = ((DataBufferByte) dataBuffer).getData();
							// Camera row y lands in image row height − 1 − y; with height 480, row
							// 0 goes to offset width × 479.
							if (verticalFlip) {
								int height = frameSize.height;
								int width = frameSize.width;
								for (int y = 0; y < height; y++) {
									int off = width * (height - y - 1);
									frameInfo.buffer.get(bytes, off, width);
									if(columnSwap) {
										/*
										 * Swap each pair of adjacent columns
										 */
										int x = 0;
										// Swaps columns 0 and 1, 2 and 3, and so on; with an odd
										// width the last column stays.
										while(x<width-1){
											byte b0 = bytes[off+x];
											bytes[off+x] = bytes[off+1+x];
											bytes[off+1+x] = b0;
											x+=2;
										}
									}
								}
							} else {
								// One bulk copy of the whole image; the locked buffer must hold at
								// least bytes.length bytes.
								frameInfo.buffer.get(bytes);
							}
						} else if (bufferedImage.getType() == BufferedImage.TYPE_USHORT_GRAY) {
							assert frameInfo.frameIndex == frameSize.width * 2;
							LOG
									.fine(String
											.format(
													"updating TYPE_USHORT_GRAY image buf=%s buf.getDataType()=%s buf.class=%s",
													dataBuffer,
													dataBuffer.getDataType(),
													dataBuffer.getClass()
															.getSimpleName()));
							assert dataBuffer.getDataType() == DataBuffer.TYPE_USHORT;
							assert dataBuffer instanceof DataBufferUShort;
							short[] shorts = ((DataBufferUShort) dataBuffer)
									.getData();
							assert frameInfo.frameIndex == frameSize.width * 2;
							if (verticalFlip) {
								// The shorts are read in the locked buffer's byte order.
								ShortBuffer shortBuffer = frameInfo.buffer
										.asShortBuffer();
								int height = frameSize.height;
								int width = frameSize.width;
								for (int y = 0; y < height; y++) {
									shortBuffer.get(shorts, width
											* (height - y - 1), width);
								}
							} else {
								frameInfo.buffer.asShortBuffer().get(shorts);
							}
						}
						LOG.fine("data copied");
						/*
						 * Release the locked frame once its data is copied.
						 */
						if (getBitsType() == null) {
							camera.unlockData();
						} else {
							camera.unlockBits();
						}
					}
				}
				// The event carries the previous and new counts before the field is updated.
				firePropertyChange("frameCount", frameCount,
						transferInfo.frameCount);
				// More new frames than images since the last event: an 8-image ring seeing the
				// count go from 10 to 20 warns.
				if (transferInfo.frameCount - frameCount > frames.size()) {
					assert captureMode == DCAM_CAPTUREMODE.SEQUENCE;
					LOG.warning(String.format(
							"Buffer overrun oldFrameCount=%d info.frameCount=%d, frames.length=%d",
							frameCount, transferInfo.frameCount, frames
									.size()));
				}
				frameCount = transferInfo.frameCount;
				// Only a snap completes here: the camera is idled and the caller gets NO_ERROR. A
				// sequence runs until abort or an error.
				if (pendingCompletion != null
						&& captureMode == DCAM_CAPTUREMODE.SNAP) {
					assert event == DCAM_EVENT.CAPTUREEND;
					camera.idle();
					DeviceCompletion completion = pendingCompletion;
					pendingCompletion = null;
					completion.notifyCompletion(DeviceErrorCode.NO_ERROR);
					firePropertyChange("busy", true, false);
				}
			} catch (Exception ex) {
				LOG.log(Level.SEVERE, "Exception caught in HamamatsuCamera.run()",
						ex);
				// The capture ends with the error, unless it was aborted or replaced meanwhile
				synchronized (this) {
					if (waited != null && pendingCompletion == waited) {
						pendingCompletion = null;
						// A DCAM timeout is reported as TIMED_OUT, anything else as
						// OPERATION_FAILED; the loop then goes on.
						waited.notifyCompletion(ex instanceof DCAMException
								&& DCAMErr.fromCode(((DCAMException) ex).getErr()) == DCAMErr.TIMEOUT
								? DeviceErrorCode.TIMED_OUT : DeviceErrorCode.OPERATION_FAILED);
						firePropertyChange("busy", true, false);
					}
				}
			}
		}
		LOG.exiting(LOGGER_NAME, "run");
	}

	/**
	 * Adjusts the exposure time from an "exposure" property change.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Only an "exposure" event with a Double value acts; e.g. 1.0 s becomes 0.125 s below
		// −0.2, 0.9 s below 0, 10 s below 0.01, 9 s at 0.1, stays at 1.0 s up to 0.95, and 0.25 s
		// from 0.95 up.
		LOG.entering(LOGGER_NAME,"propertyChange",String.format("%s old=%s new=%s\n", e.getPropertyName(), e.getOldValue(), e.getNewValue()));
		if (e.getPropertyName()=="exposure"&& e.getNewValue()!=null && e.getNewValue() instanceof Double) {
			double average = ((Double) e.getNewValue()).doubleValue();
			double newExposureTime = 1.0;
			if(average<-0.2)
				newExposureTime = exposureTime/8.0;
			else
				if(average<-0.0)
					newExposureTime = 0.9*exposureTime;
				else
					if(average<0.01)
						newExposureTime = 10*exposureTime;
					else
						if(average<0.25)
							newExposureTime = 0.90*(exposureTime/average);
						else 
							if(average<0.95)
								newExposureTime = exposureTime;
							else
								newExposureTime = exposureTime/4.0;
			// Failures are logged and not passed on to the event source.
			try {
				setExposureTime(newExposureTime);
			}
			catch (DeviceException _ex) {
				LOG.log(Level.SEVERE, "Exception  auto-adjusing exposure time="+newExposureTime, _ex);
			}
		}
	}

	@Override
	public int getBitDepth() {
		// Derived by setFormat from the camera's data range or the bits type.
		return bitDepth;
	}	
	
}
