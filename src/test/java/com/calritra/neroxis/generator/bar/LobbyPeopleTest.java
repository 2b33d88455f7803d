/*
 * Tests the FRIENDS, PLAYERS and PARTIES tabs of the dock while other accounts act through their
 * own lobby clients. Friends rows are plain strings. Rows starting with "#" are section headers
 * with counts, rows starting with "?" are pending requests, and bare names are friends. entries
 * copies a list model so a whole tab can be compared in one step. The tests check friend requests
 * both ways and removal on both sides, badges and the bot filter in PLAYERS, and creating,
 * inviting, leaving and rejoining a party. Each side's view is polled, because the server pushes
 * changes after a delay.
 */
package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.LobbyStand.after;
import static com.calritra.neroxis.generator.bar.LobbyStand.badge;
import static com.calritra.neroxis.generator.bar.LobbyStand.button;
import static com.calritra.neroxis.generator.bar.LobbyStand.choose;
import static com.calritra.neroxis.generator.bar.LobbyStand.clickRow;
import static com.calritra.neroxis.generator.bar.LobbyStand.later;
import static com.calritra.neroxis.generator.bar.LobbyStand.menu;
import static com.calritra.neroxis.generator.bar.LobbyStand.press;
import static com.calritra.neroxis.generator.bar.LobbyStand.rendered;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FRIENDS, PLAYERS and PARTIES tabs of the dock, with other players on plain lobby clients. */
class LobbyPeopleTest {

    @SuppressWarnings("unchecked")
    static JList<String> friends(JFrame frame) throws Exception {
        // Index 1 is the FRIENDS tab, and its list is told apart by a first row that is a "#"
        // header.
        JTabbedPane dock = LobbyChatTest.dock(frame);
        SwingUtilities.invokeAndWait(() -> dock.setSelectedIndex(1));
        return Ui.waitFor(() -> Ui.all(frame, JList.class, list -> list.isShowing() && list.getModel().getSize() > 0
                && String.valueOf(list.getModel().getElementAt(0)).startsWith("#")).stream().findFirst().orElse(null), 10);
    }

