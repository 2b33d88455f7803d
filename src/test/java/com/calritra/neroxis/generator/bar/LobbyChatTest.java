/*
 * Tests the CHAT tab and the person menu of the PLAYERS tab, with the launcher signed in as Tester
 * and a second lobby client, Bob, on the same server. The package-visible helpers find the chat
 * pane, the five-tab dock and the players list, and send typed input through its action listeners
 * on the event thread; LobbyPeopleTest reuses dock and players. One test covers older #main
 * history from the map service, public lines, whispers, the unread marker and rings. The other
 * covers filing a report and saving player notes, including a notes file that cannot be read as
 * UTF-8.
 */
package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.LobbyStand.button;
import static com.calritra.neroxis.generator.bar.LobbyStand.choose;
import static com.calritra.neroxis.generator.bar.LobbyStand.clickRow;
import static com.calritra.neroxis.generator.bar.LobbyStand.dialog;
import static com.calritra.neroxis.generator.bar.LobbyStand.later;
import static com.calritra.neroxis.generator.bar.LobbyStand.menu;
import static com.calritra.neroxis.generator.bar.LobbyStand.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CHAT tab and the person menu of the PLAYERS tab: chat, whispers, rings, reports and notes. */
class LobbyChatTest {

    static JTextPane chat(JFrame frame) throws Exception {
        // The pane is matched on its "Sign in to chat" line, which must still be there after
        // sign-in, because the tests look the pane up then too.
        return Ui.waitFor(() -> Ui.all(frame, JTextPane.class, pane -> pane.getText().contains("Sign in to chat"))
                .stream().findFirst().orElse(null), 10);
    }

    static JTabbedPane dock(JFrame frame) throws Exception {
        // Requires exactly five tabs and a first title that starts with CHAT, because that title
        // can gain a marker.
        return Ui.waitFor(() -> Ui.all(frame, JTabbedPane.class, tabs -> tabs.getTabCount() == 5
                && tabs.getTitleAt(0).startsWith("CHAT")).stream().findFirst().orElse(null), 10);
    }

    static void say(JTextField input, String text) throws Exception {
        // invokeAndWait sets the text and fires the field's action listeners on the event thread,
        // and returns only after they have run.
        SwingUtilities.invokeAndWait(() -> {
            input.setText(text);
            input.postActionEvent();
        });
    }

    @SuppressWarnings("unchecked")
    static JList<String> players(JFrame frame) throws Exception {
        JTabbedPane dock = dock(frame);
        // Index 2 is the PLAYERS tab, as the "PLAYERS  6" title in LobbyPeopleTest shows; the list
        // must be showing, so lists on hidden tabs are skipped.
        SwingUtilities.invokeAndWait(() -> dock.setSelectedIndex(2));
        return Ui.waitFor(() -> Ui.all(frame, JList.class, list -> list.isShowing()
                && list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof String)
                .stream().findFirst().orElse(null), 10);
    }

