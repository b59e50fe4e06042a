package dortatia;

import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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
		
		// Nothing is encoded here; the encoder and its buffer only receive the
		// setPersistenceDelegate calls.
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final XMLEncoder encoder = new XMLEncoder( new BufferedOutputStream(output));
		
		// Rectangle2D.Double is written through its four-argument constructor, using the x, y,
		// width and height properties.
		encoder.setPersistenceDelegate(Rectangle2D.Double.class,
				new PersistenceDelegatesRegister$1(new String[] {"x", "y", "width", "height" }));
		

		encoder.setPersistenceDelegate(Point3d.class,
				new PersistenceDelegatesRegister$2());
		
		encoder.setPersistenceDelegate(Polygon.class, 
				new PersistenceDelegatesRegister$3());
		
		encoder.setPersistenceDelegate(Path2D.Double.class,
				new PersistenceDelegatesRegister$4());
	}

}
