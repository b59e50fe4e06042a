package dortatia.security;

import java.util.Vector;

/**
 * Gathers the security keys of this machine once and keeps them.
 */
public class SecurityKeyManager {

	private static Vector<SecurityKey> keys = null;

	public static synchronized Vector<SecurityKey> getSecurityKeys() {
		if (keys == null) {
			Vector<SecurityKey> found = new Vector<SecurityKey>();
			SecurityKeySuperPro.findKeys(found);
			SecurityKeySystemProperty.addKeys(found);
			keys = found;
		}
		return keys;
	}

	/** Forgets the keys, so the next call gathers them again */
	public static synchronized void clearKeys() {
		keys = null;
	}
}
