/*
 * Opens a SmartType document, a zip archive holding document.xml and TIFF frames, and shows it as
 * one composite image with polygon overlays. run parses document.xml and turns each framesource
 * element into a FrameSource placed by its stackheight. It opens each frame's TIFF and grows a
 * bounding rectangle to fit it. The frames are pasted into one processor that replaces the first
 * frame's pixels, and each type 0 object becomes a translucent polygon in the overlay and the ROI
 * Manager.
 */
package TalviVio;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.OpenDialog;
import ij.io.Opener;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import dortatia.PolygonChain;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SmartTypeDocumentOpener extends ImagePlus implements PlugIn {

    private static final String simpleName = SmartTypeDocumentOpener.class.getSimpleName();
    private static final String className = SmartTypeDocumentOpener.class.getName();
    private static final Logger logger = Logger.getLogger(className);
    /**
     * Set after the first successful licence check and kept for the class's lifetime.
     */
    static boolean enabled = false;
    ImagePlus image;

    /** Start */
    @SuppressWarnings("unchecked")
    public void run(String arg) {

        logger.entering(className, "run", String.format("arg=\"%s\"", arg));

        // Java 1.6 is required
        if (!IJ.isJava16()) {
            String message = "PlugIn requires Java 1.6 or newer";
            logger.severe(message);
            IJ.error("Java 1.6 Required", message);
            return;
        }
        try {

            if (!enabled) {
                enabled = PluginUtilities.isPluginEnabled(simpleName);
                if (!enabled) {
                    return;
                }
            }

            // Define overlay colours
            Vector overlayColours = new Vector();
            // Alpha 80 of 255 keeps the fills translucent; objects pick from these six by
            // classification.
            overlayColours.add(new Color(255, 0, 0, 80));
            overlayColours.add(new Color(0, 255, 0, 80));
            overlayColours.add(new Color(0, 0, 255, 80));
            overlayColours.add(new Color(255, 255, 0, 80));
            overlayColours.add(new Color(0, 255, 255, 80));
            overlayColours.add(new Color(255, 0, 255, 80));

            // Create empty overlay
            Overlay overlay = new Overlay();

            // Display open dialog
            logger.fine("about to OpenDialog");
            OpenDialog od = new OpenDialog("Open SmartType document...", null);
            logger.fine("done OpenDialog");

            String directory = od.getDirectory();
            String name = od.getFileName();

            // Exit if cancel pressed
            if (name == null) {
                return;
            }

            String text = simpleName + " opening: " + directory + name;
            IJ.log(text);
            IJ.showStatus(text);

            // Constructing a RoiManager first gives getInstance a manager to return; the null
            // check further down still guards it.
            new RoiManager();

            RoiManager roiManager = RoiManager.getInstance();

            ZipFile zipFile = new ZipFile(directory + name);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                System.err.println(entry.getName() + " " + (entry.isDirectory() ? "directory" : "file"));
            }
            SAXBuilder docBuilder = new SAXBuilder();
            // Do not resolve external entities
            docBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = null;
            // Without a document.xml entry, getEntry returns null and getInputStream throws, which
            // ends in the outer catch as an error dialog.
            InputStream inDoc = zipFile.getInputStream(zipFile.getEntry("document.xml"));
            if (inDoc != null) {
                doc = docBuilder.build(inDoc);
            }
            Element rootElem = null;
            if (doc != null) {
                rootElem = doc.getRootElement();
            }

            List xmlFrames = rootElem.getChild("metaFrame").getChildren("framesource");
            ArrayList<FrameSource> frames = new ArrayList<FrameSource>();

            Rectangle metaFrameSize = new Rectangle(0, 0, 0, 0);
            Opener opener = new Opener();
            for (Object o : xmlFrames) {
                Element e = (Element) o;
                FrameSource f = new FrameSource(this);
                f.filename = (e.getAttribute("filename") != null ? e.getAttribute("filename").getValue() : null);
                f.roiX = (e.getAttribute("roix") != null ? e.getAttribute("roix").getIntValue() : 0);
                f.roiY = (e.getAttribute("roiy") != null ? e.getAttribute("roiy").getIntValue() : 0);
                f.roiWidth = (e.getAttribute("roiwidth") != null ? e.getAttribute("roiwidth").getIntValue() : 0);
                f.roiHeight = (e.getAttribute("roiheight") != null ? e.getAttribute("roiheight").getIntValue() : 0);
                f.posX = (e.getAttribute("posx") != null ? e.getAttribute("posx").getIntValue() : 0);
                f.posY = (e.getAttribute("posy") != null ? e.getAttribute("posy").getIntValue() : 0);
                // stackheight is required; a missing attribute throws and aborts the whole open.
                final int height = e.getAttribute("stackheight").getIntValue();
                frames.ensureCapacity(height + 1);
                // Inserting at stackheight orders the frames, but ArrayList.add(index, ...) needs
                // the index to be no larger than the number of frames read so far. An out-of-range
                // height throws and ends the open, and ensureCapacity does not relax this rule.
                frames.add(height, f);
                System.out.println(f);
                // Grab frame image
                try {
                    // The entry is looked up by the filename attribute; any failure opening it
                    // shows the error and returns, abandoning the whole document.
                    InputStream inFrame = zipFile.getInputStream(zipFile.getEntry(f.filename));
                    if (inFrame != null) {
                        // Open frame
                        ImagePlus imp = opener.openTiff(inFrame, f.filename);
                        f.image = imp;
                        // The rectangle starts empty at the origin and is stretched to cover each
                        // frame's far corner. For example, frames at x 0 width 100 and at x 100
                        // width 50 give a composite 150 wide.
                        metaFrameSize.add(
                                f.posX + f.image.getProcessor().getWidth(),
                                f.posY + f.image.getProcessor().getHeight());
                        System.out.println("open returned imp=" + imp);
                    } else {
                        IJ.error(simpleName, "This SmartType karyotype does not contain a TIFF.");
                    }
                } catch (Exception ex) {
                    IJ.error(simpleName, ex + "");
                    return;
                }
            }
            System.out.println(metaFrameSize);

            // Create composite frame
            ImageProcessor composite = frames.get(0).image.getProcessor().createProcessor(metaFrameSize.width, metaFrameSize.height);
            for (FrameSource f : frames) {
                composite.insert(f.image.getProcessor(), f.posX, f.posY);
            }
            ImagePlus imp = frames.get(0).image;
            // The first frame's ImagePlus is reused to display the composite, and the overlay is
            // attached to it later.
            imp.setProcessor(null, composite);
            imp.show();

            Element metaFrameElem = rootElem.getChild("metaFrame");
            Iterator itr = metaFrameElem.getChildren("object").iterator();
            while (itr.hasNext()) {
                Element objElem = (Element) itr.next();
                int type = objElem.getAttribute("type").getIntValue();
                if (type == 0) {

                    Element bound = objElem.getChild("bound");
                    Element polyElem = bound.getChild("poly");

                    // The poly element's x and y, truncated to whole pixels, are the origin passed
                    // to PolygonChain.buildPolygon along with the element's text.
                    int x = (int) polyElem.getAttribute("x").getFloatValue();
                    int y = (int) polyElem.getAttribute("y").getFloatValue();
                    String xys = polyElem.getValue();
                    // The label shows ? for a missing cls or rank, while a missing cls counts as
                    // classification 0 for the colour.
                    String label = objElem.getAttributeValue("cls", "?") + "." + objElem.getAttributeValue("rank", "?");
                    final int classification = Integer.parseInt(objElem.getAttributeValue("cls", "0"));
                    PolygonRoi roi = new PolygonRoi(PolygonChain.buildPolygon(x, y, xys), Roi.POLYGON);
                    roi.setName(label);
                    roi.setStrokeColor(Color.magenta);
                    roi.setStrokeWidth(2);
                    // Classes 0 and 1 both take the first colour, and higher classes wrap: class 3
                    // gives index 2 (blue), class 7 gives 6 % 6 = 0 (red).
                    roi.setFillColor((Color) overlayColours.get((classification > 0 ? classification - 1 : classification) % overlayColours.size()));
                    overlay.add(roi);
                    if (roiManager != null && roi != null) {
                        try {
                            // A failure adding to the ROI Manager is printed and skipped; the
                            // polygon stays in the overlay.
                            roiManager.addRoi(roi);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                }
            }
            imp.setOverlay(overlay);

        } catch (Exception e) {
            IJ.error(simpleName, e + "");
        }
    }
}
