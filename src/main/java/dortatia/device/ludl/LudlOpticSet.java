package dortatia.device.ludl;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.OpticSet;
import dortatia.device.SerialController;

import java.util.logging.Logger;

/**
 * OpticSet for optics on a LUDL controller.
 */
public class LudlOpticSet extends OpticSet {

    final private static String className = "dortatia.device.ludl.LudlOpticSet";
    final static Logger logger = Logger.getLogger(className);

    /** Positions of the filter wheel on filter module 1 */
    static final int FILTER_POSITIONS = 6;

    transient LudlController controller = null;

    /** Index of the selected filter, -1 while unknown */
    transient int position = -1;

    String portName;

    public boolean isOpen() {
        return controller != null && controller.isOpen();
    }

    public void abort() {
        // A filter change is a single command: there is nothing pending to abort.
        logger.entering(className, "abort");
    }

    public static void main(String[] args) {
    }

    /** Claims filter module 1 on the port's controller, detects it and makes one optic per filter */
    public void open() {
        logger.entering(className, "open");
        if (isOpen())
            return;
        boolean opened = false;
        try {
            // With no port name, the first port, as the other serial optic sets do
            String port = portName;
            if (port == null || port.trim().isEmpty()) {
                if (SerialController.getPortNames().length == 0)
                    throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "No serial ports found");
                port = SerialController.getPortNames()[0];
            }
            controller = LudlController.openAndClaim(this, port, new Integer[] {(int) LudlController.MODULE_FILTER_1});
            controller.detect();
            controller.verifyModule(LudlController.MODULE_FILTER_1, "EFILS");
            for (int i = getChildren().length; i < FILTER_POSITIONS; i++) {
                LudlOptic optic = new LudlOptic();
                optic.setName("F" + (i + 1));
                optic.setFilterNumber(i + 1);
                optic.setWheelNumber(1);
                insertChild(i, optic);
            }
            firePropertyChange("open", false, true);
            opened = true;
        } finally {
            // A port where no Ludl answers is released, claim and port, for the other devices
            if (!opened)
                close();
        }
    }

    public void close() {
        logger.entering(className, "close");
        boolean wasOpen = isOpen();
        if (controller != null) {
            controller.release(this);
            controller = null;
        }
        firePropertyChange("open", wasOpen, false);
    }

    public boolean isBusy() {
        return false;
    }

    /** Moves the wheel to the optic's filter; filters are exclusive, so one cannot be deselected */
    public DeviceCompletion select(Optic optic, boolean selected, CompletionMode completionMode) {
        logger.entering(className, "select", optic);
        assert optic instanceof LudlOptic;
        if (!isOpen())
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + " is not open");
        if (!selected)
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "Cannot deselect an exclusive optic");
        int filter = ((LudlOptic) optic).getFilterNumber();
        controller.write(new byte[] {LudlController.MODULE_FILTER_1, (byte) ('0' + filter), 0, ':'});
        Optic old = position >= 0 && position < getChildren().length ? (Optic) getChildren(position) : null;
        position = optic.getIndex();
        if (old != optic)
            firePropertyChange(OPTIC_SELECTED, old, optic);
        return new DeviceCompletion(DeviceErrorCode.NO_ERROR);
    }

    public String getPortName() {
        return portName;
    }

    /** The port changes while closed; an open set reopens on the new port */
    public void setPortName(String portName) {
        String old = this.portName;
        if (portName == old || (portName != null && portName.equals(old)))
            return;
        boolean wasOpen = isOpen();
        if (wasOpen)
            close();
        this.portName = portName;
        firePropertyChange("portName", old, portName);
        if (wasOpen)
            open();
    }

    public String[] listPortNames() {
        return SerialController.getPortNames();
    }
}
