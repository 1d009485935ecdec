package com.ralvavan.dp.reader;

/**
 * Asks the reader to show or hide its interface.
 */
public interface OnUIChangeRequestListener {

    void toggleReaderUI();
}
