package com.calritra.neroxis.generator.bar;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's jobs against the official web services, through its window, with the stand-ins of stubs/. */
class OfficialJobsTest {

    private static Path data;
    /** The official web addresses, all at the official web stand-in. */
    private static List<String> web;

    @BeforeAll
    static void standIns() throws Exception {
        data = Stand.data();
        int port = Stand.freePort();
        Stand.start("official_web.py", port, "--data", data.toString());
        String site = "http://127.0.0.1:" + port;
        web = List.of("battles=" + site + "/battles", "mapsmetadata=" + site + "/latest/",
                "flags=" + site + "/flags/40x30/", "engines=" + site + "/engine/", "mapfeatures=" + site + "/mapfeatures.zip");
    }

    /** Launcher settings without a lobby or map service. */
    private static String[] settings() {
        List<String> all = new ArrayList<>(List.of("server=127.0.0.1", "port=9", "mapservice=http://127.0.0.1:9/find"));
        all.addAll(web);
        return all.toArray(String[]::new);
    }

    @Test
    void officialGamesShowAndOpenBarStartsTheGameLauncher(@TempDir Path home) throws Exception {
        Path log = data.getParent().resolve("game-launcher.log");
        long before = Files.exists(log) ? Files.size(log) : 0;
        JFrame frame = Ui.start(home, settings());
        press(frame, "Official BAR games");
        // Four battles are served; the one where nobody is listed is left out.
        Ui.waitFor(() -> labels(frame).contains("\u25cf  official servers  \u00b7  3 games  \u00b7  11 people"), 15);
        assertEquals(3, Ui.all(frame, Component.class, c -> c.getClass().getSimpleName().equals("GameTile")).size());
        press(frame, "OPEN BAR TO JOIN");
        Ui.waitFor(() -> Files.exists(log) && Files.size(log) > before, 10);
        frame.dispose();
    }

    @Test
    void createGameOffersTheOfficialCatalogueWithItsFiltersPreviewsAndVersions(@TempDir Path home) throws Exception {
        // An older version of an official map that the catalogue does not list is installed too.
        Path archive = data.resolve("maps/stand_in_ridge_0.9.sd7");
        Path oldCache = data.resolve("cache/ArchiveCache20.lua");
        Path cache = data.resolve("cache/ArchiveCache21.lua");
        String text = Files.readString(oldCache, ISO_8859_1);
        int end = text.indexOf("\t},\n\tmap = {");
        Files.copy(data.resolve("maps/stand_in_ridge_1.0.sd7"), archive);
        Files.writeString(cache, text.substring(0, end) + "\t\t[9] = {\n\t\t\tname = \"stand_in_ridge_0.9.sd7\",\n"
                + "\t\t\tarchivedata = {\n\t\t\t\tname = \"Stand In Ridge 0.9\",\n"
                + "\t\t\t\tmapfile = \"maps/stand_in_ridge.smf\",\n\t\t\t\tmodtype = 3,\n\t\t\t},\n\t\t},\n"
                + text.substring(end), ISO_8859_1);
        Files.setLastModifiedTime(cache, FileTime.fromMillis(Files.getLastModifiedTime(oldCache).toMillis() + 60_000));
        try {
            JFrame frame = Ui.start(home, settings());
            press(frame, "Create game");
            JDialog dialog = Ui.waitFor(() -> dialog(frame, "Create game"), 10);
            // looked for on the event thread, as the map-lists loader may be refilling the list
            JList<?> maps = Ui.waitFor(() -> Ui.all(dialog, JList.class, list -> list.getModel().getSize() > 0
                    && !(list.getModel().getElementAt(0) instanceof String)).stream().findFirst().orElse(null), 10);
            Ui.waitFor(() -> names(maps).contains("Stand In Archipelago 1.0"), 15);
            choose(dialog, "All maps", "Official BAR maps");
            choose(dialog, "A - Z", "Popular in BAR");
            // Popular map lists first, then maps in other lists, then maps in none; one entry a map family.
            assertEquals(List.of("Map generator", "Stand In Delta 1.0", "Stand In Flats 1.0", "Stand In Crater 2.1",
                    "Stand In Ridge 1.0", "Stand In Archipelago 1.0", "Stand In Glacier 1.2"), names(maps));
            choose(dialog, "Any game type", "Team");
            choose(dialog, "Any terrain", "water");
            assertEquals(List.of("Map generator", "Stand In Delta 1.0", "Stand In Archipelago 1.0",
                    "Stand In Glacier 1.2"), names(maps));
            choose(dialog, "Any size", "Huge (25 and more)");
            choose(dialog, "Any players", "16 players");
            assertEquals(List.of("Map generator", "Stand In Glacier 1.2"), names(maps));

            // A map that is not installed shows the catalogue's facts and its preview, fetched as jpeg.
            SwingUtilities.invokeAndWait(() -> maps.setSelectedIndex(1));
            Ui.waitFor(() -> labels(dialog).stream().anyMatch(label -> label.contains("32 x 24")
                    && label.contains("10 - 16 players")), 10);
            Path preview = home.resolve("cache/official-previews/Stand_In_Glacier_1.2.jpg");
            Ui.waitFor(() -> Files.isRegularFile(preview), 15);
            BufferedImage picture = ImageIO.read(preview.toFile());
            assertEquals(768, picture.getWidth());

            // The version choice: the installed older version takes the family's place, and back.
            for (String any : List.of("Any game type", "Any terrain", "Any size", "Any players", "All maps")) {
                choose(dialog, null, any);
            }
            SwingUtilities.invokeAndWait(() -> maps.setSelectedIndex(names(maps).indexOf("Stand In Ridge 1.0")));
            choose(dialog, "Stand In Ridge 1.0", "Stand In Ridge 0.9");
            assertEquals("Stand In Ridge 0.9", String.valueOf(maps.getSelectedValue()));
            assertFalse(names(maps).contains("Stand In Ridge 1.0"));
            assertEquals("Stand In Ridge 0.9", versionChoices(home).getProperty("stand in ridge"));
            choose(dialog, "Stand In Ridge 0.9", "Stand In Ridge 1.0");
            assertEquals("Stand In Ridge 1.0", String.valueOf(maps.getSelectedValue()));
            assertNull(versionChoices(home).getProperty("stand in ridge"));
            SwingUtilities.invokeAndWait(dialog::dispose);
            frame.dispose();
        } finally {
            Files.delete(cache);
            Files.delete(archive);
        }
    }

