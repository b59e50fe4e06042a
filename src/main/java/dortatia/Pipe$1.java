package dortatia;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Timer task that writes one zero character through the pipe's writer each time it runs.
 */
class Pipe$1 extends TimerTask {
				private final Pipe pipe;

				Pipe$1(Pipe pipe) {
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
