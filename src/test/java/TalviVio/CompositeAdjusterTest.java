/*
 * Drives the Composite Adjuster from end to end inside a hidden ImageJ. Each test opens the
 * adjuster the way the menu does and builds composite images whose channels have known ranges. It
 * then acts through Swing events, buttons and macro option strings, and checks the image, the
 * widgets and the stored preferences. Swing work goes through invokeAndWait and is followed by
 * settle, because the adjuster refreshes after the image changes. Before each test the Percentage
 * and Common range preferences are cleared; after it the adjuster is closed and every image is
 * closed with its changes flag cleared, so ImageJ asks nothing.
 */
package TalviVio;

import static org.junit.Assert.*;

import dortatia.ui.IndexColorModelSlider;

import ij.CompositeImage;
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Menus;
import ij.Prefs;
import ij.WindowManager;
import ij.plugin.frame.Recorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Composite Adjuster in ImageJ (not shown), behind its licence check. */
public class CompositeAdjusterTest {

    static ImageJ imageJ;
    CompositeAdjuster adjuster;

    @BeforeClass
    public static void startImageJ() throws Exception {
        // NO_SHOW starts ImageJ without its main window, which is enough for IJ.run and the
        // WindowManager.
        imageJ = new ImageJ(ImageJ.NO_SHOW);
        // as plugins.config does in ImageJ's plug-ins folder
        Menus.getCommands().put("Composite Adjuster", "TalviVio.Composite_Adjuster");
        // The flag is a private static field, so the field is set through reflection with a null
        // target. The adjuster then opens its window during the tests.
        Field licensed = CompositeAdjuster.class.getDeclaredField("licensed");
        licensed.setAccessible(true);
        licensed.setBoolean(null, true);
    }

    @AfterClass
    public static void quitImageJ() {
        imageJ.dispose();
    }

    /** Plugins > TalviVio > Composite Adjuster, as ImageJ runs a plug-in: not on the event thread */
    static CompositeAdjuster open() {
        // Runs on the test thread, like a real menu command, and returns the static instance the
        // plug-in left behind.
        new Composite_Adjuster().run("");
        return CompositeAdjuster.instance;
    }

    @Before
    public void openAdjuster() throws Exception {
        // Both options change what the sliders and labels show, so each test starts with them off.
        Prefs.set("Composite_Adjuster.Percentage", false);
        Prefs.set("Composite_Adjuster.CommonRange", false);
        adjuster = open();
    }

    @After
    public void closeAll() throws Exception {
        // Closing the frame touches Swing, so it waits on the event thread before the images
        // close.
        SwingUtilities.invokeAndWait(() -> adjuster.closeFrame());
        while (WindowManager.getCurrentImage() != null) {
            // Clearing changes lets close() go ahead without a save prompt.
            WindowManager.getCurrentImage().changes = false;
            WindowManager.getCurrentImage().close();
        }
    }

    /** Lets queued tasks and refreshes finish */
    static void settle() throws Exception {
        // Each empty invokeAndWait returns only after every task queued before it has run. The
        // sleeps give the adjuster time to queue its refreshes; three rounds catch refreshes
        // queued by refreshes.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    static CompositeImage composite(String title, int channels) throws Exception {
        // Each 64x32 ramp slice is scaled by c/channels, so channel maxima are known: with 3
        // channels, about 85, 170 and 255; with 2, 127 and 255.
        ImagePlus imp = IJ.createImage(title, "8-bit ramp", 64, 32, channels);
        for (int c = 1; c <= channels; c++)
            imp.getStack().getProcessor(c).multiply(c / (double) channels);
        CompositeImage ci = new CompositeImage(imp, CompositeImage.COMPOSITE);
        ci.show();
        // Waits up to 50 x 50 ms for the new window to become the current image before the
        // adjuster is expected to follow it.
        for (int i = 0; i < 50 && WindowManager.getCurrentImage() != ci; i++)
            Thread.sleep(50);
        settle();
        return ci;
    }

    /**
     * The adjuster's lists are zero-based; these helpers take ImageJ's one-based channel numbers.
     */
    IndexColorModelSlider slider(int chan) { return (IndexColorModelSlider) adjuster.sliders.get(chan - 1); }
    JCheckBox box(int chan) { return (JCheckBox) adjuster.channelBoxes.get(chan - 1); }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found here.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Depth-first search through nested containers; returns the first button with exactly this
     * text, or null.
     */
    static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    void click(AbstractButton b) throws Exception {
        // doClick runs its listeners on the event thread, and settle then lets the adjuster's
        // follow-up refresh finish.
        SwingUtilities.invokeAndWait(b::doClick);
        settle();
    }

