package dortatia;

import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

/**
 * Installs XMLEncoder persistence delegates for geometry and vecmath types that need constructor
 * or statement based encoding.
 */
public class PersistenceDelegatesRegister {
	private static final String className = PersistenceDelegatesRegister.class.getName();
	static final Logger logger = Logger.getLogger(className);

	static boolean initialized = false;

	public static void registerPersistenceDelegates() {
		logger.entering (className, "registerAllPersistenceDelegates");
		
		// The flag is set before registering, so only the first call registers and a failure below
		// is not retried.
		if (initialized)
			return;
		
		initialized = true;
		
		// Each delegate is kept in its class's bean descriptor, where every XMLEncoder looks for it.
		// Rectangle2D.Double is written through its four-argument constructor, using the x, y,
		// width and height properties.
		setPersistenceDelegate(Rectangle2D.Double.class,
				new PersistenceDelegatesRegister$1(new String[] {"x", "y", "width", "height" }));
		

		setPersistenceDelegate(Point3d.class,
				new PersistenceDelegatesRegister$2());
		
		setPersistenceDelegate(Polygon.class, 
				new PersistenceDelegatesRegister$3());
		
		setPersistenceDelegate(Path2D.Double.class,
				new PersistenceDelegatesRegister$4());
	}

	private static void setPersistenceDelegate(Class<?> type, PersistenceDelegate delegate) {
		try {
			Introspector.getBeanInfo(type).getBeanDescriptor().setValue("persistenceDelegate", delegate);
		} catch (IntrospectionException e) {
			logger.log(Level.SEVERE, "Cannot register persistence delegate for " + type, e);
		}
	}

}
