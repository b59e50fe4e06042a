package dortatia.ui.device;

import dortatia.Bean;
import dortatia.device.CompletionMode;
import dortatia.device.Device;
import dortatia.device.DeviceException;
import dortatia.device.Instrument;
import dortatia.device.Slide;
import dortatia.device.SlideMark;
import dortatia.device.XYZStage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Point3d;

/**
 * A panel showing an XYZStage together with the marks of the current slide.<br>
 * The stage can be calibrated using a popup menu
 */
public class StagePanel extends DevicePanel {

  private static final long SERIAL_ID = -43283967970678382L;
  private JTable markTable;
  private static final String CLASS_NAME = StagePanel.class.getCanonicalName();
  private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
  private JLabel positionLabel;
  private SlideHolderPanel slideHolder;

  /**
   * Default Constructor
   */
  public StagePanel() {
    super();
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[]{0, 100, 0};
    gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
    // Weight 10 on the first column gives the extra width to the slide holder, while the table
    // column keeps its 100 pixel minimum. The trailing Double.MIN_VALUE entries are the usual
    // GridBag filler weights.
    gridBagLayout.columnWeights = new double[]{10.0, 0.0, Double.MIN_VALUE};
    gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
    setLayout(gridBagLayout);

    /*
    Construct the Popup Menu for this panel
    */
    JMenuItem mntmCalibrate = new JMenuItem("Calibrate");
    // This command string must match the one tested in actionPerformed().
    mntmCalibrate.setActionCommand("Calibrate");
    getPopupMenu().add(mntmCalibrate);
    mntmCalibrate.addActionListener(this);

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    GridBagConstraints gbc_toolBar = new GridBagConstraints();
    gbc_toolBar.fill = GridBagConstraints.HORIZONTAL;
    gbc_toolBar.insets = new Insets(0, 0, 5, 0);
    gbc_toolBar.gridx = 0;
    gbc_toolBar.gridy = 0;
    add(toolBar, gbc_toolBar);

    JButton btnAdd = new JButton("Add");
    btnAdd.setActionCommand("Add Mark");
    btnAdd.addActionListener(this);
    toolBar.add(btnAdd);

    JButton btnDelete = new JButton("Delete");
    btnDelete.setActionCommand("Delete Mark");
    btnDelete.addActionListener(this);
    toolBar.add(btnDelete);

    JButton btnGoto = new JButton("Go");
    btnGoto.setActionCommand("Go To Mark");
    btnGoto.addActionListener(this);
    toolBar.add(btnGoto);

    JButton btnMove = new JButton("Move");
    btnMove.setActionCommand("Move Mark");
    btnMove.addActionListener(this);
    toolBar.add(btnMove);

    JButton btnMoveAll = new JButton("Move All");
    btnMoveAll.setActionCommand("Move All Marks");
    btnMoveAll.addActionListener(this);
    toolBar.add(btnMoveAll);

    JButton btnNewSlide = new JButton("New Slide");
    btnNewSlide.setActionCommand("New Slide");
    btnNewSlide.addActionListener(this);
    toolBar.add(btnNewSlide);

    slideHolder = new SlideHolderPanel();
    slideHolder.setBorder(new LineBorder(new Color(0, 0, 0)));
    GridBagConstraints gbc_panel_3 = new GridBagConstraints();
    gbc_panel_3.fill = GridBagConstraints.BOTH;
    gbc_panel_3.insets = new Insets(0, 0, 5, 5);
    gbc_panel_3.gridx = 0;
    gbc_panel_3.gridy = 1;
    add(slideHolder, gbc_panel_3);
    GridBagLayout gbl_panel_3 = new GridBagLayout();
    gbl_panel_3.columnWidths = new int[]{0, 0};
    gbl_panel_3.rowHeights = new int[]{0, 0};
    // The single cell takes all space inside the slide holder.
    gbl_panel_3.columnWeights = new double[]{10.0, Double.MIN_VALUE};
    gbl_panel_3.rowWeights = new double[]{1.0, Double.MIN_VALUE};
    slideHolder.setLayout(gbl_panel_3);

    JScrollPane scrollPane = new JScrollPane();
    GridBagConstraints gbc_scrollPane = new GridBagConstraints();
    // The table spans rows 0 and 1, beside both the toolbar and the slide holder.
    gbc_scrollPane.gridheight = 2;
    gbc_scrollPane.fill = GridBagConstraints.BOTH;
    gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
    gbc_scrollPane.gridx = 1;
    gbc_scrollPane.gridy = 0;
    add(scrollPane, gbc_scrollPane);

    markTable = new JTable();
    markTable.setDragEnabled(true);
    scrollPane.setViewportView(markTable);

    positionLabel = new JLabel("New label");
    GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
    gbc_lblNewLabel.fill = GridBagConstraints.HORIZONTAL;
    // The position label spans both columns under everything else.
    gbc_lblNewLabel.gridwidth = 2;
    gbc_lblNewLabel.gridx = 0;
    gbc_lblNewLabel.gridy = 2;
    add(positionLabel, gbc_lblNewLabel);
  }

