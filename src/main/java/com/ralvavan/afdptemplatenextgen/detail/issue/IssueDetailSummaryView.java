/*
 * Shows an issue's description as HTML text, or a no-content view when the description is empty.
 * The child views are looked up in onFinishInflate, so updateModel must be called after inflation
 * has finished.
 */
package com.ralvavan.afdptemplatenextgen.detail.issue;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

public class IssueDetailSummaryView extends FrameLayout implements StoreKitGenericItemInterface<String> {

	protected TextView _issueSummaryText;
	protected BaseListNoContentItemView _noContentItemView;

	protected String _data;

	public IssueDetailSummaryView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public IssueDetailSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public IssueDetailSummaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_issueSummaryText = (TextView) findViewById(R.id.issue_description);
		_noContentItemView = (BaseListNoContentItemView) findViewById(R.id.no_content_view);

		_noContentItemView.setNoContentText(getResources().getString(R.string.issue_detail_view_no_info_label));
		_noContentItemView.setNoContentIcon(-1);


	}

	@Override
	public void updateModel(String item) {
		_data = item;
		// A null or empty description makes the no-content view visible and leaves the text view
		// untouched.
		if (TextUtils.isEmpty(item)) {
			_noContentItemView.setVisibility(VISIBLE);
		} else {
			_noContentItemView.setVisibility(GONE);
			// Html.fromHtml treats plain newlines as whitespace, so each one becomes a <br /> to
			// keep the line breaks; for example, "a\nb" renders on two lines.
			String htmlDesc = _data.replace("\n", "<br />");
			_issueSummaryText.setText(Html.fromHtml(htmlDesc));
		}

	}
}
