package com.calritra.neroxis.generator.bar;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * The lobby part of the launcher, including its settings tab. Talks to {@link LobbyClient}.
 */
final class LobbyUi implements LobbyClient.Listener {

    private static final Color ERROR = new Color(0xff6054);

    private final Host host;
    private final LobbyClient client = new LobbyClient(this);
    private final Properties settings = new Properties();

    private final JList<String> playerList = new JList<>(playerModel);
    private final JList<String> friendList = new JList<>(friendModel);

    private final JTextPane chat = chatPane();
    private final JTextField chatInput = new JTextField();
    private final Properties playerNotes = new Properties();
    private boolean playerNotesLoaded;
    private final JComboBox<String> displayChoice = new JComboBox<>();
    private boolean displayUpdating;

    private JComponent buildSettingsTab() {
        JPanel rows = new JPanel(new GridBagLayout());
        rows.setOpaque(false);
        // A one-element array so the lambda below can advance the row counter; a local int could
        // not be changed from inside it.
        int[] row = {0};
        BiConsumer<String, JComponent> add = (name, value) -> {
            GridBagConstraints label = new GridBagConstraints();
            label.gridx = 0;
            label.gridy = row[0];
            label.anchor = GridBagConstraints.WEST;
            label.insets = new Insets(7, 0, 7, 10);
            GridBagConstraints field = new GridBagConstraints();
            field.gridx = 1;
            // Post-increment: the label and the field share this row, and the next setting starts
            // one row lower.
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
                // The control takes its own row under the name, so a non-checkbox setting uses two
                // grid rows, e.g. rows 0 and 1, and the next setting starts at row 2.
                field.gridy = row[0]++;
                field.gridwidth = 2;
                field.insets = new Insets(0, 0, 8, 0);
                text.setForeground(BarLauncher.MUTED);
            }
            rows.add(text, label);
            rows.add(value, field);
        };
        String[] displays = {"fullscreen", "maximized", "window"};
        displayChoice.setModel(new DefaultComboBoxModel<>(
                new String[] {"Full screen (borderless)", "Window, maximized", "Window"}));
        // indexOf gives -1 for a stored value not in the list; Math.max turns that into 0, the
        // full screen entry, rather than letting setSelectedIndex reject it.
        displayChoice.setSelectedIndex(Math.max(0,
                java.util.Arrays.asList(displays).indexOf(setting("display", "window"))));
        displayChoice.setToolTipText("Full screen has no window frame and covers the screen, "
                + "other programs stay reachable with alt-tab. F11 switches as well.");
        List<String> screens = host.screenNames();
        JComboBox<String> screenChoice = new JComboBox<>(screens.toArray(String[]::new));
        int savedScreen = settingNumber("screen", -1);
        // A saved index outside the current list of screens, e.g. after a monitor was unplugged,
        // is ignored and the box keeps its first entry.
        if (savedScreen >= 0 && savedScreen < screens.size()) {
            screenChoice.setSelectedIndex(savedScreen);
        }
        displayChoice.addActionListener(event -> {
            // Set while the combo box is changed from code, so the selection change is not sent
            // back to the host as a new display choice.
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
        brightness.addChangeListener(event -> {
            // The brightness is applied on every step of a drag, but it is only written to disk
            // once the drag ends, so saving does not run for every intermediate value.
            host.setBackgroundBrightness(brightness.getValue());
            if (!brightness.getValueIsAdjusting()) {
                settings.setProperty("background", String.valueOf(brightness.getValue()));
                saveSettings();
            }
        });
        add.accept("Background brightness", brightness);
        JSlider volume = new JSlider(0, 100, soundVolume());
        volume.addChangeListener(event -> {
            // Both saving and the sample tone wait for the end of the drag, so a drag plays the
            // tone once, at the final volume.
            if (!volume.getValueIsAdjusting()) {
                settings.setProperty("soundvolume", String.valueOf(volume.getValue()));
                saveSettings();
                Sounds.message(volume.getValue());
            }
        });
        add.accept("Notification volume", volume);
        // A stored size outside 10..20 is clamped into range first, so the slider always starts
        // inside its bounds.
        JSlider chatFont = new JSlider(10, 20, Math.max(10, Math.min(20, settingNumber("chatfont", 13))));
        chatFont.addChangeListener(event -> {
            // The property is set on every step so applyChatFont can read the new size during a
            // drag; only the write to disk waits for the release.
            settings.setProperty("chatfont", String.valueOf(chatFont.getValue()));
            applyChatFont();
            if (!chatFont.getValueIsAdjusting()) {
                saveSettings();
            }
        });
        add.accept("Chat font size", chatFont);
        // The overall interface size, stored as a percentage and used from the next start.
        JComboBox<String> scale = new JComboBox<>(new String[] {"100 %", "110 %", "125 %", "150 %", "175 %"});
        // The label is rebuilt from the stored number, e.g. 125 gives "125 %". A number that is
        // not in the list matches no entry and does not change the selection.
        scale.setSelectedItem(settingNumber("uiscale", 100) + " %");
        scale.setToolTipText("Size of the whole interface, used from the next start of the launcher");
        scale.addActionListener(event -> {
            // Stored without the " %" suffix, e.g. "150 %" is saved as "150", the form read back
            // above.
            settings.setProperty("uiscale", String.valueOf(scale.getSelectedItem()).replace(" %", ""));
            saveSettings();
        });
        add.accept("Interface scale (restart)", scale);
        String[] states = {"last", "player", "spectator"};
        JComboBox<String> joinState = new JComboBox<>(new String[] {"Remember last", "Player", "Spectator"});
        joinState.setSelectedIndex(Math.max(0,
                java.util.Arrays.asList(states).indexOf(setting("joinstate", "last"))));
        joinState.addActionListener(event -> {
            // The index is used directly, since only the three fixed entries can be selected and
            // they line up with states.
            settings.setProperty("joinstate", states[joinState.getSelectedIndex()]);
            saveSettings();
        });
        add.accept("Battle join state", joinState);
        String[] backgrounds = {"eclipse", "battlefield", "wartable", "orbit", "bar", "none"};
        JComboBox<String> background = new JComboBox<>(new String[] {"Eclipse art (changes per room)",
                "Eclipse: Battlefield", "Eclipse: War table", "Eclipse: Orbit",
                "Beyond All Reason artwork", "None"});
        background.setSelectedIndex(Math.max(0,
                java.util.Arrays.asList(backgrounds).indexOf(setting("room.background", "wartable"))));
        background.addActionListener(event -> {
            settings.setProperty("room.background", backgrounds[background.getSelectedIndex()]);
            saveSettings();
            updateArtwork();
        });
        add.accept("Room background", background);
        JButton hotkeys = new JButton("Shortcut keys...");
        hotkeys.setToolTipText("The keys of the game on a keyboard, and changing single keys");
        hotkeys.addActionListener(event -> showKeybinds(true));
        add.accept("Keys of the game", hotkeys);
        // Each row is the setting key, the label, the default as text, and which view to refresh
        // after a change: "room", "users" or null for none.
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
                if (toggle[0].equals("login.auto") && !box.isSelected()) {
                    // Switching off automatic sign-in also drops the stored login, so it is not
                    // kept for later use.
                    settings.remove("login");
                }
                saveSettings();
                // The room view is only rebuilt while inside a battle; outside one there is no
                // room showing these flags or ratings.
                if ("room".equals(toggle[3]) && client.getJoinedBattle() != null) {
                    updateRoom();
                } else if ("users".equals(toggle[3])) {
                    onUsersChanged();
                }
            });
            add.accept((String) toggle[1], box);
        }
        // Sizes the chat from the stored setting once when the tab is built.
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
        // Applies the stored brightness once when the tab is built, before the slider has been
        // moved.
        host.setBackgroundBrightness(backgroundBrightness());
        return tab;
    }

    /** A panel that is as wide as the scrolling area, so the rows wrap to it instead of out of view. */
    private static final class WidthTrackingPanel extends JPanel implements javax.swing.Scrollable {

        WidthTrackingPanel(LayoutManager layout) {
            super(layout);
        }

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
            // A page scroll keeps 36 pixels of the old view in sight, but moves at least one unit
            // of 18 on a very short view.
            return Math.max(18, visible.height - 36);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width is what keeps the rows inside the visible width,
            // together with the horizontal scroll bar being switched off.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Not tracking the height lets the panel grow taller than the view, so the vertical
            // scroll bar takes the extra rows.
            return false;
        }
    }

    /** The background brightness setting, 0..100. */
    private int backgroundBrightness() {
        try {
            // A missing value falls back to 75 and anything outside 0..100 is clamped, e.g. 140
            // gives 100.
            return Math.max(0, Math.min(100, Integer.parseInt(settings.getProperty("background", "75"))));
        } catch (NumberFormatException badNumber) {
            return 75;
        }
    }

    /** Plays an attention or message tone when the settings and the moment allow it. */
    private void notifySound(String from, boolean ring) {
        boolean allowed = Boolean.parseBoolean(
                settings.getProperty(ring ? "sound.ring" : "sound.pm", "true"));
        boolean friendsOnly = Boolean.parseBoolean(settings.getProperty("sound.friendsonly", "false"));
        boolean duringGame = Boolean.parseBoolean(settings.getProperty("notify.ingame", "false"));
        // No sound when the kind is switched off, do not disturb is on, the sender is not a friend
        // while friends-only is set, or a game is running and sounds during games are off.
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
        // Listener calls may arrive off the Swing event thread, so the chat and the sound are
        // handled on that thread.
        SwingUtilities.invokeLater(() -> {
            append(chat, null, from + " is ringing you.", BarLauncher.ACCENT);
            notifySound(from, true);
        });
    }

    private void sendChat() {
        String text = chatInput.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        if (!client.isLoggedIn()) {
            showLogin();
            return;
        }
        // "/w name text", "/whisper" or "/msg" send the rest of the line privately to the named
        // user; anything else goes to the main channel.
        Matcher whisper = Pattern.compile("^/(?:w|whisper|msg)\\s+(\\S+)\\s+(.+)$").matcher(text);
        if (whisper.find()) {
            client.sayPrivate(whisper.group(1), whisper.group(2));
        } else {
            client.say("main", text);
        }
        chatInput.setText("");
    }

    private MouseAdapter personMenu(JList<String> list, boolean friends) {
        return new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                int row = list.locationToIndex(event.getPoint());
                // locationToIndex returns the nearest row even for a click below the last entry,
                // so the click must also fall inside that row's bounds.
                if (row < 0 || !list.getCellBounds(row, row).contains(event.getPoint())) {
                    return;
                }
                list.setSelectedIndex(row);
                String label = list.getModel().getElementAt(row);
                // Entries starting with "#" are not people and get no menu.
                if (label.startsWith("#")) {
                    return;
                }
                // A leading "?" marks an incoming friend request; the mark is taken off to get the
                // name.
                boolean incoming = label.startsWith("?");
                String name = incoming ? label.substring(1) : label;
                if (event.getClickCount() == 2 && !incoming) {
                    whisperTo(name);
                    return;
                }
                // Incoming requests open their menu on any button; other entries only on the right
                // one.
                if (!SwingUtilities.isRightMouseButton(event) && !incoming) {
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                if (incoming) {
                    menu.add(item("Accept friend request", () -> client.answerFriendRequest(name, true)));
                    menu.add(item("Decline", () -> client.answerFriendRequest(name, false)));
                } else {
                    menu.add(item("Whisper", () -> whisperTo(name)));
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
        // The user's own name gets no party, report or notes entries.
        if (name.equalsIgnoreCase(client.getUserName())) {
            return;
        }
        LobbyClient.User user = client.getUser(name);
        // Party invitations are offered only to known users that are not bots and not already in
        // the party.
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

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }

    private Path notesFile() {
        return host.home().resolve("player-notes.properties");
    }

    private String noteOf(String name) {
        // The notes file is read at most once, on first use, even when the read fails.
        if (!playerNotesLoaded) {
            playerNotesLoaded = true;
            if (Files.isRegularFile(notesFile())) {
                try (Reader reader = Files.newBufferedReader(notesFile())) {
                    playerNotes.load(reader);
                } catch (IOException ignored) {
                    // Unreadable notes are simply empty, the user can write new ones.
                }
            }
        }
        // Notes are keyed by the lower-case name, so names that differ only in case share one
        // note.
        return playerNotes.getProperty(name.toLowerCase(java.util.Locale.ROOT), "");
    }

    private void showNotes(String name) {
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
        // A blank note removes the entry rather than storing an empty one.
        if (area.getText().isBlank()) {
            playerNotes.remove(name.toLowerCase(java.util.Locale.ROOT));
        } else {
            playerNotes.setProperty(name.toLowerCase(java.util.Locale.ROOT), area.getText().trim());
        }
        // The whole set of notes is written back, replacing the file.
        try (Writer writer = Files.newBufferedWriter(notesFile())) {
            playerNotes.store(writer, "Notes about players, kept on this computer only");
        } catch (IOException error) {
            append(chat, null, "The note could not be saved: " + error.getMessage(), ERROR);
        }
        // Refreshes the views that show notes, so a changed note appears straight away.
        updateRoom();
        playerList.repaint();
        friendList.repaint();
    }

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
        // The reason is cut to 500 characters, the kind in brackets included, after runs of
        // whitespace and newlines are reduced to single spaces.
        if (client.report(name, reason.length() > 500 ? reason.substring(0, 500) : reason)) {
            append(chat, null, "Report about " + name + " sent.", BarLauncher.MUTED);
        } else {
            append(chat, null, "The report could not be sent: no room of the server is online.", ERROR);
        }
    }
}
