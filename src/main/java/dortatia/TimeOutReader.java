/*
 * A PipedReader that also holds a timeout, Long.MAX_VALUE until set.
 */
package dortatia;

import java.io.PipedReader;

class TimeOutReader extends PipedReader {
	private long timeout = Long.MAX_VALUE;

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

}
