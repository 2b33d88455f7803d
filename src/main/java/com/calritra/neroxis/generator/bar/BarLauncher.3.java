package com.calritra.neroxis.generator.bar;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** One window to generate an Eclipse map and play a skirmish against the AI. */
public final class BarLauncher {

    static final Color BACKGROUND = new Color(0x12, 0x14, 0x19);
    static final Color TEXT = new Color(0xE2, 0xE6, 0xED);
    static final Color ACCENT = new Color(0xF0, 0x96, 0x2E);

    private final Path home = locateHome();
    private final JFrame frame = new JFrame("Eclipse");
    private final JComboBox<String> size = new JComboBox<>(SIZES);
    private final JComboBox<String> style = new JComboBox<>(STYLES);
    private final JSlider reclaim = new JSlider(0, 80, 10);
    private final JTextField barFolder = new JTextField();
    private final JButton generate = new JButton("GENERATE MAP");
    private final JButton play = new JButton("Play vs AI");
    private final JButton delete = new JButton("Delete");
    private final JTextField search = new JTextField();
    private final JList<MapEntry> library = new JList<>(libraryModel);
    private final JPanel customPanel = new JPanel(new GridLayout(0, 2, 8, 8));
    private final JPanel updateBar = new JPanel(new BorderLayout());
    private final CardLayout views = new CardLayout();
    private final JPanel viewPanel = new JPanel(views);
    private final Map<String, Map<Integer, float[][]>> startBoxes = new ConcurrentHashMap<>();
    private String displayMode;
    private String windowedMode;
    private JPanel headerWindowButtons;
    private boolean restoringDisplay;
    private boolean windowTracked;

    static String mapLabel(String name) {
        // Only the prefix is rewritten for display: "Neroxis_abc" is shown as
        // "Eclipse_Mapgen_abc", and other names are returned unchanged.
        return name.startsWith("Neroxis_") ? "Eclipse_Mapgen_" + name.substring("Neroxis_".length()) : name;
    }

    static boolean isGeneratedName(String name) {
        return name.startsWith("Eclipse_Mapgen_") || name.startsWith("Neroxis_");
    }

    private record MapEntry(Path archive, String name, String description, List<float[]> starts, String mapFile, boolean generated) {
        @Override
        public String toString() {
            return name;
        }

        String label() {
            return generated ? mapLabel(name) : name;
        }
    }

    private record GameRecord(long time, String title, String archive, String mapName, String summary, String script) {}

    private record Tile(
            String host,
            String players,
            boolean locked,
            List<String> people,
            Object key,
            String title,
            String mapName,
            String summary,
            String status,
            Color statusColor,
            String details,
            String action,
            Runnable open,
            GameRecord record) {}

