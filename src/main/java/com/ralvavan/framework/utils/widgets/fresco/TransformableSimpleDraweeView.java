/*
 * A Fresco drawee view that draws its image under a caller-supplied matrix held in _transform.
 * Fresco places the image with CENTER_INSIDE, and onDraw undoes that placement through
 * _frescoInverse before applying _transform. The image bounds, refreshed when the final image
 * arrives, and the view bounds, refreshed on layout, feed both the inverse and the rect helpers.
 * The animate methods drive setTransform through an ObjectAnimator, so every frame copies a matrix
 * and redraws.
 */
package com.ralvavan.framework.utils.widgets.fresco;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.ralvavan.framework.interfaces.ITransformable;
import com.ralvavan.framework.utils.graphics.MatrixUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;

public class TransformableSimpleDraweeView extends SimpleDraweeView implements ITransformable {
    protected Matrix _transform = new Matrix();
    protected Matrix _frescoInverse = new Matrix();
    /**
     * _tmp is scratch space shared by getRectMatrix and invalidateFrescoInverse, so its contents
     * are only meaningful inside one call.
     */
    protected Matrix _tmp = new Matrix();
    protected RectF _imageBounds = new RectF();
    protected RectF _viewBounds = new RectF();
	protected ScaleToFit _fitMode = null;
	
	public TransformableSimpleDraweeView(Context context) {
		super(context);
		init();
	}

