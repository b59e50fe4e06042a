package dortatia.security;

import java.util.Vector;

/**
 * Provide a non-secure "dongle" that returns security settings based on
 * local system properties.
 * <p>
 * It is very easy to modify the system properties, so this key offers
 * no real protection.
 *
 */
public class SecurityKeySystemProperty implements SecurityKey {
	String	propertyName;
	
	
	protected SecurityKeySystemProperty(String propertyName) {
		this.propertyName = propertyName;
	}
	
	@Override
	public String getDescription() {
		// An unset property gives an empty value, e.g. "os.name:".
		return propertyName + ":" + System.getProperty(propertyName, "");
	}

	/**
	 * Always adds both keys, whatever the property values are.
	 */
	protected static final void addKeys(Vector v) {
		v.add( new SecurityKeySystemProperty("user.name"));
		v.add( new SecurityKeySystemProperty("os.name"));
	}
}
