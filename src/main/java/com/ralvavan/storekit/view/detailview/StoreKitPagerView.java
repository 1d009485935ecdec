package com.ralvavan.storekit.view.detailview;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.PagerDTO;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * Tabs of a detail page (from a {@link PagerDTO}); a selected tab, the first one on binding included, goes to the
 * listener of the DTO.
 * With the palette enabled, the indicator takes the colour of the palette of the page.
 */
public class StoreKitPagerView extends TabLayout implements StoreKitGenericItemInterface<PagerDTO> {

    private PagerDTO _model;

    public StoreKitPagerView(Context context) {
        super(context);
        setTabMode(MODE_SCROLLABLE);
    }

    @Override
    public void updateModel(final PagerDTO model) {
        if (_model != null && _model.getListener() != null) {
            removeOnTabSelectedListener(_model.getListener());
        }
        _model = model;
        removeAllTabs();
        if (model == null) {
            return;
        }
        if (model.getTabs() != null) {
            for (String tab : model.getTabs()) {
                addTab(newTab().setText(tab));
            }
        }
        int color = ContextCompat.getColor(getContext(), R.color.app_solid_primary_color);
        if (model.isPaletteEnabled() && getContext() instanceof StoreKitPalette.StoreKitPaletteInterface) {
            color = ((StoreKitPalette.StoreKitPaletteInterface) getContext()).getStoreKitPalette().getDarkColor(color);
        }
        setSelectedTabIndicatorColor(color);
        if (model.getListener() != null) {
            addOnTabSelectedListener(model.getListener());
            // the first tab was selected while it was added: the listener hears of it once the list is laid out
            final Tab selected = getTabAt(getSelectedTabPosition());
            if (selected != null) {
                post(() -> model.getListener().onTabSelected(selected));
            }
        }
    }
}
