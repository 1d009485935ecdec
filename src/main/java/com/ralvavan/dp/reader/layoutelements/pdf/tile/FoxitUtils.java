package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.RectF;

import com.foxit.gsdk.pdf.PDFDocument;
import com.foxit.gsdk.pdf.PDFPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens PDF documents and pages through the PDF SDK.
 */
public class FoxitUtils {

    /**
     * An open PDF document.
     */
    public static class DocumentHolder {
        public PDFDocument _document;

        DocumentHolder(PDFDocument document) {
            _document = document;
        }

        public void closePage(PDFPage page) {
            if (_document != null) {
                _document.closePage(page);
            }
        }

        public void close() {
            if (_document != null) {
                _document.close();
                _document = null;
            }
        }
    }

    public static DocumentHolder createDocumentFromPath(String path) throws IOException {
        return new DocumentHolder(PDFDocument.open(path));
    }

    /**
     * @param reparse unused: pages are parsed when they are got
     */
    public static PDFPage getParsedPage(DocumentHolder holder, int pageIndex, boolean reparse) throws IOException {
        return holder._document.getPage(pageIndex);
    }

    /**
     * @return the rectangles of the text on the page; the SDK gives no text, so none is found
     */
    public static List<RectF> getSearchRects(String path, int pageIndex, String text) {
        return new ArrayList<>();
    }
}
