/*
 * Runs the launcher against a local LobbyStand with a second signed-in peer, Bob, whose client
 * shows the room state that the launcher changes. Tests join rooms from the PLAY view, are stopped
 * at the paid-account gate or get past it, and make the launcher boss of room 5 through Bob's
 * vote. They then drive what a room offers: the person menus, ready and spectating, teams and AIs,
 * start boxes, map changes including generated maps, options, lock and the engine start. Most
 * actions are checked twice, once in Bob's view of the server and once in the launcher's labels.
 * Helpers find components by label text, tooltip or first combo item, and send synthetic mouse
 * events because rows, tiles and the preview react to raw presses and releases.
 */
package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.LobbyStand.button;
import static com.calritra.neroxis.generator.bar.LobbyStand.choose;
import static com.calritra.neroxis.generator.bar.LobbyStand.dialog;
import static com.calritra.neroxis.generator.bar.LobbyStand.later;
import static com.calritra.neroxis.generator.bar.LobbyStand.menu;
import static com.calritra.neroxis.generator.bar.LobbyStand.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Joining the rooms of the lobby through the PLAY view, the Prime gate, and what a room offers. */
class RoomTest {

    /** A launcher whose account is paid, signed in. */
    static JFrame paidLauncher(LobbyStand stand, Path home, String... more) throws Exception {
        // paidMapService comes first, then the caller's extra settings, such as the official web
        // URL in one test.
        List<String> settings = new ArrayList<>(List.of(stand.paidMapService()));
        settings.addAll(List.of(more));
        JFrame frame = stand.launcher(home, stand.settings(settings.toArray(String[]::new)));
        // "Tester" must be one of the names the LobbyStand was created with.
        LobbyStand.signIn(frame, "Tester", "password");
        return frame;
    }

    /** The label showing this text (or containing it), or null; on the event thread. */
    static JLabel label(JFrame frame, String part) {
        // A substring match, so a short part can pick one label out of HTML text; the first
        // showing match wins, and null lets callers poll with Ui.waitFor.
        return Ui.all(frame, JLabel.class, l -> l.isShowing() && l.getText() != null && l.getText().contains(part))
                .stream().findFirst().orElse(null);
    }

