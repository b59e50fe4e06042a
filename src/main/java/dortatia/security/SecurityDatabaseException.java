package dortatia.security;

/**
 * The security database could not be opened or read.
 */
public class SecurityDatabaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SecurityDatabaseException(String message) {
		super(message);
	}

	public SecurityDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
