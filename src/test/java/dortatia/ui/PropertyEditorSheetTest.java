/*
 * Drives PropertyEditorSheet through its table model: strings written to column 1 are converted
 * and set on the bean, bean changes come back into the table, and value menus come from tag
 * methods, enum constants and booleans. A Bagel and the Pot bean below, which has no BeanInfo,
 * supply the properties.
 */
package dortatia.ui;

import static org.junit.Assert.*;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import lunchbox.Bagel;
import lunchbox.Fruit;

import org.junit.Test;

public class PropertyEditorSheetTest {

    /** A bean with no BeanInfo: a tagged string, an enum, insets and a boolean */
    public static class Pot {
        String colour = "red";
        Fruit fruit = Fruit.APPLE;
        Insets margin = new Insets(0, 0, 0, 0);
        boolean lid;
        String note;

        public String getColour() { return colour; }
        public void setColour(String colour) { this.colour = colour; }
        /**
         * The sheet's choices for colour are expected to be exactly these tags.
         */
        public Object[] colourTags() { return new Object[] {"red", "blue"}; }
        public Fruit getFruit() { return fruit; }
        public void setFruit(Fruit fruit) { this.fruit = fruit; }
        public Insets getMargin() { return margin; }
        public void setMargin(Insets margin) { this.margin = margin; }
        public boolean isLid() { return lid; }
        public void setLid(boolean lid) { this.lid = lid; }
        /**
         * Note has a setter only; the sheet still shows the value it last wrote.
         */
        public void setNote(String note) { this.note = note; }
    }

    /**
     * Linear scan of the name column; -1 for an unknown name.
     */
    static int row(PropertyEditorSheet sheet, String name) {
        for (int i = 0; i < sheet.tableModel.getRowCount(); i++)
            if (name.equals(sheet.tableModel.getValueAt(i, 0)))
                return i;
        return -1;
    }

    @Test
    public void bagelSheetListsItsPropertiesAndFollowsChanges() throws Exception {
        Bagel bagel = new Bagel();
        PropertyEditorSheet sheet = new PropertyEditorSheet(bagel);
        try {
            for (String name : new String[] {"name", "toasted", "filledWithSmokedSalmon", "filledWithCreamCheese"})
                assertTrue(name, row(sheet, name) >= 0);

            // The string "true" is converted to the boolean property's type before the setter
            // runs.
            sheet.tableModel.setValueAt("true", row(sheet, "toasted"), 1);
            assertTrue(bagel.isToasted());

            bagel.setName("Sesame");
            // The empty task flushes the event queue, so the sheet's update after the bean's
            // change has reached the table.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("Sesame", sheet.tableModel.getValueAt(row(sheet, "name"), 1));
        } finally {
            sheet.dispose();
        }
    }

    @Test(timeout = 20000) // a wrong error waits in its dialog
    public void typedValuesAndChoices() {
        Pot pot = new Pot();
        PropertyEditorSheet sheet = new PropertyEditorSheet(pot);
        try {
            sheet.tableModel.setValueAt("1,2,3,4", row(sheet, "margin"), 1);
            // The four numbers are read as left, top, right, bottom, while the Insets constructor
            // takes top, left, bottom, right: 1,2,3,4 becomes Insets(2, 1, 4, 3).
            assertEquals("left,top,right,bottom", new Insets(2, 1, 4, 3), pot.getMargin());
            assertEquals("1,2,3,4", sheet.tableModel.getValueAt(row(sheet, "margin"), 1));
            sheet.tableModel.setValueAt("lid on", row(sheet, "note"), 1);
            assertEquals("a property with no getter", "lid on", pot.note);
            assertEquals("lid on", sheet.tableModel.getValueAt(row(sheet, "note"), 1));

            assertEquals(Arrays.asList("red", "blue"), Arrays.asList(sheet.tableModel.getChoices(row(sheet, "colour"), 1)));
            assertEquals(Arrays.asList(Fruit.values()), Arrays.asList(sheet.tableModel.getChoices(row(sheet, "fruit"), 1)));
            assertEquals(Arrays.asList("true", "false"), Arrays.asList(sheet.tableModel.getChoices(row(sheet, "lid"), 1)));

            // Rectangle values parse in x, y, width, height order.
            assertEquals(new Rectangle(1, 2, 3, 4), PropertyEditorSheet.parseValue("1,2,3,4", Rectangle.class));
        } finally {
            sheet.dispose();
        }
    }
}
