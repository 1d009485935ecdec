package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing settings from the application metadata: {"socialSharing": {"enabled", "issueBaseUrl", "applicationUrls": {"google": ..}}}.
 */
public class SocialSharingData
{
    public enum ApplicationType
    {
        GOOGLE("google");

        private final String _key;

        ApplicationType(String key)
        {
            _key = key;
        }
    }

    private JSONObject _sharing = new JSONObject();

    public SocialSharingData(String metadata)
    {
        if (!TextUtils.isEmpty(metadata))
        {
            try
            {
                JSONObject sharing = new JSONObject(metadata).optJSONObject("socialSharing");
                if (sharing != null)
                {
                    _sharing = sharing;
                }
            }
            catch (JSONException e)
            {
                // not JSON: no sharing
            }
        }
    }

    public boolean isApplicationSharingEnabled()
    {
        return _sharing.optBoolean("enabled", false);
    }

    /**
     * @return true if sharing is on and an issue has a base url to be shared with
     */
    public boolean isIssueSharingEnabled()
    {
        return isApplicationSharingEnabled() && !TextUtils.isEmpty(getIssueBaseUrl());
    }

    public String getIssueBaseUrl()
    {
        return _sharing.optString("issueBaseUrl", "");
    }

    public String getApplicationUrl(ApplicationType type)
    {
        JSONObject urls = _sharing.optJSONObject("applicationUrls");
        return urls != null ? urls.optString(type._key, "") : "";
    }
}
