/*
 * Binds one category of the navigation: updateModel stores the category and sets its name, then
 * uses hasHeaderImage on that stored category to decide whether the image view is shown and
 * requested. The child views are only looked up in onFinishInflate, so updateModel must not run
 * before inflation ends. getCategory and getBackgroundDraweeView return what the last binding
 * left.
 */
package com.ralvavan.storekit.view.navigation.category;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;

import java.util.List;

/**
 * A category of the category navigation: its header image (if it has one) and its name.
 */
public class CategoryNavigationItemView extends FrameLayout {

    private CacheSimpleDraweeView _backgroundDraweeView;
    private TextView _nameView;
    private Category _category;

    public CategoryNavigationItemView(Context context) {
        super(context);
    }

    public CategoryNavigationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Until these lookups run, both fields are null and updateModel would fail on them.
        _backgroundDraweeView = (CacheSimpleDraweeView) findViewById(R.id.category_navigation_item_background);
        _nameView = (TextView) findViewById(R.id.category_navigation_item_name);
    }

    public void updateModel(Category category) {
        _category = category;
        _nameView.setText(category != null ? category.getName() : null);
        // This reads _category, so the assignment above must come first; a null category always
        // hides the image.
        if (hasHeaderImage()) {
            _backgroundDraweeView.setVisibility(View.VISIBLE);
            // The image uses the screen width and a third of it in height: 1080 pixels wide
            // requests 1080 x 360, and integer division drops any remainder.
            int width = getResources().getDisplayMetrics().widthPixels;
            CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                    .setCoverParams(new CoverParams(category.getHeaderImagesIds().get(0)))
                    .setSize(new Point(width, width / 3))
                    .getCoverURL();
            _backgroundDraweeView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        } else {
            _backgroundDraweeView.setVisibility(View.GONE);
        }
    }

    public Category getCategory() {
        return _category;
    }

    public boolean hasHeaderImage() {
        // A null category, a null id list and an empty id list all count as having no header
        // image.
        List<String> headerImagesIds = _category != null ? _category.getHeaderImagesIds() : null;
        return headerImagesIds != null && !headerImagesIds.isEmpty();
    }

    public View getBackgroundDraweeView() {
        return _backgroundDraweeView;
    }
}
