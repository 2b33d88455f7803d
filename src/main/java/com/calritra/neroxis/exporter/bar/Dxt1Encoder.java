/*
 * Compresses packed 0xRRGGBB or ARGB int pixels into BC1 colour blocks and BC3 alpha blocks, and
 * wraps BC3 data in a 128-byte DDS header. Both compress and createDxt5Dds walk the image in 4x4
 * tiles. They copy each tile's 16 pixels into a reused scratch array and pass it to compressBlock.
 * compressBlock picks two 5:6:5 endpoints from an inset bounding box and maps each pixel to one of
 * four palette entries. downsample halves an image with rounded 2x2 averaging, and its output can
 * be fed back to compress for a smaller level.
 */
package com.calritra.neroxis.exporter.bar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes RGB images to BC1/DXT1 blocks.
 */
final class Dxt1Encoder {

    private Dxt1Encoder() {
    }

    /**
     * Compresses the image to tightly packed DXT1 blocks, 8 bytes per 4x4 block in row-major order.
     * Width and height must be multiples of 4.
     */
    static int compress(int[] rgb, int width, int height, byte[] out, int outOffset) {
        // Scratch tile reused for every block; each of its rows comes from a different image row,
        // so four separate 4-pixel copies are needed per block.
        int[] block = new int[16];
        int offset = outOffset;
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                for (int y = 0; y < 4; y++) {
                    int row = (by + y) * width + bx;
                    System.arraycopy(rgb, row, block, y * 4, 4);
                }
                compressBlock(block, out, offset);
                offset += 8;
            }
        }
        // Bytes written, 8 per block: an 8x8 image has 4 blocks and returns 32, so out needs that
        // much room after outOffset.
        return offset - outOffset;
    }

    /**
     * Writes one 8-byte BC1 block for 16 pixels in row-major order; only the low 24 bits of each
     * int are read, so any alpha is ignored.
     */
    static void compressBlock(int[] block, byte[] out, int offset) {
        int minR = 255;
        int minG = 255;
        int minB = 255;
        int maxR = 0;
        int maxG = 0;
        int maxB = 0;
        for (int i = 0; i < 16; i++) {
            int c = block[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            minR = Math.min(minR, r);
            minG = Math.min(minG, g);
            minB = Math.min(minB, b);
            maxR = Math.max(maxR, r);
            maxG = Math.max(maxG, g);
            maxB = Math.max(maxB, b);
        }

        // Shrinks the box by 1/16 of its range on each side so the endpoints sit nearer the bulk
        // of the colours; a channel spanning 0..255 gets inset 15 and becomes 15..240.
        int insetR = (maxR - minR) >> 4;
        int insetG = (maxG - minG) >> 4;
        int insetB = (maxB - minB) >> 4;
        minR += insetR;
        minG += insetG;
        minB += insetB;
        maxR -= insetR;
        maxG -= insetG;
        maxB -= insetB;

        int c0 = to565(maxR, maxG, maxB);
        int c1 = to565(minR, minG, minB);
        // BC1 uses four-colour mode only when the first endpoint is numerically greater than the
        // second, so the larger 5:6:5 value is stored first.
        if (c0 < c1) {
            int swap = c0;
            c0 = c1;
            c1 = swap;
        }

        long indices = 0;
        // When both endpoints quantise to the same value every index stays 0, so all pixels decode
        // to c0; this also keeps lengthSquared from being zero below.
        if (c0 != c1) {
            int r0 = expand5(c0 >> 11);
            int g0 = expand6((c0 >> 5) & 0x3f);
            int b0 = expand5(c0 & 0x1f);
            int r1 = expand5(c1 >> 11);
            int g1 = expand6((c1 >> 5) & 0x3f);
            int b1 = expand5(c1 & 0x1f);
            int dr = r0 - r1;
            int dg = g0 - g1;
            int db = b0 - b1;
            // Each pixel is projected onto the line from c1 to c0 in expanded 8-bit space, and dot
            // / lengthSquared is its position t, from 0 at c1 to 1 at c0.
            int lengthSquared = dr * dr + dg * dg + db * db;
            // Iterating from the last pixel and shifting left leaves pixel 0 in the lowest two
            // bits.
            for (int i = 15; i >= 0; i--) {
                int c = block[i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int dot = (r - r1) * dr + (g - g1) * dg + (b - b1) * db;
                int index;
                // Thresholds 1/6, 1/2 and 5/6 pick the nearest palette point: t=0 is index 1 (c1),
                // 1/3 is index 3, 2/3 is index 2 and 1 is index 0 (c0); positions outside 0..1
                // fall to the end points.
                if (dot * 6 < lengthSquared) {
                    index = 1;
                } else if (dot * 2 < lengthSquared) {
                    index = 3;
                } else if (dot * 6 < lengthSquared * 5) {
                    index = 2;
                } else {
                    index = 0;
                }
                indices = (indices << 2) | index;
            }
        }

        // Both endpoints and the 32 index bits are stored little-endian.
        out[offset] = (byte) c0;
        out[offset + 1] = (byte) (c0 >> 8);
        out[offset + 2] = (byte) c1;
        out[offset + 3] = (byte) (c1 >> 8);
        out[offset + 4] = (byte) indices;
        out[offset + 5] = (byte) (indices >> 8);
        out[offset + 6] = (byte) (indices >> 16);
        out[offset + 7] = (byte) (indices >> 24);
    }

    /**
     * Wraps compressed DXT5 (BC3) blocks of an ARGB image in a DDS container. The image dimensions
     * must be multiples of 4.
     */
    static byte[] createDxt5Dds(int[] argb, int width, int height) {
        // Each 4x4 block takes 16 bytes, 8 of alpha then 8 of colour, after a 128-byte header made
        // of the 4-byte magic plus the 124-byte header.
        int blocks = (width / 4) * (height / 4);
        int dataSize = blocks * 16;
        ByteBuffer buffer = ByteBuffer.allocate(128 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{'D', 'D', 'S', ' '});
        buffer.putInt(124);       // header size
        buffer.putInt(0x81007); // DDSD_CAPS | DDSD_HEIGHT | DDSD_WIDTH | DDSD_PIXELFORMAT | DDSD_LINEARSIZE
        buffer.putInt(height);
        buffer.putInt(width);
        buffer.putInt(dataSize); // pitch or linear size
        // Bytes skipped by position() stay zero from allocate; 76 and 108 are the pixel-format and
        // caps offsets counted from the start of the magic.
        buffer.position(76);
        buffer.putInt(32);   // pixel format size
        buffer.putInt(0x4);  // DDPF_FOURCC
        buffer.put(new byte[]{'D', 'X', 'T', '5'});
        buffer.position(108);
        buffer.putInt(0x1000); // DDSCAPS_TEXTURE
        byte[] out = buffer.array();

        int[] block = new int[16];
        int offset = 128;
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                for (int y = 0; y < 4; y++) {
                    System.arraycopy(argb, (by + y) * width + bx, block, y * 4, 4);
                }
                compressAlphaBlock(block, out, offset);
                // compressBlock reads only RGB, so the same tile feeds both halves of the 16-byte
                // block.
                compressBlock(block, out, offset + 8);
                offset += 16;
            }
        }
        return out;
    }

    // Encodes the block's alpha channel as a BC3 alpha block with interpolated 3-bit indices
    private static void compressAlphaBlock(int[] block, byte[] out, int offset) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < 16; i++) {
            int alpha = block[i] >>> 24;
            min = Math.min(min, alpha);
            max = Math.max(max, alpha);
        }
        // Storing max first makes alpha0 greater than alpha1 whenever they differ, which selects
        // eight-value mode: index 0 is max, 1 is min, and 2..7 step from max toward min in
        // sevenths.
        out[offset] = (byte) max;
        out[offset + 1] = (byte) min;
        long indices = 0;
        // Uniform alpha leaves every index 0, so all pixels decode to max; the guard also keeps
        // the division below from dividing by zero.
        if (max > min) {
            for (int i = 15; i >= 0; i--) {
                int alpha = block[i] >>> 24;
                // Rounds the distance from max to sevenths of the range, then remaps to the
                // format's index order; with max 255, min 0 and alpha 128, step = (127*7 + 127) /
                // 255 = 3, giving index 4.
                int step = ((max - alpha) * 7 + (max - min) / 2) / (max - min);
                int index = step == 0 ? 0 : step == 7 ? 1 : step + 1;
                indices = (indices << 3) | index;
            }
        }
        // The 16 three-bit indices fill 48 bits, written as six little-endian bytes.
        for (int i = 0; i < 6; i++) {
            out[offset + 2 + i] = (byte) (indices >> (8 * i));
        }
    }

    /**
     * Downsamples an image by 2x in each dimension, averaging each 2x2 block of RGB values.
     */
    static int[] downsample(int[] rgb, int width, int height) {
        // With an odd width or height the last column or row is dropped, and the packed result
        // carries no alpha bits.
        int newWidth = width / 2;
        int newHeight = height / 2;
        int[] result = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int i = (y * 2) * width + x * 2;
                int a = rgb[i];
                int b = rgb[i + 1];
                int c = rgb[i + width];
                int d = rgb[i + width + 1];
                // Adding 2 before >> 2 rounds the mean of four values: channels 10, 11, 11, 11
                // give (43 + 2) >> 2 = 11.
                int r = (((a >> 16) & 0xff) + ((b >> 16) & 0xff) + ((c >> 16) & 0xff) + ((d >> 16) & 0xff) + 2) >> 2;
                int g = (((a >> 8) & 0xff) + ((b >> 8) & 0xff) + ((c >> 8) & 0xff) + ((d >> 8) & 0xff) + 2) >> 2;
                int bl = ((a & 0xff) + (b & 0xff) + (c & 0xff) + (d & 0xff) + 2) >> 2;
                result[y * newWidth + x] = (r << 16) | (g << 8) | bl;
            }
        }
        return result;
    }

    private static int to565(int r, int g, int b) {
        // Rounds each 0..255 channel to 5 or 6 bits: a red of 128 gives (3968 + 127) / 255 = 16,
        // and 255 gives 31.
        return (((r * 31 + 127) / 255) << 11) | (((g * 63 + 127) / 255) << 5) | ((b * 31 + 127) / 255);
    }

    private static int expand5(int value) {
        // Copies the top bits into the freed low bits so 0 maps to 0 and 31 maps to 255; 16
        // becomes 132.
        return (value << 3) | (value >> 2);
    }

    private static int expand6(int value) {
        // The same bit copying for 6 bits, so 63 maps to 255.
        return (value << 2) | (value >> 4);
    }
}
