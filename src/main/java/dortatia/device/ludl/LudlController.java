package dortatia.device.ludl;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import dortatia.ClaimMap;
import dortatia.device.Device;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.SerialController;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Serial controller for a LUDL unit. The constructor registers each instance by port name, so
 * devices opened on the same port share one controller and its module claims.
 */
public class LudlController extends SerialController {

    final private static String className = "dortatia.device.ludl.LudlController";
    final static Logger logger = Logger.getLogger(className);

    static public void main(String[] args) {
        logger.info("main()\n");
        try {
            LudlController lc = new LudlController("/dev/cu.usbserial-FTEJQ4MD");

            Device owner = new Device() {
                public void open() {}
                public void close() {}
                public boolean isOpen() {return false;}
                public void abort() {}
                public boolean isBusy() {return false;}
            };

            lc.detect();
            lc.verifyModule(MODULE_WHEEL_1, "EMOT ");
            lc.verifyModule(MODULE_FILTER_1, "EFILS");

            // cmd is the same array as buf. Only byte 1 changes, stepping through '1' to '6' with
            // one second between writes.
            byte[] buf = {MODULE_FILTER_1, '0', 0, ':'};
            byte[] cmd = buf;
            for (int i = 1; i <= 6; i++) {
                cmd[1] = (byte)('0' + i);
                lc.write(cmd);
                Thread.sleep(1000);
            }
        }
        catch (Exception ex) {
            logger.info("Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    transient final int timeoutMillis = 100;
    private ClaimMap claims = new ClaimMap();    // tracks which device has claimed which modules

    /** Finds and claims a LudlController for a specified Device.
     * Throws an exception if the specified port is already claimed
     * by another device.
     */
    static public LudlController openAndClaim(Device owner, String portName, Integer[] claimedModules) throws DeviceException {
        assert owner != null;
        assert claimedModules != null;
        // An existing controller for this port is reused. A new one is built only when none is
        // registered, and its constructor adds it to the map.
        LudlController controller = (LudlController)controllers.get(portName);
        if (controller == null)
            controller = new LudlController(portName);
        // If the claim is refused, release runs for this owner before throwing, and release also
        // calls close.
        if (!controller.claims.claim(claimedModules, owner)) {
            String message = "OpenAndClaim failed: port " + portName + " already claimed";
            logger.log(Level.SEVERE, message);
            controller.release(owner);
            throw new DeviceException(DeviceErrorCode.DEVICE_IN_USE, message);
        }
        return controller;
    }

    /**
     * owner must be a Device because the cast depends on it. All of its module claims are dropped,
     * and close is called when no claim is left.
     */
    synchronized public void release(Object owner) {
        assert owner != null;
        assert owner instanceof Device;
        claims.release((Device)owner);
        // The port is shared: it closes, and the controller is forgotten, with the last claim.
        if (claims.isEmpty()) {
            controllers.values().remove(this);
            close();
        }
    }

    /** Verifies that the specified module is attached to this controller.
     * Throws an exception if module is not found.
     * @param name the device that is expected to be present,
     * which must be a 5-character string.
     */
    public void verifyModule(byte module, String name)
            throws DeviceException {
        byte[] query = new byte[6];
        // The query runs twice, and a name mismatch on either attempt throws.
        for (int nTries = 0; nTries < 2; nTries++) {
            sendCommand(module, CMD_READ_USER_VERSION_STATUS, query.length, query);
            // If the first reply byte is not 0x30, bytes 0 to 4 are compared with name. name
            // therefore needs at least 5 bytes, and byte 5 of the reply is not checked.
            if (query[0] != 0x30) {
                // check identifying string
                for (int i = 0; i <= 4; i++)
                    if (name.getBytes()[i] != query[i])
                        throw new DeviceException(DeviceErrorCode.DEVICE_NOT_FOUND,
                                "Module " + name + " not found at address " + module);
            } else {
                // byte 0	always 0x30
                // 	byte 1	month, 1 - 12
                // 	byte 2	day, 1 - 31
                // 	byte 3	year
                // 	byte 4	version number
                int month = query[1] & 0xFF;
                // Masking with 0xFF turns the signed byte into 0 to 255.
                int day = query[2] & 0xFF;
                int year = query[3] & 0xFF;
                int version = query[4] & 0xFF;
                logger.info(String.format("Date = %d/%d/%d version=%d", day, month, year, version));
            }
        }
    }

    /** Detects the presence of a LUDL controller. */
    @SneakyThrows
    public void detect() {
        try {
            // These are the same line settings the constructor passes: 9600 baud, 8 data bits, 2
            // stop bits, no parity.
            getSerialPort().setSerialPortParams(9600, 8, 2, SerialPort.PARITY_NONE);

            // ask if controller is out there
            byte[] detectQuery = new byte[2];
            int nBytes = 200;
            // Two two-byte messages are sent, each led by byte 0xFF, and then one reply byte is
            // read with a 200 ms timeout.
            detectQuery[0] = (byte) -1;
            detectQuery[1] = (byte)'B';
            write(detectQuery);
            detectQuery[1] = (byte)'K';
            write(detectQuery);
            byte[] reply = new byte[1];
            read(reply, 1, 200);

            // check that return was the proper way
            logger.info(String.format("Switches = 0x%h\n", reply[0]));
            // Only 0x30 to 0x34 inclusive is accepted. Any other byte raises DEVICE_NOT_FOUND.
            if ((reply[0] < 0x30) || (reply[0] > 0x34))
                throw new DeviceException(DeviceErrorCode.DEVICE_NOT_FOUND, "No controller on port " + getSerialPort().getName());
            else {
                logger.info(String.format("Switches = '%c' controller found\n", reply[0]));
            }
        }
        catch (UnsupportedCommOperationException e) {
            // @SneakyThrows lets this DeviceException leave a method with no throws clause.
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Port " + getSerialPort().getName() + " " + e);
        }
    }

    /**
     * sendCommand is synchronized, so concurrent callers cannot overwrite this buffer mid-command.
     */
    transient byte[] commandBuffer = new byte[4];  // reused for every command
    synchronized public void sendCommand(byte module, byte cmd, int nBytes, byte[] reply) {
        // nBytes travels as a single byte, so it must be 1 to 255, and reply must hold at least
        // nBytes.
        assert nBytes > 0 && nBytes < 256;
        // Pending input is flushed first so that the read returns only this command's reply.
        flush();
        commandBuffer[0] = module;
        commandBuffer[1] = cmd;
        commandBuffer[2] = (byte)nBytes;
        // The frame is module, command, reply length, ':'. For example, module 0x11, 'i' and 6
        // give {0x11, 'i', 6, ':'}.
        commandBuffer[3] = ':';
        writeRange(commandBuffer, 0, 4);
        int nBytesRead = read(reply, nBytes, timeoutMillis);
        assert nBytesRead == nBytes;
    }

    /**
     * Maps each port name to its controller. The constructor fills it and openAndClaim reads it.
     */
    private static Map controllers = new HashMap();

    private static final byte CMD_READ_USER_VERSION_STATUS = ((byte) 'i');

    private static final byte MODULE_WHEEL_1 = ((byte) 0x01);
    static final byte MODULE_FILTER_1 = ((byte) 0x11);

    /** Allow this controller to be constructed only with a port name. */
    public LudlController(String portName) {
        // Constructing a second controller on the same port replaces the earlier map entry.
        super(portName, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE );
        controllers.put(portName, this);
    }
}
