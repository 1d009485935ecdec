package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A PDF page shown as a layout element: the file, the page index and the part of the page shown.
 */
public class LEPDFDescription extends LayoutElementDescription {

    private final FileSource _fileSource;
    private final int _pageIndex;
    private final Constants.Rect _srcRect = new Constants.Rect();

    public LEPDFDescription(FileSource fileSource, int pageIndex) {
        _fileSource = fileSource;
        _pageIndex = pageIndex;
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    /**
     * @return the part of the PDF page shown, in points (or relative to the page when within 0..1)
     */
    public Constants.Rect getSrcRect() {
        return _srcRect;
    }

    public String getUniqueID() {
        return _fileSource.getAbsoluteFilePath() + "#" + _pageIndex;
    }
}
