/*
 * Runs a Swing launcher for Beyond All Reason around one BarLauncher instance: main sets up the
 * look and feel, then show builds a header, a card-switched view panel (PLAY, MAPS, REPLAYS and
 * the lobby's ROOM card) and the lobby dock. Map data flows from the data folder typed into
 * barFolder: refreshLibrary scans its maps folder into allMaps, which feeds the map library, the
 * create-game picker (merged in pickerEntries with the official catalog that loadMapLists
 * downloads) and the game tiles. Most slow work, such as downloads, archive reads and map
 * generation in a child JVM, runs on daemon threads that hand results back through
 * SwingUtilities.invokeLater, which is why shared caches are concurrent maps or volatile fields.
 * Starting a game writes a start script, runs the engine with it, and records the launch in a
 * tab-separated history file in the home folder.
 */
package com.calritra.neroxis.generator.bar;

import com.calritra.neroxis.generator.MapGeneratorCommand;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Eclipse launcher window for Beyond All Reason: a local map library, map generation, the list of started games
 * and the replays in the data folder. Games are started with a start script (spring.exe --write-dir {data}
 * --isolation script.txt).
 */
public final class BarLauncher {


  /** An official BAR map with the facts known about it. */
  private record OfficialMap(
      String springName,
      String displayName,
      String description,
      String author,
      int width,
      int height,
      int playersMin,
      int playersMax,
      List<String> gameTypes,
      List<String> terrain,
      List<String> pools,
      String previewUrl,
      String fileName
  ) {}

    // Create-game screen
    private final JTextField gameName = new JTextField("My game");
    /**
     * Index 0 is the online mode and index 1 the offline skirmish; the create dialog's game-type
     * list writes this index, and both the update runnable and the create button branch on it, so
     * the order of these two strings must match that list.
     */
    private final JComboBox<String> gameMode = new JComboBox<>(new String[]{"Online game (public room)",
            "Offline skirmish vs AI"});
    /**
     * Name of the local player in an offline skirmish; launch passes it through cleanName, so a
     * blank name or one made only of symbols becomes "Player".
     */
    private final JTextField playerName = new JTextField("Player");
    /**
     * Comma-separated friend names, read by launch only on its hosted branch; blank items between
     * commas are skipped and each name is cleaned like the player's.
     */
    private final JTextField friends = new JTextField();
    /**
     * Passed to buildScript as the game password after trimming.
     */
    private final JTextField password = new JTextField();
    private final JCheckBox coop = new JCheckBox("All humans in one team against the AI", true);
    /**
     * Slots per team for a map without known start positions: launch makes twice this many slots,
     * the first half on ally team 0 and the rest on ally team 1, so 3 gives a 3v3.
     */
    private final JSpinner officialPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
    private final JLabel officialLabel = new JLabel("Players per team");
    /**
     * Map picker of the create-game screen: a search box plus filter dropdowns.
     */
    private final JTextField createSearch = new JTextField();
    /**
     * Always begins with GENERATOR_ENTRY at index 0, followed by the filtered and sorted picker
     * entries; filterCreateList rebuilds it, and the random-map button relies on index 0 being the
     * generator.
     */
    private final DefaultListModel<MapEntry> createModel = new DefaultListModel<>();
    private final JList<MapEntry> createList = new JList<>(createModel);
    /**
     * Index 1 keeps generated maps, 2 maps in the official catalog, 3 entries that have a local
     * archive, and 0 keeps everything; filterCreateList switches on these indices.
     */
    private final JComboBox<String> createFilter = new JComboBox<>(
            new String[]{"All maps", "Generated maps", "Official BAR maps", "Installed"});
    /**
     * Index 1 sorts by the map service's play counts, index 2 by catalog pool with popular pools
     * first, and index 0 puts generated maps first and then sorts by label.
     */
    private final JComboBox<String> createSort = new JComboBox<>(
            new String[]{"A - Z", "Most played here", "Popular in BAR"});
    /**
     * Indices 1 to 4 are looked up in passesFilters as the catalog tags "team", "1v1", "ffa" and
     * "pve"; index 0 disables the filter.
     */
    private final JComboBox<String> createGameType = new JComboBox<>(
            new String[]{"Any game type", "Team", "1v1", "FFA", "PvE"});
    /**
     * Starts with only the "any" choice; loadMapLists appends the catalog's terrain tags once,
     * most used first, and passesFilters compares the selected text with a map's tags.
     */
    private final JComboBox<String> createTerrain = new JComboBox<>(new String[]{"Any terrain"});
    /**
     * Bands of the longer map side; passesFilters holds the matching numeric ranges, so any change
     * to these labels needs the bands table changed too.
     */
    private final JComboBox<String> createSize = new JComboBox<>(
            new String[]{"Any size", "Small (up to 10)", "Medium (11 - 16)", "Large (17 - 24)",
                    "Huge (25 and more)"});
    /**
     * Entry positions line up with PLAYER_CHOICES, which turns the selected index into a player
     * count.
     */
    private final JComboBox<String> createPlayers = new JComboBox<>(
            new String[]{"Any players", "2 players", "4 players", "6 players", "8 players", "10 players",
                    "12 players", "16 players"});
    /** Official map metadata by lowercase name. */
    private volatile Map<String, OfficialMap> officialInfo = Map.of();
    /**
     * Lowercase map name to the catalog's own spelling; loadMapLists assigns a fully built new
     * map, so readers on other threads see either the old or the new catalog as a whole.
     */
    private volatile Map<String, String> officialMaps = Map.of();
    /** Stand-in entries for official maps that are not installed, made once per name. Concurrent,
     *  as the map-lists loader clears it while the event thread fills it. */
    private final Map<String, MapEntry> officialEntries = new ConcurrentHashMap<>();
    /**
     * Lowercase map name to play count from the map service; empty until loadMapLists gets a 200
     * answer, so playCount returns 0 for every map before then and the "Most played" sort falls
     * back to labels.
     */
    private volatile Map<String, Integer> popularity = Map.of();
    /** Chosen version per map family, loaded from map-versions.properties. */
    private final Properties versionChoices = new Properties();
    /** Minimap images of the official maps, and the names whose image is still loading. */
    private final Map<String, BufferedImage> officialThumbs = new ConcurrentHashMap<>();
    /**
     * A name is added when its download starts and stays while it runs and after it succeeds;
     * standIn removes it on failure so a later paint can try again.
     */
    private final Set<String> officialThumbsLoading = ConcurrentHashMap.newKeySet();
    /** Map name to {width, height}, read from each archive once. */
    private final Map<String, int[]> generatedSizes = new ConcurrentHashMap<>();
    /**
     * Lists the versions of the selected map's family; its action listener stores a choice that
     * differs from the catalog version.
     */
    private final JComboBox<String> createVersions = new JComboBox<>();
    private final CardLayout createCards = new CardLayout();
    private final JPanel createSide = new JPanel(createCards);
    private final PreviewPanel createPreview = new PreviewPanel("Loading the minimap...");
    private final JLabel createMapTitle = new JLabel(" ");
    private final JLabel createMapDetails = new JLabel(" ");
    private final JLabel createStatus = new JLabel(" ");
    private final JButton createGame = new JButton("CREATE GAME");
    private final JButton generateOnly = new JButton("Generate only");
    /**
     * Built by the first openCreateGame and reused afterwards; cancel and successful creation hide
     * it rather than dispose it, so its controls keep their values between openings.
     */
    private JDialog createDialog;
    /**
     * Whether the generator settings column is open; stored across runs as the presence of a
     * marker file in the home folder. While it is closed, generation first applies
     * applyDefaultTemplate.
     */
    private boolean generatorGear;
    /**
     * Cached by generatorSigil and cleared by openCreateGame, so each opening of the dialog may
     * show a different sigil for the generator entry.
     */
    private BufferedImage shownSigil;
    /**
     * The dialog's refresh runnable, kept so openCreateGame can run it again after changing the
     * title and the room mode.
     */
    private Runnable createUpdate;
  /** Whether the combined map chooser creates a new battle or changes the map of the open room. */
  private boolean createForRoom;
  /** The game type column of the create-game dialog, hidden when changing the map. */
  private JComponent createTypeColumn;

