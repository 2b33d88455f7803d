package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class BarLauncher {

    static final Color BACKGROUND = new Color(18, 20, 25);
    static final Color CARD = new Color(30, 33, 41);
    static final Color CARD_BORDER = new Color(45, 49, 60);
    static final Color TEXT = new Color(226, 230, 237);
    static final Color MUTED = new Color(140, 148, 163);
    static final Color ACCENT = new Color(240, 150, 46);
    private final Path home = locateHome();

    private final JFrame frame = new JFrame("Eclipse");
    private final JComboBox<String> size = new JComboBox<>(SIZES);
    private final JTextField barFolder = new JTextField();
    private final JTextArea log = new JTextArea();
    private final List<MapEntry> allMaps = new ArrayList<>();
    /** Minimap icons by archive path, reused for the lists. */
    private final Map<Path, ImageIcon> thumbnails = new ConcurrentHashMap<>();
    // --- the games view ---
    /** The wrap panel with the game tiles. */
    private final JPanel tiles = new ScrollablePanel();

    private record GameRecord(long time, String title, String archive, String mapName, String summary, String script) {}

    /** One game tile: an open game of the server, a finished game in the history, or an official game. */
    private record Tile(String host, String players, boolean locked, List<String> people, Object key, String title, String mapName, String summary, String status,
                        Color statusColor, String details, String action, Runnable open, GameRecord record) {}

    /** The game history. */
    private final List<GameRecord> games = new ArrayList<>();
    private Tile selectedTile;
    /** Table view instead of the tile grid. */
    private boolean tableMode;
    /** The view of the games column: false takes the games from our own lobby, true from the official servers. */
    private boolean officialGames;
    /** The games of the official servers and their status text; filled in the background. */
    private volatile List<Tile> officialTiles = List.of();
    private volatile String officialNote = "Loading the games of the official servers...";
    private final JLabel gamePeople = new JLabel(" ");
    private JPanel gamePeopleCard;
    private JPanel gameDetailsPanel;
    /** The map name of the shown tile, to reload the preview only when it changes. */
    private String shownTileMap;
    private final JLabel onlineStatus = new JLabel();
    /** Set while an engine game runs. */
    private volatile boolean engineRunning;
    private final PreviewPanel gamePreview;
    private final JLabel gameTitle;
    private final JLabel gameDetails;
    private final JButton playAgain;
    private final JButton removeGame;

    private static final ImageIcon EMPTY_ICON = new ImageIcon(new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB));
    private final JList<Replay> replayList;
    private final PreviewPanel replayPreview;
    private final JLabel replayTitle;
    private final JLabel replayFacts;
    private final JButton watchReplay;

    private Path gamesFile() { return home.resolve("launcher-games.tsv"); }

    private void loadGames() {
        games.clear();
        try {
            if (Files.isRegularFile(gamesFile())) {
                for (String line : Files.readAllLines(gamesFile(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t");
                    // String.split drops trailing empty strings, so a line whose last fields are
                    // empty yields fewer than six parts and is skipped, as is any line with a
                    // stray tab.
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
        // The list is capped at 40 by dropping entries from the end, so only the first 40 are
        // written.
        while (games.size() > 40) {
            games.removeLast();
        }
        try {
            // Fields are joined by tabs, one game per line. A tab or line break inside a title or
            // path would split the record, and on load it fails the six-field check and is lost.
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
        if (tableMode) {
            tiles.setLayout(new BoxLayout(tiles, BoxLayout.Y_AXIS));
            tiles.setBorder(BorderFactory.createEmptyBorder(6, 22, 14, 10));
            tiles.add(new GameRow(null));
        } else {
            tiles.setLayout(new WrapLayout());
            tiles.setBorder(BorderFactory.createEmptyBorder(6, 14, 14, 6));
        }
        List<Tile> list = new ArrayList<>();
        if (officialGames) {
            // The volatile list is read once into a local, so the count and the tiles below come
            // from the same list even if the background loader replaces it meanwhile.
            List<Tile> official = officialTiles;
            int people = official.stream().mapToInt(tile -> tile.people().size()).sum();
            // An empty note means the official games have loaded and the summary is shown; any
            // other note, such as the loading text, replaces it.
            onlineStatus.setText(officialNote.isEmpty() ? "\u25cf  official servers  \u00b7  "
                    + official.size() + " games  \u00b7  " + people + " people" : officialNote);
            onlineStatus.setForeground(officialNote.isEmpty() ? new Color(92, 214, 110) : MUTED);
            for (Tile tile : official) {
                list.add(tile);
                tiles.add(tableMode ? new GameRow(tile) : new GameTile(tile));
            }
            Object key = selectedTile != null ? selectedTile.key() : null;
            // After the official list is rebuilt, the tile with the same key as before stays
            // selected. Otherwise the first tile is selected, or none when the list is empty.
            selectTile(list.stream().filter(tile -> tile.key().equals(key)).findFirst().orElse(list.isEmpty() ? null : list.getFirst()));
            tiles.revalidate();
            tiles.repaint();
            return;
        }
        LobbyClient client = lobby.client();
        if (client.isLoggedIn()) {
            // Battles without any user are left out of both the tiles and the open-games count.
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
                String players = battle.userCount() + (battle.userCount() == 1 ? " player" : " players")
                        + (battle.spectators > 1 ? ", " + (battle.spectators - 1) + " watching" : "");
                // The founder is left out of the people list, so the "n/16" count and the names
                // show only the others in the battle.
                List<String> people = battle.users.stream().filter(name -> !name.equalsIgnoreCase(battle.founder)).toList();
                // A locked or passworded battle is drawn as locked. The status text prefers "game
                // is running" when the founder is in game.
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
            // A game whose map is no longer installed still shows, marked red as "map is missing".
            boolean present = findMap(game.mapName()) != null;
            Tile tile = new Tile("you, offline", game.summary(), false, List.of(), game, game.title(), game.mapName(), game.summary(),
                    present ? "ready to play" : "map is missing", present ? new Color(92, 214, 110) : new Color(255, 96, 84),
                    new SimpleDateFormat("d MMM yyyy, HH:mm").format(new Date(game.time())), "PLAY AGAIN", () -> replay(game), game);
            list.add(tile);
            tiles.add(tableMode ? new GameRow(tile) : new GameTile(tile));
        }
        Object key = selectedTile != null ? selectedTile.key() : null;
        // The same reselection by key keeps the chosen lobby battle or history game across
        // refreshes. The key is "battle:" plus the id for battles and the GameRecord itself for
        // history games.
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
        // The very wide preferred width forces the heading onto a row of its own in the wrapping
        // tile layout.
        label.setPreferredSize(new Dimension(3000, 28));
        // In the table's BoxLayout the maximum height keeps the heading from stretching to fill
        // spare space.
        label.setMaximumSize(new Dimension(4000, 34));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private MapEntry findMap(String mapName) {
        return allMaps.stream().filter(entry -> entry.name().equalsIgnoreCase(mapName)).findFirst().orElse(null);
    }

    /** Shows the details of the selected tile in the details card. */
    private void selectTile(Tile tile) {
        Object previous = selectedTile != null ? selectedTile.key() : null;
        selectedTile = tile;
        playAgain.setEnabled(tile != null);
        if (gameDetailsPanel != null) {
            gameDetailsPanel.setVisible(tile != null);
        }
        // Only history games have a record, so only they can be removed; lobby and official tiles
        // hide the button.
        removeGame.setVisible(tile != null && tile.record() != null);
        if (tile == null) {
            gamePreview.setMap(null, List.of());
            gameTitle.setText(" ");
            gameDetails.setText(" ");
            // Reached when the list is empty; the card and the button fall back to their blank
            // state.
            gamePeopleCard.setVisible(false);
            playAgain.setText("PLAY");
        } else {
            MapEntry entry = findMap(tile.mapName());
            playAgain.setText(tile.action());
            // The title comes from other people's battles; with HTML disabled, a title starting
            // with "<html>" is shown as plain text instead of being rendered.
            gameTitle.putClientProperty("html.disable", Boolean.TRUE);
            gameTitle.setText(tile.title());
            String mapLabel = entry != null ? entry.label() : mapLabel(tile.mapName())
                    + (tile.record() != null ? " (map is missing)" : String.valueOf(tile.key()).startsWith("bar:") ? "" : " (downloads when you join)");
            boolean online = tile.record() == null;
            boolean officialGame = String.valueOf(tile.key()).startsWith("bar:");
            gameDetails.setText("<html><div style='width:220px'><span style='color:#8c94a3'>Beyond All Reason</span>"
                    + "<table cellpadding='1' cellspacing='0'>"
                    + "<tr><td width='22'>" + "\u25a7" + "</td><td>" + escapeHtml(mapLabel) + "</td></tr>"
                    + "<tr><td>" + "\u265f" + "</td><td>" + escapeHtml(tile.host()) + "</td></tr>"
                    + "<tr><td>" + "\u2687" + "</td><td>" + escapeHtml(online ? tile.players() + " players" : tile.summary()) + "</td></tr>"
                    + "<tr><td></td><td><span style='color:" + String.format("#%06x", tile.statusColor().getRGB() & 0xFFFFFF) + "'>" + escapeHtml(tile.status()) + "</span></td></tr>"
                    + "</table></div></html>");
            // The people card is shown for online tiles only, meaning lobby and official games;
            // history games have no people.
            gamePeopleCard.setVisible(online);
            StringBuilder people = new StringBuilder(officialGame
                    ? "<html><span style='color:#8c94a3'>A game on the official servers: "
                    + "it is joined with the lobby of Beyond All Reason.</span><br><br><b>People</b>"
                    : "<html><b>Players</b>");
            for (String name : tile.people()) {
                LobbyClient.User person = lobby.client().getUser(name);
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
                        // The image arrives later on the event thread. It is dropped if the user
                        // has meanwhile selected another tile, so a slow load never overwrites the
                        // newer preview.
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
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time. A null text becomes the word "null" through String.valueOf.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private void replay(GameRecord game) {
        // Tiles of lobby or official games carry no record, so their action cannot replay
        // anything.
        if (game == null) {
            return;
        }
        // Both the map and the saved start script must still exist before the engine is started.
        if (findMap(game.mapName()) == null || !Files.isRegularFile(Path.of(game.script()))) {
            JOptionPane.showMessageDialog(frame, "The map or the start script of this game is gone.");
            return;
        }
        startEngine(Path.of(game.script()));
    }

    static final Color LIVE_GAME = new Color(255, 206, 64);
    static final Color OPEN_GAME = new Color(92, 214, 110);
    static final Color LOCKED_GAME = new Color(232, 78, 70);

    /** An installed map archive; generated maps are shown under a readable label. */
    private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile, boolean generated) {
        @Override public String toString() { return name; }
        String label() { return generated ? mapLabel(name) : name; }
    }

    /** A recorded replay: file, date, map, engine version and file size. */
    private record Replay(Path file, long time, String map, String engine, long size) {}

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
                // An icon not yet in the cache falls back to a blank 52×52 image, so every row
                // keeps the same height and text position.
                label.setIcon(entry != null ? thumbnails.getOrDefault(entry.archive(), EMPTY_ICON) : EMPTY_ICON);
                label.setIconTextGap(12);
                label.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
                return label;
            }
        });
        JScrollPane scroll = new JScrollPane(replayList);
        scroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
        // The scroll step equals the fixed cell height of 46, so one wheel notch moves one replay.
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
            // A replay can only be watched with the engine that recorded it, looked up as
            // engine/recoil_<version>/spring.exe under the chosen game folder.
            boolean engineInstalled = Files.exists(Path.of(barFolder.getText().trim()).resolve("engine").resolve("recoil_" + replay.engine()).resolve("spring.exe"));
            // The map name comes from the replay file, so it is shown as plain text rather than
            // rendered as HTML.
            replayTitle.putClientProperty("html.disable", Boolean.TRUE);
            replayTitle.setText(entry != null ? entry.label() : replay.map());
            replayFacts.setText("<html><div style='width:220px'>"
                    + new SimpleDateFormat("EEEE, d MMMM yyyy, HH:mm").format(new Date(replay.time()))
                    + "<br>Engine " + escapeHtml(replay.engine()) + (engineInstalled ? "" : " <span style='color:#ff6054'>(not installed)</span>")
                    + (entry == null ? "<br><span style='color:#ff6054'>The map is not installed any more</span>" : "") + "</div></html>");
            watchReplay.setEnabled(engineInstalled && entry != null);
            // The old preview is cleared right away, so the previous map is not shown while the
            // new one loads.
            replayPreview.setMap(null, List.of());
            if (entry != null) {
                Thread loader = new Thread(() -> {
                    BufferedImage image = readPreview(entry);
                    SwingUtilities.invokeLater(() -> {
                        // The replay is compared by identity with the current selection, so a
                        // preview that finishes after the selection moved is discarded.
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
            // Only one engine game runs at a time; a click while one is running does nothing.
            if (replay != null && !engineRunning) {
                startEngine(replay.file(), replay.engine());
            }
        });
        folder.addActionListener(evt -> {
            try {
                // The folder is created first so the file browser always has something to open.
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
                // The list is reloaded even when the delete failed, so it shows what is actually
                // on disk.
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
}
