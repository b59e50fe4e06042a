/*
 * Runs a Swing preview window for a DCAM camera. Opening the window initialises the library, logs
 * model strings and capabilities for each camera found, opens camera 0 and sets its exposure and
 * LUT ranges. The Play box calls startStopCamera, which, holding the camera's lock, either sets
 * binning, sizes the preview buffer, allocates three frames and starts sequence capture, or idles
 * the camera and frees its frames. A single ServiceThread copies the newest frame into frameBuffer
 * under that same lock and repaints. Closing the window aborts that thread, idles the camera,
 * joins the thread, then closes the camera and uninitialises the library.
 */
package dortatia.hamamatsu;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame registers itself as its own window listener, so the camera lifecycle is tied to window
 * open and close events.
 */
public class DCAMPreviewFrame extends JFrame implements WindowListener
{
	private static final long serialVersionUID = -4231126212494228778L;
	private static final String className = "dortatia.hamamatsu.DCAMPreviewFrame";
	private static final Logger logger = Logger.getLogger(className);

	private JPanel contentPanel;

	/**
	 * Stays null until windowOpened succeeds in opening camera 0. It is also the lock that
	 * startStopCamera and the service thread share.
	 */
	DCAMCamera camera = null;
	/**
	 * Filled in by dcam_init in windowOpened and passed back to dcam_uninit in windowClosing.
	 */
	PointerByReference cameraHandle = new PointerByReference();

	/**
	 * Created and started on the first startStopCamera call. Later calls only wake it, so there
	 * is at most one per frame.
	 */
	ServiceThread serviceThread = null;

	/**
	 * Polls the Play box rather than being told the state: while it is off the thread idles, and
	 * while it is on each pass waits for one camera event and copies one frame.
	 */
	@SuppressWarnings("unused")
	public class ServiceThread extends Thread
	{
		DCAMPreviewFrame frame;
		/**
		 * Checked only at the top of each pass, so a pass already inside waitEvent ends only when
		 * that call returns.
		 */
		@SuppressWarnings("hiding")
		boolean aborted = false;

		ServiceThread(DCAMPreviewFrame frame)
		{
			this.frame = frame;

		}

		/**
		 * Setting the flag alone would leave an idle thread sleeping up to 5 s, so wakeUp cuts
		 * that wait short.
		 */
		public void abort()
		{
			System.out.printf("abort called\n");
			aborted = true;
			wakeUp();
		}

		/**
		 * Synchronized because notify needs this thread object's monitor, the same one the idle
		 * branch waits on.
		 */
		public synchronized void wakeUp()
		{
			notify();

		}

