package com.ralvavan.dp.connection.education.model;

import org.json.JSONObject;

/**
 * The education settings of the application metadata ("educationData"), handed to the reader as they are.
 */
public class EducationData
{
    private final JSONObject _settings;

    EducationData(JSONObject settings)
    {
        _settings = settings;
    }

    public JSONObject getSettings()
    {
        return _settings;
    }
}
