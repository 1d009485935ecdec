/*
 * Fills a single-choice list with one row per locale in list order, so row i stands for
 * locales.get(i); a null list leaves the adapter empty.
 */
package com.ralvavan.storekit.adapter.storemodel;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Locale;

/**
 * The locales of a store model, each shown by its language name in that language.
 */
public class StoreModelLocaleArrayAdapter extends ArrayAdapter<String> {

    public StoreModelLocaleArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }

    public void setData(List<Locale> locales) {
        clear();
        if (locales != null) {
            for (Locale locale : locales) {
                String name = locale.getDisplayLanguage(locale);
                // The name is given in the locale's own language with its first letter
                // upper-cased, e.g. French gives "Français". A locale with no language name shows
                // its toString instead.
                add(name.isEmpty() ? locale.toString() : Character.toUpperCase(name.charAt(0)) + name.substring(1));
            }
        }
        notifyDataSetChanged();
    }
}
