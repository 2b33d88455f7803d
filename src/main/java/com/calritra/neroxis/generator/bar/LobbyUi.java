package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

final class LobbyUi implements LobbyClient.Listener {

    static final String DEFAULT_SERVER = "203.0.113.10";
    static final String DEFAULT_MAP_SERVICE = "http://203.0.113.10:8090/find";

    private static final Color ONLINE = new Color(0x5C, 0xD6, 0x6E);
    private static final Color BUSY = new Color(0xFF, 0xAA, 0x3C);
    private static final Color ERROR = new Color(0xFF, 0x60, 0x54);

    private KeybindEditor keybindEditor;

    private Font barFont;

    private boolean barFontLooked;

    private JLabel ownRow;

    private final Host host;

    void showTrialWelcome(String user, String until, String price) {
        String tick = "<tr><td style='color:#5cd66e' valign='top'>&#10004;&nbsp;&nbsp;</td>"
                + "<td style='padding-bottom:6px'>";
        String strong = "<b style='color:#e2e6ed'>";
        BarLauncher.greetingCard(host.frame(), "YOUR FIRST 3 MONTHS ARE FREE", "Welcome, " + user + "!",
                "<span style='color:#e2e6ed'>You are all set. No card, nothing to fill in, just play.</span><br><br>"
                        + "<table cellpadding='0' cellspacing='0'>"
                        + tick + "Generated maps, rooms and everything else of Eclipse, free until " + strong + until + "</b></td></tr>"
                        + tick + "After that " + strong + "Eclipse Prime</b> keeps you playing for "
                        + strong + price + " a month</b>, only if you want to stay</td></tr>"
                        + tick + "Prime and codes live under your name at the top right: "
                        + strong + "View profile</b></td></tr></table>",
                "Start playing", null);
    }

