package com.ralvavan.dp.connection.model.certificate;

import com.google.gson.annotations.SerializedName;

/**
 * A licence of a certificate's application.
 */
public class ApplicationLicenceInfo
{
    @SerializedName("sku")
    private String _sku;

    public String getSku()
    {
        return _sku;
    }
}
