package dortatia.ui;

/**
 * Builds the demo on the event dispatch thread, where Swing components must be created.
 */
class ProportionatePanel$1 implements Runnable {
	@Override
	public void run() {
		new ProportionatePanel().build();
	}
}
