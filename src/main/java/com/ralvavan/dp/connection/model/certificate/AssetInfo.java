package com.ralvavan.dp.connection.model.certificate;

import com.google.gson.annotations.SerializedName;

/**
 * An asset of a certificate's application.
 */
public class AssetInfo
{
    @SerializedName("sku")
    private String _sku;

    public String getSku()
    {
        return _sku;
    }
}
