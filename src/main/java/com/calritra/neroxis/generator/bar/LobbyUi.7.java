package com.calritra.neroxis.generator.bar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

final class LobbyUi implements LobbyClient.Listener {

    private final Host host;

    private final LobbyClient client = new LobbyClient(this);
    private final BarLauncher.PreviewPanel roomPreview = new BarLauncher.PreviewPanel("Map preview");
    private final JPanel teamsPanel = new JPanel();
    private final JToggleButton readyButton = new JToggleButton("READY");
    private final JPanel spectatorPanel = new JPanel();
    private final JLabel spectatorTitle = new JLabel("Spectators");
    private JToggleButton playToggle;
    /** the room host: only the host may rename the room */
    private String boss;
    private List<ModOptions.Option> gameOptions;
    /** option sections that get no tab in the advanced options dialog */
    private static final List<String> HIDDEN_SECTIONS = List.of("", "options", "modes", "dev", "mapmetadata");

    /** the advanced options dialog: one tab per option section with label : control
     *  rows, and Reset/Apply/Cancel buttons at the bottom. Apply sends every changed
     *  value to the room as a !bSet command. */
    void showAdvancedOptions() {
        List<ModOptions.Option> options = gameOptions();
        if (options.isEmpty()) {
            JOptionPane.showMessageDialog(host.frame(), "The game options could not be read from the BAR installation.");
            return;
        }
        /* current room values, keyed by the lower-case option key */
        Map<String, String> current = client.getModOptions();
        // The dialog is modal except when the screenshot property is set.
        JDialog dialog = new JDialog(host.frame(), "Adv Options", System.getProperty("neroxis.launcher.screenshot") == null);
        JTabbedPane tabs = new JTabbedPane();
        Map<String, JPanel> sections = new LinkedHashMap<>();
        Map<String, Supplier<String>> readers = new LinkedHashMap<>();
        Map<String, Runnable> resets = new LinkedHashMap<>();
        Map<String, String> startValues = new LinkedHashMap<>();
        for (ModOptions.Option option : options) {
            // A section gets a tab only if it is not hidden and at least one option names it as
            // its section, so empty sections show no tab.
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
        // An array so the row counter can be advanced while laying out; rows are counted across
        // all sections, which leaves gaps in each panel's grid but keeps the order.
        int[] row = {0};
        for (ModOptions.Option option : options) {
            JPanel panel = sections.get(option.section());
            // Options whose section has no tab are not shown, and so are never read or sent by
            // Apply.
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
            // Room values are keyed in lower case, so the option key is lowered to find them; an
            // option not set in the room starts at its default.
            String value = current.getOrDefault(option.key().toLowerCase(Locale.ROOT), def);
            // Kept per option so Apply can tell which values the user changed.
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
                    JComboBox<String> combo = new JComboBox<>(option.items().values().toArray(new String[0]));
                    List<String> keys = new ArrayList<>(option.items().keySet());
                    // A current value not among the item keys selects the first item instead of
                    // leaving the box empty.
                    combo.setSelectedIndex(Math.max(0, keys.indexOf(value)));
                    // Items are shown by their display value but sent by their key; the key list
                    // follows the same order as the shown values.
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
        // Reset only puts the controls back to their defaults; nothing is sent until Apply.
        reset.addActionListener(event -> resets.values().forEach(Runnable::run));
        JButton apply = new JButton("Apply");
        apply.setBackground(new Color(40, 150, 60));
        apply.setForeground(Color.WHITE);
        apply.addActionListener(event -> {
            List<String> commands = new ArrayList<>();
            readers.forEach((key, reader) -> {
                String typed = reader.get();
                // Only values that changed since the dialog opened are sent, and only when they
                // are at most 60 word characters, spaces or . : + -; anything else is dropped
                // without notice so it cannot add text to the chat command.
                if (!typed.equals(startValues.get(key)) && typed.matches("[\\w .:+-]{0,60}")) commands.add("!bSet " + key + " " + typed);
            });
            dialog.setVisible(false);
            /* the commands go out one at a time, 900 ms apart */
            int[] next = {0};
            // Sending one command per tick keeps the commands spaced out; the timer stops itself
            // once all are sent or the room has been left, so leaving mid-way drops the rest.
            javax.swing.Timer sender = new javax.swing.Timer(900, null);
            sender.addActionListener(tick -> {
                if (next[0] < commands.size() && client.getJoinedBattle() != null) client.sayBattle(commands.get(next[0]++)); else sender.stop();
            });
            // The first command goes out at once; only the following ones wait 900 ms.
            sender.setInitialDelay(0);
            sender.start();
        });
        JButton cancel = new JButton("Cancel");
        cancel.setBackground(new Color(150, 40, 36));
        cancel.setForeground(Color.WHITE);
        cancel.addActionListener(event -> dialog.setVisible(false));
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
        dialog.setContentPane(content);
        dialog.setSize(900, 640);
        dialog.setLocationRelativeTo(host.frame());
        dialog.setVisible(true);
    }

    /** renames the room via $rename - only the host of the room may do it. The
     *  name keeps only letters, digits, spaces and [ ] < > - + | : and is cut to
     *  40 characters. */
    private void renameRoom() {
        LobbyClient.Battle battle = client.getJoinedBattle();
        if (battle == null) return;
        // With no known host the rename is allowed; otherwise only the host may rename, by
        // case-insensitive name.
        if (boss != null && !boss.equalsIgnoreCase(client.getUserName())) {
            JOptionPane.showMessageDialog(host.frame(), "Only the host of the room (" + boss + ") can rename it.", "Rename the room", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object answer = JOptionPane.showInputDialog(host.frame(),
                "Name of the room\n(letters, digits, spaces and [ ] < > - + | : are possible)", "Rename the room",
                JOptionPane.PLAIN_MESSAGE, null, null, battle.title);
        if (answer == null) return;
        // Characters outside the allowed set are removed and runs of spaces are merged before the
        // 40-character cut, so "a  <b>!!" becomes "a <b>".
        String title = answer.toString().replaceAll("[^A-Za-z0-9 \\[\\]<>+|:-]", "").replaceAll(" +", " ").trim();
        if (title.length() > 40) title = title.substring(0, 40);
        // An empty or unchanged name sends nothing.
        if (title.isEmpty() || title.equals(battle.title)) return;
        client.sayBattle("$rename " + title);
    }

    private void changeMap() {
        // When the host handles the map change itself, the list dialog is skipped.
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
            // Generated maps are requested with !genmap and other maps with !map.
            client.sayBattle(BarLauncher.isGeneratedName(name) ? "!genmap map=" + name : "!map " + name);
        }
    }

    /** the start box row under the room preview: [+] | layout dropdown | [−].
     *  The dropdown sends the matching box command, [+] lets the user draw a box
     *  for one more team and [−] removes the box of the last team. */
    private JComponent buildBoxControls() {
        String[] choices = {"Default Boxes", "Custom Boxes", "East vs West", "North vs South", "NW vs SE", "NE vs SW", "4 Corners", "4 Sides"};
        // Must stay index-aligned with the choices above: the selected index picks the command.
        String[] commands = {"!resetboxes", null, "!split v 25", "!split h 25", "!split c1 25", "!split c2 25", "!split c 25", "!split s 25"};
        JComboBox<String> selector = new JComboBox<>(choices);
        selector.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
                // The icon is picked by looking the shown text up in the choices, so choices and
                // the icon cases must keep the same order; unknown text gives -1 and falls to the
                // last icon.
                int choice = Arrays.asList(choices).indexOf(String.valueOf(value));
                label.setIcon(new BoxLayoutIcon(choice));
                label.setIconTextGap(14);
                return label;
            }
        });
        // Set only around programmatic selection changes; while true, the selector listener clears
        // box drawing but sends nothing.
        boolean[] quiet = {false};
        selector.addActionListener(event -> {
            roomPreview.setBoxDrawing(null);
            // An index of -1 (no selection) falls back to the first command; the null entry for
            // "Custom Boxes" means picking it sends nothing.
            String command = commands[Math.max(0, selector.getSelectedIndex())];
            if (!quiet[0] && command != null) client.sayBattle(command);
        });
        /* the preview gives the box as fractions of 0..1; the command takes 0..200
         * and numbers the teams from 1 */
        roomPreview.setBoxEditing((team, box) -> {
            // The selector is switched to "Custom Boxes" under the quiet flag, so its action
            // listener does not send a box command on top of the !addbox; the flag must be cleared
            // again right after, or later user choices would be silently dropped.
            quiet[0] = true;
            selector.setSelectedIndex(1);
            quiet[0] = false;
            client.sayBattle(String.format(Locale.ROOT, "!addbox %d %d %d %d %d", Math.round(box[0] * 200), Math.round(box[1] * 200), Math.round(box[2] * 200), Math.round(box[3] * 200), team + 1));
        });
        JButton add = new JButton("+");
        add.setToolTipText("Draw a start box for one more team: drag on the map");
        add.addActionListener(event -> {
            // The new box goes to the team after the current count of start boxes, numbered from 1
            // and capped at 16; the value is fixed when [+] is pressed, not when the drag ends.
            int team = Math.min(16, client.getStartBoxes().size() + 1);
            quiet[0] = true;
            selector.setSelectedIndex(1);
            quiet[0] = false;
            // The drawing callback clears itself after one box, so each press of [+] adds at most
            // one box.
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
            // Start box keys are 0-based team indexes; the highest one is cleared, sent as key +
            // 1. With no boxes nothing is sent.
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
        List<LobbyClient.Participant> all = client.getParticipants();
        /* every start box gets a team section, at least two sections in all */
        int teamBoxes = Math.max(2, client.getStartBoxes().size());
        List<LobbyClient.Participant> spectators = new ArrayList<>();
        Map<Integer, List<LobbyClient.Participant>> byTeam = new TreeMap<>();
        for (int team = 0; team < teamBoxes; team++) byTeam.put(team, new ArrayList<>());
        for (LobbyClient.Participant participant : all) {
            // The room founder is left out of both the teams and the spectators.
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
            left.add(smallButton("Add AI", () -> client.addBot(team)));
            left.add(smallButton("Join", () -> {
                // Joining a team also switches to playing and enables READY before asking the
                // server for the team.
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
            section.add(Box.createVerticalGlue());
            teamsPanel.add(section);
        }
        teamsPanel.revalidate();
        teamsPanel.repaint();
        spectatorTitle.setText("Spectators   " + spectators.size());
        spectatorPanel.removeAll();
        List<String> queue = client.getJoinQueue();
        if (!queue.isEmpty()) {
            StringBuilder line = new StringBuilder("<html><span style='color:#ffce40'><b>Join queue</b></span>");
            for (int i = 0; i < queue.size(); i++) {
                // The current user is shown in bold in the join queue, matched case-insensitively.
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

    private static JButton smallButton(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setFont(button.getFont().deriveFont(11.5f));
        button.setMargin(new Insets(1, 12, 1, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A null action gives a button that does nothing.
        if (action != null) button.addActionListener(event -> action.run());
        BarButtonUi.install(button, BarButtonUi.PLAIN);
        return button;
    }
}
