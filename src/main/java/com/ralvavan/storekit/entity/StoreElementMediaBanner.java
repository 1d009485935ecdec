/*
 * Adds a user-interaction flag to a banner, stored in its own table; StoreElementVideo extends it
 * with playback flags.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementMediaBannerInterface;

/**
 * A banner showing a web page.
 */
@DatabaseTable(tableName = "store_element_html_web")
public class StoreElementMediaBanner extends StoreElementBanner implements StoreElementMediaBannerInterface {

    /**
     * The factory reads it from extra fields with true as default, but for videos always sets
     * true.
     */
    @DatabaseField(columnName = "userInteractionEnable")
    protected boolean _userInteractionEnable;

    public boolean isUserInteractionEnable() {
        return _userInteractionEnable;
    }

    public void setUserInteractionEnable(boolean userInteractionEnable) {
        _userInteractionEnable = userInteractionEnable;
    }
}
