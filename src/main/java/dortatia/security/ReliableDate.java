package dortatia.security;

import java.util.Date;
import java.util.prefs.Preferences;

/**
 * The current date as the licence code trusts it: the system clock, unless it is earlier than the
 * latest date given before on this machine.
 */
public class ReliableDate {

	private static final String latestKey = "reliableDate.latest";

	public static synchronized Date getReliableDate() throws ReliableDateException {
		Preferences prefs = Preferences.userNodeForPackage(ReliableDate.class);
		Date now = new Date();
		long latest = prefs.getLong(latestKey, 0L);
		if (now.getTime() < latest) {
			throw new ReliableDateException(String.format(
					"System clock has been set back: now %tc, earlier than %tc", now, new Date(latest)));
		}
		prefs.putLong(latestKey, now.getTime());
		return now;
	}
}
