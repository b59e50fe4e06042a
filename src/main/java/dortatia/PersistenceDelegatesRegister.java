/*
 * Teaches java.beans XML encoding how to write four geometry types that it cannot rebuild through
 * plain bean properties. registerPersistenceDelegates installs one PersistenceDelegate per type by
 * storing it under the "persistenceDelegate" attribute of that type's bean descriptor.
 * Rectangle2D.Double and Point3d are written as constructor calls, and are rebuilt whenever the
 * encoder's default instance is not equal to the object. Polygon is written as a constructor call
 * from its point arrays. Path2D.Double is replayed as a winding rule setter followed by one
 * drawing call per segment.
 */
package dortatia;

import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

public class PersistenceDelegatesRegister {
	private static final String className = PersistenceDelegatesRegister.class.getName();
	static final Logger logger = Logger.getLogger(className);

	/**
	 * Set by the first call, so later calls install nothing; the flag is checked after the entry
	 * is logged, so every call is still logged.
	 */
	static boolean initialized = false;

	public static void registerPersistenceDelegates() {
		logger.entering (className, "registerPersistenceDelegates");
		
		if (initialized)
			return;
		
		initialized = true;
		
		// Each delegate is kept in its class's bean descriptor, where every XMLEncoder looks for it.
		// Rectangle2D.Double is written through its four-argument constructor, using the x, y,
		// width and height properties.
		setPersistenceDelegate(Rectangle2D.Double.class,
				new EqualInstanceDelegate(new String[] {"x", "y", "width", "height" }));
		

		setPersistenceDelegate(Point3d.class,
				new Point3dDelegate());
		
		setPersistenceDelegate(Polygon.class, 
				new PolygonDelegate());
		
		setPersistenceDelegate(Path2D.Double.class,
				new Path2DDelegate());
	}

	private static void setPersistenceDelegate(Class<?> type, PersistenceDelegate delegate) {
		try {
			// A failure here is only logged: that one type keeps the encoder's default handling
			// while the other types are still registered.
			Introspector.getBeanInfo(type).getBeanDescriptor().setValue("persistenceDelegate", delegate);
		} catch (IntrospectionException e) {
			logger.log(Level.SEVERE, "Cannot register persistence delegate for " + type, e);
		}
	}

	static class EqualInstanceDelegate extends DefaultPersistenceDelegate {
		EqualInstanceDelegate(String[] propertyNames) {
			super(propertyNames);
		}

		/**
		 * Beyond the default type check, the new instance must also equal the old one; otherwise
		 * the encoder writes a fresh constructor call, so an unequal rectangle is written as its
		 * own construction instead of setter calls on another instance.
		 */
		@Override
		protected boolean mutatesTo(Object oldInstance, Object newInstance) {
			if (!super.mutatesTo(oldInstance, newInstance))
				return false;
			if (!oldInstance.equals(newInstance))
				return false;
			return true;
		}
	}

	static class Point3dDelegate extends PersistenceDelegate {
		@Override
		protected Expression instantiate(Object oldInstance,
				Encoder out) {
			Point3d p = (Point3d) oldInstance;
						
			// Writes new Point3d(x, y, z) with the three coordinates boxed as Double; since
			// mutatesTo below requires equality, any unequal point gets this full constructor
			// call.
			return new Expression(oldInstance, oldInstance.getClass(), 
					"new", new Object[] { 
						Double.valueOf(p.x), 
						Double.valueOf(p.y), 
						Double.valueOf(p.z) });
		}
					
		@Override
		protected boolean mutatesTo(Object oldInstance, Object newInstance) {
			if (!super.mutatesTo(oldInstance, newInstance))
				return false;
						
			if (!oldInstance.equals(newInstance))
				return false;
						
			return true;
		}
	}

	static class PolygonDelegate extends DefaultPersistenceDelegate {
		@Override
		protected Expression instantiate(Object oldInstance,
				Encoder out) {
			Polygon p = (Polygon) oldInstance;
			// Passes the point arrays as stored; Polygon's three-argument constructor uses only
			// the first npoints entries of each, so spare array capacity does not add vertices.
			return new Expression (oldInstance, oldInstance.getClass(), "new",
					new Object[] { p.xpoints, p.ypoints, p.npoints } );
		}
	}

	static class Path2DDelegate extends DefaultPersistenceDelegate {
				
		@Override
		protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
			Path2D.Double oldpath = (Path2D.Double) oldInstance;
						
			// Written before any segment so the rebuilt path, created with the default
			// constructor, has the same fill rule as the original.
			out.writeStatement(new Statement(oldInstance, "setWindingRule", new Object[] {oldpath.getWindingRule()}));
						
			// seg holds up to three coordinate pairs, the most a cubic segment fills; lastMove
			// keeps the start point of the current subpath.
			final double seg[] = new double[6];
			final double lastMove[] = new double[] {0,0};
						
			final PathIterator pathIterator = oldpath.getPathIterator(null);

			while (!pathIterator.isDone()) {
				int segtype = pathIterator.currentSegment(seg);
				String methodname = null;
				Object args[] = null;
							
				switch(segtype) {
				// A close is replayed as a line back to the last moveTo point: moveTo(0,0),
				// lineTo(5,0), close becomes a final lineTo(0,0).
				case PathIterator.SEG_CLOSE:
					methodname = "lineTo";
		            args = new Object[] { lastMove[0], lastMove[1] };
					break;
				case PathIterator.SEG_CUBICTO:
		            methodname = "curveTo"; 
		            args = new Object[] { seg[0], seg[1], seg[2], seg[3], seg[4], seg[5] };
					break;
				case PathIterator.SEG_LINETO:
		            methodname = "lineTo";
		            args = new Object[] { seg[0], seg[1] };
					break;
				case PathIterator.SEG_MOVETO:
		            methodname = "moveTo";
		            lastMove[0] = seg[0];
		            lastMove[1] = seg[1];
		            args = new Object[] { seg[0], seg[1] };
					break;
				case PathIterator.SEG_QUADTO:
		            methodname = "quadTo";
		            args = new Object[] { seg[0], seg[1], seg[2], seg[3] };
					break;
				default:
					System.out.printf("Unknown path segment type %s\n", segtype);
					break;
				}
							
				out.writeStatement(new Statement(oldInstance, methodname, args));
		
				pathIterator.next();
			}
		} 
	}
}
