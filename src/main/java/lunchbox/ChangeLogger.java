/*
 * Prints one line to standard output for each property change it receives, giving the property
 * name, old value and new value.
 */
package lunchbox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Listener that prints changes to JavaBean properties */
class ChangeLogger implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        System.out.printf("property channelName=\"%s\" old=%s new=%s\n", 
                evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

}
