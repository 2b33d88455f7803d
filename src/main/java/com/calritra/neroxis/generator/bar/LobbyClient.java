/*
 * Keeps one text-protocol connection (plain or TLS) to a lobby server, mirrors its users, battles,
 * channels, friends, party and the joined battle room in local tables, and reports changes through
 * a Listener. A connect call starts a daemon reader thread that logs in, starts a ping thread and
 * passes each received line to handle, which updates the shared tables inside synchronized blocks
 * and calls the listener after leaving them. The command methods write lines through the
 * synchronized send, and the getters return copies taken under the same monitor. The socket field
 * marks the current connection: a reader or ping thread whose socket is no longer current stops,
 * and its close is ignored instead of wiping the newer session. Battle room actions assume
 * JOINBATTLE has arrived, because until then joinedBattle is -1 and sendBattleStatus and addBot do
 * nothing.
 */
package com.calritra.neroxis.generator.bar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** A small client for the Beyond All Reason lobby server. */
final class LobbyClient {
    /**
     * CLIENTSTATUS bits: bit 0 in game, bit 1 away, bit 6 bot; User tests them and setStatus
     * combines the first two.
     */
    static final int STATUS_IN_GAME = 1;
    static final int STATUS_AWAY = 2;
    static final int STATUS_BOT = 64;
    /**
     * Battle status bits: bit 1 ready and bit 10 player; bits 2-5 hold the team, 6-9 the ally team
     * and 24-27 the side, as Participant extracts them.
     */
    static final int BATTLE_READY = 2;
    static final int BATTLE_PLAYER = 1024;
    /**
     * Bits 22 and 23; sendBattleStatus always sets exactly one of the two.
     */
    private static final int BATTLE_SYNCED = 4194304;
    private static final int BATTLE_UNSYNCED = 8388608;

    /**
     * A user announced by ADDUSER; its status is replaced as a whole by each CLIENTSTATUS and is 0
     * until the first one arrives.
     */
    static final class User {
        final String name;
        final String country;
        int status;

        User(String name, String country) {
            this.name = name;
            this.country = country;
        }

        boolean inGame() {
            return (status & STATUS_IN_GAME) != 0;
        }

        boolean bot() {
            return (status & STATUS_BOT) != 0;
        }

        boolean away() {
            return (status & STATUS_AWAY) != 0;
        }
    }

    /**
     * A battle created from BATTLEOPENED; the non-final fields are updated later by
     * UPDATEBATTLEINFO, the title event, JOINEDBATTLE and LEFTBATTLE.
     */
    static final class Battle {
        final int id;
        final String founder;
        final String ip;
        final int port;
        final boolean passworded;
        final String engine;
        String title;
        final String game;
        String map;
        int spectators;
        boolean locked;
        /** A user in the battle other than the founder, if any. */
        String host;
        /**
         * Includes the founder, added by battleOpened; the case-insensitive order means one name
         * in two spellings counts once.
         */
        final Set<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        Battle(
                int id,
                String founder,
                String ip,
                int port,
                boolean passworded,
                String engine,
                String map,
                String title,
                String game) {
            this.id = id;
            this.founder = founder;
            this.ip = ip;
            this.port = port;
            this.passworded = passworded;
            this.engine = engine;
            this.map = map;
            this.title = title;
            this.game = game;
        }

        /**
         * The founder is not counted: the founder alone gives 0, the founder plus three joiners
         * gives 3, and max keeps an empty set from giving -1.
         */
        int userCount() {
            return Math.max(0, users.size() - 1);
        }
    }

    /**
     * A member of the joined battle room, person or bot; owner is null for people and names the
     * owning user for bots.
     */
    static final class Participant {
        final String name;
        final String owner;
        int battleStatus;

        Participant(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }

        boolean player() {
            return (battleStatus & BATTLE_PLAYER) != 0;
        }

        boolean ready() {
            return (battleStatus & BATTLE_READY) != 0;
        }

        /**
         * Example: battleStatus 1236 = 1024 | (3 << 6) | (5 << 2) gives allyTeam 3, team 5 and
         * player true.
         */
        int allyTeam() {
            return (battleStatus >> 6) & 0xF;
        }

        int team() {
            return (battleStatus >> 2) & 0xF;
        }

        int side() {
            return (battleStatus >> 24) & 0xF;
        }
    }

    /**
     * Server lines reach these callbacks on the connection thread; commands such as leaveParty,
     * addBot and confirmAgreement call them on the caller's thread.
     */
    interface Listener {
        /**
         * The login outcome: {@code null} once we are online and fully loaded, otherwise a
         * human-readable status or error.
         */
        void onState(String message);

        /** The terms of service: confirm with {@code CONFIRMAGREEMENT [code]}. */
        void onAgreement(String text);

        /**
         * Fires after user or channel membership changes once ACCEPTED has been seen, and also
         * when the connection closes.
         */
        void onUsersChanged();

        void onBattlesChanged();

        /**
         * Server messages arrive here too, as action lines in channel main from the user server;
         * action is true for the EX variants.
         */
        void onChat(String channel, String user, String message, boolean action);

        /** A private message; {@code outgoing} when we sent it. */
        void onPrivateChat(String user, String message, boolean outgoing);

        /**
         * Fires when a friend or request list has finished arriving, and when the connection
         * closes.
         */
        void onFriendsChanged();

        void onBattleRoomChanged();

        void onBattleChat(String user, String message, boolean action);

        /** The founder of our battle went in game; launch with our script password. */
        void onGameStart(Battle battle, String scriptPassword);

        /** The party changed (members, invitations or ours). */
        default void onPartyChanged() {}

        /** Someone rang us. */
        default void onRing(String user) {}
    }

