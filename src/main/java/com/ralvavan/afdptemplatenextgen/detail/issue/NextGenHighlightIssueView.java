/*
 * Gives the StoreKit highlighted issue view a NextGen type with no behaviour of its own. The three
 * constructors pass straight through to the parent, so the view can be built in code or inflated
 * from XML.
 */
package com.ralvavan.afdptemplatenextgen.detail.issue;

import android.content.Context;
import android.util.AttributeSet;

import com.ralvavan.storekit.view.detailview.issue.StoreKitHighlightIssueView;

/**
 * Highlighted issue at the top of the NextGen issue detail (layout ng_highlight_issue)
 */
public class NextGenHighlightIssueView extends StoreKitHighlightIssueView {

    public NextGenHighlightIssueView(Context context) {
        super(context);
    }

    public NextGenHighlightIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NextGenHighlightIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
