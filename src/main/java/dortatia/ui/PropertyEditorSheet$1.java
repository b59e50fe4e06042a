package dortatia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Prints each change as "property name old=... new=...", writing <null> for absent values.
 */
class PropertyEditorSheet$1 implements PropertyChangeListener {
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String oldString = evt.getOldValue() == null ? "<null>" : evt.getOldValue().toString();
		String newString = evt.getNewValue() == null ? "<null>" : evt.getNewValue().toString();
		System.out.printf("property %s old=%s new=%s\n", evt.getPropertyName(), oldString, newString);
	}
}
