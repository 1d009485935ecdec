package com.ralvavan.dp.reader.layoutelements;

/**
 * Receives the touch events of a layout element.
 *
 * @param <T> the layout element
 */
public interface LayoutElementEventWellListener<T> {
}
