package com.ralvavan.storekit.data;

import android.support.design.widget.TabLayout;

import java.util.Arrays;

/**
 * The tabs of a {@link com.ralvavan.storekit.view.detailview.StoreKitPagerView} and the listener of their selection.
 */
public class PagerDTO {

    private static final String PAGER_ID = "storekit_pager";

    private String[] _tabs;
    private boolean _isPaletteEnabled;
    private TabLayout.OnTabSelectedListener _listener;

    public PagerDTO(String[] tabs) {
        _tabs = tabs;
    }

    /**
     * The id holds the tabs, so that a pager item whose tabs changed replaces the one shown.
     */
    public String getId() {
        return PAGER_ID + Arrays.toString(_tabs);
    }

    public String[] getTabs() {
        return _tabs;
    }

    public void setTabs(String[] tabs) {
        _tabs = tabs;
    }

    public boolean isPaletteEnabled() {
        return _isPaletteEnabled;
    }

    public void setIsPaletteEnabled(boolean isPaletteEnabled) {
        _isPaletteEnabled = isPaletteEnabled;
    }

    public TabLayout.OnTabSelectedListener getListener() {
        return _listener;
    }

    public void setListener(TabLayout.OnTabSelectedListener listener) {
        _listener = listener;
    }
}
