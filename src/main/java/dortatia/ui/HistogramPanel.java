/*
 * Draws one band of a JAI Histogram as a filled step outline inside the panel's border plus a
 * 2-pixel margin. setHistogram stores the histogram and band index and asks for a repaint.
 * paintComponent rebuilds the path on every paint, maps its bounds onto the drawing rectangle
 * through GeometryUtilities.rectangleTransform, and fills it with a cached horizontal gradient.
 * The panel listens to its own resize events and drops that gradient so it is rebuilt for the new
 * width. Vertical orientation rotates the whole drawing a quarter turn.
 */
package dortatia.ui;

import dortatia.GeometryUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.logging.Logger;

import javax.media.jai.Histogram;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Display the histogram (single band) for an ImageLayer
 *
 */
public class HistogramPanel extends JPanel implements ComponentListener {
	private static final long serialVersionUID = -8158738464034383169L;

	private static final String	className = "dortatia.ui.HistogramPanel";
	private static final Logger	logger = Logger.getLogger(className);
	
	// Internal working transform used only by the paint method, hence transient.
	transient AffineTransform	transform = new AffineTransform();
	/**
	 * Read on every paint; setOrientation does not repaint, so a change shows at the next paint.
	 */
	Orientation orientation = Orientation.Horizontal;
	Histogram	histogram;
	int			bandIndex;
	private boolean gradientEnabled = true;
	double rangeMin;
	double rangeMax;
	
	/**
	 * Built lazily in paintComponent and cleared by componentResized, so its end point follows the
	 * current drawing width.
	 */
	private LinearGradientPaint gradientPaint = null;
 
	public HistogramPanel(){
		setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));		
		addComponentListener(this);		
		// Because the panel is not opaque, Swing paints the parent behind it; paintComponent only
		// fills the histogram shape.
		setOpaque(false);
	}

	
	public void setHistogram(Histogram histogram, int bandIndex) {
		assert(bandIndex >= 0);
		assert(histogram.getNumBands() > 0);
		assert(bandIndex < histogram.getNumBands());
		this.histogram = histogram;
		this.bandIndex = bandIndex;
		
		int[] bins = histogram.getBins(bandIndex);
		
		// Bin width is the band's value span divided by the bin count, for example low 0, high 256
		// and 128 bins give 2.
		float binWidth = (float)((histogram.getHighValue(bandIndex) - histogram.getLowValue(bandIndex))/bins.length);
		rangeMin = histogram.getBinLowValue(bandIndex, 0);
		rangeMax = histogram.getBinLowValue(bandIndex, bins.length) + binWidth;
		
		repaint();
	}
	
	@Override protected void paintComponent(Graphics g) {
		Insets	i;
		int pwidth, pheight;
		
		// A zero-size panel has nothing to draw and would give an empty target rectangle.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		
		// Swing passes a Graphics2D instance to paint methods
		Graphics2D g2d = (Graphics2D)g;
		AffineTransform initialTransform = g2d.getTransform();
		
		GeneralPath path = null;
			
		try{
			// Leave a small margin inside the insets
			i=getInsets();
			i.top+=2;i.left+=2;i.bottom+=2;i.right+=2;
			
			pwidth = getWidth()-i.left-i.right;
			pheight = getHeight()-i.top-i.bottom;
			
			if (orientation == Orientation.Vertical){
				// A quarter turn counter-clockwise plus the translate makes the path's x axis run
				// from bottom to top. Width and height are swapped so the code below lays out
				// along the rotated axis.
				transform.setToIdentity();
				transform.quadrantRotate(-1);
				transform.translate(-pheight, 0);					
				g2d.transform(transform);
				int t=pwidth; pwidth=pheight; pheight =t;
			}
			
			if (histogram != null){				
				// Build a path from the histogram bins, then calculate the
				// transform that maps it onto the component bounds
				assert(histogram.getNumBands() > 0);
				path = new GeneralPath();
				// The outline starts on the baseline y=1, which is also where an empty bin lands,
				// since 1 - ln(0+1) = 1.
				path.moveTo((float)histogram.getLowValue()[bandIndex], 1f);
				path.lineTo((float)histogram.getLowValue()[bandIndex], 1f);
				
				int[] bins = histogram.getBins(bandIndex);
				
				float binWidth = (float)((histogram.getHighValue(bandIndex) - histogram.getLowValue(bandIndex))/bins.length);
				float 	x=0f, y=0f;
				
				for(int i1=0; i1<bins.length; i1++)	{
					x = (float)histogram.getBinLowValue(bandIndex, i1);
					// Counts are log-scaled so that large bins do not dwarf the rest. A count of
					// 99 gives 1 - ln 100 ≈ -3.6, and in screen coordinates a smaller y lies
					// higher.
					y = 1f - (float)(Math.log(bins[i1] + 1.0)); // Dampen the effect
					path.lineTo(x, y);
					path.lineTo(x+ binWidth, y);
				}
				// Drops back to the baseline at the last bin's right edge, so closePath seals a
				// flat bottom.
				path.lineTo(x+ binWidth,  1f);
				
				path.closePath();	
				
				Rectangle r =new Rectangle(i.left, i.top, pwidth, pheight);

				// Maps the path's bounds onto r, so the histogram's scale depends only on its
				// shape, not on the raw counts or values.
				AffineTransform	mapTransform = GeometryUtilities.rectangleTransform(path.getBounds2D(),r, null);					
				path.getBounds2D();
				path.transform(mapTransform);
			}
			
			// If enabled, paint in the foreground color (or gradient) otherwise gray
			if (isEnabled()){	
				g2d.setColor(getForeground());
				
				if (gradientEnabled){
					try {
						if (gradientPaint == null){
							Color[] colors = {Color.BLACK, getForeground(), Color.RED};
							float[] fractions = new float[3];
							fractions[0] = 0f;
							fractions[1] = 0.9f;
							fractions[2] = 1f;
							// The gradient runs from x=0 to pwidth, from black through the
							// foreground colour at 90% to red, and is reused until a resize clears
							// it.
							gradientPaint = new LinearGradientPaint(0
									, 0
									, pwidth
									, 0
									, fractions
									, colors);	
							
						}
						g2d.setPaint(gradientPaint);
					} catch (Throwable t) {
						logger.severe("failed to set gradient");
					}
				}
			}
			else{
				g2d.setColor(Color.GRAY);
			}
		
			if (path != null) {
				g2d.fill(path);
				g2d.setColor(Color.BLACK);
			}
		} finally {
			// Restores the transform changed by the vertical rotation so later painting with this
			// Graphics is unaffected.
			g2d.setTransform(initialTransform);
		}
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}


	public static void main(String[] args) {
		JFrame frame = new JFrame();
	    frame.getContentPane().add(new HistogramPanel());        
	    frame.pack();
	    frame.setVisible(true);
	}


	@Override
	public void componentResized(ComponentEvent e) {
		// Makes paintComponent rebuild the gradient for the new width.
		gradientPaint = null;
	}


	@Override
	public void componentHidden(ComponentEvent e) {
		// Not interested
	}


	@Override
	public void componentMoved(ComponentEvent e) {
		// Not interested
	}


	@Override
	public void componentShown(ComponentEvent e) {
		// Not interested
	}

	public enum Orientation { Horizontal, Vertical }
	
}
