/*
 * Adds parallax element ids to the common fields of a banner, in its own table. The column holds
 * them as text, while the id list is only kept in memory.
 */
package com.ralvavan.storekit.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.storekit.entity.interfaces.StoreElementBannerInterface;

import java.util.List;

@DatabaseTable(tableName = "store_element_banner")
public class StoreElementBanner extends StoreElement implements StoreElementBannerInterface {

    /**
     * Text the factory takes from the "parallaxElementIds" extra field, null when the key is
     * absent.
     */
    @DatabaseField(columnName = "parallaxElementIdsString")
    protected String _parallaxElementIdsString;

    protected List<String> _parallaxElementIdList;

    public String getParallaxElementIdsString() {
        return _parallaxElementIdsString;
    }

    public void setParallaxElementIdsString(String parallaxElementIdsString) {
        _parallaxElementIdsString = parallaxElementIdsString;
    }

    public List<String> getParallaxElementIdList() {
        return _parallaxElementIdList;
    }

    public void setParallaxElementIdList(List<String> parallaxElementIdList) {
        _parallaxElementIdList = parallaxElementIdList;
    }
}
