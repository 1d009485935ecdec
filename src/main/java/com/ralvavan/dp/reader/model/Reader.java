package com.ralvavan.dp.reader.model;

/**
 * A reader opened in the stack of nested readers: the path of its document.
 */
public class Reader {

    private final String _documentPath;

    public Reader(String documentPath) {
        _documentPath = documentPath;
    }

    public String getDocumentPath() {
        return _documentPath;
    }
}
