/*
 * Exercises Bean as a tree of named nodes: dotted path names from the root, lookup by relative
 * path, the "child" property event, refusal of a bean that already has a parent, detaching,
 * renaming through the generic property accessor, and an XMLEncoder/XMLDecoder round trip.
 */
package dortatia;

import static org.junit.Assert.*;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BeanTest {

    @Test
    public void treeOfNamedBeansWithPathNamesEventsAndProperties() {
        Bean a = new Bean("a"), b = new Bean("b"), c = new Bean("c"), d = new Bean("d");
        assertEquals("a new bean has no listeners", 0, new Bean().getPropertyChangeListeners().length);
        final List<String> events = new ArrayList<String>();
        a.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        a.addChild(b);
        b.addChild(c);
        // Inserting at index 0 puts d before b, which the later getChildren()[0] check confirms.
        a.insertChild(0, d);

        assertEquals("a.b.c", c.getPathName());
        assertSame(c, a.findChildByPathname("b.c"));
        assertNull(a.findChildByPathname("b.x"));
        assertSame(d, a.getChildren()[0]);
        assertSame(a, c.getRoot());
        assertTrue(events.contains("child"));

        try {
            // c already belongs to b, so adding it to a must throw.
            a.addChild(c);
            fail("a bean with a parent cannot be added again");
        } catch (IllegalArgumentException expected) {
        }

        // detach returns the former parent; b becomes a root, so c's path drops the "a." prefix.
        assertSame(a, b.detach());
        assertNull(a.findChildByPathname("b"));
        assertEquals("b.c", c.getPathName());

        // Setting "name" through the generic accessor also changes the path that lookups match.
        c.setPropertyValue("name", "renamed");
        assertEquals("renamed", c.getPropertyValue("name"));
        assertSame(c, b.findChildByPathname("renamed"));
    }

    @Test
    public void beanTreeSurvivesXmlRoundTrip() {
        Bean root = new Bean("root");
        root.addChild(new Bean("child"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.writeObject(root);
        encoder.close();

        Bean copy = (Bean) new XMLDecoder(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertEquals("root", copy.getName());
        // Finding the child by its relative path and getting "root.child" back shows that the
        // decoded child is linked to its decoded parent.
        assertEquals("root.child", copy.findChildByPathname("child").getPathName());
    }
}
