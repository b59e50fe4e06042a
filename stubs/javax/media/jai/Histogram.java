/*
 * Stand-in for javax.media.jai.Histogram of Java Advanced Imaging, which no registry serves here:
 * only the members that dortatia.device.ExposureMeter and dortatia.ui.HistogramPanel call. Bin i
 * of a band covers [low + i*w, low + (i+1)*w) with w = (high - low) / numBins; samples outside
 * the bins, outside the ROI or off the sampling grid are not counted.
 */
package javax.media.jai;

import java.awt.image.Raster;

public class Histogram {

	private final int numBins;
	private final double low;
	private final double high;
	private final int[][] bins;

	public Histogram(int numBins, double low, double high, int numBands) {
		this.numBins = numBins;
		this.low = low;
		this.high = high;
		this.bins = new int[numBands][numBins];
	}

	public void clearHistogram() {
		for (int[] band : bins)
			java.util.Arrays.fill(band, 0);
	}

	/** Counts the samples of the raster on the grid from (xStart, yStart) every xPeriod, yPeriod. */
	public void countPixels(Raster raster, ROI roi, int xStart, int yStart, int xPeriod, int yPeriod) {
		int bands = Math.min(getNumBands(), raster.getNumBands());
		int xEnd = raster.getMinX() + raster.getWidth();
		int yEnd = raster.getMinY() + raster.getHeight();
		double width = (high - low) / numBins;
		for (int y = Math.max(yStart, raster.getMinY()); y < yEnd; y += yPeriod) {
			if ((y - yStart) % yPeriod != 0)
				continue;
			for (int x = Math.max(xStart, raster.getMinX()); x < xEnd; x += xPeriod) {
				if ((x - xStart) % xPeriod != 0 || (roi != null && !roi.contains(x, y)))
					continue;
				for (int b = 0; b < bands; b++) {
					int bin = (int) Math.floor((raster.getSampleDouble(x, y, b) - low) / width);
					if (bin >= 0 && bin < numBins)
						bins[b][bin]++;
				}
			}
		}
	}

	/** Per band, the low value of the bin where the counted share first reaches p. */
	public double[] getPTileThreshold(double p) {
		double[] thresholds = new double[getNumBands()];
		int[] totals = getTotals();
		for (int b = 0; b < thresholds.length; b++) {
			long sum = 0;
			int bin = 0;
			while (bin < numBins - 1 && (sum += bins[b][bin]) < p * totals[b])
				bin++;
			thresholds[b] = getBinLowValue(b, bin);
		}
		return thresholds;
	}

	public int[] getTotals() {
		int[] totals = new int[getNumBands()];
		for (int b = 0; b < totals.length; b++)
			totals[b] = getSubTotal(b, 0, numBins - 1);
		return totals;
	}

	/** Per band, the mean of the counted samples taken at their bins' low values. */
	public double[] getMean() {
		double[] means = new double[getNumBands()];
		int[] totals = getTotals();
		for (int b = 0; b < means.length; b++) {
			double sum = 0;
			for (int bin = 0; bin < numBins; bin++)
				sum += bins[b][bin] * getBinLowValue(b, bin);
			means[b] = sum / totals[b];
		}
		return means;
	}

	public int getNumBins(int band) {
		return numBins;
	}

	public int getNumBands() {
		return bins.length;
	}

	public int[] getBins(int band) {
		return bins[band];
	}

	public int getSubTotal(int band, int minBin, int maxBin) {
		int total = 0;
		for (int bin = minBin; bin <= maxBin; bin++)
			total += bins[band][bin];
		return total;
	}

	public double getBinLowValue(int band, int bin) {
		return low + bin * (high - low) / numBins;
	}

	public double[] getLowValue() {
		double[] values = new double[getNumBands()];
		java.util.Arrays.fill(values, low);
		return values;
	}

	public double getLowValue(int band) {
		return low;
	}

	public double getHighValue(int band) {
		return high;
	}
}
