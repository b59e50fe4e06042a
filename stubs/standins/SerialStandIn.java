/*
 * Base of the stand-ins for serial-port devices (Prior, Olympus and Ludl controllers), which cannot
 * be attached here. A pair of linked pseudo-terminals made by socat joins the port that the driver
 * opens to the one the stand-in reads and writes; the stand-in answers from the state it keeps.
 */
package standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialStandIn implements Runnable {

	protected final InputStream in;
	protected final OutputStream out;

	protected SerialStandIn(String devicePort) throws IOException {
		in = new FileInputStream(devicePort);
		out = new FileOutputStream(devicePort);
	}

	/** Links the driver's port to the stand-in's with socat, once both ends exist */
	public static Process link(String port, String devicePort) throws IOException, InterruptedException {
		new File(port).delete();
		new File(devicePort).delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + devicePort)
				.inheritIO().start();
		for (int i = 0; i < 100 && !(new File(port).exists() && new File(devicePort).exists()); i++)
			Thread.sleep(50);
		return socat;
	}

	/** Answers on a daemon thread */
	public Thread start() {
		Thread thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	protected synchronized void send(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	protected void send(String text) throws IOException {
		send(text.getBytes("US-ASCII"));
	}

	/** The next line ended by CR (an LF is skipped), or null at the end of the input */
	protected String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			if (c == '\r')
				return line.toString();
			if (c != '\n')
				line.append((char) c);
		}
		return null;
	}
}
