/*
 * Stand-in for a Prior controller (stage, focus, filter wheels and shutters), which cannot be
 * attached here. Run it on the device end of a socat pseudo-terminal pair:
 *   java -cp ... standins.PriorStandIn target/ttyPRIOR-dev
 * It answers the commands that dortatia.device.prior sends (9600 8N1, CR-terminated) from the
 * state it keeps: axis positions that move over time, filter wheel positions and shutter states.
 * A move answers "R" when it ends; an unknown command or an absent unit answers "E,n".
 */
package standins;

import java.io.IOException;

public class PriorStandIn extends SerialStandIn {

	static final double STEPS_PER_SECOND = 50000;
	static final long MOVE_MILLIS = 200;

	/** X, Y, Z: where each move started and ends, and when */
	final double[] from = new double[3], to = new double[3];
	final long[] start = new long[3], end = new long[3];
	final int[] direction = {1, 1, 1};

	/** Wheels 1 and 2: positions (1-based), targets and when they get there */
	final int[] wheelPositions = {6, 10};
	final int[] wheel = {1, 1}, wheelTarget = {1, 1};
	final long[] wheelEnd = new long[2];

	/** Shutters 1 to 3: 1 open, 0 closed */
	public final int[] shutter = new int[3];

	/** A move's "R" is owed until it ends */
	int owedReplies = 0;
	long lastMoveEnd = 0;

	public PriorStandIn(String devicePort) throws IOException {
		super(devicePort);
	}

	public static void main(String[] args) throws IOException {
		new PriorStandIn(args[0]).run();
	}

	public synchronized double position(int axis, long now) {
		if (now >= end[axis])
			return to[axis];
		return from[axis] + (to[axis] - from[axis]) * (now - start[axis]) / (end[axis] - start[axis]);
	}

	public synchronized boolean axisBusy(int axis, long now) {
		return now < end[axis];
	}

	synchronized boolean wheelBusy(int w, long now) {
		return now < wheelEnd[w];
	}

	public synchronized int wheelAt(int w, long now) {
		if (!wheelBusy(w, now))
			wheel[w] = wheelTarget[w];
		return wheel[w];
	}

	/** Starts a move of the axis to the target, in steps */
	synchronized long move(int axis, double target, long now) {
		from[axis] = position(axis, now);
		to[axis] = target;
		start[axis] = now;
		end[axis] = now + MOVE_MILLIS + (long) (1000 * Math.abs(target - from[axis]) / STEPS_PER_SECOND);
		return end[axis];
	}

	/** An "R" will be sent when the move ending at that time ends */
	void owe(final long when) {
		synchronized (this) {
			owedReplies++;
		}
		Thread reply = new Thread(() -> {
			try {
				Thread.sleep(Math.max(0, when - System.currentTimeMillis()));
				send("R\r");
			} catch (Exception e) {
				// the driver's port is gone
			}
		});
		reply.setDaemon(true);
		reply.start();
	}

	static int axisIndex(String letter) {
		return "XYZ".indexOf(letter);
	}

	/** The reply to a command, or null when it is answered later ("R") */
	synchronized String answer(String command, long now) {
		String[] words = command.trim().split("[ ,]+");
		String head = words[0];
		try {
			if (command.equals("P"))
				return String.format("%d,%d,%d", (int) position(0, now), (int) position(1, now), (int) position(2, now));
			if (head.length() == 2 && head.charAt(0) == 'P' && words.length == 1)
				return axisIndex(head.substring(1)) < 0 ? "E,5" : Integer.toString((int) position(axisIndex(head.substring(1)), now));
			if (head.equals("$")) {
				if (words.length == 1)
					return Integer.toString((axisBusy(0, now) ? 1 : 0) | (axisBusy(1, now) ? 2 : 0) | (axisBusy(2, now) ? 4 : 0));
				if (words[1].equals("F"))
					return (wheelBusy(0, now) || wheelBusy(1, now)) ? "1" : "0";
				if (words[1].startsWith("F"))
					return wheelBusy(Integer.parseInt(words[1].substring(1)) - 1, now) ? "1" : "0";
				return axisBusy(axisIndex(words[1]), now) ? "1" : "0";
			}
			if (head.equals("GX") || head.equals("GY")) {
				owe(move(axisIndex(head.substring(1)), Integer.parseInt(words[1]), now));
				return null;
			}
			if (head.equals("V")) {
				owe(move(2, Integer.parseInt(words[1]), now));
				return null;
			}
			if (head.equals("G")) {
				long last = now;
				for (int axis = 0; axis + 1 < words.length && axis < 3; axis++)
					last = Math.max(last, move(axis, Integer.parseInt(words[axis + 1]), now));
				owe(last);
				return null;
			}
			if (head.length() == 2 && head.charAt(1) == 'D' && axisIndex(head.substring(0, 1)) >= 0) {
				direction[axisIndex(head.substring(0, 1))] = Integer.parseInt(words[1]);
				return "0";
			}
			if (head.equals("SIS") || head.equals("RIS")) {
				long last = now;
				for (int axis = 0; axis < 3; axis++)
					last = Math.max(last, move(axis, 0, now));
				owe(last);
				return null;
			}
			if (head.equals("I")) {
				for (int axis = 0; axis < 3; axis++) {
					to[axis] = position(axis, now);
					end[axis] = now;
				}
				return "R";
			}
			if (head.equals("FPW")) {
				int w = Integer.parseInt(words[1]) - 1;
				return w < 0 || w > 1 ? "E,9" : Integer.toString(wheelPositions[w]);
			}
			if (head.equals("7")) {
				int w = Integer.parseInt(words[1]) - 1;
				if (w < 0 || w > 1)
					return "E,9";
				if (words[2].equals("F"))
					return Integer.toString(wheelAt(w, now));
				int target = words[2].equals("H") ? 1 : Integer.parseInt(words[2]);
				if (target < 1 || target > wheelPositions[w])
					return "E,8";
				wheel[w] = wheelAt(w, now);
				wheelTarget[w] = target;
				wheelEnd[w] = now + 100 + 50 * Math.abs(target - wheel[w]);
				owe(wheelEnd[w]);
				return null;
			}
			if (head.equals("8")) {
				int s = Integer.parseInt(words[1]) - 1;
				if (s < 0 || s > 2)
					return "E,6";
				if (words.length == 2)
					return Integer.toString(shutter[s]);
				shutter[s] = Integer.parseInt(words[2]) == 0 ? 0 : 1;
				return "R";
			}
		} catch (RuntimeException e) {
			return "E,4";
		}
		return "E,5";
	}

	@Override
	public void run() {
		try {
			for (String command; (command = readLine()) != null;) {
				String reply = answer(command, System.currentTimeMillis());
				if (reply != null)
					send(reply + "\r");
			}
		} catch (IOException e) {
			// the pseudo-terminal is gone
		}
	}
}
