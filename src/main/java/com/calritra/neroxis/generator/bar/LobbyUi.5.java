package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class LobbyUi implements LobbyClient.Listener {

    private final Host host;

    private final LobbyClient client = new LobbyClient(this);
    private final JTabbedPane dockTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        @Override
        public void setTitleAt(int index, String title) {
            super.setTitleAt(index, title);
            LobbyUi.this.fitDockTabs();
        }
    };
    private final JTextField chatInput = new JTextField();
    private final BarLauncher.BackgroundPanel room = new BarLauncher.BackgroundPanel(new BorderLayout(14, 12));

    /** HTML for a ready mark: the game's own picture when available, else a drawn one, else a glyph. */
    private String readyMark(boolean ready) {
        Path official = host.home().resolve("cache").resolve("badges")
                .resolve(ready ? "bar-ready.png" : "bar-unready.png");
        // The game's picture is copied into the cache once, so later calls only check the file and
        // skip reading the game data.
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
        // The drawn picture has its own file name, so it never takes the place of the game's copy
        // in the cache.
        Path file = host.home().resolve("cache").resolve("badges").resolve(ready ? "ready-2.png" : "not-ready-2.png");
        if (!Files.isRegularFile(file)) {
            try {
                Files.createDirectories(file.getParent());
                // Drawn at 64x64 and shown at 15x15, so antialiased edges stay smooth when scaled
                // down.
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
                    // The tick points lie inside the 58px circle starting at 3, so the round caps
                    // of the 8.5px stroke stay within it.
                    tick.moveTo(18, 33);
                    tick.lineTo(28, 43);
                    tick.lineTo(46, 22);
                    g.draw(tick);
                } else {
                    // An alpha of 46 gives a faint red fill under the solid outline.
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
        String[] letters = {"A", "C", "?", "L"};
        Color[] colors = {new Color(54, 120, 220), new Color(208, 62, 56),
                new Color(110, 116, 128), new Color(70, 170, 90)};
        // Any side outside 0..3 falls back to index 2, so names, letters and colors are always
        // read at the same in-range index.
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
        } catch (IOException | RuntimeException ignored2) {
        }
        // The drawn badge is keyed by the clamped index, so all unknown sides share faction-2.png.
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
                // Centres the letter across the 72px width; 54 is the baseline, so the glyph sits
                // in the 68px rounded square.
                g.drawString(letters[idx], (72 - width) / 2, 54);
                g.dispose();
                ImageIO.write(image, "png", file.toFile());
            } catch (IOException ignored2) {
                // Null means no badge file at all; callers must handle it.
                return null;
            }
        }
        return file;
    }

    private final Set<String> flagsLoading = ConcurrentHashMap.newKeySet();
    private boolean historyLoaded;

    /** The cached flag for a two-letter country code; starts a background download and returns null when missing. */
    private Path flag(String country) {
        // Anything but exactly two ASCII letters yields no flag, and is never put into the
        // download path.
        if (country == null || !country.matches("[A-Za-z]{2}")) {
            return null;
        }
        String iso = country.toLowerCase(Locale.ROOT);
        Path file = host.home().resolve("cache").resolve("flags").resolve(iso + ".png");
        if (Files.isRegularFile(file)) {
            return file;
        }
        // The set's add is the only gate, so each code starts at most one download per run; a
        // failed fetch stays in the set and is not retried until restart.
        if (flagsLoading.add(iso)) {
            Thread fetch = new Thread(() -> {
                try {
                    HttpResponse<byte[]> resp = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(6)).build()
                            .send(HttpRequest.newBuilder(URI.create("https://flagcdn.com/40x30/" + iso + ".png"))
                                            .timeout(Duration.ofSeconds(10)).build(),
                                    HttpResponse.BodyHandlers.ofByteArray());
                    // Only a 200 with more than 100 bytes is written; any smaller body is taken as
                    // not a real image and leaves the flag missing.
                    if (resp.statusCode() == 200 && resp.body().length > 100) {
                        Files.createDirectories(file.getParent());
                        Files.write(file, resp.body());
                        // The room is rebuilt on the Swing thread so the new flag file is picked
                        // up by the next render.
                        SwingUtilities.invokeLater(this::updateRoom);
                    }
                } catch (IOException | RuntimeException ignored) {
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "flag");
            // A daemon thread does not keep the program alive if a download is still waiting at
            // exit.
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
        dockTabs.setSelectedIndex(0);
        chatInput.setText("/w " + user + " ");
        chatInput.requestFocusInWindow();
    }

    private LobbyClient.Battle battleOf(String player) {
        for (LobbyClient.Battle battle : client.getBattles()) {
            // A founder is not counted as a player in their own battle; the first other battle
            // that lists the user is returned.
            if (battle.users.contains(player) && !battle.founder.equalsIgnoreCase(player)) {
                return battle;
            }
        }
        return null;
    }

    /** Renders people lists: "#" entries are headers, "?" entries are friend requests. */
    private final class PersonRenderer extends DefaultListCellRenderer {
        private final boolean friendsList;

        PersonRenderer(boolean friendsList) {
            this.friendsList = friendsList;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focused) {
            // Every list entry must be a String; a "#" prefix marks a header and a "?" prefix
            // marks a friend request.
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
            // A request wins over any status; otherwise an unknown user is grey and counts as
            // offline, and in a game comes before away.
            String color = request ? "#F0962E" : info == null ? "#6b7280"
                    : info.inGame() ? "#ff5a4f" : info.away() ? "#f2c230" : "#5cd66e";
            String status = request ? "wants to be your friend, click to answer"
                    : info == null ? "offline"
                    : info.inGame() ? "in a game" : info.away() ? "away"
                    : battleOf(user) != null ? "in a battle room" : "online";
            String note = request ? "" : noteOf(user);
            // With no note the tooltip is cleared, so a tooltip left over from another row never
            // shows.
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
}
