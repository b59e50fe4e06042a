/*
 * Holds a named mark: its x and y come from a Shape, and its depth is a separate z value.
 * getPosition returns the centre of the shape's bounding box together with z, so a mark built from
 * a point gives that point back. translate moves both the shape and z. Equality and hashing use
 * only name and shape, and Slide's removeMark relies on this through indexOf.
 */
package dortatia.device;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * A SlideMark locates a position on the slide.
 */
public class SlideMark implements Serializable
{

    private static final long serialVersionUID = 5545655755068069120L;
    String name;
    String description;
    double z;
    Shape shape;  // 2d position and shape of mark
    Color color;
    
    public SlideMark()
    {
        // An empty name at the origin, which gives a 0.02 square centred on (0,0) with z 0.
        this("", new Point3d(0, 0, 0));
    }

    public SlideMark(String name, Shape shape, double z)
    {
        this.name = name;
        this.shape = shape;
        this.z = z;
        color = Color.CYAN;
    }

    
    public SlideMark(String name, Point3d position) 
    {
        // A square 0.02 wide centred on position. For (1, 2, 3) the rectangle is (0.99, 1.99, 0.02,
        // 0.02) with z 3, and getPosition returns (1, 2, 3).
        this(name, new Rectangle2D.Double(position.x - 0.01, position.y - 0.01, 0.02, 0.02), position.z);
    }


    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** Moves the mark by the offset */
    public void translate(Tuple3d offset)
    {
        // Replaces the shape with a translated copy rather than changing it in place: a square at
        // (0.99,1.99) moved by (1,0,-3) ends at (1.99,1.99), and z drops by 3.
        shape = AffineTransform.getTranslateInstance(offset.x, offset.y).createTransformedShape(shape);
        z += offset.z;
    }

    public Point3d getPosition()
    {
        return new Point3d(shape.getBounds2D().getCenterX(), shape.getBounds2D().getCenterY(), z);
    }

    
    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public Shape getShape()
    {
        return shape;
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }

    public double getZ()
    {
        return z;
    }

    public void setZ(double z)
    {
        this.z = z;
    }
    
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String string)
    {
        description = string;
    }
    
    public String toString()
    {
        return "SlideMark [channelName=" + name + ", shape=" + shape + "]";
    }

    /**
     * Compares name and shape only; z, colour and description are ignored, so two marks with the
     * same outline at different depths are equal.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        SlideMark othr = (SlideMark) obj;
        if (name == null) {
            if (othr.name != null) {
                return false;
            }
        } else if (!name.equals(othr.name)) {
            return false;
        }
        if (shape == null) {
            if (othr.shape != null) {
                return false;
            }
        } else if (!shape.equals(othr.shape)) {
            return false;
        }
        return true;
    }

    /** From name and shape, as equals */
    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal marks always share a hash.
        return 31 * (name == null ? 0 : name.hashCode()) + (shape == null ? 0 : shape.hashCode());
    }
}
