package com.ralvavan.dp.reader.engine;

/**
 * Told when the reader view shows another page.
 */
public interface OnPageChangeListener {

    void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction);
}
