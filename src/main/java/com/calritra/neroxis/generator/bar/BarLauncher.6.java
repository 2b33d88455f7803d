package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/**
 * The Eclipse launcher window for Beyond All Reason: a local map library, map generation, the list of started games
 * and the replays in the data folder. Games are started with a start script (spring.exe --write-dir {data}
 * --isolation script.txt).
 */
public final class BarLauncher {
  static final Color BACKGROUND = new Color(18, 20, 25);
  static final Color CARD = new Color(30, 33, 41);
  static final Color TEXT = new Color(226, 230, 237);
  static final Color MUTED = new Color(140, 148, 163);
  static final Color ACCENT = new Color(240, 150, 46);

  private final Path home = locateHome();
  private final JFrame frame = new JFrame("Eclipse");
  private final JTextField barFolder = new JTextField();
  private final JButton generate = new JButton("GENERATE MAP");

  private final JTextField search = new JTextField();
  private final JList<MapEntry> library = new JList<>(libraryModel);
  private final List<JToggleButton> navigation = new ArrayList<>();
  /** Lowercase map name to its known start boxes, keyed by team count. */
  private final Map<String, Map<Integer, float[][]>> startBoxes = new ConcurrentHashMap<>();

  private final JPanel tiles = new ScrollablePanel();
  private final List<GameRecord> games = new ArrayList<>();
  private Tile selectedTile;

  /** Whether the games are shown as a table instead of tiles. */
  private boolean tableMode;

  private boolean officialGames;
  private final Timer officialRefresh = new Timer(45000, e -> loadOfficialBattles());
  private final JLabel gamePeople = new JLabel(" ");
  private JPanel gamePeopleCard;
  private JPanel gameDetailsPanel;
  private final JLabel onlineStatus = new JLabel();
  private volatile boolean engineRunning;
  private volatile long engineExited;

  private final PreviewPanel gamePreview;
  private final JLabel gameTitle;
  private final JLabel gameDetails;
  private final JButton playAgain;
  private final JButton removeGame;

  private JDialog createDialog;
  private boolean generatorGear;
  private final JTextField gameName;
  private final JTextField playerName;
  private final JTextField friends;
  private final JTextField password;
  private final JCheckBox coop;
  private final JSpinner officialPerTeam;
  private final JLabel createStatus;

  private final DefaultListModel<Replay> replayModel;
  private final JList<Replay> replayList;

