package dortatia;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;

import javax.vecmath.Point3d;

/**
 * Writes a Point3d as new Point3d(x, y, z) with boxed double arguments.
 */
class PersistenceDelegatesRegister$2 extends PersistenceDelegate {
					@Override
					protected Expression instantiate(Object oldInstance,
							Encoder out) {
						Point3d p = (Point3d) oldInstance;
						
						return new Expression(oldInstance, oldInstance.getClass(), 
								"new", new Object[] { 
									Double.valueOf(p.x), 
									Double.valueOf(p.y), 
									Double.valueOf(p.z) });
					}
					
					/**
					 * An existing instance of the same class is reused only if its coordinates are
					 * equal; otherwise a new one is constructed.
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
