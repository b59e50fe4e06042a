/*
 * Checks three Swing pieces: AspectRatioLayout's child bounds for two ratios, ProportionatePanel's
 * preferred size after its window is resized, and HistogramPanel's painting, measured as
 * non-transparent pixels in off-screen images.
 */
package dortatia.ui;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.media.jai.Histogram;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LayoutDemosTest {

    @Test
    public void aspectRatioLayoutCentresTheChildAtItsRatio() {
        JPanel panel = new JPanel(new AspectRatioLayout(2));
        JButton button = new JButton("button");
        panel.add(button);
        JFrame frame = new JFrame();
        frame.setContentPane(panel);
        frame.addNotify(); // displayable, so validate lays the panel out
        try {
            panel.setSize(300, 200);
            panel.doLayout();
            // Ratio 2 in a 300 by 200 panel: the full width 300 gives height 150, centred at y =
            // (200 - 150) / 2 = 25.
            assertEquals(new Rectangle(0, 25, 300, 150), button.getBounds());

            ((AspectRatioLayout) panel.getLayout()).setRatio(0.5);
            // Ratio 0.5: the full height 200 gives width 100, centred at x = (300 - 100) / 2 =
            // 100; no doLayout follows setRatio, so the ratio change lays the panel out again by
            // itself.
            assertEquals(new Rectangle(100, 0, 100, 200), button.getBounds());
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void proportionatePanelKeepsAThirdOfTheHeight() throws Exception {
        final ProportionatePanel demo = new ProportionatePanel();
        SwingUtilities.invokeAndWait(demo::build);
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(demo.panel);
        try {
            SwingUtilities.invokeAndWait(() -> frame.setSize(600, 600));
            // The sleep and the empty task after it let the resize and the relayout it queues
            // finish before any size is read.
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> { });
            Dimension size = demo.panel.getPreferredSize();
            int height = frame.getContentPane().getHeight();
            assertEquals(frame.getContentPane().getWidth(), size.width);
            // The height is the width times 0.333, truncated: a width of 600 would give 199.
            assertEquals((int) (size.width * 0.333), size.height);
            assertTrue(size.height < height / 2);
        } finally {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.dispose();
        }
    }

    @Test
    public void histogramPanelDrawsTheBins() {
        // Four bins of width 1 over [0, 4) in one band; pixels 0, 1, 1, 3 give counts 1, 2, 0, 1,
        // with every pixel counted at period 1.
        Histogram histogram = new Histogram(4, 0, 4, 1);
        BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setPixels(0, 0, 4, 1, new int[] {0, 1, 1, 3});
        histogram.countPixels(image.getRaster(), null, 0, 0, 1, 1);

        HistogramPanel panel = new HistogramPanel();
        panel.setHistogram(histogram, 0);
        panel.setSize(80, 40);
        BufferedImage drawn = new BufferedImage(80, 40, BufferedImage.TYPE_INT_ARGB);
        panel.paint(drawn.getGraphics());
        int painted = 0;
        // Only alpha is tested, along the middle row inside a 5-pixel margin, since the image
        // starts fully transparent.
        for (int x = 5; x < 75; x++)
            if ((drawn.getRGB(x, 20) >>> 24) != 0)
                painted++;
        assertTrue("the filled bins cover part of the panel: " + painted, painted > 10);

        // values far from zero: the bins span the panel from its left edge
        Histogram high = new Histogram(4, 1000, 1004, 1);
        BufferedImage values = new BufferedImage(4, 1, BufferedImage.TYPE_USHORT_GRAY);
        values.getRaster().setPixels(0, 0, 4, 1, new int[] {1000, 1000, 1001, 1003});
        // These bins cover [1000, 1004) and count 2, 1, 0, 1; the first bin must show near the
        // left edge, so the drawing starts at the histogram's low value.
        high.countPixels(values.getRaster(), null, 0, 0, 1, 1);
        panel.setHistogram(high, 0);
        drawn = new BufferedImage(80, 40, BufferedImage.TYPE_INT_ARGB);
        panel.paint(drawn.getGraphics());
        assertTrue("the first bin is drawn at the left", (drawn.getRGB(8, 30) >>> 24) != 0);

        // upright, painted where its window puts it
        panel.setOrientation(HistogramPanel.Orientation.Vertical);
        drawn = new BufferedImage(160, 40, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = drawn.getGraphics();
        // The graphics is translated by 80, so the image column x = 120 is the panel's x = 40, and
        // bins found there show the painting keeps the translation.
        g.translate(80, 0);
        panel.paint(g);
        painted = 0;
        for (int y = 5; y < 35; y++)
            if ((drawn.getRGB(120, y) >>> 24) != 0)
                painted++;
        assertTrue("the bins drawn inside the panel: " + painted, painted > 5);
    }
}
