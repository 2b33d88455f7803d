package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The keys of the game drawn on a keyboard, with what each does, and changing single keys.
 * Clicking a key selects it; the box below gives it another action or none. The keyboard shows
 * one layer at a time: the key alone, or with Ctrl, Shift or Alt held.
 *
 * It reads these files of the game. common/configs/keybind_catalog.json is an array of the actions
 * the game knows, in menu order, as {"id": "attack", "section": "Orders"}.
 * common/configs/keybind_defaults.json is an object of key to action id, as {"A": "attack",
 * "Ctrl+A": "select_all"}; a key is written as it is named on the keyboard below (letters in upper
 * case, "F1", "Esc", "Space", "Up" ...), after the modifiers "Ctrl+", "Shift+", "Alt+" in that
 * order. language/en/commands.json and language/en/interface.json are objects of action id to its
 * English name; an action that neither names is shown by its id.
 *
 * The player's keys are kept in keybinds.json (USER_FILE) in the data folder, which the game reads
 * over its defaults: an object like the defaults holding only the keys that differ from them, where
 * null means the key does nothing. The editor reads it each time it opens, so changes not saved are
 * dropped on closing.
 */
final class KeybindEditor {

    static final String USER_FILE = "keybinds.json";

    private static final Color SAVED = new Color(0x5C, 0xD6, 0x6E);
    private static final Color ERROR = new Color(0xFF, 0x60, 0x54);
    /** Colours of the sections, in the order the catalog first names them. */
    private static final Color[] SECTION_COLOURS = {new Color(240, 150, 46), new Color(74, 158, 255),
        new Color(92, 214, 110), new Color(190, 120, 255), new Color(54, 190, 200), new Color(255, 96, 140),
        new Color(230, 210, 80)};

    /** The keys held with another key to make a layer; they take no action themselves. */
    private static final List<String> MODIFIERS = List.of("Ctrl", "Shift", "Alt");
    private static final List<String> UNBOUND = List.of("Ctrl", "Shift", "Alt", "Win", "Menu");

    /**
     * The keyboard, a row a line: key names, "name:width" for a key wider than one unit, and
     * "~width" for a gap.
     */
    private static final String[] ROWS = {
        "Esc ~1 F1 F2 F3 F4 ~0.5 F5 F6 F7 F8 ~0.5 F9 F10 F11 F12 ~0.25 Print ScrollLock Pause",
        "` 1 2 3 4 5 6 7 8 9 0 - = Backspace:2 ~0.25 Insert Home PageUp",
        "Tab:1.5 Q W E R T Y U I O P [ ] \\:1.5 ~0.25 Delete End PageDown",
        "CapsLock:1.75 A S D F G H J K L ; ' Enter:2.25",
        "Shift:2.25 Z X C V B N M , . / Shift:2.75 ~1.25 Up",
        "Ctrl:1.25 Win:1.25 Alt:1.25 Space:6.25 Alt:1.25 Win:1.25 Menu:1.25 Ctrl:1.25 ~0.25 Left Down Right"
    };

    private record Cap(String name, double x, double y, double width) {
    }

    private static final List<Cap> CAPS = new ArrayList<>();

    static {
        for (int row = 0; row < ROWS.length; row++) {
            // The function keys stand a quarter unit above the rest.
            double x = 0;
            double y = row == 0 ? 0 : row + 0.25;
            for (String token : ROWS[row].split(" ")) {
                int colon = token.lastIndexOf(':');
                if (token.length() > 1 && token.startsWith("~")) {
                    x += Double.parseDouble(token.substring(1));
                    continue;
                }
                double width = colon > 0 ? Double.parseDouble(token.substring(colon + 1)) : 1;
                CAPS.add(new Cap(colon > 0 ? token.substring(0, colon) : token, x, y, width));
                x += width;
            }
        }
    }

    /** Pixels of one key unit, the gap between keys and the margin around the keyboard. */
    private static final int UNIT = 56;
    private static final int GAP = 4;
    private static final int MARGIN = 14;

