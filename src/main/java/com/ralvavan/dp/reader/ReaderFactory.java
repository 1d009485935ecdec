/*
 * Builds the intent that opens a document folder in ReaderActivity, with the folder path already
 * stored as an extra. Callers add extras through the put methods, then call start, which checks
 * for the document file inside the folder. The listener is called right away with either the built
 * intent or a FileNotFoundException naming the folder.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Builds the intent that opens a document folder in the reader, once the folder is seen to hold a document.
 */
public class ReaderFactory implements IReaderFactory {

    /**
     * Key of the history-entry extra, read back by whichever reader receives the intent.
     */
    public static final String EXTRA_HISTORY_ENTRY = "ExtraDocumentHistoryEntry";

    private final Intent _intent;
    private final String _documentPath;

    public ReaderFactory(Context context, String documentPath) {
        _documentPath = documentPath;
        // The intent always targets ReaderActivity, whatever the document's type.
        _intent = new Intent(context, ReaderActivity.class);
        _intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, documentPath);
    }

    @Override
    public void putExtra(String name, String[] value) {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtra(String name, long value) {
        _intent.putExtra(name, value);
    }

    @Override
    public void putExtraLocation(ReaderLocation location) {
        _intent.putExtra(ReaderActivity.EXTRA_READER_LOCATION, location);
    }

    @Override
    public void putExtraHistoryEntry(DocumentHistoryEntry entry) {
        _intent.putExtra(EXTRA_HISTORY_ENTRY, entry);
    }

    @Override
    public void start(EventsListener<Intent> listener) {
        // isFile is false both when the document file is missing and when that name is a
        // directory, so either case is reported as a failure.
        if (new File(_documentPath, AVEDocument.DOCUMENT_FILE_NAME).isFile()) {
            listener.onDocTypeDetermined(_intent);
        } else {
            listener.onDocTypeDeterminationException(new FileNotFoundException(_documentPath));
        }
    }
}
