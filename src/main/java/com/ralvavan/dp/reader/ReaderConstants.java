package com.ralvavan.dp.reader;

/**
 * Debug switches of the reader.
 */
public class ReaderConstants {

    public static final boolean DEBUG_BAR = false;
}
