package com.calritra.neroxis.generator.bar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;

public final class BarLauncher {

    /**
     * Metadata of an official BAR map.
     */
    private record OfficialMap(String springName, String displayName, String description, String author,
                               int width, int height, int playersMin, int playersMax,
                               List<String> gameTypes, List<String> terrain, List<String> pools,
                               String previewUrl, String fileName) {
    }

    // Create-game screen
    private final JTextField gameName = new JTextField("My game");
    private final JComboBox<String> gameMode = new JComboBox<>(new String[]{"Online game (public room)",
            "Offline skirmish vs AI"});
    private final JTextField playerName = new JTextField("Player");
    private final JTextField friends = new JTextField();
    private final JTextField password = new JTextField();
    private final JCheckBox coop = new JCheckBox("All humans in one team against the AI", true);
    private final JSpinner officialPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
    private final JLabel officialLabel = new JLabel("Players per team");
    /**
     * Map picker of the create-game screen: a search box plus filter dropdowns.
     */
    private final JTextField createSearch = new JTextField();
    private final DefaultListModel<MapEntry> createModel = new DefaultListModel<>();
    private final JList<MapEntry> createList = new JList<>(createModel);
    private final JComboBox<String> createFilter = new JComboBox<>(
            new String[]{"All maps", "Generated maps", "Official BAR maps", "Installed"});
    private final JComboBox<String> createSort = new JComboBox<>(
            new String[]{"A - Z", "Most played here", "Popular in BAR"});
    private final JComboBox<String> createGameType = new JComboBox<>(
            new String[]{"Any game type", "Team", "1v1", "FFA", "PvE"});
    private final JComboBox<String> createTerrain = new JComboBox<>(new String[]{"Any terrain"});
    private final JComboBox<String> createSize = new JComboBox<>(
            new String[]{"Any size", "Small (up to 10)", "Medium (11 - 16)", "Large (17 - 24)",
                    "Huge (25 and more)"});
    private final JComboBox<String> createPlayers = new JComboBox<>(
            new String[]{"Any players", "2 players", "4 players", "6 players", "8 players", "10 players",
                    "12 players", "16 players"});
    /** Official map metadata by lowercase name. */
    private volatile Map<String, OfficialMap> officialInfo = Map.of();
    private volatile Map<String, String> officialMaps = Map.of();
    private final Map<String, MapEntry> officialEntries = new HashMap<>();
    private volatile Map<String, Integer> popularity = Map.of();
    private final Properties versionChoices = new Properties();
    /** Minimap images of the official maps, and the names whose image is still loading. */
    private final Map<String, BufferedImage> officialThumbs = new ConcurrentHashMap<>();
    /**
     * Names in this set are being fetched, so the same thumbnail is not requested twice. Both
     * collections are concurrent because loader threads and the Swing thread touch them.
     */
    private final Set<String> officialThumbsLoading = ConcurrentHashMap.newKeySet();
    /** Sizes of the generated maps. */
    private final Map<String, int[]> generatedSizes = new ConcurrentHashMap<>();
    private final JComboBox<String> createVersions = new JComboBox<>();
    private final CardLayout createCards = new CardLayout();
    private final JPanel createSide = new JPanel(createCards);
    private final PreviewPanel createPreview = new PreviewPanel("Loading the minimap...");
    private final JLabel createMapTitle = new JLabel(" ");
    private final JLabel createMapDetails = new JLabel(" ");
    private final JLabel createStatus = new JLabel(" ");
    private final JButton createGame = new JButton("CREATE GAME");
    private final JButton generateOnly = new JButton("Generate only");
    private JDialog createDialog;
    private boolean generatorGear;
    private BufferedImage shownSigil;
    private Runnable createUpdate;
    private boolean createForRoom;
    private JComponent createTypeColumn;

