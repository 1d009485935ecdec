/*
 * Receives the top-level fields of a certificate from Gson. Each private field is filled from the
 * JSON key in its SerializedName and stays null when that key is absent. Getters return the fields
 * unchanged, except the application list, which is never null.
 */
package com.ralvavan.dp.connection.model.certificate;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a certificate file, as read by {@link com.ralvavan.dp.connection.utils.CertificateUtils}.
 */
public class CertificateInfo
{
    /**
     * The annotation maps the key "portal" onto the underscored field; with Gson's default naming
     * it would look for "_portal" instead.
     */
    @SerializedName("portal")
    private String _portal;
    @SerializedName("accessCoreUrl")
    private String _accessCoreUrl;
    @SerializedName("accessMediaUrl")
    private String _accessMediaUrl;
    @SerializedName("kyashuMediaUrl")
    private String _kyashuMediaUrl;
    @SerializedName("accessPortalUrl")
    private String _accessPortalUrl;
    @SerializedName("accessSearchUrl")
    private String _accessSearchUrl;
    @SerializedName("accessMode")
    private String _accessMode;
    @SerializedName("serverKey")
    private String _serverKey;
    @SerializedName("applicationKey")
    private String _applicationKey;
    @SerializedName("applicationDetailInfo")
    private List<ApplicationDetailsInfo> _applicationDetailInfo;

    public String getPortal()
    {
        return _portal;
    }

    public String getAccessCoreUrl()
    {
        return _accessCoreUrl;
    }

    public String getAccessMediaUrl()
    {
        return _accessMediaUrl;
    }

    public String getKyashuMediaUrl()
    {
        return _kyashuMediaUrl;
    }

    public String getAccessPortalUrl()
    {
        return _accessPortalUrl;
    }

    public String getAccessSearchUrl()
    {
        return _accessSearchUrl;
    }

    public String getAccessMode()
    {
        return _accessMode;
    }

    public String getServerKey()
    {
        return _serverKey;
    }

    public String getApplicationKey()
    {
        return _applicationKey;
    }

    public List<ApplicationDetailsInfo> getApplicationDetailInfo()
    {
        // An absent key gives a new empty list on each call; otherwise the parsed list itself is
        // returned.
        return _applicationDetailInfo != null ? _applicationDetailInfo : new ArrayList<ApplicationDetailsInfo>();
    }
}
