package com.calritra.neroxis.generator.bar;

import static com.calritra.neroxis.generator.bar.LobbyStand.badge;
import static com.calritra.neroxis.generator.bar.LobbyStand.button;
import static com.calritra.neroxis.generator.bar.LobbyStand.choose;
import static com.calritra.neroxis.generator.bar.LobbyStand.dialog;
import static com.calritra.neroxis.generator.bar.LobbyStand.press;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The profile behind the badge: the Prime state, redeeming a code and the checkout. */
class LobbyProfileTest {

    /**
     * True when a label of the dialog that is on screen contains the text; String.valueOf turns a
     * null label text into "null" instead of throwing.
     */
    static boolean shows(JDialog dialog, String text) {
        return !Ui.all(dialog, JLabel.class, l -> l.isShowing() && String.valueOf(l.getText()).contains(text)).isEmpty();
    }

    @Test
    void anUnpaidAccountIsOfferedPrimeRedeemsACodeAndOpensTheCheckout(@TempDir Path home, @TempDir Path state)
            throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester")) {
            JFrame frame = stand.launcher(home, stand.settings());
            LobbyStand.signIn(frame, "Tester", "password");
            JDialog offer = dialog("Prime account");
            Ui.waitFor(() -> shows(offer, "Your free time on Eclipse ended") && shows(offer, "Eclipse Prime is $10 a month"),
                    10);
            press(button(offer, "Get Prime"));
            JDialog profile = dialog("Profile");
            Ui.waitFor(() -> shows(profile, "Tester") && shows(profile, "No Prime</b>, your free time ended"), 10);
            // The PayPal checkout button must not be on screen in this profile.
            assertFalse(Ui.all(profile, AbstractButton.class, b -> "Pay with PayPal".equals(b.getText())
                    && b.isShowing()).size() > 0);

            JTextField code = LobbyStand.textField(profile, "Promo code or creator code");
            // Set on the event thread and waited for, so the text is in the field before the
            // Redeem click that press queues.
            SwingUtilities.invokeAndWait(() -> code.setText("no!"));
            press(button(profile, "Redeem"));
            // "no!" has three characters, but "!" is neither a letter nor a digit, so the form
            // check rejects it.
            Ui.waitFor(() -> shows(profile, "Codes have 3 to 32 letters and digits"), 10);
            SwingUtilities.invokeAndWait(() -> code.setText("SPRING25"));
            press(button(profile, "Redeem"));
            // SPRING25 passes the form check (eight letters and digits) but is refused as a code,
            // and the field is emptied afterwards.
            Ui.waitFor(() -> shows(profile, "SPRING25 is not valid") && code.getText().isEmpty(), 10);
            JTextPane chat = LobbyChatTest.chat(frame);
            // The same verdict also reaches the lobby chat of the main window.
            Ui.waitFor(() -> chat.getText().contains("Code: SPRING25 is not valid"), 10);

            // the checkout page of the account; this machine has no browser to open it
            press(button(profile, "\u2605  Prime account"));
            JDialog message = dialog("Message");
            Ui.waitFor(() -> shows(message, "Could not open the browser: http://127.0.0.1:" + stand.mapPort
                    + "/checkout"), 10);
            press(button(message, "OK"));
        }
    }

    @Test
    void aPaidAccountShowsItsPrimeTime(@TempDir Path home, @TempDir Path state) throws Exception {
        try (LobbyStand stand = new LobbyStand(state, "Tester")) {
            JFrame frame = RoomTest.paidLauncher(stand, home);
            press(badge(frame));
            choose("View profile");
            JDialog profile = dialog("Profile");
            // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, which exceeds the int range, hence
            // the long literal; it matches the until that LobbyStand's paid map service puts into
            // /account.
            String until = new SimpleDateFormat("d MMMM yyyy").format(new Date(System.currentTimeMillis()
                    + 30L * 86_400_000));
            Ui.waitFor(() -> shows(profile, "\u2605 Prime</b> until " + until), 10);
        }
    }
}
