package com.ralvavan.dp.reader.model;

import java.io.File;
import java.io.Serializable;

/**
 * A file of the issue, named by its path relative to the issue folder.
 */
public class FileSource implements Serializable {

    private final String _baseFolder;
    private final String _relativePath;

    public FileSource(String baseFolder, String relativePath) {
        _baseFolder = baseFolder;
        _relativePath = relativePath;
    }

    public String getAbsoluteFilePath() {
        return new File(_baseFolder, _relativePath).getAbsolutePath();
    }
}
