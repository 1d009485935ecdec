package com.ralvavan.dp.connection.education.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the education settings from the application metadata.
 */
public final class EducationDataFactory
{
    private EducationDataFactory()
    {
    }

    /**
     * @return the settings under "educationData", null when the metadata has none
     */
    public static EducationData createEducationData(String metadata)
    {
        if (TextUtils.isEmpty(metadata))
        {
            return null;
        }
        try
        {
            JSONObject settings = new JSONObject(metadata).optJSONObject("educationData");
            return settings != null ? new EducationData(settings) : null;
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
