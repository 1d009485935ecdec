package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * A featured item as the legacy featured-items call delivers it; it holds the fields of {@link FeaturedItemInfo}.
 */
public class FeaturedItem extends FeaturedItemInfo
{
    public FeaturedItem(Map<String, Object> info)
    {
        super(info);
    }
}
