/*
 * Describes the editable properties of Optic to the DSUKBeanInfo base: the bean class name and a
 * description for each property. The property names are Optic's own constants, so they match the
 * names of the change events that Optic fires.
 */
package dortatia.device;

import dortatia.DSUKBeanInfo;

public class OpticBeanInfo extends DSUKBeanInfo {

	@Override
	public String getBeanClassName() {
		return dortatia.device.Optic.class.getName();
	}

	@Override
	public void addNameProperty() {
		// Open, selected and the name are not listed here; the colour is described as three
		// components each from 0 to 255.
		addProperty(Optic.OPTIC_TYPE,"Optic type i.e SHUTTER, FILTER or OBJECTIVE",null);
		addProperty(Optic.MAGNIFICATION,"Magnification",null);
		addProperty(Optic.CORRECTION,"Parfocality/parcentricity correction",null);
		addProperty(Optic.NUMERICAL_APERTURE,"Numerical aperture",null);
		addProperty(Optic.ENABLED,"Whether this optic can be used",null);
		addProperty(Optic.COLOR,"Red, Green, Blue colour. Each component 0.255",null);
		addProperty(Optic.IMMERSION,"True if this is an immersion objective",null);
		addProperty(Optic.BRIGHTNESS,"Relative brightness expressed as 0..1",null);
		addProperty(Optic.EXCLUSIVE,"True if selection results in deselecting other exclusive optics in this set",null);
	}

}
