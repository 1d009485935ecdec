package com.ralvavan.dp.connection.education.model;

import com.ralvavan.utils.JSONUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The education settings of the application metadata ("educationData": the EDUCATION_DATAMAP_* values of the
 * statements, such as the LRS endpoint and credentials), handed to the reader as they are.
 */
public class EducationData implements Serializable
{
    private final String _settings;

    EducationData(JSONObject settings)
    {
        _settings = settings.toString();
    }

    public HashMap<String, Object> getSettings()
    {
        return JSONUtils.dictionaryWithJSONString(_settings);
    }
}
