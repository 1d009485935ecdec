package com.ralvavan.dp.reader.engine;

/**
 * Asks readers to quit: the current one, the nested ones, or all.
 */
public interface OnReaderQuitRequest {

    void onQuitCurrentReaderRequest();

    void onQuitNestedReadersRequest();

    void onQuitAllReadersRequest();
}
