package com.calritra.neroxis.generator.bar;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Test support: the stand-ins of stubs/, started as the README says, on free loopback ports. */
final class Stand {

    private static Path data;

    private Stand() {
    }

    /** The stand-in data folder at BAR_DATA (which the build sets), built once per test run. */
    static synchronized Path data() throws Exception {
        if (data == null) {
            Path folder = Path.of(System.getenv("BAR_DATA")).toAbsolutePath();
            run("python3", "stubs/make_bar_data.py", folder.toString(), "--remote",
                    folder.resolveSibling("remote").toString());
            data = folder;
        }
        return data;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed");
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/SCRIPT with --port PORT and the arguments, waits for the port, stops it at exit. */
    static Process start(String script, int port, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, "--port", String.valueOf(port)));
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(Files.createTempFile("stand-in", ".log").toFile());
        // a stand-in that starts Java takes the tests' own
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException(script + " did not start");
    }
}
