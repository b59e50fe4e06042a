/*
 * Checks that geometry values survive a trip through java.beans XML. Each value is written by a
 * fresh XMLEncoder into memory, read back by an XMLDecoder and compared with the original, after
 * PersistenceDelegatesRegister has registered its delegates.
 */
package dortatia;

import static org.junit.Assert.*;

import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

public class PersistenceDelegatesRegisterTest {

    static Object roundTrip(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.writeObject(value);
        // Closing the encoder flushes the document and writes its closing tags; decoding before
        // this would see an unfinished document.
        encoder.close();
        return new XMLDecoder(new ByteArrayInputStream(out.toByteArray())).readObject();
    }

    static List<String> segments(Path2D path) {
        List<String> list = new ArrayList<String>();
        // One buffer serves every segment, so slots that a short segment leaves unset keep earlier
        // values; both paths are listed the same way, so the comparison still holds.
        double[] seg = new double[6];
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(seg);
            list.add(type + ":" + java.util.Arrays.toString(seg));
        }
        return list;
    }

    @Test
    public void geometryWrittenByAnyEncoderComesBackEqual() {
        // Each roundTrip call builds a new encoder, so this registration must reach encoders made
        // later, not one instance.
        PersistenceDelegatesRegister.registerPersistenceDelegates();

        Point3d point = new Point3d(1.5, -2, 3);
        assertEquals(point, roundTrip(point));

        Rectangle2D.Double rectangle = new Rectangle2D.Double(1, 2, 3, 4);
        assertEquals(rectangle, roundTrip(rectangle));

        Polygon polygon = new Polygon(new int[] {0, 10, 5}, new int[] {0, 0, 8}, 3);
        Polygon polygonCopy = (Polygon) roundTrip(polygon);
        // A Polygon's coordinate arrays may be longer than npoints, so only the first three
        // entries are compared.
        assertArrayEquals(polygon.xpoints, java.util.Arrays.copyOf(polygonCopy.xpoints, 3));
        assertArrayEquals(polygon.ypoints, java.util.Arrays.copyOf(polygonCopy.ypoints, 3));

        Path2D.Double path = new Path2D.Double();
        path.moveTo(1, 2);
        path.lineTo(3, 4);
        path.quadTo(5, 6, 7, 8);
        path.curveTo(9, 10, 11, 12, 13, 14);
        // The path holds one segment of each PathIterator type, 0 to 3, so every kind must be
        // written and read back.
        assertEquals(segments(path), segments((Path2D) roundTrip(path)));
    }
}