    @Test
    void joinedRoomDownloadsItsMissingMapGameAndEngine(@TempDir Path folder, @TempDir Path state) throws Exception {
        // A data folder of its own, so the downloads do not change the shared one.
        Path own = folder.resolve("install/data");
        Stand.run("python3", "stubs/make_bar_data.py", own.toString());
        try (LobbyStand stand = new LobbyStand(state, "Fetcher", "Holder")) {
            // Somebody waits in the room whose map, game and engine are missing, so it is listed.
            LobbyClient holder = stand.peer("Holder").client;
            holder.joinBattle(holder.getBattles().stream()
                    .filter(battle -> battle.title.equals("Stand-in download room")).findFirst().orElseThrow().id, null);
            List<String> more = new ArrayList<>(web);
            more.addAll(List.of(stand.paidMapService(), "user=Fetcher",
                    "login=" + LobbyClient.hashPassword("password".toCharArray())));
            JFrame frame = stand.launcher(folder.resolve("home"), stand.settings(more.toArray(String[]::new)));
            // The data folder is typed into the generator settings of the create dialog.
            press(frame, "Create game");
            JDialog dialog = Ui.waitFor(() -> dialog(frame, "Create game"), 10);
            SwingUtilities.invokeAndWait(() -> {
                Ui.all(dialog, JTextField.class, field -> Path.of(field.getText()).equals(data))
                        .getFirst().setText(own.toString());
                dialog.setVisible(false);
            });
            RoomTest.joinFromPlay(frame, "Stand-in download room");
            Ui.waitFor(() -> labels(frame).containsAll(List.of("\u2714 Map Ready", "\u2714 Game Ready",
                    "\u2714 Engine 2025.09.01")), 60);
            assertTrue(Files.isRegularFile(own.resolve("maps/stand_in_delta_1.0.sdz")));
            assertTrue(Files.isRegularFile(own.resolve("engine/recoil_2025.09.01/spring.exe")));
            try (var in = new GZIPInputStream(Files.newInputStream(
                    own.resolve("rapid/repos-cdn.beyondallreason.dev/byar/versions.gz")))) {
                assertTrue(new String(in.readAllBytes(), UTF_8).contains(",Beyond All Reason test-2-standin"));
            }
        }
    }