    @Test
    void chatWhisperAndRing(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            bob.client.say("main", "said before you came");
            // Bob hearing his own line back shows the server has it before the launcher ever
            // joins.
            Ui.waitFor(() -> bob.heard("#main Bob: said before you came"), 10);
            Thread.sleep(1600);
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            later();
            JTextPane chat = chat(frame);
            // the older lines of #main come from the map service, above a separator
            Ui.waitFor(() -> chat.getText().contains("earlier in #main"), 10);
            // History from before the join appears above the "earlier in #main" separator, so its
            // index is smaller.
            assertTrue(chat.getText().indexOf("said before you came") < chat.getText().indexOf("earlier in #main"));

            // The input field is found by its placeholder text.
            JTextField input = LobbyStand.textField(frame, "Message #main   (/w name message = whisper)");
            say(input, "hello everyone");
            Ui.waitFor(() -> bob.heard("#main Tester: hello everyone"), 10);
            // Own lines are shown as the name, two spaces, then the text.
            Ui.waitFor(() -> chat.getText().contains("Tester  hello everyone"), 10);

            // a whisper through the person menu, and the answer
            JList<String> players = players(frame);
            // The true flag here contrasts with the false flag LobbyPeopleTest passes for a left
            // click.
            clickRow(players, "Bob", true);
            choose("Whisper");
            // Whisper fills in the command and name with a trailing space, ready for the message.
            Ui.waitFor(() -> input.getText().equals("/w Bob "), 10);
            say(input, "/w Bob psst");
            Ui.waitFor(() -> bob.heard("from Tester: psst"), 10);
            Ui.waitFor(() -> chat.getText().contains("to Bob  psst"), 10);
            // an answer while another tab shows marks the CHAT tab
            JTabbedPane dock = dock(frame);
            // With tab 1 selected the CHAT tab is hidden, so the incoming whisper must add the dot
            // marker to its title.
            SwingUtilities.invokeAndWait(() -> dock.setSelectedIndex(1));
            bob.client.sayPrivate("Tester", "hi back");
            Ui.waitFor(() -> chat.getText().contains("from Bob  hi back"), 10);
            Ui.waitFor(() -> dock.getTitleAt(0).equals("CHAT \u25cf"), 10);

            bob.client.ring("Tester");
            Ui.waitFor(() -> chat.getText().contains("Bob is ringing you."), 10);
        }
    }

    @Test
    void reportAPlayerAndKeepNotes(@TempDir Path home, @TempDir Path state) throws Exception {
        // notes written in another encoding than UTF-8
        Path file = home.resolve("player-notes.properties");
        // In ISO-8859-1 the ü is a single byte that is not valid UTF-8, which leaves the notes
        // file unreadable to the launcher.
        byte[] unreadable = "carol=spielt gr\u00fcn\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file, unreadable);
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            stand.peer("Bob");
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            later();
            JList<String> players = players(frame);
            clickRow(players, "Bob", true);
            // For a player who is not a friend and has no note, the menu has exactly these five
            // entries.
            assertEquals(List.of("Whisper", "Add friend", "Invite to Party", "Report User", "Add Player Notes"), menu());
            choose("Report User");
            JDialog report = dialog("Report User");
            @SuppressWarnings("unchecked")
            JComboBox<String> kind = Ui.all(report, JComboBox.class, c -> true).getFirst();
            JTextArea what = Ui.all(report, JTextArea.class, t -> t.isEditable()).getFirst();
            SwingUtilities.invokeAndWait(() -> {
                kind.setSelectedItem("Abusive chat");
                // The newline in the text becomes a space in the filed report, and the kind is put
                // in brackets in front.
                what.setText("called me\nnames");
            });
            press(button(report, "OK"));
            Path reports = state.resolve("reports.json");
            Ui.waitFor(() -> Files.isRegularFile(reports), 10);
            String filed = Files.readString(reports);
            assertTrue(filed.contains("\"from\": \"Tester\"") && filed.contains("\"user\": \"Bob\"")
                    && filed.contains("\"text\": \"[Abusive chat] called me names\""), filed);
            JTextPane chat = chat(frame);
            // Both the launcher's own confirmation and the server's reply must reach the chat.
            Ui.waitFor(() -> chat.getText().contains("Report about Bob sent.")
                    && chat.getText().contains("Report about Bob received, thank you"), 10);

            // notes that can't be read are not saved over; once they read, a new note joins them
            addNote(players, "plays Cortex, good at eco");
            Ui.waitFor(() -> chat.getText().contains("The note could not be saved: the notes file could not be read"), 10);
            // The refused save must leave the original bytes untouched.
            assertArrayEquals(unreadable, Files.readAllBytes(file));
            // writeString defaults to UTF-8, so the same note now reads, and the next save can add
            // to it.
            Files.writeString(file, "carol=spielt gr\u00fcn\n");
            addNote(players, "plays Cortex, good at eco");
            Ui.waitFor(() -> Files.readString(file).contains("bob=plays Cortex, good at eco"), 10);
            // The new note is keyed by the lower-cased name, and the earlier entry for carol is
            // kept.
            assertTrue(Files.readString(file).contains("carol=spielt gr\u00fcn"));
            // Bob's row gains the note marker, and his menu offers Edit in place of Add.
            Ui.waitFor(() -> LobbyStand.rendered(players, "Bob").contains("&#9998;"), 10);
            clickRow(players, "Bob", true);
            assertTrue(menu().contains("Edit Player Notes"));
        }
    }

    /**
     * Adds a note through Bob's person menu and confirms it; the players list must already show
     * Bob.
     */
    private static void addNote(JList<String> players, String text) throws Exception {
        clickRow(players, "Bob", true);
        choose("Add Player Notes");
        JDialog notes = dialog("Player Notes");
        JTextArea note = Ui.all(notes, JTextArea.class, t -> t.isEditable()).getFirst();
        SwingUtilities.invokeAndWait(() -> note.setText(text));
        press(button(notes, "OK"));
    }
}
