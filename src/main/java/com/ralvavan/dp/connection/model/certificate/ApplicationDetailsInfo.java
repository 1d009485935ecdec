/*
 * Receives one application entry of a certificate from Gson. Gson fills each private field from
 * the JSON key named in its SerializedName and leaves the field null when the key is absent.
 */
package com.ralvavan.dp.connection.model.certificate;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An application of the certificate: its bundle id, licences and assets.
 */
public class ApplicationDetailsInfo
{
    @SerializedName("bundleId")
    private String _bundleId;
    @SerializedName("applicationLicencesInfo")
    private List<ApplicationLicenceInfo> _applicationLicencesInfo;
    @SerializedName("assetsInfo")
    private List<AssetInfo> _assetsInfo;

    public String getBundleId()
    {
        return _bundleId;
    }

    public List<ApplicationLicenceInfo> getApplicationLicencesInfo()
    {
        // When the key was absent, a new empty list is returned on every call, so adding to it
        // changes nothing here.
        return _applicationLicencesInfo != null ? _applicationLicencesInfo : new ArrayList<ApplicationLicenceInfo>();
    }

    public List<AssetInfo> getAssetsInfo()
    {
        return _assetsInfo != null ? _assetsInfo : new ArrayList<AssetInfo>();
    }
}
