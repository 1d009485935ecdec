package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;

/**
 * Builds the URLs of the covers and images shown by the kiosk views.
 */
public class CoverManager {

    private static CoverManager sInstance;

    private final Context _context;

    private CoverManager(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized CoverManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CoverManager(context);
        }
        return sInstance;
    }

    /**
     * @return a new builder of image URL
     */
    public UrlProvider getUrlProvider() {
        return new UrlProvider();
    }

    /**
     * Builds the URL of an image (by its id) or of a cover (by its {@link CoverParams}).
     */
    public class UrlProvider {

        private String _id;
        private CoverParams _coverParams;
        private Point _size = new Point();
        private Kyashu.ScaleType _scaleType;

        public UrlProvider setId(String id) {
            _id = id;
            return this;
        }

        public UrlProvider setCoverParams(CoverParams coverParams) {
            _coverParams = coverParams;
            return this;
        }

        public UrlProvider setSize(Point size) {
            _size = size;
            return this;
        }

        public UrlProvider setScaleType(Kyashu.ScaleType scaleType) {
            _scaleType = scaleType;
            return this;
        }

        /**
         * @return the URL of the image of the id
         */
        public String getImageURL() {
            return KioskKitController.getInstance(_context).getImageUrl(_id, _size, _scaleType);
        }

        /**
         * @return the URLs of the cover of the cover parameters
         */
        public CoverURL getCoverURL() {
            String url = ConnectionHelper.getInstance(_context).getImageUrlForTitle(_coverParams.getTitleId(), _size, _scaleType);
            return new CoverURL(null, url);
        }
    }
}
