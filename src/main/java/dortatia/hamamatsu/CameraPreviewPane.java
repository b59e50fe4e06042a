/*
 * Shows an 8-bit grayscale BufferedImage in a Swing component with double buffering turned off.
 * ensureDataBuffer keeps one image matching the requested frame size and returns its byte array
 * wrapper, so pixels can be written straight into the image's storage. paintComponent then draws
 * that same image object.
 */
package dortatia.hamamatsu;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

public class CameraPreviewPane extends JComponent {
	private static final long serialVersionUID = 6542959079777577375L;
	BufferedImage image = null;
	
	public CameraPreviewPane() {
		setDoubleBuffered(false);
		setOpaque(true);
	}
	
	public void setBufferedImage(BufferedImage image) {
		this.image = image;
	}
	
	/**
	 * Reuses the current image when width and height match and otherwise replaces it. Returns null
	 * if allocation throws or the raster buffer is not byte-backed. TYPE_BYTE_GRAY uses one byte
	 * per pixel, so a 640x480 frame gives 307200 bytes.
	 */
	DataBufferByte ensureDataBuffer(int width, int height) {
		if (image == null
			|| image.getWidth() != width
			|| image.getHeight() != height) 
		{
			try {
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			System.out.printf("bufferedImage = %s\n", (image == null) ? "null" : image.toString());
			} catch (Throwable t) {
				System.out.printf("caught %s\n", t);
				return null;
			}
		}
		
		DataBufferByte dbb = null;
			WritableRaster raster = image.getRaster();
			System.out.printf("writableRaster = %s\n", raster);
			DataBuffer dataBuffer = raster.getDataBuffer();
			System.out.printf("dataBuffer = %s\n", dataBuffer);
			if (dataBuffer instanceof DataBufferByte) {
				dbb = (DataBufferByte) dataBuffer;
				System.out.printf("dataBuffer is DataBufferByte\n");
			}
		return dbb;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		getRootPane().setDoubleBuffered(false);
		setDoubleBuffered(false);
		
		// The source and destination rectangles are the same, so the image is drawn 1:1 in
		// component coordinates with no scaling.
		Rectangle bounds = getVisibleRect();
		if (image != null) {
			// draw the visible part of the image
			// over the whole visible rect area.
			g.drawImage(image, 
					bounds.x, bounds.y, bounds.x+bounds.width, bounds.y+bounds.height, 
					bounds.x, bounds.y, bounds.x+bounds.width, bounds.y+bounds.height, 
					null);
		}
		// Both diagonals are drawn after the image, so they always appear on top of it.
		g.drawLine(0, 0, getWidth(), getHeight());
		g.drawLine(bounds.x,bounds.y,bounds.x+bounds.width,bounds.y+bounds.height);
	}
}
