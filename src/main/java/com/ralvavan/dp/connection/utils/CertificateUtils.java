package com.ralvavan.dp.connection.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a certificate file (JSON) from the assets.
 */
public final class CertificateUtils
{
    /**
     * The default certificate, in src/main/assets.
     */
    public static final String DEFAULT_CERTIFICATE_PATH = "certificate.json";

    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    private CertificateUtils()
    {
    }

    /**
     * @param path the certificate's asset path (or file:///android_asset/ URL), null for the default certificate
     * @throws CertificateNotFoundException when the file cannot be read
     */
    public static CertificateInfo initWithPath(Context context, String path) throws CertificateNotFoundException
    {
        String assetPath = path != null ? path.replace(ASSET_URL_PREFIX, "") : DEFAULT_CERTIFICATE_PATH;
        try (InputStream input = context.getAssets().open(assetPath);
             Reader reader = new InputStreamReader(input, "UTF-8"))
        {
            return new Gson().fromJson(reader, CertificateInfo.class);
        }
        catch (IOException e)
        {
            throw new CertificateNotFoundException("Cannot read the certificate " + assetPath, e);
        }
    }
}
