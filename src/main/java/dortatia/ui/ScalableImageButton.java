/*
 * A JButton that also draws an image, scaled into its face. paintComponent paints the button,
 * clears an area inset 8 pixels on each side to the background colour, and draws the image into
 * the rectangle that GeometryUtilities.fitRectangleInto computes from the image's size and that
 * area. setImage must be called before the first paint.
 */
package dortatia.ui;

import dortatia.GeometryUtilities;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JButton;

public class ScalableImageButton extends JButton {
	private static final long serialVersionUID = -9221413167775311228L;

	private static final String loggerName = "dortatia.ui.ScalableImageButton";
	private static final Logger logger = Logger.getLogger(loggerName);

	/**
	 * The three rectangles are reused by every paint rather than allocated per call.
	 */
	Image image = null;
	Rectangle innerBounds = new Rectangle();
	Rectangle imageBounds = new Rectangle();
	Rectangle drawBounds = new Rectangle();

	public void setImage(Image image) {
		logger.entering(loggerName, "setImage");
		assert image != null;
		this.image = image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		logger.entering(loggerName, "paintComponent");
		final int EDGE_MARGIN = 8;
		super.paintComponent(g);
		assert image != null;
		// With a null observer, these sizes are -1 until the image's dimensions are known.
		imageBounds.setBounds(0, 0, image.getWidth(null), image.getHeight(null));
		innerBounds.setBounds(EDGE_MARGIN, EDGE_MARGIN, getWidth()-EDGE_MARGIN*2, getHeight()-EDGE_MARGIN*2);
		GeometryUtilities.fitRectangleInto(imageBounds, innerBounds, this.drawBounds);
		g.setColor(getBackground());
		g.fillRect(innerBounds.x, innerBounds.y, innerBounds.width, innerBounds.height);
		g.drawImage(this.image, drawBounds.x, drawBounds.y, drawBounds.width, drawBounds.height, null);
	}

}
