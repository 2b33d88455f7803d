package com.calritra.neroxis.generator.bar;

import com.calritra.neroxis.generator.MapGeneratorCommand;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public final class BarLauncher {

    static final Color BACKGROUND = new Color(18, 20, 25);
    static final Color CARD = new Color(30, 33, 41);
    static final Color CARD_BORDER = new Color(45, 49, 60);
    static final Color TEXT = new Color(226, 230, 237);
    static final Color MUTED = new Color(140, 148, 163);
    static final Color ACCENT = new Color(240, 150, 46);

    private static final Object[][] FORMATS = {{"1v1", 1, 2}, {"2v2", 2, 2}, {"3v3", 3, 2}, {"4v4", 4, 2},
            {"5v5", 5, 2}, {"8v8", 8, 2}, {"FFA 4", 4, 0}, {"FFA 8", 8, 0}};

    /** One entry in the map library. */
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

    private final Path home = locateHome();
    private final JFrame frame = new JFrame("Eclipse");

    private final List<JToggleButton> formatButtons = new ArrayList<>();
    private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
    private final JComboBox<String> teams = new JComboBox<>(new String[]{"2 teams", "3 teams", "4 teams",
            "Free for all"});
    private final JComboBox<String> size = new JComboBox<>(SIZES);
    private final JComboBox<String> style = new JComboBox<>(STYLES);

    private final JComboBox<String> biome = new JComboBox<>(BIOMES);

    private final JCheckBox metalUniform = new JCheckBox("All metal spots equal");

    private final JComboBox<String> terrain = new JComboBox<>(TERRAIN_STYLES);

    private final JComboBox<String> props = new JComboBox<>(PROP_STYLES);
    private final JSlider resourceDensity = new JSlider(0, 100, 50);
    private final JSlider treeDensity = new JSlider(0, 100, 50);
    private final JComboBox<String> symmetry = new JComboBox<>(SYMMETRIES);
    private final JSpinner metalBase = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
    private final JSpinner metalMax = new JSpinner(new SpinnerNumberModel(3.5, 0.5, 10.0, 0.1));
    private final JSlider reclaim = new JSlider(0, 80, 10);
    private final JLabel reclaimLabel = new JLabel();

    private final JCheckBox biomeTrees = new JCheckBox("Trees that fit the biome", true);
    private final JTextField mapName = new JTextField();
    private final JTextField seed = new JTextField();

    private final JTextField barFolder = new JTextField();
    private final JLabel barStatus = new JLabel();
    private final JButton generate = new JButton("GENERATE MAP");
    private final JProgressBar progress = new JProgressBar();
    private final JButton play = new JButton("Play vs AI");
    private final JButton delete = new JButton("Delete");
    private final JTextField search = new JTextField();

    private final JTextArea log = new JTextArea();
    private final JLabel title = new JLabel("No map selected");
    private final JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final PreviewPanel preview = new PreviewPanel("Pick a map from the library");
    private final JList<MapEntry> library = new JList<>(libraryModel);
    private final List<MapEntry> allMaps = new ArrayList<>();
    private final JPanel customPanel = new JPanel(new GridLayout(0, 2, 8, 8));

    private final CardLayout views = new CardLayout();
    private final JPanel viewPanel = new JPanel(views);
    private final List<JToggleButton> navigation = new ArrayList<>();
    private boolean inRoom;
    private final JLabel createStatus;
    private final JButton createGame;
    private final JButton generateOnly;
    /** Placeholder entry for a map that the generator has yet to create. */
    private static final MapEntry GENERATOR_ENTRY = new MapEntry(null, "Map generator",
            "A new random map with the settings on the right", List.of(), "", true);
    private JPanel headerWindowButtons;
    /**
     * Runs the generator in a separate JVM so it can get its own 5 GB heap and parallel GC while
     * the launcher keeps a small heap. Returns the child's exit code, where 0 means success.
     */
    private static int runGenerator(List<String> args) throws IOException, InterruptedException {
        String classPath = System.getProperty("java.class.path", "");
        Path javaExecutable = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java");
        // Falls back to running the generator inside this JVM when the child JVM cannot be
        // started. This happens when no class path is reported or no java binary sits under
        // java.home. In that case its output goes through whatever System.out currently is.
        if (classPath.isBlank() || !Files.isRegularFile(javaExecutable)) {
            return MapGeneratorCommand.execute(args.toArray(new String[0]));
        }
        List<String> command = new ArrayList<>(
                List.of(javaExecutable.toString(), "-Xmx5g", "-XX:+UseParallelGC", "-cp", classPath,
                MapGeneratorCommand.class.getName()));
        command.addAll(args);
        // Stderr is merged into stdout so that reading one stream is enough. Reading two pipes one
        // after the other could block if the unread pipe's buffer fills.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The child's stdout must be drained until EOF before waitFor. If it isn't, a full
            // pipe buffer can stall the child and waitFor never returns. Each line is reprinted on
            // System.out, which generate points at the log tee.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }
        return process.waitFor();
    }

    /** Updates the old start script to the current launch shape. */
    private void modernizeStartScript() {
        Path script = home.resolve("bar-map-launcher.bat");
        try {
            // The cache folder is created even when there is no script, because the rewritten
            // script points the shared class archive into cache.
            Files.createDirectories(home.resolve("cache"));
            if (!Files.isRegularFile(script)) {
                return;
            }
            String text = Files.readString(script);
            // Rewrites the script only while it still contains the old -Xmx6g flag. After one
            // rewrite that flag is gone, so running this again leaves the file untouched.
            if (text.contains("-Xmx6g")) {
                Files.writeString(script, text.replace("-Xmx6g",
                        "-Xms48m -Xmx1g -XX:+UseG1GC -XX:G1PeriodicGCInterval=20000 -XX:MinHeapFreeRatio=10 -XX:MaxHeapFreeRatio=25 -XX:TieredStopAtLevel=1 -XX:+AutoCreateSharedArchive \"-XX:SharedArchiveFile=%ROOT%cache\\eclipse.jsa\""));
            }
        } catch (IOException e) {
            // Best effort: a failed update is ignored.
        }
    }

    private static final class ScrollablePanel extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // Scroll by 18 pixels per wheel or arrow step and 140 pixels per page, whatever the
            // orientation or direction.
            return 18;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return 140;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width makes the option cards wrap to the scroll pane's width
            // instead of scrolling sideways. Not tracking the height lets the content grow past
            // the viewport, so it scrolls vertically.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /** Builds the header with the title, the view navigation and the window buttons. */
    private JComponent buildHeader() {
        JPanel header = new JPanel(new BorderLayout()) {

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;
                g.setPaint(
                        new GradientPaint(0, 0, new Color(36, 28, 20), getWidth(), 0, new Color(20, 23, 30)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(ACCENT);
                g.fillRect(0, getHeight() - 2, getWidth(), 2);
            }
        };
        header.setBorder(BorderFactory.createEmptyBorder(14, 22, 14, 22));
        JLabel name = new JLabel("ECLIPSE");
        name.setFont(name.getFont().deriveFont(Font.BOLD, 24f));
        name.setForeground(ACCENT);
        JLabel subtitle = new JLabel("  for Beyond All Reason      ");
        subtitle.setFont(subtitle.getFont().deriveFont(14f));
        subtitle.setForeground(MUTED);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(name);
        left.add(subtitle);
        ButtonGroup group = new ButtonGroup();
        for (String view : new String[]{"PLAY", "REPLAYS", "MAPS"}) {
            JToggleButton button = new JToggleButton(view) {

                // Paints the text and the selection underline itself.
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics;
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g.setFont(getFont());
                    g.setColor(isSelected() ? ACCENT : (getModel().isRollover() ? TEXT : MUTED));
                    int width = g.getFontMetrics().stringWidth(getText());
                    // The +6 offset roughly centres the text vertically for the 17pt bold font set
                    // below. Changing the font size will shift the text off-centre.
                    g.drawString(getText(), (getWidth() - width) / 2, getHeight() / 2 + 6);
                    if (isSelected()) {
                        g.fillRect((getWidth() - width) / 2, getHeight() - 3, width, 3);
                    }
                }
            };
            button.setFont(button.getFont().deriveFont(Font.BOLD, 17f));
            // Labels longer than five characters, such as "REPLAYS", get a wider button so the
            // bold text fits.
            button.setPreferredSize(new Dimension(view.length() > 5 ? 112 : 88, 34));
            button.setRolloverEnabled(true);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
            button.addActionListener(e -> {
                // While a room is open, PLAY shows the ROOM card instead of the PLAY card. The
                // other views use their label as the card name, so these labels must match the
                // card names registered on viewPanel.
                views.show(viewPanel, view.equals("PLAY") && inRoom ? "ROOM" : view);
                if (view.equals("REPLAYS")) {
                    showReplays();
                }
            });
            group.add(button);
            navigation.add(button);
            left.add(button);
        }
        // The first button, PLAY, starts selected. This assumes the view panel also shows PLAY
        // first.
        navigation.getFirst().setSelected(true);
        header.add(left, BorderLayout.WEST);
        barStatus.setFont(barStatus.getFont().deriveFont(13f));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 16, 0));
        right.setOpaque(false);
        right.add(barStatus);
        right.add(lobby.badge());
        JPanel windowButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        windowButtons.setOpaque(false);
        headerWindowButtons = windowButtons;
        String[][] controls = {{"\u2013", "Minimize"}, {"\u25A1", "Window or full screen (F11)"},
                {"\u2715", "Close"}};
        for (int i = 0; i < controls.length; i++) {
            // The loop index is copied into a final local so the listeners can capture it. The
            // value 0 means minimize, 1 means full screen and 2 means close, matching the order of
            // controls.
            int action = i;
            JButton button = new JButton(controls[i][0]);
            button.setToolTipText(controls[i][1]);
            button.setFocusable(false);
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setForeground(MUTED);
            button.setFont(button.getFont().deriveFont(Font.BOLD, 15f));
            button.setMargin(new Insets(2, 8, 2, 8));
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent event) {
                    // Only the close button, action 2, turns red on hover. The others turn to the
                    // normal text colour.
                    button.setForeground(action == 2 ? new Color(255, 96, 84) : TEXT);
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    button.setForeground(MUTED);
                }
            });
            button.addActionListener(e -> {
                if (action == 0) {
                    // ICONIFIED is OR-ed into the current state so that a maximized state is kept
                    // when the window is restored.
                    frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED);
                } else if (action == 1) {
                    toggleFullScreen();
                } else {
                    // Close sends WINDOW_CLOSING instead of disposing directly, so that the
                    // frame's default close operation and any window listeners still run.
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
            windowButtons.add(button);
        }
        right.add(windowButtons);
        header.add(right, BorderLayout.EAST);
        return header;
    }

    private JComponent buildOptions() {
        JPanel options = new ScrollablePanel();
        options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
        options.setBackground(BACKGROUND);
        options.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        JPanel formatGrid = new JPanel(new GridLayout(2, 4, 6, 6));
        formatGrid.setOpaque(false);
        // Clears the old buttons so that building the options again does not keep stale buttons
        // from an earlier build.
        formatButtons.clear();
        ButtonGroup group = new ButtonGroup();
        for (Object[] format : FORMATS) {
            JToggleButton button = new JToggleButton((String) format[0]);
            button.setFocusPainted(false);
            button.addActionListener(e -> {
                // Each FORMATS row is {label, players per team, team code}. A team code of 0
                // selects "Free for all" (index 3), and any other code selects "2 teams" (index
                // 0). For example, "FFA 8" sets 8 players and Free for all, and "3v3" sets 3
                // players and 2 teams.
                playersPerTeam.setValue(format[1]);
                teams.setSelectedIndex(((Integer) format[2]) == 0 ? 3 : 0);
            });
            group.add(button);
            formatButtons.add(button);
            formatGrid.add(button);
        }
        // 1v1 starts selected, which matches the spinner's initial value of 1 and the default "2
        // teams".
        formatButtons.getFirst().setSelected(true);
        options.add(card("Game format", formatGrid,
                grid(row("Players per team", playersPerTeam), row("Teams", teams))));
        // Extra map settings, hidden at first.
        customPanel.setOpaque(false);
        addRows(customPanel, row("Terrain", terrain), row("Biome", biome), row("Reclaim style", props),
                row("Metal spot density", resourceDensity), row("Tree density", treeDensity));
        customPanel.setVisible(false);
        options.add(card("Map",
                grid(row("Size", size), row("Style", style), row("Symmetry", symmetry)),
                customPanel));
        reclaimLabel.setForeground(MUTED);
        options.add(card("Economy",
                grid(row("Metal near start", metalBase), row("Richest metal spot", metalMax)),
                metalUniform, grid(row("Reclaim", reclaim)), reclaimLabel));
        mapName.putClientProperty("JTextField.placeholderText", "optional, for example Hourglass Mere");
        seed.putClientProperty("JTextField.placeholderText", "optional seed or neroxis_map_generator_...");
        biomeTrees.setToolTipText(
                "Pines, birches, palms, cacti... from BAR's certified map features (37 MB, once)");
        options.add(card("Extras", biomeTrees,
                grid(row("Map name", mapName), row("Seed / map code", seed), row("BAR data folder", barFolder))));
        options.add(Box.createVerticalGlue());
        return options;
    }

    private JComponent buildCenter() {
        JPanel center = new JPanel(new BorderLayout(0, 12));
        center.setBackground(BACKGROUND);
        center.setBorder(BorderFactory.createEmptyBorder(16, 10, 16, 10));
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setOpaque(false);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        title.setForeground(TEXT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        chips.setOpaque(false);
        chips.setAlignmentX(Component.LEFT_ALIGNMENT);
        top.add(title);
        top.add(Box.createVerticalStrut(8));
        top.add(chips);
        center.add(top, BorderLayout.NORTH);
        center.add(preview, BorderLayout.CENTER);
        log.setEditable(false);
        log.setRows(5);
        log.setBackground(new Color(13, 15, 19));
        log.setForeground(MUTED);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        log.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
        center.add(logScroll, BorderLayout.SOUTH);
        return center;
    }

    private JComponent buildLibrary() {
        JPanel side = new JPanel(new BorderLayout(0, 10));
        side.setBackground(BACKGROUND);
        side.setBorder(BorderFactory.createEmptyBorder(16, 8, 16, 18));
        side.setPreferredSize(new Dimension(330, 100));
        JPanel top = new JPanel(new BorderLayout(0, 8));
        top.setOpaque(false);
        JLabel libraryTitle = new JLabel("MAP LIBRARY");
        libraryTitle.setForeground(ACCENT);
        libraryTitle.setFont(libraryTitle.getFont().deriveFont(Font.BOLD, 12f));
        top.add(libraryTitle, BorderLayout.NORTH);
        search.putClientProperty("JTextField.placeholderText", "Search maps...");
        search.putClientProperty("JTextField.showClearButton", true);
        top.add(search, BorderLayout.CENTER);
        side.add(top, BorderLayout.NORTH);
        library.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        library.setBackground(CARD);
        library.setFixedCellHeight(64);
        library.setCellRenderer(new MapCellRenderer());
        library.addListSelectionListener(e -> showSelected());
        JScrollPane scroll = new JScrollPane(library);
        scroll.setBorder(BorderFactory.createLineBorder(CARD_BORDER));
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        side.add(scroll, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(3, 1, 0, 8));
        buttons.setOpaque(false);
        play.setText("Create game on this map");
        play.putClientProperty("JButton.buttonType", "roundRect");
        play.setFont(play.getFont().deriveFont(Font.BOLD, 15f));
        play.setBackground(new Color(60, 150, 80));
        play.setForeground(Color.WHITE);
        play.setPreferredSize(new Dimension(100, 44));
        buttons.add(play);
        JPanel small = new JPanel(new GridLayout(1, 2, 8, 0));
        small.setOpaque(false);
        JButton folder = new JButton("Open folder");
        folder.addActionListener(e -> openFolder());
        small.add(delete);
        small.add(folder);
        buttons.add(small);
        // Opens the create-game view for a new generated map.
        JButton newMap = new JButton("Generate a new map...");
        newMap.addActionListener(e -> openCreateGame(GENERATOR_ENTRY));
        buttons.add(newMap);
        side.add(buttons, BorderLayout.SOUTH);
        return side;
    }

    /** Generates a map in the background and passes the new entry, or null, to whenDone. */
    private void generate(Consumer<MapEntry> whenDone) {
        // An empty BAR folder field resolves to a relative "maps" path, which then fails the
        // directory check below.
        Path maps = Path.of(barFolder.getText().trim()).resolve("maps");
        if (!Files.isDirectory(maps)) {
            JOptionPane.showMessageDialog(frame,
                    "The BAR data folder has no maps folder:\n" + maps
                            + "\nIt usually is %LOCALAPPDATA%\\Programs\\Beyond-All-Reason\\data",
                    "BAR not found", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The argument list is built before the worker starts, while the form is read on the event
        // thread. The worker only appends the optional features path to it.
        List<String> args = buildArguments(maps);
        // The three generate buttons stay disabled until the worker reports back on the event
        // thread. This prevents two generations from running at once and fighting over System.out.
        generate.setEnabled(false);
        createGame.setEnabled(false);
        generateOnly.setEnabled(false);
        progress.setVisible(true);
        createStatus.setText("Generating the map...");
        log.setText("");
        Thread worker = new Thread(() -> {
            PrintStream originalOut = System.out;
            PrintStream originalErr = System.err;
            // Redirects System.out and System.err for the whole JVM while generation runs. Any
            // other thread printing during that time also lands in the log.
            PrintStream tee = new PrintStream(new LogStream(), true, StandardCharsets.UTF_8);
            System.setOut(tee);
            System.setErr(tee);
            int exitCode;
            try {
                if (biomeTrees.isSelected()) {
                    // If the features cannot be found or fetched, generation goes ahead without
                    // the --bar-features option instead of failing.
                    Path features = ensureMapFeatures();
                    if (features != null) {
                        args.add("--bar-features");
                        args.add(features.toString());
                    }
                }
                exitCode = runGenerator(args);
            } catch (Throwable e) {
                e.printStackTrace();
                exitCode = 1;
            } finally {
                // The original streams are restored in finally, so a failed run does not leave the
                // global streams pointing at the log.
                System.setOut(originalOut);
                System.setErr(originalErr);
            }
            int result = exitCode;
            // Swing components may only be touched on the event dispatch thread, so all UI updates
            // after the run are posted there.
            SwingUtilities.invokeLater(() -> {
                generate.setEnabled(true);
                createGame.setEnabled(true);
                generateOnly.setEnabled(true);
                progress.setVisible(false);
                MapEntry created = null;
                if (result == 0) {
                    // The new map is taken to be the newest archive in the maps folder. If the
                    // library has no entry whose archive equals that path, created stays null.
                    Path archive = newestArchive(maps);
                    refreshLibrary(archive);
                    created = allMaps.stream().filter(entry -> entry.archive().equals(archive))
                            .findFirst().orElse(null);
                    createStatus.setText("Map ready.");
                } else {
                    createStatus.setText(
                            "Generation failed: some styles do not support every player count or size, try another style or size.");
                }
                // whenDone receives null both when generation fails and when the new archive
                // cannot be matched to a library entry.
                if (whenDone != null) {
                    whenDone.accept(created);
                }
            });
        }, "map-generation");
        // As a daemon thread, the worker does not keep the JVM alive when the window closes
        // mid-generation.
        worker.setDaemon(true);
        worker.start();
    }

}