		@Override
		public void run()
		{

			int timeouts = 0;
			DCAM_SIZE size = null;
			DCAMCamera.TransferInfo transferInfo = null;
			DCAMCamera.FrameInfo frameInfo = null;

			// The bits of the three end events are ORed into one mask, so waitEvent returns on
			// whichever arrives first.
			int mask = 0;
			mask |= DCAM_EVENT.FRAMEEND.value;
			mask |= DCAM_EVENT.CYCLEEND.value;
			mask |= DCAM_EVENT.CAPTUREEND.value;

			while (true)
			{
				if (aborted)
					break;
				// Because the wait has a 5 s timeout, a wakeUp sent before the thread started
				// waiting still gets picked up on the next pass.
				if (!DCAMPreviewFrame.this.playCheckBox.isSelected())
				{
					try
					{
						synchronized (this)
						{
							this.wait(5000);
						}
					}
					catch (InterruptedException e)
					{
					}
					// Counts every idle pass, whether it ended by notify or by timeout.
					System.out.printf("timeout %d\n", ++timeouts);
				}
				else
				{
					try
					{
						boolean working = true;
						if (working)
						{
							DCAM_EVENT result = DCAMPreviewFrame.this.camera.waitEvent(mask, Integer.MIN_VALUE);
							// startStopCamera stops, frees and reallocates the frames under the
							// same lock, so they stay as they are from here to unlockBits
							synchronized (DCAMPreviewFrame.this.camera)
							{
								transferInfo = DCAMPreviewFrame.this.camera.getTransferInfo(transferInfo);
								// Read on every pass because startStopCamera replaces frameBuffer on
								// each start, for example after a binning change.
								byte buffer[] = frame.frameBuffer.getData();

								size = DCAMPreviewFrame.this.camera.getSize(size);

								// The newest frame index from the transfer info is locked, so with
								// three frames allocated a pass shows only the latest one and
								// skips any older unread frame.
								frameInfo = DCAMPreviewFrame.this.camera.lockBitsInfo(frameInfo,
										transferInfo.newestFrameIndex, buffer.length);
								System.out.printf("event=%s %s rowBytes=%d\n", result, transferInfo, frameInfo.frameIndex);
								// Each source row lands at (height - row - 1) * width. For
								// example, with height 4 and width 6, row 0 goes to offset 18 and
								// row 3 to offset 0.
								int height = size.height;
								int width = size.width;
								// rows are copied in reverse order, flipping the image vertically
								for (int row = 0; row < height; row++)
									frameInfo.buffer.get(buffer, (height - row - 1) * width, width);

								DCAMPreviewFrame.this.camera.unlockBits();
							}
							// Called outside the camera lock, so painting never holds up
							// startStopCamera.
							frame.repaint();

						}
					}
					catch (DCAMException e)
					{
						// A failed pass is only printed, and the loop tries again on the next
						// pass.
						e.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Read by the service thread as well as the event thread, since its state decides whether the
	 * thread idles or captures.
	 */
	JCheckBox playCheckBox;
	private CameraPreviewPane previewPane;
	/**
	 * Replaced by each start in startStopCamera with a buffer sized to the binned image. The
	 * service thread fills it while holding the camera lock.
	 */
	DataBufferByte frameBuffer;
	private JFormattedTextField exposureField;
	JSpinner binningSpinner;
	JSlider maxSlider;
	JSlider minSlider;
	private JPanel lutPanel;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// Prints the native library path, the JVM data model and the working directory, then
		// builds the frame on the event thread.
		for (String sysProp : new String[] { "java.library.path",
				"sun.arch.data.model",
				"user.dir" })
			System.out.printf("%s=%s\n", sysProp, System.getProperty(sysProp));
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					DCAMPreviewFrame frame = new DCAMPreviewFrame();
					frame.setVisible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public DCAMPreviewFrame()
	{
		// Only builds the controls; the camera is opened later, in windowOpened.
		this.addWindowListener(this);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 513, 345);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPanel);

		JScrollPane scrollPane = new JScrollPane();
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		previewPane = new CameraPreviewPane();
		scrollPane.setViewportView(previewPane);

		JPanel panel = new JPanel();
		contentPanel.add(panel, BorderLayout.SOUTH);

		playCheckBox = new JCheckBox("Play");
		playCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				startStopCamera(playCheckBox.isSelected());
			}
		});
		panel.add(playCheckBox);

