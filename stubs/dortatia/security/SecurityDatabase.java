/*
 * Stand-in for the licence database. The real database (DSUKSecurityDB.enc, a local file or the
 * vendor's address) is encrypted with the vendor's key, which this project does not hold, so no
 * decoder is written: open() always refuses, saying whether no source could be read or what was
 * read cannot be decoded, and every licensed plug-in stops at its licence check.
 */
package dortatia.security;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SecurityDatabase {

	private static final String className = SecurityDatabase.class.getName();
	private static final Logger logger = Logger.getLogger(className);

	/** Licence records, one element per feature and key */
	private final List<Element> records = new ArrayList<Element>();

	private SecurityDatabase() {
	}

	/**
	 * Reads the first source that can be read, a file name or a URL, and decodes it. Always
	 * throws: nothing can be decoded without the vendor's key.
	 */
	public static SecurityDatabase open(String[] sources, String isolation) {
		logger.entering(className, "open", isolation);
		for (String source : sources) {
			byte[] data = read(source);
			if (data != null) {
				throw new SecurityDatabaseException(String.format(
						"Security database '%s' (%d bytes) cannot be decoded", source, data.length));
			}
		}
		throw new SecurityDatabaseException("Security database not available: no source could be read");
	}

	private static byte[] read(String source) {
		try {
			File file = new File(source);
			if (file.isFile())
				return Files.readAllBytes(file.toPath());
			if (!source.contains("://"))
				return null;
			URLConnection connection = new URL(source).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			InputStream in = connection.getInputStream();
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.info(String.format("Cannot read security database '%s': %s", source, e));
			return null;
		}
	}

	/**
	 * True when a record for one of the keys enables the feature today; start and end are set to
	 * that record's dates.
	 */
	public boolean isEnabled(Collection<SecurityKey> keys, String feature, Date start, Date end)
			throws ReliableDateException {
		for (Element record : findRecords(keys, feature, ReliableDate.getReliableDate())) {
			start.setTime(getStartDate(record).getTime());
			end.setTime(getEndDate(record).getTime());
			return true;
		}
		return false;
	}

	/**
	 * The records for any of the keys, of the feature (null for all) and valid on the date (null
	 * for any date).
	 */
	public Collection<Element> findRecords(Collection<SecurityKey> keys, String feature, Date date) {
		List<Element> found = new ArrayList<Element>();
		for (Element record : records) {
			boolean keyMatches = false;
			for (SecurityKey key : keys)
				keyMatches |= key.getDescription().equals(record.getAttributeValue("key"));
			if (keyMatches && (feature == null || feature.equals(record.getAttributeValue("feature")))
					&& (date == null || (!date.before(getStartDate(record)) && !date.after(getEndDate(record)))))
				found.add(record);
		}
		return found;
	}

	public Date getStartDate(Element record) {
		return new Date(Long.parseLong(record.getAttributeValue("start")));
	}

	public Date getEndDate(Element record) {
		return new Date(Long.parseLong(record.getAttributeValue("end")));
	}

	public String toXmlString(Element record) {
		return new XMLOutputter().outputString(record);
	}
}
