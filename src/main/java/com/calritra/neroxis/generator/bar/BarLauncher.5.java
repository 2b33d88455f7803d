package com.calritra.neroxis.generator.bar;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public final class BarLauncher {
    static final Color CARD = new Color(30, 33, 41);
    static final Color CARD_BORDER = new Color(45, 49, 60);
    static final Color TEXT = new Color(226, 230, 237);
    private static final String[] LAND_STYLES = {"BASIC", "VALLEY", "LAND_BRIDGE", "LITTLE_MOUNTAIN", "MOUNTAIN_RANGE",
            "MULTILEVEL", "FRACTAL_LAND", "DROP_PLATEAU", "CENTER_LAKE"};
    // 0 means the size is chosen from the spawn count
    private static final int[] SIZE_VALUES = {0, 256, 384, 512, 640, 768, 1024};
    private final Path home = locateHome();
    private final JFrame frame = new JFrame("Eclipse");
    private final JSpinner playersPerTeam = new JSpinner(new SpinnerNumberModel(1, 1, 8, 1));
    private final JComboBox<String> teams = new JComboBox<>(new String[]{"2 teams", "3 teams", "4 teams",
            "Free for all"});
    private final JComboBox<String> size = new JComboBox<>(SIZES);
    private final JComboBox<String> style = new JComboBox<>(STYLES);
    private final JComboBox<String> terrain = new JComboBox<>(TERRAIN_STYLES);
    private final JComboBox<String> biome = new JComboBox<>(BIOMES);
    private final JComboBox<String> props = new JComboBox<>(PROP_STYLES);
    private final JSlider resourceDensity = new JSlider(0, 100, 50);
    private final JSlider treeDensity = new JSlider(0, 100, 50);
    private final JComboBox<String> symmetry = new JComboBox<>(SYMMETRIES);
    private final JSpinner metalBase = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 10.0, 0.1));
    private final JSpinner metalMax = new JSpinner(new SpinnerNumberModel(3.5, 0.5, 10.0, 0.1));
    private final JCheckBox metalUniform = new JCheckBox("All metal spots equal");
    private final JSlider reclaim = new JSlider(0, 80, 10);
    private final JTextField mapName = new JTextField();
    private final JTextField seed = new JTextField();
    private final JTextField barFolder = new JTextField();
    private final JButton play = new JButton("Play vs AI");
    private final JButton delete = new JButton("Delete");
    private final JTextField search = new JTextField();
    private final JTextArea log = new JTextArea();
    private final JLabel title = new JLabel("No map selected");
    private final JPanel chips = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
    private final PreviewPanel preview = new PreviewPanel("Pick a map from the library");
    private final DefaultListModel<MapEntry> libraryModel = new DefaultListModel<>();
    private final JList<MapEntry> library = new JList<>(libraryModel);
    private final List<MapEntry> allMaps = new ArrayList<>();
    private final Map<Path, ImageIcon> thumbnails = new ConcurrentHashMap<>();
    private final JPanel tiles = new ScrollablePanel();
    private final JComboBox<String> createFilter;
    private final JComboBox<String> createSort;
    private volatile Map<String, OfficialMap> officialInfo;

    private record OfficialMap(String springName, String displayName, String description, String author, int width,
            int height, int playersMin, int playersMax, List<String> gameTypes, List<String> terrain,
            List<String> pools, String previewUrl, String fileName) {}

    private final JTextField createSearch;
    private final DefaultListModel<MapEntry> createModel;
    private final JList<MapEntry> createList;
    private static final MapEntry GENERATOR_ENTRY = new MapEntry(null, "Map generator",
            "A new random map with the settings on the right", List.of(), "", true);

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

    /**
     * Always reports 52 by 52, so list cells keep a fixed size however large the stored image is.
     */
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

        @Override
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(getImage(), x, y, 52, 52, null);
        }
    }

    private List<String> buildArguments(Path maps) {
        List<String> command = new ArrayList<>();
        command.add("--bar");
        command.add("--out-path");
        command.add(maps.toString());
        String seedText = seed.getText().trim();
        // A full generator map name already encodes every option, so the layout settings are
        // skipped. The metal, reclaim and name options below still apply.
        if (seedText.startsWith("neroxis_map_generator")) {
            command.add("--map-name");
            command.add(seedText);
        } else {
            int perTeam = (Integer) playersPerTeam.getValue();
            int teamCount = switch (teams.getSelectedIndex()) {
                case 1 -> 3;
                case 2 -> 4;
                case 3 -> Math.max(2, perTeam);
                default -> 2;
            };
            // Free for all gives one spawn per team. For example, 2 teams with 3 players each
            // gives 6 spawns, and 4 players in free for all gives 4 spawns.
            int spawnCount = teams.getSelectedIndex() == 3 ? Math.max(2, perTeam) : perTeam * teamCount;
            int mapSize = SIZE_VALUES[size.getSelectedIndex()];
            if (mapSize == 0) {
                // The automatic size grows with the spawn count. For example, 2 spawns give 384, 6
                // give 512, 8 give 640 and 12 give 768.
                mapSize = spawnCount <= 2 ? 384 : spawnCount <= 6 ? 512 : spawnCount <= 10 ? 640 : 768;
            }
            command.addAll(List.of("--spawn-count", String.valueOf(spawnCount), "--num-teams", String.valueOf(teamCount),
                    "--map-size", String.valueOf(mapSize)));
            if (!seedText.isEmpty()) {
                command.add("--seed");
                // Up to 18 digits always fits in a long, so a numeric seed is passed as typed. Any
                // other text is reduced to its hashCode, so the same text always gives the same
                // map.
                command.add(String.valueOf(seedText.matches("-?\\d{1,18}") ? Long.parseLong(seedText) : seedText.hashCode()));
            }
            String styleChoice = String.valueOf(style.getSelectedItem());
            if (styleChoice.equals("Custom...")) {
                addChoice(command, "--terrain-style", terrain);
                addChoice(command, "--biome", biome);
                addChoice(command, "--prop-style", props);
                // Density sliders run from 0 to 100, so the default of 50 sends 0.5.
                command.addAll(List.of("--resource-density", String.valueOf(resourceDensity.getValue() / 100f),
                        "--reclaim-density", String.valueOf(treeDensity.getValue() / 100f)));
            } else if (styleChoice.equals("Random land map")) {
                command.add("--style");
                // Picks one of the land styles uniformly at random for each build.
                command.add(LAND_STYLES[(int) (Math.random() * LAND_STYLES.length)]);
            } else if (!styleChoice.startsWith("Random")) {
                command.add("--style");
                command.add(styleChoice);
            }
            if (symmetry.getSelectedIndex() > 0) {
                command.add("--terrain-symmetry");
                command.add(String.valueOf(symmetry.getSelectedItem()));
            }
        }
        double base = ((Number) metalBase.getValue()).doubleValue();
        // The maximum is never below the base, and the minimum is capped at 2.0. For example, base
        // 3.0 and max 2.5 send min 2.0, base 3.0 and max 3.0.
        double max = Math.max(base, ((Number) metalMax.getValue()).doubleValue());
        command.addAll(List.of("--bar-metal", String.valueOf(base),
                "--bar-metal-min", String.valueOf(Math.min(base, 2.0)),
                "--bar-metal-max", String.valueOf(max),
                "--bar-reclaim", String.valueOf(reclaim.getValue() / 10f)));
        if (metalUniform.isSelected()) {
            command.add("--bar-metal-uniform");
        }
        String name = mapName.getText().trim();
        if (!name.isEmpty()) {
            command.add("--bar-name");
            command.add(name);
        }
        return command;
    }

    private static void addChoice(List<String> command, String flag, JComboBox<String> box) {
        // Index 0 of each combo box means no flag is sent.
        if (box.getSelectedIndex() > 0) {
            command.add(flag);
            command.add(String.valueOf(box.getSelectedItem()));
        }
    }

    private Path ensureMapFeatures() {
        Path destination = home.resolve("mapfeatures");
        // An existing features folder counts as already downloaded, so the download happens only
        // once.
        if (Files.isDirectory(destination.resolve("features"))) {
            return destination;
        }
        System.out.println("Downloading the official BAR map features (trees, 37 MB, only once)...");
        String archive = "https://github.com/beyond-all-reason/mapfeatures/archive/3b791639210dcc4f89875fce712bde8f460d38e1.zip";
        try (ZipInputStream stream = new ZipInputStream(URI.create(archive).toURL().openStream())) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                String name = entry.getName();
                // strip the archive's top-level folder
                int top = name.indexOf('/');
                if (top < 0 || entry.isDirectory()) {
                    continue;
                }
                // Normalizing and checking the prefix drops any entry whose path would land
                // outside the destination folder.
                Path target = destination.resolve(name.substring(top + 1)).normalize();
                if (!target.startsWith(destination)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(stream, target);
            }
            System.out.println("Map features ready.");
            return destination;
        } catch (IOException noNetwork) {
            System.out.println("Could not download the map features, the map gets fir trees: " + noNetwork.getMessage());
            // Null tells the caller the download failed, and the map falls back to fir trees.
            return null;
        }
    }

    private void refreshLibrary(Path select) {
        allMaps.clear();
        Path maps = Path.of(barFolder.getText().trim()).resolve("maps");
        if (Files.isDirectory(maps)) {
            try (Stream<Path> files = Files.list(maps)) {
                files.filter(path -> path.getFileName().toString().endsWith(".sdz"))
                        .sorted(Comparator.comparingLong((Path path) -> path.toFile().lastModified()).reversed())
                        .map(BarLauncher::readEntry)
                        .filter(entry -> entry != null)
                        .forEach(allMaps::add);
            } catch (IOException e) {
                log.append("Could not read the maps folder: " + e.getMessage() + "\n");
            }
            // Archives already read as generated maps are skipped below, so the same file never
            // appears twice.
            List<Path> generated = allMaps.stream().map(MapEntry::archive).toList();
            for (BarInstall.InstalledMap map : BarInstall.listMaps(maps.getParent())) {
                if (!generated.contains(map.archive())) {
                    allMaps.add(new MapEntry(map.archive(), map.name(),
                            map.description() + (map.author().isEmpty() ? "" : " By " + map.author() + "."),
                            List.of(), map.mapFile(), false));
                }
            }
        }
        if (select != null) {
            // The chosen archive may have been rewritten, so its cached thumbnail is dropped and
            // rebuilt.
            thumbnails.remove(select);
        }
        filterLibrary();
        // Selects the entry for the given archive once it is visible after filtering. A null
        // select matches nothing.
        for (int i = 0; i < libraryModel.size(); i++) {
            if (libraryModel.get(i).archive().equals(select)) {
                library.setSelectedIndex(i);
                library.ensureIndexIsVisible(i);
            }
        }
        loadThumbnails();
    }

    private void filterLibrary() {
        // Clearing the model drops the selection, so it is put back afterwards if the entry is
        // still shown.
        MapEntry keep = library.getSelectedValue();
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        libraryModel.clear();
        for (MapEntry entry : allMaps) {
            if (!query.isEmpty() && !(entry.name() + " " + entry.description()).toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            libraryModel.addElement(entry);
        }
        if (keep != null) {
            library.setSelectedValue(keep, false);
        }
        filterCreateList();
    }

    private void filterCreateList() {
        MapEntry keep = createList.getSelectedValue();
        String query = createSearch.getText().trim().toLowerCase(Locale.ROOT);
        createModel.clear();
        // The generator entry is always first and is never filtered or sorted.
        createModel.addElement(GENERATOR_ENTRY);
        List<MapEntry> shown = pickerEntries();
        if (createSort.getSelectedIndex() == 1) {
            // Negating the count sorts the most played maps first, with ties broken by label.
            shown.sort(Comparator.<MapEntry>comparingInt(item -> -playCount(item))
                    .thenComparing(item -> item.label().toLowerCase(Locale.ROOT)));
        } else if (createSort.getSelectedIndex() == 2) {
            shown.sort(Comparator.<MapEntry>comparingInt(item -> {
                OfficialMap info = officialInfo(item);
                // Maps in a pool starting with "popular" rank first, then maps in other pools,
                // then maps with no pools, then maps with no official info.
                return info == null ? 3 : info.pools().stream().anyMatch(pool -> pool.startsWith("popular")) ? 0
                        : info.pools().isEmpty() ? 2 : 1;
            }).thenComparing(item -> item.label().toLowerCase(Locale.ROOT)));
        } else {
            // False sorts before true, so generated maps come first.
            shown.sort(Comparator.comparing((MapEntry item) -> !item.generated())
                    .thenComparing(item -> item.label().toLowerCase(Locale.ROOT)));
        }
        for (MapEntry entry : shown) {
            boolean typeMatch = switch (createFilter.getSelectedIndex()) {
                case 1 -> entry.generated();
                case 2 -> isOfficial(entry);
                case 3 -> entry.archive() != null;
                default -> true;
            };
            if (!typeMatch || !passesFilters(entry)) {
                continue;
            }
            if (!query.isEmpty() && !entry.label().toLowerCase(Locale.ROOT).contains(query)
                    && !entry.name().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            createModel.addElement(entry);
        }
        // When the selected map is filtered out, the nearest shown non-generated map with the same
        // base name is chosen. If several match, the last one in the list wins.
        if (keep != null && keep != GENERATOR_ENTRY && !createModel.contains(keep)) {
            String family = baseName(keep.name());
            keep = null;
            for (int i = 1; i < createModel.size(); i++) {
                if (!createModel.get(i).generated() && baseName(createModel.get(i).name()).equals(family)) {
                    keep = createModel.get(i);
                }
            }
        }
        // Falls back to the generator entry so the list always has a selection.
        createList.setSelectedValue(keep != null && createModel.contains(keep) ? keep : GENERATOR_ENTRY, true);
    }

    private void loadThumbnails() {
        // Works on a copy because allMaps is cleared and refilled on the event thread while this
        // loader runs.
        List<MapEntry> entries = new ArrayList<>(allMaps);
        Thread loader = new Thread(() -> {
            for (MapEntry entry : entries) {
                // Thumbnails are shared with the event thread, hence the concurrent map. An
                // archive already cached is not read again.
                if (thumbnails.containsKey(entry.archive())) {
                    continue;
                }
                BufferedImage picture = readPreview(entry);
                if (picture == null) {
                    continue;
                }
                BufferedImage small = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = small.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // The picture is area-averaged to 320 pixels and then drawn bicubically into 160,
                // which gives smoother results than a single large downscale. ScaledIcon paints it
                // at 52.
                g.drawImage(picture.getScaledInstance(320, 320, Image.SCALE_AREA_AVERAGING), 0, 0, 160, 160, null);
                g.dispose();
                thumbnails.put(entry.archive(), new ScaledIcon(small));
                // Repaints run on the event thread after each thumbnail so icons appear as they
                // load.
                SwingUtilities.invokeLater(() -> {
                    library.repaint();
                    createList.repaint();
                    tiles.repaint();
                });
            }
        }, "thumbnails");
        loader.setDaemon(true);
        loader.start();
    }

    private static MapEntry readEntry(Path archive) {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry info = zip.getEntry("mapinfo.lua");
            if (info == null) {
                return null;
            }
            String lua = new String(zip.getInputStream(info).readAllBytes(), StandardCharsets.UTF_8);
            // Only archives tagged as neroxis output become entries here. Every other archive
            // returns null and reaches the library through BarInstall.listMaps instead.
            if (!lua.contains("generator = \"neroxis\"")) {
                return null;
            }
            Matcher name = Pattern.compile("name = \"([^\"]*)\"").matcher(lua);
            Matcher description = Pattern.compile("description = \"([^\"]*)\"").matcher(lua);
            float mapElmos = 0;
            ZipEntry header = zip.stream().filter(entry -> entry.getName().endsWith(".smf")).findFirst().orElse(null);
            if (header != null) {
                try (InputStream bytes = zip.getInputStream(header)) {
                    byte[] head = bytes.readNBytes(32);
                    // map width in the SMF header, in elmos
                    mapElmos = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(24) * 8f;
                }
            }
            List<float[]> starts = new ArrayList<>();
            Matcher start = Pattern.compile("\\[(\\d+)] = \\{startPos = \\{x = (\\d+), z = (\\d+)}}").matcher(lua);
            // Start positions are stored as fractions of the map width, so they need a width from
            // the SMF header. Without an .smf entry, mapElmos stays 0 and the map gets no start
            // markers rather than dividing by zero.
            while (start.find() && mapElmos > 0) {
                int box = Integer.parseInt(start.group(1));
                Matcher team = Pattern.compile("\\[team" + box + "]\\s*\\{[^}]*allyteam=(\\d+);").matcher(lua);
                // The third value is the ally team read from the matching team block. When that
                // block isn't found, the start box index is used instead, so every start still
                // gets a group.
                starts.add(new float[] {Integer.parseInt(start.group(2)) / mapElmos, Integer.parseInt(start.group(3)) / mapElmos,
                        team.find() ? Integer.parseInt(team.group(1)) : box});
            }
            return new MapEntry(archive, name.find() ? name.group(1) : archive.getFileName().toString(),
                    description.find() ? description.group(1) : "", starts, header != null ? header.getName() : "", true);
        } catch (IOException unreadable) {
            return null;
        }
    }

    private BarInstall.Marks readMarks(MapEntry entry) {
        Path data = Path.of(barFolder.getText().trim());
        return BarInstall.readMarks(data, home.resolve("cache").resolve("minimaps"),
                new BarInstall.InstalledMap(entry.archive(), entry.name(), "", "", entry.mapFile()));
    }

    private BufferedImage readPreview(MapEntry entry) {
        Path data = Path.of(barFolder.getText().trim());
        return BarInstall.readMinimap(data, home.resolve("cache").resolve("minimaps"),
                new BarInstall.InstalledMap(entry.archive(), entry.name(), "", "", entry.mapFile()));
    }

    private void showSelected() {
        MapEntry entry = library.getSelectedValue();
        play.setEnabled(entry != null);
        // Only generated maps can be deleted.
        delete.setEnabled(entry != null && entry.generated());
        if (entry == null) {
            preview.setMap(null, List.of());
            title.setText("No map selected");
            setChips();
            return;
        }
        preview.setMap(readPreview(entry), entry.starts());
        Thread lookup = new Thread(() -> {
            BarInstall.Marks fresh = readMarks(entry);
            SwingUtilities.invokeLater(() -> {
                // The marks load off the event thread. The result is dropped if the selection
                // changed while it was loading.
                if (library.getSelectedValue() == entry) {
                    preview.setMarks(fresh);
                }
            });
        }, "map-marks");
        lookup.setDaemon(true);
        lookup.start();
        title.setText(entry.name().replace('_', ' '));
        List<String> labels = new ArrayList<>();
        Matcher counts = Pattern.compile("(\\d+) players, (\\d+) metal spots, (\\d+) geo vents")
                .matcher(entry.description());
        try {
            // A missing or unreadable archive just leaves out the size chip.
            labels.add("%.0f MB".formatted(Files.size(entry.archive()) / 1e6));
        } catch (IOException ignored) {
        }
        if (counts.find()) {
            labels.add(counts.group(1) + " players");
            labels.add(counts.group(2) + " metal spots");
            labels.add(counts.group(3) + " geo vents");
        }
        // Takes the text after "Start areas: " up to the next period.
        Matcher areaPart = Pattern.compile("Start areas: ([^.]*)\\.").matcher(entry.description());
        if (areaPart.find()) {
            labels.add(areaPart.group(1));
        }
        if (!entry.generated()) {
            labels.add("official BAR map");
        }
        setChips(labels.toArray(new String[0]));
    }

    private void setChips(String... labels) {
        chips.removeAll();
        for (String label : labels) {
            JLabel chip = new JLabel(label) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D pill = (Graphics2D) g;
                    pill.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    pill.setColor(CARD);
                    // An arc equal to the height rounds both ends into a pill. The border is drawn
                    // one pixel inside so it isn't clipped.
                    pill.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                    pill.setColor(CARD_BORDER);
                    pill.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
                    super.paintComponent(g);
                }
            };
            chip.setForeground(TEXT);
            chip.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
            chips.add(chip);
        }
        chips.revalidate();
        chips.repaint();
    }

    private void deleteSelected() {
        MapEntry entry = library.getSelectedValue();
        if (entry == null || JOptionPane.showConfirmDialog(frame, "Delete " + entry.name() + "?",
                "Delete map", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            Files.deleteIfExists(entry.archive());
        } catch (IOException locked) {
            log.append("Could not delete the map, is BAR using it? " + locked.getMessage() + "\n");
        }
        // Reloads the library even when the delete failed, so the list matches what is on disk.
        refreshLibrary(null);
    }

    private void openFolder() {
        try {
            Desktop.getDesktop().open(Path.of(barFolder.getText().trim()).resolve("maps").toFile());
        } catch (Exception e) {
            log.append("Could not open the folder: " + e.getMessage() + "\n");
        }
    }

    private static Path newestArchive(Path maps) {
        try (Stream<Path> files = Files.list(maps)) {
            // Returns the most recently modified .sdz file, or null if there is none or the folder
            // can't be listed.
            return files.filter(path -> path.getFileName().toString().endsWith(".sdz"))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified()))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private boolean startEngine(Path script) {
        return startEngine(script, null);
    }
}