    private Font barFont(Font fallback, float size) {
        // The font file is only looked up once, even if it is missing or unreadable. After that
        // the fallback font is used for good.
        if (!barFontLooked) {
            barFontLooked = true;
            byte[] bytes = BarInstall.readMenuFile(host.barData(), "fonts/poppins-medium.otf");
            if (bytes != null) {
                try {
                    barFont = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(bytes));
                    // Registering the font lets it be found by name as well as through the
                    // returned Font.
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(barFont);
                } catch (FontFormatException | IOException ignored) {
                    barFont = null;
                }
            }
        }
        // deriveFont(float) changes only the size, keeping the style of whichever font is used.
        return (barFont != null ? barFont : fallback).deriveFont(size);
    }

    void clickOwnFaction(int side) {
        if (ownRow == null) {
            System.err.println("test: no own row");
            return;
        }
        // This fakes a left-button release at (30, 10) on the player's own row to open its side
        // menu. A popup that opens shows up as the first element of the selected menu path.
        ownRow.dispatchEvent(new MouseEvent(ownRow, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                0, 30, 10, 1, false, MouseEvent.BUTTON1));
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        System.err.println("test: menu path " + path.length + ", row showing " + ownRow.isShowing());
        if (path.length > 0 && path[0] instanceof JPopupMenu menu) {
            // A room update is forced while the menu is open, to see whether the menu survives the
            // rebuild.
            updateRoom();
            System.err.println("test: after a room update the menu is visible " + menu.isVisible()
                    + ", path " + MenuSelectionManager.defaultManager().getSelectedPath().length);
            for (Component entry : menu.getComponents()) {
                System.err.println("test: entry " + (entry instanceof JMenuItem item ? item.getText() : "-"));
            }
            String shot = System.getProperty("neroxis.launcher.screenshot");
            if (shot != null && menu.getWidth() > 0) {
                java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(
                        menu.getWidth(), menu.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                menu.paint(picture.getGraphics());
                try {
                    // The menu image is saved next to the screenshot, with "-menu" added before
                    // .png.
                    ImageIO.write(picture, "png", new File(shot.replace(".png", "-menu.png")));
                } catch (IOException writeFailed) {
                    writeFailed.printStackTrace();
                }
            }
            // side is used as the index of the menu entry to click. A non-item at that index is
            // skipped.
            if (menu.getComponent(side) instanceof JMenuItem item) {
                item.doClick();
                System.err.println("test: clicked " + item.getText() + ", side wanted now " + client.getSide());
            }
        }
    }

    void showKeybinds(boolean modal) {
        // The editor is built once and reused. If the game files are missing, nothing is cached,
        // so the next call looks again.
        if (keybindEditor == null) {
            String catalog = host.gameText("common/configs/keybind_catalog.json");
            String defaults = host.gameText("common/configs/keybind_defaults.json");
            if (!KeybindEditor.available(catalog, defaults)) {
                JOptionPane.showMessageDialog(host.frame(),
                        "The keybinds of the game were not found. Start Beyond All Reason once so it is up to date, then try again.");
                return;
            }
            keybindEditor = new KeybindEditor(host.frame(), host.barData(), catalog, defaults,
                    host.gameText("language/en/commands.json"), host.gameText("language/en/interface.json"));
        }
        keybindEditor.show(modal);
    }

    interface Host {

        JFrame frame();

        Path barData();

        Path home();

        boolean hasMap(String mapName);
        java.awt.image.BufferedImage mapImage(String mapName);
        List<float[]> mapStarts(String mapName);

        List<String> mapNames();

        default boolean changeMap() { return false; }

        String gameText(String path);
        java.awt.image.BufferedImage gameImage(String path);

        BarInstall.Marks mapMarks(String mapName);

        void mapsChanged();

        boolean startEngine(Path executable, String state);

        boolean engineRunning();

        default String displayMode() { return "window"; }

        default void setDisplay(String mode, int screen) {}

        default List<String> screenNames() { return List.of(); }

        default void setBackgroundBrightness(int percent) {}

        long millisSinceEngineExit();

        void lobbyChanged();

        void showRoom(boolean show);

    }

    private final LobbyClient client = new LobbyClient(this);
    private final Properties settings = new Properties();

    private final JButton badge = new JButton("Sign in");

    /**
     * Every title change refits the tabs, because a longer title can push them past the width.
     */
    private final JTabbedPane dockTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        @Override
        public void setTitleAt(int index, String title) {
            super.setTitleAt(index, title);
            fitDockTabs();
        }
    };

    private boolean fittingDockTabs;

    // Picks the largest font and tab padding that let all tabs fit the current width.
    private void fitDockTabs() {
        // The guard stops re-entry: setFont and putClientProperty can trigger layout and title
        // updates that call back into this method. A zero width means the pane is not laid out
        // yet, so there is nothing to measure.
        if (fittingDockTabs || dockTabs.getWidth() <= 0 || dockTabs.getTabCount() == 0) {
            return;
        }
        fittingDockTabs = true;
        try {
            // Tried from the largest font down; the first size with any gap that fits wins,
            // otherwise the smallest size and gap are kept.
            float[] sizes = {10.5f, 10f, 9.5f, 9f, 8.5f};
            int[] gaps = {12, 10, 8, 7, 6, 5, 4, 3, 2};
            Font base = dockTabs.getFont();
            float size = sizes[sizes.length - 1];
            int gap = gaps[gaps.length - 1];
            fit:
            for (float trySize : sizes) {
                FontMetrics metrics = dockTabs.getFontMetrics(base.deriveFont(trySize));
                int text = 0;
                for (int i = 0; i < dockTabs.getTabCount(); i++) {
                    String title = dockTabs.getTitleAt(i);
                    // An HTML title cannot be measured with stringWidth, so it is counted as a
                    // fixed width of about 1.7 times the font size, e.g. 17 pixels at 10 points.
                    text += title.startsWith("<html>") ? Math.round(trySize * 1.7f) : metrics.stringWidth(title);
                }
                for (int tryGap : gaps) {
                    // Gaps below 4 are only allowed at the smallest font size; at larger sizes the
                    // loop would rather shrink the text than squeeze the padding.
                    if (tryGap < 4 && trySize > sizes[sizes.length - 1]) {
                        continue;
                    }
                    // Each tab takes its gap on both sides, plus 6 pixels of slack. For example, 5
                    // tabs with 200 pixels of text at gap 12 need 200 + 120 + 6 = 326 pixels.
                    int used = text + dockTabs.getTabCount() * 2 * tryGap + 6;
                    if (used <= dockTabs.getWidth()) {
                        size = trySize;
                        gap = tryGap;
                        break fit;
                    }
                }
            }
            // The font and insets are only set when they change, which avoids needless relayouts.
            if (base.getSize2D() != size) {
                dockTabs.setFont(base.deriveFont(size));
            }
            Insets insets = new Insets(8, gap, 8, gap);
            if (!insets.equals(dockTabs.getClientProperty("JTabbedPane.tabInsets"))) {
                dockTabs.putClientProperty("JTabbedPane.tabInsets", insets);
            }
        } finally {
            fittingDockTabs = false;
        }
    }

    private final JTextPane chat = chatPane();
    private final JTextField chatInput = new JTextField();
    private final DefaultListModel<String> friendModel = new DefaultListModel<>();
    private final JList<String> friendList = new JList<>(friendModel);
    private final DefaultListModel<String> playerModel = new DefaultListModel<>();
    private final JList<String> playerList = new JList<>(playerModel);
    private final JTextField friendInput = new JTextField();

    private final BarLauncher.BackgroundPanel room = new BarLauncher.BackgroundPanel(new BorderLayout(14, 12));

    private static final String[][] ROOM_ARTWORK = {
            {"bitmaps/loadpictures/armada.jpg"},
            {"bitmaps/loadpictures/cortex.jpg"},
            {"bitmaps/loadpictures/manual/scavengers/bar4k_loadingscreen_5.jpg",
                    "bitmaps/loadpictures/manual/scavengers/bar4k_loadingscreen_8.jpg"},
    };

    private String artworkShown = "";

    private int roomsJoined;

    private int artworkBattle = -1;

    private final int artworkPick = new java.util.Random().nextInt(64);

    private void updateArtwork() {
        String wanted = "";
        String choice = setting("room.background", "wartable");
        if (!choice.equals("none") && client.getJoinedBattle() != null) {
            if (choice.equals("bar")) {
                int side = client.getSide();
                // Sides 0 and 1 use their own artwork row; any other side uses the third row.
                String[] choices = ROOM_ARTWORK[side == 0 || side == 1 ? side : 2];
                // artworkPick is fixed per instance, so the same image stays for a side across
                // updates.
                wanted = choices[artworkPick % choices.length];
            } else {
                List<String> artwork = List.of("battlefield", "wartable", "orbit");
                int index = artwork.indexOf(choice);
                // The setting names map to lobby-art-1 to lobby-art-3. An unknown choice rotates
                // through the three, using roomsJoined so each joined room can differ.
                wanted = "res:lobby-art-" + ((index >= 0 ? index : (artworkPick + roomsJoined) % 3) + 1) + ".jpg";
            }
        }
        // Nothing is reloaded when the wanted image is already the one shown. The empty string
        // means no artwork.
        if (wanted.equals(artworkShown)) {
            return;
        }
        artworkShown = wanted;
        String file = wanted;
        if (file.isEmpty()) {
            room.setArtwork(null, 1);
            return;
        }
        Thread loader = new Thread(() -> {
            // "res:" names come from the launcher's own resources; other names are read from the
            // game first. If that read fails, the code falls back to lobby-art-2.jpg.
            java.awt.image.BufferedImage picture = file.startsWith("res:")
                    ? null : host.gameImage(file);
            boolean own = picture == null;
            if (own) {
                String resource = file.startsWith("res:") ? file.substring(4) : "lobby-art-2.jpg";
                try (java.io.InputStream stream = LobbyUi.class.getResourceAsStream(resource)) {
                    picture = stream != null ? ImageIO.read(stream) : null;
                } catch (IOException ignored) {
                    picture = null;
                }
            }
            // Only the launcher's own images are redrawn into RGB and brightened by 2.1x plus 6.
            // Game images are instead drawn at 0.25 strength.
            if (own && picture != null) {
                java.awt.image.BufferedImage lifted = new java.awt.image.BufferedImage(
                        picture.getWidth(), picture.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                lifted.getGraphics().drawImage(picture, 0, 0, null);
                picture = new java.awt.image.RescaleOp(2.1f, 6f, null).filter(lifted, null);
            }
            java.awt.image.BufferedImage loaded = picture;
            SwingUtilities.invokeLater(() -> {
                // The check runs on the event thread. If another choice has replaced artworkShown
                // while loading, this result is dropped so an older load cannot overwrite a newer
                // one.
                if (file.equals(artworkShown)) {
                    room.setArtwork(loaded, own ? 1 : 0.25);
                }
            });
        }, "room-artwork");
        // The loader is a daemon thread so it does not keep the program alive on exit.
        loader.setDaemon(true);
        loader.start();
    }

    private final JLabel roomTitle = new JLabel(" ");
    private final JLabel roomMap = new JLabel(" ");
    private final JLabel mapStatus = new JLabel(" ");

    private final BarLauncher.PreviewPanel roomPreview = new BarLauncher.PreviewPanel("Map preview");
    private final JTextPane roomChat = chatPane();
    private final JTextField roomInput = new JTextField();
    private final JPanel teamsPanel = new JPanel();

    private final JToggleButton readyButton = new JToggleButton("READY");
    private final JToggleButton spectateButton = new JToggleButton("Spectate");
    private final JLabel gameStatus = new JLabel(" ");
    private final JLabel engineStatus = new JLabel(" ");
    private String shownEngine;
    private String downloadingEngine;
    private boolean engineReady;
    private final JLabel boxStatus = new JLabel(" ");

    private final JPanel spectatorPanel = new JPanel();
    private final JLabel spectatorTitle = new JLabel("Spectators");
    private JToggleButton playToggle;

    private final JLabel optionsLabel = new JLabel(" ");
    private String boss;

    private java.util.List<ModOptions.Option> gameOptions;

    private final JPanel partyPanel = new JPanel();
    private final JButton createPartyButton = new JButton("Create party");
    private final JTextArea partyHint = wrappingText();

    static JTextArea wrappingText() {
        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setBorder(null);
        text.setForeground(BarLauncher.MUTED);
        return text;
    }

    private volatile Account account;

    private volatile Map<String, String> badges = Map.of();

    /**
     * Badges are refreshed every 3 minutes.
     */
    private final javax.swing.Timer badgeTimer = new javax.swing.Timer(180000, e -> refreshBadges());
    private final javax.swing.Timer statusTimer = new javax.swing.Timer(15000, e -> sendOwnStatus());

    private void sendOwnStatus() {
        // The status reports whether the engine is running and whether the user has been idle for
        // more than 4 minutes. It is sent every 15 seconds by statusTimer.
        client.setStatus(host.engineRunning(), IdleTime.millis() > 240000L);
    }
    private JDialog profileDialog;
    private final JLabel profileName = new JLabel(" ");
    private final JLabel profilePrime = new JLabel(" ");
    private final JLabel profileCreator = new JLabel(" ");
    private final JLabel profileStatus = new JLabel(" ");
    private final JButton paypalButton = new JButton("Pay with PayPal");

    private long generatingSince;

    private static final String[][] GENERATING_STEPS = {
            {"0", "Asking the room for a new map"},
            {"6", "Starting the generator"},
            {"16", "Raising the terrain"},
            {"32", "Flooding the oceans"},
            {"44", "Carving ramps and plateaus"},
            {"56", "Placing metal and geo vents"},
            {"68", "Painting the ground"},
            {"80", "Planting trees and rocks"},
            {"90", "Packing the map"},
            {"97", "Almost there"},
    };
    private final JProgressBar generatingBar = new JProgressBar(0, 100);

    private final javax.swing.Timer generatingTick = new javax.swing.Timer(350, e -> showGeneratingProgress());
    private String generatingFrom;

    private void showGeneratingProgress() {
        // A zero generatingSince means no generation is running; the timer stops itself and hides
        // the bar.
        if (generatingSince <= 0) {
            generatingTick.stop();
            generatingBar.setVisible(false);
            return;
        }
        double seconds = (System.currentTimeMillis() - generatingSince) / 1000.0;
        // Progress follows 1 - e^(-t/17) and is capped at 99, so it never reaches 100 before the
        // map arrives. It shows about 63% after 17 seconds and about 94% after 47 seconds.
        int percent = (int) Math.min(99, Math.round(100 * (1 - Math.exp(-seconds / 17.0))));
        String step = GENERATING_STEPS[0][1];
        // The table is in ascending threshold order, so the last step whose threshold is reached
        // wins. A percent of 50 picks "Carving ramps and plateaus".
        for (String[] candidate : GENERATING_STEPS) {
            if (percent >= Integer.parseInt(candidate[0])) {
                step = candidate[1];
            }
        }
        generatingBar.setVisible(true);
        generatingBar.setValue(percent);
        roomMap.setText(step + "...  " + percent + "%");
        roomPreview.setPlaceholder(step + "...");
        mapStatus.setForeground(BUSY);
        mapStatus.setText(step + "... " + percent + "%");
    }

    private final Properties playerNotes = new Properties();
    private boolean playerNotesLoaded;

    private static final java.util.List<String> HIDDEN_SECTIONS =
            java.util.List.of("", "options", "modes", "dev", "mapmetadata");
    private final JPanel voteBar = new BarLauncher.Surface(new BorderLayout(12, 0), new Color(0x34, 0x2C, 0x1E), 16);
    private final JLabel voteText = new JLabel(" ");

    /**
     * A vote bar hides itself after 70 seconds if nothing else hides it first.
     */
    private final javax.swing.Timer voteTimeout = new javax.swing.Timer(70000, e -> voteBar.setVisible(false));
    private final JComboBox<Integer> teamSize = new JComboBox<>(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8});
    private final JComboBox<Integer> teamCount = new JComboBox<>(new Integer[]{2, 3, 4, 5, 6, 7, 8});
    private final JLabel formatLabel = new JLabel(" ");
    private String shownMap;
    private String downloadingMap;

    private String shownGame;
    private String downloadingGame;
    private boolean mapReady;
    private boolean gameReady;

    private JDialog loginDialog;

    private JLabel loginStatus;

    private JDialog registerDialog;

    private JLabel registerStatus;
    private boolean registering;

    private boolean staySignedIn = true;

    private String pendingUser;

    private String pendingHash;

    private int pendingRoom = -1;

    private java.util.List<String> pendingLines = new ArrayList<>();

    private boolean signingIn;

    LobbyUi(Host host) {
        this.host = host;
        Path file = host.home().resolve("launcher.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream stream = Files.newInputStream(file)) {
                settings.load(stream);
            } catch (IOException ignored) {
            }
        }
        buildBadge();
        buildRoom();
        // A stored login is used only when a user name is stored too, and never in screenshot
        // runs. It runs later on the event thread, after the constructor has finished.
        if (settings.getProperty("login") != null && !settings.getProperty("user", "").isEmpty()
                && System.getProperty("neroxis.launcher.screenshot") == null) {
            SwingUtilities.invokeLater(this::signInWithStoredLogin);
        }
        // Friends are polled every 10 seconds, but only while logged in.
        javax.swing.Timer friendsTimer = new javax.swing.Timer(10000, e -> {
            if (client.isLoggedIn()) {
                client.refreshFriends();
            }
        });
        friendsTimer.start();
    }

    LobbyClient client() {
        return client;
    }

    String mapServiceUrl() {
        return settings.getProperty("mapservice", DEFAULT_MAP_SERVICE);
    }

    String serverName() {
        return settings.getProperty("server", DEFAULT_SERVER);
    }

    JComponent badge() {
        return badge;
    }

    private void buildBadge() {
        badge.putClientProperty("JButton.buttonType", "roundRect");
        badge.setFocusPainted(false);
        badge.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        badge.addActionListener(e -> {
            if (client.isLoggedIn()) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(item("View profile", this::showProfile));
                JMenuItem signOut = new JMenuItem("Sign out");
                signOut.addActionListener(event -> {
                    // Signing out forgets the stored login and clears the account. The state,
                    // user, friend and room handlers then run so the UI shows the signed-out view.
                    settings.remove("login");
                    saveSettings();
                    client.disconnect();
                    account = null;
                    onState(null);
                    onUsersChanged();
                    onFriendsChanged();
                    onBattleRoomChanged();
                });
                menu.add(signOut);
                menu.show(badge, 0, badge.getHeight());
            } else {
                showLogin();
            }
        });
        updateBadge();
    }

    private void updateBadge() {
        if (client.isLoggedIn()) {
            badge.setText("<html>\u25cf&nbsp; " + client.getUserName() + badgeHtml(client.getUserName()) + "</html>");
            badge.setForeground(ONLINE);
        } else {
            // Before login, the badge shows "Signing in..." only while a sign-in is in progress.
            badge.setText(signingIn ? "Signing in..." : "Sign in to play online");
            badge.setForeground(BarLauncher.TEXT);
        }
    }

}
