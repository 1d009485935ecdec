/*
 * Fills each drawer row from the titles list passed to ArrayAdapter. Each row is inflated from the
 * given layout, or reused from convertView when one is handed in. The row root is then set to the
 * title at its position.
 */
package com.ralvavan.afdptemplatemodule.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter of the drawer list: one row (drawer_list_item) with the title of each available item
 */
public class DrawerAdapter extends ArrayAdapter<String> {

    protected int _layoutResourceId;
    protected List<DrawerItemFragmentType> _drawerTypes;

    public DrawerAdapter(Context context, int layoutResourceId, List<DrawerItemFragmentType> drawerTypes, List<String> drawerTitles) {
        super(context, layoutResourceId, drawerTitles);
        _layoutResourceId = layoutResourceId;
        _drawerTypes = drawerTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused, so the layout is inflated only when the list has no spare row.
        if (row == null) {
            // The layout's root view must be a TextView, because the row is cast to TextView to
            // set the title.
            row = LayoutInflater.from(getContext()).inflate(_layoutResourceId, parent, false);
        }
        ((TextView) row).setText(getItem(position));
        return row;
    }
}
