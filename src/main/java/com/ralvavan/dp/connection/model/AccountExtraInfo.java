/*
 * Parses the accountExtraInfo section of the metadata JSON once, in the constructor, and keeps
 * that object; each getter then looks up one field entry by enum name and reads a boolean flag
 * from it. An empty, unparsable or section-less metadata string leaves an empty object, so every
 * getter returns false.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which extra account fields the registration form shows and requires, from the application metadata:
 * {"accountExtraInfo": {"FIRST_NAME": {"enable", "required"}, "LAST_NAME": {...}}}.
 */
public class AccountExtraInfo
{
    public enum AccountExtraType
    {
        FIRST_NAME, LAST_NAME
    }

    /**
     * Starts as an empty object so getFlag can run even when the constructor finds nothing to
     * store.
     */
    private JSONObject _extraInfo = new JSONObject();

    public AccountExtraInfo(String metadata)
    {
        if (!TextUtils.isEmpty(metadata))
        {
            try
            {
                JSONObject extraInfo = new JSONObject(metadata).optJSONObject("accountExtraInfo");
                if (extraInfo != null)
                {
                    _extraInfo = extraInfo;
                }
            }
            catch (JSONException e)
            {
                // not JSON: no extra field
            }
        }
    }

    private boolean getFlag(AccountExtraType type, String flag)
    {
        // The enum constant's name is the JSON key, so renaming a constant changes which entry is
        // read.
        JSONObject field = _extraInfo.optJSONObject(type.name());
        // A missing field or missing flag yields false; for example {"FIRST_NAME": {"enable":
        // true}} makes isFirstNameEnable true but isFirstNameRequired false.
        return field != null && field.optBoolean(flag, false);
    }

    public boolean isFirstNameEnable()
    {
        return getFlag(AccountExtraType.FIRST_NAME, "enable");
    }

    public boolean isFirstNameRequired()
    {
        return getFlag(AccountExtraType.FIRST_NAME, "required");
    }

    public boolean isLastNameEnable()
    {
        return getFlag(AccountExtraType.LAST_NAME, "enable");
    }

    public boolean isLastNameRequired()
    {
        return getFlag(AccountExtraType.LAST_NAME, "required");
    }
}