    private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile,
                            boolean generated) {
        /**
         * JList renders entries with toString, so the list shows the plain name.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Generated maps show a label derived from their name through mapLabel. Other maps show
         * the raw name.
         */
        String label() {
            return generated ? BarLauncher.mapLabel(name) : name;
        }
    }

    private record GameRecord(long time, String title, String archive, String mapName, String summary,
                              String script) {
    }

    private record Tile(String host, String players, boolean locked, List<String> people, Object key, String title,
                        String mapName, String summary, String status, Color statusColor, String details,
                        String action, Runnable open, GameRecord record) {
    }

    private static final String MAPFEATURES_COMMIT = "3b791639210dcc4f89875fce712bde8f460d38e1";

    static final Color BACKGROUND = new Color(18, 20, 25);
    static final Color CARD = new Color(30, 33, 41);
    static final Color CARD_BORDER = new Color(45, 49, 60);
    static final Color GLASS = new Color(22, 25, 33, 176);
    static final Color TEXT = new Color(226, 230, 237);
    static final Color MUTED = new Color(140, 148, 163);
    static final Color ACCENT = new Color(240, 150, 46);
    static final Color[] TEAM_COLORS = {new Color(74, 158, 255), new Color(255, 84, 72), new Color(92, 214, 110),
            new Color(250, 208, 70), new Color(190, 120, 255), new Color(70, 220, 220), new Color(255, 150, 200),
            new Color(200, 200, 200)};

    /**
     * These are the land-only generator styles. The "Random land map" choice in STYLES draws from
     * them instead of from every style.
     */
    private static final String[] LAND_STYLES = {"BASIC", "VALLEY", "LAND_BRIDGE", "LITTLE_MOUNTAIN",
            "MOUNTAIN_RANGE", "MULTILEVEL", "FRACTAL_LAND", "DROP_PLATEAU", "CENTER_LAKE"};
    /**
     * The first two entries and "Custom..." are menu choices, not generator style names.
     */
    private static final String[] STYLES = {"Random land map", "Random (anything)", "BASIC", "VALLEY", "LAND_BRIDGE",
            "LITTLE_MOUNTAIN", "MOUNTAIN_RANGE", "MULTILEVEL", "DROP_PLATEAU", "CENTER_LAKE",
            "FRACTAL_LAND", "FRACTAL_PLATEAU", "ONE_ISLAND", "BIG_ISLANDS", "SMALL_ISLANDS",
            "FRACTAL_NAVY", "RIVERS", "RIVERS_AND_OCEANS", "FLOODED", "HIGH_RECLAIM", "LOW_MEX",
            "SETONISH", "Custom..."};
    private static final String[] TERRAIN_STYLES = {"Random", "BASIC", "BIG_ISLANDS", "CENTER_LAKE",
            "DROP_PLATEAU", "FLOODED", "LAND_BRIDGE", "LITTLE_MOUNTAIN", "MOUNTAIN_RANGE", "MULTILEVEL_LAST",
            "ONE_ISLAND", "SMALL_ISLANDS", "VALLEY", "RIVERS", "RIVERS_AND_OCEANS", "FRACTAL_LAND",
            "FRACTAL_PLATEAU", "FRACTAL_NAVY", "SETONS"};
    private static final String[] BIOMES = {"Random", "BRIMSTONE", "CRYSTALLINE", "DESERT", "EARLYAUTUMN",
            "FRITHEN", "MARS", "MOONLIGHT", "PRAYER", "STONES", "SUNSET", "SYRTIS", "WINDINGRIVER", "WONDER"};
    private static final String[] PROP_STYLES = {"Random", "BASIC", "BOULDER_FIELD", "ENEMY_CIV", "HIGH_RECLAIM",
            "LARGE_BATTLE", "NAVY_WRECKS", "NEUTRAL_CIV", "ROCK_FIELD", "SMALL_BATTLE"};
    private static final String[] SYMMETRIES = {"Any", "POINT2", "POINT3", "POINT4", "XZ", "ZX", "X", "Z", "QUAD",
            "DIAG"};
    private static final String[] SIZES = {"Recommended", "8x8", "12x12", "16x16", "20x20", "24x24", "32x32"};

  private static final class ScrollablePanel extends JPanel implements Scrollable {
    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // Scrolling moves 18 pixels per unit step and 140 pixels per block step.
      return 18;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 140;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // The panel tracks the viewport width, so the tiles wrap to the visible width and never
      // scroll sideways. The height stays free, so the view scrolls vertically.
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
   * Each row is label, players per team, team count. A team count of 0 marks free-for-all, where
   * the second number is the total player count. For example, "FFA 8" means 8 players, each on
   * their own.
   */
  private static final Object[][] FORMATS = {
      {"1v1", 1, 2}, {"2v2", 2, 2}, {"3v3", 3, 2}, {"4v4", 4, 2},
      {"5v5", 5, 2}, {"8v8", 8, 2}, {"FFA 4", 4, 0}, {"FFA 8", 8, 0}
  };

  private final Path home = locateHome();
  private final JFrame frame = new JFrame("Eclipse");
  private String displayMode = "window";
  private String windowedMode = "maximized";
  private final CardLayout views = new CardLayout();
  private final JPanel viewPanel = new JPanel(views);
  private final List<JToggleButton> navigation = new ArrayList<>();
  private final java.util.List<JToggleButton> formatButtons = new ArrayList<>();
  private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
  private final JComboBox<String> teams = new JComboBox<>(
      new String[]{"2 teams", "3 teams", "4 teams", "Free for all"});

  private final JComboBox<String> size = new JComboBox<>(SIZES);
  private final JComboBox<String> style = new JComboBox<>(STYLES);
  private final JComboBox<String> terrain = new JComboBox<>(TERRAIN_STYLES);
  private final JComboBox<String> biome = new JComboBox<>(BIOMES);
  private final JComboBox<String> props = new JComboBox<>(PROP_STYLES);
  private final JSlider resourceDensity = new JSlider(0, 100, 50);
  private final JSlider treeDensity = new JSlider(0, 100, 50);
  private final JComboBox<String> symmetry = new JComboBox<>(SYMMETRIES);
  private final JSpinner metalBase = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
  private final JSpinner metalMax = new JSpinner(new SpinnerNumberModel(3.5, 0.5, 10.0, 0.1));
  private final JCheckBox metalUniform = new JCheckBox("All metal spots equal");
  private final JSlider reclaim = new JSlider(0, 80, 10);
  private final JLabel reclaimLabel = new JLabel();
  private final JCheckBox biomeTrees = new JCheckBox("Trees that fit the biome", true);

  private final JTextField mapName = new JTextField();
  private final JTextField seed = new JTextField();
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
  private final List<MapEntry> allMaps = new ArrayList<>();
  private final Map<Path, ImageIcon> thumbnails = new ConcurrentHashMap<>();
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
   * Start boxes are cached per map name, then per team count.
   */
  private final Map<String, Map<Integer, float[][]>> startBoxes = new ConcurrentHashMap<>();

  private final JPanel tiles = new ScrollablePanel();
  private final List<GameRecord> games = new ArrayList<>();
  private Tile selectedTile;
  private boolean tableMode;
  private boolean officialGames;
  /** The official-server battles the background refresh last loaded (and their note). */
  private volatile List<Tile> officialTiles = List.of();
  private volatile String officialNote = "Loading the games of the official servers...";
  /** Reloads the official battles every 45 seconds. */
  private final javax.swing.Timer officialRefresh = new javax.swing.Timer(45000, e -> loadOfficialBattles());
  private final JLabel gamePeople = new JLabel(" ");
  private JPanel gamePeopleCard;
  private JPanel gameDetailsPanel;
  /** The map whose tile the details below reflect. */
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
      // The BAR data folder is read fresh from the text field on every call. An edit the user
      // makes takes effect without a restart, and an empty field gives an empty path.
      return Path.of(barFolder.getText().trim());
    }

    @Override
    public Path home() {
      return home;
    }

    @Override
    public boolean hasMap(String mapName) {
      // A map counts as present if it is in the library or its official archive file is on disk.
      // An official map only known from metadata does not count.
      return findMap(mapName) != null || officialFilePresent(mapName);
    }

    @Override
    public BufferedImage mapImage(String mapName) {
      MapEntry entry = findMap(mapName);
      if (entry != null) {
        return readPreview(entry);
      }
      // Official metadata is keyed by lowercase name. The lookup lowercases with Locale.ROOT so
      // that the result does not depend on the user's locale.
      OfficialMap official = officialInfo.get(mapName.toLowerCase(Locale.ROOT));
      return official != null ? officialPreview(official) : null;
    }

    @Override
    public BarInstall.Marks mapMarks(String mapName) {
      MapEntry entry = findMap(mapName);
      // Maps outside the library get the empty marks object rather than null, so callers need no
      // null check.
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
      // Changing the display mode of a frame that is not yet displayable, or has been disposed, is
      // skipped. The call is ignored in that case.
      if (frame.isDisplayable()) {
        BarLauncher.this.setDisplay(mode, screen);
      }
    }

    @Override
    public List<String> screenNames() {
      List<String> names = new ArrayList<>();
      GraphicsDevice[] devices = screens();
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
      // An unknown map yields an empty list, never null.
      return entry != null ? entry.starts() : List.of();
    }

    @Override
    public void mapsChanged() {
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
      // Before the engine has exited once, engineExited is still 0. Reporting Long.MAX_VALUE then
      // means "exited long ago" rather than an elapsed time of decades since the epoch.
      return engineExited == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - engineExited;
    }

    @Override
    public void lobbyChanged() {
      gamesRefresh.restart();
    }

    @Override
    public void showRoom(boolean visible) {
      inRoom = visible;
      // The room flag is stored even when another tab is showing, so the Play tab can later pick
      // ROOM or PLAY from inRoom. Switching views here would pull the user away from the tab they
      // are on.
      if (navigation.getFirst().isSelected()) { // only redirect when the Play tab is on screen
        views.show(viewPanel, visible ? "ROOM" : "PLAY");
      }
    }
  });
  private boolean inRoom;
  /** Coalesces a burst of lobby updates into one refresh of the games. */
  private final javax.swing.Timer gamesRefresh = new javax.swing.Timer(180, e -> showGames());
  /**
   * Set from the engine process handling and read by the lobby on the Swing thread, hence
   * volatile.
   */
  private volatile boolean engineRunning;
  /**
   * Holds 0 until the engine has exited once; after that it is the exit time in epoch
   * milliseconds.
   */
  private volatile long engineExited;
  private final PreviewPanel gamePreview = new PreviewPanel("Your games show up here");
  private final JLabel gameTitle = new JLabel(" ");
  private final JLabel gameDetails = new JLabel(" ");
  private final JButton playAgain = new JButton("PLAY AGAIN");
  private final JButton removeGame = new JButton("Remove from list");

  public BarLauncher() {
    // Makes the timer one-shot, so each lobby update restarts the 180 ms wait and a burst of
    // updates ends in a single showGames call. Without this it would keep firing every 180 ms.
    gamesRefresh.setRepeats(false);
  }
}
