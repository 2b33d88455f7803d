/*
 * Drives the launcher window through offline tasks the way a user would: browsing the map library,
 * starting an offline skirmish against an AI, and watching replays. A @BeforeAll hook starts a
 * local web helper on a free port once and builds the settings array that every test passes to
 * Ui.start. Tests locate components by their text, placeholder or type through find, which
 * searches the frame's content pane and then its showing owned windows. They act through press,
 * select and invokeAndWait, so every Swing change runs on the event thread. Engine activity is
 * read from the shared engine log, starting at the size it had before the test, so lines from
 * earlier runs are ignored.
 */
package com.calritra.neroxis.generator.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 5's offline jobs, done as a user does them: MAPS, an offline skirmish with its game on PLAY, REPLAYS. */
class OfflineJobsTest {

    /**
     * Built once in standIns and shared by all tests; each test passes it to Ui.start together
     * with its own temporary home directory.
     */
    static String[] settings;
    /**
     * Shared data directory with maps, demos, scripts and the engine log; it outlives each test,
     * so tests that add files here delete them in finally blocks.
     */
    static Path data;

    @BeforeAll
    static void standIns() throws Exception {
        data = Stand.data();
        int web = Stand.freePort();
        // The helper gets the data directory, so the battles, metadata, flags and engine URLs
        // below are served from the same folder the tests write into.
        Stand.start("official_web.py", web, "--data", data.toString());
        // Only battles, mapsmetadata, flags and engines point at the started helper's port; server
        // and mapservice are given a fixed local port instead.
        settings = new String[] {"server=127.0.0.1", "port=9", "mapservice=http://127.0.0.1:9/find",
                "battles=http://127.0.0.1:" + web + "/battles", "mapsmetadata=http://127.0.0.1:" + web + "/latest/",
                "flags=http://127.0.0.1:" + web + "/flags/40x30/", "engines=http://127.0.0.1:" + web + "/engine/"};
    }

    @Test
    void mapsListsGeneratedAndInstalledMapsWithMarksChipsSearchAndDeletesOnlyGenerated(@TempDir Path home)
            throws Exception {
        // Written into the shared maps folder, so the finally block removes it even when an
        // assertion fails part way.
        Path generated = data.resolve("maps/neroxis_offline_test.sdz");
        try {
            writeGeneratedMap(generated, "Neroxis_offline_test");
            JFrame frame = Ui.start(home, settings);
            press(frame, "MAPS");
            // Waits for a showing list that already holds an installed map, so the library has
            // finished loading before the contents are checked.
            JList<?> library = Ui.waitFor(() -> find(frame, JList.class,
                    list -> list.isShowing() && names(list).contains("Stand In Ridge 1.0")), 20);
            assertTrue(names(library).containsAll(List.of("Neroxis_offline_test", "Stand In Flats 1.0")));

            select(library, "Neroxis_offline_test");
            // Each expected chip comes from the mapinfo that writeGeneratedMap writes: the name
            // shown with spaces instead of underscores, then the player, metal and geo counts and
            // the start areas clause of the description.
            for (String chip : List.of("Neroxis offline test", "2 players", "4 metal spots", "1 geo vents",
                    "team 1 north west, team 2 south east")) {
                Ui.waitFor(() -> find(frame, JLabel.class, label -> label.isShowing() && chip.equals(label.getText())), 10);
            }
            // The preview panel is taken while the generated map is selected and reused below, so
            // it must stay the same component when the selection changes.
            BarLauncher.PreviewPanel preview = find(frame, BarLauncher.PreviewPanel.class, Component::isShowing);
            // Counts ring pixels rather than expecting a fixed number, because the preview's size
            // depends on the window; more than 20 means some metal spot rings were drawn.
            Ui.waitFor(() -> metalMarkPixels(preview) > 20, 20);
            assertTrue(button(frame, "Delete").isEnabled());

            select(library, "Stand In Flats 1.0");
            Ui.waitFor(() -> find(frame, JLabel.class, label -> label.isShowing() && "official BAR map".equals(label.getText())), 10);
            Ui.waitFor(() -> metalMarkPixels(preview) > 20, 20);
            // The same Delete button is disabled for a map that did not come from the generator.
            assertFalse(button(frame, "Delete").isEnabled(), "installed maps can't be deleted");

            JTextField search = find(frame, JTextField.class,
                    field -> "Search maps...".equals(field.getClientProperty("JTextField.placeholderText")));
            // The list is checked right after invokeAndWait returns, so filtering must happen on
            // the event thread during setText; lower-case "ridge" is expected to find "Stand In
            // Ridge 1.0".
            SwingUtilities.invokeAndWait(() -> search.setText("ridge"));
            assertEquals(List.of("Stand In Ridge 1.0"), names(library));
            // Clearing the search restores the full list, so the generated map can be selected
            // again.
            SwingUtilities.invokeAndWait(() -> search.setText(""));

            select(library, "Neroxis_offline_test");
            // Delete opens a confirmation dialog; press clicks later, so the test is not blocked
            // and the OK button is found among the frame's owned windows.
            press(frame, "Delete");
            press(frame, "OK");
            // Both the file on disk and the list entry must be gone.
            Ui.waitFor(() -> !Files.exists(generated) && !names(library).contains("Neroxis_offline_test"), 10);
        } finally {
            Files.deleteIfExists(generated);
        }
    }