    public static void main(String[] args) {
        // Logic and listings must not depend on the machine's language.
        java.util.Locale.setDefault(java.util.Locale.ROOT);
        // Extra defaults are registered before setup so the accent and background variables are
        // already present when the theme loads.
        FlatLaf.setGlobalExtraDefaults(Map.of(
                "@accentColor", "#F0962E",
                "@background", "#1E2129"));
        // the user's own UI scale is read before the look and feel is set up
        try {
            java.util.Properties early = new java.util.Properties();
            java.nio.file.Path file = locateHome().resolve("launcher.properties");
            if (java.nio.file.Files.isRegularFile(file)) try (var reader = java.nio.file.Files.newBufferedReader(file)) {
                early.load(reader);
            }
            // A missing or non-numeric value falls into the catch below and the default scale is
            // kept; only 80 to 200 percent is applied, and 100 needs no property.
            int scale = Integer.parseInt(early.getProperty("uiscale", "100"));
            if (scale != 100 && scale >= 80 && scale <= 200)
                System.setProperty("flatlaf.uiScale", scale + "%");
        } catch (java.io.IOException | RuntimeException ignored) {
        }
        // All UIManager overrides follow setup, because installing the look and feel replaces the
        // defaults table.
        FlatDarkLaf.setup();
        UIManager.put("Button.arc", 14);
        UIManager.put("Component.arc", 12);
        UIManager.put("TextComponent.arc", 12);
        UIManager.put("ProgressBar.arc", 12);
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.width", 11);
        UIManager.put("ScrollBar.thumbInsets", new java.awt.Insets(2, 2, 2, 2));
        // thin focus outlines and borderless buttons
        UIManager.put("Component.focusWidth", 1);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("Button.borderWidth", 0);
        UIManager.put("Button.background", new Color(0x26, 0x2A, 0x34));
        UIManager.put("Button.hoverBackground", new Color(0x30, 0x35, 0x42));
        UIManager.put("ToggleButton.background", new Color(0x26, 0x2A, 0x34));
        UIManager.put("ToggleButton.selectedBackground", new Color(0xF0, 0x96, 0x2E));
        UIManager.put("ToggleButton.selectedForeground", new Color(0x19, 0x12, 0x08));
        UIManager.put("List.selectionBackground", new Color(0x2C, 0x32, 0x40));
        UIManager.put("List.selectionInactiveBackground", new Color(0x2C, 0x32, 0x40));
        UIManager.put("List.selectionForeground", TEXT);
        UIManager.put("List.selectionInactiveForeground", TEXT);
        // dark field backgrounds
        UIManager.put("TextComponent.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("TextField.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("ComboBox.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("Spinner.background", new Color(0x18, 0x1B, 0x22));
        UIManager.put("Component.borderColor", new Color(0x2D, 0x31, 0x3C));
        UIManager.put("TabbedPane.underlineColor", ACCENT);
        UIManager.put("TabbedPane.selectedBackground", BACKGROUND);
        UIManager.put("TabbedPane.hoverColor", new Color(0x1E, 0x21, 0x29));
        UIManager.put("TabbedPane.tabHeight", 34);
        UIManager.put("TabbedPane.contentAreaColor", BACKGROUND);
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new BarLauncher().show());
    }

    private void show() {
        barFolder.setText(defaultBarData().toString());

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BACKGROUND);
        // the update prompt stacks under the header
        JPanel north = new JPanel(new BorderLayout());
        north.setOpaque(false);
        north.add(buildHeader(), BorderLayout.NORTH);
        north.add(buildUpdateBar(), BorderLayout.SOUTH);
        root.add(north, BorderLayout.NORTH);

        // the main area switches between play, maps, replays and the battle room;
        // the lobby dock sits on the right edge
        viewPanel.setBackground(BACKGROUND);
        viewPanel.add(buildPlayView(), "PLAY");
        viewPanel.add(buildMapsView(), "MAPS");
        viewPanel.add(buildReplaysView(), "REPLAYS");
        views.show(viewPanel, "PLAY");
        // window icon
        java.net.URL iconImage = BarLauncher.class.getResource("eclipse.png");
        if (iconImage != null) frame.setIconImage(new ImageIcon(iconImage).getImage());
        // The room card is added after the icon is set, but it still joins the same card layout as
        // the other views under the key "ROOM".
        viewPanel.add(lobby.room(), "ROOM");
        viewPanel.setMinimumSize(new Dimension(0, 0));
        root.add(lobby.split(javax.swing.JSplitPane.HORIZONTAL_SPLIT, viewPanel, lobby.dock(),
                "split.dock", -349, 1.0), BorderLayout.CENTER);

        style.addActionListener(
                e -> {
                    customPanel.setVisible("Custom...".equals(style.getSelectedItem()));
                    frame.revalidate();
                });
        reclaim.addChangeListener(e -> updateReclaimLabel());
        updateReclaimLabel();

        // generating and playing are separate steps; playing uses the library selection
        generate.addActionListener(e -> generate(null));
        play.addActionListener(e -> {
            MapEntry map = library.getSelectedValue();
            openCreateGame(map);
        });
        delete.addActionListener(e -> deleteSelected());
        // Both buttons start disabled; they are expected to be enabled once a library entry is
        // selected.
        play.setEnabled(false);
        delete.setEnabled(false);
        barFolder.getDocument().addDocumentListener(onChange(this::updateBarStatus));
        search.getDocument().addDocumentListener(onChange(this::filterLibrary));
        updateBarStatus();

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        modernizeStartScript();
        loadMapLists();
        // leave the lobby on any exit
        Runtime.getRuntime().addShutdownHook(new Thread(() -> lobby.client().leaveAndDisconnect(), "lobby-goodbye"));
        frame.setContentPane(root);
        frame.setSize(1640, 940);
        frame.setMinimumSize(new Dimension(1280, 720));
        frame.setLocationRelativeTo(null);
        // SCREENSHOT RUN: render far off screen without taking focus
        if (System.getProperty("neroxis.launcher.screenshot") != null) {
            frame.setTitle("Eclipse TEST RUN");
            frame.setLocation(-5000, -5000);
            frame.setFocusableWindowState(false);
            frame.setType(java.awt.Window.Type.UTILITY);
            frame.setVisible(true);
        } else {
            // F11 toggle, and the saved display mode
            frame.getRootPane().registerKeyboardAction(
                    e -> toggleFullScreen(), javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F11, 0),
                    javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
            setDisplay(lobby.setting("display", "window"), lobby.settingNumber("screen", -1));
        }
        refreshLibrary(null);
        loadGames();
        askForDesktopShortcut();
        // commander and resource icons and start boxes come out of the game archives,
        // so they load in the background and repaint when ready
        Thread boxes = new Thread(() -> {
            // The folder is read once, when the thread starts; edits made to the field later do
            // not affect this load.
            Path data = java.nio.file.Path.of(barFolder.getText().trim());
            PreviewPanel.setCommanderIcon(BarInstall.readCommanderIcon(data));
            PreviewPanel.setResourceIcons(BarInstall.readGameIcon(data, "icons/mex_t1.png"),
                    BarInstall.readGameIcon(data, "icons/energy_geo_safe.png"));
            // The repaint is queued before the start boxes are read, so the icons can appear
            // without waiting for the slower box parsing.
            SwingUtilities.invokeLater(frame::repaint);
            // startBoxes is a concurrent map because it is filled here, off the event thread,
            // while the UI may already be reading it.
            startBoxes.putAll(BarInstall.readStartBoxes(data));
        }, "start-boxes");
        boxes.setDaemon(true);
        boxes.start();
        runTestHook();
    }

