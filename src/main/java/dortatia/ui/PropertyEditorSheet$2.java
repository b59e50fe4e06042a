package dortatia.ui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;

/**
 * Press and release are both routed to handleMouse because the popup trigger arrives on press on
 * some platforms and on release on others.
 */
class PropertyEditorSheet$2 extends MouseAdapter {
	final PropertyEditorSheet sheet;

	private void handleMouse(MouseEvent e) {
		Point pnt = new Point(e.getX(), e.getY());
		int col = sheet.table.columnAtPoint(pnt);
		int row = sheet.table.rowAtPoint(pnt);
	      // Clicks outside the table give -1 for the row or column, which getChoices rejects.
	      Object[] choices = sheet.tableModel.getChoices(row, col);
	      // The popup trigger opens a nested sheet on the clicked property's current value, so a
	      // compound value can be edited in its own window.
	      if (e.isPopupTrigger()) {
	    	  Object prop = sheet.tableModel.getPropertyValue(row, col);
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
	    	// A plain click on a cell that has choices cancels any edit in progress and then shows
	    	// the choices as a menu at the click point.
	    	if (sheet.table.isEnabled() && choices != null) {
	    		// map "view" column index to "model" column index
	    		String columnName = sheet.table.getColumnName(col);
	    		TableColumn column = sheet.table.getColumn(columnName);
	    		// The view index is mapped to the model index because createPopupMenu accepts only
	    		// model column 1.
	    		int modelCol = column.getModelIndex();
		    	if (row >= 0 && row < sheet.table.getRowCount()) {
		    		sheet.stopEditing();
		    		JPopupMenu menu = sheet.createPopupMenu(row, modelCol, choices);
		    		if (menu != null && menu.getComponentCount() > 0)
		    			menu.show(sheet.table, pnt.x, pnt.y);
		    	}
		    }
	      }
	  }

	  @Override
	  public void mousePressed(MouseEvent e) {
		  handleMouse(e);
	  }
	  
	  @Override
	  public void mouseReleased(MouseEvent e) {
		  handleMouse(e);
	  }
	  PropertyEditorSheet$2(PropertyEditorSheet sheet) {
		  this.sheet = sheet;
	  }
}
