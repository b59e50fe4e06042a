/*
 * Stand-in for a Ludl controller with filter wheel module 1 (0x11, "EFILS") and wheel module 1
 * (0x01, "EMOT "), which cannot be attached here. Run it on the device end of a socat
 * pseudo-terminal pair:
 *   java -cp ... standins.LudlStandIn target/ttyLUDL-dev
 * It answers Ludl's binary protocol as dortatia.device.ludl.LudlController reads it: 0xFF 'B' then
 * 0xFF 'K' answer one status byte; a frame [module][command][byte count][':'] answers exactly
 * that many bytes, the 'i' command the module's 5-character name and one byte. Commands '1' to
 * '6' move the filter wheel, whose position it keeps.
 */
package standins;

import java.io.IOException;

public class LudlStandIn extends SerialStandIn {

	static final int FILTER_MODULE = 0x11, WHEEL_MODULE = 0x01;

	/** Filter wheel position, 1 to 6 */
	public volatile int filter = 1;

	public LudlStandIn(String devicePort) throws IOException {
		super(devicePort);
	}

	public static void main(String[] args) throws IOException {
		new LudlStandIn(args[0]).run();
	}

	/** The reply to a frame: exactly count bytes */
	byte[] answer(int module, int command, int count) {
		byte[] reply = new byte[count];
		String name = module == FILTER_MODULE ? "EFILS" : module == WHEEL_MODULE ? "EMOT " : null;
		if (command == 'i' && name != null) {
			byte[] version = (name + "\u0001").getBytes();
			System.arraycopy(version, 0, reply, 0, Math.min(count, version.length));
		} else if (module == FILTER_MODULE && command >= '1' && command <= '6') {
			filter = command - '0';
		} else if (count > 0) {
			reply[0] = (byte) ('0' + filter);
		}
		return reply;
	}

	@Override
	public void run() {
		try {
			for (int b; (b = in.read()) >= 0;) {
				if (b == 0xFF) {
					// 0xFF 'B' then 0xFF 'K': the switches' status byte
					if (in.read() == 'K')
						send(new byte[] {'0'});
					continue;
				}
				int command = in.read(), count = in.read(), colon = in.read();
				if (colon != ':')
					continue;
				send(answer(b, command, count));
			}
		} catch (IOException e) {
			// the pseudo-terminal is gone
		}
	}
}
