package com.ralvavan.utils.web.server;

import com.ralvavan.utils.CollectionsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader's quiz server, on 127.0.0.1: the quiz content sends it its statements, as uploaded statement files
 * (with the LRS endpoint and credentials) or as the statement's values (EDUCATION_DATAMAP_* form fields). Both are
 * completed with the education settings and handed to the listener.
 */
public class QuizzWebServerController extends NanoHTTPD {

    private final Map<String, Object> _educationSettings;
    private final QuizzWebServerControllerListener _listener;

    public QuizzWebServerController(int port, Map<String, Object> educationSettings, QuizzWebServerControllerListener listener) {
        super("127.0.0.1", port);
        _educationSettings = educationSettings;
        _listener = listener;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (_listener.onRequestReceived(session)) {
            return newFixedLengthResponse("");
        }
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        Map<String, Object> data = new HashMap<>(_educationSettings);
        data.putAll(session.getParms());
        if (files.isEmpty()) {
            _listener.onRequestReceived(data);
        } else {
            _listener.onRequestReceived(CollectionsUtils.optStringFromMap(data, "EDUCATION_DATAMAP_ENDPOINT", ""),
                    CollectionsUtils.optStringFromMap(data, "EDUCATION_DATAMAP_USERNAME", ""),
                    CollectionsUtils.optStringFromMap(data, "EDUCATION_DATAMAP_PASSWORD", ""), files);
        }
        return newFixedLengthResponse("");
    }
}