		exposureField = new JFormattedTextField(new Double(1E-2));
		exposureField.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				System.out.printf("evt.getPropertyName()=%s\n", evt.getPropertyName());
				// Other property changes on the field are only printed.
				if (evt.getPropertyName().equals("value"))
				{
					System.out.printf("exposure changed from '%s' to '%s' class=%s\n", evt.getOldValue(),
							evt.getNewValue(), evt.getNewValue().getClass().getSimpleName());
					Double exposure = 0.;
					try
					{
						exposure = (Double) evt.getNewValue();
						// The camera is null until windowOpened has run, so an edit before then
						// throws from here.
						camera.setexposuretime(exposure);
					}
					catch (DCAMException e)
					{
						System.out.printf("Bad exposure time %g\n", exposure);
					}
				}
			}
		});
		exposureField.setToolTipText("Exposure time");
		exposureField.setPreferredSize(new Dimension(80, 28));
		exposureField.setMinimumSize(new Dimension(80, 28));
		exposureField.setText("0.05");
		panel.add(exposureField);

		binningSpinner = new JSpinner();
		binningSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent arg0)
			{
				Integer value;
				value = ((Integer) binningSpinner.getValue());
				System.out.printf("spinne '%d' \n", value);
				// Restarts capture so that startStopCamera re-reads the binning, resizes the
				// buffer and reallocates frames. When Play is off, the new value simply takes
				// effect on the next start.
				if (playCheckBox.isSelected())
				{
					startStopCamera(false);
					startStopCamera(true);
				}
			}
		});
		// Binning runs from 1 to 8 in steps of 1 and starts at 2.
		binningSpinner.setModel(new SpinnerNumberModel(2, 1, 8, 1));
		binningSpinner.setToolTipText("Binning");
		panel.add(binningSpinner);

		lutPanel = new JPanel();
		panel.add(lutPanel);
		lutPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		ChangeListener changeListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Both sliders share this listener. The 0 and 4095 defaults cover a slider field
				// that is still unassigned.
				int min = 0;
				int max = 4095;
				if (maxSlider != null)
					max = maxSlider.getValue();
				if (minSlider != null)
					min = minSlider.getValue();
				System.out.printf("min=%d max=%d\n", min, max);
				try
				{
					// The camera is still null while the constructor sets up the sliders, so those
					// early events are only printed.
					if (camera != null)
						camera.setbitsinputlutrange(max, min);
				}
				catch (DCAMException e1)
				{
				}
			}
		};

		minSlider = new JSlider();
		minSlider.setToolTipText("Input LUT Minimum");
		minSlider.setMaximum(4095);
		minSlider.setValue(0);
		lutPanel.add(minSlider);
		minSlider.addChangeListener(changeListener);

		maxSlider = new JSlider();
		lutPanel.add(maxSlider);
		// The listener is attached before setMaximum and setValue, so both calls fire it during
		// construction. The minimum slider gets its listener only after its value is set.
		maxSlider.addChangeListener(changeListener);
		maxSlider.setMaximum(4095);
		maxSlider.setValue(4095);
		maxSlider.setToolTipText("Input LUT Maximum");

	}

	/**
	 * The whole start or stop runs under the camera lock so that the service thread never copies
	 * from frames that are being freed or reallocated. When the camera is null, the method only
	 * starts or wakes the thread.
	 */
	protected void startStopCamera(boolean play)
	{
		logger.info(String.format("startStopCamera(%s)\n", play));
		try
		{
			if (camera != null)
			{
				synchronized (camera)
				{
					if (play)
					{
						// Binning is applied before the size is read, because the size the camera
						// reports sets the buffer and pane dimensions.
						Integer bn = (Integer) binningSpinner.getValue();
						camera.setbinning(bn);
						DCAM_SIZE size = camera.getSize(null);
						System.out.printf(" size = [%d,%d]\n", size.width, size.height);
						frameBuffer = previewPane.ensureDataBuffer(size.width, size.height);
						previewPane.setMaximumSize(new Dimension(size.width, size.height));
						previewPane.setPreferredSize(new Dimension(size.width, size.height));
						previewPane.setSize(size.width, size.height);
						camera.setCaptureMode(DCAM_CAPTUREMODE.SEQUENCE);
						// Three frames are allocated for the capture to cycle through.
						int nframes = 3;
						camera.allocFrame(nframes);
						camera.capture();
					}
					else
					{
						// The camera is idled before its frames are freed, so capture is no longer
						// writing into them when they go.
						camera.idle();
						camera.freeFrame();
					}
				}
			}
		}
		catch (DCAMException e)
		{
			e.printStackTrace();
		}
		// Started once the capture runs, so its first wait finds the camera busy
		if (serviceThread == null)
		{
			serviceThread = new ServiceThread(this);
			serviceThread.start();
		}
		// Wakes the thread out of its idle wait so a new Play state is seen at once rather than
		// after up to 5 s.
		serviceThread.wakeUp();
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
		// A failure at any step jumps to the catch and skips the rest. If it happens before camera
		// 0 is opened, camera stays null.
		try
		{
			DCAMErr result = DCAMErr.NONE;

			IntByReference pValue = new IntByReference(-1);
			// The count comes back through pValue. If it stays at -1, the loop below runs no
			// times.
			boolean b = DCAMLibrary.dcam_init(cameraHandle, pValue, null);
			logger.info("init returned " + b + " " + pValue.getValue() + " cameras");
			NativeLong nl = DCAMLibrary.dcam_getlasterror(new PointerByReference().getValue(), null, 0);
			result = DCAMErr.fromCode(nl.intValue());
			logger.info(String.format("err=%X dcerr= %X = '%s'\n", nl.intValue(), result.code, result.toString()));

			String str;

			// A failed string lookup is swallowed and logged as UNDEFINED, so one missing string
			// does not stop the listing.
			for (int camNum = 0; camNum < pValue.getValue(); camNum++)
			{
				for (DCAM_IDSTR idstr : DCAM_IDSTR.values())
				{
					str = "UNDEFINED";
					try
					{
						str = DCAMCamera.getModelInfo(camNum, idstr);
					}
					catch (DCAMException e1)
					{
					}

					logger.info(String.format("dcam_getmodelinfo(cam=%d idstr=%s) = '%s'\n", camNum, idstr, str));
				}
			}
			// Only camera 0 is opened, whatever count dcam_init reported.
			camera = new DCAMCamera(0);
			for (DCAM_IDSTR idstr : DCAM_IDSTR.values())
			{
				str = "UNDEFINED";
				try
				{
					str = camera.getString(idstr);
				}
				catch (DCAMException e1)
				{
				}
				logger.info(String.format("getstring(idstr=%s) =  '%s'\n", idstr, str));
			}
			logger.info(String.format("Camera getcapability_functions=%s\n", camera.getcapability_functions()));
			logger.info(String.format("Camera getcapability_datatype=%s\n", camera.getcapability_datatype()));
			logger.info(String.format("Camera getcapability_bitstype=%s\n", camera.getcapability_bitstype()));
			logger.info(String.format("Camera getcapability_events=%s\n", camera.getcapability_events()));
			DCAM_PARAM_FEATURE_INQ inq = new DCAM_PARAM_FEATURE_INQ(DCAM_IDFEATURE.SHUTTER);
			camera.extended(DCAM_IDMSG.GETPARAM, inq, inq.header.size);
			System.out.printf(" shutter range = %s\n", inq.toString());
			// The same inquiry struct is reused: only its feature id changes, from shutter to
			// gain, before the second call.
			inq.featureId = DCAM_IDFEATURE.GAIN.value;
			camera.extended(DCAM_IDMSG.GETPARAM, inq, inq.header.size);
			System.out.printf(" gain range = %s\n", inq.toString());
			DCAM_PARAM_SUBARRAY_INQ subinq = camera.getSubarray(null, 1);
			System.out.printf(" sub array inq range = %s\n", subinq.toString());
			DCAM_PARAM_FRAME_READOUT_TIME_INQ readoutinq = null;
			Double readoutTime = 0.;
			readoutTime = camera.getFrameReadoutTime(readoutinq);
			System.out.printf(" frame readout time = %g\n", readoutTime);
			DCAM_DATATYPE datatype = camera.getdatatype();
			System.out.printf(" data type = %s\n", datatype.toString());
			DCAM_BITSTYPE bitstype = camera.getbitstype();
			System.out.printf(" bits type = %s\n", bitstype.toString());
			int bytes = camera.getdataframebytes();
			System.out.printf(" frameBytes = %d\n", bytes);
			DCAMCamera.DataRange dr = camera.getdatarange();
			System.out.printf(" dataRange = [%d,%d]\n", dr.max, dr.min);
			DCAM_SIZE size = camera.getSize(null);
			System.out.printf(" size = [%d,%d]\n", size.width, size.height);
			System.out.printf(" binning = %d\n", camera.getbinning());
			System.out.printf(" exposure = %g\n", camera.getexposuretime());
			// This exposure is set after the field was built, so the field's text does not track
			// it.
			camera.setexposuretime(1.e-3);
			System.out.printf(" exposure = %g\n", camera.getexposuretime());

			// full 12-bit input range, 4095 = 2^12 - 1
			camera.setbitsinputlutrange(4095, 0);
			// The output range is set to 0 through 0xff, the full range of an unsigned byte.
			camera.setBitsOutputLutRange((byte) 0xff, (byte) 0);

		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
	}

	/**
	 * Signals the thread to stop, idles the camera and waits for the thread to end, then closes
	 * the camera and uninitialises the library. Throwable is caught so window disposal still goes
	 * ahead.
	 */
	@Override
	public void windowClosing(WindowEvent e)
	{
		try
		{
			if (serviceThread != null)
				serviceThread.abort();
			if (camera != null)
			{
				camera.idle();
				// the thread may still be copying a locked frame
				if (serviceThread != null)
					serviceThread.join();
				camera.close();
			}
			// Runs even when no camera was opened, so the library is always uninitialised on
			// close.
			boolean bb = DCAMLibrary.dcam_uninit(cameraHandle, null);
			logger.info("uninit returned " + bb);

		}
		catch (DCAMException e1)
		{
			e1.printStackTrace();
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
		}
	}
}
