/*
 * Shows a list of preview ids as a ViewPager of full-screen picture fragments. The adapter reads
 * the shared id list each time it is called. updateModel swaps that list and notifies the adapter,
 * which then rebuilds every page.
 */
package com.ralvavan.afdptemplatenextgen.detail.issue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.detail.issue.picturepager.FullScreenPictureItemFragment;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the preview of an issue in its detail, one picture a page
 */
public class IssueDetailPreviewListView extends FrameLayout implements StoreKitGenericItemInterface<List<String>> {

    protected ViewPager _viewPager;
    protected List<String> _previewIds = new ArrayList<>();

    public IssueDetailPreviewListView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.issue_detail_preview_list_view, this, true);
        _viewPager = (ViewPager) findViewById(R.id.issue_preview_pager);
        // The context must be a FragmentActivity, because its support fragment manager backs the
        // pager adapter.
        _viewPager.setAdapter(new FragmentStatePagerAdapter(((FragmentActivity) context).getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return FullScreenPictureItemFragment.newInstance(_previewIds.get(position));
            }

            @Override
            public int getCount() {
                return _previewIds.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and recreate every page on
                // notifyDataSetChanged, so no page keeps a stale preview id.
                return POSITION_NONE;
            }
        });
    }

    @Override
    public void updateModel(List<String> previewIds) {
        // Null becomes an empty list, so getCount returns zero and the pager shows no page.
        _previewIds = previewIds == null ? new ArrayList<String>() : previewIds;
        _viewPager.getAdapter().notifyDataSetChanged();
    }
}
