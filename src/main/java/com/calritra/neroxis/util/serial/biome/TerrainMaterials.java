package com.calritra.neroxis.util.serial.biome;

import java.util.List;

/**
 * The texture slots of a biome: slot 0 is the base ground, slot k + 1 belongs to texture mask layer k.
 * Preview colors are bare RRGGBB hex strings; a slot with a blank path or color is unused.
 */
public record TerrainMaterials(List<String> previewColors, List<TextureScale> textures) {

    /**
     * One texture of a slot.
     */
    public record TextureScale(String path) {
    }
}
