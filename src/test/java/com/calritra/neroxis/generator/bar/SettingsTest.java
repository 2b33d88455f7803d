/*
 * Drives the launcher's settings tab through its Swing controls and checks each change in two
 * ways: the value lands in launcher.properties under the home folder, and the window, backdrop or
 * chat pane reacts. Each test starts the launcher with the OFFLINE lines as its settings, opens
 * the last dock tab, and finds controls by the label beside them. Reads and writes of Swing state
 * go through the event thread, via invokeAndWait or the polling in Ui.waitFor. The second test
 * restarts the launcher on the stored file to check that the interface scale and chat font take
 * effect at startup.
 */
package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.OfflineJobsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.util.UIScale;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings tab (the gear tab of the lobby dock): each setting is stored in launcher.properties and takes effect. */
class SettingsTest {

    /**
     * Ui.start writes these lines as the initial launcher.properties, so every service address
     * points at loopback.
     */
    static final String[] OFFLINE = {"server=127.0.0.1", "port=9", "mapservice=http://127.0.0.1:9/find",
            "battles=http://127.0.0.1:9/battles", "mapsmetadata=http://127.0.0.1:9/latest/"};

    @Test
    void settingsAreStoredAndTakeEffect(@TempDir Path home) throws Exception {
        Stand.data();
        JFrame frame = Ui.start(home, OFFLINE);
        Container tab = settingsTab(frame);

        JComboBox<?> display = (JComboBox<?>) control(tab, "Display");
        // Waits until the display choice reads "Window", which the later index-2 step stores as
        // "window".
        on(() -> display.getSelectedItem().equals("Window"));
        SwingUtilities.invokeAndWait(() -> display.setSelectedIndex(0));
        // Fullscreen here means an undecorated frame whose bounds equal the default screen's whole
        // configuration bounds.
        Ui.waitFor(() -> frame.isUndecorated() && frame.isShowing() && frame.getBounds().equals(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds()), 10);
        stored(home, "display", "fullscreen");
        SwingUtilities.invokeAndWait(() -> display.setSelectedIndex(2));
        Ui.waitFor(() -> !frame.isUndecorated() && frame.isShowing() && frame.getExtendedState() == Frame.NORMAL, 10);
        stored(home, "display", "window");
        // With a single screen the tab shows no "Monitor" label, so control returns null.
        assertEquals(null, control(tab, "Monitor"), "one screen: no monitor choice");

        JSlider brightness = (JSlider) control(tab, "Background brightness");
        // The first backdrop panel in the frame; the predicate accepts any.
        BarLauncher.BackgroundPanel play = find(frame, BarLauncher.BackgroundPanel.class, panel -> true);
        SwingUtilities.invokeAndWait(() -> brightness.setValue(100));
        // Measured inside on, so painting runs on the event thread; a Double result is never null
        // or FALSE, so it returns on the first poll that doesn't throw.
        double bright = on(() -> brightness(play));
        SwingUtilities.invokeAndWait(() -> brightness.setValue(0));
        // The mean is on a 0 to 765 scale, so the drop must exceed 5 on that scale.
        assertTrue(on(() -> brightness(play)) < bright - 5, "the backdrop darkens");
        stored(home, "background", "0");

        JSlider chatFont = (JSlider) control(tab, "Chat font size");
        SwingUtilities.invokeAndWait(() -> chatFont.setValue(18));
        assertEquals(18f, find(frame, JTextPane.class, pane -> true).getFont().getSize2D());
        stored(home, "chatfont", "18");

        JSlider volume = (JSlider) control(tab, "Notification volume");
        JCheckBox messages = (JCheckBox) control(tab, "Sound: private messages");
        // One event-thread task applies both changes; doClick toggles the box, so the stored
        // "false" means it started checked.
        SwingUtilities.invokeAndWait(() -> {
            volume.setValue(40);
            messages.doClick();
        });
        stored(home, "soundvolume", "40");
        stored(home, "sound.pm", "false");

        JComboBox<?> background = (JComboBox<?>) control(tab, "Room background");
        // The shown item "Eclipse: Orbit" is stored as the key "orbit".
        SwingUtilities.invokeAndWait(() -> background.setSelectedItem("Eclipse: Orbit"));
        stored(home, "room.background", "orbit");
        frame.dispose();
    }

