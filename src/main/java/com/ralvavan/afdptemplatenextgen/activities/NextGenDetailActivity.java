package com.ralvavan.afdptemplatenextgen.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.storekit.fragment.StoreKitCategoryFragment;
import com.ralvavan.storekit.fragment.StoreKitIssueFragment;
import com.ralvavan.storekit.fragment.StoreKitTitleFragment;
import com.ralvavan.utils.view.StoreModelUtils;

import java.io.Serializable;

/**
 * Detail of an issue, a title or a category (extras EXTRA_ITEM_CLASS and EXTRA_ITEM_ID); an issue is shown
 * by the NextGen issue detail (layout ng_fragment_detail_issue)
 */
public class NextGenDetailActivity extends StoreKitCollapsableActivity {

    public static final String EXTRA_ITEM_CLASS = "EXTRA_ITEM_CLASS";
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";

    private static final String DETAIL_FRAGMENT_TAG = "detailFragmentTag";

    /**
     * Issue detail with the NextGen issue view
     */
    public static class NextGenIssueFragment extends StoreKitIssueFragment {

        public static NextGenIssueFragment newInstance(String issueId) {
            NextGenIssueFragment fragment = new NextGenIssueFragment();
            Bundle args = new Bundle();
            args.putString(ARG_FRAGMENT_ITEM_ID, issueId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getContentViewId() {
            return R.layout.ng_fragment_detail_issue;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG) == null) {
            Fragment fragment = createDetailFragment(getIntent().getSerializableExtra(EXTRA_ITEM_CLASS), getIntent().getStringExtra(EXTRA_ITEM_ID));
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.storekit_activity_content_view, fragment, DETAIL_FRAGMENT_TAG)
                        .commit();
            }
        }
    }

    /**
     * @param itemClass class of the item (Issue, Title or Category)
     * @param itemId    id of the item
     * @return the fragment of the detail, null for an unknown class
     */
    protected Fragment createDetailFragment(Serializable itemClass, String itemId) {
        Fragment fragment = null;
        if (Issue.class.equals(itemClass)) {
            fragment = NextGenIssueFragment.newInstance(itemId);
        } else if (Title.class.equals(itemClass)) {
            fragment = StoreKitTitleFragment.newInstance(itemId);
        } else if (Category.class.equals(itemClass)) {
            fragment = StoreKitCategoryFragment.newInstance(itemId);
        }
        return fragment;
    }
}
