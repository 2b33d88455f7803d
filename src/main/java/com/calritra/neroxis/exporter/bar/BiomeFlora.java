/*
 * Picks the plant families for a biome and then gathers the repository files those families need.
 * forBiome returns PlantSet lists built by small name generators. The crystal set needs no
 * repository, while every other biome gets plants only when the repository has both a features and
 * an objects3d folder. collectFiles then walks the sets that come from the repository and copies
 * each definition, every matching .s3o model, and the textures named in the definition text or in
 * model headers. All of these are keyed by their path inside the map folder.
 */
package com.calritra.neroxis.exporter.bar;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Flora and crystal content per biome, taken from MapFeatures' .lua definitions.
 */
final class BiomeFlora {

  /** MapFeatures commit the plant definitions refer to. */
  static final String MAPFEATURES_COMMIT = "3b791639210dcc4f89875fce712bde8f460d38e1";

  /**
   * A plant family placed from a MapFeatures definition. When {@code fromRepository} is false no
   * files are collected from the repository for it.
   */
  record PlantSet(String definition, String modelPrefix, List<String> names,
                  int perGroup, float keep, boolean fromRepository) {
  }

  private BiomeFlora() {
  }

  static List<PlantSet> forBiome(String biomeName, @Nullable Path featuresRepository) {
    // False when the repository is null or lacks either folder; the repository-backed biomes below
    // then get no plants.
    boolean havePlants = featuresRepository != null && Files.isDirectory(featuresRepository.resolve("features"))
        && Files.isDirectory(featuresRepository.resolve("objects3d"));
    String biome = biomeName.toLowerCase(Locale.ROOT);
    // Checked before havePlants so crystals appear even without a repository; fromRepository is
    // false and the definition and prefix are empty, so collectFiles skips this set.
    if (biome.equals("crystalline")) {
      return List.of(new PlantSet("", "", crystals("violet", "blue", "quartz"), 1, 0.30f, false));
    }
    if (!havePlants) {
      return List.of();
    }
    // Matching uses the lower-cased name, so "Frithen" works; unlisted biomes get an empty list.
    return switch (biome) {
      // A repeated color repeats its names and so weighs more: snow, snow, snowgreen gives 54
      // names, 36 of them snow.
      case "frithen" -> List.of(pines(4, 1.0f, "snow", "snow", "snowgreen"));
      case "earlyautumn" -> List.of(pines(3, 1.0f, "brown", "brown", "green"), birches(3, 1.0f));
      case "windingriver", "wonder" -> List.of(birches(3, 1.0f), pines(3, 1.0f, "green"));
      case "sunset" -> List.of(pines(4, 1.0f, "green", "green", "brown"));
      case "stones" -> List.of(aleppo(3, 0.9f, "dark", "med", "light"));
      case "prayer" -> List.of(palms(3, 1.0f), new PlantSet("kapoktree.lua", "kapok", numbered("kapok", 4), 1, 0.5f, true));
      case "desert" -> List.of(new PlantSet("pedros.lua", "pedro", numbered("pedro", 6), 2, 0.6f, true),
          new PlantSet("peyotes.lua", "peyote", numbered("peyote", 4), 3, 0.6f, true),
          palms(1, 0.25f));
      case "mars", "syrtis", "moonlight", "brimstone" -> List.of(aleppo(1, 0.45f, "dead"));
      default -> List.of();
    };
  }

  // allpinesb_ad0_{color}_{a,b,c}_{s,m,l,xl}, with medium and large sizes weighted twice
  private static PlantSet pines(int perGroup, float keep, String... colors) {
    List<String> names = new ArrayList<>();
    for (String color : colors) {
      for (String shape : new String[]{"a", "b", "c"}) {
        // Medium and large appear twice, so each color adds 3 shapes × 6 = 18 names.
        for (String size : new String[]{"s", "m", "m", "l", "l", "xl"}) {
          names.add("allpinesb_ad0_%s_%s_%s".formatted(color, shape, size));
        }
      }
    }
    return new PlantSet("allpinesb_ad0.lua", "allpinesb_ad0", names, perGroup, keep, true);
  }

  // birches: euro_birch_tree_{01-08}_{1-4}
  private static PlantSet birches(int perGroup, float keep) {
    List<String> names = new ArrayList<>();
    for (int tree = 1; tree <= 8; tree++) {
      for (int variant = 1; variant <= 4; variant++) {
        // Tree runs from 1 to 8, so the literal 0 yields 01 to 08, for 32 names in all.
        names.add("euro_birch_tree_0%d_%d".formatted(tree, variant));
      }
    }
    return new PlantSet("birchtree.lua", "euro_birch", names, perGroup, keep, true);
  }