    @Test
    void interfaceScaleAndTheOtherSettingsApplyOnTheNextStart(@TempDir Path home) throws Exception {
        Stand.data();
        JFrame first = Ui.start(home, OFFLINE);
        Container tab = settingsTab(first);
        JComboBox<?> scale = (JComboBox<?>) control(tab, "Interface scale (restart)");
        JSlider chatFont = (JSlider) control(tab, "Chat font size");
        SwingUtilities.invokeAndWait(() -> {
            scale.setSelectedItem("150 %");
            chatFont.setValue(17);
        });
        stored(home, "uiscale", "150");
        // Choosing 150 % only stores the value; the running FlatLaf scale must still differ.
        assertFalse(UIScale.getUserScaleFactor() == 1.5f, "not before the restart");
        first.dispose();
        try {
            // The second start is fed the lines the first one wrote, so it reads the stored
            // uiscale and chatfont.
            JFrame second = Ui.start(home, Files.readAllLines(home.resolve("launcher.properties")).toArray(String[]::new));
            // Disposing first is enough, since the checks read the static scale factor and the
            // pane's font, which stay readable after dispose.
            second.dispose();
            assertEquals(1.5f, UIScale.getUserScaleFactor());
            assertEquals(17f, find(second, JTextPane.class, pane -> true).getFont().getSize2D());
        } finally {
            // Clears the FlatLaf scale property even if an assertion fails, so later tests in the
            // same JVM don't start at 150 %.
            System.clearProperty("flatlaf.uiScale");
        }
    }

    static Container settingsTab(JFrame frame) throws Exception {
        // The dock is the tabbed pane with exactly five tabs, and the settings tab is the last
        // one, index 4.
        JTabbedPane dock = find(frame, JTabbedPane.class, tabs -> tabs.getTabCount() == 5);
        SwingUtilities.invokeAndWait(() -> dock.setSelectedIndex(4));
        return (Container) dock.getComponentAt(4);
    }

    /** The control that the settings tab shows under (or beside) this label, or null. */
    private static Component control(Container tab, String label) {
        // Only the first label whose row has a following component gives a result; later matches
        // are tried only when earlier ones fail.
        for (JLabel text : Ui.all(tab, JLabel.class, found -> label.equals(found.getText()))) {
            Container row = text.getParent();
            // Stops one short of the end so i + 1 stays in range; a label that is last in its row
            // yields nothing.
            for (int i = 0; i < row.getComponentCount() - 1; i++) {
                if (row.getComponent(i) == text) {
                    return row.getComponent(i + 1);
                }
            }
        }
        return null;
    }

    /** Waits until launcher.properties holds this value; read on the event thread, where the launcher writes it. */
    private static void stored(Path home, String key, String value) throws Exception {
        // A missing or half-written file throws inside the poll; waitFor catches that and retries
        // until 5 seconds pass.
        Ui.waitFor(() -> {
            Properties settings = new Properties();
            try (Reader reader = Files.newBufferedReader(home.resolve("launcher.properties"))) {
                settings.load(reader);
            }
            return value.equals(settings.getProperty(key));
        }, 5);
    }

    /** The mean brightness (r + g + b) of the backdrop that the panel paints under its children. */
    private static double brightness(BarLauncher.BackgroundPanel panel) {
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        // paintComponent paints the panel alone, without its children; a zero-sized panel would
        // make the BufferedImage constructor throw.
        panel.paintComponent(image.getGraphics());
        long sum = 0;
        // Samples every fourth pixel in each direction.
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                int rgb = image.getRGB(x, y);
                sum += (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
            }
        }
        // Divides by the sample count, ceil(h/4) × ceil(w/4): a 10 × 10 panel samples x and y at
        // 0, 4 and 8, giving (10 + 3) / 4 = 3 per axis and 9 samples.
        return sum / (double) ((image.getHeight() + 3) / 4 * ((image.getWidth() + 3) / 4));
    }

    /**
     * Polls for up to 5 seconds.
     */
    private static <T> T on(Callable<T> value) throws Exception {
        return Ui.waitFor(value, 5);
    }
}
