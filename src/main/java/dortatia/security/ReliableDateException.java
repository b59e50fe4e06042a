package dortatia.security;

/**
 * The system clock cannot be trusted.
 */
public class ReliableDateException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReliableDateException(String message) {
		super(message);
	}
}
