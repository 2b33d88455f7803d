package com.calritra.neroxis.generator.bar;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support for the lobby jobs: the lobby server and map service stand-ins of one test, a map
 * service in front of them that answers paid (tests only), other players as plain lobby clients,
 * and the dialogs and menus of a launcher.
 */
final class LobbyStand implements AutoCloseable {

    final Path state;
    final int lobbyPort;
    final int mapPort;
    private final List<Process> processes = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private final List<Window> frames = new ArrayList<>();
    private HttpServer paid;

    /** Starts both stand-ins on a state folder, with these accounts (password "password"). */
    LobbyStand(Path state, String... accounts) throws Exception {
        this.state = state;
        Path remote = Stand.data().resolveSibling("remote");
        lobbyPort = Stand.freePort();
        // the host bots' "!genmap" runs the generator from the tests' class path
        List<String> lobby = new ArrayList<>(List.of("--state", state.toString(), "--files", remote.toString(),
                "--classpath", System.getProperty("java.class.path"), "--game-seconds", "3"));
        for (String account : accounts) {
            lobby.addAll(List.of("--account", account));
        }
        processes.add(Stand.start("lobby_server.py", lobbyPort, lobby.toArray(String[]::new)));
        mapPort = Stand.freePort();
        processes.add(Stand.start("map_service.py", mapPort, "--files", remote.toString(), "--state",
                state.toString()));
    }

    /** The launcher settings for these stand-ins; the official web addresses point at a closed port. */
    String[] settings(String... more) {
        List<String> lines = new ArrayList<>(List.of("server=127.0.0.1", "port=" + lobbyPort,
                "mapservice=http://127.0.0.1:" + mapPort + "/find", "battles=http://127.0.0.1:9/battles",
                "mapsmetadata=http://127.0.0.1:9/latest/", "flags=http://127.0.0.1:9/flags/40x30/",
                "engines=http://127.0.0.1:9/engine/", "mapfeatures=http://127.0.0.1:9/mapfeatures.zip"));
        for (String line : more) {
            lines.removeIf(old -> old.startsWith(line.substring(0, line.indexOf('=') + 1)));
            lines.add(line);
        }
        return lines.toArray(String[]::new);
    }