    @Test
    void offlineSkirmishStartsTheEngineAndShowsOnPlayToPlayAgainAndRemove(@TempDir Path home) throws Exception {
        Path log = data.resolve("engine-standin.log");
        // Log size taken before the launcher starts, so engineRuns only counts lines written
        // during this test.
        long logged = Files.exists(log) ? Files.size(log) : 0;
        JFrame frame = Ui.start(home, settings);
        press(frame, "Create game");
        JList<?> maps = Ui.waitFor(() -> find(frame, JList.class,
                list -> list.isShowing() && names(list).contains("Stand In Flats 1.0")), 20);
        JList<?> type = find(frame, JList.class, list -> names(list).contains("Offline skirmish vs AI"));
        JTextField title = find(frame, JTextField.class,
                field -> "Title of the game".equals(field.getClientProperty("JTextField.placeholderText")));
        // Title and game type are set in one event-thread task; index 1 of the type list is the
        // offline skirmish entry in this view.
        SwingUtilities.invokeAndWait(() -> {
            title.setText("Offline job");
            type.setSelectedIndex(1);
        });
        select(maps, "Stand In Flats 1.0");
        press(frame, "Start skirmish");

        // A showing label with the game's title means the launcher switched to the view listing
        // the new game.
        Ui.waitFor(() -> find(frame, JLabel.class, label -> label.isShowing() && "Offline job".equals(label.getText())), 10);
        // Fields of the first tsv record as this test reads them: 0 is an id reused in the
        // script's file name, 1 the title, 2 the map file, 3 the map name and 5 the script path.
        String[] record = Files.readAllLines(home.resolve("launcher-games.tsv")).getFirst().split("\t");
        assertEquals(List.of("Offline job", "stand_in_flats_1.0.sdz", "Stand In Flats 1.0"), List.of(record).subList(1, 4));
        Path script = Path.of(record[5]);
        // Scripts live under the data directory as games/game-<id>.txt, so the id ties the record
        // to its script.
        assertEquals(data.resolve("neroxis_scripts/games/game-" + record[0] + ".txt"), script);
        String text = Files.readString(script);
        assertTrue(text.contains("mapname=Stand In Flats 1.0;") && text.contains("[ai0]"), text);
        // the saved 2-team boxes of the map (top and bottom strips), not the default left and right ones
        assertTrue(text.contains("startrectright=1.000;\n\t\tstartrectbottom=0.250;"), text);
        // engineRuns counts log lines that mention this script, so 1 means the engine started
        // once; PLAY AGAIN must bring it to exactly 2.
        Ui.waitFor(() -> engineRuns(log, logged, script) == 1, 10);

        press(frame, "PLAY AGAIN");
        Ui.waitFor(() -> engineRuns(log, logged, script) == 2, 10);

        press(frame, "Remove from list");
        // The MY GAMES heading only disappears once no game is left, and the tsv must then be
        // empty.
        Ui.waitFor(() -> find(frame, JLabel.class, label -> "MY GAMES".equals(label.getText())) == null, 10);
        assertEquals(List.of(), Files.readAllLines(home.resolve("launcher-games.tsv")));
    }