    /**
     * Callbacks are made from several threads, so the listener must handle being called from
     * outside its own thread.
     */
    private final Listener listener;
    /**
     * Keyed by name case-insensitively, so a lookup by any spelling finds the user.
     */
    private final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Kept in opening order; redeem and report fall back to the first battle in this order.
     */
    private final Map<Integer, Battle> battles = new LinkedHashMap<>();
    private final Set<String> friends = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> friendRequests = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Channel names are compared case-sensitively here, while the member sets inside ignore case.
     */
    private final Map<String, Set<String>> channels = new TreeMap<>();
    /**
     * Only the joined battle's room; cleared on joining, leaving or closing, and keyed
     * case-insensitively like the users.
     */
    private final Map<String, Participant> participants = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Ally team to four coordinates scaled from the server's 0-200 range down to 0-1.
     */
    private final Map<Integer, float[]> startBoxes = new TreeMap<>();
    /**
     * Keys are lowercased by SETSCRIPTTAGS and REMOVESCRIPTTAGS so both agree on spelling.
     */
    private final Map<String, String> modOptions = new TreeMap<>();
    /** The party we belong to, if any. */
    private String partyId;
    /**
     * Volatile because the LOGININFOEND branch writes it without taking the monitor.
     */
    private volatile boolean loginComplete;
    private final Set<String> partyMembers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> partyInvited = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /** Who is in each party we were invited to, as far as known. */
    private final Map<String, Set<String>> partyInvitations = new LinkedHashMap<>();
    /** Players to invite once our party exists. */
    private final List<String> partyInvitesToSend = new ArrayList<>();
    /**
     * Collects AGREEMENT lines until AGREEMENTEND hands the whole text to the listener and empties
     * it.
     */
    private final StringBuilder agreement = new StringBuilder();

    /**
     * The current connection; threads compare their own socket with it to learn whether they are
     * stale, and null means not connected.
     */
    private Socket socket;
    /**
     * Null until the socket has connected and again after reset, so send silently drops lines
     * meanwhile.
     */
    private OutputStream output;
    /**
     * Set to the requested name on connect, then replaced by the server's spelling from ACCEPTED.
     */
    private String userName;
    private boolean loggedIn;
    /**
     * -1 when not in a battle; only JOINBATTLE sets it to a battle id.
     */
    private int joinedBattle = -1;
    /**
     * A battle asked for but not yet confirmed; with pendingSince it stops a repeated joinBattle
     * within 6 seconds.
     */
    private int pendingBattle = -1;
    private long pendingSince;
    /**
     * The last MYSTATUS value; -1 after reset, so the first status after reconnecting is always
     * sent.
     */
    private int sentStatus = -1;
    /**
     * Regenerated by every joinBattle and passed to onGameStart when our founder's game starts.
     */
    private String scriptPassword = "";
    /**
     * Whether we ask to play rather than spectate; the server and the join queue can override it.
     */
    private boolean wantPlayer = true;
    private final List<String> joinQueue = new ArrayList<>();
    /**
     * When askQueue last sent a request; queueAskPending is true while a delayed request is
     * waiting.
     */
    private long queueAsked;
    private boolean queueAskPending;

    /** The battle's join queue, in order. */
    synchronized List<String> getJoinQueue() {
        return new ArrayList<>(joinQueue);
    }