    private final JFrame owner;
    private final Path barData;
    private final Path file;
    /** Action ids in menu order; actions bound but not in the catalog are added at the end. */
    private final List<String> ids = new ArrayList<>();
    private final Map<String, String> sections = new HashMap<>();
    private final List<String> sectionOrder = new ArrayList<>();
    private final Map<String, String> names = new HashMap<>();
    /** The game's keys: key to action id, null for none. */
    private final Map<String, String> defaults;
    /** The keys as they are now: the defaults with the player's file and unsaved changes over them. */
    private final Map<String, String> keys = new LinkedHashMap<>();

    /** "" or a modifier with "+": the layer the keyboard shows. */
    private String layer = "";
    /** The key picked on the keyboard, or null. */
    private String selected;

    private JDialog dialog;
    private JComponent keyboard;
    private JLabel keyLabel;
    private JComboBox<String> actionBox;
    private JLabel defaultLabel;
    private JButton useDefault;
    private JLabel status;
    /** Set while the action box is filled by code, so its listener changes no key. */
    private boolean filling;

    private Font barFont;
    private boolean barFontLooked;

    KeybindEditor(JFrame owner, Path barData, String catalog, String defaults, String commands,
            String interfaceText) {
        this.owner = owner;
        this.barData = barData;
        this.file = barData.resolve(USER_FILE);
        for (String[] action : actions(catalog)) {
            ids.add(action[0]);
            sections.put(action[0], action[1]);
            if (!sectionOrder.contains(action[1])) {
                sectionOrder.add(action[1]);
            }
        }
        this.defaults = Objects.requireNonNullElse(bindings(defaults), Map.of());
        // Where both language files name an action, commands.json wins.
        for (String text : new String[] {interfaceText, commands}) {
            if (parsed(text) instanceof Map<?, ?> map) {
                map.forEach((id, name) -> {
                    if (name instanceof String value) {
                        names.put((String) id, value);
                    }
                });
            }
        }
        load();
    }

    /** Whether the catalog names at least one action and the defaults are a JSON object. */
    static boolean available(String catalog, String defaults) {
        return !actions(catalog).isEmpty() && bindings(defaults) != null;
    }

