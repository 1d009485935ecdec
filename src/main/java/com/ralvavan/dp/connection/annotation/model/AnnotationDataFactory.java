package com.ralvavan.dp.connection.annotation.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the annotation settings from the application metadata.
 */
public final class AnnotationDataFactory
{
    private AnnotationDataFactory()
    {
    }

    /**
     * @return the settings under "annotationData", null when the metadata has none
     */
    public static AnnotationData createAnnotationData(String metadata)
    {
        if (TextUtils.isEmpty(metadata))
        {
            return null;
        }
        try
        {
            JSONObject settings = new JSONObject(metadata).optJSONObject("annotationData");
            return settings != null ? new AnnotationData(settings) : null;
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
