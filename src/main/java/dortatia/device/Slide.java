/*
 * Models a slide as a JavaBean: its size, label area, colours and a vector of SlideMark objects.
 * Each setter fires a property change for its own property. Adding, removing or renaming marks
 * fires table events plus a general slideDataChanged event that carries the slide itself. The
 * table model is built lazily and reads the markList field on every call, so it always follows
 * whichever vector is current. For drag and drop, the slide is encoded as XML and handed over as
 * itself, as a stream of that XML, or as a one-entry file list.
 */
package dortatia.device;

import dortatia.Bean;
import dortatia.PersistenceDelegatesRegister;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point3d;

public class Slide extends Bean implements Transferable, Serializable 
{

    private static final String className = Slide.class.getName();
    private static final Logger log = Logger.getLogger(className);

    private static final long serialVersionUID = 2642305263431039527L;

    public Slide() 
    {
    }

    /**
     * @return name of slide
     */
    @Override
    public String getName() 
    {
        return name;
    }

    @Override
    public void setName(String name) 
    {
        log.entering(className, "setName", name);
        // Keeps the previous value so the event can report both old and new; the other setters
        // follow the same pattern.
        String oldValue = this.name;
        this.name = name;
        firePropertyChange("name", oldValue, name);
    }

    public double getSlideWidth() 
    {
        log.entering(className, "getSlideWidth");
        return slideWidth;
    }

    public void setSlideWidth(double slideWidth) 
    {
        log.entering(className, "setSlideWidth", slideWidth);
        double oldValue = this.slideWidth;
        this.slideWidth = slideWidth;
        firePropertyChange("slideWidth", oldValue, slideWidth);
    }

    public double getSlideHeight() 
    {
        log.entering(className, "getSlideHeight");
        return slideHeight;
    }

    public void setSlideHeight(double slideHeight) 
    {
        log.entering(className, "setSlideHeight", slideHeight);
        double oldValue = this.slideHeight;
        this.slideHeight = slideHeight;
        firePropertyChange("slideHeight", oldValue, slideHeight);
    }

    public Rectangle2D.Double getLabelBounds() 
    {
        log.entering(className, "getLabelBounds");
        return labelBounds;
    }

    public void setLabelBounds(Rectangle2D.Double labelBounds) 
    {
        log.entering(className, "setLabelBounds", labelBounds);
        Rectangle2D.Double oldValue = this.labelBounds;
        this.labelBounds = labelBounds;
        firePropertyChange("labelBounds", oldValue, labelBounds);
    }

    public Color getColor() 
    {
        log.entering(className, "getColor");
        return color;
    }

    public void setColor(Color color) 
    {
        log.entering(className, "setColor", color);
        Color oldValue = this.color;
        this.color = color;
        firePropertyChange("color", oldValue, color);
    }

    public Color getLabelColor() 
    {
        log.entering(className, "getLabelColor");
        return labelColor;
    }

    public void setLabelColor(Color labelColor) 
    {
        log.entering(className, "setLabelColor", labelColor);
        Color oldValue = this.labelColor;
        this.labelColor = labelColor;
        firePropertyChange("labelColor", oldValue, labelColor);
    }

    public Vector<SlideMark> getMarkList() 
    {
        log.entering(className, "getMarkList");
        return markList;
    }
    
    /**
     * Adds a mark to the markList and makes sure it is unique.
     * 
     * @param mark
     */
    public void addMark(SlideMark mark)
    {
        // A null mark is ignored and no event fires.
        if (mark == null) {
            return;
        } else {
            // make the mark name unique by appending a counter.
            String baseName = (mark.getName() == null || mark.getName().trim().equals("")) ? "mark" : mark.getName();
            // Tries the base name first, then base-1, base-2 and so on, always suffixing the base
            // rather than the last attempt: with mark and mark-1 already present, a blank name
            // becomes mark-2.
            String markName = baseName;
            boolean foundDuplicate;
            // Counts the suffix; the loop has no upper bound and stops once a name is free.
            int maxTries = 0;
            do {
                foundDuplicate = false;
                for(SlideMark m : (Vector<SlideMark>) markList) {
                    if (markName.equals(m.getName())) {
                        foundDuplicate = true;
                        break;
                    }
                }
                if (foundDuplicate) {
                    markName = String.format("%s-%d", baseName, ++maxTries);
                }
            } while(foundDuplicate);
            // The caller's own object is renamed, so it carries the unique name after the call.
            mark.setName(markName);
            markList.add(mark);
            // The new mark is always the last row, so the inserted range is the single index
            // size-1.
            getTableModel().fireTableRowsInserted(markList.size() - 1, markList.size() - 1);
            fireDataChanged();
        }
    }
    
    public void removeMark(SlideMark mark)
    {
        if (mark == null) {
            return;
        }
        // indexOf uses SlideMark.equals, so the first mark with the same name and shape is
        // removed, even if it is a different object.
        int iMark = markList.indexOf(mark);
        if (iMark < 0) {
            return;
        }
        markList.remove(iMark);
        // Reports the deletion at the old index so a table showing this model drops the matching
        // row.
        getTableModel().fireTableRowsDeleted(iMark, iMark);
        fireDataChanged();
    }
    

    public void setMarkList(Vector markList) 
    {
        log.entering(className, "setMarkList", markList);
        Vector oldValue = this.markList;
        // The table model reads this field on every call, so after a swap it shows the new
        // vector's rows.
        this.markList = markList;
        firePropertyChange("markList", oldValue, markList);
    }

    public ClassLoader getCustomClassLoader() 
    {
        return customClassLoader;
    }

    public void setCustomClassLoader(ClassLoader customClassLoader) 
    {
        this.customClassLoader = customClassLoader;
    }

