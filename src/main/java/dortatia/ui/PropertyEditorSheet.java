package dortatia.ui;

import lunchbox.Bagel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.CellEditor;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * A frame that lists the bean properties of one target object in a two-column table and writes
 * edits back through the property setters. It also listens to the target, so the table follows
 * changes made elsewhere.
 */
public class PropertyEditorSheet extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = -5881113980844955476L;

	private static final String loggerName = "dortatia.ui.PropertyEditorSheet";
	final static Logger logger = Logger.getLogger(loggerName);
	
   protected Object target;
   protected JTable table;
   protected PropertyEditorSheet$PropertyTableData tableModel;

   /**
    * Opens a sheet on a Bagel and adds a second listener that prints every property change to
    * standard output.
    */
   public static void main ( String[] args ) {
      Bagel b = new Bagel();
      b.addPropertyChangeListener(new PropertyEditorSheet$1());
	new PropertyEditorSheet(b);
   }
   
   public PropertyEditorSheet(Object target) {
	  this.target = target;
	  setBounds(50,50,400,300);

	  getContentPane().setLayout(new BorderLayout());
      // The model reads this.target, so target has to be assigned before the model is built.
      tableModel = new PropertyEditorSheet$PropertyTableData(this, this.target);

      table = new JTable(tableModel);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.addMouseListener(new PropertyEditorSheet$2(this));
      
      JScrollPane scrollpane = new JScrollPane();
      scrollpane.setViewportView(table);
      getContentPane().add(scrollpane, BorderLayout.CENTER);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // The sheet registers itself by reflection, so any object with
      // addPropertyChangeListener(PropertyChangeListener) gets live updates. Objects without that
      // method show a static snapshot, and the lookup failure is ignored.
      try {
    	  Class<?> params[] = new Class[1];
    	  params[0] = PropertyChangeListener.class;
    	  Method methodListener = this.target.getClass().getMethod("addPropertyChangeListener", params);
    	  if (methodListener != null)
    		  methodListener.invoke(this.target, this);
      } catch (Throwable t) {
    	  ;
      }
      setVisible(true);
   }
   
   /* (non-Javadoc)
	 * @see java.awt.Window#dispose()
	 */
	@Override
	public void dispose() {
	  // This mirrors the registration in the constructor, so the target stops referring to a
	  // disposed frame. A missing method is ignored the same way.
	  try {
	    	  Class<?> params[] = new Class[1];
	    	  params[0] = PropertyChangeListener.class;
	    	  Method methodListener = this.target.getClass().getMethod("removePropertyChangeListener", params);
	    	  if (methodListener != null)
	    		  methodListener.invoke(this.target, this);
	    } catch (Throwable t) {
	    	  ;
	    }
		super.dispose();
	}

   // Cancels any cell edit in progress.
   final void stopEditing() {
      CellEditor ce = table.getCellEditor();
      if (ce != null) {
         ce.cancelCellEditing();
      }
   }

   /**
    * Returns null unless the column is the value column (model index 1) and there is at least one
    * choice. One listener serves every item, and the chosen item's text becomes the action
    * command.
    */
   final JPopupMenu createPopupMenu(int row, int column, Object[] choices) {
      if (column != 1) {
         return null;
      }

      if (choices == null || choices.length <= 0) {
         return null;
      }

      JPopupMenu pm = new JPopupMenu();
      ActionListener listener = new PropertyEditorSheet$3(this, row, column);

      for (Object choice2 : choices) {
         String choice = choice2.toString();
         JMenuItem mi = new JMenuItem();
         mi.setText(choice);
         mi.addActionListener(listener);
         pm.add(mi);
      }

      return pm;
   }
   
   @Override
   public void propertyChange(PropertyChangeEvent evt) {
	   logger.entering(loggerName, "propertyChange", String.format("(\"%s\", %s, %s)", evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
	   // Events from any other source are dropped, because rows are looked up by name only.
	   if (evt.getSource() != target)
		   return;
	   tableModel.updateValue(evt.getPropertyName(), evt.getNewValue());
   }

	/**
	 * Renders a value as comma-separated numbers that parseValue can read back. For example, a
	 * Rectangle at 10,20 sized 30x40 gives "10,20,30,40". A Color gives "r,g,b" without alpha, and
	 * null gives the text "null".
	 */
	public static String formatValue(Object value) {
		String result = "null";
	      if ( value != null ) {
	         if (value instanceof Dimension) {
	            Dimension dim = (Dimension)value;
	            result = String.valueOf(dim.width) + "," + String.valueOf(dim.height);
	         } else if (value instanceof Point) {
		            Point point = (Point)value;
		            result = point.x + "," + point.y;
	         } else if (value instanceof Dimension) {
		            Dimension dim = (Dimension)value;
		            result = dim.width + "," + dim.height;
	         } else if (value instanceof Insets) {
	            Insets ins = (Insets)value;
	            result = String.valueOf(ins.left)   + "," +
	                            String.valueOf(ins.top)    + "," +
	                            String.valueOf(ins.right)  + "," +
	                            String.valueOf(ins.bottom);
	         } else if (value instanceof Rectangle) {
	            Rectangle rect = (Rectangle)value;
	            result = rect.x     + "," +
	                            rect.y     + "," +
	                            rect.width + "," +
	                            rect.height;
	         } else if (value instanceof Rectangle2D.Double) {
		            Rectangle2D.Double rect = (Rectangle2D.Double)value;
		            result = rect.x     + "," +
		                            rect.y     + "," +
		                            rect.width + "," +
		                            rect.height;
		         } else if (value instanceof Color) {
		        	 Color color = (Color)value;
		        	 result = String.valueOf(color.getRed()) + "," + String.valueOf(color.getGreen()) + "," + String.valueOf(color.getBlue());
		         } else if (value instanceof Tuple3d) {
		        	 Tuple3d t3d = (Tuple3d)value;
		        	 result = String.valueOf(t3d.x) + "," + t3d.y + "," + t3d.z;
		         } else if (value instanceof Tuple2d) {
		        	 Tuple2d t2d = (Tuple2d)value;
		        	 result = String.valueOf(t2d.x) + "," + t2d.y;
		         } else {
	            result = value.toString();
	         }
	      } else {
	         result = "null";
	      }
	      return result;
	}
	
	/**
	 * Converts edited text to the given type. It returns null for a null argument, an unmatched
	 * enum name, an unlisted type or any parse failure, and callers treat null as "write nothing".
	 */
	public static Object parseValue(String argument, Class<?> dataType) {
	      Object result = null;
	      try {
	         if (argument == null) {
	        	 result = null;
	         } else {
	        	 String dataTypeName = dataType.getName();
	        	 // Enum constants are compared by toString against the trimmed text, so
	        	 // surrounding spaces are accepted here.
	        	 if (dataType.isEnum()) {
	        		 Object[] consts = dataType.getEnumConstants();
	        		 for (Object cobj : consts) {
	        			 if (cobj.toString().equals(argument.trim())) {
	        				 return cobj;
	        			 }
	        		 }
	        		 return null;
	        	 } else if (dataType.equals(Point.class)) {
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Point(vals[0], vals[1]);
	        	 } else if (dataType.equals(Point3d.class)) {
	        		 double[] vals = parseDoubleArray(argument);
	        		 result = new Point3d(vals);
	        	 } else if (dataType.equals(Vector3d.class)) {
	        		 double[] vals = parseDoubleArray(argument);
	        		 result = new Vector3d(vals);
	        	 } else if (dataType.equals(Vector2d.class)) {
	        		 double[] vals = parseDoubleArray(argument);
	        		 result = new Vector2d(vals);
	        	 } else if (dataType.equals(Point2d.class)) {
	        		 double[] vals = parseDoubleArray(argument);
	        		 result = new Point2d(vals);
	        	 } else if (dataType.equals(Matrix3d.class)) {
	        		 double[] vals = parseDoubleArray(argument);
	        		 result = new Matrix3d(vals);
	        	 } else if( dataTypeName.equals("java.lang.String") ) {
	        		 result = argument; 
	        	 } else if( dataTypeName.equals("int") ) {
	        		 result = new Integer(argument); 
	        	 } else if( dataTypeName.equals("long") ) {
	        		 result = new Long(argument); 
	        	 } else if( dataTypeName.equals("float")) {
	        		 result = new Float(argument); 
	        	 } else if( dataTypeName.equals("double")) {
	        		 result = new Double(argument); 
	        	 } else if( dataTypeName.equals("boolean") ) {
	        		 result = new Boolean(argument); 
	        	 } else if( dataTypeName.equals("java.awt.Dimension") ) {
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Dimension(vals[0], vals[1]); 
	        	 } else if( dataTypeName.equals("java.awt.Insets") ) { 
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Insets(vals[1], vals[0], vals[3], vals[2]);
	        	 } else if( dataTypeName.equals("java.awt.Rectangle") ) { 
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Rectangle(vals[0], vals[1], vals[2], vals[3]);
	        	 } else if( dataType.equals(Color.class) ) { 
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Color(vals[0], vals[1], vals[2]);
	        	 } else if( dataType.equals(Rectangle2D.Double.class) ) { 
	        		 double[] vals = parseDoubleArray(argument);
	        		 result = new Rectangle2D.Double(vals[0], vals[1], vals[2], vals[3]);
	        	 } else {
	        		 result = null;
	        	 }
	         }
	      } catch (Exception ex) {
	    	  System.out.printf("caught %s\n", ex);
	    	  result = null;
	      } catch (Throwable ex) {
	    	  System.out.printf("caught %s\n", ex);
	    	  result = null;
	      }
	      return result;
	}
	
	/**
	 * Always returns four ints: missing fields stay 0 and extra fields are ignored, so "3,4" gives
	 * {3,4,0,0}. Tokens are not trimmed, so "3, 4" throws NumberFormatException.
	 */
	public static int[] parseIntArray(String argument) {
	      int[] result = new int[4];

	      StringTokenizer tokens = new StringTokenizer(argument, ",");
	      for (int idx = 0; (idx < result.length) && (tokens.hasMoreTokens()); idx++) {
	         String token = tokens.nextToken();
	         result[idx] = Integer.parseInt(token);
	      }
	      return result;
	}
	
	/**
	 * The array length equals the token count, and StringTokenizer skips empty tokens. As a
	 * result, "1,,2" gives {1.0, 2.0}, and too few values make the vecmath constructor throw.
	 */
	public static double[] parseDoubleArray(String argument) {

		StringTokenizer tokens = new StringTokenizer(argument, ",");
		double[] result = new double[tokens.countTokens()];

		int idx = 0;
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			result[idx++] = Double.parseDouble(token);
		}
		return result;
	}

}
