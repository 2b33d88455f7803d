/*
 * Finds maps in a BAR data folder, reads their data, and writes the text start script that
 * launches a game on one of them. The map list comes from the newest archive-cache Lua file. Each
 * map's SMF is read straight from an SDZ zip, or pulled from other archives through the launcher's
 * 7-Zip, and parsed for metal clusters, geo vents, size and the DXT1 minimap. Marks and decoded
 * minimaps are cached as files named after the archive and reused while they are newer than it.
 * Packaged game and menu files are found through rapid version lists, package indexes and the gzip
 * pool, and every reader returns empty or null results instead of throwing.
 */
package com.calritra.neroxis.generator.bar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

// Reads maps, marks, previews and packaged files from a BAR install and builds start scripts.
final class BarInstall {
    /**
     * Byte length of the SMF header; every header field read here lies inside it: sizes at 24 and
     * 28, minimap offset at 64, metal and feature offsets at 68 and 72.
     */
    private static final int SMF_HEADER = 80;
    /**
     * Side in pixels of the decoded minimap, which is always 1024 by 1024.
     */
    private static final int PREVIEW_SIZE = 1024;
    /**
     * Default UDP host port; it is also the first candidate that freeHostPort tries.
     */
    static final int DEFAULT_HOST_PORT = 8452;

    private BarInstall() {
    }

    /**
     * archive is the file under data/maps, name is the display name, and mapFile is the path of
     * the SMF entry inside the archive.
     */
    record InstalledMap(Path archive, String name, String description, String author, String mapFile) {
    }

    // Parses the newest cache/ArchiveCache*.lua; maps are the entries with modtype 3.
    static List<InstalledMap> listMaps(Path data) {
        // Returned empty rather than null when the cache folder or cache file is missing or can't
        // be read.
        List<InstalledMap> maps = new ArrayList<>();
        Path cache;
        try (Stream<Path> files = Files.list(data.resolve("cache"))) {
            // Among ArchiveCache.lua, ArchiveCache2.lua and similar files, the one modified most
            // recently wins.
            cache = files.filter(path -> path.getFileName().toString().matches("ArchiveCache\\d*\\.lua"))
                         .max(Comparator.comparingLong(path -> path.toFile().lastModified()))
                         .orElse(null);
        } catch (IOException e) {
            return maps;
        }
        if (cache == null) {
            return maps;
        }
        // One key per line: a "name" at depth 3 starts a new archive entry, depth 4 holds its fields.
        try (Stream<String> lines = Files.lines(cache, StandardCharsets.ISO_8859_1)) {
            // A one-element array, so the lambda can replace the current archive file name.
            final String[] file = {null};
            Map<String, String> values = new HashMap<>();
            // Captures the leading tabs that give the depth, the key, and the value with its
            // optional quotes and trailing comma removed; lines that don't end in a comma don't
            // match.
            Pattern entry = Pattern.compile("^(\\t+)(\\w+) = \"?(.*?)\"?,$");
            lines.forEach(line -> {
                Matcher matcher = entry.matcher(line);
                if (!matcher.find()) {
                    return;
                }
                int depth = matcher.group(1).length();
                // Reaching the next archive's name flushes the fields collected for the previous
                // one; on the first entry file[0] is still null, so addMap ignores it.
                if (depth == 3 && matcher.group(2).equals("name")) {
                    addMap(maps, data, file[0], values);
                    file[0] = matcher.group(3);
                    values.clear();
                } else if (depth == 4) {
                    // A key repeated within one entry keeps its last value.
                    values.put(matcher.group(2), matcher.group(3));
                }
            });
            // Flushes the final entry, which no later name line would otherwise emit.
            addMap(maps, data, file[0], values);
        } catch (IOException | RuntimeException e) {
            return maps;
        }
        // Sorted case-insensitively by display name in the root locale, so the order doesn't
        // depend on the user's language.
        maps.sort(Comparator.comparing(map -> map.name().toLowerCase(Locale.ROOT)));
        return maps;
    }

    private static void addMap(List<InstalledMap> maps, Path data, String file, Map<String, String> values) {
        // An entry needs modtype 3 plus a display name and an SMF path; anything else is skipped.
        if (file == null || !"3".equals(values.get("modtype")) || values.get("name") == null || values.get("mapfile") == null) {
            return;
        }
        Path archive = data.resolve("maps").resolve(file);
        // Archives still listed in the cache but no longer in the maps folder are dropped.
        if (Files.isRegularFile(archive)) {
            maps.add(new InstalledMap(archive, values.get("name"), values.getOrDefault("description", ""), values.getOrDefault("author", ""), values.get("mapfile")));
        }
    }

