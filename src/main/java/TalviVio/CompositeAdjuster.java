/*
 * Builds and runs a single floating ImageJ window that shows and edits the per-channel display
 * ranges, colours and display mode of the current CompositeImage, and replays those settings from
 * macros. The constructor lays out seven fixed channel rows (checkbox, IndexColorModelSlider,
 * range label) held in three parallel Vectors indexed by channel minus one. Focus and image events
 * lead to getCompositeImage, which schedules updateControls on the Swing thread whenever the
 * current composite changes; updateControls reads LUT ranges and pixel statistics back into the
 * rows. createSettings turns the rows into macro text, and run parses such text back into
 * MacroModeTask and MacroChannelTask calls. The static instance field allows one live window;
 * releaseResources clears it and stops the listeners, task runner and timer.
 */
package TalviVio;

import ij.CompositeImage;
import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.ImageWindow;
import ij.gui.StackWindow;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import dortatia.TaskRunner;
import dortatia.ui.IndexColorModelSlider;
import dortatia.ui.JLinkEnabledEditorPane;
import dortatia.ui.PictureHolder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.IndexColorModel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Acts as a listener for both ImageJ image events and toolkit-wide AWT focus events, so the
 * controls can follow whichever image is current without being told by other code.
 */
public class CompositeAdjuster extends PluginWindow implements ImageListener, AWTEventListener {
    
    /**
     * Looked up once when the class is initialised; every caption, tooltip and tab title in the
     * constructor comes from this bundle, so a missing key makes getString throw inside the
     * constructor's try block.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("TalviVio.messages");
    private static final String pluginName = "Composite_Adjuster";
    private static final String className = CompositeAdjuster.class.getName();
    private static final Logger log = Logger.getLogger(className);
    
    /**
     * Each preference key is the plugin name followed by a suffix, for example
     * "Composite_Adjuster.AlwaysOnTop", so all settings of this window sit together in the ImageJ
     * preferences.
     */
    private static final String prefAlwaysOnTop = pluginName+".AlwaysOnTop";
    private static final String prefIgnoreAnimated = pluginName+".IgnoreAnimatedWindows";
    private static final String prefCommonRange = pluginName+".CommonRange";
    private static final String prefPercentage = pluginName+".Percentage";
    private static final String prefCompatibilityRepeats = pluginName+".Sam-Example-Compatibility";
    private static final String prefLocation = pluginName+".Location";
    
    /**
     * These four flags are loaded from the preferences in the constructor and used as the initial
     * state of the matching checkboxes on the second tab; updateControls and updateRangeText read
     * them on every refresh.
     */
    boolean ignoreAnimatedWindows;
    boolean alwaysOnTop;
    boolean commonRange;
    boolean percentage;
    /**
     * Number of extra reads of the first stack plane made before the statistics pass in
     * updateControls; zero, the default, skips those reads.
     */
    private int compatibilityRepeats;
    
    /**
     * Matches the seven channel rows built in the constructor; any channel past the seventh gets
     * no row and is left out of the statistics loop.
     */
    private final int maxChannels = 7;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600,000, used as the period of the
     * message-of-the-day refresh.
     */
    private final int refreshInterval = 10*60*1000;

    /**
     * Holds the one window that has finished construction; a second constructor call sees it,
     * brings it to the front and stops, and run delegates macro calls to it.
     */
    static CompositeAdjuster instance = null;
    private static final long serialVersionUID = 523789257814156349L;
    
    TaskRunner taskRunner = null;
    /**
     * Created with each object, so the constructor's early-return paths cancel it to stop its
     * background thread when this object will never show a window.
     */
    private Timer refreshTimer = new Timer();
    
    /**
     * Only its null state is checked here: the paste button is enabled exactly when it holds text.
     */
    String clipboard = null;
    /**
     * The composite image seen on the last call to getCompositeImage; comparing against it is how
     * a change of current image is detected.
     */
    CompositeImage lastImage = null;
    /**
     * Static, so once the check in the constructor succeeds later constructions skip it; run also
     * returns at once while it is false.
     */
    private static boolean licensed = false;
    private JPanel contentPane;
    private ButtonGroup modeGroup;
    private JRadioButton greyscaleButton;
    private JRadioButton colourButton;
    JRadioButton compositeButton;
    private JCheckBox useValuesBox;
    JButton pasteButton;
    private JButton copySettingsButton;
    private JButton makeCompositeButton;
    
    /**
     * Element chan-1 of each of these three Vectors belongs to channel row chan, from 1 to 7;
     * every method indexes them that way, so the order of the add calls in the constructor must
     * match the grid rows.
     */
    Vector sliders;
    Vector channelBoxes;
    private Vector rangeLabels;
    /**
     * Set for the whole of updateControls and cleared in its finally block.
     */
    boolean updating = false;
    /**
     * Uses the root locale so the decimal separator is always a dot, which lets run read the value
     * back with Double.parseDouble; 0.1234 formats as "12.34%".
     */
    private DecimalFormat percentFormat;
    private JButton copyButton;
        
