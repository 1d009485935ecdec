package com.ralvavan.dp.reader.model.actions;

/**
 * Starts a game in a web view element with its XML.
 */
public class AveActionStartGame extends AveActionDescription implements IAveActionXML {

    private String _XML;

    public AveActionStartGame() {
        super(812);
    }

    public String getXML() {
        return _XML;
    }
}
