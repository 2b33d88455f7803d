/*
 * Builds the Swing side of the lobby: the sign-in and sign-up dialogs, the docked tabs for chat,
 * friends, players, parties and settings, the profile dialog, and the battle room view with its
 * teams, map preview and host controls. As the LobbyClient.Listener, it receives client callbacks,
 * which may arrive off the event thread, and hands each one to SwingUtilities.invokeLater before
 * it touches a component. Settings live in a Properties copy of launcher.properties under
 * Host.home(); every control that changes one calls saveSettings, which rewrites the whole file.
 * updateRoom is the central refresh: it compares the room's map, game and engine with the
 * shownMap, shownGame and shownEngine fields, so checkMap, checkGame and checkEngine run only on a
 * change, and these report readiness through client.setSynced. Account data, verified badges, chat
 * history, country flags and downloads run on daemon threads and pass their results back to the
 * event thread.
 */
package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The lobby part of the launcher, including its settings tab. Talks to {@link LobbyClient}.
 */
final class LobbyUi implements LobbyClient.Listener {


    /**
     * Fallback for serverName() when launcher.properties has no "server" entry; connect and
     * signInWithStoredLogin both take the host from serverName().
     */
    static final String DEFAULT_SERVER = "203.0.113.10";
    /**
     * Fallback for mapServiceUrl(). The account, badge and chat history endpoints are built from
     * this value after a trailing "/find" or "/find/" is cut off, so they sit beside the find
     * endpoint on the same host.
     */
    static final String DEFAULT_MAP_SERVICE = "http://203.0.113.10:8090/find";

    /**
     * Status colours shared by the room's status lines, the badge and chat notices: ONLINE marks
     * something ready or a success, BUSY work in progress or a notice, ERROR a failure.
     */
    private static final Color ONLINE = new Color(0x5C, 0xD6, 0x6E);
    private static final Color BUSY = new Color(0xFF, 0xAA, 0x3C);
    private static final Color ERROR = new Color(0xFF, 0x60, 0x54);

    /**
     * Created on the first showKeybinds call that finds the game's keybind files, and then reused
     * for every later call.
     */
    private KeybindEditor keybindEditor;

    /**
     * Font read from the game's menu files by barFont(); stays null when the file is missing or
     * cannot be parsed.
     */
    private Font barFont;

    /**
     * Set on the first barFont() call, so the font file is read at most once, even when that read
     * fails.
     */
    private boolean barFontLooked;

    /**
     * Label of the signed-in user's own participant row; personRow sets it on every team rebuild,
     * and clickOwnFaction reads it.
     */
    private JLabel ownRow;

    private final Host host;

    /**
     * Shows the first-sign-in card through BarLauncher.greetingCard: three check-marked table rows
     * in HTML, with until and price inserted as given. greetAccount calls it with a date such as
     * "3 March 2026"-style text from its "d MMMM yyyy" format and a price already formatted, for
     * example "$10".
     */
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