    @Test
    void biomeTreesDownloadTheMapFeaturesAndHandThemToTheGenerator(@TempDir Path home, @TempDir Path download)
            throws Exception {
        // a download that breaks off halfway leaves no features, so the next run downloads them again
        String[] broken = settings();
        byte[] archive;
        try (var in = URI.create(broken[broken.length - 1].substring("mapfeatures=".length())).toURL().openStream()) {
            archive = in.readAllBytes();
        }
        Path half = Files.write(download.resolve("half.zip"), Arrays.copyOf(archive, archive.length / 2));
        broken[broken.length - 1] = "mapfeatures=" + half.toUri();
        JFrame frame = Ui.start(home, broken);
        Path features = home.resolve("mapfeatures");
        assertFalse(generate(frame).contains("--bar-features"));
        assertFalse(Files.exists(features));
        frame.dispose();

        frame = Ui.start(home, settings());
        List<String> arguments = generate(frame);
        assertEquals(features.toString(), arguments.get(arguments.indexOf("--bar-features") + 1));
        // The archive's top folder is left out: the features, models and textures sit directly in it.
        assertTrue(Files.isRegularFile(features.resolve("features/kapoktree.lua")));
        try (var models = Files.list(features.resolve("objects3d"))) {
            assertTrue(models.anyMatch(model -> model.toString().endsWith(".s3o")));
        }
        try (var textures = Files.list(features.resolve("unittextures"))) {
            assertTrue(textures.anyMatch(texture -> texture.toString().endsWith(".tga")));
        }
        frame.dispose();
    }

    /** Presses "Generate map" and stops the generator it starts; returns the generator's arguments. */
    private static List<String> generate(JFrame frame) throws Exception {
        press(frame, "Generate map");
        ProcessHandle generator = Ui.waitFor(() -> GenerateJobsTest.generators().findFirst().orElse(null), 30);
        List<String> arguments = List.of(generator.info().arguments().orElseThrow());
        // Making the map is the generator's job, and takes a while: it is stopped here.
        generator.destroy();
        Ui.waitFor(() -> find(frame, AbstractButton.class, b -> "Generate map".equals(b.getText())), 20);
        return arguments;
    }

    // ---- the window, as a player sees it

    /** Clicks the showing, enabled button with this text in the window or its dialogs; dialogs may block. */
    private static void press(Window root, String text) throws Exception {
        AbstractButton button = Ui.waitFor(() -> find(root, AbstractButton.class,
                b -> text.equals(b.getText()) && b.isShowing() && b.isEnabled()), 20);
        SwingUtilities.invokeLater(button::doClick);
    }

    private static <T extends Component> T find(Window root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>(Ui.all(root, type, test));
        for (Window owned : root.getOwnedWindows()) {
            found.addAll(Ui.all(owned, type, test));
        }
        return found.isEmpty() ? null : found.getFirst();
    }

    private static JDialog dialog(Window root, String title) {
        for (Window owned : root.getOwnedWindows()) {
            if (owned instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                return dialog;
            }
        }
        return null;
    }

    private static List<String> labels(java.awt.Container root) {
        return Ui.all(root, JLabel.class, label -> label.isShowing()).stream().map(JLabel::getText).toList();
    }

    private static List<String> names(JList<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add(String.valueOf(list.getModel().getElementAt(i)));
        }
        return names;
    }

    /** Picks the item in the drop-down that shows the first text (any box holding the item when null). */
    private static void choose(JDialog dialog, String shown, String item) throws Exception {
        Ui.waitFor(() -> {
            for (JComboBox<?> box : Ui.all(dialog, JComboBox.class, JComboBox::isShowing)) {
                boolean holds = false;
                for (int i = 0; i < box.getItemCount(); i++) {
                    holds |= item.equals(box.getItemAt(i));
                }
                if (holds && (shown == null || shown.equals(box.getSelectedItem()))) {
                    box.setSelectedItem(item);
                    return true;
                }
            }
            return null;
        }, 10);
    }

    private static Properties versionChoices(Path home) throws IOException {
        Properties choices = new Properties();
        try (Reader in = Files.newBufferedReader(home.resolve("map-versions.properties"))) {
            choices.load(in);
        }
        return choices;
    }
}