    /**
     * A map service address whose /account says paid (Prime) for everybody and which passes every
     * other request on to the map service stand-in. This lives among the tests only.
     */
    String paidMapService() throws IOException {
        if (paid == null) {
            paid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            HttpClient http = HttpClient.newHttpClient();
            paid.createContext("/", exchange -> {
                byte[] body;
                int status;
                String type = "application/json";
                if (exchange.getRequestURI().getPath().equals("/account")) {
                    status = 200;
                    long until = System.currentTimeMillis() / 1000 + 30L * 86400;
                    body = ("{\"prime\": true, \"lifetime\": false, \"primeRequired\": true, \"until\": " + until
                            + ", \"source\": \"\", \"creator\": \"\", \"checkout\": \"\", \"checkoutPaypal\": \"\","
                            + " \"price\": 10.0, \"code\": \"\", \"sales\": 0, \"earned\": 0.0, \"paidOut\": 0.0}")
                            .getBytes(StandardCharsets.UTF_8);
                } else {
                    try {
                        HttpResponse<byte[]> answer = http.send(HttpRequest.newBuilder(URI.create(
                                "http://127.0.0.1:" + mapPort + exchange.getRequestURI())).build(),
                                HttpResponse.BodyHandlers.ofByteArray());
                        status = answer.statusCode();
                        body = answer.body();
                        type = answer.headers().firstValue("Content-Type").orElse(type);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (var out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            paid.start();
        }
        return "mapservice=http://127.0.0.1:" + paid.getAddress().getPort() + "/find";
    }

    /** The official web stand-in (flags, battles, map lists) as launcher settings. */
    String[] officialWeb() throws Exception {
        int port = Stand.freePort();
        processes.add(Stand.start("official_web.py", port, "--data", Stand.data().toString()));
        String web = "http://127.0.0.1:" + port;
        return new String[] {"battles=" + web + "/battles", "mapsmetadata=" + web + "/latest/",
            "flags=" + web + "/flags/40x30/", "engines=" + web + "/engine/", "mapfeatures=" + web + "/mapfeatures.zip"};
    }

    /** Starts a launcher on this home folder; it is closed with the stand-ins. */
    JFrame launcher(Path home, String... settings) throws Exception {
        JFrame frame = Ui.start(home, settings);
        frames.add(frame);
        return frame;
    }

    /** Another player, signed in with a plain lobby client. */
    Peer peer(String name) throws Exception {
        Peer peer = new Peer();
        peers.add(peer);
        peer.client.connect("127.0.0.1", lobbyPort, false, name, "password".toCharArray(), null);
        Ui.waitFor(() -> peer.client.isLoggedIn() && peer.states.contains("online"), 10);
        return peer;
    }

    Properties stored(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    @Override
    public void close() throws Exception {
        // the servers go first, so that nothing more reaches the launchers while they close
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
        if (paid != null) {
            paid.stop(0);
        }
        for (Peer peer : peers) {
            peer.client.disconnect();
        }
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : frames) {
                window.dispose();
            }
        });
        // background readers of the launchers (previews, badges) may still write their caches
        Thread.sleep(300);
    }

    /** What a plain lobby client heard, as lines of text. */
    static final class Peer implements LobbyClient.Listener {
        final LobbyClient client = new LobbyClient(this);
        final List<String> states = new CopyOnWriteArrayList<>();
        final List<String> chat = new CopyOnWriteArrayList<>();
        final List<String> rings = new CopyOnWriteArrayList<>();
        volatile String startedWith;

        @Override
        public void onState(String message) {
            states.add(message == null ? "online" : message);
        }

        @Override
        public void onAgreement(String text) {
        }

        @Override
        public void onUsersChanged() {
        }

        @Override
        public void onBattlesChanged() {
        }

        @Override
        public void onChat(String channel, String user, String message, boolean action) {
            chat.add("#" + channel + " " + user + ": " + message);
        }

        @Override
        public void onPrivateChat(String user, String message, boolean outgoing) {
            chat.add((outgoing ? "to " : "from ") + user + ": " + message);
        }

        @Override
        public void onFriendsChanged() {
        }

        @Override
        public void onBattleRoomChanged() {
        }

        @Override
        public void onBattleChat(String user, String message, boolean action) {
            chat.add("room " + user + ": " + message);
        }

        @Override
        public void onGameStart(LobbyClient.Battle battle, String scriptPassword) {
            startedWith = scriptPassword;
        }

        @Override
        public void onRing(String user) {
            rings.add(user);
        }

        boolean heard(String line) {
            return chat.stream().anyMatch(said -> said.contains(line));
        }
    }

    // ---- the launcher's windows -------------------------------------------------------------

    /** Clicks later on the event thread, as buttons may open a modal dialog that waits for an answer. */
    static void press(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The showing dialog with this title. */
    static JDialog dialog(String title) throws Exception {
        return Ui.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                    return dialog;
                }
            }
            return null;
        }, 15);
    }

