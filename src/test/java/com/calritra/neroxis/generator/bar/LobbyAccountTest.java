/*
 * Tests account handling through the badge button. A LobbyStand runs a lobby server over a state
 * folder and opens launcher windows on it. One test registers, first with mismatched passwords,
 * then accepts the server agreement and signs in. Another stores the login in launcher.properties
 * and checks sign-in after restarts with "Sign in automatically" on and off. A third checks that
 * sign-out forgets the login and that other clients stop seeing the user. Results are read from
 * the server's accounts.json and from the launcher's properties file through stand.stored.
 */
package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.LobbyStand.after;
import static com.calritra.neroxis.generator.bar.LobbyStand.badge;
import static com.calritra.neroxis.generator.bar.LobbyStand.button;
import static com.calritra.neroxis.generator.bar.LobbyStand.choose;
import static com.calritra.neroxis.generator.bar.LobbyStand.dialog;
import static com.calritra.neroxis.generator.bar.LobbyStand.later;
import static com.calritra.neroxis.generator.bar.LobbyStand.press;
import static com.calritra.neroxis.generator.bar.LobbyStand.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Register, sign in, stay signed in, sign in automatically and sign out, through the badge. */
class LobbyAccountTest {

    @Test
    void registerAcceptTheAgreementAndSignIn(@TempDir Path home, @TempDir Path state) throws Exception {
        // The stand is given no user names here, unlike the other tests, and the account is
        // created through the dialog.
        try (LobbyStand stand = new LobbyStand(state)) {
            JFrame frame = stand.launcher(home, stand.settings());
            press(badge(frame));
            press(button(dialog("Sign in"), "Create account"));
            JDialog register = dialog("Create account");
            type(register, "User name", "Newcomer");
            type(register, "Email address", "newcomer@example.org");
            type(register, "Password", "secret1");
            // The confirmation differs on purpose, so the first attempt must be turned down with
            // the passwords-differ message.
            type(register, "Confirm password", "secret2");
            press(button(register, "CREATE ACCOUNT"));
            // The status label is kept, because the same label later reports the outcome of the
            // agreement.
            JLabel status = Ui.waitFor(() -> Ui.all(register, JLabel.class,
                    l -> l.getText().contains("The passwords are not the same")).stream().findFirst().orElse(null), 10);
            type(register, "Password", "secret1");
            type(register, "Confirm password", "secret1");
            press(button(register, "CREATE ACCOUNT"));

            JDialog agreement = dialog("Server agreement");
            // Exactly one text area must show the server's terms.
            assertTrue(Ui.all(agreement, JTextArea.class, t -> t.getText().contains("Terms of this stand-in lobby"))
                    .size() == 1);
            press(button(agreement, "OK"));
            // After OK the status asks for a new sign-in, so registering alone does not sign the
            // user in.
            Ui.waitFor(() -> status.getText().contains("Agreement confirmed, sign in again as Newcomer"), 10);
            String accounts = Files.readString(state.resolve("accounts.json"));
            // The server's account file must record both the agreement and the email given.
            assertTrue(accounts.contains("\"agreed\": true") && accounts.contains("newcomer@example.org"), accounts);

            Ui.waitFor(() -> {
                // Hides the registration dialog before the sign-in helper runs.
                register.setVisible(false);
                return true;
            }, 5);
            LobbyStand.signIn(frame, "Newcomer", "secret1");
            later();
        }
    }

    @Test
    void staySignedInAndSignInAutomaticallyAfterARestart(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester")) {
            JFrame frame = stand.launcher(home, stand.settings());
            press(badge(frame));
            JDialog login = dialog("Sign in");
            // a server that can't be reached is reported
            press(button(login, "Server settings"));
            // freePort gives a port nothing listens on, so the attempt must fail with a refused
            // connection.
            type(login, "Port", String.valueOf(Stand.freePort()));
            type(login, "User name", "Tester");
            type(login, "Password", "password");
            press(button(login, "SIGN IN"));
            Ui.waitFor(() -> !Ui.all(login, JLabel.class,
                    l -> l.getText().contains("Connection failed: Connection refused")).isEmpty(), 15);
            // Back on the real lobby port, the wrong password must be denied by the server.
            type(login, "Port", String.valueOf(stand.lobbyPort));
            type(login, "Password", "wrong");
            press(button(login, "SIGN IN"));
            Ui.waitFor(() -> !Ui.all(login, JLabel.class,
                    l -> l.getText().contains("Login denied: Invalid username or password")).isEmpty(), 10);
            type(login, "Password", "password");
            press(button(login, "SIGN IN"));
            LobbyStand.waitSignedIn(frame, "Tester");
            later();
            Path file = home.resolve("launcher.properties");
            Properties stored = stand.stored(file);
            assertEquals("Tester", stored.getProperty("user"));
            // The stored login is LobbyClient.hashPassword of the password, not the password
            // itself.
            assertEquals(LobbyClient.hashPassword("password".toCharArray()), stored.getProperty("login"));

            // a restart signs in with the stored login
            frame.dispose();
            // The stored lines are passed as launcher arguments, in the same form as
            // stand.settings(), so the new window starts with the saved user and login.
            frame = stand.launcher(home, Files.readAllLines(file).toArray(String[]::new));
            LobbyStand.waitSignedIn(frame, "Tester");
            later();

            // with "Sign in automatically" off, a later sign-in still stays signed in, but a start does not sign in
            JCheckBox auto = after(frame, "Sign in automatically", JCheckBox.class);
            assertTrue(auto.isSelected());
            press(auto);
            // Turning automatic sign-in off drops the stored login at once.
            Ui.waitFor(() -> !stand.stored(file).containsKey("login"), 10);
            javax.swing.JButton badge = badge(frame);
            press(badge);
            choose("Sign out");
            Ui.waitFor(() -> badge.getText().equals("Sign in to play online"), 10);
            LobbyStand.signIn(frame, "Tester", "password");
            // A manual sign-in stores the login again, but keeps login.auto at false.
            Ui.waitFor(() -> stand.stored(file).containsKey("login"), 10);
            assertEquals("false", stand.stored(file).getProperty("login.auto"));
            frame.dispose();
            frame = stand.launcher(home, Files.readAllLines(file).toArray(String[]::new));
            javax.swing.JButton signedOut = badge(frame);
            // The pause gives an automatic sign-in time to start, so the check that the badge
            // still reads signed out cannot pass too early.
            Thread.sleep(1500);
            assertEquals("Sign in to play online", Ui.waitFor(signedOut::getText, 5));
        }
    }

    @Test
    void signOutForgetsTheLoginAndLeavesTheServer(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester", "Bob")) {
            LobbyStand.Peer bob = stand.peer("Bob");
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            later();
            // Waits until the peer sees Tester online, so that the later check for the user's
            // absence means something.
            Ui.waitFor(() -> bob.client.getUser("Tester") != null, 10);

            javax.swing.JButton badge = badge(frame);
            press(badge);
            // A signed-in badge menu has exactly these two entries.
            assertEquals(java.util.List.of("View profile", "Sign out"), LobbyStand.menu());
            choose("Sign out");
            Ui.waitFor(() -> badge.getText().equals("Sign in to play online"), 10);
            assertFalse(stand.stored(home.resolve("launcher.properties")).containsKey("login"));
            // The peer loses Tester too, so signing out left the server and did not only change
            // the window.
            Ui.waitFor(() -> bob.client.getUser("Tester") == null, 10);
            assertNull(bob.client.getUser("Tester"));
        }
    }
}