    /**
     * Returns null for a missing or empty list; otherwise scans every mark and keeps the smallest
     * squared distance, which ranks marks the same as true distance but needs no square root.
     */
    public SlideMark nearestMark(Point3d p) 
    {
        if (markList == null) {
            return null;
        }
        if (markList.isEmpty()) {
            return null;
        }

        double dist = Double.MAX_VALUE;
        int idNearest = -1;
        for (int id = 0; id < markList.size(); id++) {
            Point3d q = ((SlideMark) markList.get(id)).getPosition();
            double ndist = q.distanceSquared(p);
            // The strict comparison keeps the earlier mark on ties: marks at (1,0,0) and (-1,0,0)
            // are both 1 away from the origin, and the first one is returned.
            if (ndist < dist) {
                idNearest = id;
                dist = ndist;
            }
        }

        return (SlideMark) markList.get(idNearest);
    }
    
    /**
     * Created by getTableModel on first use and reused afterwards.
     */
    AbstractTableModel tableModel;  // table model listing the mark names
        
    public AbstractTableModel getTableModel()
    {
        if (tableModel == null) {
            // A single column named Name, where row i is element i of markList, read from the
            // field at each call.
            tableModel = new AbstractTableModel() {
                @Override
                public int getRowCount()
                {
                    return markList.size();
                }

                @Override
                public int getColumnCount()
                {
                    return 1;
                }

                @Override
                public String getColumnName(int iColumn)
                {
                    return "Name";
                }

                @Override
                public Object getValueAt(int iRow, int iColumn)
                {
                    return ((SlideMark) markList.get(iRow)).getName();
                }

                @Override
                public boolean isCellEditable(int iRow, int iColumn)
                {
                    // Every cell is editable.
                    return true;
                }

                @Override
                public void setValueAt(Object value, int iRow, int iColumn)
                {
                    assert iColumn == 0;
                    assert iRow < getMarkList().size();
                    ((SlideMark) markList.get(iRow)).setName(value.toString());
                    // Renames in place without the uniqueness step of addMark, then notifies both
                    // table and slide listeners.
                    fireTableCellUpdated(iRow, iColumn);
                    fireDataChanged();
                }

            };
        }
        return tableModel;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() 
    {
        // Returns a copy so callers cannot alter the shared static array.
        return flavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) 
    {
        // Checks the list built from flavors, which holds only javaFileListFlavor.
        return supportedFlavors.contains(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException 
    {
        System.out.printf("getTransferData(%s)\n", flavor.toString());

        // Runs before the encoder is created, so whatever it registers applies to this encoding.
        PersistenceDelegatesRegister.registerPersistenceDelegates();
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        final XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(ostream));
        // The slide is encoded on every call, whichever flavor is asked for.
        encoder.writeObject(this);
        // Closing flushes the buffered stream into ostream; toByteArray below would otherwise miss
        // the buffered bytes.
        encoder.close();

        if (flavor.equals(objectFlavor)) {
            return this;
        } else if (flavor.equals(xmlFlavor)) {
            // The encoder's own bytes, in the UTF-8 that its XML declares.
            return new ByteArrayInputStream(ostream.toByteArray());
        } else if (flavor.equals(fileFlavor)) {
            System.out.printf("getTransferData(%s) fileDataFlavor\n", flavor.toString());
            return null;
        } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            System.out.printf("getTransferData(%s) javaFileListFlavor\n", flavor.toString());
            final List fList = new ArrayList();
            String fName = getName();
            // A null or blank name falls back to slide.xml, and the file is created relative to
            // the working directory.
            if (fName == null || fName.trim().equals("")) {
                fName = "slide.xml";
            }
            File f = new File(fName);
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it, so an earlier export with the same name is overwritten.
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(ostream.toByteArray());
            fos.close();
            fList.add(f);
            return fList;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
     
    
    
    /**
     * Indicate that the data in the slide has changed.
     * Fires a SLIDE_DATA_CHANGED_PROPERTY event with newValue = this.
     */
    public void fireDataChanged()
    {
        // The old value is null and the new value is this slide, so listeners receive the slide
        // itself.
        firePropertyChange(SLIDE_DATA_CHANGED_PROPERTY, null, this);
    }
    
    /** Property changed if any data in the slide has changed. */
    public static final String SLIDE_DATA_CHANGED_PROPERTY = "slideDataChanged";

    /**
     * By default the slide is 75 by 25, and the label area covers the first 20 units of width over
     * the full height.
     */
    String name = "";
    double slideWidth = 75;
    double slideHeight = 25;
    Rectangle2D.Double labelBounds = new Rectangle2D.Double(0, 0, 20, 25);
    Color color = Color.LIGHT_GRAY;
    Color labelColor = Color.WHITE;
    Vector<SlideMark> markList = new Vector<SlideMark>();
    ClassLoader customClassLoader = null;
    public static DataFlavor objectFlavor;
    public static DataFlavor xmlFlavor;

    public static DataFlavor fileFlavor;
    public static DataFlavor[] flavors;
    private static final List supportedFlavors;


    static {
        objectFlavor = new DataFlavor(dortatia.device.Slide.class, "Slide");
        // With no representation class given, DataFlavor uses InputStream, which matches the
        // ByteArrayInputStream returned for this flavor.
        xmlFlavor = new DataFlavor("text/xml", null);
        fileFlavor = new DataFlavor(java.io.File.class, "file");
        // Only javaFileListFlavor is advertised and supported; objectFlavor, xmlFlavor and
        // fileFlavor are still matched in getTransferData.
        flavors = new DataFlavor[]{
            java.awt.datatransfer.DataFlavor.javaFileListFlavor
        };
        supportedFlavors = Arrays.asList(flavors);
    }

}
