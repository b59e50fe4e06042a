/*
 * Represents an interval of Comparable values where a null bound means unbounded on that side.
 * contains includes both bounds and containsOpen excludes them; overlaps, intersection and
 * containsRange are built from these comparisons.
 */
package dortatia;

public class Range implements Cloneable {
	Comparable start; // inclusive
	Comparable end;

	public Comparable getStart() {
		return start;
	}

	public void setStart(Comparable start) {
		this.start = start;
	}

	public Comparable getEnd() {
		return end;
	}

	public void setEnd(Comparable end) {
		this.end = end;
	}

	public Range(Comparable start, Comparable end) {
		setStart(start);
		setEnd(end);
	}

	public boolean contains(Comparable v) {
		// Example: [1...5] contains 1 and 5, and a range with a null start contains everything up
		// to its end.
		if ((start == null || v.compareTo(start) >= 0) &&
			(end == null || v.compareTo(end) <= 0))
			return true;
		return false;
	}

	public boolean containsOpen(Comparable v) {
		if ((start == null || v.compareTo(start) > 0) &&
			(end == null || v.compareTo(end) < 0))
			return true;
		return false;
	}

	/**
	 * Tests whether any non-null bound of either range lies inside the other; for example [1...5]
	 * and [4...9] overlap through 4 and 5.
	 */
	public boolean overlaps(Range r) {
		if (r.start != null && contains(r.start))
			return true;
		if (r.end != null && contains(r.end))
			return true;
		if (start != null && r.contains(start))
			return true;
		if (end != null && r.contains(end))
			return true;
		return false;
	}

	public boolean containsRange(Range r) {
		// True when intersecting leaves r unchanged: [1...5] with [3...] intersects to [3...5],
		// which differs from [3...], so the result is false.
		return intersection(r).equals(r);
	}

	public Range intersection(Range r) {
		// Takes the later start and the earlier end, with null treated as no limit, so [1...5] and
		// [3...9] give [3...5].
		Range result = new Range(null, null);

		if (start == null)
			result.start = r.start;
		else if (r.start == null)
			result.start = start;
		else
			result.start = (start.compareTo(r.start) > 0 ? start : r.start);

		if (end == null)
			result.end = r.end;
		else if (r.end == null)
			result.end = end;
		else
			result.end = end.compareTo(r.end) < 0 ? end : r.end;

		return result;
	}

	public boolean isEmpty() {
		// A range whose start is not below its end counts as empty, including one like [2...2]
		// with equal bounds.
		if (start != null && end != null && start.compareTo(end) >= 0)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("[")
				.append(start == null ? "" : start.toString()).append("...")
				.append(end == null ? "" : end.toString()).append("]")
				.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Range))
			return false;
		if (this == obj)
			return true;
		Range other = (Range) obj;
		if (start == null) {
			if (other.start != null)
				return false;
		} else if (other.start == null)
			return false;
		else if (start.compareTo(other.start) != 0)
			return false;

		if (end == null) {
			if (other.end != null)
				return false;
		} else if (other.end == null)
			return false;
		else if (end.compareTo(other.end) != 0)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		return result;
	}

	@Override
	protected Object clone() {
		// The copy shares the same bound objects.
		return new Range(getStart(), getEnd());
	}

}