    /**
     * The live app-update prompt. The check runs on a daemon thread; the bar appears
     * once an update has been staged.
     */
    private JComponent buildUpdateBar() {
        updateBar.setVisible(false);
        updateBar.setBackground(new Color(0x28, 0x38, 0x28));
        updateBar.setBorder(BorderFactory.createEmptyBorder(8, 22, 8, 22));
        JLabel text = new JLabel("A new version of the launcher is ready.");
        text.setForeground(TEXT);
        JButton restart = new JButton("Restart to update");
        restart.putClientProperty("JButton.buttonType", "roundRect");
        restart.setBackground(new Color(0x3C, 0x96, 0x50));
        restart.setForeground(Color.WHITE);
        restart.addActionListener(e -> {
            try {
                // The empty string is the window title argument of "start"; without it the quoted
                // script path would be read as the title and nothing would run.
                new ProcessBuilder("cmd", "/c", "start", "", home.resolve("bar-map-launcher.bat").toString())
                        .directory(home.toFile()).start();
                // The process exits only after the restart script has started, so the new launcher
                // can replace the running jar.
                System.exit(0);
            } catch (java.io.IOException ex) {
                text.setText("Close the launcher and start it again to update.");
            }
        });
        updateBar.add(text, BorderLayout.WEST);
        updateBar.add(restart, BorderLayout.EAST);
        // The update check only runs from a packaged jar, and it is skipped in screenshot runs
        // unless the test-update property asks for it.
        boolean shown = LauncherUpdater.runningJar() != null
                && (System.getProperty("neroxis.launcher.screenshot") == null
                        || System.getProperty("neroxis.launcher.testupdate") != null);
        if (shown) {
            Thread updater = new Thread(() -> {
                try {
                    // The download base is derived from the map service URL by replacing a
                    // trailing "/find" or "/find/" with "/download/"; a URL without that ending is
                    // passed on unchanged.
                    String downloads = lobby.mapServiceUrl().replaceFirst("/find/?$", "/download/");
                    if (LauncherUpdater.stageUpdate(downloads))
                        SwingUtilities.invokeLater(() -> {
                            updateBar.setVisible(true);
                            frame.revalidate();
                        });
                } catch (Exception ex) {
                    System.err.println("update check failed: " + ex.getMessage());
                }
            }, "launcher-update");
            updater.setDaemon(true);
            updater.start();
        }
        return updateBar;
    }

    /** Extracts the launcher icon into its home folder for the desktop shortcut to use. */
    private java.nio.file.Path writeIcon() {
        java.nio.file.Path icon = home.resolve("eclipse.ico");
        try (java.io.InputStream in = BarLauncher.class.getResourceAsStream("eclipse.ico")) {
            if (in != null) {
                byte[] data = in.readAllBytes();
                // The icon is rewritten only when it is missing or its size differs from the
                // bundled one, which avoids touching the file on every shortcut request.
                if (!java.nio.file.Files.isRegularFile(icon)
                        || java.nio.file.Files.size(icon) != data.length)
                    java.nio.file.Files.write(icon, data);
            }
        } catch (java.io.IOException ignored) {
        }
        return icon;
    }

