package com.ralvavan.dp.reader.layoutelements.image.tile;

/**
 * Priorities of tile rendering.
 */
public class Tile {

    public static final int HIGH_PRIORITY = 1;
}
