package dortatia;

import java.beans.DefaultPersistenceDelegate;

/**
 * Constructor-based delegate that reuses an existing instance only when it equals the old one.
 */
class PersistenceDelegatesRegister$1 extends DefaultPersistenceDelegate {
					PersistenceDelegatesRegister$1(String[] propertyNames) {
						super(propertyNames);
					}

					/**
					 * When this returns false, the encoder writes a fresh constructor expression
					 * instead of patching the existing instance.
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