    static List<String> entries(JList<String> list) {
        // Copies the rows in order, so List.equals compares the whole tab at once.
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            entries.add(list.getModel().getElementAt(i));
        }
        return entries;
    }

    @Test
    void answerRequestsAddAndRemoveFriends(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob", "Carol")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            LobbyStand.Peer carol = stand.peer("Carol");
            bob.client.requestFriend("Tester");
            carol.client.requestFriend("Tester");
            // Waits until the server's account file names Carol before the launcher signs in.
            Ui.waitFor(() -> Files.readString(state.resolve("accounts.json")).contains("\"Carol\""), 10);
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            later();
            JList<String> friends = friends(frame);
            // Two pending requests under their header, then empty online and offline sections,
            // each count after two spaces.
            Ui.waitFor(() -> entries(friends).equals(List.of("#FRIEND REQUESTS", "?Bob", "?Carol", "#ONLINE  0",
                    "#OFFLINE  0")), 10);
            JTabbedPane dock = LobbyChatTest.dock(frame);
            SwingUtilities.invokeAndWait(() -> dock.setSelectedIndex(0));
            // Pending requests mark the FRIENDS title while another tab is shown; the next line
            // selects FRIENDS again for the clicks.
            Ui.waitFor(() -> dock.getTitleAt(1).equals("FRIENDS \u25cf"), 10);
            friends(frame);

            // a left click on a request opens its menu
            clickRow(friends, "?Bob", false);
            assertEquals(List.of("Accept friend request", "Decline"), menu());
            choose("Accept friend request");
            // Accepting moves Bob out of the requests and into the online section, whose count
            // becomes 1.
            Ui.waitFor(() -> entries(friends).equals(List.of("#FRIEND REQUESTS", "?Carol", "#ONLINE  1", "Bob",
                    "#OFFLINE  0")), 10);
            clickRow(friends, "?Carol", false);
            choose("Decline");
            // With the last request declined, the requests header disappears too.
            Ui.waitFor(() -> entries(friends).equals(List.of("#ONLINE  1", "Bob", "#OFFLINE  0")), 10);
            Ui.waitFor(() -> rendered(friends, "Bob").contains("online"), 10);
            // The marker is cleared once no request is pending.
            Ui.waitFor(() -> dock.getTitleAt(1).equals("FRIENDS"), 10);

            // a request by name goes to Carol
            JTextField add = LobbyStand.textField(frame, "Add a friend by name");
            SwingUtilities.invokeAndWait(() -> add.setText("Carol"));
            press(button(frame, "Add"));
            carol.client.refreshFriends();
            Ui.waitFor(() -> {
                // Carol's friend data is refreshed on every poll, so her request list is read
                // again.
                carol.client.refreshFriends();
                return carol.client.getFriendRequests().contains("Tester");
            }, 10);

            clickRow(friends, "Bob", true);
            assertTrue(menu().contains("Remove friend"));
            choose("Remove friend");
            // Removal empties the list here, and the peer's own friend list must turn empty as
            // well.
            Ui.waitFor(() -> entries(friends).equals(List.of("#ONLINE  0", "#OFFLINE  0")), 10);
            Ui.waitFor(() -> {
                bob.client.refreshFriends();
                return bob.client.getFriends().isEmpty();
            }, 10);
        }
    }

    @Test
    void playersShowTheirBadgesAndTheBotsOnRequest(@TempDir Path home, @TempDir Path state) throws Exception {
        // Written before the server starts: Bob is in the blue group and Tester in the gold group.
        Files.writeString(state.resolve("badges.json"), "{\"blue\": [\"Bob\"], \"gold\": [\"Tester\"]}");
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            stand.peer("Bob");
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            later();
            JList<String> players = LobbyChatTest.players(frame);
            // the host bots are hidden; the people of the busy room are players too
            Ui.waitFor(() -> LobbyPeopleTest.entries(players).equals(List.of("Aurelia", "Bob", "Brannoc", "Cyrene",
                    "Dovik", "Tester")), 10);
            JTabbedPane dock = LobbyChatTest.dock(frame);
            // The tab title carries the same count of six, after two spaces.
            assertEquals("PLAYERS  6", dock.getTitleAt(2));
            // Each badge group draws its check mark in its own color, and a player outside both
            // groups gets none.
            Ui.waitFor(() -> rendered(players, "Bob").contains("color:#3b9dff'>\u2714")
                    && rendered(players, "Tester").contains("color:#f0c040'>\u2714")
                    && !rendered(players, "Aurelia").contains("\u2714"), 10);
            AbstractButton badge = badge(frame);
            Ui.waitFor(() -> badge.getText().contains("\u2714"), 10);

            JCheckBox bots = after(frame, "Show the bots of the server", JCheckBox.class);
            press(bots);
            // Showing the bots adds five rows, for 11 in all, and they come after the people, so
            // HostBot5 is last.
            Ui.waitFor(() -> entries(players).size() == 11 && entries(players).getLast().equals("HostBot5"), 10);
            Ui.waitFor(() -> rendered(players, "HostBot1").contains("bot</span>"), 10);
        }
    }

    @Test
    void createInviteAcceptAndLeaveParties(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            later();
            JTabbedPane dock = LobbyChatTest.dock(frame);
            // Index 3 selects the PARTIES tab.
            SwingUtilities.invokeAndWait(() -> dock.setSelectedIndex(3));
            press(button(frame, "Create party"));
            Ui.waitFor(() -> !Ui.all(frame, JLabel.class, l -> l.getText().contains("YOUR PARTY")
                    && l.getText().contains("1 member")).isEmpty(), 10);

            press(button(frame, "Invite"));
            // The invite menu lists every other player, without Tester.
            assertEquals(List.of("Aurelia", "Bob", "Brannoc", "Cyrene", "Dovik"), menu());
            choose("Bob");
            Ui.waitFor(() -> !bob.client.getPartyInvitations().isEmpty(), 10);
            Ui.waitFor(() -> !Ui.all(frame, JLabel.class, l -> l.getText().contains("Bob")
                    && l.getText().contains("invited")).isEmpty(), 10);
            // Bob has one invitation, so the first key is the party to answer.
            String party = bob.client.getPartyInvitations().keySet().iterator().next();
            bob.client.answerPartyInvitation(party, true);
            Ui.waitFor(() -> !Ui.all(frame, JLabel.class, l -> l.getText().contains("2 members")).isEmpty(), 10);

            // Tester leaves; Bob's invitation brings Tester back in
            press(button(frame, "Leave"));
            // After leaving, a showing "Create party" button marks the empty party view.
            Ui.waitFor(() -> !Ui.all(frame, AbstractButton.class, b -> "Create party".equals(b.getText()) && b.isShowing())
                    .isEmpty(), 10);
            // Bob stays in the party alone.
            Ui.waitFor(() -> bob.client.getPartyMembers().equals(List.of("Bob")), 10);
            bob.client.inviteToParty("Tester");
            Ui.waitFor(() -> !Ui.all(frame, JLabel.class, l -> l.getText().contains("Party invitation")
                    && l.getText().contains("from Bob")).isEmpty(), 10);
            press(button(frame, "Accept"));
            Ui.waitFor(() -> !Ui.all(frame, JLabel.class, l -> l.getText().contains("2 members")).isEmpty(), 10);
            // Accepting Bob's invitation brings Tester back, and both sides count two members.
            Ui.waitFor(() -> bob.client.getPartyMembers().size() == 2, 10);
        }
    }
}
