package dortatia.device.prior;

import dortatia.ClaimMap;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.SerialController;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serial controller shared by all Prior devices on one port (9600 baud 8N1, commands and replies
 * end in CR). Devices claim their module ids; the port closes when the last claim is released.
 */
public class PriorController extends SerialController {

    private static final String className = PriorController.class.getName();
    static final Logger logger = Logger.getLogger(className);

    /** One controller per port name */
    private static Map<String, PriorController> controllers = new HashMap<String, PriorController>();

    /** Reply timeout in milliseconds */
    private static final int replyTimeoutMillis = 2000;

    /** tracks which device has claimed which modules */
    private ClaimMap claims = new ClaimMap();

    /** Devices poll slowly while nothing moves */
    public boolean adaptivePolling = true;

    PriorController(String portName) {
        super(portName, 9600, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        controllers.put(portName, this);
    }

    /**
     * Finds or opens the controller for a port and claims the ids for the owner. A null or blank
     * port name takes the first port.
     */
    public static synchronized PriorController acquire(Object owner, String portName, String[] ids) {
        logger.entering(className, "acquire", portName);
        if (portName == null || portName.trim().equals("")) {
            if (getPortNames().length == 0)
                throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "No serial ports found");
            portName = getPortNames()[0];
        }
        PriorController controller = controllers.get(portName);
        if (controller == null)
            controller = new PriorController(portName);
        if (!controller.claims.claim(ids, owner)) {
            final String message = "acquire failed: modules on port " + portName + " already claimed";
            logger.log(Level.SEVERE, message);
            controller.release(owner);
            throw new DeviceException(DeviceErrorCode.DEVICE_IN_USE, message);
        }
        return controller;
    }

    /** Drops the owner's claims; the port closes when none is left. */
    public void release(Object owner) {
        logger.entering(className, "release", owner);
        synchronized (PriorController.class) {
            claims.release(owner);
            if (claims.isEmpty()) {
                controllers.values().remove(this);
                close();
            }
        }
    }

    /** Sends a command without waiting for its reply (moves answer "R" only when they end). */
    public synchronized void sendCommand(String command) {
        logger.fine("sendCommand " + command);
        write((command + "\r").getBytes());
    }

    /** Sends a query and returns its reply line, skipping "R" lines left by earlier moves. */
    public synchronized String queryString(String query) {
        sendCommand(query);
        String reply;
        do {
            reply = readLine();
        } while (reply.equals("R"));
        if (reply.startsWith("E,")) {
            String error;
            try {
                error = PriorErrorCode.fromCode(Integer.parseInt(reply.substring(2).trim())).name();
            } catch (IllegalArgumentException e) {
                error = reply;
            }
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
                    String.format("Prior error %s for '%s'", error, query));
        }
        return reply;
    }

    /** Sends a query whose reply is an integer. */
    public synchronized int queryInt(String query) {
        String reply = queryString(query);
        try {
            return Integer.parseInt(reply.trim());
        } catch (NumberFormatException e) {
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED,
                    String.format("Bad reply '%s' to '%s'", reply, query), e);
        }
    }

    /** Reads up to the next CR, skipping LF */
    private String readLine() {
        StringBuilder line = new StringBuilder();
        long deadline = System.currentTimeMillis() + replyTimeoutMillis;
        try {
            getSerialPort().enableReceiveTimeout(100);
            InputStream in = getSerialPort().getInputStream();
            for (;;) {
                int c = in.read();
                if (c == '\r')
                    return line.toString();
                if (c > 0 && c != '\n')
                    line.append((char) c);
                if (c <= 0 && System.currentTimeMillis() > deadline)
                    throw new DeviceException(DeviceErrorCode.TIMED_OUT,
                            "No reply on port " + getSerialPort().getName());
            }
        } catch (IOException e) {
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Read failed: " + e, e);
        } catch (gnu.io.UnsupportedCommOperationException e) {
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Read failed: " + e, e);
        }
    }
}
