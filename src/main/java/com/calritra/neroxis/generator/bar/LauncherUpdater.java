package com.calritra.neroxis.generator.bar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Updates a native install's own launcher jar. The update manifest carries the Ed25519
 * signature of the new jar's SHA-256. The new jar is staged next to the running one
 * as launcher-new.jar.
 */
final class LauncherUpdater {

    /** The launcher's update signing key, used for verification only. */
    private static final String PUBLIC_KEY =
            "MCowBQYDK2VwAyEAJX+vlxwIrkRozJ/I88UykWOFZkttFSlVpwQZCOlH0fY=";

    private LauncherUpdater() {
    }

    /** The jar this launcher is running from, or null when not running as an installed jar. */
    static Path runningJar() {
        try {
            // The jar counts as installed only when it is app/launcher.jar. A jar run from
            // anywhere else, or classes loaded from a directory, is never updated.
            Path jar = Path.of(LauncherUpdater.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            if (Files.isRegularFile(jar) && jar.getFileName().toString().equals("launcher.jar")
                    && jar.getParent() != null && jar.getParent().getFileName().toString().equals("app")) {
                return jar;
            }
        } catch (Exception ignored) {
            // not running from a jar
        }
        return null;
    }

    /**
     * Downloads a verified update when one is published. Returns true when a new
     * launcher jar is staged, false when there is nothing to do.
     */
    static boolean stageUpdate(String downloadBase) throws IOException, InterruptedException {
        Path jar = runningJar();
        if (jar == null) {
            return false; // not an installed jar
        }
        // Returns false when the manifest is missing or malformed. A manifest with a valid hash
        // and a bad signature throws instead of returning false.
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        HttpResponse<String> manifest = http.send(HttpRequest.newBuilder(
                URI.create(downloadBase + "launcher.json")).timeout(Duration.ofSeconds(15)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (manifest.statusCode() != 200) {
            return false; // no launcher update published
        }
        String sha256 = field(manifest.body(), "sha256");
        String signature = field(manifest.body(), "signature");
        // The hash must be 64 lowercase hex characters, because it is compared as a string with
        // the lowercase output of hash().
        if (sha256 == null || signature == null || !sha256.matches("[0-9a-f]{64}")) {
            return false;
        }
        // The signature covers the ASCII hex text of the hash, not the jar bytes. The jar is then
        // bound to it by hashing the download.
        if (!verify(sha256, signature)) {
            // A published but forged or corrupt update is a REFUSAL, not something to shrug off.
            throw new IOException("the update information is not signed by the publisher");
        }
        Path staged = jar.resolveSibling("launcher-new.jar");
        // The running jar is checked before any download, so an install already on the published
        // version costs only the manifest request.
        if (sha256.equals(hash(jar))) {
            Files.deleteIfExists(staged); // a staged leftover from an earlier version is stale
            return false; // already on the published version
        }
        if (Files.isRegularFile(staged) && sha256.equals(hash(staged))) {
            return true; // downloaded earlier, not applied yet
        }
        // The jar downloads to a temporary name and is moved into place only after its hash
        // matches. This way launcher-new.jar never holds unverified or partial content.
        Path partial = jar.resolveSibling("launcher-download.tmp");
        HttpResponse<InputStream> download = http.send(HttpRequest.newBuilder(
                URI.create(downloadBase + "launcher.jar")).timeout(Duration.ofMinutes(10)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (download.statusCode() != 200) {
            download.body().close();
            return false;
        }
        try (InputStream stream = download.body()) {
            Files.copy(stream, partial, StandardCopyOption.REPLACE_EXISTING);
        }
        if (!sha256.equals(hash(partial))) {
            Files.deleteIfExists(partial);
            throw new IOException("the downloaded update does not match its signed hash");
        }
        Files.move(partial, staged, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    private static String field(String json, String name) {
        // This is a regex lookup rather than a JSON parser. It takes the first quoted string value
        // for the name and cannot match values containing a quote.
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String hash(Path file) throws IOException {
        try (InputStream stream = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            // InputStream.read returns -1 at the end of the stream. With a non-empty buffer it
            // never returns 0, so "> 0" only stops at the end.
            for (int read; (read = stream.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static boolean verify(String sha256, String signatureBase64) {
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(sha256.getBytes(StandardCharsets.US_ASCII));
            return verifier.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }
}
