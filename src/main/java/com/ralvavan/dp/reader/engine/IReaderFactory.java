package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * Builds the intent that opens a document in the reader fitting its type, with extras.
 */
public interface IReaderFactory {

    /**
     * Told of the intent once the document type is known, or of the failure.
     */
    interface EventsListener<T> {
        void onDocTypeDetermined(T result);

        void onDocTypeDeterminationException(Exception e);
    }

    void putExtra(String name, String[] value);

    void putExtra(String name, long value);

    void putExtraLocation(ReaderLocation location);

    void putExtraHistoryEntry(DocumentHistoryEntry entry);

    void start(EventsListener<android.content.Intent> listener);
}
