package dortatia.ui;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per bean property, sorted by display name. Values are kept as formatted
 * text, and descriptors and cells share the same row order.
 */
class PropertyEditorSheet$PropertyTableData extends AbstractTableModel {
	   private static final long serialVersionUID = 8600964374900703016L;
	   protected String cells[][];
	   protected int rowCount = 0;
	   protected Vector descriptors;
	   final PropertyEditorSheet sheet;
	   
	   public PropertyEditorSheet$PropertyTableData(PropertyEditorSheet sheet, Object obj) {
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
				   // Only getters with no parameters are read. Properties without one, or whose
				   // getter throws, show "error".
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
			   // Introspection failures are reported in a dialog rather than thrown out of the
			   // frame's constructor.
			   JOptionPane.showMessageDialog(sheet, "Error: " + ex.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
		   }
	   }
	   
	   /**
	    * The property name is matched against the display-name column. Only the first matching row
	    * is updated, and names with no row are ignored.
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
		   // Only the value column is editable, and edits arrive as text in setValueAt.
		   return (column == 1);
	   }
	   
	   @Override
	   public Object getValueAt(int row, int column) {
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
	    * Choices come first from a target method named <propertyName>Tags() that returns Object[].
	    * Otherwise booleans offer "true" and "false", enums offer their constants, and other types
	    * return null.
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
	    * Returns the live property value rather than its text, or null when there is no
	    * parameterless getter or the getter throws.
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

	   @Override
	   public void setValueAt(Object value, int row, int column) {
		   if ((row < 0) || (row >= getRowCount())) {
			   return;
		   }

		   // The value is parsed first, and a null result leaves both the target and the cell
		   // unchanged.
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
