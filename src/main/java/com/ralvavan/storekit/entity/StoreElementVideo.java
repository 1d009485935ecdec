/*
 * Adds three playback flags to a media banner, each a boolean column that StoreElementFactory
 * fills from the extra fields of the backend element.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementVideoBannerInterface;

/**
 * A banner showing a video.
 */
@DatabaseTable(tableName = "store_element_video")
public class StoreElementVideo extends StoreElementMediaBanner implements StoreElementVideoBannerInterface {

    /**
     * False when the extra fields have no autoPlay key.
     */
    @DatabaseField(columnName = "autoPlay")
    protected boolean _autoPlay;
    /**
     * True when the key is absent, unlike the other two flags; any present value other than the
     * text "true" makes it false.
     */
    @DatabaseField(columnName = "providerPublic")
    protected boolean _providerPublic;
    /**
     * False when the extra fields have no resizable key.
     */
    @DatabaseField(columnName = "resizable")
    protected boolean _resizable;

    public boolean isAutoPlay() {
        return _autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        _autoPlay = autoPlay;
    }

    public boolean isProviderPublic() {
        return _providerPublic;
    }

    public void setProviderPublic(boolean providerPublic) {
        _providerPublic = providerPublic;
    }

    public boolean isResizable() {
        return _resizable;
    }

    public void setResizable(boolean resizable) {
        _resizable = resizable;
    }
}
