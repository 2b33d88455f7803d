/*
 * Runs the launcher as its own Java process, laid out as an install: the classes in
 * app/launcher.jar and a home folder with launcher.properties. Its map service is the Python
 * map_service.py script serving a download folder. The published jar comes with update information
 * that carries no publisher signature. The launcher must exit with code 0 within 60 seconds,
 * report the refusal in its output, and leave no staged or partly downloaded jar beside the
 * installed one. The service process is destroyed in finally whatever the outcome.
 */
package com.calritra.neroxis.generator.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update check of an installed launcher (app/launcher.jar) against the map service's manifest. */
class LauncherUpdateTest {

    @Test
    void anUnsignedUpdateIsRefusedAndNothingIsStaged(@TempDir Path install, @TempDir Path remote,
            @TempDir Path state) throws Exception {
        Path data = Stand.data();
        // the launcher as installed: its classes in app/launcher.jar
        Path classes = Path.of(LauncherUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path app = Files.createDirectories(install.resolve("app"));
        Path jar = app.resolve("launcher.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names must use forward slashes, so the platform separator is replaced;
                // the names are paths relative to the classes root.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        // the map service publishes another jar with a manifest that no publisher key signed
        Files.createDirectories(remote.resolve("download"));
        Files.write(remote.resolve("download/launcher.jar"), new byte[] {'P', 'K', 5, 6});
        // A free port keeps the service from colliding with anything already listening.
        int port = Stand.freePort();
        Process service = Stand.start("map_service.py", port, "--files", remote.toString(), "--state",
                state.toString());
        try {
            Path home = Files.createDirectories(install.resolve("home"));
            // Only mapservice points at the running service; the other endpoints use a different
            // loopback port.
            Files.write(home.resolve("launcher.properties"), List.of("server=127.0.0.1", "port=9",
                    "mapservice=http://127.0.0.1:" + port + "/find", "battles=http://127.0.0.1:9/battles",
                    "mapsmetadata=http://127.0.0.1:9/latest/", "flags=http://127.0.0.1:9/flags/40x30/"));
            // launcher.jar holds only this project's classes, so the FlatLaf jar is added to the
            // child's class path.
            String flatLaf = Path.of(com.formdev.flatlaf.FlatLaf.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).toString();
            Path output = install.resolve("output.txt");
            // Uses the java binary of the running JDK, so the child runs on the same runtime as
            // the test.
            ProcessBuilder launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
                    .toString(), "-Dneroxis.home=" + home, "-Dneroxis.launcher.screenshot=" + install.resolve("shot.png"),
                    "-Dneroxis.launcher.testupdate=1", "-Dneroxis.launcher.delay=3000", "-cp",
                    jar + File.pathSeparator + flatLaf, BarLauncher.class.getName())
                    .redirectErrorStream(true).redirectOutput(output.toFile());
            launcher.environment().put("BAR_DATA", data.toString());
            Process run = launcher.start();
            assertTrue(run.waitFor(60, TimeUnit.SECONDS), "the launcher did not end");
            assertEquals(0, run.exitValue());
            String said = Files.readString(output);
            assertTrue(said.contains("update check failed: the update information is not signed by the publisher"),
                    said);
            // Neither the staged jar nor the download temp file may exist; either one would show
            // that the refused update still left files behind.
            assertFalse(Files.exists(app.resolve("launcher-new.jar")));
            assertFalse(Files.exists(app.resolve("launcher-download.tmp")));
        } finally {
            service.destroy();
        }
    }
}