    /**
     * Builds the whole window in one pass, but stops early without building anything when the
     * plugin is not enabled or when another instance already exists.
     */
    public CompositeAdjuster() {
        
        super("Composite Adjuster");
        log.entering(className, "CompositeAdjuster");
        
        // PluginUtilities decides whether the plugin may run; a refused object keeps licensed
        // false, so its run method does nothing either.
        if (!licensed) {
            licensed = PluginUtilities.isPluginEnabled(pluginName);
            if (!licensed) {   // plugin not enabled, cannot apply plugin
                refreshTimer.cancel();
                return;
            }
        }
        
        // A second construction does not replace the running window; it only raises it, leaving
        // the running instance in charge.
        if (instance != null) {         // only one instance running at a time
            refreshTimer.cancel();
            instance.toFront();
            return; 
        }
        
        // Set before the layout is built, so any call made during construction already finds this
        // object as the live instance.
        instance = this;
        
        modeGroup = new ButtonGroup();
        
        sliders = new Vector();
        channelBoxes = new Vector();
        rangeLabels = new Vector();
        
        taskRunner = new TaskRunner("CompositeAdjusterTaskRunner");
        // ## before 0 allows up to three integer digits and ".##" at most two decimals, so 1.0
        // becomes "100%" and 0.5 becomes "50%".
        percentFormat = new DecimalFormat("##0.##%", DecimalFormatSymbols.getInstance(Locale.ROOT));
        
        // get preferences
        
        ignoreAnimatedWindows = Prefs.get(prefIgnoreAnimated, true);
        alwaysOnTop = Prefs.get(prefAlwaysOnTop, false);
        commonRange = Prefs.get(prefCommonRange, false);
        percentage = Prefs.get(prefPercentage, false);
        // Prefs.get returns a double, hence the cast; the value is then written back, so the key
        // is stored in the preferences even when it was absent.
        compatibilityRepeats = (int)Prefs.get(prefCompatibilityRepeats, 0);
        log.fine(String.format("pref %s: %d",prefCompatibilityRepeats, compatibilityRepeats));
        Prefs.set(prefCompatibilityRepeats, compatibilityRepeats);
        
        log.severe("0");
        
        // Registers this frame with ImageJ's window manager so it is listed with the other ImageJ
        // windows.
        WindowManager.addWindow(this);
        
        try {
            
            log.finer("1");

            // The remaining layout is wrapped in one try so that any failure is logged and
            // reported through IJ.error instead of escaping the constructor.
            setAlwaysOnTop(alwaysOnTop);
            setTitle(messages.getString("CompositeAdjuster.this.title"));                           //$NON-NLS-1$
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            setBounds(100, 100, 352, 399);
            contentPane = new JPanel();
            contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
            contentPane.setLayout(new BorderLayout(0, 0));
            setContentPane(contentPane);

            JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
            contentPane.add(tabbedPane, BorderLayout.CENTER);

            JPanel panelLevels = new JPanel();
            tabbedPane.addTab(messages.getString("CompositeAdjuster.this.Levels"), null, panelLevels, null);
            // Levels tab grid: row 0 holds the mode buttons, rows 1 to 7 the channel rows, row 8
            // the toolbar; column 1, holding the sliders, is the only column that takes extra
            // width.
            GridBagLayout gbl_panelLevels = new GridBagLayout();
            gbl_panelLevels.columnWidths = new int[]{100, 154, 60, 0};
            gbl_panelLevels.rowHeights = new int[]{30, 30, 30, 30, 30, 30, 30, 30, 0, 0};
            gbl_panelLevels.columnWeights = new double[]{0.0, 10.0, 0.0, Double.MIN_VALUE};
            gbl_panelLevels.rowWeights = new double[]{0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 0.0, Double.MIN_VALUE};
            panelLevels.setLayout(gbl_panelLevels);

            // Row 0 spans all three columns and holds the three mode radio buttons, which share
            // modeGroup so that only one can be selected.
            JPanel panel_1 = new JPanel();
            GridBagConstraints gbc_panel_1 = new GridBagConstraints();
            gbc_panel_1.anchor = GridBagConstraints.NORTH;
            gbc_panel_1.gridwidth = 3;
            gbc_panel_1.insets = new Insets(0, 0, 5, 0);
            gbc_panel_1.gridx = 0;
            gbc_panel_1.gridy = 0;
            panelLevels.add(panel_1, gbc_panel_1);
            panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.X_AXIS));

            log.finer("2");

            greyscaleButton = new JRadioButton(messages.getString("CompositeAdjuster.rdbtnGreyscale.text"));                    //$NON-NLS-1$
            modeGroup.add(greyscaleButton);
            panel_1.add(greyscaleButton);
            greyscaleButton.addActionListener(new GreyscaleListener(this));

            colourButton = new JRadioButton(messages.getString("CompositeAdjuster.rdbtnColour.text"));                          //$NON-NLS-1$
            modeGroup.add(colourButton);
            panel_1.add(colourButton);
            colourButton.addActionListener(new ColourListener(this));

            compositeButton = new JRadioButton(messages.getString("CompositeAdjuster.rdbtnComposite.text"));                    //$NON-NLS-1$
            modeGroup.add(compositeButton);
            panel_1.add(compositeButton);
            compositeButton.addActionListener(new CompositeListener(this));
            log.finer("3");

            // Pre-incremented before each ChannelListener is built, so the seven rows receive
            // channel numbers 1 to 7, not 0 to 6.
            int channel = 0;

