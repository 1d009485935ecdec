/*
 * Describes opening another document for action type 810: a FileSource for that document plus an
 * optional reader location type and location. The parser builds the FileSource from the "file" key
 * and the parsed document's path. It leaves both location strings null when their keys are absent.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * Opens another document in a modal reader.
 */
public class AveActionReadModalAVE extends AveActionDescription {

    private FileSource _fileSource;
    private String _readerLocationType;
    private String _readerLocation;

    public AveActionReadModalAVE() {
        super(810);
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }

    public String getReaderLocationType() {
        return _readerLocationType;
    }

    public void setReaderLocationType(String readerLocationType) {
        _readerLocationType = readerLocationType;
    }

    public String getReaderLocation() {
        return _readerLocation;
    }

    public void setReaderLocation(String readerLocation) {
        _readerLocation = readerLocation;
    }
}
