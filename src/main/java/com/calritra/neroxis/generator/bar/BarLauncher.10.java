package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class BarLauncher {

    static final Color CARD = new Color(0x1E2129);
    static final Color TEXT = new Color(0xE2E6ED);
    static final Color ACCENT = new Color(0xF0962E);

    private static final ImageIcon EMPTY_ICON = new ImageIcon(new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB));

    private static final ImageIcon GENERATOR_ICON = generatorIcon();

    private static final MapEntry GENERATOR_ENTRY = new MapEntry(null, "Map generator",
            "A new random map with the settings on the right", List.of(), "", true);

    private final JFrame frame = new JFrame("Eclipse");

    private final List<JToggleButton> formatButtons = new ArrayList<>();
    private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
    private final JComboBox<String> teams = new JComboBox<>(new String[]{"2 teams", "3 teams", "4 teams", "Free for all"});
    private final JComboBox<String> size = new JComboBox<>(SIZES);
    private final JComboBox<String> style = new JComboBox<>(STYLES);
    private final JComboBox<String> symmetry = new JComboBox<>(SYMMETRIES);
    private final JSpinner metalBase = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
    private final JSpinner metalMax = new JSpinner(new SpinnerNumberModel(3.5, 0.5, 10.0, 0.1));
    private final JCheckBox metalUniform = new JCheckBox("All metal spots equal");
    private final JSlider reclaim = new JSlider(0, 80, 10);
    private final JLabel reclaimLabel = new JLabel();
    private final JTextField barFolder = new JTextField();
    private final JLabel barStatus = new JLabel();
    private final JTextArea log = new JTextArea();
    private final PreviewPanel preview = new PreviewPanel("Pick a map from the library");

    private final DefaultListModel<MapEntry> libraryModel = new DefaultListModel<>();
    private final JList<MapEntry> library = new JList<>(libraryModel);
    private final List<MapEntry> allMaps = new ArrayList<>();
    private final Map<Path, ImageIcon> thumbnails = new ConcurrentHashMap<>();
    private final List<JToggleButton> navigation = new ArrayList<>();
    private boolean officialGames;
    /**
     * Applies the built-in template values. The metal and reclaim numbers get a small random nudge,
     * so every map starts close to the same baseline while still being different.
     */
    private void applyDefaultTemplate() {
        Random random = new Random();
        // template baseline: 4v4 with 2 teams and the first size, style and symmetry
        playersPerTeam.setValue(4);
        teams.setSelectedIndex(0);
        // Only the button whose text is exactly "4v4" ends up selected, and all the others are
        // cleared.
        formatButtons.forEach(button -> button.setSelected(button.getText().equals("4v4")));
        size.setSelectedIndex(0);
        style.setSelectedIndex(0);
        symmetry.setSelectedIndex(0);
        metalUniform.setSelected(false);
        // the random parts
        metalBase.setValue(Math.round(((2.0 + (random.nextDouble() - 0.5) * 0.4)) * 10.0) / 10.0);
        // The same nudge with a spread of 0.6, so the value lands between 3.2 and 3.8. The base
        // can reach at most 2.2, so the maximum stays above it.
        metalMax.setValue(Math.round(((3.5 + (random.nextDouble() - 0.5) * 0.6)) * 10.0) / 10.0);
        // The slider lands on 8 to 12, which the reclaim label reads as 0.8 to 1.2.
        reclaim.setValue(10 + random.nextInt(5) - 2);
    }

    // the most recently changed engine folder that holds spring.exe, or null when there is none
    private static Path newestEngine(Path data) {
        try (Stream<Path> engines = Files.list(data.resolve("engine"))) {
            // Only engine folders that contain spring.exe count. A missing or unreadable engine
            // folder also gives null, not an exception.
            return engines.filter(path -> Files.exists(path.resolve("spring.exe")))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified())).orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static final class ScaledIcon extends ImageIcon {
        ScaledIcon(BufferedImage image) {
            super(image);
        }

        @Override
        public int getIconWidth() {
            return 52;
        }

        @Override
        public int getIconHeight() {
            return 52;
        }

        /**
         * Draws the full image squeezed into 52 by 52 with bilinear filtering. The sizes reported
         * above must match this, or list rows would be laid out for the image's own size.
         */
        @Override
        public synchronized void paintIcon(Component component, Graphics graphics, int x, int y) {
            ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(getImage(), x, y, 52, 52, null);
        }
    }

    private static ImageIcon generatorIcon() {
        // shown for the live generator item: a dark line on an orange gradient
        BufferedImage image = new BufferedImage(52, 52, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0xF0962E), 52, 52, new Color(0x964614)));
        g.fillRect(0, 0, 52, 52);
        g.setColor(new Color(0x191208));
        g.setStroke(new java.awt.BasicStroke(3f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        g.drawPolyline(new int[]{8, 20, 28, 36, 44}, new int[]{38, 20, 30, 14, 38}, 5);
        g.dispose();
        return new ImageIcon(image);
    }

    private void updateBarStatus() {
        // Blank text resolves against the working directory, so then the check looks for a "maps"
        // folder there.
        boolean found = Files.isDirectory(Path.of(barFolder.getText().trim()).resolve("maps"));
        barStatus.setText(found ? "●  Beyond All Reason found" : "●  BAR data folder not found");
        barStatus.setForeground(found ? new Color(0x5CD66E) : new Color(0xFF6054));
    }

    private void updateReclaimLabel() {
        // The slider stores tenths, so 10 means 1.0. Metal is value × 2 × 300, so 1.0 gives 600
        // per player. Up to 1.5 counts as BAR like, below 5 counts as plenty, and anything above
        // that counts as Supreme Commander like.
        float value = reclaim.getValue() / 10f;
        int metal = Math.round(value * 2 * 300);
        reclaimLabel.setText(value == 0 ? "no reclaim" : value <= 1.5f
                ? "BAR like, about " + metal + " metal per player"
                : value < 5f
                ? "plenty, about " + metal + " metal per player"
                : "Supreme Commander like, about " + metal + " metal per player");
    }

    private static DocumentListener onChange(Runnable action) {
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                action.run();
            }

            public void removeUpdate(DocumentEvent e) {
                action.run();
            }

            public void changedUpdate(DocumentEvent e) {
                action.run();
            }
        };
    }

    @SuppressWarnings("serial")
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
            paintRaised((Graphics2D) graphics, getWidth(), getHeight(), fill, arc);
        }
    }

    /**
     * Paints a panel like a card resting on the table: a few soft shadow layers under the card,
     * a slight sheen, and a thin light edge. Small panels are painted flat because the effect
     * needs room.
     */
    static void paintRaised(Graphics2D graphics, int width, int height, Color fill, int arc) {
        // Works on a copy of the graphics, so the hints, paint and clip set here never reach the
        // caller.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Panels smaller than 24 pixels on either side get a plain rounded fill. This also keeps
        // bodyHeight and the sheen height from getting too small.
        if (width < 24 || height < 24) {
            g.setColor(fill);
            g.fillRoundRect(0, 0, width, height, arc, arc);
            g.dispose();
            return;
        }
        // soft drop shadow: a handful of offset layers with increasing transparency
        int drop = 3;
        for (int i = drop; i >= 1; i--) {
            g.setColor(new Color(0, 0, 0, 26 + (drop - i) * 22));
            g.fillRoundRect(0, i, width, height - drop, arc, arc);
        }
        int bodyHeight = height - drop;
        RoundRectangle2D.Float body = new RoundRectangle2D.Float(0, 0, width, bodyHeight, arc, arc);
        int alpha = fill.getAlpha();
        // The top is lighter and the bottom darker, clamped to 0 to 255 so light or dark fills
        // don't throw. The fill's own alpha is kept for both ends.
        Color top = new Color(Math.min(255, fill.getRed() + 14), Math.min(255, fill.getGreen() + 15),
                Math.min(255, fill.getBlue() + 19), alpha);
        Color bottom = new Color(Math.max(0, fill.getRed() - 9), Math.max(0, fill.getGreen() - 9),
                Math.max(0, fill.getBlue() - 8), alpha);
        g.setPaint(new GradientPaint(0, 0, top, 0, bodyHeight, bottom));
        g.fill(body);
        // subtle sheen on the upper half
        Shape clip = g.getClip();
        g.clip(body);
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 16), 0, Math.min(46, bodyHeight / 2f),
                new Color(255, 255, 255, 0)));
        g.fillRect(0, 0, width, Math.min(46, bodyHeight / 2));
        g.setClip(clip);
        // thin light edge on top, slight shade at the bottom
        g.setStroke(new BasicStroke(1f));
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 46), 0, bodyHeight, new Color(0, 0, 0, 120)));
        // Offset by half a pixel and shrunk by one so that the one-pixel stroke falls fully inside
        // the body.
        g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, bodyHeight - 1, arc, arc));
        g.dispose();
    }

    private static JPanel card(String heading, JComponent... content) {
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(CARD);
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            }
        };
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 14, 14, 14));
        JLabel label = new JLabel(heading.toUpperCase(Locale.ROOT));
        label.setForeground(ACCENT);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12f));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(label);
        for (JComponent part : content) {
            card.add(Box.createVerticalStrut(10));
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Checkboxes and labels are made transparent so that the rounded card colour shows
            // through. Other components keep their own background.
            if (part instanceof JCheckBox || part instanceof JLabel) {
                part.setOpaque(false);
            }
            card.add(part);
        }
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        wrap.add(card);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        return wrap;
    }

    private static JComponent[] row(String text, JComponent component) {
        JLabel label = new JLabel(text);
        label.setForeground(TEXT);
        if (component instanceof JSlider) component.setOpaque(false);
        return new JComponent[]{label, component};
    }

    private static JPanel grid(JComponent[]... rows) {
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
        panel.setOpaque(false);
        addRows(panel, rows);
        return panel;
    }

    private static void addRows(JPanel panel, JComponent[]... rows) {
        for (JComponent[] row : rows) {
            panel.add(row[0]);
            panel.add(row[1]);
        }
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 36 pixels per row, so BoxLayout does not stretch the grid when the
        // card is taller.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, rows.length * 36));
    }

    private static Path defaultBarData() {
        String home = System.getenv("LOCALAPPDATA");
        String env = System.getenv("BAR_DATA");
        // A non-blank BAR_DATA wins. Otherwise the path is built under LOCALAPPDATA, and under the
        // user's home when that variable is unset.
        if (env != null && !env.isBlank()) {
            return Path.of(env);
        }
        return Path.of(home != null ? home : System.getProperty("user.home"),
                "Programs", "Beyond-All-Reason", "data");
    }

    private static Path locateHome() {
        String property = System.getProperty("neroxis.home");
        return Path.of(property != null ? property : System.getProperty("user.dir")).toAbsolutePath();
    }

    /**
     * Does nothing unless a screenshot path is set. Otherwise it opens the requested view,
     * optionally logs in and drives a battle room, and then writes a PNG of the visible window and
     * exits. An unknown view name just captures the current window.
     */
    private void runTestHook() {
        String shot = System.getProperty("neroxis.launcher.screenshot");
        if (shot == null) {
            return;
        }
        String view = System.getProperty("neroxis.launcher.view", "play");
        if (view.equals("official")) {
            officialGames = true;
            loadOfficialBattles();
        } else if (view.equals("replays")) {
            // Navigation buttons are used by position, 1 for replays and 2 for maps, so reordering
            // the navigation breaks these views.
            navigation.get(1).doClick();
        } else if (view.equals("maps")) {
            navigation.get(2).doClick();
            if (libraryModel.size() > 0) {
                library.setSelectedIndex(0);
            }
        } else if (view.equals("register")) {
            lobby.showRegister();
        } else if (view.equals("signin")) {
            lobby.showLogin();
        } else if (view.equals("profile")) {
            Timer open = new Timer(5000, event -> lobby.showProfile());
            open.setRepeats(false);
            open.start();
        } else if (view.equals("options")) {
            lobby.showAdvancedOptions();
        } else if (view.equals("installed")) {
            askInstalled();
        } else if (view.equals("trial")) {
            lobby.showTrialWelcome("test", "19 December 2026", "$10");
        } else if (view.equals("keys")) {
            lobby.showKeybinds(false);
        } else if (view.startsWith("create")) {
            // Only "create-map" uses the last library map, and only when the library is not empty.
            // Every other "create" view falls back to the generator entry.
            openCreateGame(view.equals("create-map") && !allMaps.isEmpty()
                    ? allMaps.getLast() : GENERATOR_ENTRY);
        }
        String account = System.getProperty("neroxis.launcher.testlogin");
        if (account != null) {
            // "room" joins a battle room after logging in: the busiest occupied one with joinbusy, otherwise an empty one
            lobby.connect(account, "password".toCharArray(), null);
            if (view.equals("room")) {
                boolean busyRoom = System.getProperty("neroxis.launcher.joinbusy") != null;
                // Runs once, 3000 ms after connecting, so the battle list has had time to arrive.
                Timer join = new Timer(3000, event -> lobby.client().getBattles().stream()
                        .filter(battle -> busyRoom ? battle.userCount() > 0 : battle.userCount() == 0)
                        .reduce((first, second) -> busyRoom && first.userCount() >= second.userCount() ? first : second)
                        .ifPresent(lobby::join));
                join.setRepeats(false);
                join.start();
                Integer pickSide = Integer.getInteger("neroxis.launcher.testside");
                if (pickSide != null) {
                    // clicks the given side for the own player after a delay
                    Timer pick = new Timer(Integer.getInteger("neroxis.launcher.testsidedelay", 6500),
                            event -> lobby.clickOwnFaction(pickSide));
                    pick.setRepeats(false);
                    pick.start();
                }
                int adds = Integer.getInteger("neroxis.launcher.addai", 0);
                if (adds > 0) {
                    // add this many AIs shortly after the room opened
                    Timer addBots = new Timer(5500, event -> {
                        for (int i = 0; i < adds; i++) {
                            lobby.client().addBot(1);
                        }
                    });
                    addBots.setRepeats(false);
                    addBots.start();
                }
                if (System.getProperty("neroxis.launcher.testdrag") != null) {
                    // Drags the first start position away from its default: press the grip, move, release.
                    Timer drag = new Timer(11000, event -> {
                        if (lobby.client().getStartBoxes().isEmpty()) {
                            return;
                        }
                        PreviewPanel map = lobby.roomPreview();
                        int size = Math.min(map.getWidth(), map.getHeight());
                        int left = (map.getWidth() - size) / 2;
                        int top = (map.getHeight() - size) / 2;
                        float[] first = lobby.client().getStartBoxes().values().iterator().next();
                        // Start boxes hold fractions of the map side, and indexes 2 and 3 are used
                        // as the grip position. The map is drawn as a centred square of the
                        // smaller side. On a 600 by 400 panel, size is 400 and left is 100, so 0.5
                        // lands at x 300, and the extra minus 5 aims inside the grip.
                        int startX = left + Math.round(first[2] * size) - 5;
                        int startY = top + Math.round(first[3] * size) - 5;
                        map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_PRESSED,
                                System.currentTimeMillis(), 0, startX, startY, 1, false, java.awt.event.MouseEvent.BUTTON1));
                        // Moves the grip right by a fifth and up by half of the square side, then
                        // releases it at that same point, so the start position ends away from
                        // where it was.
                        map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_DRAGGED,
                                System.currentTimeMillis(), 0, startX + size / 5, startY - size / 2, 1, false,
                                java.awt.event.MouseEvent.BUTTON1));
                        map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(), 0, startX + size / 5, startY - size / 2, 1, false,
                                java.awt.event.MouseEvent.BUTTON1));
                    });
                    drag.setRepeats(false);
                    drag.start();
                }
                String say = System.getProperty("neroxis.launcher.say");
                if (say != null) {
                    // sends these battle lines one by one, cycling through them
                    String[] lines = say.split("\\|");
                    int[] turn = {0};
                    Timer talk = new Timer(7000, event -> {
                        if (System.getProperty("neroxis.launcher.ready") != null && !lobby.client().isReady()) {
                            lobby.client().setReady(true);
                        }
                        // Cycles through the lines with a modulo, so with three lines the fourth
                        // tick sends the first one again. The timer repeats until the process
                        // exits, and if ready is asked for, the own player is marked ready before
                        // each line.
                        lobby.client().sayBattle(lines[turn[0]++ % lines.length]);
                    });
                    talk.start();
                }
            }
        }
        Integer dockTab = Integer.getInteger("neroxis.launcher.dock");
        if (dockTab != null) {
            // Fires 1500 ms before the screenshot delay, so the dock tab is already showing in the
            // capture. With the default 9000 it fires at 7500. The delay must stay above 1500,
            // because Timer rejects a negative delay.
            Timer selectTab = new Timer(Integer.getInteger("neroxis.launcher.delay", 9000) - 1500,
                    event -> lobby.showDockTab(dockTab));
            selectTab.setRepeats(false);
            selectTab.start();
        }
        // The screenshot is taken later when a test login is given, 9000 ms instead of 4000, so
        // the connection and any joined room can settle first. The timer stops itself on the first
        // tick, and the process exits after writing the file, even when the write fails.
        Timer timer = new Timer(Integer.getInteger("neroxis.launcher.delay", account != null ? 9000 : 4000), null);
        timer.addActionListener(event -> {
            timer.stop();
            // captures the visible dialog when one is open, otherwise the main window contents
            java.awt.Container root = frame.getContentPane();
            // If several dialogs are visible, the last one returned by getWindows wins. With no
            // visible dialog, the frame's content pane is captured.
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window instanceof javax.swing.JDialog dialog && dialog.isVisible()) {
                    root = dialog.getContentPane();
                }
            }
            // The image takes its size from the component, so a root with zero width or height
            // makes the BufferedImage constructor throw.
            BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            root.paint(image.getGraphics());
            try {
                ImageIO.write(image, "png", Path.of(shot).toFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.exit(0);
        });
        timer.start();
    }

    private final class LogStream extends OutputStream {
        private final StringBuilder line = new StringBuilder();

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                String text = line.toString();
                line.setLength(0);
                if (!text.startsWith("Starting pipeline") && !text.startsWith("Pipeline completed")) {
                    SwingUtilities.invokeLater(() -> {
                        log.append(text + "\n");
                        log.setCaretPosition(log.getDocument().getLength());
                    });
                }
            } else if (b != '\r') {
                line.append((char) b);
            }
        }
    }

    private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile,
                            boolean generated) {
        @Override
        public String toString() {
            return name;
        }

        String label() {
            return generated ? mapLabel(name) : name;
        }
    }

    @SuppressWarnings("serial")
    private final class MapCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                      boolean focused) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
            MapEntry entry = (MapEntry) value;
            // Generated entries whose description mentions players and metal spots show those
            // counts. The generator entry is matched by identity, not by its name.
            Matcher info = Pattern.compile("(\\d+) players, (\\d+) metal spots").matcher(entry.description());
            String details = entry == GENERATOR_ENTRY
                    ? "new random map, settings on the right"
                    : info.find() ? "generated · " + info.group(1) + " players · " + info.group(2) + " metal spots"
                    : entry.generated() ? "generated" : "BAR map";
            String name = (entry == GENERATOR_ENTRY ? "<b style='color:#F0962E'>★ " : "<b>") + entry.label() + "</b>";
            label.setText("<html>" + name + "<br><span style='color:#8c94a3'>" + details + "</span></html>");
            label.setIcon(entry == GENERATOR_ENTRY ? GENERATOR_ICON : thumbnails.getOrDefault(entry.archive(), EMPTY_ICON));
            label.setIconTextGap(12);
            label.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            if (!selected) {
                // Unselected rows alternate between two dark colours. Selected rows keep the
                // renderer's selection background.
                label.setBackground(index % 2 == 0 ? CARD : new Color(0x22252E));
            }
            return label;
        }
    }

    @SuppressWarnings("serial")
    private static final class ScrollablePanel extends JPanel implements Scrollable {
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
            return 140;
        }

        /**
         * The panel follows the viewport width, so only vertical scrolling happens.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
