package com.ralvavan.dp.reader.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The open document's service: the parts of a multi-part issue and their download progress.
 */
public class DocumentService {

    /**
     * A part of a multi-part issue.
     */
    public static class DocPart {
        private final String _id;

        public DocPart(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }

    /**
     * Told of the download progress of the parts.
     */
    public interface MultipartDownloadListener {
        void onMultipartProgressChanged(float totalProgress, DocPart downloadingPart);
    }

    private final List<DocPart> _parts;
    private final List<MultipartDownloadListener> _listeners = new ArrayList<>();

    /**
     * @param parts the parts of a multi-part issue, or null for a single-part one
     */
    public DocumentService(List<DocPart> parts) {
        _parts = parts;
    }

    public List<DocPart> getParts() {
        return _parts;
    }

    public void addMultipartDownloadListener(MultipartDownloadListener listener) {
        _listeners.add(listener);
    }

    public void removeMultipartDownloadListener(MultipartDownloadListener listener) {
        _listeners.remove(listener);
    }
}
