/*
 * Represents one filter position of a LudlOpticSet wheel and hands its open state, abort and
 * selection to that parent set. It holds the filter number that the set writes to the controller
 * when the optic is selected, plus a wheel number. Whether it is selected is worked out from the
 * parent's recorded wheel position, not stored here.
 */
package dortatia.device.ludl;

import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.Optic;

import java.util.logging.Logger;

public class LudlOptic extends Optic {

    final private static long serialVersionUID2 = 7969940976215990451L;

    final private static String className = "dortatia.device.ludl.LudlOptic";
    final static Logger logger = Logger.getLogger(className);

    transient public boolean enabled2 = false;

    public LudlOptic() {
    }

    public boolean isOpen() {
        return getParent() instanceof LudlOpticSet && ((LudlOpticSet) getParent()).isOpen();
    }

    public void abort() {
        if (getParent() instanceof LudlOpticSet)
            ((LudlOpticSet) getParent()).abort();
    }

    public DeviceCompletion select(boolean selected, CompletionMode completionMode) {
        // Unlike isOpen, abort and isSelected, this casts the parent without an instanceof check,
        // so the optic must already be a child of a LudlOpticSet.
        return ((LudlOpticSet) getParent()).select(this, selected, completionMode);
    }

    /** Selected while the parent set's wheel is at this optic */
    public boolean isSelected() {
        // The parent's position stays -1 until its first select, so no optic reports selected
        // before then.
        return getParent() instanceof LudlOpticSet && ((LudlOpticSet) getParent()).position == getIndex();
    }

    static public void main(String[] args) {
    }

    @Override
    public String toString() {
        return super.toString() + ", filterNumber" + filterNumber + ", wheelNumber" + wheelNumber;
    }

    /**
     * One-based: LudlOpticSet.open gives the child at index i the number i + 1, and select sends
     * '0' plus this value, so filter 3 moves the wheel with the digit '3'.
     */
    int filterNumber;
    public int getFilterNumber() {
        return filterNumber;
    }
    public void setFilterNumber(int n) {
        int oldValue = filterNumber;
        filterNumber = n;
        firePropertyChange("filterNumber", oldValue, n);
    }

    int wheelNumber;
    public int getWheelNumber() {
        return wheelNumber;
    }
    public void setWheelNumber(int n) {
        int oldValue = wheelNumber;
        wheelNumber = n;
        firePropertyChange("wheelNumber", oldValue, n);
    }

    public boolean isBusy() {
        return false;
    }
}
