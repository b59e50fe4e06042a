package dortatia;

/**
 * Unit of work for TaskRunner; isSameAs lets the runner drop queued duplicates.
 */
public abstract class Task implements Runnable {
	
	/**
	 * A helper function to help with unqueuing redundant tasks.  Returns whether
	 * another task is the same as this one.  Should return false if task is null.
	 * 
	 * A subclass of this Task class should implement this function so that it returns
	 * true if this task and the other task are basically equivalent.
	 * @param other The other task to be compared as part of the unqueuing process.
	 * @return true if the other task is equivalent to this one; return false if the
	 * tasks must be completely performed --- they differ in a fundamental way.  If
	 * the test times are high or if the test is partial indicate the tasks are similar,
	 * it is better to just return "false".
	 */
	public boolean isSameAs(Task other) {
		// Falls back to equals, which is identity unless a subclass overrides it.
		if (other == null)
			return false;
		return this.equals(other);
	}
}