    /** Selects the game of this title on the PLAY view and joins it with JOIN GAME. */
    static void joinFromPlay(JFrame frame, String title) throws Exception {
        // Presses each showing GameTile in turn and stops once a label with html.disable set shows
        // exactly the title, meaning the wanted game's details are displayed; the whole scan
        // repeats until that happens.
        Ui.waitFor(() -> {
            for (JPanel tile : Ui.all(frame, JPanel.class, p -> p.getClass().getSimpleName().equals("GameTile")
                    && p.isShowing())) {
                // A press at 20,20 lands inside the tile; the tile reacts to the press itself, so
                // no click or release is sent.
                tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        20, 20, 1, false, MouseEvent.BUTTON1));
                if (!Ui.all(frame, JLabel.class, l -> Boolean.TRUE.equals(l.getClientProperty("html.disable"))
                        && l.isShowing() && title.equals(l.getText())).isEmpty()) {
                    return true;
                }
            }
            return null;
        }, 15);
        // JOIN GAME is pressed only after the loop above has shown the wanted game.
        press(button(frame, "JOIN GAME"));
    }

    /** The own row in the teams or among the spectators (on the event thread). */
    static JLabel row(JFrame frame, String name) {
        // Row HTML puts the name right after a "nowrap>" tag end, so asking for "Tester" skips
        // labels that only contain the word, such as an AI row reading "AI of Tester".
        return label(frame, "nowrap>" + name);
    }

    /**
     * Bob sits in room 5 as a spectator; the launcher joins it from the PLAY view and becomes its
     * boss through Bob's vote, so that its commands need no further votes.
     */
    static LobbyStand.Peer enterRoom5(LobbyStand stand, JFrame frame) throws Exception {
        LobbyStand.Peer bob = stand.peer("Bob");
        // Bob joins first and turns spectator, so the launcher's account becomes the room's only
        // player.
        bob.client.joinBattle(5, null);
        Ui.waitFor(() -> bob.client.getJoinedBattle() != null, 10);
        bob.client.setPlayer(false);
        joinFromPlay(frame, "Stand-in room 5");
        // The join is complete once the own row and the map-ready mark both show.
        Ui.waitFor(() -> row(frame, "Tester") != null && label(frame, "\u2714 Map Ready") != null, 15);
        // Bob's !boss command starts a vote that the launcher shows as a banner naming who called
        // it; the launcher's YES passes it.
        bob.client.sayBattle("!boss Tester");
        Ui.waitFor(() -> label(frame, "boss Tester</span>") != null, 10);
        assertTrue(label(frame, "boss Tester</span>").getText().contains("called by Bob"));
        press(button(frame, "YES"));
        // The row gains the boss marker once the vote has passed, so later commands need no votes.
        Ui.waitFor(() -> row(frame, "Tester").getText().contains("&#9819;"), 10);
        return bob;
    }

    /** A right or left click on a person row of the room. */
    static void clickRow(JFrame frame, String name) throws Exception {
        // found and clicked in one step, as the room may rebuild its rows in between
        Ui.waitFor(() -> {
            JLabel row = row(frame, name);
            if (row == null || !row.isShowing()) {
                return null;
            }
            // The row reacts to a release, so only MOUSE_RELEASED is sent; the lambda returns true
            // only after the event was sent.
            row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 30, 10, 1, false, java.awt.event.MouseEvent.BUTTON1));
            return true;
        }, 10);
    }

    @Test
    void anUnpaidAccountIsRefusedAtTheDoorAndOfferedTheProfile(@TempDir Path home, @TempDir Path state)
            throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            // later() is called before joining, while the PLAY view fills with games.
            later();
            joinFromPlay(frame, "Stand-in team game");
            // Joining without a paid account opens this gate dialog instead of entering the room.
            JDialog gate = dialog("Prime account");
            assertTrue(Ui.all(gate, JLabel.class, l -> String.valueOf(l.getText())
                    .contains("You need a Prime account to join a game on Eclipse.")).size() == 1);
            // Get Prime leads to the profile, which must show the account has no Prime.
            press(button(gate, "Get Prime"));
            JDialog profile = dialog("Profile");
            Ui.waitFor(() -> !Ui.all(profile, JLabel.class, l -> l.getText().contains("No Prime")).isEmpty(), 10);
            // The pause gives any stray join time to reach the server before checking that Bob's
            // first battle lists no Tester.
            Thread.sleep(500);
            assertTrue(bob.client.getBattles().getFirst().users.stream().noneMatch("Tester"::equals));
        }
    }

    @Test
    void joinAGameOfThePlayViewAndMeetItsPeople(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            JFrame frame = paidLauncher(stand, home, stand.officialWeb());
            // The status line counts online users and open games, so the PLAY view has its rooms
            // before a join is tried.
            Ui.waitFor(() -> label(frame, "127.0.0.1  \u00b7  11 online  \u00b7  1 open games") != null, 10);
            joinFromPlay(frame, "Stand-in team game");
            // The game's details list its players before the join, taken from the official web
            // data.
            Ui.waitFor(() -> label(frame, "Players</b><br>&nbsp;&nbsp;Aurelia<br>") != null, 5);
            Ui.waitFor(() -> row(frame, "Tester") != null && bob.client.getBattles().getFirst().users.contains("Tester"),
                    15);
            // the people of the room with their country flags and ratings
            Ui.waitFor(() -> row(frame, "Aurelia").getText().contains("flags/de.png")
                    && row(frame, "Aurelia").getText().contains("27.40")
                    && row(frame, "Dovik").getText().contains("flags/pl.png"), 15);
            // The flag was downloaded into the home cache; more than 100 bytes shows real image
            // data arrived.
            assertTrue(Files.size(home.resolve("cache/flags/de.png")) > 100);
            // Leaving must drop Tester from the server's room and return to the PLAY view's open
            // game.
            press(button(frame, "Leave Lobby"));
            Ui.waitFor(() -> !bob.client.getBattles().getFirst().users.contains("Tester")
                    && label(frame, "open, join now") != null, 10);
        }
    }

    @Test
    void createAnOnlineGameTakesAFreeRoom(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            JFrame frame = paidLauncher(stand, home);
            press(button(frame, "Create game"));
            JDialog create = dialog("Create game");
            pick(create, "Stand In Flats 1.0");
            press(button(create, "Create"));
            Ui.waitFor(() -> {
                // The new room is the second battle Bob sees, after the existing one; its default
                // title is the user name followed by " game".
                LobbyClient.Battle room = bob.client.getBattles().get(1);
                return room.users.contains("Tester") && room.title.equals("Tester game")
                        && room.map.equals("Stand In Flats 1.0");
            }, 15);
            Ui.waitFor(() -> label(frame, "Tester game") != null && row(frame, "Tester") != null, 10);
        }
    }

    @Test
    void voteForTheBossThenRingAndIgnoreSomebody(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            JFrame frame = paidLauncher(stand, home);
            LobbyStand.Peer bob = enterRoom5(stand, frame);
            // Bob hears the host confirm that the boss vote passed.
            Ui.waitFor(() -> bob.heard("room HostBot5: * Vote for command \"boss Tester\" passed."), 10);
            // The vote banner goes away after the vote ends.
            Ui.waitFor(() -> label(frame, "boss Tester</span>") == null, 10);

            clickRow(frame, "Bob");
            // The exact entries and order of the menu on another person's row.
            assertEquals(List.of("Message", "Ring", "Friend", "Ignore", "Invite to Party", "Report User",
                    "Add Player Notes", "Kick", "Ban from this room", "Make host", "Copy Name"), menu());
            choose("Ring");
            // bob.rings records who rang Bob.
            Ui.waitFor(() -> bob.rings.contains("Tester"), 10);

            clickRow(frame, "Bob");
            choose("Ignore");
            // each marker comes back after what was sent before it
            JTextField input = LobbyStand.textField(frame, "Message #main   (/w name message = whisper)");
            JTextPane chat = LobbyChatTest.chat(frame);
            LobbyChatTest.say(input, "first marker");
            Ui.waitFor(() -> chat.getText().contains("Tester  first marker"), 10);
            // Bob's message falls between the two markers; once the second marker shows, an
            // ignored line would already have arrived, so its absence proves the ignore works.
            bob.client.say("main", "you cannot hear me");
            Ui.waitFor(() -> bob.heard("#main Bob: you cannot hear me"), 10);
            LobbyChatTest.say(input, "second marker");
            Ui.waitFor(() -> chat.getText().contains("Tester  second marker"), 10);
            assertFalse(chat.getText().contains("you cannot hear me"));
        }
    }

    /**
     * Bob's view of a participant by name, or null until the server reports that person.
     */
    static LobbyClient.Participant seen(LobbyStand.Peer bob, String name) {
        return bob.client.getParticipants().stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
    }

    /** The button of a team section ("Add AI" or "Join"), found by the section's name. */
    static AbstractButton teamButton(JFrame frame, String team, String text) throws Exception {
        // Finds the showing label that is exactly the team's name and searches only its parent, so
        // the button of that team's own section is pressed.
        return Ui.waitFor(() -> {
            JLabel name = Ui.all(frame, JLabel.class, l -> team.equals(l.getText()) && l.isShowing()).stream()
                    .findFirst().orElse(null);
            return name == null ? null : Ui.all(name.getParent(), AbstractButton.class,
                    b -> text.equals(b.getText())).stream().findFirst().orElse(null);
        }, 10);
    }

    @Test
    void readySpectateSideTeamAndAis(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            JFrame frame = paidLauncher(stand, home);
            LobbyStand.Peer bob = enterRoom5(stand, frame);
            // After entering, Tester is a player in Bob's view before ready is tested.
            Ui.waitFor(() -> seen(bob, "Tester") != null && seen(bob, "Tester").player(), 10);

            press(button(frame, "Ready"));
            Ui.waitFor(() -> seen(bob, "Tester").ready(), 10);
            press(button(frame, "Spectating"));
            Ui.waitFor(() -> !seen(bob, "Tester").player(), 10);
            // Bob already spectates, so the count goes from 1 to 2 when Tester joins him.
            Ui.waitFor(() -> label(frame, "Spectators   1") == null && label(frame, "Spectators   2") != null, 10);
            press(button(frame, "Play"));
            // Going back to play also clears the ready flag.
            Ui.waitFor(() -> seen(bob, "Tester").player() && !seen(bob, "Tester").ready(), 10);

            // the own row offers the factions
            clickRow(frame, "Tester");
            // The own row's menu offers faction choices instead of the actions shown for other
            // people.
            assertEquals(List.of("Play Armada", "Play Cortex", "Play Random", "Copy Name"), menu());
            choose("Play Cortex");
            // Cortex is reported as side 1.
            Ui.waitFor(() -> seen(bob, "Tester").side() == 1, 10);

            press(teamButton(frame, "Team 2", "Join"));
            // The section "Team 2" is ally team 1, and joining it keeps the side chosen above.
            Ui.waitFor(() -> seen(bob, "Tester").allyTeam() == 1 && seen(bob, "Tester").side() == 1, 10);

            press(teamButton(frame, "Team 1", "Add AI"));
            // The first AI is numbered (1) and lands in ally team 0, the section "Team 1".
            Ui.waitFor(() -> seen(bob, "BARbarianAI(1)") != null && seen(bob, "BARbarianAI(1)").allyTeam() == 0, 10);
            Ui.waitFor(() -> row(frame, "BARbarianAI(1)") != null
                    && row(frame, "BARbarianAI(1)").getText().contains("AI of Tester"), 10);
            clickRow(frame, "BARbarianAI(1)");
            choose("Remove");
            // Remove must take the AI out of both Bob's view and the room's rows.
            Ui.waitFor(() -> seen(bob, "BARbarianAI(1)") == null && row(frame, "BARbarianAI(1)") == null, 10);
        }
    }

    static BarLauncher.PreviewPanel roomPreview(JFrame frame) throws Exception {
        // The room's map preview once it shows, waited for because the room may still be building.
        return Ui.waitFor(() -> Ui.all(frame, BarLauncher.PreviewPanel.class, JComponent::isShowing).stream()
                .findFirst().orElse(null), 10);
    }

    /** Presses, drags and releases the left button on the preview, at fractions of its map. */
    static void drag(BarLauncher.PreviewPanel map, float fromX, float fromY, float toX, float toY) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The map is drawn as a centred square on the panel's smaller side, so fractions scale
            // by that side and shift by half the leftover; for a 400x300 panel, size is 300, left
            // 50, top 0, and 0.4 becomes x = 50 + 120 = 170.
            int size = Math.min(map.getWidth(), map.getHeight());
            int left = (map.getWidth() - size) / 2;
            int top = (map.getHeight() - size) / 2;
            int x0 = left + Math.round(fromX * size);
            int y0 = top + Math.round(fromY * size);
            int x1 = left + Math.round(toX * size);
            int y1 = top + Math.round(toY * size);
            long now = System.currentTimeMillis();
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x0, y0,
                    1, false, MouseEvent.BUTTON1));
            // One drag event straight to the end point is enough; no points in between are sent.
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, x1, y1,
                    1, false, MouseEvent.BUTTON1));
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, now, 0, x1, y1, 1, false,
                    MouseEvent.BUTTON1));
        });
    }

    /**
     * Compares the first four values pairwise within 0.02, which allows for pixel rounding in
     * drag; the order checked here is left, top, right, bottom.
     */
    static boolean near(float[] box, double... edges) {
        for (int i = 0; i < 4; i++) {
            if (Math.abs(box[i] - edges[i]) > 0.02) {
                return false;
            }
        }
        return true;
    }

    @Test
    void startBoxesSplitClearAddAndDrag(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            JFrame frame = paidLauncher(stand, home);
            LobbyStand.Peer bob = enterRoom5(stand, frame);
            // The room starts with two start boxes.
            Ui.waitFor(() -> label(frame, "\u2714 2 start boxes") != null, 10);
            @SuppressWarnings("unchecked")
            JComboBox<String> layout = Ui.waitFor(() -> Ui.all(frame, JComboBox.class,
                    c -> "Default Boxes".equals(c.getItemAt(0))).stream().findFirst().orElse(null), 10);
            SwingUtilities.invokeAndWait(() -> layout.setSelectedItem("4 Corners"));
            // 4 Corners must reach the server as four boxes and add a Team 4 section.
            Ui.waitFor(() -> bob.client.getStartBoxes().size() == 4 && label(frame, "\u2714 4 start boxes") != null
                    && label(frame, "Team 4") != null, 10);

            // The minus button removes the last box, leaving teams 0, 1 and 2.
            press(button(frame, "\u2212"));
            Ui.waitFor(() -> bob.client.getStartBoxes().keySet().equals(Set.of(0, 1, 2)), 10);

            // [+] and a drag on the map draw the box of a fourth team
            press(button(frame, "+"));
            BarLauncher.PreviewPanel map = roomPreview(frame);
            // With + pressed, a drag over an empty area draws the new team's box.
            drag(map, 0.4f, 0.4f, 0.6f, 0.6f);
            Ui.waitFor(() -> bob.client.getStartBoxes().containsKey(3)
                    && near(bob.client.getStartBoxes().get(3), 0.4, 0.4, 0.6, 0.6), 10);
            // Drawing by hand switches the layout combo to "Custom Boxes".
            assertEquals("Custom Boxes", layout.getSelectedItem());

            // a box is moved by dragging its inside
            drag(map, 0.1f, 0.1f, 0.2f, 0.3f);
            // The drag moves box 0 by 0.1 across and 0.2 down, so its corner at 0, 0 and its size
            // of 0.25 give 0.1, 0.2, 0.35, 0.45.
            Ui.waitFor(() -> near(bob.client.getStartBoxes().get(0), 0.1, 0.2, 0.35, 0.45), 10);

            SwingUtilities.invokeAndWait(() -> layout.setSelectedItem("East vs West"));
            // East vs West leaves two boxes, the second covering the right quarter from x 0.75 to
            // 1.
            Ui.waitFor(() -> bob.client.getStartBoxes().size() == 2
                    && near(bob.client.getStartBoxes().get(1), 0.75, 0, 1, 1), 10);
            // The third team's section goes away with its box.
            Ui.waitFor(() -> label(frame, "Team 3") == null, 10);
        }
    }

    @Test
    void changeTheMapToAnInstalledThenAGeneratedOne(@TempDir Path home, @TempDir Path state) throws Exception {
        // the generator's settings show in the change-map dialog
        Files.writeString(home.resolve(".generator-settings-open"), "");
        // The folder where the generator's maps appear, next to the data directory; the finally
        // block cleans it.
        Path remote = Stand.data().resolveSibling("remote").resolve("maps");
        // A one-element array, so lambdas and the finally block can read the name that is only set
        // later.
        String[] generated = new String[1];
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            JFrame frame = paidLauncher(stand, home);
            LobbyStand.Peer bob = enterRoom5(stand, frame);
            press(button(changeMap(frame, "Stand In Ridge 1.0"), "Change map"));
            Ui.waitFor(() -> bob.client.getJoinedBattle().map.equals("Stand In Ridge 1.0"), 10);
            Ui.waitFor(() -> label(frame, "Stand In Ridge 1.0") != null && label(frame, "\u2714 Map Ready") != null, 10);

            // a request the generator refuses leaves the map, with the generator's message in the room's chat
            press(button(changeMap(frame, "Map generator", "2 teams", "3 teams", "Random land map", "SETONISH"),
                    "Change map"));
            String refused = "Map generation failed: The SETONS terrain needs two teams";
            // Generation failure can take time, hence the longer wait; the message must reach both
            // Bob and a chat pane in the launcher.
            Ui.waitFor(() -> bob.heard("room HostBot5: " + refused)
                    && !Ui.all(frame, JTextPane.class, pane -> pane.getText().contains(refused)).isEmpty(), 60);
            // The failed request leaves the earlier map in place.
            assertEquals("Stand In Ridge 1.0", bob.client.getJoinedBattle().map);

            // the map's name under the preview shows the progress while the room generates
            JLabel mapName = Ui.waitFor(() -> Ui.all(frame, JLabel.class, l -> l.isShowing()
                    && "Stand In Ridge 1.0".equals(l.getText())).stream().findFirst().orElse(null), 10);
            List<String> shown = new CopyOnWriteArrayList<>();
            // Records every text the map name label shows, so the progress text is seen even after
            // it is replaced.
            mapName.addPropertyChangeListener("text", event -> shown.add(String.valueOf(event.getNewValue())));
            // 3v3 on the smallest size
            JDialog change = changeMap(frame, "Map generator", "Random land map", "BASIC", "Recommended", "8x8");
            // The 3v3 preset, sent with the smallest map size chosen just above.
            press(button(change, "3v3"));
            press(button(change, "Change map"));
            // Progress reads "Asking the room for a new map..." followed by a percentage.
            Ui.waitFor(() -> shown.stream().anyMatch(text -> text.matches("Asking the room for a new map\\.\\.\\.  \\d+%")),
                    10);
            // Generation takes long, so this wait allows up to 240.
            Ui.waitFor(() -> bob.client.getJoinedBattle().map.startsWith("Eclipse_Mapgen_"), 240);
            generated[0] = bob.client.getJoinedBattle().map;
            Ui.waitFor(() -> mapName.getText().equals(generated[0]), 10);
            Ui.waitFor(() -> label(frame, "\u2714 Map Ready") != null, 60);
            // downloaded, the map shows its six start positions
            JDialog again = changeMap(frame, generated[0]);
            Ui.waitFor(() -> !Ui.all(again, JLabel.class, l -> String.valueOf(l.getText()).contains("\u265F 6 players"))
                    .isEmpty(), 20);

            // picked again, the same name gives the same map
            Path archive = remote.resolve(generated[0].toLowerCase(Locale.ROOT) + ".sdz");
            Map<String, Integer> first = contents(archive);
            press(button(again, "Change map"));
            // Picking the same generated name again sends !genmap with that name.
            Ui.waitFor(() -> bob.heard("room Tester: !genmap map=" + generated[0]), 10);
            // The new map is announced a second time; the count is 2 because the first
            // announcement came from the first generation.
            Ui.waitFor(() -> bob.chat.stream().filter(("room HostBot5: New map: " + generated[0])::equals).count() == 2,
                    240);
            // Same entry names with the same byte hashes show that the name reproduces the map.
            assertEquals(first, contents(archive));
        } finally {
            // Only runs cleanup when a map was generated; both the remote copy and the downloaded
            // copy are deleted.
            if (generated[0] != null) {
                String file = generated[0].toLowerCase(Locale.ROOT) + ".sdz";
                Files.deleteIfExists(remote.resolve(file));
                Files.deleteIfExists(Stand.data().resolve("maps").resolve(file));
            }
        }
    }

    /**
     * Opens Change Map and picks the map; each pair of texts then sets the generator's combo box whose
     * first item is the first text to the second.
     */
    static JDialog changeMap(JFrame frame, String map, String... combos) throws Exception {
        press(button(frame, "Change Map"));
        JDialog change = dialog("Change map");
        pick(change, map);
        // Texts are read in pairs, so an odd count would index past the end of the array.
        for (int i = 0; i < combos.length; i += 2) {
            String first = combos[i];
            String choice = combos[i + 1];
            Ui.waitFor(() -> {
                // Only the first showing combo whose first item matches is set; the loop returns
                // after it.
                for (JComboBox<?> box : Ui.all(change, JComboBox.class, c -> c.isShowing() && c.getItemCount() > 0
                        && first.equals(String.valueOf(c.getItemAt(0))))) {
                    box.setSelectedItem(choice);
                    return true;
                }
                return null;
            }, 10);
        }
        return change;
    }

    /** The entries of an archive with the hash of each one's bytes. */
    static Map<String, Integer> contents(Path archive) throws IOException {
        // A TreeMap keeps entries sorted by name, so a failed comparison prints them in a stable
        // order.
        Map<String, Integer> out = new TreeMap<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(entry)) {
                    // Equal bytes always give equal hashes, so a change in any entry almost surely
                    // shows up as a different map.
                    out.put(entry.getName(), Arrays.hashCode(in.readAllBytes()));
                }
            }
        }
        return out;
    }

    /** Selects the map of this name in the list of the create or change-map dialog. */
    static void pick(JDialog dialog, String name) throws Exception {
        Ui.waitFor(() -> {
            for (JList<?> list : Ui.all(dialog, JList.class, JComponent::isShowing)) {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    // An exact match on each element's text, so a name that merely starts with
                    // another does not match.
                    if (String.valueOf(list.getModel().getElementAt(i)).equals(name)) {
                        list.setSelectedIndex(i);
                        return true;
                    }
                }
            }
            return null;
        }, 10);
    }

    @Test
    void renameOptionsFormatBalanceAndLock(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            JFrame frame = paidLauncher(stand, home);
            LobbyStand.Peer bob = enterRoom5(stand, frame);
            JLabel title = Ui.waitFor(() -> Ui.all(frame, JLabel.class,
                    l -> "Click to rename the room".equals(l.getToolTipText())).stream().findFirst().orElse(null), 10);
            // Sent later, because the press opens a modal rename dialog that would block the test.
            SwingUtilities.invokeLater(() -> title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
            JDialog rename = dialog("Rename the room");
            JTextField name = Ui.waitFor(() -> Ui.all(rename, JTextField.class, f -> true)
                    .stream().findFirst().orElse(null), 10);
            // A double space and a trailing "!" are typed; the title checked below has them
            // collapsed and removed.
            SwingUtilities.invokeAndWait(() -> name.setText("Evening:  2v2 + friends!"));
            press(button(rename, "OK"));
            Ui.waitFor(() -> bob.client.getJoinedBattle().title.equals("Evening: 2v2 + friends")
                    && title.getText().equals("Evening: 2v2 + friends"), 10);

            press(button(frame, "Adv Options"));
            JDialog options = dialog("Adv Options");
            @SuppressWarnings("unchecked")
            JComboBox<String> victory = LobbyStand.after(options, "Victory condition", JComboBox.class);
            JCheckBox third = LobbyStand.after(options, "Third faction", JCheckBox.class);
            SwingUtilities.invokeAndWait(() -> {
                victory.setSelectedItem("All buildings");
                third.setSelected(true);
            });
            press(button(options, "Apply"));
            // The choices reach the server as the mod options standin_victory = buildings and
            // experimentallegionfaction = 1.
            Ui.waitFor(() -> "buildings".equals(bob.client.getModOptions().get("standin_victory"))
                    && "1".equals(bob.client.getModOptions().get("experimentallegionfaction")), 10);
            Ui.waitFor(() -> label(frame, "Victory condition: <font color='#f0c040'>All buildings") != null, 10);
            clickRow(frame, "Tester");
            // With the third faction on, the own row's menu offers that faction too.
            assertTrue(menu().contains("Play Legion"));
            // Closes the open popup menu, so later clicks are not caught by it.
            SwingUtilities.invokeAndWait(() -> MenuSelectionManager.defaultManager().clearSelectedPath());

            @SuppressWarnings("unchecked")
            JComboBox<Integer> teams = Ui.waitFor(() -> Ui.all(frame, JComboBox.class,
                    c -> c.getItemCount() == 7 && Integer.valueOf(2).equals(c.getItemAt(0))).stream().findFirst()
                    .orElse(null), 10);
            SwingUtilities.invokeAndWait(() -> teams.setSelectedItem(3));
            // Three teams give three start boxes and a Team 3 section.
            Ui.waitFor(() -> bob.client.getStartBoxes().size() == 3 && label(frame, "Team 3") != null, 10);
            press(button(frame, "Balance"));
            // With only Tester playing, balance reports 1 player across 3 teams.
            Ui.waitFor(() -> bob.heard("room HostBot5: Balanced 1 players into 3 teams"), 10);
            @SuppressWarnings("unchecked")
            JComboBox<String> autobalance = LobbyStand.after(frame, "Autobalance", JComboBox.class);
            SwingUtilities.invokeAndWait(() -> autobalance.setSelectedItem("off"));
            // Bob hears which setting Tester changed and its new value.
            Ui.waitFor(() -> bob.heard("Setting changed by Tester: autoBalance=off"), 10);

            // Lock and Unlock are separate texts, so the button's text flips with the state.
            press(button(frame, "Lock"));
            Ui.waitFor(() -> bob.client.getJoinedBattle().locked, 10);
            press(button(frame, "Unlock"));
            Ui.waitFor(() -> !bob.client.getJoinedBattle().locked, 10);
        }
    }

    @Test
    void startLaunchesTheEngineWithTheJoinScript(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            JFrame frame = paidLauncher(stand, home);
            LobbyStand.Peer bob = enterRoom5(stand, frame);
            Path data = Stand.data();
            Path log = data.resolve("engine-standin.log");
            // Log size before starting, so only this game's lines are checked.
            long logged = Files.isRegularFile(log) ? Files.size(log) : 0;
            press(button(frame, "Ready"));
            Ui.waitFor(() -> seen(bob, "Tester").ready(), 10);
            press(button(frame, "Start"));
            // bob.startedWith is set once the room's host starts the game.
            Ui.waitFor(() -> bob.startedWith != null, 10);
            Path script = data.resolve("neroxis_scripts").resolve("online.txt");
            Ui.waitFor(() -> Files.isRegularFile(log) && Files.size(log) > logged
                    && Files.readString(log).substring((int) logged).contains("joining game"), 15);
            // The engine runs from the engine folder matching the room's engine version.
            assertTrue(Files.readString(log).substring((int) logged)
                    .contains("engine 2025.06.19 started in " + data.resolve("engine").resolve("recoil_2025.06.19")));
            assertTrue(Files.readString(log).substring((int) logged)
                    .contains("joining game at hostip=127.0.0.1 hostport=8456 as Tester"));
            // The script must be exactly this join block, with a password of 12 lower-case hex
            // digits.
            assertTrue(Files.readString(script).matches("\\[game\\]\n\\{\n\thostip=127.0.0.1;\n\thostport=8456;\n"
                    + "\tishost=0;\n\tmyplayername=Tester;\n\tmypasswd=[0-9a-f]{12};\n\\}\n"), Files.readString(script));
            Ui.waitFor(() -> !Ui.all(frame, JTextPane.class,
                    pane -> pane.getText().contains("The game is starting...")).isEmpty(), 10);
            // The host reports the end of the game after the engine has run.
            Ui.waitFor(() -> bob.heard("room HostBot5: The game is over"), 15);
        }
    }
}
