/*
 * Shows any JavaBean's properties in a two-column table window and writes edits back through the
 * bean's setters. PropertyTableData introspects the target once, sorts its properties by display
 * name and caches each value as text made by formatValue. An edit is turned into a value by
 * parseValue, passed to the setter, and then read back through the getter for display. The window
 * registers itself through the target's addPropertyChangeListener, found by reflection, so outside
 * changes refresh the matching row; dispose removes it again. PopupMouseListener offers a menu of
 * allowed values whose pick ChoiceListener sends back through setValueAt, and on a popup trigger
 * it opens a nested sheet on the property's current value.
 */
package dortatia.ui;

import lunchbox.Bagel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.CellEditor;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class PropertyEditorSheet extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = -5881113980844955476L;

	private static final String loggerName = "dortatia.ui.PropertyEditorSheet";
	final static Logger logger = Logger.getLogger(loggerName);
	
   /**
    * The bean being edited; PropertyTableData reads and writes properties only through this field.
    */
   protected Object target;
   protected JTable table;
   protected PropertyTableData tableModel;

   /**
    * Demo entry: opens a sheet on a new Bagel that also carries a ChangePrinter, so change events
    * it fires are echoed to standard output.
    */
   public static void main ( String[] args ) {
      Bagel b = new Bagel();
      b.addPropertyChangeListener(new ChangePrinter());
	new PropertyEditorSheet(b);
   }
   
   /**
    * target is assigned first because the model's constructor introspects it and sets the title.
    * The window starts listening to the target only after table is assigned, because
    * propertyChange reaches updateValue, which dereferences sheet.table.
    */
   public PropertyEditorSheet(Object target) {
	  this.target = target;
	  setBounds(50,50,400,300);

	  getContentPane().setLayout(new BorderLayout());
      tableModel = new PropertyTableData(this, this.target);

      table = new JTable(tableModel);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.addMouseListener(new PopupMouseListener(this));
      
      JScrollPane scrollpane = new JScrollPane();
      scrollpane.setViewportView(table);
      getContentPane().add(scrollpane, BorderLayout.CENTER);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // The listener method is looked up by reflection so any object can be edited. A target
      // without a public addPropertyChangeListener(PropertyChangeListener), or one whose call
      // throws, is still shown, but outside changes do not refresh its rows.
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
	  // Mirrors the constructor's registration and ignores any failure the same way, so a target
	  // without the method still disposes normally.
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
    * Returns null, so no menu is shown, unless column is the model's value column and there is at
    * least one choice. Otherwise each choice becomes an item labelled with its toString, and all
    * items share one ChoiceListener bound to this row and column.
    */
   final JPopupMenu createPopupMenu(int row, int column, Object[] choices) {
      if (column != 1) {
         return null;
      }

      if (choices == null || choices.length <= 0) {
         return null;
      }

      JPopupMenu pm = new JPopupMenu();
      ActionListener listener = new ChoiceListener(this, row, column);

      for (Object item : choices) {
         // The label doubles as the item's action command, which ChoiceListener sends to
         // setValueAt as the new text. It must therefore be text that parseValue can read back for
         // the property's type; an enum constant's toString matches the enum lookup there.
         String choice = item.toString();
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
	   // Events from any other source are ignored, so only rows of this sheet's own target are
	   // updated.
	   if (evt.getSource() != target)
		   return;
	   // The event's property name is matched against the display names in column 0.
	   tableModel.updateValue(evt.getPropertyName(), evt.getNewValue());
   }

	/**
	 * Turns a value into the comma-separated text shown in the table, in the component order the
	 * parse methods read back. For example, Dimension(640,480) gives "640,480", Insets(top 1, left
	 * 2, bottom 3, right 4) gives "2,1,4,3", and a Color gives only red, green and blue. The first
	 * matching branch wins, Tuple3d also covers Point3d and Vector3d, and a type without a branch
	 * uses its toString.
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
	 * Converts cell text back into a value of dataType, or returns null, which setValueAt takes as
	 * "leave the property unchanged". Null text gives null, as do an enum name with no constant
	 * whose toString equals the trimmed text, a type with no branch below, and any exception
	 * thrown while parsing.
	 */
	public static Object parseValue(String argument, Class<?> dataType) {
	      Object result = null;
	      try {
	         if (argument == null) {
	        	 result = null;
	         } else {
	        	 String dataTypeName = dataType.getName();
	        	 if (dataType.isEnum()) {
	        		 Object[] consts = dataType.getEnumConstants();
	        		 for (Object cobj : consts) {
	        			 if (cobj.toString().equals(argument.trim())) {
	        				 return cobj;
	        			 }
	        		 }
	        		 return null;
	        	 } else if (dataType.equals(Point.class)) {
	        		 // parseIntArray always returns four slots, so missing components read as 0:
	        		 // "5" becomes Point(5,0), and tokens past the fourth are dropped.
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Point(vals[0], vals[1]);
	        	 } else if (dataType.equals(Point3d.class)) {
	        		 // parseDoubleArray is sized by the token count, so too few components make
	        		 // the vecmath array constructor fail. For example, "1,2" for a Point3d fails,
	        		 // and the catch below turns that into null.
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
	        		 // Any text other than "true", in any letter case, yields false rather than
	        		 // null.
	        		 result = new Boolean(argument); 
	        	 } else if( dataTypeName.equals("java.awt.Dimension") ) {
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Dimension(vals[0], vals[1]); 
	        	 } else if( dataTypeName.equals("java.awt.Insets") ) { 
	        		 int[] vals = parseIntArray(argument);
	        		 // Insets takes top, left, bottom, right, while the text lists left, top,
	        		 // right, bottom as formatValue writes it; this is why the indexes are
	        		 // reordered.
	        		 result = new Insets(vals[1], vals[0], vals[3], vals[2]);
	        	 } else if( dataTypeName.equals("java.awt.Rectangle") ) { 
	        		 int[] vals = parseIntArray(argument);
	        		 result = new Rectangle(vals[0], vals[1], vals[2], vals[3]);
	        	 } else if( dataType.equals(Color.class) ) { 
	        		 int[] vals = parseIntArray(argument);
	        		 // Only three components are used, so the parsed Color is opaque. new Color
	        		 // throws for a component outside 0 to 255, and the catch turns that into
	        		 // null.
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
	 * Reads up to four comma-separated integers into a fixed array of four and leaves unread slots
	 * at 0. "10,20" gives {10,20,0,0}, while "10, 20" throws because Integer.parseInt rejects the
	 * space in " 20".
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
	 * Unlike parseIntArray, the array holds exactly as many values as there are tokens.
	 * Double.parseDouble trims whitespace, so "1, 2.5" gives {1.0, 2.5}.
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

	/**
	 * Table model over the target's properties: column 0 holds each display name and column 1 the
	 * cached formatted value. Rows follow the sorted descriptors, so row i of cells and element i
	 * of descriptors describe the same property.
	 */
	static class PropertyTableData extends AbstractTableModel {
		   private static final long serialVersionUID = 8600964374900703016L;
		   protected String cells[][];
		   protected int rowCount = 0;
		   protected Vector descriptors;
		   final PropertyEditorSheet sheet;
	   
		   /**
		    * Introspects the class of the sheet's target and titles the window with the bean's
		    * name. Any exception is printed and shown in a warning dialog instead of being thrown.
		    */
		   public PropertyTableData(PropertyEditorSheet sheet, Object obj) {
			   this.sheet = sheet;
			   try {
				   // analyze the bean (get property information)
				   BeanInfo info = Introspector.getBeanInfo(sheet.target.getClass());
		
				   BeanDescriptor beanDesc = info.getBeanDescriptor();
				   sheet.setTitle("Editing "+beanDesc.getName());
			   
				   // find all the property descriptors
				   PropertyDescriptor propDescriptors[] = info.getPropertyDescriptors();
				   // sort and save the property descriptors
				   rowCount = propDescriptors.length;
				   // Insertion sort by display name, ignoring case. Each descriptor goes before
				   // the first kept one that compares strictly greater, so equal names keep
				   // introspection order. For example, inserting "Bounds" into [alpha, Color]
				   // places it between them.
				   descriptors = new Vector(rowCount);
				   for (int i=0; i<rowCount; i++) {
					   String key = propDescriptors[i].getDisplayName();
					   boolean done = false;
					   for (int j=0; j<descriptors.size(); j++) {
						   PropertyDescriptor pd = (PropertyDescriptor)descriptors.elementAt(j);
						   String msg = pd.getDisplayName();
						   if ( key.compareToIgnoreCase(msg)<0 ) {
							   descriptors.insertElementAt(propDescriptors[i], j);
							   done = true;
							   break;
						   }
					   }
					   if ( !done )
						   descriptors.addElement(propDescriptors[i]);
				   }
				   // fill the cell array with the property names and values
				   cells = new String[rowCount][2];
				   for (int i=0; i<rowCount; i++) {
					   PropertyDescriptor pd = (PropertyDescriptor)descriptors.elementAt(i);
					   cells[i][0] = pd.getDisplayName();
					   // get the value of the property
					   Object args[] = null;
					   Method reader = pd.getReadMethod();
					   // Only a no-argument getter is called. A write-only property, or a getter
					   // that throws, shows the text "error" instead of a value.
					   if ( (reader != null) && (reader.getParameterTypes().length == 0) ) {
						   try {
							   Object result = reader.invoke(sheet.target, args);
							   cells[i][1] = PropertyEditorSheet.formatValue(result);
						   } catch (Throwable mex) {
							   cells[i][1] = "error";
						   }
					   } else {
						   cells[i][1] = "error";
					   }
				   }
			   } catch (Exception ex) {
				   ex.printStackTrace();
				   JOptionPane.showMessageDialog(sheet, "Error: " + ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
			   }
		   }
	   
		   /**
		    * Refreshes the first row whose display name equals propertyName and notifies the table
		    * for that row; a name with no row changes nothing.
		    */
		   public void updateValue(String propertyName, Object newValue) {
			   // update the displayed value of the named property
			   for (int i=0; i<rowCount; i++) {
				   if (propertyName.equals(cells[i][0])) {
					   cells[i][1] = PropertyEditorSheet.formatValue(newValue);
					   sheet.table.tableChanged(new TableModelEvent(this, i));
					   sheet.table.repaint();
					   break;
				   }
			   }
		   }

		   @Override
		   public int getRowCount() { return rowCount; }
	   
		   @Override
		   public int getColumnCount() { return 2; }
	   
		   @Override
		   public String getColumnName(int column) { return column==0 ? "Property" : "Value"; }
	   
		   @Override
		   public boolean isCellEditable(int row, int column) {
			   // Only the value column accepts edits, which is why setValueAt below does not check
			   // the column.
			   return (column == 1);
		   }
	   
		   @Override
		   public Object getValueAt(int row, int column) {
			   // Out-of-range rows and columns give an empty string rather than throwing.
			   if ((row < 0) || row >= getRowCount()) {
				   return "";
			   }

			   switch (column) {
			   case 0:
				   return cells[row][0];
			   case 1:
				   return cells[row][1];
			   }
			   return "";
		   }

		   /**
		    * Lists the values offered in a menu for a value cell, tried in order. First comes
		    * whatever a public no-argument method named after the property plus "Tags" returns on
		    * the target, e.g. modeTags() for a property "mode". Next come true and false for a
		    * primitive boolean. Otherwise the enum constants are returned, which are null for a
		    * non-enum type, so no menu appears.
		    */
		   Object[] getChoices(int row, int column){
			   if ((column != 1) || (row < 0) || (row >= getRowCount())) {
				   return null;
			   }

			   PropertyDescriptor pd = (PropertyDescriptor)descriptors.elementAt(row);
			   Class<?> propertyType = pd.getPropertyType();
			   if (propertyType == null) {
				   return null;
			   }

			   try {
				   // Any failure, including a missing method or a result that is not an Object[],
				   // falls through to the type-based choices.
				   Method tagsMethod = sheet.target.getClass().getMethod(pd.getName() + "Tags", (Class[])null);
				   if (tagsMethod != null) {
					   return (Object[])tagsMethod.invoke(sheet.target, (Object[])null);
				   }
			   } catch (Throwable e) {
				   ;
			   }

			   String choices[] = new String[2];
			   choices[0] = "true";
			   choices[1] = "false";

			   if (propertyType.equals(Boolean.TYPE)) {
				   return choices;
			   }

			   return propertyType.getEnumConstants();
		   }

		   /**
		    * Reads the live value through the getter, not the cached text. Null is returned for a
		    * bad cell, no usable getter, a failed call or a null value, and callers cannot tell
		    * these apart.
		    */
		   Object getPropertyValue(int row, int column){
			   if ((column != 1) || (row < 0) || (row >= getRowCount())) {
				   return null;
			   }

			   PropertyDescriptor pd = (PropertyDescriptor)descriptors.elementAt(row);
			   PropertyEditorSheet.logger.severe(String.format("property name:%s type:%s", pd.getDisplayName(), pd.getClass().getName()));
			   Object args[] = null;
			   Method reader = pd.getReadMethod();
			   if ( (reader != null) && (reader.getParameterTypes().length == 0) ) {
				   try {
					   return reader.invoke(sheet.target, args);
				   } catch (Throwable mex) {
				   }
			   }               
			   return null;
		   }// getPropertyValue(row, column)

		   /**
		    * Parses the text by the property's type and calls the setter. A null parse result, or
		    * a setter that does not take exactly one argument, leaves both the target and the cell
		    * unchanged.
		    */
		   @Override
		   public void setValueAt(Object value, int row, int column) {
			   if ((row < 0) || (row >= getRowCount())) {
				   return;
			   }

			   String str = value.toString();
			   PropertyDescriptor pd = (PropertyDescriptor)descriptors.elementAt(row);
			   Object newVal = PropertyEditorSheet.parseValue(str, pd.getPropertyType());
			   if (newVal == null)
				   return;

			   Object args[] = new Object[1];
			   args[0] = newVal;

			   Method writer = pd.getWriteMethod();
			   Method reader = pd.getReadMethod();
			   if ( (writer == null) || (writer.getParameterTypes().length != 1) )
				   return;

			   try {
				   writer.invoke(sheet.target, args);
			   } catch (InvocationTargetException itx) {
				   Throwable t = itx.getCause();
				   JOptionPane.showMessageDialog(sheet, "Error: " + t + "\n" + t.getMessage()
						   , "Warning", JOptionPane.WARNING_MESSAGE);

			   } catch (Exception e) {
				   e.printStackTrace();
				   JOptionPane.showMessageDialog(sheet, "Error: " + e.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
			   }
			   // Re-reading through the getter lets the cell show what the target actually kept, also
			   // after a refused write; without a getter the written value stays.
			   if (reader != null)
				   value = getPropertyValue(row, 1);
			   cells[row][1] = PropertyEditorSheet.formatValue(value); // display formatted value
		   }// setValueAt(value, row, column)
	   }

	/**
	 * Prints each change event to standard output, showing null values as <null>; only main
	 * attaches it.
	 */
	static class ChangePrinter implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String oldString = evt.getOldValue() == null ? "<null>" : evt.getOldValue().toString();
			String newString = evt.getNewValue() == null ? "<null>" : evt.getNewValue().toString();
			System.out.printf("property %s old=%s new=%s\n", evt.getPropertyName(), oldString, newString);
		}
	}

	static class PopupMouseListener extends MouseAdapter {
		final PropertyEditorSheet sheet;

		/**
		 * On a popup trigger, opens a separate sheet on the clicked cell's current value, so an
		 * object-valued property's own properties can be edited in their own window. On other
		 * presses over a value cell that has choices, cancels any open edit and shows the choice
		 * menu at the pointer.
		 */
		private void handleMouse(MouseEvent e) {
			Point pnt = new Point(e.getX(), e.getY());
			int col = sheet.table.columnAtPoint(pnt);
			int row = sheet.table.rowAtPoint(pnt);
		      Object[] choices = sheet.tableModel.getChoices(row, col);
		      if (e.isPopupTrigger()) {
		    	  Object prop = sheet.tableModel.getPropertyValue(row, col);
		    	  // Nothing opens for the name column, rows outside the table or null values,
		    	  // since getPropertyValue returns null for all of them.
		    	  if (prop == null) {
		    		  return;
		    	  }
		    	  PropertyEditorSheet.logger.finer(">>> class=" + prop.getClass().getSimpleName());
		    	  new PropertyEditorSheet(prop);
		    	  if (prop instanceof PropertyDescriptor) {
		    		  PropertyEditorSheet.logger.finer(">>> NOT INDEXED <<<");
		    	  } else if (prop instanceof IndexedPropertyDescriptor) {
		    		  PropertyEditorSheet.logger.finer(">>> INDEXED <<<");
		    	  }
		      } else {
		    	if (sheet.table.isEnabled() && choices != null) {
		    		// map "view" column index to "model" column index
		    		String columnName = sheet.table.getColumnName(col);
		    		TableColumn column = sheet.table.getColumn(columnName);
		    		int modelCol = column.getModelIndex();
			    	// rowAtPoint gives -1 for a point below the last row, which this check filters
			    	// out.
			    	if (row >= 0 && row < sheet.table.getRowCount()) {
			    		// Cancelling first keeps an open cell editor from committing its text over
			    		// the value picked from the menu.
			    		sheet.stopEditing();
			    		JPopupMenu menu = sheet.createPopupMenu(row, modelCol, choices);
			    		if (menu != null && menu.getComponentCount() > 0)
			    			menu.show(sheet.table, pnt.x, pnt.y);
			    	}
			    }
		      }
		  }

		  /**
		   * Both press and release go through handleMouse because platforms differ on which of the
		   * two reports isPopupTrigger.
		   */
		  @Override
		  public void mousePressed(MouseEvent e) {
			  handleMouse(e);
		  }
	  
		  @Override
		  public void mouseReleased(MouseEvent e) {
			  handleMouse(e);
		  }
		  PopupMouseListener(PropertyEditorSheet sheet) {
			  this.sheet = sheet;
		  }
	}

	/**
	 * Writes the picked item's action command, which is its label, to the remembered cell through
	 * JTable.setValueAt. That call reaches PropertyTableData.setValueAt, so the text passes
	 * through parseValue to the setter.
	 */
	static class ChoiceListener implements ActionListener {
		  final PropertyEditorSheet sheet;
	      private final int row;
		  private final int column;

		  ChoiceListener(PropertyEditorSheet sheet, int row, int column) {
			  this.sheet = sheet;
			  this.row = row;
			  this.column = column;
		  }
	     @Override
	     public void actionPerformed(ActionEvent e) {
	        sheet.table.setValueAt(e.getActionCommand(), row, column);
	     }
	  }
}