  // aleppo pines: ad0_aleppo2_{sparse,dense,double}_{color}_{s,m,l,xl}
  private static PlantSet aleppo(int perGroup, float keep, String... colors) {
    List<String> names = new ArrayList<>();
    for (String color : colors) {
      for (String density : new String[]{"sparse", "dense", "double"}) {
        for (String size : new String[]{"s", "m", "m", "l", "l", "xl"}) {
          names.add("ad0_aleppo2_%s_%s_%s".formatted(density, color, size));
        }
      }
    }
    return new PlantSet("ad0_aleppo2.lua", "ad0_aleppo2", names, perGroup, keep, true);
  }

  private static PlantSet palms(int perGroup, float keep) {
    List<String> names = new ArrayList<>();
    for (int palm = 1; palm <= 7; palm++) {
      names.add("ad0_senegal_" + palm);
      // Added twice so each small palm is drawn twice as often as its large form: 7 palms give 21
      // names.
      names.add("ad0_senegal_" + palm);
      names.add("ad0_senegal_" + palm + "_large");
    }
    return new PlantSet("ad0_senegal.lua", "ad0_senegal", names, perGroup, keep, true);
  }

  private static List<String> numbered(String prefix, int count) {
    List<String> names = new ArrayList<>();
    for (int i = 1; i <= count; i++) {
      names.add(prefix + i);
    }
    return names;
  }

  private static List<String> crystals(String... colors) {
    List<String> names = new ArrayList<>();
    for (String color : colors) {
      for (int i = 1; i <= 3; i++) {
        names.add("pilha_crystal_%s%d".formatted(color, i));
      }
    }
    return names;
  }

  /**
   * Collects, for each repository plant set, its definition, its models and the textures they
   * reference, keyed by their path inside the map folder.
   */
  static TreeMap<String, Path> collectFiles(List<PlantSet> sets, Path featuresRepository) throws IOException {
    TreeMap<String, Path> files = new TreeMap<>();
    Path textureFolder = featuresRepository.resolve("unittextures");
    TreeMap<String, Path> textures = new TreeMap<>();
    // Keyed by lower-cased file name and built once for all sets, so texture lookups ignore case.
    try (Stream<Path> entries = Files.list(textureFolder)) {
      entries.forEach(texture -> textures.put(texture.getFileName().toString().toLowerCase(Locale.ROOT), texture));
    }
    for (PlantSet set : sets) {
      if (!set.fromRepository()) {
        continue;
      }
      Path definitionFile = featuresRepository.resolve("features").resolve(set.definition());
      // Keys use forward slashes; the TreeMap keeps them sorted, and a file shared by two sets is
      // stored once.
      files.put("features/" + set.definition(), definitionFile);
      List<String> referenced = new ArrayList<>();
      // Captures the text after each unittextures/ reference; ISO-8859-1 decodes any byte, so
      // reading never fails on encoding.
      Matcher matcher = Pattern.compile("unittextures/([A-Za-z0-9_.()\\- ]+)")
          .matcher(Files.readString(definitionFile, StandardCharsets.ISO_8859_1));
      while (matcher.find()) {
        referenced.add(matcher.group(1));
      }
      try (Stream<Path> objects = Files.list(featuresRepository.resolve("objects3d"))) {
        // Sorting makes the order of collected models stable across runs.
        for (Path model : objects.sorted().toList()) {
          String fileName = model.getFileName().toString();
          // Only the file name is lower-cased, so the prefix must already be lower case; "kapok"
          // matches "Kapok1.s3o".
          if (fileName.toLowerCase(Locale.ROOT).startsWith(set.modelPrefix())
              && fileName.toLowerCase(Locale.ROOT).endsWith(".s3o")) {
            files.put("objects3d/" + fileName, model);
            referenced.addAll(readModelTextures(model));
          }
        }
      }
      for (String texture : referenced) {
        Path source = textures.get(texture.toLowerCase(Locale.ROOT));
        // References with no matching file in unittextures are skipped without error.
        if (source != null) {
          files.put("unittextures/" + source.getFileName(), source);
        }
      }
    }
    return files;
  }

  /** Reads the texture1/texture2 names embedded in an .s3o header. */
  private static List<String> readModelTextures(Path s3o) throws IOException {
    byte[] bytes = Files.readAllBytes(s3o);
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    List<String> names = new ArrayList<>();
    for (int field = 0; field < 2; field++) {
      // The little-endian ints at bytes 44 and 48 are offsets to zero-terminated names; a file
      // shorter than 52 bytes makes getInt throw.
      int position = buffer.getInt(44 + field * 4);
      // Offset zero or one outside the file means that texture is absent.
      if (position <= 0 || position >= bytes.length) {
        continue;
      }
      int end = position;
      // Stops at the first zero byte or at the end of the file, so an unterminated name still
      // reads to the end.
      while (end < bytes.length && bytes[end] != 0) {
        end++;
      }
      names.add(new String(bytes, position, end - position, StandardCharsets.ISO_8859_1));
    }
    return names;
  }

}
