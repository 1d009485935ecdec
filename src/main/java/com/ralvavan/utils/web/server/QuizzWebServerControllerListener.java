package com.ralvavan.utils.web.server;

import java.util.List;
import java.util.Map;

/**
 * Receives what the embedded web server gets from the reader's quiz content: the statements to send to the LRS.
 */
public interface QuizzWebServerControllerListener {

    /**
     * @param jsonFiles the files of the statements saved for a later sending
     */
    void onRequestSaved(List<String> jsonFiles);

    /**
     * @param session the raw request
     * @return true if the request was handled
     */
    boolean onRequestReceived(NanoHTTPD.IHTTPSession session);

    /**
     * @param endpoint the LRS endpoint
     * @param userName the LRS user
     * @param password the LRS password
     * @param files the statement files, by name
     */
    void onRequestReceived(String endpoint, String userName, String password, Map<String, String> files);

    /**
     * @param tincanMap a statement, as a map
     */
    void onRequestReceived(Map<String, Object> tincanMap);
}