  /** The constructor lays out the panel's own children, so XMLEncoder writes no layout */
  @java.beans.Transient
  @Override
  public java.awt.LayoutManager getLayout() {
    return super.getLayout();
  }

  /**
   * Get the underlying Device being handled
   *
   * @return XYZStage
   */
  public XYZStage getStage() {
    assert getDevice() instanceof XYZStage;
    return (XYZStage) getDevice();
  }

  /**
   * Reacts to property changes of the stage and of the slide: opening and
   * closing of the stage, a new slide and a new stage position
   *
   * @param p the property change event
   */
  @Override
  public void propertyChange(PropertyChangeEvent p) {
    LOGGER.entering(CLASS_NAME, "propertyChange", String.format("channelName='%s' old=%s new=%s src=%s\n", p.getPropertyName(), p.getOldValue(), p.getNewValue(), p.getSource()));
    assert p != null;
    super.propertyChange(p);

    String s = p.getPropertyName();
    // When our XYZStage is opened (or closed), register (or unregister)
    //  this panel with the Instrument root, if it exists
    if (p.getSource() == getStage()) {
      XYZStage stage = getStage();
      Instrument i = null;
      if (stage != null) {
        Bean b = stage.getRoot();
        if (b != null && b instanceof Instrument) {
          i = (Instrument) b;
        }
      }
      if (i != null) {
        // Only an "open" change carrying a Boolean registers or unregisters; other values are
        // ignored.
        if (s.equals("open") && p.getNewValue() instanceof Boolean) {
          if ((Boolean) p.getNewValue()) {
            i.addPropertyChangeListener(this);
            // A panel read back by File > Open binds the slide that the instrument already holds
            propertyChange(new PropertyChangeEvent(i, "child", null, i.getSlide()));
          } else {
            i.removePropertyChangeListener(this);
          }
        }
      }
    }
    
    if (p.getPropertyName().equals("child")) {
      if (p.getOldValue() instanceof Slide) {
        // Drop the old slide's marks so the table never shows a slide that has been replaced.
        markTable.setModel(new DefaultTableModel());
      }
      if (p.getNewValue() instanceof Slide) {
        Slide slide = (Slide) p.getNewValue();
        markTable.setModel(slide.getTableModel());
        // Listening to the slide lets its changes reach this panel as property changes.
        slide.addPropertyChangeListener(this);
        slide.addPropertyChangeListener(slideHolder);
      }
    }

    if (p.getSource() == getDevice() && p.getPropertyName() == "position") {
      if (p.getNewValue() instanceof Point3d) {
        Point3d pt = (Point3d) p.getNewValue();
        // Width 4 with 6 significant digits, so 1.5 prints as "1.50000".
        String s2 = String.format("pos=(%4.6g, %4.6g, %4.6g)", pt.x, pt.y, pt.z);
        positionLabel.setText(s2);
      }
    }
  }

  /**
   * Set which Device this panel is going to show/handle
   *
   * @param device XYZStage
   */
  @Override
  public void setDevice(Device device) {
    super.setDevice(device);
    assert device instanceof XYZStage;
    // The slide drawing follows the same stage as this panel.
    slideHolder.setStage((XYZStage) device);
  }

