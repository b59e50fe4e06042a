/*
 * Supplies bean metadata for Axis: it reports Axis as the bean class and, after the inherited name
 * property, registers the lower limit, upper limit and resolution properties with descriptions.
 */
package dortatia.device;

import dortatia.DSUKBeanInfo;

public class AxisBeanInfo extends DSUKBeanInfo {

    @Override
    public String getBeanClassName() {
        return Axis.class.getName();
    }
    
    @Override
    public void addNameProperty() {
        super.addNameProperty();
        addProperty(Axis.lowerLimitProperty,
                "Lower limit for the axis", null);
        addProperty(Axis.upperLimitProperty,
                "Upper limit for the axis", null);
        addProperty(Axis.resolutionProperty,
                "Axis resolution expressed as mm", null);
    }
}
