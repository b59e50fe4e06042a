package dortatia.security;

/**
 * A source of identity for the licence check (a dongle, a system property).
 */
public interface SecurityKey {

	/**
	 * @return the key's kind and value, e.g. "user.name:alice"
	 */
	String getDescription();
}
