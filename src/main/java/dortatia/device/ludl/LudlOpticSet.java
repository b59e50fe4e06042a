package dortatia.device.ludl;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.Optic;
import dortatia.device.OpticSet;

/**
 * OpticSet for optics on a LUDL controller.
 */
public class LudlOpticSet extends OpticSet {

    public boolean isOpen() {
        // TODO: implement isOpen
        return false;
    }

    public void abort() {
        // TODO: implement abort
    }

    public static void main(String[] args) {
    }

    public void open() {
        // TODO: implement open
    }

    public void close() {
        // TODO: implement close
    }

    public boolean isBusy() {
        // TODO: implement isBusy
        return false;
    }

    public DeviceCompletion select(Optic optic, boolean selected, CompletionMode completionMode) {
        // TODO: implement select
        return null;
    }
}
