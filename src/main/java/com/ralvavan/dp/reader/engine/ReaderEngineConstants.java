package com.ralvavan.dp.reader.engine;

/**
 * Debug switches of the reader engine.
 */
public class ReaderEngineConstants {

    public static final boolean DEBUG_MODE = false;
    public static final boolean DEBUG_ACTIONS = false;
    public static final boolean DEBUG_ENRICHMENTS_INFO = false;
}
