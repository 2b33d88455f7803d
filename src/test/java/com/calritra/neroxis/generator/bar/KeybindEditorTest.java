/*
 * Tests the shortcut-key editor that opens from the settings tab, and the rule that decides
 * whether the editor is offered at all. The first test starts the launcher offline on a temporary
 * home. It rebinds two keys by clicking drawn keys and picking entries in the enabled combo box,
 * saves, and parses the user file back as JSON. It then reopens the editor to see the change kept,
 * and resets one key. The helpers run in order openKeys, keyboard, pressKey, choose, because a key
 * must be picked before its action can change.
 */
package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.LobbyStand.button;
import static com.calritra.neroxis.generator.bar.LobbyStand.dialog;
import static com.calritra.neroxis.generator.bar.LobbyStand.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The keys of the game, opened from the settings tab on the stand-in data folder. */
class KeybindEditorTest {

    @Test
    void aChangedKeyIsSavedAndShownWhenTheEditorOpensAgain(@TempDir Path home) throws Exception {
        // The user key file lives in the shared data folder, not in the temporary home, so it is
        // deleted first and no earlier run can leave keys set.
        Path data = Stand.data();
        Path file = data.resolve(KeybindEditor.USER_FILE);
        Files.deleteIfExists(file);
        JFrame frame = Ui.start(home, SettingsTest.OFFLINE);
        try {
            JDialog keys = openKeys(frame);
            JComponent keyboard = keyboard(keys);
            // A does Stop instead of Attack, S does nothing
            assertEquals("A: Attack  (attack)", pressKey(keyboard, "A"));
            // The trailing space means only an entry with a word break after Stop matches.
            choose(keys, "Stop ");
            pressKey(keyboard, "S");
            choose(keys, "nothing");
            press(button(keys, "Save"));
            // only the keys that differ from the game's defaults are written
            Map<String, Object> written = new HashMap<>();
            written.put("A", "stop");
            // A key bound to nothing is written as a JSON null rather than left out, because a
            // missing key means the game's default (see the reset below).
            written.put("S", null);
            // The save may finish after press returns, so this polls until the file exists and
            // parses to exactly these two entries; HashMap equality ignores order.
            Ui.waitFor(() -> Files.isRegularFile(file) && written.equals(MiniJson.parse(Files.readString(file))), 10);

            press(button(keys, "Close"));
            // The dialog must be gone before it is opened again, so that the next window with the
            // same title is the fresh one.
            Ui.waitFor(() -> !keys.isShowing(), 10);
            JDialog again = openKeys(frame);
            // The reopened editor loaded the saved file, so A now shows Stop; the click also
            // selects A for the "Use default" button that follows.
            assertEquals("A: Stop  (stop)", pressKey(keyboard(again), "A"));
            // a key put back to its default leaves the file
            press(button(again, "Use default"));
            press(button(again, "Save"));
            // After the reset only S stays in the file, still with its null.
            written.remove("A");
            Ui.waitFor(() -> written.equals(MiniJson.parse(Files.readString(file))), 10);
        } finally {
            Ui.close(frame);
            // Runs even when an assertion fails, so the shared data folder keeps no key file from
            // this test.
            Files.deleteIfExists(file);
        }
    }

    @Test
    void notAvailableWithoutUsableGameFiles() {
        String catalog = "[{\"id\": \"attack\", \"section\": \"Orders\"}]";
        String defaults = "{\"A\": \"attack\"}";
        // A catalog given as a JSON array of entries and defaults given as a complete JSON object
        // are accepted; a catalog given as an object, or defaults missing their closing brace,
        // make the editor unavailable.
        assertTrue(KeybindEditor.available(catalog, defaults));
        assertFalse(KeybindEditor.available("{\"attack\": \"Orders\"}", defaults));
        assertFalse(KeybindEditor.available(catalog, "{\"A\": \"attack\""));
    }

    /** Settings, then "Shortcut keys...", which opens the editor as a modal dialog. */
    private static JDialog openKeys(JFrame frame) throws Exception {
        press(button(SettingsTest.settingsTab(frame), "Shortcut keys..."));
        return dialog("Keys of the game");
    }

    private static JComponent keyboard(JDialog keys) throws Exception {
        // The keyboard is matched by its simple class name, "Keyboard".
        return Ui.waitFor(() -> Ui.all(keys, JComponent.class, c -> c.getClass().getSimpleName().equals("Keyboard"))
                .stream().findFirst().orElse(null), 10);
    }

    /** Clicks the drawn key whose tip names it, and returns that tip. */
    private static String pressKey(JComponent keyboard, String key) throws Exception {
        return Ui.waitFor(() -> {
            for (int y = 0; y < keyboard.getHeight(); y += 8) {
                for (int x = 0; x < keyboard.getWidth(); x += 8) {
                    // Probes the keyboard on an 8-pixel grid with a synthetic press. For a 400 by
                    // 200 keyboard that is 50 by 25, or 1250 points. getToolTipText reports the
                    // key under each point, and the same event is dispatched so the click lands on
                    // the matching key.
                    MouseEvent at = new MouseEvent(keyboard, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                            x, y, 1, false, MouseEvent.BUTTON1);
                    String tip = keyboard.getToolTipText(at);
                    // The colon in the prefix keeps key A from matching a tip whose key name only
                    // begins with A.
                    if (tip != null && tip.startsWith(key + ":")) {
                        keyboard.dispatchEvent(at);
                        return tip;
                    }
                }
            }
            // Yields null when no probed point has a matching tip.
            return null;
        }, 10);
    }

    /** Gives the picked key the action whose entry starts with this text. */
    private static void choose(JDialog keys, String entry) throws Exception {
        Ui.waitFor(() -> {
            // Takes the first enabled combo box in the dialog as the action picker.
            JComboBox<?> box = Ui.all(keys, JComboBox.class, JComboBox::isEnabled).getFirst();
            for (int i = 0; i < box.getItemCount(); i++) {
                if (String.valueOf(box.getItemAt(i)).startsWith(entry)) {
                    box.setSelectedIndex(i);
                    // Success needs exactly one "Changed, not saved yet." label, which shows that
                    // the editor took the pick as an unsaved change.
                    return Ui.all(keys, JLabel.class, l -> "Changed, not saved yet.".equals(l.getText())).size() == 1;
                }
            }
            return null;
        }, 10);
    }
}
