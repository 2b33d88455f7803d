/*
 * Starts the launcher on a temporary home with every network setting pointed at loopback, then
 * checks the window title and waits for each play-view and navigation button to appear.
 */
package com.calritra.neroxis.generator.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherStartTest {

    @Test
    void mainOpensTheWindowOnThePlayView(@TempDir Path home) throws Exception {
        JFrame frame = Ui.start(home, "server=127.0.0.1", "mapservice=http://127.0.0.1:9/find",
                "battles=http://127.0.0.1:9/battles", "mapsmetadata=http://127.0.0.1:9/latest/");
        assertEquals("Eclipse", frame.getTitle());
        for (String text : new String[] {"PLAY", "MAPS", "REPLAYS", "Create game", "Generate map",
                "Eclipse games", "Official BAR games"}) {
            // The button text is also the assertion message, so a failure names the button that
            // never showed.
            assertNotNull(Ui.waitFor(() -> Ui.button(text), 10), text);
        }
    }
}
