/*
 * Drives a focus axis through a shared OlympusController. open claims the unit, and initialize
 * checks the unit configuration for a FOM before starting a timer that sends "POS?" every 500 ms.
 * moveTo sends a relative MOV step count and hands back a pending DeviceCompletion. Replies come
 * back through handleReply, which finishes that completion on "MOV +", "MOV !" or a timeout and
 * turns POS replies into "position" events. The one pending completion is shared between callers
 * and the reply path under pendingLock.
 */
package dortatia.device.olympus;

import dortatia.device.Axis;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.SerialController;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class OlympusAxis extends Axis implements ReplyHandler {

    final private static String className = "dortatia.device.olympus.OlympusAxis";
    final static transient Logger logger = Logger.getLogger(className);

    OlympusController controller = null;
    private transient DeviceCompletion pendingCompletion;
    /**
     * Set by moveTo to now plus 5000 ms; it is only checked when an empty reply arrives, so a
     * timeout is noticed at the next empty reply after it passes.
     */
    private transient long deadline;  // time at which to time out operations

    /**
     * All three are in drive steps. currentPosition changes only when a POS reply arrives, not
     * when a move is sent, and lastReportedPosition is the last value published in a "position"
     * event.
     */
    private transient int targetPosition;
    private transient int currentPosition;
    private transient int lastReportedPosition;

    /**
     * Only used as the unit name claimed in open; commands themselves address UCB_UNIT.FOCUS.
     */
    private String unitName = "FOCUS";
    // port of the controller to which this axis is (currently) connected
    String portName;

    /** Position correction.
     * actualPosition = positionAsReportedByDrive + correction.
     */
    transient double correction = 0;

    // drive steps per position unit
    double stepsPerUnit = 100000;

    private final static transient int pollPeriodMillis = 500;
    private final static transient int timeoutMillis = 5000;
    
    transient Timer pollTimer;

    /**
     * Creates a new instance of OlympusAxis
     */
    public OlympusAxis() {
        logger.entering(className, "PriorAxis()");
        pendingCompletion = null;
        targetPosition = currentPosition = lastReportedPosition = 0;
    }

    /**
     * With stepsPerUnit 100000 and correction 0.5, a drive count of 250000 steps gives 2.5 + 0.5 =
     * 3.0 units.
     */
    double toPosition(int pos) {
        return pos / stepsPerUnit + correction;
    }

    /**
     * Inverse of toPosition: 3.0 with correction 0.5 gives 250000 steps. The int cast truncates
     * toward zero, so 1.234567 units with no correction becomes 123456 steps.
     */
    int toSteps(double pos) {
        return (int)((pos - correction) * stepsPerUnit);
    }

    public DeviceCompletion home(CompletionMode completionMode) {
        // TODO: implement home
        return null;
    }

    public double getPosition() throws DeviceException {
        logger.entering(className, "getPosition");
        if (!isOpen())
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,
                    getClassName() + " is not open");
        return toPosition(currentPosition);
    }

    @SneakyThrows
    public DeviceCompletion moveTo(double pos, CompletionMode completionMode) {
        logger.entering(className, "setPosition", pos);
        DeviceCompletion completion;
        synchronized (this) {
            if (!isOpen())
                throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN,
                        getClassName() + " is not open");
            // The target is computed before abort, which fails any earlier completion with ABORTED
            // and sends STOP.
            targetPosition = toSteps(pos);

            // abort any pending operation (this will give current pendingCompletion
            // a value of abort
            abort();

            // Compared with the last polled position; an equal target sends no command and leaves
            // nothing pending.
            if (targetPosition == currentPosition)
                return new DeviceCompletion(DeviceErrorCode.NO_ERROR);
            // Created under pendingLock because the reply path may read and clear the field at any
            // time.
            synchronized (pendingLock) {
                pendingCompletion = new DeviceCompletion(DeviceErrorCode.PENDING);
                completion = pendingCompletion;
            }
            deadline = System.currentTimeMillis() + timeoutMillis;
            // The drive takes a relative count: from 1000 steps to 1500 the command is "MOV
            // N,500", and to 800 it is "MOV F,200".
            int delta = targetPosition - currentPosition;
            String command;
            if (delta > 0)
                command = String.format("MOV N,%d", delta);
            else
                command = String.format("MOV F,%d", -delta);
            controller.sendCommand(UCB_UNIT.FOCUS, command);
        }

        // The wait comes after the synchronized block, so the axis monitor is not held while
        // blocking.
        if (completionMode == CompletionMode.SYNC) {
            completion.waitIndefinitely();
            // no catch: any exception from the completion propagates
        }

        return completion;
    }

    public void setVelocity(double newValue) {
        // TODO: implement setVelocity
    }

    public double getVelocity() {
        // TODO: implement getVelocity
        return 0;
    }

    public double getLowerLimit() {
        // TODO: implement getLowerLimit
        return 0;
    }

    public void setLowerLimit(double newValue) {
        // TODO: implement setLowerLimit
    }

    public double getUpperLimit() {
        // TODO: implement getUpperLimit
        return 0;
    }

    public void setUpperLimit(double newValue) {
        // TODO: implement setUpperLimit
    }

    /**
     * One drive step in position units: 0.00001 with the default 100000 steps per unit.
     */
    public double getResolution() {
        return 1. / stepsPerUnit;
    }

    public boolean isAtLoadPosition() {
        // TODO: implement isAtLoadPosition
        return false;
    }

    public double getCorrection() {
        return correction;
    }

    public void setCorrection(double corr) {
        double oldValue = correction;
        correction = corr;
        firePropertyChange("correction", oldValue, corr);
    }

    public DeviceCompletion moveToLoadPosition(boolean loaded, CompletionMode completionMode) {
        // TODO: implement moveToLoadPosition
        return null;
    }

    public void abort() {
        logger.entering(className, "abort");
        // The pending completion is finished before STOP is sent, so a waiting caller sees ABORTED
        // even when there is no controller to send STOP to.
        finishPending(DeviceErrorCode.ABORTED);
        if (controller != null)
            controller.sendCommand(UCB_UNIT.FOCUS, "STOP");
    }

    /**
     * The field is read and cleared under pendingLock before notifying, so each completion is
     * notified at most once, whichever thread finishes it.
     */
    void finishPending(DeviceErrorCode err) {
        DeviceCompletion completion = null;
        synchronized (pendingLock) {
            if (pendingCompletion != null) {
                completion = pendingCompletion;
                pendingCompletion = null;
            }
        }
        if (completion != null)
            completion.notifyCompletion(err);
    }

    /** Guards pendingCompletion, which the reply thread finishes; not the axis lock, which a
     * move holds while the reply thread logs it in */
    private final Object pendingLock = new Object();

    @SneakyThrows
    synchronized void initialize() {
        logger.entering(className, "init");
        // start polling only once a FOM is known to be installed
        String configString = controller.unitConfigs[2];
        assert configString != null;
        if (!configString.contains("FOM"))
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_FOUND, "No focus drive found");
        // close cancels the timer and sets it back to null, so a reopen schedules a fresh one; the
        // first poll runs 500 ms after scheduling.
        if (pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                public void run() {
                    try {controller.sendCommand(UCB_UNIT.FOCUS, "POS?");}
                    catch (DeviceException ex) {
                        // A failed poll is only printed, and the timer keeps running.
                        ex.printStackTrace();
                    }
                }
            }, pollPeriodMillis, pollPeriodMillis);
        }
    }

    public void open() {
        logger.entering(className, "open");
        assert unitName != null;
        if (isOpen())
            return;     // already open
        try {
            controller = OlympusController.openAndClaim(this, portName, new String[] {unitName});
            initialize();
            assert isOpen();
            firePropertyChange("open", false, true);
        }
        finally {
            // Any failure in claiming or initializing falls through to close, which releases the
            // claim and resets the open state.
            if (!isOpen())
                close();    // shut down in case anything is open.
        }
    }

    public void close() {
        logger.entering(className, "close");
        boolean oldOpen = isOpen();
        abort();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (controller != null) {
            controller.release(this);
            controller = null;
        }
        assert !isOpen();
        firePropertyChange("open", oldOpen, false);
    }


    public boolean isOpen() {
        logger.entering(className, "isOpen");
        // Requiring the poll timer means the axis is open only once initialize has succeeded.
        return controller != null && controller.isOpen() && pollTimer != null;
    }

    public boolean isBusy() {
        // TODO: implement isBusy
        return false;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String newValue) {
        logger.entering(className, "setPortName(" + newValue + ")");
        String oldValue = this.portName;
        if (newValue == oldValue)
            return;
        // Together with the identity check above, setting an equal name, or null over null,
        // changes nothing and does not reopen.
        if ((newValue != null) && (oldValue != null) && (newValue.equals(oldValue)))
            return;
        boolean wasOpen = isOpen();
        if (wasOpen)
            close();
        portName = newValue;
        // An open axis is closed before the change and reopened on the new port, which claims it
        // again.
        if (wasOpen)
            open();
    }

    public String[] listPortNames() {
        // all serial ports known to SerialController
        return SerialController.getPortNames();
    }

    public boolean handleReply(String reply) {
        logger.entering(className, "handleReply('" + reply + "')");
        assert reply != null;
        assert unitName != null;

        // An empty reply carries no data: it only drives the timeout check and is always reported
        // as not handled.
        if (reply.equals("")) {
            if (System.currentTimeMillis() > deadline) {
                logger.severe("Operation timed out");
                finishPending(DeviceErrorCode.TIMED_OUT);
            }
            return false;
        }

        else if (reply.equals("MOV +")) {
            finishPending(DeviceErrorCode.NO_ERROR);
            return true;
        }

        else if (reply.startsWith("MOV !")) {
            logger.severe(String.format("Received error '%s'", reply));
            finishPending(DeviceErrorCode.OPERATION_FAILED);
            return true;
        }

        else if (reply.startsWith("POS ")) {
            // get position
            int blankIndex = reply.indexOf((" "));
            if (blankIndex > 0) {
                // The number after the first blank is read as a step count, so "POS 12345" sets
                // currentPosition to 12345; text that is not an integer makes Integer.parseInt
                // throw.
                currentPosition = Integer.parseInt(reply.substring(blankIndex + 1));
                if (currentPosition != lastReportedPosition) {
                    // The event carries the old and new values converted to position units, and
                    // fires only when the count has changed.
                    firePropertyChange("position", toPosition(lastReportedPosition), toPosition(currentPosition));
                    lastReportedPosition = currentPosition;
                }
                return true;
            }
        }

        // Replies that match none of the cases above, and POS replies with no blank after the
        // first character, return false.
        return false;
    }

}
