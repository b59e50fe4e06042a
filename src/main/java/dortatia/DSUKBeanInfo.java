/*
 * Supplies JavaBeans property metadata for a bean class named by the subclass. The descriptor list
 * is built lazily on the first getPropertyDescriptors call, which adds a bound name property.
 * getAdditionalBeanInfo exposes the superclass's introspected properties, so inherited ones are
 * also visible to introspection.
 */
package dortatia;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

public abstract class DSUKBeanInfo extends SimpleBeanInfo {
	public abstract String getBeanClassName();

	public void addNameProperty(){
		addProperty("name", "Name of this bean.",null);
	}
	
	/**
	 * List of descriptors of method wrappers that are provided for bean.
	 */
	private Vector descriptors = null;

	/**
	 * Call only once the descriptor list exists, as it does inside getPropertyDescriptors; a
	 * descriptor that cannot be built is printed and skipped.
	 */
	protected void addProperty(String property, String help, Class propertyEditorClass){
		try {
			descriptors.add(createPropertyDescriptor(property, help,
				propertyEditorClass));
		} catch (IntrospectionException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	private void addInheritedProperties(Class theClass) {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo((Class) theClass);
			PropertyDescriptor[] propertyDescriptors = beanInfo
					.getPropertyDescriptors();
			for (PropertyDescriptor desc : propertyDescriptors) {
				descriptors.add(desc);
			}
		} catch (Throwable e) {
		}
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		if (descriptors == null) {
			Class superClass;
			try {
				superClass = Class.forName(getBeanClassName()).getSuperclass();
				addInheritedProperties(superClass);
			} catch (ClassNotFoundException e) {
			}
			descriptors = new Vector<PropertyDescriptor>();
			addNameProperty();
		}
		// Each call copies the cached list into a new array, so callers cannot change the list
		// through it.
		return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[0]);
	}

	public BeanInfo[] getAdditionalBeanInfo() {
		try {
			BeanInfo superBeanInfo[] = new BeanInfo[1];
			Class<?> superClass = Class.forName(getBeanClassName()).getSuperclass();
			BeanInfo beanInfo = Introspector.getBeanInfo((Class) superClass);
			superBeanInfo[0] = beanInfo;
			return superBeanInfo;
		} catch (Throwable t) {
		}
		// Null when the bean class or its superclass cannot be loaded or introspected.
		return null;
	}


	protected PropertyDescriptor createPropertyDescriptor(String property,
			String help, Class propertyEditorClass)
			throws IntrospectionException, ClassNotFoundException {

		// The constructor looks up the property's read and write methods on the bean class and
		// throws IntrospectionException when they are absent.
		PropertyDescriptor pd = new PropertyDescriptor(property,
				Class.forName(getBeanClassName()));

		pd.setBound(true);
		pd.setConstrained(false);
		pd.setDisplayName(property);
		pd.setExpert(false);
		pd.setHidden(false);
		pd.setShortDescription(help);
		if (propertyEditorClass != null) {
			pd.setPropertyEditorClass(propertyEditorClass);
		}
		return pd;
	}
}