    void show(boolean modal) {
        if (dialog == null) {
            build();
        } else if (dialog.isVisible()) {
            dialog.toFront();
            return;
        }
        load();
        status.setText(" ");
        refresh();
        dialog.setModal(modal);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /** Gives a key another action, or none for null. Nothing is written until {@link #save()}. */
    void bind(String key, String action) {
        if (action == null) {
            keys.remove(key);
        } else {
            keys.put(key, action);
        }
    }

    /** Writes the keys that differ from the game's defaults to the player's file. */
    void save() throws IOException {
        Set<String> all = new LinkedHashSet<>(defaults.keySet());
        all.addAll(keys.keySet());
        StringBuilder out = new StringBuilder("{");
        for (String key : all) {
            String action = keys.get(key);
            if (!Objects.equals(action, defaults.get(key))) {
                out.append(out.length() > 1 ? ",\n  " : "\n  ").append(quote(key)).append(": ")
                        .append(action == null ? "null" : quote(action));
            }
        }
        Files.writeString(file, out.append(out.length() > 1 ? "\n}\n" : "}\n"));
    }

    // The defaults, then the player's file over them. A file that cannot be read or is no JSON
    // object is passed over.
    private void load() {
        keys.clear();
        defaults.forEach(this::bind);
        try {
            Map<String, String> own = Files.isRegularFile(file) ? bindings(Files.readString(file)) : null;
            if (own != null) {
                own.forEach(this::bind);
            }
        } catch (IOException ignored) {
        }
    }

    private static Object parsed(String json) {
        try {
            return json == null ? null : MiniJson.parse(json);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The catalog's actions as {id, section}; empty when the text is missing or of another form. */
    private static List<String[]> actions(String catalog) {
        List<String[]> out = new ArrayList<>();
        if (parsed(catalog) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map && map.get("id") instanceof String id && !id.isEmpty()) {
                    out.add(new String[] {id, map.get("section") instanceof String section ? section : "Other"});
                }
            }
        }
        return out;
    }

    /** Key to action id (null for none) with the keys spelt as on the keyboard, or null for no object. */
    private static Map<String, String> bindings(String json) {
        if (!(parsed(json) instanceof Map<?, ?> map)) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        map.forEach((key, action) -> {
            if (action == null || action instanceof String) {
                out.put(key((String) key), (String) action);
            }
        });
        return out;
    }

    /** "ctrl+a" becomes "Ctrl+A": modifiers in a fixed order, key names in the keyboard's spelling. */
    private static String key(String written) {
        // A '+' followed by something splits, so "Ctrl++" keeps "+" as its key.
        String[] parts = written.trim().split("\\+(?=.)");
        StringBuilder out = new StringBuilder();
        for (String modifier : MODIFIERS) {
            for (int i = 0; i < parts.length - 1; i++) {
                if (parts[i].trim().equalsIgnoreCase(modifier)) {
                    out.append(modifier).append('+');
                    break;
                }
            }
        }
        String name = parts[parts.length - 1].trim();
        for (Cap cap : CAPS) {
            if (cap.name().equalsIgnoreCase(name)) {
                name = cap.name();
            }
        }
        return out.append(name).toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private String name(String action) {
        return names.getOrDefault(action, action);
    }

    private Color colour(String action) {
        int section = sectionOrder.indexOf(sections.get(action));
        return section < 0 ? BarLauncher.MUTED : SECTION_COLOURS[section % SECTION_COLOURS.length];
    }

    private void build() {
        dialog = new JDialog(owner, "Keys of the game", false);
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        keyboard = new Keyboard();

        JLabel hint = new JLabel("Click a key to see what it does and to give it another action.");
        hint.setForeground(BarLauncher.MUTED);
        JPanel layers = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        layers.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (String[] choice : new String[][] {{"", "Key alone"}, {"Ctrl+", "Ctrl +"}, {"Shift+", "Shift +"},
                {"Alt+", "Alt +"}}) {
            JToggleButton toggle = new JToggleButton(choice[1], choice[0].equals(layer));
            BarButtonUi.install(toggle, button -> button.isSelected() ? BarButtonUi.ACTION : BarButtonUi.PLAIN);
            toggle.setPreferredSize(new Dimension(100, 30));
            toggle.addActionListener(event -> {
                layer = choice[0];
                refresh();
            });
            group.add(toggle);
            layers.add(toggle);
        }
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.setBorder(BorderFactory.createEmptyBorder(12, MARGIN, 0, MARGIN));
        top.add(hint, BorderLayout.WEST);
        top.add(layers, BorderLayout.EAST);

        keyLabel = new JLabel();
        keyLabel.setForeground(BarLauncher.ACCENT);
        keyLabel.setFont(font(keyLabel.getFont(), 15f));
        keyLabel.setPreferredSize(new Dimension(140, 30));
        actionBox = new JComboBox<>();
        actionBox.setPreferredSize(new Dimension(340, 30));
        actionBox.setMaximumRowCount(20);
        actionBox.addActionListener(event -> {
            int index = actionBox.getSelectedIndex();
            if (filling || selected == null || index < 0) {
                return;
            }
            // Entry 0 is "nothing"; the others follow ids.
            bind(layer + selected, index == 0 ? null : ids.get(index - 1));
            status.setForeground(BarLauncher.MUTED);
            status.setText("Changed, not saved yet.");
            describe();
        });
        useDefault = new JButton("Use default");
        BarButtonUi.install(useDefault, BarButtonUi.PLAIN);
        useDefault.addActionListener(event -> {
            bind(layer + selected, defaults.get(layer + selected));
            refresh();
        });
        defaultLabel = new JLabel();
        defaultLabel.setForeground(BarLauncher.MUTED);
        JPanel pick = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        pick.setOpaque(false);
        pick.add(keyLabel);
        pick.add(actionBox);
        pick.add(useDefault);
        pick.add(defaultLabel);

        status = new JLabel(" ");
        JButton saveButton = new JButton("Save");
        BarButtonUi.install(saveButton, BarButtonUi.POSITIVE);
        saveButton.addActionListener(event -> {
            try {
                save();
                status.setForeground(SAVED);
                status.setText("Saved. The game uses these keys from its next start.");
            } catch (IOException | RuntimeException failed) {
                status.setForeground(ERROR);
                status.setText("The keys could not be saved: " + failed.getMessage());
            }
            status.setToolTipText(file.toString());
        });
        JButton close = new JButton("Close");
        BarButtonUi.install(close, BarButtonUi.PLAIN);
        close.addActionListener(event -> dialog.setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        for (JButton button : new JButton[] {useDefault, saveButton, close}) {
            button.setPreferredSize(new Dimension(button == useDefault ? 120 : 100, 32));
            button.setFont(button.getFont().deriveFont(Font.BOLD, 13f));
        }
        buttons.add(saveButton);
        buttons.add(close);
        JPanel foot = new JPanel(new BorderLayout());
        foot.setOpaque(false);
        foot.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        foot.add(status, BorderLayout.CENTER);
        foot.add(buttons, BorderLayout.EAST);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.setBorder(BorderFactory.createEmptyBorder(0, MARGIN - 10, 14, MARGIN - 10));
        bottom.add(pick, BorderLayout.NORTH);
        bottom.add(foot, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(BarLauncher.BACKGROUND);
        content.add(top, BorderLayout.NORTH);
        content.add(keyboard, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
    }

    // Fills the row below the keyboard for the selected key of the layer shown.
    private void refresh() {
        String key = selected == null ? null : layer + selected;
        String action = key == null ? null : keys.get(key);
        if (action != null && !ids.contains(action)) {
            ids.add(action);
        }
        filling = true;
        actionBox.removeAllItems();
        actionBox.addItem("nothing");
        for (String id : ids) {
            actionBox.addItem(name(id) + (sections.containsKey(id) ? "   \u00b7  " + sections.get(id) : ""));
        }
        actionBox.setSelectedIndex(action == null ? 0 : ids.indexOf(action) + 1);
        filling = false;
        actionBox.setEnabled(key != null);
        describe();
    }

    // The key's name, its default and the keyboard, after the key or its action changed.
    private void describe() {
        String key = selected == null ? null : layer + selected;
        String action = key == null ? null : keys.get(key);
        keyLabel.setText(key == null ? "Pick a key" : key.replace("+", " + "));
        String standard = key == null ? null : defaults.get(key);
        useDefault.setEnabled(key != null && !Objects.equals(action, standard));
        defaultLabel.setText(key == null ? " " : "Default: " + (standard == null ? "nothing" : name(standard)));
        keyboard.repaint();
    }

    private Font font(Font fallback, float size) {
        // The menu's font is looked up once; without it the fallback is used.
        if (!barFontLooked) {
            barFontLooked = true;
            byte[] bytes = BarInstall.readMenuFile(barData, "fonts/poppins-medium.otf");
            if (bytes != null) {
                try {
                    barFont = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(bytes));
                } catch (FontFormatException | IOException ignored) {
                    barFont = null;
                }
            }
        }
        return (barFont != null ? barFont : fallback).deriveFont(size);
    }

    // Splits text into at most `lines` lines of the width, ending a cut line with an ellipsis.
    private static List<String> wrap(String text, FontMetrics metrics, int width, int lines) {
        List<String> out = new ArrayList<>();
        String line = "";
        for (String word : text.trim().split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (line.isEmpty() || metrics.stringWidth(longer) <= width) {
                line = longer;
            } else {
                out.add(line);
                line = word;
            }
        }
        out.add(line);
        if (out.size() > lines) {
            out = new ArrayList<>(out.subList(0, lines));
            out.set(lines - 1, out.get(lines - 1) + "\u2026");
        }
        for (int i = 0; i < out.size(); i++) {
            String cut = out.get(i);
            while (metrics.stringWidth(cut) > width && cut.length() > 2) {
                cut = cut.substring(0, cut.length() - (cut.endsWith("\u2026") ? 2 : 1)) + "\u2026";
            }
            out.set(i, cut);
        }
        return out;
    }

    /** The drawn keyboard: each key with its name, its action and a stripe in its section's colour. */
    @SuppressWarnings("serial")
    private final class Keyboard extends JComponent {

        private static final double KEYS_WIDE = 18.25;
        private static final double KEYS_HIGH = 6.25;

        Keyboard() {
            setPreferredSize(new Dimension((int) (KEYS_WIDE * UNIT) + 2 * MARGIN, (int) (KEYS_HIGH * UNIT) + 2 * MARGIN + 26));
            // An empty tip registers the component, so getToolTipText(MouseEvent) is asked.
            setToolTipText("");
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    Cap cap = capAt(event.getPoint());
                    if (cap != null && !UNBOUND.contains(cap.name())) {
                        selected = cap.name();
                        refresh();
                    }
                }
            });
        }

        private Cap capAt(Point point) {
            for (Cap cap : CAPS) {
                int x = MARGIN + (int) Math.round(cap.x() * UNIT);
                int y = MARGIN + (int) Math.round(cap.y() * UNIT);
                if (point.x >= x && point.x < x + cap.width() * UNIT - GAP && point.y >= y && point.y < y + UNIT - GAP) {
                    return cap;
                }
            }
            return null;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            Cap cap = capAt(event.getPoint());
            if (cap == null || UNBOUND.contains(cap.name())) {
                return null;
            }
            String action = keys.get(layer + cap.name());
            return layer + cap.name() + ": " + (action == null ? "nothing" : name(action) + "  (" + action + ")");
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(BarLauncher.BACKGROUND);
            g.fillRect(0, 0, getWidth(), getHeight());
            Font small = font(getFont(), 10f);
            for (Cap cap : CAPS) {
                int x = MARGIN + (int) Math.round(cap.x() * UNIT);
                int y = MARGIN + (int) Math.round(cap.y() * UNIT);
                int width = (int) Math.round(cap.width() * UNIT) - GAP;
                int height = UNIT - GAP;
                boolean unbound = UNBOUND.contains(cap.name());
                String key = layer + cap.name();
                String action = unbound ? null : keys.get(key);
                // The modifier of the layer shown is lit, as if held.
                g.setColor(unbound && layer.equals(cap.name() + "+") ? new Color(96, 60, 24)
                        : unbound ? new Color(22, 24, 30) : BarLauncher.CARD);
                g.fillRoundRect(x, y, width, height, 8, 8);
                if (action != null) {
                    g.setColor(colour(action));
                    g.fillRect(x + 6, y + height - 6, width - 12, 3);
                }
                boolean picked = cap.name().equals(selected);
                g.setColor(picked ? BarLauncher.ACCENT : BarLauncher.CARD_BORDER);
                g.setStroke(new BasicStroke(picked ? 2f : 1f));
                g.drawRoundRect(x, y, width, height, 8, 8);
                // A dot marks a key that differs from the game's default.
                if (!unbound && !Objects.equals(action, defaults.get(key))) {
                    g.setColor(BarLauncher.ACCENT);
                    g.fillOval(x + width - 10, y + 5, 6, 6);
                }
                // The key's name shrinks until it fits.
                float size = 12f;
                g.setFont(font(getFont(), size));
                while (size > 7f && g.getFontMetrics().stringWidth(cap.name()) > width - 12) {
                    g.setFont(font(getFont(), size -= 0.5f));
                }
                g.setColor(action != null ? BarLauncher.TEXT : BarLauncher.MUTED);
                g.drawString(cap.name(), x + 6, y + 15);
                if (action != null) {
                    // The action's text shrinks a little so that its longest word fits.
                    size = 10f;
                    g.setFont(font(getFont(), size));
                    String longest = "";
                    for (String word : name(action).split("\\s+")) {
                        longest = word.length() > longest.length() ? word : longest;
                    }
                    while (size > 8f && g.getFontMetrics().stringWidth(longest) > width - 10) {
                        g.setFont(font(getFont(), size -= 0.5f));
                    }
                    g.setColor(new Color(0xBE, 0xC4, 0xD0));
                    int line = y + 29;
                    for (String text : wrap(name(action), g.getFontMetrics(), width - 10, 2)) {
                        g.drawString(text, x + 5, line);
                        line += 12;
                    }
                }
            }
            // The legend: a swatch and the name of each section.
            g.setFont(small);
            int x = MARGIN;
            int y = MARGIN + (int) (KEYS_HIGH * UNIT) + 14;
            for (int i = 0; i < sectionOrder.size(); i++) {
                g.setColor(SECTION_COLOURS[i % SECTION_COLOURS.length]);
                g.fillRect(x, y - 8, 10, 10);
                g.setColor(BarLauncher.MUTED);
                g.drawString(sectionOrder.get(i), x + 15, y + 1);
                x += 30 + g.getFontMetrics().stringWidth(sectionOrder.get(i));
            }
            g.setColor(BarLauncher.ACCENT);
            g.fillOval(x, y - 7, 6, 6);
            g.setColor(BarLauncher.MUTED);
            g.drawString("changed from the game's default", x + 12, y + 1);
            g.dispose();
        }
    }
}