    @Test
    void skirmishOnAGeneratedMapFromTheLibraryPutsTheStartBoxesAroundItsStarts(@TempDir Path home) throws Exception {
        Path generated = data.resolve("maps/neroxis_offline_skirmish.sdz");
        try {
            writeGeneratedMap(generated, "Neroxis_offline_skirmish");
            JFrame frame = Ui.start(home, settings);
            press(frame, "MAPS");
            JList<?> library = Ui.waitFor(() -> find(frame, JList.class,
                    list -> list.isShowing() && names(list).contains("Neroxis_offline_skirmish")), 20);
            select(library, "Neroxis_offline_skirmish");
            // Creating from the library preselects that map, so no map is picked in the create
            // view.
            press(frame, "Create game on this map");
            JList<?> type = Ui.waitFor(() -> find(frame, JList.class,
                    list -> list.isShowing() && names(list).contains("Offline skirmish vs AI")), 20);
            SwingUtilities.invokeAndWait(() -> type.setSelectedIndex(1));
            press(frame, "Start skirmish");

            Path games = home.resolve("launcher-games.tsv");
            // Polls until the tsv exists; splitting the whole file reads its first record, and
            // record[5] is trimmed in case it carries the file's line break.
            String[] record = Ui.waitFor(() -> Files.exists(games) ? Files.readString(games).split("\t") : null, 10);
            assertEquals("Neroxis_offline_skirmish", record[3]);
            // With starts at 0.15 and 0.85, team 0's box spans 0.15 minus 0.09 = 0.060 to 0.15
            // plus 0.09 = 0.240 on both axes, and team 1's box starts at 0.85 minus 0.09 = 0.760.
            String script = Files.readString(Path.of(record[5].trim()));
            // starts at 0.15 and 0.85 of the map, padded by 0.09 on every side
            assertTrue(script.contains("[allyteam0]\n\t{\n\t\tnumallies=0;\n\t\tstartrectleft=0.060;\n\t\tstartrecttop=0.060;\n"
                    + "\t\tstartrectright=0.240;\n\t\tstartrectbottom=0.240;") && script.contains("startrectleft=0.760;"), script);
        } finally {
            Files.deleteIfExists(generated);
        }
    }

    @Test
    void replaysShowTheirFactsAndWatchStartsTheEngineWithTheReplay(@TempDir Path home) throws Exception {
        // A recorded game whose engine version is installed; Watch replay must hand its path to
        // the engine.
        Path replay = data.resolve("demos/20250620_181500_Stand In Flats 1.0_2025.06.19.sdfz");
        // This demo's content is plain text, so the engine version and map the view shows come
        // from its file name; its version is not installed.
        Path unknownEngine = data.resolve("demos/20250101_101010_Stand In Ridge 1.0_2099.01.01.sdfz");
        Path log = data.resolve("engine-standin.log");
        long logged = Files.exists(log) ? Files.size(log) : 0;
        try {
            Files.writeString(unknownEngine, "recorded with an engine that is not installed");
            JFrame frame = Ui.start(home, settings);
            press(frame, "REPLAYS");
            // The list is ready once its first element's text starts with "Replay[", the record
            // text that selectReplay matches against.
            JList<?> replays = Ui.waitFor(() -> find(frame, JList.class, list -> list.isShowing()
                    && list.getModel().getSize() > 0 && list.getModel().getElementAt(0).toString().startsWith("Replay[")), 10);

            selectReplay(replays, unknownEngine);
            // The facts panel marks the missing engine in its HTML, and watching is then not
            // offered.
            Ui.waitFor(() -> facts(frame).contains("Engine 2099.01.01 <span style='color:#ff6054'>(not installed)"), 10);
            assertFalse(button(frame, "Watch replay").isEnabled());

            selectReplay(replays, replay);
            Ui.waitFor(() -> facts(frame).contains("20 Jun")
                    && facts(frame).contains("2025, 18:15<br>Engine 2025.06.19</div>"), 10);
            assertTrue(button(frame, "Watch replay").isEnabled());
            press(frame, "Watch replay");
            // The engine log echoes the replay path and whether that file exists; reading from
            // logged skips earlier runs.
            Ui.waitFor(() -> Files.readString(log).substring((int) logged)
                    .contains("watching replay " + replay + " (exists: True)"), 10);
        } finally {
            Files.deleteIfExists(unknownEngine);
        }
    }

