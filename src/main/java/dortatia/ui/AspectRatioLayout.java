package dortatia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Provide the ability to lay out a single component in a container to best fit inside the container
 * but maintain its aspect ratio (w/h).
 * <p>
 * The contained component is laid out so that it is centered in the available space.
 *
 */
public class AspectRatioLayout implements LayoutManager {
	private static final String	className = "dortatia.ui.AspectRatioLayout";
	static final Logger	logger = Logger.getLogger(className);
	
	private double	ratio = 1;
	private Component	container = null;
	final Dimension defaultSize = new Dimension(10,10);
	
	/**
	 * Create a new LayoutManager using the component aspect ratio.
	 * @param ratio - w/h aspect ratio
	 */
	public AspectRatioLayout(double ratio) {
		// Asserts only run with -ea. Otherwise zero or negative ratios are accepted.
		assert ratio > 0.01;
		this.ratio = ratio;
	}
	
	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		assert ratio > 0.01;
		this.ratio = ratio;
		// Only the container most recently laid out is revalidated. Before the first layout, the
		// new ratio takes effect at the next layout.
		if (container != null) {
			// Invalidating first makes validate() actually call layoutContainer again.
			container.invalidate();
			container.validate();
		}
	}

	@Override
	public void addLayoutComponent(String name, Component component) {
		logger.entering(className, "addLayoutComponent");
	}

	@Override
	public void removeLayoutComponent(Component component) {
		logger.entering(className, "removeLayoutComponent");
	}

	@Override
	public void layoutContainer(Container container) {
		logger.entering(className, "layoutContainer");
		
		// Remembered so that setRatio can trigger a relayout.
		this.container = container;
		
		// Check the container has the expected number of componenets
		if (container.getComponentCount() == 1) {
			Insets insets = container.getInsets();

			// Work out available size
			int maxWidth = container.getWidth() - (insets.left + insets.right);
			int maxHeight = container.getHeight() - (insets.top + insets.bottom);
			logger.fine("maxWidth=" + maxWidth + " maxHeight=" + maxHeight);
			
			// Work out and set the bounds of the (one) child component
			double w, h;
			// Takes the larger size that fits both limits. E.g. a 300x200 inner area with ratio 2
			// gives w=min(400,300)=300 and h=150.
			w = Math.min(maxHeight*ratio, maxWidth);
			h = w/ratio;
			logger.fine("ratio=" + ratio + " w=" + w + " h=" + h);
			Component child = container.getComponent(0);
			Rectangle bounds = new Rectangle();
			bounds.width = (int)w;
			bounds.height = (int)h;
			// Centres the child in the spare space. In the example, x=insets.left+0 and
			// y=insets.top+25.
			bounds.x = insets.left + (maxWidth - bounds.width) / 2;
			bounds.y = insets.top + (maxHeight - bounds.height) / 2;
			child.setBounds(bounds);
			logger.fine("layoutContainer set componenet bounds to  " + bounds);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container container) {
		logger.entering(className, "minimumLayoutSize");
		
		// Use the size of a single child
		Dimension max = defaultSize;
		int numC = container.getComponentCount();
		if (numC ==1) {
			Component child = container.getComponent(0);
			Insets	insets = container.getInsets();
			max = new Dimension(child.getMinimumSize());
			max.width += insets.left+insets.right;
			max.height += insets.top+insets.bottom;
			logger.fine("minimumLayoutSize => " + max);
		}
		return max;
	}

	@Override
	public Dimension preferredLayoutSize(Container container) {
		logger.entering(className, "preferredLayoutSize");
		// The preferred size is the child's minimum size plus insets, so pack() shrinks to that.
		return minimumLayoutSize(container);
	}
	
	/**
	 * Simple GUI test - clicking the button inverts the aspect ratio.
	 * @param args - ignored
	 */
	public static void main(String[] args) {
	    final JFrame		frame = new JFrame();
	    final JPanel		panel;
	    final JButton		button;
		
		panel = new JPanel( new AspectRatioLayout(0.6211180090904236));
		
		button = new JButton("button");
		button.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					LayoutManager lm = panel.getLayout();
					if (lm instanceof AspectRatioLayout) {
						AspectRatioLayout arl = (AspectRatioLayout)lm;
						// The test ratio 0.621 flips to about 1.61 and back on each click.
						arl.setRatio( 1/arl.getRatio());
					}
				}}
			);
	
		panel.add(button);
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}
}
