package com.ralvavan.dp.reader.engine;

/**
 * Asks the glasspane to show, hide or toggle one of its features (bars, bookmarks, search ...).
 */
public interface OnGlasspaneChangeRequest {

    void requestFeatureVisibility(int feature, boolean visible, boolean animated, Runnable onDone);

    void requestToggleFeatureWithAnimation(int feature, Runnable onDone);
}
