package com.ralvavan.framework.interfaces;

import android.animation.TimeInterpolator;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A view whose content is drawn through a transformation matrix.
 */
public interface ITransformable {

    Matrix getTransform();

    void setTransform(Matrix m);

    /** Set the transform that shows the content rectangle r in the view with the given fit. */
    void setTransformToRect(RectF r, Matrix.ScaleToFit fit);

    /** Compute into outMatrix the transform that shows the content rectangle r in the view. */
    void getRectMatrix(Matrix outMatrix, RectF r, Matrix.ScaleToFit fit);

    void animateToTransform(Matrix from, Matrix to, TimeInterpolator interpolator, int duration);

    void animateRectToRect(RectF src, RectF dst, Matrix.ScaleToFit fit, TimeInterpolator interpolator, int duration);

    void setScaleToFit(Matrix.ScaleToFit fit);

    Matrix.ScaleToFit getScaleToFit();

    /** Apply the scale-to-fit mode to the whole content. */
    void fit(boolean withAnimation);
}
