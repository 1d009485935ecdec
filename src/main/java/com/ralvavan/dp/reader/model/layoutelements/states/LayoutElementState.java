package com.ralvavan.dp.reader.model.layoutelements.states;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The saved state of a layout element, kept while a modal reader is open.
 */
public class LayoutElementState extends HashMap<String, Serializable> implements Serializable {
}