    /** Our place in it (1 = next), or 0 when we are not queued. */
    synchronized int queuePosition() {
        // Compared ignoring case; before login userName is null and equalsIgnoreCase(null) is
        // false, so the result is 0.
        for (int i = 0; i < joinQueue.size(); i++) {
            if (joinQueue.get(i).equalsIgnoreCase(userName)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Leave the join queue. */
    void leaveQueue() {
        // Sent as battle chat; the server's SAIDBATTLE echo of it triggers a queue refresh.
        sayBattle("$leaveq");
    }

    /** Asks the server for the queue status, batching requests that come close together. */
    private void askQueue() {
        synchronized (this) {
            // Requests made while one is already scheduled are folded into it; outside a battle
            // nothing is asked.
            if (joinedBattle < 0 || queueAskPending) {
                return;
            }
            queueAskPending = true;
        }
        // Waits at least 300 ms, or the rest of 1.5 s since the last request: asked 400 ms ago
        // gives 1100 ms, 2 s ago gives max(300, -500) = 300 ms.
        long wait = Math.max(300, 1500 - (System.currentTimeMillis() - queueAsked));
        // The delay runs on its own daemon thread so the reader thread keeps handling lines; an
        // interrupt cuts the wait short but the request still goes out.
        Thread asker = new Thread(() -> {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean inRoom;
            synchronized (this) {
                queueAskPending = false;
                queueAsked = System.currentTimeMillis();
                // Rechecked after the wait because the battle may have been left meanwhile.
                inRoom = joinedBattle >= 0;
            }
            if (inRoom) {
                send("c.battle.queue_status");
            }
        }, "queue-status");
        asker.setDaemon(true);
        asker.start();
    }

    /** The ally team we asked for, or -1 to keep the assigned one. */
    private int wantAlly = -1;

    /**
     * The side packed into bits 24-27 of our battle status.
     */
    private int wantSide;
    /**
     * Player name to the numeric text taken from script tags; cleared on each JOINBATTLE.
     */
    private final Map<String, String> skills = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean ready;
    private boolean synced;
    /**
     * Time of the last successful write; the ping thread sends PING only after 20 s of silence.
     */
    private long lastSent;
    /**
     * With lastStatusTime, suppresses resending an identical battle status within 30 s.
     */
    private int lastSentStatus = -1;
    private long lastStatusTime;

    LobbyClient(Listener listener) {
        this.listener = listener;
    }

    /**
     * A non-null register makes the first command REGISTER with this value appended, and LOGIN
     * follows once the server accepts it.
     */
    void connect(String host, int port, boolean secure, String user, char[] password, String register) {
        connectWithHash(host, port, secure, user, hashPassword(password), register);
    }

    /** The lobby login password: the base64 of the raw MD5 of the password. */
    static String hashPassword(char[] password) {
        try {
            var md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
            // MD5 yields 16 bytes, so the result is always a 24-character base64 string.
            return Base64.getEncoder().encodeToString(md5.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Connects with an already hashed password (see {@link #hashPassword}). */
    void connectWithHash(String host, int port, boolean secure, String user, String hash, String register) {
        // Closing any earlier connection first makes its threads stale, so they cannot disturb the
        // new one.
        disconnect();
        // The blocking connect and read loop run on a daemon thread, so this returns at once and
        // results arrive through the listener.
        Thread thread = new Thread(() -> run(host, port, secure, user, hash, register), "lobby-connection");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Connects with a 10 s timeout, checks the banner, sends REGISTER or LOGIN, starts the ping
     * thread and hands each line to handle until end of stream; every ending goes through closed,
     * which acts only if this socket is still current.
     */
    private void run(String host, int port, boolean secure, String user, String password, String register) {
        Socket connection = null;
        try {
            if (secure) {
                SSLSocket secured = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                // the server's certificate must name the host connected to
                SSLParameters parameters = secured.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                secured.setSSLParameters(parameters);
                connection = secured;
            } else {
                connection = new Socket();
            }
            // The socket is current while it connects, so a failed connect is reported and a newer
            // connect closes it.
            synchronized (this) {
                socket = connection;
            }
            connection.connect(new InetSocketAddress(host, port), 10000);
            synchronized (this) {
                // Assigned only after connecting, so sends made during the connect attempt are
                // dropped.
                output = connection.getOutputStream();
                userName = user;
            }
            var reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets
                    .UTF_8));
            String banner = reader.readLine();
            // The first line must start with TASSERVER; anything else ends the attempt through the
            // IOException path.
            if (banner == null || !banner.startsWith("TASSERVER")) {
                throw new IOException("this is not a lobby server");
            }
            // cpu 0 and no local ip, then the lobby name, a machine id and protocol flags
            String login = "LOGIN " + user
                    + " "
                    + password
                    + " 0 * "
                    + System.getProperty("neroxis.launcher.lobbyname", "Neroxis Launcher")
                    + "\t"
                    + machineId()
                    + "\tsp b";
            // When registering, LOGIN is held back until the loop below sees REGISTRATIONACCEPTED.
            if (register != null) {
                send("REGISTER " + user + " " + password + " " + register);
            } else {
                send(login);
            }
            // Started once the socket is current, so the ping thread captures this connection.
            var pinger = new Thread(this::ping, "lobby-ping");
            pinger.setDaemon(true);
            pinger.start();
            String line;
            while ((line = reader.readLine()) != null) {
                // Handled here because the login line exists only in this method.
                if (line.equals("REGISTRATIONACCEPTED")) {
                    send(login);
                } else {
                    handle(line);
                }
            }
            closed(connection, "The server closed the connection");
        } catch (IOException e) {
            closed(connection, "Connection failed: " + e.getMessage());
        }
    }

    /**
     * Captures the socket current at start, wakes every 5 s, and stops once that socket is
     * replaced or cleared; the check and the PING happen under the monitor so they cannot race a
     * reset.
     */
    private void ping() {
        Socket mine;
        synchronized (this) {
            mine = socket;
        }
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (socket != mine || mine == null) {
                    return;
                }
                if (System.currentTimeMillis() - lastSent > 20000) {
                    send("PING");
                }
            }
        }
    }

    /**
     * Only the current connection resets state and notifies; a stale reader closing an old socket
     * changes nothing for the newer session.
     */
    private void closed(Socket connection, String message) {
        boolean current;
        synchronized (this) {
            current = socket == connection;
            if (current) {
                reset();
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
        // Every change callback fires after the message so views redraw from the now empty tables.
        if (current) {
            listener.onState(message);
            listener.onUsersChanged();
            listener.onBattlesChanged();
            listener.onFriendsChanged();
            listener.onBattleRoomChanged();
            listener.onPartyChanged();
        }
    }

    /**
     * Callers hold the monitor; the socket itself is closed by the caller, not here.
     */
    private void reset() {
        socket = null;
        output = null;
        sentStatus = -1;
        loginComplete = false;
        partyId = null;
        partyMembers.clear();
        partyInvited.clear();
        partyInvitations.clear();
        partyInvitesToSend.clear();
        loggedIn = false;
        joinedBattle = -1;
        pendingBattle = -1;
        users.clear();
        battles.clear();
        friends.clear();
        friendRequests.clear();
        channels.clear();
        participants.clear();
    }

    /** Leaves the battle cleanly and disconnects. */
    void leaveAndDisconnect() {
        boolean inBattle;
        synchronized (this) {
            // LEAVEBATTLE goes out before EXIT only when a battle is joined and a socket exists.
            inBattle = joinedBattle >= 0 && socket != null;
        }
        if (inBattle) {
            send("LEAVEBATTLE");
        }
        disconnect();
    }

    /** Politely signs out and disconnects. */
    synchronized void disconnect() {
        Socket connection = socket;
        if (connection != null) {
            send("EXIT");
            reset();
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Synchronized so lines from different threads never interleave; a failed write is dropped
     * without retry.
     */
    private synchronized void send(String line) {
        if (output == null) {
            return;
        }
        try {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            lastSent = System.currentTimeMillis();
        } catch (IOException ignored) {
            // the reader thread reports the connection as gone
        }
    }

    /**
     * Deterministic for the OS user name: the high 64 bits of a name-based UUID, remainder by
     * 2,000,000,000, absolute value plus one, giving 1 to 2,000,000,000.
     */
    private static String machineId() {
        return String.valueOf(
                Math.abs(UUID.nameUUIDFromBytes(System.getProperty("user.name", "neroxis").getBytes(StandardCharsets
                                        .UTF_8))
                                .getMostSignificantBits()
                        % 2_000_000_000)
                        + 1);
    }

    private void handle(String line) {
        // A leading token beginning with # is stripped: "#12 ACCEPTED bob" is handled as "ACCEPTED
        // bob".
        if (line.startsWith("#") && line.indexOf(' ') > 0) {
            line = line.substring(line.indexOf(' ') + 1);
        }
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        // With no arguments words holds one empty string, so words[0] is always present while
        // later indexes are not.
        String[] words = rest.split(" ");
        switch (command) {
            case "ACCEPTED" -> {
                synchronized (this) {
                    loggedIn = true;
                    userName = rest.trim();
                }
            }
            case "LOGININFOEND" -> {
                // Marks the end of the login burst; after it, JOINEDBATTLE keeps the first host
                // instead of the latest.
                loginComplete = true;
                send("c.telemetry.update_client_property hardware:cpuinfo "
                        + Base64.getUrlEncoder().encodeToString("Eclipse launcher".getBytes(StandardCharsets.UTF_8))
                        + " eclipse");
                // Joins channel main, fetches the friend lists and reports being online with a
                // null state.
                send("JOIN main");
                refreshFriends();
                listener.onState(null);
                listener.onBattlesChanged();
                listener.onUsersChanged();
            }
            // A denial closes the session through fail, which reports the reason to the listener.
            case "DENIED" -> fail("Login denied: " + rest);
            case "REGISTRATIONDENIED" -> fail("Registration denied: " + rest);
            case "AGREEMENT" -> agreement.append(rest).append('\n');
            case "AGREEMENTEND" -> {
                String text = agreement.toString();
                agreement.setLength(0);
                listener.onAgreement(text);
            }
            case "SERVERMSG", "SERVERMSGBOX" -> listener.onChat("main", "server", rest, true);
            case "ADDUSER" -> {
                synchronized (this) {
                    // A missing country becomes ??; re-adding a name replaces the User and resets
                    // its status to 0.
                    users.put(words[0], new User(words[0], words.length > 1 ? words[1] : "??"));
                }
                changedUsers();
            }
            case "REMOVEUSER" -> {
                synchronized (this) {
                    users.remove(words[0]);
                }
                changedUsers();
            }
            case "CLIENTSTATUS" -> clientStatus(words);
            case "BATTLEOPENED" -> battleOpened(rest, words);
            case "BATTLECLOSED" -> {
                synchronized (this) {
                    // Removing our own battle also leaves its room.
                    battles.remove(parse(words[0]));
                    if (joinedBattle == parse(words[0])) {
                        joinedBattle = -1;
                        participants.clear();
                    }
                }
                changedBattles();
                listener.onBattleRoomChanged();
            }
            case "UPDATEBATTLEINFO" -> {
                synchronized (this) {
                    Battle battle = battles.get(parse(words[0]));
                    if (battle != null && words.length >= 5) {
                        battle.spectators = parse(words[1]);
                        battle.locked = "1".equals(words[2]);
                        // The map is everything after the fourth space, so names with spaces
                        // survive: "7 2 0 x Red Rock" gives spectators 2, unlocked, map "Red
                        // Rock".
                        battle.map = rest.split(" ", 5)[4];
                    }
                }
                changedBattles();
                // Only our own battle's room needs a redraw.
                if (parse(words[0]) == joinedBattle) {
                    listener.onBattleRoomChanged();
                }
            }
            case "JOINEDBATTLE" -> {
                synchronized (this) {
                    Battle battle = battles.get(parse(words[0]));
                    if (battle != null) {
                        battle.users.add(words[1]);
                        // The first non-founder to join becomes the host; while the login burst
                        // is still arriving, the latest one does.
                        if ((battle.host == null || !loginComplete) && !words[1].equalsIgnoreCase(battle.founder)) {
                            battle.host = words[1];
                        }
                    }
                    // A new participant has status 0 until its CLIENTBATTLESTATUS arrives.
                    if (parse(words[0]) == joinedBattle && !participants.containsKey(words[1])) {
                        participants.put(words[1], new Participant(words[1], null));
                    }
                }
                changedBattles();
                roomChanged(parse(words[0]));
            }
            case "LEFTBATTLE" -> {
                synchronized (this) {
                    Battle battle = battles.get(parse(words[0]));
                    if (battle != null) {
                        battle.users.remove(words[1]);
                        if (words[1].equalsIgnoreCase(battle.host)) {
                            // The new host is the first remaining non-founder in case-insensitive
                            // alphabetical order, not in join order.
                            battle.host = battle.users.stream()
                                    .filter(name -> !name.equalsIgnoreCase(battle.founder))
                                    .findFirst()
                                    .orElse(null);
                        }
                    }
                    // Both our name and our battle must match; anyone else leaving our battle only
                    // loses their participant entry.
                    boolean self = words[1].equalsIgnoreCase(userName) && parse(words[0]) == joinedBattle;
                    if (self) {
                        joinedBattle = -1;
                        participants.clear();
                    } else if (parse(words[0]) == joinedBattle) {
                        participants.remove(words[1]);
                    }
                }
                changedBattles();
                listener.onBattleRoomChanged();
            }
            case "JOINBATTLE" -> {
                synchronized (this) {
                    // The server's confirmation: pending clears and the room is rebuilt from the
                    // battle's known users, each with status 0.
                    joinedBattle = parse(words[0]);
                    pendingBattle = -1;
                    participants.clear();
                    startBoxes.clear();
                    modOptions.clear();
                    skills.clear();
                    Battle joined = battles.get(joinedBattle);
                    if (joined != null) {
                        for (String name : joined.users) {
                            participants.put(name, new Participant(name, null));
                        }
                    }
                    ready = false;
                    joinQueue.clear();
                    // A game is already running: join as a spectator.
                    User founder = joined != null ? users.get(joined.founder) : null;
                    if (founder != null && founder.inGame()) {
                        wantPlayer = false;
                    }
                }
                // Asked for immediately, without askQueue's batching; then the founder learns our
                // party.
                send("c.battle.queue_status");
                tellHostParty();
                listener.onBattleRoomChanged();
            }
            case "s.battle.update_lobby_title" -> {
                // Tab-separated battle id and title, so a title keeps its spaces.
                String[] parts = rest.split("\t", 2);
                synchronized (this) {
                    Battle battle = battles.get(parse(parts[0].trim()));
                    if (battle != null && parts.length > 1) {
                        battle.title = parts[1].trim();
                    }
                }
                changedBattles();
                listener.onBattleRoomChanged();
            }
            // words[0] is the party id and words[1] the user; the event name is what follows the
            // prefix.
            case "s.party.invited_to_party",
                    "s.party.joined_party",
                    "s.party.left_party",
                    "s.party.invite_cancelled" -> {
                if (words.length >= 2) {
                    partyEvent(command.substring("s.party.".length()), words[0], words[1]);
                }
            }
            case "JOINBATTLEFAILED" -> {
                synchronized (this) {
                    pendingBattle = -1;
                }
                // The connection stays open; only the pending join is dropped.
                listener.onState("Could not join the battle: " + rest);
            }
            case "FORCEQUITBATTLE" -> listener.onState("You were removed from the battle");
            // Resent through sendBattleStatus, so an identical status sent within 30 s is skipped.
            case "REQUESTBATTLESTATUS" -> sendBattleStatus();
            case "CLIENTBATTLESTATUS" -> {
                synchronized (this) {
                    // CLIENTBATTLESTATUS has no battle id, so an unknown name gets an entry in our
                    // room.
                    Participant participant = participants.computeIfAbsent(words[0], name -> new Participant(name, null));
                    participant.battleStatus = parse(words[1]);

                    if (words[0].equalsIgnoreCase(userName) && participant.player() && !wantPlayer) {
                        // the server made us a player: follow it
                        wantPlayer = true;
                    }
                }

                // A status change may move the queue, so a batched refresh is requested.
                askQueue();
                listener.onBattleRoomChanged();
            }
            case "s.battle.queue_status" -> {
                // Tab-separated: battle id first, then the queued names; other battles' queues are
                // ignored.
                String[] parts = rest.split("\t");
                synchronized (this) {
                    if (parse(parts[0].trim()) == joinedBattle) {
                        joinQueue.clear();
                        for (int i = 1; i < parts.length; i++) {
                            if (!parts[i].isBlank()) {
                                joinQueue.add(parts[i].trim());
                            }
                        }
                        // While we are queued we stop asking to play, so our status does not claim
                        // a player slot.
                        if (queuePosition() > 0) {
                            wantPlayer = false;
                        }
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "ADDBOT" -> {
                synchronized (this) {
                    // Fields are battle id, bot name, owner and status; the entry replaces any
                    // optimistic one from addBot with the same name.
                    if (parse(words[0]) == joinedBattle && words.length >= 4) {
                        Participant bot = new Participant(words[1], words[2]);
                        bot.battleStatus = parse(words[3]);
                        participants.put(words[1], bot);
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "UPDATEBOT" -> {
                synchronized (this) {
                    Participant bot = participants.get(words[1]);
                    // UPDATEBOT carries battle id, name and status; unknown bots are ignored.
                    if (parse(words[0]) == joinedBattle && bot != null) {
                        bot.battleStatus = parse(words[2]);
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "REMOVEBOT" -> {
                synchronized (this) {
                    if (parse(words[0]) == joinedBattle) {
                        participants.remove(words[1]);
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "SETSCRIPTTAGS" -> {
                synchronized (this) {
                    // Tab-separated key=value pairs; a skill key game/players/<name>/skill keeps
                    // the name's case and only digits and dots of the value, so
                    // "game/players/Alice/skill=(23.5)" stores Alice as 23.5.
                    for (String tag : rest.split("\t")) {
                        int equals = tag.indexOf('=');
                        String lower = tag.toLowerCase(Locale.ROOT);
                        if (equals > 0 && lower.startsWith("game/players/") && lower.substring(0, equals)
                                .endsWith("/skill")) {
                            String number = tag.substring(equals + 1).replaceAll("[^0-9.]", "");
                            skills.put(
                                    tag.substring("game/players/".length(), equals - "/skill".length()),
                                    number);
                        }

                        // Modoption keys are lowercased, values stored as sent.
                        if (equals > 0 && tag.toLowerCase(Locale.ROOT).startsWith("game/modoptions/")) {
                            modOptions.put(
                                    tag.substring("game/modoptions/".length(), equals).toLowerCase(Locale.ROOT),
                                    tag.substring(equals + 1));
                        }
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "REMOVESCRIPTTAGS" -> {
                synchronized (this) {
                    // Space-separated keys; only modoptions are removed, skills stay until the
                    // next join.
                    for (String tag : words) {
                        if (tag.toLowerCase(Locale.ROOT).startsWith("game/modoptions/")) {
                            modOptions.remove(
                                    tag.substring("game/modoptions/".length()).toLowerCase(Locale.ROOT));
                        }
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "ADDSTARTRECT" -> {
                synchronized (this) {
                    // Ally team then four coordinates, each divided by 200: 50 becomes 0.25 and
                    // 200 becomes 1.
                    if (words.length >= 5) {
                        startBoxes.put(
                                parse(words[0]),
                                new float[] {
                                    parse(words[1]) / 200f,
                                    parse(words[2]) / 200f,
                                    parse(words[3]) / 200f,
                                    parse(words[4]) / 200f
                                });
                    }
                }
                listener.onBattleRoomChanged();
            }
            case "REMOVESTARTRECT" -> {
                synchronized (this) {
                    startBoxes.remove(parse(words[0]));
                }
                listener.onBattleRoomChanged();
            }
            case "SAIDBATTLE", "SAIDBATTLEEX" -> {
                String[] parts = rest.split(" ", 2);
                // Queue join and leave commands trigger a refresh and are hidden from chat.
                if (parts.length > 1 && (parts[1].startsWith("$joinq") || parts[1].startsWith("$leaveq"))) {
                    askQueue();
                    break;
                }

                // Coordinator messages that mention the queue trigger a refresh but are still
                // shown.
                if (parts.length > 1
                        && parts[0].equals("Coordinator")
                        && parts[1].contains("queue")) {
                    askQueue();
                }

                listener.onBattleChat(
                        parts[0], parts.length > 1 ? parts[1] : "", command.endsWith("EX"));
            }
            case "JOIN" -> {
                synchronized (this) {
                    // Confirms our own channel join with an empty member set that CLIENTS then
                    // fills.
                    channels.computeIfAbsent(words[0], name -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
                }
            }
            case "CLIENTS" -> {
                synchronized (this) {
                    // Channel first, then member names; several CLIENTS lines add to the same set.
                    Set<String> members = channels.computeIfAbsent(words[0], name -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
                    for (int i = 1; i < words.length; i++) {
                        members.add(words[i]);
                    }
                }
                changedUsers();
            }
            case "JOINED", "LEFT" -> {
                synchronized (this) {
                    Set<String> members = channels.get(words[0]);
                    // Channels we never joined are ignored.
                    if (members != null && words.length > 1) {
                        if (command.equals("JOINED")) {
                            members.add(words[1]);
                        } else {
                            members.remove(words[1]);
                        }
                    }
                }
                changedUsers();
            }
            case "SAID", "SAIDEX" -> {
                // Channel, user and message; a line without all three is dropped.
                String[] parts = rest.split(" ", 3);
                if (parts.length == 3) {
                    listener.onChat(parts[0], parts[1], parts[2], command.endsWith("EX"));
                }
            }
            case "RING" -> listener.onRing(words.length > 0 ? words[0] : "");
            case "SAIDPRIVATE" -> {
                // !party messages are bookkeeping, not conversation
                String[] parts = rest.split(" ", 2);
                if (parts.length > 1 && parts[1].startsWith("!party")) {
                    break;
                }

                listener.onPrivateChat(parts[0], parts.length > 1 ? parts[1] : "", false);
            }
            case "SAYPRIVATE" -> {
                // the server echoes what we sent; our own !party and !redeem commands stay hidden
                String[] parts = rest.split(" ", 2);
                if (parts.length > 1 && (parts[1].startsWith("!party") || parts[1].startsWith("!redeem"))) {
                    break;
                }

                listener.onPrivateChat(parts[0], parts.length > 1 ? parts[1] : "", true);
            }
            case "FRIENDLISTBEGIN" -> {
                synchronized (this) {
                    friends.clear();
                }
            }
            case "FRIENDLIST" -> {
                synchronized (this) {
                    // Each entry carries userName=<name>; the prefix is removed, and request
                    // entries keep only the first tab field.
                    friends.add(rest.replace("userName=", "").trim());
                }
            }
            case "FRIENDREQUESTLISTBEGIN" -> {
                synchronized (this) {
                    friendRequests.clear();
                }
            }
            case "FRIENDREQUESTLIST" -> {
                synchronized (this) {
                    friendRequests.add(rest.replace("userName=", "").split("\t")[0].trim());
                }
            }
            // Listeners hear only at the end of a list, so they never see one half filled.
            case "FRIENDLISTEND", "FRIENDREQUESTLISTEND" -> listener.onFriendsChanged();
            default -> {
                // commands this client does not act on
            }
        }
    }

    /**
     * Ends the current session through closed, which resets state and passes message to onState.
     */
    private void fail(String message) {
        Socket connection;
        synchronized (this) {
            connection = socket;
        }
        closed(connection, message);
    }

    /**
     * Detects our battle's founder switching from not in game to in game and then starts our game
     * with the script password read under the monitor; unknown users are ignored.
     */
    private void clientStatus(String[] words) {
        Battle started = null;
        String password;
        synchronized (this) {
            User user = users.get(words[0]);
            if (user == null) {
                return;
            }
            boolean wasInGame = user.inGame();
            user.status = parse(words[1]);
            Battle mine = battles.get(joinedBattle);
            if (!wasInGame && user.inGame() && mine != null && mine.founder.equalsIgnoreCase(user.name)) {
                started = mine;
            }
            password = scriptPassword;
        }
        changedUsers();
        changedBattles();
        if (started != null) {
            listener.onGameStart(started, password);
        }
    }

    private void battleOpened(String rest, String[] words) {
        // The same arguments split two ways: by spaces for id, founder, ip, port and passworded,
        // and by tabs for engine, map, title and game.
        String[] fields = rest.split("\t");
        // Lines with fewer than 10 words or 5 tab fields are dropped.
        if (words.length < 10 || fields.length < 5) {
            return;
        }
        var battle = new Battle(
                parse(words[0]),
                words[3],
                words[4],
                parse(words[5]),
                "1".equals(words[7]),
                fields[1],
                fields[2],
                fields[3],
                fields[4]);
        // The founder is a user too, which userCount then leaves out.
        battle.users.add(words[3]);
        synchronized (this) {
            battles.put(battle.id, battle);
        }
        changedBattles();
    }

    private void roomChanged(int battleId) {
        boolean mine;
        synchronized (this) {
            mine = battleId == joinedBattle;
        }
        if (mine) {
            listener.onBattleRoomChanged();
        }
    }

    /** Applies a party event about us or about another user. */
    private void partyEvent(String event, String party, String user) {
        // Effects are decided under the monitor and collected, so sends and callbacks happen after
        // leaving it.
        boolean tellHost = false;
        List<String> invites = List.of();
        synchronized (this) {
            boolean me = user.equalsIgnoreCase(userName);
            // Party ids compare case-sensitively; with no party partyId is null and mine is false.
            boolean mine = party.equals(partyId);
            switch (event) {
                case "invited_to_party" -> {
                    if (me) {
                        // The members are not known yet; they are collected as they join.
                        partyInvitations.putIfAbsent(party, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
                    } else if (mine) {
                        partyInvited.add(user);
                    }
                }
                case "joined_party" -> {
                    if (me) {
                        // We joined: the known members become ours and queued invites go out.
                        partyId = party;
                        Set<String> known = partyInvitations.remove(party);
                        partyMembers.clear();
                        partyInvited.clear();
                        if (known != null) {
                            partyMembers.addAll(known);
                        }
                        // We count as a member of our own party.
                        partyMembers.add(user);
                        invites = new ArrayList<>(partyInvitesToSend);
                        partyInvitesToSend.clear();
                        // Tell the battle host our party.
                        tellHost = true;
                    } else if (mine) {
                        partyMembers.add(user);
                        partyInvited.remove(user);
                    } else if (partyInvitations.containsKey(party)) { // someone else's party
                        partyInvitations.get(party).add(user);
                    }
                }
                case "left_party" -> {
                    // Only leaving our current party clears it; a left_party for an older party is
                    // ignored.
                    if (me && mine) {
                        partyId = null;
                        partyMembers.clear();
                        partyInvited.clear();
                        tellHost = true; // tell the battle host we have no party
                    } else if (mine) {
                        partyMembers.remove(user);
                    } else if (partyInvitations.containsKey(party)) {
                        partyInvitations.get(party).remove(user);
                        // An invitation is dropped once its last known member leaves.
                        if (partyInvitations.get(party).isEmpty()) {
                            partyInvitations.remove(party);
                        }
                    }
                }
                default -> { // an invitation withdrawn: cancelled
                    if (me) {
                        partyInvitations.remove(party);
                    } else if (mine) {
                        partyInvited.remove(user);
                    }
                }
            }
        }
        // Invites queued by inviteToParty go out now, one line each, since the party exists.
        invites.forEach(name -> send("c.party.invite_to_party " + name));
        if (tellHost) {
            tellHostParty();
        }
        listener.onPartyChanged();
    }

    /** Tells the battle host which party we are in. */
    private void tellHostParty() {
        String founder;
        String party;
        synchronized (this) {
            Battle battle = battles.get(joinedBattle);
            founder = battle != null ? battle.founder : null;
            party = partyId;
        }
        if (founder != null) {
            // A dash tells the founder we have no party; outside a known battle nothing is sent.
            send("SAYPRIVATE " + founder + " !party " + (party != null ? party : "-"));
        }
    }

    /** Creates a party if we have none. */
    void createParty() {
        boolean create;
        synchronized (this) {
            create = partyId == null;
        }
        if (create) {
            send("c.party.create_new_party");
        }
    }

    /** Invites a player to the party, creating it when we have none. */
    void inviteToParty(String user) {
        boolean create;
        synchronized (this) {
            create = partyId == null;
            // With no party the name is queued and a party is created; the invitation goes out at
            // our joined_party event.
            if (create) {
                partyInvitesToSend.add(user);
            }
        }

        send(create ? "c.party.create_new_party" : "c.party.invite_to_party " + user);
    }

    /** Answers a party invitation. */
    void answerPartyInvitation(String party, boolean accept) {
        boolean leaveFirst;
        synchronized (this) {
            // Accepting while in a party sends a leave first; declining drops the invitation
            // locally at once.
            leaveFirst = accept && partyId != null; // we only ever belong to one party
            if (!accept) {
                partyInvitations.remove(party);
            }
        }
        if (leaveFirst) {
            send("c.party.leave_current_party");
        }
        send((accept ? "c.party.accept_invite_to_party " : "c.party.decline_invite_to_party ") + party);
        // the party events that follow fill in the rest
        listener.onPartyChanged();
    }

    /** Leaves the party and tells the battle host. */
    void leaveParty() {
        // Local state clears without waiting for the server, so the later left_party for the old
        // id finds mine false and is ignored.
        send("c.party.leave_current_party");
        synchronized (this) {
            partyId = null;
            partyMembers.clear();
            partyInvited.clear();
        }
        tellHostParty();
        listener.onPartyChanged();
    }

    synchronized List<String> getPartyMembers() {
        return new ArrayList<>(partyMembers);
    }

    synchronized List<String> getPartyInvited() {
        return new ArrayList<>(partyInvited);
    }

    /**
     * Each member set is copied into a new list, so callers cannot change the tables.
     */
    synchronized Map<String, List<String>> getPartyInvitations() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        partyInvitations.forEach((party, members) -> result.put(party, new ArrayList<>(members)));
        return result;
    }

    /** Redeems a code through the battle host, or any battle's host when not in a battle. */
    boolean redeem(String code) {
        String founder;
        synchronized (this) {
            // Uses our battle's founder, else the first battle opened; with no battles known it
            // returns false and sends nothing.
            Battle battle = battles.get(joinedBattle);
            if (battle == null) {
                battle = battles.values().stream().findFirst().orElse(null);
            }
            founder = battle != null ? battle.founder : null;
        }
        if (founder == null) {
            return false;
        }

        // Line breaks in the code become spaces so the command stays one protocol line.
        send("SAYPRIVATE " + founder + " !redeem " + clean(code));
        return true;
    }

    /** Reports a player through the battle host. */
    boolean report(String user, String reason) {
        String founder;
        synchronized (this) {
            Battle battle = battles.get(joinedBattle);
            if (battle == null) {
                battle = battles.values().stream().findFirst().orElse(null);
            }
            founder = battle != null ? battle.founder : null;
        }
        if (founder == null) {
            return false;
        }

        send("SAYPRIVATE " + founder + " !report " + user + " " + clean(reason));
        return true;
    }

    /** Rings a user. */
    void ring(String user) {
        send("RING " + user);
    }

    /** Ignores a user server side. */
    void ignore(String user) {
        send("IGNORE userName=" + user);
    }

    /**
     * The server answers each request with a BEGIN line, entries and an END line.
     */
    void refreshFriends() {
        send("FRIENDLIST");
        send("FRIENDREQUESTLIST");
    }

    /** Sends a friend request. */
    void requestFriend(String user) {
        // Each friend change re-requests both lists, so the tables follow the server.
        send("FRIENDREQUEST userName=" + user.trim());
        refreshFriends();
    }

    /** Answers a pending friend request. */
    void answerFriendRequest(String user, boolean accept) {
        send((accept ? "ACCEPTFRIENDREQUEST" : "DECLINEFRIENDREQUEST") + " userName=" + user);
        refreshFriends();
    }

    /** Removes a friend. */
    void removeFriend(String user) {
        send("UNFRIEND userName=" + user);
        refreshFriends();
    }

    // commands --------------------------------------------------------------------------------

    /** Accepts the terms of service, optionally with a verification code. */
    void confirmAgreement(String code) {
        // A blank or null code sends the bare command; the connection is left open and the
        // listener is asked to sign in again.
        send("CONFIRMAGREEMENT" + (code == null || code.isBlank() ? "" : " " + code.trim()));
        String name;
        synchronized (this) {
            name = userName;
        }
        listener.onState("Agreement confirmed, sign in again as " + name);
    }

    void say(String channel, String message) {
        // Blank messages are not sent; clean keeps a message to one protocol line.
        if (!message.isBlank()) {
            send("SAY " + channel + " " + clean(message));
        }
    }

    void sayPrivate(String user, String message) {
        if (!message.isBlank()) {
            send("SAYPRIVATE " + user + " " + clean(message));
        }
    }

    void sayBattle(String message) {
        if (!message.isBlank()) {
            send("SAYBATTLE " + clean(message));
        }
    }

    void joinBattle(int id, String password) {
        synchronized (this) {
            // Ignores a request for the battle we are in, or one requested under 6 s ago; after 6
            // s without an answer a retry goes out.
            if (joinedBattle == id
                    || (pendingBattle == id && System.currentTimeMillis() - pendingSince < 6000)) {
                return;
            }
            pendingSince = System.currentTimeMillis();
            // Only one battle at a time, so the current one is left first.
            if (joinedBattle >= 0) {
                send("LEAVEBATTLE");
            }
            pendingBattle = id;
            // A fresh password per join: the first 12 of the 32 hex digits of a random UUID.
            scriptPassword =
                    UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            wantPlayer = true;
            wantAlly = -1;
            // Clearing lastSentStatus makes the first status in the new battle go out even if it
            // matches the last one.
            synced = false;
            lastSentStatus = -1;
        }
        // An asterisk stands in when the battle has no password.
        send("JOINBATTLE "
                + id
                + " "
                + (password == null || password.isBlank() ? "*" : password.trim())
                + " "
                + scriptPassword);
    }

    void setStatus(boolean inGame, boolean away) {
        // Only the in-game and away bits are sent; before login or when unchanged nothing is sent.
        int status = (inGame ? STATUS_IN_GAME : 0) | (away ? STATUS_AWAY : 0);
        synchronized (this) {
            if (!loggedIn || status == sentStatus) {
                return;
            }
            sentStatus = status;
        }
        send("MYSTATUS " + status);
    }

    void leaveBattle() {
        send("LEAVEBATTLE");
    }

    void setSide(int side) {
        synchronized (this) {
            wantSide = side;
        }
        // Each setter stores the wish and resends the status; outside a battle sendBattleStatus
        // does nothing.
        sendBattleStatus();
    }

    synchronized int getSide() {
        return wantSide;
    }

    synchronized String getSkill(String user) {
        return skills.getOrDefault(user, "");
    }

    void setReady(boolean value) {
        synchronized (this) {
            ready = value;
        }
        sendBattleStatus();
    }

    void setAllyTeam(int allyTeam) {
        synchronized (this) {
            // Choosing an ally team also means asking to play.
            wantPlayer = true;
            wantAlly = allyTeam;
        }
        sendBattleStatus();
    }

    void setPlayer(boolean value) {
        synchronized (this) {
            wantPlayer = value;
            // Becoming a spectator also clears ready.
            ready = value && ready;
        }
        sendBattleStatus();
    }

    void setSynced(boolean value) {
        boolean changed;
        synchronized (this) {
            // Only an actual change resends the status.
            changed = synced != value;
            synced = value;
        }
        if (changed) {
            sendBattleStatus();
        }
    }

    private void sendBattleStatus() {
        int status;
        synchronized (this) {
            if (joinedBattle < 0) {
                return;
            }
            Participant me = participants.get(userName);
            // 0x3FC keeps bits 2-9, the server-assigned team and ally team; 0x3C keeps only the
            // team when we pick our own ally team.
            int assigned = me != null ? me.battleStatus & 0x3FC : 0; // keep our team and ally team
            if (wantAlly >= 0) {
                assigned = (assigned & 0x3C) | ((wantAlly & 0xF) << 6);
            }
            // Example: no assignment, wantAlly 2, player, ready, synced, side 1 gives 128 | 1024 |
            // 2 | 4194304 | 16777216 = 20972674.
            status = assigned
                    | (wantPlayer ? BATTLE_PLAYER : 0)
                    | (ready && wantPlayer ? BATTLE_READY : 0)
                    | (synced ? BATTLE_SYNCED : BATTLE_UNSYNCED)
                    | ((wantSide & 0xF) << 24);
        }

        // skip repeating the same status within 30 seconds
        synchronized (this) {
            if (status == lastSentStatus && System.currentTimeMillis() - lastStatusTime < 30000) {
                return;
            }
            lastSentStatus = status;
            lastStatusTime = System.currentTimeMillis();
        }
        // The second field is a constant sent unchanged with every status.
        send("MYBATTLESTATUS " + status + " 16744192");
    }

    // bots --------------------------------------------------------------------------------------

    /** Adds a BARb bot on a free team of the given ally team. */
    void addBot(int allyTeam) {
        String name;
        int status;
        synchronized (this) {
            if (joinedBattle < 0) {
                return;
            }
            Set<Integer> usedTeams = new HashSet<>();
            for (Participant participant : participants.values()) {
                // Picks the lowest team not used by a player, capped at 15 because the field has 4
                // bits: teams 0, 1 and 3 in use give 2.
                if (participant.player()) {
                    usedTeams.add(participant.team());
                }
            }
            int team = 0;
            while (usedTeams.contains(team) && team < 15) {
                team++;
            }
            int number = 1;
            // The lowest free number names the bot, so BARbarianAI(1) and (3) existing gives
            // BARbarianAI(2).
            while (participants.containsKey("BARbarianAI(" + number + ")")) {
                number++;
            }
            name = "BARbarianAI(" + number + ")";
            // ready, team, ally team, player, synced
            status = BATTLE_READY | (team << 2) | ((allyTeam & 0xF) << 6) | BATTLE_PLAYER | BATTLE_SYNCED;
            Participant bot = new Participant(name, userName);
            bot.battleStatus = status;
            participants.put(name, bot);
        }
        // Show the bot immediately; the server echo with its real status follows and replaces the
        // optimistic one
        listener.onBattleRoomChanged();
        // A random colour from 0 to 0xFFFFFE.
        int colour = new Random().nextInt(0xFFFFFF);
        // ADDBOT name battleStatus teamColor aiShortName
        send("ADDBOT " + name + " " + status + " " + colour + " BARb");
    }

    void removeBot(String name) {
        send("REMOVEBOT " + name);
    }

    /**
     * Line breaks become spaces, since each command must stay one protocol line.
     */
    private static String clean(String message) {
        return message.replace('\n', ' ').replace('\r', ' ').trim();
    }

    // state access --------------------------------------------------------------------------------

    private void changedUsers() {
        // Before ACCEPTED, updates are stored but not announced.
        if (isLoggedIn()) {
            listener.onUsersChanged();
        }
    }

    private void changedBattles() {
        if (isLoggedIn()) {
            listener.onBattlesChanged();
        }
    }

    /**
     * Returns -1 for text that is not an integer, after trimming spaces.
     */
    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    synchronized boolean isConnected() {
        return socket != null;
    }

    synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    synchronized String getUserName() {
        return userName;
    }

    synchronized List<User> getUsers() {
        return new ArrayList<>(users.values());
    }

    synchronized User getUser(String name) {
        return users.get(name);
    }

    synchronized List<Battle> getBattles() {
        return new ArrayList<>(battles.values());
    }

    /**
     * Null when the joined battle is not in the battle list, including when no battle is joined.
     */
    synchronized Battle getJoinedBattle() {
        return battles.get(joinedBattle);
    }

    synchronized List<Participant> getParticipants() {
        return new ArrayList<>(participants.values());
    }

    /** Start rectangles per ally team, as fractions of the map. */
    synchronized Map<Integer, float[]> getStartBoxes() {
        return new TreeMap<>(startBoxes);
    }

    synchronized Map<String, String> getModOptions() {
        return new TreeMap<>(modOptions);
    }

    synchronized List<String> getFriends() {
        return new ArrayList<>(friends);
    }

    synchronized List<String> getFriendRequests() {
        return new ArrayList<>(friendRequests);
    }

    synchronized String getScriptPassword() {
        return scriptPassword;
    }

    synchronized boolean isReady() {
        return ready;
    }

    /**
     * Reports the role we ask for, which the server may not have granted yet.
     */
    synchronized boolean isPlayer() {
        return wantPlayer;
    }
}
