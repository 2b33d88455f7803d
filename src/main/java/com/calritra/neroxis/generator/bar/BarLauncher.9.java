package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class BarLauncher {

  static final Color BACKGROUND = new Color(0x12, 0x14, 0x19);
  static final Color CARD = new Color(0x1E, 0x21, 0x29);
  static final Color CARD_BORDER = new Color(0x2D, 0x31, 0x3C);
  static final Color TEXT = new Color(0xE2, 0xE6, 0xED);
  static final Color MUTED = new Color(0x8C, 0x94, 0xA3);
  static final Color ACCENT = new Color(0xF0, 0x96, 0x2E);
  private final Path home = locateHome();
  private final JFrame frame = new JFrame("Eclipse");
  private final List<JToggleButton> formatButtons = new ArrayList<>();
  private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
  private final JComboBox<String> teams = new JComboBox<>(new String[]{"2 teams", "3 teams", "4 teams",
      "Free for all"});
  private final JComboBox<String> size = new JComboBox<>(BarLauncher.SIZES);
  private final JComboBox<String> terrain = new JComboBox<>(BarLauncher.TERRAIN_STYLES);
  private final JButton generate = new JButton("GENERATE MAP");
  private final JProgressBar progress = new JProgressBar();
  private JDialog createDialog;
  private boolean generatorGear;
  private Runnable createUpdate;
  private JComponent createTypeColumn;
  private final JComboBox<String> createFilter;
  private final JComboBox<String> createSort;
  private final JComboBox<String> createGameType;
  private final JComboBox<String> createTerrain;
  private final JComboBox<String> createSize;
  private final JComboBox<String> createPlayers;
  private volatile Map<String, OfficialMap> officialInfo;
  private final JComboBox<String> createVersions;
  private boolean fillingVersions;
  private volatile Map<String, String> officialMaps;
  private final Properties versionChoices;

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

  private final JTextField gameName;
  private final JComboBox<String> gameMode;
  private final JTextField playerName;
  private final JSpinner officialPerTeam;
  private final JLabel officialLabel;
  private final JTextField createSearch;
  private final DefaultListModel<MapEntry> createModel;
  private final JList<MapEntry> createList;
  private final PreviewPanel createPreview;
  private final JLabel createMapTitle;
  private final JLabel createMapDetails;
  private final JLabel createStatus;
  private final JButton createGame;
  private final JButton generateOnly;
  private static final MapEntry GENERATOR_ENTRY = new MapEntry(null, "Map generator",
      "A new random map with the settings on the right", List.of(), "", true);

  /** A map in the list of the create dialog; generated maps show a readable label. */
  private record MapEntry(Path archive, String name, String description,
                          List<float[]> starts, String mapFile, boolean generated) {
    @Override
    public String toString() {
      return name;
    }

    String label() {
      return generated ? mapLabel(name) : name;
    }
  }

  private void buildCreateDialog() {
    // The dialog is modal unless the neroxis.launcher.screenshot system property is set, so with
    // that property the caller of setVisible is not blocked.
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

    var gameType = new JList<>(new String[] {"Online game", "Offline skirmish vs AI"});
    gameType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    gameType.setBackground(CARD);
    gameType.setFixedCellHeight(30);
    gameType.setSelectedIndex(gameMode.getSelectedIndex());
    gameType.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(
          JList<?> list, Object value, int index, boolean selected, boolean focused) {
        var label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, false);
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
    generatorGear = Files.exists(home.resolve(".generator-settings-open"));
    // Defaults of a generated map: a 4v4 of two teams.
    playersPerTeam.setValue(4);
    teams.setSelectedIndex(0);
    // Only the format button labelled 4v4 stays selected, matching 4 players per team with two
    // teams.
    formatButtons.forEach(button -> button.setSelected(button.getText().equals("4v4")));
    generatorColumn.setVisible(generatorGear);

    // column 3: search, filters and the map list
    createSearch.putClientProperty("JTextField.placeholderText", "Search...");
    createSearch.putClientProperty("JTextField.showClearButton", true);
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
        label.setText(entry == GENERATOR_ENTRY ? "★  Generate map" : entry.label());
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 6));
        if (entry != GENERATOR_ENTRY) return label;
        if (!selected) label.setForeground(ACCENT);
        var gear = new JLabel("\u2699"); // gear sign
        gear.setFont(gear.getFont().deriveFont(18f));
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
      // Index 0 is skipped, so a random pick never lands on the first entry; with only that entry
      // nothing happens. For 5 entries the pick is 1 + a value from 0 to 3, so an index from 1 to
      // 4.
      if (createModel.size() > 1) {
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
    createSort.addActionListener(e -> filterCreateList());
    createSort.setToolTipText("Most played: how often a map was played on this server");
    var filters = new JPanel(new GridLayout(3, 2, 6, 6));
    filters.setOpaque(false);
    filters.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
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
      if (fillingVersions || current == null || createVersions.getSelectedItem() == null) return;
      var wanted = String.valueOf(createVersions.getSelectedItem());
      // Re-picking the version already shown changes nothing and writes nothing.
      if (wanted.equalsIgnoreCase(current.name())) return;
      var base = baseName(wanted);
      // Picking the newest version (a name the server lists as official) removes the stored
      // override; any other pick is stored under its base name and written to disk at once, and a
      // failed write keeps the choice in memory only.
      if (officialMaps.containsKey(wanted.toLowerCase(Locale.ROOT))) {
        // back to the newest version is the default, not a choice worth keeping
        versionChoices.remove(base);
      } else {
        versionChoices.setProperty(base, wanted);
      }
      try (Writer writer = Files.newBufferedWriter(versionChoicesFile())) {
        versionChoices.store(writer, "Versions of maps the player chose over the newest one");
      } catch (IOException ignored) {
      }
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

    // Re-derives every part of the dialog that depends on the selected entry, the game mode, room
    // mode and the gear state; it runs on each list selection, each game mode change, each gear
    // click and once at the end of construction, so anything it reads must already be built before
    // the first run at the end of this method.
    Runnable update = () -> {
      var entry = createList.getSelectedValue();
      var generator = entry == GENERATOR_ENTRY;
      // The same dialog changes the map of a room when its title is "Change map".
      var roomMode = createDialog != null && "Change map".equals(createDialog.getTitle());
      var online = roomMode || gameMode.getSelectedIndex() == 0;
      typeHint.setText("<html><div style='width:165px'>" + (online
          ? "A public room on the server. Everybody can join, AIs and teams are set up in the room."
          : "Starts right away on this computer against the AI.") + "</div></html>");
      offlineCard.setVisible(!online);
      officialCard.setVisible(!online && entry != null && !generator && entry.starts().isEmpty());
      createGame.setText(roomMode ? "Change map" : online ? "Create" : "Start skirmish");
      // generating without starting only exists for an offline skirmish on the generator entry
      generateOnly.setVisible(generator && !roomMode && !online);
      // Creation follows the enabled state of the main generate button, so while a generation runs
      // (that button disabled) neither a game nor a map change can be started from this dialog.
      createGame.setEnabled(entry != null && generate.isEnabled());
      setTreeEnabled(generatorOptions, generator && generate.isEnabled());
      // The width only changes when the column visibility actually flips, so ordinary selection
      // changes do not resize or recenter a dialog the player may have moved; 1320 fits the extra
      // 350 wide generator column, 980 does not.
      if (generatorColumn.isVisible() != generatorGear) {
        generatorColumn.setVisible(generatorGear);
        createDialog.setSize(generatorGear ? 1320 : 980, 800);
        createDialog.setLocationRelativeTo(frame);
      }
      // versions of the selected map; filling the box does not count as the player's choice
      var versions = versionsOf(entry);
      // The flag makes the version box listener ignore the events fired by removeAllItems, addItem
      // and setSelectedItem, which would otherwise be stored as the player's choice; it must be
      // reset after the box is filled.
      fillingVersions = true;
      createVersions.removeAllItems();
      versions.forEach(version -> createVersions.addItem(version.name()));
      if (entry != null) {
        createVersions.setSelectedItem(entry.name());
      }
      // A single version gives nothing to choose, so the box only shows for two or more.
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
        // The preview is cleared first so that, when no sigil image is available, the placeholder
        // shows instead of the previous map's picture.
        createPreview.setMap(null, List.of());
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
        // Clears the old picture at once; the loader thread fills it in later.
        createPreview.setMap(null, List.of());
        var loader = entry.archive() == null
            ? new Thread(() -> {
                var picture = info != null ? officialPreview(info) : null;
                SwingUtilities.invokeLater(() -> {
                  // Each selection starts its own thread, and threads can finish out of order; the
                  // identity check drops results for an entry that is no longer selected, so a
                  // slow, older load cannot overwrite the current preview.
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
              // Official maps already show the facts known for them, so the archive's size and
              // start count only replace the text for other maps.
              if (!official) {
                mapFacts.setText("<html>"
                    + (mapSize != null ? "\u26F6 " + mapSize[0] + " x " + mapSize[1] : "")
                    + (entry.starts().isEmpty() ? "" : " &nbsp; \u265F " + entry.starts().size() + " players")
                    + "</html>");
              }
            }
          });
        }, "create-preview");
        // Daemon threads keep a pending preview read from holding the JVM open after the window
        // closes.
        loader.setDaemon(true);
        loader.start();
      }
      typeColumn.revalidate();
    };
    createList.addListSelectionListener(e -> update.run());
    createList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        int index = createList.locationToIndex(event.getPoint());
        // the click must land on the gear itself, not merely on the entry,
        // or every selection of the entry would flip the settings
        if (index >= 0 && createModel.get(index) == GENERATOR_ENTRY
            && event.getX() >= createList.getWidth() - 40) {
          var cell = createList.getCellBounds(index, index);
          if (cell.contains(event.getPoint())) {
            // The gear state is kept across runs by the presence of a marker file in the home
            // folder; failing to write or delete it only loses the saved state, the toggle still
            // applies for this session.
            generatorGear = !generatorGear;
            try {
              if (generatorGear) {
                Files.writeString(home.resolve(".generator-settings-open"), "");
              } else {
                Files.deleteIfExists(home.resolve(".generator-settings-open"));
              }
            } catch (IOException ignored) {
            }
            // Reselecting the generator entry keeps the selection on it after the click, and
            // update runs explicitly because the selection may not have changed and so fires no
            // listener.
            createList.setSelectedValue(GENERATOR_ENTRY, true);
            update.run();
            createList.repaint();
            return;
          }
        }
      }
    });
    gameType.addListSelectionListener(e -> {
      // The comparison stops the two selections from re-triggering each other; gameMode's own
      // listener then runs update.
      if (gameType.getSelectedIndex() >= 0 && gameType.getSelectedIndex() != gameMode.getSelectedIndex()) {
        gameMode.setSelectedIndex(gameType.getSelectedIndex());
      }
    });
    gameMode.addActionListener(e -> update.run());
    // Registered before the generating listener, so the default template is applied before
    // generation starts; the order of these two listeners matters.
    generateOnly.addActionListener(e -> {
      // without the generator settings open, the default template is used
      if (!generatorGear) applyDefaultTemplate();
    });
    generateOnly.addActionListener(e -> generate(created -> {
      if (created != null) {
        createList.setSelectedValue(created, true);
      }
    }));
    createGame.addActionListener(e -> {
      var entry = createList.getSelectedValue();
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
      if (entry == GENERATOR_ENTRY && !generatorGear) {
        applyDefaultTemplate();
      }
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
    // The list is filled before the first update so that update sees the initial selection state.
    filterCreateList();
    update.run();
    createUpdate = update;

    createDialog.setContentPane(root);
    // The same widths as in update, chosen from the stored gear state on first opening.
    createDialog.setSize(generatorGear ? 1320 : 980, 800);
  }

}
