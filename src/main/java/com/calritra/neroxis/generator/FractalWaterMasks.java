/*
 * Five named constants with no fields or methods, chosen among by callers.
 */
package com.calritra.neroxis.generator;

public enum FractalWaterMasks {
    NONE,
    SYMMETRY_LINE,
    HOUR_GLASS,
    LAKE_AROUND_ISLAND,
    SETONS
}
