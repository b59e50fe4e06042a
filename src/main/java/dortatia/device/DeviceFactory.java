/*
 * Keeps a registry from simple class name to device class, filled once by the static block when
 * the class loads, and creates devices by name through reflection. Callers list the names,
 * optionally filtered by a supertype, then pass one to createDevice, which returns a new instance
 * from that class's no-argument constructor. The map is public, static and mutable, and is shared
 * by every caller.
 */
package dortatia.device;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

public class DeviceFactory {
    
    /**
     * Factory for creating devices supported by this GUI
     * 
     *
     */

        
    //
    // Constants
    //
        // Class name (for logging)
        
        private static final String className = DeviceFactory.class.getName();
        
        // Logger
        
        static final Logger logger = Logger.getLogger(className);
        

        // List of devices
             
        public static HashMap devices = new HashMap();
        
        static {
            // Keys come from getSimpleName, so a later put with the same simple name from another
            // package would replace the earlier entry.
            devices.put(dortatia.device.emulated.EmulatedOpticSet.class.getSimpleName(),
                dortatia.device.emulated.EmulatedOpticSet.class);
            
            devices.put(dortatia.device.prior.PriorOpticSet.class.getSimpleName(),
                    dortatia.device.prior.PriorOpticSet.class);
            devices.put(dortatia.device.prior.PriorStage.class.getSimpleName(),
                    dortatia.device.prior.PriorStage.class);
            devices.put(dortatia.device.prior.PriorAxis.class.getSimpleName(),
                    dortatia.device.prior.PriorAxis.class);

            devices.put(dortatia.device.olympus.OlympusOpticSet.class.getSimpleName(),
                    dortatia.device.olympus.OlympusOpticSet.class);
            devices.put(dortatia.device.olympus.OlympusAxis.class.getSimpleName(),
                    dortatia.device.olympus.OlympusAxis.class);

            devices.put(dortatia.device.ludl.LudlOpticSet.class.getSimpleName(),
                    dortatia.device.ludl.LudlOpticSet.class);
            
            devices.put(dortatia.device.hamamatsu.HamamatsuCamera.class.getSimpleName(),
                    dortatia.device.hamamatsu.HamamatsuCamera.class);
            devices.put(dortatia.device.emulated.EmulatedCamera.class.getSimpleName(),
                    dortatia.device.emulated.EmulatedCamera.class);
            devices.put(dortatia.device.QuickTime.QuickTimeCamera.class.getSimpleName(),
                    dortatia.device.QuickTime.QuickTimeCamera.class);
            
            devices.put(dortatia.device.emulated.EmulatedAxis.class.getSimpleName(),
                    dortatia.device.emulated.EmulatedAxis.class);
            
            // Any entry whose class is abstract, is not a Device, or lacks an accessible
            // no-argument constructor fails in createDevice with OPERATION_FAILED.
            devices.put(dortatia.device.Stage.class.getSimpleName(),
                    dortatia.device.Stage.class);
            
            devices.put(dortatia.device.ExposureMeter.class.getSimpleName(),
                    dortatia.device.ExposureMeter.class);

        }

        public static String[] getDeviceNames() {
            // The order follows HashMap iteration, so it is unspecified; the cast holds because
            // only String keys are put.
            return (String[]) devices.keySet().toArray(new String[0]);
        }
        
        /**
         * Return a filtered list of device names. This passes a filter
         * of the class which must be supported by the
         * device.
         * 
         * @param filter class for filtering, or null for all devices
         * @return array of device names
         */
        
        public static String[] getDeviceNamesOfType(Class filter) {
            Vector v = new Vector();
            
            // The raw entry set is cast unchecked; it holds because every key put is a String and
            // every value is a Class.
            for (Map.Entry<String, Class> e : (Set<Map.Entry<String, Class>>) devices.entrySet()) {
                Class c = e.getValue();
                // A null filter accepts every entry; otherwise isAssignableFrom keeps classes
                // equal to or below the filter, so with Device.class ExposureMeter is kept because
                // it extends Device.
                if (filter == null || filter.isAssignableFrom(c)) {
                    v.add(e.getKey());
                }
            }
            return (String[]) v.toArray(new String[0]);
        }

        
        /**
         * Create a device of the given type
         * 
         * @return the new device, or null if the type is unknown
         */
        
        public static Device createDevice(String devName) 
            {
            
        		logger.entering(className, "createDevice", devName);

        		Class devClass;
            	Device dev;

                try {
                	devClass = (Class)devices.get(devName);
                    logger.fine("devClass=" + (devClass == null ? "null" : devClass.toString()));
                    
                    // An unknown name returns null rather than throwing, so callers must check the
                    // result.
                    if (devClass == null)
                    	return null;
                    
                    try {
                        // Any failure here, including an exception from the constructor or a
                        // ClassCastException for a class that is not a Device, is wrapped as
                        // OPERATION_FAILED with the cause kept.
                        dev = (Device) devClass.newInstance();
                    } catch (Throwable e) {
                        logger.severe("Failed to create device" + devName + " " + e + " "
                                        + e.getMessage());
                        throw new DeviceException
                        (DeviceErrorCode.OPERATION_FAILED, 
                        		"Failed to create device " + devName, e);
                    }
                } catch (Throwable e) {
                    // The outer catch rethrows that DeviceException, or anything raised by the
                    // lookup, unchanged and without a throws clause.
                    throw rethrowUnchecked(e);
                }
                return dev;
            }   
    
        /**
         * Test case for the DeviceFactory
         * 
         * @param args
         */
        
        public static void printDeviceList(String[] args) {
            
            // List all devices of a type
            
            Class TYPE = OpticSet.class;
            // Prints every registered name, each on its own tab-indented line, under a heading
            // that names TYPE.
            System.out.printf("List all devices of type %s\n", TYPE);
            for (String name : getDeviceNamesOfType(null)) 
                System.out.printf("\t%s\n", name);
        }

        /**
         * Rethrows a throwable, including checked exceptions, without declaring it
         */

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original throwable, checked or not,
            // propagates as is; the RuntimeException return type lets callers write throw
            // rethrowUnchecked(e) so the compiler sees that branch end.
            throw (T) thrown;
        }
}
