/*
 * Header of a detail page bound from a HighlightViewDTO. updateModel sets the title and
 * description, hides an empty description and applies a fixed image height when one is given. It
 * then requests the first back image, sized to the screen width and that height. Views are looked
 * up in onFinishInflate, so the view must be inflated from a layout before binding, and a null
 * model changes nothing.
 */
package com.ralvavan.storekit.view.detailview.generic;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.highlightDTO.HighlightViewDTO;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * Header of a category or title page: its first header image, its name and its description.
 */
public class StoreKitHighlightGenericView extends FrameLayout implements StoreKitGenericItemInterface<HighlightViewDTO> {

    protected CacheSimpleDraweeView _imageView;
    protected TextView _titleView;
    protected TextView _descriptionView;

    public StoreKitHighlightGenericView(Context context) {
        super(context);
    }

    public StoreKitHighlightGenericView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _imageView = (CacheSimpleDraweeView) findViewById(R.id.sk_highlight_image);
        _titleView = (TextView) findViewById(R.id.sk_highlight_title);
        _descriptionView = (TextView) findViewById(R.id.sk_highlight_description);
    }

    @Override
    public void updateModel(HighlightViewDTO model) {
        if (model == null) {
            return;
        }
        _titleView.setText(model.getTitle());
        _descriptionView.setText(model.getDescription());
        // GONE for a null or empty description, so it takes no room under the title.
        _descriptionView.setVisibility(model.getDescription() == null || model.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        // A zero or negative height keeps the height from the layout.
        if (model.getHeight() > 0) {
            ViewGroup.LayoutParams params = _imageView.getLayoutParams();
            params.height = model.getHeight();
            _imageView.setLayoutParams(params);
        }
        // Only the first image id is used; with no ids, the image view keeps what it showed
        // before.
        if (model.getBackImageIdsList() != null && !model.getBackImageIdsList().isEmpty()) {
            int width = getResources().getDisplayMetrics().widthPixels;
            // A layout height can be MATCH_PARENT (-1), WRAP_CONTENT (-2) or 0, so Math.max clamps
            // it to 1 and the requested size stays positive.
            int height = model.getHeight() > 0 ? model.getHeight() : _imageView.getLayoutParams().height;
            CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                    .setCoverParams(new CoverParams(model.getBackImageIdsList().get(0)))
                    .setSize(new Point(width, Math.max(height, 1)))
                    .getCoverURL();
            _imageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        }
    }
}
