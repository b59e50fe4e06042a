package dortatia;

import dortatia.ui.PropertyEditorSheet;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An object that can be part of a graph of beans. The graph is a tree in which
 * each bean has a list of children.
 * 
 * The graph notion of connection is via parent->child relationship. A bean has
 * no parent until addChild() is called from another bean.
 */
public class Bean implements PropertyChangeListener {
	private static final String loggerName = "dortatia.Bean";
	final static Logger logger = Logger.getLogger(loggerName);
	public static final String PROPERTY_CONSTRUCTED = "constructed";
	public static final String PROPERTY_PARENT = "parent";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_PATH_NAME = "pathName";
	public static final String PROPERTY_CLASS_NAME = "className";
	public static final String PROPERTY_CHILD = "child";
	/**
	 * Parent of this bean.
	 */
	private Bean parent = null;

	/**
	 * Children of this bean.
	 */
	private Vector children = new Vector<Bean>();

	/**
	 * Name of this bean.
	 */
	private String name = "Unnamed";

	/**
	 * Support so listens can find out when we do things.
	 */
	private transient PropertyChangeSupport changeSupport = null;

	/**
	 * Default constructor creates an "Unnamed" bean.
	 * 
	 */
	public Bean() {
	}

	/**
	 * Constructor allows caller to specify name of bean.
	 * 
	 * @param name
	 *            name of bean.
	 */
	public Bean(String name) {
		this.name = name;
	}

	/**
	 * Each listener instance is registered at most once; adding the same instance again is
	 * ignored. With assertions off, a null listener returns without effect.
	 */
	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		logger.entering(loggerName, "addPropertyChangeListener",
				listener);

		assert (listener != null);

		if (listener == null) {
			return;
		}

		// Make sure we don't ask Bean to be a listener for itself.
		assert (this != listener);