    // Metal spots and geo vents as fractions of the map size.
    record Marks(List<float[]> metal, List<float[]> geos) {
        /**
         * Shared empty result, returned whenever the SMF can't be read or parsed.
         */
        static final Marks NONE = new Marks(List.of(), List.of());
    }

    // Reads spot and geo positions from the map's SMF, cached per archive as a text file.
    static Marks readMarks(Path data, Path cacheFolder, InstalledMap map) {
        // The cache file is named after the archive file, for example foo.sdz.marks.
        Path cached = cacheFolder.resolve(map.archive().getFileName() + ".marks");
        try {
            // The cache is used only if it was written at or after the archive's last change, so a
            // replaced archive forces a fresh parse.
            if (Files.isRegularFile(cached) && Files.getLastModifiedTime(cached).compareTo(Files.getLastModifiedTime(map.archive())) >= 0) {
                List<float[]> metal = new ArrayList<>();
                List<float[]> geos = new ArrayList<>();
                for (String line : Files.readAllLines(cached)) {
                    String[] fields = line.split(" ");
                    if (fields.length == 3) {
                        (fields[0].equals("m") ? metal : geos).add(new float[] {Float.parseFloat(fields[1]), Float.parseFloat(fields[2])});
                    }
                }
                return new Marks(metal, geos);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        Marks marks = Marks.NONE;
        String fileName = map.archive().getFileName().toString().toLowerCase(Locale.ROOT);
        try {
            if (fileName.endsWith(".sdz")) {
                try (ZipFile zip = new ZipFile(map.archive().toFile())) {
                    ZipEntry smf = zip.getEntry(map.mapFile());
                    if (smf != null) {
                        try (InputStream smfStream = zip.getInputStream(smf)) {
                            marks = parseMarks(smfStream.readAllBytes());
                        }
                    }
                }
            } else {
                // Without the bundled 7-Zip the marks stay NONE, and that empty result is still
                // written to the cache.
                Path sevenZip = sevenZip(data);
                if (sevenZip != null) {
                    // Extracts the one SMF entry to standard output; stderr is discarded, so only
                    // the file bytes reach the reader.
                    Process process = new ProcessBuilder(sevenZip.toString(), "e", "-so", map.archive().toString(), map.mapFile())
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                    try (InputStream smfStream = process.getInputStream()) {
                        marks = parseMarks(smfStream.readAllBytes());
                    } finally {
                        // Destroys the process whether or not reading succeeded.
                        process.destroy();
                    }
                }
            }
            Files.createDirectories(cacheFolder);
            List<String> lines = new ArrayList<>();
            // Four decimals in the root locale, so the cached text always uses a dot that
            // Float.parseFloat can read back.
            marks.metal().forEach(spot -> lines.add(String.format(Locale.ROOT, "m %.4f %.4f", spot[0], spot[1])));
            marks.geos().forEach(geo -> lines.add(String.format(Locale.ROOT, "g %.4f %.4f", geo[0], geo[1])));
            Files.write(cached, lines);
            return marks;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return Marks.NONE;
        }
    }

    private static Marks parseMarks(byte[] smf) {
        if (smf.length < SMF_HEADER) {
            return Marks.NONE;
        }
        ByteBuffer buffer = ByteBuffer.wrap(smf).order(ByteOrder.LITTLE_ENDIAN);
        int mapX = buffer.getInt(24);
        int mapY = buffer.getInt(28);
        int metalOffset = buffer.getInt(68);
        int featureOffset = buffer.getInt(72);
        // The metal map has one byte per two squares in each direction, so a 512 by 512 map gives
        // a 256 by 256 metal grid.
        int width = mapX / 2;
        int height = mapY / 2;
        // Connected clusters of metal cells stand in for spots; clusters over 400 cells are skipped
        // and more than 600 spots are treated as noise.
        List<float[]> metal = new ArrayList<>();
        // Skipped when the offset is absent or the grid would run past the end of the data.
        if (metalOffset > 0 && metalOffset + width * height <= smf.length) {
            boolean[] seen = new boolean[width * height];
            // Each cell is pushed at most once, because it is marked seen as it is pushed, so a
            // stack of width*height entries is always large enough.
            int[] stack = new int[width * height];
            // Scans cells in row order; each unvisited non-zero cell seeds a depth-first flood
            // fill over its whole cluster.
            for (int start = 0; start < width * height; start++) {
                if (seen[start] || smf[metalOffset + start] == 0) {
                    continue;
                }
                int size = 0;
                long sumX = 0;
                long sumY = 0;
                int top = 0;
                stack[top++] = start;
                seen[start] = true;
                while (top > 0) {
                    int index = stack[--top];
                    int x = index % width;
                    int y = index / width;
                    size++;
                    sumX += x;
                    sumY += y;
                    // Eight-connected, so diagonal neighbours join the same cluster.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            int ny = y + dy;
                            if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                                continue;
                            }
                            int next = ny * width + nx;
                            if (!seen[next] && smf[metalOffset + next] != 0) {
                                seen[next] = true;
                                stack[top++] = next;
                            }
                        }
                    }
                }
                if (size <= 400) {
                    // The centroid plus half a cell gives the cluster's centre, which is then
                    // divided by the grid size. For example, cells at x 10 and 11 give sumX 21 and
                    // size 2, so (10.5 + 0.5) / 256 = 0.043 on a 256-wide grid.
                    metal.add(new float[] {((float) sumX / size + 0.5f) / width, ((float) sumY / size + 0.5f) / height});
                }
            }
            // More than 600 clusters discards all metal marks rather than keeping a partial set.
            if (metal.size() > 600) {
                metal.clear();
            }
        }
        List<float[]> geos = new ArrayList<>();
        if (featureOffset > 0 && featureOffset + 8 <= smf.length) {
            // The feature block holds a type count, a feature count, that many NUL-terminated type
            // names, and then fixed 24-byte feature records.
            int typeCount = buffer.getInt(featureOffset);
            int featureCount = buffer.getInt(featureOffset + 4);
            int position = featureOffset + 8;
            List<String> types = new ArrayList<>();
            for (int i = 0; i < typeCount && position < smf.length; i++) {
                int end = position;
                while (end < smf.length && smf[end] != 0) {
                    end++;
                }
                // Names are lower-cased so the geovent match below ignores case.
                types.add(new String(smf, position, end - position, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT));
                position = end + 1;
            }
            // Feature positions are in world units, eight per square, so dividing by mapX * 8
            // gives a fraction of the map width.
            float mapWidth = mapX * 8f;
            float mapHeight = mapY * 8f;
            // Stops early if a record would run past the data, keeping the vents found so far.
            for (int i = 0; i < featureCount && position + 24 <= smf.length; i++, position += 24) {
                int type = buffer.getInt(position);
                // Type indices outside the name list are ignored; any type whose name contains
                // geovent counts.
                if (type >= 0 && type < types.size() && types.get(type).contains("geovent")) {
                    // Takes the floats at offsets 4 and 12 of the record as the horizontal
                    // coordinates, skipping the one at 8.
                    geos.add(new float[] {buffer.getFloat(position + 4) / mapWidth, buffer.getFloat(position + 12) / mapHeight});
                }
            }
        }
        return new Marks(metal, geos);
    }

    // Prefers the archive's shipped preview PNG, otherwise decodes the SMF minimap; the decoded one is cached.
    static BufferedImage readMinimap(Path data, Path cacheFolder, InstalledMap map) {
        // Cache name such as foo.sdz.1024.png, kept separate from the marks cache.
        Path cached = cacheFolder.resolve(map.archive().getFileName() + ".1024.png");
        try {
            // Same freshness rule as the marks cache; if the cached PNG can't be decoded, ImageIO
            // returns null, and that null is returned as is.
            if (Files.isRegularFile(cached) && Files.getLastModifiedTime(cached).compareTo(Files.getLastModifiedTime(map.archive())) >= 0) {
                return ImageIO.read(cached.toFile());
            }
        } catch (IOException ignored) {
        }
        BufferedImage image = null;
        String fileName = map.archive().getFileName().toString().toLowerCase(Locale.ROOT);
        try {
            if (fileName.endsWith(".sdz")) {
                try (ZipFile zip = new ZipFile(map.archive().toFile())) {
                    // The first zip entry, in the zip's own order, whose name ends in
                    // _preview.png.
                    ZipEntry preview = zip.stream()
                                          .filter(entry -> entry.getName().endsWith("_preview.png"))
                                          .findFirst()
                                          .orElse(null);
                    if (preview != null) {
                        try (InputStream previewStream = zip.getInputStream(preview)) {
                            // A shipped preview is returned at its own size and is never cached.
                            return ImageIO.read(previewStream);
                        }
                    }
                    ZipEntry smf = zip.getEntry(map.mapFile());
                    if (smf != null) {
                        try (InputStream smfStream = zip.getInputStream(smf)) {
                            image = decodeMinimap(smfStream);
                        }
                    }
                }
            } else {
                // Other archives are extracted to stdout with the launcher's bundled 7-Zip.
                Path sevenZip = sevenZip(data);
                // Without 7-Zip, non-SDZ archives get no minimap.
                if (sevenZip == null) {
                    return null;
                }
                Process process = new ProcessBuilder(sevenZip.toString(), "e", "-so", map.archive().toString(), map.mapFile())
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                try (InputStream smfStream = process.getInputStream()) {
                    image = decodeMinimap(smfStream);
                } finally {
                    process.destroy();
                }
            }
            // A null image from a short or truncated SMF is not cached, so the next call tries
            // again.
            if (image != null) {
                Files.createDirectories(cacheFolder);
                ImageIO.write(image, "png", cached.toFile());
            }
            return image;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // Decodes the SMF's 1024x1024 DXT1 minimap found at the header's minimap offset.
    private static BufferedImage decodeMinimap(InputStream smf) throws IOException {
        // The stream is read forward only, so the header is read first and the bytes up to the
        // minimap are skipped rather than buffered.
        byte[] header = smf.readNBytes(SMF_HEADER);
        if (header.length < SMF_HEADER) {
            return null;
        }
        int minimapOffset = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(64);
        // Skips ahead to the minimap; an offset at or inside the header skips nothing. skip may
        // return 0 before the end, so one byte is read to tell a stall from the end of the stream.
        for (long toSkip = minimapOffset - SMF_HEADER; toSkip > 0; ) {
            long skipped = smf.skip(toSkip);
            if (skipped <= 0) {
                if (smf.read() < 0) {
                    return null;
                }
                skipped = 1;
            }
            toSkip -= skipped;
        }
        // 1024 by 1024 pixels in 4x4 blocks of 8 bytes each: 65536 blocks, 524288 bytes.
        byte[] blocks = smf.readNBytes(PREVIEW_SIZE * PREVIEW_SIZE / 16 * 8);
        if (blocks.length < PREVIEW_SIZE * PREVIEW_SIZE / 16 * 8) {
            return null;
        }
        BufferedImage image = new BufferedImage(PREVIEW_SIZE, PREVIEW_SIZE, BufferedImage.TYPE_INT_RGB);
        ByteBuffer buffer = ByteBuffer.wrap(blocks).order(ByteOrder.LITTLE_ENDIAN);
        int[] colors = new int[4];
        // 256 block rows by 256 block columns, stored row by row.
        for (int by = 0; by < 256; by++) {
            for (int bx = 0; bx < 256; bx++) {
                // Each block holds two RGB565 endpoint colours, followed by 32 bits of two-bit
                // colour indices.
                int c0 = buffer.getShort() & 0xffff;
                int c1 = buffer.getShort() & 0xffff;
                int bits = buffer.getInt();
                colors[0] = rgb565(c0);
                colors[1] = rgb565(c1);
                // c0 > c1 selects the four-colour mode, otherwise the fourth colour is black.
                colors[2] = c0 > c1 ? mix(colors[0], colors[1], 2, 1) : mix(colors[0], colors[1], 1, 1);
                colors[3] = c0 > c1 ? mix(colors[0], colors[1], 1, 2) : 0;
                for (int i = 0; i < 16; i++) {
                    // Pixel i takes bits 2i and 2i+1, lowest bits first, filling the block left to
                    // right and then top to bottom.
                    image.setRGB(bx * 4 + i % 4, by * 4 + i / 4, colors[bits >>> (i * 2) & 3]);
                }
            }
        }
        return image;
    }

    private static int rgb565(int color) {
        // Scales the 5- and 6-bit channels to 0-255; for example, 0xF800 gives r = 31 * 255 / 31 =
        // 255 and g = b = 0, pure red.
        int r = (color >> 11 & 0x1f) * 255 / 31;
        int g = (color >> 5 & 0x3f) * 255 / 63;
        int b = (color & 0x1f) * 255 / 31;
        return r << 16 | g << 8 | b;
    }

    private static int mix(int a, int b, int weightA, int weightB) {
        // A weighted integer average per channel, rounded down; weights 2 and 1 give two thirds of
        // a and one third of b.
        int total = weightA + weightB;
        int r = ((a >> 16 & 0xff) * weightA + (b >> 16 & 0xff) * weightB) / total;
        int g = ((a >> 8 & 0xff) * weightA + (b >> 8 & 0xff) * weightB) / total;
        int blue = ((a & 0xff) * weightA + (b & 0xff) * weightB) / total;
        return r << 16 | g << 8 | blue;
    }

    // Map size in units of 64 from the SMF header; only SDZ archives are read.
    static int[] readMapSize(InstalledMap map) {
        // Non-SDZ archives return null; 7-Zip is not used here.
        if (!map.archive().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sdz")) {
            return null;
        }
        try (ZipFile zip = new ZipFile(map.archive().toFile())) {
            ZipEntry smf = zip.getEntry(map.mapFile());
            if (smf == null) {
                return null;
            }
            try (InputStream smfStream = zip.getInputStream(smf)) {
                // A header shorter than 32 bytes makes getInt throw, which is turned into null; a
                // header of 1024 by 512 squares gives 16 by 8.
                ByteBuffer header = ByteBuffer.wrap(smfStream.readNBytes(32)).order(ByteOrder.LITTLE_ENDIAN);
                return new int[] {header.getInt(24) / 64, header.getInt(28) / 64};
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // The 7-Zip executable bundled with the launcher next to the data folder.
    static Path sevenZip(Path data) {
        // The launcher folder is taken to be the parent of the data folder.
        Path parent = data.toAbsolutePath().getParent();
        if (parent == null) {
            return null;
        }
        // Only this Windows x64 binary is looked for; any other layout gives null.
        Path sevenZip = parent.resolve("resources/app.asar.unpacked/node_modules/7zip-bin/win/x64/7za.exe");
        return Files.isRegularFile(sevenZip) ? sevenZip : null;
    }

    // Saved start boxes per lower-case map name and team count, as fractions of the map.
    static Map<String, Map<Integer, float[][]>> readStartBoxes(Path data) {
        Map<String, Map<Integer, float[][]>> boxes = new HashMap<>();
        try {
            // Boxes come from the newest installed menu package, not from the map archives.
            String text = readPackageFile(data, "byar-chobby", "luamenu/configs/gameconfig/byar/savedboxes.dat");
            if (text == null) {
                return boxes;
            }
            // Matches lines such as name.smf:2|l t r b;l t r b, capturing the map name without
            // .smf, the team count and the box list.
            Pattern line = Pattern.compile("^(.*)\\.smf:(\\d+)\\|(.*)$");
            for (String raw : text.split("\\r?\\n")) {
                // Anything after # is a comment and is cut off before matching.
                int comment = raw.indexOf('#');
                Matcher matcher = line.matcher(comment >= 0 ? raw.substring(0, comment) : raw);
                if (!matcher.find()) {
                    continue;
                }
                String[] parts = matcher.group(3).trim().split(";");
                float[][] teamBoxes = new float[parts.length][];
                boolean valid = true;
                for (int i = 0; i < parts.length; i++) {
                    // Each box needs exactly four whitespace-separated numbers; one malformed box
                    // drops the whole line.
                    String[] numbers = parts[i].trim().split("\\s+");
                    if (numbers.length != 4) {
                        valid = false;
                        break;
                    }
                    teamBoxes[i] = new float[4];
                    for (int j = 0; j < 4; j++) {
                        // Values use a 0-200 scale; for example, 100 0 200 50 becomes 0.5, 0, 1,
                        // 0.25 as left, top, right, bottom.
                        teamBoxes[i][j] = Float.parseFloat(numbers[j]) / 200f;
                    }
                }
                if (valid) {
                    // Keyed by lower-case map name and then team count; a later line for the same
                    // pair replaces the earlier one.
                    boxes.computeIfAbsent(matcher.group(1).toLowerCase(Locale.ROOT), key -> new HashMap<>())
                         .put(Integer.parseInt(matcher.group(2)), teamBoxes);
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return boxes;
    }

    private static String readPackageFile(Path data, String repository, String file) throws IOException {
        byte[] bytes = readPackageBytes(data, repository, file);
        // Decodes as UTF-8; null when the package or file isn't found.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    static BufferedImage readCommanderIcon(Path data) {
        return readGameIcon(data, "icons/armcom.png");
    }

    /**
     * Reads text from the game package, returning null on any failure.
     */
    static String readGameText(Path data, String file) {
        try {
            return readPackageFile(data, "byar", file);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static BufferedImage readGameIcon(Path data, String file) {
        try {
            byte[] bytes = readPackageBytes(data, "byar", file);
            // ImageIO yields null when no reader accepts the bytes.
            return bytes != null ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads raw bytes from the menu package, returning null on any failure.
     */
    static byte[] readMenuFile(Path data, String file) {
        try {
            return readPackageBytes(data, "byar-chobby", file);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // Looks a file up in the newest installed rapid package of the repository and reads it from the pool.
    private static byte[] readPackageBytes(Path data, String repository, String file) throws IOException {
        Path versions = null;
        try (Stream<Path> repos = Files.list(data.resolve("rapid"))) {
            // When several rapid repositories hold a versions.gz for this name, the last one in
            // listing order is used.
            for (Path repo : repos.toList()) {
                Path candidate = repo.resolve(repository).resolve("versions.gz");
                if (Files.isRegularFile(candidate)) {
                    versions = candidate;
                }
            }
        }
        if (versions == null) {
            return null;
        }
        List<String> lines;
        try (InputStream stream = new GZIPInputStream(Files.newInputStream(versions))) {
            lines = new String(stream.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
        // Lines are scanned newest first, from the end of the list; the second comma-separated
        // field names the package index file.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] fields = lines.get(i).split(",");
            if (fields.length < 2) {
                continue;
            }
            Path sdp = data.resolve("packages").resolve(fields[1] + ".sdp");
            // Packages not present locally are skipped in favour of an older one.
            if (!Files.isRegularFile(sdp)) {
                continue;
            }
            byte[] index;
            try (InputStream stream = new GZIPInputStream(Files.newInputStream(sdp))) {
                index = stream.readAllBytes();
            }
            // Each entry: name length, name, then 16 bytes md5 and 8 more bytes.
            for (int position = 0; position < index.length; position += 24) {
                // The name length is one unsigned byte, so names are at most 255 bytes; the loop's
                // += 24 then skips the 16-byte md5 and the 8 bytes after it.
                int length = index[position++] & 0xff;
                String name = new String(index, position, length, StandardCharsets.UTF_8);
                position += length;
                // Names are matched case-insensitively.
                if (name.equalsIgnoreCase(file)) {
                    StringBuilder md5 = new StringBuilder();
                    for (int j = 0; j < 16; j++) {
                        md5.append(String.format("%02x", index[position + j]));
                    }
                    // Pool files sit in a folder named by the first two hex digits of the md5,
                    // stored as the remaining 30 digits plus .gz.
                    Path pooled = data.resolve("pool").resolve(md5.substring(0, 2)).resolve(md5.substring(2) + ".gz");
                    try (InputStream stream = new GZIPInputStream(Files.newInputStream(pooled))) {
                        return stream.readAllBytes();
                    }
                }
            }
            // Only the newest locally present package is searched; if the file isn't in it, the
            // result is null and older packages aren't tried.
            return null;
        }
        return null;
    }

    static String buildScript(String mapName, int[] allyOfSlot, float[][] boxes, List<String> humans, boolean coop,
                              boolean hosted, String password) {
        // Uses the default port whether or not it is free; see freeHostPort.
        return buildScript(mapName, allyOfSlot, boxes, humans, coop, hosted, password, DEFAULT_HOST_PORT);
    }

    // First UDP port from the default that can be bound, or the default if none is free.
    static int freeHostPort() {
        int port = DEFAULT_HOST_PORT;
        // Tries the 40 ports 8452 to 8491 in order.
        while (port < DEFAULT_HOST_PORT + 40) {
            try (DatagramSocket socket = new DatagramSocket(null)) {
                // Reuse is turned off before binding, so a port already held by another socket
                // fails to bind.
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(port));
                // The probe socket closes on return, so the port was only free at that moment and
                // is not reserved.
                return port;
            } catch (IOException e) {
                port++;
            }
        }
        // If all 40 ports are taken, the default is returned anyway.
        return DEFAULT_HOST_PORT;
    }

    // Humans take slots of their ally team (all on the first in coop), remaining slots get AIs.
    static String buildScript(String mapName, int[] allyOfSlot, float[][] boxes, List<String> humans, boolean coop,
                              boolean hosted, String password, int hostPort) {
        // -1 marks a slot with no human; slot numbers become team numbers, and allyOfSlot gives
        // each slot's ally team.
        int[] playerOfSlot = new int[allyOfSlot.length];
        Arrays.fill(playerOfSlot, -1);
        // Humans beyond the slot count are left out, so every placed human always finds a free
        // slot and slot never stays -1.
        int humanCount = Math.min(humans.size(), allyOfSlot.length);
        for (int player = 0; player < humanCount; player++) {
            // boxes must be non-empty unless coop, since its length spreads players round-robin
            // over ally teams. For example, with allyOfSlot {0,0,1,1} and three humans: player 0
            // gets slot 0, player 1 gets slot 2, player 2 gets slot 1, and slot 3 goes to an AI.
            int wanted = coop ? 0 : player % boxes.length;
            int slot = -1;
            for (int i = 0; i < allyOfSlot.length && slot < 0; i++) {
                if (playerOfSlot[i] < 0 && allyOfSlot[i] == wanted) {
                    slot = i;
                }
            }
            // If the wanted ally team is full, the first free slot of any ally team is used.
            for (int i = 0; i < allyOfSlot.length && slot < 0; i++) {
                if (playerOfSlot[i] < 0) {
                    slot = i;
                }
            }
            playerOfSlot[slot] = player;
        }
        StringBuilder script = new StringBuilder();
        script.append("[game]\n{\n\tgametype=rapid://byar:test;\n\tmapname=").append(mapName).append(";\n\tishost=1;\n")
              .append("\thostip=").append(hosted ? "" : "127.0.0.1").append(";\n\thostport=")
              .append(hosted ? hostPort : 0).append(";\n\tmyplayername=").append(humans.getFirst())
              .append(";\n\tstartpostype=2;\n\tnumplayers=").append(humanCount)
              .append(";\n\t[modoptions]\n\t{\n\t\tdraft_mode=disabled;\n\t}\n");
        for (int player = 0; player < humanCount; player++) {
            // Finds the slot this player was given; every placed player has exactly one.
            int slot = 0;
            for (int i = 0; i < playerOfSlot.length; i++) {
                if (playerOfSlot[i] == player) {
                    slot = i;
                }
            }
            script.append("\t[player").append(player).append("]\n\t{\n\t\tname=").append(humans.get(player))
                  .append(";\n\t\tteam=").append(slot).append(";\n\t\tspectator=0;\n");
            // Only joining players in hosted games get the password; the first player never does.
            if (hosted && player > 0 && password != null && !password.isEmpty()) {
                script.append("\t\tpassword=").append(password).append(";\n");
            }
            script.append("\t}\n");
        }
        int ai = 0;
        for (int i = 0; i < allyOfSlot.length; i++) {
            // Each empty slot gets an AI with its own counter, numbered from 1 in its name.
            if (playerOfSlot[i] < 0) {
                script.append("\t[ai").append(ai).append("]\n\t{\n\t\tname=BARbarian ").append(ai + 1)
                      .append(";\n\t\tshortname=BARb;\n\t\tversion=stable;\n\t\tteam=").append(i)
                      .append(";\n\t\thost=0;\n\t}\n");
                ai++;
            }
            // Every slot gets a team section; AI teams name player 0 as leader, and sides
            // alternate by slot index.
            script.append("\t[team").append(i).append("]\n\t{\n\t\tteamleader=").append(Math.max(0, playerOfSlot[i]))
                  .append(";\n\t\tallyteam=").append(allyOfSlot[i]).append(";\n\t\tside=")
                  .append(i % 2 == 0 ? "Armada" : "Cortex").append(";\n\t\thandicap=0;\n\t}\n");
        }
        // One ally team section per box, in box order, with coordinates to three decimals in the
        // root locale.
        for (int team = 0; team < boxes.length; team++) {
            script.append(String.format(Locale.ROOT,
                    "\t[allyteam%d]\n\t{\n\t\tnumallies=0;\n\t\tstartrectleft=%.3f;\n\t\tstartrecttop=%.3f;\n\t\tstartrectright=%.3f;\n\t\tstartrectbottom=%.3f;\n\t}\n",
                    team, boxes[team][0], boxes[team][1], boxes[team][2], boxes[team][3]));
        }
        return script.append("}\n").toString();
    }
}