  /**
   * Updates the panel; adds nothing to the base behaviour
   */
  @Override
  public void updatePanel() {
    super.updatePanel();

  }

  /**
   * Implemention of ActionListener for this class; treats all commands given
   *
   * @param e The ActionEvent
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    String s = e.getActionCommand();
    assert (s != null && !s.trim().equals(""));
    super.actionPerformed(e);
    // The base class has already seen the command. The commands below all need a stage, so nothing
    // else happens without a device.
    if (getDevice() == null) {
      return;
    }

    Point3d p = new Point3d();
    Slide slide = getSlide();

    try {

      if (s.equals("Calibrate")) {
        getStage().calibrate(CompletionMode.ASYNC);
      } else if (s.equals("Add Mark") && slide != null) {
        p = getStage().getPosition();
        SlideMark m = new SlideMark("pos", p);
        slide.addMark(m);
      } else if (s.equals("Delete Mark") && slide != null) {
        // Each pass removes the mark under the first selected row and then re-reads the selection.
        // The loop ends only once the table reports no selected rows.
        while (markTable.getSelectedRowCount() > 0) {
          slide.removeMark(slide.getMarkList().get(markTable.getSelectedRow()));
        }
      } else if (s.equals("Move Mark") && slide != null) {
        Point3d curPos = getStage().getPosition();
        int row = markTable.getSelectedRow();
        if (row >= 0) {
          // The mark is moved in place, so the table gets no notice until fireDataChanged() below.
          curPos.sub(slide.getMarkList().get(row).getPosition());
          slide.getMarkList().get(row).translate(curPos);
          slide.fireDataChanged();
        }
      } else if (s.equals("Move All Marks") && slide != null) {
        Point3d curPos = getStage().getPosition();
        int row = markTable.getSelectedRow();
        if (row >= 0) {
          // The clone keeps the offset arithmetic below from altering the point returned by
          // getPosition().
          curPos = (Point3d) curPos.clone();
          Vector<SlideMark> markList = slide.getMarkList();
          // The offset takes the selected mark onto the stage position and shifts every other mark
          // by the same amount. With the mark at (1, 2, 0) and the stage at (4, 6, 0), every mark
          // gains (3, 4, 0).
          curPos.sub(markList.get(row).getPosition());
          for (int i = 0; i < markList.size(); i++) {
            markList.get(i).translate(curPos);
          }
          slide.fireDataChanged();
        }
      } else if (s.equals("Go To Mark")) {
        if (slide != null) {
          int row = markTable.getSelectedRow();
          if (row >= 0) {
            getStage().setPositionAsync(slide.getMarkList().get(row).getPosition(), CompletionMode.ASYNC);
          }
        }
      } else if (s.equals("New Slide")) {
        Slide newSlide = new Slide();
        // Without an Instrument root, setSlide() stores nothing and the new slide is not shown.
        this.setSlide(newSlide);
        newSlide.fireDataChanged();
        repaint();
      }
    } catch (DeviceException ex) {
      LOGGER.log(Level.SEVERE, "XYZStage calibration failed", ex);
    }

  }

  /**
   * Helper function to find/get the current slide being shown (if an Instrument root exists)
   * @return the current Slide, or null if there is no Instrument root
   */
  public Slide getSlide() {
    // A stage without an Instrument root has no slide, so callers must handle null.
    if (getStage() != null) {
      Bean b = getStage().getRoot();
      if (b != null && b instanceof Instrument) {
        return ((Instrument) b).getSlide();
      }
    }
    return null;
  }

  /**
   * A helper function to set the slide / where the Slide should be placed
   * onto the XYZStage
   * @param newSlide Slide
   */
  public void setSlide(Slide newSlide) {
    if (getStage() != null) {
      Bean b = getStage().getRoot();
      if (b != null && b instanceof Instrument) {
        ((Instrument) b).setSlide(newSlide);
      }
    }
    repaint();
  }
}
