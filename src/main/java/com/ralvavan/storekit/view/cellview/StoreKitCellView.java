/*
 * Binds a StoreKitCellViewDTO to an inflated cell. updateModel sets the title and applies any
 * fixed width, height and aspect ratio, then requests a cover sized from the view width and that
 * ratio through updateCover, which subclasses override. Views are looked up in onFinishInflate, so
 * the cell must be inflated from a layout before updateModel is called. A tap builds the detail
 * intent with the item id and a model class chosen from the DTO type, starts it, and only then
 * calls the optional listener.
 */
package com.ralvavan.storekit.view.cellview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

/**
 * Cell of a category, title or store model: its cover and its name. A tap opens the detail page of the item,
 * then tells the click listener.
 */
public class StoreKitCellView extends FrameLayout implements StoreKitGenericItemInterface<StoreKitCellViewDTO>, View.OnClickListener {

    /** Height of the text under the cover, in dp (two lines). */
    private static final int TEXT_HEIGHT_DP = 48;

    protected CacheSimpleDraweeView _coverView;
    protected TextView _titleView;
    protected StoreKitCellViewDTO _model;
    protected OnSKCellViewClickListener _onSKCellViewClickListener;

    public StoreKitCellView(Context context) {
        super(context);
    }

    public StoreKitCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the height taken by the texts under the cover of a cell
     */
    public static int getTextViewTotalHeight(Context context) {
        // The fixed 48 dp text height converted by Pixels.convertDipsToPixels.
        return Pixels.convertDipsToPixels(TEXT_HEIGHT_DP);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _coverView = (CacheSimpleDraweeView) findViewById(R.id.sk_cellview_cover);
        _titleView = (TextView) findViewById(R.id.sk_cellview_title);
        // Skipped when isInEditMode is true, so the layout editor preview does not reach the
        // application singleton for the placeholder.
        if (!isInEditMode()) {
            _coverView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.FIT_CENTER));
        }
        // The cell handles its own taps; see onClick.
        setOnClickListener(this);
    }

    public void setOnSKCellViewClickListener(OnSKCellViewClickListener onSKCellViewClickListener) {
        _onSKCellViewClickListener = onSKCellViewClickListener;
    }

    @Override
    public void updateModel(StoreKitCellViewDTO model) {
        // The model is stored before the null check, so a null model leaves the old title and
        // cover on screen but makes later taps do nothing.
        _model = model;
        if (model == null) {
            return;
        }
        _titleView.setText(model.getTitle());
        // A zero width or height keeps the current value: width 300 with height 0 sets only the
        // width. When the view has no layout params yet, no size is applied.
        if (model.getLayoutWidth() != 0 || model.getLayoutHeight() != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.width = model.getLayoutWidth() != 0 ? model.getLayoutWidth() : params.width;
                params.height = model.getLayoutHeight() != 0 ? model.getLayoutHeight() : params.height;
                setLayoutParams(params);
            }
        }
        // A ratio of 0 or below keeps the cover view's current aspect ratio.
        if (model.getRatio() > 0) {
            _coverView.setAspectRatio(model.getRatio());
        }
        updateCover(getCoverSize());
    }

    /**
     * @return the size to request the cover in
     */
    protected Point getCoverSize() {
        // Before the first layout the width is 0, so 120 dp is used instead. Height is width
        // divided by ratio: width 240 and ratio 0.75 give 320, and a missing ratio gives a square.
        int width = _coverView.getWidth() > 0 ? _coverView.getWidth() : Pixels.convertDipsToPixels(120);
        float ratio = _model.getRatio() > 0 ? _model.getRatio() : 1f;
        return new Point(width, Math.round(width / ratio));
    }

    protected void updateCover(Point size) {
        // Without an image id the drawee controller is cleared, so a reused cell does not keep the
        // previous cover.
        if (!TextUtils.isEmpty(_model.getImageId())) {
            CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                    .setCoverParams(new CoverParams(_model.getImageId()))
                    .setSize(size)
                    .getCoverURL();
            _coverView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
        } else {
            _coverView.setController(null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        if (_model == null) {
            return;
        }
        // The detail page gets the item id and the model class through these two extras.
        Intent detailIntent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
        detailIntent.putExtra("EXTRA_ITEM_ID", _model.getId());
        detailIntent.putExtra("EXTRA_ITEM_CLASS", getItemClass(_model.getType()));
        getContext().startActivity(detailIntent);

        // The listener runs only after the detail activity has been started.
        if (_onSKCellViewClickListener != null) {
            _onSKCellViewClickListener.onClick(view, _model);
        }
    }

    /**
     * TYPE_CATEGORY and any unknown type both map to Category.class.
     */
    private static Class getItemClass(int type) {
        switch (type) {
            case StoreKitCellViewDTO.TYPE_ISSUE:
                return Issue.class;
            case StoreKitCellViewDTO.TYPE_TITLE:
                return Title.class;
            case StoreKitCellViewDTO.TYPE_STORE_MODEL:
                return StoreModel.class;
            case StoreKitCellViewDTO.TYPE_CATEGORY:
            default:
                return Category.class;
        }
    }

    /**
     * Hears the taps on a cell (after the cell has opened the detail page).
     *
     * @param <DTO> the cell DTO
     */
    public interface OnSKCellViewClickListener<DTO extends StoreKitCellViewDTO> {
        void onClick(View view, DTO dto);
    }
}
