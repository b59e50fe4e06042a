package dortatia.ui;

/**
 * Shows an image scaled to fit its bounds, painted as ScalableImageButton paints it, with none of
 * the button's own look.
 */
public class PictureHolder extends ScalableImageButton {
	private static final long serialVersionUID = 1L;

	public PictureHolder() {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
	}
}
