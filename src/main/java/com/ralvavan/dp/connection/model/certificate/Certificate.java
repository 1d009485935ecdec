/*
 * Builds the connection settings for a publisher portal from a parsed CertificateInfo. The
 * constructor first classifies the portal, then resolves each endpoint URL, then copies the access
 * mode, keys and application details. URL resolution passes the public static debug overrides
 * first, then the certificate's own values, then built-in defaults. The default media URL depends
 * on both the portal type and the resolved core URL. All state is set in the constructor and only
 * read afterwards through getters.
 */
package com.ralvavan.dp.connection.model.certificate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.utils.StringUtils;

import java.util.List;

public class Certificate
{
    private static final String TAG = "Certificate";

    private static final String QUARK_MEDIA_DEFAULT_URL = "http://quark.media.publisher.example/";
    private static final String MEDIA_DEFAULT_URL = "http://media.publisher.example/";
    /**
     * Listed first among the media URL candidates in loadUrls and read only at construction, so it
     * affects only Certificates built after it is set.
     */
    public static String MEDIA_DEBUG_URL = ""; // Set with a base url for testing purpose (a local stand-in)
    private static final String KYASHU_DEFAULT_URL = "http://kyashu.vendor.example/wsapi/KyashuDownload.php?service=KS-Publisher";
    private static final String CORE_DEFAULT_URL = "http://kiosk.publisher.example/applicationController.php";
    private static final String CORE_BASE_URL = "http://kiosk.publisher.example";
    private static final String CORE_BASE_SECURE_URL = "https://kiosk.publisher.example";
    /**
     * Plays the same role as MEDIA_DEBUG_URL, for the core URL.
     */
    public static String CORE_DEBUG_URL = ""; // Set with a base url for testing purpose (a local stand-in)
    private static final String PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.publisher.example/applicationController.php";
    private static final String PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.publisher.example/";

    private static final String QUARK_SERVER_KEY = "Quark App Studio";
    private static final String AVE_SERVER_KEY = "avepublishing.com";

    /**
     * Portal type
     */
    public enum PortalType
    {
        /**
         * Constant for Unknown Portal type
         */
        AFDPPortalTypeUnknown,
        /**
         * Constant for AVE Portal type
         */
        AFDPPortalTypeAVE,
        /**
         * Constant for Quark Portal type
         */
        AFDPPortalTypeQuark,
    }

    private PortalType _portal;
    private String _coreUrl;
    private String _mediaUrl;
    private String _kyashuUrl;
    private String _portalUrl;
    private String _searchUrl;
    private String _accessMode;

    private String _serverKey;
    private String _applicationKey;
    private List<ApplicationDetailsInfo> _applicationDetailInfo;

    public Certificate(@NonNull CertificateInfo certificateInfo)
    {
        // Must run before loadUrls, because getDefaultMediaUrl picks the media default from
        // _portal.
        _portal = getPortalType(certificateInfo);
        loadUrls(certificateInfo);

        _accessMode = certificateInfo.getAccessMode();

        _serverKey = certificateInfo.getServerKey();
        _applicationKey = certificateInfo.getApplicationKey();
        _applicationDetailInfo = certificateInfo.getApplicationDetailInfo();
    }

    public PortalType getPortal()
    {
        return _portal;
    }

    public String getAccessMode()
    {
        return _accessMode;
    }

    public String getCoreUrl()
    {
        return _coreUrl;
    }

    public String getMediaUrl()
    {
        return _mediaUrl;
    }

    public String getKyashuUrl()
    {
        return _kyashuUrl;
    }

    public String getPortalUrl()
    {
        return _portalUrl;
    }

    public String getSearchUrl()
    {
        return _searchUrl;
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
        return _applicationDetailInfo;
    }

    /**
     * Maps the certificate's portal string to a PortalType. A null or empty string, and any string
     * other than exactly QUARK_SERVER_KEY, give AFDPPortalTypeAVE, so AFDPPortalTypeUnknown is
     * never returned here. contentEquals is case-sensitive and exact, so for example the Quark key
     * with a trailing space falls back to AVE.
     */
    private static PortalType getPortalType(@NonNull CertificateInfo certificateXMLInfo)
    {
        if (TextUtils.isEmpty(certificateXMLInfo.getPortal()))
        {
            return PortalType.AFDPPortalTypeAVE;
        }
        else
        {
            if (certificateXMLInfo.getPortal().contentEquals(QUARK_SERVER_KEY))
            {
                return PortalType.AFDPPortalTypeQuark;
            }
            else if (certificateXMLInfo.getPortal().contentEquals(AVE_SERVER_KEY))
            {
                return PortalType.AFDPPortalTypeAVE;
            }
            else
            {
                // By default, this is AVE.
                return PortalType.AFDPPortalTypeAVE;
            }
        }
    }

    private void loadUrls(@NonNull CertificateInfo certificateInfo)
    {
        // Candidates are passed in precedence order: debug override, certificate value, then the
        // built-in default.
        _coreUrl = StringUtils.firstNonNullOrEmpty(CORE_DEBUG_URL, certificateInfo.getAccessCoreUrl(), CORE_DEFAULT_URL);
        // upgrade the default core host to https
        if (_coreUrl.startsWith(CORE_BASE_URL))
        {
            // replace swaps every occurrence of the http base, not only the prefix. The built-in
            // CORE_DEFAULT_URL starts with CORE_BASE_URL, so when it is chosen it always ends up
            // on CORE_BASE_SECURE_URL.
            _coreUrl = _coreUrl.replace(CORE_BASE_URL, CORE_BASE_SECURE_URL);
        }

        // Computed from the already upgraded core URL. PREPROD_CORE_DEFAULT_URL does not start
        // with CORE_BASE_URL, so it is left unchanged and can still match exactly in
        // getDefaultMediaUrl.
        String defaultMediaUrl = getDefaultMediaUrl(_portal, _coreUrl);
        _mediaUrl = StringUtils.firstNonNullOrEmpty(MEDIA_DEBUG_URL, certificateInfo.getAccessMediaUrl(), defaultMediaUrl);
        // Unlike the core and media URLs, the kyashu URL has no debug override.
        _kyashuUrl = StringUtils.firstNonNullOrEmpty(certificateInfo.getKyashuMediaUrl(), KYASHU_DEFAULT_URL);

        // The portal and search URLs have no fallback and are stored exactly as the certificate
        // gives them, which may be null.
        _portalUrl = certificateInfo.getAccessPortalUrl();

        _searchUrl = certificateInfo.getAccessSearchUrl();
    }

    /**
     * Quark portals always get QUARK_MEDIA_DEFAULT_URL. For any other portal,
     * PREPROD_MEDIA_DEFAULT_URL is used only when the core URL equals PREPROD_CORE_DEFAULT_URL
     * exactly. Every other case, such as a custom core host, gets MEDIA_DEFAULT_URL.
     */
    private static String getDefaultMediaUrl(PortalType portal, String avePublishingCoreUrl)
    {
        return portal == PortalType.AFDPPortalTypeQuark ? QUARK_MEDIA_DEFAULT_URL : avePublishingCoreUrl.equals(PREPROD_CORE_DEFAULT_URL) ? PREPROD_MEDIA_DEFAULT_URL : MEDIA_DEFAULT_URL;
    }
}
