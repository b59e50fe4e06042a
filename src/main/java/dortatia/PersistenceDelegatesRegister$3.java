package dortatia;

import java.awt.Polygon;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;

class PersistenceDelegatesRegister$3 extends DefaultPersistenceDelegate {
					@Override
					protected Expression instantiate(Object oldInstance,
							Encoder out) {
						// The arrays may be longer than npoints, so the count is passed with them
						// and the constructor reads only that many.
						Polygon p = (Polygon) oldInstance;
						return new Expression (oldInstance, oldInstance.getClass(), "new",
								new Object[] { p.xpoints, p.ypoints, p.npoints } );
					}
				}
