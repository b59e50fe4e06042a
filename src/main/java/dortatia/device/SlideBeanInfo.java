/*
 * Gives Slide a bean descriptor; the other SimpleBeanInfo methods return null, leaving those
 * details to introspection.
 */
package dortatia.device;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for Slide class.
 */
public class SlideBeanInfo extends SimpleBeanInfo 
{
    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        return new BeanDescriptor(Slide.class);
    }    
    
}
