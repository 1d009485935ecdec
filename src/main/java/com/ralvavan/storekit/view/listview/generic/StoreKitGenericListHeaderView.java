/*
 * Abstract base for a LinearLayout inflated from XML that shows a header above a horizontal list.
 * When inflation finishes it creates its StoreKitListHeaderBuilder, finds the header layout, title
 * and see-all views, hides see-all and colours both texts from the kiosk theme. It answers
 * StoreKitListBuilderInterface with a horizontal LinearLayoutManager and with itself as the
 * layout. Subclasses choose the model and dataset types and return the current model.
 */
package com.ralvavan.storekit.view.listview.generic;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;
import com.ralvavan.storekit.view.generic.StoreKitListHeaderBuilder;

/**
 * <p>
 *     Base UI to display a horizontal list with a header.
 *     The header includes a TextView with title and a TextView seeAll, only the title is displayed
 *
 * </p>
 */

public abstract class StoreKitGenericListHeaderView<Model, DataSet> extends LinearLayout implements StoreKitGenericItemInterface<Model>, StoreKitListBuilderInterface<DataSet> {

    protected TextView _seeAllButton;
    protected TextView _titleTextView;
    protected RelativeLayout _headerLayout;

    /**
     * Null until onFinishInflate runs, so getBuilder returns null on a view that has not finished
     * inflating.
     */
    protected StoreKitListHeaderBuilder<DataSet> _builder;

    /**
     * Only the XML-inflation constructor exists, so this view is always created from a layout file
     * and onFinishInflate always runs.
     */
    public StoreKitGenericListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Created before the child lookups because setSeeAllVisibility below goes through it.
        _builder = StoreKitListHeaderBuilder.buildUI(this);

        _headerLayout = (RelativeLayout) findViewById(R.id.base_list_headerLayout);
        _seeAllButton = (TextView) findViewById(R.id.base_list_seeAll);
        _titleTextView = (TextView) findViewById(R.id.base_list_title);
        // See-all starts hidden; it is still coloured below so it looks right if a subclass shows
        // it.
        _builder.setSeeAllVisibility(false);

        // Apply custom theme to views
        KioskThemeInterface theme = StoreKitApplication.getInstance().getKioskTheme();
        _titleTextView.setTextColor(theme.getPrimaryTitleColor());
        _seeAllButton.setTextColor(theme.getPrimaryDarkColor());
    }

    @Override
    public RecyclerView.LayoutManager buildLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        return layoutManager;
    }

    public StoreKitListHeaderBuilder<DataSet> getBuilder() {
        return _builder;
    }

    public abstract Model getModel();

    @Override
    public View inflateLayout() {
        // Returns this view instead of inflating a new layout, because its XML is already inflated
        // when the builder asks.
        return StoreKitGenericListHeaderView.this;
    }
}
