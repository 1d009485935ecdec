package com.ralvavan.dp.reader.engine.navigation;

/**
 * Receives the touch events a page container hands to its layout elements.
 */
public interface LayoutContainerEventWellListener {
}
