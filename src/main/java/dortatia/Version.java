/*
 * Holds a dotted version number with an optional update count and tag. It parses strings such as
 * "1.6.0_02-beta", prints them back, and orders them field by field. Fields compare numerically
 * from major to update, and only then by tag. main prints sample versions and compares the running
 * Java version with 1.7.
 */
package dortatia;

import java.util.Scanner;

public class Version implements Comparable {
	int major;
	int minor;
	int micro;
	int update;
	String tag;
	
	public static void main(String args[]) {
		System.out.printf("%s\n", new Version(1, 6, 0, 0, null));
		System.out.printf("%s\n", new Version(1, 6, 0, 2, null));
		System.out.printf("%s\n", new Version(1, 6, 0, 2, "beta"));
	
		String test = "1.6.0_02-beta";
		
		Version v = Version.parse(test);
		System.out.printf("'%s' = '%s' %d\n", test, v, v.compareVersion(Version.parse(test)));

		String java_version = java.lang.System.getProperty("java.version");
		v = Version.parse(java_version);
		System.out.printf("'%s' = '%s' %d\n", java_version, v, v.compareVersion(Version.parse(java_version)));
		
		v = Version.parse(java.lang.System.getProperty("java.version"));

		v = new Version(java.lang.System.getProperty("java.version"));
		System.out.printf("'%s'.compareTo('%s')=%d\n", v, "1.7", v.compareVersionString("1.7"));
	}
	
	public Version(int major, int minor, int micro, int update, String tag) {
		if (major < 0 || minor < 0 || micro < 0 || update < 0)
			throw new IllegalArgumentException("nagative version number");
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.update = update;
		// A blank tag is stored as null, so it prints and compares like no tag.
		if (tag != null && !tag.trim().equals(""))
			this.tag = tag;
	}
	
	public Version(int major, int minor) {
		this (major, minor, 0, 0, null);
	}

	public Version(int major, int minor, int micro) {
		this (major, minor, micro, 0, null);
	}

	public Version(int major, int minor, int micro, int update) {
		this (major, minor, micro, update, null);
	}

	public Version(int major, int minor, int micro, String tag) {
		this (major, minor, micro, 0, tag);
	}

	/**
	 * Switches the Scanner delimiter for each part: for "1.6.0_02-beta" it reads 1 and 6 split on
	 * dots, 0 up to the next non-digit, the 02 after the underscore as update 2, and beta after
	 * the hyphen as the tag.
	 */
	public Version(String v) {
		Scanner s = new Scanner(v);
		s.useDelimiter("\\.");
		major = s.nextInt();
		minor = s.nextInt();
		
		s.useDelimiter("\\D");
		if (s.hasNextInt()) {
			micro = s.nextInt();
		} 
		
		s.useDelimiter("[^_]");
		if (s.hasNext("_")) {
			s.next("_");
			
			s.useDelimiter("\\D");
			update = s.nextInt();
		}
		
		s.useDelimiter("[^-]");
		if (s.hasNext("-")) {
			s.next("-");
			s.useDelimiter("\\s");
			tag = s.next();
		}
	}
	
	public int compareVersion(Version v) {
		if (major < v.major)
			return -1;
		if (major > v.major)
			return 1;
		if (minor < v.minor)
			return -1;
		if (minor > v.minor)
			return 1;
		if (micro < v.micro)
			return -1;
		if (micro > v.micro)
			return 1;
		if (update < v.update)
			return -1;
		if (update > v.update)
			return 1;

		// With equal numbers an untagged version sorts first, so 1.6.0 is below 1.6.0-beta, and
		// two tags compare as strings.
		if (tag == null && v.tag == null)
			return 0;
		if (tag == null && v.tag != null)
			return -1;
		if (tag != null && v.tag == null)
			return 1;
		
		return tag.compareTo(v.tag);
	}
	
	public int compareVersionString(String v) {
		return compareVersion(parse(v));
	}
	
	public static Version parse(String v) {
		return new Version(v);
	}
	
	@Override
	public String toString() {
		String s;
		
		// The update is padded to two digits, so update 2 prints as 1.6.0_02.
		if (update == 0 && tag == null) {
			s = String.format("%d.%d.%d", major, minor, micro);
		} else if (update != 0 && tag == null) {
			s = String.format("%d.%d.%d_%02d", major, minor, micro, update);
		} else if (update == 0 && tag != null) {
			s = String.format("%d.%d.%d-%s", major, minor, micro, tag);
		} else  {
			s = String.format("%d.%d.%d_%02d-%s", major, minor, micro, update, tag);
		}
		
		return s;
	}
	
	@Override
	public int compareTo(Object o) {
		// Casts without checking, so comparing with anything but a Version throws
		// ClassCastException.
		return compareVersion((Version)o);
	}
}
