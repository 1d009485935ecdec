/*
 * Adds a "see all" text view, found in the same layout as the list, coloured with the kiosk
 * theme's primary colour and hidden once built. Its no-content handling creates and toggles the
 * same tagged placeholder as the parent but does not apply the configured icon or text.
 */
package com.ralvavan.storekit.view.generic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;

public class StoreKitListHeaderBuilder<DataSet> extends StoreKitListBuilder<DataSet>
{
    protected TextView _seeAllButton;

    protected StoreKitListHeaderBuilder()
    {
        super();
    }

    /**
     * Without this factory, the parent's buildUI would create a plain StoreKitListBuilder, and the
     * header version of build would not run.
     */
    public static <DS> StoreKitListHeaderBuilder<DS> buildUI(StoreKitListBuilderInterface<DS> builderInterface)
    {
        StoreKitListHeaderBuilder<DS> listBuilder = new StoreKitListHeaderBuilder<DS>();
        listBuilder.build(builderInterface);
        return listBuilder;
    }

    @Override
    protected void build(StoreKitListBuilderInterface<DataSet> builderInterface)
    {
        // The parent must run first so _contentView exists; the layout must also contain
        // base_list_seeAll.
        super.build(builderInterface);

        _seeAllButton = (TextView) _contentView.findViewById(R.id.base_list_seeAll);
        _seeAllButton.setTextColor(StoreKitApplication.getInstance().getKioskTheme().getPrimaryColor());

        // Stays hidden until a caller shows it through setSeeAllVisibility.
        setSeeAllVisibility(false);
    }

    public void setSeeAllVisibility(boolean visible)
    {
        _seeAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateNoContentView(boolean isNoContent)
    {
        ViewGroup contentViewGroup = (ViewGroup) _contentView;
        View noContentView = contentViewGroup.findViewWithTag(BaseListNoContentItemView.TAG);
        if (isNoContent && noContentView == null)
        {
            noContentView = new BaseListNoContentItemView(contentViewGroup.getContext());
            noContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            noContentView.setTag(BaseListNoContentItemView.TAG);
            contentViewGroup.addView(noContentView);
        }

        if (noContentView != null)
        {
            noContentView.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
        }

        getRecyclerView().setVisibility(isNoContent ? View.GONE : View.VISIBLE);
    }
}
