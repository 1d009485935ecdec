package com.ralvavan.dp.reader.model.actions;

/**
 * An action carrying an XML description.
 */
public interface IAveActionXML {

    String getXML();
}
