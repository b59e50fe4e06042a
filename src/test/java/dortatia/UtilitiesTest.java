/*
 * Spot-checks small helpers: version strings, ranges with open ends, all-or-nothing claims,
 * direction-coded polygons, rectangle mapping and fitting, the Vector3d property editor and a
 * frame buffer that reuses images.
 */
package dortatia;

import static org.junit.Assert.*;

import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Vector3d;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void versionParsesPrintsAndCompares() {
        Version v = new Version("1.6.0_02-beta");
        assertEquals("1.6.0_02-beta", v.toString());
        // 1.6.0_02-beta ranks above 1.6.0_01 at the fourth field and below 1.7 at the second.
        assertTrue(v.compareVersionString("1.6.0_01") > 0);
        assertTrue(v.compareVersionString("1.7") < 0);
        assertEquals(0, v.compareTo(Version.parse("1.6.0_02-beta")));
    }

    @Test
    public void rangeContainsOverlapsAndIntersects() {
        Range r = new Range(1, 5);
        assertTrue(r.contains(5));
        // contains takes the end points and containsOpen does not; ranges that meet only at 5
        // still overlap.
        assertFalse(r.containsOpen(5));
        assertTrue(r.overlaps(new Range(5, 9)));
        assertFalse(r.overlaps(new Range(6, 9)));
        // A null bound is unbounded, so 3 to null cut with 1 to 5 gives 3 to 5.
        assertEquals(new Range(3, 5), r.intersection(new Range(3, null)));
        assertTrue(new Range(null, null).containsRange(r));
        assertFalse(r.containsRange(new Range(0, 2)));
    }

    @Test
    public void claimsAreAllOrNothingAndReleasedByOwner() {
        ClaimMap claims = new ClaimMap();
        Object owner1 = new Object(), owner2 = new Object();
        assertTrue(claims.claim(new Object[] {"a", "b"}, owner1));
        assertFalse(claims.claim(new Object[] {"c", "b"}, owner2));
        // claim takes every key or none: "b" is held by owner1, so "c" is not taken either.
        assertFalse("a refused claim leaves nothing behind", claims.containsKey("c"));
        // An owner may claim again a key it already holds.
        assertTrue(claims.claim(new Object[] {"a"}, owner1));
        assertEquals("the objects freed", new java.util.HashSet<Object>(java.util.Arrays.asList("a", "b")), claims.release(owner1));
        assertTrue(claims.isEmpty());
        assertTrue(claims.claim(new Object[] {"b"}, owner2));
    }

    @Test
    public void polygonChainStepsFromTheStart() {
        Polygon p = PolygonChain.buildPolygon(10, 20, "11337755");
        // The eight codes yield five vertices (10,20), (12,20), (12,22), (12,20), (10,20), a move
        // of 2 along x or y for each pair of equal codes.
        assertArrayEquals(new int[] {10, 12, 12, 12, 10}, java.util.Arrays.copyOf(p.xpoints, p.npoints));
        assertArrayEquals(new int[] {20, 20, 22, 20, 20}, java.util.Arrays.copyOf(p.ypoints, p.npoints));
        // An empty chain yields null, not an empty polygon.
        assertNull(PolygonChain.buildPolygon(0, 0, ""));
    }

    @Test
    public void rectangleTransformAndFit() {
        AffineTransform t = GeometryUtilities.rectangleTransform(
                new Rectangle2D.Double(0, 0, 10, 10), new Rectangle2D.Double(100, 100, 20, 20), null);
        // Mapping 10 by 10 onto 20 by 20 at 100,100 scales by 2, so 5,5 goes to 100 + 10 = 110 on
        // each axis.
        assertEquals(new Point2D.Double(110, 110), t.transform(new Point2D.Double(5, 5), null));
        // 4 by 2 scaled by 2.5 fills the width as 10 by 5 and is centred in height at y 2.5.
        assertEquals(new Rectangle2D.Double(0, 2.5, 10, 5), GeometryUtilities.fitRectangle(
                new Rectangle2D.Double(0, 0, 4, 2), new Rectangle2D.Double(0, 0, 10, 10)));
    }

    @Test
    public void vector3dEditorReadsTextAndTags() {
        Vector3dEditor editor = new Vector3dEditor();
        editor.setAsText("(1.0, 2.5, -3)");
        assertEquals(new Vector3d(1, 2.5, -3), editor.getValue());
        editor.setAsText(editor.getAsText());
        assertEquals(new Vector3d(1, 2.5, -3), editor.getValue());
        assertEquals("new javax.vecmath.Vector3d(1.00000, 2.50000, -3.00000)", editor.getJavaInitializationString());
        editor.setAsText("one");
        // Text that does not parse leaves the value at 1,1,1.
        assertEquals(new Vector3d(1, 1, 1), editor.getValue());
    }

    @Test
    public void frameBufferWrapsIndexesAndKeepsMatchingFrames() {
        FrameBuffer frames = new FrameBuffer();
        frames.ensureImages(3, 4, 2, BufferedImage.TYPE_BYTE_GRAY);
        BufferedImage first = frames.get(0);
        // Indexes wrap: with three frames, index 3 is frame 0.
        assertSame(first, frames.get(3));
        frames.ensureImages(3, 4, 2, BufferedImage.TYPE_BYTE_GRAY);
        assertSame(first, frames.get(0));
        // The same count, size and type keep the images; changing them rebuilds the buffer, here
        // as 2 frames 8 wide.
        frames.ensureImages(2, 8, 2, BufferedImage.TYPE_BYTE_GRAY);
        assertEquals(2, frames.size());
        assertEquals(8, frames.get(1).getWidth());
    }
}
