/*
 * Checks that Bagel's XML form holds only the properties BagelBeanInfo names, and that a Bagel
 * read back by Java serialization still fires property change events.
 */
package lunchbox;

import static org.junit.Assert.*;

import org.junit.Test;

public class BagelTest {

    @Test
    public void bagelXmlHoldsThePropertiesItsBeanInfoNames() {
        Bagel bagel = new Bagel();
        bagel.setName("Sesame");
        bagel.setToasted(true);
        bagel.setFilledWithCreamCheese(true);
        bagel.setBread("Rye");

        String xml = Bagel.toXml(bagel);
        assertTrue(xml, xml.contains("<void property=\"name\">"));
        assertTrue(xml, xml.contains("<void property=\"toasted\">"));
        assertTrue(xml, xml.contains("<void property=\"filledWithCreamCheese\">"));
        // bread was set to "Rye", yet the value is absent from the XML, so bread is left out of
        // the encoding.
        assertFalse("bread is not in BagelBeanInfo", xml.contains("Rye"));
    }

    @Test
    public void aBagelReadBackFiresItsEvents() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        out.writeObject(new Bagel());
        out.close();
        // The listener is added after the object is read back. A single "toasted" event shows the
        // copy's change support still works.
        Bagel bagel = (Bagel) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        java.util.List<String> events = new java.util.ArrayList<String>();
        bagel.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        bagel.setToasted(true);
        assertEquals(java.util.Arrays.asList("toasted"), events);
    }
}
