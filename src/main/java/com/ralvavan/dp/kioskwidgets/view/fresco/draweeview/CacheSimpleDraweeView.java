package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;

import android.net.Uri;

/**
 * A Fresco image view that shows an image likely in the cache first, then the requested one.
 */
public class CacheSimpleDraweeView extends SimpleDraweeView {

    private ControllerListener<ImageInfo> _controllerListener;

    public CacheSimpleDraweeView(Context context) {
        super(context);
    }

    public CacheSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControllerListener(ControllerListener<ImageInfo> controllerListener) {
        _controllerListener = controllerListener;
    }

    /**
     * Shows the image of the cached URL while the one of the requested URL loads.
     * @param cachedURL the bundle of the URL shown first, may be empty
     * @param requestedURL the bundle of the URL requested, may be empty
     */
    public void setImageUrl(Bundle cachedURL, Bundle requestedURL) {
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setOldController(getController())
                .setControllerListener(_controllerListener);
        String cached = cachedURL != null ? cachedURL.getString(CoverURL.KEY_URL) : null;
        String requested = requestedURL != null ? requestedURL.getString(CoverURL.KEY_URL) : null;
        if (cached != null) {
            builder.setLowResImageRequest(buildImageRequest(cached));
        }
        if (requested != null) {
            builder.setImageRequest(buildImageRequest(requested));
        }
        setController(builder.build());
    }

    /**
     * @return the request of the image of the URL
     */
    protected ImageRequest buildImageRequest(String url) {
        return ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
    }
}
