/*
 * Shows the title names of a subscription family as one text, joined by a comma and a space, so
 * the names A and B give "A, B".
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.support.v7.widget.AppCompatTextView;

import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.List;

/**
 * The names of the titles of a subscription family.
 */
public class SubscriptionLabelView extends AppCompatTextView implements StoreKitGenericItemInterface<List<String>> {

    public SubscriptionLabelView(Context context) {
        super(context);
    }

    public SubscriptionLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateModel(List<String> titleNames) {
        // A null list clears the text, and an empty list gives an empty string.
        setText(titleNames != null ? TextUtils.join(", ", titleNames) : null);
    }
}
