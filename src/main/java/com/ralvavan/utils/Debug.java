package com.ralvavan.utils;

/**
 * Debug switches.
 */
public class Debug {

    /** Whether the verbose logs are written. */
    public static boolean LOGENABLED = false;
}
