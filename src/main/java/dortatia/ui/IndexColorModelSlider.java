package dortatia.ui;

import TalviVio.PluginUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A range slider over [min, max]: it shows a channel's histogram above a colour ramp that runs from
 * the low colour at the low value to the high colour at the high value. The user drags either
 * value; ChangeListeners hear of each move.
 */
public class IndexColorModelSlider extends JComponent {
	private static final long serialVersionUID = 1L;

	private static final int RAMP_HEIGHT = 6;

	double min = 0, max = 255;
	double low = 0, high = 255;
	int[] histogram = null;
	double histogramStart = 0, histogramEnd = 0;
	Color lowColour = Color.BLACK, highColour = Color.WHITE;

	/** true while the user drags the low value, false for the high value */
	private boolean draggingLow;

	public IndexColorModelSlider() {
		setPreferredSize(new Dimension(150, 24));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!isEnabled())
					return;
				double v = toValue(e.getX());
				draggingLow = Math.abs(v - low) < Math.abs(v - high) || (low == high && v < low);
				moveTo(v);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (isEnabled())
					moveTo(toValue(e.getX()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** A user move of the value being dragged, kept within [min, max] and on its side of the other */
	void moveTo(double v) {
		v = Math.max(min, Math.min(max, v));
		if (draggingLow)
			low = Math.min(v, high);
		else
			high = Math.max(v, low);
		repaint();
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(event);
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	double toValue(int x) {
		return getWidth() <= 1 ? min : min + (max - min) * x / (getWidth() - 1);
	}

	int toX(double v) {
		return max == min ? 0 : (int) Math.round((v - min) / (max - min) * (getWidth() - 1));
	}

	public double getLow() { return low; }
	public void setLow(double low) { this.low = low; repaint(); }
	public double getHigh() { return high; }
	public void setHigh(double high) { this.high = high; repaint(); }
	public void setMin(double min) { this.min = min; repaint(); }
	public void setMax(double max) { this.max = max; repaint(); }
	public Color getLowColour() { return lowColour; }
	public void setLowColour(Color lowColour) { this.lowColour = lowColour; repaint(); }
	public Color getHighColour() { return highColour; }
	public void setHighColour(Color highColour) { this.highColour = highColour; repaint(); }
	public double getHistogramStart() { return histogramStart; }
	public double getHistogramEnd() { return histogramEnd; }

	/** The histogram's bins evenly span [start, end] */
	public void setHistogram(int[] histogram, double start, double end) {
		this.histogram = histogram;
		this.histogramStart = start;
		this.histogramEnd = end;
		repaint();
	}

	private double binWidth() {
		return (histogramEnd - histogramStart) / histogram.length;
	}

	/** Share of the histogram counts at or below the value */
	public double fractionBelow(double value) {
		int bin = binWidth() > 0 ? (int) Math.floor((value - histogramStart) / binWidth()) : 0;
		return PluginUtilities.fractionBelow(histogram, Math.max(0, Math.min(histogram.length - 1, bin)));
	}

	/** The value below which the given share of the histogram counts lies */
	public double percentileValue(double fraction) {
		return histogramStart + PluginUtilities.percentileIndex(histogram, fraction) * binWidth();
	}

	private Color ramp(double v) {
		if (v <= low)
			return lowColour;
		if (v >= high)
			return highColour;
		double t = (v - low) / (high - low);
		return new Color((int) (lowColour.getRed() + t * (highColour.getRed() - lowColour.getRed())),
				(int) (lowColour.getGreen() + t * (highColour.getGreen() - lowColour.getGreen())),
				(int) (lowColour.getBlue() + t * (highColour.getBlue() - lowColour.getBlue())));
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight(), barHeight = h - RAMP_HEIGHT;
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		if (histogram != null && histogram.length > 0) {
			int peak = 1;
			for (int count : histogram)
				peak = Math.max(peak, count);
			g.setColor(isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			for (int i = 0; i < histogram.length; i++) {
				int x0 = toX(histogramStart + i * binWidth()), x1 = toX(histogramStart + (i + 1) * binWidth());
				int bar = (int) (barHeight * Math.log1p(histogram[i]) / Math.log1p(peak));
				g.fillRect(x0, barHeight - bar, Math.max(1, x1 - x0), bar);
			}
		}
		for (int x = 0; x < w; x++) {
			g.setColor(ramp(toValue(x)));
			g.drawLine(x, barHeight, x, h - 1);
		}
		g.setColor(isEnabled() ? Color.RED : Color.GRAY);
		g.drawLine(toX(low), 0, toX(low), h - 1);
		g.drawLine(toX(high), 0, toX(high), h - 1);
	}
}
