/*
 * Recolours an appcompat SearchView by finding its inner views by their appcompat ids: each icon
 * found gets a colour filter, and the query text gets the colour plus a translucent version of it
 * for the hint.
 */
package com.ralvavan.framework.utils.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * SearchView colours.
 */
public class SearchViewUtils {

    /**
     * Tint the search view's icons and text with the colour.
     */
    public static void setSearchViewTint(SearchView searchView, int color, Context context) {
        int[] iconIds = {android.support.v7.appcompat.R.id.search_button, android.support.v7.appcompat.R.id.search_close_btn,
                android.support.v7.appcompat.R.id.search_go_btn, android.support.v7.appcompat.R.id.search_voice_btn,
                android.support.v7.appcompat.R.id.search_mag_icon};
        for (int id : iconIds) {
            View icon = searchView.findViewById(id);
            // findViewById returns null for an id the view does not contain, which fails this
            // check, so absent icons are skipped.
            if (icon instanceof ImageView) {
                ((ImageView) icon).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        View text = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The hint keeps the colour's RGB and sets its alpha to 0x99 (153 of 255, about 60%
        // opaque), so 0xFF2196F3 becomes 0x992196F3.
        if (text instanceof TextView) {
            ((TextView) text).setTextColor(color);
            ((TextView) text).setHintTextColor(color & 0x00ffffff | 0x99000000);
        }
    }
}