    @Test
    public void showsEachChannelAndFollowsTheCurrentImage() throws Exception {
        CompositeImage first = composite("first", 3);
        assertEquals("Channel-3", box(3).getText());
        assertTrue(box(3).isEnabled() && box(3).isSelected() && slider(3).isEnabled());
        // With three channels, the fourth box exists but stays disabled.
        assertFalse(box(4).isEnabled());
        assertEquals(255, slider(1).getHigh(), 0);
        // The first range label shows high above low, one per line.
        assertEquals("255\n0", ((JTextArea) ((java.util.Vector) field(adjuster, "rangeLabels")).get(0)).getText());

        CompositeImage second = composite("second", 2);
        // Showing the two-channel image makes it current, and the adjuster drops to two channels.
        assertFalse("follows the image brought to front", box(3).isEnabled());
        second.setDisplayRange(10, 100);
        second.updateAndDraw();
        settle();
        // A display range set on the image itself reaches the slider after a refresh.
        assertEquals(100, slider(1).getHigh(), 0);
        WindowManager.setCurrentWindow(first.getWindow());
        first.updateAndDraw();
        settle();
        assertTrue(box(3).isEnabled());
    }

    @Test(timeout = 60000)
    public void opensAgainAndAgainFromTheMenu() throws Exception {
        composite("again", 3);
        for (int i = 0; i < 20; i++) {
            SwingUtilities.invokeAndWait(() -> adjuster.closeFrame());
            adjuster = open();
        }
        settle();
        assertTrue(box(3).isEnabled());
    }