    /** Points a Desktop shortcut at the start script, with our icon. */
    private void createShortcut(java.nio.file.Path script) {
        java.nio.file.Path icon = writeIcon();
        String command = "$d = [Environment]::GetFolderPath('Desktop'); "
                + "Remove-Item -ErrorAction SilentlyContinue ($d + '\\Neroxis Launcher.lnk'); "
                + "$s = (New-Object -ComObject WScript.Shell).CreateShortcut($d + '\\Eclipse.lnk'); "
                + "$s.TargetPath = '" + script.toString().replace("'", "''") + "'; "
                + "$s.WorkingDirectory = '" + home.toString().replace("'", "''") + "'; "
                + "$s.WindowStyle = 7; "
                + (java.nio.file.Files.isRegularFile(icon)
                        ? "$s.IconLocation = '" + icon.toString().replace("'", "''") + "'; " : "")
                + "$s.Description = 'Eclipse, launcher for Beyond All Reason'; $s.Save()";
        try {
            // Output is discarded and the process is not waited on, so a failing PowerShell run
            // goes unnoticed; only a failure to start it is reported.
            new ProcessBuilder("powershell", "-NoProfile", "-Command", command)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (java.io.IOException e) {
            JOptionPane.showMessageDialog(frame, "Could not create the shortcut: " + e.getMessage());
        }
    }

    /** Offers a desktop shortcut once on Windows; a marker file records that it was asked. */
    private void askForDesktopShortcut() {
        java.nio.file.Path asked = home.resolve(".shortcut-asked");
        java.nio.file.Path script = home.resolve("bar-map-launcher.bat");
        if (!java.nio.file.Files.isRegularFile(script)
                || System.getProperty("neroxis.launcher.screenshot") != null
                || !System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win"))
            return;
        // Once the marker exists, the user is never asked again; a shortcut is only rewritten when
        // an old-named one exists on the plain or the OneDrive desktop.
        if (java.nio.file.Files.exists(asked)) {
            // an old-named shortcut is replaced by the new one; none is created otherwise
            java.nio.file.Path oldShortcut = Path.of(System.getProperty("user.home"),
                    "Desktop", "Neroxis Launcher.lnk");
            java.nio.file.Path oldWindowsFolder = Path.of(System.getProperty("user.home"),
                    "OneDrive", "Desktop", "Neroxis Launcher.lnk");
            if (java.nio.file.Files.exists(oldShortcut) || java.nio.file.Files.exists(oldWindowsFolder))
                createShortcut(script);
            return;
        }
        try {
            // The marker is written before asking, so a crash or dismissal never repeats the
            // prompt; if it cannot be written, the user is not asked at all.
            java.nio.file.Files.writeString(asked, "asked");
        } catch (IOException e) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (askInstalled()) createShortcut(script);
        });
    }

    /** The in-app notice shown after a fresh installation. */
    private boolean askInstalled() {
        return greetingCard(frame, "INSTALLATION COMPLETE", "Welcome to Eclipse",
                "Eclipse is ready and keeps itself up to date. Do you want a shortcut on your desktop so you find it again?",
                "Create desktop shortcut", "Not now");
    }

