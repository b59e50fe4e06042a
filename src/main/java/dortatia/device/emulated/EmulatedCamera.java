/*
 * Emulates a camera that produces synthetic frames. open starts a service thread that runs run(),
 * and the camera counts as open only while that thread is alive. acquireFrames resets the
 * counters, sizes the FrameBuffer, installs a PENDING completion and notifies the monitor. The
 * service thread then sleeps for the exposure time, fills the next frame and completes once
 * framesCaptured equals framesRequested. pendingCompletion and the frame counters are shared
 * between caller threads and the service thread under this object's monitor. abort clears the
 * completion and interrupts the thread.
 */
package dortatia.device.emulated;

import dortatia.FrameBuffer;
import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector2d;

public class EmulatedCamera extends Camera implements Runnable {

	private static final String CLASEL_NAME_ = "dortatia.device.emulated.EmulatedCamera";
	static final Logger logger = Logger.getLogger(CLASEL_NAME_);

	private transient DeviceCompletion pendingCompletion;

	private transient FrameBuffer frames = new FrameBuffer();
	private transient int framesCaptured = 0;
	private transient int framesRequested = 0;
	private transient Random random = new Random();

	/**
	 * Frame size is this size divided by binning, so the defaults give 650 by 500 frames.
	 */
	private Dimension sensorSize = new Dimension(1300, 1000);
	private Dimension binning = new Dimension(2, 2);
	private int bitDepth = 12;
	private Vector2d pixelSize = new Vector2d(6.45e-3, 6.45e-3);

	private double exposureTime = 0.1; // seconds
	private double gain = 1.0;
	private Format format = Format.GREY12;

	transient Thread serviceThread;

	/**
	 * Each option is a width and height pair separated by a comma.
	 */
	String[] binningOptions = { "1,1", "2,2", "4,4" };

	public static final String FORMAT_PROPERTY = "format";

	/**
	 *  Abort current acquisition.
	 */
	@Override
	public void abort() {
		if (! isOpen()) return;
		if (pendingCompletion != null ) {
			// Clears the field before notifying, so isBusy is already false and the service thread
			// finds nothing left to finish.
			DeviceCompletion completion = pendingCompletion;
			pendingCompletion = null;
			completion.notifyCompletion(DeviceErrorCode.ABORTED);
			// Wakes the service thread out of sleep or wait; run catches the InterruptedException
			// and returns to its loop.
			serviceThread.interrupt();
			firePropertyChange("busy", true, false);
		}
	}

	/** Starts asynchronous acquisition of numberOfFrames with specified completion mode
	 * 
	 * @param mode SYNC waits for the acquisition to complete
	 * @param numberOfFrames the number of frames to request. 
	 * Negative values mean capture is streaming until aborted.
	 * @throws DeviceException if the camera is not open
	 */
	@Override
	public DeviceCompletion acquireFrames(CompletionMode mode, int numberOfFrames) {
		logger.entering(CLASEL_NAME_, "capture", String.format("(numberOfFrames=%d mode=%s)", numberOfFrames, mode));


		if (!isOpen())
			throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN);

		// The previous acquisition ends as ABORTED before the counters and frames are reset for
		// the new one.
		abort(); // stop any pending operations
		DeviceCompletion pending;
		synchronized (this) {
			framesCaptured = 0;
			framesRequested = numberOfFrames;
			allocateFrames();
			// Zero frames completes at once with NO_ERROR and never wakes the service thread; a
			// negative count never equals the rising framesCaptured, so it streams until abort.
			if (numberOfFrames == 0) {
				return new DeviceCompletion(DeviceErrorCode.NO_ERROR);
			}
			pendingCompletion = new DeviceCompletion(DeviceErrorCode.PENDING);
			// Read here: the service thread may complete and clear it once the lock is free
			pending = pendingCompletion;
			// Wakes the service thread if it is blocked in wait() for a pending acquisition.
			notify();
		}

