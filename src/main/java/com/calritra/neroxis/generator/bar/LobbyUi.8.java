package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class LobbyUi implements LobbyClient.Listener {

    private static final Color ONLINE = new Color(0x5c, 0xd6, 0x6e);
    private static final Color BUSY = new Color(0xff, 0xaa, 0x3c);
    private static final Color ERROR = new Color(0xff, 0x60, 0x54);
    private Font barFont;
    private JLabel ownRow;
    private final Host host;

    private final LobbyClient client = new LobbyClient(this);
    private final JButton badge = new JButton("Sign in");
    private int roomsJoined;
    private int artworkBattle = -1;

    private final JLabel roomTitle = new JLabel(" ");
    private final JLabel roomMap = new JLabel(" ");
    private final JLabel mapStatus = new JLabel(" ");
    private final BarLauncher.PreviewPanel roomPreview = new BarLauncher.PreviewPanel("Map preview");
    private final JTextPane roomChat = chatPane();
    private final JToggleButton readyButton = new JToggleButton("READY");
    private final JToggleButton spectateButton = new JToggleButton("Spectate");
    private final JLabel gameStatus = new JLabel(" ");
    private final JLabel engineStatus = new JLabel(" ");
    private String shownEngine;
    private String downloadingEngine;
    private boolean engineReady;
    private final JLabel boxStatus = new JLabel(" ");
    private JToggleButton playToggle;
    private final JLabel optionsLabel = new JLabel(" ");
    private String boss;
    private List<ModOptions.Option> gameOptions;
    private long generatingSince;
    private String generatingFrom;
    private final JPanel voteBar = new BarLauncher.Surface(new BorderLayout(12, 0), new Color(0x34, 0x2c, 0x1e), 16);
    private String shownMap;
    private String downloadingMap;
    private String shownGame;
    private String downloadingGame;
    private boolean mapReady;
    private boolean gameReady;
    private int pendingRoom = -1;

    private JComponent personRow(LobbyClient.Participant participant, boolean player) {
        // A participant with an owner is an AI; AIs get no flag, rating or badge.
        boolean ai = participant.owner != null;
        LobbyClient.User user = client.getUser(participant.name);
        String mark = !player
                ? "<span style='color:#8c94a3'>&#9679;</span>"
                : ai ? "<span style='color:#8c94a3'>&#9881;</span>" : readyMark(participant.ready());
        boolean isBoss = boss != null && boss.equalsIgnoreCase(participant.name);
        String skill = !ai && flag("show.ratings", true) ? client.getSkill(participant.name) : "";
        JLabel label = new JLabel("<html><table cellpadding='0' cellspacing='0'><tr>"
                + "<td valign='middle' style='padding-right:6px' nowrap>" + mark + "</td>"
                + (!ai && user != null && flag("show.flags", true) ? image(flag(user.country), 20, 14) : "")
                + (skill.isEmpty() ? "" : "<td valign='middle' style='padding-right:6px;color:#e2b23e' nowrap>"
                + skill + "</td>")
                + (player ? image(factionBadge(participant.side()), 18, 18) : "")
                + "<td valign='middle' nowrap>" + escape(participant.name)
                + (ai ? "" : badgeHtml(participant.name))
                + (isBoss ? " <span style='color:#f0c040'>&#9819;</span>" : "")
                + (noteOf(participant.name).isEmpty() ? "" : " <span style='color:#8c94a3'>&#9998;</span>")
                + (ai ? " <span style='color:#8c94a3'>AI of " + escape(participant.owner) + "</span>" : "")
                + (user != null && user.inGame() ? " <span style='color:#ffaa3c'>in game</span>" : "") + "</td>"
                + "</tr></table></html>");
        label.setForeground(personColour(participant.name, BarLauncher.TEXT));
        // The row of the signed-in user is kept so it can be found again later.
        if (participant.name.equalsIgnoreCase(client.getUserName())) {
            ownRow = label;
        }
        label.setFont(barFont(label.getFont(), 13.5f));
        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 2, 4));
        label.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        label.setMaximumSize(new Dimension(4000, 26));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (!noteOf(participant.name).isEmpty()) {
            label.setToolTipText("<html><div style='width:280px'>Your note: "
                    + escape(noteOf(participant.name)) + "</div></html>");
        }
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                JPopupMenu menu = new JPopupMenu();
                String name = participant.name;
                if (ai) {
                    if (participant.owner.equalsIgnoreCase(client.getUserName())) {
                        menu.add(item("Remove", () -> client.removeBot(name)));
                    } else {
                        menu.add(item("AI of " + participant.owner, () -> {
                        }));
                    }
                } else if (name.equalsIgnoreCase(client.getUserName()) && player) {
                    String legion = client.getModOptions().getOrDefault("experimentallegionfaction", "0");
                    String[] factions = {"Armada", "Cortex", "Random", "Legion"};
                    // Legion is offered as a fourth faction only when the mod option is "1" or
                    // "true".
                    for (int side = 0; side < (legion.equals("1") || legion.equalsIgnoreCase("true") ? 4 : 3);
                         side++) {
                        int chosen = side;
                        JMenuItem faction = item("Play " + factions[side], () -> client.setSide(chosen));
                        Path badge = factionBadge(side);
                        if (badge != null) {
                            faction.setIcon(new ImageIcon(new ImageIcon(badge.toString()).getImage()
                                    .getScaledInstance(18, 18, Image.SCALE_SMOOTH)));
                        }
                        menu.add(faction);
                    }
                    menu.addSeparator();
                } else if (!name.equalsIgnoreCase(client.getUserName())) {
                    menu.add(item("Message", () -> whisperTo(name)));
                    menu.add(item("Ring", () -> client.ring(name)));
                    if (client.getFriends().contains(name)) {
                        menu.add(item("Unfriend", () -> client.removeFriend(name)));
                    } else {
                        menu.add(item("Friend", () -> client.requestFriend(name)));
                    }
                    menu.add(item("Ignore", () -> client.ignore(name)));
                    addSocialItems(menu, name);
                }
                // Host votes are offered only while the room has no boss; kick and host moves only
                // to the boss, and never against themselves.
                if (boss == null && !ai) {
                    menu.addSeparator();
                    menu.add(item(name.equalsIgnoreCase(client.getUserName())
                            ? "Vote: make me host" : "Vote: make host",
                            () -> client.sayBattle("!cv boss " + name)));
                }
                if (boss != null && boss.equalsIgnoreCase(client.getUserName())
                        && !name.equalsIgnoreCase(client.getUserName())) {
                    menu.addSeparator();
                    if (ai) {
                        menu.add(item("Kick AI", () -> client.sayBattle("!kickai " + name)));
                    } else {
                        menu.add(item("Kick", () -> client.sayBattle("!kick " + name)));
                        menu.add(item("Ban from this room", () -> client.sayBattle("!kickban " + name)));
                        menu.add(item("Make host", () -> client.sayBattle("!boss " + name)));
                    }
                }
                menu.add(item("Copy Name", () -> Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(name), null)));
                menu.show(label, event.getX(), event.getY());
            }
        });
        return label;
    }

    private void addAi() {
        // At least two teams are counted even without start boxes; players on higher ally teams
        // are ignored.
        int teamsWanted = Math.max(2, client.getStartBoxes().size());
        int[] counts = new int[teamsWanted];
        for (LobbyClient.Participant p : client.getParticipants()) {
            if (p.player() && p.allyTeam() < teamsWanted) {
                counts[p.allyTeam()]++;
            }
        }
        int smallest = 0;
        // The new AI joins the emptiest team; ties go to the lowest team number.
        for (int team = 1; team < teamsWanted; team++) {
            if (counts[team] < counts[smallest]) {
                smallest = team;
            }
        }
        client.addBot(smallest);
    }

    private void removeAi() {
        String mine = null;
        // When several AIs are yours, the last one listed is removed.
        for (LobbyClient.Participant participant : client.getParticipants()) {
            if (participant.owner != null && participant.owner.equalsIgnoreCase(client.getUserName())) {
                mine = participant.name;
            }
        }
        if (mine != null) {
            client.removeBot(mine);
        } else {
            append(roomChat, null, "There is no AI of yours in this room (ask its owner or the host: !kick <name>)",
                    BarLauncher.MUTED);
        }
    }

    void sayInRoom(List<String> lines) {
        LobbyClient.Battle battle = client.getJoinedBattle();
        if (battle == null) {
            return;
        }
        // The index sits in an array so the timer lambda can advance it; lines go out 1.2 s apart,
        // the first at once, and stop if the room is left.
        int[] next = {0};
        Timer sender = new Timer(1200, null);
        sender.addActionListener(e -> {
            if (next[0] < lines.size() && client.getJoinedBattle() != null) {
                client.sayBattle(lines.get(next[0]++));
            } else {
                sender.stop();
            }
        });
        sender.setInitialDelay(0);
        sender.start();
    }

    void joinAndSay(LobbyClient.Battle battle, List<String> lines) {
        pendingRoom = battle.id;
        pendingLines = new ArrayList<>(lines);
        // A "!genmap" line starts the generating state before joining, with the room's current map
        // as the one to move away from.
        if (lines.stream().anyMatch(line -> line.startsWith("!genmap"))) {
            generatingSince = System.currentTimeMillis();
            generatingFrom = battle.map;
        }
        join(battle);
    }

    private List<String> pendingLines = new ArrayList<>();

    void join(LobbyClient.Battle battle) {
        if (!requirePrime("join a game")) {
            return;
        }
        String password = null;
        if (battle.passworded) {
            password = JOptionPane.showInputDialog(host.frame(), "Password of \"" + battle.title + "\":");
            // Cancelling the password dialog cancels the join.
            if (password == null) {
                return;
            }
        }
        roomChat.setText("");
        client.joinBattle(battle.id, password);
        String joinAs = setting("joinstate", "last");
        // Joining as spectator applies either when set so, or when "last" is set and the last room
        // was spectated.
        if (joinAs.equals("spectator") || joinAs.equals("last") && flag("last.spectator", false)) {
            client.setPlayer(false);
        }
    }

    private void updateRoom() {
        LobbyClient.Battle artworkRoom = client.getJoinedBattle();
        // The join count and artwork only advance when the joined battle id changes, so repeated
        // updates for the same room count once; -1 means no room has been counted yet.
        if (artworkRoom != null && artworkRoom.id != artworkBattle) {
            artworkBattle = artworkRoom.id;
            roomsJoined++;
        }
        updateArtwork();
        LobbyClient.Battle battle = client.getJoinedBattle();
        host.showRoom(battle != null);
        if (battle == null) {
            shownMap = null;
            shownGame = null;
            shownEngine = null;
            boss = null;
            // A generating marker survives leaving a room only while a join is pending, so the map
            // generation started by joinAndSay still shows once the new room opens.
            if (pendingRoom < 0) {
                generatingSince = 0;
            }
            voteBar.setVisible(false);
            return;
        }
        // Game and engine are checked only when they change, so updates do not restart checks or
        // downloads.
        if (!battle.game.equals(shownGame)) {
            shownGame = battle.game;
            checkGame(battle.game);
        }
        if (!battle.engine.equals(shownEngine)) {
            shownEngine = battle.engine;
            checkEngine(battle.engine);
        }
        // The founder and AIs are not counted as humans.
        int humans = (int) client.getParticipants().stream()
                .filter(p -> p.owner == null && !p.name.equalsIgnoreCase(battle.founder)).count();
        // The title comes from other users, so HTML rendering is turned off for it.
        roomTitle.putClientProperty("html.disable", Boolean.TRUE);
        roomTitle.setText(battle.title);
        if (playToggle != null) {
            int position = client.queuePosition();
            playToggle.setText(position > 0 ? "In queue  #" + position : "Play");
            playToggle.setToolTipText(position > 0
                    ? "The game is full. You play as soon as it is your turn,"
                    + " Spectating leaves the line." : null);
            if (client.isPlayer()) {
                playToggle.setSelected(true);
            } else {
                spectateButton.setSelected(true);
            }
        }
        // Lines queued by joinAndSay are sent once the room has been joined
        if (battle.id == pendingRoom && !pendingLines.isEmpty()) {
            List<String> lines = pendingLines;
            // A fresh list replaces the queue before pendingRoom is cleared, so a later joinAndSay
            // never shares or loses lines with this batch; each line goes out 1.5 s apart and
            // sending stops as soon as the room is left.
            pendingLines = new ArrayList<>();
            pendingRoom = -1;
            int[] next = {0};
            Timer setup = new Timer(1500, null);
            setup.addActionListener(e -> {
                if (next[0] < lines.size() && client.getJoinedBattle() != null) {
                    client.sayBattle(lines.get(next[0]++));
                } else {
                    setup.stop();
                }
            });
            setup.start();
        }
        readyButton.setSelected(client.isReady());
        spectateButton.setSelected(!client.isPlayer());
        showTeams(battle);
        Map<String, String> set = client.getModOptions();
        String rankedValue = set.getOrDefault("ranked_game", "1");
        boolean ranked = rankedValue.equals("1") || rankedValue.equalsIgnoreCase("true");
        StringBuilder optionText = new StringBuilder("<html>Ranked Game: <font color='"
                + (ranked ? "#5cd66e" : "#f0c040") + "'>" + (ranked ? "Yes" : "No") + "</font><br>");
        int shown = 0;
        // Options are listed only once the room has sent mod options; ranked, hidden sections,
        // dummy keys, defaults and unknown list values are skipped, and past 14 shown items "..."
        // is added.
        for (ModOptions.Option option : set.isEmpty() ? List.<ModOptions.Option>of() : gameOptions()) {
            String value = set.get(option.key().toLowerCase(Locale.ROOT));
            if (value == null || option.key().equalsIgnoreCase("ranked_game")
                    || HIDDEN_SECTIONS.contains(option.section()) || option.key().startsWith("dummy")
                    || sameValue(value, option.def())
                    || (option.type().equals("list") && !option.items().containsKey(value))) {
                continue;
            }
            if (++shown > 14) {
                break;
            }
            String text = option.type().equals("bool")
                    ? (value.equals("1") || value.equalsIgnoreCase("true") ? "Yes" : "No")
                    : option.items().getOrDefault(value, value);
            optionText.append(option.name()).append(": <font color='#f0c040'>")
                    .append(escape(text)).append("</font><br>");
        }
        optionsLabel.setText(optionText.append(shown > 14 ? "..." : "").append("</html>").toString());
        Map<Integer, float[]> boxes = client.getStartBoxes();
        roomPreview.setBoxes(boxes);
        boxStatus.setForeground(boxes.isEmpty() ? BUSY : ONLINE);
        boxStatus.setText(boxes.isEmpty() ? "No start boxes" : "\u2714 " + boxes.size() + " start boxes");
        // Generation is taken as finished after 150 s or once the room's map differs from the map
        // it started from, whichever comes first; e.g. started at t=0, at t=150001 ms the normal
        // preview returns.
        if (generatingSince > 0 && (System.currentTimeMillis() - generatingSince > 150_000
                || (generatingFrom != null && !battle.map.equals(generatingFrom)))) {
            generatingSince = 0;
        }
        // While a map is being generated shownMap is cleared, so the finished map is always seen
        // as new and checked once generation ends.
        if (generatingSince > 0) {
            shownMap = null;
            roomPreview.setMap(BarLauncher.sigil(battle.title + battle.id), List.of());
            roomPreview.setMarks(BarInstall.Marks.NONE);
            roomPreview.setBoxes(Map.of());
            boxStatus.setText(" ");
            showGeneratingProgress();
            if (!generatingTick.isRunning()) {
                generatingTick.start();
            }
            return;
        }
        generatingTick.stop();
        generatingBar.setVisible(false);
        roomPreview.setPlaceholder("Map preview");
        if (!battle.map.equals(shownMap)) {
            shownMap = battle.map;
            String mapName = battle.map;
            roomMap.setText(BarLauncher.mapLabel(mapName));
            roomPreview.setMap(null, List.of());
            checkMap(mapName);
        }
    }

    private void checkMap(String mapName) {
        if (host.hasMap(mapName)) {
            mapReady = true;
            // Sync is reported only when map, game and engine are all ready.
            client.setSynced(mapReady && gameReady && engineReady);
            mapStatus.setForeground(ONLINE);
            mapStatus.setText("\u2714 Map Ready");
            Thread loader = new Thread(() -> {
                BufferedImage image = host.mapImage(mapName);
                BarInstall.Marks marks = host.mapMarks(mapName);
                SwingUtilities.invokeLater(() -> {
                    // The image loads off the event thread; it is applied only if the room still
                    // shows this map, so a slow load can never overwrite a newer preview.
                    if (mapName.equals(shownMap)) {
                        roomPreview.setMap(image, List.of());
                        roomPreview.setMarks(marks);
                    }
                });
            }, "room-preview");
            loader.setDaemon(true);
            loader.start();
            return;
        }
        mapReady = false;
        client.setSynced(false);
        // Only one download runs per map; a repeated update while it runs keeps the existing
        // progress text and thread.
        if (mapName.equals(downloadingMap)) {
            return;
        }
        downloadingMap = mapName;
        mapStatus.setForeground(BUSY);
        mapStatus.setText("Downloading the map...");
        Thread download = new Thread(() -> {
            String error = download("--download-map", mapName, mapStatus, "Downloading the map... ");
            SwingUtilities.invokeLater(() -> {
                // The marker is cleared on the event thread whatever the result, so a failed map
                // can be tried again on the next change.
                downloadingMap = null;
                if (error == null) {
                    host.mapsChanged();
                    if (mapName.equals(shownMap)) {
                        // A finished download is checked again rather than trusted, since the tool
                        // can succeed without the map appearing.
                        checkMapAfterDownload(mapName);
                    }
                } else if (mapName.equals(shownMap)) {
                    mapStatus.setForeground(ERROR);
                    mapStatus.setText("<html>Could not download the map: " + escape(error) + "</html>");
                }
            });
        }, "map-download");
        download.setDaemon(true);
        download.start();
    }

    private void checkMapAfterDownload(String mapName) {
        if (host.hasMap(mapName)) {
            checkMap(mapName);
        } else {
            mapStatus.setForeground(ERROR);
            mapStatus.setText("The download finished, but the map is not there");
        }
    }

    private void checkGame(String gameName) {
        gameReady = isGameInstalled(gameName);
        client.setSynced(mapReady && gameReady && engineReady);
        if (gameReady) {
            gameStatus.setForeground(ONLINE);
            gameStatus.setText("\u2714 Game Ready");
            return;
        }
        // A repeated check of the same game while it downloads does nothing, so at most one update
        // thread runs per game name.
        if (gameName.equals(downloadingGame)) {
            return;
        }
        downloadingGame = gameName;
        gameStatus.setForeground(BUSY);
        gameStatus.setText("Updating the game to " + gameName.replace("Beyond All Reason ", "") + "...");
        Thread download = new Thread(() -> {
            String error = download("--download-game", gameName, gameStatus, "Updating the game... ");
            SwingUtilities.invokeLater(() -> {
                downloadingGame = null;
                // Results for a game the room no longer shows are dropped so they cannot overwrite
                // the current status.
                if (gameName.equals(shownGame)) {
                    if (error == null && isGameInstalled(gameName)) {
                        checkGame(gameName);
                    } else {
                        gameStatus.setForeground(ERROR);
                        gameStatus.setText("<html>Could not update the game: "
                                + (error != null ? escape(error) : "not found") + "</html>");
                    }
                }
            });
        }, "game-download");
        download.setDaemon(true);
        download.start();
    }

    private void checkEngine(String version) {
        Path folder = host.barData().resolve("engine").resolve("recoil_" + version);
        engineReady = Files.isRegularFile(folder.resolve("spring.exe"));
        client.setSynced(mapReady && gameReady && engineReady);
        if (engineReady) {
            engineStatus.setForeground(ONLINE);
            engineStatus.setText("\u2714 Engine " + version);
            return;
        }
        // The version goes into a URL and a folder name, so anything outside 3 to 40 letters,
        // digits, dots, underscores or hyphens is refused before any download.
        if (!version.matches("[0-9A-Za-z._-]{3,40}")) {
            engineStatus.setForeground(ERROR);
            engineStatus.setText("Unknown engine version " + version);
            return;
        }
        // Only one engine download runs per version at a time.
        if (version.equals(downloadingEngine)) {
            return;
        }
        downloadingEngine = version;
        engineStatus.setForeground(BUSY);
        engineStatus.setText("Downloading the engine " + version + "...");
        Thread download = new Thread(() -> {
            String error = downloadEngine(version, folder);
            SwingUtilities.invokeLater(() -> {
                downloadingEngine = null;
                // The result is applied only if the room still uses this engine; the recursive
                // check then sets engineReady from the installed file.
                if (version.equals(shownEngine)) {
                    if (error == null) {
                        checkEngine(version);
                    } else {
                        engineStatus.setForeground(ERROR);
                        engineStatus.setText("<html>Could not get the engine: " + escape(error)
                                + "<br>Start the official BAR launcher once, it installs it too.</html>");
                    }
                }
            });
        }, "engine-download");
        download.setDaemon(true);
        download.start();
    }

    private String downloadEngine(String version, Path folder) {
        Path sevenZip = BarInstall.sevenZip(host.barData());
        if (sevenZip == null) {
            return "the 7-Zip of the BAR launcher was not found";
        }
        String url = "https://github.com/beyond-all-reason/RecoilEngine/releases/download/"
                + version + "/recoil_" + version + "_amd64-windows.7z";
        Path archive = null;
        try {
            archive = Files.createTempFile("recoil-" + version, ".7z");
            HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(15)).build();
            HttpResponse<InputStream> response = http.send(
                    HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                return "the download server answered " + response.statusCode();
            }
            // Content-Length may be absent; -1 then hides the "of N MB" total.
            long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            try (InputStream in = response.body();
                    OutputStream out = Files.newOutputStream(archive)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                long shown = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress is posted about every 2 MB to avoid flooding the event thread; e.g.
                    // 45 MB of 120 shows as "45 of 120 MB".
                    if (done - shown > 2_000_000) {
                        shown = done;
                        String text = "Downloading the engine " + version + "... " + done / 1_000_000
                                + (total > 0 ? " of " + total / 1_000_000 : "") + " MB";
                        SwingUtilities.invokeLater(() -> {
                            // Progress from a download that is no longer the current one is
                            // ignored.
                            if (version.equals(downloadingEngine)) {
                                engineStatus.setText(text);
                            }
                        });
                    }
                }
            }
            SwingUtilities.invokeLater(() -> engineStatus.setText("Unpacking the engine " + version + "..."));
            // Unpacking goes to a sibling ".installing" folder and is moved into place only after
            // spring.exe is found, so a half unpacked engine is never taken as ready.
            Path unpacking = folder.resolveSibling(folder.getFileName() + ".installing");
            Process process = new ProcessBuilder(sevenZip.toString(), "x", "-y",
                    "-o" + unpacking, archive.toString()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0 || !Files.isRegularFile(unpacking.resolve("spring.exe"))) {
                return "unpacking failed";
            }
            Files.move(unpacking, folder);
            return null;
        } catch (IOException | InterruptedException e) {
            // I/O and interruption both end as an error message for the status line; a null
            // message shows as "null".
            return e.getMessage();
        } finally {
            // The temporary archive is deleted on every path, success or failure.
            if (archive != null) {
                try {
                    Files.deleteIfExists(archive);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private final JProgressBar generatingBar = new JProgressBar(0, 100);
    private final Timer generatingTick = new Timer(350, e -> showGeneratingProgress());

    private static final List<String> HIDDEN_SECTIONS = List.of("", "options", "modes", "dev", "mapmetadata");
}
