package com.ralvavan.dp.reader;

/**
 * Debug switches and settings of the reader.
 */
public class ReaderConstants {

    /** The port of the quiz server on 127.0.0.1 (0: any free port) */
    public static int QUIZZ_WEB_SERVER_PORT = 8090;

    public static final boolean DEBUG_BAR = false;
}