    /** Our own modal alert card; returns whether the primary button was pressed. */
    static boolean greetingCard(javax.swing.JFrame frame, String smallLine,
            String headingText, String html, String primary, String secondary) {
        final javax.swing.JDialog dialog = new javax.swing.JDialog(frame, "Eclipse", true);
        dialog.setUndecorated(true);
        dialog.setBackground(new Color(0, 0, 0, 0));
        // A one-element array lets the button listener set the result from inside the lambda.
        final boolean[] wanted = {false};
        javax.swing.JPanel card = new javax.swing.JPanel(new java.awt.BorderLayout(22, 0)) {
            @Override protected void paintComponent(java.awt.Graphics graphics) {
                java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create();
                g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x22, 0x25, 0x2F),
                        0, getHeight(), new Color(0x14, 0x16, 0x1D)));
                // Width and height are reduced by one so that the outline drawn with the same
                // shape stays inside the component bounds.
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                // A soft orange glow is centered behind the 108-pixel logo on the left edge and
                // fades out over a 150-pixel radius.
                g.setPaint(new java.awt.RadialGradientPaint(84, getHeight() / 2f, 150f,
                        new float[] {0f, 1f}, new Color[] {new Color(240, 150, 46, 70), new Color(240, 150, 46, 0)}));
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g.setColor(new Color(240, 150, 46, 150));
                g.setStroke(new java.awt.BasicStroke(1.2f));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(26, 30, 24, 30));
        JLabel mark = new JLabel();
        try (java.io.InputStream stream = BarLauncher.class.getResourceAsStream("eclipse.png")) {
            if (stream != null) mark.setIcon(new ImageIcon(javax.imageio.ImageIO.read(stream)
                    .getScaledInstance(108, 108, java.awt.Image.SCALE_SMOOTH)));
        } catch (java.io.IOException ignored) {
        }
        mark.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
        card.add(mark, BorderLayout.WEST);
        JLabel small = new JLabel(smallLine);
        small.setForeground(new Color(0x5C, 0xD6, 0x6E));
        small.setFont(small.getFont().deriveFont(java.awt.Font.BOLD, 11f));
        JLabel heading = new JLabel(headingText);
        heading.setForeground(TEXT);
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD, 24f));
        JLabel text = new JLabel("<html><div style='width:350px'>" + html + "</div></html>");
        text.setForeground(new Color(0xBE, 0xC4, 0xD0));
        text.setFont(text.getFont().deriveFont(13.5f));
        JButton yes = new JButton(primary);
        yes.setFont(yes.getFont().deriveFont(java.awt.Font.BOLD, 13.5f));
        yes.setPreferredSize(new Dimension(220, 40));
        BarButtonUi.install(yes, BarButtonUi.ACTION);
        // A null secondary label hides the second button, turning the card into a single-button
        // notice; Escape still closes it and returns false.
        JButton no = new JButton(secondary != null ? secondary : "");
        no.setVisible(secondary != null);
        no.setFont(no.getFont().deriveFont(13.5f));
        no.setPreferredSize(new Dimension(120, 40));
        BarButtonUi.install(no, BarButtonUi.PLAIN);
        yes.addActionListener(e -> { wanted[0] = true; dialog.dispose(); });
        no.addActionListener(e -> dialog.dispose());
        javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(
                java.awt.FlowLayout.LEFT, 0, 0));
        buttons.setOpaque(false);
        buttons.add(yes);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(no);
        javax.swing.JPanel right = new javax.swing.JPanel();
        right.setOpaque(false);
        right.setLayout(new javax.swing.BoxLayout(right, javax.swing.BoxLayout.Y_AXIS));
        for (JComponent part : List.of(small, heading, text, buttons)) part.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        right.add(small);
        right.add(Box.createVerticalStrut(6));
        right.add(heading);
        right.add(Box.createVerticalStrut(10));
        right.add(text);
        right.add(Box.createVerticalStrut(20));
        right.add(buttons);
        card.add(right, BorderLayout.CENTER);
        dialog.setContentPane(card);
        dialog.getRootPane().setDefaultButton(yes);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // In screenshot runs the dialog is made non-modal so setVisible returns at once; it then
        // always returns false.
        if (System.getProperty("neroxis.launcher.screenshot") != null) dialog.setModal(false);
        // For a modal dialog this call blocks until the dialog is disposed, so wanted[0] holds the
        // final answer below.
        dialog.setVisible(true);
        return wanted[0];
    }

    /** All connected displays. */
    private static GraphicsDevice[] screens() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    }

    /** Shows the launcher on a display, full-screen when asked. */
    private void setDisplay(String mode, int screen) {
        java.awt.GraphicsDevice[] devices = screens();
        // A screen index out of range, such as the -1 used for "no choice", keeps the frame's
        // current display, or the default display when the frame has no native window yet.
        java.awt.GraphicsConfiguration target = screen >= 0 && screen < devices.length
                ? devices[screen].getDefaultConfiguration()
                : frame.isDisplayable() ? frame.getGraphicsConfiguration()
                : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice().getDefaultConfiguration();
        boolean fullScreen = "fullscreen".equals(mode);
        // Any mode other than "fullscreen" or "window", including null or a misspelled saved
        // setting, falls back to "maximized".
        displayMode = fullScreen ? "fullscreen" : "window".equals(mode) ? "window" : "maximized";
        // windowedMode only ever holds "window" or "maximized", so F11 can return to it from full
        // screen; it stays null until a non-full-screen mode has been set, and toggling out of
        // full screen before then passes null, which the rule above turns into "maximized".
        if (!fullScreen) windowedMode = displayMode;
        java.awt.Rectangle area = target.getBounds();
        // Every native window is released here, because decoration can only change while the frame
        // is not displayable; setVisible below creates fresh peers, so the frame briefly
        // disappears on each mode switch.
        frame.dispose(); // decoration changes need freshly-created native window peers
        frame.setUndecorated(fullScreen);
        // the header's own window buttons show only without the system title bar
        if (headerWindowButtons != null) headerWindowButtons.setVisible(fullScreen);
        // Extended state is reset first so that the bounds set next apply to a normal window and
        // are not overridden by a leftover maximize.
        frame.setExtendedState(java.awt.Frame.NORMAL);
        if (fullScreen) frame.setBounds(area); // full-screen mode wants the bounds explicitly
        else {
            // sized relative to the monitor and centered on it
            frame.setSize(
                    Math.min(area.width - 80, Math.max(1280, (int) Math.round(area.width * 0.65))),
                    Math.min(area.height - 80, Math.max(760, (int) Math.round(area.height * 0.66))));
            frame.setLocation(area.x + (area.width - frame.getWidth()) / 2,
                    area.y + (area.height - frame.getHeight()) / 2);
            // saved bounds win when no screen was chosen and they still overlap a display
            java.awt.Rectangle saved = lobby.savedWindow();
            // Saved bounds are only used when no screen was requested and more than 200 pixels of
            // their width still lie on some display, so a window saved on a monitor that has since
            // been unplugged is not restored off screen.
            if (saved != null && screen < 0 && java.util.Arrays.stream(screens()).anyMatch(
                    d -> d.getDefaultConfiguration().getBounds().intersection(saved).width > 200))
                frame.setBounds(saved);
        }
        // state changes made here are not taken as the user's own
        restoringDisplay = true;
        frame.setVisible(true);
        if ("maximized".equals(displayMode)) frame.setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
        restoringDisplay = false;
        lobby.displayChanged(displayMode, screen);
        // the window remembers its last bounds while in window mode
        if (!windowTracked) {
            windowTracked = true;
            // Moves and resizes restart the 600 ms timer, so bounds are saved once after the user
            // stops dragging, not on every event.
            javax.swing.Timer save = new javax.swing.Timer(600, e -> {
                // Only a normal, decorated window in window mode is saved; full-screen or
                // maximized bounds would otherwise overwrite the remembered window size.
                if ("window".equals(displayMode) && frame.getExtendedState() == java.awt.Frame.NORMAL
                        && !frame.isUndecorated())
                    lobby.saveWindow(frame.getBounds());
            });
            save.setRepeats(false);
            frame.addComponentListener(new java.awt.event.ComponentAdapter() {
                @Override public void componentMoved(java.awt.event.ComponentEvent event) { save.restart(); }
                @Override public void componentResized(java.awt.event.ComponentEvent event) { save.restart(); }
            });
            // maximizing or restoring the window by the user changes the saved mode;
            // minimizing does not
            frame.addWindowStateListener(event -> {
                // Full-screen mode is undecorated, and state changes there must not switch the
                // saved mode away from full screen.
                if (restoringDisplay || frame.isUndecorated()) return;
                boolean maximized = (event.getNewState() & java.awt.Frame.MAXIMIZED_BOTH)
                        == java.awt.Frame.MAXIMIZED_BOTH;
                // Minimizing leaves the saved mode as it was, so restoring from the taskbar
                // returns to the previous maximized or window mode.
                boolean minimized = (event.getNewState() & java.awt.Frame.ICONIFIED) != 0;
                if (!minimized) {
                    displayMode = maximized ? "maximized" : "window";
                    windowedMode = displayMode;
                    // only the mode changes, not the screen
                    lobby.displayChanged(displayMode, -1);
                }
            });
        }
    }

    /** F11 toggles between full screen and the saved window mode. */
    private void toggleFullScreen() {
        // Passing -1 keeps the window on its current display in both directions of the toggle.
        setDisplay("fullscreen".equals(displayMode) ? windowedMode : "fullscreen", -1);
    }
}