    /**
     * Returns the game's menu font at the requested size, or the fallback font at that size. The
     * first call reads the font bytes through BarInstall.readMenuFile, creates a TrueType font and
     * registers it with the local graphics environment; every later call reuses the cached result.
     * deriveFont builds a new Font object each time, so callers get, for example, a 13.5-point
     * copy for room rows without changing the cached base font.
     */
    private Font barFont(Font fallback, float size) {
        if (!barFontLooked) {
            barFontLooked = true;
            byte[] bytes = BarInstall.readMenuFile(host.barData(), "fonts/poppins-medium.otf");
            if (bytes != null) {
                try {
                    barFont = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(bytes));
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(barFont);
                } catch (FontFormatException | IOException ignored) {
                    // A font that fails to parse is not retried, because barFontLooked is already
                    // true; every later call then uses the fallback.
                    barFont = null;
                }
            }
        }
        // barFont is either the parsed font or null here, so the fallback is used in every case
        // where loading did not succeed.
        return (barFont != null ? barFont : fallback).deriveFont(size);
    }

    /**
     * Drives the own-row menu without a real mouse: it sends a synthetic left-button release at
     * (30, 10) to ownRow, which opens the personRow popup, then reads MenuSelectionManager's
     * selected path to find that popup. It runs updateRoom to report whether the open menu
     * survives a room rebuild, prints the entries to standard error, can paint the menu into a PNG
     * next to the screenshot file, and finally clicks the entry at index side. For the own row the
     * faction items come first in the menu, so index 0 is Armada, 1 Cortex, 2 Random and 3 Legion.
     */
    void clickOwnFaction(int side) {
        if (ownRow == null) {
            System.err.println("test: no own row");
            return;
        }
        ownRow.dispatchEvent(new MouseEvent(ownRow, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                0, 30, 10, 1, false, MouseEvent.BUTTON1));
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        System.err.println("test: menu path " + path.length + ", row showing " + ownRow.isShowing());
        // The popup is the first element of the selected path only while it is open; without an
        // open menu nothing further happens.
        if (path.length > 0 && path[0] instanceof JPopupMenu menu) {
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
                    // The menu picture is written beside the screenshot path, for example
                    // "run.png" becomes "run-menu.png".
                    ImageIO.write(picture, "png", new File(shot.replace(".png", "-menu.png")));
                } catch (IOException writeFailed) {
                    writeFailed.printStackTrace();
                }
            }
            if (menu.getComponent(side) instanceof JMenuItem item) {
                item.doClick();
                System.err.println("test: clicked " + item.getText() + ", side wanted now " + client.getSide());
            }
        }
    }

    /**
     * Opens the keybind editor, building it on the first successful call from the game's keybind
     * catalog, its defaults and two language files read through host.gameText. When
     * KeybindEditor.available rejects the catalog or defaults, a message is shown and nothing is
     * cached, so the next call reads the files again. The modal flag is passed on to
     * KeybindEditor.show.
     */
    void showKeybinds(boolean modal) {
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

    /**
     * Everything LobbyUi needs from the launcher window: the frame for dialogs, install paths, map
     * lookup and previews, game files, engine start and state, and callbacks that tell the window
     * the lobby or the room changed. The default methods let a host leave out map picking, display
     * switching and background brightness.
     */
    interface Host {

        JFrame frame();

        Path barData();

        Path home();

        boolean hasMap(String mapName);
        java.awt.image.BufferedImage mapImage(String mapName);
        List<float[]> mapStarts(String mapName);

        List<String> mapNames();

        /**
         * Returning true means the host has handled the map change itself, and changeMap() stops
         * before showing its own list.
         */
        default boolean changeMap() { return false; }

        String gameText(String path);
        java.awt.image.BufferedImage gameImage(String path);

        BarInstall.Marks mapMarks(String mapName);

        void mapsChanged();

        /**
         * Returns whether the engine was started; launchGame reports the answer in the room chat.
         */
        boolean startEngine(Path script, String engineVersion);

        boolean engineRunning();

        default String displayMode() { return "window"; }

        default void setDisplay(String mode, int screen) {}

        default List<String> screenNames() { return List.of(); }

        default void setBackgroundBrightness(int percent) {}

        /**
         * onGameStart reads this to hold back an automatic launch for 90 seconds after a game
         * ended.
         */
        long millisSinceEngineExit();

        void lobbyChanged();

        /**
         * updateRoom calls this on every refresh with whether a battle is joined, so the host can
         * switch between the room view and other content.
         */
        void showRoom(boolean show);

    }

    /** Lobby protocol connection. */
    private final LobbyClient client = new LobbyClient(this);
    /**
     * In-memory copy of launcher.properties, loaded once by the constructor; every writer changes
     * it and then calls saveSettings, which stores the whole set again.
     */
    private final Properties settings = new Properties();

    /**
     * Top-right account button; updateBadge switches its text between the signed-in name, "Signing
     * in..." and the sign-in prompt.
     */
    private final JButton badge = new JButton("Sign in");

    /**
     * Dock tabs on a single scrolling row. Each setTitleAt runs fitDockTabs after the title
     * changes, because titles grow when counts or unread dots are added, for example "PLAYERS  42"
     * or "CHAT ●".
     */
    private final JTabbedPane dockTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        /** Refits the tabs whenever a tab title changes, eg when "PLAYERS" gains its count. */
        @Override
        public void setTitleAt(int index, String title) {
            super.setTitleAt(index, title);
            fitDockTabs();
        }
    };

    /**
     * True while fitDockTabs runs; a call that arrives during a fit, for example from a resize or
     * title change the fit itself causes, returns at once instead of fitting again.
     */
    private boolean fittingDockTabs;

    // Picks the largest font and tab padding that let all tabs fit the current width.
    private void fitDockTabs() {
        // Nothing can be measured before layout gives the pane a width or before dock() adds the
        // tabs; the componentResized listener calls again once a width exists.
        if (fittingDockTabs || dockTabs.getWidth() <= 0 || dockTabs.getTabCount() == 0) {
            return;
        }
        fittingDockTabs = true;
        try {
            // Sizes are tried from largest to smallest and, for each size, gaps from widest to
            // narrowest; the first pair whose estimate fits wins. When none fits, the last entries
            // remain, 8.5 points with a 2-pixel gap.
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
                    // An HTML title such as the settings gear is counted as about 1.7 times the
                    // font size instead of measuring its markup; at 10.5 points that is
                    // Math.round(17.85) = 18 pixels.
                    text += title.startsWith("<html>") ? Math.round(trySize * 1.7f) : metrics.stringWidth(title);
                }
                for (int tryGap : gaps) {
                    // Gaps below 4 pixels are allowed only at the smallest size, so a larger font
                    // first gives up padding down to 4, and only then is the next smaller font
                    // tried.
                    if (tryGap < 4 && trySize > sizes[sizes.length - 1]) {
                        continue;
                    }
                    // Width estimate: the title widths, plus left and right padding for each tab,
                    // plus 6 pixels. For example, five tabs with 230 pixels of text and a 12-pixel
                    // gap need 230 + 5 × 2 × 12 + 6 = 356 pixels, which fits a 360-pixel pane but
                    // not a 340-pixel one.
                    int used = text + dockTabs.getTabCount() * 2 * tryGap + 6;
                    if (used <= dockTabs.getWidth()) {
                        size = trySize;
                        gap = tryGap;
                        break fit;
                    }
                }
            }
            // Font and insets are set only when they differ from what the pane already has, so a
            // fit that changes nothing does not start another layout pass.
            if (base.getSize2D() != size) {
                dockTabs.setFont(base.deriveFont(size));
            }
            // Only the left and right padding varies with the width; top and bottom stay at 8
            // pixels.
            Insets insets = new Insets(8, gap, 8, gap);
            if (!insets.equals(dockTabs.getClientProperty("JTabbedPane.tabInsets"))) {
                dockTabs.putClientProperty("JTabbedPane.tabInsets", insets);
            }
        } finally {
            fittingDockTabs = false;
        }
    }

    /**
     * Public chat pane; append adds timestamped rows, and loadChatHistory inserts older rows at
     * its top.
     */
    private final JTextPane chat = chatPane();
    private final JTextField chatInput = new JTextField();
    /**
     * Entries use prefixes that PersonRenderer and personMenu decode: "#" marks a section header,
     * "?" an incoming friend request, and anything else is a plain user name.
     */
    private final DefaultListModel<String> friendModel = new DefaultListModel<>();
    private final JList<String> friendList = new JList<>(friendModel);
    /**
     * Plain user names only, filled by onUsersChanged.
     */
    private final DefaultListModel<String> playerModel = new DefaultListModel<>();
    private final JList<String> playerList = new JList<>(playerModel);
    private final JTextField friendInput = new JTextField();
    /** The room view: the gameboard and everything around it. */
    private final BarLauncher.BackgroundPanel room = new BarLauncher.BackgroundPanel(new BorderLayout(14, 12));

    /**
     * Artwork paths for the "bar" background choice, indexed by side: sides 0 and 1 have one
     * picture each, and any other side uses the third row, whose two pictures are chosen between
     * by artworkPick.
     */
    private static final String[][] ROOM_ARTWORK = {
            {"bitmaps/loadpictures/armada.jpg"},
            {"bitmaps/loadpictures/cortex.jpg"},
            {"bitmaps/loadpictures/manual/scavengers/bar4k_loadingscreen_5.jpg",
                    "bitmaps/loadpictures/manual/scavengers/bar4k_loadingscreen_8.jpg"},
    };

    /**
     * Key of the artwork last requested; an empty string means no artwork. The background loader
     * compares against it so that an older load finishing late is not shown.
     */
    private String artworkShown = "";

    /**
     * Number of distinct rooms joined in this session, raised by updateRoom when the joined battle
     * id changes; it rotates the rotating background choice from room to room.
     */
    private int roomsJoined;

    /**
     * Id of the battle last counted in roomsJoined; -1 before any room is joined.
     */
    private int artworkBattle = -1;

    /**
     * One random number from 0 to 63 per LobbyUi, so the chosen artwork stays the same within a
     * session unless the room changes.
     */
    private final int artworkPick = new java.util.Random().nextInt(64);

    /**
     * Chooses the room background and loads it off the event thread. The wanted key is empty when
     * the setting is "none" or no battle is joined. With "bar" it is a game picture chosen by
     * side; with "battlefield", "wartable" or "orbit" it is the bundled lobby-art-1/2/3.jpg; any
     * other value, such as the "eclipse" choice, rotates as (artworkPick + roomsJoined) % 3 + 1.
     * For example artworkPick 10 and roomsJoined 2 give 12 % 3 = 0, so lobby-art-1.jpg. An
     * unchanged key returns early.
     */
    private void updateArtwork() {
        String wanted = "";
        String choice = setting("room.background", "wartable");
        if (!choice.equals("none") && client.getJoinedBattle() != null) {
            if (choice.equals("bar")) {
                int side = client.getSide();
                String[] choices = ROOM_ARTWORK[side == 0 || side == 1 ? side : 2];
                // Example: side 3 maps to the third row, which has two pictures; artworkPick 11
                // then picks index 11 % 2 = 1.
                wanted = choices[artworkPick % choices.length];
            } else {
                List<String> artwork = List.of("battlefield", "wartable", "orbit");
                int index = artwork.indexOf(choice);
                wanted = "res:lobby-art-" + ((index >= 0 ? index : (artworkPick + roomsJoined) % 3) + 1) + ".jpg";
            }
        }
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
            // "res:" keys skip the game lookup and come from the class resources; other keys are
            // paths inside the game data read by host.gameImage.
            java.awt.image.BufferedImage picture = file.startsWith("res:")
                    ? null : host.gameImage(file);
            boolean own = picture == null;
            if (own) {
                // A game picture that could not be read falls back to the bundled lobby-art-2.jpg,
                // so the room still gets a background.
                String resource = file.startsWith("res:") ? file.substring(4) : "lobby-art-2.jpg";
                try (java.io.InputStream stream = LobbyUi.class.getResourceAsStream(resource)) {
                    picture = stream != null ? ImageIO.read(stream) : null;
                } catch (IOException ignored) {
                    picture = null;
                }
            }
            // Bundled pictures are copied into a TYPE_INT_RGB image and brightened by RescaleOp,
            // where each colour value c becomes 2.1 × c + 6, clamped to 255; a channel value of
            // 100 becomes 216. Bundled art is passed to setArtwork with 1 and game pictures with
            // 0.25.
            if (own && picture != null) {
                java.awt.image.BufferedImage lifted = new java.awt.image.BufferedImage(
                        picture.getWidth(), picture.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                lifted.getGraphics().drawImage(picture, 0, 0, null);
                picture = new java.awt.image.RescaleOp(2.1f, 6f, null).filter(lifted, null);
            }
            java.awt.image.BufferedImage loaded = picture;
            SwingUtilities.invokeLater(() -> {
                // Runs on the event thread; the picture is applied only if it is still the one
                // wanted, so a later choice that finished first is not overwritten.
                if (file.equals(artworkShown)) {
                    room.setArtwork(loaded, own ? 1 : 0.25);
                }
            });
        }, "room-artwork");
        // Daemon thread, so a slow image read does not keep the program alive at exit.
        loader.setDaemon(true);
        loader.start();
    }

    private final JLabel roomTitle = new JLabel(" ");
    private final JLabel roomMap = new JLabel(" ");
    private final JLabel mapStatus = new JLabel(" ");

    /**
     * Map preview of the room; checkMap fills it, and the box controls draw start boxes on it.
     */
    private final BarLauncher.PreviewPanel roomPreview = new BarLauncher.PreviewPanel("Map preview");

    /** Battle room panel: the battle's own chat. */
    private final JTextPane roomChat = chatPane();
    private final JTextField roomInput = new JTextField();
    private final JPanel teamsPanel = new JPanel();

    /**
     * Both toggles take their shown state from client.isReady() and client.isPlayer() in
     * updateRoom, so clicks only request a change.
     */
    private final JToggleButton readyButton = new JToggleButton("READY");
    private final JToggleButton spectateButton = new JToggleButton("Spectate");
    private final JLabel gameStatus = new JLabel(" ");
    private final JLabel engineStatus = new JLabel(" ");
    /**
     * Engine version last passed to checkEngine; updateRoom checks again only when the room's
     * engine differs, and clears this on leaving a room.
     */
    private String shownEngine;
    /**
     * Engine version currently downloading; a second check of the same version does nothing, and
     * download progress text is applied only while it matches.
     */
    private String downloadingEngine;
    /**
     * Together with mapReady and gameReady it forms the value sent by client.setSynced; all three
     * must be true.
     */
    private boolean engineReady;
    private final JLabel boxStatus = new JLabel(" ");
    /** Spectators collect in their own panel instead of filling a team. */
    private final JPanel spectatorPanel = new JPanel();
    private final JLabel spectatorTitle = new JLabel("Spectators");
    /** Play and Spectate are exclusive. */
    private JToggleButton playToggle;

    private final JLabel optionsLabel = new JLabel(" ");

    /**
     * Room host name, taken from the founder's chat in onBattleChat; null when boss mode is off or
     * no room is joined. It decides the host-only menu entries, the force start, and who may
     * rename the room.
     */
    private String boss;

    /**
     * Options parsed from modoptions.lua by gameOptions(); an empty list is parsed again on the
     * next call.
     */
    private java.util.List<ModOptions.Option> gameOptions;

    private final JPanel partyPanel = new JPanel();
    private final JButton createPartyButton = new JButton("Create party");
    /**
     * Explanation under the parties list; showParty switches its text with party membership.
     */
    private final JTextArea partyHint = wrappingText();

    /**
     * Read-only, non-focusable, see-through text area that wraps at word boundaries, used where a
     * JLabel would not wrap.
     */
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

  /** The account behind the logged in playername. */
  private volatile Account account;

  /** The verified players by lower-case name, with their badge kind, blue or gold. */
  private volatile Map<String, String> badges = Map.of();

    /**
     * Every 3 minutes reloads the verified badges; refreshAccount starts it after the first
     * sign-in.
     */
    private final javax.swing.Timer badgeTimer = new javax.swing.Timer(180000, e -> refreshBadges());
    /**
     * Every 15 seconds reports the in-game and away state; refreshAccount starts it together with
     * the input listener that feeds IdleTime.
     */
    private final javax.swing.Timer statusTimer = new javax.swing.Timer(15000, e -> sendOwnStatus());

    /**
     * Away is reported once IdleTime shows more than 240,000 ms, four minutes, without keyboard or
     * mouse input.
     */
    private void sendOwnStatus() {
        client.setStatus(host.engineRunning(), IdleTime.millis() > 240000L);
    }
    /**
     * Built once by showProfile; its labels are fields so showAccount can refill them while the
     * dialog is closed.
     */
    private JDialog profileDialog;
    private final JLabel profileName = new JLabel(" ");
    private final JLabel profilePrime = new JLabel(" ");
    private final JLabel profileCreator = new JLabel(" ");

    /** Status line of the profile panel. */
    private final JLabel profileStatus = new JLabel(" ");
    /**
     * Shown only when the account has a checkoutPaypal link; it opens that checkout instead of the
     * standard one.
     */
    private final JButton paypalButton = new JButton("Pay with PayPal");

    /** While the host generates a map: when it started (0 when idle) and the map it started from. */
    private long generatingSince;

    /**
     * Captions for the generation progress, each with the percent from which it applies.
     * showGeneratingProgress takes the last row whose threshold is at most the current percent, so
     * the thresholds must stay ascending.
     */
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
    /**
     * Thin progress bar under the map name, visible only while a generation is shown.
     */
    private final JProgressBar generatingBar = new JProgressBar(0, 100);

    /**
     * Redraws the generation progress every 350 ms; showGeneratingProgress stops it once
     * generatingSince is 0.
     */
    private final javax.swing.Timer generatingTick = new javax.swing.Timer(350, e -> showGeneratingProgress());
    /**
     * Map name of the room when the generation began; updateRoom ends the progress display as soon
     * as the room's map differs from it.
     */
    private String generatingFrom;

    /**
     * Shows time-based progress, not real progress: percent = 100 × (1 − e^(−t/17)) for t seconds
     * since the start. After 17 s that is 63%, showing "Placing metal and geo vents" (56 ≤ 63 <
     * 68); after 40 s it is 90%, showing "Packing the map". The same text goes to the map name
     * label, the preview placeholder and the map status line.
     */
    private void showGeneratingProgress() {
        if (generatingSince <= 0) {
            generatingTick.stop();
            generatingBar.setVisible(false);
            return;
        }
        double seconds = (System.currentTimeMillis() - generatingSince) / 1000.0;
        // Capped at 99 so the bar never claims completion before the new map arrives.
        int percent = (int) Math.min(99, Math.round(100 * (1 - Math.exp(-seconds / 17.0))));
        String step = GENERATING_STEPS[0][1];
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

    /**
     * Private notes about players, keyed by lower-case name and stored in player-notes.properties
     * under Host.home().
     */
    private final Properties playerNotes = new Properties();
    /**
     * Set by the first noteOf call; showNotes clears it again after a failed read so the file is
     * read anew.
     */
    private boolean playerNotesLoaded;
    /** Whether the notes file is there but its last read failed. */
    private boolean playerNotesUnread;
    /** option sections that get no tab in the advanced options dialog */
    private static final List<String> HIDDEN_SECTIONS = List.of("", "options", "modes", "dev", "mapmetadata");
    /** A poll is shown persistently until it is answered, not as a log line. */
    private final JPanel voteBar = new BarLauncher.Surface(new BorderLayout(12, 0),
        new Color(0x34, 0x2C, 0x1E), 16);
    /**
     * Text of the vote bar, set from the vote call in onBattleChat.
     */
    private final JLabel voteText = new JLabel(" ");

    /**
     * Hides the vote bar 70 seconds after the last vote call; onBattleChat makes it one-shot and
     * restarts it on every new call.
     */
    private final Timer voteTimeout = new Timer(70_000, e -> voteBar.setVisible(false));
    /**
     * Players per team; with teamCount, a product above 16 is shown as a warning and not sent to
     * the room.
     */
    private final JComboBox<Integer> teamSize = new JComboBox<>(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8});
    private final JComboBox<Integer> teamCount = new JComboBox<>(new Integer[]{2, 3, 4, 5, 6, 7, 8});
    /**
     * Shows the format, for example "2v2v2", or the limit warning.
     */
    private final JLabel formatLabel = new JLabel(" ");
    /**
     * Map last passed to checkMap; setting it to null forces the next updateRoom to check the map
     * again.
     */
    private String shownMap;

    /** Name of the map/game being downloaded; progress updates only apply
     * while it still matches. */
    private String downloadingMap;

    /**
     * Game name last passed to checkGame; updateRoom checks again only when the room's game
     * changes.
     */
    private String shownGame;
    private String downloadingGame;
    private boolean mapReady;
    private boolean gameReady;

    /**
     * Built by the first showLogin call; loginStatus is created with it, so both are null until
     * then, which connect checks.
     */
    private JDialog loginDialog;

    private JLabel loginStatus;

    /** Sign-up dialog and its status line. */
    private JDialog registerDialog;

    /**
     * Created with registerDialog; onState writes registration errors here.
     */
    private JLabel registerStatus;

    /** True from "Register" until the outcome arrives; routes the
     * server's state messages to the sign-up dialog. */
    private boolean registering;

    /** Whether a successful sign-in saves the user and login hash. */
    private boolean staySignedIn = true;

    /**
     * User name of the sign-in in progress; onState stores it with pendingHash when the sign-in
     * succeeds and staySignedIn is on.
     */
    private String pendingUser;

    /**
     * Password hash of a typed sign-in; null for a stored-login sign-in, so onState only saves
     * hashes that came from a typed password, and clears it after saving.
     */
    private String pendingHash;

    /**
     * Battle id that joinAndSay waits for; -1 when nothing waits.
     */
    private int pendingRoom = -1;

    /**
     * Room commands that updateRoom sends once the battle in pendingRoom is joined; replaced by a
     * new empty list after sending.
     */
    private java.util.List<String> pendingLines = new ArrayList<>();

    /**
     * True from connect or signInWithStoredLogin until the next onState; updateBadge then shows
     * "Signing in...".
     */
    private boolean signingIn;

    /**
     * Loads launcher.properties if it exists; a read error leaves the defaults in place.
     * buildBadge and buildRoom run here, so the badge and room components exist before the host
     * places them, while dock() builds the tabs when the host asks for them. The friends timer
     * refreshes the friend list every 10 seconds, but only while signed in.
     */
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
        // A stored login is used only when a user name is stored too, "Sign in automatically" is
        // on, and never in screenshot runs. It runs later on the event thread, after the
        // constructor has finished.
        if (settings.getProperty("login") != null && !settings.getProperty("user", "").isEmpty()
                && flag("login.auto", true) && System.getProperty("neroxis.launcher.screenshot") == null) {
            // Queued on the event thread so the sign-in starts after the constructor has returned
            // and the host has finished its own setup.
            SwingUtilities.invokeLater(this::signInWithStoredLogin);
        }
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

    /**
     * Setting "mapservice", else the default; the download tool and the account, badge and history
     * requests all use it.
     */
    String mapServiceUrl() {
        return settings.getProperty("mapservice", DEFAULT_MAP_SERVICE);
    }

    String serverName() {
        return settings.getProperty("server", DEFAULT_SERVER);
    }

    JComponent badge() {
        return badge;
    }

    /**
     * Signed in, the badge opens a menu with the profile and sign-out; signed out, it opens the
     * sign-in dialog. Sign-out removes only the stored login hash, so the user name stays in the
     * form. It disconnects, clears the account, and then calls the listener methods itself, each
     * of which posts its work to the event thread, so the badge, lists and room are redrawn in the
     * signed-out state.
     */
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

    /**
     * Signed in: a dot, the name and any verified mark from badgeHtml, as HTML, in the online
     * colour. Otherwise the text depends on signingIn.
     */
    private void updateBadge() {
        if (client.isLoggedIn()) {
            badge.setText("<html>\u25cf&nbsp; " + client.getUserName() + badgeHtml(client.getUserName()) + "</html>");
            badge.setForeground(ONLINE);
        } else {
            badge.setText(signingIn ? "Signing in..." : "Sign in to play online");
            badge.setForeground(BarLauncher.TEXT);
        }
    }

  /**
   * Builds the sign-in dialog on the first call and reuses it; it is modal unless the screenshot
   * system property is set. The fields read their stored values only when first built. The server
   * rows start hidden and are opened with "Server settings". Both buttons first run store, which
   * writes server, port, TLS, user and map service into the settings, so connect and the account
   * requests then read the values just typed.
   */
  void showLogin() {
    if (loginDialog == null) {
      loginDialog =
          new JDialog(
              host.frame(),
              "Sign in",
              System.getProperty("neroxis.launcher.screenshot") == null);
      JTextField server = new JTextField(setting("server", "203.0.113.10"));
      JTextField port = new JTextField(setting("port", "8200"));
      JCheckBox tls =
          new JCheckBox(
              "Encrypted connection (TLS, port 8201)", Boolean.parseBoolean(setting("tls", "false")));
      JTextField user = new JTextField(setting("user", ""));
      JPasswordField password = new JPasswordField();
      JTextField mapService =
          new JTextField(setting("mapservice", "http://203.0.113.10:8090/find"));
      mapService.setToolTipText("Where maps of this server are downloaded from (find API)");
      loginStatus = new JLabel(" ");
      loginStatus.setForeground(BarLauncher.MUTED);

      JPanel form = new JPanel();
      form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
      form.setOpaque(false);
      form.add(formRows(new Object[][] {{"User name", user}, {"Password", password}}));
      // Starts checked, matching the initial staySignedIn; only this checkbox's action changes the
      // flag afterwards.
      JCheckBox stay = new JCheckBox("Stay signed in on this computer", true);
      stay.setOpaque(false);
      stay.setAlignmentX(Component.LEFT_ALIGNMENT);
      stay.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      stay.addActionListener(e -> staySignedIn = stay.isSelected());
      form.add(stay);
      JPanel serverRows =
          formRows(
              new Object[][] {
                {"Server", server}, {"Port", port}, {"", tls}, {"Map service", mapService}
              });
      serverRows.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      serverRows.setVisible(false);
      JButton serverToggle = new JButton("Server settings");
      serverToggle.setBorderPainted(false);
      serverToggle.setContentAreaFilled(false);
      serverToggle.setForeground(BarLauncher.MUTED);
      serverToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      serverToggle.setAlignmentX(Component.LEFT_ALIGNMENT);
      serverToggle.setMargin(new Insets(8, 0, 0, 0));
      // Showing or hiding the server rows repacks the dialog and keeps it at least 430 pixels
      // wide.
      serverToggle.addActionListener(
          e -> {
            serverRows.setVisible(!serverRows.isVisible());
            loginDialog.pack();
            loginDialog.setSize(Math.max(430, loginDialog.getWidth()), loginDialog.getHeight());
          });
      form.add(serverToggle);
      form.add(serverRows);

      JButton signIn = new JButton("SIGN IN");
      signIn.putClientProperty("JButton.buttonType", "roundRect");
      signIn.setBackground(BarLauncher.ACCENT);
      signIn.setForeground(new Color(25, 18, 8));
      signIn.setFont(signIn.getFont().deriveFont(Font.BOLD, 14f));
      JButton register = new JButton("Create account");
      register.putClientProperty("JButton.buttonType", "roundRect");

      Runnable store =
          () -> {
            settings.setProperty("server", server.getText().trim());
            settings.setProperty("port", port.getText().trim());
            settings.setProperty("tls", String.valueOf(tls.isSelected()));
            settings.setProperty("user", user.getText().trim());
            settings.setProperty("mapservice", mapService.getText().trim());
            saveSettings();
          };
      signIn.addActionListener(
          e -> {
            store.run();
            // The password array goes to connect, which hashes it and then overwrites it with zero
            // characters.
            connect(user.getText().trim(), password.getPassword(), null);
          });
      register.addActionListener(
          e -> {
            store.run();
            // The sign-in dialog is hidden and the sign-up dialog opened; store ran first, so the
            // registration connects to the server typed here.
            loginDialog.setVisible(false);
            showRegister();
          });
      // Enter in the password field acts as the sign-in button.
      password.addActionListener(e -> signIn.doClick());

      JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
      buttons.setOpaque(false);
      buttons.add(register);
      buttons.add(signIn);

      JLabel heading = new JLabel("Sign in");
      heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
      heading.setForeground(BarLauncher.TEXT);
      JPanel top = new JPanel(new BorderLayout(0, 6));
      top.setOpaque(false);
      top.add(heading, BorderLayout.NORTH);

      JPanel bottom = new JPanel(new BorderLayout(0, 10));
      bottom.setOpaque(false);
      bottom.add(loginStatus, BorderLayout.NORTH);
      bottom.add(buttons, BorderLayout.CENTER);

      JPanel root = new JPanel(new BorderLayout(0, 16));
      root.setBackground(BarLauncher.BACKGROUND);
      root.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
      root.add(top, BorderLayout.NORTH);
      root.add(form, BorderLayout.CENTER);
      root.add(bottom, BorderLayout.SOUTH);
      loginDialog.setContentPane(root);
      loginDialog.pack();
      // Pack first for the natural size, then widen to at least 430 pixels and add 10 pixels of
      // height.
      loginDialog.setSize(Math.max(430, loginDialog.getWidth()), loginDialog.getHeight() + 10);
    }
    // Any status from an earlier attempt is cleared each time the dialog opens.
    loginStatus.setText(" ");
    loginDialog.setLocationRelativeTo(host.frame());
    loginDialog.setVisible(true);
  }

  /**
   * Two-column grid with one row per entry: a label from row[0], which must be a String, and the
   * component row[1], which must be a Component, or the casts fail. An empty label leaves the left
   * cell blank, as for the TLS checkbox.
   */
  private static JPanel formRows(Object[][] rows) {
    JPanel panel = new JPanel(new GridLayout(0, 2, 8, 10));
    panel.setOpaque(false);
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    for (Object[] row : rows) {
      JLabel label = new JLabel((String) row[0]);
      label.setForeground(BarLauncher.TEXT);
      panel.add(label);
      panel.add((Component) row[1]);
    }
    return panel;
  }

  /**
   * Builds the sign-up dialog once. The create button checks, in order, the user name, the email,
   * the password length and the confirmation, and shows only the first failure. When all pass, it
   * stores the user name, sets registering so onState routes the server's answer to this dialog,
   * connects with the email, and empties both password fields.
   */
  void showRegister() {
    if (registerDialog == null) {
      registerDialog =
          new JDialog(
              host.frame(),
              "Create account",
              System.getProperty("neroxis.launcher.screenshot") == null);
      JTextField user = new JTextField();
      JTextField email = new JTextField();
      JPasswordField password = new JPasswordField();
      JPasswordField confirm = new JPasswordField();
      registerStatus = new JLabel(" ");
      JButton create = new JButton("CREATE ACCOUNT");
      create.putClientProperty("JButton.buttonType", "roundRect");
      create.setBackground(BarLauncher.ACCENT);
      create.setForeground(new Color(25, 18, 8));
      create.setFont(create.getFont().deriveFont(Font.BOLD, 14f));
      create.setPreferredSize(new Dimension(100, 40));
      create.addActionListener(
          e -> {
            String name = user.getText().trim();
            String problem =
                !name.matches("[A-Za-z0-9_\\[\\]]{2,20}")
                    ? "User name: 2 to 20 letters, digits or _"
                    : !email.getText().trim().matches("\\S+@\\S+\\.\\S+")
                        ? "Enter your email address"
                        : password.getPassword().length < 6
                            ? "The password needs at least 6 characters"
                            : !Arrays.equals(password.getPassword(), confirm.getPassword())
                                ? "The passwords are not the same"
                                : null;
            if (problem != null) {
              registerStatus.setForeground(ERROR);
              registerStatus.setText(problem);
              return;
            }
            settings.setProperty("user", name);
            saveSettings();
            registering = true;
            registerStatus.setForeground(BarLauncher.MUTED);
            registerStatus.setText("Creating the account...");
            connect(name, password.getPassword(), email.getText().trim());
            password.setText("");
            confirm.setText("");
          });
      confirm.addActionListener(e -> create.doClick());

      JLabel heading = new JLabel("Create account");
      heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
      heading.setForeground(BarLauncher.TEXT);
      JPanel bottom = new JPanel(new BorderLayout(0, 10));
      bottom.setOpaque(false);
      bottom.add(registerStatus, BorderLayout.NORTH);
      bottom.add(create, BorderLayout.CENTER);

      JPanel root = new JPanel(new BorderLayout(0, 16));
      root.setBackground(BarLauncher.BACKGROUND);
      root.setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
      root.add(heading, BorderLayout.NORTH);
      root.add(
          formRows(
              new Object[][] {
                {"User name", user},
                {"Email address", email},
                {"Password", password},
                {"Confirm password", confirm}
              }),
          BorderLayout.CENTER);
      root.add(bottom, BorderLayout.SOUTH);
      registerDialog.setContentPane(root);
      registerDialog.pack();
      registerDialog.setSize(Math.max(430, registerDialog.getWidth()), registerDialog.getHeight() + 10);
    }
    registerStatus.setText(" ");
    registerDialog.setLocationRelativeTo(host.frame());
    registerDialog.setVisible(true);
  }

  /**
   * Starts a sign-in, or a registration when registerEmail is not null. The port comes from
   * settings, falling back to 8200 when it is not a number. An empty user or password stops with a
   * message in the sign-in dialog, if it exists. Otherwise it marks signing in, remembers the user
   * and the hash from LobbyClient.hashPassword, wipes the caller's array, and connects with the
   * hash; the answer arrives through onState.
   */
  void connect(String user, char[] password, String registerEmail) {
    int port;
    try {
      port = Integer.parseInt(setting("port", "8200").trim());
    } catch (NumberFormatException e) {
      port = 8200;
    }
    if (user.isEmpty() || password.length == 0) {
      if (loginStatus != null) {
        loginStatus.setText("Enter a user name and a password");
      }
      return;
    }
    signingIn = true;
    updateBadge();
    if (loginStatus != null) {
      loginStatus.setForeground(BarLauncher.MUTED);
      loginStatus.setText("Connecting to " + serverName() + "...");
    }
    pendingUser = user;
    pendingHash = LobbyClient.hashPassword(password);
    // JPasswordField.getPassword returns a new array on each call, so this wipes only the copy
    // received here.
    java.util.Arrays.fill(password, '\0');
    client.connectWithHash(
        serverName(),
        port,
        Boolean.parseBoolean(setting("tls", "false")),
        user,
        pendingHash,
        registerEmail);
  }

  /**
   * Signs in with the stored user and hash, without a password. pendingHash is left untouched, so
   * this sign-in does not store the login again.
   */
  private void signInWithStoredLogin() {
    int port;
    try {
      port = Integer.parseInt(setting("port", "8200").trim());
    } catch (NumberFormatException e) {
      port = 8200;
    }
    signingIn = true;
    updateBadge();
    client.connectWithHash(
        serverName(),
        port,
        Boolean.parseBoolean(setting("tls", "false")),
        settings.getProperty("user"),
        settings.getProperty("login"),
        null);
  }

  /**
   * Writes every setting to launcher.properties, replacing the file; a write error is ignored, and
   * the values then stay only in memory until the next successful save.
   */
  private void saveSettings() {
    try (OutputStream stream = Files.newOutputStream(host.home().resolve("launcher.properties"))) {
      settings.store(
          stream,
          "Eclipse launcher (the password is never stored; \"login\" is the hash the lobby"
              + " protocol sends, sign out removes it)");
    } catch (IOException ignored) {
    }
  }

  /**
   * Builds the docked side panel. Each call adds five tabs to the shared dockTabs, and the code
   * elsewhere addresses them by index (0 chat, 1 friends, 2 players, 3 parties, 4 settings), which
   * holds only after a single call. Both chat panes get their name clicks here, so room chat names
   * become clickable once this has run.
   */
  JComponent dock() {
    JPanel dock = new JPanel(new BorderLayout());
    dock.setBackground(BarLauncher.BACKGROUND);
    dock.setBorder(BorderFactory.createEmptyBorder(10, 6, 14, 16));
    dock.setPreferredSize(new Dimension(340, 100));
    dock.setMinimumSize(new Dimension(0, 0));

    JPanel chatTab = new JPanel(new BorderLayout(0, 8));
    chatTab.setOpaque(false);
    chatTab.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    installNameClicks(chat);
    installNameClicks(roomChat);
    chatTab.add(scroll(chat), BorderLayout.CENTER);
    chatInput.putClientProperty("JTextField.placeholderText", "Message #main   (/w name message = whisper)");
    chatInput.addActionListener(e -> sendChat());
    chatTab.add(chatInput, BorderLayout.SOUTH);

    JPanel friendsTab = new JPanel(new BorderLayout(0, 8));
    friendsTab.setOpaque(false);
    friendsTab.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    friendList.setCellRenderer(new PersonRenderer(true));
    friendList.setBackground(BarLauncher.CARD);
    friendList.setFixedCellHeight(40);
    friendList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    friendList.addMouseListener(personMenu(friendList, true));
    friendsTab.add(scroll(friendList), BorderLayout.CENTER);

    partyPanel.setLayout(new BoxLayout(partyPanel, BoxLayout.Y_AXIS));
    partyPanel.setOpaque(false);

    JPanel add = new JPanel(new BorderLayout(6, 0));
    add.setOpaque(false);
    friendInput.putClientProperty("JTextField.placeholderText", "Add a friend by name");
    JButton addButton = new JButton("Add");
    Runnable request =
        () -> {
          // Does nothing for a blank name or while signed out; the text is sent as typed and shown
          // trimmed in the chat.
          if (!friendInput.getText().isBlank() && client.isLoggedIn()) {
            client.requestFriend(friendInput.getText());
            append(chat, null, "Friend request sent to " + friendInput.getText().trim(), BarLauncher.MUTED);
            friendInput.setText("");
          }
        };
    addButton.addActionListener(e -> request.run());
    friendInput.addActionListener(e -> request.run());
    add.add(friendInput, BorderLayout.CENTER);
    add.add(addButton, BorderLayout.EAST);
    friendsTab.add(add, BorderLayout.SOUTH);

    JPanel playersTab = new JPanel(new BorderLayout());
    playersTab.setOpaque(false);
    playersTab.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
    playerList.setCellRenderer(new PersonRenderer(false));
    playerList.setBackground(BarLauncher.CARD);
    playerList.setFixedCellHeight(34);
    playerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    playerList.addMouseListener(personMenu(playerList, false));
    playersTab.add(scroll(playerList), BorderLayout.CENTER);

    dockTabs.addTab("CHAT", chatTab);
    dockTabs.addTab("FRIENDS", friendsTab);
    dockTabs.addTab("PLAYERS", playersTab);
    JLabel partiesTitle = new JLabel("Parties");
    partiesTitle.setForeground(BarLauncher.TEXT);
    partiesTitle.setFont(partiesTitle.getFont().deriveFont(Font.PLAIN, 19f));
    createPartyButton.addActionListener(
        e -> {
          if (!client.isLoggedIn()) {
            showLogin();
          } else {
            client.createParty();
          }
        });
    JPanel partiesHead = new JPanel(new BorderLayout());
    partiesHead.setOpaque(false);
    partiesHead.add(partiesTitle, BorderLayout.WEST);
    partiesHead.add(createPartyButton, BorderLayout.EAST);
    partyHint.setFont(new JLabel().getFont());
    JPanel partiesTop = new JPanel();
    partiesTop.setLayout(new BoxLayout(partiesTop, BoxLayout.Y_AXIS));
    partiesTop.setOpaque(false);
    for (JComponent part : new JComponent[] {partiesHead, partyPanel, partyHint}) {
      part.setAlignmentX(Component.LEFT_ALIGNMENT);
      partiesTop.add(part);
      partiesTop.add(Box.createVerticalStrut(10));
    }
    JPanel partiesTab = new JPanel(new BorderLayout());
    partiesTab.setOpaque(false);
    partiesTab.setBorder(BorderFactory.createEmptyBorder(12, 4, 0, 4));
    partiesTab.add(partiesTop, BorderLayout.NORTH);
    dockTabs.addTab("PARTIES", partiesTab);
    // The settings title is HTML for a gear glyph; fitDockTabs gives such titles a fixed width
    // estimate.
    dockTabs.addTab("<html><span style='font-size:12px'>&#9881;</span></html>", buildSettingsTab());
    // Index 4 is the settings tab just added.
    dockTabs.setToolTipTextAt(4, "Settings");
    // Selecting PARTIES removes the "●" that showParty adds for an unseen invitation.
    dockTabs.addChangeListener(
        e -> {
          if (dockTabs.getSelectedIndex() == 3) {
            dockTabs.setTitleAt(3, "PARTIES");
          }
        });
    // Fills the parties tab with the current state before any party callback arrives.
    showParty();
    // Starting font and padding; fitDockTabs replaces them once the pane has a width.
    dockTabs.setFont(dockTabs.getFont().deriveFont(Font.BOLD, 10.5f));
    dockTabs.putClientProperty("JTabbedPane.tabInsets", new Insets(8, 9, 8, 9));
    dockTabs.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent event) {
            fitDockTabs();
          }
        });
    // Look-and-feel client properties for the tab row's width, alignment, scroll buttons and
    // popup; a look and feel that does not read them ignores them.
    dockTabs.putClientProperty("JTabbedPane.tabWidthMode", "preferred");
    dockTabs.putClientProperty("JTabbedPane.tabAreaAlignment", "fill");
    dockTabs.putClientProperty("JTabbedPane.scrollButtonsPolicy", "asNeededSingle");
    dockTabs.putClientProperty("JTabbedPane.tabsPopupPolicy", "never");
    dock.add(dockTabs, BorderLayout.CENTER);
    append(chat, null, "Sign in to chat with everybody on the server.", BarLauncher.MUTED);
    return dock;
  }

  /**
   * Display mode combo of the settings tab, kept as a field so displayChanged can update its
   * selection.
   */
  private final JComboBox<String> displayChoice = new JComboBox<>();

  /**
   * True while displayChanged sets the combo, so its action listener does not call host.setDisplay
   * again for a change that came from the host.
   */
  private boolean displayUpdating;

  /** Number of party invitations already announced, so that each new one interrupts once. */
  private int shownInvitations;

  /** The user the account greeting was last shown for. */
  private String greetedUser;

  String setting(String key, String fallback) {
    return settings.getProperty(key, fallback);
  }

  /**
   * Missing or non-integer values give the fallback, so "13.5" or "abc" both return it.
   */
  int settingNumber(String key, int fallback) {
    try {
      return Integer.parseInt(settings.getProperty(key, String.valueOf(fallback)));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Parses "x,y,width,height"; anything other than four integer parts gives null. Width and height
   * are raised to at least 1280 × 720, so "10,20,800,600" becomes (10, 20, 1280, 720).
   */
  Rectangle savedWindow() {
    String[] parts = settings.getProperty("window", "").split(",");
    try {
      return parts.length == 4
          ? new Rectangle(
              Integer.parseInt(parts[0]),
              Integer.parseInt(parts[1]),
              Math.max(1280, Integer.parseInt(parts[2])),
              Math.max(720, Integer.parseInt(parts[3])))
          : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  void saveWindow(Rectangle bounds) {
    settings.setProperty("window", bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
    saveSettings();
  }

  /**
   * Called by the host when the display mode changes, for example by a key press. It stores the
   * mode and, when screen is not negative, the screen number. Fewer than three combo items means
   * the settings tab has not been built yet, so there is no combo to update.
   */
  void displayChanged(String mode, int screen) {
    settings.setProperty("display", mode);
    if (screen >= 0) {
      settings.setProperty("screen", String.valueOf(screen));
    }
    saveSettings();
    if (displayChoice.getItemCount() < 3) {
      return;
    }
    displayUpdating = true;
    // "fullscreen" selects 0, "maximized" 1, and any other mode the plain window, 2.
    displayChoice.setSelectedIndex("fullscreen".equals(mode) ? 0 : "maximized".equals(mode) ? 1 : 2);
    displayUpdating = false;
  }

  /**
   * Split pane whose divider position is stored under key. A non-negative stored value is the
   * distance from the start; a negative one is the distance from the far edge, applied once at the
   * first resize with a known size and at least 200 pixels. For example the room split's -250 in a
   * 900-pixel pane puts the divider at 650. Changes are saved 700 ms after the last move, in the
   * same form the key started with.
   */
  JSplitPane split(
      int orientation,
      JComponent first,
      JComponent second,
      String key,
      int fallback,
      double resizeWeight) {
    JSplitPane pane = new JSplitPane(orientation, true, first, second);
    pane.setOpaque(false);
    pane.setBorder(null);
    pane.setOneTouchExpandable(true);
    pane.setDividerSize(9);
    pane.setResizeWeight(resizeWeight);
    pane.putClientProperty("JSplitPane.expandableSide", null);
    // A negative saved value is the divider's distance from the far edge.
    int saved = settingNumber(key, fallback);
    if (saved >= 0) {
      pane.setDividerLocation(saved);
    } else {
      pane.addComponentListener(
          new ComponentAdapter() {
            private boolean placed;

            @Override
            public void componentResized(ComponentEvent event) {
              int length = orientation == JSplitPane.HORIZONTAL_SPLIT ? pane.getWidth() : pane.getHeight();
              if (!placed && length > 0) {
                // Placed only once, so later window resizes leave a divider the user has moved
                // where it is.
                placed = true;
                pane.setDividerLocation(Math.max(200, length + saved));
              }
            }
          });
    }
    Timer save =
        new Timer(
            700,
            e -> {
              int length = orientation == JSplitPane.HORIZONTAL_SPLIT ? pane.getWidth() : pane.getHeight();
              int location = pane.getDividerLocation();
              // In far-edge mode the distance is stored as location − length, at most -1: a
              // divider at 700 in a 900-pixel pane stores -200.
              settings.setProperty(
                  key, String.valueOf(saved >= 0 ? location : Math.min(-1, location - length)));
              saveSettings();
            });
    // One-shot timer restarted by every change, so a drag is saved once, after it stops.
    save.setRepeats(false);
    pane.addPropertyChangeListener(
        "dividerLocation",
        e -> {
          // Changes made while the pane is not on screen, such as during the first layout, do not
          // overwrite the stored value.
          if (pane.isShowing()) {
            save.restart();
          }
        });
    return pane;
  }

  /**
   * Checks the map again when in a room whose map is not ready, for example after the host reports
   * new maps; clearing shownMap makes updateRoom call checkMap.
   */
  void recheckMap() {
    if (client.getJoinedBattle() != null && !mapReady) {
      shownMap = null;
      updateRoom();
    }
  }

  /**
   * A missing key gives the fallback; a stored value other than "true", in any letter case, is
   * false.
   */
  boolean flag(String key, boolean fallback) {
    return Boolean.parseBoolean(settings.getProperty(key, String.valueOf(fallback)));
  }

  /**
   * Applies the stored chat font size to both chat panes. honorDisplayProperties makes the panes
   * use the component font for text without its own size, so the message text follows this setting
   * while the timestamps keep their fixed 11 points.
   */
  private void applyChatFont() {
    float size = settingNumber("chatfont", 13);
    for (JTextPane pane : new JTextPane[] {chat, roomChat}) {
      pane.putClientProperty("JEditorPane.honorDisplayProperties", true);
      pane.setFont(pane.getFont().deriveFont(size));
    }
  }

  /**
   * Defaults to 70 when unset or not a number; the value is not clamped.
   */
  private int soundVolume() {
    try {
      return Integer.parseInt(settings.getProperty("soundvolume", "70"));
    } catch (NumberFormatException e) {
      return 70;
    }
  }

    /**
     * Builds the settings tab. The add helper places each setting in the GridBagLayout: checkboxes
     * share one row with their label at the right end, and other controls go under their label on
     * a full-width row, so they take two rows. Each control writes its key and saves as soon as it
     * changes. The finished panel sits in a WidthTrackingPanel inside a scroll pane, so it scrolls
     * only vertically.
     */
    private JComponent buildSettingsTab() {
        JPanel rows = new JPanel(new GridBagLayout());
        rows.setOpaque(false);
        // One-element array because the add lambda must advance the row number and cannot assign a
        // local variable.
        int[] row = {0};
        BiConsumer<String, JComponent> add = (name, value) -> {
            GridBagConstraints label = new GridBagConstraints();
            label.gridx = 0;
            label.gridy = row[0];
            label.anchor = GridBagConstraints.WEST;
            label.insets = new Insets(7, 0, 7, 10);
            GridBagConstraints field = new GridBagConstraints();
            field.gridx = 1;
            field.gridy = row[0]++;
            field.weightx = 1;
            field.fill = GridBagConstraints.HORIZONTAL;
            field.insets = new Insets(7, 0, 7, 0);
            JLabel text = new JLabel(name);
            text.setForeground(BarLauncher.TEXT);
            if (value instanceof JCheckBox) {
                // Checkboxes sit at the right end of their label's row.
                text.setMinimumSize(new Dimension(40, 20));
                field.weightx = 0;
                field.fill = GridBagConstraints.NONE;
                field.anchor = GridBagConstraints.EAST;
                label.weightx = 1;
                label.fill = GridBagConstraints.HORIZONTAL;
            } else {
                // Two lines per setting: the name, then the control underneath running the full width.
                value.setPreferredSize(new Dimension(80, 28));
                value.setMinimumSize(new Dimension(60, 28));
                label.gridwidth = 2;
                label.insets = new Insets(7, 0, 2, 0);
                field.gridx = 0;
                field.gridy = row[0]++;
                field.gridwidth = 2;
                field.insets = new Insets(0, 0, 8, 0);
                text.setForeground(BarLauncher.MUTED);
            }
            rows.add(text, label);
            rows.add(value, field);
        };
        String[] displays = {"fullscreen", "maximized", "window"};
        // The labels must stay in the same order as the displays array, since selections are
        // mapped by index.
        displayChoice.setModel(new DefaultComboBoxModel<>(
                new String[] {"Full screen (borderless)", "Window, maximized", "Window"}));
        // An unknown stored mode gives index -1, raised to 0, which selects full screen; "window"
        // selects 2.
        displayChoice.setSelectedIndex(Math.max(0,
                java.util.Arrays.asList(displays).indexOf(setting("display", "window"))));
        displayChoice.setToolTipText("Full screen has no window frame and covers the screen, "
                + "other programs stay reachable with alt-tab. F11 switches as well.");
        // The monitor row is added only with more than one screen; with one or none, the display
        // combo passes -1 as the screen so the host keeps its current one.
        List<String> screens = host.screenNames();
        JComboBox<String> screenChoice = new JComboBox<>(screens.toArray(String[]::new));
        int savedScreen = settingNumber("screen", -1);
        if (savedScreen >= 0 && savedScreen < screens.size()) {
            screenChoice.setSelectedIndex(savedScreen);
        }
        displayChoice.addActionListener(event -> {
            // Skipped while displayChanged sets the selection, so a change reported by the host is
            // not sent back to it.
            if (!displayUpdating) {
                host.setDisplay(displays[Math.max(0, displayChoice.getSelectedIndex())],
                        screens.size() > 1 ? screenChoice.getSelectedIndex() : -1);
            }
        });
        screenChoice.addActionListener(event ->
                host.setDisplay(displays[Math.max(0, displayChoice.getSelectedIndex())],
                        screenChoice.getSelectedIndex()));
        add.accept("Display", displayChoice);
        if (screens.size() > 1) {
            add.accept("Monitor", screenChoice);
        }
        JSlider brightness = new JSlider(0, 100, backgroundBrightness());
        // Brightness is applied live while dragging but saved only when the drag ends.
        brightness.addChangeListener(event -> {
            host.setBackgroundBrightness(brightness.getValue());
            if (!brightness.getValueIsAdjusting()) {
                settings.setProperty("background", String.valueOf(brightness.getValue()));
                saveSettings();
            }
        });
        add.accept("Background brightness", brightness);
        JSlider volume = new JSlider(0, 100, soundVolume());
        volume.addChangeListener(event -> {
            // Saved when the drag ends, followed by a sample message tone at the new volume.
            if (!volume.getValueIsAdjusting()) {
                settings.setProperty("soundvolume", String.valueOf(volume.getValue()));
                saveSettings();
                Sounds.message(volume.getValue());
            }
        });
        add.accept("Notification volume", volume);
        // The slider range is 10 to 20, and the stored value is clamped into it. The size is
        // applied live and saved when the drag ends.
        JSlider chatFont = new JSlider(10, 20, Math.max(10, Math.min(20, settingNumber("chatfont", 13))));
        chatFont.addChangeListener(event -> {
            settings.setProperty("chatfont", String.valueOf(chatFont.getValue()));
            applyChatFont();
            if (!chatFont.getValueIsAdjusting()) {
                saveSettings();
            }
        });
        add.accept("Chat font size", chatFont);
        // The overall interface size, stored as a percentage and used from the next start.
        JComboBox<String> scale = new JComboBox<>(new String[] {"100 %", "110 %", "125 %", "150 %", "175 %"});
        // A stored value that is not in the list, such as 120, leaves this non-editable combo on
        // its first item; the value is stored without the " %" suffix.
        scale.setSelectedItem(settingNumber("uiscale", 100) + " %");
        scale.setToolTipText("Size of the whole interface, used from the next start of the launcher");
        scale.addActionListener(event -> {
            settings.setProperty("uiscale", String.valueOf(scale.getSelectedItem()).replace(" %", ""));
            saveSettings();
        });
        add.accept("Interface scale (restart)", scale);
        String[] states = {"last", "player", "spectator"};
        JComboBox<String> joinState = new JComboBox<>(new String[] {"Remember last", "Player", "Spectator"});
        joinState.setSelectedIndex(Math.max(0,
                java.util.Arrays.asList(states).indexOf(setting("joinstate", "last"))));
        joinState.addActionListener(event -> {
            // Stored as "last", "player" or "spectator"; join() reads it to decide whether to join
            // as a spectator.
            settings.setProperty("joinstate", states[joinState.getSelectedIndex()]);
            saveSettings();
        });
        add.accept("Battle join state", joinState);
        // Keys in the same order as the labels. "eclipse" is not a named choice in updateArtwork,
        // so it rotates with each room; the default is "wartable".
        String[] backgrounds = {"eclipse", "battlefield", "wartable", "orbit", "bar", "none"};
        JComboBox<String> background = new JComboBox<>(new String[] {"Eclipse art (changes per room)",
                "Eclipse: Battlefield", "Eclipse: War table", "Eclipse: Orbit",
                "Beyond All Reason artwork", "None"});
        background.setSelectedIndex(Math.max(0,
                java.util.Arrays.asList(backgrounds).indexOf(setting("room.background", "wartable"))));
        background.addActionListener(event -> {
            settings.setProperty("room.background", backgrounds[background.getSelectedIndex()]);
            saveSettings();
            // Refreshes the background at once; updateArtwork does nothing when the resulting key
            // is unchanged.
            updateArtwork();
        });
        add.accept("Room background", background);
        JButton hotkeys = new JButton("Shortcut keys...");
        hotkeys.setToolTipText("The keys of the game on a keyboard, and changing single keys");
        hotkeys.addActionListener(event -> showKeybinds(true));
        add.accept("Keys of the game", hotkeys);
        // Each toggle row holds the settings key, label, default and what to refresh: "room"
        // rebuilds the joined room, "users" the player list, and null nothing.
        Object[][] toggles = {
            {"login.auto", "Sign in automatically", "true", null},
            {"autolaunch.spectating", "Auto-launch when spectating", "true", null},
            {"show.flags", "Show country flags", "true", "room"},
            {"show.ratings", "Show ratings", "true", "room"},
            {"show.bots", "Show the bots of the server", "false", "users"},
            {"filter.bots", "Filter bot chatter", "true", null},
            {"dnd", "Do not disturb", "false", null},
            {"sound.pm", "Sound: private messages", "true", null},
            {"sound.ring", "Sound: rings and invites", "true", null},
            {"sound.friendsonly", "Sounds only from friends", "false", null},
            {"notify.ingame", "Sounds during a game", "false", null}
        };
        for (Object[] toggle : toggles) {
            JCheckBox box = new JCheckBox();
            box.setOpaque(false);
            box.setSelected(flag((String) toggle[0], Boolean.parseBoolean((String) toggle[2])));
            box.addActionListener(event -> {
                settings.setProperty((String) toggle[0], String.valueOf(box.isSelected()));
                // Turning auto sign-in off also removes the stored login hash; turning it on again
                // does not restore it, so the next automatic sign-in needs one sign-in with "Stay
                // signed in" checked.
                if (toggle[0].equals("login.auto") && !box.isSelected()) {
                    settings.remove("login");
                }
                saveSettings();
                if ("room".equals(toggle[3]) && client.getJoinedBattle() != null) {
                    updateRoom();
                } else if ("users".equals(toggle[3])) {
                    onUsersChanged();
                }
            });
            add.accept((String) toggle[1], box);
        }
        // Applies the stored chat size once the panes exist, so it takes effect at start.
        applyChatFont();

        JLabel title = new JLabel("Settings");
        title.setForeground(BarLauncher.TEXT);
        title.setFont(title.getFont().deriveFont(Font.PLAIN, 19f));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(title, BorderLayout.NORTH);
        top.add(rows, BorderLayout.CENTER);
        JPanel holder = new WidthTrackingPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.setBorder(BorderFactory.createEmptyBorder(12, 4, 8, 12));
        holder.add(top, BorderLayout.NORTH);
        JScrollPane tab = new JScrollPane(holder);
        tab.setBorder(null);
        tab.setOpaque(false);
        tab.getViewport().setOpaque(false);
        tab.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tab.getVerticalScrollBar().setUnitIncrement(18);
        // Applies the stored background brightness when the tab is built, before the slider is
        // first moved.
        host.setBackgroundBrightness(backgroundBrightness());
        return tab;
    }

    /** A panel that is as wide as the scrolling area, so the rows wrap to it instead of out of view. */
    private static final class WidthTrackingPanel extends JPanel implements javax.swing.Scrollable {

        WidthTrackingPanel(LayoutManager layout) {
            super(layout);
        }

        /**
         * The viewport size follows the preferred size of the panel.
         */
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
            // A page scroll moves one view height minus 36 pixels of overlap, at least 18: a
            // 400-pixel view moves 364 pixels.
            return Math.max(18, visible.height - 36);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width keeps the rows as wide as the visible area, so they wrap
            // instead of growing sideways.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The height follows the content, so long settings lists scroll vertically.
            return false;
        }
    }

    /** The background brightness setting, 0..100. */
    private int backgroundBrightness() {
        // Reads "background", default 75, clamped to 0..100; "140" gives 100, and a non-number
        // gives 75.
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(settings.getProperty("background", "75"))));
        } catch (NumberFormatException badNumber) {
            return 75;
        }
    }

    /** Plays an attention or message tone when the settings and the moment allow it. */
    private void notifySound(String from, boolean ring) {
        // Rings read "sound.ring" and messages "sound.pm". The sound is skipped under
        // do-not-disturb, under friends-only when the sender is not in the friend list, and during
        // a game unless "notify.ingame" is on. Otherwise the attention or message tone plays at
        // the stored volume.
        boolean allowed = Boolean.parseBoolean(
                settings.getProperty(ring ? "sound.ring" : "sound.pm", "true"));
        boolean friendsOnly = Boolean.parseBoolean(settings.getProperty("sound.friendsonly", "false"));
        boolean duringGame = Boolean.parseBoolean(settings.getProperty("notify.ingame", "false"));
        if (!allowed || flag("dnd", false) || friendsOnly && !client.getFriends().contains(from)
                || host.engineRunning() && !duringGame) {
            return;
        }
        if (ring) {
            Sounds.attention(soundVolume());
        } else {
            Sounds.message(soundVolume());
        }
    }

    @Override
    public void onRing(String from) {
        // Runs on the event thread because the ring arrives from the lobby client.
        SwingUtilities.invokeLater(() -> {
            append(chat, null, from + " is ringing you.", BarLauncher.ACCENT);
            notifySound(from, true);
        });
    }

    /**
     * Sends the chat input. Empty input does nothing; signed out, it opens the sign-in dialog and
     * keeps the text. "/w", "/whisper" or "/msg" followed by a name and text sends a private
     * message, so "/msg Ann hi there" sends "hi there" to Ann; anything else, including "/w Ann"
     * with no text, goes to the "main" channel. The input is cleared only after sending.
     */
    private void sendChat() {
        String text = chatInput.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        if (!client.isLoggedIn()) {
            showLogin();
            return;
        }
        Matcher whisper = Pattern.compile("^/(?:w|whisper|msg)\\s+(\\S+)\\s+(.+)$").matcher(text);
        if (whisper.find()) {
            client.sayPrivate(whisper.group(1), whisper.group(2));
        } else {
            client.say("main", text);
        }
        chatInput.setText("");
    }

    /**
     * Mouse handling for the friends and players lists. A release outside a cell or on a "#"
     * header does nothing. A double click on a person starts a whisper. Friend requests open their
     * accept or decline menu on any button; other people open the menu only with the right button.
     * The friends flag chooses between "Remove friend" and "Add friend".
     */
    private MouseAdapter personMenu(JList<String> list, boolean friends) {
        return new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                int row = list.locationToIndex(event.getPoint());
                // locationToIndex returns the nearest row even below the last one, so the point
                // must also lie inside that row's bounds.
                if (row < 0 || !list.getCellBounds(row, row).contains(event.getPoint())) {
                    return;
                }
                list.setSelectedIndex(row);
                String label = list.getModel().getElementAt(row);
                if (label.startsWith("#")) {
                    return;
                }
                boolean incoming = label.startsWith("?");
                String name = incoming ? label.substring(1) : label;
                if (event.getClickCount() == 2 && !incoming) {
                    whisperTo(name);
                    return;
                }
                if (!SwingUtilities.isRightMouseButton(event) && !incoming) {
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                if (incoming) {
                    menu.add(item("Accept friend request", () -> client.answerFriendRequest(name, true)));
                    menu.add(item("Decline", () -> client.answerFriendRequest(name, false)));
                } else {
                    menu.add(item("Whisper", () -> whisperTo(name)));
                    // "Join their game" appears only when battleOf finds the person in a room they
                    // did not found.
                    LobbyClient.Battle their = battleOf(name);
                    if (their != null) {
                        menu.add(item("Join their game", () -> join(their)));
                    }
                    if (friends) {
                        menu.add(item("Remove friend", () -> client.removeFriend(name)));
                    } else if (!client.getFriends().contains(name)
                            && !name.equalsIgnoreCase(client.getUserName())) {
                        menu.add(item("Add friend", () -> client.requestFriend(name)));
                    }
                    addSocialItems(menu, name);
                }
                menu.show(list, event.getX(), event.getY());
            }
        };
    }

    /** Party invitations, reporting and private notes – the entries of the right-click menu. */
    private void addSocialItems(JPopupMenu menu, String name) {
        // Nothing is added for the signed-in user's own name. A party invitation is offered only
        // to a known user who is not a bot and not already a member; client.getUser returns null
        // for people who are offline. Report and notes entries are always added.
        if (name.equalsIgnoreCase(client.getUserName())) {
            return;
        }
        LobbyClient.User user = client.getUser(name);
        if (user != null && !user.bot()
                && client.getPartyMembers().stream().noneMatch(name::equalsIgnoreCase)) {
            menu.add(item("Invite to Party", () -> {
                client.inviteToParty(name);
                append(chat, null, "Party invitation sent to " + name + ".", BarLauncher.MUTED);
            }));
        }
        menu.add(item("Report User", () -> showReport(name)));
        menu.add(item(noteOf(name).isEmpty() ? "Add Player Notes" : "Edit Player Notes", () -> showNotes(name)));
    }

    /**
     * Escapes "&" first, then "<" and ">", and turns line breaks into <br>; doing "&" first keeps
     * the later entities from being escaped twice.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }

    private Path notesFile() {
        return host.home().resolve("player-notes.properties");
    }

    /**
     * Returns the note for a player, or "" when there is none; names are keyed in lower case under
     * Locale.ROOT, so case mapping does not depend on the system locale and "Ann" and "ANN" share
     * a note.
     */
    private String noteOf(String name) {
        // The notes file is read once, on first use; a read that failed is tried again when a note
        // is edited.
        if (!playerNotesLoaded) {
            // Set before reading, so a failed read is not repeated on every call; showNotes clears
            // it to try again.
            playerNotesLoaded = true;
            playerNotesUnread = false;
            if (Files.isRegularFile(notesFile())) {
                try (Reader reader = Files.newBufferedReader(notesFile())) {
                    playerNotes.load(reader);
                } catch (IOException ignored) {
                    // Unreadable notes show as empty, and are not saved over.
                    playerNotesUnread = true;
                }
            }
        }
        return playerNotes.getProperty(name.toLowerCase(java.util.Locale.ROOT), "");
    }

    /**
     * Opens the note editor. After an earlier failed read, the file is read again first. When it
     * still cannot be read, saving is refused, so the file is not overwritten with only this one
     * note. A blank text removes the note, otherwise it is stored trimmed, and the room and both
     * lists are redrawn to update the pencil marks and tooltips.
     */
    private void showNotes(String name) {
        if (playerNotesUnread) {
            playerNotesLoaded = false;
        }
        JTextArea area = new JTextArea(noteOf(name), 7, 34);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        if (JOptionPane.showConfirmDialog(host.frame(),
                new Object[] {"Your notes about " + name + " (only you can see them)",
                        new JScrollPane(area)},
                "Player Notes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        if (playerNotesUnread) {
            append(chat, null, "The note could not be saved: the notes file could not be read", ERROR);
            return;
        }
        if (area.getText().isBlank()) {
            playerNotes.remove(name.toLowerCase(java.util.Locale.ROOT));
        } else {
            playerNotes.setProperty(name.toLowerCase(java.util.Locale.ROOT), area.getText().trim());
        }
        try (Writer writer = Files.newBufferedWriter(notesFile())) {
            playerNotes.store(writer, "Notes about players, kept on this computer only");
        } catch (IOException error) {
            append(chat, null, "The note could not be saved: " + error.getMessage(), ERROR);
        }
        updateRoom();
        playerList.repaint();
        friendList.repaint();
    }

    /**
     * Sends a report: the chosen kind in brackets, then the text with all whitespace runs
     * collapsed to single spaces, cut to 500 characters. For example "Cheating" with "
     * walls\nhack" becomes "[Cheating] walls hack". client.report returning false is shown as no
     * room of the server being online.
     */
    private void showReport(String name) {
        JComboBox<String> kind = new JComboBox<>(new String[] {"Cheating", "Griefing or team killing",
            "Abusive chat", "Leaving games on purpose", "Smurfing", "Something else"});
        JTextArea what = new JTextArea(5, 34);
        what.setLineWrap(true);
        what.setWrapStyleWord(true);
        if (JOptionPane.showConfirmDialog(host.frame(),
                new Object[] {"Report " + name + " to the owner of the server", kind, "What happened?",
                        new JScrollPane(what)},
                "Report User", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        String reason = "[" + kind.getSelectedItem() + "] "
                + what.getText().replaceAll("\\s+", " ").trim();
        if (client.report(name, reason.length() > 500 ? reason.substring(0, 500) : reason)) {
            append(chat, null, "Report about " + name + " sent.", BarLauncher.MUTED);
        } else {
            append(chat, null, "The report could not be sent: no room of the server is online.", ERROR);
        }
    }

  /**
   * Rebuilds the parties tab from the client: first a card for each open invitation with accept
   * and decline buttons, then, when in a party, a card listing members with status colour, badge,
   * "you" and their room, followed by the invited names. The create button shows only outside a
   * party. With an invitation waiting and the PARTIES tab not selected, that tab gets a "●"; this
   * needs dock() to have added the tabs.
   */
  private void showParty() {
    partyPanel.removeAll();
    var members = client.getPartyMembers();
    var invited = client.getPartyInvited();

    // Open invitations on top
    var invitations = client.getPartyInvitations();
    // Invitations are keyed by party; an empty list of people shows "...".
    invitations.forEach(
        (party, people) -> {
          var invitationCard =
              new BarLauncher.Surface(new BorderLayout(8, 4), new Color(0x1e, 0x2c, 0x3e), 14);
          invitationCard.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 10));
          var text =
              new JLabel(
                  "<html><b>Party invitation</b><br><span style='color:#aab2c0'>"
                      + (people.isEmpty() ? "..." : "from " + String.join(", ", people))
                      + "</span></html>");
          text.setForeground(BarLauncher.TEXT);
          var buttons = new JPanel(new GridLayout(1, 2, 6, 0));
          buttons.setOpaque(false);
          var accept = new JButton("Accept");
          accept.setBackground(new Color(0x28, 0x96, 0x3c));
          accept.setForeground(Color.WHITE);
          accept.addActionListener(e -> client.answerPartyInvitation(party, true));
          var decline = new JButton("Decline");
          decline.addActionListener(e -> client.answerPartyInvitation(party, false));
          buttons.add(accept);
          buttons.add(decline);
          invitationCard.add(text, BorderLayout.CENTER);
          invitationCard.add(buttons, BorderLayout.SOUTH);
          invitationCard.setAlignmentX(Component.LEFT_ALIGNMENT);
          partyPanel.add(invitationCard);
          partyPanel.add(Box.createVerticalStrut(6));
        });

    if (!members.isEmpty()) {
      var card = new BarLauncher.Surface(new BorderLayout(0, 6), BarLauncher.CARD, 14);
      card.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 12));
      var head =
          new JLabel(
              "<html><b style='color:#6cb6ff'>YOUR PARTY</b> &nbsp;<span style='color:#8c94a3'>"
                  + members.size()
                  + (members.size() == 1 ? " member" : " members")
                  + "</span></html>");
      var invite = smallButton("Invite", null);
      invite.addActionListener(
          e -> {
            var menu = new JPopupMenu();
            // The friends online first, everybody else of the server below
            var candidates = new ArrayList<String>();
            // Invite candidates: friends who are online come first, then other users who are not
            // bots, without duplicates. Then the user, members and already invited people are
            // removed, at most 25 are listed, and friends get a star.
            for (var friend : client.getFriends()) {
              if (client.getUser(friend) != null) candidates.add(friend);
            }
            for (var online : client.getUsers()) {
              if (!online.bot() && !candidates.contains(online.name)) candidates.add(online.name);
            }
            candidates.removeIf(
                candidate ->
                    candidate.equalsIgnoreCase(client.getUserName())
                        || members.stream().anyMatch(candidate::equalsIgnoreCase)
                        || invited.stream().anyMatch(candidate::equalsIgnoreCase));
            // A disabled placeholder entry keeps the menu from opening empty.
            if (candidates.isEmpty()) menu.add(item("Nobody else is online", () -> {})).setEnabled(false);
            candidates.stream()
                .limit(25)
                .forEach(
                    candidate ->
                        menu.add(
                            item(
                                (client.getFriends().contains(candidate) ? "\u2605 " : "") + candidate,
                                () -> client.inviteToParty(candidate))));
            menu.show(invite, 0, invite.getHeight());
          });
      var leave = smallButton("Leave", client::leaveParty);
      var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
      actions.setOpaque(false);
      actions.add(invite);
      actions.add(leave);
      var top = new JPanel(new BorderLayout());
      top.setOpaque(false);
      top.add(head, BorderLayout.WEST);
      top.add(actions, BorderLayout.EAST);
      var rows = new JPanel();
      rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
      rows.setOpaque(false);
      for (var member : members) {
        var user = client.getUser(member);
        // Same colour scheme as the people lists: grey when offline, red in a game, yellow when
        // away, green otherwise.
        var colour =
            user == null
                ? "#6b7280"
                : user.inGame() ? "#ff5a4f" : user.away() ? "#f2c230" : "#5cd66e";
        var where = battleOf(member);
        var row =
            new JLabel(
                "<html><span style='color:"
                    + colour
                    + "'>\u25cf</span>&nbsp; <b>"
                    + member
                    + "</b>"
                    + badgeHtml(member)
                    + (member.equalsIgnoreCase(client.getUserName())
                        ? " <span style='color:#8c94a3'>you</span>"
                        : "")
                    + (where != null
                        ? " <span style='color:#8c94a3'>\u00b7 " + where.title + "</span>"
                        : "")
                    + "</html>");
        row.setForeground(BarLauncher.TEXT);
        row.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        rows.add(row);
      }
      for (var name : invited) {
        var row =
            new JLabel(
                "<html><span style='color:#6b7280'>\u25cb</span>&nbsp; "
                    + name
                    + " <span style='color:#8c94a3'>invited</span></html>");
        row.setForeground(BarLauncher.MUTED);
        row.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        rows.add(row);
      }
      card.add(top, BorderLayout.NORTH);
      card.add(rows, BorderLayout.CENTER);
      card.setAlignmentX(Component.LEFT_ALIGNMENT);
      partyPanel.add(card);
      partyPanel.add(Box.createVerticalStrut(6));
    }

    partyPanel.revalidate();
    partyPanel.repaint();
    createPartyButton.setVisible(members.isEmpty());
    partyHint.setText(
        members.isEmpty()
            ? "A party is a group that wants to play together: the balance of a room keeps the people of a party on one team. Create a party, then invite people with a click on their name."
            : "Join a room together and press Balance: the party ends up on one team.");
    // An invitation you are not looking at is an unread notice in the tabs
    if (dockTabs.getTabCount() > 3
        && !invitations.isEmpty()
        && dockTabs.getSelectedIndex() != 3) dockTabs.setTitleAt(3, "PARTIES \u25cf");
  }

  @Override
  public void onPartyChanged() {
    // Runs on the event thread. With the accept-party property set, the first invitation is
    // accepted without asking. A sound and chat note follow only when the number of invitations
    // grew; because shownInvitations is updated on every call, an invitation that leaves and a new
    // one that arrives later both count, while repeated updates for the same invitation stay
    // silent.
    SwingUtilities.invokeLater(
        () -> {
          // A system property accepts the first invitation without asking
          if (System.getProperty("neroxis.launcher.acceptparty") != null) {
            client.getPartyInvitations().keySet().stream()
                .findFirst()
                .ifPresent(party -> client.answerPartyInvitation(party, true));
          }

          // A new party invitation plays a sound and is noted in the chat
          var invitations = client.getPartyInvitations().size();
          // Compares with the count shown last, so each increase notifies once.
          if (invitations > shownInvitations) {
            notifySound("", true);
            append(
                chat,
                null,
                "You were invited to a party: open PARTIES to answer.",
                BarLauncher.ACCENT);
          }
          shownInvitations = invitations;
          showParty();

          // The joined room shows the party as well
          if (client.getJoinedBattle() != null) updateRoom();
        });
  }

  /** Account state of the service login. */
  private record Account(
      boolean prime,
      boolean lifetime,
      long until,
      String source,
      String creator,
      boolean primeRequired,
      String checkout,
      String checkoutPaypal,
      double price,
      String creatorCode,
      int creatorSales,
      double creatorEarned,
      double creatorPaid) {
    /**
     * Reads each field with a text search instead of a JSON parser; a missing key gives "" for
     * text, false for flags and 0 for numbers. JSON keys differ from field names in places: "code"
     * fills creatorCode and "paidOut" fills creatorPaid. "until" is in Unix seconds, which the
     * callers multiply by 1000.
     */
    static Account parse(String json) {
      return new Account(
          value(json, "prime").equals("true"),
          value(json, "lifetime").equals("true"),
          number(value(json, "until")).longValue(),
          value(json, "source"),
          value(json, "creator"),
          value(json, "primeRequired").equals("true"),
          value(json, "checkout"),
          value(json, "checkoutPaypal"),
          number(value(json, "price")),
          value(json, "code"),
          number(value(json, "sales")).intValue(),
          number(value(json, "earned")),
          number(value(json, "paidOut")));
    }

    /**
     * Finds the first "key": anywhere in the text, nested objects included, followed by either a
     * quoted string, with backslash escapes kept except "\/" which becomes "/", or a bare token up
     * to a comma, brace or whitespace. A bare null gives "". Examples: "price": 10 gives "10", and
     * "source":"trial" gives "trial". The key is placed in the pattern unquoted, so it must
     * contain no regex characters.
     */
    private static String value(String json, String key) {
      var matcher =
          Pattern.compile("\"" + key + "\":\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)")
              .matcher(json);
      if (!matcher.find()) return "";
      var text = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
      return text.equals("null") ? "" : text.replace("\\/", "/");
    }

    /**
     * Any text that is not a number, including "", gives 0.0; a boxed Double is returned so parse
     * can call longValue and intValue on it.
     */
    private static Double number(String text) {
      try {
        return Double.parseDouble(text);
      } catch (NumberFormatException e) {
        return 0.0;
      }
    }
  }

  /** The checkmark of verified players, gold or blue. */
  String badgeHtml(String name) {
    // Looks the name up in lower case; "gold" gives a gold check mark, any other kind blue, and an
    // unknown or null name an empty string.
    var kind = name == null ? null : badges.get(name.toLowerCase(Locale.ROOT));
    return kind == null
        ? ""
        : " <span style='color:"
            + (kind.equals("gold") ? "#f0c040" : "#3b9dff")
            + "'>\u2714</span>";
  }

  /**
   * Same lookup as badgeHtml but as a Color, or null for players without a badge.
   */
  Color badgeColour(String name) {
    var kind = name == null ? null : badges.get(name.toLowerCase(Locale.ROOT));
    return kind == null
        ? null
        : kind.equals("gold") ? new Color(240, 192, 64) : new Color(59, 157, 255);
  }

  private void refreshBadges() {
    if (!client.isLoggedIn()) return;
    var url = mapServiceUrl().replaceAll("/find/?$", "") + "/account/badges";
    var loader =
        new Thread(
            () -> {
              try {
                var response =
                    HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(6))
                        .build()
                        .send(
                            HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(8))
                                .build(),
                            HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) return;
                var found = new HashMap<String, String>();
                for (var kind : new String[] {"blue", "gold"}) {
                  var list =
                      Pattern.compile("\"" + kind + "\":\\s*\\[([^\\]]*)\\]")
                          .matcher(response.body());
                  if (!list.find()) continue;
                  var name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
                  while (name.find()) found.put(name.group(1).toLowerCase(Locale.ROOT), kind);
                }
                if (found.equals(badges)) return;
                // The whole map is replaced in one volatile write, so readers on the event thread
                // see either the old map or the new one.
                badges = found;
                SwingUtilities.invokeLater(
                    () -> {
                      updateBadge();
                      playerList.repaint();
                      friendList.repaint();
                      host.lobbyChanged();
                      if (client.getJoinedBattle() != null) updateRoom();
                    });
              } catch (IOException | RuntimeException ignored) {
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }
            },
            "badges");
    loader.setDaemon(true);
    loader.start();
  }

  /**
   * Starts the badge timer and, on its first run, the status timer together with an AWT listener
   * for the given event mask whose events mark IdleTime as touched. It then loads the account from
   * "<base>/account?user=<name>" on a daemon thread. Only a 200 answer mentioning "prime" replaces
   * the account; failures keep the previous one. Afterwards, on the event thread, the profile is
   * refreshed, greetAccount runs and then the after callback.
   */
  private void refreshAccount(Runnable after) {
    refreshBadges();
    if (!badgeTimer.isRunning()) badgeTimer.start();
    if (!statusTimer.isRunning()) {
      Toolkit.getDefaultToolkit().addAWTEventListener(e -> IdleTime.touched(), 0x38);
      statusTimer.start();
    }
    var user = client.getUserName();
    // Timers start even when no account can be fetched, so badges and status continue once signed
    // in.
    if (user == null || !client.isLoggedIn()) return;
    var url =
        mapServiceUrl().replaceAll("/find/?$", "")
            + "/account?user="
            + URLEncoder.encode(user, StandardCharsets.UTF_8);
    var loader =
        new Thread(
            () -> {
              try {
                var response =
                    HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(6))
                        .build()
                        .send(
                            HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(8))
                                .build(),
                            HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200 && response.body().contains("\"prime\""))
                  account = Account.parse(response.body());
              } catch (IOException | RuntimeException ignored) {
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }
              SwingUtilities.invokeLater(
                  () -> {
                    showAccount();
                    greetAccount();
                    if (after != null) after.run();
                  });
            },
            "account");
    loader.setDaemon(true);
    loader.start();
  }

  /** Greets the account once per user: the trial welcome, the trial end notice or the Prime question. */
  private void greetAccount() {
    // Greets an account once per user in each session, tracked by greetedUser, and only where
    // Prime is required; screenshot runs skip it unless the greet property is set. A trial account
    // not yet welcomed, tracked per user by "trial.welcomed.<lower-case name>", gets the welcome
    // card; a trial with 7 days or less left gets a chat notice; an account without Prime gets a
    // dialog offering it. daysLeft truncates, so 7.9 days left counts as 7.
    var current = account;
    var user = client.getUserName();
    if (current == null
        || user == null
        || !current.primeRequired()
        || (System.getProperty("neroxis.launcher.screenshot") != null
            && System.getProperty("neroxis.launcher.greet") == null)) return;
    if (user.equalsIgnoreCase(greetedUser)) return;
    greetedUser = user;
    var key = "trial.welcomed." + user.toLowerCase(Locale.ROOT);
    // until is in seconds, so multiplying by 1000 gives the Date; the month name follows the
    // default locale.
    var until = new SimpleDateFormat("d MMMM yyyy").format(new Date(current.until() * 1000L));
    var daysLeft = (current.until() * 1000L - System.currentTimeMillis()) / 86_400_000L;
    if (current.prime() && current.source().equals("trial") && !flag(key, false)) {
      // The first sign-in of a brand new account: the welcome package, exactly once
      settings.setProperty(key, "true");
      // The flag is saved before the card opens, so the welcome shows once even if the card is
      // closed at once.
      saveSettings();
      // Price with no decimals: 9.99 becomes "$10".
      showTrialWelcome(user, until, "$" + String.format(Locale.ROOT, "%.0f", current.price()));
    } else if (current.prime() && current.source().equals("trial") && daysLeft <= 7) {
      append(
          chat,
          null,
          "Your free time on Eclipse ends "
              + until
              + ". Prime keeps you playing: your name, View profile.",
          BUSY);
    } else if (!current.prime()) {
      // The free time is over: offer Prime
      var choices = new Object[] {"Get Prime", "Later"};
      // Choosing "Get Prime" opens the profile; "Later" or closing the dialog does nothing.
      if (JOptionPane.showOptionDialog(
              host.frame(),
              "<html><div style='width:340px'>Your free time on Eclipse ended "
                  + until
                  + ".<br><br>Eclipse Prime is $"
                  + String.format(Locale.ROOT, "%.0f", current.price())
                  + " a month and keeps you playing: games on generated maps and the rooms of this server.</div></html>",
              "Prime account",
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.INFORMATION_MESSAGE,
              null,
              choices,
              choices[0])
          == 0) showProfile();
    }
  }

  /** Whether the action may go ahead; where Prime is needed and missing, offers the profile and refuses. */
  boolean requirePrime(String what) {
    // Allows the action when no account information is known, when Prime is not required, or when
    // the account has Prime. Otherwise it explains the need, opens the profile on "Get Prime", and
    // refuses either way.
    var current = account;
    if (current == null || !current.primeRequired() || current.prime()) return true;
    var choices = new Object[] {"Get Prime", "Cancel"};
    if (JOptionPane.showOptionDialog(
            host.frame(),
            "You need a Prime account to "
                + what
                + " on Eclipse.\n"
                + "Your free time is over. Prime is the access to the custom map generator and its rooms;\n"
                + "Beyond All Reason itself stays free on the official servers.",
            "Prime account",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            choices,
            choices[0])
        == 0) showProfile();
    return false;
  }

  /**
   * Fills the profile labels from the current account. Without account data it says the server has
   * no account service. The state line is chosen in this order: lifetime Prime, no Prime, trial
   * time, then paid Prime with its end date. A supported creator code and the user's own creator
   * statistics are added when present.
   */
  private void showAccount() {
    var current = account;
    paypalButton.setVisible(current != null && !current.checkoutPaypal().isBlank());
    profileName.setText(client.getUserName() != null ? client.getUserName() : " ");
    if (current == null) {
      profilePrime.setText(
          "<html><span style='color:#8c94a3'>This server has no accounts service, everybody plays for free.</span></html>");
      profileCreator.setText(" ");
      return;
    }
    var until =
        new SimpleDateFormat("d MMMM yyyy").format(new Date(current.until() * 1000L));
    var state =
        current.lifetime()
            ? "<b style='color:#f0c040'>\u2605 Prime</b> for life"
            : !current.prime()
                ? "<b style='color:#ff6054'>No Prime</b>, your free time ended " + until
                : current.source().equals("trial")
                    ? "<b style='color:#5cd66e'>Free time</b> until "
                        + until
                        + ", every new account starts with three months"
                    : "<b style='color:#f0c040'>\u2605 Prime</b> until " + until;
    profilePrime.setText(
        "<html><div style='width:330px'>"
            + state
            + (current.creator().isEmpty()
                ? ""
                : "<br><span style='color:#8c94a3'>Supporting the creator code "
                    + current.creator()
                    + "</span>")
            + "</div></html>");
    profileCreator.setText(
        current.creatorCode().isEmpty()
            ? " "
            : "<html><div style='width:330px'><b>Your creator code: "
                + current.creatorCode()
                + "</b><br>"
                + current.creatorSales()
                + " payments with your code, "
                + String.format(
                    Locale.ROOT,
                    "$%.2f earned, $%.2f paid out",
                    current.creatorEarned(),
                    current.creatorPaid())
                + "</div></html>");
  }

  /**
   * Opens the profile; signed out, it opens the sign-in dialog instead. The dialog is built on the
   * first call. Redeem accepts 3 to 32 letters, digits, "_" or "-". client.redeem returning false
   * means no room is online; the answer comes back as a "Code:" private message, which
   * onPrivateChat shows in profileStatus.
   */
  void showProfile() {
    if (!client.isLoggedIn()) {
      showLogin();
      return;
    }
    if (profileDialog == null) {
      profileDialog =
          new JDialog(
              host.frame(), "Profile", System.getProperty("neroxis.launcher.screenshot") == null);
      profileName.setFont(profileName.getFont().deriveFont(Font.PLAIN, 26f));
      profileName.setForeground(BarLauncher.TEXT);
      profilePrime.setForeground(BarLauncher.TEXT);
      profileCreator.setForeground(BarLauncher.TEXT);
      var prime = new JButton("\u2605  Prime account");
      prime.setBackground(BarLauncher.ACCENT);
      prime.setForeground(new Color(0x19, 0x12, 0x08));
      prime.setFont(prime.getFont().deriveFont(Font.BOLD, 15f));
      prime.addActionListener(e -> openCheckout(false));
      paypalButton.setBackground(new Color(0x00, 0x70, 0xba));
      paypalButton.setForeground(Color.WHITE);
      paypalButton.setFont(paypalButton.getFont().deriveFont(Font.BOLD, 13f));
      paypalButton.addActionListener(e -> openCheckout(true));
      var price =
          new JLabel(
              "<html><div style='width:330px'>Prime is your access to Eclipse: games on custom generated maps, the rooms and everything around them. $10 a month, it starts when your free time is over. Beyond All Reason itself stays free on the official servers.</div></html>");
      price.setForeground(BarLauncher.MUTED);
      var code = new JTextField();
      code.putClientProperty("JTextField.placeholderText", "Promo code or creator code");
      var redeem = new JButton("Redeem");
      Runnable send =
          () -> {
            var text = code.getText().trim();
            if (!text.matches("[A-Za-z0-9_-]{3,32}")) {
              profileStatus.setForeground(BUSY);
              profileStatus.setText("Codes have 3 to 32 letters and digits");
            } else if (client.redeem(text)) {
              profileStatus.setForeground(BarLauncher.MUTED);
              profileStatus.setText("Checking the code...");
              code.setText("");
            } else {
              profileStatus.setForeground(ERROR);
              profileStatus.setText("No room of the server is online to check the code");
            }
          };
      redeem.addActionListener(e -> send.run());
      code.addActionListener(e -> send.run());
      var codeRow = new JPanel(new BorderLayout(8, 0));
      codeRow.setOpaque(false);
      codeRow.add(code, BorderLayout.CENTER);
      codeRow.add(redeem, BorderLayout.EAST);
      var close = new JButton("Close");
      close.addActionListener(e -> profileDialog.setVisible(false));

      var content = new JPanel();
      content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
      content.setBackground(BarLauncher.BACKGROUND);
      content.setBorder(BorderFactory.createEmptyBorder(22, 26, 20, 26));
      // Eight gaps for nine parts, so no strut follows the last part, the close button.
      var gaps = new int[] {10, 18, 6, 6, 18, 8, 16, 18};
      var parts =
          new JComponent[] {
            profileName,
            profilePrime,
            prime,
            paypalButton,
            price,
            codeRow,
            profileStatus,
            profileCreator,
            close
          };
      for (var i = 0; i < parts.length; i++) {
        parts[i].setAlignmentX(Component.LEFT_ALIGNMENT);
        if (parts[i] instanceof JButton || parts[i] == codeRow) {
          // Buttons and the code row get a very wide maximum width at a fixed height, 46 for the
          // Prime button and 36 for the others, so the vertical BoxLayout stretches them across
          // the dialog without making them taller.
          parts[i].setMaximumSize(new Dimension(4000, parts[i] == prime ? 46 : 36));
        }
        content.add(parts[i]);
        if (i < gaps.length) content.add(Box.createVerticalStrut(gaps[i]));
      }
      profileDialog.setContentPane(content);
      profileDialog.setSize(480, 560);
    }
    profileStatus.setText(" ");
    // Show what is known at once, the account fetch replaces it again a moment later
    showAccount();
    // The fresh account arrives later and showAccount fills the labels again.
    refreshAccount(null);
    profileDialog.setLocationRelativeTo(host.frame());
    profileDialog.setVisible(true);
  }

  /**
   * Opens the checkout in the browser, the checkoutPaypal link when paypal is true. Without a link
   * it only explains that the checkout is not open. The user name is appended as a reference
   * parameter, "custom_id" for the paypal link and "client_reference_id" otherwise, after "&" when
   * the link already has a query and after "?" otherwise. A failing browser or malformed address
   * shows the link in a message.
   */
  private void openCheckout(boolean paypal) {
    var current = account;
    var page = current == null ? "" : paypal ? current.checkoutPaypal() : current.checkout();
    if (page.isBlank()) {
      JOptionPane.showMessageDialog(
          profileDialog,
          "The checkout is not open yet.\nUntil it is, nobody needs Prime to play on Eclipse.",
          "Prime account",
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    try {
      // The checkout page gets the account name as its reference
      var separator = page.contains("?") ? "&" : "?";
      Desktop.getDesktop()
          .browse(
              URI.create(
                  page
                      + separator
                      + (paypal ? "custom_id=" : "client_reference_id=")
                      + URLEncoder.encode(client.getUserName(), StandardCharsets.UTF_8)));
    } catch (IOException | RuntimeException e) {
      JOptionPane.showMessageDialog(profileDialog, "Could not open the browser: " + page);
    }
  }

  /**
   * HTML table cell with the image file at the given size; a null file gives "", so a missing flag
   * or badge simply leaves out its cell.
   */
  private static String image(Path file, int width, int height) {
    return file == null
        ? ""
        : "<td valign='middle' style='padding-right:5px'><img src='"
            + file.toUri()
            + "' width='"
            + width
            + "' height='"
            + height
            + "'></td>";
  }

    /** HTML for a ready mark: the game's own picture when available, else a drawn one, else a glyph. */
    private String readyMark(boolean ready) {
        // Prefers the game's own ready picture, copied from its menu files into the badge cache on
        // first use. Without it, a 64 × 64 picture is drawn and cached as ready-2.png or
        // not-ready-2.png, then shown at 15 pixels. If drawing or writing fails, a coloured glyph
        // is returned instead.
        Path official = host.home().resolve("cache").resolve("badges")
                .resolve(ready ? "bar-ready.png" : "bar-unready.png");
        if (!Files.isRegularFile(official)) {
            byte[] pic = BarInstall.readMenuFile(host.barData(),
                    "luamenu/images/" + (ready ? "ready.png" : "unready.png"));
            if (pic != null) {
                try {
                    Files.createDirectories(official.getParent());
                    Files.write(official, pic);
                } catch (IOException ignored) {
                }
            }
        }
        if (Files.isRegularFile(official)) {
            return "<img src='" + official.toUri() + "' width='17' height='17'>";
        }
        Path file = host.home().resolve("cache").resolve("badges").resolve(ready ? "ready-2.png" : "not-ready-2.png");
        if (!Files.isRegularFile(file)) {
            try {
                Files.createDirectories(file.getParent());
                // Ready: a green disc with a dark tick; not ready: a faint red disc with a red
                // ring and a cross, all on a transparent background.
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                if (ready) {
                    g.setColor(new Color(74, 190, 96));
                    g.fillOval(3, 3, 58, 58);
                    g.setColor(new Color(16, 40, 22));
                    g.setStroke(new BasicStroke(8.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    Path2D.Float tick = new Path2D.Float();
                    tick.moveTo(18, 33);
                    tick.lineTo(28, 43);
                    tick.lineTo(46, 22);
                    g.draw(tick);
                } else {
                    g.setColor(new Color(214, 72, 66, 46));
                    g.fillOval(4, 4, 56, 56);
                    g.setColor(new Color(224, 84, 76));
                    g.setStroke(new BasicStroke(5.5f));
                    g.drawOval(5, 5, 54, 54);
                    g.setStroke(new BasicStroke(7.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.drawLine(22, 22, 42, 42);
                    g.drawLine(42, 22, 22, 42);
                }
                g.dispose();
                ImageIO.write(image, "png", file.toFile());
            } catch (IOException ignored) {
                return ready ? "<span style='color:#5cd66e'>&#10004;</span>"
                        : "<span style='color:#d05a50'>&#10005;</span>";
            }
        }
        return "<img src='" + file.toUri() + "' width='15' height='15'>";
    }

    /** The badge file for a side: the game's side picture when available, else a drawn letter, or null. */
    private Path factionBadge(int side) {
        // Badge image for a side: sides 0 to 3 map to armada, cortex, random and legion, and any
        // other value to random. It returns the cached side picture, else extracts and caches the
        // game's side icon, else draws a coloured rounded tile with a letter; null only when
        // drawing or writing that tile fails.
        String[] letters = {"A", "C", "?", "L"};
        Color[] colors = {new Color(54, 120, 220), new Color(208, 62, 56),
                new Color(110, 116, 128), new Color(70, 170, 90)};
        int idx = side >= 0 && side < letters.length ? side : 2;
        String[] names = {"armada", "cortex", "random", "legion"};
        Path official = host.home().resolve("cache").resolve("badges").resolve("side-" + names[idx] + ".png");
        if (Files.isRegularFile(official)) {
            return official;
        }
        try {
            java.awt.image.BufferedImage pic = BarInstall.readGameIcon(host.barData(),
                    "sidepics/" + names[idx] + ".png");
            if (pic != null) {
                Files.createDirectories(official.getParent());
                ImageIO.write(pic, "png", official.toFile());
                return official;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        Path file = host.home().resolve("cache").resolve("badges").resolve("faction-" + idx + ".png");
        if (!Files.isRegularFile(file)) {
            try {
                Files.createDirectories(file.getParent());
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(72, 72,
                        java.awt.image.BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(colors[idx]);
                g.fillRoundRect(2, 2, 68, 68, 22, 22);
                g.setColor(Color.WHITE);
                g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 50));
                int width = g.getFontMetrics().stringWidth(letters[idx]);
                // Centres the letter: with a 34-pixel-wide letter it starts at (72 − 34) / 2 = 19,
                // on a baseline at 54.
                g.drawString(letters[idx], (72 - width) / 2, 54);
                g.dispose();
                ImageIO.write(image, "png", file.toFile());
            } catch (IOException ignored) {
                return null;
            }
        }
        return file;
    }

    /**
     * Country codes whose download was started; codes are never removed, so a failed download is
     * not retried in this session. A concurrent set, since download threads exist alongside the
     * event thread.
     */
    private final Set<String> flagsLoading = ConcurrentHashMap.newKeySet();

    /** One-shot load of the public chat history (see loadChatHistory). */
    private boolean historyLoaded;

    /** The cached flag for a two-letter country code; starts a background download and returns null when missing. */
    private Path flag(String country) {
        // Accepts exactly two ASCII letters; anything else, or null, gives no flag.
        if (country == null || !country.matches("[A-Za-z]{2}")) {
            return null;
        }
        String iso = country.toLowerCase(Locale.ROOT);
        Path file = host.home().resolve("cache").resolve("flags").resolve(iso + ".png");
        if (Files.isRegularFile(file)) {
            return file;
        }
        // The first request for a code starts its download; every request returns null until the
        // file exists.
        if (flagsLoading.add(iso)) {
            Thread fetch = new Thread(() -> {
                try {
                    HttpResponse<byte[]> resp = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(6)).build()
                            .send(HttpRequest.newBuilder(URI.create(setting("flags", "https://flagcdn.com/40x30/") + iso + ".png"))
                                            .timeout(Duration.ofSeconds(10)).build(),
                                    HttpResponse.BodyHandlers.ofByteArray());
                    // Only a successful answer of more than 100 bytes is saved; the room is then
                    // rebuilt so the flag appears.
                    if (resp.statusCode() == 200 && resp.body().length > 100) {
                        Files.createDirectories(file.getParent());
                        Files.write(file, resp.body());
                        SwingUtilities.invokeLater(this::updateRoom);
                    }
                } catch (IOException | RuntimeException ignored) {
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "flag");
            fetch.setDaemon(true);
            fetch.start();
        }
        return null;
    }

    private static JMenuItem item(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(event -> action.run());
        return item;
    }

    /** Selects the first dock tab and starts a whisper to the user in the chat input. */
    private void whisperTo(String user) {
        // Tab 0 is the chat tab; the input gets "/w name " ready for the message.
        dockTabs.setSelectedIndex(0);
        chatInput.setText("/w " + user + " ");
        chatInput.requestFocusInWindow();
    }

    /**
     * First battle whose user list contains the name, skipping battles the person founded; the
     * user list check is case-sensitive, the founder check is not. null when the person is in no
     * such room.
     */
    private LobbyClient.Battle battleOf(String player) {
        for (LobbyClient.Battle battle : client.getBattles()) {
            if (battle.users.contains(player) && !battle.founder.equalsIgnoreCase(player)) {
                return battle;
            }
        }
        return null;
    }

    /** Renders people lists: "#" entries are headers, "?" entries are friend requests. */
    private final class PersonRenderer extends DefaultListCellRenderer {
        /**
         * true for the friends list, which shows a status line under each name; the players list
         * instead shows short tags after the name.
         */
        private final boolean friendsList;

        PersonRenderer(boolean friendsList) {
            this.friendsList = friendsList;
        }

        /**
         * Headers are drawn without the name prefix, in the accent colour and never selected.
         * Friend requests are orange with a prompt. Others show a status dot, the name, tinted for
         * the user or party members, the badge and a pencil when a note exists; the note itself
         * becomes the tooltip.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focused) {
            String raw = (String) value;
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                    selected && !raw.startsWith("#"), focused);
            label.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
            if (raw.startsWith("#")) {
                label.setText(raw.substring(1));
                label.setForeground(BarLauncher.ACCENT);
                label.setFont(label.getFont().deriveFont(Font.BOLD, 11f));
                return label;
            }
            boolean request = raw.startsWith("?");
            String user = request ? raw.substring(1) : raw;
            LobbyClient.User info = client.getUser(user);
            String color = request ? "#F0962E" : info == null ? "#6b7280"
                    : info.inGame() ? "#ff5a4f" : info.away() ? "#f2c230" : "#5cd66e";
            String status = request ? "wants to be your friend, click to answer"
                    : info == null ? "offline"
                    : info.inGame() ? "in a game" : info.away() ? "away"
                    : battleOf(user) != null ? "in a battle room" : "online";
            String note = request ? "" : noteOf(user);
            label.setToolTipText(note.isEmpty() ? null
                    : "<html><div style='width:280px'>Your note: " + escape(note) + "</div></html>");
            Color tint = personColour(user, null);
            String nameHtml = tint == null ? escape(user)
                    : "<span style='color:" + String.format("#%06x", tint.getRGB() & 0xffffff) + "'>" + escape(user) + "</span>";
            label.setText("<html><span style='color:" + color + "'>\u25cf</span>&nbsp; <b>"
                    + nameHtml + "</b>" + badgeHtml(user)
                    + (note.isEmpty() ? "" : " <span style='color:#8c94a3'>&#9998;</span>")
                    + (friendsList || request
                    ? "<br><span style='color:#8c94a3'>&nbsp;&nbsp;&nbsp;&nbsp; " + status + "</span>"
                    : (info != null && info.bot() ? " <span style='color:#8c94a3'>bot</span>"
                    : info != null && info.inGame() ? " <span style='color:#8c94a3'>in game</span>" : ""))
                    + "</html>");
            return label;
        }
    }

    JComponent room() {
        return room;
    }
    /**
     * Builds the room view once: a title bar with the rename click and a leave button; teams on
     * the left; a setup column with team count and size, map change, advanced options, format and
     * status lines and the non-default options; the map column with preview, name, generation bar
     * and start box row. Below are the host settings with the balance buttons and the Play,
     * Spectate, Ready and Start grid, then the room chat with the vote bar and the spectator list,
     * in a vertical split saved as "split.room2" that starts 250 pixels from the bottom.
     */
    private void buildRoom() {
        room.setBackground(BarLauncher.BACKGROUND);
        room.setLayout(new BorderLayout(0, 10));
        room.setBorder(BorderFactory.createEmptyBorder(14, 22, 14, 14));

        JPanel titleBar = new BarLauncher.Surface(new BorderLayout(),
            BarLauncher.GLASS, 12);
        titleBar.setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 6));
        roomTitle.setFont(roomTitle.getFont().deriveFont(Font.BOLD, 16f));
        roomTitle.setForeground(BarLauncher.TEXT);
        roomTitle.setHorizontalAlignment(SwingConstants.CENTER);
        roomTitle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        roomTitle.setToolTipText("Click to rename the room");
        roomTitle.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent event) {
                renameRoom();
            }
        });
        JButton leave = new JButton("Leave Lobby");
        leave.putClientProperty("JButton.buttonType", "roundRect");
        leave.setBackground(new Color(0x96, 0x28, 0x24));
        leave.setForeground(Color.WHITE);
        leave.setFont(leave.getFont().deriveFont(Font.BOLD, 13f));
        leave.setPreferredSize(new Dimension(130, 32));
        leave.addActionListener(event -> client.leaveBattle());
        BarButtonUi.install(leave, BarButtonUi.NEGATIVE);
        titleBar.add(roomTitle, BorderLayout.CENTER);
        titleBar.add(leave, BorderLayout.EAST);
        room.add(titleBar, BorderLayout.NORTH);

        teamsPanel.setOpaque(false);
        teamsPanel.setLayout(new BoxLayout(teamsPanel, BoxLayout.Y_AXIS));
        JScrollPane teamScroll = new JScrollPane(teamsPanel);
        teamScroll.setBorder(BorderFactory.createEmptyBorder());
        teamScroll.setOpaque(false);
        teamScroll.getViewport().setOpaque(false);
        teamScroll.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        teamScroll.getVerticalScrollBar().setUnitIncrement(18);
        JPanel teamsSurface = new BarLauncher.Surface(new BorderLayout(),
            BarLauncher.GLASS, 12);
        teamsSurface.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 6));
        teamsSurface.add(teamScroll, BorderLayout.CENTER);

        JPanel setup = new BarLauncher.Surface(null, BarLauncher.GLASS, 12);
        setup.setLayout(new BoxLayout(setup, BoxLayout.Y_AXIS));
        setup.setBorder(BorderFactory.createEmptyBorder(8, 8, 10, 8));
        setup.setPreferredSize(new Dimension(206, 100));
        teamCount.setRenderer(suffixRenderer(" Teams"));
        teamSize.setRenderer(suffixRenderer(" per Team"));
        JButton changeMap = new JButton("Change Map");
        changeMap.setBackground(BarLauncher.ACCENT);
        changeMap.setForeground(new Color(0x19, 0x12, 0x08));
        changeMap.setFont(changeMap.getFont().deriveFont(Font.BOLD, 13f));
        changeMap.setToolTipText("Pick another map or generate a new one");
        changeMap.addActionListener(event -> changeMap());
        BarButtonUi.install(changeMap, BarButtonUi.ACTION);
        JButton advanced = new JButton("Adv Options");
        advanced.addActionListener(event -> showAdvancedOptions());
        BarButtonUi.install(advanced, BarButtonUi.PLAIN);
        // Shows the chosen format, or a warning when it exceeds 16 start positions.
        Runnable describe = () -> {
            int size = (Integer) teamSize.getSelectedItem();
            int count = (Integer) teamCount.getSelectedItem();
            // For example size 2 and count 3 give "2v2v2"; size 4 and count 5 give 20 positions,
            // which shows the warning in the error colour.
            formatLabel.setForeground(size * count > 16 ? ERROR : BarLauncher.MUTED);
            formatLabel.setText(size * count > 16
                ? "Up to 16 start positions in total"
                : String.join("v", Collections.nCopies(count, String.valueOf(size))));
        };
        teamSize.addActionListener(event -> {
            describe.run();
            // Only a format of at most 16 positions is sent; the warning stays until the other
            // combo brings it back in range.
            if ((Integer) teamSize.getSelectedItem() * (Integer) teamCount.getSelectedItem() <= 16) {
                client.sayBattle("!set teamSize " + teamSize.getSelectedItem());
            }
        });
        teamCount.addActionListener(event -> {
            describe.run();
            if ((Integer) teamSize.getSelectedItem() * (Integer) teamCount.getSelectedItem() <= 16) {
                client.sayBattle("!set nbTeams " + teamCount.getSelectedItem());
            }
        });
        describe.run();
        for (JComponent control : new JComponent[] {teamCount, teamSize,
            changeMap, advanced}) {
            control.setAlignmentX(Component.LEFT_ALIGNMENT);
            control.setMaximumSize(new Dimension(190, 32));
            control.setPreferredSize(new Dimension(190, 32));
            setup.add(control);
            setup.add(Box.createVerticalStrut(6));
        }
        formatLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        setup.add(formatLabel);
        setup.add(Box.createVerticalStrut(10));
        for (JLabel line : new JLabel[] { gameStatus, engineStatus, mapStatus,
            boxStatus }) {
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            line.setForeground(BarLauncher.MUTED);
            line.setFont(line.getFont().deriveFont(12f));
            setup.add(line);
            setup.add(Box.createVerticalStrut(3));
        }
        optionsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        optionsLabel.setForeground(BarLauncher.MUTED);
        optionsLabel.setFont(optionsLabel.getFont().deriveFont(11.5f));
        optionsLabel.setVerticalAlignment(SwingConstants.TOP);
        setup.add(Box.createVerticalStrut(6));
        setup.add(optionsLabel);
        setup.add(Box.createVerticalGlue());

        JPanel mapColumn = new JPanel(new BorderLayout(0, 6));
        mapColumn.setOpaque(false);
        mapColumn.setPreferredSize(new Dimension(340, 100));
        roomPreview.setPreferredSize(new Dimension(340, 340));
        mapColumn.add(roomPreview, BorderLayout.NORTH);
        JPanel underMap = new JPanel();
        underMap.setLayout(new BoxLayout(underMap, BoxLayout.Y_AXIS));
        underMap.setOpaque(false);
        roomMap.setFont(roomMap.getFont().deriveFont(Font.BOLD, 13f));
        roomMap.setForeground(BarLauncher.TEXT);
        roomMap.setAlignmentX(Component.CENTER_ALIGNMENT);
        underMap.add(roomMap);
        generatingBar.setVisible(false);
        generatingBar.setBorderPainted(false);
        generatingBar.setForeground(BarLauncher.ACCENT);
        generatingBar.setPreferredSize(new Dimension(300, 6));
        generatingBar.setMaximumSize(new Dimension(300, 6));
        generatingBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        underMap.add(Box.createVerticalStrut(5));
        underMap.add(generatingBar);
        underMap.add(Box.createVerticalStrut(6));
        JComponent boxSelector = buildBoxControls();
        boxSelector.setAlignmentX(Component.CENTER_ALIGNMENT);
        underMap.add(boxSelector);
        mapColumn.add(underMap, BorderLayout.CENTER);

        JPanel upperRight = new JPanel(new BorderLayout(10, 0));
        upperRight.setOpaque(false);
        upperRight.add(setup, BorderLayout.WEST);
        upperRight.add(mapColumn, BorderLayout.CENTER);
        JPanel upper = new JPanel(new BorderLayout(10, 0));
        upper.setOpaque(false);
        upper.add(teamsSurface, BorderLayout.CENTER);
        upper.add(upperRight, BorderLayout.EAST);

        JPanel balance = new JPanel(new GridLayout(1, 3, 8, 0));
        balance.setOpaque(false);
        for (String[] action : new String[][] {
            { "Balance", "!balance" }, { "Lock", "!lock" }, { "Unlock", "!unlock" } }) {
            JButton button = new JButton(action[0]);
            button.addActionListener(event -> client.sayBattle(action[1]));
            BarButtonUi.install(button, BarButtonUi.PLAIN);
            balance.add(button);
        }

        JToggleButton playButton = new JToggleButton("Play", true);
        spectateButton.setText("Spectating");
        ButtonGroup mode = new ButtonGroup();
        mode.add(playButton);
        mode.add(spectateButton);
        // Remembers the choice for the "last" join state, becomes a player and enables Ready.
        playButton.addActionListener(event -> {
            settings.setProperty("last.spectator", "false");
            saveSettings();
            client.setPlayer(true);
            readyButton.setEnabled(true);
        });
        spectateButton.addActionListener(event -> {
            /** A spectator has no business in the queue. */
            if (client.queuePosition() > 0) {
                // A queued user who picks spectating leaves the queue first.
                client.leaveQueue();
            }
            // Remembers the choice for the "last" join state, becomes a spectator and clears and
            // disables Ready.
            settings.setProperty("last.spectator", "true");
            saveSettings();
            client.setPlayer(false);
            readyButton.setSelected(false);
            readyButton.setEnabled(false);
        });
        playToggle = playButton;
        readyButton.setText("Ready");
        readyButton.setFont(readyButton.getFont().deriveFont(Font.BOLD, 14f));
        readyButton.addActionListener(event -> client.setReady(readyButton.isSelected()));
        JButton start = new JButton("Start");
        start.setBackground(new Color(0x28, 0x96, 0x3C));
        start.setForeground(Color.WHITE);
        start.setFont(start.getFont().deriveFont(Font.BOLD, 15f));
        start.addActionListener(event -> {
            // When the room's founder is already in a game, Start launches the engine into that
            // game, unless an engine is running, and sends nothing to the room.
            LobbyClient.Battle battle = client.getJoinedBattle();
            LobbyClient.User founder = battle != null ? client.getUser(battle.founder) : null;
            if (founder != null && founder.inGame()) {
                if (!host.engineRunning()) {
                    launchGame(battle, client.getScriptPassword());
                }
                return;
            }
            /** The boss forces the start once every player is ready, otherwise a start
                is requested. */
            boolean everybodyReady = client.getParticipants().stream()
                .filter(participant -> participant.owner == null && participant.player())
                .allMatch(LobbyClient.Participant::ready);
            // Only the host with every human player ready forces the start; allMatch is true for
            // an empty stream, so a host with no human players also forces it. Everyone else asks
            // with "!start".
            boolean userIsBoss = boss != null && boss.equalsIgnoreCase(client.getUserName());
            client.sayBattle(userIsBoss && everybodyReady ? "!forcestart" : "!start");
        });
        for (JToggleButton toggle : List.of(playButton, spectateButton)) {
            BarButtonUi.install(toggle, pressed -> pressed.isSelected()
                ? BarButtonUi.HIGHLIGHT : BarButtonUi.PLAIN);
        }
        BarButtonUi.install(readyButton, pressed -> pressed.isSelected()
            ? BarButtonUi.POSITIVE : BarButtonUi.PLAIN);
        BarButtonUi.install(start, BarButtonUi.POSITIVE);
        JPanel playGrid = new JPanel(new GridLayout(2, 2, 8, 6));
        playGrid.setOpaque(false);
        playGrid.setPreferredSize(new Dimension(340, 74));
        playGrid.add(playButton);
        playGrid.add(spectateButton);
        playGrid.add(readyButton);
        playGrid.add(start);
        /** Host settings: autobalance, balance mode and presets, sent as room commands. */
        JPanel hostSettings = new JPanel(new GridLayout(1, 3, 8, 0));
        hostSettings.setOpaque(false);
        // Each group holds a label, the values and the command prefix; picking "skill" under
        // BalanceMode sends "!set balanceMode skill". The combos start on their first value
        // without sending anything.
        String[][][] choices = {
            { { "Autobalance" }, { "advanced", "off" }, { "!set autoBalance " } },
            { { "BalanceMode" }, { "clan;skill", "skill", "random" }, { "!set balanceMode " } },
            { { "Preset" }, { "team", "duel", "ffa" }, { "!preset " } }
        };
        for (String[][] choice : choices) {
            JLabel label = new JLabel(choice[0][0]);
            label.setForeground(BarLauncher.MUTED);
            label.setFont(label.getFont().deriveFont(11.5f));
            JComboBox<String> combo = new JComboBox<>(choice[1]);
            combo.setFont(combo.getFont().deriveFont(11.5f));
            combo.addActionListener(event ->
                client.sayBattle(choice[2][0] + combo.getSelectedItem()));
            JPanel pair = new JPanel(new BorderLayout(6, 0));
            pair.setOpaque(false);
            pair.add(label, BorderLayout.WEST);
            pair.add(combo, BorderLayout.CENTER);
            hostSettings.add(pair);
        }
        hostSettings.setPreferredSize(new Dimension(100, 30));
        /** Host settings above, balance buttons below. */
        JPanel balanceHolder = new JPanel(new BorderLayout(0, 6));
        balanceHolder.setOpaque(false);
        balanceHolder.add(hostSettings, BorderLayout.CENTER);
        balanceHolder.add(balance, BorderLayout.SOUTH);
        JPanel strip = new JPanel(new BorderLayout(10, 0));
        strip.setOpaque(false);
        strip.add(balanceHolder, BorderLayout.CENTER);
        JPanel stripRight = new JPanel(new BorderLayout(10, 0));
        stripRight.setOpaque(false);
        stripRight.add(playGrid, BorderLayout.CENTER);
        strip.add(stripRight, BorderLayout.EAST);

        JPanel chatArea = new JPanel(new BorderLayout(0, 6));
        chatArea.setOpaque(false);
        chatArea.add(scroll(roomChat), BorderLayout.CENTER);
        roomInput.putClientProperty("JTextField.placeholderText",
            "Message the room, !help lists the host commands");
        roomInput.addActionListener(event -> {
            // The typed text goes to the room as is, host commands included.
            client.sayBattle(roomInput.getText());
            roomInput.setText("");
        });
        voteBar.setVisible(false);
        voteBar.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 10));
        voteText.setForeground(BarLauncher.TEXT);
        voteText.setFont(voteText.getFont().deriveFont(Font.BOLD, 13f));
        JButton yes = new JButton("YES");
        yes.putClientProperty("JButton.buttonType", "roundRect");
        yes.setBackground(new Color(0x3C, 0x96, 0x50));
        yes.setForeground(Color.WHITE);
        yes.setFont(yes.getFont().deriveFont(Font.BOLD, 13f));
        yes.addActionListener(event -> {
            // Answering a vote hides the bar at once; the timeout would hide it later anyway.
            client.sayBattle("!vote y");
            voteBar.setVisible(false);
        });
        JButton no = new JButton("NO");
        no.putClientProperty("JButton.buttonType", "roundRect");
        no.setBackground(new Color(0xAA, 0x42, 0x3A));
        no.setForeground(Color.WHITE);
        no.setFont(no.getFont().deriveFont(Font.BOLD, 13f));
        no.addActionListener(event -> {
            client.sayBattle("!vote n");
            voteBar.setVisible(false);
        });
        JPanel voteButtons = new JPanel(new GridLayout(1, 2, 8, 0));
        voteButtons.setOpaque(false);
        voteButtons.setPreferredSize(new Dimension(170, 32));
        voteButtons.add(yes);
        voteButtons.add(no);
        voteBar.add(voteText, BorderLayout.CENTER);
        voteBar.add(voteButtons, BorderLayout.EAST);
        JPanel chatBottom = new JPanel(new BorderLayout(0, 6));
        chatBottom.setOpaque(false);
        chatBottom.add(voteBar, BorderLayout.NORTH);
        chatBottom.add(roomInput, BorderLayout.SOUTH);
        chatArea.add(chatBottom, BorderLayout.SOUTH);

        spectatorPanel.setOpaque(false);
        spectatorPanel.setLayout(new BoxLayout(spectatorPanel, BoxLayout.Y_AXIS));
        JPanel spectatorSurface = new BarLauncher.Surface(new BorderLayout(0, 6),
            BarLauncher.GLASS, 12);
        spectatorSurface.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 8));
        spectatorSurface.setPreferredSize(new Dimension(340, 100));
        spectatorTitle.setForeground(BarLauncher.TEXT);
        spectatorTitle.setFont(spectatorTitle.getFont().deriveFont(Font.BOLD, 12f));
        spectatorSurface.add(spectatorTitle, BorderLayout.NORTH);
        JScrollPane spectatorScroll = new JScrollPane(spectatorPanel);
        spectatorScroll.setBorder(BorderFactory.createEmptyBorder());
        spectatorScroll.setOpaque(false);
        spectatorScroll.getViewport().setOpaque(false);
        spectatorSurface.add(spectatorScroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(10, 0));
        bottom.setOpaque(false);
        bottom.add(chatArea, BorderLayout.CENTER);
        JPanel bottomRight = new JPanel(new BorderLayout(10, 0));
        bottomRight.setOpaque(false);
        bottomRight.add(spectatorSurface, BorderLayout.CENTER);
        bottom.add(bottomRight, BorderLayout.EAST);

        JPanel top = new JPanel(new BorderLayout(0, 8));
        top.setOpaque(false);
        top.setPreferredSize(new Dimension(100, 500));
        top.add(upper, BorderLayout.CENTER);
        top.add(strip, BorderLayout.SOUTH);
        top.setMinimumSize(new Dimension(100, 0));
        bottom.setMinimumSize(new Dimension(100, 0));
        room.add(split(JSplitPane.VERTICAL_SPLIT, top, bottom,
            "split.room2", -250, 1.0), BorderLayout.CENTER);
    }
    /** Shows each value followed by the suffix, centered. */
    private static ListCellRenderer<Object> suffixRenderer(String suffix) {
        // Shows each value followed by the suffix, so 3 with " Teams" reads "3 Teams".
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list,
                    Object value, int index, boolean selected, boolean focused) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, selected, focused);
                label.setText(value + suffix);
                label.setHorizontalAlignment(SwingConstants.CENTER);
                return label;
            }
        };
    }
    /** The mod's options, parsed from its archive text on demand. */
    private List<ModOptions.Option> gameOptions() {
        // Parsed again while the list is empty, so a missing modoptions.lua is looked for on each
        // call.
        if (gameOptions == null || gameOptions.isEmpty()) {
            String lua = host.gameText("modoptions.lua");
            gameOptions = lua != null ? ModOptions.parse(lua) : List.of();
        }
        return gameOptions;
    }
    /** Numbers and booleans compare by value ("0" vs "false" do not mismatch). */
    private static boolean sameValue(String value, String def) {
        // "true" and "false" become "1" and "0" before comparing, then the texts are compared, and
        // last their numbers: "1.0" and "1" match, "true" and "1" match, "abc" and "abd" do not.
        String a = value.equals("true") ? "1" : value.equals("false") ? "0" : value;
        String b = def.equals("true") ? "1" : def.equals("false") ? "0" : def;
        if (a.equals(b)) {
            return true;
        }
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException ex) {
            return false;
        }
    }
    void showDockTab(int index) {
        // Used by the host to open a dock tab by index, in the order dock() adds them.
        dockTabs.setSelectedIndex(index);
    }
    BarLauncher.PreviewPanel roomPreview() {
        return roomPreview;
    }

    /** the advanced options dialog: one tab per option section with label : control
     *  rows, and Reset/Apply/Cancel buttons at the bottom. Apply sends every changed
     *  value to the room as a !bSet command. */
    void showAdvancedOptions() {
        // Builds a modal options dialog. The first pass makes one tab for each section that is not
        // hidden and contains at least one option; the second adds each option's row to its
        // section's panel. Controls start at the room's current value, or the default, and that
        // value is remembered. Apply sends only values that changed and match a restricted
        // character set, one command every 900 ms, and stops when the room is left. Reset only
        // sets the controls back to the defaults.
        List<ModOptions.Option> options = gameOptions();
        if (options.isEmpty()) {
            JOptionPane.showMessageDialog(host.frame(), "The game options could not be read from the BAR installation.");
            return;
        }
        /* current room values, keyed by the lower-case option key */
        Map<String, String> current = client.getModOptions();
        JDialog dialog = new JDialog(host.frame(), "Adv Options", System.getProperty("neroxis.launcher.screenshot") == null);
        JTabbedPane tabs = new JTabbedPane();
        Map<String, JPanel> sections = new LinkedHashMap<>();
        Map<String, Supplier<String>> readers = new LinkedHashMap<>();
        Map<String, Runnable> resets = new LinkedHashMap<>();
        Map<String, String> startValues = new LinkedHashMap<>();
        for (ModOptions.Option option : options) {
            if (option.type().equals("section") && !HIDDEN_SECTIONS.contains(option.key()) && options.stream().anyMatch(entry -> entry.section().equals(option.key()))) {
                JPanel panel = new JPanel(new GridBagLayout());
                panel.setBackground(BarLauncher.BACKGROUND);
                panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
                sections.put(option.key(), panel);
                JPanel holder = new JPanel(new BorderLayout());
                holder.setBackground(BarLauncher.BACKGROUND);
                holder.add(panel, BorderLayout.NORTH);
                JScrollPane scroll = new JScrollPane(holder);
                scroll.getVerticalScrollBar().setUnitIncrement(20);
                tabs.addTab(option.name(), scroll);
            }
        }
        // One row counter for all panels; gridy only orders rows, so gaps left by other sections
        // do not matter.
        int[] row = {0};
        for (ModOptions.Option option : options) {
            JPanel panel = sections.get(option.section());
            if (panel == null || option.type().equals("section")) continue;
            GridBagConstraints left = new GridBagConstraints();
            left.gridx = 0;
            left.gridy = row[0];
            left.anchor = GridBagConstraints.WEST;
            left.insets = new Insets(4, 0, 4, 18);
            GridBagConstraints right = new GridBagConstraints();
            right.gridx = 1;
            right.gridy = row[0]++;
            right.anchor = GridBagConstraints.WEST;
            right.weightx = 1;
            right.insets = new Insets(4, 0, 4, 0);
            if (option.type().equals("separator")) {
                left.gridwidth = 2;
                left.fill = GridBagConstraints.HORIZONTAL;
                panel.add(new JSeparator(), left);
                continue;
            }
            if (option.type().equals("subheader")) {
                left.gridwidth = 2;
                JLabel header = new JLabel(option.name().replaceFirst("^[-\\s]+", ""));
                header.setForeground(BarLauncher.ACCENT);
                header.setFont(header.getFont().deriveFont(Font.BOLD, 13f));
                panel.add(header, left);
                continue;
            }
            JLabel label = new JLabel(option.name());
            label.setForeground(BarLauncher.TEXT);
            label.setToolTipText("<html><div style='width:360px'>" + option.description() + "</div></html>");
            /* bool values are handled as 1/0 */
            String def = option.type().equals("bool") ? (option.def().equals("true") || option.def().equals("1")) ? "1" : "0" : option.def();
            // Room values are keyed by the lower-case option key.
            String value = current.getOrDefault(option.key().toLowerCase(Locale.ROOT), def);
            startValues.put(option.key(), value);
            JComponent control;
            switch (option.type()) {
                case "bool" -> {
                    JCheckBox box = new JCheckBox();
                    box.setOpaque(false);
                    box.setSelected(value.equals("1") || value.equals("true"));
                    readers.put(option.key(), () -> box.isSelected() ? "1" : "0");
                    resets.put(option.key(), () -> box.setSelected(def.equals("1")));
                    control = box;
                }
                case "list" -> {
                    // The combo shows item labels, and keys holds the item keys in the same
                    // iteration order; a current value that is not a key selects the first item.
                    JComboBox<String> combo = new JComboBox<>(option.items().values().toArray(new String[0]));
                    List<String> keys = new ArrayList<>(option.items().keySet());
                    combo.setSelectedIndex(Math.max(0, keys.indexOf(value)));
                    readers.put(option.key(), () -> combo.getSelectedIndex() >= 0 ? keys.get(combo.getSelectedIndex()) : value);
                    resets.put(option.key(), () -> combo.setSelectedIndex(Math.max(0, keys.indexOf(def))));
                    control = combo;
                }
                default -> {
                    JTextField field = new JTextField(value, 14);
                    readers.put(option.key(), () -> field.getText().trim());
                    resets.put(option.key(), () -> field.setText(def));
                    control = field;
                }
            }
            if (!(control instanceof JCheckBox)) control.setPreferredSize(new Dimension(300, 28));
            panel.add(label, left);
            panel.add(control, right);
        }
        /* bottom buttons */
        JButton reset = new JButton("Reset");
        // Reset changes only the controls; nothing is sent until Apply.
        reset.addActionListener(event -> resets.values().forEach(Runnable::run));
        JButton apply = new JButton("Apply");
        apply.setBackground(new Color(40, 150, 60));
        apply.setForeground(Color.WHITE);
        apply.addActionListener(event -> {
            List<String> commands = new ArrayList<>();
            readers.forEach((key, reader) -> {
                String typed = reader.get();
                // Values outside letters, digits, "_", space, ".", ":", "+" and "-", or longer
                // than 60 characters, are dropped: "0.5" is sent, "a;b" is not.
                if (!typed.equals(startValues.get(key)) && typed.matches("[\\w .:+-]{0,60}")) commands.add("!bSet " + key + " " + typed);
            });
            dialog.dispose();
            /* the commands go out one at a time, 900 ms apart */
            int[] next = {0};
            // Initial delay 0 sends the first command at once, and the rest follow 900 ms apart.
            javax.swing.Timer sender = new javax.swing.Timer(900, null);
            sender.addActionListener(tick -> {
                if (next[0] < commands.size() && client.getJoinedBattle() != null) client.sayBattle(commands.get(next[0]++)); else sender.stop();
            });
            sender.setInitialDelay(0);
            sender.start();
        });
        JButton cancel = new JButton("Cancel");
        cancel.setBackground(new Color(150, 40, 36));
        cancel.setForeground(Color.WHITE);
        cancel.addActionListener(event -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setBackground(BarLauncher.BACKGROUND);
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 14));
        for (JButton button : new JButton[] {reset, apply, cancel}) {
            button.setPreferredSize(new Dimension(120, 40));
            button.setFont(button.getFont().deriveFont(Font.BOLD, 13f));
            buttons.add(button);
        }
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(BarLauncher.BACKGROUND);
        content.add(tabs, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(content);
        dialog.setSize(900, 640);
        dialog.setLocationRelativeTo(host.frame());
        dialog.setVisible(true);
    }

    /** renames the room via $rename - only the host of the room may do it. The
     *  name keeps only letters, digits, spaces and [ ] < > - + | : and is cut to
     *  40 characters. */
    private void renameRoom() {
        // Renames the joined room. When the host is known and is someone else, it only explains
        // who may rename; when the host is unknown, the attempt is allowed. The new name keeps
        // only the allowed characters, collapses repeated spaces, trims and is cut to 40
        // characters, so "  My  room!! " becomes "My room". An empty or unchanged name sends
        // nothing.
        LobbyClient.Battle battle = client.getJoinedBattle();
        if (battle == null) return;
        if (boss != null && !boss.equalsIgnoreCase(client.getUserName())) {
            JOptionPane.showMessageDialog(host.frame(), "Only the host of the room (" + boss + ") can rename it.", "Rename the room", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object answer = JOptionPane.showInputDialog(host.frame(),
                "Name of the room\n(letters, digits, spaces and [ ] < > - + | : are possible)", "Rename the room",
                JOptionPane.PLAIN_MESSAGE, null, null, battle.title);
        if (answer == null) return;
        String title = answer.toString().replaceAll("[^A-Za-z0-9 \\[\\]<>+|:-]", "").replaceAll(" +", " ").trim();
        if (title.length() > 40) title = title.substring(0, 40);
        if (title.isEmpty() || title.equals(battle.title)) return;
        client.sayBattle("$rename " + title);
    }

    /**
     * Lets the host handle the map change first; otherwise shows the host's map names in a list.
     * Generated map names are requested with "!genmap map=<name>", all others with "!map <name>".
     */
    private void changeMap() {
        if (host.changeMap()) return;
        List<String> names = host.mapNames();
        if (names.isEmpty()) return;
        JList<String> list = new JList<>(names.toArray(new String[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(16);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(420, 360));
        if (JOptionPane.showConfirmDialog(host.frame(), scroll, "Change map", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && list.getSelectedValue() != null) {
            String name = list.getSelectedValue();
            client.sayBattle(BarLauncher.isGeneratedName(name) ? "!genmap map=" + name : "!map " + name);
        }
    }

    /** the start box row under the room preview: [+] | layout dropdown | [−].
     *  The dropdown sends the matching box command, [+] lets the user draw a box
     *  for one more team and [−] removes the box of the last team. */
    private JComponent buildBoxControls() {
        // Labels and commands are parallel arrays; "Custom Boxes" has no command and is selected
        // in code whenever boxes are drawn, added or removed.
        String[] choices = {"Default Boxes", "Custom Boxes", "East vs West", "North vs South", "NW vs SE", "NE vs SW", "4 Corners", "4 Sides"};
        String[] commands = {"!resetboxes", null, "!split v 25", "!split h 25", "!split c1 25", "!split c2 25", "!split c 25", "!split s 25"};
        JComboBox<String> selector = new JComboBox<>(choices);
        selector.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                int choice = Arrays.asList(choices).indexOf(String.valueOf(value));
                label.setIcon(new BoxLayoutIcon(choice));
                label.setIconTextGap(14);
                return label;
            }
        });
        // Set while the selection is changed in code, so that change sends no room command.
        boolean[] quiet = {false};
        selector.addActionListener(event -> {
            roomPreview.setBoxDrawing(null);
            // Every selection change also ends any box drawing on the preview, so the add button
            // selects "Custom Boxes" before it starts drawing.
            String command = commands[Math.max(0, selector.getSelectedIndex())];
            if (!quiet[0] && command != null) client.sayBattle(command);
        });
        /* the preview gives the box as fractions of 0..1; the command takes 0..200
         * and numbers the teams from 1 */
        roomPreview.setBoxEditing((team, box) -> {
            quiet[0] = true;
            selector.setSelectedIndex(1);
            quiet[0] = false;
            // The preview gives the box corners as fractions of the map and the command takes
            // 0..200: a box {0, 0, 0.25, 1} for team index 0 sends "!addbox 0 0 50 200 1".
            client.sayBattle(String.format(Locale.ROOT, "!addbox %d %d %d %d %d", Math.round(box[0] * 200), Math.round(box[1] * 200), Math.round(box[2] * 200), Math.round(box[3] * 200), team + 1));
        });
        JButton add = new JButton("+");
        add.setToolTipText("Draw a start box for one more team: drag on the map");
        add.addActionListener(event -> {
            // The new box gets the next 1-based team number, the current box count plus one,
            // capped at 16; the drawing callback sends it once a box has been dragged.
            int team = Math.min(16, client.getStartBoxes().size() + 1);
            quiet[0] = true;
            selector.setSelectedIndex(1);
            quiet[0] = false;
            roomPreview.setBoxDrawing(box -> {
                client.sayBattle(String.format(Locale.ROOT, "!addbox %d %d %d %d %d",
                        Math.round(box[0] * 200), Math.round(box[1] * 200), Math.round(box[2] * 200), Math.round(box[3] * 200), team));
                roomPreview.setBoxDrawing(null);
            });
        });
        JButton remove = new JButton("\u2212");
        remove.setToolTipText("Remove the start box of the last team");
        remove.addActionListener(event -> {
            roomPreview.setBoxDrawing(null);
            // Box keys are 0-based teams, so the highest key plus one is the team number
            // "!clearbox" takes; with no boxes nothing is sent.
            int last = client.getStartBoxes().keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            if (last >= 0) {
                quiet[0] = true;
                selector.setSelectedIndex(1);
                quiet[0] = false;
                client.sayBattle("!clearbox " + (last + 1));
            }
        });
        for (JButton button : new JButton[] {add, remove}) {
            button.setFont(button.getFont().deriveFont(Font.BOLD, 16f));
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setPreferredSize(new Dimension(34, 30));
            button.setFocusable(false);
        }
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(340, 30));
        row.add(add, BorderLayout.WEST);
        row.add(selector, BorderLayout.CENTER);
        row.add(remove, BorderLayout.EAST);
        return row;
    }

    /** small icons for the box layout dropdown, one per choice */
    private record BoxLayoutIcon(int choice) implements Icon {
        /**
         * Draws a 16-pixel pictogram for the box layout at its index; the default case covers "4
         * Sides" and any unknown label, for which indexOf gives -1.
         */
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(225, 228, 235));
            g.translate(x, y);
            switch (choice) {
                case 0 -> { g.setStroke(new BasicStroke(1.6f)); g.drawRoundRect(2, 2, 12, 12, 5, 5); g.fillOval(6, 6, 4, 4); }
                case 1 -> dots(g, new int[][] {{3, 2}, {3, 8}, {3, 13}, {12, 2}, {12, 8}, {12, 13}});
                case 2 -> { g.fillRect(3, 2, 3, 12); g.fillRect(10, 2, 3, 12); }
                case 3 -> { g.fillRect(2, 3, 12, 3); g.fillRect(2, 10, 12, 3); }
                case 4 -> dots(g, new int[][] {{2, 2}, {7, 7}, {12, 12}});
                case 5 -> dots(g, new int[][] {{12, 2}, {7, 7}, {2, 12}});
                case 6 -> dots(g, new int[][] {{2, 2}, {12, 2}, {2, 12}, {12, 12}});
                default -> dots(g, new int[][] {{7, 1}, {1, 7}, {13, 7}, {7, 13}});
            }
            g.dispose();
        }

        private static void dots(Graphics2D g, int[][] points) {
            for (int[] point : points) g.fillRect(point[0], point[1], 3, 3);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    /** fills the team sections and the spectator list of the room */
    private void showTeams(LobbyClient.Battle battle) {
        // Rebuilds the team sections and the spectator list. Participants who play are grouped by
        // ally team; everyone else is a spectator, and the founder is left out.
        List<LobbyClient.Participant> all = client.getParticipants();
        /* every start box gets a team section, at least two sections in all */
        int teamBoxes = Math.max(2, client.getStartBoxes().size());
        List<LobbyClient.Participant> spectators = new ArrayList<>();
        Map<Integer, List<LobbyClient.Participant>> byTeam = new TreeMap<>();
        for (int team = 0; team < teamBoxes; team++) byTeam.put(team, new ArrayList<>());
        for (LobbyClient.Participant participant : all) {
            if (participant.name.equalsIgnoreCase(battle.founder)) continue; // the founder is not listed
            if (participant.player()) byTeam.computeIfAbsent(participant.allyTeam(), index -> new ArrayList<>()).add(participant); else spectators.add(participant);
        }
        teamsPanel.removeAll();
        /* up to four teams share the height as equal rows, more are stacked */
        teamsPanel.setLayout(byTeam.size() <= 4 ? new GridLayout(byTeam.size(), 1, 0, 0) : new BoxLayout(teamsPanel, BoxLayout.Y_AXIS));
        for (Map.Entry<Integer, List<LobbyClient.Participant>> entry : byTeam.entrySet()) {
            int team = entry.getKey();
            JPanel section = new JPanel();
            section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
            section.setOpaque(false);
            section.setAlignmentX(0f);
            JPanel header = new JPanel(new BorderLayout(8, 0));
            header.setOpaque(false);
            header.setAlignmentX(0f);
            header.setMaximumSize(new Dimension(4000, 30));
            header.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, BarLauncher.CARD_BORDER), BorderFactory.createEmptyBorder(2, 4, 4, 4)));
            JLabel name = new JLabel("Team " + (team + 1));
            name.setForeground(BarLauncher.TEXT);
            name.setFont(name.getFont().deriveFont(Font.BOLD, 13f));
            JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            left.setOpaque(false);
            left.add(name);
            // The team index is 0-based here; the header shows it plus one.
            left.add(smallButton("Add AI", () -> client.addBot(team)));
            left.add(smallButton("Join", () -> {
                if (playToggle != null) playToggle.setSelected(true);
                readyButton.setEnabled(true);
                client.setAllyTeam(team);
            }));
            JLabel count = new JLabel(String.valueOf(entry.getValue().size()));
            count.setForeground(BarLauncher.MUTED);
            header.add(left, BorderLayout.WEST);
            header.add(count, BorderLayout.EAST);
            section.add(header);
            for (LobbyClient.Participant participant : entry.getValue()) section.add(personRow(participant, true));
            /* keep the rows at the top even when the slot grows taller than them */
            section.add(Box.createVerticalStrut(14));
            // The glue keeps a short team's rows at the top of an equal-height grid cell.
            section.add(Box.createVerticalGlue());
            teamsPanel.add(section);
        }
        teamsPanel.revalidate();
        teamsPanel.repaint();
        spectatorTitle.setText("Spectators   " + spectators.size());
        spectatorPanel.removeAll();
        // The join queue is listed above the spectators, numbered from 1, with the user's own
        // entry in bold.
        List<String> queue = client.getJoinQueue();
        if (!queue.isEmpty()) {
            StringBuilder line = new StringBuilder("<html><span style='color:#ffce40'><b>Join queue</b></span>");
            for (int i = 0; i < queue.size(); i++) {
                boolean me = queue.get(i).equalsIgnoreCase(client.getUserName());
                line.append("<br>").append(i + 1).append(".&nbsp; ").append(me ? "<b>" : "").append(queue.get(i)).append(me ? "</b>" : "");
            }
            JLabel waiting = new JLabel(line.append("</html>").toString());
            waiting.setForeground(BarLauncher.TEXT);
            waiting.setBorder(BorderFactory.createEmptyBorder(2, 10, 10, 4));
            waiting.setAlignmentX(0f);
            spectatorPanel.add(waiting);
        }
        for (LobbyClient.Participant participant : spectators) spectatorPanel.add(personRow(participant, false));
        spectatorPanel.add(Box.createVerticalGlue());
        spectatorPanel.revalidate();
        spectatorPanel.repaint();
    }

    /**
     * Small button with tighter margins and a hand cursor; action may be null when the caller adds
     * its own listener.
     */
    private static JButton smallButton(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setFont(button.getFont().deriveFont(11.5f));
        button.setMargin(new Insets(1, 12, 1, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (action != null) button.addActionListener(event -> action.run());
        BarButtonUi.install(button, BarButtonUi.PLAIN);
        return button;
    }

    /**
     * One HTML row for a participant: a mark (dot for spectators, gear for AI, ready picture for
     * players), the flag and rating when enabled, a side badge for players, and the name with
     * badge, host crown, note pencil, AI owner or in-game tag. The row of the signed-in user is
     * kept in ownRow. A release with any mouse button opens a menu that depends on who the row is
     * and whether the user is host.
     */
    private JComponent personRow(LobbyClient.Participant participant, boolean player) {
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
                    // Legion is offered only when the room option experimentallegionfaction is "1"
                    // or "true"; otherwise the own menu lists three sides.
                    String legion = client.getModOptions().getOrDefault("experimentallegionfaction", "0");
                    String[] factions = {"Armada", "Cortex", "Random", "Legion"};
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
                // When no host is known, anyone can call a vote to make a person the host.
                if (boss == null && !ai) {
                    menu.addSeparator();
                    menu.add(item(name.equalsIgnoreCase(client.getUserName())
                            ? "Vote: make me host" : "Vote: make host",
                            () -> client.sayBattle("!cv boss " + name)));
                }
                // The host gets kick entries for other rows: "Kick AI" for bots, and kick, ban and
                // hand-over for people.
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

    /**
     * Adds a bot to the team with the fewest players among the first max(2, box count) teams, the
     * lowest index on a tie: counts [2, 1, 1] choose team 1.
     */
    private void addAi() {
        int teamsWanted = Math.max(2, client.getStartBoxes().size());
        int[] counts = new int[teamsWanted];
        for (LobbyClient.Participant p : client.getParticipants()) {
            if (p.player() && p.allyTeam() < teamsWanted) {
                counts[p.allyTeam()]++;
            }
        }
        int smallest = 0;
        for (int team = 1; team < teamsWanted; team++) {
            if (counts[team] < counts[smallest]) {
                smallest = team;
            }
        }
        client.addBot(smallest);
    }

    /**
     * Removes the last listed bot owned by the signed-in user; without one, it explains in the
     * room chat.
     */
    private void removeAi() {
        String mine = null;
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

    /**
     * Sends the lines to the room 1.2 seconds apart, the first at once, stopping after the last
     * line or as soon as no room is joined. Nothing starts when no room is joined.
     */
    void sayInRoom(List<String> lines) {
        LobbyClient.Battle battle = client.getJoinedBattle();
        if (battle == null) {
            return;
        }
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

    /**
     * Remembers the room and a copy of the lines so updateRoom can send them after the join
     * completes. A "!genmap" line starts the generation progress now, noting the room's current
     * map, so the progress ends when the map changes.
     */
    void joinAndSay(LobbyClient.Battle battle, List<String> lines) {
        pendingRoom = battle.id;
        pendingLines = new ArrayList<>(lines);
        if (lines.stream().anyMatch(line -> line.startsWith("!genmap"))) {
            generatingSince = System.currentTimeMillis();
            generatingFrom = battle.map;
        }
        // A join that is refused or cancelled leaves no lines queued and no generation shown.
        if (!join(battle)) {
            // A refused or cancelled join leaves nothing waiting and no progress shown.
            pendingRoom = -1;
            pendingLines = new ArrayList<>();
            generatingSince = 0;
        }
    }

    /** Joins the room, asking for its password; false when the join is refused or cancelled. */
    boolean join(LobbyClient.Battle battle) {
        // Joining needs Prime where the service requires it; a passworded room asks for its
        // password, and cancelling the prompt stops the join.
        if (!requirePrime("join a game")) {
            return false;
        }
        String password = null;
        if (battle.passworded) {
            password = JOptionPane.showInputDialog(host.frame(), "Password of \"" + battle.title + "\":");
            if (password == null) {
                return false;
            }
        }
        // The room chat is cleared before joining so it shows only the new room's messages.
        roomChat.setText("");
        client.joinBattle(battle.id, password);
        String joinAs = setting("joinstate", "last");
        // Joins as a spectator when the setting is "spectator", or "last" with the last choice
        // being spectating; && binds before ||, so the stored choice matters only for "last".
        if (joinAs.equals("spectator") || joinAs.equals("last") && flag("last.spectator", false)) {
            client.setPlayer(false);
        }
        return true;
    }

    /**
     * Central refresh of the room view. It counts a newly joined room for artwork rotation and
     * updates the background. After leaving, it clears the shown names and the host and hides the
     * vote bar; the generation progress is kept only while a join waits. In a room it checks a
     * changed game or engine, sets the title, queue text and toggles, sends lines waiting from
     * joinAndSay, rebuilds the teams, lists up to 14 non-default options, draws the start boxes,
     * and then shows either the generation progress or the map.
     */
    private void updateRoom() {
        LobbyClient.Battle artworkRoom = client.getJoinedBattle();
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
            if (pendingRoom < 0) {
                generatingSince = 0;
            }
            voteBar.setVisible(false);
            return;
        }
        if (!battle.game.equals(shownGame)) {
            shownGame = battle.game;
            checkGame(battle.game);
        }
        if (!battle.engine.equals(shownEngine)) {
            shownEngine = battle.engine;
            checkEngine(battle.engine);
        }
        int humans = (int) client.getParticipants().stream()
                .filter(p -> p.owner == null && !p.name.equalsIgnoreCase(battle.founder)).count();
        // HTML rendering is switched off, so a room title containing markup is shown as plain
        // text.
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
            // The lines are taken and the fields reset before sending, so a later refresh does not
            // send them again.
            List<String> lines = pendingLines;
            pendingLines = new ArrayList<>();
            pendingRoom = -1;
            int[] next = {0};
            // Timer's initial delay equals its delay, so the first line goes 1.5 seconds after the
            // join, then one every 1.5 seconds.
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
        // A room that does not set ranked_game counts as ranked.
        String rankedValue = set.getOrDefault("ranked_game", "1");
        boolean ranked = rankedValue.equals("1") || rankedValue.equalsIgnoreCase("true");
        StringBuilder optionText = new StringBuilder("<html>Ranked Game: <font color='"
                + (ranked ? "#5cd66e" : "#f0c040") + "'>" + (ranked ? "Yes" : "No") + "</font><br>");
        int shown = 0;
        // Options are parsed only when the room reports any; each option is looked up by its
        // lower-case key.
        for (ModOptions.Option option : set.isEmpty() ? List.<ModOptions.Option>of() : gameOptions()) {
            String value = set.get(option.key().toLowerCase(Locale.ROOT));
            // Skips ranked_game, options of hidden sections, keys starting with "dummy", values
            // equal to the default, and list values that are not one of the items.
            if (value == null || option.key().equalsIgnoreCase("ranked_game")
                    || HIDDEN_SECTIONS.contains(option.section()) || option.key().startsWith("dummy")
                    || sameValue(value, option.def())
                    || (option.type().equals("list") && !option.items().containsKey(value))) {
                continue;
            }
            // The 15th option to show stops the loop, and "..." is appended after the 14 shown.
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
        // The generation display ends after 150 seconds, or when the room's map differs from the
        // one it started from, whichever comes first.
        if (generatingSince > 0 && (System.currentTimeMillis() - generatingSince > 150_000
                || (generatingFrom != null && !battle.map.equals(generatingFrom)))) {
            generatingSince = 0;
        }
        // While generating, the preview shows a sigil made from the room title and id, with no
        // marks or boxes, and the tick timer keeps the progress moving.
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
        // The preview is emptied and the map checked only when the room's map changed since the
        // last check.
        if (!battle.map.equals(shownMap)) {
            shownMap = battle.map;
            String mapName = battle.map;
            roomMap.setText(BarLauncher.mapLabel(mapName));
            roomPreview.setMap(null, List.of());
            checkMap(mapName);
        }
    }

    /**
     * A map the host has is marked ready and its preview and marks are loaded on a daemon thread,
     * applied only if the map is still shown. A missing map unsyncs the user and starts one
     * download per map name; when it finishes, the host is told about new maps and the map is
     * checked again if it is still shown, or the error is shown.
     */
    private void checkMap(String mapName) {
        if (host.hasMap(mapName)) {
            mapReady = true;
            client.setSynced(mapReady && gameReady && engineReady);
            mapStatus.setForeground(ONLINE);
            mapStatus.setText("\u2714 Map Ready");
            Thread loader = new Thread(() -> {
                BufferedImage image = host.mapImage(mapName);
                BarInstall.Marks marks = host.mapMarks(mapName);
                SwingUtilities.invokeLater(() -> {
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
        if (mapName.equals(downloadingMap)) {
            return;
        }
        downloadingMap = mapName;
        mapStatus.setForeground(BUSY);
        mapStatus.setText("Downloading the map...");
        Thread download = new Thread(() -> {
            String error = download("--download-map", mapName, mapStatus, "Downloading the map... ");
            SwingUtilities.invokeLater(() -> {
                downloadingMap = null;
                if (error == null) {
                    host.mapsChanged();
                    if (mapName.equals(shownMap)) {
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

    /**
     * After a download the map must now be present; otherwise the status says the download
     * finished without it.
     */
    private void checkMapAfterDownload(String mapName) {
        if (host.hasMap(mapName)) {
            checkMap(mapName);
        } else {
            mapStatus.setForeground(ERROR);
            mapStatus.setText("The download finished, but the map is not there");
        }
    }

    /**
     * Marks the game ready when its package is installed; otherwise starts one download per game
     * name. When it finishes and the game is still shown, it checks again, or shows the error, or
     * "not found" when the tool succeeded but the package is still missing.
     */
    private void checkGame(String gameName) {
        gameReady = isGameInstalled(gameName);
        client.setSynced(mapReady && gameReady && engineReady);
        if (gameReady) {
            gameStatus.setForeground(ONLINE);
            gameStatus.setText("\u2714 Game Ready");
            return;
        }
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

    /**
     * The engine counts as installed when engine/recoil_<version>/spring.exe exists under the game
     * data. Before building a download address, the version must be 3 to 40 letters, digits, ".",
     * "_" or "-"; otherwise it is reported as unknown. One download runs per version, and the
     * result is applied only if the room still uses that version.
     */
    private void checkEngine(String version) {
        Path folder = host.barData().resolve("engine").resolve("recoil_" + version);
        engineReady = Files.isRegularFile(folder.resolve("spring.exe"));
        client.setSynced(mapReady && gameReady && engineReady);
        if (engineReady) {
            engineStatus.setForeground(ONLINE);
            engineStatus.setText("\u2714 Engine " + version);
            return;
        }
        if (!version.matches("[0-9A-Za-z._-]{3,40}")) {
            engineStatus.setForeground(ERROR);
            engineStatus.setText("Unknown engine version " + version);
            return;
        }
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

    /**
     * Downloads the engine archive for the version into a temporary file, reporting progress every
     * 2 MB, then unpacks it with the archiver from BarInstall.sevenZip into a sibling
     * "<name>.installing" folder. Only an exit code of 0 with spring.exe present counts, and the
     * folder is then renamed to its final name. Returns null on success or a reason; the temporary
     * archive is deleted in every case.
     */
    private String downloadEngine(String version, Path folder) {
        Path sevenZip = BarInstall.sevenZip(host.barData());
        if (sevenZip == null) {
            return "the 7-Zip of the BAR launcher was not found";
        }
        String url = setting("engines", "https://github.com/beyond-all-reason/RecoilEngine/releases/download/")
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
                response.body().close();
                return "the download server answered " + response.statusCode();
            }
            // -1 when the server sends no length; the progress then shows only the megabytes done.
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
                    // For example 6,000,000 bytes of a 40,000,000-byte archive reads "6 of 40 MB";
                    // the update runs only while this version is still downloading.
                    if (done - shown > 2_000_000) {
                        shown = done;
                        String text = "Downloading the engine " + version + "... " + done / 1_000_000
                                + (total > 0 ? " of " + total / 1_000_000 : "") + " MB";
                        SwingUtilities.invokeLater(() -> {
                            if (version.equals(downloadingEngine)) {
                                engineStatus.setText(text);
                            }
                        });
                    }
                }
            }
            SwingUtilities.invokeLater(() -> engineStatus.setText("Unpacking the engine " + version + "..."));
            Path unpacking = folder.resolveSibling(folder.getFileName() + ".installing");
            Process process = new ProcessBuilder(sevenZip.toString(), "x", "-y",
                    "-o" + unpacking, archive.toString()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0 || !Files.isRegularFile(unpacking.resolve("spring.exe"))) {
                return "unpacking failed";
            }
            // The rename fails when the final folder already exists; the IOException message is
            // then returned as the reason.
            Files.move(unpacking, folder);
            return null;
        } catch (IOException | InterruptedException e) {
            return e.getMessage();
        } finally {
            if (archive != null) {
                try {
                    Files.deleteIfExists(archive);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** True if this game's package is already in the rapid cache: a
     * versions.gz entry names it and its .sdp exists under packages. */
    private boolean isGameInstalled(String gameName) {
        // A game counts as installed when a versions.gz file found up to four levels under rapid
        // names it in its fourth comma-separated field, and the package named by the second field
        // exists as a .sdp file under packages. Any read error gives false.
        Path data = host.barData();
        try (Stream<Path> files = Files.walk(data.resolve("rapid"), 4)) {
            for (Path versions : files.filter(p -> p.getFileName().toString().equals("versions.gz")).toList()) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(Files.newInputStream(versions)),
                        StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        // The limit of 4 keeps commas inside the game name in the last field.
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
        // Runs the newest pr-downloader.exe found in the engine folders, by modification time,
        // with the data folder as write path. The map service is passed through the environment,
        // and each "NN%" in its output updates the status label, only while the name is still the
        // map or game being downloaded. Blocks until the tool exits; exit code 0 gives null,
        // anything else a reason.
        Path data = host.barData();
        Path downloader = null;
        try (Stream<Path> engines = Files.list(data.resolve("engine"))) {
            downloader = engines.map(p -> p.resolve("pr-downloader.exe"))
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
            Pattern pct = Pattern.compile("(\\d+)%");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = pct.matcher(line);
                    if (m.find()) {
                        String pctText = m.group(1);
                        SwingUtilities.invokeLater(() -> {
                            if (name.equals(downloadingMap) || name.equals(downloadingGame)) {
                                status.setText(progressText + pctText + "%");
                            }
                        });
                    }
                }
            }
            return p.waitFor() == 0 ? null : "the download server does not have it";
        } catch (IOException | InterruptedException e) {
            return e.getMessage();
        }
    }

    // ---- LobbyClient.Listener ----
    @Override
    public void onState(String msg) {
        // A refused join also gets a warning dialog, in addition to the handling below.
        if (msg != null && msg.startsWith("Could not join the battle")) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(host.frame(), msg,
                    "Join game", JOptionPane.WARNING_MESSAGE));
        }
        // Every state message ends the signing-in display and the registration routing, whatever
        // its content.
        SwingUtilities.invokeLater(() -> {
            signingIn = false;
            updateBadge();
            boolean regOutcome = registering;
            registering = false;
            // The sign-in itself is the null message once logged in; later messages are no new sign-in.
            if (client.isLoggedIn() && msg == null) {
                // Only a sign-in with a typed password, with "Stay signed in" on, stores the user
                // and the hash.
                if (pendingHash != null && staySignedIn) {
                    settings.setProperty("user", pendingUser);
                    settings.setProperty("login", pendingHash);
                    saveSettings();
                }
                pendingHash = null;
                // The login succeeded: the sign-in windows are done.
                if (loginDialog != null) loginDialog.setVisible(false);
                // Both dialogs close on success, whichever started the sign-in.
                if (registerDialog != null) registerDialog.setVisible(false);
                append(chat, null, "Signed in to " + serverName() + " as " + client.getUserName() + ".", ONLINE);
                refreshAccount(null);
                loadChatHistory();
            } else if (msg != null && !client.isLoggedIn()) {
                // Registration outcomes go to the sign-up dialog, other
                // state messages to the sign-in dialog, otherwise to the chat.
                if (regOutcome && registerDialog != null && registerDialog.isVisible()) {
                    // The message is placed into HTML with a fixed width so long server texts wrap
                    // in the dialog.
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
                // While signed in, messages go to the room chat inside a room, otherwise to the
                // public chat.
                append(client.getJoinedBattle() != null ? roomChat : chat, null, msg, BUSY);
            }
            host.lobbyChanged();
        });
    }

    @Override
    public void onAgreement(String text) {
        // Shows the server's agreement with a field for an emailed code. OK confirms with the
        // code, which may be empty; cancelling disconnects and reports "Sign in cancelled" through
        // onState, which shows it in the open dialog.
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
                onState("Sign in cancelled");
            }
        });
    }

    @Override
    public void onUsersChanged() {
        // Rebuilds the player list and keeps the selection. Bots are left out unless "show.bots"
        // is on; humans sort before bots, each group alphabetically ignoring case. The tab title
        // shows the count, and the friends list is repainted because its online marks come from
        // the same user data.
        SwingUtilities.invokeLater(() -> {
            String selected = playerList.getSelectedValue();
            playerModel.clear();
            List<LobbyClient.User> users = client.getUsers();
            if (!flag("show.bots", false)) users.removeIf(u -> u.bot());
            users.sort(Comparator.comparing((LobbyClient.User u) -> u.bot()).thenComparing(u -> u.name.toLowerCase(Locale.ROOT)));
            for (LobbyClient.User u : users) playerModel.addElement(u.name);
            playerList.setSelectedValue(selected, false);
            dockTabs.setTitleAt(2, "PLAYERS" + (users.isEmpty() ? "" : "  " + users.size()));
            friendList.repaint(); // friends' online state follows the user list
        });
    }

    @Override
    public void onBattlesChanged() {
        // Only the host shows the room list, so this just tells it to refresh.
        SwingUtilities.invokeLater(host::lobbyChanged);
    }

    @Override
    public void onChat(String channel, String user, String msg, boolean action) {
        // Protocol extension announcements are not chat.
        if (msg.startsWith("@PROTOCOL_EXTENSIONS@")) return;
        // Messages from bots are dropped while "filter.bots" is on; senders that are not known
        // users are kept.
        LobbyClient.User sender = client.getUser(user);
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
            // "Code: " and "Prime: " answers update the profile status instead of appearing as
            // whispers: green when the text contains "added", "is set" or "for life", orange
            // otherwise, with the prefix word removed and "&" and "<" escaped. The account is then
            // fetched again.
            SwingUtilities.invokeLater(() -> {
                profileStatus.setForeground(msg.contains("added") || msg.contains("is set")
                        || msg.contains("for life") ? ONLINE : BUSY);
                profileStatus.setText("<html><div style='width:330px'>"
                        + msg.substring(msg.indexOf(' ') + 1).replace("&", "&amp;").replace("<", "&lt;")
                        + "</div></html>");
                append(chat, null, msg, BarLauncher.ACCENT);
                refreshAccount(null);
            });
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // Incoming whispers play the message sound unless the sender is a known bot; the
            // speaker column reads "to Ann" or "from Ann".
            LobbyClient.User sender = client.getUser(user);
            if (!outgoing && (sender == null || !sender.bot()))
                notifySound(user, false);
            append(chat,
                    outgoing ? "to " + user : "from " + user,
                    msg,
                    new Color(0xC8, 0xA0, 0xFF));
            // An incoming whisper marks CHAT as unread while another tab is open; append clears
            // the mark when the chat tab is selected.
            if (!outgoing && dockTabs.getSelectedIndex() != 0)
                dockTabs.setTitleAt(0, "CHAT ●");
        });
    }

    @Override
    public void onFriendsChanged() {
        // Rebuilds the friends list with prefixed entries: a request header and "?" entries when
        // requests wait, then online and offline headers with counts. A friend counts as online
        // when the client knows the user. The FRIENDS title gets a dot while requests wait.
        SwingUtilities.invokeLater(() -> {
            friendModel.clear();
            List<String> requests = client.getFriendRequests();
            if (!requests.isEmpty()) {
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
        // All room changes go through updateRoom on the event thread.
        SwingUtilities.invokeLater(this::updateRoom);
    }

    @Override
    public void onBattleChat(String user, String msg, boolean action) {
        // Room chat does not notify.
        SwingUtilities.invokeLater(() -> {
            // Only messages from the room's founder are read as host announcements: map generation
            // starting or ending, the current host, and vote calls and results. Every message is
            // then added to the room chat, founder lines in light blue.
            LobbyClient.Battle joined = client.getJoinedBattle();
            boolean fromBot = joined != null
                    && joined.founder.equalsIgnoreCase(user);
            if (fromBot) {
                // This text starts the generation progress from now, with the room's current map
                // as its starting point; a failure or "New map:" ends it.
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
                    // Trailing ".", "," or ")" are removed from the name, so "Ann)." becomes
                    // "Ann".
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
                // Matches, for example, "* Ann called a vote for command "kick Bob""; the bar is
                // hidden for the user's own call, but the timeout restarts either way.
                if (vote.find()) {
                    // No bar for our own vote call.
                    boolean mine = vote.group(1).equalsIgnoreCase(client.getUserName());
                    String caller = vote.group(1).replace("&", "&amp;").replace("<", "&lt;");
                    String command = vote.group(2).replace("&", "&amp;").replace("<", "&lt;");
                    voteText.setText("<html>Vote: <span style='color:#F0962E'>" + command
                            + "</span><span style='color:#8c94a3'> &nbsp;called by "
                            + caller + "</span></html>");
                    voteBar.setVisible(!mine);
                    voteTimeout.setRepeats(false);
                    voteTimeout.restart();
                } else if (msg.matches("^\\* Vote (for command .*(passed|failed).*|cancelled.*)")) {
                    voteBar.setVisible(false);
                }
            }
            // Founder actions show without a name; other actions get a "* " prefix.
            append(roomChat,
                    action && fromBot ? null : user,
                    action && !fromBot ? "* " + msg : msg,
                    fromBot ? new Color(0x96, 0xBE, 0xFF) : null);
        });
    }

    @Override
    public void onGameStart(LobbyClient.Battle battle, String scriptPassword) {
        // Nothing is launched while an engine already runs. Spectators launch only with
        // "autolaunch.spectating" on, and within 90 seconds of leaving a game the room only gets a
        // notice; in those cases Start launches it manually.
        SwingUtilities.invokeLater(() -> {
            if (host.engineRunning()) return;
            // Spectators only launch automatically when the setting allows it.
            if (!client.isPlayer() && !flag("autolaunch.spectating", true)) {
                append(roomChat, null, "The game started. Press Start to watch it.", BUSY);
                return;
            }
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
        // Writes a start script that joins the battle's address and port as a client with the user
        // name and script password, then starts the engine version the battle uses. It is posted
        // to the event thread again, so when called from there it runs after the current event.
        SwingUtilities.invokeLater(() -> {
            String script = "[game]\n{\n\thostip=" + battle.ip + ";\n\thostport=" + battle.port + ";\n"
                    + "\tishost=0;\n\tmyplayername=" + client.getUserName()
                    + ";\n\tmypasswd=" + scriptPassword + ";\n}\n";
            Path scriptFile = host.barData().resolve("neroxis_scripts").resolve("online.txt");
            try {
                Files.createDirectories(scriptFile.getParent());
                Files.writeString(scriptFile, script);
                append(roomChat, null, host.startEngine(scriptFile, battle.engine)
                        ? "The game is starting..." : "Could not start the engine", BUSY);
            } catch (IOException e) {
                append(roomChat, null, "Could not write the start script: " + e.getMessage(), ERROR);
            }
        });
    }

    // ---- UI helpers ----
    private static JTextPane chatPane() {
        // Read-only chat pane on the card colour; tracking the viewport width makes long lines
        // wrap.
        JTextPane pane = new JTextPane() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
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
        // Makes the wrapped component see-through as well, so the rounded card surface shows
        // behind it.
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

    /**
     * Adds a timestamped row at the end and scrolls to it. Past 120,000 characters the first
     * 40,000 are removed, so 120,050 characters become 80,050, and the cut may fall inside a row.
     * A message in the public chat while the chat tab is selected clears the unread dot.
     */
    private void append(JTextPane pane, String user, String msg, Color color) {
        StyledDocument doc = pane.getStyledDocument();
        try {
            insertLine(doc, doc.getLength(), System.currentTimeMillis(), user, msg, color);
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
        // Inserts a timestamp, an optional bold speaker and the message, and returns the offset
        // after the row, which lets loadChatHistory insert rows one after another at the top. The
        // clickable name is the text after the last space, so "from Ann" stores "Ann" in
        // CHAT_USER.
        SimpleAttributeSet ts = new SimpleAttributeSet();
        StyleConstants.setForeground(ts, new Color(0x5F, 0x66, 0x74));
        StyleConstants.setFontSize(ts, 11);
        String stamp = new SimpleDateFormat("HH:mm").format(new Date(when)) + "  ";
        doc.insertString(at, stamp, ts);
        at += stamp.length();
        if (user != null) {
            // The speaker's name carries an attribute so a click on it can whisper them.
            SimpleAttributeSet speaker = new SimpleAttributeSet();
            String plain = user.substring(user.lastIndexOf(' ') + 1);
            speaker.addAttribute(CHAT_USER, plain);
            StyleConstants.setBold(speaker, true);
            StyleConstants.setForeground(speaker, personColour(plain, nameColour(plain)));
            doc.insertString(at, user + "  ", speaker);
            // Moves past the name and its two spaces.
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
        // Loads earlier public chat once per LobbyUi from "<base>/chat/history", expecting a JSON
        // list of objects with "time" in seconds, "user", "text" and "action". Entries from 1.5
        // seconds before the sign-in onward are skipped, since they arrive live, as are bot lines
        // while filtering is on. Rows are inserted from the top in list order, followed by one
        // separator line when any were shown.
        if (historyLoaded) return;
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
                    int at = 0;
                    int shown = 0;
                    try {
                        for (Object o : entries) {
                            if (!(o instanceof Map<?, ?> m)) continue;
                            Object ts = m.get("time");
                            if (!(ts instanceof Double d)) continue;
                            // Seconds to milliseconds; entries whose time is not parsed as a
                            // Double are skipped.
                            long when = (long) (d * 1000.0);
                            // Messages from around or after our sign-in arrive
                            // live through the listener; skip them here.
                            String user = String.valueOf(m.get("user"));
                            // Looked up at insertion time, so only bots that are online now are
                            // filtered from the history.
                            LobbyClient.User sender = client.getUser(user);
                            if (when >= signedIn - 1500
                                    || sender != null && sender.bot() && flag("filter.bots", true)) continue;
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
    /**
     * Colour for fellow party members; OWN_NAME above is used for the user's own name.
     */
    private static final Color PARTY_NAME = new Color(0x6C, 0xB6, 0xFF);
    /** Document attribute holding the speaker's name on a chat row. */
    private static final String CHAT_USER = "eclipse.user";

    /**
     * Own name first, then party members, else the given fallback, which may be null.
     */
    private Color personColour(String user, Color fallback) {
        if (user.equalsIgnoreCase(client.getUserName())) return OWN_NAME;
        if (client.getPartyMembers().stream().anyMatch(user::equalsIgnoreCase)) return PARTY_NAME;
        return fallback;
    }

    /** Makes speaker names in a chat pane clickable: a left click whispers them. */
    private void installNameClicks(JTextPane pane) {
        // Finds the speaker name under the mouse from the CHAT_USER attribute of the character
        // there; the user's own name and blank names give null, so they are neither clickable nor
        // show the hand cursor.
        MouseAdapter mouse = new MouseAdapter() {
            private String nameAt(MouseEvent event) {
                int position = pane.viewToModel2D(event.getPoint());
                if (position < 0) return null;
                Object user = pane.getStyledDocument().getCharacterElement(position).getAttributes()
                        .getAttribute(CHAT_USER);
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
        // Hue from the lower-case name's hash modulo 360, with fixed saturation 0.45 and
        // brightness 0.95, so a name keeps its colour across sessions and letter case.
        return Color.getHSBColor(Math.abs(name.toLowerCase(Locale.ROOT).hashCode()) % 360 / 360.0F, 0.45F, 0.95F);
    }
}