    static boolean showing(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** The showing button with this text in a container. */
    static AbstractButton button(Container root, String text) throws Exception {
        return Ui.waitFor(() -> Ui.all(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing())
                .stream().findFirst().orElse(null), 15);
    }

    /** The component right after the label with this text, as in the forms of the lobby. */
    static <T extends Component> T after(Container root, String label, Class<T> type) throws Exception {
        return Ui.waitFor(() -> {
            for (JLabel found : Ui.all(root, JLabel.class, l -> label.equals(l.getText()))) {
                Container parent = found.getParent();
                for (int i = 0; i < parent.getComponentCount() - 1; i++) {
                    if (parent.getComponent(i) == found && type.isInstance(parent.getComponent(i + 1))) {
                        return type.cast(parent.getComponent(i + 1));
                    }
                }
            }
            return null;
        }, 15);
    }

    static void type(Container root, String label, String text) throws Exception {
        JTextComponent field = after(root, label, JTextComponent.class);
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /** The badge at the top right: "Sign in to play online", or the name once signed in. */
    static JButton badge(JFrame frame) throws Exception {
        return Ui.waitFor(() -> Ui.all(frame, JButton.class, b -> b.getText() != null
                && (b.getText().startsWith("Sign in to play") || b.getText().startsWith("Signing in")
                || b.getText().contains("\u25cf&nbsp;"))).stream().findFirst().orElse(null), 15);
    }

    /** Signs in through the badge and the sign-in dialog, as a user does. */
    static void signIn(JFrame frame, String user, String password) throws Exception {
        press(badge(frame));
        JDialog login = dialog("Sign in");
        type(login, "User name", user);
        type(login, "Password", password);
        press(button(login, "SIGN IN"));
        waitSignedIn(frame, user);
    }

    static void waitSignedIn(JFrame frame, String user) throws Exception {
        JButton badge = badge(frame);
        Ui.waitFor(() -> badge.getText().contains(user), 15);
    }

    /** Answers the Prime question an unpaid account gets after signing in. */
    static void later() throws Exception {
        press(button(dialog("Prime account"), "Later"));
        Ui.waitFor(() -> !showing("Prime account"), 10);
    }

    /** The open popup menu's item with this text, clicked later (it may open a dialog). */
    static void choose(String item) throws Exception {
        JMenuItem found = Ui.waitFor(() -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            if (path.length > 0 && path[0] instanceof JPopupMenu menu) {
                for (Component entry : menu.getComponents()) {
                    if (entry instanceof JMenuItem menuItem && item.equals(menuItem.getText())) {
                        return menuItem;
                    }
                }
            }
            return null;
        }, 10);
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            found.doClick();
        });
    }

    /** The texts of the open popup menu. */
    static List<String> menu() throws Exception {
        return Ui.waitFor(() -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            if (path.length > 0 && path[0] instanceof JPopupMenu menu) {
                List<String> texts = new ArrayList<>();
                for (Component entry : menu.getComponents()) {
                    if (entry instanceof JMenuItem menuItem) {
                        texts.add(menuItem.getText());
                    }
                }
                return texts;
            }
            return null;
        }, 10);
    }

    /** A mouse release on a component, as a left or right click ends. */
    static void click(JComponent target, Point at, boolean right) throws Exception {
        SwingUtilities.invokeAndWait(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), right ? InputEvent.BUTTON3_DOWN_MASK : 0, at.x, at.y, 1, false,
                right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
    }

    /** A right click on the row of a person list that shows this entry. */
    static void clickRow(JList<String> list, String entry, boolean right) throws Exception {
        int row = Ui.waitFor(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (list.getModel().getElementAt(i).equals(entry)) {
                    return i;
                }
            }
            return null;
        }, 15);
        Rectangle cell = Ui.waitFor(() -> list.getCellBounds(row, row), 5);
        click(list, new Point(cell.x + 10, cell.y + cell.height / 2), right);
    }

    /** The text a person list shows for one entry, HTML included, or "" (on the event thread). */
    static String rendered(JList<String> list, String entry) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).equals(entry)) {
                Component shown = list.getCellRenderer().getListCellRendererComponent(list, entry, i, false, false);
                return ((JLabel) shown).getText();
            }
        }
        return "";
    }

    static JTextField textField(Container root, String placeholder) throws Exception {
        return Ui.waitFor(() -> Ui.all(root, JTextField.class,
                f -> placeholder.equals(f.getClientProperty("JTextField.placeholderText"))).stream()
                .findFirst().orElse(null), 15);
    }
}
