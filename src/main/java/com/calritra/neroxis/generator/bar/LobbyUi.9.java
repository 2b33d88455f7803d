package com.calritra.neroxis.generator.bar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

final class LobbyUi implements LobbyClient.Listener {
    private final Host host;

    /** Lobby protocol connection. */
    private final LobbyClient client = new LobbyClient(this);

    private final Properties settings = new Properties();

    /** Dock tabs: chat / friends / players. */
    private final JTabbedPane dockTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        /** Refits the tabs whenever a tab title changes, eg when "PLAYERS" gains its count. */
        @Override
        public void setTitleAt(int index, String title) {
            super.setTitleAt(index, title);
            // The tabs are refitted after every title change, including the counts and dots set by
            // the listeners.
            fitDockTabs();
        }
    };

    private final JTextPane chat = chatPane();

    private final DefaultListModel<String> friendModel = new DefaultListModel<>();

    private final JList<String> friendList = new JList<>(friendModel);

    private final DefaultListModel<String> playerModel = new DefaultListModel<>();

    private final JList<String> playerList = new JList<>(playerModel);

    /** Battle room panel: the battle's own chat. */
    private final JTextPane roomChat = chatPane();

    /**
     * The room's boss, as parsed from the bot's chat. It is null when boss mode is off.
     */
    private String boss;

    /** Status line of the profile panel. */
    private final JLabel profileStatus = new JLabel(" ");

    /** While the host generates a map: when it started (0 when idle) and the map it started from. */
    private long generatingSince;

    private String generatingFrom;

    /** Vote info bar: shows the vote a player called in the room. */
    private final JPanel voteBar = new BarLauncher.Surface(new BorderLayout(12, 0), new Color(52, 44, 30), 16);

    private final JLabel voteText = new JLabel(" ");

    private static final Color ONLINE = new Color(92, 214, 110);

    private static final Color BUSY = new Color(255, 170, 60);

    private static final Color ERROR = new Color(255, 96, 84);

    /**
     * The timer is set to one-shot each time a vote starts. It hides the vote bar if no result
     * message arrives.
     */
    private final Timer voteTimeout = new Timer(70_000, e -> voteBar.setVisible(false));

    /** Name of the map/game being downloaded; progress updates only apply
     * while it still matches. */
    private String downloadingMap;

    private String downloadingGame;

    private JDialog loginDialog;

    private JLabel loginStatus;

    /** Sign-up dialog and its status line. */
    private JDialog registerDialog;

    private JLabel registerStatus;

    /** True from "Register" until the outcome arrives; routes the
     * server's state messages to the sign-up dialog. */
    private boolean registering;

    /** Whether a successful sign-in saves the user and login hash. */
    private boolean staySignedIn = true;

    private String pendingUser;

    private String pendingHash;

    private boolean signingIn;

    /** One-shot load of the public chat history (see loadChatHistory). */
    private boolean historyLoaded;

    /** True if this game's package is already in the rapid cache: a
     * versions.gz entry names it and its .sdp exists under packages. */
    private boolean isGameInstalled(String gameName) {
        Path data = host.barData();
        // The rapid folder is searched only 4 levels deep. A missing folder, an unreadable file or
        // a malformed gzip all count as "not installed".
        try (Stream<Path> vs = Files.walk(data.resolve("rapid"), 4)) {
            for (Path versions : vs.filter(p -> p.getFileName().toString().equals("versions.gz")).toList()) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(Files.newInputStream(versions)),
                        StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        // Lines are split into at most 4 fields, so a game name that contains
                        // commas stays whole in f[3]. The package file name is taken from f[1].
                        String[] f = line.split(",", 4);
                        if (f.length == 4 && f[3].equals(gameName)
                                && Files.isRegularFile(data.resolve("packages").resolve(f[1] + ".sdp"))) {
                            return true;
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return false;
    }

    /** Downloads one map/game via the engine's pr-downloader with the
     * configured map service, updating `status` with progress;
     * returns null on success, otherwise a reason. Blocking - run off the
     * EDT. */
    private String download(String what, String name, JLabel status, String progressText) {
        Path data = host.barData();
        Path downloader = null;
        try (Stream<Path> vs = Files.list(data.resolve("engine"))) {
            // If several engines contain a pr-downloader, the most recently modified executable is
            // used.
            downloader = vs.map(p -> p.resolve("pr-downloader.exe"))
                    .filter(Files::isRegularFile)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .orElse(null);
        } catch (IOException ignored) {
        }
        if (downloader == null) {
            return "no engine with a pr-downloader found";
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(downloader.toString(), "--filesystem-writepath", data.toString(),
                    what, name).redirectErrorStream(true);
            pb.environment().put("PRD_HTTP_SEARCH_URL",
                    settings.getProperty("mapservice", "http://203.0.113.10:8090/find"));
            // Use plain rapid downloads instead of the streamer.
            pb.environment().put("PRD_RAPID_USE_STREAMER", "false");
            pb.environment().put("PRD_RAPID_REPO_MASTER", "https://repos-cdn.beyondallreason.dev/repos.gz");
            Process p = pb.start();
            // Each output line that contains "NN%" updates the status. Only the first match on a
            // line is used.
            Pattern pct = Pattern.compile("(\\d+)%");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = pct.matcher(line);
                    if (m.find()) {
                        String pctText = m.group(1);
                        SwingUtilities.invokeLater(() -> {
                            // Progress updates are ignored once the download name no longer
                            // matches downloadingMap or downloadingGame. A newer download then
                            // cannot be overwritten by late output from an older one.
                            if (name.equals(downloadingMap) || name.equals(downloadingGame)) {
                                status.setText(progressText + pctText + "%");
                            }
                        });
                    }
                }
            }
            // Any non-zero exit code is reported as the item not being found, whatever the real
            // cause.
            return p.waitFor() == 0 ? null : "the download server does not have it";
        } catch (IOException | InterruptedException e) {
            return e.getMessage();
        }
    }

    // ---- LobbyClient.Listener ----
    @Override
    public void onState(String msg) {
        // The join failure gets its own warning dialog, posted ahead of the state handling below.
        // It still goes through the normal routing as well.
        if (msg != null && msg.startsWith("Could not join the battle")) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(host.frame(), msg,
                    "Join game", JOptionPane.WARNING_MESSAGE));
        }
        // Every state message ends any sign-in in progress and clears the registering flag. The
        // registering value is read before it is cleared, so this message can still be routed to
        // the sign-up dialog.
        SwingUtilities.invokeLater(() -> {
            signingIn = false;
            updateBadge();
            boolean regOutcome = registering;
            registering = false;
            if (client.isLoggedIn()) {
                // Credentials are saved only for a sign-in started here with "stay signed in" on.
                // pendingHash is cleared afterwards, so a later state message does not save them
                // again.
                if (pendingHash != null && staySignedIn) {
                    settings.setProperty("user", pendingUser);
                    settings.setProperty("login", pendingHash);
                    saveSettings();
                }
                pendingHash = null;
                // The login succeeded: the sign-in windows are done.
                if (loginDialog != null) loginDialog.setVisible(false);
                if (registerDialog != null) registerDialog.setVisible(false);
                append(chat, null, "Signed in to " + serverName() + " as " + client.getUserName() + ".", ONLINE);
                refreshAccount(null);
                loadChatHistory();
            } else if (msg != null) {
                // Registration outcomes go to the sign-up dialog, other
                // state messages to the sign-in dialog, otherwise to the chat.
                if (regOutcome && registerDialog != null && registerDialog.isVisible()) {
                    registerStatus.setForeground(ERROR);
                    registerStatus.setText("<html><div style='width:340px'>"
                            + msg + "</div></html>");
                } else if (loginDialog != null && loginDialog.isVisible()) {
                    loginStatus.setForeground(ERROR);
                    loginStatus.setText("<html><div style='width:340px'>"
                            + msg + "</div></html>");
                } else {
                    append(chat, null, msg, ERROR);
                }
            }
            // While signed in, state messages go to the room chat when in a battle.
            if (msg != null && client.isLoggedIn()) {
                append(client.getJoinedBattle() != null ? roomChat : chat, null, msg, BUSY);
            }
            host.lobbyChanged();
        });
    }

    @Override
    public void onAgreement(String text) {
        SwingUtilities.invokeLater(() -> {
            // The agreement plus a box for a verification code the server
            // may have mailed.
            JTextArea body = new JTextArea(
                    text.isBlank() ? "Confirm the terms of this server." : text, 12, 60);
            body.setEditable(false);
            body.setLineWrap(true);
            body.setWrapStyleWord(true);
            JTextField code = new JTextField();
            JPanel p = new JPanel(new BorderLayout(0, 8));
            p.add(new JScrollPane(body), BorderLayout.CENTER);
            JPanel bottom = new JPanel(new BorderLayout(8, 0));
            bottom.add(new JLabel("Verification code from the email (if the server sent one)"), BorderLayout.WEST);
            bottom.add(code, BorderLayout.CENTER);
            p.add(bottom, BorderLayout.SOUTH);
            if (JOptionPane.showConfirmDialog(host.frame(), p,
                    "Server agreement", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                client.confirmAgreement(code.getText());
            } else {
                client.disconnect();
                // Cancelling the agreement is treated as a sign-in outcome, so the dialogs and
                // badge update the same way as after any other state message.
                onState("Sign in cancelled");
            }
        });
    }

    @Override
    public void onUsersChanged() {
        SwingUtilities.invokeLater(() -> {
            String selected = playerList.getSelectedValue();
            playerModel.clear();
            List<LobbyClient.User> users = client.getUsers();
            // getUsers is sorted and filtered in place here. This code depends on that list being
            // safe to modify.
            if (!flag("show.bots", false)) users.removeIf(u -> u.bot());
            // Humans sort before bots (false before true), then by name ignoring case.
            users.sort(Comparator.comparing((LobbyClient.User u) -> u.bot()).thenComparing(u -> u.name.toLowerCase(Locale.ROOT)));
            for (LobbyClient.User u : users) playerModel.addElement(u.name);
            // The selection is restored by name after the rebuild. If the user left, nothing is
            // selected.
            playerList.setSelectedValue(selected, false);
            dockTabs.setTitleAt(2, "PLAYERS" + (users.isEmpty() ? "" : "  " + users.size()));
            friendList.repaint(); // friends' online state follows the user list
        });
    }

    @Override
    public void onBattlesChanged() {
        SwingUtilities.invokeLater(host::lobbyChanged);
    }

    @Override
    public void onChat(String channel, String user, String msg, boolean action) {
        // Protocol extension announcements are not chat.
        if (msg.startsWith("@PROTOCOL_EXTENSIONS@")) return;
        LobbyClient.User sender = client.getUser(user);
        // Bot messages are dropped on the listener thread when "filter.bots" is on, which is the
        // default.
        if (sender != null && sender.bot() && flag("filter.bots", true)) return;
        SwingUtilities.invokeLater(() -> append(chat,
                action ? null : user,
                action ? "* " + user + " " + msg : msg,
                action ? BarLauncher.MUTED : null));
    }

    @Override
    public void onPrivateChat(String user, String msg, boolean outgoing) {
        // Incoming "Code:" / "Prime:" replies update the profile status
        // instead of being shown as plain whispers.
        if (!outgoing && (msg.startsWith("Code: ") || msg.startsWith("Prime: "))) {
            SwingUtilities.invokeLater(() -> {
                profileStatus.setForeground(msg.contains("added") || msg.contains("is set")
                        || msg.contains("for life") ? ONLINE : BUSY);
                // The text after the first space is HTML-escaped for '&' and '<' before it goes
                // into the label's HTML.
                profileStatus.setText("<html><div style='width:330px'>"
                        + msg.substring(msg.indexOf(' ') + 1).replace("&", "&amp;").replace("<", "&lt;")
                        + "</div></html>");
                append(chat, null, msg, BarLauncher.ACCENT);
                refreshAccount(null);
            });
            return;
        }
        SwingUtilities.invokeLater(() -> {
            LobbyClient.User sender = client.getUser(user);
            if (!outgoing && (sender == null || !sender.bot()))
                notifySound(user, false);
            append(chat,
                    outgoing ? "to " + user : "from " + user,
                    msg,
                    new Color(0xC8, 0xA0, 0xFF));
            // A dot is shown on the chat tab only when a whisper arrives and the chat tab is not
            // selected. append clears it once chat is selected again.
            if (!outgoing && dockTabs.getSelectedIndex() != 0)
                dockTabs.setTitleAt(0, "CHAT ●");
        });
    }

    @Override
    public void onFriendsChanged() {
        SwingUtilities.invokeLater(() -> {
            friendModel.clear();
            List<String> requests = client.getFriendRequests();
            if (!requests.isEmpty()) {
                // Entries starting with "#" are section headers and entries starting with "?" are
                // pending requests. The list renderer relies on these prefixes.
                friendModel.addElement("#FRIEND REQUESTS");
                for (String r : requests) friendModel.addElement("?" + r);
            }
            List<String> online = new ArrayList<>(), offline = new ArrayList<>();
            for (String f : client.getFriends())
                (client.getUser(f) != null ? online : offline).add(f);
            friendModel.addElement("#ONLINE  " + online.size());
            online.forEach(friendModel::addElement);
            friendModel.addElement("#OFFLINE  " + offline.size());
            offline.forEach(friendModel::addElement);
            dockTabs.setTitleAt(1, "FRIENDS" + (requests.isEmpty() ? "" : " ●"));
        });
    }

    @Override
    public void onBattleRoomChanged() {
        SwingUtilities.invokeLater(this::updateRoom);
    }

    @Override
    public void onBattleChat(String user, String msg, boolean action) {
        // Room chat does not notify.
        SwingUtilities.invokeLater(() -> {
            LobbyClient.Battle room0 = client.getJoinedBattle();
            // A message counts as from the room's bot only when the sender is the battle founder,
            // ignoring case. Only those messages can change generation state, boss or the vote
            // bar.
            boolean fromBot = room0 != null
                    && room0.founder.equalsIgnoreCase(user);
            if (fromBot) {
                if (msg.contains("this takes up to a minute")) {
                    LobbyClient.Battle room = client.getJoinedBattle();
                    generatingSince = System.currentTimeMillis();
                    generatingFrom = room != null ? room.map : null;
                    updateRoom();
                } else if (msg.contains("Map generation failed") || msg.contains("New map:")) {
                    generatingSince = 0;
                    updateRoom();
                }
                Matcher boss = Pattern
                        .compile("(?:Boss mode enabled for|host of this room is) (\\S+)").matcher(msg);
                if (boss.find()) {
                    // Trailing punctuation is stripped from the captured name. For example,
                    // "alice)." becomes "alice".
                    this.boss = boss.group(1).replaceAll("[.,)]+$", "");
                    updateRoom();
                } else if (msg.contains("Boss mode disabled")) {
                    this.boss = null;
                    updateRoom();
                }
                // Vote calls also show in the info bar at the top.
                Matcher vote = Pattern
                        .compile("^\\* (\\S+) called a vote for command \"(.+?)\"")
                        .matcher(msg);
                if (vote.find()) {
                    // No bar for our own vote call.
                    boolean mine = vote.group(1).equalsIgnoreCase(client.getUserName());
                    // '&' and '<' are escaped before the caller and command go into the label
                    // HTML. '&' is replaced first so the entities added for '<' are not escaped
                    // twice.
                    String caller = vote.group(1).replace("&", "&amp;").replace("<", "&lt;");
                    String command = vote.group(2).replace("&", "&amp;").replace("<", "&lt;");
                    voteText.setText("<html>Vote: <span style='color:#F0962E'>" + command
                            + "</span><span style='color:#8c94a3'> &nbsp;called by "
                            + caller + "</span></html>");
                    // The bar text is updated even for our own vote, but it stays hidden. The
                    // timer hides the bar after 70 s if no pass, fail or cancel message arrives.
                    voteBar.setVisible(!mine);
                    voteTimeout.setRepeats(false);
                    voteTimeout.restart();
                } else if (msg.matches("^\\* Vote (for command .*(passed|failed).*|cancelled.*)")) {
                    voteBar.setVisible(false);
                }
            }
            append(roomChat,
                    action && fromBot ? null : user,
                    action && !fromBot ? "* " + msg : msg,
                    fromBot ? new Color(0x96, 0xBE, 0xFF) : null);
        });
    }

    @Override
    public void onGameStart(LobbyClient.Battle battle, String scriptPassword) {
        SwingUtilities.invokeLater(() -> {
            if (host.engineRunning()) return;
            // Spectators only launch automatically when the setting allows it.
            if (!client.isPlayer() && !flag("autolaunch.spectating", true)) {
                append(roomChat, null, "The game started. Press Start to watch it.", BUSY);
                return;
            }
            // Within 90 s of the engine exiting, a new game start is announced in the room chat
            // instead of relaunching the engine.
            if (host.millisSinceEngineExit() < 90_000) {
                // Shortly after leaving a game, do not launch straight back into one.
                append(roomChat, null, "A new game started in this room. "
                        + "Press START GAME to join it.", BUSY);
                return;
            }
            launchGame(battle, scriptPassword);
        });
    }

    /** Writes the launch script for a battle room we are in and launches the
     * engine. */
    private void launchGame(LobbyClient.Battle battle, String scriptPassword) {
        // This is already on the EDT when called from onGameStart. The extra invokeLater only
        // delays the launch to a later event.
        SwingUtilities.invokeLater(() -> {
            // The password and names are written into the script as they are. A ';' or newline in
            // them would change the script's structure.
            String script = "[game]\n{\n\thostip=" + battle.ip + ";\n\thostport=" + battle.port + ";\n"
                    + "\tishost=0;\n\tmyplayername=" + client.getUserName()
                    + ";\n\tmypasswd=" + scriptPassword + ";\n}\n";
            Path script_ = host.barData().resolve("neroxis_scripts").resolve("online.txt");
            try {
                Files.createDirectories(script_.getParent());
                Files.writeString(script_, script);
                append(roomChat, null, host.startEngine(script_, battle.engine)
                        ? "The game is starting..." : "Could not start the engine", BUSY);
            } catch (IOException e) {
                append(roomChat, null, "Could not write the start script: " + e.getMessage(), ERROR);
            }
        });
    }

    // ---- UI helpers ----
    private static JTextPane chatPane() {
        JTextPane pane = new JTextPane() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                // Tracking the viewport width makes long lines wrap instead of scrolling sideways.
                return true; // wrap instead of horizontal scrollbar
            }
        };
        pane.setEditable(false);
        pane.setBackground(BarLauncher.CARD);
        pane.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        return pane;
    }

    /** Wraps a component in a borderless, see-through scroll pane on a
     * card surface with padding. */
    private static JComponent scroll(JComponent c) {
        JScrollPane sp = new JScrollPane(c);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        c.setOpaque(false);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(18);
        BarLauncher.Surface wrap = new BarLauncher.Surface(new BorderLayout(), BarLauncher.CARD, 16);
        wrap.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
        wrap.add(sp, BorderLayout.CENTER);
        return wrap;
    }

    private void append(JTextPane pane, String user, String msg, Color color) {
        StyledDocument doc = pane.getStyledDocument();
        try {
            insertLine(doc, doc.getLength(), System.currentTimeMillis(), user, msg, color);
            // Once the document passes 120,000 characters, the first 40,000 are removed, so long
            // sessions stay bounded. The cut is by character count, not by row, so the oldest row
            // left can start partway through a line.
            if (doc.getLength() > 120_000) doc.remove(0, 40_000);
            pane.setCaretPosition(doc.getLength());
        } catch (BadLocationException ignored) {
        }
        if (pane == chat && dockTabs.getTabCount() > 0
                && dockTabs.getSelectedIndex() == 0) {
            dockTabs.setTitleAt(0, "CHAT");
        }
    }

    /** Inserts one chat row at `at` (timestamp + speaker + text). Returns
     * the offset after the inserted row. */
    private int insertLine(StyledDocument doc, int at, long when, String user, String msg, Color color)
            throws BadLocationException {
        SimpleAttributeSet ts = new SimpleAttributeSet();
        StyleConstants.setForeground(ts, new Color(0x5F, 0x66, 0x74));
        StyleConstants.setFontSize(ts, 11);
        String stamp = new SimpleDateFormat("HH:mm").format(new Date(when)) + "  ";
        doc.insertString(at, stamp, ts);
        at += stamp.length();
        if (user != null) {
            // The speaker's name carries an attribute so a click on it can whisper them.
            SimpleAttributeSet a = new SimpleAttributeSet();
            // Only the last word of the displayed label is the clickable name. Whisper rows pass
            // "to alice" or "from alice", which store "alice". A label with a trailing space would
            // store an empty name, and nameAt rejects a blank name.
            String plain = user.substring(user.lastIndexOf(' ') + 1);
            a.addAttribute(CHAT_USER, plain);
            StyleConstants.setBold(a, true);
            StyleConstants.setForeground(a, personColour(plain, nameColour(user)));
            doc.insertString(at, user + "  ", a);
            // The offset advances by the label plus the two spaces just inserted. The return value
            // depends on it, so loadChatHistory can chain rows from offset 0 in order.
            at += user.length() + 2;
        }
        SimpleAttributeSet body = new SimpleAttributeSet();
        StyleConstants.setForeground(body, color != null ? color : BarLauncher.TEXT);
        doc.insertString(at, msg + "\n", body);
        return at + msg.length() + 1;
    }

    /** Backfills the public chat from the map service's history endpoint.
     * Runs once, on a side thread; history rows go above the live chat,
     * followed by one separator line. */
    private void loadChatHistory() {
        if (historyLoaded) return;
        // The flag is set before the request starts, so a failed or empty fetch is never retried
        // in this session.
        historyLoaded = true;
        long signedIn = System.currentTimeMillis();
        String url = mapServiceUrl().replaceAll("/find/?$", "") + "/chat/history";
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> rsp = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(6)).build()
                        .send(HttpRequest.newBuilder(URI.create(url))
                                        .timeout(Duration.ofSeconds(10)).build(),
                                HttpResponse.BodyHandlers.ofString());
                if (rsp.statusCode() != 200) return;
                Object parsed = MiniJson.parse(rsp.body());
                if (!(parsed instanceof List<?> entries) || entries.isEmpty()) return;
                SwingUtilities.invokeLater(() -> {
                    StyledDocument doc = chat.getStyledDocument();
                    // History rows are inserted from offset 0 upward, which puts them above any
                    // live chat that arrived before this runs. `at` tracks where the next row
                    // goes.
                    int at = 0;
                    int shown = 0;
                    try {
                        for (Object o : entries) {
                            if (!(o instanceof Map<?, ?> m)) continue;
                            Object ts = m.get("time");
                            if (!(ts instanceof Double d)) continue;
                            // The "time" field is taken as seconds (a JSON number parsed as
                            // Double) and converted to epoch milliseconds. For example,
                            // 1700000000.5 becomes 1700000000500.
                            long when = (long) (d * 1000.0);
                            // Messages from around or after our sign-in arrive
                            // live through the listener; skip them here.
                            String user = String.valueOf(m.get("user"));
                            LobbyClient.User sender0 = client.getUser(user);
                            // The 1.5 s margin before sign-in drops history rows that may also
                            // arrive live, so they are not shown twice. The bot filter matches the
                            // live path in onChat, but it only sees bots that are currently in the
                            // user list.
                            if (when >= signedIn - 1500
                                    || sender0 != null && sender0.bot() && flag("filter.bots", true)) continue;
                            boolean action = Boolean.TRUE.equals(m.get("action"));
                            String msg = String.valueOf(m.get("text"));
                            at = insertLine(doc, at, when,
                                    action ? null : user,
                                    action ? "* " + user + " " + msg : msg,
                                    action ? BarLauncher.MUTED : new Color(0xBE, 0xC4, 0xD0));
                            shown++;
                        }
                        if (shown > 0) {
                            SimpleAttributeSet sep = new SimpleAttributeSet();
                            StyleConstants.setForeground(sep, new Color(0x5F, 0x66, 0x74));
                            StyleConstants.setFontSize(sep, 11);
                            // The separator goes after the last history row, so it sits between
                            // history and live chat. It is only added when at least one row was
                            // shown.
                            doc.insertString(at, "───  earlier in #main  ───\n", sep);
                        }
                        chat.setCaretPosition(doc.getLength());
                    } catch (BadLocationException ignored) {
                    }
                });
            } catch (IOException | RuntimeException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "chat-history");
        t.setDaemon(true);
        t.start();
    }

    /** Our own name stands out in chat; fellow invite-party
     * members get a second colour; everyone else keeps the hash colour. */
    private static final Color OWN_NAME = new Color(0xCC, 0x4D, 0xE6);
    private static final Color PARTY_NAME = new Color(0x6C, 0xB6, 0xFF);
    /** Document attribute holding the speaker's name on a chat row. */
    private static final String CHAT_USER = "eclipse.user";

    private Color personColour(String user, Color fallback) {
        // Our own name is matched ignoring case and overrides the party colour.
        if (user.equalsIgnoreCase(client.getUserName())) return OWN_NAME;
        if (client.getPartyMembers().stream().anyMatch(user::equalsIgnoreCase)) return PARTY_NAME;
        return fallback;
    }

    /** Makes speaker names in a chat pane clickable: a left click whispers them. */
    private void installNameClicks(JTextPane pane) {
        MouseAdapter mouse = new MouseAdapter() {
            private String nameAt(MouseEvent event) {
                int position = pane.viewToModel2D(event.getPoint());
                // A negative model position means the point is not on any text.
                if (position < 0) return null;
                Object user = pane.getStyledDocument().getCharacterElement(position).getAttributes()
                        .getAttribute(CHAT_USER);
                // Your own name and blank names are never clickable.
                return user instanceof String name
                        && !name.isBlank() && !name.equalsIgnoreCase(client.getUserName()) ? name : null;
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                String name = SwingUtilities.isLeftMouseButton(event) ? nameAt(event) : null;
                if (name != null) whisperTo(name);
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                pane.setCursor(Cursor.getPredefinedCursor(nameAt(event) != null ? Cursor.HAND_CURSOR : Cursor.TEXT_CURSOR));
            }
        };
        pane.addMouseListener(mouse);
        pane.addMouseMotionListener(mouse);
    }

    /** A stable colour per name, from its hash. */
    private static Color nameColour(String name) {
        // Hue comes from the lowercased name's hash modulo 360, so case does not change the
        // colour. Math.abs of Integer.MIN_VALUE stays negative, and Color.getHSBColor still
        // accepts the resulting negative hue fraction.
        return Color.getHSBColor(Math.abs(name.toLowerCase(Locale.ROOT).hashCode()) % 360 / 360.0F, 0.45F, 0.95F);
    }
}
