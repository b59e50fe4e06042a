/*
 * Stand-in for an Olympus microscope controller (frame unit 1 with its optic wheels and shutter,
 * focus unit 2), which cannot be attached here. Run it on the device end of a socat
 * pseudo-terminal pair:
 *   java -cp ... standins.OlympusStandIn target/ttyOLYMPUS-dev
 * It answers the commands that dortatia.device.olympus sends ("<unit><command>" and CR LF) from
 * the state it keeps: wheel positions, the shutter, and a focus position that moves over time.
 */
package standins;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class OlympusStandIn extends SerialStandIn {

	/** What UNIT? answers for the frame (1) and the focus (2) */
	static final String[] CONFIG = {"", "UNIT RV3 FW1.6 FW2.8 CB.6 RFA", "UNIT FOM"};

	static final double STEPS_PER_SECOND = 500000;

	/** Wheel name to number of positions, and to position (1-based) */
	final Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
	public final Map<String, Integer> wheels = new LinkedHashMap<String, Integer>();
	public boolean shutterIn = false;
	final boolean[] loggedIn = new boolean[3];

	/** The focus move: from, to, started, ends */
	double focusFrom, focusTo;
	long focusStart, focusEnd;

	public OlympusStandIn(String devicePort) throws IOException {
		super(devicePort);
		sizes.put("OB", 6);
		sizes.put("FW1", 6);
		sizes.put("FW2", 8);
		sizes.put("CUBE", 6);
		for (String wheel : sizes.keySet())
			wheels.put(wheel, 1);
	}

	public static void main(String[] args) throws IOException {
		new OlympusStandIn(args[0]).run();
	}

	public synchronized int focus(long now) {
		if (now >= focusEnd)
			return (int) focusTo;
		return (int) (focusFrom + (focusTo - focusFrom) * (now - focusStart) / (focusEnd - focusStart));
	}

	/** Sends the line later, from another thread */
	void later(final long millis, final String line) {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(millis);
				send(line + "\r\n");
			} catch (Exception e) {
				// the driver's port is gone
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The answer to one line, or null when it comes later */
	synchronized String answer(String line, long now) {
		int unit = line.charAt(0) - '0';
		String command = line.substring(1);
		if (unit < 1 || unit > 2)
			return null;
		if (command.equals("UNIT?"))
			return unit + CONFIG[unit];
		if (command.equals("LOG IN") || command.equals("LOG OUT")) {
			loggedIn[unit] = command.equals("LOG IN");
			return unit + "LOG +";
		}
		String key = command.split("[ ?]")[0];
		if (command.endsWith("?")) {
			if (unit == 1 && wheels.containsKey(key))
				return "1" + key + " " + wheels.get(key);
			if (unit == 1 && key.equals("SHUTTER"))
				return "1SHUTTER " + (shutterIn ? "IN" : "OUT");
			if (unit == 2 && key.equals("POS"))
				return "2POS " + focus(now);
			if (unit == 2 && (key.equals("MOV") || key.equals("STOP")))
				return "2" + key + " " + (now < focusEnd ? "ON" : "OFF");
			return unit + key + " X";
		}
		String argument = command.substring(key.length()).trim();
		try {
			if (unit == 1 && wheels.containsKey(key)) {
				int position = Integer.parseInt(argument);
				if (position < 1 || position > sizes.get(key))
					return "1" + key + " !,E00020";
				int from = wheels.get(key);
				wheels.put(key, position);
				later(100 + 50 * Math.abs(position - from), "1" + key + " +");
				return null;
			}
			if (unit == 1 && key.equals("SHUTTER") && (argument.equals("IN") || argument.equals("OUT"))) {
				shutterIn = argument.equals("IN");
				return "1SHUTTER +";
			}
			if (unit == 2 && key.equals("MOV")) {
				String[] parts = argument.split(",");
				int distance = Integer.parseInt(parts[1]) * (parts[0].equals("N") ? 1 : -1);
				focusFrom = focus(now);
				focusTo = focusFrom + distance;
				focusStart = now;
				focusEnd = now + 100 + (long) (1000.0 * Math.abs(distance) / STEPS_PER_SECOND);
				final long end = focusEnd;
				Thread done = new Thread(() -> {
					try {
						Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
						synchronized (this) {
							if (focusEnd != end)
								return; // stopped or moved again
						}
						send("2MOV +\r\n");
					} catch (Exception e) {
						// the driver's port is gone
					}
				});
				done.setDaemon(true);
				done.start();
				return null;
			}
			if (unit == 2 && key.equals("STOP")) {
				boolean moving = now < focusEnd;
				focusFrom = focusTo = focus(now);
				focusEnd = now;
				if (moving)
					send("2MOV !,E00051\r\n");
				return "2STOP +";
			}
		} catch (RuntimeException e) {
			return unit + key + " !,E00011";
		} catch (IOException e) {
			return null;
		}
		return unit + key + " !,E00010";
	}

	@Override
	public void run() {
		try {
			for (String line; (line = readLine()) != null;) {
				if (line.isEmpty())
					continue;
				String reply = answer(line, System.currentTimeMillis());
				if (reply != null)
					send(reply + "\r\n");
			}
		} catch (IOException e) {
			// the pseudo-terminal is gone
		}
	}
}
