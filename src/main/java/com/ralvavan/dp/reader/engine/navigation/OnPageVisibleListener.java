package com.ralvavan.dp.reader.engine.navigation;

/**
 * Told when a page becomes visible.
 */
public interface OnPageVisibleListener {

    void onPageVisible(int articleIndex, int pageIndex);
}
