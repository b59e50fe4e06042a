/*
 * Supplies bean information for Bagel: the name property hook also adds short descriptions for
 * three of Bagel's boolean properties.
 */
package lunchbox;

import dortatia.DSUKBeanInfo;

/**
 * BeanInfo for Bagel.
 * @see Bagel
 */
public class BagelBeanInfo extends DSUKBeanInfo {
    /**
     * Adds the descriptions of Bagel's properties.
     */
    @Override
    public void addNameProperty(){
        super.addNameProperty();
        addProperty("toasted",   "Light brown toasting.", null);
        addProperty("filledWithSmokedSalmon",   "yummy.", null);
        addProperty("filledWithCreamCheese",   "mmm.", null);
    }

 
    @Override
    public String getBeanClassName() {
        // The described bean is named by a literal fully qualified class name.
        Bagel.class.getName();
        return "lunchbox.Bagel";
    }


}