  private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile, boolean generated) {
    @Override
    public String toString() {
      return this.name;
    }

    String label() {
      return this.generated ? mapLabel(this.name) : this.name;
    }
  }

  private record GameRecord(long time, String title, String archive, String mapName, String summary, String script) {}

  /** A panel that paints itself as a raised card with the given fill and corner arc. */
  static final class Surface extends JPanel {
    private final Color fill;
    private final int arc;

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
    Path wanted = engineVersion != null
        ? data.resolve("engine").resolve("recoil_" + engineVersion)
        : null;
    // The newest installed engine is used when no version is requested or when the requested
    // folder has no spring.exe.
    Path engine = wanted != null && Files.exists(wanted.resolve("spring.exe"))
        ? wanted
        : newestEngine(data);
    if (engine == null) {
      this.createStatus.setText("No engine found in " + data.resolve("engine"));
      return false;
    }
    try {
      // The system property neroxis.launcher.engine can replace the executable name inside the
      // engine folder.
      String executable = System.getProperty("neroxis.launcher.engine", "spring.exe");
      Process game = new ProcessBuilder(engine.resolve(executable).toString(), "--write-dir", data.toString(), "--isolation",
              script.toString())
          .directory(engine.toFile())
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .start();
      this.engineRunning = true;
      // onExit runs on another thread, which is why engineRunning and engineExited are volatile.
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
    if (!entry.starts().isEmpty()) {
      // known start positions: one start box per team around that team's starts
      List<float[]> starts = new ArrayList<>(entry.starts());
      // Sorting by the team index in start[2] keeps each team's slots together, so allyOfSlot
      // lists team 0 first, then team 1, and so on.
      starts.sort(Comparator.comparingDouble(start -> start[2]));
      allyOfSlot = new int[starts.size()];
      int teamCount = 0;
      for (int i = 0; i < starts.size(); i++) {
        allyOfSlot[i] = (int) starts.get(i)[2];
        // The team count is the highest team index plus one, so team indices are expected to start
        // at 0.
        teamCount = Math.max(teamCount, allyOfSlot[i] + 1);
      }
      boxes = new float[teamCount][];
      for (int team = 0; team < teamCount; team++) {
        // Starting with an inverted box (left 1, right 0) lets the first start of the team set all
        // four edges through min and max.
        float left = 1, top = 1, right = 0, bottom = 0;
        for (float[] start : starts) {
          if ((int) start[2] == team) {
            left = Math.min(left, start[0]);
            right = Math.max(right, start[0]);
            top = Math.min(top, start[1]);
            bottom = Math.max(bottom, start[1]);
          }
        }
        // The box is padded by 0.09 of the map size on each side and clamped to 0..1. For example,
        // starts at x 0.2 and 0.3 give a box from 0.11 to 0.39.
        boxes[team] = new float[] {
            Math.max(0, left - 0.09f), Math.max(0, top - 0.09f),
            Math.min(1, right + 0.09f), Math.min(1, bottom + 0.09f)};
      }
    } else {
      int perTeam = (Integer) this.officialPerTeam.getValue();
      // Without known starts there are always two teams of perTeam slots each. The first perTeam
      // slots stay on team 0 and the rest go to team 1, so perTeam 4 gives 8 slots.
      allyOfSlot = new int[perTeam * 2];
      for (int i = perTeam; i < allyOfSlot.length; i++) {
        allyOfSlot[i] = 1;
      }
      Map<Integer, float[][]> known = this.startBoxes.get(entry.name().toLowerCase(Locale.ROOT));
      // Only a two-team box set fits here. Otherwise the default boxes are the left and right
      // quarter strips of the map.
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
    // The script file is named after the launch time in milliseconds, so each launch writes a new
    // file.
    Path scriptFile = data.resolve("neroxis_scripts").resolve("games").resolve("game-" + time + ".txt");
    try {
      Files.createDirectories(scriptFile.getParent());
      Files.writeString(scriptFile, script);
    } catch (IOException e) {
      this.createStatus.setText("Could not write the start script: " + e.getMessage());
      return;
    }
    if (!startEngine(scriptFile)) {
      return;
    }
    int teams = boxes.length;
    // For two teams the slots are split in half, with the larger half second. 8 slots give "4v4"
    // and 5 slots give "2v3".
    String format = teams == 2
        ? allyOfSlot.length / 2 + "v" + (allyOfSlot.length - allyOfSlot.length / 2)
        : allyOfSlot.length + " players, " + teams + " teams";
    String summary = (hosted
            ? "Hosted, " + humans.size() + " humans"
            : "Skirmish vs AI")
        + " · " + format;
    String name = this.gameName.getText().isBlank()
        ? "My game"
        : this.gameName.getText().trim().replace('\t', ' ');
    // A game with the same title on the same map replaces the older entry, and the new one goes to
    // the top of the list.
    this.games.removeIf(game -> game.title().equals(name) && game.mapName().equals(entry.name()));
    this.games.addFirst(new GameRecord(time, name, entry.archive().getFileName().toString(), entry.name(), summary,
        scriptFile.toString()));
    saveGames();
    showGames();
    if (this.createDialog != null) {
      this.createDialog.setVisible(false);
    }
    if (hosted) {
      // 8452 is the usual port; any other port means freeHostPort had to choose a different one.
      JOptionPane.showMessageDialog(this.frame,
          "The game is starting and waits for " + (humans.size() - 1) + " friend(s) on UDP port "
              + hostPort + (hostPort != 8452 ? " (8452 is in use on this PC)" : "") + ".\n"
              + "They join with \"Join game\": your IP address, port " + hostPort + " and their name:\n"
              + String.join(", ", humans.subList(1, humans.size())) + "\n"
              + "They need the same map, generated maps can be rebuilt from their code.",
          "Hosting", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private static String cleanName(String name, String fallback) {
    // Only ASCII letters, digits, underscore and square brackets are kept, so " a b!" becomes
    // "ab". A name that ends up empty is replaced by the fallback.
    String clean = name.trim().replaceAll("[^A-Za-z0-9_\\[\\]]", "");
    return clean.isEmpty() ? fallback : clean;
  }

  /** Photo backdrop: one image spread over the whole panel (cover), not tiled, under a dark veil. */
  static final class BackgroundPanel extends JPanel {
    private static final int PICTURE_WIDTH = 3840;
    private static final int PICTURE_HEIGHT = 2160;
    private static boolean missing;
    /** Alpha of the dark veil, set from the brightness slider (0–100). */
    private static volatile int veil = 35;

    static void setBrightness(int brightness) {
      // Brightness maps linearly to the veil alpha: 100 gives 0, 50 gives 70 and 0 gives 140. The
      // result is clamped to 0..215.
      veil = Math.max(0, Math.min(215, (int) Math.round((100 - brightness) * 1.4)));
    }

    private BufferedImage scaled;

    /** The active wallpaper and the fraction of screen resolution it is rendered at. */
    private BufferedImage artwork;
    private double artworkDetail = 0.25;

    void setArtwork(BufferedImage picture, double detail) {
      // The cached scaled image is dropped only when the picture or the detail actually changes,
      // which avoids rescaling on every repaint.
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
      // missing is static, so after the built-in picture has failed once no panel tries to load it
      // again. A wallpaper set with setArtwork is still painted.
      if (missing && this.artwork == null) {
        return;
      }
      Graphics2D g = (Graphics2D) graphics;
      // cover fit: scale the picture so it fills the panel; the buffer is sized to the device pixels (HiDPI scale
      // included) times the detail factor
      int pictureWidth = this.artwork != null ? this.artwork.getWidth() : PICTURE_WIDTH;
      int pictureHeight = this.artwork != null ? this.artwork.getHeight() : PICTURE_HEIGHT;
      // The larger of the two ratios fills the panel and crops the other axis. A 1920x1200 panel
      // with a 3840x2160 picture gives a scale of about 0.5556, drawn at 2134x1200.
      double scale = Math.max((double) getWidth() / pictureWidth, (double) getHeight() / pictureHeight);
      int width = (int) Math.ceil(pictureWidth * scale);
      int height = (int) Math.ceil(pictureHeight * scale);
      double device = g.getTransform().getScaleX();
      // the built-in background always uses full detail
      double detail = this.artwork != null ? this.artworkDetail : 1.0;
      // The buffer follows device pixels times the detail factor. At a HiDPI scale of 2 and detail
      // 0.25, a 2134-wide draw uses a buffer about 1067 pixels wide. The size is kept at least 1.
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
        BufferedImage full2 = full;
        // Each step halves the image but never goes below the target size; 3840 wide to 960 takes
        // two steps (1920, then 960). A picture already smaller than the target is never enlarged
        // here; drawImage stretches it when painting.
        while (full2.getWidth() > pixelWidth || full2.getHeight() > pixelHeight) {
          int nextWidth = Math.max(pixelWidth, full2.getWidth() / 2);
          int nextHeight = Math.max(pixelHeight, full2.getHeight() / 2);
          // The scaled picture is written to an RGB buffer with no alpha.
          BufferedImage smaller = new BufferedImage(nextWidth, nextHeight, BufferedImage.TYPE_INT_RGB);
          Graphics2D draw = smaller.createGraphics();
          draw.setRenderingHint(
              RenderingHints.KEY_INTERPOLATION,
              RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          draw.drawImage(full2, 0, 0, nextWidth, nextHeight, null);
          draw.dispose();
          full2 = smaller;
        }
        this.scaled = full2;
      }
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      // A wallpaper is centred. The built-in picture is aligned to the right edge, so any crop
      // happens on its left side.
      g.drawImage(this.scaled, this.artwork != null ? (getWidth() - width) / 2 : getWidth() - width, (getHeight() - height) / 2, width, height, null);
      if (this.artwork != null) {
        // wallpaper: veil lighter at the top, darker below; reduced detail darkens it further
        int extra = this.artworkDetail >= 1.0
            ? 0
            : 45;
        g.setPaint(new GradientPaint(0, 0, new Color(10, 12, 18, Math.min(235, Math.max(0, veil - 20 + extra))), 0,
            getHeight(), new Color(10, 12, 18, Math.min(245, veil + extra + 40))));
      } else {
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
    create.addActionListener(e -> openCreateGame(null));
    actions.add(create);

    JButton generateHere = new JButton("Generate map");
    generateHere.setFont(generateHere.getFont().deriveFont(Font.BOLD, 13f));
    generateHere.setPreferredSize(new Dimension(150, 36));
    generateHere.setToolTipText("Makes a new map right now (with the settings of the generator, a 4v4 when they are closed) "
        + "and shows it on the MAPS page; from there it can be played or hosted");
    generateHere.addActionListener(e -> {
      // Clicks are ignored while the main generator button is disabled, which is while a
      // generation is running.
      if (!this.generate.isEnabled()) {
        return;
      }
      // Default template settings are applied only while the generator settings (generatorGear)
      // are not open, so open settings take priority.
      if (!this.generatorGear) {
        applyDefaultTemplate();
      }
      generateHere.setEnabled(false);
      generateHere.setText("Generating...");
      generate(created -> {
        generateHere.setEnabled(true);
        generateHere.setText("Generate map");
        if (created != null) {
          // Navigation index 2 is the MAPS page. The search is cleared so the new map is not
          // filtered out before it is selected.
          navigation.get(2).doClick();
          this.search.setText("");
          this.library.setSelectedValue(created, true);
        } else {
          JOptionPane.showMessageDialog(this.frame,
              "The map could not be generated. The log on the MAPS page says why.");
        }
      });
    });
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
        // The official list is refreshed every 45 seconds, and only while that source is selected.
        this.officialGames = official.isSelected();
        if (this.officialGames) {
          loadOfficialBattles();
          this.officialRefresh.start();
        } else {
          this.officialRefresh.stop();
        }
        showGames();
      });
    }
    // Table mode is stored as the presence of a marker file in the home folder. A failed write or
    // delete is ignored, so the choice then only lasts for this session.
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
    this.playAgain.addActionListener(e -> {
      if (this.selectedTile != null) {
        this.selectedTile.open().run();
      }
    });
    this.removeGame.addActionListener(e -> {
      if (this.selectedTile != null) {
        // Removal relies on record equality, so every field has to match an entry in the list.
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

  /** A replay file in the demos folder, with the map and engine read from its file name. */
  private record Replay(
      Path file,
      long time,
      String map,
      String engine,
      long size) {}

  private Path replayFolder() {
    return Path.of(this.barFolder.getText().trim()).resolve("demos");
  }

  private void showReplays() {
    Replay selected = this.replayList.getSelectedValue();
    List<Replay> replays = new ArrayList<>();
    try (Stream<Path> files = Files.list(replayFolder())) {
      for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".sdfz")).toList()) {
        String name = file.getFileName().toString();
        // This strips the 5-character ".sdfz" suffix.
        name = name.substring(0, name.length() - 5);
        // With a limit of 3, the first two underscore-separated fields are skipped and the rest
        // stays whole. The last underscore then separates map from engine, so "x_y_Some_Map_e1"
        // gives map "Some_Map" and engine "e1". Without an underscore, the engine is empty.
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
    // Replays are ordered by the file's modification time, newest first.
    replays.sort(Comparator.comparingLong(Replay::time).reversed());
    this.replayModel.clear();
    replays.forEach(this.replayModel::addElement);
    // Entries are rebuilt on every refresh, so the previous selection is found again by its file
    // path. If it is gone, the newest replay is selected.
    if (selected != null) {
      replays.stream()
          .filter(replay -> replay.file().equals(selected.file()))
          .findFirst()
          .ifPresent(replay -> this.replayList.setSelectedValue(replay, true));
    }
    if (this.replayList.getSelectedValue() == null && !replays.isEmpty()) {
      this.replayList.setSelectedIndex(0);
    }
  }


}