	public TransformableSimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransformableSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TransformableSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
		super(context, hierarchy);
		init();
	}
	
	protected void init() {
		// The fade is turned off so that switching images doesn't animate underneath the
		// transform.
		getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
		getHierarchy().setFadeDuration(0);
	}
	
	@Override
	public void setImageURI(Uri uri, @Nullable Object callerContext) {
		// The controller listener is attached here because it is how the view learns the decoded
		// image size; passing the old controller lets Fresco reuse it.
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setCallerContext(callerContext)
				.setUri(uri)
				.setOldController(getController())
				.setControllerListener(mControllerListener)
				.build();
		setController(controller);
	}
	
	@Override
	@NonNull public Matrix getTransform() {
		return _transform;
	}
	
	@Override
	public void setTransform(@NonNull Matrix m) {
		// The matrix is copied rather than stored, so a caller that changes m afterwards doesn't
		// affect the view.
		_transform.set(m);
		invalidate();
	}
	
	@Override
	public void setTransformToRect(@NonNull RectF r, ScaleToFit fit) {
		getRectMatrix(_transform, r, fit);
		invalidate();
	}
	
	@Override
	public void getRectMatrix(@NonNull Matrix outMatrix, @NonNull RectF r, ScaleToFit fit) {
        // Maps r, given in image pixels, first onto the whole image and then onto the view. For
        // example, with a 100x100 image in a 200x200 view and r = (0,0,50,50) under CENTER, each
        // step scales by 2, so the 50px square fills the whole view.
        _tmp.setRectToRect(_imageBounds, _viewBounds, fit);
        outMatrix.setRectToRect(r, _imageBounds, fit);
        outMatrix.postConcat(_tmp);
	}
	
	@Override
	public void animateToTransform(@NonNull Matrix from, @NonNull Matrix to, @NonNull TimeInterpolator interpolator, int duration) {
		// ObjectAnimator finds setTransform and getTransform through the "transform" property name
		// and passes each frame's evaluated matrix to setTransform.
		ObjectAnimator animator = ObjectAnimator.ofObject(this, "transform", new MatrixUtils.MatrixEvaluator(), from, to)
			.setDuration(duration);
		animator.setInterpolator(interpolator);
		animator.start();
	}
	
	public void animateToTransform(@NonNull Matrix to, @NonNull TimeInterpolator interpolator, int duration) {
		// The current matrix is copied because _transform is overwritten on every frame while the
		// animation runs.
		animateToTransform(new Matrix(_transform), to, interpolator, duration);
	}
	
	@Override
	public void animateRectToRect(@NonNull RectF src, @NonNull RectF dst, @NonNull ScaleToFit fit, @NonNull TimeInterpolator interpolator, int duration) {
		Matrix matSrc = new Matrix();
        Matrix matDst = new Matrix();
		getRectMatrix(matSrc, src, fit);
		getRectMatrix(matDst, dst, fit);
		animateToTransform(matSrc, matDst, interpolator, duration);
	}
	

	public void animateRectToRect(@NonNull RectF src, @NonNull RectF dst, @NonNull ScaleToFit fit, int duration) {
		animateRectToRect(src, dst, fit, new LinearInterpolator(), duration);
	}
	
	public void animateRectToRect(@NonNull RectF src, @NonNull RectF dst, @NonNull ScaleToFit fit) {
		animateRectToRect(src, dst, fit, 250);
	}
	
	public void animateRectToRect(@NonNull RectF src, @NonNull RectF dst) {
		animateRectToRect(src, dst, ScaleToFit.CENTER);
	}

	@Override
	public void setScaleToFit(@Nullable ScaleToFit fit) {
		_fitMode = fit;
		fit(false);
	}

	@Nullable @Override
	public ScaleToFit getScaleToFit() {
		return _fitMode;
	}

	@Override
	public void fit(boolean withAnimation) {
		// With no fit mode, both setScaleToFit and a layout change leave the transform as it is.
		if(_fitMode != null) {
			if (withAnimation) {
				Matrix dst = new Matrix();
				getRectMatrix(dst, _imageBounds, _fitMode);
				animateToTransform(dst, new LinearInterpolator(), 250);
			} else {
				setTransformToRect(_imageBounds, _fitMode);
			}
		}
	}

	private final ControllerListener mControllerListener = new BaseControllerListener<Object>() {

		@Override
		public void onSubmit(String id, Object callerContext) {
			super.onSubmit(id, callerContext);
		}

		@Override
		public void onFinalImageSet(String id, @Nullable Object imageInfo,
				@Nullable Animatable animatable) {
			// Only static bitmaps update _imageBounds; other image types keep the previous bounds.
			if (imageInfo instanceof CloseableStaticBitmap) {
				CloseableStaticBitmap bmpInfo = (CloseableStaticBitmap) imageInfo;
				_imageBounds.set(0, 0, bmpInfo.getWidth(), bmpInfo.getHeight());
                invalidateFrescoInverse();
			}
			// The overridable hook runs for every final image, including ones that didn't change
			// the bounds.
			TransformableSimpleDraweeView.this.onFinalImageSet();
		}

		@Override
		public void onIntermediateImageFailed(String id, Throwable throwable) {
			super.onIntermediateImageFailed(id, throwable);
		}

		@Override
		public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
			super.onIntermediateImageSet(id, imageInfo);
		}

		@Override
		public void onFailure(String id, Throwable throwable) {
			super.onFailure(id, throwable);
		}

		@Override
		public void onRelease(final String id) {
			TransformableSimpleDraweeView.this.onRelease();
		}
	};

	public void onFinalImageSet() {}
	public void onRelease() {}

    /**
     * The inverse uses CENTER to match Fresco's CENTER_INSIDE placement, so drawing through it
     * puts the image back into its own pixel coordinates.
     */
    private void invalidateFrescoInverse() {
        _frescoInverse.setRectToRect(_imageBounds, _viewBounds, ScaleToFit.CENTER);
        _frescoInverse.invert(_tmp);
        _frescoInverse.set(_tmp);
        invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring keeps the two matrices from leaking into later drawing on the same
		// canvas.
		int saveCount = canvas.save();
		canvas.concat(getTransform());
        canvas.concat(_frescoInverse);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        // The view bounds are local (origin 0,0) because the canvas in onDraw is already
        // translated to the view.
        _viewBounds.set(0, 0, right - left, bottom - top);
        invalidateFrescoInverse();
		// The fit is reapplied only when the size or position actually changed; it is not
		// animated.
		if(changed) {
			fit(false);
		}
	}
}
