package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * A {@link CacheSimpleDraweeView} whose images go through a post-processing (a blur for instance) before they show.
 */
public class PostProcessorCacheDraweeView extends CacheSimpleDraweeView {

    private String _postProcessorName;
    private PostProcessorAction _postProcessorAction;

    public PostProcessorCacheDraweeView(Context context) {
        super(context);
    }

    public PostProcessorCacheDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param postProcessorName names the processing in the image cache
     * @param postProcessorAction the processing
     */
    public void init(String postProcessorName, PostProcessorAction postProcessorAction) {
        _postProcessorName = postProcessorName;
        _postProcessorAction = postProcessorAction;
    }

    @Override
    protected ImageRequest buildImageRequest(String url) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        if (_postProcessorAction != null) {
            builder.setPostprocessor(new BasePostprocessor() {
                @Override
                public String getName() {
                    return _postProcessorName;
                }

                @Override
                public CacheKey getPostprocessorCacheKey() {
                    return new SimpleCacheKey(_postProcessorName);
                }

                @Override
                public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                    CloseableReference<Bitmap> processed = _postProcessorAction.process(sourceBitmap, bitmapFactory);
                    if (processed == null) {
                        return super.process(sourceBitmap, bitmapFactory);
                    }
                    Bitmap beforeDisplay = _postProcessorAction.postProcessBeforeDisplay(processed.get());
                    if (beforeDisplay != null) {
                        CloseableReference.closeSafely(processed);
                        processed = bitmapFactory.createBitmap(beforeDisplay);
                    }
                    _postProcessorAction.postProcess(sourceBitmap, processed.get());
                    return processed;
                }
            });
        }
        return builder.build();
    }

    /**
     * The processing of the images.
     */
    public interface PostProcessorAction {

        /**
         * @return the processed image, null to keep the source
         */
        CloseableReference<Bitmap> process(Bitmap src, PlatformBitmapFactory bitmapFactory);

        /**
         * @return an image to show instead of the processed one, or null
         */
        Bitmap postProcessBeforeDisplay(Bitmap bitmap);

        /**
         * Called with the source and the processed image once processed.
         */
        void postProcess(Bitmap sourceBitmap, Bitmap processedBitmap);
    }
}
