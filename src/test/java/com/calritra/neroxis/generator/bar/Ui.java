/*
 * Starts the launcher in-process and finds, polls and clicks what it shows on screen. start writes
 * the settings file, points the launcher at the home folder and calls its main method. It then
 * relies on waitFor to poll on the event thread until a new window appears. all walks component
 * trees depth first, and button and click build on it to reach a button by its text in any showing
 * window.
 */
package com.calritra.neroxis.generator.bar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Test support: starts the launcher as its main method does and finds what it shows. */
final class Ui {

    private Ui() {
    }

    /** Starts the launcher with this home folder and returns its window once it shows. */
    static JFrame start(Path home, String... settings) throws Exception {
        Files.createDirectories(home);
        // Overwrites any existing settings file with exactly these lines, one per line.
        Files.write(home.resolve("launcher.properties"), List.of(settings));
        System.setProperty("neroxis.home", home.toString());
        // Frames that already exist, such as those from earlier tests, are recorded so only a
        // newly shown JFrame is returned.
        List<Frame> before = List.of(Frame.getFrames());
        BarLauncher.main(new String[0]);
        return waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (!before.contains(frame) && frame.isShowing() && frame instanceof JFrame window) {
                    return window;
                }
            }
            // A null result keeps waitFor polling, for up to 20 seconds.
            return null;
        }, 20);
    }

    /** Closes the launcher's window with the dialogs it owns. */
    static void close(JFrame frame) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Owned dialogs are disposed before their owner, all in one event-thread task.
            for (Window owned : frame.getOwnedWindows()) {
                owned.dispose();
            }
            frame.dispose();
        });
    }

    /** Polls on the event thread until the value is not null (or true), failing after the seconds. */
    static <T> T waitFor(Callable<T> value, int seconds) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (true) {
            // One-element arrays carry the result and any exception out of the event-thread
            // lambda.
            Object[] result = new Object[1];
            Exception[] error = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = value.call();
                } catch (Exception e) {
                    error[0] = e;
                }
            });
            // Both null and Boolean.FALSE count as not yet; any other value, true included, ends
            // the wait.
            if (result[0] != null && !Boolean.FALSE.equals(result[0])) {
                @SuppressWarnings("unchecked")
                T found = (T) result[0];
                return found;
            }
            if (System.nanoTime() > end) {
                // The cause is the exception from the last poll, or null if that poll simply
                // returned null or false.
                throw new AssertionError("timed out", error[0]);
            }
            Thread.sleep(100);
        }
    }

    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            // Each component is tested before its own children, so matches come in pre-order; the
            // root itself is never tested.
            if (type.isInstance(child) && test.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container container) {
                found.addAll(all(container, type, test));
            }
        }
        return found;
    }

    /** The showing button with this text in any window, or null. */
    static AbstractButton button(String text) {
        // Windows are searched in the order Window.getWindows gives them, and the first match
        // wins.
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                for (AbstractButton button : all(window, AbstractButton.class,
                        b -> text.equals(b.getText()) && b.isShowing())) {
                    return button;
                }
            }
        }
        return null;
    }

    static void click(String text) throws Exception {
        waitFor(() -> {
            AbstractButton button = button(text);
            // A missing or disabled button keeps the poll going; the click happens on the event
            // thread, and true stops the wait.
            if (button == null || !button.isEnabled()) {
                return null;
            }
            button.doClick();
            return true;
        }, 20);
    }
}