		// fire this event outside the synchronized block
		if (numberOfFrames != 0) {
			firePropertyChange("busy", false, true);
		}
		if (mode == CompletionMode.SYNC) {		
			pending.waitIndefinitely();
		}
		return pending; 
	}

	/**
	 * ensures frames matches sensorSize, binning and format
	 */
	private synchronized void allocateFrames() {
		logger.entering(CLASEL_NAME_,	"allocateFrames");
		// A negative streaming request still allocates its absolute value of images.
		int nf = Math.abs(framesRequested);
		if (nf == 0)
			return;
		// Integer division truncates, so 4x4 binning on 1300 by 1000 gives 325 by 250.
		int frameWidth = sensorSize.width / binning.width;
		int frameHeight = sensorSize.height / binning.height;
		int imageType = BufferedImage.TYPE_USHORT_GRAY;

	
		switch (format) {
		case GREY8:
			imageType = 	BufferedImage.TYPE_BYTE_GRAY;
			break;
		case GREY10:
		case GREY12:
		case GREY16:
			imageType = BufferedImage.TYPE_USHORT_GRAY;
			break;
		case RGB24:
			imageType = BufferedImage.TYPE_INT_RGB;
			break;
		default:
			assert("Unknown format" == null);
			break;
		} 
		
		// Listeners hear framesChanged only when ensureImages reports that the buffer changed.
		if (frames.ensureImages(nf, frameWidth, frameHeight, imageType))
			firePropertyChange("framesChanged", null, frames);
	}

	@Override
	public int getFrameCount() {
		return framesCaptured;
	}

	@Override
	public FrameBuffer getFrames() {
		return frames;
	}

	@Override
	public double getExposureTime() {
		return exposureTime;
	}

	@Override
	public void setExposureTime(double exposureTime) {
		double oldExposureTime = this.exposureTime;
		synchronized (this) {
			this.exposureTime = exposureTime;
		}
		firePropertyChange("exposureTime", oldExposureTime, exposureTime);
	}

	@Override
	public double getGain() {
		return gain;
	}

	@Override
	public void setGain(double gain) {
		double oldGain = this.gain;
		synchronized (this) {
			this.gain = gain;
		}
		firePropertyChange("gain", oldGain, gain);
	}

	@Override
	public Dimension getBinning() {
		// Returns a copy, because binning is changed in place by setSize.
		return new Dimension(binning);
	}

	@Override
	public void setBinning(Dimension newBinning) {
		// The old value must be copied before setSize overwrites the shared object.
		Dimension oldBinning = new Dimension(binning);
		synchronized (this) {
			binning.setSize(newBinning);
			allocateFrames();
		}
		firePropertyChange("binning",oldBinning,newBinning);		
	}

	public String[] getBinningOptions() {		
		return binningOptions;
	}
	
	public  Format getFormat() {
		return format;
	}
	
	public void setFormat(Format newFormat) {
		Format oldFormat = format;
		int oldBitDepth = bitDepth;
		// RGB24 is taken as 8 bits per colour channel, which sets max to 255 in run.
		int newBitDepth = 12; 
		switch (newFormat) {
		case GREY8:
			newBitDepth = 8;
			break;
		case GREY10:
			newBitDepth = 10;
			break;
		case GREY12:
			newBitDepth = 12;
			break;
		case GREY16:
			newBitDepth = 16;
			break;
		case RGB24:
			newBitDepth = 8;
			break;
		default:
			assert("Unknown format" == null);
			break;
		} 
		// While closed only the fields change; acquireFrames calls allocateFrames before the next
		// capture.
		if (isOpen()) {
			synchronized (this) {
				format = newFormat;
				bitDepth = newBitDepth;
				allocateFrames();
			}
		}
		else {
			format = newFormat;
			bitDepth = newBitDepth;
		}
		firePropertyChange("bitDepth", oldBitDepth, bitDepth);
		firePropertyChange("format", oldFormat, format);
	}
	


	@Override
	public Vector2d getPixelSize() {
		return new Vector2d(pixelSize);
	}

	@Override
	public synchronized void open() {
		logger.entering(CLASEL_NAME_, "open");

		if (isOpen())
			return;

		// open the camera
		serviceThread = new Thread(this, "EmulatedCamera Service Thread");	
		serviceThread.start();

		firePropertyChange("open", false, true);
	}

	@Override
	public synchronized void close() {
		boolean wasOpen = isOpen();
		abort();
		try {
			if (serviceThread != null) {
				// Nulling serviceThread makes isOpen false, and notify wakes the thread from
				// wait() so its loop sees this; join waits at most 1000 ms.
				Thread x = serviceThread;
				serviceThread = null;
				notify();
				x.join(1000);
			}
		} catch (InterruptedException ie) {
			throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Service thread would not die");
		}
		assert(! isOpen());
		firePropertyChange("open", wasOpen, false);
	}

	@Override
	public boolean isOpen() {
		logger.entering(CLASEL_NAME_, "isOpen");
		if (serviceThread != null && serviceThread.isAlive())
			return true;
		else
			return false;
	}

	@Override
	public boolean isBusy() {
		logger.entering(CLASEL_NAME_, "isBusy");
		if (pendingCompletion != null)
			return true;
		return false;
	}


	/** Service thread: waits for a pending acquisition, then fills the
	 * frames with synthetic data until the requested number of frames
	 * has been captured or the camera is closed.
	 */
	@Override
	public void run() {
		logger.entering(CLASEL_NAME_, "run");


		// The outer loop restarts after a caught exception and leaves only through the break once
		// the inner loop ends because the camera closed.
		while (true) {
			// The acquisition whose frame is being made, which an exception below ends
			DeviceCompletion filling = null;

			try {

				for (;isOpen();) {


					logger.finest("run() about to synchronised wait()");
					synchronized (this) {
						logger.finest("run() in to synchronised wait()");
						// With nothing pending the thread blocks until acquireFrames or close
						// notifies; continue then checks isOpen again.
						if (pendingCompletion == null) {
							wait();
							logger.finest("run() back from wait()");
							continue;
						}
					}

					// Sleeps outside the lock so callers can abort or change settings; the default
					// 0.1 s exposure is 100 ms.
					Thread.sleep((long) (exposureTime * 1000.0));

					logger.finest("run() about to synchronised after camera.wait");					
					synchronized (this) {
						logger.finest("run() in synchronised after camera.wait ");

						assert(frames != null);
						// An abort during the sleep cleared the completion, so no frame is
						// produced.
						if (pendingCompletion == null)
							continue;
						filling = pendingCompletion;
						// Pre-increment makes the first frame filled index 1.
						int nextFrame = ++framesCaptured;
						BufferedImage img = frames.get(nextFrame);
						DataBuffer buf = img.getRaster().getDataBuffer();
						// maxCapWidth holds the image height and is used as the row count, while
						// maxCapHeight holds the width and is used as the row stride.
						int maxCapWidth = img.getHeight();
						int maxCapHeight = img.getWidth();
						// Largest pixel value for the bit depth: 12 bits gives 4095.
						int max = (1 << bitDepth) -1;



						if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
							// fill the data buffer with fake data
							logger.fine(String.format("updating TYPE_BYTE_GRAY image=%s", img));
							assert( buf.getDataType() == DataBuffer.TYPE_BYTE);
							assert( buf instanceof DataBufferByte);
							byte[] dat = ((DataBufferByte) buf).getData();
							for (int y = 0; y < maxCapWidth; ++y) {
								int offset = y * maxCapHeight;
								for (int x = 0; x < maxCapHeight; ++x) {
									// Diagonal ramp that wraps every 256 through the byte cast.
									dat[offset + x] = (byte) (x + y);
								}
							}

						}
						else if (img.getType() == BufferedImage.TYPE_USHORT_GRAY) {
							// fill the data buffer with fake data
							logger.fine(String.format("updating TYPE_USHORT_GRAY image buf=%s buf.getDataType()=%s buf.class=%s",
									buf, buf.getDataType(), buf.getClass().getSimpleName()));
							assert( buf.getDataType() == DataBuffer.TYPE_USHORT);
							assert( buf instanceof DataBufferUShort);

							short[] dat = ((DataBufferUShort) buf).getData();
							int offset;

								// top section fake linear ramp
								double scale = (double) binning.getWidth() * binning.getHeight() * gain * exposureTime;// normalised for binning, gain and exposure time
								double maxPixel = max * scale;
								for (int y = 0; y < maxCapWidth/10; ++y) {
									offset = y * maxCapHeight;
									for (int x = 0; x < maxCapHeight; ++x) {
										// Rises from 0 in the first column to maxPixel in the
										// last, clipped at max; it covers the top tenth of the
										// rows, 50 rows for a 500-row frame.
										int v = (int) (maxPixel * x / (maxCapHeight -1));
										dat[offset + x] = (v > max ) ? (short) max : ((short) v);
									}
								}

								// second section gausian noise around 0.5 max
								double target = max * scale/ 2;
								double sdev = target / 4;
								logger.finer(String.format("max=%d target=%g sdev=%g\n", max, target, sdev));
								for (int y = maxCapWidth/10; y < 2*maxCapWidth/10; ++y) {
									offset = y * maxCapHeight;
									for (int x = 0; x < maxCapHeight; ++x) {
										// Subtracting 0.5 from the gaussian moves the mean to
										// target minus half of sdev; negative values are clamped
										// to 0, and the mask with max keeps the low bits instead
										// of clipping.
										int v = (int) (target + (random.nextGaussian() - 0.5) * sdev);
										if (v < 0)
											v = 0;
										dat[offset + x] = (short) ( v & max);
									}
								}
						} 
						else if (img.getType() == BufferedImage.TYPE_INT_RGB ) {
							logger.fine(String.format("updating TYPE_INT_RGB image buf=%s buf.getDataType()=%s buf.class=%s",
									buf, buf.getDataType(), buf.getClass().getSimpleName()));
							assert( buf.getDataType() == DataBuffer.TYPE_INT);
							assert( buf instanceof DataBufferInt);
							int[] dat = ((DataBufferInt) buf).getData();
							int offset;

								double scale = (double) binning.getWidth() * binning.getHeight() * gain * exposureTime; // normalised for binning, gain and exposure time								
								double maxPixel = max * scale;

								int bands = 20; 

								double target = max * scale/ 2;
								double sdev = target / 4;
								logger.finer(String.format("max=%d target=%g sdev=%g\n", max, target, sdev));

								// per colour: bands of linear ramp, and below them bands of gausian noise
								for (int colour = 0; colour<3; ++colour) {
									// Shifts of 0, 8 and 16 put colour 0 in the blue, 1 in the
									// green and 2 in the red byte of a TYPE_INT_RGB pixel.
									int shift = colour * 8;

									for (int y = 0; y < bands; ++y) {
										// Colour c ramps over rows 20c to 20c+19; its noise rows
										// sit 3*bands rows lower, at 60+20c, so 120 rows are
										// written.
										int base = (y + colour*bands)* maxCapHeight;
										for (int x = 0; x< maxCapHeight; ++x) {					
											// The ramp reaches only target, not maxPixel, and
											// values are masked to 8 bits.
											int bluPx = (int) (target * x / (maxCapHeight -1));
											dat[base + x] = (bluPx & max) << shift;

											int grnPx = (int) (target + (random.nextGaussian() - 0.5) * sdev);
											dat[base + x + (3*bands*maxCapHeight)] = (grnPx & max) << shift;

										}
									}
								}
						}
					}

					// notify listeners outside the synchronized block
					firePropertyChange("frameCount", framesCaptured -1, framesCaptured);

					// A negative framesRequested never matches here, which keeps a streaming
					// acquisition running.
					if (pendingCompletion != null && framesRequested == framesCaptured) {
						DeviceCompletion q = pendingCompletion;
						pendingCompletion = null;
						q.notifyCompletion(DeviceErrorCode.NO_ERROR);
						firePropertyChange("busy", true, false);
					}

				} // end while isOpen


			} catch (InterruptedException e) { // out of wait() or sleep()
				// Assumes the monitor is free
				assert(pendingCompletion == null);
				// After an interrupt from abort or close the loop restarts, and isOpen decides
				// whether it keeps running.
				continue; // to top of while
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception caught in HamamatsuCamera.run()", e);
				// Other exceptions are logged and end the acquisition they hit with
				// OPERATION_FAILED; the loop resumes, keeping the service thread alive.
				synchronized (this) {
					// Fails the acquisition only if it is still the one being filled; an abort or
					// a newer acquireFrames may have replaced it.
					if (filling == null || pendingCompletion != filling)
						continue;
					pendingCompletion = null;
				}
				filling.notifyCompletion(DeviceErrorCode.OPERATION_FAILED);
				firePropertyChange("busy", true, false);
				continue;
			} 
			// Reached only when the inner loop ends because isOpen turned false.
			break;
		}
		logger.exiting(CLASEL_NAME_, "run");
	}



	@Override
	public int getBitDepth() {
		return bitDepth;
	}


}
