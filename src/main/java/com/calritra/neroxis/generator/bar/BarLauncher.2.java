package com.calritra.neroxis.generator.bar;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class BarLauncher
{

    private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile,
                    boolean generated)
    {
        @Override
        public String toString() { return name; }
        /** Display label: generated maps get a readable label, other maps show their name. */
        String label() { return generated ? mapLabel(name) : name; }
    }

    /** One entry of the games list. */
    private record Tile(String host, String players, boolean locked, List<String> people, Object key, String title,
                String mapName, String summary, String status, Color statusColor, String details,
                String action, Runnable open, GameRecord record)
    {}

    /** A recorded game file on disk. */
    private record Replay(Path file, long time, String map, String engine, long size)
    {
    }

    static final Color LIVE_GAME = new Color(255, 206, 64);
    static final Color OPEN_GAME = new Color(92, 214, 110);
    static final Color LOCKED_GAME = new Color(232, 78, 70);

    private final Path home = locateHome();
    private final JFrame frame = new JFrame("Eclipse");
    private final JComboBox<String> size = new JComboBox<>(SIZES);
    private final JComboBox<String> terrain = new JComboBox<>(TERRAIN_STYLES);
    private final JTextField barFolder = new JTextField();
    private final JLabel title = new JLabel("No map selected");
    private final PreviewPanel preview = new PreviewPanel("Pick a map from the library");
    private final List<MapEntry> allMaps = new ArrayList<>();
    /** Whether the games list shows the games of the official servers. */
    private boolean officialGames;
    /** Games last read from the official servers, and the note shown in their place. */
    private volatile List<Tile> officialTiles = List.of();
    private volatile String officialNote = "Loading the games of the official servers...";
    private JDialog createDialog;
    private final JComboBox<String> createGameType;
    private final JComboBox<String> createTerrain;
    private final JComboBox<String> createSize;
    private final JComboBox<String> createPlayers;

    /** Fetch the open battles of the official servers in the background. */
    private void loadOfficialBattles()
    {
        Thread loader = new Thread(() -> {
            try {
                HttpResponse<String> response = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(8))
                        .build()
                        .send(HttpRequest.newBuilder(URI.create("https://api.bar-rts.com/battles"))
                                        .header("User-Agent", "Eclipse launcher")
                                        .timeout(Duration.ofSeconds(20)).build(),
                                HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    officialNote = "The list of official games is not available right now.";
                    return;
                }
                Object parsed = MiniJson.parse(response.body());
                if (!(parsed instanceof List<?> battles)) {
                    officialNote = "The list of official games is not available right now.";
                    return;
                }
                List<Tile> found = new ArrayList<>();
                for (Object entry : battles) {
                    if (!(entry instanceof Map<?, ?> battle) || !(battle.get("players") instanceof List<?> raw)) {
                        continue;
                    }
                    List<String> names = new ArrayList<>();
                    int playing = 0;
                    for (Object person : raw) {
                        if (!(person instanceof Map<?, ?> row) || !(row.get("username") instanceof String name)) {
                            continue;
                        }
                        // A person with no team or who is spectating counts as watching: listed by
                        // name but not counted towards the player total, and shown without a
                        // skill.
                        boolean observer = row.get("teamId") == null || "Spectating".equals(row.get("gameStatus"));
                        playing += observer ? 0 : 1;
                        names.add(name + (row.get("skill") instanceof String skill && !observer
                                ? "  " + skill.replaceAll("[^0-9.]", "") : "") + (observer ? "  (watching)" : ""));
                    }
                    // Battles in which no person has a name are left out of the list.
                    if (names.isEmpty()) {
                        continue;
                    }
                    boolean running = battle.get("founder") instanceof Map<?, ?> founder
                            && founder.get("status") instanceof Map<?, ?> status
                            && Boolean.TRUE.equals(status.get("ingame"));
                    boolean locked = Boolean.TRUE.equals(battle.get("locked"))
                            || Boolean.TRUE.equals(battle.get("passworded"));
                    // When the battle gives no maximum, 16 is assumed.
                    int max = battle.get("maxPlayers") instanceof Double value ? value.intValue() : 16;
                    String title = String.valueOf(battle.get("title"));
                    String creator = battle.get("founder") instanceof Map<?, ?> founder
                            ? String.valueOf(founder.get("username")) : "";
                    found.add(new Tile(creator, playing + "/" + max, locked, names, "bar:" + battle.get("battleId"),
                            title, String.valueOf(battle.get("map")),
                            names.size() + " people  \u00b7  official server",
                            running ? "game is running" : locked ? "locked" : "open",
                            running ? LIVE_GAME : locked ? LOCKED_GAME : OPEN_GAME, "",
                            "OPEN BAR TO JOIN", this::openBar, null));
                }
                // Busiest battles first, by the number of people listed including watchers.
                found.sort(Comparator.comparingInt(tile -> -tile.people().size()));
                officialTiles = found;
                // An empty note means there are tiles to show instead.
                officialNote = found.isEmpty() ? "Nobody is playing on the official servers right now." : "";
            } catch (IOException | RuntimeException ex) {
                officialNote = "The list of official games is not available right now.";
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                // The list is redrawn on the event thread after every outcome, but only while it
                // shows official games.
                SwingUtilities.invokeLater(() -> { if (officialGames) showGames(); });
            }
        }, "official-battles");
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Start the Beyond All Reason launcher found next to the data folder, or tell
     * the user to open it when it is not there.
     */
    private void openBar()
    {
        Path data = Path.of(barFolder.getText().trim());
        // The launcher is looked for in the parent of the data folder; a folder without a parent
        // goes straight to the message.
        Path launcherExe = data.getParent() != null ? data.getParent().resolve("Beyond-All-Reason.exe") : null;
        try {
            if (launcherExe == null || !Files.isRegularFile(launcherExe)) {
                JOptionPane.showMessageDialog(frame, "Open Beyond All Reason and join the game from its multiplayer list.");
                return;
            }
            new ProcessBuilder(launcherExe.toString()).directory(launcherExe.getParent().toFile()).start();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, "Could not start Beyond All Reason: " + ex.getMessage());
        }
    }

    /** Player counts offered by the players filter; 0 means any. */
    private static final int[] PLAYER_CHOICES = {0, 2, 4, 6, 8, 10, 12, 16};
    private volatile Map<String, OfficialMap> officialInfo;
    /** Map name to {width, height}, read from each archive once. */
    private final Map<String, int[]> generatedSizes;
    private final JComboBox<String> createVersions;
    private boolean fillingVersions;
    private volatile Map<String, String> officialMaps;
    /** Stand-in entries for official maps that are not installed, made once per name. */
    private final Map<String, MapEntry> officialEntries;
    private volatile Map<String, Integer> popularity;
    /** Chosen version per map family, loaded from map-versions.properties. */
    private final Properties versionChoices;
    private record OfficialMap(String springName, String displayName, String description, String author,
                               int width, int height, int playersMin, int playersMax,
                               List<String> gameTypes, List<String> terrain, List<String> pools,
                               String previewUrl, String fileName) {}

    /** Whether the official archive of this map is in the maps folder of the BAR data folder. */
    private boolean officialFilePresent(String mapName)
    {
        OfficialMap info = officialInfo.get(mapName.toLowerCase(Locale.ROOT));
        return info != null && !info.fileName().isBlank()
                && Files.isRegularFile(Path.of(barFolder.getText().trim()).resolve("maps").resolve(info.fileName()));
    }


    /**
     * A trailing version token of a map name, such as " V2" or "_1.3"; the name
     * before it is the map's family. Names without a version are their own family.
     */
    private static final Pattern MAP_VERSION = Pattern.compile("^(.*?)[ _-]+[vV]?\\d+(?:\\.\\d+)*\\w?$");
    private final JTextField gameName;
    private final JComboBox<String> gameMode;
    private final JTextField playerName;
    private final JTextField friends;
    private final JTextField password;
    private final JCheckBox coop;
    private final JSpinner officialPerTeam;
    private final JLabel officialLabel;
    private final JTextField createSearch;
    private final DefaultListModel<MapEntry> createModel;
    private final JList<MapEntry> createList;
    private final CardLayout createCards;
    private final JPanel createSide;
    private final PreviewPanel createPreview;
    private final JLabel createMapTitle;
    private final JLabel createMapDetails;
    private final JLabel createStatus;
    private final JButton createGame;
    private final JButton generateOnly;

    private static String baseName(String mapName)
    {
        Matcher m = MAP_VERSION.matcher(mapName.trim());
        // Names without a version token are their own family; the result is lower-cased so family
        // keys ignore case. For example "Glacier Pass V2" and "glacier pass_1.3" both give
        // "glacier pass".
        return (m.matches() ? m.group(1) : mapName.trim()).toLowerCase(Locale.ROOT);
    }

    private Path versionChoicesFile() { return home.resolve("map-versions.properties"); }

    /**
     * Load the official map catalog and the map service's play counts in the
     * background, then refresh the map lists that use them.
     */
    private void loadMapLists()
    {
        Thread loader = new Thread(() -> {
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
            // The catalog and the sizes, previews and file names come from separate files.
            String list = cachedDownload(http, "map_list.validated.json");
            String lobbyMaps = cachedDownload(http, "lobby_maps.validated.json");
            if (list != null) {
                try {
                    Map<String, Object[]> extras = new HashMap<>();
                    if (lobbyMaps != null) {
                        Object lobby = MiniJson.parse(lobbyMaps);
                        if (lobby instanceof List<?> rows) {
                            for (Object row : rows) {
                                if (row instanceof Map<?, ?> map) {
                                    if (map.get("springName") instanceof String spring) {
                                        Object images = map.get("images");
                                        Object preview = images instanceof Map<?, ?> imap ? imap.get("preview") : null;
                                        extras.put(spring, new Object[] {
                                                number(map.get("mapWidth")), number(map.get("mapHeight")),
                                                preview instanceof String si ? si : "",
                                                map.get("filename") instanceof String fn ? fn : ""});
                                    }
                                }
                            }
                        }
                    }
                    Map<String, OfficialMap> built = new HashMap<>();
                    Map<String, String> names = new HashMap<>();
                    TreeMap<String, Integer> tags = new TreeMap<>();
                    Object value = MiniJson.parse(list);
                    if (value instanceof Map<?, ?> entries) {
                        for (Object entry : entries.values()) {
                            if (entry instanceof Map<?, ?> map && map.get("springName") instanceof String spring) {
                                // Catalog maps absent from the lobby list get size 0 by 0 and
                                // empty preview and file names; the casts below rely on this array
                                // layout of width, height, preview and file name.
                                Object[] extra = extras.getOrDefault(spring, new Object[] {0, 0, "", ""});
                                List<String> terrain = strings(map.get("terrain"));
                                terrain.forEach(tag -> tags.merge(tag, 1, Integer::sum));
                                built.put(spring.toLowerCase(Locale.ROOT), new OfficialMap(spring,
                                        String.valueOf(map.get("displayName")),
                                        String.valueOf(map.get("description")), String.valueOf(map.get("author")),
                                        (int) extra[0], (int) extra[1],
                                        number(map.get("minPlayerCount")), number(map.get("playerCount")),
                                        strings(map.get("gameType")), terrain, strings(map.get("mapLists")),
                                        (String) extra[2], (String) extra[3]));
                                names.put(spring.toLowerCase(Locale.ROOT), spring);
                            }
                        }
                    }
                    if (!built.isEmpty()) {
                        officialInfo = built;
                        officialMaps = names;
                        officialEntries.clear();
                        List<String> terrain = new ArrayList<>(tags.keySet());
                        // Terrain tags are offered most used first, ties in alphabetical order.
                        terrain.sort(Comparator.comparingInt((String tag) -> -tags.get(tag)).thenComparing(tag -> tag));
                        SwingUtilities.invokeLater(() -> {
                            // Tags are added only while the terrain box holds just its "any"
                            // entry, so a second load does not add them twice.
                            if (createTerrain.getItemCount() <= 1) {
                                terrain.forEach(tag -> createTerrain.addItem(tag));
                            }
                        });
                    }
                } catch (IllegalArgumentException | ClassCastException ignored) {
                }
            }
            try {
                HttpResponse<String> response = http.send(
                        HttpRequest.newBuilder(URI.create(lobby.mapServiceUrl().replaceAll("/find/?$", "") + "/popular"))
                                .timeout(Duration.ofSeconds(8)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    Map<String, Integer> plays = new HashMap<>();
                    // The body is scanned with a pattern instead of being parsed, so every quoted
                    // key followed by a whole number is taken as a map name and play count,
                    // whatever nesting it sits in.
                    Matcher row = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\\d+)").matcher(response.body());
                    while (row.find()) {
                        plays.put(row.group(1).toLowerCase(Locale.ROOT), Integer.parseInt(row.group(2)));
                    }
                    popularity = plays;
                }
            } catch (IOException | RuntimeException ignored) {
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            // This runs even when both downloads failed, so the lobby and the create dialog are
            // always refreshed once the loader finishes.
            SwingUtilities.invokeLater(() -> {
                if (createDialog != null) {
                    filterCreateList();
                }
                // Let the lobby check its map again against the new lists.
                lobby.recheckMap();
            });
        }, "map-lists");
        loader.setDaemon(true);
        loader.start();
    }

    /** Read a catalog file from a cache younger than 12 hours, else download it, falling
     *  back to an older cached copy when the download fails. */
    private String cachedDownload(HttpClient http, String file)
    {
        Path cache = home.resolve("cache").resolve("official-" + file);
        try {
            // A cache file counts as fresh for 12 hours, that is 43,200,000 milliseconds after its
            // last change.
            if (Files.isRegularFile(cache) && System.currentTimeMillis()
                    - Files.getLastModifiedTime(cache).toMillis() < 12 * 3600_000L) {
                return Files.readString(cache);
            }
        } catch (IOException ignored) {}
        try {
            HttpResponse<String> response = http.send(
                    HttpRequest.newBuilder(URI.create("https://maps-metadata.beyondallreason.dev/latest/" + file))
                            .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
            // A reply that does not contain "springName" is not cached, so an empty or error page
            // does not replace a good copy.
            if (response.statusCode() == 200 && response.body().contains("springName")) {
                Files.createDirectories(cache.getParent());
                Files.writeString(cache, response.body());
                return response.body();
            }
        } catch (IOException | RuntimeException ignored) {
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // When the download fails, a stale cache file is still used, whatever its age; null means
        // no copy exists at all.
        try {
            return Files.isRegularFile(cache) ? Files.readString(cache) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * JSON numbers come from MiniJson as Double; anything else, including a missing value, counts
     * as 0.
     */
    private static int number(Object value) { return value instanceof Double d ? (int) Math.round(d) : 0; }
    private static List<String> strings(Object value)
    {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> raw) {
            raw.forEach(item -> out.add(String.valueOf(item)));
        }
        return out;
    }

    /** The catalog record behind an entry, or null when it has none. */
    private OfficialMap officialInfo(MapEntry map)
    {
        // The generator entry and null have no catalog record.
        return map == null || map == GENERATOR_ENTRY ? null
                : officialInfo.get(map.name().toLowerCase(Locale.ROOT));
    }

    /** Whether a map passes the game type, terrain, size and players filters. */
    private boolean passesFilters(MapEntry map)
    {
        OfficialMap info = officialInfo(map);
        int type = createGameType.getSelectedIndex();
        if (type > 0) {
            // The index of the game type choice maps onto this array, so the order of the choices
            // in createGameType must match it; index 0 means any type.
            String wanted = new String[] {"", "team", "1v1", "ffa", "pve"}[type];
            boolean match = info != null ? info.gameTypes().contains(wanted)
                    : map.generated() && (wanted.equals("team") || wanted.equals("1v1") && map.starts().size() == 2);
            if (!match) {
                return false;
            }
        }
        if (createTerrain.getSelectedIndex() > 0) {
            // Terrain tags exist only in the catalog, so any map without a catalog record is
            // hidden as soon as a terrain is chosen.
            if (info == null || !info.terrain().contains(String.valueOf(createTerrain.getSelectedItem()))) {
                return false;
            }
        }
        int sizeChoice = createSize.getSelectedIndex();
        if (sizeChoice > 0) {
            int side = 0;
            if (info != null) {
                side = Math.max(info.width(), info.height());
            } else if (map.archive() != null) {
                // The size of an archive is read once per map name and kept; a failed read is
                // stored as {0, 0}, so it is not retried.
                int[] dims = generatedSizes.computeIfAbsent(map.name(), name -> {
                    int[] parsed = BarInstall.readMapSize(new BarInstall.InstalledMap(
                            map.archive(), map.name(), "", "", map.mapFile()));
                    return parsed != null ? parsed : new int[] {0, 0};
                });
                side = Math.max(dims[0], dims[1]);
            }
            // Allowed side lengths for each size choice; the first row is unused.
            int[][] bands = {{0, 0}, {1, 10}, {11, 16}, {17, 24}, {25, 999}};
            // A side of exactly 10 falls in the first band and 11 in the second; a map whose size
            // could not be read has side 0, which fails every band, so it is hidden whenever a
            // size is chosen.
            if (side < bands[sizeChoice][0] || side > bands[sizeChoice][1]) {
                return false;
            }
        }
        // The index of the players choice must line up with PLAYER_CHOICES; a value of 0 turns the
        // filter off.
        int players = PLAYER_CHOICES[createPlayers.getSelectedIndex()];
        if (players > 0) {
            boolean match = info != null
                    ? players >= Math.max(2, info.playersMin()) && players <= info.playersMax()
                    : !map.starts().isEmpty() && map.starts().size() == players;
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** Stand-in entry for an official map that is not installed yet. */
    private MapEntry officialEntry(String springName)
    {
        OfficialMap info = officialInfo.get(springName.toLowerCase(Locale.ROOT));
        // The catalog turns missing fields into the text "null", so that text counts as missing
        // here.
        String about = info != null && !info.description().isBlank() && !info.description().equals("null")
                ? info.description() + (info.author().isBlank() || info.author().equals("null") ? ""
                : " By " + info.author() + ".")
                : "Official map of Beyond All Reason.";
        return new MapEntry(null, springName, about + " It is downloaded when the game needs it.", List.of(), null, false);
    }

    /** Download and cache the official preview image of a map. */
    private BufferedImage officialPreview(OfficialMap info)
    {
        if (info.previewUrl().isBlank()) {
            return null;
        }
        // A smaller jpeg is asked for instead of webp, which ImageIO cannot read.
        Path image = home.resolve("cache").resolve("official-previews")
                .resolve(info.springName().replaceAll("[^A-Za-z0-9._-]", "_") + ".jpg");
        try {
            // An image already on disk is never downloaded again.
            if (!Files.isRegularFile(image)) {
                String url = info.previewUrl().replace("format(webp)", "format(jpeg)")
                        .replace("1024x1024", "768x768");
                HttpResponse<byte[]> response = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(8)).build()
                        .send(HttpRequest.newBuilder(URI.create(url.replace(" ", "%20")))
                                        .timeout(Duration.ofSeconds(25)).build(),
                                HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() != 200) {
                    return null;
                }
                Files.createDirectories(image.getParent());
                Files.write(image, response.body());
            }
            return ImageIO.read(image.toFile());
        } catch (IOException | RuntimeException ex) {
            return null;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Whether this entry is an official-catalog map rather than a user archive. */
    private boolean isOfficial(MapEntry map)
    {
        return map != null && map != GENERATOR_ENTRY && officialMaps.containsKey(map.name().toLowerCase(Locale.ROOT));
    }

    /** How often a map has been played, from the map service's popularity list. */
    private int playCount(MapEntry map)
    {
        return popularity.getOrDefault(map.name().toLowerCase(Locale.ROOT), 0);
    }

    /**
     * One entry per map family, after the generated maps: the official version of each
     * family, replaced by an installed version when that is the saved choice or the
     * family is not in the catalog.
     */
    private List<MapEntry> pickerEntries()
    {
        // Load the saved version choices when none are loaded yet.
        if (versionChoices.isEmpty() && Files.isRegularFile(versionChoicesFile())) {
            try (Reader in = Files.newBufferedReader(versionChoicesFile())) {
                versionChoices.load(in);
            } catch (IOException ignored) {
            }
        }
        List<MapEntry> result = new ArrayList<>();
        Map<String, MapEntry> byBase = new LinkedHashMap<>();
        Map<String, MapEntry> installed = new HashMap<>();
        for (MapEntry map : allMaps) {
            if (map.generated()) {
                result.add(map);
            } else {
                installed.put(map.name().toLowerCase(Locale.ROOT), map);
            }
        }
        for (String name : officialMaps.values()) {
            // The catalog is offered whole: maps that are not installed appear too, with
            // their installed entry when present and a download stand-in when not.
            MapEntry entry = installed.get(name.toLowerCase(Locale.ROOT));
            if (entry == null) {
                entry = officialEntries.computeIfAbsent(name, this::officialEntry);
            }
            // Official names of the same family overwrite each other here, so each family keeps
            // only the last official version read.
            byBase.put(baseName(name), entry);
        }
        for (MapEntry map : installed.values()) {
            String base = baseName(map.name());
            String saved = versionChoices.getProperty(base);
            // An installed version takes the family's place only when it is the saved choice, or
            // when no official version already holds the family; of several installed versions of
            // an uncatalogued family, the one seen last in the hash order wins.
            if (byBase.containsKey(base) && !map.name().equalsIgnoreCase(saved)) {
                continue;
            }
            byBase.put(base, map);
        }
        result.addAll(byBase.values());
        return result;
    }

    /** Every version of the entry's map family: official ones first, then installed
     *  archives of the same family that are not in the official catalog. */
    private List<MapEntry> versionsOf(MapEntry current)
    {
        List<MapEntry> out = new ArrayList<>();
        if (current == null || current == GENERATOR_ENTRY || current.generated()) {
            return out;
        }
        String base = baseName(current.name());
        for (String official : officialMaps.values()) {
            if (baseName(official).equals(base)) {
                MapEntry installed = findMap(official);
                out.add(installed != null ? installed : officialEntries.computeIfAbsent(official, this::officialEntry));
            }
        }
        for (MapEntry map : allMaps) {
            if (!map.generated() && baseName(map.name()).equals(base)
                    && out.stream().noneMatch(added -> added.name().equalsIgnoreCase(map.name()))) {
                out.add(map);
            }
        }
        return out;
    }

    /**
     * A blank 52 by 52 icon, used where a map has no image.
     */
    private static final ImageIcon EMPTY_ICON = new ImageIcon(new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB));
    private static final ImageIcon GENERATOR_ICON = generatorIcon();
    /** Library entry standing for a newly generated map. */
    private static final MapEntry GENERATOR_ENTRY =
            new MapEntry(null, "Map generator", "A new random map with the settings on the right", List.of(), "", true);
    static final String DISPLAY_FULL_SCREEN = "fullscreen";
    static final String DISPLAY_MAXIMIZED = "maximized";
    static final String DISPLAY_WINDOW = "window";
    private String displayMode;
    private String windowedMode;
    private JPanel headerWindowButtons;
    private boolean restoringDisplay;
    private boolean windowTracked;
    private static final String LAUNCHER_JVM_OPTIONS =
            "-Xms48m -Xmx1g -XX:+UseG1GC -XX:G1PeriodicGCInterval=20000 "
                    + "-XX:MinHeapFreeRatio=10 -XX:MaxHeapFreeRatio=25 -XX:TieredStopAtLevel=1 "
                    + "-XX:+AutoCreateSharedArchive \"-XX:SharedArchiveFile=%ROOT%cache\\eclipse.jsa\"";
    private final DefaultListModel<Replay> replayModel;
    private final JList<Replay> replayList;
    private final PreviewPanel replayPreview;
    private final JLabel replayTitle;
    private final JLabel replayFacts;
    private final JButton watchReplay;
}