    @Test
    public void slidersBoxesAndModeButtonsChangeTheImage() throws Exception {
        CompositeImage image = composite("image", 3);
        IndexColorModelSlider s = slider(2);
        // A press at the rightmost pixel lies nearer the high value than the low, so the slider
        // drags high. The drag to mid-width then lowers it.
        SwingUtilities.invokeAndWait(() -> s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, s.getWidth() - 1, 5, 1, false)));
        SwingUtilities.invokeAndWait(() -> s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_DRAGGED,
                System.currentTimeMillis(), 0, s.getWidth() / 2, 5, 1, false)));
        settle();
        // Display-range getters read the current channel, so channel 2 is selected first.
        image.setPosition(2, 1, 1);
        assertEquals(s.getHigh(), image.getDisplayRangeMax(), 0.01);
        assertTrue(s.getHigh() < 200);

        click(box(3));
        // getActiveChannels is zero-based, so index 2 is channel 3.
        assertFalse(image.getActiveChannels()[2]);

        click((AbstractButton) field(adjuster, "greyscaleButton"));
        assertEquals(CompositeImage.GRAYSCALE, image.getMode());
        click((AbstractButton) field(adjuster, "colourButton"));
        assertEquals(CompositeImage.COLOR, image.getMode());
    }

    @Test
    public void copyPasteRecordAndMakeComposite() throws Exception {
        CompositeImage source = composite("source", 2);
        // Macro options set channel 1's range to 20..90, with low colour black and high colour
        // 0xff00.
        IJ.run(source, "Composite Adjuster", "channel=1 low=20 high=90 low-colour=0x0 high-colour=0xff00");
        settle();
        click(button(adjuster, "Copy"));
        CompositeImage target = composite("target", 2);
        click(button(adjuster, "Paste"));
        // The paste is given extra time to reach the target image before its range is read.
        Thread.sleep(500);
        settle();
        target.setPosition(1, 1, 1);
        assertEquals(20, target.getDisplayRangeMin(), 0.01);
        assertEquals(90, target.getDisplayRangeMax(), 0.01);
        // LUT entry 255 carries the high colour, which the test expects to be pure green.
        assertEquals(new Color(0, 255, 0), new Color(target.getChannelLut(1).getRGB(255)));

        click(button(adjuster, "Copy settings"));
        String recorded = Recorder.getInstance().getText();
        // Copy settings records one mode line and one full line per channel, with the options in
        // this order.
        assertTrue(recorded, recorded.contains("run(\"Composite Adjuster\", \"mode=composite\");"));
        assertTrue(recorded, recorded.contains("channel=1 active=true low-colour=0x0 high-colour=0xff00 low=20 high=90"));
        Recorder.getInstance().close();

        ImagePlus stack = IJ.createImage("stack", "8-bit ramp", 16, 16, 3);
        stack.show();
        settle();
        // A plain three-slice stack is current, so Make composite turns it into a three-channel
        // composite.
        click(button(adjuster, "Make composite"));
        assertTrue(WindowManager.getCurrentImage().isComposite());
        assertEquals(3, WindowManager.getCurrentImage().getNChannels());
    }

    @Test
    public void copiedSettingsPasteInACommaLocale() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        // The German locale writes decimals with a comma, so this checks that copied values still
        // paste back as 0.25 and 0.5.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            CompositeImage source = new CompositeImage(IJ.createImage("source", "32-bit ramp", 64, 32, 2), CompositeImage.COMPOSITE);
            source.show();
            settle();
            IJ.run(source, "Composite Adjuster", "channel=1 low=0.25 high=0.5");
            settle();
            click(button(adjuster, "Copy"));
            source.setPosition(1, 1, 1);
            // Resets the channel to 0..1, so the paste has to restore the copied range.
            source.setDisplayRange(0, 1);
            click(button(adjuster, "Paste"));
            Thread.sleep(500);
            settle();
            source.setPosition(1, 1, 1);
            assertEquals(0.25, source.getDisplayRangeMin(), 0.001);
            assertEquals(0.5, source.getDisplayRangeMax(), 0.001);
        } finally {
            // Puts the default locale back even when an assertion fails, so later tests are not
            // affected.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void macroLinesReplay() throws Exception {
        CompositeImage image = composite("macro", 3);
        // The option value "colour" gives ImageJ's COLOR mode.
        IJ.run(image, "Composite Adjuster", "mode=colour");
        assertEquals(CompositeImage.COLOR, image.getMode());

        IJ.run(image, "Composite Adjuster", "channel=2 active=true low-colour=0xff0000 high-colour=0xffffff low=10 high=200");
        image.setPosition(2, 1, 1);
        assertEquals(10, image.getDisplayRangeMin(), 0.01);
        assertEquals(200, image.getDisplayRangeMax(), 0.01);
        // LUT entry 0 carries the low colour, 0xff0000.
        assertEquals(Color.red, new Color(image.getChannelLut(2).getRGB(0)));
        settle();

        IJ.run(image, "Composite Adjuster", "channel=2 low=5% high=95%");
        image.setPosition(2, 1, 1);
        // an 8-bit image keeps a whole-number display range
        assertEquals(slider(2).percentileValue(0.05), image.getDisplayRangeMin(), 1);
        assertEquals(slider(2).percentileValue(0.95), image.getDisplayRangeMax(), 1);
        // Channel 2 of 3 peaks near 170, so the 95% value falls below 170 and the 5% value above
        // 0.
        assertTrue(image.getDisplayRangeMin() > 0 && image.getDisplayRangeMax() < 170);

        IJ.redirectErrorMessages(); // to the log, and the macro is cancelled
        try {
            // "two" is not a channel number; the cancelled macro may throw, and the message is
            // checked in the log.
            IJ.run(image, "Composite Adjuster", "channel=two");
        } catch (RuntimeException cancelled) {
        }
        assertTrue(IJ.getLog(), IJ.getLog().contains("Macro options not valid"));
    }

    @Test
    public void preferencesTakeEffectAndAreKept() throws Exception {
        CompositeImage image = composite("prefs", 2);
        boolean onTop = adjuster.alwaysOnTop;
        click(button(adjuster, "Always on top"));
        assertEquals(!onTop, adjuster.isAlwaysOnTop());
        assertEquals(!onTop, Prefs.get("Composite_Adjuster.AlwaysOnTop", onTop));

        boolean ignore = adjuster.ignoreAnimatedWindows;
        click(button(adjuster, "Ignore animated windows"));
        assertEquals(!ignore, Prefs.get("Composite_Adjuster.IgnoreAnimatedWindows", ignore));

        // Turns Percentage off first if it is on, so the next click always leaves it on.
        if (adjuster.percentage)
            click(button(adjuster, "Percentage"));
        click(button(adjuster, "Percentage"));
        assertTrue(Prefs.get("Composite_Adjuster.Percentage", false));
        assertTrue(((JTextArea) ((java.util.Vector) field(adjuster, "rangeLabels")).get(0)).getText().contains("%"));

        image.setPosition(1, 1, 1);
        boolean common = adjuster.commonRange;
        click(button(adjuster, "Common range"));
        assertEquals(!common, Prefs.get("Composite_Adjuster.CommonRange", common));
        // ticked: channel 1's slider spans all channels, up to channel 2's 255, not its own 127
        IJ.run(image, "Composite Adjuster", "channel=1 low=0 high=100");
        settle();
        IndexColorModelSlider s = slider(1);
        SwingUtilities.invokeAndWait(() -> s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, s.getWidth() - 1, 5, 1, false)));
        assertTrue("the high end of one common range: " + s.getHigh(), s.getHigh() > 200);

        // The location is set, the adjuster is closed and reopened, and the new window must come
        // back at the same place.
        SwingUtilities.invokeAndWait(() -> adjuster.setLocation(123, 77));
        SwingUtilities.invokeAndWait(() -> adjuster.closeFrame());
        adjuster = open();
        assertEquals(new Point(123, 77), adjuster.getLocation());
    }
}