  /** A map in the list of the create dialog; generated maps show a readable label. */
    private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile,
                            boolean generated) {
        @Override
        public String toString() {
            return name;
        }

        /**
         * Generated archives whose name starts with Neroxis_ show the Eclipse_Mapgen_ prefix;
         * other names, and all lookups by name, use the raw name.
         */
        String label() {
            return generated ? BarLauncher.mapLabel(name) : name;
        }
    }

    /**
     * One launched game, stored as one tab-separated line of launcher-games.tsv in this field
     * order; time is the launch time in epoch milliseconds, archive the map's file name and script
     * the path of the start script that replay uses again.
     */
    private record GameRecord(long time, String title, String archive, String mapName, String summary,
                              String script) {
    }

    /** One game tile: an open game of the server, a finished game in the history, or an official game. */
    private record Tile(String host, String players, boolean locked, List<String> people, Object key, String title, String mapName, String summary, String status,
                        Color statusColor, String details, String action, Runnable open, GameRecord record) {}

    private static final String MAPFEATURES_COMMIT = "3b791639210dcc4f89875fce712bde8f460d38e1";

    /**
     * Shared palette; the colors set into UIManager in main use the same values, and the painted
     * panels below read these constants.
     */
    static final Color BACKGROUND = new Color(18, 20, 25);
    static final Color CARD = new Color(30, 33, 41);
    static final Color CARD_BORDER = new Color(45, 49, 60);
    static final Color GLASS = new Color(22, 25, 33, 176);
    static final Color TEXT = new Color(226, 230, 237);
    static final Color MUTED = new Color(140, 148, 163);
    static final Color ACCENT = new Color(240, 150, 46);
    /**
     * Picked by ally team modulo the array length when no commander icon is loaded, so a ninth
     * team reuses the first color.
     */
    static final Color[] TEAM_COLORS = {new Color(74, 158, 255), new Color(255, 84, 72), new Color(92, 214, 110),
            new Color(250, 208, 70), new Color(190, 120, 255), new Color(70, 220, 220), new Color(255, 150, 200),
            new Color(200, 200, 200)};

    /**
     * The pool that "Random land map" draws one style from, uniformly, in both buildArguments and
     * mapCommands.
     */
    private static final String[] LAND_STYLES = {"BASIC", "VALLEY", "LAND_BRIDGE", "LITTLE_MOUNTAIN",
            "MOUNTAIN_RANGE", "MULTILEVEL", "FRACTAL_LAND", "DROP_PLATEAU", "CENTER_LAKE"};
    /**
     * Three entries are not generator styles: "Random land map" draws from LAND_STYLES, "Random
     * (anything)" sends no style, and "Custom..." shows the extra settings and sends terrain,
     * biome and prop options instead of a style.
     */
    private static final String[] STYLES = {"Random land map", "Random (anything)", "BASIC", "VALLEY", "LAND_BRIDGE",
            "LITTLE_MOUNTAIN", "MOUNTAIN_RANGE", "MULTILEVEL", "DROP_PLATEAU", "CENTER_LAKE",
            "FRACTAL_LAND", "FRACTAL_PLATEAU", "ONE_ISLAND", "BIG_ISLANDS", "SMALL_ISLANDS",
            "FRACTAL_NAVY", "RIVERS", "RIVERS_AND_OCEANS", "FLOODED", "HIGH_RECLAIM", "LOW_MEX",
            "SETONISH", "Custom..."};
    /**
     * Entry 0 "Random" is skipped by addChoice, so no terrain flag is sent for it; the same holds
     * for the biome and prop lists below.
     */
    private static final String[] TERRAIN_STYLES = {"Random", "BASIC", "BIG_ISLANDS", "CENTER_LAKE",
            "DROP_PLATEAU", "FLOODED", "LAND_BRIDGE", "LITTLE_MOUNTAIN", "MOUNTAIN_RANGE", "MULTILEVEL_LAST",
            "ONE_ISLAND", "SMALL_ISLANDS", "VALLEY", "RIVERS", "RIVERS_AND_OCEANS", "FRACTAL_LAND",
            "FRACTAL_PLATEAU", "FRACTAL_NAVY", "SETONS"};
    private static final String[] BIOMES = {"Random", "BRIMSTONE", "CRYSTALLINE", "DESERT", "EARLYAUTUMN",
            "FRITHEN", "MARS", "MOONLIGHT", "PRAYER", "STONES", "SUNSET", "SYRTIS", "WINDINGRIVER", "WONDER"};
    private static final String[] PROP_STYLES = {"Random", "BASIC", "BOULDER_FIELD", "ENEMY_CIV", "HIGH_RECLAIM",
            "LARGE_BATTLE", "NAVY_WRECKS", "NEUTRAL_CIV", "ROCK_FIELD", "SMALL_BATTLE"};
    /**
     * Entry 0 "Any" sends no symmetry flag and no symmetry option in the room command.
     */
    private static final String[] SYMMETRIES = {"Any", "POINT2", "POINT3", "POINT4", "XZ", "ZX", "X", "Z", "QUAD",
            "DIAG"};
    /**
     * Parallel to SIZE_VALUES: the selected index of the size box indexes both arrays.
     */
    private static final String[] SIZES = {"Recommended", "8x8", "12x12", "16x16", "20x20", "24x24", "32x32"};

    /**
     * Tracks the viewport width so children wrap or stretch instead of scrolling sideways, while
     * its height follows the content and scrolls; a wheel step moves 18 pixels and a page 140.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 18;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return 140;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

  /** Map sizes in the order of SIZES; 0 picks the recommended size. */
  private static final int[] SIZE_VALUES = {0, 256, 384, 512, 640, 768, 1024};
  /**
   * Each row is the button label, players per team, and a team code: 0 selects free for all (teams
   * index 3) and any other value selects two teams (teams index 0). "FFA 4" therefore sets 4
   * players per team and free for all, which buildArguments turns into 4 teams of one.
   */
  private static final Object[][] FORMATS = {
      {"1v1", 1, 2}, {"2v2", 2, 2}, {"3v3", 3, 2}, {"4v4", 4, 2},
      {"5v5", 5, 2}, {"8v8", 8, 2}, {"FFA 4", 4, 0}, {"FFA 8", 8, 0}
  };

  /**
   * Folder for caches, settings, marker files and the game list: the neroxis.home property, else
   * the current directory, made absolute.
   */
  private final Path home = locateHome();
  private final JFrame frame = new JFrame("Eclipse");
  /**
   * One of "fullscreen", "window" or "maximized"; setDisplay and the window state listener keep it
   * in step with the frame, and the lobby reads it through the Host.
   */
  private String displayMode = "window";
  /**
   * The non-full-screen mode that F11 returns to; setDisplay and the window state listener only
   * ever store "window" or "maximized" here.
   */
  private String windowedMode = "maximized";
  private final CardLayout views = new CardLayout();
  private final JPanel viewPanel = new JPanel(views);
  /**
   * Header toggles in the order PLAY, REPLAYS, MAPS; other code clicks them by index, 1 for
   * replays and 2 for maps, and showRoom checks index 0.
   */
  private final List<JToggleButton> navigation = new ArrayList<>();
  private final java.util.List<JToggleButton> formatButtons = new ArrayList<>();
  /**
   * Range 1 to 8; together with the teams box it sets the spawn count in buildArguments and the
   * team layout of the room command in mapCommands.
   */
  private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
  /**
   * Indices 0 to 2 give 2, 3 or 4 teams; index 3 is free for all, where every player forms a team
   * of one.
   */
  private final JComboBox<String> teams = new JComboBox<>(
      new String[]{"2 teams", "3 teams", "4 teams", "Free for all"});

  private final JComboBox<String> size = new JComboBox<>(SIZES);
  private final JComboBox<String> style = new JComboBox<>(STYLES);
  private final JComboBox<String> terrain = new JComboBox<>(TERRAIN_STYLES);
  private final JComboBox<String> biome = new JComboBox<>(BIOMES);
  private final JComboBox<String> props = new JComboBox<>(PROP_STYLES);
  /**
   * Sent divided by 100 only with the "Custom..." style; the tree slider below goes out the same
   * way as the reclaim density.
   */
  private final JSlider resourceDensity = new JSlider(0, 100, 50);
  private final JSlider treeDensity = new JSlider(0, 100, 50);
  private final JComboBox<String> symmetry = new JComboBox<>(SYMMETRIES);
  /**
   * Metal near the start, 0.5 to 10 in steps of 0.1; buildArguments also derives --bar-metal-min
   * as the smaller of this value and 2.0.
   */
  private final JSpinner metalBase = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
  /**
   * Raised to metalBase whenever it is set lower, both in buildArguments and in mapCommands.
   */
  private final JSpinner metalMax = new JSpinner(new SpinnerNumberModel(3.5, 0.5, 10.0, 0.1));
  private final JCheckBox metalUniform = new JCheckBox("All metal spots equal");
  /**
   * Tenths of the reclaim amount: the slider's 0 to 80 becomes 0.0 to 8.0 for --bar-reclaim, and
   * the default 10 stands for 1.0.
   */
  private final JSlider reclaim = new JSlider(0, 80, 10);
  private final JLabel reclaimLabel = new JLabel();
  private final JCheckBox biomeTrees = new JCheckBox("Trees that fit the biome", true);

  private final JTextField mapName = new JTextField();
  /**
   * Accepts a number, any text (which is hashed), or a full generator map name starting with
   * neroxis_map_generator, which replaces all layout options in buildArguments.
   */
  private final JTextField seed = new JTextField();
  /**
   * The data folder every path is resolved against; it is read afresh on each use, so editing it
   * takes effect at once without a restart.
   */
  private final JTextField barFolder = new JTextField();
  private final JLabel barStatus = new JLabel();

  private final JButton generate = new JButton("GENERATE MAP");
  private final JProgressBar progress = new JProgressBar();

  private final JButton play = new JButton("Play vs AI");
  private final JButton delete = new JButton("Delete");
  private final JTextField search = new JTextField();
  private final JTextArea log = new JTextArea();
  private final JLabel title = new JLabel("No map selected");
  private final JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
  private final PreviewPanel preview = new PreviewPanel("Pick a map from the library");
  private final DefaultListModel<MapEntry> libraryModel = new DefaultListModel<>();
  private final JList<MapEntry> library = new JList<>(libraryModel);
  /**
   * The generated archives of the maps folder, newest first, followed by the other installed maps;
   * rebuilt by refreshLibrary and used by findMap, the lists and the Host callbacks.
   */
  private final List<MapEntry> allMaps = new ArrayList<>();
    /** Minimap icons by archive path, reused for the lists. */
    private final Map<Path, ImageIcon> thumbnails = new ConcurrentHashMap<>();
  /**
   * Holds the settings that only the "Custom..." style sends; the style box's listener shows and
   * hides it.
   */
  private final JPanel customPanel = new JPanel(new GridLayout(0, 2, 8, 8));
  private final JPanel updateBar = new JPanel(new BorderLayout());

  // Replays
  private final DefaultListModel<Replay> replayModel = new DefaultListModel<>();
  private final JList<Replay> replayList = new JList<>(replayModel);
  private final PreviewPanel replayPreview = new PreviewPanel("Select a replay");
  private final JLabel replayTitle = new JLabel(" ");
  private final JLabel replayFacts = new JLabel(" ");
  private final JButton watchReplay = new JButton("Watch replay");

  /**
   * Lowercase map name to start boxes keyed by the number of ally teams, read once from the game
   * archives in the background; launch only asks for the two-team layout.
   */
  private final Map<String, Map<Integer, float[][]>> startBoxes = new ConcurrentHashMap<>();
    // --- the games view ---
    /** The wrap panel with the game tiles. */
    private final JPanel tiles = new ScrollablePanel();

    /** The game history. */
    private final List<GameRecord> games = new ArrayList<>();
  /**
   * Matched across rebuilds by key, not identity, because showGames creates new Tile objects on
   * every refresh.
   */
  private Tile selectedTile;

  /** Whether the games are shown as a table instead of tiles. */
  private boolean tableMode;
    /** The view of the games column: false takes the games from our own lobby, true from the official servers. */
    private boolean officialGames;
    /** The games of the official servers and their status text; filled in the background. */
    private volatile List<Tile> officialTiles = List.of();
  private volatile String officialNote = "Loading the games of the official servers...";
  /** Reloads the official battles every 45 seconds. */
  private final javax.swing.Timer officialRefresh = new javax.swing.Timer(45000, e -> loadOfficialBattles());
  private final JLabel gamePeople = new JLabel(" ");
  /**
   * Assigned by buildPlayView; selectTile hides and shows it, so the play view must be built
   * before the first selection.
   */
  private JPanel gamePeopleCard;
  private JPanel gameDetailsPanel;
    /** The map name of the shown tile, to reload the preview only when it changes. */
    private String shownTileMap;
  private final JLabel onlineStatus = new JLabel();
  /** The in-launcher lobby and battle room. */
  private final LobbyUi lobby = new LobbyUi(new LobbyUi.Host() {
    @Override
    public JFrame frame() {
      return frame;
    }

    @Override
    public Path barData() {
      return Path.of(barFolder.getText().trim());
    }

    @Override
    public Path home() {
      return home;
    }

    @Override
    public boolean hasMap(String mapName) {
      // A map counts as present when it is in allMaps or when its catalog file name exists in the
      // maps folder, which also covers official archives that the library does not list.
      return findMap(mapName) != null || officialFilePresent(mapName);
    }

    @Override
    public BufferedImage mapImage(String mapName) {
      MapEntry entry = findMap(mapName);
      if (entry != null) {
        return readPreview(entry);
      }
      OfficialMap official = officialInfo.get(mapName.toLowerCase(Locale.ROOT));
      // For a map known only from the catalog this may download its preview, so the calling thread
      // waits on the network.
      return official != null ? officialPreview(official) : null;
    }

    @Override
    public BarInstall.Marks mapMarks(String mapName) {
      MapEntry entry = findMap(mapName);
      return entry != null ? readMarks(entry) : BarInstall.Marks.NONE;
    }

    @Override
    public BufferedImage gameImage(String file) {
      return BarInstall.readGameIcon(Path.of(barFolder.getText().trim()), file);
    }

    @Override
    public String gameText(String file) {
      return BarInstall.readGameText(Path.of(barFolder.getText().trim()), file);
    }

    @Override
    public String displayMode() {
      return displayMode;
    }

    @Override
    public void setDisplay(String mode, int screen) {
      // Ignored while the frame has no native window, since setDisplay disposes and shows the
      // frame again.
      if (frame.isDisplayable()) {
        BarLauncher.this.setDisplay(mode, screen);
      }
    }

    @Override
    public List<String> screenNames() {
      List<String> names = new ArrayList<>();
      GraphicsDevice[] devices = screens();
      // Names follow the device order of screens(), so the position of a name in this list is the
      // screen index setDisplay expects; the display whose bounds start at 0,0 is marked as main.
      for (int i = 0; i < devices.length; i++) {
        Rectangle bounds = devices[i].getDefaultConfiguration().getBounds();
        names.add("Screen " + (i + 1) + "  (" + devices[i].getDisplayMode().getWidth() + " x "
            + devices[i].getDisplayMode().getHeight()
            + (bounds.x == 0 && bounds.y == 0 ? ", main" : "") + ")");
      }
      return names;
    }

    @Override
    public void setBackgroundBrightness(int brightness) {
      BackgroundPanel.setBrightness(brightness);
      frame.repaint();
    }

    @Override
    public boolean changeMap() {
      return openChangeMap();
    }

    @Override
    public List<String> mapNames() {
      return allMaps.stream().map(MapEntry::name).toList();
    }

    @Override
    public List<float[]> mapStarts(String mapName) {
      MapEntry entry = findMap(mapName);
      return entry != null ? entry.starts() : List.of();
    }

    @Override
    public void mapsChanged() {
      // Rescans the maps folder without a selection to restore.
      refreshLibrary(null);
    }

    @Override
    public boolean startEngine(Path script, String engineVersion) {
      return BarLauncher.this.startEngine(script, engineVersion);
    }

    @Override
    public boolean engineRunning() {
      return engineRunning;
    }

    @Override
    public long millisSinceEngineExit() {
      // Long.MAX_VALUE until the first engine exit, so callers treat "no game has run yet" as a
      // very long time ago.
      return engineExited == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - engineExited;
    }

    @Override
    public void lobbyChanged() {
      // Restarts the 180 ms one-shot timer, so a burst of lobby events ends in a single showGames.
      gamesRefresh.restart();
    }

    @Override
    public void showRoom(boolean visible) {
      inRoom = visible;
      // inRoom is stored either way, so a later click on the PLAY header button shows the right
      // card.
      if (navigation.getFirst().isSelected()) { // only redirect when the Play tab is on screen
        views.show(viewPanel, visible ? "ROOM" : "PLAY");
      }
    }
  });
  private boolean inRoom;
  /** Coalesces a burst of lobby updates into one refresh of the games. */
  private final javax.swing.Timer gamesRefresh = new javax.swing.Timer(180, e -> showGames());
  /**
   * Set on the event thread when the engine starts and cleared from the process exit callback,
   * which runs on another thread, hence volatile.
   */
  private volatile boolean engineRunning;
  /**
   * Epoch milliseconds of the last engine exit, or 0 before any game has ended.
   */
  private volatile long engineExited;
  private final PreviewPanel gamePreview = new PreviewPanel("Your games show up here");
  private final JLabel gameTitle = new JLabel(" ");
  private final JLabel gameDetails = new JLabel(" ");
  private final JButton playAgain = new JButton("PLAY AGAIN");
  private final JButton removeGame = new JButton("Remove from list");

  public BarLauncher() {
    // The games refresh is a one-shot debounce, not a repeating poll.
    gamesRefresh.setRepeats(false);
  }

  /** A replay file in the demos folder, with the map and engine read from its file name. */
  private record Replay(
      Path file,
      long time,
      String map,
      String engine,
      long size) {}

    /**
     * Status colors shared by lobby and official tiles: a running game, an open one, and a locked
     * or passworded one.
     */
    static final Color LIVE_GAME = new Color(255, 206, 64);
    static final Color OPEN_GAME = new Color(92, 214, 110);
    static final Color LOCKED_GAME = new Color(232, 78, 70);

    /** Fetch the open battles of the official servers in the background. */
    private void loadOfficialBattles()
    {
        // Each call starts its own thread; the 45-second timer and the view switch can both call
        // it, and whichever thread finishes last sets officialTiles and officialNote.
        Thread loader = new Thread(() -> {
            try {
                // The battles URL can be replaced by the lobby setting "battles"; the client waits
                // up to 8 seconds to connect and 20 seconds for the answer.
                HttpResponse<String> response = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(8))
                        .build()
                        .send(HttpRequest.newBuilder(URI.create(lobby.setting("battles", "https://api.bar-rts.com/battles")))
                                        .header("User-Agent", "Eclipse launcher")
                                        .timeout(Duration.ofSeconds(20)).build(),
                                HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    officialNote = "The list of official games is not available right now.";
                    return;
                }
                // The body must parse to a JSON array; any other shape is reported as the list
                // being unavailable.
                if (!(MiniJson.parse(response.body()) instanceof List<?> battles)) {
                    officialNote = "The list of official games is not available right now.";
                    return;
                }
                List<Tile> found = new ArrayList<>();
                for (Object entry : battles) {
                    // Entries that are not objects or have no players array are skipped.
                    if (!(entry instanceof Map<?, ?> battle) || !(battle.get("players") instanceof List<?> raw)) {
                        continue;
                    }
                    List<String> names = new ArrayList<>();
                    int playing = 0;
                    for (Object person : raw) {
                        if (!(person instanceof Map<?, ?> row) || !(row.get("username") instanceof String name)) {
                            continue;
                        }
                        // A person without a teamId or marked Spectating counts as a watcher: only
                        // players raise the playing count, but everyone goes into the names list.
                        boolean observer = row.get("teamId") == null || "Spectating".equals(row.get("gameStatus"));
                        playing += observer ? 0 : 1;
                        // Skill text keeps only digits and dots, so "[25.3]" shows as "25.3";
                        // watchers get no skill and a "(watching)" suffix.
                        names.add(name + (row.get("skill") instanceof String skill && !observer
                                ? "  " + skill.replaceAll("[^0-9.]", "") : "") + (observer ? "  (watching)" : ""));
                    }
                    // Battles where no entry had a username string are dropped.
                    if (names.isEmpty()) {
                        continue;
                    }
                    // A battle is running when its founder's status object has ingame true; in the
                    // status text below running wins over locked, and locked covers both locked
                    // and passworded.
                    boolean running = battle.get("founder") instanceof Map<?, ?> founder
                            && founder.get("status") instanceof Map<?, ?> status
                            && Boolean.TRUE.equals(status.get("ingame"));
                    boolean locked = Boolean.TRUE.equals(battle.get("locked"))
                            || Boolean.TRUE.equals(battle.get("passworded"));
                    // Only a Double maxPlayers is read; without one the slot count shows as 16.
                    int max = battle.get("maxPlayers") instanceof Double value ? value.intValue() : 16;
                    String title = String.valueOf(battle.get("title"));
                    String creator = battle.get("founder") instanceof Map<?, ?> founder
                            ? String.valueOf(founder.get("username")) : "";
                    // Keys start with "bar:", which selectTile and showGames use to tell official
                    // tiles apart; opening any of them starts the BAR launcher instead of joining
                    // here.
                    found.add(new Tile(creator, playing + "/" + max, locked, names, "bar:" + battle.get("battleId"),
                            title, String.valueOf(battle.get("map")),
                            names.size() + " people  \u00b7  official server",
                            running ? "game is running" : locked ? "locked" : "open",
                            running ? LIVE_GAME : locked ? LOCKED_GAME : OPEN_GAME, "",
                            "OPEN BAR TO JOIN", this::openBar, null));
                }
                // Busiest battles first, by the number of listed people.
                found.sort(Comparator.comparingInt(tile -> -tile.people().size()));
                officialTiles = found;
                // An empty note means success; showGames then shows the counts instead of the
                // note.
                officialNote = found.isEmpty() ? "Nobody is playing on the official servers right now." : "";
            } catch (IOException | RuntimeException ex) {
                officialNote = "The list of official games is not available right now.";
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                // Whatever happened, the games column is rebuilt on the event thread, but only
                // while the official view is selected.
                SwingUtilities.invokeLater(() -> { if (officialGames) showGames(); });
            }
        }, "official-battles");
        // A daemon thread does not keep the JVM running at exit; every background thread in this
        // class is made a daemon the same way.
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
        // The BAR launcher is looked for in the parent of the data folder; without a parent or
        // without the file there, the user only gets instructions.
        Path launcherExe = data.getParent() != null ? data.getParent().resolve("Beyond-All-Reason.exe") : null;
        try {
            if (launcherExe == null || !Files.isRegularFile(launcherExe)) {
                JOptionPane.showMessageDialog(frame, "Open Beyond All Reason and join the game from its multiplayer list.");
                return;
            }
            // Started with its own folder as the working directory and not waited for.
            new ProcessBuilder(launcherExe.toString()).directory(launcherExe.getParent().toFile()).start();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, "Could not start Beyond All Reason: " + ex.getMessage());
        }
    }

    /** Player counts offered by the players filter; 0 means any. */
    private static final int[] PLAYER_CHOICES = {0, 2, 4, 6, 8, 10, 12, 16};
    /**
     * Set while the update runnable refills createVersions, so the box's action listener ignores
     * those programmatic selections.
     */
    private boolean fillingVersions;

    /** Whether the official archive of this map is in the maps folder of the BAR data folder. */
    private boolean officialFilePresent(String mapName)
    {
        // Needs the catalog entry for its file name; a map missing from the catalog, or one with a
        // blank file name, is never present by this test.
        OfficialMap info = officialInfo.get(mapName.toLowerCase(Locale.ROOT));
        return info != null && !info.fileName().isBlank()
                && Files.isRegularFile(Path.of(barFolder.getText().trim()).resolve("maps").resolve(info.fileName()));
    }


    /**
     * A trailing version token of a map name, such as " V2" or "_1.3"; the name
     * before it is the map's family. Names without a version are their own family.
     */
    private static final Pattern MAP_VERSION = Pattern.compile("^(.*?)[ _-]+[vV]?\\d+(?:\\.\\d+)*\\w?$");

    /**
     * Returns the lowercase family: "Hourglass Mere V2" gives "hourglass mere", "Foo_1.3" gives
     * "foo", and a name without a trailing version stays whole. The lazy group keeps separators
     * out of the family name.
     */
    private static String baseName(String mapName)
    {
        Matcher m = MAP_VERSION.matcher(mapName.trim());
        return (m.matches() ? m.group(1) : mapName.trim()).toLowerCase(Locale.ROOT);
    }

    private Path versionChoicesFile() { return home.resolve("map-versions.properties"); }

    /**
     * Load the official map catalog and the map service's play counts in the
     * background, then refresh the map lists that use them.
     */
    private void loadMapLists()
    {
        // Runs at startup and at every opening of the create dialog; both catalog files go through
        // cachedDownload, so repeated calls within 12 hours read only the disk cache.
        Thread loader = new Thread(() -> {
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
            // The catalog and the sizes, previews and file names come from separate files.
            String list = cachedDownload(http, "map_list.validated.json");
            String lobbyMaps = cachedDownload(http, "lobby_maps.validated.json");
            if (list != null) {
                try {
                    // springName to {width, height, preview URL, file name} from the lobby-maps
                    // file; missing numbers become 0 and missing strings become empty.
                    Map<String, Object[]> extras = new HashMap<>();
                    if (lobbyMaps != null) {
                        if (MiniJson.parse(lobbyMaps) instanceof List<?> rows) {
                            for (Object row : rows) {
                                if (row instanceof Map<?, ?> map) {
                                    if (map.get("springName") instanceof String spring) {
                                        Object preview = map.get("images") instanceof Map<?, ?> imap ? imap.get("preview") : null;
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
                    // Counts how many catalog maps carry each terrain tag; the counts order the
                    // terrain filter.
                    TreeMap<String, Integer> tags = new TreeMap<>();
                    if (MiniJson.parse(list) instanceof Map<?, ?> entries) {
                        for (Object entry : entries.values()) {
                            if (entry instanceof Map<?, ?> map && map.get("springName") instanceof String spring) {
                                // Catalog maps absent from the lobby-maps file get size 0 by 0 and
                                // no preview or file name, so any size filter excludes them and
                                // officialPreview returns null for them.
                                Object[] extra = extras.getOrDefault(spring, new Object[] {0, 0, "", ""});
                                List<String> terrain = strings(map.get("terrain"));
                                terrain.forEach(tag -> tags.merge(tag, 1, Integer::sum));
                                // Keys are lowercase so lookups by any spelling match; text fields
                                // missing from the JSON become the string "null" through
                                // String.valueOf, which officialEntry checks for.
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
                    // A catalog that parsed to nothing leaves the previous lists in place.
                    if (!built.isEmpty()) {
                        officialInfo = built;
                        officialMaps = names;
                        officialEntries.clear();
                        List<String> terrain = new ArrayList<>(tags.keySet());
                        // Most used tag first; ties are ordered alphabetically.
                        terrain.sort(Comparator.comparingInt((String tag) -> -tags.get(tag)).thenComparing(tag -> tag));
                        SwingUtilities.invokeLater(() -> {
                            // Fills the terrain box only the first time, while it still holds just
                            // "Any terrain", so later reloads do not add duplicates.
                            if (createTerrain.getItemCount() <= 1) {
                                terrain.forEach(tag -> createTerrain.addItem(tag));
                            }
                        });
                    }
                } catch (IllegalArgumentException | ClassCastException ignored) {
                }
            }
            try {
                // The play counts come from the map service's /popular endpoint, whose URL is the
                // service URL with a trailing /find or /find/ removed.
                HttpResponse<String> response = http.send(
                        HttpRequest.newBuilder(URI.create(lobby.mapServiceUrl().replaceAll("/find/?$", "") + "/popular"))
                                .timeout(Duration.ofSeconds(8)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    Map<String, Integer> plays = new HashMap<>();
                    // The body is scanned with a regex for "name": number pairs instead of being
                    // parsed, so any flat JSON object of names to integers works and escaped
                    // quotes inside names are allowed. A count too large for int throws, which the
                    // catch turns into keeping the old popularity.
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
            // Back on the event thread, an open picker is refiltered with the new data.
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
        // Cache files live under home/cache, one per catalog file, named official- plus the file
        // name.
        Path cache = home.resolve("cache").resolve("official-" + file);
        try {
            // 12 * 3600_000 ms is 12 hours: a copy written 11 hours ago is read from disk, one
            // written 13 hours ago triggers a download.
            if (Files.isRegularFile(cache) && System.currentTimeMillis()
                    - Files.getLastModifiedTime(cache).toMillis() < 12 * 3600_000L) {
                return Files.readString(cache);
            }
        } catch (IOException ignored) {}
        try {
            HttpResponse<String> response = http.send(
                    HttpRequest.newBuilder(URI.create(lobby.setting("mapsmetadata", "https://maps-metadata.beyondallreason.dev/latest/") + file))
                            .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
            // A 200 answer must also contain springName before it replaces the cache, so an error
            // page is not stored as the catalog.
            if (response.statusCode() == 200 && response.body().contains("springName")) {
                Files.createDirectories(cache.getParent());
                Files.writeString(cache, response.body());
                return response.body();
            }
        } catch (IOException | RuntimeException ignored) {
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // Falls back to any cached copy, however old; returns null only when no copy exists.
        try {
            return Files.isRegularFile(cache) ? Files.readString(cache) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Rounds a JSON Double to int, e.g. 511.6 gives 512; any other value, including null, gives 0.
     */
    private static int number(Object value) { return value instanceof Double d ? (int) Math.round(d) : 0; }
    /**
     * Copies a JSON array as strings, or returns an empty list for anything else, so callers can
     * call contains without null checks.
     */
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
        // GENERATOR_ENTRY is excluded by identity, so it never matches a catalog map even by name.
        return map == null || map == GENERATOR_ENTRY ? null
                : officialInfo.get(map.name().toLowerCase(Locale.ROOT));
    }

    /** Whether a map passes the game type, terrain, size and players filters. */
    private boolean passesFilters(MapEntry map)
    {
        OfficialMap info = officialInfo(map);
        int type = createGameType.getSelectedIndex();
        // Catalog maps match by their tags; uncatalogued generated maps pass "team" always and
        // "1v1" only with exactly two starts; other local maps fail any game-type filter.
        if (type > 0) {
            String wanted = new String[] {"", "team", "1v1", "ffa", "pve"}[type];
            boolean match = info != null ? info.gameTypes().contains(wanted)
                    : map.generated() && (wanted.equals("team") || wanted.equals("1v1") && map.starts().size() == 2);
            if (!match) {
                return false;
            }
        }
        // Only catalog maps carry terrain tags, so a terrain filter hides every generated or
        // uncatalogued map.
        if (createTerrain.getSelectedIndex() > 0) {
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
                // Local maps without catalog data read their size from the archive once per name;
                // an unreadable size is cached as {0, 0}, so that map fails every size band, as
                // does an entry with neither catalog data nor an archive.
                int[] dims = generatedSizes.computeIfAbsent(map.name(), name -> {
                    int[] parsed = BarInstall.readMapSize(new BarInstall.InstalledMap(
                            map.archive(), map.name(), "", "", map.mapFile()));
                    return parsed != null ? parsed : new int[] {0, 0};
                });
                side = Math.max(dims[0], dims[1]);
            }
            // Allowed side lengths for each size choice; the first row is unused.
            int[][] bands = {{0, 0}, {1, 10}, {11, 16}, {17, 24}, {25, 999}};
            // The first row is never used because choice 0 skips this block; e.g. a catalog map of
            // 12 by 16 has side 16 and passes only "Medium (11 - 16)".
            if (side < bands[sizeChoice][0] || side > bands[sizeChoice][1]) {
                return false;
            }
        }
        int players = PLAYER_CHOICES[createPlayers.getSelectedIndex()];
        if (players > 0) {
            // Catalog maps pass when the chosen count lies between max(2, minimum players) and the
            // maximum, so a map for 2 to 8 passes 2, 4, 6 and 8; local maps need exactly that many
            // start positions, so maps without known starts fail.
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
        // Descriptions and authors stored as the literal "null" are treated as missing, and the
        // default sentence is used.
        OfficialMap info = officialInfo.get(springName.toLowerCase(Locale.ROOT));
        String about = info != null && !info.description().isBlank() && !info.description().equals("null")
                ? info.description() + (info.author().isBlank() || info.author().equals("null") ? ""
                : " By " + info.author() + ".")
                : "Official map of Beyond All Reason.";
        // A null archive marks the entry as not installed: the create button refuses to launch it
        // offline, and the picker loads the catalog preview for it.
        return new MapEntry(null, springName, about + " It is downloaded when the game needs it.", List.of(), null, false);
    }

    /** Download and cache the official preview image of a map. */
    private BufferedImage officialPreview(OfficialMap info)
    {
        // A blank preview URL, as for catalog maps missing from the lobby-maps file, means no
        // picture.
        if (info.previewUrl().isBlank()) {
            return null;
        }
        // A smaller jpeg is asked for instead of webp, which ImageIO cannot read.
        Path image = home.resolve("cache").resolve("official-previews")
                .resolve(info.springName().replaceAll("[^A-Za-z0-9._-]", "_") + ".jpg");
        // An existing cache file is reused without checking its age; only a 200 answer is written,
        // and ImageIO.read returns null for bytes it cannot decode. The cache name keeps letters,
        // digits, dot, underscore and dash and turns every other character into an underscore.
        try {
            if (!Files.isRegularFile(image)) {
                // Spaces are percent-encoded afterwards so URI.create accepts the address.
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
        // Membership in the catalog by lowercase name; an installed archive of a catalog map also
        // counts as official.
        return map != null && map != GENERATOR_ENTRY && officialMaps.containsKey(map.name().toLowerCase(Locale.ROOT));
    }

    /** How often a map has been played, from the map service's popularity list. */
    private int playCount(MapEntry map)
    {
        // Unknown maps count as 0 plays.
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
            // Properties is loaded once; a failed read leaves it empty and the next call tries
            // again.
            try (Reader in = Files.newBufferedReader(versionChoicesFile())) {
                versionChoices.load(in);
            } catch (IOException ignored) {
            }
        }
        // result gets the generated maps first in allMaps order, then one entry per family; byBase
        // keeps the order in which families were first put.
        List<MapEntry> result = new ArrayList<>();
        Map<String, MapEntry> byBase = new LinkedHashMap<>();
        Map<String, MapEntry> installed = new HashMap<>();
        for (MapEntry map : allMaps) {
            if (map.generated()) {
                result.add(map);
            } else {
                // Installed non-generated maps keyed by lowercase name; two archives whose names
                // differ only in case keep the one met later.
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
            // Two catalog versions of one family collapse into one entry, the one iterated last.
            byBase.put(baseName(name), entry);
        }
        for (MapEntry map : installed.values()) {
            String base = baseName(map.name());
            String saved = versionChoices.getProperty(base);
            // An installed version replaces the family's catalog entry only when it is the saved
            // choice; e.g. with "foo" saved as "Foo V1" and the catalog holding "Foo V2", the
            // installed V1 is shown. Families missing from the catalog always take the installed
            // map.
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
        // Generated maps and the generator entry have no versions, so the picker hides the version
        // box for them.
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
            // Installed archives of the same family are added unless a version with the same name,
            // ignoring case, is already in the list.
            if (!map.generated() && baseName(map.name()).equals(base)
                    && out.stream().noneMatch(added -> added.name().equalsIgnoreCase(map.name()))) {
                out.add(map);
            }
        }
        return out;
    }

    /**
     * Black 52 by 52 placeholder shown until a thumbnail is ready.
     */
    private static final ImageIcon EMPTY_ICON = new ImageIcon(new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB));
    private static final ImageIcon GENERATOR_ICON = generatorIcon();
    /** Placeholder entry for a map that the generator has yet to create. */
    private static final MapEntry GENERATOR_ENTRY = new MapEntry(null, "Map generator",
            "A new random map with the settings on the right", List.of(), "", true);
    static final String DISPLAY_FULL_SCREEN = "fullscreen";
    static final String DISPLAY_MAXIMIZED = "maximized";
    static final String DISPLAY_WINDOW = "window";
    /**
     * Shown only in full screen, where the frame has no title bar of its own; setDisplay toggles
     * it.
     */
    private JPanel headerWindowButtons;
    /**
     * True while setDisplay itself changes the window state, so the state listener does not record
     * those changes as the user's choice.
     */
    private boolean restoringDisplay;
    /**
     * Makes sure the save timer and the listeners are added once, although setDisplay runs on
     * every mode change.
     */
    private boolean windowTracked;
    private static final String LAUNCHER_JVM_OPTIONS =
            "-Xms48m -Xmx1g -XX:+UseG1GC -XX:G1PeriodicGCInterval=20000 "
                    + "-XX:MinHeapFreeRatio=10 -XX:MaxHeapFreeRatio=25 -XX:TieredStopAtLevel=1 "
                    + "-XX:+AutoCreateSharedArchive \"-XX:SharedArchiveFile=%ROOT%cache\\eclipse.jsa\"";

    /**
     * Only the shown text changes; archives, lookups and chat commands keep the Neroxis_ form of
     * the name.
     */
    static String mapLabel(String name) {
        return name.startsWith("Neroxis_") ? "Eclipse_Mapgen_" + name.substring("Neroxis_".length()) : name;
    }

    static boolean isGeneratedName(String name) {
        return name.startsWith("Eclipse_Mapgen_") || name.startsWith("Neroxis_");
    }

    public static void main(String[] args) {
        // Logic and listings must not depend on the machine's language.
        java.util.Locale.setDefault(java.util.Locale.ROOT);
        // Set before FlatDarkLaf.setup so the theme is built with the accent and background
        // colors.
        FlatLaf.setGlobalExtraDefaults(Map.of(
                "@accentColor", "#F0962E",
                "@background", "#1E2129"));
        // the user's own UI scale is read before the look and feel is set up
        try {
            // A uiscale of 100, one outside 80 to 200, or text that is not a number leaves the
            // property unset; e.g. 125 sets flatlaf.uiScale to "125%". An unreadable file is
            // ignored the same way.
            java.util.Properties early = new java.util.Properties();
            java.nio.file.Path file = locateHome().resolve("launcher.properties");
            if (java.nio.file.Files.isRegularFile(file)) try (var reader = java.nio.file.Files.newBufferedReader(file)) {
                early.load(reader);
            }
            int scale = Integer.parseInt(early.getProperty("uiscale", "100"));
            if (scale != 100 && scale >= 80 && scale <= 200)
                System.setProperty("flatlaf.uiScale", scale + "%");
        } catch (java.io.IOException | RuntimeException ignored) {
        }
        // The UIManager values below are put after setup, so they override the dark theme for
        // every component created afterwards.
        FlatDarkLaf.setup();
        UIManager.put("Button.arc", 14);
        UIManager.put("Component.arc", 12);
        UIManager.put("TextComponent.arc", 12);
        UIManager.put("ProgressBar.arc", 12);
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.width", 11);
        UIManager.put("ScrollBar.thumbInsets", new java.awt.Insets(2, 2, 2, 2));
        // thin focus outlines and borderless buttons
        UIManager.put("Component.focusWidth", 1);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("Button.borderWidth", 0);
        UIManager.put("Button.background", new Color(0x26, 0x2A, 0x34));
        UIManager.put("Button.hoverBackground", new Color(0x30, 0x35, 0x42));
        UIManager.put("ToggleButton.background", new Color(0x26, 0x2A, 0x34));
        UIManager.put("ToggleButton.selectedBackground", new Color(0xF0, 0x96, 0x2E));
        UIManager.put("ToggleButton.selectedForeground", new Color(0x19, 0x12, 0x08));
        UIManager.put("List.selectionBackground", new Color(0x2C, 0x32, 0x40));
        UIManager.put("List.selectionInactiveBackground", new Color(0x2C, 0x32, 0x40));
        UIManager.put("List.selectionForeground", TEXT);
        UIManager.put("List.selectionInactiveForeground", TEXT);
        // dark field backgrounds
        UIManager.put("TextComponent.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("TextField.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("ComboBox.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("Spinner.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("Component.borderColor", new Color(0x2D, 0x31, 0x3C));
        UIManager.put("TabbedPane.underlineColor", ACCENT);
        UIManager.put("TabbedPane.selectedBackground", BACKGROUND);
        UIManager.put("TabbedPane.hoverColor", new Color(0x1E, 0x21, 0x29));
        UIManager.put("TabbedPane.tabHeight", 34);
        UIManager.put("TabbedPane.contentAreaColor", BACKGROUND);
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new BarLauncher().show());
    }

    private void show() {
        // Starts at BAR_DATA or the usual install path; everything afterwards reads the folder
        // from this field.
        barFolder.setText(defaultBarData().toString());

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BACKGROUND);
        // the update prompt stacks under the header
        JPanel north = new JPanel(new BorderLayout());
        north.setOpaque(false);
        north.add(buildHeader(), BorderLayout.NORTH);
        north.add(buildUpdateBar(), BorderLayout.SOUTH);
        root.add(north, BorderLayout.NORTH);

        // the main area switches between play, maps, replays and the battle room;
        // the lobby dock sits on the right edge
        viewPanel.setBackground(BACKGROUND);
        // Card names are shared with the header buttons, showRoom and the room card added below:
        // PLAY, MAPS, REPLAYS and ROOM.
        viewPanel.add(buildPlayView(), "PLAY");
        viewPanel.add(buildMapsView(), "MAPS");
        viewPanel.add(buildReplaysView(), "REPLAYS");
        views.show(viewPanel, "PLAY");
        // window icon
        java.net.URL iconImage = BarLauncher.class.getResource("eclipse.png");
        if (iconImage != null) frame.setIconImage(new ImageIcon(iconImage).getImage());
        viewPanel.add(lobby.room(), "ROOM");
        viewPanel.setMinimumSize(new Dimension(0, 0));
        // The views and the lobby dock share one split pane whose position the lobby keeps under
        // the "split.dock" key.
        root.add(lobby.split(javax.swing.JSplitPane.HORIZONTAL_SPLIT, viewPanel, lobby.dock(),
                "split.dock", -349, 1.0), BorderLayout.CENTER);

        // The extra settings appear only for the "Custom..." style, and the frame is revalidated
        // so the options column resizes.
        style.addActionListener(
                e -> {
                    customPanel.setVisible("Custom...".equals(style.getSelectedItem()));
                    frame.revalidate();
                });
        reclaim.addChangeListener(e -> updateReclaimLabel());
        updateReclaimLabel();

        // generating and playing are separate steps; playing uses the library selection
        generate.addActionListener(e -> generate(null));
        play.addActionListener(e -> {
            openCreateGame(library.getSelectedValue());
        });
        delete.addActionListener(e -> deleteSelected());
        play.setEnabled(false);
        delete.setEnabled(false);
        // The status dot follows every edit of the folder field, and the library search refilters
        // on every keystroke.
        barFolder.getDocument().addDocumentListener(onChange(this::updateBarStatus));
        search.getDocument().addDocumentListener(onChange(this::filterLibrary));
        updateBarStatus();

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Also creates home/cache, which the catalog loader and the minimap cache write into.
        modernizeStartScript();
        loadMapLists();
        // leave the lobby on any exit
        Runtime.getRuntime().addShutdownHook(new Thread(() -> lobby.client().leaveAndDisconnect(), "lobby-goodbye"));
        frame.setContentPane(root);
        frame.setSize(1640, 940);
        frame.setMinimumSize(new Dimension(1280, 720));
        frame.setLocationRelativeTo(null);
        // SCREENSHOT RUN: render far off screen without taking focus
        if (System.getProperty("neroxis.launcher.screenshot") != null) {
            frame.setTitle("Eclipse TEST RUN");
            frame.setLocation(-5000, -5000);
            frame.setFocusableWindowState(false);
            frame.setType(java.awt.Window.Type.UTILITY);
            frame.setVisible(true);
        } else {
            // F11 toggle, and the saved display mode
            frame.getRootPane().registerKeyboardAction(
                    e -> toggleFullScreen(), javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F11, 0),
                    javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Restores the saved display mode and screen; -1 means no screen was chosen, which
            // lets saved window bounds apply.
            setDisplay(lobby.setting("display", "window"), lobby.settingNumber("screen", -1));
        }
        // The library must be filled before loadGames, because the game tiles look their maps up
        // in allMaps to decide between "ready to play" and "map is missing".
        refreshLibrary(null);
        loadGames();
        askForDesktopShortcut();
        // commander and resource icons and start boxes come out of the game archives,
        // so they load in the background and repaint when ready
        Thread boxes = new Thread(() -> {
            Path data = java.nio.file.Path.of(barFolder.getText().trim());
            PreviewPanel.setCommanderIcon(BarInstall.readCommanderIcon(data));
            PreviewPanel.setResourceIcons(BarInstall.readGameIcon(data, "icons/mex_t1.png"),
                    BarInstall.readGameIcon(data, "icons/energy_geo_safe.png"));
            // The frame repaints once the icons are in; start boxes are needed only at launch
            // time, so they load afterwards without a repaint.
            SwingUtilities.invokeLater(frame::repaint);
            startBoxes.putAll(BarInstall.readStartBoxes(data));
        }, "start-boxes");
        boxes.setDaemon(true);
        boxes.start();
        runTestHook();
    }

    /**
     * The live app-update prompt. The check runs on a daemon thread; the bar appears
     * once an update has been staged.
     */
    private JComponent buildUpdateBar() {
        // Hidden until the background check has staged an update.
        updateBar.setVisible(false);
        updateBar.setBackground(new Color(0x28, 0x38, 0x28));
        updateBar.setBorder(BorderFactory.createEmptyBorder(8, 22, 8, 22));
        JLabel text = new JLabel("A new version of the launcher is ready.");
        text.setForeground(TEXT);
        JButton restart = new JButton("Restart to update");
        restart.putClientProperty("JButton.buttonType", "roundRect");
        restart.setBackground(new Color(0x3C, 0x96, 0x50));
        restart.setForeground(Color.WHITE);
        restart.addActionListener(e -> {
            try {
                // The script is started through cmd's start with an empty title argument, in its
                // own console, and the launcher then exits; if starting fails the bar tells the
                // user to restart by hand.
                new ProcessBuilder("cmd", "/c", "start", "", home.resolve("bar-map-launcher.bat").toString())
                        .directory(home.toFile()).start();
                System.exit(0);
            } catch (java.io.IOException ex) {
                text.setText("Close the launcher and start it again to update.");
            }
        });
        updateBar.add(text, BorderLayout.WEST);
        updateBar.add(restart, BorderLayout.EAST);
        // The check runs only when started from a jar, and in screenshot runs only when the
        // testupdate property is also set.
        boolean checkForUpdate = LauncherUpdater.runningJar() != null
                && (System.getProperty("neroxis.launcher.screenshot") == null
                        || System.getProperty("neroxis.launcher.testupdate") != null);
        if (checkForUpdate) {
            Thread updater = new Thread(() -> {
                try {
                    // The download base is the map service URL with its /find ending replaced by
                    // /download/.
                    String downloads = lobby.mapServiceUrl().replaceFirst("/find/?$", "/download/");
                    // The bar is shown only when stageUpdate reports that a new version was
                    // staged; a failed check is only printed.
                    if (LauncherUpdater.stageUpdate(downloads))
                        SwingUtilities.invokeLater(() -> {
                            updateBar.setVisible(true);
                            frame.revalidate();
                        });
                } catch (Exception ex) {
                    System.err.println("update check failed: " + ex.getMessage());
                }
            }, "launcher-update");
            updater.setDaemon(true);
            updater.start();
        }
        return updateBar;
    }

    /** Extracts the launcher icon into its home folder for the desktop shortcut to use. */
    private java.nio.file.Path writeIcon() {
        // Rewritten only when missing or when its size differs from the bundled icon; on failure
        // the path is still returned, and createShortcut checks that the file exists before using
        // it.
        java.nio.file.Path icon = home.resolve("eclipse.ico");
        try (java.io.InputStream in = BarLauncher.class.getResourceAsStream("eclipse.ico")) {
            if (in != null) {
                byte[] data = in.readAllBytes();
                if (!java.nio.file.Files.isRegularFile(icon)
                        || java.nio.file.Files.size(icon) != data.length)
                    java.nio.file.Files.write(icon, data);
            }
        } catch (java.io.IOException ignored) {
        }
        return icon;
    }

    /** Points a Desktop shortcut at the start script, with our icon. */
    private void createShortcut(java.nio.file.Path script) {
        java.nio.file.Path icon = writeIcon();
        // The PowerShell command removes an older link named "Neroxis Launcher", then writes
        // Eclipse.lnk on the Desktop pointing at the script; single quotes in paths are doubled,
        // which is how PowerShell escapes them in single-quoted strings.
        String command = "$d = [Environment]::GetFolderPath('Desktop'); "
                + "Remove-Item -ErrorAction SilentlyContinue ($d + '\\Neroxis Launcher.lnk'); "
                + "$s = (New-Object -ComObject WScript.Shell).CreateShortcut($d + '\\Eclipse.lnk'); "
                + "$s.TargetPath = '" + script.toString().replace("'", "''") + "'; "
                + "$s.WorkingDirectory = '" + home.toString().replace("'", "''") + "'; "
                + "$s.WindowStyle = 7; "
                + (java.nio.file.Files.isRegularFile(icon)
                        ? "$s.IconLocation = '" + icon.toString().replace("'", "''") + "'; " : "")
                + "$s.Description = 'Eclipse, launcher for Beyond All Reason'; $s.Save()";
        try {
            // The process is not waited for and its output is discarded; only a failure to start
            // PowerShell is reported.
            new ProcessBuilder("powershell", "-NoProfile", "-Command", command)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (java.io.IOException e) {
            JOptionPane.showMessageDialog(frame, "Could not create the shortcut: " + e.getMessage());
        }
    }

    /** Offers a desktop shortcut once on Windows; a marker file records that it was asked. */
    private void askForDesktopShortcut() {
        java.nio.file.Path asked = home.resolve(".shortcut-asked");
        java.nio.file.Path script = home.resolve("bar-map-launcher.bat");
        // Nothing happens without the start script, in screenshot runs, or on systems other than
        // Windows.
        if (!java.nio.file.Files.isRegularFile(script)
                || System.getProperty("neroxis.launcher.screenshot") != null
                || !System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win"))
            return;
        if (java.nio.file.Files.exists(asked)) {
            // an old-named shortcut is replaced by the new one; none is created otherwise
            java.nio.file.Path oldShortcut = Path.of(System.getProperty("user.home"),
                    "Desktop", "Neroxis Launcher.lnk");
            java.nio.file.Path oldOneDriveShortcut = Path.of(System.getProperty("user.home"),
                    "OneDrive", "Desktop", "Neroxis Launcher.lnk");
            // The old link is looked for both on the Desktop and on the Desktop inside the synced
            // user folder; only then is the new shortcut written.
            if (java.nio.file.Files.exists(oldShortcut) || java.nio.file.Files.exists(oldOneDriveShortcut))
                createShortcut(script);
            return;
        }
        // The marker is written before asking, so the question comes once even if the launcher
        // closes while it is shown; if it cannot be written the question is skipped, so it cannot
        // come back at every start.
        try {
            java.nio.file.Files.writeString(asked, "asked");
        } catch (IOException e) {
            return;
        }
        // Queued on the event thread, so the card opens after show has returned.
        SwingUtilities.invokeLater(() -> {
            if (askInstalled()) createShortcut(script);
        });
    }

    /** The in-app notice shown after a fresh installation. */
    private boolean askInstalled() {
        return greetingCard(frame, "INSTALLATION COMPLETE", "Welcome to Eclipse",
                "Eclipse is ready and keeps itself up to date. Do you want a shortcut on your desktop so you find it again?",
                "Create desktop shortcut", "Not now");
    }

    /** Our own modal alert card; returns whether the primary button was pressed. */
    static boolean greetingCard(javax.swing.JFrame frame, String smallLine,
            String headingText, String html, String primary, String secondary) {
        final javax.swing.JDialog dialog = new javax.swing.JDialog(frame, "Eclipse", true);
        dialog.setUndecorated(true);
        // A transparent, undecorated window, so only the painted rounded card is visible.
        dialog.setBackground(new Color(0, 0, 0, 0));
        // A one-element array so the button listeners inside lambdas can set the answer.
        final boolean[] wanted = {false};
        javax.swing.JPanel card = new javax.swing.JPanel(new java.awt.BorderLayout(22, 0)) {
            @Override protected void paintComponent(java.awt.Graphics graphics) {
                java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create();
                g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                // Three layers: a vertical dark gradient, an orange radial glow centered near the
                // logo on the left, and an orange outline.
                g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x22, 0x25, 0x2F),
                        0, getHeight(), new Color(0x14, 0x16, 0x1D)));
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g.setPaint(new java.awt.RadialGradientPaint(84, getHeight() / 2f, 150f,
                        new float[] {0f, 1f}, new Color[] {new Color(240, 150, 46, 70), new Color(240, 150, 46, 0)}));
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g.setColor(new Color(240, 150, 46, 150));
                g.setStroke(new java.awt.BasicStroke(1.2f));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(26, 30, 24, 30));
        JLabel mark = new JLabel();
        try (java.io.InputStream stream = BarLauncher.class.getResourceAsStream("eclipse.png")) {
            // The logo is scaled to 108 pixels; a missing resource leaves the label without an
            // icon.
            if (stream != null) mark.setIcon(new ImageIcon(javax.imageio.ImageIO.read(stream)
                    .getScaledInstance(108, 108, java.awt.Image.SCALE_SMOOTH)));
        } catch (java.io.IOException ignored) {
        }
        mark.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        card.add(mark, BorderLayout.WEST);
        JLabel small = new JLabel(smallLine);
        small.setForeground(new Color(0x5C, 0xD6, 0x6E));
        small.setFont(small.getFont().deriveFont(java.awt.Font.BOLD, 11f));
        JLabel heading = new JLabel(headingText);
        heading.setForeground(TEXT);
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD, 24f));
        // The caller's text is inserted as HTML as it is, wrapped at 350 pixels.
        JLabel text = new JLabel("<html><div style='width:350px'>" + html + "</div></html>");
        text.setForeground(new Color(0xBE, 0xC4, 0xD0));
        text.setFont(text.getFont().deriveFont(13.5f));
        JButton yes = new JButton(primary);
        yes.setFont(yes.getFont().deriveFont(java.awt.Font.BOLD, 13.5f));
        yes.setPreferredSize(new Dimension(220, 40));
        BarButtonUi.install(yes, BarButtonUi.ACTION);
        // A null secondary label hides the second button, leaving a single-choice card.
        JButton no = new JButton(secondary != null ? secondary : "");
        no.setVisible(secondary != null);
        no.setFont(no.getFont().deriveFont(13.5f));
        no.setPreferredSize(new Dimension(120, 40));
        BarButtonUi.install(no, BarButtonUi.PLAIN);
        yes.addActionListener(e -> { wanted[0] = true; dialog.dispose(); });
        no.addActionListener(e -> dialog.dispose());
        javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(
                java.awt.FlowLayout.LEFT, 0, 0));
        buttons.setOpaque(false);
        buttons.add(yes);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(no);
        javax.swing.JPanel right = new javax.swing.JPanel();
        right.setOpaque(false);
        right.setLayout(new javax.swing.BoxLayout(right, javax.swing.BoxLayout.Y_AXIS));
        for (JComponent part : List.of(small, heading, text, buttons)) part.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        right.add(small);
        right.add(Box.createVerticalStrut(6));
        right.add(heading);
        right.add(Box.createVerticalStrut(10));
        right.add(text);
        right.add(Box.createVerticalStrut(20));
        right.add(buttons);
        card.add(right, BorderLayout.CENTER);
        dialog.setContentPane(card);
        // Enter presses the primary button; Escape closes the card with the answer false.
        dialog.getRootPane().setDefaultButton(yes);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // In screenshot runs the card is not modal, so setVisible returns at once and the method
        // returns false.
        if (System.getProperty("neroxis.launcher.screenshot") != null) dialog.setModal(false);
        // With a modal dialog this blocks until a button or Escape disposes it.
        dialog.setVisible(true);
        return wanted[0];
    }

    /** All connected displays. */
    private static GraphicsDevice[] screens() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    }

    /** Shows the launcher on a display, full-screen when asked. */
    private void setDisplay(String mode, int screen) {
        java.awt.GraphicsDevice[] devices = screens();
        // A valid screen index picks that display; otherwise the frame's current display, or the
        // default display while the frame has no native window yet.
        java.awt.GraphicsConfiguration target = screen >= 0 && screen < devices.length
                ? devices[screen].getDefaultConfiguration()
                : frame.isDisplayable() ? frame.getGraphicsConfiguration()
                : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice().getDefaultConfiguration();
        boolean fullScreen = "fullscreen".equals(mode);
        // Any mode other than fullscreen or window becomes maximized.
        displayMode = fullScreen ? "fullscreen" : "window".equals(mode) ? "window" : "maximized";
        // windowedMode only ever holds "window" or "maximized", so F11 can return to it from full
        // screen; it starts as "maximized", so toggling out of full screen before a
        // non-full-screen mode has been set gives a maximized window.
        if (!fullScreen) windowedMode = displayMode;
        java.awt.Rectangle area = target.getBounds();
        frame.dispose(); // decoration changes need freshly-created native window peers
        frame.setUndecorated(fullScreen);
        // the header's own window buttons show only without the system title bar
        if (headerWindowButtons != null) headerWindowButtons.setVisible(fullScreen);
        frame.setExtendedState(java.awt.Frame.NORMAL);
        if (fullScreen) frame.setBounds(area); // full-screen mode wants the bounds explicitly
        else {
            // sized relative to the monitor and centered on it
            frame.setSize(
                    Math.min(area.width - 80, Math.max(1280, (int) Math.round(area.width * 0.65))),
                    Math.min(area.height - 80, Math.max(760, (int) Math.round(area.height * 0.66))));
            // Example on a 1920 by 1080 area: width min(1840, max(1280, 1248)) = 1280 and height
            // min(1000, max(760, 713)) = 760, then centered on that area.
            frame.setLocation(area.x + (area.width - frame.getWidth()) / 2,
                    area.y + (area.height - frame.getHeight()) / 2);
            // saved bounds win when no screen was chosen and they still overlap a display
            java.awt.Rectangle saved = lobby.savedWindow();
            // Saved bounds count only when some display overlaps them by more than 200 pixels of
            // width, so a window saved on a display that is gone falls back to the centered size.
            if (saved != null && screen < 0 && java.util.Arrays.stream(screens()).anyMatch(
                    d -> d.getDefaultConfiguration().getBounds().intersection(saved).width > 200))
                frame.setBounds(saved);
        }
        // state changes made here are not taken as the user's own
        restoringDisplay = true;
        frame.setVisible(true);
        // The maximized state is applied after the frame is visible.
        if ("maximized".equals(displayMode)) frame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
        restoringDisplay = false;
        // Reports the applied mode and screen to the lobby.
        lobby.displayChanged(displayMode, screen);
        // the window remembers its last bounds while in window mode
        if (!windowTracked) {
            windowTracked = true;
            // 600 ms after the last move or resize the bounds are saved, but only in plain window
            // mode with a normal state and a title bar.
            javax.swing.Timer save = new javax.swing.Timer(600, e -> {
                if ("window".equals(displayMode) && frame.getExtendedState() == java.awt.Frame.NORMAL
                        && !frame.isUndecorated())
                    lobby.saveWindow(frame.getBounds());
            });
            save.setRepeats(false);
            frame.addComponentListener(new java.awt.event.ComponentAdapter() {
                @Override public void componentMoved(java.awt.event.ComponentEvent event) { save.restart(); }
                @Override public void componentResized(java.awt.event.ComponentEvent event) { save.restart(); }
            });
            // maximizing or restoring the window by the user changes the saved mode;
            // minimizing does not
            frame.addWindowStateListener(event -> {
                // Ignored during setDisplay's own changes and while in full screen, where the
                // frame is undecorated.
                if (restoringDisplay || frame.isUndecorated()) return;
                boolean maximized = (event.getNewState() & java.awt.Frame.MAXIMIZED_BOTH)
                        == java.awt.Frame.MAXIMIZED_BOTH;
                boolean minimized = (event.getNewState() & java.awt.Frame.ICONIFIED) != 0;
                // Minimizing leaves displayMode alone, so restoring returns to the previous mode.
                if (!minimized) {
                    displayMode = maximized ? "maximized" : "window";
                    windowedMode = displayMode;
                    // only the mode changes, not the screen
                    lobby.displayChanged(displayMode, -1);
                }
            });
        }
    }

    /** F11 toggles between full screen and the saved window mode. */
    private void toggleFullScreen() {
        // -1 keeps the current display.
        setDisplay("fullscreen".equals(displayMode) ? windowedMode : "fullscreen", -1);
    }
    private static int runGenerator(List<String> args) throws IOException, InterruptedException {
        // Generation runs in a child JVM with this launcher's class path, a 5 GB heap and the
        // parallel collector, keeping its memory out of this process; its output lines are copied
        // to System.out, which generate has redirected into the log.
        String classPath = System.getProperty("java.class.path", "");
        Path javaExecutable = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java");
        // Without a class path or a java executable under java.home, the generator runs inside
        // this JVM instead.
        if (classPath.isBlank() || !Files.isRegularFile(javaExecutable)) {
            return MapGeneratorCommand.execute(args.toArray(new String[0]));
        }
        List<String> command = new ArrayList<>(
                List.of(javaExecutable.toString(), "-Xmx5g", "-XX:+UseParallelGC", "-cp", classPath,
                MapGeneratorCommand.class.getName()));
        command.addAll(args);
        // stderr is merged into stdout, so one reader drains both and the child cannot block on a
        // full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }
        // Returns the child's exit code after all its output has been read; generate treats 0 as
        // success.
        return process.waitFor();
    }

    /** Updates the old start script to the current launch shape. */
    private void modernizeStartScript() {
        Path script = home.resolve("bar-map-launcher.bat");
        try {
            // Creates home/cache first, even when there is no start script.
            Files.createDirectories(home.resolve("cache"));
            if (!Files.isRegularFile(script)) {
                return;
            }
            String text = Files.readString(script);
            // An old script's -Xmx6g is replaced by the current options; a script without it is
            // left alone, so the rewrite happens at most once.
            if (text.contains("-Xmx6g")) {
                Files.writeString(script, text.replace("-Xmx6g",
                        "-Xms48m -Xmx1g -XX:+UseG1GC -XX:G1PeriodicGCInterval=20000 -XX:MinHeapFreeRatio=10 -XX:MaxHeapFreeRatio=25 -XX:TieredStopAtLevel=1 -XX:+AutoCreateSharedArchive \"-XX:SharedArchiveFile=%ROOT%cache\\eclipse.jsa\""));
            }
        } catch (IOException e) {
            // Best effort: a failed update is ignored.
        }
    }

    /** Builds the header with the title, the view navigation and the window buttons. */
    private JComponent buildHeader() {
        JPanel header = new JPanel(new BorderLayout()) {

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                // A horizontal warm-to-dark gradient with a two-pixel accent line along the bottom
                // edge.
                g.setPaint(
                        new GradientPaint(0, 0, new Color(36, 28, 20), getWidth(), 0, new Color(20, 23, 30)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(ACCENT);
                g.fillRect(0, getHeight() - 2, getWidth(), 2);
            }
        };
        header.setBorder(BorderFactory.createEmptyBorder(14, 22, 14, 22));
        JLabel name = new JLabel("ECLIPSE");
        name.setFont(name.getFont().deriveFont(Font.BOLD, 24f));
        name.setForeground(ACCENT);
        JLabel subtitle = new JLabel("  for Beyond All Reason      ");
        subtitle.setFont(subtitle.getFont().deriveFont(14f));
        subtitle.setForeground(MUTED);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(name);
        left.add(subtitle);
        ButtonGroup group = new ButtonGroup();
        // The order sets the navigation indices: 0 PLAY, 1 REPLAYS, 2 MAPS.
        for (String view : new String[]{"PLAY", "REPLAYS", "MAPS"}) {
            JToggleButton button = new JToggleButton(view) {

                // Paints the text and the selection underline itself.
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics;
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g.setFont(getFont());
                    g.setColor(isSelected() ? ACCENT : (getModel().isRollover() ? TEXT : MUTED));
                    int width = g.getFontMetrics().stringWidth(getText());
                    // Text is centered by its measured width, and the selection underline has that
                    // same width at the bottom of the button.
                    g.drawString(getText(), (getWidth() - width) / 2, getHeight() / 2 + 6);
                    if (isSelected()) {
                        g.fillRect((getWidth() - width) / 2, getHeight() - 3, width, 3);
                    }
                }
            };
            button.setFont(button.getFont().deriveFont(Font.BOLD, 17f));
            // REPLAYS is longer than five letters and gets 112 pixels; the other two get 88.
            button.setPreferredSize(new Dimension(view.length() > 5 ? 112 : 88, 34));
            button.setRolloverEnabled(true);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
            button.addActionListener(e -> {
                // PLAY shows the room card instead while the user is in a room; REPLAYS rescans
                // the demos folder every time it is opened.
                views.show(viewPanel, view.equals("PLAY") && inRoom ? "ROOM" : view);
                if (view.equals("REPLAYS")) {
                    showReplays();
                }
            });
            group.add(button);
            navigation.add(button);
            left.add(button);
        }
        navigation.getFirst().setSelected(true);
        header.add(left, BorderLayout.WEST);
        barStatus.setFont(barStatus.getFont().deriveFont(13f));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 16, 0));
        right.setOpaque(false);
        right.add(barStatus);
        right.add(lobby.badge());
        JPanel windowButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        windowButtons.setOpaque(false);
        headerWindowButtons = windowButtons;
        // Button 0 minimizes, 1 toggles full screen, and 2 sends WINDOW_CLOSING so the frame's
        // EXIT_ON_CLOSE handling and the shutdown hooks run as for the system close button.
        String[][] controls = {{"\u2013", "Minimize"}, {"\u25A1", "Window or full screen (F11)"},
                {"\u2715", "Close"}};
        for (int i = 0; i < controls.length; i++) {
            int action = i;
            JButton button = new JButton(controls[i][0]);
            button.setToolTipText(controls[i][1]);
            button.setFocusable(false);
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setForeground(MUTED);
            button.setFont(button.getFont().deriveFont(Font.BOLD, 15f));
            button.setMargin(new Insets(2, 8, 2, 8));
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent event) {
                    // The close button turns red on hover, the others light up.
                    button.setForeground(action == 2 ? new Color(255, 96, 84) : TEXT);
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    button.setForeground(MUTED);
                }
            });
            button.addActionListener(e -> {
                if (action == 0) {
                    // ICONIFIED is OR-ed into the current state, so a maximized window comes back
                    // maximized when restored.
                    frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED);
                } else if (action == 1) {
                    toggleFullScreen();
                } else {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
            windowButtons.add(button);
        }
        right.add(windowButtons);
        header.add(right, BorderLayout.EAST);
        return header;
    }

    private JComponent buildOptions() {
        JPanel options = new ScrollablePanel();
        options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
        options.setBackground(BACKGROUND);
        options.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        JPanel formatGrid = new JPanel(new GridLayout(2, 4, 6, 6));
        formatGrid.setOpaque(false);
        // Cleared so a rebuilt options panel does not keep buttons of an earlier one.
        formatButtons.clear();
        ButtonGroup group = new ButtonGroup();
        for (Object[] format : FORMATS) {
            JToggleButton button = new JToggleButton((String) format[0]);
            button.setFocusPainted(false);
            // A format button sets players per team and the team choice, e.g. "3v3" sets 3 and two
            // teams and "FFA 8" sets 8 and free for all; editing the spinner or box afterwards
            // does not change which button looks selected.
            button.addActionListener(e -> {
                playersPerTeam.setValue(format[1]);
                teams.setSelectedIndex(((Integer) format[2]) == 0 ? 3 : 0);
            });
            group.add(button);
            formatButtons.add(button);
            formatGrid.add(button);
        }
        // 1v1 starts selected here, though buildCreateDialog selects 4v4 right after.
        formatButtons.getFirst().setSelected(true);
        options.add(card("Game format", formatGrid,
                grid(row("Players per team", playersPerTeam), row("Teams", teams))));
        // Extra map settings, hidden at first.
        customPanel.setOpaque(false);
        addRows(customPanel, row("Terrain", terrain), row("Biome", biome), row("Reclaim style", props),
                row("Metal spot density", resourceDensity), row("Tree density", treeDensity));
        customPanel.setVisible(false);
        options.add(card("Map",
                grid(row("Size", size), row("Style", style), row("Symmetry", symmetry)),
                customPanel));
        reclaimLabel.setForeground(MUTED);
        options.add(card("Economy",
                grid(row("Metal near start", metalBase), row("Richest metal spot", metalMax)),
                metalUniform, grid(row("Reclaim", reclaim)), reclaimLabel));
        mapName.putClientProperty("JTextField.placeholderText", "optional, for example Hourglass Mere");
        seed.putClientProperty("JTextField.placeholderText", "optional seed or neroxis_map_generator_...");
        biomeTrees.setToolTipText(
                "Pines, birches, palms, cacti... from BAR's certified map features (37 MB, once)");
        options.add(card("Extras", biomeTrees,
                grid(row("Map name", mapName), row("Seed / map code", seed), row("BAR data folder", barFolder))));
        options.add(Box.createVerticalGlue());
        return options;
    }

    private JComponent buildCenter() {
        JPanel center = new JPanel(new BorderLayout(0, 12));
        center.setBackground(BACKGROUND);
        center.setBorder(BorderFactory.createEmptyBorder(16, 10, 16, 10));
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setOpaque(false);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        title.setForeground(TEXT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        chips.setOpaque(false);
        chips.setAlignmentX(Component.LEFT_ALIGNMENT);
        top.add(title);
        top.add(Box.createVerticalStrut(8));
        top.add(chips);
        center.add(top, BorderLayout.NORTH);
        center.add(preview, BorderLayout.CENTER);
        // Read-only; generator output reaches it through LogStream, and errors from the library
        // and game list are appended here too.
        log.setEditable(false);
        log.setRows(5);
        log.setBackground(new Color(13, 15, 19));
        log.setForeground(MUTED);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        log.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
        center.add(logScroll, BorderLayout.SOUTH);
        return center;
    }

    private JComponent buildLibrary() {
        JPanel side = new JPanel(new BorderLayout(0, 10));
        side.setBackground(BACKGROUND);
        side.setBorder(BorderFactory.createEmptyBorder(16, 8, 16, 18));
        side.setPreferredSize(new Dimension(330, 100));
        JPanel top = new JPanel(new BorderLayout(0, 8));
        top.setOpaque(false);
        JLabel libraryTitle = new JLabel("MAP LIBRARY");
        libraryTitle.setForeground(ACCENT);
        libraryTitle.setFont(libraryTitle.getFont().deriveFont(Font.BOLD, 12f));
        top.add(libraryTitle, BorderLayout.NORTH);
        search.putClientProperty("JTextField.placeholderText", "Search maps...");
        search.putClientProperty("JTextField.showClearButton", true);
        top.add(search, BorderLayout.CENTER);
        side.add(top, BorderLayout.NORTH);
        library.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        library.setBackground(CARD);
        // Fixed 64-pixel rows fit the 52-pixel thumbnails next to two lines of text.
        library.setFixedCellHeight(64);
        library.setCellRenderer(new MapCellRenderer());
        library.addListSelectionListener(e -> showSelected());
        JScrollPane scroll = new JScrollPane(library);
        scroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        side.add(scroll, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(3, 1, 0, 8));
        buttons.setOpaque(false);
        // Opens the create dialog on the library's selected map.
        play.setText("Create game on this map");
        play.putClientProperty("JButton.buttonType", "roundRect");
        play.setFont(play.getFont().deriveFont(Font.BOLD, 15f));
        play.setBackground(new Color(60, 150, 80));
        play.setForeground(Color.WHITE);
        play.setPreferredSize(new Dimension(100, 44));
        buttons.add(play);
        JPanel small = new JPanel(new GridLayout(1, 2, 8, 0));
        small.setOpaque(false);
        JButton folder = new JButton("Open folder");
        folder.addActionListener(e -> openFolder());
        small.add(delete);
        small.add(folder);
        buttons.add(small);
        // Opens the create-game view for a new generated map.
        JButton newMap = new JButton("Generate a new map...");
        newMap.addActionListener(e -> openCreateGame(GENERATOR_ENTRY));
        buttons.add(newMap);
        side.add(buttons, BorderLayout.SOUTH);
        return side;
    }

    /** Generates a map in the background and passes the new entry, or null, to whenDone. */
    private void generate(Consumer<MapEntry> whenDone) {
        Path maps = Path.of(barFolder.getText().trim()).resolve("maps");
        // Without a maps folder nothing starts, the buttons stay as they are and whenDone is not
        // called.
        if (!Files.isDirectory(maps)) {
            JOptionPane.showMessageDialog(frame,
                    "The BAR data folder has no maps folder:\n" + maps
                            + "\nIt usually is %LOCALAPPDATA%\\Programs\\Beyond-All-Reason\\data",
                    "BAR not found", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Arguments are built on the event thread from the current control values before the
        // worker starts.
        List<String> args = buildArguments(maps);
        // The three buttons that could start another generation stay disabled until the worker
        // reports back; the dialog's update also reads generate.isEnabled to lock its controls.
        generate.setEnabled(false);
        createGame.setEnabled(false);
        generateOnly.setEnabled(false);
        progress.setVisible(true);
        createStatus.setText("Generating the map...");
        log.setText("");
        Thread worker = new Thread(() -> {
            // System.out and System.err point at a tee into the log for the whole run, so anything
            // the generator prints, in this JVM or copied from the child, reaches the log; finally
            // restores both.
            PrintStream originalOut = System.out;
            PrintStream originalErr = System.err;
            PrintStream tee = new PrintStream(new LogStream(), true, StandardCharsets.UTF_8);
            System.setOut(tee);
            System.setErr(tee);
            int exitCode;
            try {
                // Tree features are fetched, once, only when biome trees are wanted; if the
                // download fails the flag is left out and generation goes on.
                if (biomeTrees.isSelected()) {
                    Path features = ensureMapFeatures();
                    if (features != null) {
                        args.add("--bar-features");
                        args.add(features.toString());
                    }
                }
                exitCode = runGenerator(args);
            } catch (Throwable e) {
                e.printStackTrace();
                exitCode = 1;
            } finally {
                System.setOut(originalOut);
                System.setErr(originalErr);
            }
            int result = exitCode;
            SwingUtilities.invokeLater(() -> {
                generate.setEnabled(true);
                createGame.setEnabled(true);
                generateOnly.setEnabled(true);
                progress.setVisible(false);
                MapEntry created = null;
                if (result == 0) {
                    // The new map is taken to be the most recently modified .sdz in the maps
                    // folder; refreshLibrary selects it and drops its old thumbnail.
                    Path archive = newestArchive(maps);
                    refreshLibrary(archive);
                    // The entry is found by archive path; it is null when there is no newest
                    // archive or no entry matches it.
                    created = allMaps.stream().filter(entry -> entry.archive().equals(archive))
                            .findFirst().orElse(null);
                    createStatus.setText("Map ready.");
                } else {
                    createStatus.setText(
                            "Generation failed: some styles do not support every player count or size, try another style or size.");
                }
                // whenDone runs on the event thread in both outcomes, with null after a failure.
                if (whenDone != null) {
                    whenDone.accept(created);
                }
            });
        }, "map-generation");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Holds a 160-pixel thumbnail but reports 52 by 52 and draws it scaled down with bilinear
     * filtering, so list rows stay 52 pixels while the image keeps its extra pixels for scaled
     * painting.
     */
    private static final class ScaledIcon extends ImageIcon {
        ScaledIcon(BufferedImage image) {
            super(image);
        }

        @Override
        public int getIconWidth() {
            return 52;
        }

        @Override
        public int getIconHeight() {
            return 52;
        }

        @Override
        public synchronized void paintIcon(Component component, Graphics graphics, int x, int y) {
            ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(getImage(), x, y, 52, 52, null);
        }
    }

    private List<String> buildArguments(Path maps) {
        List<String> command = new ArrayList<>();
        command.add("--bar");
        command.add("--out-path");
        command.add(maps.toString());
        String seedText = seed.getText().trim();
        // A full generator map name is passed as --map-name and skips every layout option below;
        // metal, reclaim and the custom name are still added.
        if (seedText.startsWith("neroxis_map_generator")) {
            command.add("--map-name");
            command.add(seedText);
        } else {
            int perTeam = (Integer) playersPerTeam.getValue();
            // Free for all makes one team per player, at least two: "FFA 4" gives 4 teams and 4
            // spawns. Otherwise spawns are players per team times teams, so 3 per team and 4 teams
            // give 12.
            int teamCount = switch (teams.getSelectedIndex()) {
                case 1 -> 3;
                case 2 -> 4;
                case 3 -> Math.max(2, perTeam);
                default -> 2;
            };
            int spawnCount = teams.getSelectedIndex() == 3 ? Math.max(2, perTeam) : perTeam * teamCount;
            int mapSize = SIZE_VALUES[size.getSelectedIndex()];
            // The recommended size goes by spawns: up to 2 gives 384, up to 6 gives 512, up to 10
            // gives 640, more gives 768; a 4v4 with 8 spawns gets 640.
            if (mapSize == 0) {
                mapSize = spawnCount <= 2 ? 384 : spawnCount <= 6 ? 512 : spawnCount <= 10 ? 640 : 768;
            }
            command.addAll(List.of("--spawn-count", String.valueOf(spawnCount), "--num-teams", String.valueOf(teamCount),
                    "--map-size", String.valueOf(mapSize)));
            if (!seedText.isEmpty()) {
                command.add("--seed");
                // Up to 18 digits with an optional minus parse as a long seed; any other text uses
                // its String hashCode, so the same word always gives the same seed.
                command.add(String.valueOf(seedText.matches("-?\\d{1,18}") ? Long.parseLong(seedText) : seedText.hashCode()));
            }
            String styleChoice = String.valueOf(style.getSelectedItem());
            if (styleChoice.equals("Custom...")) {
                // The custom style sends terrain, biome and props only when not "Random", and both
                // densities always, as fractions from 0 to 1.
                addChoice(command, "--terrain-style", terrain);
                addChoice(command, "--biome", biome);
                addChoice(command, "--prop-style", props);
                command.addAll(List.of("--resource-density", String.valueOf(resourceDensity.getValue() / 100f),
                        "--reclaim-density", String.valueOf(treeDensity.getValue() / 100f)));
            } else if (styleChoice.equals("Random land map")) {
                command.add("--style");
                // The random land style is drawn now, so the chosen style is fixed in the
                // arguments.
                command.add(LAND_STYLES[(int) (Math.random() * LAND_STYLES.length)]);
            } else if (!styleChoice.startsWith("Random")) {
                command.add("--style");
                command.add(styleChoice);
            }
            if (symmetry.getSelectedIndex() > 0) {
                command.add("--terrain-symmetry");
                command.add(String.valueOf(symmetry.getSelectedItem()));
            }
        }
        // Example: base 2.5 and richest 2.0 raise the maximum to 2.5, --bar-metal-min becomes
        // min(2.5, 2.0) = 2.0, and a reclaim slider at 15 sends 1.5.
        double base = ((Number) metalBase.getValue()).doubleValue();
        double max = Math.max(base, ((Number) metalMax.getValue()).doubleValue());
        command.addAll(List.of("--bar-metal", String.valueOf(base),
                "--bar-metal-min", String.valueOf(Math.min(base, 2.0)),
                "--bar-metal-max", String.valueOf(max),
                "--bar-reclaim", String.valueOf(reclaim.getValue() / 10f)));
        if (metalUniform.isSelected()) {
            command.add("--bar-metal-uniform");
        }
        String name = mapName.getText().trim();
        if (!name.isEmpty()) {
            command.add("--bar-name");
            command.add(name);
        }
        return command;
    }

    private static void addChoice(List<String> command, String flag, JComboBox<String> box) {
        // Index 0 is the "Random" entry of each list and sends nothing.
        if (box.getSelectedIndex() > 0) {
            command.add(flag);
            command.add(String.valueOf(box.getSelectedItem()));
        }
    }

    private Path ensureMapFeatures() {
        Path destination = home.resolve("mapfeatures");
        // The features subfolder marks a finished download; a failed one is deleted, so this check
        // does not pass for it later.
        if (Files.isDirectory(destination.resolve("features"))) {
            return destination;
        }
        System.out.println("Downloading the official BAR map features (trees, 37 MB, only once)...");
        // The archive address can be replaced by the lobby setting "mapfeatures".
        String archive = lobby.setting("mapfeatures",
                "https://github.com/beyond-all-reason/mapfeatures/archive/3b791639210dcc4f89875fce712bde8f460d38e1.zip");
        // The zip is streamed from the network and extracted entry by entry, without a temporary
        // file.
        try (ZipInputStream stream = new ZipInputStream(URI.create(archive).toURL().openStream())) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                String name = entry.getName();
                // strip the archive's top-level folder
                int top = name.indexOf('/');
                if (top < 0 || entry.isDirectory()) {
                    continue;
                }
                // Entries whose path normalizes outside the destination are skipped, so a name
                // containing .. cannot place a file elsewhere.
                Path target = destination.resolve(name.substring(top + 1)).normalize();
                if (!target.startsWith(destination)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                // Files.copy reads the stream only up to the end of the current zip entry.
                Files.copy(stream, target);
            }
            System.out.println("Map features ready.");
            return destination;
        } catch (IOException noNetwork) {
            System.out.println("Could not download the map features, the map gets fir trees: " + noNetwork.getMessage());
            // A partly extracted folder is removed, so the next run downloads the features again.
            try (Stream<Path> partial = Files.walk(destination)) {
                // Reverse order deletes files before the folders that hold them.
                partial.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    private void refreshLibrary(Path select) {
        // Rebuilds allMaps from disk: generated archives first, newest first by modification time,
        // then installed maps from BarInstall whose archive is not already listed.
        allMaps.clear();
        Path maps = Path.of(barFolder.getText().trim()).resolve("maps");
        if (Files.isDirectory(maps)) {
            try (Stream<Path> files = Files.list(maps)) {
                // readEntry returns null for archives that are not generated maps, so only those
                // survive this pass.
                files.filter(path -> path.getFileName().toString().endsWith(".sdz"))
                        .sorted(Comparator.comparingLong((Path path) -> path.toFile().lastModified()).reversed())
                        .map(BarLauncher::readEntry)
                        .filter(entry -> entry != null)
                        .forEach(allMaps::add);
            } catch (IOException e) {
                log.append("Could not read the maps folder: " + e.getMessage() + "\n");
            }
            List<Path> generated = allMaps.stream().map(MapEntry::archive).toList();
            // listMaps takes the data folder, the parent of maps.
            for (BarInstall.InstalledMap map : BarInstall.listMaps(maps.getParent())) {
                if (!generated.contains(map.archive())) {
                    allMaps.add(new MapEntry(map.archive(), map.name(),
                            map.description() + (map.author().isEmpty() ? "" : " By " + map.author() + "."),
                            List.of(), map.mapFile(), false));
                }
            }
        }
        if (select != null) {
            // The selected archive's thumbnail is dropped so a regenerated file with the same path
            // gets a fresh image.
            thumbnails.remove(select);
        }
        filterLibrary();
        // Selection is by archive path after filtering; an entry hidden by the search is not
        // selected.
        for (int i = 0; i < libraryModel.size(); i++) {
            if (libraryModel.get(i).archive().equals(select)) {
                library.setSelectedIndex(i);
                library.ensureIndexIsVisible(i);
            }
        }
        // loadThumbnails skips archives that already have an icon, so only new or dropped ones are
        // read.
        loadThumbnails();
    }

    private void filterLibrary() {
        // The selection is restored by equality after the model is rebuilt; the search matches
        // name or description, ignoring case.
        MapEntry keep = library.getSelectedValue();
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        libraryModel.clear();
        for (MapEntry entry : allMaps) {
            if (!query.isEmpty() && !(entry.name() + " " + entry.description()).toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            libraryModel.addElement(entry);
        }
        if (keep != null) {
            library.setSelectedValue(keep, false);
        }
        // The create picker is refiltered too, since it is built from allMaps.
        filterCreateList();
    }

    private void filterCreateList() {
        MapEntry keep = createList.getSelectedValue();
        String query = createSearch.getText().trim().toLowerCase(Locale.ROOT);
        createModel.clear();
        // GENERATOR_ENTRY always comes first and is never hidden by the sort, the filters or the
        // search.
        createModel.addElement(GENERATOR_ENTRY);
        List<MapEntry> shown = pickerEntries();
        // "Most played": descending play count, ties by label.
        if (createSort.getSelectedIndex() == 1) {
            shown.sort(Comparator.<MapEntry>comparingInt(item -> -playCount(item))
                    .thenComparing(item -> item.label().toLowerCase(Locale.ROOT)));
        } else if (createSort.getSelectedIndex() == 2) {
            // "Popular in BAR" ranks catalog maps in a pool whose name starts with "popular" as 0,
            // other pooled catalog maps 1, catalog maps without a pool 2, and maps outside the
            // catalog 3; ties by label.
            shown.sort(Comparator.<MapEntry>comparingInt(item -> {
                OfficialMap info = officialInfo(item);
                return info == null ? 3 : info.pools().stream().anyMatch(pool -> pool.startsWith("popular")) ? 0
                        : info.pools().isEmpty() ? 2 : 1;
            }).thenComparing(item -> item.label().toLowerCase(Locale.ROOT)));
        } else {
            // "A - Z" puts generated maps first, since false sorts before true, then orders by
            // label.
            shown.sort(Comparator.comparing((MapEntry item) -> !item.generated())
                    .thenComparing(item -> item.label().toLowerCase(Locale.ROOT)));
        }
        for (MapEntry entry : shown) {
            // The kind filter comes first, then the attribute filters, then the search on label or
            // raw name.
            boolean typeMatch = switch (createFilter.getSelectedIndex()) {
                case 1 -> entry.generated();
                case 2 -> isOfficial(entry);
                case 3 -> entry.archive() != null;
                default -> true;
            };
            if (!typeMatch || !passesFilters(entry)) {
                continue;
            }
            if (!query.isEmpty() && !entry.label().toLowerCase(Locale.ROOT).contains(query)
                    && !entry.name().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            createModel.addElement(entry);
        }
        // When the previous selection is gone, e.g. because another version of its family was
        // chosen, the last listed non-generated map of the same family is selected; without one,
        // the generator entry.
        if (keep != null && keep != GENERATOR_ENTRY && !createModel.contains(keep)) {
            String family = baseName(keep.name());
            keep = null;
            for (int i = 1; i < createModel.size(); i++) {
                if (!createModel.get(i).generated() && baseName(createModel.get(i).name()).equals(family)) {
                    keep = createModel.get(i);
                }
            }
        }
        // setSelectedValue fires the selection listener, which runs the dialog's update for the
        // new entry.
        createList.setSelectedValue(keep != null && createModel.contains(keep) ? keep : GENERATOR_ENTRY, true);
    }

    private void loadThumbnails() {
        // Works on a copy of allMaps, so the event thread can rebuild the list meanwhile.
        List<MapEntry> entries = new ArrayList<>(allMaps);
        Thread loader = new Thread(() -> {
            for (MapEntry entry : entries) {
                // Archives that already have an icon are skipped; a map whose preview cannot be
                // read gets no icon and is tried again on the next call.
                if (thumbnails.containsKey(entry.archive())) {
                    continue;
                }
                BufferedImage picture = readPreview(entry);
                if (picture == null) {
                    continue;
                }
                BufferedImage small = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // The image is first reduced to 320 pixels by area averaging and then drawn at 160
                // with bicubic filtering.
                g.drawImage(picture.getScaledInstance(320, 320, Image.SCALE_AREA_AVERAGING), 0, 0, 160, 160, null);
                g.dispose();
                thumbnails.put(entry.archive(), new ScaledIcon(small));
                // Each finished thumbnail repaints the three views that show icons.
                SwingUtilities.invokeLater(() -> {
                    library.repaint();
                    createList.repaint();
                    tiles.repaint();
                });
            }
        }, "thumbnails");
        loader.setDaemon(true);
        loader.start();
    }

    private static MapEntry readEntry(Path archive) {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry info = zip.getEntry("mapinfo.lua");
            if (info == null) {
                return null;
            }
            String lua = new String(zip.getInputStream(info).readAllBytes(), StandardCharsets.UTF_8);
            // Only archives whose mapinfo.lua names the neroxis generator are kept; any other map
            // returns null.
            if (!lua.contains("generator = \"neroxis\"")) {
                return null;
            }
            // Name and description are the first quoted name = and description = values in
            // mapinfo.lua; a missing name falls back to the file name.
            Matcher name = Pattern.compile("name = \"([^\"]*)\"").matcher(lua);
            Matcher description = Pattern.compile("description = \"([^\"]*)\"").matcher(lua);
            float mapElmos = 0;
            ZipEntry header = zip.stream().filter(entry -> entry.getName().endsWith(".smf")).findFirst().orElse(null);
            if (header != null) {
                try (InputStream bytes = zip.getInputStream(header)) {
                    // Only the first 32 bytes of the first .smf entry are read; the width computed
                    // from them turns start coordinates into fractions, e.g. x = 2048 with a width
                    // of 4096 gives 0.5.
                    byte[] head = bytes.readNBytes(32);
                    // map width in the SMF header, in elmos
                    mapElmos = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(24) * 8f;
                }
            }
            List<float[]> starts = new ArrayList<>();
            // Each startPos gives one start; without a width greater than 0 the loop ends before
            // adding any, so starts stays empty.
            Matcher start = Pattern.compile("\\[(\\d+)] = \\{startPos = \\{x = (\\d+), z = (\\d+)}}").matcher(lua);
            while (start.find() && mapElmos > 0) {
                int box = Integer.parseInt(start.group(1));
                // The start's ally team comes from the matching [teamN] block's allyteam value;
                // without one, the start's own index is used.
                Matcher team = Pattern.compile("\\[team" + box + "]\\s*\\{[^}]*allyteam=(\\d+);").matcher(lua);
                starts.add(new float[] {Integer.parseInt(start.group(2)) / mapElmos, Integer.parseInt(start.group(3)) / mapElmos,
                        team.find() ? Integer.parseInt(team.group(1)) : box});
            }
            return new MapEntry(archive, name.find() ? name.group(1) : archive.getFileName().toString(),
                    description.find() ? description.group(1) : "", starts, header != null ? header.getName() : "", true);
        } catch (IOException unreadable) {
            return null;
        }
    }

    private BarInstall.Marks readMarks(MapEntry entry) {
        Path data = Path.of(barFolder.getText().trim());
        // Metal and geo marks come from BarInstall, with a minimap cache under
        // home/cache/minimaps; description and author are not needed here and are passed empty.
        return BarInstall.readMarks(data, home.resolve("cache").resolve("minimaps"),
                new BarInstall.InstalledMap(entry.archive(), entry.name(), "", "", entry.mapFile()));
    }

    private BufferedImage readPreview(MapEntry entry) {
        Path data = Path.of(barFolder.getText().trim());
        // May read the archive, so most callers run it off the event thread.
        return BarInstall.readMinimap(data, home.resolve("cache").resolve("minimaps"),
                new BarInstall.InstalledMap(entry.archive(), entry.name(), "", "", entry.mapFile()));
    }

    private void showSelected() {
        MapEntry entry = library.getSelectedValue();
        play.setEnabled(entry != null);
        // Only generated maps can be deleted from the library.
        delete.setEnabled(entry != null && entry.generated());
        if (entry == null) {
            preview.setMap(null, List.of());
            title.setText("No map selected");
            setChips();
            return;
        }
        // The preview image is read on the event thread; only the marks are looked up in the
        // background, and they are dropped if the selection changed meanwhile.
        preview.setMap(readPreview(entry), entry.starts());
        Thread lookup = new Thread(() -> {
            BarInstall.Marks fresh = readMarks(entry);
            SwingUtilities.invokeLater(() -> {
                if (library.getSelectedValue() == entry) {
                    preview.setMarks(fresh);
                }
            });
        }, "map-marks");
        lookup.setDaemon(true);
        lookup.start();
        title.setText(entry.name().replace('_', ' '));
        List<String> labels = new ArrayList<>();
        // The chips are parsed from the generator's description, e.g. "8 players, 24 metal spots,
        // 2 geo vents" gives three chips.
        Matcher counts = Pattern.compile("(\\d+) players, (\\d+) metal spots, (\\d+) geo vents")
                .matcher(entry.description());
        try {
            // Archive size in megabytes with no decimals, e.g. 12,400,000 bytes shows as "12 MB";
            // an unreadable size adds no chip.
            labels.add("%.0f MB".formatted(Files.size(entry.archive()) / 1e6));
        } catch (IOException ignored) {
        }
        if (counts.find()) {
            labels.add(counts.group(1) + " players");
            labels.add(counts.group(2) + " metal spots");
            labels.add(counts.group(3) + " geo vents");
        }
        Matcher areaPart = Pattern.compile("Start areas: ([^.]*)\\.").matcher(entry.description());
        if (areaPart.find()) {
            labels.add(areaPart.group(1));
        }
        // Non-generated entries get an extra chip marking them as official maps.
        if (!entry.generated()) {
            labels.add("official BAR map");
        }
        setChips(labels.toArray(new String[0]));
    }

    private void setChips(String... labels) {
        chips.removeAll();
        for (String label : labels) {
            JLabel chip = new JLabel(label) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D pill = (Graphics2D) g;
                    pill.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    pill.setColor(CARD);
                    // Each chip paints a pill as wide as its text plus 12 pixels of padding on
                    // each side, with corner arcs equal to its height.
                    pill.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                    pill.setColor(CARD_BORDER);
                    pill.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
                    super.paintComponent(g);
                }
            };
            chip.setForeground(TEXT);
            chip.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
            chips.add(chip);
        }
        chips.revalidate();
        chips.repaint();
    }

    private void deleteSelected() {
        MapEntry entry = library.getSelectedValue();
        if (entry == null || JOptionPane.showConfirmDialog(frame, "Delete " + entry.name() + "?",
                "Delete map", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // A failed delete, such as a file in use, is logged; the library is rescanned either
            // way.
            Files.deleteIfExists(entry.archive());
        } catch (IOException locked) {
            log.append("Could not delete the map, is BAR using it? " + locked.getMessage() + "\n");
        }
        refreshLibrary(null);
    }

    private void openFolder() {
        try {
            Desktop.getDesktop().open(Path.of(barFolder.getText().trim()).resolve("maps").toFile());
        } catch (Exception e) {
            log.append("Could not open the folder: " + e.getMessage() + "\n");
        }
    }

    private static Path newestArchive(Path maps) {
        try (Stream<Path> files = Files.list(maps)) {
            // Newest .sdz by modification time, or null for an empty or unreadable folder.
            return files.filter(path -> path.getFileName().toString().endsWith(".sdz"))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified()))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private boolean startEngine(Path script) {
        // Starts with the newest installed engine.
        return startEngine(script, null);
    }

  /** A panel that paints itself as a raised card with the given fill and corner arc. */
  static final class Surface extends JPanel {
    private final Color fill;
    private final int arc;

    /**
     * Paints through paintRaised with its own fill and arc; not opaque, so the parent shows around
     * the rounded corners.
     */
    Surface(LayoutManager layout, Color fill, int arc) {
      super(layout);
      this.fill = fill;
      this.arc = arc;
      setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      paintRaised((Graphics2D) graphics, getWidth(), getHeight(), this.fill, this.arc);
    }
  }


  /** Starts BAR with the given script (spring.exe --write-dir data --isolation script.txt); uses the requested engine
   *  when it is installed, otherwise the newest one in the data folder, and reports problems in the create status. */
  private boolean startEngine(Path script, String engineVersion) {
    Path data = Path.of(this.barFolder.getText().trim());
    // Engine folders are named recoil_ plus the version inside data/engine; a wanted version
    // without spring.exe, or no wanted version, falls back to the newest engine.
    Path wanted = engineVersion != null
        ? data.resolve("engine").resolve("recoil_" + engineVersion)
        : null;
    Path engine = wanted != null && Files.exists(wanted.resolve("spring.exe"))
        ? wanted
        : newestEngine(data);
    if (engine == null) {
      this.createStatus.setText("No engine found in " + data.resolve("engine"));
      return false;
    }
    try {
      // The executable name can be replaced by the neroxis.launcher.engine property.
      String executable = System.getProperty("neroxis.launcher.engine", "spring.exe");
      // Output is discarded, so the child never blocks on a full pipe.
      Process game = new ProcessBuilder(engine.resolve(executable).toString(), "--write-dir", data.toString(), "--isolation",
              script.toString())
          .directory(engine.toFile())
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .start();
      // engineRunning is set right after the start, and the exit callback later clears it and
      // records the time for millisSinceEngineExit.
      this.engineRunning = true;
      game.onExit().thenRun(() -> {
        this.engineRunning = false;
        this.engineExited = System.currentTimeMillis();
      });
      return true;
    } catch (IOException e) {
      this.createStatus.setText("Could not start BAR: " + e.getMessage());
      return false;
    }
  }

  /** Writes a start script for the map, starts BAR with it and records the game in the games list. */
  private void launch(MapEntry entry) {
    boolean hosted = false;
    List<String> humans = new ArrayList<>();
    // The first human is always the local player; cleanName keeps letters, digits, underscore and
    // brackets.
    humans.add(cleanName(this.playerName.getText(), "Player"));
    if (hosted) {
      for (String friend : this.friends.getText().split(",")) {
        if (!friend.isBlank()) {
          humans.add(cleanName(friend, "Friend"));
        }
      }
    }
    int[] allyOfSlot;
    float[][] boxes;
    // Maps with known starts get one slot per start, ordered by ally team, and one box per team.
    if (!entry.starts().isEmpty()) {
      // known start positions: one start box per team around that team's starts
      List<float[]> starts = new ArrayList<>(entry.starts());
      // Sorting by ally keeps each team's slots together, so slot i's ally team can be read in
      // order.
      starts.sort(Comparator.comparingDouble(start -> start[2]));
      allyOfSlot = new int[starts.size()];
      int teamCount = 0;
      for (int i = 0; i < starts.size(); i++) {
        allyOfSlot[i] = (int) starts.get(i)[2];
        // teamCount is the highest ally index plus one.
        teamCount = Math.max(teamCount, allyOfSlot[i] + 1);
      }
      boxes = new float[teamCount][];
      for (int team = 0; team < teamCount; team++) {
        float left = 1, top = 1, right = 0, bottom = 0;
        for (float[] start : starts) {
          if ((int) start[2] == team) {
            left = Math.min(left, start[0]);
            right = Math.max(right, start[0]);
            top = Math.min(top, start[1]);
            bottom = Math.max(bottom, start[1]);
          }
        }
        // Each box is the bounding rectangle of the team's starts widened by 0.09 of the map on
        // every side and clamped to 0..1; starts at x 0.10 and 0.20 give left 0.01 and right 0.29.
        boxes[team] = new float[] {
            Math.max(0, left - 0.09f), Math.max(0, top - 0.09f),
            Math.min(1, right + 0.09f), Math.min(1, bottom + 0.09f)};
      }
    } else {
      // Without start data, the first perTeam slots belong to ally 0 and the rest to ally 1; the
      // boxes are the two-team layout read from the game archive, else the left and right quarter
      // strips.
      int perTeam = (Integer) this.officialPerTeam.getValue();
      allyOfSlot = new int[perTeam * 2];
      for (int i = perTeam; i < allyOfSlot.length; i++) {
        allyOfSlot[i] = 1;
      }
      Map<Integer, float[][]> known = this.startBoxes.get(entry.name().toLowerCase(Locale.ROOT));
      boxes = known != null && known.get(2) != null
          ? known.get(2)
          : new float[][] {{0, 0, 0.25f, 1}, {0.75f, 0f, 1, 1f}};
    }
    boolean together = hosted && this.coop.isSelected();
    int hostPort = hosted ? BarInstall.freeHostPort() : 0;
    String script = BarInstall.buildScript(entry.name(), allyOfSlot, boxes, humans, together, hosted,
        this.password.getText().trim(), hostPort);
    long time = System.currentTimeMillis();
    Path data = Path.of(this.barFolder.getText().trim());
    // The file name carries the launch time in milliseconds, so each launch writes its own script.
    Path scriptFile = data.resolve("neroxis_scripts").resolve("games").resolve("game-" + time + ".txt");
    try {
      Files.createDirectories(scriptFile.getParent());
      Files.writeString(scriptFile, script);
    } catch (IOException e) {
      this.createStatus.setText("Could not write the start script: " + e.getMessage());
      return;
    }
    // Returns without recording the game when the engine did not start; startEngine has already
    // set the status text.
    if (!startEngine(scriptFile)) {
      return;
    }
    // Two teams read like "4v4" for 8 slots; other counts read like "6 players, 3 teams".
    int teams = boxes.length;
    String format = teams == 2
        ? allyOfSlot.length / 2 + "v" + (allyOfSlot.length - allyOfSlot.length / 2)
        : allyOfSlot.length + " players, " + teams + " teams";
    String summary = (hosted
            ? "Hosted, " + humans.size() + " humans"
            : "Skirmish vs AI")
        + " · " + format;
    // Tabs in the title become spaces because the history file is tab-separated.
    String name = this.gameName.getText().isBlank()
        ? "My game"
        : this.gameName.getText().trim().replace('\t', ' ');
    // An older record with the same title and map is replaced, and the new one goes to the front.
    this.games.removeIf(game -> game.title().equals(name) && game.mapName().equals(entry.name()));
    // entry.archive() must not be null here; the create button only launches entries with an
    // archive.
    this.games.addFirst(new GameRecord(time, name, entry.archive().getFileName().toString(), entry.name(), summary,
        scriptFile.toString()));
    // saveGames trims the list to 40 records before writing.
    saveGames();
    showGames();
    if (this.createDialog != null) {
      this.createDialog.setVisible(false);
    }
    if (hosted) {
      JOptionPane.showMessageDialog(this.frame,
          "The game is starting and waits for " + (humans.size() - 1) + " friend(s) on UDP port "
              + hostPort + (hostPort != BarInstall.DEFAULT_HOST_PORT ? " (8452 is in use on this PC)" : "") + ".\n"
              + "They join with \"Join game\": your IP address, port " + hostPort + " and their name:\n"
              + String.join(", ", humans.subList(1, humans.size())) + "\n"
              + "They need the same map, generated maps can be rebuilt from their code.",
          "Hosting", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private static String cleanName(String name, String fallback) {
    // e.g. " Jo hn!" becomes "John", and "???" becomes the fallback.
    String clean = name.trim().replaceAll("[^A-Za-z0-9_\\[\\]]", "");
    return clean.isEmpty() ? fallback : clean;
  }

  /** Photo backdrop: one image spread over the whole panel (cover), not tiled, under a dark veil. */
  static final class BackgroundPanel extends JPanel {
    /**
     * Size of the built-in backdrop picture, used for the cover calculation when no artwork is
     * set.
     */
    private static final int PICTURE_WIDTH = 3840;
    private static final int PICTURE_HEIGHT = 2160;
    /**
     * Set once loading the built-in picture fails; later paints then skip the picture until
     * artwork is set.
     */
    private static boolean missing;
    /** Alpha of the dark veil, set from the brightness slider (0–100). */
    private static volatile int veil = 35;

    /**
     * Brightness 100 gives veil 0, 50 gives 70 and 0 gives 140; values above 100 clamp to 0 and
     * the cap is 215.
     */
    static void setBrightness(int brightness) {
      veil = Math.max(0, Math.min(215, (int) Math.round((100 - brightness) * 1.4)));
    }

    /**
     * Cached downscaled picture, rebuilt when its pixel size no longer matches the panel.
     */
    private BufferedImage scaled;

    /** The active wallpaper and the fraction of screen resolution it is rendered at. */
    private BufferedImage artwork;
    private double artworkDetail = 0.25;

    void setArtwork(BufferedImage picture, double detail) {
      // A new picture or detail drops the cache and repaints.
      if (picture != this.artwork || detail != this.artworkDetail) {
        this.artwork = picture;
        this.artworkDetail = detail;
        this.scaled = null;
        repaint();
      }
    }

    BackgroundPanel(LayoutManager layout) {
      super(layout);
      setBackground(BACKGROUND);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      // Without artwork and after the built-in picture failed to load, only the plain background
      // is painted.
      if (missing && this.artwork == null) {
        return;
      }
      Graphics2D g = (Graphics2D) graphics;
      // cover fit: scale the picture so it fills the panel; the buffer is sized to the device pixels (HiDPI scale
      // included) times the detail factor
      int pictureWidth = this.artwork != null ? this.artwork.getWidth() : PICTURE_WIDTH;
      int pictureHeight = this.artwork != null ? this.artwork.getHeight() : PICTURE_HEIGHT;
      // Cover fit takes the larger of the two ratios, so the picture fills both directions and
      // overflows one; a 3840 by 2160 picture in a 1000 by 1000 panel scales by 0.463 to 1778 by
      // 1000.
      double scale = Math.max((double) getWidth() / pictureWidth, (double) getHeight() / pictureHeight);
      int width = (int) Math.ceil(pictureWidth * scale);
      int height = (int) Math.ceil(pictureHeight * scale);
      // The transform's x scale is the display scale, e.g. 1.5 at 150 percent, so the buffer
      // matches device pixels.
      double device = g.getTransform().getScaleX();
      // the built-in background always uses full detail
      double detail = this.artwork != null ? this.artworkDetail : 1.0;
      // Sizes are at least one pixel, so a panel of zero size does not create an empty image.
      int pixelWidth = Math.max(1, (int) Math.round(width * device * detail));
      int pixelHeight = Math.max(1, (int) Math.round(height * device * detail));
      if (this.scaled == null || this.scaled.getWidth() != pixelWidth || this.scaled.getHeight() != pixelHeight) {
        BufferedImage full = null;
        if (this.artwork != null) {
          full = this.artwork;
        } else {
          try (InputStream stream = BarLauncher.class.getResourceAsStream("eclipse-background.jpg")) {
            full = stream != null ? ImageIO.read(stream) : null;
          } catch (IOException e) {
            full = null;
          }
        }
        if (full == null) {
          missing = true;
          return;
        }
        // downscale stepwise, at most halving per step, for a smoother result than one large jump
        BufferedImage downscaled = full;
        // Halving stops at the target, so 3840 wide down to 1000 goes 1920, then 1000.
        while (downscaled.getWidth() > pixelWidth || downscaled.getHeight() > pixelHeight) {
          int nextWidth = Math.max(pixelWidth, downscaled.getWidth() / 2);
          int nextHeight = Math.max(pixelHeight, downscaled.getHeight() / 2);
          BufferedImage smaller = new BufferedImage(nextWidth, nextHeight, BufferedImage.TYPE_INT_RGB);
          Graphics2D draw = smaller.createGraphics();
          draw.setRenderingHint(
              RenderingHints.KEY_INTERPOLATION,
              RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          draw.drawImage(downscaled, 0, 0, nextWidth, nextHeight, null);
          draw.dispose();
          downscaled = smaller;
        }
        this.scaled = downscaled;
      }
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      // Artwork is centered horizontally; the built-in picture is right-aligned, so its right side
      // stays visible when the panel is narrower.
      g.drawImage(this.scaled, this.artwork != null ? (getWidth() - width) / 2 : getWidth() - width, (getHeight() - height) / 2, width, height, null);
      if (this.artwork != null) {
        // wallpaper: veil lighter at the top, darker below; reduced detail darkens it further
        int extra = this.artworkDetail >= 1.0
            ? 0
            : 45;
        // The wallpaper veil runs from veil minus 20 at the top to veil plus 40 at the bottom,
        // plus 45 below full detail; veil 35 at quarter detail gives alpha 60 to 120.
        g.setPaint(new GradientPaint(0, 0, new Color(10, 12, 18, Math.min(235, Math.max(0, veil - 20 + extra))), 0,
            getHeight(), new Color(10, 12, 18, Math.min(245, veil + extra + 40))));
      } else {
        // The built-in picture gets an even veil of the brightness setting.
        g.setColor(new Color(12, 14, 20, veil));
      }
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * PLAY page: toolbar with the create and source/view toggles, the tiles of the games in the middle and, on the
   * right, the details of the selected tile with its preview, buttons and people.
   */
  private JComponent buildPlayView() {
    JPanel view = new BackgroundPanel(new BorderLayout());

    JPanel toolbar = new JPanel(new BorderLayout());
    toolbar.setOpaque(false);
    toolbar.setBorder(BorderFactory.createEmptyBorder(18, 22, 8, 22));
    JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
    actions.setOpaque(false);
    JButton create = new JButton("Create game");
    create.setBackground(ACCENT);
    create.setForeground(new Color(25, 18, 8));
    create.setFont(create.getFont().deriveFont(Font.BOLD, 14f));
    create.setPreferredSize(new Dimension(150, 36));
    // With null the picker keeps its last selection.
    create.addActionListener(e -> openCreateGame(null));
    actions.add(create);

    JButton generateHere = new JButton("Generate map");
    generateHere.setFont(generateHere.getFont().deriveFont(Font.BOLD, 13f));
    generateHere.setPreferredSize(new Dimension(150, 36));
    generateHere.setToolTipText("Makes a new map right now (with the settings of the generator, a 4v4 when they are closed) "
        + "and shows it on the MAPS page; from there it can be played or hosted");
    // Ignored while a generation is already running.
    generateHere.addActionListener(e -> {
      if (!this.generate.isEnabled()) {
        return;
      }
      // With the generator settings closed, the 4v4 template with small random changes is used.
      if (!this.generatorGear) {
        applyDefaultTemplate();
      }
      generateHere.setEnabled(false);
      generateHere.setText("Generating...");
      generate(created -> {
        generateHere.setEnabled(true);
        generateHere.setText("Generate map");
        if (created != null) {
          // After success it switches to MAPS (navigation index 2), clears the search so the new
          // map is listed, and selects it.
          navigation.get(2).doClick();
          this.search.setText("");
          this.library.setSelectedValue(created, true);
        } else {
          JOptionPane.showMessageDialog(this.frame,
              "The map could not be generated. The log on the MAPS page says why.");
        }
      });
    });
    actions.add(generateHere);
    toolbar.add(actions, BorderLayout.WEST);
    this.onlineStatus.setForeground(MUTED);
    JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    right.setOpaque(false);
    right.add(this.onlineStatus);
    right.add(Box.createHorizontalStrut(8));
    JToggleButton ours = new JToggleButton("Eclipse games", true);
    JToggleButton official = new JToggleButton("Official BAR games");
    ButtonGroup whose = new ButtonGroup();
    for (JToggleButton button : List.of(ours, official)) {
      whose.add(button);
      button.setFocusPainted(false);
      button.setPreferredSize(new Dimension(150, 36));
      button.addActionListener(e -> {
        // The official view loads at once and then every 45 seconds; leaving it stops the timer.
        this.officialGames = official.isSelected();
        if (this.officialGames) {
          loadOfficialBattles();
          this.officialRefresh.start();
        } else {
          this.officialRefresh.stop();
        }
        showGames();
      });
      right.add(button);
    }
    right.add(Box.createHorizontalStrut(8));
    // The table preference is the existence of a marker file in the home folder, so it survives
    // restarts.
    this.tableMode = Files.exists(this.home.resolve(".games-as-table"));
    JToggleButton table = new JToggleButton("▦  Table", this.tableMode);
    JToggleButton tileButton = new JToggleButton("▣  Tiles", !this.tableMode);
    ButtonGroup viewGroup = new ButtonGroup();
    for (JToggleButton button : List.of(table, tileButton)) {
      viewGroup.add(button);
      button.setFocusPainted(false);
      button.setPreferredSize(new Dimension(96, 36));
      button.addActionListener(e -> {
        this.tableMode = table.isSelected();
        try {
          if (this.tableMode) {
            Files.writeString(this.home.resolve(".games-as-table"), "");
          } else {
            Files.deleteIfExists(this.home.resolve(".games-as-table"));
          }
        } catch (IOException ignored) {
        }
        showGames();
      });
      right.add(button);
    }
    toolbar.add(right, BorderLayout.EAST);
    view.add(toolbar, BorderLayout.NORTH);

    this.tiles.setOpaque(false);
    JScrollPane scroll = new JScrollPane(this.tiles);
    scroll.setBorder(null);
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getVerticalScrollBar().setUnitIncrement(24);
    view.add(scroll, BorderLayout.CENTER);

    JPanel details = new JPanel(new BorderLayout(0, 12));
    this.gameDetailsPanel = details;
    details.setOpaque(false);
    details.setBorder(BorderFactory.createEmptyBorder(6, 8, 18, 22));
    details.setPreferredSize(new Dimension(340, 100));

    this.gamePreview.setPreferredSize(new Dimension(310, 310));
    details.add(this.gamePreview, BorderLayout.NORTH);

    JPanel text = new JPanel();
    text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
    text.setOpaque(false);
    this.gameTitle.setFont(this.gameTitle.getFont().deriveFont(Font.PLAIN, 19f));
    this.gameTitle.setForeground(TEXT);
    this.gameDetails.setForeground(new Color(200, 205, 214));
    this.gameDetails.setVerticalAlignment(javax.swing.SwingConstants.TOP);

    JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
    buttons.setOpaque(false);
    for (JButton button : List.of(this.playAgain, this.removeGame)) {
      button.setAlignmentX(Component.LEFT_ALIGNMENT);
      button.setMaximumSize(new Dimension(4000, 38));
    }

    // people strip in its own lighter card
    this.gamePeople.setVerticalAlignment(javax.swing.SwingConstants.TOP);
    this.gamePeople.setForeground(TEXT);
    JPanel peopleCard = new Surface(new BorderLayout(), CARD, 12);
    peopleCard.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 12));
    peopleCard.add(this.gamePeople, BorderLayout.CENTER);

    for (JComponent part : new JComponent[]{this.gameTitle, this.gameDetails, buttons, peopleCard}) {
      part.setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    text.add(this.gameTitle);
    text.add(Box.createVerticalStrut(6));
    text.add(this.gameDetails);
    text.add(Box.createVerticalStrut(12));
    text.add(buttons);
    text.add(Box.createVerticalStrut(12));
    text.add(peopleCard);
    this.gamePeopleCard = peopleCard;

    // the whole text area, buttons included, sits in one dark card below the preview
    JPanel textCard = new Surface(new BorderLayout(), new Color(14, 16, 22, 225), 14);
    textCard.setBorder(BorderFactory.createEmptyBorder(10, 14, 14, 14));
    textCard.add(text, BorderLayout.CENTER);
    // BorderLayout.NORTH keeps the card at its preferred height, aligned to the top
    JPanel textHolder = new JPanel(new BorderLayout());
    textHolder.setOpaque(false);
    textHolder.add(textCard, BorderLayout.NORTH);
    details.add(textHolder, BorderLayout.CENTER);

    this.playAgain.setFont(this.playAgain.getFont().deriveFont(Font.BOLD, 14f));
    this.playAgain.setPreferredSize(new Dimension(100, 38));
    // Runs the selected tile's action: join a lobby game, play a history game again, or open BAR.
    this.playAgain.addActionListener(e -> {
      if (this.selectedTile != null) {
        this.selectedTile.open().run();
      }
    });
    // Only history tiles have a record to remove; for other tiles nothing is removed, but the list
    // is still saved and rebuilt.
    this.removeGame.addActionListener(e -> {
      if (this.selectedTile != null) {
        this.games.remove(this.selectedTile.record());
      }
      saveGames();
      showGames();
    });
    buttons.add(this.playAgain);
    buttons.add(Box.createVerticalStrut(6));
    buttons.add(this.removeGame);
    view.add(details, BorderLayout.EAST);
    return view;
  }

  private Path replayFolder() {
    return Path.of(this.barFolder.getText().trim()).resolve("demos");
  }

  private void showReplays() {
    Replay selected = this.replayList.getSelectedValue();
    List<Replay> replays = new ArrayList<>();
    try (Stream<Path> files = Files.list(replayFolder())) {
      for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".sdfz")).toList()) {
        String name = file.getFileName().toString();
        // Drops the five-character ".sdfz" extension.
        name = name.substring(0, name.length() - 5);
        // The name is split at its first two underscores; the rest holds the map, an underscore
        // and the engine, so "x_y_Some_Map_2.0" gives map "Some_Map" and engine "2.0". Names with
        // fewer parts use the whole name.
        String[] parts = name.split("_", 3);
        String rest = parts.length == 3
            ? parts[2]
            : name;
        int split = rest.lastIndexOf('_');
        replays.add(new Replay(file, Files.getLastModifiedTime(file).toMillis(), split > 0
            ? rest.substring(0, split)
            : rest, split > 0
                ? rest.substring(split + 1)
                : "", Files.size(file)));
      }
    } catch (IOException ignored) {
    }
    // Newest first; a missing or unreadable folder gives an empty list.
    replays.sort(Comparator.comparingLong(Replay::time).reversed());
    this.replayModel.clear();
    replays.forEach(this.replayModel::addElement);
    // The previous selection is found again by file path, since new Replay records were made.
    if (selected != null) {
      replays.stream()
          .filter(replay -> replay.file().equals(selected.file()))
          .findFirst()
          .ifPresent(replay -> this.replayList.setSelectedValue(replay, true));
    }
    // Otherwise the newest replay is selected.
    if (this.replayList.getSelectedValue() == null && !replays.isEmpty()) {
      this.replayList.setSelectedIndex(0);
    }
  }

    private Path gamesFile() { return home.resolve("launcher-games.tsv"); }

    private void loadGames() {
        games.clear();
        try {
            if (Files.isRegularFile(gamesFile())) {
                for (String line : Files.readAllLines(gamesFile(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t");
                    // Lines without exactly six tab-separated fields are skipped; a bad time ends
                    // reading and keeps the records read so far.
                    if (f.length == 6) {
                        games.add(new GameRecord(Long.parseLong(f[0]), f[1], f[2], f[3], f[4], f[5]));
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            log.append("Could not read the game list: " + e.getMessage() + "\n");
        }
        showGames();
    }

    private void saveGames() {
        // Keeps the 40 newest records, since new ones are added at the front.
        while (games.size() > 40) {
            games.removeLast();
        }
        try {
            // Rewrites the whole file each time.
            Files.write(gamesFile(), games.stream().map(g -> String.join("\t",
                    String.valueOf(g.time()), g.title(), g.archive(), g.mapName(), g.summary(), g.script())).toList(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.append("Could not save the game list: " + e.getMessage() + "\n");
        }
    }

    /**
     * Fills the games column: the open games of our own lobby and our finished games, or, with
     * the view switch, the games of the official servers.
     */
    private void showGames() {
        tiles.removeAll();
        // Table mode stacks rows under a header row; tile mode wraps the tiles by the viewport
        // width.
        if (tableMode) {
            tiles.setLayout(new BoxLayout(tiles, BoxLayout.Y_AXIS));
            tiles.setBorder(BorderFactory.createEmptyBorder(6, 22, 14, 10));
            tiles.add(new GameRow(null));
        } else {
            tiles.setLayout(new WrapLayout());
            tiles.setBorder(BorderFactory.createEmptyBorder(6, 14, 14, 6));
        }
        List<Tile> list = new ArrayList<>();
        // The official view shows only the background-loaded tiles, with the note or the counts as
        // the status line.
        if (officialGames) {
            List<Tile> official = officialTiles;
            int people = official.stream().mapToInt(tile -> tile.people().size()).sum();
            onlineStatus.setText(officialNote.isEmpty() ? "\u25cf  official servers  \u00b7  "
                    + official.size() + " games  \u00b7  " + people + " people" : officialNote);
            onlineStatus.setForeground(officialNote.isEmpty() ? new Color(92, 214, 110) : MUTED);
            for (Tile tile : official) {
                list.add(tile);
                tiles.add(tableMode ? new GameRow(tile) : new GameTile(tile));
            }
            // Keeps the selection by key when that game is still listed, else selects the first
            // tile, or none.
            Object key = selectedTile != null ? selectedTile.key() : null;
            selectTile(list.stream().filter(tile -> tile.key().equals(key)).findFirst().orElse(list.isEmpty() ? null : list.getFirst()));
            tiles.revalidate();
            tiles.repaint();
            return;
        }
        LobbyClient client = lobby.client();
        if (client.isLoggedIn()) {
            // Battles without users are not shown.
            List<LobbyClient.Battle> battles = client.getBattles().stream().filter(battle -> battle.userCount() > 0).toList();
            onlineStatus.setText("\u25cf  " + lobby.serverName() + "  \u00b7  " + client.getUsers().size() + " online  \u00b7  "
                    + battles.size() + " open games");
            onlineStatus.setForeground(new Color(92, 214, 110));
            if (!tableMode && !battles.isEmpty()) {
                tiles.add(sectionLabel("OPEN GAMES"));
            }
            for (LobbyClient.Battle battle : battles) {
                LobbyClient.User founder = client.getUser(battle.founder);
                boolean running = founder != null && founder.inGame();
                // The watching count is spectators minus one, and is shown only when spectators
                // exceed one.
                String players = battle.userCount() + (battle.userCount() == 1 ? " player" : " players")
                        + (battle.spectators > 1 ? ", " + (battle.spectators - 1) + " watching" : "");
                // The founder is left out of the people list; the tile's host is the battle's
                // host, else its founder.
                List<String> people = battle.users.stream().filter(name -> !name.equalsIgnoreCase(battle.founder)).toList();
                // Status precedence: running, then locked, then passworded, then open.
                Tile tile = new Tile(battle.host != null ? battle.host : battle.founder, people.size() + "/16", battle.locked || battle.passworded, people, "battle:" + battle.id,
                        battle.title, battle.map, players + "  \u00b7  host " + battle.founder,
                        running ? "game is running" : battle.locked ? "locked" : battle.passworded ? "open, needs a password" : "open, join now",
                        running ? LIVE_GAME : battle.locked || battle.passworded ? LOCKED_GAME : OPEN_GAME,
                        String.join(", ", battle.users.stream().filter(name -> !name.equalsIgnoreCase(battle.founder)).toList()), "JOIN GAME", () -> lobby.join(battle), null);
                list.add(tile);
                tiles.add(tableMode ? new GameRow(tile) : new GameTile(tile));
            }
        } else {
            onlineStatus.setText("\u25cf  offline  \u00b7  sign in to see the games of your server");
            onlineStatus.setForeground(MUTED);
        }
        if (!games.isEmpty()) {
            tiles.add(sectionLabel("MY GAMES"));
        }
        for (GameRecord game : games) {
            // History tiles say "map is missing" when the map is no longer in allMaps.
            boolean present = findMap(game.mapName()) != null;
            // The key of a history tile is its GameRecord, which also identifies it in removeGame.
            Tile tile = new Tile("you, offline", game.summary(), false, List.of(), game, game.title(), game.mapName(), game.summary(),
                    present ? "ready to play" : "map is missing", present ? new Color(92, 214, 110) : new Color(255, 96, 84),
                    new SimpleDateFormat("d MMM yyyy, HH:mm").format(new Date(game.time())), "PLAY AGAIN", () -> replay(game), game);
            list.add(tile);
            tiles.add(tableMode ? new GameRow(tile) : new GameTile(tile));
        }
        Object key = selectedTile != null ? selectedTile.key() : null;
        selectTile(list.stream().filter(tile -> tile.key().equals(key)).findFirst().orElse(list.isEmpty() ? null : list.getFirst()));
        tiles.revalidate();
        tiles.repaint();
    }

    /** A small bold section heading between the open games and the history. */
    private static JLabel sectionLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(ACCENT);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12f));
        label.setBorder(BorderFactory.createEmptyBorder(10, 4, 0, 0));
        // The preferred width of 3000 makes the wrap layout put the heading on a row of its own.
        label.setPreferredSize(new Dimension(3000, 28));
        label.setMaximumSize(new Dimension(4000, 34));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private MapEntry findMap(String mapName) {
        // Case-insensitive match on the name; the first match in allMaps order wins, so a
        // generated map comes before an installed map of the same name.
        return allMaps.stream().filter(entry -> entry.name().equalsIgnoreCase(mapName)).findFirst().orElse(null);
    }

    /** Shows the details of the selected tile in the details card. */
    private void selectTile(Tile tile) {
        // The previous key decides below whether the preview must be reloaded.
        Object previous = selectedTile != null ? selectedTile.key() : null;
        selectedTile = tile;
        playAgain.setEnabled(tile != null);
        if (gameDetailsPanel != null) {
            gameDetailsPanel.setVisible(tile != null);
        }
        // Only history tiles can be removed.
        removeGame.setVisible(tile != null && tile.record() != null);
        if (tile == null) {
            gamePreview.setMap(null, List.of());
            gameTitle.setText(" ");
            gameDetails.setText(" ");
            gamePeopleCard.setVisible(false);
            playAgain.setText("PLAY");
        } else {
            MapEntry entry = findMap(tile.mapName());
            playAgain.setText(tile.action());
            // html.disable keeps a title that begins with <html> as plain text.
            gameTitle.putClientProperty("html.disable", Boolean.TRUE);
            gameTitle.setText(tile.title());
            // Without a local map the label gets a note: missing for history games, nothing for
            // official games, a download note for lobby games.
            String mapLabel = entry != null ? entry.label() : mapLabel(tile.mapName())
                    + (tile.record() != null ? " (map is missing)" : String.valueOf(tile.key()).startsWith("bar:") ? "" : " (downloads when you join)");
            boolean online = tile.record() == null;
            boolean officialGame = String.valueOf(tile.key()).startsWith("bar:");
            // All values are escaped, and the status color is written as six hex digits.
            gameDetails.setText("<html><div style='width:220px'><span style='color:#8c94a3'>Beyond All Reason</span>"
                    + "<table cellpadding='1' cellspacing='0'>"
                    + "<tr><td width='22'>" + "\u25a7" + "</td><td>" + escapeHtml(mapLabel) + "</td></tr>"
                    + "<tr><td>" + "\u265f" + "</td><td>" + escapeHtml(tile.host()) + "</td></tr>"
                    + "<tr><td>" + "\u2687" + "</td><td>" + escapeHtml(online ? tile.players() + " players" : tile.summary()) + "</td></tr>"
                    + "<tr><td></td><td><span style='color:" + String.format("#%06x", tile.statusColor().getRGB() & 0xFFFFFF) + "'>" + escapeHtml(tile.status()) + "</span></td></tr>"
                    + "</table></div></html>");
            gamePeopleCard.setVisible(online);
            StringBuilder people = new StringBuilder(officialGame
                    ? "<html><span style='color:#8c94a3'>A game on the official servers: "
                    + "it is joined with the lobby of Beyond All Reason.</span><br><br><b>People</b>"
                    : "<html><b>Players</b>");
            for (String name : tile.people()) {
                LobbyClient.User person = lobby.client().getUser(name);
                // Bots get a gear sign, and the lobby adds its badge markup after each name.
                people.append("<br>&nbsp;&nbsp;").append(person != null && person.bot() ? "\u2699 " : "").append(escapeHtml(name)).append(lobby.badgeHtml(name));
            }
            gamePeople.setText(people.append("</html>").toString());
            if (entry == null) {
                gamePreview.setMap(standIn(tile.mapName()), List.of());
                gamePreview.setMarks(BarInstall.Marks.NONE);
            } else if (!tile.key().equals(previous) || !tile.mapName().equals(shownTileMap)) {
                Thread loader = new Thread(() -> {
                    BufferedImage image = readPreview(entry);
                    BarInstall.Marks marks = readMarks(entry);
                    SwingUtilities.invokeLater(() -> {
                        // Dropped if another tile was selected meanwhile.
                        if (selectedTile != null && selectedTile.key().equals(tile.key())) {
                            gamePreview.setMap(image, entry.starts());
                            gamePreview.setMarks(marks);
                        }
                    });
                }, "game-preview");
                loader.setDaemon(true);
                loader.start();
            }
            shownTileMap = tile.mapName();
        }
        tiles.repaint();
    }

    /** Encodes plain text for use inside the HTML of a label. */
    private static String escapeHtml(String text) {
        // String.valueOf turns null into "null"; & is replaced first so the entities added
        // afterwards are not escaped again.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void replay(GameRecord game) {
        if (game == null) {
            return;
        }
        // Plays a history game again with its saved script and the newest engine.
        if (findMap(game.mapName()) == null || !Files.isRegularFile(Path.of(game.script()))) {
            JOptionPane.showMessageDialog(frame, "The map or the start script of this game is gone.");
            return;
        }
        startEngine(Path.of(game.script()));
    }

    private JComponent buildReplaysView() {
        JPanel view = new BackgroundPanel(new BorderLayout(16, 0));
        view.setBorder(BorderFactory.createEmptyBorder(18, 22, 16, 22));
        replayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        replayList.setBackground(CARD);
        replayList.setFixedCellHeight(46);
        replayList.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, false);
                Replay replay = (Replay) value;
                MapEntry entry = findMap(replay.map());
                label.setText("<html><b>" + escapeHtml(entry != null ? entry.label() : mapLabel(replay.map())) + "</b><br><span style='color:#8c94a3'>"
                        + new SimpleDateFormat("d MMM yyyy, HH:mm").format(new Date(replay.time()))
                        + "  \u00b7  " + Math.max(1L, replay.size() / 1024L) + " KB  \u00b7  engine " + escapeHtml(replay.engine()) + "</span></html>");
                // Each row looks up its map and thumbnail at paint time, so new thumbnails show on
                // the next repaint.
                label.setIcon(entry != null ? thumbnails.getOrDefault(entry.archive(), EMPTY_ICON) : EMPTY_ICON);
                label.setIconTextGap(12);
                label.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
                return label;
            }
        });
        JScrollPane scroll = new JScrollPane(replayList);
        scroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
        scroll.getVerticalScrollBar().setUnitIncrement(46);
        JPanel left = new JPanel(new BorderLayout(0, 0));
        left.setOpaque(false);
        left.add(columnTitle("Replays"), BorderLayout.NORTH);
        left.add(scroll, BorderLayout.CENTER);
        JLabel hint = new JLabel("Every game you play is recorded by the engine. "
                + "Replays need the engine version they were recorded with.");
        hint.setForeground(MUTED);
        hint.setBorder(BorderFactory.createEmptyBorder(8, 2, 0, 0));
        left.add(hint, BorderLayout.SOUTH);
        view.add(left, BorderLayout.CENTER);
        // --- the details card ---
        JPanel side = new JPanel(new BorderLayout(0, 10));
        side.setOpaque(false);
        side.setPreferredSize(new Dimension(330, 100));
        replayPreview.setPreferredSize(new Dimension(330, 330));
        replayTitle.setFont(replayTitle.getFont().deriveFont(Font.PLAIN, 19f));
        replayTitle.setForeground(TEXT);
        replayFacts.setForeground(new Color(200, 205, 214));
        replayFacts.setVerticalAlignment(SwingConstants.TOP);
        watchReplay.setBackground(ACCENT);
        watchReplay.setForeground(new Color(25, 18, 8));
        watchReplay.setFont(watchReplay.getFont().deriveFont(Font.BOLD, 14f));
        JButton folder = new JButton("Open the replay folder");
        JButton remove = new JButton("Delete replay");
        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.setOpaque(false);
        for (JComponent part : new JComponent[]{replayTitle, replayFacts, watchReplay, folder, remove}) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            if (part instanceof JButton) {
                part.setMaximumSize(new Dimension(4000, 38));
                text.add(Box.createVerticalStrut(8));
            }
            text.add(part);
        }
        JPanel top = new JPanel(new BorderLayout(0, 10));
        top.setOpaque(false);
        top.add(replayPreview, BorderLayout.NORTH);
        top.add(text, BorderLayout.CENTER);
        side.add(top, BorderLayout.NORTH);
        view.add(side, BorderLayout.EAST);
        replayList.addListSelectionListener(e -> {
            Replay replay = replayList.getSelectedValue();
            watchReplay.setEnabled(replay != null);
            remove.setEnabled(replay != null);
            if (replay == null) {
                replayTitle.setText(" ");
                replayFacts.setText(" ");
                replayPreview.setMap(null, List.of());
                return;
            }
            MapEntry entry = findMap(replay.map());
            // A replay can be watched only when both its engine, with spring.exe, and its map are
            // installed.
            boolean engineInstalled = Files.exists(Path.of(barFolder.getText().trim()).resolve("engine").resolve("recoil_" + replay.engine()).resolve("spring.exe"));
            replayTitle.putClientProperty("html.disable", Boolean.TRUE);
            replayTitle.setText(entry != null ? entry.label() : replay.map());
            replayFacts.setText("<html><div style='width:220px'>"
                    + new SimpleDateFormat("EEEE, d MMMM yyyy, HH:mm").format(new Date(replay.time()))
                    + "<br>Engine " + escapeHtml(replay.engine()) + (engineInstalled ? "" : " <span style='color:#ff6054'>(not installed)</span>")
                    + (entry == null ? "<br><span style='color:#ff6054'>The map is not installed any more</span>" : "") + "</div></html>");
            watchReplay.setEnabled(engineInstalled && entry != null);
            // The preview is cleared first and filled by a background read that is dropped if the
            // selection moved.
            replayPreview.setMap(null, List.of());
            if (entry != null) {
                Thread loader = new Thread(() -> {
                    BufferedImage image = readPreview(entry);
                    SwingUtilities.invokeLater(() -> {
                        if (replayList.getSelectedValue() == replay) {
                            replayPreview.setMap(image, entry.starts());
                        }
                    });
                }, "replay-preview");
                loader.setDaemon(true);
                loader.start();
            }
        });
        watchReplay.addActionListener(evt -> {
            Replay replay = replayList.getSelectedValue();
            // No second engine starts while one runs; the replay file itself is passed where a
            // start script would go.
            if (replay != null && !engineRunning) {
                startEngine(replay.file(), replay.engine());
            }
        });
        folder.addActionListener(evt -> {
            try {
                Files.createDirectories(replayFolder());
                Desktop.getDesktop().open(replayFolder().toFile());
            } catch (IOException | RuntimeException e) {
                JOptionPane.showMessageDialog(frame, "Could not open " + replayFolder());
            }
        });
        remove.addActionListener(evt -> {
            Replay replay = replayList.getSelectedValue();
            if (replay != null && JOptionPane.showConfirmDialog(frame, "Delete this replay?", "Replays", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    Files.deleteIfExists(replay.file());
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(frame, "Could not delete the replay: " + e.getMessage());
                }
                // Rescans the folder after deleting.
                showReplays();
            }
        });
        return view;
    }

    private JComponent buildMapsView() {
        JPanel view = new JPanel(new BorderLayout());
        view.setBackground(BACKGROUND);
        view.add(buildCenter(), BorderLayout.CENTER);
        view.add(buildLibrary(), BorderLayout.EAST);
        return view;
    }

  /** A tile in the grid view. */
  private final class GameTile extends JPanel {

    private static final int HEIGHT = 140;
    /**
     * Margin around the tile body reserved for the outer glow.
     */
    private static final int GLOW = 10;

    private final Tile tile;

    GameTile(Tile tile) {
      this.tile = tile;
      setOpaque(false);
      // 392 by 160 includes the 10-pixel glow margin on each side, leaving a 372 by 140 body.
      setPreferredSize(new Dimension(392, 160));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent event) {
          // A press selects; the second press of a double click runs the tile's action.
          selectTile(tile);
          if (event.getClickCount() == 2) {
              tile.open().run();
          }
        }
      });
    }

    /** A small person icon: a round head above shoulders. */
    private static void person(Graphics2D g, int x, int y) {
      // Head circle above a half ellipse for the shoulders.
      g.fillOval(x + 3, y, 7, 7);
      g.fillArc(x, y + 8, 13, 12, 0, 180);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // Selection is compared by key, since tiles are rebuilt.
      boolean selected = selectedTile != null && tile.key().equals(selectedTile.key());
      int width = getWidth() - 2 * GLOW;
      int height = getHeight() - 2 * GLOW;

      // online games glow outside the tile in their status color
      boolean glows = tile.record() == null;
      if (glows) {
        Color glow = tile.statusColor();
        // Ten rings from outside in, alpha 95 times fade cubed plus 3: 3 at the outermost ring and
        // 98 at the innermost.
        for (int i = GLOW; i >= 1; i--) {
          float fade = 1 - (i - 1f) / GLOW;
          int alpha = Math.round(95 * fade * fade * fade) + 3;
          g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), alpha));
          g.setStroke(new BasicStroke(2.4f));
          g.drawRoundRect(GLOW - i, GLOW - i, width + 2 * i - 1, height + 2 * i - 1, 6 + 2 * i, 6 + 2 * i);
        }
      }
      // Translated so the body starts at 0,0 inside the glow margin.
      g.translate(GLOW, GLOW);
      g.setColor(selected ? new Color(0x32, 0x2C, 0x24) : new Color(0x26, 0x29, 0x32));
      g.fillRect(0, 0, width, height);

      MapEntry entry = findMap(tile.mapName());
      ImageIcon icon = entry != null ? thumbnails.get(entry.archive()) : null;
      BufferedImage standIn = icon == null ? standIn(tile.mapName()) : null;
      g.setColor(new Color(0x0D0F13));
      g.fillRect(0, 0, height, height);
      if (icon != null) {
        g.drawImage(icon.getImage(), 0, 0, height, height, null);
      } else if (standIn != null) {
        g.drawImage(standIn, 0, 0, height, height, null);
      }
      // A dark fade at the bottom of the thumbnail keeps the map label readable.
      g.setPaint(new java.awt.GradientPaint(0, height - 46, new Color(0, 0, 0, 0), 0, height, new Color(0, 0, 0, 215)));
      g.fillRect(0, height - 46, height, 46);
      g.setColor(java.awt.Color.WHITE);
      g.setFont(getFont().deriveFont(12f));
      g.drawString(fit(g, entry != null ? entry.label() : mapLabel(tile.mapName()), height - 20), 10, height - 10);

      // a drawn padlock for passworded battles
      if (tile.locked()) {
        g.setColor(new Color(0, 0, 0, 90));
        g.fillRoundRect(9, 15, 30, 25, 6, 6);
        g.setColor(new Color(0xEBEEF2));
        g.setStroke(new java.awt.BasicStroke(3.5f));
        g.drawArc(14, 4, 18, 24, 0, 180);
        g.fillRoundRect(8, 14, 30, 25, 6, 6);
        g.setColor(new Color(0x3C404A));
        g.fillOval(20, 22, 6, 6);
        g.fillRect(22, 26, 2, 7);
      }

      // The text column starts 12 pixels right of the thumbnail square.
      int x = height + 12;
      int room = width - x - 10;
      g.setColor(TEXT);
      g.setFont(getFont().deriveFont(java.awt.Font.BOLD, 15f));
      g.drawString(fit(g, tile.title(), room), x, 30);
      g.setFont(getFont().deriveFont(13f));
      g.setColor(new Color(0xBEC4D0));
      g.drawString("Beyond All Reason", x, 62);

      // players (or the summary of a recorded game), the host, and the status with its colored dot
      boolean online = tile.record() == null;
      g.setColor(new Color(0xE1E5EC));
      person(g, x - 1, 73);
      person(g, x + 7, 73);
      g.drawString(fit(g, online ? tile.players() + " players" : tile.summary(), room - 28), x + 28, 88);

      person(g, x + 3, 96);
      String hostName = fit(g, tile.host(), room - 46);
      g.drawString(hostName, x + 28, 111);
      // A tick follows the host name in the lobby's badge color, when the lobby gives one.
      Color check = lobby.badgeColour(tile.host());
      if (check != null) {
        g.setColor(check);
        g.drawString("✔", x + 34 + g.getFontMetrics().stringWidth(hostName), 111);
      }
  
      g.setColor(tile.statusColor());
      g.fillOval(x + 5, 121, 8, 8);
      // History tiles add their date after the status.
      g.drawString(fit(g, tile.status() + (online || tile.details().isBlank() ? "" : "  ·  " + tile.details()),
          room - 28), x + 28, 131);

      // online games glow inside the border too; otherwise a plain border, accented when selected
      if (glows && !selected) {
        Color glow = tile.statusColor();
        // Five inner rectangles whose alpha falls from 70 to 10.
        for (int i = 0; i < 5; i++) {
          g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), 70 - i * 15));
          g.setStroke(new BasicStroke(1f));
          g.drawRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
      } else {
        g.setColor(selected ? ACCENT : new Color(255, 255, 255, 28));
        g.setStroke(new BasicStroke(selected ? 2f : 1));
        g.drawRect(selected ? 1 : 0, selected ? 1 : 0, width - (selected ? 2 : 1), height - (selected ? 2 : 1));
      }
      g.dispose();
    }

    /**
     * Cuts characters from the end until the text plus "..." fits, keeping at least one character,
     * so very narrow widths can still overflow.
     */
    private static String fit(Graphics2D g, String text, int width) {
      if (g.getFontMetrics().stringWidth(text) <= width) {
        return text;
      }
      while (text.length() > 1 && g.getFontMetrics().stringWidth(text + "...") > width) {
        text = text.substring(0, text.length() - 1);
      }
      return text + "...";
    }
  }

  /** A row in the list view; without a tile it is the column header. */
  private final class GameRow extends JPanel {

    private final Tile tile;

    GameRow(Tile tile) {
      this.tile = tile;
      setOpaque(false);
      setAlignmentX(Component.LEFT_ALIGNMENT);
      // The header row is 38 pixels high, game rows 36.
      setPreferredSize(new Dimension(600, tile == null ? 38 : 36));
      setMaximumSize(new Dimension(4000, tile == null ? 38 : 36));
      if (tile != null) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent event) {
            selectTile(tile);
            if (event.getClickCount() == 2) {
              tile.open().run();
            }
          }
        });
      }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      int width = getWidth();
      int height = getHeight();
      // the column grid shared by the header and its rows
      int rest = width - 84;
      // The first 84 pixels hold the lock and thumbnail; of the rest, Title takes 30 percent,
      // Players 12, Host 20, Map 22 and Status 16. A width of 684 gives column starts 84, 264,
      // 336, 456 and 588.
      int[] columns = {84, 84 + rest * 30 / 100, 84 + rest * 42 / 100, 84 + rest * 62 / 100, 84 + rest * 84 / 100,
          width};
      int baseline = height / 2 + 5;

      if (tile == null) {
        g.setColor(new Color(0x1E2129));
        g.fillRect(0, 0, width, height - 2);
        g.setColor(TEXT);
        g.setFont(getFont().deriveFont(java.awt.Font.BOLD, 12.5f));
        // The thumbnail column's heading sits at 40 pixels, above the thumbnails.
        g.drawString("Map", 40, baseline - 1);
        String[] titles = {"Title", "Players", "Host", "Map", "Status"};
        for (int i = 0; i < titles.length; i++) {
          g.drawString(titles[i], columns[i], baseline - 1);
        }
        g.dispose();
        return;
      }

      boolean selected = selectedTile != null && tile.key().equals(selectedTile.key());
      if (selected) {
        g.setColor(new Color(0x5C3E16));
        g.fillRect(0, 0, width, height);
      }
      g.setColor(new Color(255, 255, 255, 14));
      g.fillRect(0, height - 1, width, 1);

      // the padlock for passworded battles
      if (tile.locked()) {
        g.setColor(new Color(0xD7DCE4));
        g.fillRoundRect(12, baseline - 9, 12, 10, 3, 3);
        g.setStroke(new BasicStroke(1.8f));
        g.drawArc(14, baseline - 16, 8, 12, 0, 180);
      }
  
      MapEntry entry = findMap(tile.mapName());
      ImageIcon icon = entry != null ? thumbnails.get(entry.archive()) : null;
      BufferedImage standIn = icon == null ? standIn(tile.mapName()) : null;
      g.setColor(new Color(0x0D0F13));
      g.fillRect(40, 1, height - 2, height - 2);
      if (icon != null) {
        g.drawImage(icon.getImage(), 40, 1, height - 2, height - 2, null);
      } else if (standIn != null) {
        g.drawImage(standIn, 40, 1, height - 2, height - 2, null);
      }

      g.setFont(getFont().deriveFont(13f));
      g.setColor(TEXT);
      String[] cells = {tile.title(), tile.players(), tile.host(),
          entry != null ? entry.label() : mapLabel(tile.mapName()), tile.status()};
      for (int i = 0; i < cells.length; i++) {
        g.setColor(i == 4 ? tile.statusColor() : TEXT);
        // Each cell is shortened by fit to its column minus 14 pixels of gap; the status cell uses
        // the tile's color.
        g.drawString(GameTile.fit(g, cells[i], columns[i + 1] - columns[i] - 14), columns[i], baseline);
      }

      g.dispose();
    }
  }

  /** A FlowLayout that wraps its children onto as many rows as the width needs. */
  private static final class WrapLayout extends FlowLayout {

    WrapLayout() {
      super(LEFT, 2, 2);
    }

    @Override
    public java.awt.Dimension preferredLayoutSize(Container target) {
      // Measures against the parent's width, the scroll viewport, when there is one, so the
      // preferred height grows with the number of rows; 800 is used before layout has a width.
      int width = target.getParent() != null ? target.getParent().getWidth() : target.getWidth();
      if (width <= 0) {
        width = 800;
      }
      Insets insets = target.getInsets();
      int available = width - insets.left - insets.right - getHgap();
      int x = 0;
      int rowHeight = 0;
      int height = insets.top + insets.bottom + getVgap();
      for (Component component : target.getComponents()) {
        java.awt.Dimension size = component.getPreferredSize();
        // Wraps when the next child would pass the available width, except for the first child of
        // a row, which is always placed.
        if (x > 0 && x + size.width > available) {
          height += rowHeight + getVgap();
          x = 0;
          rowHeight = 0;
        }
        x += size.width + getHgap();
        rowHeight = Math.max(rowHeight, size.height);
      }
      return new java.awt.Dimension(width, height + rowHeight + getVgap());
    }

    @Override
    public java.awt.Dimension minimumLayoutSize(Container target) {
      // Minimum equals preferred, so the panel is never squeezed below its wrapped height.
      return preferredLayoutSize(target);
    }
  }

  /** The map generator sigils, loaded from the resources on first use. */
  private static final BufferedImage[] SIGILS = new BufferedImage[6];

  static synchronized BufferedImage sigil(String key) {
    // The lowercase name's hash picks one of six pictures, so a map name always gets the same
    // sigil; floorMod keeps negative hashes in 0 to 5. Pictures load once, and synchronized keeps
    // concurrent first calls from loading one twice.
    int number = Math.floorMod(key == null ? 0 : key.toLowerCase(Locale.ROOT).hashCode(), SIGILS.length);
    if (SIGILS[number] == null) {
      try (InputStream stream = BarLauncher.class
          .getResourceAsStream("mapgen-sigil-" + (number + 1) + ".jpg")) {
          SIGILS[number] = stream != null ? ImageIO.read(stream) : null;
      } catch (IOException ignored) {
          return null;
      }
    }
    return SIGILS[number];
  }

  /** The stand-in picture for a map without a local archive: a generated map shows a sigil, an official map its
   *  preview, which is fetched once in the background. */
  private BufferedImage standIn(String mapName) {
    if (mapName == null) {
      return null;
    }
    // Generated names use a sigil and never a download.
    if (isGeneratedName(mapName)) {
      return sigil(mapName);
    }
    String key = mapName.toLowerCase(Locale.ROOT);
    BufferedImage known = officialThumbs.get(key);
    OfficialMap info = officialInfo.get(key);
    // Only the first caller for a name starts a download, through the set's add; until it
    // finishes, null is returned and callers paint a blank square.
    if (known == null && info != null && officialThumbsLoading.add(key)) {
      Thread loader = new Thread(() -> {
        BufferedImage picture = officialPreview(info);
        if (picture != null) {
          officialThumbs.put(key, picture);
          SwingUtilities.invokeLater(() -> {
            tiles.repaint();
            // When it arrives, the tiles repaint, and the details preview takes it if the selected
            // tile still shows that map without a local archive.
            if (selectedTile != null && mapName.equalsIgnoreCase(selectedTile.mapName())
                && findMap(mapName) == null) {
                gamePreview.setMap(picture, List.of());
            }
          });
        } else {
          officialThumbsLoading.remove(key);
        }
      }, "official-thumb");
      loader.setDaemon(true);
      loader.start();
    }
    return known;
  }

  /** A random generator sigil, kept until the create dialog opens again. */
  private BufferedImage generatorSigil() {
    if (shownSigil == null) {
      // A random sigil from one to six, independent of any map name.
      int number = 1 + (int) (Math.random() * 6);
      try (InputStream stream = BarLauncher.class
          .getResourceAsStream("mapgen-sigil-" + number + ".jpg")) {
          shownSigil = stream != null ? ImageIO.read(stream) : null;
      } catch (IOException ignored) {
          shownSigil = null;
      }
    }
    return shownSigil;
  }

  /** From inside a room: the create dialog in change-map mode. */
  private boolean openChangeMap() {
      // Room mode is set before opening; openCreateGame clears it after setVisible returns.
      createForRoom = true;
      openCreateGame(null);
      return true;
  }

  private void openCreateGame(MapEntry select) {
      shownSigil = null;
      // Catalog and play counts reload on each opening, the catalog from its 12-hour cache.
      loadMapLists();
      // Opening on a map while the dialog is hidden switches it back to create mode.
      if (createDialog != null && !createDialog.isVisible() && select != null) {
          createForRoom = false;
      }
      if (createDialog == null) {
          buildCreateDialog();
      }
      // a new battle is named after the user by default
      String user = lobby.client().getUserName();
      // The default title becomes the user's name plus " game" once signed in; a title the user
      // typed stays.
      if (user != null && !user.isBlank() && (gameName.getText().isBlank() || gameName.getText().equals("My game"))) {
          gameName.setText(user + " game");
      }
      if (select != null) {
          // The search is cleared first so the requested map can be in the list.
          createSearch.setText("");
          createList.setSelectedValue(select, true);
      }
      createStatus.setText(" ");
      // The title doubles as the mode flag that the update runnable and the create button read.
      createDialog.setTitle(createForRoom ? "Change map" : "Create game");
      gameName.setVisible(!createForRoom);
      createTypeColumn.setVisible(!createForRoom);
      if (createUpdate != null) {
          createUpdate.run();
      }
      createDialog.setLocationRelativeTo(frame);
      // Modal except in screenshot runs, so this normally blocks until the dialog is hidden; room
      // mode is then reset.
      createDialog.setVisible(true);
      createForRoom = false;
  }

  /** Creates an online game in a free room of the server and reports problems into this dialog. */
  private void createOnline(MapEntry entry) {
      LobbyClient client = lobby.client();
      // Offline, the login is shown and the dialog stays open with a hint.
      if (!client.isLoggedIn()) {
          createStatus.setText("Sign in to create an online game");
          lobby.showLogin();
          return;
      }
      // Stops when the lobby's requirePrime check does not pass.
      if (!lobby.requirePrime("create a game")) {
          return;
      }
      // take the first empty, open room whose founder is not in a game
      LobbyClient.Battle room = null;
      // A game is created by joining a free room and sending chat commands: the first room with no
      // users, neither locked nor passworded, whose founder is known and not in a game.
      for (LobbyClient.Battle battle : client.getBattles()) {
          LobbyClient.User founder = client.getUser(battle.founder);
          if (battle.userCount() == 0 && !battle.locked && !battle.passworded && founder != null && !founder.inGame()) {
              room = battle;
              break;
          }
      }
      if (room == null) {
          createStatus.setText("All rooms of the server are in use right now, join one of them or try again later");
          return;
      }
      List<String> lines = mapCommands(entry);
      if (lines == null) {
          return;
      }
      // rename the room after the game name, reduced to safe characters
      String roomTitle = gameName.getText().replaceAll("[^A-Za-z0-9 \\[\\]<>+|:-]", "").replaceAll(" +", " ").trim();
      // The title keeps letters, digits, spaces and a few symbols, collapses runs of spaces and is
      // cut to 40 characters; the default title sends no rename.
      if (!roomTitle.isEmpty() && !roomTitle.equalsIgnoreCase("My game")) {
          lines.add("$rename " + (roomTitle.length() > 40 ? roomTitle.substring(0, 40) : roomTitle));
      }
      // Joins the room and sends the map command, then the rename.
      lobby.joinAndSay(room, lines);
      createDialog.setVisible(false);
  }

  /** The chat commands that set the chosen map in a room, or null when the settings are invalid. */
  private List<String> mapCommands(MapEntry entry) {
      List<String> lines = new java.util.ArrayList<>();
      if (entry == GENERATOR_ENTRY) {
          int perTeam = (Integer) playersPerTeam.getValue();
          boolean freeForAll = teams.getSelectedIndex() == 3;
          // Free for all means one player per team with max(2, perTeam) teams; otherwise 2 to 4
          // teams of perTeam players.
          int teamCount = freeForAll ? Math.max(2, perTeam) : teams.getSelectedIndex() + 2;
          int size = freeForAll ? 1 : perTeam;
          // More than 16 starts is refused with a message, and null keeps the dialog open.
          if (size * teamCount > 16) {
              createStatus.setText("Generated maps have up to 16 start positions");
              return null;
          }
          // Team sizes are joined with v: 4 per team and 2 teams give "!genmap 4v4", a free for
          // all of 3 gives "!genmap 1v1v1".
          String command = "!genmap " + String.join("v", java.util.Collections.nCopies(teamCount,
              String.valueOf(size)));
          String selectedStyle = String.valueOf(style.getSelectedItem());
          if (selectedStyle.equals("Random land map")) {
              command += " " + LAND_STYLES[(int) (Math.random() * LAND_STYLES.length)];
          } else if (!selectedStyle.startsWith("Random") && !selectedStyle.equals("Custom...")) {
              command += " " + selectedStyle;
          }
          // Options are appended only when they differ from the defaults: base 2.5 and richest 3.0
          // add "metal=2.5 maxmetal=3.0", and a reclaim slider at 15 adds "reclaim=1.5".
          if (SIZE_VALUES[this.size.getSelectedIndex()] > 0) {
              command += " size=" + SIZE_VALUES[this.size.getSelectedIndex()];
          }
          double base = ((Number) metalBase.getValue()).doubleValue();
          double max = Math.max(base, ((Number) metalMax.getValue()).doubleValue());
          if (base != 2.0 || max != 3.5) {
              // Locale.ROOT keeps a dot as the decimal separator in the command.
              command += String.format(java.util.Locale.ROOT, " metal=%.1f maxmetal=%.1f", base, max);
          }
          if (metalUniform.isSelected()) {
              command += " uniform=1";
          }
          if (reclaim.getValue() != 10) {
              command += String.format(java.util.Locale.ROOT, " reclaim=%.1f", reclaim.getValue() / 10f);
          }
          if (symmetry.getSelectedIndex() > 0) {
              command += " symmetry=" + symmetry.getSelectedItem();
          }
          lines.add(command);
      } else {
        // generated, official and other maps each have their own command
        lines.add(entry.generated() ? "!genmap map=" + entry.name()
            : isOfficial(entry) ? "!officialmap " + entry.name() : "!map " + entry.name());
      }
      return lines;
  }

  private static JLabel columnTitle(String text) {
      JLabel label = new JLabel(text);
      label.setForeground(TEXT);
      label.setFont(label.getFont().deriveFont(java.awt.Font.PLAIN, 23f));
      label.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 0));
      return label;
  }

  private static void setTreeEnabled(Component component, boolean enabled) {
      // Sets enabled on a component and every descendant, since disabling a container alone leaves
      // its children active.
      component.setEnabled(enabled);
      if (component instanceof Container container) {
          for (Component child : container.getComponents()) {
              setTreeEnabled(child, enabled);
          }
      }
  }

  private void buildCreateDialog() {
    // Modal unless in a screenshot run.
    createDialog = new JDialog(frame, "Create game",
        System.getProperty("neroxis.launcher.screenshot") == null);
    var root = new JPanel(new BorderLayout(0, 16));
    root.setBackground(BACKGROUND);
    root.setBorder(BorderFactory.createEmptyBorder(18, 22, 16, 22));

    // Game name across the whole dialog, above the columns.
    gameName.setFont(gameName.getFont().deriveFont(22f));
    gameName.setPreferredSize(new Dimension(100, 58));
    gameName.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(CARD_BORDER),
        BorderFactory.createEmptyBorder(4, 14, 4, 14)));
    gameName.putClientProperty("JTextField.placeholderText", "Title of the game");
    root.add(gameName, BorderLayout.NORTH);

    // Mirrors gameMode: its selection writes gameMode, whose listener runs the update.
    var gameType = new JList<>(new String[] {"Online game", "Offline skirmish vs AI"});
    gameType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    gameType.setBackground(CARD);
    gameType.setFixedCellHeight(30);
    // Starts at the current game mode, so reopening keeps the last choice.
    gameType.setSelectedIndex(gameMode.getSelectedIndex());
    gameType.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(
          JList<?> list, Object value, int index, boolean selected, boolean focused) {
        var label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, false);
        // The first entry is labelled as the default.
        label.setText("<html>" + value + (index == 0
            ? "&nbsp;&nbsp; <span style='color:#6f9bd8'>(default)</span>" : "") + "</html>");
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 6));
        return label;
      }
    });
    var typeHint = new JLabel();
    typeHint.setForeground(MUTED);
    typeHint.setVerticalAlignment(SwingConstants.TOP);
    // Settings cards under the game type; the update below decides which of them show.
    var officialCard = card("Teams", grid(new JComponent[][]{
        {officialLabel, officialPerTeam}}));
    // Which of these cards shows is decided by the update runnable, not here.
    var offlineCard = card("Skirmish", grid(new JComponent[][]{row("Your name", playerName)}));
    var typeExtras = new JPanel();
    typeExtras.setLayout(new BoxLayout(typeExtras, BoxLayout.Y_AXIS));
    typeExtras.setOpaque(false);
    typeHint.setAlignmentX(Component.LEFT_ALIGNMENT);
    typeHint.setBorder(BorderFactory.createEmptyBorder(10, 4, 12, 0));
    typeExtras.add(typeHint);
    typeExtras.add(offlineCard);
    typeExtras.add(officialCard);

    // column 1: game type and its description
    var gameTypeScroll = new JScrollPane(gameType);
    gameTypeScroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
    var typeColumn = new JPanel(new BorderLayout());
    typeColumn.setOpaque(false);
    typeColumn.setPreferredSize(new Dimension(250, 100));
    typeColumn.add(columnTitle("Game type"), BorderLayout.NORTH);
    typeColumn.add(gameTypeScroll, BorderLayout.CENTER);
    typeColumn.add(typeExtras, BorderLayout.SOUTH);
    createTypeColumn = typeColumn;
    var generatorOptions = buildOptions();
    var optionScroll = new JScrollPane(generatorOptions);
    optionScroll.setBorder(null);
    optionScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    optionScroll.getViewport().setBackground(BACKGROUND);
    optionScroll.getVerticalScrollBar().setUnitIncrement(18);
    // column 2: the map generator's settings, behind the gear on the generate-map entry
    var generatorColumn = new JPanel(new BorderLayout());
    generatorColumn.setOpaque(false);
    generatorColumn.setPreferredSize(new Dimension(350, 100));
    generatorColumn.add(columnTitle("Map generator"), BorderLayout.NORTH);
    generatorColumn.add(optionScroll, BorderLayout.CENTER);
    // The gear state comes from a marker file, so it survives restarts.
    generatorGear = Files.exists(home.resolve(".generator-settings-open"));
    // Defaults of a generated map: a 4v4 of two teams.
    playersPerTeam.setValue(4);
    // The dialog starts at a 4v4 of two teams, the same baseline applyDefaultTemplate uses.
    teams.setSelectedIndex(0);
    formatButtons.forEach(button -> button.setSelected(button.getText().equals("4v4")));
    generatorColumn.setVisible(generatorGear);

    // column 3: search, filters and the map list
    createSearch.putClientProperty("JTextField.placeholderText", "Search...");
    createSearch.putClientProperty("JTextField.showClearButton", true);
    // Every edit of the search refilters the list.
    createSearch.getDocument().addDocumentListener(onChange(this::filterCreateList));
    createList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    createList.setBackground(CARD);
    createList.setFixedCellHeight(28);
    createList.setToolTipText("The gear next to \"Generate map\" opens the settings of the map generator");
    createList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(
          JList<?> list, Object value, int index, boolean selected, boolean focused) {
        var label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, false);
        var entry = (MapEntry) value;
        // The generator entry is drawn as a row with a gear on the right; clicks on the gear are
        // handled by the mouse listener below.
        label.setText(entry == GENERATOR_ENTRY ? "★  Generate map" : entry.label());
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 6));
        if (entry != GENERATOR_ENTRY) return label;
        if (!selected) label.setForeground(ACCENT);
        var gear = new JLabel("\u2699"); // gear sign
        gear.setFont(gear.getFont().deriveFont(18f));
        // The gear is in the accent color while the settings are open.
        gear.setForeground(generatorGear ? ACCENT : selected ? Color.WHITE : MUTED);
        gear.setBorder(BorderFactory.createEmptyBorder(0, 6, 2, 10));
        var row = new JPanel(new BorderLayout());
        row.setBackground(label.getBackground());
        row.add(label, BorderLayout.CENTER);
        row.add(gear, BorderLayout.EAST);
        return row;
      }
    });
    var listScroll = new JScrollPane(createList);
    listScroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
    listScroll.getVerticalScrollBar().setUnitIncrement(26);
    var randomMap = new JButton("Select random map");
    randomMap.setPreferredSize(new Dimension(100, 36));
    randomMap.addActionListener(e -> {
      if (createModel.size() > 1) {
        // The random pick skips index 0, the generator; nothing happens when the list holds only
        // it.
        createList.setSelectedIndex(1 + (int) (Math.random() * (createModel.size() - 1)));
        createList.ensureIndexIsVisible(createList.getSelectedIndex());
      }
    });
    var mapTop = new JPanel(new BorderLayout(0, 0));
    mapTop.setOpaque(false);
    mapTop.add(columnTitle("Map"), BorderLayout.NORTH);
    mapTop.add(createSearch, BorderLayout.CENTER);

    // Filter and sort boxes, then the other filters in a grid; every change filters the list again.
    createFilter.addActionListener(e -> filterCreateList());
    // The sort box refilters as well, since sorting happens inside filterCreateList.
    createSort.addActionListener(e -> filterCreateList());
    createSort.setToolTipText("Most played: how often a map was played on this server");
    var filters = new JPanel(new GridLayout(3, 2, 6, 6));
    filters.setOpaque(false);
    filters.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
    // The first two boxes already have listeners, so only the four attribute filters get one here.
    for (var combo : List.of(createFilter, createSort, createGameType, createTerrain, createSize, createPlayers)) {
      if (combo != createFilter && combo != createSort) {
        combo.addActionListener(e -> filterCreateList());
      }
      filters.add(combo);
    }
    createPlayers.setToolTipText("Maps that are made for this many players "
        + "(between the minimum and the ideal maximum the game gives for the map)");
    mapTop.add(filters, BorderLayout.SOUTH);

    var mapColumn = new JPanel(new BorderLayout(0, 10));
    mapColumn.setOpaque(false);
    mapColumn.add(mapTop, BorderLayout.NORTH);
    mapColumn.add(listScroll, BorderLayout.CENTER);
    mapColumn.add(randomMap, BorderLayout.SOUTH);

    // column 4: map preview over its description, and "generate new map" below both
    createPreview.setPreferredSize(new Dimension(330, 330));
    createMapTitle.setFont(createMapTitle.getFont().deriveFont(Font.BOLD, 16f));
    createMapTitle.setForeground(TEXT);
    createMapTitle.setBorder(BorderFactory.createEmptyBorder(8, 2, 2, 0));
    // Size and player count of the selected map, centered under its name.
    var mapFacts = new JLabel(" ");
    mapFacts.setForeground(TEXT);
    mapFacts.setHorizontalAlignment(SwingConstants.CENTER);
    mapFacts.setBorder(BorderFactory.createEmptyBorder(2, 0, 6, 0));
    createMapDetails.setForeground(MUTED);
    createMapDetails.setVerticalAlignment(SwingConstants.TOP);
    var facts = new JPanel(new BorderLayout());
    facts.setOpaque(false);
    facts.add(createMapTitle, BorderLayout.NORTH);
    facts.add(mapFacts, BorderLayout.CENTER);
    createVersions.setToolTipText("Version of the map. What you pick stays the version of this map for you.");
    createVersions.addActionListener(e -> {
      var current = createList.getSelectedValue();
      // Ignores programmatic refills and picking the version that is already selected.
      if (fillingVersions || current == null || createVersions.getSelectedItem() == null) return;
      var wanted = String.valueOf(createVersions.getSelectedItem());
      if (wanted.equalsIgnoreCase(current.name())) return;
      var base = baseName(wanted);
      // Choosing a catalog version removes the saved choice; any other version is saved for its
      // family, so picking an installed "Foo V1" while the catalog has "Foo V2" saves foo as "Foo
      // V1".
      if (officialMaps.containsKey(wanted.toLowerCase(Locale.ROOT))) {
        // back to the newest version is the default, not a choice worth keeping
        versionChoices.remove(base);
      } else {
        versionChoices.setProperty(base, wanted);
      }
      // Written to map-versions.properties at once; a failed write still keeps the choice for this
      // session.
      try (Writer writer = Files.newBufferedWriter(versionChoicesFile())) {
        versionChoices.store(writer, "Versions of maps the player chose over the newest one");
      } catch (IOException ignored) {
      }
      // The refilter replaces the old entry, and the family fallback in filterCreateList selects
      // the new version.
      filterCreateList();
    });
    facts.add(createVersions, BorderLayout.SOUTH);
    var mapText = new JPanel(new BorderLayout());
    mapText.setOpaque(false);
    mapText.add(facts, BorderLayout.NORTH);
    mapText.add(createMapDetails, BorderLayout.CENTER);

    var newMap = new JButton("<html>Generate new map &nbsp;"
        + "<span style='color:#F0962E'><b>NEW</b></span></html>");
    newMap.setPreferredSize(new Dimension(100, 36));
    newMap.setBackground(new Color(0x24, 0x3E, 0x6E));
    newMap.setForeground(Color.WHITE);
    newMap.setToolTipText("Creates the game (or changes the map of the room) with a newly generated map");
    // Clears the search and the kind filter, selects the generator, then clicks create if enabled;
    // the other filters never hide the generator entry.
    newMap.addActionListener(e -> {
      createSearch.setText("");
      createFilter.setSelectedIndex(0);
      createList.setSelectedValue(GENERATOR_ENTRY, true);
      if (createGame.isEnabled()) {
        createGame.doClick();
      }
    });

    var previewColumn = new JPanel(new BorderLayout(0, 10));
    previewColumn.setOpaque(false);
    previewColumn.setPreferredSize(new Dimension(330, 100));
    // The picture and its text stay together at the top of the column.
    var previewTop = new JPanel(new BorderLayout());
    previewTop.setOpaque(false);
    previewTop.add(createPreview, BorderLayout.NORTH);
    previewTop.add(mapText, BorderLayout.CENTER);
    previewColumn.add(previewTop, BorderLayout.CENTER);
    previewColumn.add(newMap, BorderLayout.SOUTH);

    var middle = new JPanel(new BorderLayout(14, 0));
    middle.setOpaque(false);
    middle.add(generatorColumn, BorderLayout.WEST);
    middle.add(mapColumn, BorderLayout.CENTER);
    var columns = new JPanel(new BorderLayout(14, 0));
    columns.setOpaque(false);
    columns.add(typeColumn, BorderLayout.WEST);
    columns.add(middle, BorderLayout.CENTER);
    columns.add(previewColumn, BorderLayout.EAST);
    root.add(columns, BorderLayout.CENTER);

    // bottom bar: cancel left, game creation right
    var bottom = new JPanel(new BorderLayout(14, 6));
    bottom.setOpaque(false);
    // Shown only while a generation runs.
    progress.setIndeterminate(true);
    progress.setVisible(false);
    progress.setPreferredSize(new Dimension(100, 6));
    bottom.add(progress, BorderLayout.NORTH);
    var cancel = new JButton("Cancel");
    cancel.setPreferredSize(new Dimension(250, 40));
    cancel.addActionListener(e -> createDialog.setVisible(false));
    bottom.add(cancel, BorderLayout.WEST);
    createStatus.setForeground(MUTED);
    bottom.add(createStatus, BorderLayout.CENTER);
    var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    buttons.setOpaque(false);
    generateOnly.setPreferredSize(new Dimension(140, 40));
    createGame.setPreferredSize(new Dimension(190, 40));
    createGame.setBackground(ACCENT);
    createGame.setForeground(new Color(0x19, 0x12, 0x08));
    createGame.setFont(createGame.getFont().deriveFont(Font.BOLD, 14f));
    buttons.add(generateOnly);
    buttons.add(createGame);
    bottom.add(buttons, BorderLayout.EAST);
    root.add(bottom, BorderLayout.SOUTH);

    Runnable update = () -> {
      var entry = createList.getSelectedValue();
      var generator = entry == GENERATOR_ENTRY;
      // The same dialog changes the map of a room when its title is "Change map".
      var roomMode = createDialog != null && "Change map".equals(createDialog.getTitle());
      // Room mode always counts as online.
      var online = roomMode || gameMode.getSelectedIndex() == 0;
      typeHint.setText("<html><div style='width:165px'>" + (online
          ? "A public room on the server. Everybody can join, AIs and teams are set up in the room."
          : "Starts right away on this computer against the AI.") + "</div></html>");
      offlineCard.setVisible(!online);
      // The team-size card appears only offline, for a real map without known starts, which launch
      // fills with that many slots per side.
      officialCard.setVisible(!online && entry != null && !generator && entry.starts().isEmpty());
      // The button text names the action the create listener will take.
      createGame.setText(roomMode ? "Change map" : online ? "Create" : "Start skirmish");
      // generating without starting only exists for an offline skirmish on the generator entry
      generateOnly.setVisible(generator && !roomMode && !online);
      // Creation needs a selection and no running generation; the generator settings are editable
      // only on the generator entry.
      createGame.setEnabled(entry != null && generate.isEnabled());
      setTreeEnabled(generatorOptions, generator && generate.isEnabled());
      // Showing or hiding the gear column resizes the dialog: 1320 wide with it, 980 without.
      if (generatorColumn.isVisible() != generatorGear) {
        generatorColumn.setVisible(generatorGear);
        createDialog.setSize(generatorGear ? 1320 : 980, 800);
        createDialog.setLocationRelativeTo(frame);
      }
      // versions of the selected map; filling the box does not count as the player's choice
      var versions = versionsOf(entry);
      // Guarded so the version box's listener ignores this refill.
      fillingVersions = true;
      createVersions.removeAllItems();
      versions.forEach(version -> createVersions.addItem(version.name()));
      if (entry != null) {
        createVersions.setSelectedItem(entry.name());
      }
      // The version box shows only when the family has more than one version.
      createVersions.setVisible(versions.size() > 1);
      fillingVersions = false;
      if (generator) {
        createMapTitle.setText("New generated map");
        mapFacts.setText(" ");
        createMapDetails.setText("<html><div style='width:225px'>A new random map is generated "
            + "for this game, every player gets it automatically.<br><br>"
            + (generatorGear
            ? "It is made with the settings of the map generator."
            : "A 4v4 map with slightly varied settings. The gear \u2699 next to \"Generate map\" "
                + "opens the settings of the generator.")
            + "</div></html>");
        createPreview.setPlaceholder("Generated when the game is created");
        createPreview.setMap(null, List.of());
        // The generator entry shows a random sigil as its preview, kept until the next opening.
        BufferedImage sigil = generatorSigil();
        if (sigil != null) {
          createPreview.setMap(sigil, List.of());
          createPreview.setMarks(BarInstall.Marks.NONE);
        }
      } else if (entry != null) {
        createMapTitle.setText(entry.label());
        var official = isOfficial(entry);
        var info = officialInfo(entry);
        // available maps keep their archive facts; official maps show what the server knows
        var officialMark = official ? "<span style='color:#5cd66e'>\u2714 Official BAR map</span>" : "";
        // Catalog facts: width x height when known, and a player range min - max when the minimum
        // is set and smaller than the maximum, else just the maximum.
        var officialFacts = info == null ? ""
            : (info.width() > 0 ? " &nbsp; \u26F6 " + info.width() + " x " + info.height() : "")
            + (info.playersMax() > 0
            ? " &nbsp; \u265F " + (info.playersMin() > 0 && info.playersMin() < info.playersMax()
                ? info.playersMin() + " - " : "") + info.playersMax() + " players" : "");
        mapFacts.setText(official ? "<html>" + officialMark + officialFacts + "</html>" : " ");
        createMapDetails.setText("<html><div style='width:225px'>" + entry.description()
            + (info != null && !info.terrain().isEmpty()
                ? "<br><br><span style='color:#aab2c0'>"
                    + String.join(" \u00b7 ", info.gameTypes()) + "<br>"
                    + String.join(", ", info.terrain()) + "</span>" : "") + "</div></html>");
        // The preview is read off the dispatch thread so the dialog stays responsive.
        createPreview.setPlaceholder(entry.archive() == null
            ? "Loading the preview..." : "Map preview");
        // Maps without an archive fetch the catalog preview; local maps read image, marks and size
        // from the archive. Both results are dropped if the selection has moved.
        createPreview.setMap(null, List.of());
        var loader = entry.archive() == null
            ? new Thread(() -> {
                var picture = info != null ? officialPreview(info) : null;
                SwingUtilities.invokeLater(() -> {
                  if (createList.getSelectedValue() == entry) {
                    createPreview.setPlaceholder("Preview after the download");
                    createPreview.setMap(picture, List.of());
                    createPreview.setMarks(BarInstall.Marks.NONE);
                  }
                });
              }, "official-preview") : new Thread(() -> {
          var image = readPreview(entry);
          var marks = readMarks(entry);
          int[] mapSize = BarInstall.readMapSize(
              new BarInstall.InstalledMap(entry.archive(), entry.name(), "", "", entry.mapFile()));
          SwingUtilities.invokeLater(() -> {
            if (createList.getSelectedValue() == entry) {
              createPreview.setMap(image, entry.starts());
              createPreview.setMarks(marks);
              // Size and start count from the archive are shown only for non-catalog maps; catalog
              // maps keep the catalog facts.
              if (!official) {
                mapFacts.setText("<html>"
                    + (mapSize != null ? "\u26F6 " + mapSize[0] + " x " + mapSize[1] : "")
                    + (entry.starts().isEmpty() ? "" : " &nbsp; \u265F " + entry.starts().size() + " players")
                    + "</html>");
              }
            }
          });
        }, "create-preview");
        loader.setDaemon(true);
        loader.start();
      }
      typeColumn.revalidate();
    };
    // Every selection change runs the update.
    createList.addListSelectionListener(e -> update.run());
    createList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        // The gear's area is the last 40 pixels of the list's width, and the point must also fall
        // inside the generator's cell.
        int index = createList.locationToIndex(event.getPoint());
        // the click must land on the gear itself, not merely on the entry,
        // or every selection of the entry would flip the settings
        if (index >= 0 && createModel.get(index) == GENERATOR_ENTRY
            && event.getX() >= createList.getWidth() - 40) {
          var cell = createList.getCellBounds(index, index);
          if (cell.contains(event.getPoint())) {
            // Toggles the gear and stores it by creating or deleting the marker file.
            generatorGear = !generatorGear;
            try {
              if (generatorGear) {
                Files.writeString(home.resolve(".generator-settings-open"), "");
              } else {
                Files.deleteIfExists(home.resolve(".generator-settings-open"));
              }
            } catch (IOException ignored) {
            }
            createList.setSelectedValue(GENERATOR_ENTRY, true);
            update.run();
            createList.repaint();
            return;
          }
        }
      }
    });
    // Only a differing selection writes gameMode, so the two stay in step without looping.
    gameType.addListSelectionListener(e -> {
      if (gameType.getSelectedIndex() >= 0 && gameType.getSelectedIndex() != gameMode.getSelectedIndex()) {
        gameMode.setSelectedIndex(gameType.getSelectedIndex());
      }
    });
    // Changing the mode updates the dialog.
    gameMode.addActionListener(e -> update.run());
    // One listener, so the default template is applied before generation starts.
    generateOnly.addActionListener(e -> {
      // without the generator settings open, the default template is used
      if (!generatorGear) applyDefaultTemplate();
      // A successful generation selects the new map in the picker without starting a game.
      generate(created -> {
        if (created != null) {
          createList.setSelectedValue(created, true);
        }
      });
    });
    createGame.addActionListener(e -> {
      var entry = createList.getSelectedValue();
      // Room mode: the generator without the gear sends a bare !genmap; invalid generator settings
      // give null and keep the dialog open.
      if ("Change map".equals(createDialog.getTitle())) {
        // in a room the map is changed by chat commands; without commands the dialog stays open
        var lines = entry == null ? null
            : entry == GENERATOR_ENTRY && !generatorGear
                ? new ArrayList<>(List.of("!genmap")) : mapCommands(entry);
        if (lines != null) {
          lobby.sayInRoom(lines);
          createDialog.setVisible(false);
        }
        return;
      }
      // The template is applied before both online and offline creation from the generator.
      if (entry == GENERATOR_ENTRY && !generatorGear) {
        applyDefaultTemplate();
      }
      // Online creation goes through createOnline, even for the generator entry, which becomes a
      // chat command; offline, the generator first generates and then launches the new map.
      if (gameMode.getSelectedIndex() == 0) {
        if (entry != null) {
          createOnline(entry);
        }
      } else if (entry == GENERATOR_ENTRY) {
        generate(created -> {
          if (created != null) {
            createList.setSelectedValue(created, true);
            launch(created);
          }
        });
      } else if (entry != null && entry.archive() == null) {
        createStatus.setText("This map is not on your computer yet: it downloads when you play it online");
      } else if (entry != null) {
        launch(entry);
      }
    });
    // Initial fill and update; the runnable is then kept for openCreateGame.
    filterCreateList();
    update.run();
    createUpdate = update;

    createDialog.setContentPane(root);
    createDialog.setSize(generatorGear ? 1320 : 980, 800);
  }
    /**
     * Applies the built-in template values. The metal and reclaim numbers get a small random nudge,
     * so every map starts close to the same baseline while still being different.
     */
    private void applyDefaultTemplate() {
        Random random = new Random();
        // template baseline: 4v4 with 2 teams and the first size, style and symmetry
        playersPerTeam.setValue(4);
        // The template resets format, size, style and symmetry to their first entries and metal to
        // non-uniform.
        teams.setSelectedIndex(0);
        formatButtons.forEach(button -> button.setSelected(button.getText().equals("4v4")));
        size.setSelectedIndex(0);
        style.setSelectedIndex(0);
        symmetry.setSelectedIndex(0);
        metalUniform.setSelected(false);
        // the random parts
        metalBase.setValue(Math.round(((2.0 + (random.nextDouble() - 0.5) * 0.4)) * 10.0) / 10.0);
        // The metal base above is 2.0 plus or minus 0.2 and the richest spot 3.5 plus or minus
        // 0.3, both rounded to one decimal, and the reclaim slider lands on 8 to 12; e.g.
        // nextDouble 0.75 gives a base of 2.1.
        metalMax.setValue(Math.round(((3.5 + (random.nextDouble() - 0.5) * 0.6)) * 10.0) / 10.0);
        reclaim.setValue(10 + random.nextInt(5) - 2);
    }

    // the most recently changed engine folder that holds spring.exe, or null when there is none
    private static Path newestEngine(Path data) {
        // A missing engine folder throws inside Files.list and gives null.
        try (Stream<Path> engines = Files.list(data.resolve("engine"))) {
            return engines.filter(path -> Files.exists(path.resolve("spring.exe")))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified())).orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static ImageIcon generatorIcon() {
        // shown for the live generator item: a dark line on an orange gradient
        BufferedImage image = new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0xF0962E), 52, 52, new Color(0x964614)));
        g.fillRect(0, 0, 52, 52);
        g.setColor(new Color(0x191208));
        g.setStroke(new java.awt.BasicStroke(3f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        g.drawPolyline(new int[]{8, 20, 28, 36, 44}, new int[]{38, 20, 30, 14, 38}, 5);
        g.dispose();
        return new ImageIcon(image);
    }

    private void updateBarStatus() {
        // "Found" means the data folder has a maps subfolder, the same test generate uses.
        boolean found = Files.isDirectory(Path.of(barFolder.getText().trim()).resolve("maps"));
        barStatus.setText(found ? "●  Beyond All Reason found" : "●  BAR data folder not found");
        barStatus.setForeground(found ? new Color(0x5CD66E) : new Color(0xFF6054));
    }

    private void updateReclaimLabel() {
        float value = reclaim.getValue() / 10f;
        // Metal per player is value times 600: slider 10 gives 1.0 and "about 600", slider 15
        // still reads BAR-like at 900, slider 30 reads "plenty" at 1800, and 50 or more gets the
        // third wording.
        int metal = Math.round(value * 2 * 300);
        reclaimLabel.setText(value == 0 ? "no reclaim" : value <= 1.5f
                ? "BAR like, about " + metal + " metal per player"
                : value < 5f
                ? "plenty, about " + metal + " metal per player"
                : "Supreme Commander like, about " + metal + " metal per player");
    }

    private static DocumentListener onChange(Runnable action) {
        // All three document events run the same action, so typing, deleting and attribute changes
        // all trigger it.
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                action.run();
            }

            public void removeUpdate(DocumentEvent e) {
                action.run();
            }

            public void changedUpdate(DocumentEvent e) {
                action.run();
            }
        };
    }

    /**
     * Paints a panel like a card resting on the table: a few soft shadow layers under the card,
     * a slight sheen, and a thin light edge. Small panels are painted flat because the effect
     * needs room.
     */
    static void paintRaised(Graphics2D graphics, int width, int height, Color fill, int arc) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Below 24 pixels in either direction only a flat rounded fill is painted.
        if (width < 24 || height < 24) {
            g.setColor(fill);
            g.fillRoundRect(0, 0, width, height, arc, arc);
            g.dispose();
            return;
        }
        // soft drop shadow: a handful of offset layers with increasing transparency
        int drop = 3;
        // Three shadow layers offset 3, 2 and 1 pixels down with alpha 26, 48 and 70; the body is
        // 3 pixels shorter than the panel.
        for (int i = drop; i >= 1; i--) {
            g.setColor(new Color(0, 0, 0, 26 + (drop - i) * 22));
            g.fillRoundRect(0, i, width, height - drop, arc, arc);
        }
        int bodyHeight = height - drop;
        RoundRectangle2D.Float body = new RoundRectangle2D.Float(0, 0, width, bodyHeight, arc, arc);
        int alpha = fill.getAlpha();
        // The gradient runs from the fill lightened by 14, 15 and 19 to the fill darkened by 9, 9
        // and 8, keeping the fill's alpha.
        Color top = new Color(Math.min(255, fill.getRed() + 14), Math.min(255, fill.getGreen() + 15),
                Math.min(255, fill.getBlue() + 19), alpha);
        Color bottom = new Color(Math.max(0, fill.getRed() - 9), Math.max(0, fill.getGreen() - 9),
                Math.max(0, fill.getBlue() - 8), alpha);
        g.setPaint(new GradientPaint(0, 0, top, 0, bodyHeight, bottom));
        g.fill(body);
        // subtle sheen on the upper half
        Shape clip = g.getClip();
        // The sheen is clipped to the rounded body, and the clip is restored afterwards.
        g.clip(body);
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 16), 0, Math.min(46, bodyHeight / 2f),
                new Color(255, 255, 255, 0)));
        g.fillRect(0, 0, width, Math.min(46, bodyHeight / 2));
        g.setClip(clip);
        // thin light edge on top, slight shade at the bottom
        g.setStroke(new BasicStroke(1f));
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 46), 0, bodyHeight, new Color(0, 0, 0, 120)));
        // The half-pixel offset puts the one-pixel edge on whole pixels.
        g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, bodyHeight - 1, arc, arc));
        g.dispose();
    }

    private static JPanel card(String heading, JComponent... content) {
        // Paints a rounded CARD fill; the card is not opaque, so the corners show the background.
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(CARD);
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            }
        };
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 14, 14, 14));
        // The heading is upper-cased in the accent color.
        JLabel label = new JLabel(heading.toUpperCase(Locale.ROOT));
        label.setForeground(ACCENT);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12f));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(label);
        for (JComponent part : content) {
            card.add(Box.createVerticalStrut(10));
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Check boxes and labels become transparent so the card color shows behind them.
            if (part instanceof JCheckBox || part instanceof JLabel) {
                part.setOpaque(false);
            }
            card.add(part);
        }
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Wrapped to add 12 pixels of space below each card.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        wrap.add(card);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        return wrap;
    }

    private static JComponent[] row(String text, JComponent component) {
        JLabel label = new JLabel(text);
        label.setForeground(TEXT);
        // Sliders become transparent so the card shows through.
        if (component instanceof JSlider) component.setOpaque(false);
        return new JComponent[]{label, component};
    }

    private static JPanel grid(JComponent[]... rows) {
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
        panel.setOpaque(false);
        addRows(panel, rows);
        return panel;
    }

    private static void addRows(JPanel panel, JComponent[]... rows) {
        for (JComponent[] row : rows) {
            panel.add(row[0]);
            panel.add(row[1]);
        }
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum height is 36 pixels per row, so BoxLayout does not stretch the grid.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows.length * 36));
    }

    private static Path defaultBarData() {
        String localAppData = System.getenv("LOCALAPPDATA");
        // BAR_DATA wins when set; otherwise LOCALAPPDATA, or the user home when that is unset,
        // followed by Programs/Beyond-All-Reason/data.
        String env = System.getenv("BAR_DATA");
        if (env != null && !env.isBlank()) {
            return Path.of(env);
        }
        return Path.of(localAppData != null ? localAppData : System.getProperty("user.home"),
                "Programs", "Beyond-All-Reason", "data");
    }

    private static Path locateHome() {
        String property = System.getProperty("neroxis.home");
        // The neroxis.home property, else the current directory, made absolute.
        return Path.of(property != null ? property : System.getProperty("user.dir")).toAbsolutePath();
    }

    private void runTestHook() {
        String shot = System.getProperty("neroxis.launcher.screenshot");
        // Only in screenshot runs: picks a view by neroxis.launcher.view, optionally signs in and
        // drives a room, then saves a PNG after a delay and exits.
        if (shot == null) {
            return;
        }
        // The default view is the play view.
        String view = System.getProperty("neroxis.launcher.view", "play");
        if (view.equals("official")) {
            officialGames = true;
            loadOfficialBattles();
        } else if (view.equals("replays")) {
            navigation.get(1).doClick();
        } else if (view.equals("maps")) {
            navigation.get(2).doClick();
            if (libraryModel.size() > 0) {
                library.setSelectedIndex(0);
            }
        } else if (view.equals("register")) {
            lobby.showRegister();
        } else if (view.equals("signin")) {
            lobby.showLogin();
        } else if (view.equals("profile")) {
            Timer open = new Timer(5000, event -> lobby.showProfile());
            open.setRepeats(false);
            open.start();
        } else if (view.equals("options")) {
            lobby.showAdvancedOptions();
        } else if (view.equals("installed")) {
            askInstalled();
        } else if (view.equals("trial")) {
            lobby.showTrialWelcome("test", "19 December 2026", "$10");
        } else if (view.equals("keys")) {
            lobby.showKeybinds(false);
        } else if (view.startsWith("create")) {
            // "create-map" opens the picker on the last map of allMaps, otherwise on the
            // generator.
            openCreateGame(view.equals("create-map") && !allMaps.isEmpty()
                    ? allMaps.getLast() : GENERATOR_ENTRY);
        }
        String account = System.getProperty("neroxis.launcher.testlogin");
        if (account != null) {
            // "room" joins a battle room after logging in: the busiest occupied one with joinbusy, otherwise an empty one
            lobby.connect(account, "password".toCharArray(), null);
            if (view.equals("room")) {
                // With joinbusy the busiest occupied room is joined, otherwise an empty one.
                boolean busyRoom = System.getProperty("neroxis.launcher.joinbusy") != null;
                // After 3 seconds: with joinbusy, the room with the most users, ties keeping the
                // earlier one; otherwise the last empty room.
                Timer join = new Timer(3000, event -> lobby.client().getBattles().stream()
                        .filter(battle -> busyRoom ? battle.userCount() > 0 : battle.userCount() == 0)
                        .reduce((first, second) -> busyRoom && first.userCount() >= second.userCount() ? first : second)
                        .ifPresent(lobby::join));
                join.setRepeats(false);
                join.start();
                Integer pickSide = Integer.getInteger("neroxis.launcher.testside");
                if (pickSide != null) {
                    // clicks the given side for the own player after a delay
                    Timer pick = new Timer(Integer.getInteger("neroxis.launcher.testsidedelay", 6500),
                            event -> lobby.clickOwnFaction(pickSide));
                    pick.setRepeats(false);
                    pick.start();
                }
                int adds = Integer.getInteger("neroxis.launcher.addai", 0);
                if (adds > 0) {
                    // add this many AIs shortly after the room opened
                    Timer addBots = new Timer(5500, event -> {
                        for (int i = 0; i < adds; i++) {
                            lobby.client().addBot(1);
                        }
                    });
                    addBots.setRepeats(false);
                    addBots.start();
                }
                if (System.getProperty("neroxis.launcher.testdrag") != null) {
                    // Drags the first start position away from its default: press the grip, move, release.
                    Timer drag = new Timer(11000, event -> {
                        // Needs at least one start box in the room.
                        if (lobby.client().getStartBoxes().isEmpty()) {
                            return;
                        }
                        PreviewPanel map = lobby.roomPreview();
                        int size = Math.min(map.getWidth(), map.getHeight());
                        int left = (map.getWidth() - size) / 2;
                        int top = (map.getHeight() - size) / 2;
                        float[] first = lobby.client().getStartBoxes().values().iterator().next();
                        // The first box's right and bottom edges are turned into pixels on the
                        // centered square, 5 pixels inside; the drag then moves a fifth of the
                        // size right and half up before releasing.
                        int startX = left + Math.round(first[2] * size) - 5;
                        int startY = top + Math.round(first[3] * size) - 5;
                        map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_PRESSED,
                                System.currentTimeMillis(), 0, startX, startY, 1, false, java.awt.event.MouseEvent.BUTTON1));
                        map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_DRAGGED,
                                System.currentTimeMillis(), 0, startX + size / 5, startY - size / 2, 1, false,
                                java.awt.event.MouseEvent.BUTTON1));
                        map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(), 0, startX + size / 5, startY - size / 2, 1, false,
                                java.awt.event.MouseEvent.BUTTON1));
                    });
                    drag.setRepeats(false);
                    drag.start();
                }
                String say = System.getProperty("neroxis.launcher.say");
                if (say != null) {
                    // sends these battle lines one by one, cycling through them
                    String[] lines = say.split("\\|");
                    // Lines separated by | are said every 7 seconds in turn; with the ready
                    // property the player is set ready first.
                    int[] turn = {0};
                    Timer talk = new Timer(7000, event -> {
                        if (System.getProperty("neroxis.launcher.ready") != null && !lobby.client().isReady()) {
                            lobby.client().setReady(true);
                        }
                        lobby.client().sayBattle(lines[turn[0]++ % lines.length]);
                    });
                    talk.start();
                }
            }
        }
        Integer dockTab = Integer.getInteger("neroxis.launcher.dock");
        if (dockTab != null) {
            // The dock tab is chosen 1.5 seconds before the screenshot.
            Timer selectTab = new Timer(Integer.getInteger("neroxis.launcher.delay", 9000) - 1500,
                    event -> lobby.showDockTab(dockTab));
            selectTab.setRepeats(false);
            selectTab.start();
        }
        // The delay defaults to 9 seconds with a login and 4 seconds without.
        Timer timer = new Timer(Integer.getInteger("neroxis.launcher.delay", account != null ? 9000 : 4000), null);
        timer.addActionListener(event -> {
            timer.stop();
            // captures the visible dialog when one is open, otherwise the main window contents
            java.awt.Container root = frame.getContentPane();
            // The last visible dialog found is captured instead of the main window.
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window instanceof javax.swing.JDialog dialog && dialog.isVisible()) {
                    root = dialog.getContentPane();
                }
            }
            // The image has the content pane's size, so it contains no window frame.
            BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            root.paint(image.getGraphics());
            try {
                ImageIO.write(image, "png", Path.of(shot).toFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The run ends after the picture is written, whether or not writing worked.
            System.exit(0);
        });
        timer.start();
    }

    private final class LogStream extends OutputStream {
        // bytes, decoded as UTF-8 (the tee's charset) once the line is complete
        private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Collects bytes up to each newline and decodes the whole line as UTF-8, so multi-byte
            // characters are not split; carriage returns are dropped.
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                // Pipeline progress lines are kept out of the log.
                if (!text.startsWith("Starting pipeline") && !text.startsWith("Pipeline completed")) {
                    // Appends on the event thread and scrolls to the end.
                    SwingUtilities.invokeLater(() -> {
                        log.append(text + "\n");
                        log.setCaretPosition(log.getDocument().getLength());
                    });
                }
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }

    @SuppressWarnings("serial")
    private final class MapCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                      boolean focused) {
            // The default renderer supplies colors and selection; text and icon are replaced
            // below.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
            MapEntry entry = (MapEntry) value;
            // Details come from the description's "N players, M metal spots" text when present,
            // otherwise "generated" or "BAR map".
            Matcher info = Pattern.compile("(\\d+) players, (\\d+) metal spots").matcher(entry.description());
            String details = entry == GENERATOR_ENTRY
                    ? "new random map, settings on the right"
                    : info.find() ? "generated · " + info.group(1) + " players · " + info.group(2) + " metal spots"
                    : entry.generated() ? "generated" : "BAR map";
            String name = (entry == GENERATOR_ENTRY ? "<b style='color:#F0962E'>★ " : "<b>") + entry.label() + "</b>";
            label.setText("<html>" + name + "<br><span style='color:#8c94a3'>" + details + "</span></html>");
            // Thumbnails are looked up by archive; GENERATOR_ENTRY has its own icon, and maps
            // without a thumbnail get the black placeholder.
            label.setIcon(entry == GENERATOR_ENTRY ? GENERATOR_ICON : thumbnails.getOrDefault(entry.archive(), EMPTY_ICON));
            label.setIconTextGap(12);
            label.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            if (!selected) {
                // Unselected rows alternate two backgrounds.
                label.setBackground(index % 2 == 0 ? CARD : new Color(0x22252E));
            }
            return label;
        }
    }

    static final class PreviewPanel extends JPanel {

        private BufferedImage image;
        /**
         * Start positions as {x, z, ally} fractions of the map.
         */
        private List<float[]> starts = List.of();
        /**
         * Team number to {left, top, right, bottom} in map fractions.
         */
        private Map<Integer, float[]> boxes = Map.of();
        private BarInstall.Marks marks = BarInstall.Marks.NONE;
        private Consumer<float[]> boxDrawn; // drag in image-space fractions, null = not drawing
        private java.awt.Point dragStart;
        private java.awt.Point dragEnd;
        private static final int GRIP = 11; // resize-handle size in panel px
        private BiConsumer<Integer, float[]> boxEdited; // team, new edges (image space)
        /**
         * The team whose box is being edited, valid while editEdges is not null.
         */
        private int editTeam;
        private boolean editResize; // grab the grip (true) or move the whole box
        private float[] editEdges; // live edges while dragging, null when idle
        /**
         * Text drawn centered while no image is set.
         */
        private String placeholder;

        PreviewPanel(String placeholder) {
            this.placeholder = placeholder;
            setOpaque(false);
            // Callers usually override the preferred size; 560 is the size when they do not.
            setPreferredSize(new Dimension(560, 560));
        }

        void setBoxDrawing(Consumer<float[]> onBox) {
            // A non-null callback turns on rectangle drawing with a crosshair; in the mouse
            // handler drawing takes precedence over editing.
            boxDrawn = onBox;
            setCursor(java.awt.Cursor.getPredefinedCursor(
                    onBox != null ? java.awt.Cursor.CROSSHAIR_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
            installMouse();
        }

        void setBoxEditing(BiConsumer<Integer, float[]> onEdited) {
            // A non-null callback lets boxes be moved and resized, and shows the resize grips.
            boxEdited = onEdited;
            installMouse();
            repaint();
        }

        private float[] mapPoint(java.awt.Point p) {
            // The map is drawn in the centered square of the smaller side: a 600 by 400 panel has
            // size 400 and x offset 100, so point (300, 200) maps to (0.5, 0.5). Points outside
            // give values below 0 or above 1.
            int size = Math.min(getWidth(), getHeight());
            float ox = (getWidth() - size) / 2f;
            float oy = (getHeight() - size) / 2f;
            return new float[]{(p.x - ox) / size, (p.y - oy) / size};
        }

        /** {@code [team, gripHit]} for the box under a panel point, or null. */
        private int[] boxAt(java.awt.Point p) {
            int size = Math.max(1, Math.min(getWidth(), getHeight()));
            float[] m = mapPoint(p);
            // The grip zone reaches GRIP plus 3 pixels in from the bottom-right corner, as a
            // fraction of the square.
            float grip = (GRIP + 3) / (float) size;
            int[] best = null;
            for (var e : boxes.entrySet()) {
                float[] r = e.getValue();
                if (m[0] < r[0] || m[0] > r[2] || m[1] < r[1] || m[1] > r[3]) {
                    continue;
                }
                // Both coordinates must lie in the grip zone.
                boolean onGrip = m[0] >= r[2] - grip && m[1] >= r[3] - grip;
                if (best == null || onGrip) { // first box wins, grip beats body
                    best = new int[]{e.getKey(), onGrip ? 1 : 0};
                }
            }
            return best;
        }

        private void installMouse() {
            if (getMouseListeners().length > 0) {
                return; // installed once, branches check the mode on use
            }
            var mouse = new java.awt.event.MouseAdapter() {
                private float[] grabbed;
                private float[] grabPoint;

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    // A press either starts a new rectangle in drawing mode or, when editing,
                    // grabs the box under the pointer.
                    dragStart = boxDrawn != null ? e.getPoint() : null;
                    dragEnd = dragStart;
                    int[] hit = boxDrawn == null && boxEdited != null ? boxAt(e.getPoint()) : null;
                    if (hit != null) {
                        editTeam = hit[0];
                        editResize = hit[1] == 1;
                        // Edits work on copies, so the box in boxes stays untouched until release.
                        grabbed = boxes.get(editTeam).clone();
                        grabPoint = mapPoint(e.getPoint());
                        editEdges = grabbed.clone();
                    }
                }

                @Override
                public void mouseMoved(java.awt.event.MouseEvent e) {
                    // Only in editing mode does the cursor hint at move or resize.
                    if (boxDrawn != null || boxEdited == null) {
                        return;
                    }
                    int[] hit = boxAt(e.getPoint());
                    setCursor(java.awt.Cursor.getPredefinedCursor(hit == null ? java.awt.Cursor.DEFAULT_CURSOR
                            : hit[1] == 1 ? java.awt.Cursor.SE_RESIZE_CURSOR : java.awt.Cursor.MOVE_CURSOR));
                }

                @Override
                public void mouseDragged(java.awt.event.MouseEvent e) {
                    // Drawing only updates the rubber band; editing updates the live edges.
                    if (dragStart != null) {
                        dragEnd = e.getPoint();
                        repaint();
                    } else if (editEdges != null) {
                        float[] m = mapPoint(e.getPoint());
                        float dx = m[0] - grabPoint[0];
                        float dy = m[1] - grabPoint[1];
                        if (editResize) {
                            // Resizing moves only the right and bottom edges, keeping the box at
                            // least 0.05 wide and high and not beyond the map.
                            editEdges[2] = Math.max(grabbed[0] + 0.05f, Math.min(1f, grabbed[2] + dx));
                            editEdges[3] = Math.max(grabbed[1] + 0.05f, Math.min(1f, grabbed[3] + dy));
                        } else { // slide along map edges, box keeps its size
                            // Moving clamps the offset so the whole box stays within 0 to 1: a box
                            // from 0.8 to 0.95 can move at most 0.05 right.
                            dx = Math.max(-grabbed[0], Math.min(1f - grabbed[2], dx));
                            dy = Math.max(-grabbed[1], Math.min(1f - grabbed[3], dy));
                            editEdges = new float[]{grabbed[0] + dx, grabbed[1] + dy,
                                    grabbed[2] + dx, grabbed[3] + dy};
                        }
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    // A drawn rectangle is clamped to the map and reported only when larger than
                    // 0.04 in both directions, so a plain click reports nothing.
                    if (dragStart != null && boxDrawn != null) {
                        float[] a = mapPoint(dragStart);
                        float[] b = mapPoint(e.getPoint());
                        float x0 = Math.max(0, Math.min(1, Math.min(a[0], b[0])));
                        float x1 = Math.max(0, Math.min(1, Math.max(a[0], b[0])));
                        float y0 = Math.max(0, Math.min(1, Math.min(a[1], b[1])));
                        float y1 = Math.max(0, Math.min(1, Math.max(a[1], b[1])));
                        if (x1 - x0 > 0.04f && y1 - y0 > 0.04f) {
                            boxDrawn.accept(new float[]{x0, y0, x1, y1});
                        }
                    }
                    // An edit is reported only when the edges changed; boxes is replaced by a copy
                    // with the new edges, so the panel shows it before the owner sends new boxes.
                    if (editEdges != null && boxEdited != null && !Arrays.equals(editEdges, grabbed)) {
                        var next = new TreeMap<>(boxes);
                        next.put(editTeam, editEdges);
                        boxes = next; // show the edit right away
                        boxEdited.accept(editTeam, editEdges.clone());
                    }
                    // Clearing these ends both kinds of drag.
                    editEdges = null;
                    dragStart = null;
                    repaint();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        // Resource icons, tinted at set time (no per-frame pixel work).
        private static volatile BufferedImage metalIcon, geoIcon;

        static void setResourceIcons(BufferedImage metal, BufferedImage geo) {
            metalIcon = metal != null ? tint(metal, 205, 212, 222) : null; // blue-white
            geoIcon = geo != null ? tint(geo, 0xF0, 0xB0, 0x54) : null; // warm orange
        }

        private static BufferedImage tint(BufferedImage src, int r, int g, int b) {
            // Multiplies each color channel by r, g and b over 255 and keeps alpha, so the result
            // is never brighter than the source.
            BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    int px = src.getRGB(x, y);
                    int rr = (px >> 16 & 0xFF) * r / 255;
                    int gg = (px >> 8 & 0xFF) * g / 255;
                    int bb = (px & 0xFF) * b / 255;
                    out.setRGB(x, y, px & 0xFF000000 | rr << 16 | gg << 8 | bb);
                }
            }
            return out;
        }

        private static volatile BufferedImage commanderIcon;
        private static volatile BufferedImage commanderHalo; // brighter tint of the icon

        /** Darkened commander icon for start markers; null falls back to dots. */
        static void setCommanderIcon(BufferedImage icon) {
            // null clears only the icon; the halo stays but is drawn only together with an icon.
            if (icon == null) {
                commanderIcon = null;
                return;
            }
            // The icon is darkened by multiplying the channels by 70, 74 and 82 out of 255, and
            // the halo is a near-white tint of the original.
            BufferedImage grey = new BufferedImage(icon.getWidth(), icon.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < icon.getHeight(); y++) {
                for (int x = 0; x < icon.getWidth(); x++) {
                    int px = icon.getRGB(x, y);
                    int rr = (px >> 16 & 0xFF) * 70 / 255;
                    int gg = (px >> 8 & 0xFF) * 74 / 255;
                    int bb = (px & 0xFF) * 82 / 255;
                    grey.setRGB(x, y, px & 0xFF000000 | rr << 16 | gg << 8 | bb);
                }
            }
            commanderIcon = grey;
            commanderHalo = tint(icon, 235, 238, 242);
        }

        void setPlaceholder(String text) {
            // Repaints only when the text changes.
            if (!text.equals(placeholder)) {
                placeholder = text;
                repaint();
            }
        }

        void setBoxes(Map<Integer, float[]> boxes) {
            this.boxes = boxes;
            repaint();
        }

        void setMarks(BarInstall.Marks marks) {
            // null is stored as NONE, so painting never meets null marks.
            this.marks = marks != null ? marks : BarInstall.Marks.NONE;
            repaint();
        }

        void setMap(BufferedImage image, List<float[]> starts) {
            // A missing image also clears the marks, so a later map does not show old resource
            // spots before setMarks runs.
            if (image == null) {
                marks = BarInstall.Marks.NONE;
            }
            this.image = image;
            this.starts = starts;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            var g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Everything is drawn in the centered square of the smaller side, clipped to rounded
            // corners.
            int size = Math.min(getWidth(), getHeight());
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            var clip = new RoundRectangle2D.Float(x, y, size, size, 22, 22);
            g.setColor(new Color(0x0D, 0x0F, 0x13));
            g.fill(clip);
            if (image == null) {
                g.setColor(MUTED);
                g.setFont(g.getFont().deriveFont(15f));
                String text = placeholder;
                int tw = g.getFontMetrics().stringWidth(text);
                g.drawString(text, x + (size - tw) / 2, y + size / 2);
            } else {
                g.setClip(clip);
                g.drawImage(image, x, y, size, size, null);
                // Marker sizes follow the square: dots at least 4 pixels, metal icons 11 to 20 and
                // geo icons 13 to 22; a 330-pixel square gives 11 and 13.
                float dot = Math.max(4f, size / 110f);
                var icon = metalIcon;
                var gicon = geoIcon;
                int msize = Math.max(11, Math.min(20, size / 30));
                int gsize = Math.max(13, Math.min(22, size / 30));
                for (float[] p : marks.metal()) { // icon under a ring of three arcs, dot only without an icon
                    float mx = x + p[0] * size;
                    float my = y + p[1] * size;
                    if (icon != null) {
                        g.drawImage(icon, Math.round(mx - msize / 2f), Math.round(my - msize / 2f),
                                msize, msize, null);
                    }
                    // Each metal spot gets three 80-degree arcs 120 degrees apart, drawn twice: a
                    // wide dark pass, then a thin light one.
                    float radius = Math.max(4.5f, Math.min(8f, size / 85f));
                    var arc = new java.awt.geom.Arc2D.Float();
                    for (int pass = 0; pass < 2; pass++) {
                        g.setStroke(new java.awt.BasicStroke(pass == 0 ? 2.6f : 1.3f,
                                java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER));
                        g.setColor(pass == 0 ? new Color(0, 0, 0, 200) : new Color(0x78, 0xC8, 0xEB));
                        for (int k = 0; k < 3; k++) { // three arcs with gaps
                            arc.setArc(mx - radius / 2, my - radius / 2, radius, radius,
                                    100 + k * 120, 80, java.awt.geom.Arc2D.OPEN);
                            g.draw(arc);
                        }
                    }
                    if (icon == null) {
                        g.setColor(new Color(0, 0, 0, 170));
                        g.fill(new Ellipse2D.Float(mx - dot / 2 - 1, my - dot / 2 - 1,
                                dot + 2, dot + 2));
                        g.setColor(new Color(0xE1, 0xE8, 0xF0));
                        g.fill(new Ellipse2D.Float(mx - dot / 2, my - dot / 2, dot, dot));
                    }
                }
                for (float[] p : marks.geos()) { // icon, or an outlined diamond without one
                    float mx = x + p[0] * size;
                    float my = y + p[1] * size;
                    if (gicon != null) {
                        g.drawImage(gicon, Math.round(mx - gsize / 2f), Math.round(my - gsize / 2f),
                                gsize, gsize, null);
                    } else {
                        // Without a geo icon, an orange diamond with a dark outline, its size
                        // derived from the dot size.
                        float rr = dot * 0.95f;
                        var diamond = new java.awt.geom.Path2D.Float();
                        diamond.moveTo(mx, my - rr - 1);
                        diamond.lineTo(mx + rr + 1, my);
                        diamond.lineTo(mx, my + rr + 1);
                        diamond.lineTo(mx - rr - 1, my);
                        diamond.closePath();
                        g.setColor(new Color(0, 0, 0, 190));
                        g.setStroke(new java.awt.BasicStroke(2.5f));
                        g.draw(diamond);
                        g.setColor(new Color(0xFF, 0xAA, 0x3C));
                        g.fill(diamond);
                    }
                }
                for (var entry : boxes.entrySet()) {
                    // The box being edited is drawn from the live edges.
                    float[] r = editEdges != null && entry.getKey() == editTeam
                            ? editEdges : entry.getValue();
                    int bx = x + Math.round(r[0] * size);
                    int by = y + Math.round(r[1] * size);
                    int bw = Math.round((r[2] - r[0]) * size);
                    int bh = Math.round((r[3] - r[1]) * size);
                    g.setColor(new Color(255, 255, 255, 34));
                    g.fillRect(bx, by, bw, bh);
                    g.setColor(new Color(255, 255, 255, 225));
                    g.setStroke(new BasicStroke(1.4f));
                    g.drawRect(bx, by, bw - 1, bh - 1);
                    String label = String.valueOf(entry.getKey() + 1);
                    g.setFont(getFont().deriveFont(java.awt.Font.BOLD, Math.max(12f, size / 26f)));
                    // The label reads "Team N" when that fits in the box with 10 pixels to spare,
                    // else just N; keys are shown plus one.
                    if (g.getFontMetrics().stringWidth("Team " + label) + 10 <= bw) {
                        label = "Team " + label;
                    }
                    int lw = g.getFontMetrics().stringWidth(label);
                    int lx = bx + (bw - lw) / 2;
                    int ly = by + g.getFontMetrics().getAscent() + 3;
                    g.setColor(new Color(0, 0, 0, 170));
                    g.drawString(label, lx + 1, ly + 1);
                    g.setColor(Color.WHITE);
                    g.drawString(label, lx, ly);
                    // The grip is drawn only while editing and when the box is larger than 22
                    // pixels both ways.
                    if (boxEdited != null && bw > 22 && bh > 22) { // resize grip
                        int gx = bx + bw - 3;
                        int gy = by + bh - 3;
                        g.setStroke(new BasicStroke(1.3f));
                        for (int k = 1; k <= 3; k++) {
                            int off = k * GRIP / 3;
                            g.setColor(new Color(0, 0, 0, 150));
                            g.drawLine(gx - off + 1, gy + 1, gx + 1, gy - off + 1);
                            g.setColor(new Color(255, 255, 255, 235));
                            g.drawLine(gx - off, gy, gx, gy - off);
                        }
                    }
                }
                // The rubber band of a rectangle being drawn.
                if (dragStart != null && dragEnd != null) {
                    g.setColor(new Color(255, 255, 255, 60));
                    int rx = Math.min(dragStart.x, dragEnd.x);
                    int ry = Math.min(dragStart.y, dragEnd.y);
                    g.fillRect(rx, ry, Math.abs(dragEnd.x - dragStart.x),
                            Math.abs(dragEnd.y - dragStart.y));
                    g.setColor(Color.WHITE);
                    g.setStroke(new java.awt.BasicStroke(1.5f));
                    g.drawRect(rx, ry, Math.abs(dragEnd.x - dragStart.x),
                            Math.abs(dragEnd.y - dragStart.y));
                }
                // Start markers are drawn after the clip is removed, so near the edge they may
                // overlap the rounded border.
                g.setClip(null);
                for (float[] start : starts) {
                    int px = x + Math.round(start[0] * size);
                    int py = y + Math.round(start[1] * size);
                    var commander = commanderIcon;
                    if (commander != null) {
                        // The commander icon is size/13, kept between 22 and 40 pixels; a 330
                        // square gives 25 and a halo of 29.
                        int cs = Math.max(22, Math.min(40, size / 13));
                        var halo = commanderHalo;
                        if (halo != null) { // halo slightly larger than the icon
                            int hs = cs + 4;
                            g.drawImage(halo, px - hs / 2, py - hs / 2, hs, hs, null);
                        }
                        g.drawImage(commander, px - cs / 2, py - cs / 2, cs, cs, null);
                    } else {
                        g.setColor(new Color(0, 0, 0, 120));
                        g.fillOval(px - 11, py - 11, 22, 22);
                        // Without the commander icon, a dot in the team color of the start's ally
                        // index.
                        g.setColor(TEAM_COLORS[(int) start[2] % TEAM_COLORS.length]);
                        g.fillOval(px - 8, py - 8, 16, 16);
                        g.setColor(Color.WHITE);
                        g.setStroke(new BasicStroke(2f));
                        g.drawOval(px - 8, py - 8, 16, 16);
                    }
                }
            }
            // The border is drawn last, over the image and markers.
            g.setColor(CARD_BORDER);
            g.setStroke(new BasicStroke(1.5f));
            g.draw(clip);
            g.dispose();
        }
    }
}