            // Each row is built the same way: add to the Vector, fetch it back by index, place it
            // in the grid at the row's gridy; the fetched index must equal the row number minus
            // one.
            channelBoxes.add(   
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox chckbxChannel = (JCheckBox)(channelBoxes.get(0));
            GridBagConstraints gbc_checkBox = new GridBagConstraints();
            gbc_checkBox.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox.gridx = 0;
            gbc_checkBox.gridy = 1;
            panelLevels.add(chckbxChannel, gbc_checkBox);

            sliders.add(
                    new IndexColorModelSlider());
            IndexColorModelSlider indexColorModelSlider1 = (IndexColorModelSlider)(sliders.get(0));
            indexColorModelSlider1.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider = new GridBagConstraints();
            gbc_indexColorModelSlider.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider.gridx = 1;
            gbc_indexColorModelSlider.gridy = 1;
            panelLevels.add(indexColorModelSlider1, gbc_indexColorModelSlider);

            // One listener serves both the checkbox and the slider of a row, so toggling the
            // channel and dragging its range go through the same channel number.
            ChannelListener chan1 = new ChannelListener(this, this, ++channel);
            chckbxChannel.addActionListener(chan1);
            indexColorModelSlider1.addChangeListener(chan1);

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea = (JTextArea)(rangeLabels.get(0));
            textArea.setPreferredSize(new Dimension(60, 20));
            textArea.setFont(textArea.getFont().deriveFont(10.0f));
            textArea.setOpaque(false);
            textArea.setLineWrap(true);
            textArea.setEditable(false);
            GridBagConstraints gbc_textArea = new GridBagConstraints();
            gbc_textArea.insets = new Insets(0, 0, 5, 0);
            gbc_textArea.fill = GridBagConstraints.BOTH;
            gbc_textArea.gridx = 2;
            gbc_textArea.gridy = 1;
            panelLevels.add(textArea, gbc_textArea);

            channelBoxes.add(
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox checkBox_1 = (JCheckBox)(channelBoxes.get(1));
            GridBagConstraints gbc_checkBox_1 = new GridBagConstraints();
            gbc_checkBox_1.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox_1.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox_1.gridx = 0;
            gbc_checkBox_1.gridy = 2;
            panelLevels.add(checkBox_1, gbc_checkBox_1);

            log.finer("4");

            sliders.add(
                    new IndexColorModelSlider());            
            IndexColorModelSlider indexColorModelSlider2 = (IndexColorModelSlider)(sliders.get(1));
            indexColorModelSlider2.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider_1 = new GridBagConstraints();
            gbc_indexColorModelSlider_1.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider_1.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider_1.gridx = 1;
            gbc_indexColorModelSlider_1.gridy = 2;
            panelLevels.add(indexColorModelSlider2, gbc_indexColorModelSlider_1);

            ChannelListener chan2 = new ChannelListener(this, this, ++channel);
            checkBox_1.addActionListener(chan2);
            indexColorModelSlider2.addChangeListener(chan2);

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea_1 = (JTextArea)(rangeLabels.get(1));
            textArea_1.setPreferredSize(new Dimension(60, 16));
            textArea_1.setOpaque(false);
            textArea_1.setLineWrap(true);
            textArea_1.setFont(textArea_1.getFont().deriveFont(10.0f));
            textArea_1.setEditable(false);
            GridBagConstraints gbc_textArea_1 = new GridBagConstraints();
            gbc_textArea_1.insets = new Insets(0, 0, 5, 0);
            gbc_textArea_1.fill = GridBagConstraints.BOTH;
            gbc_textArea_1.gridx = 2;
            gbc_textArea_1.gridy = 2;
            panelLevels.add(textArea_1, gbc_textArea_1);

            channelBoxes.add(
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox checkBox_2 = (JCheckBox)(channelBoxes.get(2));
            GridBagConstraints gbc_checkBox_2 = new GridBagConstraints();
            gbc_checkBox_2.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox_2.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox_2.gridx = 0;
            gbc_checkBox_2.gridy = 3;
            panelLevels.add(checkBox_2, gbc_checkBox_2);

            sliders.add(
                    new IndexColorModelSlider());            
            IndexColorModelSlider indexColorModelSlider3 = (IndexColorModelSlider)(sliders.get(2));
            indexColorModelSlider3.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider_2 = new GridBagConstraints();
            gbc_indexColorModelSlider_2.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider_2.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider_2.gridx = 1;
            gbc_indexColorModelSlider_2.gridy = 3;
            panelLevels.add(indexColorModelSlider3, gbc_indexColorModelSlider_2);

            ChannelListener chan3 = new ChannelListener(this, this, ++channel);
            checkBox_2.addActionListener(chan3);
            indexColorModelSlider3.addChangeListener(chan3);
            log.finer("5");

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea_2 = (JTextArea)(rangeLabels.get(2));
            textArea_2.setPreferredSize(new Dimension(60, 16));
            textArea_2.setOpaque(false);
            textArea_2.setLineWrap(true);
            textArea_2.setFont(textArea_2.getFont().deriveFont(10.0f));
            textArea_2.setEditable(false);
            GridBagConstraints gbc_textArea_2 = new GridBagConstraints();
            gbc_textArea_2.insets = new Insets(0, 0, 5, 0);
            gbc_textArea_2.fill = GridBagConstraints.BOTH;
            gbc_textArea_2.gridx = 2;
            gbc_textArea_2.gridy = 3;
            panelLevels.add(textArea_2, gbc_textArea_2);

            channelBoxes.add(
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox checkBox_3 = (JCheckBox)(channelBoxes.get(3));
            GridBagConstraints gbc_checkBox_3 = new GridBagConstraints();
            gbc_checkBox_3.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox_3.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox_3.gridx = 0;
            gbc_checkBox_3.gridy = 4;
            panelLevels.add(checkBox_3, gbc_checkBox_3);

            sliders.add(
                    new IndexColorModelSlider());            
            IndexColorModelSlider indexColorModelSlider4 = (IndexColorModelSlider)(sliders.get(3));
            indexColorModelSlider4.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider4 = new GridBagConstraints();
            gbc_indexColorModelSlider4.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider4.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider4.gridx = 1;
            gbc_indexColorModelSlider4.gridy = 4;
            panelLevels.add(indexColorModelSlider4, gbc_indexColorModelSlider4);

            ChannelListener chan4 = new ChannelListener(this, this, ++channel);
            checkBox_3.addActionListener(chan4);
            indexColorModelSlider4.addChangeListener(chan4);

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea_3 = (JTextArea)(rangeLabels.get(3));
            textArea_3.setPreferredSize(new Dimension(60, 16));
            textArea_3.setOpaque(false);
            textArea_3.setLineWrap(true);
            textArea_3.setFont(textArea_3.getFont().deriveFont(10.0f));
            textArea_3.setEditable(false);
            GridBagConstraints gbc_textArea_3 = new GridBagConstraints();
            gbc_textArea_3.insets = new Insets(0, 0, 5, 0);
            gbc_textArea_3.fill = GridBagConstraints.BOTH;
            gbc_textArea_3.gridx = 2;
            gbc_textArea_3.gridy = 4;
            panelLevels.add(textArea_3, gbc_textArea_3);

            channelBoxes.add(
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox checkBox_4 = (JCheckBox)(channelBoxes.get(4));
            GridBagConstraints gbc_checkBox_4 = new GridBagConstraints();
            gbc_checkBox_4.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox_4.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox_4.gridx = 0;
            gbc_checkBox_4.gridy = 5;
            panelLevels.add(checkBox_4, gbc_checkBox_4);

            log.finer("6");

            sliders.add(
                    new IndexColorModelSlider());            
            IndexColorModelSlider indexColorModelSlider5 = (IndexColorModelSlider)(sliders.get(4));
            indexColorModelSlider5.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider5 = new GridBagConstraints();
            gbc_indexColorModelSlider5.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider5.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider5.gridx = 1;
            gbc_indexColorModelSlider5.gridy = 5;
            panelLevels.add(indexColorModelSlider5, gbc_indexColorModelSlider5);

            ChannelListener chan5 = new ChannelListener(this, this, ++channel);
            checkBox_4.addActionListener(chan5);
            indexColorModelSlider5.addChangeListener(chan5);

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea_4 = (JTextArea)(rangeLabels.get(4));
            textArea_4.setPreferredSize(new Dimension(60, 16));
            textArea_4.setOpaque(false);
            textArea_4.setLineWrap(true);
            textArea_4.setFont(textArea_4.getFont().deriveFont(10.0f));
            textArea_4.setEditable(false);
            GridBagConstraints gbc_textArea_4 = new GridBagConstraints();
            gbc_textArea_4.insets = new Insets(0, 0, 5, 0);
            gbc_textArea_4.fill = GridBagConstraints.BOTH;
            gbc_textArea_4.gridx = 2;
            gbc_textArea_4.gridy = 5;
            panelLevels.add(textArea_4, gbc_textArea_4);

            channelBoxes.add(
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox checkBox_5 = (JCheckBox)(channelBoxes.get(5));
            GridBagConstraints gbc_checkBox_5 = new GridBagConstraints();
            gbc_checkBox_5.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox_5.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox_5.gridx = 0;
            gbc_checkBox_5.gridy = 6;
            panelLevels.add(checkBox_5, gbc_checkBox_5);

            sliders.add(
                    new IndexColorModelSlider());            
            IndexColorModelSlider indexColorModelSlider6 = (IndexColorModelSlider)(sliders.get(5));
            indexColorModelSlider6.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider6 = new GridBagConstraints();
            gbc_indexColorModelSlider6.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider6.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider6.gridx = 1;
            gbc_indexColorModelSlider6.gridy = 6;
            panelLevels.add(indexColorModelSlider6, gbc_indexColorModelSlider6);

            ChannelListener chan6 = new ChannelListener(this, this, ++channel);
            checkBox_5.addActionListener(chan6);
            indexColorModelSlider6.addChangeListener(chan6);

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea_5 = (JTextArea)(rangeLabels.get(5));
            textArea_5.setPreferredSize(new Dimension(60, 16));
            textArea_5.setOpaque(false);
            textArea_5.setLineWrap(true);
            textArea_5.setFont(textArea_5.getFont().deriveFont(10.0f));
            textArea_5.setEditable(false);
            GridBagConstraints gbc_textArea_5 = new GridBagConstraints();
            gbc_textArea_5.insets = new Insets(0, 0, 5, 0);
            gbc_textArea_5.fill = GridBagConstraints.BOTH;
            gbc_textArea_5.gridx = 2;
            gbc_textArea_5.gridy = 6;
            panelLevels.add(textArea_5, gbc_textArea_5);

            channelBoxes.add(
                    new JCheckBox("Channel"));                                                                     //$NON-NLS-1$
            JCheckBox checkBox_6 = (JCheckBox)(channelBoxes.get(6));
            GridBagConstraints gbc_checkBox_6 = new GridBagConstraints();
            gbc_checkBox_6.anchor = GridBagConstraints.SOUTHWEST;
            gbc_checkBox_6.insets = new Insets(0, 0, 5, 5);
            gbc_checkBox_6.gridx = 0;
            gbc_checkBox_6.gridy = 7;
            panelLevels.add(checkBox_6, gbc_checkBox_6);

            log.finer("7");

            sliders.add(
                    new IndexColorModelSlider());            
            IndexColorModelSlider indexColorModelSlider7 = (IndexColorModelSlider)(sliders.get(6));
            indexColorModelSlider7.setToolTipText(messages.getString("CompositeAdjuster.indexColorModelSlider1.toolTipText"));    //$NON-NLS-1$
            GridBagConstraints gbc_indexColorModelSlider7 = new GridBagConstraints();
            gbc_indexColorModelSlider7.insets = new Insets(0, 0, 5, 5);
            gbc_indexColorModelSlider7.fill = GridBagConstraints.BOTH;
            gbc_indexColorModelSlider7.gridx = 1;
            gbc_indexColorModelSlider7.gridy = 7;
            panelLevels.add(indexColorModelSlider7, gbc_indexColorModelSlider7);

            ChannelListener chan7 = new ChannelListener(this, this, ++channel);
            checkBox_6.addActionListener(chan7);
            indexColorModelSlider7.addChangeListener(chan7);

            rangeLabels.add(
                    new JTextArea());
            JTextArea textArea_6 = (JTextArea)(rangeLabels.get(6));
            textArea_6.setPreferredSize(new Dimension(60, 16));
            textArea_6.setOpaque(false);
            textArea_6.setLineWrap(true);
            textArea_6.setFont(textArea_6.getFont().deriveFont(10.0f));
            textArea_6.setEditable(false);
            GridBagConstraints gbc_textArea_6 = new GridBagConstraints();
            gbc_textArea_6.insets = new Insets(0, 0, 5, 0);
            gbc_textArea_6.fill = GridBagConstraints.BOTH;
            gbc_textArea_6.gridx = 2;
            gbc_textArea_6.gridy = 7;
            panelLevels.add(textArea_6, gbc_textArea_6);

            // Row 8 spans all three columns and holds a non-floating toolbar with the copy, paste,
            // copy-settings and make-composite buttons.
            JPanel panel_3 = new JPanel();
            panel_3.setBorder(null);
            GridBagConstraints gbc_panel = new GridBagConstraints();
            gbc_panel.fill = GridBagConstraints.VERTICAL;
            gbc_panel.gridwidth = 3;
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 8;
            panelLevels.add(panel_3, gbc_panel);
            panel_3.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            panel_3.add(toolBar);

            log.finer("8");

            // The listeners get this window so they can reach its fields such as clipboard and the
            // channel Vectors.
            copyButton = new JButton(messages.getString("CompositeAdjuster.btnCopy.text"));                             //$NON-NLS-1$
            toolBar.add(copyButton);
            copyButton.addActionListener(new CopyListener(this));
            copyButton.setToolTipText(messages.getString("CompositeAdjuster.btnCopy.toolTipText"));                     //$NON-NLS-1$

            pasteButton = new JButton(messages.getString("CompositeAdjuster.btnPaste.text"));                           //$NON-NLS-1$
            toolBar.add(pasteButton);
            pasteButton.setMaximumSize(new Dimension(50, 29));
            pasteButton.addActionListener(new PasteListener(this));
            pasteButton.setToolTipText(messages.getString("CompositeAdjuster.btnPaste.toolTipText"));                   //$NON-NLS-1$

            copySettingsButton = new JButton(messages.getString("CompositeAdjuster.copy.text"));
            toolBar.add(copySettingsButton);
            copySettingsButton.setToolTipText(messages.getString("CompositeAdjuster.copyButton.toolTipText"));
            copySettingsButton.setMargin(new Insets(0, 0, 0, 0));

            makeCompositeButton = new JButton(messages.getString("CompositeAdjuster.btnMakeComposite.text"));
            toolBar.add(makeCompositeButton);
            makeCompositeButton.setToolTipText(messages.getString("CompositeAdjuster.btnMakeComposite.toolTipText"));
            makeCompositeButton.addActionListener(new MakeCompositeListener(this));
            copySettingsButton.addActionListener(new CopySettingsListener(this));

            // Second tab: the preference checkboxes sit in column 0, rows 0 to 3, with the picture
            // spanning columns 1 and 2 over rows 0 to 4.
            JPanel panel = new JPanel();
            panel.setName(messages.getString("CompositeAdjuster.panelPrefs.name"));                 //$NON-NLS-1$
            tabbedPane.addTab(messages.getString("CompositeAdjuster.panelRegistration.title"), null, panel, null);      //$NON-NLS-1$
            GridBagLayout gbl_panel = new GridBagLayout();
            gbl_panel.columnWidths = new int[]{0, 0, 0, 0};
            gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
            gbl_panel.columnWeights = new double[]{1.0, 0.0, 0.0, Double.MIN_VALUE};
            gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
            panel.setLayout(gbl_panel);

            // Each preference checkbox starts from the value just read from the preferences, so
            // the tab shows the stored state when the window opens.
            JCheckBox chckbxLetWindowFloat = new JCheckBox(messages.getString("CompositeAdjuster.chckbxLetWindowFloat.text"));         //$NON-NLS-1$
            chckbxLetWindowFloat.addActionListener(new AlwaysOnTopListener(this));
            chckbxLetWindowFloat.setSelected(alwaysOnTop);
            chckbxLetWindowFloat.setToolTipText(messages.getString("CompositeAdjuster.chckbxLetWindowFloat.toolTipText"));         //$NON-NLS-1$
            GridBagConstraints gbc_chckbxLetWindowFloat = new GridBagConstraints();
            gbc_chckbxLetWindowFloat.anchor = GridBagConstraints.WEST;
            gbc_chckbxLetWindowFloat.insets = new Insets(0, 0, 5, 5);
            gbc_chckbxLetWindowFloat.gridx = 0;
            gbc_chckbxLetWindowFloat.gridy = 0;
            panel.add(chckbxLetWindowFloat, gbc_chckbxLetWindowFloat);

            log.finer("9");

            JCheckBox chckbxIgnoreAnimated = new JCheckBox(messages.getString("CompositeAdjuster.chckbxIgnoreAnimatedWindows.text"));  //$NON-NLS-1$
            chckbxIgnoreAnimated.addActionListener(new IgnoreAnimatedListener(this));
            chckbxIgnoreAnimated.setSelected(ignoreAnimatedWindows);
            chckbxIgnoreAnimated.setToolTipText(messages.getString("CompositeAdjuster.chckbxIgnoreAnimatedWindows.toolTipText"));
            GridBagConstraints gbc_chckbxIgnoreAnimatedWindows = new GridBagConstraints();
            gbc_chckbxIgnoreAnimatedWindows.insets = new Insets(0, 0, 5, 5);
            gbc_chckbxIgnoreAnimatedWindows.anchor = GridBagConstraints.WEST;
            gbc_chckbxIgnoreAnimatedWindows.gridx = 0;
            gbc_chckbxIgnoreAnimatedWindows.gridy = 1;
            panel.add(chckbxIgnoreAnimated, gbc_chckbxIgnoreAnimatedWindows);

            JCheckBox chckbxCommonRange = new JCheckBox(messages.getString("CompositeAdjuster.chckbxCommonRange.text"));                           //$NON-NLS-1$
            chckbxCommonRange.addActionListener(new CommonRangeListener(this));
            chckbxCommonRange.setSelected(commonRange);
            chckbxCommonRange.setToolTipText(messages.getString("CompositeAdjuster.chckbxCommonRange.toolTipText"));                                   //$NON-NLS-1$
            GridBagConstraints gbc_chckbxCommonRange = new GridBagConstraints();
            gbc_chckbxCommonRange.anchor = GridBagConstraints.WEST;
            gbc_chckbxCommonRange.insets = new Insets(0, 0, 5, 5);
            gbc_chckbxCommonRange.gridx = 0;
            gbc_chckbxCommonRange.gridy = 2;
            panel.add(chckbxCommonRange, gbc_chckbxCommonRange);

            // Loads an image from the class path next to this class and shows it beside the
            // preference checkboxes.
            PictureHolder pictureHolder = new PictureHolder();
            pictureHolder.setPreferredSize(new Dimension(100, 100));
            pictureHolder.setBounds(new Rectangle(0, 0, 100, 100));
            pictureHolder.setSize(new Dimension(100, 100));
            pictureHolder.setMinimumSize(new Dimension(100, 20));
            pictureHolder.setImage(Toolkit.getDefaultToolkit().getImage(CompositeAdjuster.class.getResource("/TalviVio/DSLogo.gif")));    //$NON-NLS-1$
            GridBagConstraints gbc_pictureHolder = new GridBagConstraints();
            gbc_pictureHolder.gridheight = 5;
            gbc_pictureHolder.gridwidth = 2;
            gbc_pictureHolder.fill = GridBagConstraints.BOTH;
            gbc_pictureHolder.insets = new Insets(0, 0, 5, 0);
            gbc_pictureHolder.gridx = 1;
            gbc_pictureHolder.gridy = 0;
            panel.add(pictureHolder, gbc_pictureHolder);

            log.finer("10");

            // The percentage flag drives this box; updateRangeText and createChannelSetting read
            // the box itself rather than the percentage field.
            useValuesBox = new JCheckBox(messages.getString("CompositeAdjuster.chckbxUseValues.text"));                             //$NON-NLS-1$
            useValuesBox.addActionListener(new PercentageListener(this));
            useValuesBox.setSelected(percentage);
            useValuesBox.setToolTipText(messages.getString("CompositeAdjuster.chckbxUseValues.toolTipText"));                       //$NON-NLS-1$
            GridBagConstraints gbc_chckbxUseValues = new GridBagConstraints();
            gbc_chckbxUseValues.anchor = GridBagConstraints.WEST;
            gbc_chckbxUseValues.insets = new Insets(0, 0, 5, 5);
            gbc_chckbxUseValues.gridx = 0;
            gbc_chckbxUseValues.gridy = 3;
            panel.add(useValuesBox, gbc_chckbxUseValues);

            // Third tab: a scrollable, link-enabled text pane showing the help text from the
            // bundle.
            JPanel panel_2 = new JPanel();
            tabbedPane.addTab(messages.getString("CompositeAdjuster.panelInfo.title"), null, panel_2, null);        //$NON-NLS-1$
            panel_2.setLayout(new BorderLayout(0, 0));

            JScrollPane scrollPane = new JScrollPane();
            panel_2.add(scrollPane);

            JLinkEnabledEditorPane textPane = new JLinkEnabledEditorPane();
            textPane.setText(messages.getString("CompositeAdjuster.txtpnCompositeAdjuster.text"));                  //$NON-NLS-1$
            scrollPane.setViewportView(textPane);

            // Fixed at 50 pixels high and placed under the tabs, this strip holds the
            // message-of-the-day pane that the timer task refreshes.
            JPanel panel_4 = new JPanel();
            panel_4.setBorder(null);
            panel_4.setPreferredSize(new Dimension(10, 50));
            contentPane.add(panel_4, BorderLayout.SOUTH);
            panel_4.setLayout(new BorderLayout(0, 0));

            JScrollPane scrollPane_1 = new JScrollPane();
            panel_4.add(scrollPane_1);

            JLinkEnabledEditorPane motdPanel = new JLinkEnabledEditorPane();
            motdPanel.setToolTipText(messages.getString("CompositeAdjuster.motdPanel.toolTipText"));               //$NON-NLS-1$
            motdPanel.setOpaque(true);
            motdPanel.setBackground(UIManager.getColor("Button.background"));
            motdPanel.setText(messages.getString("CompositeAdjuster.linkEnabledEditorPane.text"));                  //$NON-NLS-1$
            scrollPane_1.setViewportView(motdPanel);
            log.finer("11");

            // A toolkit-wide listener receives focus events of every window in the application,
            // not just this one, which is how a change of current image is noticed.
            getToolkit().addAWTEventListener(this, AWTEvent.WINDOW_FOCUS_EVENT_MASK);  // listen to window focus events
            ImagePlus.addImageListener(this);      // listen to image events

            // On first use no location is stored and the window is centred; closeFrame stores the
            // location for the next opening.
            Point location = Prefs.getLocation(prefLocation);
            if (location != null)
                setLocation(location); 
            else
                GUI.center(this);

            log.finer("12");

            // Fills the controls from the current image once the layout is visible, on the Swing
            // event thread.
            updateControlsLater();

            log.finer("13");

            MessageOfTheDayTask motdRefreshTask = new MessageOfTheDayTask(motdPanel);    // execute once immediately and then every refreshInterval
            // A delay of 0 runs the task at once, then every 600,000 ms.
            refreshTimer.schedule(motdRefreshTask, 0, refreshInterval);
            setVisible(true);
            invalidate();
            validate();
            repaint();

            log.finer("14");
            
        }
        
        catch(Throwable ex) {
            // The window may be only partly built at this point, but the early-return paths are
            // not taken, so instance stays set to this object.
            log.log(Level.SEVERE,"CompositeAdjuster", ex);
            IJ.error(pluginName,"Throwable: " + ex.toString());
        }
        
        log.fine("Constructor done");
        
    }

    /**
     * Posts the refresh to the Swing event thread rather than running it on the caller's thread,
     * so image and focus callbacks never touch Swing components directly.
     */
    void updateControlsLater() {
        
        log.entering(className, "updateControlsLater");
        
        // The condition is constant, so every call takes the invokeLater branch.
        if (true)
            SwingUtilities.invokeLater(new UpdateControlsTask(this));
        else
            updateControls();
        
    }

    /**
     * Reads the current composite image back into every control: mode buttons, per-channel
     * checkboxes, slider ranges, histograms, low/high positions, colours and range text. Rows
     * beyond the image's channel count, or all rows when no image is usable, are disabled and
     * cleared.
     */
    void updateControls() {
        
        log.entering(className, "updateControls");
        
        try {
            
            updating = true;                  // prevents change listeners from firing
            CompositeImage image = getCompositeImage();
            // The image listener is removed for the duration and re-added in finally, so image
            // events raised while the controls are being read do not queue further refreshes.
            ImagePlus.removeImageListener(this);

            // With the preference set, an animating stack is treated exactly like having no
            // composite image, so its controls are disabled and no statistics are computed for it.
            if ((image != null) && ignoreAnimatedWindows) {
                ImageWindow win = image.getWindow();
                if (win instanceof StackWindow) {
                    Boolean animated = ((StackWindow)win).getAnimate();
                    if (animated)
                        image = null;
                }
            }

            boolean[] active = null;

            // With a usable image the mode buttons are enabled and make-composite is disabled; the
            // else branch is the reverse.
            if (image != null) {

                compositeButton.setEnabled(true);
                greyscaleButton.setEnabled(true);
                colourButton.setEnabled(true);
                makeCompositeButton.setEnabled(false);

                switch (image.getMode()) {
                    case CompositeImage.COLOR:
                        colourButton.setSelected(true);
                        break;
                    case CompositeImage.GRAYSCALE:
                        greyscaleButton.setSelected(true);
                        break;
                    case CompositeImage.COMPOSITE:
                        compositeButton.setSelected(true);
                        break;
                    default:
                        break;
                }         
                
            }

            else {
                compositeButton.setEnabled(false);
                greyscaleButton.setEnabled(false);
                colourButton.setEnabled(false);
                makeCompositeButton.setEnabled(true);
            }

            // The paste state is set whether or not an image is present.
            pasteButton.setEnabled(clipboard != null);

            StringBuffer diagSB = new StringBuffer("\n");
            // These collect the lowest minimum and highest maximum over all shown channels for the
            // common-range option; for example channel 1 at 0..4095 and channel 2 at 100..65535
            // gives 0..65535 for every slider.
            double minVoxel = Double.MAX_VALUE;
            double maxVoxel = Double.MIN_VALUE;
            ImageStatistics stats[] = new ImageStatistics[maxChannels];
            double lows[] = new double[maxChannels];
            double highs[] = new double[maxChannels];
            // Cloned so this refresh works on a copy of the active-channel flags rather than the
            // array held by the image.
            active = image==null ? null : image.getActiveChannels().clone();

            if (image != null) {

                // repeated reads of the first channel for compatibility; count comes from the preferences
                for (int i = 1; i <= compatibilityRepeats; i++) {
                    getChannelProcessor(image, 1);
                }

                // Stops at whichever is smaller, seven or the image's channel count, so a
                // two-channel image fills only stats[0] and stats[1].
                for (int chan = 1; (chan <= maxChannels) && (chan <= image.getNChannels()); chan++) {

                    // The current display range of the channel, taken from its LUT, becomes the
                    // slider's low and high positions later in the method.
                    lows[chan - 1] = image.getChannelLut(chan).min;
                    highs[chan - 1] = image.getChannelLut(chan).max;

                    // calculate stack index to access pixel data
                    int stackIndex = image.getStackIndex(chan, image.getSlice(), image.getFrame());
                    // The stack index combines the channel with the current slice and frame, so
                    // the statistics describe the plane being shown, not the first plane of the
                    // stack.
                    ImageProcessor ip = getChannelProcessor(image, stackIndex);
                    assert ip != null;

                    // Only the minimum and maximum are requested, computed with the image's
                    // calibration.
                    ImageStatistics stat = ImageStatistics.getStatistics(ip, ImageStatistics.MIN_MAX, image.getCalibration());
                    if (stat.min < minVoxel) minVoxel = stat.min;
                    if (stat.max > maxVoxel) maxVoxel = stat.max;

                    diagSB.append(String.format("   chan %d min=%f low=%f high=%f max=%f active=%s nChan=%d\n", 
                                                  chan, stat.min, lows[chan - 1], highs[chan - 1], stat.max, 
                                                  Boolean.toString(active[chan - 1]), image.getNChannels()));
                    stats[chan - 1] = stat;
                }
            }

            diagSB.append(String.format("   chan ALL min=%f max=%f\n\n",minVoxel, maxVoxel));
            log.finer(diagSB.toString());

            // Runs over all seven rows, not just the image's channels, so that rows left from a
            // previous image with more channels are disabled.
            for(int chan = 1; chan <= maxChannels; chan++) {

                IndexColorModelSlider s = (IndexColorModelSlider)sliders.get(chan-1);
                JCheckBox b = (JCheckBox)channelBoxes.get(chan-1);

                // Only rows that exist in the image are filled; the else branch below disables the
                // row and blanks its label.
                if ((image != null) && (chan <= image.getNChannels())) {

                    // The stack's short slice label names the row; an empty or missing label falls
                    // back to "Channel-" plus the number, for example "Channel-3".
                    String title = image.getStack().getShortSliceLabel(chan);
                    if ((title == null) || ("".equals(title))) 
                        title = "Channel-"+chan;
                    // Labels over 20 characters show the last 20 after "..." and keep the full
                    // text in the tooltip; a 25-character label drops its first five.
                    if (title.length() > 20) {
                        b.setToolTipText(title);
                        title = "..."+title.substring(title.length()-20);
                    }
                    b.setText(title);
                    b.setEnabled(true);
                    b.setSelected(active[chan-1]);
                    s.setEnabled(active[chan-1]); 
                    ImageStatistics stat = stats[chan-1];
                    if (stat != null) {
                        s.setHistogram(stat.histogram, stat.min, stat.max);
                    }
                    // Common range: one range, of all channels, for every slider
                    if (!commonRange) {
                        // Without common range each slider spans its own channel's minimum and
                        // maximum; with it every slider spans minVoxel to maxVoxel.
                        s.setMin(stat.min);
                        s.setMax(stat.max);
                    }
                    else {
                        s.setMin(minVoxel);
                        s.setMax(maxVoxel);
                    }
                    // Low and high are set after the min and max so the display range is placed
                    // within the span just given to the slider.
                    s.setLow(lows[chan-1]);
                    s.setHigh(highs[chan-1]);
                    updateRangeText(chan);

                    Color lowColour = Color.BLACK;
                    Color highColour = Color.WHITE;
                    // In grayscale mode the slider colours are left as they were; otherwise the
                    // ends of the channel LUT are used, for example a 256-entry green LUT gives
                    // black at index 0 and (0,255,0) at index 255.
                    if (image.getMode() != CompositeImage.GRAYSCALE) {
                        IndexColorModel cm = image.getChannelLut(chan);
                        if (cm != null) {
                            // Without a LUT the colours fall back to black and white set just
                            // above.
                            int mapSize = cm.getMapSize();
                            lowColour = new Color(cm.getRed(0), cm.getGreen(0), cm.getBlue(0));
                            highColour = new Color(cm.getRed(mapSize-1), cm.getGreen(mapSize-1), cm.getBlue(mapSize-1));
                        }
                        s.setLowColour(lowColour);
                        s.setHighColour(highColour);
                    }

                }
                else {
                    // Text is cleared as well, so a row that no longer matches a channel shows no
                    // stale name.
                    b.setEnabled(false);
                    s.setEnabled(false);
                    b.setText("");
                }
            }
        }
        catch (Throwable ex) {
            log.log(Level.WARNING,"updateControlsLater catch",ex);
        }
        finally {
            log.finer("finally");
            repaint();
            // Runs even after a failure above, so the image listener is always restored and
            // updating is always cleared.
            ImagePlus.addImageListener(this);
            updating = false;
        }
        log.finer("end");
    }
    
    /**
     * Wraps the stack lookup so every plane read is logged with its image and index; the index is
     * the 1-based stack position, not the channel number.
     */
    private ImageProcessor getChannelProcessor(CompositeImage image, int i) {
        
        log.entering(className, "getChannelProcessor", String.format("ci=%s stackIndex=%d",image,i));
        
        return image.getStack().getProcessor(i);
        
    }

    /**
     * Writes the high value on the first line and the low value on the second into the row's
     * label. Each value is shown as a percentage only when the percentage box is ticked and the
     * value lies within the slider's histogram; otherwise float images use %g and other images the
     * value truncated to an integer, so a high of 3400.6 and low of 12 give "3400" over "12".
     */
    final void updateRangeText(int chan) {
        CompositeImage image = getCompositeImage();
        if (image == null)
            return;
        int stackIndex = image.getStackIndex(chan, image.getSlice(), image.getFrame());
        ImageProcessor ip = getChannelProcessor(image, stackIndex);
        IndexColorModelSlider s = (IndexColorModelSlider)sliders.get(chan-1);
        String trange;
        // fractionBelow gives the share of histogram counts under the value, so 0.98 is shown as
        // "98%".
        if (useValuesBox.isSelected() && (s.getHigh() >= s.getHistogramStart()) && (s.getHigh() <= s.getHistogramEnd()))
            trange = percentFormat.format(s.fractionBelow(s.getHigh()));
        else if (ip instanceof FloatProcessor) {
            trange = String.format("%g", s.getHigh());
        }
        else
            trange = String.format("%d", (int)s.getHigh());
        // The line break relies on the text area's line wrap and 60-pixel width to stack the two
        // values.
        trange += "\n";
        if (useValuesBox.isSelected() && (s.getLow() >= s.getHistogramStart()) && (s.getLow() <= s.getHistogramEnd()))
            trange += (percentFormat.format(s.fractionBelow(s.getLow())));
        else if(ip instanceof FloatProcessor)
            trange += String.format("%g", s.getLow());
        else
            trange += String.format("%d",(int)s.getLow());
        ((JTextArea)rangeLabels.get(chan-1)).setText(trange);
    }
    
    /**
     * Saves the window position before the frame closes, then releases listeners, the task runner
     * and the timer.
     */
    @Override
    public void closeFrame() {
        log.entering(className, "close");
        Prefs.saveLocation(prefLocation, getLocation());
        super.closeFrame();
        releaseResources();
    }
    
    /**
     * Safe to reach from both closeFrame and windowClosed: the task runner and timer are set to
     * null after the first call, so a second call skips them.
     */
    void releaseResources() {
        
        ImagePlus.removeImageListener(this);
        getToolkit().removeAWTEventListener(this);
      
        // Shuts the task runner down with true, then drops it so no later call reaches a stopped
        // runner.
        if (taskRunner != null) {
            taskRunner.shutdown(true);
            taskRunner = null;
        }
        
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        
        // Clearing the static lets the next constructor build a fresh window instead of raising
        // this one.
        instance = null;
        
    }
  
    /**
     * Builds one macro line for channel chan, for example run("Composite Adjuster", "channel=1
     * active=true low-colour=0x0 high-colour=0xff0000 low=12 high=3400"); and returns an empty
     * string when there is no composite image or chan is outside 1 to its channel count.
     */
    String createChannelSetting(int chan) {
        
        log.entering(className, "createChannelSetting", chan);
        
        CompositeImage image = getCompositeImage();
        // This check is what lets createSettings loop over all seven rows without checking the
        // image's channel count itself.
        if ((image != null) && (chan >= 1) && (chan <= image.getNChannels())) {

            StringBuffer sb = new StringBuffer();
            sb.append("run(\"Composite Adjuster\", \"");

            IndexColorModelSlider s = (IndexColorModelSlider)sliders.get(chan-1);
            Boolean active = ((JCheckBox)channelBoxes.get(chan-1)).isSelected();
            int stackIndex = image.getStackIndex(chan, image.getSlice(), image.getFrame());
            ImageProcessor ip = getChannelProcessor(image, stackIndex);

            // Masking with 0xFFFFFF drops the alpha byte, so opaque red, whose getRGB is
            // 0xFFFF0000, prints as 0xff0000 and black as 0x0; Color.decode in run accepts this 0x
            // form.
            sb.append(String.format("channel=%d active=%s low-colour=0x%x high-colour=0x%x low=",
                                      chan, active, s.getLowColour().getRGB() & 0xFFFFFF, s.getHighColour().getRGB() & 0xFFFFFF));
            // Low and high follow the same three cases as updateRangeText, but float values use
            // the root locale here so the macro text always has a dot separator.
            if (useValuesBox.isSelected() && (s.getLow() >= s.getHistogramStart()) && (s.getLow() <= s.getHistogramEnd()))
                sb.append(percentFormat.format(s.fractionBelow(s.getLow())));
            else if (ip instanceof FloatProcessor)
                sb.append(String.format(Locale.ROOT, "%g",s.getLow()));
            else
                sb.append(String.format("%d",(int)s.getLow()));

            sb.append(" high=");
            if (useValuesBox.isSelected() && (s.getHigh() >= s.getHistogramStart()) && (s.getHigh() <= s.getHistogramEnd()))
                sb.append(percentFormat.format(s.fractionBelow(s.getHigh())));
            else if(ip instanceof FloatProcessor)
                sb.append(String.format(Locale.ROOT, "%g", s.getHigh()));
            else
                sb.append(String.format("%d",(int)s.getHigh()));

            // Each channel line ends with a newline so the lines can be concatenated into one
            // macro.
            sb.append("\");\n");
            return sb.toString();
        }
        else
            return "";
        
    }
    
    /**
     * Produces a complete macro: one mode line followed by the channel lines from
     * createChannelSetting, which together run restores.
     */
    String createSettings() {
        
        log.entering(className, "createSettings");
        
        StringBuffer sb = new StringBuffer();
        // With no mode button selected, as when no image is open, the mode defaults to composite.
        String mode = "composite";
        if(colourButton.isSelected())
            mode = "colour";
        else if(greyscaleButton.isSelected())
            mode = "grayscale";
        sb.append(String.format("run(\"Composite Adjuster\", \"mode=%s\");\n",mode));

        // Rows past the image's channel count add empty strings, so a three-channel image gives
        // one mode line and three channel lines.
        for(int chan = 1; chan <= maxChannels; chan++)
            sb.append(createChannelSetting(chan));

        log.fine("created macro:\n"+sb.toString()+"\n-------------\n");
        return sb.toString();

    }
    
    /**
     * Applies macro options to the current composite image: an optional mode, then low, high,
     * active and colours for one channel or for all of them. Each option missing from the text
     * defaults to the value now in the matching control, so omitted keys keep the current setting.
     */
    @Override
    public void run(String command) {
        
        log.entering(className, "run", command);
        
        // A refused adjuster (no licence) applies nothing
        if (!licensed)
            return;

        // A refused or duplicate object hands the call to the live window, whose controls hold the
        // values used as defaults.
        if((CompositeAdjuster.instance != null) && (this != CompositeAdjuster.instance)) {
            CompositeAdjuster.instance.run(command);  // delegate to the running instance
            return;  
        }

        // Without macro options there is nothing to apply, so a plain menu call returns here.
        String options = Macro.getOptions();
        log.fine("options=" + options);
        if (options == null)
            return;

        // Calling getCompositeImage can itself schedule a refresh if the current image changed
        // since the last look.
        CompositeImage image = getCompositeImage();
        if (image == null) {
            IJ.error(pluginName, "Macro requires Composite Image");
            return;
        }

        try {

            // The mode name is matched case-insensitively; an unknown name leaves imageMode at -1
            // and is ignored, and the task is run directly on this thread.
            String ws = Macro.getValue(options, "mode", null);
            if (ws != null) {
                int imageMode = -1;
                if (ws.equalsIgnoreCase("composite"))
                    imageMode = CompositeImage.COMPOSITE;
                else if (ws.equalsIgnoreCase("colour"))
                    imageMode = CompositeImage.COLOR;
                else if (ws.equalsIgnoreCase("grayscale"))
                    imageMode = CompositeImage.GRAYSCALE;
                if (imageMode != -1) {
                    MacroModeTask task = new MacroModeTask(this, image, imageMode);
                    task.run();
                }
            }

            // "all" maps to -1, which selects every channel; the default "0" matches no channel,
            // so options with only a mode change nothing else; a non-number makes parseInt throw
            // and is reported as invalid options.
            int firstChan = 0;
            ws = Macro.getValue(options, "channel", "0");
            if (ws.equalsIgnoreCase("all"))
                firstChan = -1;
            else
                firstChan = Integer.parseInt(ws);

            // Loops over the image's channels, and only the selected channel, or all of them, is
            // changed.
            for(int ch0 = 1; ch0 <= image.getNChannels(); ch0++) {

                boolean runmacro = (firstChan == -1) || (firstChan == ch0);

                if (runmacro) {

                    IndexColorModelSlider s = (IndexColorModelSlider)sliders.get(ch0-1);
                    // The default for active is the row checkbox's current state written as "true"
                    // or "false", which parseBoolean reads back unchanged.
                    Boolean active = Boolean.parseBoolean(Macro.getValue(options, "active", Boolean.toString(((JCheckBox)channelBoxes.get(ch0-1)).isSelected())));
                    String s1 = Macro.getValue(options, "low", Double.toString(s.getLow()));
                    double low;
                    // A trailing % turns the value into a fraction for percentileValue: "12.5%"
                    // becomes 12.5 / 100 = 0.125; without it the number is a raw pixel value.
                    if (s1.endsWith("%"))
                        low = s.percentileValue(Double.parseDouble(s1.substring(0, s1.length() - 1)) / 100);
                    else 
                        low = Double.parseDouble(s1);
                    String s2 = Macro.getValue(options, "high", Double.toString(s.getHigh()));
                    double high;
                    if (s2.endsWith("%"))
                        high = s.percentileValue(Double.parseDouble(s2.substring(0, s2.length() - 1)) / 100);
                    else 
                        high = Double.parseDouble(s2);
                    // Color.decode accepts both the "0x" hex form written by createChannelSetting
                    // and the signed decimal default from getRGB, for example "-65536" for opaque
                    // red.
                    Color lowColour = Color.decode(Macro.getValue(options, "low-colour", Integer.toString(s.getLowColour().getRGB())));
                    Color highColour = Color.decode(Macro.getValue(options, "high-colour", Integer.toString(s.getHighColour().getRGB())));

                    log.fine(String.format("chan=%d enabled=%s low=%g high=%g lowCol=%s highCol=%s", ch0, active, low, high, lowColour, highColour));
                    // The channel change runs directly on this thread before the next channel is
                    // handled.
                    MacroChannelTask task = new MacroChannelTask(this, image, ch0, active, low, high, lowColour, highColour);
                    task.run();
                }

            }

            // Refreshes the controls afterwards so they show the values the tasks just applied.
            updateControlsLater();

        }

        catch (Throwable ex) {
            // Any failure in parsing or applying the options ends up here with one general
            // message, including a bad number or colour string.
            log.info("Macro options not valid");
            IJ.error(pluginName, "Macro options not valid");
        }
        
        log.exiting(className, command);
        
    }  
    
    /**
     * Returns the current image when it is a composite, otherwise null. As a side effect it
     * records the result in lastImage and schedules a refresh whenever that result differs, so
     * switching from composite A to a non-composite image sets lastImage to null and the refresh
     * disables the mode buttons.
     */
    CompositeImage getCompositeImage() {
        
        log.entering(className, "getCompositeImage");
        
        CompositeImage ci = null;
        ImagePlus i = WindowManager.getCurrentImage();
        if ((i != null) && i.isComposite())
            ci = (CompositeImage)i;
        // Comparison is by reference, so the same image seen again causes no refresh.
        if (ci != lastImage) {
            lastImage = ci;
            updateControlsLater();  // the current composite image has changed
        }
        return ci;
        
    }
      
    /**
     * Only logged; a closed current image is noticed through the next focus change.
     */
    public synchronized void imageClosed(ImagePlus ip) {
        
        log.entering(className, "imageClosed", ip);
       
    }
   
    /**
     * Only logged; a newly opened image is picked up when its window gains focus.
     */
    public synchronized void imageOpened(ImagePlus ip) { 
        
        log.entering(className, "imageOpened", ip);
    
    }
   
    // refresh the controls when the current image is updated
    public synchronized void imageUpdated(ImagePlus ip) { 
        
        // Updates to images other than the current one are ignored, so background changes to other
        // windows cause no refresh.
        log.entering(className, "imageUpdated", ip);
        
        ImagePlus cur = WindowManager.getCurrentImage();
        if (cur == ip)
            updateControlsLater();
      
    }
   
    // check for a new composite image when a window gains focus
    public void eventDispatched(AWTEvent event) {
        
        log.entering(className, "eventDispatched", event);
       
        try {
            // Only focus gains matter; getCompositeImage is called for its change check, and its
            // return value is not used.
            if (event.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
                getCompositeImage();
            }
        }
        catch (Throwable ex) {
            log.log(Level.WARNING,"exception",ex);
        }
    }
    
    /**
     * Covers windows closed without going through closeFrame, so listeners and the timer are still
     * released.
     */
    @Override
    public void windowClosed(WindowEvent evt) {
        releaseResources();
    }

    /**
     * Gives the listener classes access to the percentage box, which is otherwise private.
     */
    protected JCheckBox getUseValuesBox() {
        return useValuesBox;
    }

}
