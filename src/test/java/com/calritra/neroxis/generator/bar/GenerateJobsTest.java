/*
 * Drives the launcher's Swing window as a player would. A marker file in the home folder opens the
 * generator settings, and smallDuelInCreateGame opens Create game and picks the offline skirmish,
 * the generator entry, 1v1 and 8x8 before a test presses Generate only. The generator runs as a
 * child JVM, found among this process's descendants by MapGeneratorCommand's class name in its
 * arguments. One test stops that child at once and checks its arguments, while the other waits for
 * the finished archive in the maps directory of the data folder and deletes it again in finally.
 */
package com.calritra.neroxis.generator.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calritra.neroxis.generator.MapGeneratorCommand;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's map generation jobs, through its window, with the generator in a child JVM. */
class GenerateJobsTest {

    /** Nothing leaves the machine: every address is a closed loopback port, so the tree download is skipped. */
    private static final String[] SETTINGS = {"server=127.0.0.1", "port=9", "mapservice=http://127.0.0.1:9/find",
        "battles=http://127.0.0.1:9/battles", "mapsmetadata=http://127.0.0.1:9/latest/",
        "mapfeatures=http://127.0.0.1:9/mapfeatures.zip"};

    @Test
    void generateOnlyWithTheSettingsClosedUsesTheTemplate(@TempDir Path home) throws Exception {
        // Called for its effect; this test does not use the folder it returns.
        Stand.data();
        JFrame frame = Ui.start(gearOpen(home), SETTINGS);
        try {
            JDialog dialog = smallDuelInCreateGame(frame);
            // The gear closes the generator settings; the 1v1 on 8x8 stays in the hidden form.
            SwingUtilities.invokeAndWait(() -> {
                JList<?> list = generatorList(dialog);
                // A left press 10 pixels from the list's right edge, halfway down the first row,
                // sent on the event thread.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, list.getWidth() - 10, list.getCellBounds(0, 0).height / 2, 1,
                        false, MouseEvent.BUTTON1));
            });
            // The press must have deleted the marker file that gearOpen wrote.
            assertFalse(Files.exists(home.resolve(".generator-settings-open")));
            click(dialog, "Generate only");
            ProcessHandle generator = Ui.waitFor(() -> generators().findFirst().orElse(null), 30);
            // Argument info may be absent on some platforms, and then orElseThrow fails the test.
            // The child is destroyed right after, since only its command line is checked.
            List<String> arguments = List.of(generator.info().arguments().orElseThrow());
            generator.destroy();
            // The template's 4v4 of two teams on the recommended size for 8 spawns.
            assertEquals(List.of("--spawn-count", "8", "--num-teams", "2", "--map-size", "640"),
                    arguments.subList(arguments.indexOf("--spawn-count"), arguments.indexOf("--spawn-count") + 6));
            // After the child is killed, Generate only must become enabled again.
            Ui.waitFor(() -> button(dialog, "Generate only").isEnabled(), 30);
        } finally {
            close(frame);
        }
    }

    @Test
    void generateOnlyAddsTheNewMapWithItsPreviewToTheLibrary(@TempDir Path home) throws Exception {
        Path data = Stand.data();
        // Archives already present, so only new ones count as added and only those are deleted
        // afterwards.
        List<Path> before = archives(data);
        JFrame frame = Ui.start(gearOpen(home), SETTINGS);
        try {
            JDialog dialog = smallDuelInCreateGame(frame);
            click(dialog, "Generate only");
            // The lambda returns the text of the first label that reports either outcome, or null;
            // String.valueOf keeps a label with null text from throwing.
            String status = Ui.waitFor(() -> Ui.all(dialog, JLabel.class, label -> "Map ready.".equals(label.getText())
                    || String.valueOf(label.getText()).startsWith("Generation failed")).stream().findFirst()
                    .map(JLabel::getText).orElse(null), 150);
            // A failure shows up here as a mismatch carrying the failure text.
            assertEquals("Map ready.", status);
            List<Path> added = archives(data).stream().filter(archive -> !before.contains(archive)).toList();
            assertEquals(1, added.size());
            Path archive = added.getFirst();
            String name = archive.getFileName().toString().replaceFirst("\\.sdz$", "");
            // MAPS lists the new map (its name capitalised) and shows it selected, with the preview the archive holds.
            assertEquals(1, Ui.all(frame, JList.class, list -> list.getSelectedValue() != null
                    && name.equalsIgnoreCase(String.valueOf(list.getSelectedValue()))).size());
            // The preview must be readable from the new archive, whose map file path inside is
            // maps/ plus the name plus .smf.
            assertNotNull(BarInstall.readMinimap(data, home.resolve("cache/minimaps"),
                    new BarInstall.InstalledMap(archive, name, "", "", "maps/" + name + ".smf")));
        } finally {
            close(frame);
            // Runs even on failure, so the shared data folder keeps only the archives it had
            // before.
            for (Path archive : archives(data)) {
                if (!before.contains(archive)) {
                    Files.delete(archive);
                }
            }
        }
    }

    // ---- the window, as a player sees it

    private static Path gearOpen(Path home) throws Exception {
        Files.createDirectories(home);
        // An empty file written before the launcher starts; the first test expects the gear press
        // to delete it.
        Files.writeString(home.resolve(".generator-settings-open"), "");
        return home;
    }

    /** Opens Create game for an offline skirmish on the generator entry, and picks 1v1 on 8x8 in its settings. */
    private static JDialog smallDuelInCreateGame(JFrame frame) throws Exception {
        AbstractButton create = Ui.waitFor(() -> Ui.all(frame, AbstractButton.class,
                b -> "Create game".equals(b.getText()) && b.isShowing()).getFirst(), 20);
        // invokeLater queues the click on the event thread without waiting, so the test thread
        // stays free to look for the dialog.
        SwingUtilities.invokeLater(create::doClick);
        JDialog dialog = Ui.waitFor(() -> {
            for (Window owned : frame.getOwnedWindows()) {
                // Only a showing dialog owned by the frame and titled Create game counts.
                if (owned instanceof JDialog found && found.isShowing() && "Create game".equals(found.getTitle())) {
                    return found;
                }
            }
            return null;
        }, 20);
        SwingUtilities.invokeAndWait(() -> {
            // The mode list is found by its second entry, and that entry is selected; then the
            // first entry of the generator list is selected.
            Ui.all(dialog, JList.class, list -> "Offline skirmish vs AI".equals(list.getModel().getElementAt(1)))
                    .getFirst().setSelectedIndex(1);
            generatorList(dialog).setSelectedIndex(0);
        });
        click(dialog, "1v1");
        Ui.waitFor(() -> {
            for (JComboBox<?> box : Ui.all(dialog, JComboBox.class, JComboBox::isShowing)) {
                // The first showing combo box still on Recommended is set to 8x8; null is returned
                // while none shows it.
                if ("Recommended".equals(box.getSelectedItem())) {
                    box.setSelectedItem("8x8");
                    return true;
                }
            }
            return null;
        }, 10);
        return dialog;
    }

    /** The generator child JVMs the launcher started. */
    static Stream<ProcessHandle> generators() {
        // Processes without argument info count as no match, and the class name must be a whole
        // argument, not part of one.
        return ProcessHandle.current().descendants().filter(process -> process.info().arguments()
                .map(arguments -> List.of(arguments).contains(MapGeneratorCommand.class.getName())).orElse(false));
    }

    /** Closes the launcher with its dialogs, and stops a generation left running. */
    private static void close(JFrame frame) throws Exception {
        // Generators are stopped before the window closes, so none keeps running past the test.
        generators().forEach(ProcessHandle::destroy);
        Ui.close(frame);
    }

    private static JList<?> generatorList(JDialog dialog) {
        // The size check avoids reading element 0 of an empty model.
        return Ui.all(dialog, JList.class, list -> list.getModel().getSize() > 0
                && "Map generator".equals(String.valueOf(list.getModel().getElementAt(0)))).getFirst();
    }

    private static AbstractButton button(JDialog dialog, String text) {
        // Only showing buttons count, so a hidden button with the same text is skipped; getFirst
        // throws when none matches.
        return Ui.all(dialog, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()).getFirst();
    }

    private static void click(JDialog dialog, String text) throws Exception {
        // The lambda returns true once a matching button was found and clicked.
        Ui.waitFor(() -> {
            AbstractButton button = button(dialog, text);
            button.doClick();
            return true;
        }, 10);
    }

    private static List<Path> archives(Path data) throws Exception {
        try (Stream<Path> files = Files.list(data.resolve("maps"))) {
            // Lists only the .sdz files directly inside data/maps, not those in subfolders.
            return files.filter(file -> file.toString().endsWith(".sdz")).toList();
        }
    }
}
