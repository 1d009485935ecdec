/*
 * Shows a cover image for a model string at a fixed height, with a width that follows the image's
 * own proportions. The first request is made with a width of 0 and the configured height. When the
 * final image arrives, the listener works out the width from the image's aspect ratio and resizes
 * the view. If no width was known yet, it stores that width and requests the image again with the
 * real size. The two target sizes and the model are shared between the listener and the request
 * code.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.image.ImageInfo;

import javax.annotation.Nullable;

public class SubscriptionCoverView extends FrameLayout implements StoreKitGenericItemInterface<String> {

    private CacheSimpleDraweeView _coverAsyncImageView;

    private int _targetWidth;
    private int _targetHeight;
    private String _model;

    /**
     * Runs when an image finishes loading. It resizes the view to match the image's proportions
     * and, on the first load only, triggers a second request at the computed size.
     */
    private ControllerListener<ImageInfo> _imageController = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            if (imageInfo != null) {
                int width = imageInfo.getWidth();
                int height = imageInfo.getHeight();
                // The width keeps the image's aspect ratio at the target height. For example, a
                // 600x800 image with a target height of 400 gives (600/800)*400 = 300.
                int newWidth = (int) (((float)width / (float)height) * _targetHeight);
                _coverAsyncImageView.setLayoutParams(new LayoutParams(newWidth, _targetHeight));
                // Only the first load, when the width is still 0, causes a new request. After that
                // the width is non-zero, so the reload does not trigger further reloads.
                if (_targetWidth == 0){
                    _targetWidth = newWidth;
                    updateImage();
                }
            }
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {

        }

        @Override
        public void onFailure(String id, Throwable throwable) {

        }
    };

    public SubscriptionCoverView(Context context) {
        super(context);
        initialize();
    }

    public SubscriptionCoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SubscriptionCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubscriptionCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize(){
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.subscription_cover_view, this, true);
        _coverAsyncImageView = (CacheSimpleDraweeView) rootView.findViewById(R.id.subscription_title_async_cover);
        // Until the image loads, the view shows the application's shared item placeholder,
        // center-cropped.
        _coverAsyncImageView.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.CENTER_CROP));

        _coverAsyncImageView.setControllerListener(_imageController);

        // The height is fixed from a dimension resource. A width of 0 means it is not known yet,
        // and the listener fills it in.
        _targetHeight = getResources().getDimensionPixelSize(R.dimen.subscription_title_cover_height);
        _targetWidth = 0;
    }

    @Override
    public void updateModel(String model) {
        // A null or empty model is ignored, so the image currently shown stays in place.
        if (!TextUtils.isEmpty(model)) {
            _model = model;
            updateImage();
        }
    }

    /**
     * Builds the cover URL from the current model and the current target size. The view is given
     * both a cached URL and a requested URL.
     */
    private void updateImage(){
        CoverURL coverURL = CoverManager.getInstance(getContext()).getUrlProvider()
                .setCoverParams(new CoverParams(_model))
                .setSize(new Point(_targetWidth, _targetHeight))
                .getCoverURL();

        _coverAsyncImageView.setImageUrl(coverURL.getCachedURL(), coverURL.getRequestedURL());
    }
}
