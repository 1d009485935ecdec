/*
 * Lists the last read issues as text cells that open the issue detail. updateModel works out the
 * ids, either from the caller or from the current user's preferences, and asks the last read
 * controller for the issues. showIssues then rebuilds the container from the result and hides the
 * whole view when nothing comes back. The container is looked up in onFinishInflate, so the view
 * must be inflated from a layout holding last_read_issues_container before updateModel is called.
 */
package com.ralvavan.afdptemplatenextgen.library.view.lastread;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.ModuleSharedPrefManager;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.List;

/**
 * The issues the user read last (layout last_read_list_view), each one opens its detail
 */
public class LastReadListView extends LinearLayout implements StoreKitGenericItemInterface<List<String>> {

    protected LinearLayout _issuesContainer;

    public LastReadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _issuesContainer = (LinearLayout) findViewById(R.id.last_read_issues_container);
    }

    /**
     * @param issueIds ids of the issues read last, or null to read them from the preferences of the current user
     */
    @Override
    public void updateModel(List<String> issueIds) {
        // The layout editor has no running application or KioskKit, so the preview stops here.
        if (isInEditMode()) {
            return;
        }
        if (issueIds == null) {
            // The preferences are keyed by the user's crypted mail, so each account keeps its own
            // reading list.
            String cryptedMail = KioskKitController.getInstance(getContext()).getUserData().getAccount().getCryptedMail();
            issueIds = new ModuleSharedPrefManager(getContext(), cryptedMail).getSortedLastReadingIdsWithLimit();
        }
        // An empty list hides the view at once, without making a request.
        if (issueIds.isEmpty()) {
            showIssues(null);
            return;
        }
        NextGenApplication.getInstance().getKioskControllerFactory().getLastReadController(getContext()).getLastReadIssues(issueIds, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> issues, int flags, @NonNull ConnectionError error) {
                // A null or empty result also hides the view, so a failed request shows nothing.
                showIssues(issues);
            }
        });
    }

    private void showIssues(List<IssueKiosk> issues) {
        // Cleared first, so repeated updates never stack old cells.
        _issuesContainer.removeAllViews();
        if (issues == null || issues.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        for (final IssueKiosk issue : issues) {
            TextView cell = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.last_read_item_view, _issuesContainer, false);
            // Falls back to the issue id when the name is null or empty.
            cell.setText(TextUtils.isEmpty(issue.getName()) ? issue.getId() : issue.getName());
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NextGenApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
                    // These keys and the Issue class match what NextGenDetailActivity reads to
                    // build its issue fragment.
                    intent.putExtra("EXTRA_ITEM_ID", issue.getId());
                    intent.putExtra("EXTRA_ITEM_CLASS", Issue.class);
                    getContext().startActivity(intent);
                }
            });
            _issuesContainer.addView(cell);
        }
    }
}
