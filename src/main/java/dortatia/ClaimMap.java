package dortatia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Maps each claimed object to the object that claimed it.
 */
public class ClaimMap extends HashMap {
	private static final String loggerName = "dortatia.ClaimMap";

	final static Logger logger = Logger.getLogger(loggerName);

	private static final long serialVersionUID = -3520192129785677094L;

	public synchronized boolean claim(Object[] objects, Object requestingObject) {
		assert (objects != null);
		assert (requestingObject != null);

		// Null entries are dropped, and duplicates collapse into one.
		Set<Object> objectSet = new HashSet<Object>();

		Object[] objectArray = objects;
		for (Object object : objectArray) {
			if (object != null) {
				objectSet.add(object);
			}
		}

		return claim(objectSet, requestingObject);
	}

	public synchronized boolean claim(Set objects, Object requestingObject) {
		logger.entering(loggerName, "claim", objects.toArray());

		assert (objects != null);
		assert (!objects.isEmpty());
		assert (requestingObject != null);

		int pass;

		// The first pass only checks and the second only records, so a claim is all-or-nothing: a
		// refused claim leaves the map unchanged. An owner may re-claim its own objects, and
		// owners are compared by identity.
		for (pass = 1; (objects != null) && (pass <= 2); pass++) {
			// For each objects provided, test it for presence in the hash map or add
			// it.
			for (Iterator it = objects.iterator(); it.hasNext();) {
				Object object = (Object) it.next();
				if (object == null) {
					continue;
				}
				if (pass == 1) {
					// First we check to make sure we can (or already have) claimed
					// using the objects provided.
					Object claimedBy = get(object);
					if (claimedBy != null && claimedBy != requestingObject) {
						// Some object is trying to steal our objects.
						return false;
					}
				} else {
					// Once we know for sure that the requesting object is allowed to
					// claim the objects provided, we transcribe the objects into the hash
					// table.
					put(object, requestingObject);
				}
			}
		}

		return true;
	}

	/**
	 * Removes every entry whose owner is obj, compared by identity.
	 */
	public synchronized Set release(Object obj) {
		Set removed = new HashSet();
		Iterator entrySetIter = entrySet().iterator();
		while (entrySetIter.hasNext()) {
			Map.Entry entry = (Map.Entry) entrySetIter.next();
			if (entry.getValue() == obj) {
				removed.add(entry.getKey());
				entrySetIter.remove();
			}
		}
		return removed;
	}
}