    /** A generated map as the generator leaves it: the stand-in flats with a mapinfo.lua naming the generator. */
    static void writeGeneratedMap(Path target, String name) throws Exception {
        // The description carries the facts the library shows as chips, the teams table gives two
        // start positions, custom.generator marks the map as generated, and the trailing skirmish
        // block puts the two teams in separate ally teams.
        String mapinfo = "local mapinfo = {\n\tname = \"" + name + "\",\n\tdescription = \"Generated. 2 players, 4 metal spots,"
                + " 1 geo vents. Start areas: team 1 north west, team 2 south east. Regenerate with --map-name " + name
                + "\",\n\tteams = {\n\t\t[0] = {startPos = {x = 614, z = 614}},\n\t\t[1] = {startPos = {x = 3482, z = 3482}},\n"
                + "\t},\n\tcustom = {\n\t\tgenerator = \"neroxis\",\n\t},\n}\nreturn mapinfo\n"
                + "--[[skirmish\n[team0]\n{\n\tallyteam=0;\n}\n[team1]\n{\n\tallyteam=1;\n}\n]]\n";
        // Copies every entry of the installed flats archive and swaps only mapinfo.lua, so every
        // other file matches the flats map.
        try (ZipFile flats = new ZipFile(data.resolve("maps/stand_in_flats_1.0.sdz").toFile());
             OutputStream file = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (ZipEntry entry : flats.stream().toList()) {
                // A new entry with just the name, so sizes and compression are set by this stream
                // instead of being taken from the source entry.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(entry.getName().equals("mapinfo.lua") ? mapinfo.getBytes(StandardCharsets.UTF_8)
                        : flats.getInputStream(entry).readAllBytes());
            }
        }
    }

    /** How many times the engine stand-in has started a local game with this script since the log had this size. */
    private static long engineRuns(Path log, long from, Path script) throws Exception {
        // Reads the log from the given offset and counts lines that contain the script path.
        return Files.readString(log).substring((int) from).lines().filter(line -> line.contains(script.toString())).count();
    }

    /**
     * Returns the showing label whose HTML holds "<br>Engine ", or an empty string while none
     * exists, so callers can call contains inside Ui.waitFor.
     */
    private static String facts(JFrame frame) {
        JLabel facts = find(frame, JLabel.class, label -> label.isShowing() && label.getText() != null
                && label.getText().contains("<br>Engine "));
        return facts == null ? "" : facts.getText();
    }

    /** Light blue pixels of the metal-spot rings that the preview draws over the map. */
    private static int metalMarkPixels(BarLauncher.PreviewPanel preview) {
        // Paints the panel into an off-screen image of its current size, so the panel must already
        // be laid out with a nonzero width and height.
        BufferedImage image = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
        preview.paint(image.getGraphics());
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // A pixel counts when red is below 150, green above 170 and blue above 200; for
                // example (100, 200, 255) counts, while white (255, 255, 255) does not because its
                // red is too high.
                count += (rgb >> 16 & 255) < 150 && (rgb >> 8 & 255) > 170 && (rgb & 255) > 200 ? 1 : 0;
            }
        }
        return count;
    }

    static List<String> names(JList<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // String.valueOf turns a null element into "null" instead of throwing.
            names.add(String.valueOf(list.getModel().getElementAt(i)));
        }
        return names;
    }

    static void select(JList<?> list, String name) throws Exception {
        // Runs on the event thread and waits, so selection listeners have already run when it
        // returns.
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(names(list).indexOf(name)));
    }

    private static void selectReplay(JList<?> list, Path file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // Matches the "file=<path>," part of the record text; the comma keeps a path from
                // matching a longer one that starts with it, and the loop keeps going, so the last
                // match wins.
                if (list.getModel().getElementAt(i).toString().contains("file=" + file + ",")) {
                    list.setSelectedIndex(i);
                }
            }
        });
    }

    /** The first component of this launcher's window, or of a window it owns, that passes the test. */
    static <T extends Component> T find(JFrame frame, Class<T> type, Predicate<T> test) {
        // The content pane goes first, so a match in the main window wins over one in a dialog.
        List<Container> roots = new ArrayList<>(List.of(frame.getContentPane()));
        for (Window owned : frame.getOwnedWindows()) {
            // Hidden owned windows are skipped, so dialogs that were closed but not disposed are
            // not searched.
            if (owned.isShowing()) {
                roots.add(owned);
            }
        }
        for (Container root : roots) {
            List<T> found = Ui.all(root, type, test);
            if (!found.isEmpty()) {
                return found.getFirst();
            }
        }
        // Null lets callers poll through Ui.waitFor until the component appears.
        return null;
    }

    static AbstractButton button(JFrame frame, String text) {
        // Exact text match on a showing button, so "Delete" does not match a button whose text
        // only contains it.
        return find(frame, AbstractButton.class, button -> button.isShowing() && text.equals(button.getText()));
    }

    /** Clicks the button once it shows and is enabled; later, so that a modal dialog it opens doesn't block the test. */
    static void press(JFrame frame, String text) throws Exception {
        // Polls until a showing button with this exact text is also enabled, since some buttons
        // are enabled only after a selection.
        AbstractButton button = Ui.waitFor(() -> {
            AbstractButton found = button(frame, text);
            return found != null && found.isEnabled() ? found : null;
        }, 20);
        SwingUtilities.invokeLater(button::doClick);
    }
}
