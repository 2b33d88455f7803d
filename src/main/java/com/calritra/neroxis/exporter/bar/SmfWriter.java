/*
 * Serialises a whole map into one little-endian buffer sized up front and writes it in a single
 * call. write first checks the array lengths, then derives every section offset from the section
 * sizes. It fills the 80-byte header and one 12-byte grass extra header with those offsets, then
 * emits the sections in the same order. writeSmtHeader is separate and emits only the fixed header
 * of the tile file.
 */
package com.calritra.neroxis.exporter.bar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes maps in the SMF format.
 */
final class SmfWriter {

    /**
     * Four 8-texel squares span one 32-texel tile, which is why tile counts use mapX / 4 by mapY /
     * 4.
     */
    static final int SQUARE_SIZE = 8;
    static final int TEXELS_PER_SQUARE = 8;
    static final int TILE_SIZE = 32;
    /**
     * A 32x32 DXT1 tile with mips down to 4x4 takes 512 + 128 + 32 + 8 = 680 bytes.
     */
    static final int TILE_BYTES = 680;
    // The minimap is always stored as 1024x1024 DXT1 with 9 mip levels, regardless of map size
    static final int MINIMAP_SIZE = 1024;
    static final int MINIMAP_MIP_LEVELS = 9;

    /**
     * This is the sum of the nine DXT1 levels from 1024 down to 4: 524288 + 131072 + 32768 + 8192
     * + 2048 + 512 + 128 + 32 + 8.
     */
    static final int MINIMAP_BYTES = 699048;
    /**
     * The header is a 16-byte magic, seven ints, two floats, six offsets and the extra-header
     * count: 16 + 28 + 8 + 24 + 4.
     */
    private static final int HEADER_SIZE = 80;
    private static final int GRASS_HEADER_SIZE = 12;

    private SmfWriter() {
    }

    /**
     * Serialised as one int and five floats, 24 bytes per feature.
     */
    record Feature(int type, float x, float y, float z, float rotation, float relativeSize) {
    }

    /**
     * Writes a complete map in the SMF format.
     */
    static void write(OutputStream out, int mapId, int mapX, int mapY, float minHeight, float maxHeight,
                      short[] heightmap, byte[] metalMap, byte[] grassMap, byte[] minimap,
                      String smtFileName, List<String> featureTypes, List<Feature> features) throws IOException {
        // The heightmap has one more vertex than squares on each axis, the metal map is half
        // resolution and the grass map quarter resolution; any mismatch throws before anything is
        // written.
        if (heightmap.length != (mapX + 1) * (mapY + 1)
                || metalMap.length != (mapX / 2) * (mapY / 2)
                || grassMap.length != (mapX / 4) * (mapY / 4)
                || minimap.length != MINIMAP_BYTES) {
            throw new IllegalArgumentException("");
        }
        byte[] smtName = smtFileName.getBytes(StandardCharsets.UTF_8);
        int metalBytes = (mapX / 2) * (mapY / 2);
        int tileCount = (mapX / 4) * (mapY / 4);
        // The version and two counts (12 bytes, split here as 4 + 8), the NUL-terminated name,
        // then one int index per tile.
        int tileSectionSize = 4 + smtName.length + 1 + 8 + 4 * tileCount;

        ByteArrayOutputStream featureBytes = new ByteArrayOutputStream();
        for (String featureType : featureTypes) {
            featureBytes.write(featureType.getBytes(StandardCharsets.UTF_8));
            featureBytes.write(0);
        }
        int featureSectionSize = 8 + featureBytes.size() + features.size() * 24;

        // Each offset chains from the previous section, so the section writes below must follow
        // this same order.
        int heightmapPtr = HEADER_SIZE + GRASS_HEADER_SIZE;
        int typeMapPtr = heightmapPtr + heightmap.length * 2;
        int minimapPtr = typeMapPtr + metalBytes;
        int metalMapPtr = minimapPtr + MINIMAP_BYTES;
        int tilesPtr = metalMapPtr + metalBytes;
        int featurePtr = tilesPtr + tileSectionSize;
        int grassPtr = featurePtr + featureSectionSize;
        int totalSize = grassPtr + (mapX / 4) * (mapY / 4);

        ByteBuffer buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("spring map file\0".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(1); // version
        buffer.putInt(mapId);
        buffer.putInt(mapX);
        buffer.putInt(mapY);
        buffer.putInt(SQUARE_SIZE);
        buffer.putInt(TEXELS_PER_SQUARE);
        buffer.putInt(TILE_SIZE);
        buffer.putFloat(minHeight);
        buffer.putFloat(maxHeight);
        buffer.putInt(heightmapPtr);
        buffer.putInt(typeMapPtr);
        buffer.putInt(tilesPtr);
        buffer.putInt(minimapPtr);
        buffer.putInt(metalMapPtr);
        buffer.putInt(featurePtr);
        buffer.putInt(1); // number of extra headers
        buffer.putInt(GRASS_HEADER_SIZE);
        buffer.putInt(1); // extra header type: grass
        buffer.putInt(grassPtr);

        for (short height : heightmap) {
            buffer.putShort(height);
        }
        // Jumping to minimapPtr skips the type map, which stays all zero bytes.
        buffer.position(minimapPtr);
        buffer.put(minimap);
        buffer.put(metalMap);

        buffer.putInt(1); // tile file format version
        buffer.putInt(tileCount);  // number of non-duplicate 32x32 tiles
        buffer.putInt(tileCount);   // number of tiles in the map (positions in the tile index)
        buffer.put(smtName);
        buffer.put((byte) 0);
        // Each tile position refers to its own tile, so the unique-tile count and the position
        // count both equal tileCount.
        for (int i = 0; i < tileCount; i++) {
            buffer.putInt(i); // every tile index is unique
        }

        buffer.putInt(featureTypes.size());
        buffer.putInt(features.size());
        buffer.put(featureBytes.toByteArray());
        for (Feature feature : features) {
            buffer.putInt(feature.type());
            buffer.putFloat(feature.x());
            buffer.putFloat(feature.y());
            buffer.putFloat(feature.z());
            buffer.putFloat(feature.rotation());
            buffer.putFloat(feature.relativeSize());
        }
        buffer.put(grassMap);
        out.write(buffer.array());
    }

    /**
     * Writes the header of the tile file holding {@code tileCount} tiles.
     */
    static void writeSmtHeader(OutputStream out, int tileCount) throws IOException {
        // A 16-byte magic plus four ints fills exactly 32 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("spring tilefile\0".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(1); // version
        buffer.putInt(tileCount); // number of tiles
        buffer.putInt(TILE_SIZE);
        buffer.putInt(1); // tile compression type
        out.write(buffer.array());
    }
}
