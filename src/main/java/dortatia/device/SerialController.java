package dortatia.device;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Opens and drives a single serial port.
 */
public class SerialController 
{
    private static final String className = SerialController.class.getName();
    final static Logger log = Logger.getLogger(className);
    
    /** used to open the serial port* */
    private static final int timeoutMillis = 2000;
    
    /**
     * Null means closed or never opened; close() and isOpen() test only this field.
     */
    private SerialPort serialPort = null;
    /**
     * -1 never equals a valid timeout (always >= 0), so the first read always configures the
     * port's receive timeout.
     */
    transient int lastReadTimeout = -1;
    
    /** Time of last write, in milliseconds. Used when sendDelay>0. */
    transient long lastWriteTime = 0;
    
    /** The minimum number of milliseconds between consecutive writes. * */
    private int sendDelay = 0;
    
    
    //
    //  Static methods
    //
    
    public static void main(String[] args)
    {
        System.out.printf("SerialPort Test App\n");
        log.info("main()\n");
        System.out.println("RXTXVersion: " + gnu.io.RXTXVersion.getVersion());
        
        byte[] buf = new byte[256];
        for(int i=0; i<buf.length; i++) {
            buf[i] = (byte)i;
        }
        System.out.printf("buf = [%s]\n", arrayText(buf, 0, buf.length));
        System.out.printf("buf = [%s]\n", asUnsignedHex(buf, 0, buf.length, "%d "));
        System.out.printf("buf = [%s]\n", asUnsignedHex(buf, 0, buf.length, "%H "));

        for(String s : getPortNames()) {
            System.out.printf("Serial port '%s'\n", s);
        }
        try {
            
            // The one-argument constructor sets 9600 8N1, then this constructor replaces that with
            // two stop bits. If no serial port is listed, indexing [0] throws, and the catch below
            // reports it.
            SerialPort port = new SerialController(SerialController.getPortNames()[0], 9600, 8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE).getSerialPort();
            
            // Each underlying read waits at most 50 ms for data.
            port.enableReceiveTimeout(50);
            InputStream in = port.getInputStream();
            OutputStream os = port.getOutputStream();
            
            BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
            BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(os));
            outWriter.write("DATE\r");
            outWriter.flush();
            String line = inReader.readLine();
            log.info("line read = " + line);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the port at 9600 baud, 8 data bits, 1 stop bit, no parity. Every caught failure
     * becomes a DeviceException, and the port is closed first if it was opened.
     */
    public SerialController(String portName) 
    {
        log.entering(className, "SerialController", portName);
        
        CommPortIdentifier.getPortIdentifiers(); // loads RXTXCommDriver, which RXTXVersion needs
        log.info("RXTXVersion: " + gnu.io.RXTXVersion.getVersion());
        
        assert portName != null;
        assert !portName.trim().equals("");
        
        // save any exception in throwMe for later throwing.
        // used as a 'finally-block' variable.
        DeviceException throwMe = null;
        
        //
        // Define serial port, the one specified by argument.
        //
        CommPort commPort = null;
        try {
            log.info(String.format("About to open port %s", portName));
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            // A port held by another owner is rejected at once instead of waiting out the open
            // timeout.
            if(portIdentifier.isCurrentlyOwned()) {
                throw new DeviceException(DeviceErrorCode.DEVICE_IN_USE, "Port in use" + portName);
            } else {
                // Blocks up to timeoutMillis (2000 ms) waiting for ownership, and records
                // className as the owner.
                commPort = portIdentifier.open(className, timeoutMillis);
                log.info(String.format("port %s opened", portName));
                
                if (commPort instanceof SerialPort) {
                    // fill in serial port data.
                    SerialPort serialPort = (SerialPort) commPort;                  
                    serialPort.setSerialPortParams(
                        9600, 
                        8,
                        SerialPort.STOPBITS_1,
                        SerialPort.PARITY_NONE
                    );

                    this.serialPort = serialPort;

                } else {
                    // Thrown inside the try so the DeviceException catch routes it through
                    // throwMe, and the port just opened is closed.
                    throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Cannot find port " + portName);
                }
            }
        } catch (NoSuchPortException e) {
            throwMe = new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Cannot find port " + portName, e);
        } catch (PortInUseException e) {
            throwMe = new DeviceException(DeviceErrorCode.DEVICE_IN_USE, "Port in use " + portName, e);
        } catch (UnsupportedCommOperationException e) {
            throwMe = new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Port " + portName, e);
        } catch (DeviceException e) {
            throwMe = e;
        } finally {
            // Single exit for all caught failures: release the port, then rethrow.
            if (throwMe != null) {
                if(commPort != null) {
                    commPort.close();
                }
                this.serialPort = null; // mark as closed.
                throw throwMe;
            } else {
                // success.
            }
        }
    }
    
    
    public SerialController(String portName, int baud, int dataBits, int stopBits, int parity) 
    {
        // Opens with the defaults first; the parameters below then replace them.
        this(portName);
        try {
            getSerialPort().setSerialPortParams(baud, dataBits, stopBits, parity);
        } catch (UnsupportedCommOperationException e) {
            String message = String.format(
                    "Failed to set serial parameters on serial port %s to baud=%d dataBits=%d, stopBits=%d, parity=%d", 
                    portName,
                    baud,
                    dataBits,
                    stopBits,
                    parity
            );

            // The port opened above is released again
            close();
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, message, e);
       }
    }
    
    
    /** closes the port */
    public synchronized void close() 
    {        
        // Calling again after close does nothing.
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        } else {
            // Already closed
        }
    }
    

    /** true iff the port is open */
    public synchronized boolean isOpen() 
    {
        if (serialPort != null) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /** 
     * The serial port. 
     */
    public SerialPort getSerialPort() 
    {
        // Null once close() has run; every operation below dereferences it directly.
        return serialPort;
    }
    
    
    /**
     * Set the minimum number of milliseconds between consecutive writes.
     * @param delay msec delay >= 0.
     */
    public void setSendDelay(int delay)
    {
        // With assertions off a negative delay acts like 0, because writeRange only waits when
        // sendDelay > 0.
        assert(delay >= 0);
        sendDelay = delay;
    }
    

    /** Write a buffer to the serial port */
    public void write(byte[] buf)
    {
        writeRange(buf, 0, buf.length);
    }
    
    
    /**
     *  Write a range in a buffer to the serial port.  
     *  see {@link java.io.OutputStream#write(byte[], int, int)}
     */
    public synchronized void writeRange(byte[] buf, int off, int len) 
    {
        // Synchronized so concurrent writers cannot interleave bytes or bypass the spacing.
        assert buf != null;
        // An empty buffer fails this check even when len is 0, if assertions are on.
        assert buf.length != 0;
        
        log.info(
                arrayText(buf, off, len) + " [" +
                asUnsignedHex(buf, off, len, "%d ") + "]"
            );
        try {
            if (sendDelay > 0) {
                // The delay is measured from the beginning of the last write
                // to the beginning of the next write.
                long now = System.currentTimeMillis();
                // Example: sendDelay 100, last write started at t=1000, now t=1030, so it sleeps
                // 70 ms.
                if (now < lastWriteTime + sendDelay) {
                    Thread.sleep((lastWriteTime + sendDelay) - now);
                }
                // Only updated while sendDelay > 0. With a stale or zero timestamp, the first
                // write after enabling a delay does not wait.
                lastWriteTime = System.currentTimeMillis();
            }
            getSerialPort().getOutputStream().write(buf, off, len);
        } 
        catch (InterruptedException e) {
            // An interrupted sleep aborts the write before any byte is sent.
            throw new DeviceException(
                    DeviceErrorCode.OPERATION_FAILED, 
                    "Write failed on port " + getSerialPort().getName() + " " + e
                    );
        } catch (IOException e) {
            throw new DeviceException(
                    DeviceErrorCode.OPERATION_FAILED, 
                    "Write failed on port " + getSerialPort().getName() + " " + e
                    );
        }
    }
    


    
 
    /** 
     * Read the serial port until given number of bytes have been received, 
     * or until timeout has expired.
     * @param buf read bytes into this buffer
     * @param length number of bytes to read into buf
     * @param timeoutMillis maximum read time, milliseconds >= 0.
     * @return total number of bytes received into buf. Guaranteed <= buf.length.
     */
    public synchronized int read(byte[] buf, int length, int timeoutMillis) 
    {
        // length must be positive and fit in buf. A timeoutMillis of 0 disables the port's receive
        // timeout.
        assert buf != null;
        assert buf.length >= length;
        assert length > 0;
        assert timeoutMillis >= 0;
        
        int total = 0;
        
        long stopMillis = System.currentTimeMillis()+timeoutMillis;
        
        try 
        {
            // Reconfigures the driver only when the timeout differs from the previous call.
            if (lastReadTimeout != timeoutMillis) {
                lastReadTimeout = timeoutMillis;
                if (timeoutMillis <= 0) {
                    getSerialPort().disableReceiveTimeout();
                } else {
                    getSerialPort().enableReceiveTimeout(timeoutMillis);
                }
            }   
            
            // Each underlying read is bounded by the receive timeout, and the deadline is only
            // checked between reads, while bytes are still missing, and never with a timeout of
            // 0. Total wait can therefore exceed timeoutMillis by one read: with 500 ms, a read
            // begun at 499 ms may run until about 999 ms.
            while(total < length) {
                // Reads into the unfilled tail, so partial reads accumulate in order.
                int last = getSerialPort().getInputStream().read(buf, total, length-total);
                total += last;
                if (total < length && timeoutMillis > 0 && System.currentTimeMillis() > stopMillis)
                {
                    throw new DeviceException(
                            DeviceErrorCode.TIMED_OUT, 
                            "Read timed out on port " + getSerialPort().getName()
                            );
                }
            }

            // Logged only after length bytes arrived; a timeout skips logging.
            log.info(
                String.format(
                    "\"%s\" [%s]", 
                        arrayText(buf, 0, total), 
                        asUnsignedHex(buf, 0, total, "%d ")
                )
            );
        } 
        catch (IOException e) {
            throw new DeviceException(
                    DeviceErrorCode.OPERATION_FAILED, 
                    "Read failed on port " + getSerialPort().getName() + " " + e
                    );
        } catch (UnsupportedCommOperationException e) {
            throw new DeviceException(
                    DeviceErrorCode.OPERATION_FAILED, 
                    "Port " + getSerialPort().getName() + " " + e
                    );
        }

        return total;
    }
    
 
    
    /** Empty the read buffers by skipping over everything */
    public void flushInput() 
    {
        try {
            // Discards only bytes already buffered; anything arriving afterwards stays for the
            // next read.
            getSerialPort().getInputStream().skip(getSerialPort().getInputStream().available());
        } 
        catch (IOException e) {
            throw new DeviceException(
                    DeviceErrorCode.OPERATION_FAILED, 
                    "Failed to flush input on port " + getSerialPort().getName() + " " + e
            );
        }
    }
    
    
    /**
     * Flush the output stream of the port.
     */
    public void flushOutput() 
    {
        try {
            getSerialPort().getOutputStream().flush();
        } 
        catch (IOException e) {
            throw new DeviceException(
                    DeviceErrorCode.OPERATION_FAILED, 
                    "Failed to flush output on port " + getSerialPort().getName() + " " + e
            );
        }
    }
    
    
    /** Flush input and output */
    public void flush() 
    {
        flushOutput();
        flushInput();
    }
    
    

    
    
    /**
     * Opens the port and starts threads that copy the port's input to System.out
     * and System.in to the port.
     */

    void startStreamThreads(String portName)
            throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException
    {
        // Opens a second, independent port at 57600 8N1; this.serialPort is neither used nor
        // changed. An owned or non-serial port only prints a message and returns.
        log.info(String.format("About to open port %s", portName));
        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
        if(portIdentifier.isCurrentlyOwned()) {
            System.out.println("Error: Port is currently in use");
        } else {
            CommPort commPort = portIdentifier.open(className, timeoutMillis);
            log.info(String.format("port %s opened", portName));

            if (commPort instanceof SerialPort) {
                SerialPort serialPort = (SerialPort) commPort;
                serialPort.setSerialPortParams(57600, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                
                InputStream in = serialPort.getInputStream();
                OutputStream out = serialPort.getOutputStream();
                
                (new Thread(new SerialReader(in))).start();
                (new Thread(new SerialWriter(out))).start();
                
            } else {
                System.out.println("Error: Only serial ports are handled by this example.");
            }
        }        
    }
    
    
    /**
     * @return array of serial port names as strings.
     */
    public static String[] getPortNames() 
    {
        // Names are listed once per JVM, so ports appearing later are not seen. With no serial
        // ports the result is an empty array.
        if (cachedPortNames != null) {
            return cachedPortNames;
        }
        
        Vector<String> result = new Vector<String>();
        
        Enumeration<?> serialPortEnum = CommPortIdentifier.getPortIdentifiers();
        while(serialPortEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier)serialPortEnum.nextElement();
            // Only serial ports are kept; parallel and other types are skipped.
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL){                
                result.add(portIdentifier.getName());
            }
        }
        
        cachedPortNames = result.toArray(new String[0]);
        
        return cachedPortNames;
    }
    private static String[] cachedPortNames;
    
    
    /**
     * Display name for a CommPortIdentifier port type; unrecognised codes give "unknown type".
     */
    static String getPortTypeName(int type) 
    {
        switch (type){
        case CommPortIdentifier.PORT_I2C:
                return "I2C";
        case CommPortIdentifier.PORT_PARALLEL:
                return "Parallel";
        case CommPortIdentifier.PORT_RAW:
                return "Raw";
        case CommPortIdentifier.PORT_RS485:
                return "RS485";
        case CommPortIdentifier.PORT_SERIAL:
                return "Serial";
        default:
                return "unknown type";
        }
    }

    
    
    
    /**
     * Format an byte array as text, suitable for printing.
     * @return the len bytes from off decoded as UTF-8, control characters replaced by '?'
     */
    public static String arrayText(byte[] buf, int off, int len)
    {
        // A null buffer yields a description instead of an exception. off and len are not checked
        // against buf.
        if (buf == null) {
            return String.format("buf=<nul> off=%d len=%d", off, len);
        } else {
            String s;
            try {
                s = new String(buf, off, len, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java platforms must support UTF-8, so this fallback to the default charset is
                // not expected to run.
                s = new String(buf, off, len);
            }

            // \p{Cntrl} matches ASCII 0-31 and 127, so "DATE\r" logs as "DATE?".
            return s.replaceAll("\\p{Cntrl}", "?");

        }
    }
    
    
    /**
     * Format each byte of a range of a byte array as an unsigned value.
     * @return length entries, each formatted by the formatString.
     */
    public static String asUnsignedHex(byte[] buffer, int offset, int length, String formatString) 
    {
        String result;
        
        if (buffer == null) {
            result = String.format("buf=<nul> off=%d len=%d", offset, length);
        } else {
            StringBuffer sb = new StringBuffer();
            // offset+i is not range-checked here; a range past buf.length throws.
            for (int i=0; i<length; i++) {
                // & 0xFF widens the signed byte to 0-255. For example, (byte)0xF0 is -16 and
                // becomes 240, printed "240 " with "%d " or "F0 " with "%H ". The format string,
                // not the method name, decides the base.
                sb.append(String.format(formatString, buffer[offset+i] & 0xFF));
            }
            result = sb.toString();
        }
        return result;
        
    }


    /** Copies everything read from an input stream to System.out. */
    public static class SerialReader implements Runnable 
    {
        InputStream input;
        
        public SerialReader(InputStream input) 
        {
            this.input = input;
        }
 
        @Override
        public void run() 
        {
            byte[] buffer = new byte[1024];
            int length = -1;
            try {
                // Runs until the stream reports end (-1) or fails.
                while ( (length = this.input.read(buffer)) > -1 ) {
                    System.out.print(new String(buffer,0,length));
                }
            } catch ( IOException e ) {
                e.printStackTrace();                    
            }
        }
    }


    /** Copies everything read from System.in to an output stream. */
    public static class SerialWriter implements Runnable 
    {
        OutputStream output;
        
        public SerialWriter(OutputStream output) 
        {
            this.output = output;
        }
        
        @Override
        public void run() 
        {               
            int c = 0;
            try {
                // Copies one byte at a time, without flushing, until System.in ends.
                while ( ( c = System.in.read()) > -1 ) {
                    this.output.write(c);
                }                
            } catch ( IOException e ) {
                e.printStackTrace();                    
            }
        }
    }
}
