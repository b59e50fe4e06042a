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
        assertFalse("bread is not in BagelBeanInfo", xml.contains("Rye"));
    }
}
