package com.ralvavan.dp.connection.annotation.model;

import org.json.JSONObject;

/**
 * The annotation settings of the application metadata ("annotationData"), handed to the reader as they are.
 */
public class AnnotationData
{
    private final JSONObject _settings;

    AnnotationData(JSONObject settings)
    {
        _settings = settings;
    }

    public JSONObject getSettings()
    {
        return _settings;
    }
}