		// The support object is created lazily here and in every other method that needs it. Being
		// transient, it is also null after deserialization.
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}

		// Ensure that we don't add duplicates.
		PropertyChangeListener[] listenArray = changeSupport
				.getPropertyChangeListeners();

		for (PropertyChangeListener listen : listenArray) {
			if (listen == listener) {
				logger.fine("listener already registered, listener="
						+ listener);
				return;
			}
		}

		assert (!isThereDuplicatePropertyChangeListeners());
		changeSupport.addPropertyChangeListener(listener);
	}

	public final void removePropertyChangeListener(
			PropertyChangeListener listener) {
		logger.entering(loggerName, "removePropertyChangeListener", (listener));

		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}

		assert (!isThereDuplicatePropertyChangeListeners());
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * PropertyChangeSupport sends no event when old and new values are equal and non-null, so a
	 * setter that changes nothing fires nothing.
	 */
	public final void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		logger.entering(loggerName, "firePropertyChange", String.format(
				"oldValue=%s, newValue=%s", new Object[] { oldValue, newValue }));

		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}

		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Checks internal changeSupport structure to determine whether or not it
	 * contains any of the same property change listeners listed more than once.
	 * 
	 * @return true if there are duplicate property change listeners.
	 */
	private synchronized boolean isThereDuplicatePropertyChangeListeners() {
		// Used only inside assertions. It compares every pair by identity, which is quadratic in
		// the number of listeners.
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}

		PropertyChangeListener[] propertyChangeListeners = changeSupport
				.getPropertyChangeListeners();
		int i;
		int j;
		for (i = 0; i < propertyChangeListeners.length; i++) {
			for (j = i + 1; j < propertyChangeListeners.length; j++) {
				if (propertyChangeListeners[i] == propertyChangeListeners[j]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Listeners registered for one property come back wrapped in PropertyChangeListenerProxy. They
	 * must be removed under that property name.
	 */
	public synchronized void removeAllPropertyChangeListeners() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}

		PropertyChangeListener[] propertyChangeListeners = changeSupport
				.getPropertyChangeListeners();
		for (int i = 0; i < propertyChangeListeners.length; i++) {
			if (propertyChangeListeners[i] instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) propertyChangeListeners[i];
				changeSupport.removePropertyChangeListener(proxy.getPropertyName(),
						propertyChangeListeners[i]);
			} else {
				changeSupport.removePropertyChangeListener(propertyChangeListeners[i]);
			}
		}
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport.getPropertyChangeListeners();
	}

	/**
	 * The simple name of the runtime class, so each subclass reports its own name.
	 */
	public String getClassName() {
		logger.entering(loggerName, "getClassName");
		return this.getClass().getSimpleName();
	}

	/**
	 * Gets the name of this bean.
	 */
	public String getName() {
		logger.entering(loggerName, "getName");
		return name;
	}

	/**
	 * Sets the name of this bean.
	 */
	public void setName(String name) {
		logger.entering(loggerName, "setName", name);
		// The old path name is captured before the name changes, so both events carry the prior
		// value. Descendants' path names change too, but only this bean fires.
		String oldName = this.name;
		String oldPathName = getPathName();
		this.name = name;
		this.firePropertyChange(PROPERTY_NAME, oldName, name);
		this.firePropertyChange(PROPERTY_PATH_NAME, oldPathName, getPathName());
	}

	/**
	 * Gets a fully qualified path name for this bean: the names of its
	 * ancestors, starting at the root, and its own name, separated by dots.
	 * 
	 * @return Pathname of bean.
	 */
	public String getPathName() {
		// For a root named "a" with a child "b", the child returns "a.b". Recursion depth equals
		// the bean's depth in the tree.
		logger.entering(loggerName, "getPathName");
		Bean parent = getParent();
		if (parent == null) {
			return getName();
		} else {
			return parent.getPathName() + "." + this.getName();
		}
	}

	/**
	 * Gets the parent of this bean.
	 */
	public Bean getParent() {
		logger.entering(loggerName, "getParent");
		return parent;
	}

	/**
	 * Appends the child after the existing children.
	 */
	public void addChild(Bean child) {
		insertChild(children.size(), child);
	}

	/**
	 * The index must lie between 0 and the number of children. A child that already has a parent
	 * is refused before the tree changes. A null child occupies a null slot, which refreshTree
	 * skips.
	 */
	public synchronized void insertChild(int i, Bean child) {
		logger.entering(loggerName, "addChild", child);
		// A null child keeps an empty slot, as a Stage does for a missing axis

		if (child != null) {
			if (child.getParent() != null) {
				throw new IllegalArgumentException(String.format(
						"addChild() called with Bean that has parent child=%s",
						child));
			} else {
				child.parent = this;
			}
		}

		children.add(i, child);

		if (child != null) {
			child.firePropertyChange("parent", null, this);
		}

		firePropertyChange("child", null, child);
	}

	/**
	 * Removes bean from its parent, making bean have no parent. Destroying the
	 * parent will also destroy all children.
	 * 
	 * @return former parent, or null if bean had no parent.
	 */
	public synchronized Bean detach() {
		// The bean clears its own parent and fires "parent" before leaving the former parent's
		// list. The former parent then fires "child" with this bean as the old value.
		logger.entering(loggerName, "orphan");
		if (parent == null) {
			return null;
		}
		Bean oldParent = parent;
		parent = null;
		firePropertyChange("parent", oldParent, null);
		oldParent.children.remove(this);
		oldParent.firePropertyChange("child", this, null);
		return oldParent;
	}

	/**
	 * Finds bean with specified pathname.
	 * 
	 * @param pathName
	 *            pathname to search for.
	 * @return bean with matching pathname, null if not found.
	 */
	public Bean findChildByPathname(String pathName) {
		logger.entering(loggerName, "findChildByPathname", pathName);
		assert (pathName != null && !pathName.equals(""));
		// The path is relative to this bean and excludes its own name. It is split at the first
		// dot only, so "b.c" finds child b and then b's child c. The first child with a matching
		// name wins.
		String str[] = pathName.split("\\.", 2);
		assert (str[0] != null);
		Bean[] children = getChildren();
		for (Bean child : children) {
			if (str[0].equals(child.getName())) {
				if (str.length >= 2) {
					return child.findChildByPathname(str[1]);
				} else {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Returns -1 for a bean with no parent.
	 */
	public int getIndex() {
		Bean parent = getParent();
		if (parent == null)  return -1;
		return parent.children.indexOf(this); 
	}
	
	/**
	 * Gets the children of this bean.
	 */
	public Bean[] getChildren() {
		logger.entering(loggerName, "getChildren");
		// Returns a copy, so callers may detach children while iterating over the result.
		// setChildren and destroy rely on this.
		return ((Bean[]) children.toArray(new Bean[0]));
	}

	/**
	 * An out-of-range index returns null rather than throwing.
	 */
	public Bean getChildren(int i) {
		logger.entering(loggerName, "getChildren", i);
		if (i >= 0 && i < children.size()) {
			return (Bean) children.get(i);
		} else {
			return null;
		}
	}

	/**
	 * Sets the children of this bean. Note: The provided children are "copied"
	 * into the specified parent, causing child bean's parent to be updated.
	 */
	public synchronized void setChildren(Bean[] children) {
		// Every new child must have no parent, or insertChild throws. A current child may be
		// passed, because all current children are detached first.
		logger.entering(loggerName, "setChildren", children);

		// Detach all current children first.
		Bean[] childArray = getChildren();
		for (Bean child : childArray) {
			child.detach();
		}

		for (Bean child : children) {
			insertChild(this.children.size(), child);
		}
	}

	/**
	 * Replaces the child at i. Detaching the old child shifts later children down, and the insert
	 * at the same i restores the count. Unlike insertChild, i must name an existing child.
	 */
	public void setChildren(int i, Bean child) {
		logger.entering(loggerName, "setChildren", String.format(
				"index=%d child=%s", i, child));
		assert (i >= 0);
		assert (i < children.size());
		if (i < 0 || i >= children.size()) {
			throw new IllegalArgumentException(String.format(
					"setChildren() called with invalid index=%d", i));
		} else {
			// An empty slot (null child) has no bean to detach, only its place in the list
			if (getChildren(i) != null)
				getChildren(i).detach();
			else
				children.remove(i);
			insertChild(i, child);
		}
	}

	/**
	 * Gets root bean of bean tree to which this bean is connected.
	 * 
	 * @return root of bean tree that contains this bean.
	 */
	public Bean getRoot() {
		logger.entering(loggerName, "getRoot");
		if (parent == null)  return this;
		return parent.getRoot();
	}

	/**
	 * Called when bean will be destroyed. Bean will no longer be a part of the
	 * system.
	 */
	public void destroy() {
		// "destroying" fires first, while listeners are still attached. Each child then destroys
		// itself and detaches from this bean, which leaves the children list empty.
		logger.entering(loggerName, "destroy");
		firePropertyChange("destroying", Boolean.valueOf(false),
				Boolean.valueOf(true));
		detach();
		removeAllPropertyChangeListeners();
		Bean[] beanArray = getChildren();
		for (Bean bean : beanArray) {
			bean.destroy();
		}
		assert (children.size() == 0);
		assert (parent == null);
		assert (!changeSupport.hasListeners(null));
	}

	/**
	 * Cached after the first successful introspection. Callers get clones, so they cannot alter
	 * the cache.
	 */
	private String[] propertyNames = null;

	/**
	 * Returns list of property names.
	 * 
	 * @return list of property names.
	 */
	public String[] listPropertyNames() {
		// These are display names, while the get and set methods below match programmatic names.
		// They coincide unless a BeanInfo sets a different display name. Returns null if
		// introspection fails.
		logger.entering(loggerName, "listPropertyNames");
		if (propertyNames != null) {
			return propertyNames.clone();
		} else {
			try {
				BeanInfo beanInfo = Introspector.getBeanInfo(this.getClass());
				PropertyDescriptor[] propertyDescriptors = beanInfo
						.getPropertyDescriptors();
				propertyNames = new String[propertyDescriptors.length];
				for (int i = 0; i < propertyDescriptors.length; i++) {
					propertyNames[i] = propertyDescriptors[i].getDisplayName();
				}
			} catch (IntrospectionException e) {
				logger.log(Level.SEVERE, "failed to get bean info", e);
			}
			return propertyNames != null ? propertyNames.clone() : null;
		}
	}

	/**
	 * Returns null if no readable property has this name or the read fails. Failures are logged,
	 * not thrown.
	 */
	public Object getPropertyValue(String propertyName) {
		logger.entering(loggerName, "getPropertyValue");
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(this.getClass());
			PropertyDescriptor[] propertyDescriptors = beanInfo
					.getPropertyDescriptors();
			for (PropertyDescriptor propDesc : propertyDescriptors) {
				if (propDesc.getName().equals(propertyName)) {
					Method method = propDesc.getReadMethod();
					if (method != null && method.getParameterTypes().length == 0) {
						return method.invoke((Object) this, new Object[0]);
					}
				}
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "failed to read property \"" + propertyName
					+ "\"", t);
		}
		return null;
	}

	/**
	 * A String value for a property of another type is first parsed into that type. Every failure,
	 * including a null value, is logged and swallowed.
	 */
	public void setPropertyValue(String propertyName, Object newValue) {
		logger.entering(loggerName, String.format(
				"setPropertyValue(\"%s\", \"%s\")", propertyName, newValue));
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(this.getClass());
			PropertyDescriptor[] propertyDescriptors = beanInfo
					.getPropertyDescriptors();
			for (PropertyDescriptor propDesc : propertyDescriptors) {
				if (propDesc.getName().equals(propertyName)) {
					Class objectClass = propDesc.getPropertyType();
					if (!objectClass.equals(newValue.getClass())
							&& (newValue instanceof String)) {
						newValue = PropertyEditorSheet.parseValue((String) newValue,
								objectClass);
					}
					Method writeMethod = propDesc.getWriteMethod();
					if (writeMethod != null && writeMethod.getParameterTypes().length == 1) {
						writeMethod.invoke((Object) this, new Object[] { newValue });
					}
				}
			}
		} catch (Throwable t) {
			logger.log(Level.WARNING, "failed to write property \"" + propertyName
					+ "\"", t);
		}
	}

	/**
	 * Does nothing here; subclasses override it to react to events.
	 */
	public void propertyChange(PropertyChangeEvent evt) {		
	}
	
	/**
	 * Walks the tree depth-first and skips null slots. The base class does no other work.
	 */
	public void refreshTree(){
		for(Object co : children){
			if(co != null) ((Bean)co).refreshTree();
		}
	}

}
