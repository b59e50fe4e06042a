package dortatia.ui.device;

import dortatia.Bean;
import dortatia.GeometryUtilities;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceException;
import dortatia.device.Instrument;
import dortatia.device.Slide;
import dortatia.device.SlideMark;
import dortatia.device.XYZStage;
import dortatia.ui.PropertyEditorSheet;
import dortatia.ui.SoundClipPlayer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.border.BevelBorder;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
	A graphical presentation of an XYZ stage and a slide mounted on the stage.
	
	Drag and drop controllers on the slide presentation area makes it possible to
	drag and drop slides directly on the stage.
*/

public class SlideHolderPanel extends javax.swing.JPanel implements DragGestureListener, 
DropTargetListener, MouseListener, PropertyChangeListener
{
	final private static String className = SlideHolderPanel.class.getName();
	final static Logger logger = Logger.getLogger (className);
	
	private static final long serialVersionUID = 2642305263431039527L;

	private SoundClipPlayer soundPlayer = null;
	
	/// The stage whose position is shown.
	private XYZStage stage;

	/// Desired XY z position when moving.
	///
	/// The system will attempt to move to this position, 
	/// when the stage is not there, a green marker will be drawn.
	private transient Point3d targetPosition = null;
	/// Where the stage says it is.
	private transient Point3d stagePosition = null;


	transient AffineTransform slideTransform = null;
	transient AffineTransform inverseTransform = null;
	
	/**
	 * Default slide used for the slide-to-panel mapping when there is no slide loaded.
	 */
	private transient Slide defaultSlide = new Slide();
	
	private Slide lastSlide;
	/**
	Class loader for inflating xml objects.
	 */
	ClassLoader customClassLoader = null;
	
	/**
	@return the classLoader
	*/
	public ClassLoader getCustomClassLoader()
	{
		return customClassLoader;
	}
	/**
	@param classLoader the classLoader to set
	*/
	public void setCustomClassLoader(ClassLoader classLoader)
	{
		this.customClassLoader = classLoader;
	}
	public SlideHolderPanel() 
	{
		this.addMouseListener(this);
		this.addComponentListener (new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				logger.entering("ComponentAdapter", "componentResized", e);
				SlideHolderPanel.this.slideTransform = null;
				SlideHolderPanel.this.inverseTransform = null;
			}
		});
		
		setCustomClassLoader(getClass().getClassLoader());

		setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		setBackground(new Color(224, 255, 255));

        setDropTarget(new java.awt.dnd.DropTarget(this, this));
        
        String soundClipResourceName = "/dortatia/resources/Typewriter";
        try {
        	soundPlayer = new SoundClipPlayer(soundClipResourceName);
        } catch (Exception e) {
        	logger.severe("Could not load \"" + soundClipResourceName +
        			"\" sound resource\n" + e.getStackTrace());
        }
        
        // Setup drag and drop controller
        
        DragGestureRecognizer recognizer = null;
             
        DragSource ds = DragSource.getDefaultDragSource();               	
    	recognizer = ds.createDefaultDragGestureRecognizer(
    			this, DnDConstants.ACTION_COPY_OR_MOVE, (DragGestureListener) this);
	}
	
    Slide getSlide()
    {
    	if (stage != null) {
    		Bean bean = stage.getRoot();
    		if (bean != null && bean instanceof Instrument) {
    			Instrument instrument = (Instrument) bean;
    			return instrument.getSlide();
    		}
    	}
    	return null;
    }
	/**
	 * Sets the stage shown by this panel and moves this panel's
	 * listener registration from the old stage to the new one.
	 * 
	 * @param stage the stage, may be null
	 */
	
	void setStage(XYZStage stage)
	{
		if (stage != null) {
    		Bean bean = stage.getRoot();
    		if (bean != null && bean instanceof Instrument) {
    			Instrument instrument = (Instrument) bean;
    			instrument.addPropertyChangeListener(this);
    		}
    	}
		if (this.stage != null)
			this.stage.removePropertyChangeListener(this);
		this.stage = stage;
		if (this.stage != null)
			this.stage.addPropertyChangeListener(this);
		
	}

	/**
	 * Gets the target position.
	 * 
	 * @return the targetPosition
	 */
	Point3d getTargetPosition()
	{
		return targetPosition;
	}

	/**
	 * Sets the target position and asks the stage to move there.
	 * @param targetPosition the targetPosition to set
	 */
	void setTargetPosition(Point3d targetPosition)
	{
		this.targetPosition = targetPosition;
		this.repaint();
		try {
			if (stage != null)
				this.stage.setPositionAsync(targetPosition, CompletionMode.ASYNC);
		} catch (DeviceException e) {
			logger.log(Level.SEVERE, "failed to set statge position", e);
		}
	}
	/**
	 * Builds the slide-to-panel transform and its inverse, if not already present.
	 * 
	 * The transform is reset when the size changes.
	 */
	void updateTransform()
	{
		if (this.slideTransform == null) {
			Slide slide = getSlide();
			if (slide == null)
				slide = defaultSlide;
			Rectangle2D.Double bounds = new Rectangle2D.Double(0, 0,
					slide.getSlideWidth(), slide.getSlideHeight());
			Rectangle2D.Double output = new Rectangle2D.Double(0, 0,
					getWidth(), getHeight());
			GeometryUtilities.fitRectangleInto(bounds, output, output);

			logger.info(String.format("slide w=%g h=%g src=%s dst=%s", 
					slide.getSlideWidth(), slide.getSlideHeight(), bounds, output));
			slideTransform = GeometryUtilities.
					rectangleTransform(bounds, output, slideTransform);
			try {
				inverseTransform = slideTransform.createInverse();
			} catch (NoninvertibleTransformException e) {
				logger.log(Level.SEVERE, "failed to invert slide mapping", e);
			}

		}
	}

	/**
	 * Paint a slide presentation.
	 * 
	 * The slide is drawn transformed to panel coordinates.
	 * 
	 * Marks are shown as black crosses, the target position
	 * as a green marker and the actual stage position as a red marker.
	 */
	@Override
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		if (this.getWidth() == 0 || this.getHeight() == 0)
			return;		
		updateTransform();
		Graphics2D g2 = (Graphics2D) g;
		
		GeneralPath polygon;
		
		AffineTransform savedTransform = g2.getTransform();
		polygon = new GeneralPath();
		// Dynamic slide area
	
		try {
			Slide slide = getSlide();
			if (slide != null) {					
				assert(slideTransform != null);
				assert(slide.getLabelBounds() != null);
				assert(slide != null);
				Shape transformedShape = slideTransform.createTransformedShape(
						new Rectangle((int) slide.getSlideWidth(), (int) slide.getSlideHeight()));
				g2.setColor(slide.getColor());
				g2.fill(transformedShape);
				g2.setColor(Color.BLACK);
				g2.draw(transformedShape);
				transformedShape = slideTransform.createTransformedShape(
						slide.getLabelBounds());
				g2.setColor(slide.getLabelColor());
				g2.fill(transformedShape);
				
				// Draw slide marks in black.
				polygon = new GeneralPath();
				g2.setColor(Color.BLACK);				
				
				for (SlideMark mark: (Vector<SlideMark>) slide.getMarkList()) {
					if (mark == null)
						continue;
					// A small X
					polygon.reset();
					polygon.moveTo(0, 1.5f);
					polygon.lineTo(0, -1.5f);	
					polygon.moveTo(-1.5f, 0);
					polygon.lineTo(1.5f, 0);
					polygon.closePath();
					polygon.transform(AffineTransform.getTranslateInstance(
							mark.getPosition().x,
							mark.getPosition().y));
					polygon.transform(slideTransform);
					g2.draw(polygon);
				}
				
			} else {
				// No slide
				g.drawString("No Slide", this.getWidth() / 2, this.getHeight() / 2);		
			}
			
			// Draw the target position in green.
			if (targetPosition != null && ! targetPosition.equals(stagePosition)) {
				// A small X
				polygon.reset();
				polygon.moveTo(0, 1.5f);
				polygon.lineTo(0, -1.5f);	
				polygon.moveTo(-1.5f, 0);
				polygon.lineTo(1.5f, 0);
				// A circle
				polygon.append(new Ellipse2D.Double(-1, -1, 2, 2), false);
				polygon.closePath();
				polygon.transform(AffineTransform.getTranslateInstance(
						targetPosition.x,
						targetPosition.y));
				polygon.transform(slideTransform);
				g2.setColor(Color.GREEN);
				g2.draw(polygon);
			}
			
			// Draw actual position in red
			if (stagePosition != null) {
				// A small X
				polygon.reset();
				polygon.moveTo(0, 1.5f);
				polygon.lineTo(0, -1.5f);	
				polygon.moveTo(-1.5f, 0);
				polygon.lineTo(1.5f, 0);
				// A circle
				polygon.append(new Ellipse2D.Double(-1, -1, 2, 2), false);
				polygon.closePath();
				polygon.transform(AffineTransform.getTranslateInstance(
						stagePosition.x,
						stagePosition.y));
				polygon.transform(slideTransform);
				g2.setColor(Color.RED);
				g2.draw(polygon);
			}

		} finally {
			this.logger.fine("paint() finally");
			g2.setTransform(savedTransform);
		}
		
		this.logger.fine("paint() end");
		
	 }
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent dtde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit(DropTargetEvent dte) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	public void drop(DropTargetDropEvent dtde) {
		// try and parse the stream as an xml bean stream
		DataFlavor xmlFlavor = new DataFlavor ("text/xml", null);

		Object obj = null;
		Object bean = null;
        XMLDecoder d = null;
        
        DataFlavor flavor = null;

        // 
        // Try and find the fav we are looking for.
        //
      for (DataFlavor candidate: dtde.getCurrentDataFlavors()) {
        	logger.info(String.format("\tflvaour = '%s'\n", candidate));
        	if (candidate.isFlavorSerializedObjectType()) {
        		logger.info(String.format("\t\t>>> %s isFlavorSerializedObjectType\n", candidate));
        		flavor = candidate;
        	}
        }
        
        // if we didn't find the flavor, then it is the drag list.
        if (flavor == null && dtde.isDataFlavorSupported (DataFlavor.javaFileListFlavor))  {
        	logger.info("\t\t>>> javaFileListFlavor\n");
        	flavor = DataFlavor.javaFileListFlavor;
        }
        
		try {					
			// Serialized object or xml stream
			if (flavor.isFlavorSerializedObjectType() ||
					flavor.equals (xmlFlavor)) {
				logger.info("\t\t isFlavorSerializedObjectType\n");
				dtde.acceptDrop(DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);
				Transferable t = dtde.getTransferable();
				
				Object data = t.getTransferData(flavor);
				
				ByteArrayInputStream bais = null;
				if (flavor.isFlavorSerializedObjectType()) {
					bais = new ByteArrayInputStream(data.toString().getBytes());
				} else {
					bais = (ByteArrayInputStream) data;
				}

				// try and parse as an xml bean.
				d = new XMLDecoder (slideXml(bais), null, null, this.customClassLoader);
				bean = d.readObject();
				logger.info(String.format("Object: %s", bean));				
			} else if (flavor.isFlavorJavaFileListType()) {
				// A file drag operation
				logger.info("\t\tisFlavorJavaFileListType\n");
				dtde.acceptDrop(DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);
				Transferable t = dtde.getTransferable();
				String fname = null;
				Object data = t.getTransferData(flavor);					
				assert (data instanceof java.util.List);
				if (data instanceof java.util.List) {
					java.util.List list = (java.util.List) data;
					for(int i = 0 ; i < list.size() ; i++){
						logger.info ("list[" + i + "] = " + list.get(i));
						Object f1 = list.get(i);
						logger.info(String.format("f1=%s f1.class=%s\n", f1, f1.getClass()));
						if (f1 instanceof File)
						{
							File f2 = (File) f1;
							f2.length();
							logger.info(String.format("f2=%s len=%d\n", f2, f2.length()));
						}
						
						File f = (File) list.get(i);
						fname = f.getName();
						FileInputStream fis = new FileInputStream(f);
						logger.info(String.format("fis=%s file len=%d\n", fis, fis.available()));
						// try and parse as an xml bean
						d = new XMLDecoder (slideXml(fis), null, null, this.customClassLoader);
						bean = d.readObject();
						if (bean instanceof Slide)
							((Slide)bean).setName(fname);
						logger.info(String.format("Object: %s", bean));
					}
				}
			}
			
			if (bean instanceof Slide) {
				if (stage != null) {
					Bean b = stage.getRoot();
					if (b != null && b instanceof Instrument) {
						Instrument instrument = (Instrument) b;
						instrument.setSlide((Slide)bean);
					}
				}
				((Slide) bean).fireDataChanged();
				if (soundPlayer != null)
					soundPlayer.play();
	               dtde.dropComplete(true);
	            // tell the target panel that the paint method needs to be called
	            repaint();
	            
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}finally {
			if (d != null)
				d.close();
		}
	}

	/** The classes that a slide's XML names: the slide, its marks and their geometry */
	private static final String[] slideClasses = {"dortatia.device.Slide", "dortatia.Bean",
			"javax.vecmath.", "java.awt.geom.", "java.awt.Polygon", "java.awt.Color"};
	/** The methods that a slide's XML calls: adding marks and tracing their shapes */
	private static final java.util.List<String> slideMethods = java.util.Arrays.asList(
			"add", "moveTo", "lineTo", "quadTo", "curveTo", "closePath");

	/**
	 * The XML of a dropped slide, handed on only when it names no class and calls no method that a
	 * slide does not use: XMLDecoder creates every class and calls every method that XML names, and
	 * dropped data may come from any application.
	 */
	static ByteArrayInputStream slideXml(InputStream in) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) >= 0;)
			xml.write(buf, 0, n);
		in.close();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList elements = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(xml.toByteArray())).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			String tag = e.getTagName();
			String type = tag.equals("class") ? e.getTextContent().trim() : tag.equals("java") ? "" : e.getAttribute("class");
			String method = e.getAttribute(tag.equals("method") ? "name" : "method");
			String property = e.getAttribute(tag.equals("property") ? "name" : "property");
			boolean known = type.isEmpty();
			for (String prefix : slideClasses)
				known |= type.startsWith(prefix);
			if (!known || (!method.isEmpty() && !slideMethods.contains(method)) || property.equals("class"))
				throw new SecurityException("Not a slide: <" + tag + "> " + type + " " + method + property);
		}
		return new ByteArrayInputStream(xml.toByteArray());
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		assert(evt != null);
		// from position callback
		if (evt.getSource() instanceof XYZStage && 
				evt.getPropertyName().equals("position")) {
			// A new position.
			if ((evt.getNewValue() instanceof Point3d)) {
				this.logger.fine(String.format("%s old=%s new=%s\n", 
						evt.getPropertyName(),
						evt.getOldValue(),
						evt.getNewValue()));
				this.stagePosition = (Point3d) evt.getNewValue();
			}
			this.repaint();
		} else if (evt.getSource() instanceof Slide) {
			// From slide change: its size may have changed too.
			this.slideTransform = null;
			this.repaint();
		} else if (evt.getPropertyName().equals("child") && 
					(evt.getNewValue() instanceof Slide ||
							evt.getOldValue() instanceof Slide)){
			// slide replacements, mapped anew to the panel.
			this.slideTransform = null;
			this.repaint();
		} 
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		Slide slide = getSlide();
		updateTransform();
		if (e.isControlDown() && slide != null) {
			// Control click => edit the slide
			PropertyEditorSheet sheet = 
				new PropertyEditorSheet(slide);
			sheet.setVisible(true);
			return;
		}
		Point2D.Double p = new Point2D.Double(e.getX(), e.getY());
		Point2D stagePoint = new Point2D.Double();
		inverseTransform.transform(p, stagePoint);
		final Point3d clickPosition = new Point3d(stagePoint.getX(), stagePoint.getY(), 0);
		if (e.isAltDown() && slide != null) {
			// Alt - move to a mark.
			SlideMark mark = slide.nearestMark(clickPosition);
			if (mark != null) {
				setTargetPosition(mark.getPosition());
				return;
			}			
		}
		// A simple click sets the target position.
		setTargetPosition((Point3d) clickPosition);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
	}
	
	/**
	 * A drag has been recognized, start dragging the current slide.
	 */
	@Override
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		if (this.getSlide() == null)
			return;
		Image image;   // A drag representation for the slide.
		Cursor cursor;  // A cursor for the drag operation.
		
		// Describe the input to the drag source.
		switch (dge.getDragAction()) 
		{	
			case DnDConstants.ACTION_COPY : cursor = DragSource.DefaultCopyDrop; break;
			case DnDConstants.ACTION_MOVE : cursor = DragSource.DefaultMoveDrop; break;
			default : return;
		}
		
		// Create an adapter for the drag source.
		java.awt.dnd.DragSourceListener dsl = new java.awt.dnd.DragSourceListener() 
		{
			public void dragEnter(java.awt.dnd.DragSourceDragEvent e) 
			{
				logger.info("dragSourceAdapter.dragEnter()" + e);
			}
			public void dragOver(java.awt.dnd.DragSourceDragEvent e) 
			{
			}
			public void dropActionChanged(java.awt.dnd.DragSourceDragEvent e) 
			{
				logger.info("dragSourceAdapter.dropActionChanged()" + e);
			}
			public void dragExit(java.awt.dnd.DragSourceEvent e) 
			{
				logger.info("dragSourceAdapter.dragExit()" +e );
			}
			public void dragDropEnd(java.awt.dnd.DragSourceDropEvent dsde) 
			{
				logger.info("dsde=" + dsde + " context=" + dsde.getDragSourceContext() + " action=%d" + dsde.getDropAction() );
		        Transferable t =  dsde.getDragSourceContext().getTransferable();
		        DataFlavor fvs [] = t.getTransferDataFlavors();
		        for (DataFlavor fv: fvs) {
		        	logger.info("\t drop flavours=" + fv.toString());
		        }
			}
		};

		final int width = getWidth();
		final int height = getHeight();
		
		if (DragSource.isDragImageSupported() == true) 
		{
        	image = createImage(width, height);
        	Graphics2D g = (Graphics2D) image.getGraphics();
        	paintComponent(g);

        	dge.startDrag(cursor,
        				image,
        				new Point(- (int) dge.getDragOrigin().x, - (int)dge.getDragOrigin().y),
        				getSlide(),
        				dsl);
		} 
		else 
		{
        	dge.startDrag(cursor,
        				this.getSlide(),
			  			dsl);
		} 
	}
	
	
}
