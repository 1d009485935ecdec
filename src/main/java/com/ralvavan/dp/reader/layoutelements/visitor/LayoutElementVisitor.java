package com.ralvavan.dp.reader.layoutelements.visitor;

/**
 * Visits layout elements.
 */
public interface LayoutElementVisitor {
}
