package com.calritra.neroxis.generator.bar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

final class LobbyUi implements LobbyClient.Listener {
    private final Host host;
    private static final Color ERROR = new Color(255, 96, 84);
    private final LobbyClient client = new LobbyClient(this);
    private final Properties settings = new Properties();
    private final JTabbedPane dockTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT) {
        @Override
        public void setTitleAt(int index, String title) {
            super.setTitleAt(index, title);
            fitDockTabs();
        }
    };
    /** The room view: the gameboard and everything around it. */
    private final BarLauncher.BackgroundPanel room = new BarLauncher.BackgroundPanel(new BorderLayout(14, 12));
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
    private final JLabel boxStatus = new JLabel(" ");
    /** Spectators collect in their own panel instead of filling a team. */
    private final JPanel spectatorPanel = new JPanel();
    private final JLabel spectatorTitle = new JLabel("Spectators");
    /** Play and Spectate are exclusive. */
    private JToggleButton playToggle;
    private final JLabel optionsLabel = new JLabel(" ");
    private String boss;
    private List<ModOptions.Option> gameOptions;
    private final JProgressBar generatingBar = new JProgressBar(0, 100);
    /** A poll is shown persistently until it is answered, not as a log line. */
    private final JPanel voteBar = new BarLauncher.Surface(new BorderLayout(12, 0),
        new Color(0x34, 0x2C, 0x1E), 16);
    private final JLabel voteText = new JLabel(" ");
    private final JComboBox<Integer> teamSize = new JComboBox<>(new Integer[] {
        1, 2, 3, 4, 5, 6, 7, 8 });
    private final JComboBox<Integer> teamCount = new JComboBox<>(new Integer[] {
        2, 3, 4, 5, 6, 7, 8 });
    private final JLabel formatLabel = new JLabel(" ");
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
        // Only the width of 206 matters here; in the east slot of a border layout the height
        // follows the row.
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
            // The combined limit is 16 start positions: 4 per team with 4 teams gives 16 and
            // passes, while 3 per team with 6 teams gives 18 and shows the warning in the error
            // color.
            formatLabel.setForeground(size * count > 16 ? ERROR : BarLauncher.MUTED);
            formatLabel.setText(size * count > 16
                ? "Up to 16 start positions in total"
                : String.join("v", Collections.nCopies(count, String.valueOf(size))));
        };
        teamSize.addActionListener(event -> {
            describe.run();
            // A setting is only sent to the room when the combined size still fits in 16, so a
            // format over the limit changes the label but never reaches the host.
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
        // Runs once at build time so the label matches the initial selections (1 per team, 2
        // teams, shown as "1v1") before any combo box fires.
        describe.run();
        for (JComponent control : new JComponent[] {teamCount, teamSize,
            changeMap, advanced}) {
            control.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Matching maximum and preferred sizes stop the vertical box layout from stretching
            // the controls across the panel.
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
        // Hidden until a map is being generated; it occupies no room in the box layout while
        // hidden.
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
        // Each pair holds the button text and the room command it sends unchanged.
        for (String[] action : new String[][] {
            { "Balance", "!balance" }, { "Lock", "!lock" }, { "Unlock", "!unlock" } }) {
            JButton button = new JButton(action[0]);
            button.addActionListener(event -> client.sayBattle(action[1]));
            BarButtonUi.install(button, BarButtonUi.PLAIN);
            balance.add(button);
        }

        // Play starts selected; the button group keeps Play and Spectate mutually exclusive.
        JToggleButton playButton = new JToggleButton("Play", true);
        spectateButton.setText("Spectating");
        ButtonGroup mode = new ButtonGroup();
        mode.add(playButton);
        mode.add(spectateButton);
        playButton.addActionListener(event -> {
            // The last chosen mode is saved to settings before the client is told, so the choice
            // is remembered even if the client call fails.
            settings.setProperty("last.spectator", "false");
            saveSettings();
            client.setPlayer(true);
            readyButton.setEnabled(true);
        });
        spectateButton.addActionListener(event -> {
            /** A spectator has no business in the queue. */
            if (client.queuePosition() > 0) {
                client.leaveQueue();
            }
            settings.setProperty("last.spectator", "true");
            saveSettings();
            client.setPlayer(false);
            // Ready is cleared and locked while spectating; choosing Play again re-enables it but
            // leaves it unselected.
            readyButton.setSelected(false);
            readyButton.setEnabled(false);
        });
        // Kept in a field so the play mode can be switched from outside this method.
        playToggle = playButton;
        readyButton.setText("Ready");
        readyButton.setFont(readyButton.getFont().deriveFont(Font.BOLD, 14f));
        readyButton.addActionListener(event -> client.setReady(readyButton.isSelected()));
        JButton start = new JButton("Start");
        start.setBackground(new Color(0x28, 0x96, 0x3C));
        start.setForeground(Color.WHITE);
        start.setFont(start.getFont().deriveFont(Font.BOLD, 15f));
        start.addActionListener(event -> {
            LobbyClient.Battle battle = client.getJoinedBattle();
            LobbyClient.User founder = battle != null ? client.getUser(battle.founder) : null;
            // When the founder is already in game the button joins the running game instead of
            // sending a start command, and does nothing while the local engine is still running.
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
            // The boss name is compared without regard to case; with no boss known the user is
            // never treated as host and only "!start" is sent.
            boolean host = boss != null && boss.equalsIgnoreCase(client.getUserName());
            client.sayBattle(host && everybodyReady ? "!forcestart" : "!start");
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
        // Each entry holds the label, the selectable values and the command prefix; the chosen
        // value is appended to the prefix, as in "!set balanceMode skill".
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
            // Every selection change, including a reselection by code, sends its command to the
            // room at once.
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
            // The text is sent as typed, empty text included, and the field is then cleared.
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
        // Answering hides the poll bar; it stays visible until one of the two answers is chosen
        // here.
        yes.addActionListener(event -> {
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
        // Zero minimum heights let the divider move all the way to either edge.
        top.setMinimumSize(new Dimension(100, 0));
        bottom.setMinimumSize(new Dimension(100, 0));
        // The split position is kept under the "split.room2" key; the offset of 250 from the
        // bottom and a resize weight of 1.0 hand extra height to the upper part.
        room.add(split(JSplitPane.VERTICAL_SPLIT, top, bottom,
            "split.room2", -250, 1.0), BorderLayout.CENTER);
    }
    /** Shows each value followed by the suffix, centered. */
    private static ListCellRenderer<Object> suffixRenderer(String suffix) {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list,
                    Object value, int index, boolean selected, boolean focused) {
                // The base renderer supplies the selection colors and font; only the text and
                // alignment are changed afterwards.
                JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, selected, focused);
                // A null value is shown as "null" followed by the suffix.
                label.setText(value + suffix);
                label.setHorizontalAlignment(SwingConstants.CENTER);
                return label;
            }
        };
    }
    /** The mod's options, parsed from its archive text on demand. */
    private List<ModOptions.Option> gameOptions() {
        // An empty list is treated as not yet loaded, so a parse that found no options is tried
        // again on the next call.
        if (gameOptions == null || gameOptions.isEmpty()) {
            String lua = host.gameText("modoptions.lua");
            // Without a "modoptions.lua" text the result is an empty list, never null.
            gameOptions = lua != null ? ModOptions.parse(lua) : List.of();
        }
        return gameOptions;
    }
    /** Numbers and booleans compare by value ("0" vs "false" do not mismatch). */
    private static boolean sameValue(String value, String def) {
        // "true" and "false" become "1" and "0" on both sides, so a boolean and its numeric form
        // compare equal.
        String a = value.equals("true") ? "1" : value.equals("false") ? "0" : value;
        String b = def.equals("true") ? "1" : def.equals("false") ? "0" : def;
        if (a.equals(b)) {
            return true;
        }
        try {
            // Values that differ as text may still be equal as numbers, for example "1" and "1.0";
            // if either side is not a number they count as different.
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException ex) {
            return false;
        }
    }
    /**
     * The index must be valid for the dock tabs, since setSelectedIndex rejects one that is out of
     * range.
     */
    void showDockTab(int index) {
        dockTabs.setSelectedIndex(index);
    }
    BarLauncher.PreviewPanel roomPreview() {
        return roomPreview;
    }
}
