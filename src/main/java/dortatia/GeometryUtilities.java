/*
 * Static helpers for 2D rectangle mapping: building an affine transform that carries one rectangle
 * onto another, and scaling a rectangle to fit centered inside bounds with its aspect ratio kept.
 */
package dortatia;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point3d;

public class GeometryUtilities {
	
	
	/**
	 * Overwrites and returns the given transform, or a new one if null. A point maps as dest.x +
	 * (x - src.x) * dest.width / src.width, so src (10,20,100,50) onto dest (0,0,200,100) sends
	 * (10,20) to (0,0) and (110,70) to (200,100).
	 */
	public static AffineTransform rectangleTransform(Rectangle2D src, Rectangle2D dest, AffineTransform dataToPhysical){
		if (dataToPhysical == null) {
			dataToPhysical = new AffineTransform();
		}
		dataToPhysical.setToTranslation(dest.getX(), dest.getY());
		dataToPhysical.scale(dest.getWidth() / src.getWidth(), dest.getHeight() / src.getHeight());
		dataToPhysical.translate(-src.getX(), -src.getY());
		return dataToPhysical;
	}	

	
	public static Rectangle2D fitRectangle(Rectangle2D rectangle,
			Rectangle2D cropSelection) {
		return fitRectangleInto(rectangle, cropSelection, (Rectangle2D) null);
	}

	
	public static Rectangle2D fitRectangleInto(Rectangle2D rect,
			Rectangle2D bounds, Rectangle2D dest) {
		double scaleX = bounds.getWidth() / rect.getWidth();
		double scaleY = bounds.getHeight() / rect.getHeight();
		// The smaller scale makes both sides fit: rect 100x50 in bounds (0,0,200,200) gives scaleX
		// 2 and scaleY 4, so the result is 200x100 at (0,50).
		double scale = (Math.abs(scaleX) < Math.abs(scaleY) ? scaleX : scaleY);
		double x = bounds.getCenterX() - (scale * rect.getWidth()) / 2.0;
		double y = bounds.getCenterY() - (scale * rect.getHeight()) / 2.0;
		if (dest == null) {
			dest = new Rectangle2D.Double();
		}
		dest.setRect(x, y, scale * rect.getWidth(), scale * rect.getHeight());
		return dest;
	}

	AffineTransform buildTransform(Point3d origin, Point3d i, Point3d j,
			Point3d origin_, Point3d i_, Point3d j_) {
		AffineTransform first = new AffineTransform(i.x - origin.x, j.x
				- origin.x, i.y - origin.y, j.y - origin.y, 0, 0);
		AffineTransform second = new AffineTransform(i_.x - origin_.x, j_.x
				- origin_.x, i_.y - origin_.y, j_.y - origin_.y, 0, 0);

		AffineTransform inverse = null;
		try {
			inverse = first.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		inverse.concatenate(second);
		return null;
	}

}
