/*
 * Connects a character writer to a reader in the same process and lets reads give up after a
 * timeout in milliseconds. open must run first to create and link the two ends. write pushes one
 * character and wakes a waiting reader, while read and readChars poll ready() and wait on the
 * Pipe's monitor between checks. close clears the connected flag and wakes all readers, which then
 * return end-of-stream. main demonstrates this with a timer that writes a zero character every 500
 * ms.
 */
package dortatia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class Pipe {
	private static final String className = "dortatia.Pipe";
	final static Logger logger = Logger.getLogger(className);
	public PipedReader reader;
	public PipedWriter writer;
	private long timeout = Long.MAX_VALUE;
	BufferedReader bufferedReader;
	
	/**
	 * Guards open against relinking and, once cleared by close, makes the read loops stop.
	 */
	private boolean connected = false;
	
	public synchronized void open() throws IOException {
		if (connected)
			return;
		reader = new PipedReader();
		writer = new PipedWriter(reader);
		connected = true;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public synchronized int read() throws IOException, InterruptedException, TimeoutException {
		logger.entering(className, "read");
		int result = -1;
		// The deadline is fixed at entry, so repeated wake-ups without data do not extend it.
		long limit = System.currentTimeMillis() + timeout;
		while (connected) {
			if (reader.ready()) {
				return reader.read();
			} else {
				long now = System.currentTimeMillis();
				long wait = limit - now;
				if (wait <= 0)
					throw new TimeoutException();
				wait(wait);
			}
		}
		// -1 is returned only when close ran before a character became ready.
		return result;
	}

	public synchronized int readChars(	char[] cbuf, int off, int len) throws IOException, InterruptedException, TimeoutException {
		logger.entering(className, "read", String.format("cbuf.len=%d, off=%d, len=%d", 
				(cbuf == null ? 0 : cbuf.length), off, len));

		int result = 0;
		int offset = off;
		long limit = System.currentTimeMillis() + timeout;
		// Copies one character per pass and advances the offset, so data written in pieces fills
		// cbuf gradually; if the pipe closes after two of three requested characters, 2 is
		// returned.
		while (result < len) {
			if (!connected && result <= 0) {
				/* end of file/stream has been reached */
				return -1;
			} else if (!connected) {
				return result;
			} if (reader.ready()) {
				result += reader.read(cbuf, offset++, 1);
			} else {
			
				long now = System.currentTimeMillis();
				long wait = limit - now;
				if (wait <= 0)
					throw new TimeoutException();
				wait(wait);
			}
		}
		return result;
	}

	public void write(int b) {
		try {
			writer.write(b);
			synchronized (this) {
				// notify wakes at most one waiting reader; it must be called while holding the
				// monitor that the readers wait on.
				notify();
			}
		} catch (IOException e) {
			// passed on to the caller without a throws clause
			throw Pipe.<RuntimeException>sneakyThrow(e);
		}
	}

	public synchronized void close() throws IOException {
		connected = false;
		writer.close();
		// Wakes the readers waiting in read or readChars.
		notifyAll();
	}

	public static void main(String[] args) {
		System.out.printf("Hi!\n");
		final Pipe pipe = new Pipe();
		try {
			pipe.open();
		
			final Timer timer = new Timer();
			timer.scheduleAtFixedRate(new ZeroWriterTask(pipe), 0L, 500L);
			
			pipe.writer.write("abc");
			
			Consumer consumer = new Consumer(pipe);
			consumer.start();
			
			Thread.sleep(3000L);
			
			System.out.printf("Cancelling timer\n");
			timer.cancel();
			
			System.out.printf("Waiting for consumer join\n");
			consumer.join(3000L);
			
			System.out.printf("About to close pipe\n");
			pipe.close();
			
			System.out.printf("Done\n");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the compiler needs no throws clause,
	 * and the erased cast lets the original checked exception propagate unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static class ZeroWriterTask extends TimerTask {
		private final Pipe pipe;

		ZeroWriterTask(Pipe pipe) {
			super();
			this.pipe = pipe;
		}

		@Override
		public void run() {
			try {
				pipe.writer.write(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
