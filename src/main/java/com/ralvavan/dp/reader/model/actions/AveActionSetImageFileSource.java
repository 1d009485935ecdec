/*
 * Carries the new image as a FileSource under action type -27. The source stays null until
 * setFileSource is called.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * Changes the image of an image element.
 */
public class AveActionSetImageFileSource extends AveActionDescription {

    private FileSource _fileSource;

    public AveActionSetImageFileSource() {
        super(-27);
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }
}
