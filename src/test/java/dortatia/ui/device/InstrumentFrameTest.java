/*
 * Opens a fresh InstrumentFrame before each test and drives it as a user would, with action, mouse
 * and drop events sent on the event thread, then checks the emulated devices and the instrument
 * behind them. Helpers find components by type, poll slow device work with waitFor, read the popup
 * a property cell shows, and answer a file chooser that another thread is blocked on. After each
 * test every displayable instrument frame has its instrument closed and every window is disposed,
 * so property sheets, choosers and reopened frames do not leak into the next test.
 */
package dortatia.ui.device;

import static org.junit.Assert.*;

import dortatia.device.Camera;
import dortatia.device.CompletionMode;
import dortatia.device.Device;
import dortatia.device.DeviceFactory;
import dortatia.device.ExposureMeter;
import dortatia.device.Optic;
import dortatia.device.OpticSet;
import dortatia.device.Slide;
import dortatia.device.SlideMark;
import dortatia.device.Stage;
import dortatia.device.prior.PriorAxis;
import dortatia.ui.PropertyEditorSheet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The instrument window on the emulated devices, as its menus and panels drive them. */
public class InstrumentFrameTest {

    /**
     * Holds the XML files the tests save and drop; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    InstrumentFrame frame;

    @Before
    public void openFrame() throws Exception {
        // The frame is built, packed and shown on the event thread; tests reach it through the
        // frame field.
        SwingUtilities.invokeAndWait(() -> {
            frame = new InstrumentFrame();
            frame.pack();
            frame.setVisible(true);
        });
    }

    @After
    public void closeAll() throws Exception {
        // Each displayable instrument frame has its instrument closed before its window is
        // disposed; every other window is only disposed.
        for (Window w : Window.getWindows()) {
            if (w instanceof InstrumentFrame && w.isDisplayable())
                ((InstrumentFrame) w).instrument.close();
            SwingUtilities.invokeAndWait(w::dispose);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls up to 100 times, 50 ms apart, about 5 s in all; then an empty event-thread task
        // lets UI updates queued by the last change run, and the condition is asserted once more
        // so a timeout fails with its message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(what, condition.getAsBoolean());
    }

    /** Device > New Device > name */
    @SuppressWarnings("unchecked")
    <T extends DevicePanel> T newDevice(String name) throws Exception {
        // The action runs synchronously on the event thread and the new panel is taken as the
        // content pane's last component; the unchecked cast means a panel of another type fails
        // only at the caller's assignment.
        SwingUtilities.invokeAndWait(() ->
            new NewDeviceAction(frame, name).actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, name)));
        Component[] panels = frame.getContentPane().getComponents();
        return (T) panels[panels.length - 1];
    }

    static void command(DevicePanel panel, String command) throws Exception {
        // Sends the command string the panel's buttons would send, waiting until the event thread
        // has handled it.
        SwingUtilities.invokeAndWait(() ->
            panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, command)));
    }

    static <T> T find(Container container, Class<T> type) {
        // Depth-first in component order, testing each child before searching inside it; returns
        // the first match, or null.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The property sheet shown on a bean of the class, as its table */
    static JTable sheetOn(Class<?> beanClass) {
        // A sheet is matched by its title, Editing plus the bean class's simple name; the first
        // showing one found wins and its table is returned, or null if none.
        for (Window w : Window.getWindows())
            if (w instanceof PropertyEditorSheet && w.isShowing()
                    && ((PropertyEditorSheet) w).getTitle().equals("Editing " + beanClass.getSimpleName()))
                return find((PropertyEditorSheet) w, JTable.class);
        return null;
    }

    static int row(JTable sheet, String property) {
        for (int i = 0; i < sheet.getRowCount(); i++)
            if (property.equals(sheet.getValueAt(i, 0)))
                return i;
        return -1;
    }

    /** Clicks the property's value in the sheet: the menu of choices that it shows */
    static Map<String, JMenuItem> choices(JTable sheet, String property) throws Exception {
        // A press two pixels inside the value cell makes the sheet show its choices; the first
        // element of the menu selection path is that popup, and its items are collected in menu
        // order, which the LinkedHashMap keeps.
        Rectangle cell = sheet.getCellRect(row(sheet, property), 1, true);
        SwingUtilities.invokeAndWait(() -> sheet.dispatchEvent(new MouseEvent(sheet, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1)));
        Map<String, JMenuItem> items = new LinkedHashMap<String, JMenuItem>();
        for (MenuElement item : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements())
            items.put(((JMenuItem) item).getText(), (JMenuItem) item);
        return items;
    }

    /** Runs the panel's command: whether the slide picture asked to be drawn again */
    static boolean redraws(StagePanel panel, String command) throws Exception {
        SlideHolderPanel holder = find(panel, SlideHolderPanel.class);
        boolean[] dirty = new boolean[1];
        // Marking the holder clean, running the command and reading the dirty region all happen in
        // one event-thread task, so no paint can clear the region in between; a non-empty region
        // means the command asked for a repaint.
        SwingUtilities.invokeAndWait(() -> {
            RepaintManager.currentManager(holder).markCompletelyClean(holder);
            panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, command));
            dirty[0] = !RepaintManager.currentManager(holder).getDirtyRegion(holder).isEmpty();
        });
        return dirty[0];
    }

    static List<String> rows(JTable table) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < table.getRowCount(); i++)
            names.add((String) table.getValueAt(i, 0));
        return names;
    }

    /** Answers the next file chooser with the file */
    static void choose(File file) throws Exception {
        // The chooser is modal, so the thread that opened it is blocked; this runs on the test
        // thread and looks among showing windows for up to about 5 s, then approveSelection on the
        // event thread answers it as an OK press with the file selected.
        JFileChooser chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w.isShowing() && chooser == null)
                    chooser = find(w, JFileChooser.class);
        }
        assertNotNull("a file chooser is shown", chooser);
        final JFileChooser shown = chooser;
        SwingUtilities.invokeAndWait(() -> {
            shown.setSelectedFile(file);
            shown.approveSelection();
        });
    }

    @Test
    public void newDeviceMenuListsTheRegisteredDevices() {
        // Menu 1's first item is the New Device submenu; names are compared as sets, so order does
        // not matter, and the four devices the other tests create must be among them.
        JMenu newDevice = (JMenu) frame.getJMenuBar().getMenu(1).getItem(0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < newDevice.getItemCount(); i++)
            names.add(newDevice.getItem(i).getText());
        assertEquals(new HashSet<String>(Arrays.asList(DeviceFactory.getDeviceNames())), new HashSet<String>(names));
        assertTrue(names.containsAll(Arrays.asList("Stage", "EmulatedOpticSet", "EmulatedCamera", "ExposureMeter")));
    }

    @Test
    public void eachNewDeviceAddsItsPanelAndOpens() throws Exception {
        assertTrue(newDevice("Stage") instanceof StagePanel);
        assertTrue(newDevice("EmulatedOpticSet") instanceof OpticSetPanel);
        assertTrue(newDevice("EmulatedCamera") instanceof CameraPanel);
        assertTrue(newDevice("ExposureMeter") instanceof ExposureMeterPanel);
        // Every panel's device is already open once its menu action has returned.
        for (Component c : frame.getContentPane().getComponents())
            assertTrue(((DevicePanel) c).getDevice().isOpen());
        Camera camera = frame.instrument.getCamera();
        assertTrue("the meter listens to the camera",
                Arrays.asList(camera.getPropertyChangeListeners()).contains(frame.instrument.getExposureMeter()));
    }

    @Test
    public void stageMovesWhereTheSlideIsClickedAndCalibrates() throws Exception {
        StagePanel panel = newDevice("Stage");
        Stage stage = (Stage) panel.getDevice();
        command(panel, "New Slide");
        assertNotNull(panel.getSlide());

        SlideHolderPanel holder = find(panel, SlideHolderPanel.class);
        // A click at a third of the holder's width and height; the holder turns it into a target
        // position, and the stage must reach it within 0.01 and stop being busy.
        SwingUtilities.invokeAndWait(() -> holder.dispatchEvent(new MouseEvent(holder, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, holder.getWidth() / 3, holder.getHeight() / 3, 1, false)));
        Point3d target = holder.getTargetPosition();
        waitFor("the stage reaches the clicked point", () -> !stage.isBusy() && stage.getPosition().distance(target) < 0.01);
        Point3d at = stage.getPosition();
        String label = String.format("pos=(%4.6g, %4.6g, %4.6g)", at.x, at.y, at.z);
        // The lambda checks that a JLabel exists, then reads the text of the panel's last
        // component, which must match the position formatted with %4.6g.
        waitFor("the position label follows", () -> label.equals(find(panel, javax.swing.JLabel.class) == null ? null
                : ((javax.swing.JLabel) panel.getComponent(panel.getComponentCount() - 1)).getText()));

        command(panel, "Calibrate");
        waitFor("calibrated", () -> !stage.isBusy());
        // After calibration the stage's x sits at its x axis's lower limit.
        assertEquals(stage.getXAxis().getLowerLimit(), stage.getPosition().x, 0.01);

        command(panel, "Properties");
        JTable sheet = sheetOn(Stage.class);
        assertNotNull(sheet);
        stage.close();
        // The axis model menu lists every device name registered for the Axis type; choosing
        // PriorAxis replaces the stage's x axis and the sheet shows the new model.
        Map<String, JMenuItem> models = choices(sheet, "XAxisModel");
        assertEquals(new HashSet<String>(Arrays.asList(DeviceFactory.getDeviceNamesOfType(dortatia.device.Axis.class))),
                models.keySet());
        SwingUtilities.invokeAndWait(models.get("PriorAxis")::doClick);
        assertTrue(stage.getXAxis() instanceof PriorAxis);
        assertEquals("PriorAxis", sheet.getValueAt(row(sheet, "XAxisModel"), 1));

        // A second sheet opened on the new axis; the map keeps menu order, so the moduleID choices
        // must come in exactly this order, None first.
        SwingUtilities.invokeAndWait(() -> new PropertyEditorSheet(stage.getXAxis()));
        assertEquals(Arrays.asList("None", "AXIS_W", "AXIS_X", "AXIS_Y", "AXIS_Z"),
                new ArrayList<String>(choices(sheetOn(PriorAxis.class), "moduleID").keySet()));
    }

    @Test
    public void opticButtonsSelectAndTheInstrumentCombinesOptics() throws Exception {
        StagePanel stagePanel = newDevice("Stage");
        OpticSetPanel panel = newDevice("EmulatedOpticSet");
        OpticSet set = (OpticSet) panel.getDevice();
        // Children 2 and 3 of the optic set pair with the panel's components 2 and 3, the buttons
        // clicked below.
        Optic f2 = (Optic) set.getChildren(2), f3 = (Optic) set.getChildren(3);
        f2.setMagnification(40);
        f2.setCorrection(new Vector3d(0.5, -0.25, 0));
        f3.setMagnification(10);
        f3.setCorrection(new Vector3d(1, 1, 1));

        SwingUtilities.invokeAndWait(((OpticButton) panel.getComponent(2))::doClick);
        waitFor("F2 selected", () -> f2.isSelected() && ((OpticButton) panel.getComponent(2)).isSelected());
        // With F2 selected the instrument takes its magnification and the stage its correction.
        assertEquals(40, frame.instrument.getMagnification(), 1e-9);
        assertEquals(new Vector3d(0.5, -0.25, 0), ((Stage) stagePanel.getDevice()).getCorrection());

        SwingUtilities.invokeAndWait(((OpticButton) panel.getComponent(3))::doClick);
        // Selecting F3 also clears F2's button, and F3's values replace F2's in both instrument
        // and stage.
        waitFor("F3 selected", () -> f3.isSelected() && !((OpticButton) panel.getComponent(2)).isSelected());
        assertEquals(10, frame.instrument.getMagnification(), 1e-9);
        assertEquals(new Vector3d(1, 1, 1), frame.instrument.getCorrection());
        assertEquals(new Vector3d(1, 1, 1), ((Stage) stagePanel.getDevice()).getCorrection());

        // the tree changes: the stage panel still follows the instrument's slide
        ((dortatia.device.emulated.EmulatedOpticSet) set).setCount(6);
        // After the set grows to six optics, updatePanel rebuilds the panel with one component per
        // optic.
        SwingUtilities.invokeAndWait(panel::updatePanel);
        assertEquals(6, panel.getComponentCount());
        command(stagePanel, "New Slide");
        // A slide made after the rebuild must still reach the stage panel's table, through the
        // slide's own table model.
        assertSame(stagePanel.getSlide().getTableModel(), find(stagePanel, JTable.class).getModel());
    }

    @Test
    public void cameraPanelShowsFramesAndAutoCaptureCorrectsTheExposure() throws Exception {
        CameraPanel panel = newDevice("EmulatedCamera");
        Camera camera = panel.getCamera();
        command(panel, "Snap");
        waitFor("a frame is shown", () -> panel.preview.getIcon() != null);
        // One Snap gives exactly one frame.
        assertEquals(1, camera.getFrameCount());

        command(panel, "Live");
        waitFor("a live stream", () -> camera.getFrameCount() > 3);
        command(panel, "Stop");
        // 300 ms lets a frame in flight finish after Stop; the count must then stay fixed for 500
        // ms.
        Thread.sleep(300);
        int stopped = camera.getFrameCount();
        Thread.sleep(500);
        assertEquals(stopped, camera.getFrameCount());

        ExposureMeterPanel meterPanel = newDevice("ExposureMeter");
        meterPanel.getMeter().setEnabled(true);
        double before = camera.getExposureTime();
        int[] frames = new int[1];
        // Added after the Snap and live frames, so it counts only the frames autoCapture takes.
        camera.addPropertyChangeListener(e -> { if (e.getPropertyName().equals(Camera.frameCountProperty)) frames[0]++; });
        // In SYNC mode autoCapture returns after its three frames, each announced by a frame count
        // change, and with the meter enabled the exposure time has moved from its earlier value.
        assertEquals(dortatia.device.DeviceErrorCode.NO_ERROR, camera.autoCapture(CompletionMode.SYNC, 3).getError());
        assertEquals(3, frames[0]);
        assertNotEquals(before, camera.getExposureTime(), 1e-9);
    }

    @Test
    public void quickTimeCameraPanelShowsItsFrames() throws Exception {
        CameraPanel panel = newDevice("QuickTimeCamera");
        // The New Device action opens the camera; a Snap then shows a frame 640 pixels wide.
        assertTrue(panel.getCamera().isOpen());
        command(panel, "Snap");
        waitFor("a frame is shown", () -> panel.preview.getIcon() != null);
        assertEquals(640, panel.preview.getIcon().getIconWidth());
    }

    @Test
    public void hamamatsuCameraPanelShowsItsFrames() throws Exception {
        CameraPanel panel = newDevice("HamamatsuCamera");
        // The Hamamatsu camera goes through the same panel path as the QuickTime one.
        assertTrue(panel.getCamera().isOpen());
        command(panel, "Snap");
        waitFor("a frame is shown", () -> panel.preview.getIcon() != null);
        assertEquals(640, panel.preview.getIcon().getIconWidth());
    }

    @Test
    public void exposureMeterPanelFollowsTheCamera() throws Exception {
        Camera camera = ((CameraPanel) newDevice("EmulatedCamera")).getCamera();
        ExposureMeterPanel panel = newDevice("ExposureMeter");
        // Clicking the panel's check box enables the meter; two synchronous frames then give it an
        // exposure to show.
        SwingUtilities.invokeAndWait(panel.enabledBox::doClick);
        assertTrue(panel.getMeter().isEnabled());
        camera.acquireFrames(CompletionMode.SYNC, 2);
        waitFor("the exposure is shown", () -> panel.exposureLabel.getText().matches("exposure=\\d.*"));
        assertNotNull(panel.getMeter().getHistogram());
        // The label shows the meter's exposure with three decimals: an exposure of 0.25 reads
        // exposure=0.250.
        assertEquals(String.format("exposure=%.3f", panel.getMeter().getExposure()), panel.exposureLabel.getText());
    }

    @Test
    public void slideMarksAndSlideFiles() throws Exception {
        StagePanel panel = newDevice("Stage");
        Stage stage = (Stage) panel.getDevice();
        command(panel, "New Slide");
        Slide slide = panel.getSlide();
        JTable table = find(panel, JTable.class);

        // Each move completes synchronously, so every mark command sees the stage already at its
        // new point.
        stage.setPositionAsync(new Point3d(1, 2, 0), CompletionMode.SYNC);
        command(panel, "Add Mark");
        stage.setPositionAsync(new Point3d(5, 4, 0), CompletionMode.SYNC);
        assertTrue("the slide picture follows the slide", redraws(panel, "Add Mark"));
        assertEquals(2, slide.getMarkList().size());

        stage.setPositionAsync(new Point3d(3, 3, 0), CompletionMode.SYNC);
        table.setRowSelectionInterval(0, 0);
        // Move Mark puts the selected mark, row 0, at the stage position (3, 3).
        command(panel, "Move Mark");
        assertEquals(0, slide.getMarkList().get(0).getPosition().distance(new Point3d(3, 3, 0)), 1e-6);

        stage.setPositionAsync(new Point3d(4, 4, 0), CompletionMode.SYNC);
        command(panel, "Move All Marks");
        // Move All Marks shifts every mark by the offset that brings the first one to the stage:
        // first (3, 3) to (4, 4), an offset of (1, 1), so the second moves from (5, 4) to (6, 5).
        assertEquals(0, slide.getMarkList().get(0).getPosition().distance(new Point3d(4, 4, 0)), 1e-6);
        assertEquals(0, slide.getMarkList().get(1).getPosition().distance(new Point3d(6, 5, 0)), 1e-6);

        table.setRowSelectionInterval(1, 1);
        command(panel, "Go To Mark");
        // Go To Mark drives the stage to the selected row's mark at (6, 5).
        waitFor("the stage goes to the mark", () -> !stage.isBusy() && stage.getPosition().distance(new Point3d(6, 5, 0)) < 0.01);

        // a slide file dropped on the slide picture becomes the instrument's slide
        File file = new File(folder.getRoot(), "dropped.xml");
        // The persistence delegates are registered before XMLEncoder writes the slide, so the
        // encoder has them for the slide's types.
        dortatia.PersistenceDelegatesRegister.registerPersistenceDelegates();
        XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file));
        encoder.writeObject(slide);
        encoder.close();
        SlideHolderPanel holder = find(panel, SlideHolderPanel.class);
        // The drop event is built by hand: its flavours and transferable offer the saved file as a
        // file list, and acceptDrop and dropComplete do nothing, as no real drag session lies
        // behind it.
        SwingUtilities.invokeAndWait(() -> holder.drop(new DropTargetDropEvent(holder.getDropTarget().getDropTargetContext(),
                new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public DataFlavor[] getCurrentDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public void acceptDrop(int action) { }
            public void dropComplete(boolean success) { }
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() { return getCurrentDataFlavors(); }
                    public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
                    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException { return Arrays.asList(file); }
                };
            }
        }));
        Slide dropped = panel.getSlide();
        // The dropped file becomes a new slide object, named after the file, with both marks read
        // back.
        assertNotSame(slide, dropped);
        assertEquals("dropped.xml", dropped.getName());
        assertEquals(2, dropped.getMarkList().size());
        assertEquals("a moved mark keeps its path shape", 0,
                dropped.getMarkList().get(1).getPosition().distance(new Point3d(6, 5, 0)), 1e-6);

        table.setRowSelectionInterval(0, 1);
        // Rows 0 and 1 are selected, so Delete Mark removes both marks; the table already shows
        // the dropped slide.
        command(panel, "Delete Mark");
        assertEquals(0, dropped.getMarkList().size());

        SwingUtilities.invokeAndWait(() -> holder.dispatchEvent(new MouseEvent(holder, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, 10, 10, 1, false)));
        assertNotNull("ctrl-click opens the slide's property sheet", sheetOn(Slide.class));

        // a slide of another size, put in the current one's place, is fitted to the picture anew
        Slide wide = new Slide();
        wide.setSlideWidth(dropped.getSlideWidth() * 3);
        // The transform is updated before and after the slide swap in one event-thread task; the
        // wide slide's far corner, mapped through the new transform, must lie inside the holder,
        // allowing 1 pixel of rounding.
        SwingUtilities.invokeAndWait(() -> {
            holder.updateTransform();
            frame.instrument.setSlide(wide);
            holder.updateTransform();
        });
        java.awt.geom.Point2D corner = holder.slideTransform.transform(
                new java.awt.geom.Point2D.Double(wide.getSlideWidth(), wide.getSlideHeight()), null);
        assertTrue("inside the picture: " + corner, corner.getX() <= holder.getWidth() + 1 && corner.getY() <= holder.getHeight() + 1);

        // a stage outside an instrument has no slide: the mark commands do nothing
        command(panel, "Add Mark");
        table.setRowSelectionInterval(0, 0);
        // Row 0 is selected and a mark added before detach, so the commands below have a selection
        // but no slide; invokeAndWait rethrows a command's exception wrapped in
        // InvocationTargetException, so any of them throwing fails the test.
        stage.detach();
        assertNull(panel.getSlide());
        for (String mark : new String[] {"Add Mark", "Delete Mark", "Move Mark", "Move All Marks"})
            command(panel, mark);
    }

    @Test
    public void saveOpenAndClose() throws Exception {
        // Builds the full instrument and two marks at (2, 1) and (5, 4), then moves the first to
        // (3, 3), so the saved file carries a changed mark.
        StagePanel stagePanel = newDevice("Stage");
        newDevice("EmulatedOpticSet");
        newDevice("EmulatedCamera");
        newDevice("ExposureMeter");
        command(stagePanel, "New Slide");
        ((Stage) stagePanel.getDevice()).setPositionAsync(new Point3d(2, 1, 0), CompletionMode.SYNC);
        command(stagePanel, "Add Mark");
        ((Stage) stagePanel.getDevice()).setPositionAsync(new Point3d(5, 4, 0), CompletionMode.SYNC);
        command(stagePanel, "Add Mark");
        ((Stage) stagePanel.getDevice()).setPositionAsync(new Point3d(3, 3, 0), CompletionMode.SYNC);
        find(stagePanel, JTable.class).setRowSelectionInterval(0, 0);
        command(stagePanel, "Move Mark");
        // The slide picture's size here is what the reopened window must reproduce.
        Dimension picture = find(stagePanel, SlideHolderPanel.class).getSize();

        File file = new File(folder.getRoot(), "instrument.xml");
        // saveConfiguration blocks on its modal chooser, so it runs on its own thread while choose
        // answers from the test thread; checked exceptions are wrapped because the lambda cannot
        // throw them.
        Thread save = new Thread(() -> { try { frame.saveConfiguration(); } catch (Exception e) { throw new RuntimeException(e); } });
        save.start();
        choose(file);
        save.join(10000);
        assertTrue(file.length() > 0);

        // Menu 0, item 0 opens a saved file; invokeLater keeps the test thread free to answer the
        // chooser.
        JMenuItem open = frame.getJMenuBar().getMenu(0).getItem(0);
        SwingUtilities.invokeLater(open::doClick);
        choose(file);
        InstrumentFrame[] opened = new InstrumentFrame[1];
        // The reopened frame is any other showing InstrumentFrame.
        waitFor("the saved frame is open", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof InstrumentFrame && w != frame && w.isShowing())
                    opened[0] = (InstrumentFrame) w;
            return opened[0] != null;
        });
        Component[] panels = opened[0].getContentPane().getComponents();
        // Panels come back in the saved order, each device parented by the new instrument and
        // open.
        assertEquals(4, panels.length);
        assertTrue(panels[0] instanceof StagePanel && panels[1] instanceof OpticSetPanel
                && panels[2] instanceof CameraPanel && panels[3] instanceof ExposureMeterPanel);
        for (Component c : panels) {
            Device device = ((DevicePanel) c).getDevice();
            assertSame(opened[0].instrument, device.getParent());
            assertTrue(device.isOpen());
        }
        Slide slide = opened[0].instrument.getSlide();
        assertEquals(0, slide.getMarkList().get(0).getPosition().distance(new Point3d(3, 3, 0)), 1e-6);
        assertEquals("the slide picture as in a new window", picture, find((StagePanel) panels[0], SlideHolderPanel.class).getSize());
        assertEquals("the marks in the table, in their order", Arrays.asList("pos", "pos-1"), rows(find((StagePanel) panels[0], JTable.class)));
        // The meter's listener link to the camera is restored as well.
        assertTrue(Arrays.asList(opened[0].instrument.getCamera().getPropertyChangeListeners())
                .contains(opened[0].instrument.getExposureMeter()));

        // Menu 0, item 2 closes the window's instrument, which must close every device.
        JMenuItem close = opened[0].getJMenuBar().getMenu(0).getItem(2);
        SwingUtilities.invokeAndWait(close::doClick);
        for (Component c : panels)
            assertFalse(((DevicePanel) c).getDevice().isOpen());

        // the same file read into this window: its panels, on the instrument read with them
        SwingUtilities.invokeLater(frame::loadInstrument);
        choose(file);
        waitFor("the saved panels are in this window", () -> frame.getContentPane().getComponentCount() == 4
                && ((DevicePanel) frame.getContentPane().getComponent(0)).getDevice().getParent() == frame.instrument
                && frame.instrument != stagePanel.getDevice().getParent());
    }
}
