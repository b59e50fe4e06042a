package dortatia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Writes the chosen item's text into the remembered cell, and the model's setValueAt then parses
 * it and calls the setter.
 */
class PropertyEditorSheet$3 implements ActionListener {
	  final PropertyEditorSheet sheet;
      private final int row;
	  private final int column;

	  PropertyEditorSheet$3(PropertyEditorSheet sheet, int row, int column) {
		  this.sheet = sheet;
		  this.row = row;
		  this.column = column;
	  }
     @Override
     public void actionPerformed(ActionEvent e) {
        sheet.table.setValueAt(e.getActionCommand(), row, column);
     }
  }
