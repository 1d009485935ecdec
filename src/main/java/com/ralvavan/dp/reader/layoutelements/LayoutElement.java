/*
 * Provides the base view for page content elements: a FrameLayout whose position and size are the
 * margins and layout size computed from a description's page-relative frame, scaled by the parent
 * container's scale and screen-fit scale. A container attaches the element with
 * setLayoutContainerParent, which runs initBounds, and then drives preload, load, start, pause,
 * unload and destroy, each of which wraps an abstract hook for subclasses. Bounds set by
 * initBounds, setFactorScale, the description-driven animation listener and the parallax offset
 * all end in updateBounds, which rounds _bounds and writes the layout params. The class also runs
 * fade and rotation view animations, persisted visibility, tap-action counters, fullscreen
 * requests and a debug overlay.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer.Direction;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerEventWellListener;
import com.ralvavan.dp.reader.layoutelements.FullscreenLEActivity.FullscreenLEActivityRequestListener;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition.ParallaxItem;
import com.ralvavan.dp.reader.model.PageTransition.ParallaxType;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionQuizEvent;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.graphics.CanvasUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 
 * LayoutElement Core, to be extended to implement a specific content, like Image, Web browser, Text, Video ...<br />
 * See the abstract methods.
 * 
 */
@SuppressLint("NewApi")
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements Animation.AnimationListener {

    /**
     * Tag for the warnings logged by the default getContentIndex and startFullscreen.
     */
    private static String LOG_TAG = LayoutElement.class.getSimpleName();

    /**
     * Handler used to delay the description animation start, post the two preloading fade steps,
     * restore visibility from a non-main thread and apply injected state after load.
     */
    protected Handler _handler = SafeHandler.getInstance().createHandler();

    /**
     * Only stored and returned through isBlockGesture and setBlockGesture; init resets it to
     * false.
     */
    private boolean _blockGesture;

    /**
     * Unrounded absolute frame in pixels. setBounds, setFactorScale and the animation listener
     * write its fields in place, so the object returned by getBounds keeps tracking later changes.
     */
    protected Rect _bounds;
    /**
     * Integer-valued copy of _bounds rebuilt by roundBounds; updateBounds reads position and
     * layout size from it.
     */
    protected Rect _roundedBounds;

    protected LayoutContainerEventWellListener _eventWellListener;

    /**
     * Product of these two scales multiplies the relative frame in initBounds and the path and
     * rect in the animation listener; setLayoutElementDescription resets both to 1 and initBounds
     * reads them from the parent when one is set.
     */
    protected double _layoutScale;
    protected double _parentScale;
    protected T _layoutElementDescription;

    protected LayoutContainer _parentLayoutContainer;
    private Paint _paintDebug;

    /**
     * Last rects received by onParentVisibleRectChange; the references are stored as given.
     */
    protected Rect _currentVisibleRect;
    protected Rect _currentParentRect;

    /**
     * Reused by getRectInScreenPhone so each call avoids allocation; the returned Rect is this
     * shared instance and is overwritten by the next call.
     */
    private int[] _sizeInScreenPhoneRecycle;
    private Rect _rectInScreenPhoneTemp;

    /**
     * True from load until the next preload, unload or destroy.
     */
    private boolean _isInCurrentPage;

    protected AveActionListener _aveActionListener;

    /**
     * When false, onParentScrollPositionChanged skips parallaxCalculus but still calls
     * updateBounds, so the previous offset stays in place.
     */
    protected boolean _isParallaxActive = true;

    /**
     * Replaced by setTapActions; _tapActionsToExecute starts at the action's execution count and
     * drops by one on each onTapActionExecuted call.
     */
    private List<AveActionDescription> _onTapActions = new ArrayList<>();
    private int _tapActionsToExecute = 0;

    /**
     * Set by the description constructor, so an element built that way finishes its Activity when
     * fullscreen is toggled instead of requesting a fullscreen one.
     */
    private boolean _inFullscreen = false;

    /**
     * Run by manualOnAnimationEnd after a fade finishes, if it has not started yet, and then
     * dropped.
     */
    private AwaitingAnimationListener _awaitingAnimationListener;

    /**
     * Cleared by setLayoutElementDescription whenever the description has an animation, so the
     * preload fade does not run on described animations.
     */
    private boolean _isPreloadingFadeEnabled;

    /**
     * AnimationDescription of the LE
     */
    protected AnimationMultiple _anim;
    /**
     * Pixel offset that updateBounds adds to the margins only; _bounds never contains it, so
     * parallax does not feed back into the frame used by parallaxCalculus.
     */
    private PointF _parallaxPosition;

    /**
     * Posted with the description delay by startAnimationFromDescription and removed by
     * stopAnimationFromDescription, which cancels a start that has not fired yet.
     */
    Runnable _startAnimRunnable = new Runnable() {
        @Override
        public void run() {
            _anim.startAnimation();
        }
    };


    /**
     * Runs init before the description is set because setLayoutElementDescription relies on the
     * fields init allocates, such as _bounds through later updates.
     */
    public LayoutElement(Context context, T layoutElementDescription) {
        super(context);
        init();
        setLayoutElementDescription(layoutElementDescription);
        _inFullscreen = true;
    }

    /**
     * A description must still be given through setLayoutElementDescription or
     * initWithoutDescription before setLayoutContainerParent, because initBounds reads it when the
     * computed bounds are empty.
     */
    public LayoutElement(Context context) {
        super(context);

        init();
    }

    /**
     * Allocates the reusable rects and point once per instance and builds the fade animations; the
     * debug paint gets a random color so neighbouring elements' outlines differ.
     */
    private void init() {
        _roundedBounds = new Rect();
        _sizeInScreenPhoneRecycle = new int[2];
        _rectInScreenPhoneTemp = new Rect();
        _bounds = new Rect();
        _parallaxPosition = new PointF();
        _paintDebug = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintDebug.setStyle(Paint.Style.STROKE);
        _paintDebug.setStrokeWidth(2f);
        _paintDebug.setColor(AQColorUtils.getRandomColor());

        _blockGesture = false;

        _isPreloadingFadeEnabled = true;
        _isRunningAlphaAnimation = false;

        buildAnimations();

        if (ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO) {
            debugInit();
        }
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    /**
     * Bounds are computed only while _bounds reports empty; after that, attaching to another
     * container keeps the existing bounds and scales.
     */
    public void setLayoutContainerParent(LayoutContainer value) {
        _parentLayoutContainer = value;
        if (_bounds.isEmpty()) {
            initBounds();
        }
    }

    public LayoutContainer getLayoutContainerParent() {
        return _parentLayoutContainer;
    }

    public Rect getBounds() {
        return _bounds;
    }

    /**
     * Copies fields instead of keeping the argument so _bounds stays the same object, then pushes
     * the new frame to the layout params.
     */
    public void setBounds(Rect absoluteFrame) {
        _bounds.origin.x = absoluteFrame.origin.x;
        _bounds.origin.y = absoluteFrame.origin.y;
        _bounds.size.width = absoluteFrame.size.width;
        _bounds.size.height = absoluteFrame.size.height;
        updateBounds();
    }

    /**
     * Resets load state to None (which also zeroes the recorded memory size), both scales to 1 and
     * installs zero-size params with no gravity that updateBounds fills in later; the cast to T is
     * unchecked.
     */
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        _layoutElementDescription = (T) layoutElementDescription;

        setLoadContentState(LoadState.None);

        _parentScale = 1;
        _layoutScale = 1;

        LayoutParams layoutElementParam = new LayoutParams(0, 0, Gravity.NO_GRAVITY);

        layoutElementParam.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutElementParam);

        // With an animation description the preload fade is turned off and an AnimationMultiple
        // running from 0 to 1 is built, so the listener's first value is the progress fraction.
        AnimationDescription animDesc = _layoutElementDescription.getAnimationDescription();

        if (animDesc != null) {
            disablePreloadingFade();

            // Create the proxy animation object
            _anim = new AnimationMultiple(0, 1, animDesc.getDuration());

            // Moving boolean into the proxy anim
            _anim.setLoop(animDesc.isLooped());
            _anim.setReversed(animDesc.isReversed());

            // Adds the listener
            _anim.addAnimationMultipleListener(buildAnimationFromDescription(_layoutElementDescription));

            // Easing codes: 1 gives quadratic in, 2 quadratic out, 3 quadratic in-out; 0 or any
            // other value keeps linear.
            Easing easing = Easing.LINEAR;
            if (animDesc.getEasing() == 1) {
                easing = Easing.QUADRATIC_IN;
            } else if (animDesc.getEasing() == 2) {
                easing = Easing.QUADRATIC_OUT;
            } else if (animDesc.getEasing() == 3) {
                easing = Easing.QUADRATIC_IN_OUT;
            }

            if (easing != null) {
                _anim.setAnimationEasing(easing);
            }
        } else {
            _anim = null;
        }
    }

    /**
     * Any pending start is removed before posting again, so repeated calls restart the delay
     * instead of queueing several starts.
     */
    public void startAnimationFromDescription() {
        if (_anim != null) {
            if (_anim != null) {
                AnimationDescription animDesc = _layoutElementDescription.getAnimationDescription();

                if (animDesc != null) {
                    _handler.removeCallbacks(_startAnimRunnable);
                    _handler.postDelayed(_startAnimRunnable, animDesc.getDelay());
                }
            }
        }
    }

    /**
     * Cancels a delayed start, then stops and rewinds only when the animation has advanced past 0,
     * leaving an untouched animation as it is.
     */
    public void stopAnimationFromDescription() {
        if (_anim != null) {
            _handler.removeCallbacks(_startAnimRunnable);

            if (_anim.getSeek() > 0) {
                _anim.stopAnimation();
                _anim.seekToStart();
            }
        }
    }

    /**
     * Pausing is skipped when the animation is not running.
     */
    public void pauseAnimationFromDescription() {
        if (_anim != null && _anim.isAnimationRunning()) {
            _anim.pauseAnimation();
        }
    }

    /**
     * Reports whether the description carries an animation, independent of whether _anim was
     * built.
     */
    public boolean isAnimatedFromDescription() {
        boolean isAnimated = false;

        if (_layoutElementDescription != null) {
            if (_layoutElementDescription.getAnimationDescription() != null) {
                isAnimated = true;
            }
        }

        return isAnimated;
    }

    /**
     * The returned listener turns progress into layout changes: on each tick it resets a matrix,
     * translates along the optional path, scales by the combined layout and parent scale, maps the
     * scale-1 frame through it into _bounds and calls updateBounds, while the view itself is
     * scaled around a pivot and optionally faded.
     */
    public AnimationMultipleListener buildAnimationFromDescription(final LayoutElementDescription leDescription) {
        AnimationMultipleListener animListener = new AnimationMultipleListener() {

            private AnimationDescription animDesc;

            private Matrix transformMatrix = new Matrix();
            private RectF originalRectF = new RectF();
            private RectF destRectF = new RectF();
            private PathMeasure measure;
            private float[] pos = new float[2];

            /**
             * 0 : No anim alpha 1 : Fade In 2 : Fade Out
             */
            private int fadeAnimType = 0;

            // Guards the one-time setup; the instance initializer already runs it at construction,
            // so the call in onAnimationMultipleStarted only matters if that first run was
            // skipped.
            private boolean isInitialized = false;

            {
                init();
            }

            private void init() {
                if (!isInitialized) {
                    // Relies on the description having an animation, which holds because
                    // setLayoutElementDescription only builds this listener in that case.
                    animDesc = leDescription.getAnimationDescription();

                    fadeAnimType = animDesc.getAlphaAnimType();

                    // The frame is computed at scale 1; display scaling is applied per tick by the
                    // matrix instead.
                    Rect absoluteRect = computeBoundsFromRelativeFrame(leDescription, 1);

                    convertToRectF(originalRectF, absoluteRect);
                    if (animDesc.getPath() != null) {
                        // false means the path is measured as drawn, not forced closed.
                        measure = new PathMeasure(animDesc.getPath(), false);
                    }

                    isInitialized = true;
                }
            }

            @Override
            public void onAnimationMultipleStarted(Object sender) {
                init();
                onLEAnimationStart();
            }

            public void convertToRectF(RectF dest, Rect src) {
                dest.set((float) src.origin.x, (float) src.origin.y, (float) (src.origin.x + src.size.width),
                        (float) (src.origin.y + src.size.height));
            }

            public void convertToRect(Rect dest, RectF src) {
                dest.origin.x = src.left;
                dest.origin.y = src.top;
                dest.size.width = src.width();
                dest.size.height = src.height();
            }

            @Override
            public void onAnimationMultipleEnded(Object sender) {
                onLEAnimationEnd();
            }

            @Override
            public void onAnimationMultipleStopped(Object sender) {
            }

            @Override
            public void onAnimationMultipleChanged(Object sender, float[] values) {
                // Progress fraction in 0..1 because _anim was built with the range 0 to 1.
                float interpolatedTime = values[0];

                AnimationDescription animDesc = this.animDesc;
                try {
                    if (animDesc != null) {
                        transformMatrix.reset();

                        if (measure != null) {
                            // Point at that fraction of the path length: for a 200 px path at 0.25
                            // the translation is the point 50 px along it. Without a path, pos
                            // keeps its last values, initially 0.
                            measure.getPosTan(measure.getLength() * interpolatedTime, pos, null);
                            transformMatrix.postTranslate(pos[0], pos[1]);
                        }

                        // Linear blend from 1 to the target scale: target 2 at progress 0.5 gives
                        // 1.5.
                        float scaleX = 1 + (this.animDesc.getScaleX() - 1) * interpolatedTime;
                        float scaleY = 1 + (this.animDesc.getScaleY() - 1) * interpolatedTime;

                        float posX = pos[0] + originalRectF.width() * this.animDesc.getOffsetX() + originalRectF.left;
                        float posY = pos[1] + originalRectF.height() * this.animDesc.getOffsetY() + originalRectF.top;

                        // Pivot is the offset fraction of the view size: offset 0.5 on a 200 px
                        // wide view scales around x = 100.
                        setPivotX(getWidth() * this.animDesc.getOffsetX());
                        setPivotY(getHeight() * this.animDesc.getOffsetY());

                        setScaleX(scaleX);
                        setScaleY(scaleY);

                        // Post-scaling after the translation scales the path offset too: translate
                        // 10 then scale 2 moves an edge at 5 to (5 + 10) * 2 = 30.
                        transformMatrix.postScale((float) (_layoutScale * _parentScale), (float) (_layoutScale * _parentScale));

                        transformMatrix.mapRect(destRectF, originalRectF);

                        // Writes into _bounds in place, so getBounds callers see the animated
                        // frame.
                        convertToRect(_bounds, destRectF);

                        updateBounds();

                        // Alpha is driven only above Honeycomb and when a fade type is set; type 1
                        // follows progress, type 2 its complement.
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB && fadeAnimType != 0) {
                            float alpha = 1f;

                            // Side note : interpolated time is linear, we should fix this (use (1 -
                            // cos(interpolate * PI / 2)) if involve betters alpha animations
                            if (fadeAnimType == 1) { // Fade In
                                alpha = interpolatedTime;
                            } else if (fadeAnimType == 2) { // Fade Out
                                alpha = 1 - interpolatedTime;
                            }

                            setAlpha(alpha);

                            // Makes a hidden element visible once it has any alpha, so a fade-in
                            // starting from an invisible element shows up.
                            if (alpha > 0 && getVisibility() != VISIBLE) {
                                setVisibility(LayoutElement.VISIBLE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        return animListener;
    }

    /**
     * Unlike setLayoutElementDescription, this leaves load state, scales and _anim untouched; it
     * only builds a bare description and zero-size params, and must run before
     * setLayoutContainerParent.
     */
    public void initWithoutDescription(Rect relativeBounds, Size originalPageModelSize) {
        // Create a temp layout description
        _layoutElementDescription = (T) new LayoutElementDescription();
        // Define relative bounds
        _layoutElementDescription.setRelativeFrame(relativeBounds, originalPageModelSize);

        LayoutParams layoutElementParam = new LayoutParams(0, 0, Gravity.NO_GRAVITY);

        layoutElementParam.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutElementParam);
    }

    /**
     * Must be override if more bounds treatments are needed
     * 
     * This method is called by setLayoutContainerParent !!!!
     * 
     * This method must not be called in the LayoutElement subclass !!!!
     */
    public void initBounds() {
        // Without a parent the previous scales stay, which are 1 after
        // setLayoutElementDescription.
        if (_parentLayoutContainer != null) {
            _parentScale = _parentLayoutContainer.getScale();
            _layoutScale = _parentLayoutContainer.getScreenFitScale();
        }

        // Frame fraction times page size times both scales: relative x 0.25, page width 1024,
        // scales 1 and 0.75 give x = 192.
        Rect absoluteBounds = computeBoundsFromRelativeFrame(_layoutElementDescription, _parentScale * _layoutScale);

        if (!absoluteBounds.isEmpty()) {
            setBounds(absoluteBounds);
        }
        // In the case of a non relative bounds
        else if (!_layoutElementDescription.getNonPageRelativeBounds().isEmpty()) {
            // Fallback when the relative frame yields empty bounds: the stored bounds are scaled
            // by densityDpi / 160, so 100 at 320 dpi becomes 200 px.
            Rect nonRelative = new Rect();
            // Copy the original non relative bounds
            nonRelative.set(_layoutElementDescription.getNonPageRelativeBounds());
            // Apply density
            nonRelative = nonRelative.scale(getResources().getConfiguration().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

            setBounds(nonRelative);
        }

        // setBounds already rounds through updateBounds; this call covers the case where neither
        // branch set bounds.
        roundBounds();

        // Hook runs after bounds are final and before the autoplay animation is rewound.
        onInitBounds();

        // Autoplay animations are sought to 0 here so the element starts from the animation's
        // first position.
        if (_anim != null) {
            AnimationDescription animDesc = _layoutElementDescription.getAnimationDescription();
            if (animDesc != null && animDesc.isAutoPlay()) {
                _anim.seekTo(0);
            }
        }
    }

    /**
     * This is a specific method called on initBounds to ensure that the children implementation receives the init of the bounds.
     */
    protected void onInitBounds() {

    }

    /**
     * Returns a fresh Rect that stays as constructed when the description, frame or page size is
     * missing. The content-mode check reads this element's own description, not the argument; in
     * that branch the relative frame must be non-null.
     */
    private Rect computeBoundsFromRelativeFrame(LayoutElementDescription leDescription, double scale) {
        Rect absoluteRect = new Rect();

        if (leDescription != null) {

            Rect relativeFrame = leDescription.getRelativeFrame();

            // Page content mode 5 lays the element out relative to the parent container bounds
            boolean hasParentPage = getLayoutElementDescription() != null && getLayoutElementDescription().getParentPage() != null;
            boolean isfullscreen = hasParentPage && getLayoutElementDescription().getParentPage().getPageContentMode() == 5;

            if (!isfullscreen) {
                Size pageSize = leDescription.getOriginalPageSize();

                if (relativeFrame != null && pageSize != null) {
                    // Example: relative origin (0.1, 0.2) on a 1000 x 800 page at scale 0.5 gives
                    // (50, 80).
                    absoluteRect.origin.x = relativeFrame.origin.x * pageSize.width * scale;
                    absoluteRect.origin.y = relativeFrame.origin.y * pageSize.height * scale;
                    absoluteRect.size.width = relativeFrame.size.width * pageSize.width * scale;
                    absoluteRect.size.height = relativeFrame.size.height * pageSize.height * scale;
                }
            } else if (_parentLayoutContainer != null) {
                Rect parentBounds = _parentLayoutContainer.getBounds();

                absoluteRect.origin.x = relativeFrame.origin.x * parentBounds.size.width * scale;
                absoluteRect.origin.y = relativeFrame.origin.y * parentBounds.size.height * scale;
                absoluteRect.size.width = relativeFrame.size.width * parentBounds.size.width * scale;
                absoluteRect.size.height = relativeFrame.size.height * parentBounds.size.height * scale;
            }
        }

        return absoluteRect;
    }

    /**
     * Call after initBounds to apply the scale factor to the LE.
     * 
     * @param scale
     */
    public void setFactorScale(double scale) {
        // Multiplies the current bounds instead of recomputing them, so two calls with 2 give four
        // times the size; call it after initBounds as the javadoc says.
        _parentScale = _parentLayoutContainer != null ? _parentLayoutContainer.getScale() : 1;

        _bounds.origin.x = _bounds.origin.x * scale;
        _bounds.origin.y = _bounds.origin.y * scale;
        _bounds.size.width = _bounds.size.width * scale;
        _bounds.size.height = _bounds.size.height * scale;

        updateBounds();
    }

    public double getParentScale() {
        return _parentScale;
    }

    /*
     * Internal call to update the final rounded value of the bounds
     */
    protected void roundBounds() {
        // Width and height are taken from the rounded far edges: x 10.4 and width 20.4 give x 10
        // and width round(30.8) - 10 = 21, so the right edge lands where rounding the edge itself
        // would put it.
        _roundedBounds.origin.x = Math.round((float) _bounds.origin.x);
        _roundedBounds.origin.y = Math.round((float) _bounds.origin.y);
        _roundedBounds.size.width = Math.round((float) (_bounds.size.width + _bounds.origin.x)) - _roundedBounds.origin.x;
        _roundedBounds.size.height = Math.round((float) (_bounds.size.height + _bounds.origin.y)) - _roundedBounds.origin.y;
    }

    /**
     * Update the FrameLayout margins to take the bounds available into account
     */
    public void updateBounds() {
        // Requires layout params from setLayoutElementDescription or initWithoutDescription; the
        // parallax offset is added here only, after rounding the frame.
        roundBounds();
        int x = (int) _roundedBounds.origin.x;
        int y = (int) _roundedBounds.origin.y;

        // Adding 0.5 and casting rounds positive offsets to the nearest pixel, e.g. 3.6 becomes 4;
        // int casts truncate toward zero.
        x += (int) (_parallaxPosition.x + 0.5f);// Simulate localRound
        y += (int) (_parallaxPosition.y + 0.5f);// Simulate localRound

        LayoutParams layoutElementParam = (LayoutParams) getLayoutParams();

        layoutElementParam.width = (int) _roundedBounds.size.width;
        layoutElementParam.height = (int) _roundedBounds.size.height;

        layoutElementParam.setMargins(x, y, 0, 0);

        // Margins and size changed in place only take effect after a layout pass, which
        // requestLayout schedules.
        requestLayout();
    }

    /**
     * Stores the given references, so later changes by the caller to those rects are visible here.
     */
    public void onParentVisibleRectChange(Rect visibleRect, Rect parentRect) {
        _currentVisibleRect = visibleRect;
        _currentParentRect = parentRect;
    }

    /**
     * 
     * @return true if the element covers the whole height or the whole width of its container
     */
    public boolean isBackground() {
        boolean isBackground = false;

        Rect containerBounds = _parentLayoutContainer.getBounds();
        Rect unpaddedBounds = _parentLayoutContainer.getBoundsWithoutPadding();
        unpaddedBounds.origin.x = unpaddedBounds.origin.x - _parentLayoutContainer.getPageHorizontalPadding();
        unpaddedBounds.origin.y = unpaddedBounds.origin.y - _parentLayoutContainer.getPageVerticalPadding();

        Point myOrigin = getBounds().origin;
        Point containerOrigin = containerBounds.origin;

        if ((myOrigin.y <= containerOrigin.y) && (myOrigin.y + getBounds().size.height >= containerOrigin.y + unpaddedBounds.size.height)) {
            isBackground = true;
        } else if ((myOrigin.x <= containerOrigin.x) && (myOrigin.x + getBounds().size.width >= containerOrigin.x + unpaddedBounds.size.width)) {
            isBackground = true;
        }

        return isBackground;
    }

    public void setIsParallaxActive(boolean value) {
        _isParallaxActive = value;
    }

    public boolean getIsParallaxActive() {
        return _isParallaxActive;
    }

    /**
     * Offsets are cleared when the element is background, gone, the parent has no size or the
     * scroll is at 0,0, so an element at rest sits at its frame; otherwise the parent's page must
     * be non-null.
     */
    public void onParentScrollPositionChanged(int x, int y, int centerX, int centerY, int parentWidth, int parentHeight, boolean isNext, Direction direction) {
        if (isBackground() || getVisibility() == View.GONE || parentHeight == 0 || parentWidth == 0 || (x == 0 && y == 0)) {
            _parallaxPosition.x = 0;
            _parallaxPosition.y = 0;

            updateBounds();
        } else {
            ParallaxItem nextPageParallax = _parentLayoutContainer.getPage().getNextPageParallax();

            if (_isParallaxActive) {

                if (nextPageParallax != null) {
                    parallaxCalculus(nextPageParallax, x, y, centerX, centerY, parentWidth, parentHeight, isNext, direction);
                }
            }

            updateBounds();
        }
    }

    /**
     * Calculus to calculate the next Position
     * 
     * @param parallax order to calculate with
     * @param x parallax position parameter
     * @param y parallax position parameter
     * @param centerX parallax position centerX
     * @param centerY parallax position centerY
     * @param parentWidth page width
     * @param parentHeight page height
     * @param isNext simulated page swipe boolean
     */
    protected void parallaxCalculus(ParallaxItem parallax, int x, int y, int centerX, int centerY, int parentWidth, int parentHeight, boolean isNext, Direction direction) {
        float amplitude = parallax.getAmplitude();
        ParallaxType type = parallax.getType();

        // Center of the unshifted frame; since _bounds excludes the parallax offset, the factor
        // does not drift as the element moves.
        double currentCenterX = _bounds.origin.x + _bounds.size.width / 2d;
        double currentCenterY = _bounds.origin.y + _bounds.size.height / 2d;

        double factorX = 0;
        double factorY = 0;

        // NONE clears any offset left by a previous type.
        if (type == ParallaxType.NONE) {
            if (_parallaxPosition.x != 0) {
                _parallaxPosition.x = 0;
            }

            if (_parallaxPosition.y != 0) {
                _parallaxPosition.y = 0;
            }
        } else if (type == ParallaxType.SIMPLE) {
            // SIMPLE scales with how far along the swipe axis the element's center sits:
            // left-to-right, center 300 in a 1000 px width with amplitude 0.5 gives factorX -0.15,
            // so a scroll x of 200 shifts it -30 px. Only the swipe axis gets a factor; other
            // directions leave both at 0.
            if (direction == Direction.LEFT_TO_RIGHT) {

                factorX = currentCenterX / parentWidth;
            } else if (direction == Direction.RIGHT_TO_LEFT) {
                factorX = (parentWidth - currentCenterX) / parentWidth;
            } else if (direction == Direction.TOP_TO_BOTTOM) {
                factorY = (currentCenterY) / parentHeight;
            } else if (direction == Direction.BOTTOM_TO_TOP) {
                factorY = (parentHeight - currentCenterY) / parentHeight;
            }

            factorX *= (-1) * amplitude;
            factorY *= (-1) * amplitude;

            _parallaxPosition.set((float) (x * factorX), (float) (y * factorY));
        } else if (type == ParallaxType.DOUBLE) {
            // DOUBLE uses the center's distance from the given center in half-widths: center 750,
            // centerX 500, width 1000 give 0.5 times amplitude. Absolute scroll values keep the
            // sign set by the element's side, not the scroll direction.
            factorX = (currentCenterX - centerX) / (parentWidth / 2f);
            factorY = (currentCenterY - centerY) / (parentHeight / 2f);
            factorX *= amplitude;
            factorY *= amplitude;

            _parallaxPosition.set((float) (Math.abs(x) * factorX), (float) (Math.abs(y) * factorY));

        } else if (type == ParallaxType.MULTIPLE) {
            factorX = (currentCenterX - centerX) / (parentWidth / 2f);
            factorY = (currentCenterY - centerY) / (parentHeight / 2f);

            factorX *= amplitude;
            factorY *= amplitude;

            // MULTIPLE derives the missing axis in proportion to the page: x 200 on a 1000 x 1500
            // page gives y 300, so the element moves on both axes even for a one-axis scroll.
            if (y == 0 && x != 0) {
                y = (int) (parentHeight * ((float) x / (float) parentWidth));
                _parallaxPosition.set((float) (Math.abs(x) * factorX), (float) (Math.abs(y) * factorY));
            } else if (x == 0 && y != 0) {
                x = (int) (parentWidth * ((float) y / (float) parentHeight));
                _parallaxPosition.set((float) (Math.abs(x) * factorX), (float) (Math.abs(y) * factorY));
            } else {
                _parallaxPosition.set((float) (Math.abs(x) * factorX), (float) (Math.abs(y) * factorY));
            }
        }
    }

    /**
     * Screen origin comes from getLocationOnScreen and the size from unscaled _bounds; with a
     * parent the rect is passed to intersect on the parent's screen bounds before being returned.
     */
    public Rect getRectInScreenPhone() {
        getLocationOnScreen(_sizeInScreenPhoneRecycle);

        _rectInScreenPhoneTemp.origin.x = _sizeInScreenPhoneRecycle[0];
        _rectInScreenPhoneTemp.origin.y = _sizeInScreenPhoneRecycle[1];
        _rectInScreenPhoneTemp.size.width = _bounds.size.width;
        _rectInScreenPhoneTemp.size.height = _bounds.size.height;

        if (_parentLayoutContainer != null) {
            _parentLayoutContainer.getParentBoundsInScreenUpdate().intersect(_rectInScreenPhoneTemp);
        }

        return _rectInScreenPhoneTemp;
    }

    /**
     * Starts from the description's hidden flag, then the element's persisted entry and the group
     * entries each receive the current value as fallback, so later lookups override earlier ones;
     * returns the inverse of hidden.
     */
    public boolean getDPVisibility() {
        boolean isHidden = _layoutElementDescription != null && _layoutElementDescription.isHidden();

        LEPersistance persistance = LEPersistance.getInstance();

        if (_layoutElementDescription != null && persistance != null) {
            isHidden = persistance.getLEEntry(_layoutElementDescription.getID(), "hidden", isHidden);

            isHidden = persistance.getGroupIDEntry(_layoutElementDescription.getGroupsIDs(), "hidden", isHidden);
        }

        return !isHidden;
    }

    /**
     * Stored listener receives single and batch actions; with no listener both perform methods
     * drop the actions.
     */
    public void setOnActionListener(AveActionListener listener) {
        _aveActionListener = listener;
    }

    public Object getAveActionListener() {
        return _aveActionListener;
    }

    public void performOnAveAction(AveActionDescription aveAction) {
        if (_aveActionListener != null) {
            _aveActionListener.onAveActionHappened(this, aveAction);
        }
    }

    public void performOnAveActions(List<AveActionDescription> aveActions) {
        if (_aveActionListener != null) {
            _aveActionListener.onAveActionsHappened(this, aveActions);
        }
    }

    /**
     * Saves only for persistent descriptions; anything other than VISIBLE, including INVISIBLE
     * left by a fade-out, is stored as hidden. Returns whether a save happened.
     */
    protected boolean onSaveLEState() {
        final boolean isSavedLEState = _layoutElementDescription.isPersistent();

        if (isSavedLEState) {
            boolean hidden = (this.getVisibility() != View.VISIBLE);

            LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "hidden", hidden);
        }

        return isSavedLEState;
    }

    /**
     * Visibility is set directly on the main thread and posted otherwise, since view state must
     * change on the main thread; autoplay animations are then rewound to 0.
     */
    protected void onRestoreLEState() {
        Runnable restoreVis = new Runnable() {
            @Override
            public void run() {
                setVisibility(getDPVisibility() ? View.VISIBLE : View.INVISIBLE);
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            restoreVis.run();
        } else {
            _handler.post(restoreVis);
        }

        AnimationDescription animDesc = _layoutElementDescription.getAnimationDescription();

        if (_anim != null) {
            if (animDesc != null && animDesc.isAutoPlay()) {
                _anim.seekTo(0);
            }
        }
    }

    /**
     * Hooks for subclasses, each called by the matching public method after its bookkeeping:
     * preload, load, pause, start, destroy and unload.
     */
    public abstract void onPreload();

    public abstract void onLoad();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onDestroy();

    public abstract void onUnload();

    /**
     * Default is false; subclasses that load asynchronously can return true.
     */
    public boolean needTimeToLoad() {
        return false;
    }

    /**
     * Runs the full sequence in the order the lifecycle needs: preload sets Loading and restores
     * state, load marks the element in the page, start plays autoplay animation and reset actions.
     */
    public void loadManually() {
        preload();
        load();
        start();
    }

    public abstract LayoutElementEventWellListener<?> getEventWellListener();

    public void onActivityPause() {

    }

    public void onActivityResume() {

    }

    public void disablePreloadingFade() {
        _isPreloadingFadeEnabled = false;
    }

    public void activePreloadingFade() {
        _isPreloadingFadeEnabled = true;
    }

    /**
     * Requires API above Ice Cream Sandwich as well as the flag, since both runnables use view
     * alpha.
     */
    private boolean isPreloadingFadeEnabled() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && _isPreloadingFadeEnabled;
    }

    /**
     * Animates alpha back to 1 over 300 ms after preload.
     */
    Runnable _preloadingFadeOut = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            animate().alpha(1f).setDuration(300);
        }
    };

    /**
     * Hides the element before its content is prepared.
     */
    Runnable _preloadingFadeInit = new Runnable() {

        @Override
        public void run() {
            setAlpha(0f);
        }
    };


    /**
     * Both posts go to the same handler in order, so alpha 0 is applied before the fade to 1; when
     * preload runs on the handler's own thread, both run only after onPreload has returned.
     */
    public void preload() {
        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeInit);
        }

        _isInCurrentPage = false;
        setLoadContentState(LoadState.Loading);
        onRestoreLEState();
        onPreload();

        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeOut);
        }
    }

    /**
     * Calls onStart, starts the autoplay description animation, then for each AveGenAction typed
     * "reset" sends a quiz event naming this element as sender and the action's content as target.
     */
    public void start() {
        // Start animations
        onStart();

        if (_layoutElementDescription != null) {
            AnimationDescription animDesc = _layoutElementDescription.getAnimationDescription();

            if (animDesc != null && animDesc.isAutoPlay()) {
                startAnimationFromDescription();
            }
        }
        List<AveActionDescription> actionsList = _layoutElementDescription.getAllAveActions();
        for (AveActionDescription actionDescription : actionsList) {

            if (actionDescription instanceof AveGenAction) {
                if (actionDescription.getTypeId() != null && actionDescription.getTypeId().equals("reset")) {
                    String contentID = actionDescription.getContentID();
                    String senderID = _layoutElementDescription.getID();

                    AveActionQuizEvent aveActionQuizEvent = new AveActionQuizEvent(senderID);
                    aveActionQuizEvent.setContentId(contentID);

                    performOnAveAction(aveActionQuizEvent);
                }
            }
        }
    }

    /**
     * Description animation is paused before the subclass hook runs.
     */
    public void pause() {
        pauseAnimationFromDescription();

        onPause();
    }

    /**
     * Load the content of the LE.
     */
    public void load() {
        _isInCurrentPage = true;
        onLoad();

        if (_layoutElementDescription.getInjectedState() != null) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    restoreInstanceState(_layoutElementDescription.getInjectedState());
                    _layoutElementDescription.injectState(null);
                }
            });
        }
    }

    /**
     * State is saved before animations stop so the recorded visibility is the one shown;
     * clearAnimation also drops running fade or rotation animations before onUnload.
     */
    public void unload() {
        _isInCurrentPage = false;

        onSaveLEState();
        stopAnimationFromDescription();
        clearAnimation();

        onUnload();
    }

    /**
     * Resetting to None zeroes the recorded memory size; removing the pending fade stops it from
     * animating a destroyed element.
     */
    public void destroy() {
        _isInCurrentPage = false;

        setLoadContentState(LoadState.None);

        _handler.removeCallbacks(_preloadingFadeOut);

        onDestroy();
    }

    /**
     * Optionnal : override it if necessary.
     */
    public void cancelLoading() {

    }

    /**
     * Default returns -1 and logs; elements with indexed content override it.
     */
    public int getContentIndex() {
        Log.w(LOG_TAG, "getContentIndex is not implemented in this LayoutElement.");

        return -1;
    }

    /**
     * Dispatches event 1053 with old and new index only when the context is an AVEReaderContext
     * and the index changes; with the default getContentIndex any index other than -1 counts as a
     * change. Overrides must call super.
     */
    @CallSuper
    public void changeContentIndex(int contentIdx) {
        int oldContentIndex = getContentIndex();
        if (getContext() instanceof AVEReaderContext && oldContentIndex != contentIdx) {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1053, getLayoutElementDescription(), oldContentIndex, contentIdx);
        }
    }

    @CallSuper
    public void previousContentIndex() {
    }

    @CallSuper
    public void nextContentIndex() {
    }

    /**
     * Default only logs; elements that support fullscreen override it.
     */
    public void startFullscreen() {
        Log.w(LOG_TAG, "Warning : request for fullscreen on a wrong LayoutElement !");
        Log.w(LOG_TAG, "launchFullScrenActivity not implemented for : " + this.getClass().getName());
    }

    private Animation _animVisibilityIn;
    private Animation _animVisibilityOut;
    private boolean _isRunningAlphaAnimation;

    /**
     * Both fades last 500 ms by default and keep their end alpha through fillAfter; this view is
     * their listener so onAnimationEnd can finish the visibility change.
     */
    protected void buildAnimations() {
        _animVisibilityOut = new AlphaAnimation(1.0f, 0.0f);

        _animVisibilityOut.setDuration(500);
        _animVisibilityOut.setFillAfter(true);
        _animVisibilityOut.setAnimationListener(this);

        _animVisibilityIn = new AlphaAnimation(0.0f, 1.0f);
        _animVisibilityIn.setDuration(500);
        _animVisibilityIn.setFillAfter(true);
        _animVisibilityIn.setAnimationListener(this);
    }

    /**
     * Uses the same 500 ms default as buildAnimations.
     */
    public void setVisibilityWithAnimation(final int visibility) {
        setVisibilityWithAnimation(visibility, 500l);
    }

    /**
     * Requests are ignored while a fade runs. Fade-in sets VISIBLE first so the animation is drawn
     * and also posts a timer for its duration that ends it manually in case onAnimationEnd does
     * not arrive; fade-out keeps VISIBLE until its end. new Handler binds to the calling thread's
     * Looper, so this needs a Looper thread.
     */
    public void setVisibilityWithAnimation(final int visibility, final long duration) {
        if (!_isRunningAlphaAnimation) {
            if (visibility == View.VISIBLE && (getVisibility() != View.VISIBLE)) {
                _animVisibilityIn.setDuration(duration);
                _isRunningAlphaAnimation = true;
                setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manualOnAnimationEnd(_animVisibilityIn);
                    }
                }, _animVisibilityIn.getDuration());

                startAnimation(_animVisibilityIn);
            } else {
                if (visibility != View.VISIBLE && (getVisibility() == View.VISIBLE)) {
                    _animVisibilityOut.setDuration(duration);
                    _isRunningAlphaAnimation = true;
                    startAnimation(_animVisibilityOut);
                }
            }
        }
    }

    /**
     * Applies the rotation instantly with a rotate animation. When the angle does not change, the rotation is
     * still applied if it is not zero.
     * 
     * @param previousAngle rotation previous
     * @param nextAngle rotation next
     */
    public void setRotationWithAnimation(final float previousAngle, final float nextAngle) {
        if (!_isRunningAlphaAnimation) {
            if (previousAngle != nextAngle && isShown()) {
                Animation rotateAnimation = new RotateAnimation(-previousAngle, -nextAngle, getWidth() / 2, getHeight() / 2);
                rotateAnimation.setDuration(0);
                startAnimation(rotateAnimation);
                rotateAnimation.setFillAfter(true);

            } else if (previousAngle == nextAngle && isShown() && nextAngle != 0) {
                Animation rotateAnimation = new RotateAnimation(-previousAngle, -nextAngle, getWidth() / 2, getHeight() / 2);
                rotateAnimation.setDuration(0);
                startAnimation(rotateAnimation);
                rotateAnimation.setFillAfter(true);
            }
        }
    }

    /**
     * Clears the animation and the running flag, so an interrupted fade-out never reaches
     * manualOnAnimationEnd and the element stays VISIBLE.
     */
    public void stopVisibilityAnimation() {
        clearAnimation();
        _isRunningAlphaAnimation = false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        manualOnAnimationEnd(animation);
    }

    /**
     * Acts only while the running flag is set, so whichever of the timer and onAnimationEnd comes
     * second does nothing. Fade-out ends INVISIBLE; the view animation is cleared unless an
     * awaiting animation has already started, and a waiting one is launched once and dropped.
     */
    private void manualOnAnimationEnd(Animation animation) {
        if (_isRunningAlphaAnimation) {
            if (animation == _animVisibilityOut) {
                setVisibility(View.INVISIBLE);
            }

            _isRunningAlphaAnimation = false;

            if (_awaitingAnimationListener == null || (_awaitingAnimationListener != null && !_awaitingAnimationListener.hasStarted())) {
                clearAnimation();
            }

            if (getAwaitingAnimationListener() != null && !_awaitingAnimationListener.hasStarted()) {
                _awaitingAnimationListener.launchAnimation();
                _awaitingAnimationListener = null;
            }
        }
    }

    public boolean isRunningAlphaAnimation() {
        return _isRunningAlphaAnimation;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Lets a caller queue an animation until the current fade finishes; hasStarted stops
     * manualOnAnimationEnd from launching it twice or clearing it.
     */
    public interface AwaitingAnimationListener {
        void launchAnimation();

        boolean hasStarted();
    }

    /**
     * Default does nothing; subclasses that accept visitors override it.
     */
    public void accept(LayoutElementVisitor v) {
    }

    protected void onLEAnimationStart() {

    }

    protected void onLEAnimationEnd() {

    }

    public void setAwaitingAnimationListener(AwaitingAnimationListener listener) {
        _awaitingAnimationListener = listener;
    }

    public AwaitingAnimationListener getAwaitingAnimationListener() {
        return _awaitingAnimationListener;
    }

    /**
     * Synchronized with computeMemorySize; Loaded recomputes the memory size, None zeroes it, and
     * the state is always written. Requires a description.
     */
    protected synchronized void setLoadContentState(LoadState value) {
        if (value == LoadState.Loaded) {
            computeMemorySize();
        } else if (value == LoadState.None) {
            _layoutElementDescription.getStatus().setMemorySize(0l);
        }

        _layoutElementDescription.getStatus().setState(value);
    }

    /**
     * Memory size is only computed and stored in debug mode.
     */
    protected synchronized void computeMemorySize() {
        if (ReaderEngineConstants.DEBUG_MODE) {
            long size = onComputeMemorySize();

            _layoutElementDescription.getStatus().setMemorySize(size);
        }
    }

    /**
     * Default size is 0; subclasses report their own.
     */
    protected long onComputeMemorySize() {
        return 0l;
    }


    public boolean isInCurrentPage() {
        return _isInCurrentPage;
    }

    public boolean isBlockGesture() {
        return _blockGesture;
    }

    public void setBlockGesture(boolean blockGesture) {
        this._blockGesture = blockGesture;
    }

    /**
     * Default has no state; load passes an injected state to restoreInstanceState, which does
     * nothing here.
     */
    public LayoutElementState saveInstanceState() {
        return null;
    }

    public void restoreInstanceState(LayoutElementState state) {
    }

    /**
     * Draws this view into a bitmap, reusing the recyclable one when possible.
     * 
     * @param recyclable
     * @param maxSize
     * @return
     */
    public Bitmap getSelfBitmap(Bitmap recyclable, int maxSize) {
        Bitmap result;

        if (recyclable != null && !recyclable.isRecycled()) {
            recyclable.eraseColor(Color.TRANSPARENT);

            result = recyclable;
        } else {
            int width = Math.min(maxSize, getWidth());
            int height = Math.min(maxSize, getHeight());

            result = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        }


        Canvas c = new Canvas(result);

        c.scale((float) result.getWidth() / getWidth(), (float) result.getHeight() / getHeight());

        // Drawing is enabled only for the draw call and then set to true.
        setWillNotDraw(false);
        draw(c);
        setWillNotDraw(true);

        return result;
    }

    /**
     * 512 px cap per side.
     */
    public Bitmap getSelfBitmap(Bitmap recyclable) {
        return getSelfBitmap(recyclable, 512);
    }

    /**
     * Sends the element, intent, cache size and duration to the listeners registered for
     * FullscreenLEActivityRequestListener through DispatchListenersManager.
     */
    protected void dispatchFullscreenRequest(final Intent intent, final int maxCacheSize, final int duration) {
        DispatchListenersManager.getInstance().perform(
                new DispatchEvent4<FullscreenLEActivityRequestListener, LayoutElement<?>, Intent, Integer, Integer>(FullscreenLEActivityRequestListener.class) {

                    @Override
                    public void dispatch(FullscreenLEActivityRequestListener listener, LayoutElement<?> __layoutElement, Intent __intent, Integer __maxCacheSize, Integer __duration) {
                        listener.onFullscreenActivityRequest(__layoutElement, __intent, __maxCacheSize, __duration);
                    }
                }, this, intent, maxCacheSize, duration);
    }

    protected void dispatchFullscreenRequest() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent1<FullscreenLEActivityRequestListener, LayoutElement<?>>(FullscreenLEActivityRequestListener.class) {

            @Override
            public void dispatch(FullscreenLEActivityRequestListener listener, LayoutElement<?> __layoutElement) {
                listener.onFullscreenActivityRequest(__layoutElement);
            }
        }, this);
    }

    /**
     * In fullscreen the context must be an Activity, which is finished; otherwise event 1051 is
     * dispatched when the context is an AVEReaderContext, then fullscreen is requested.
     */
    protected void toggleFullscreenWithAnimation(Intent intent, int maxCacheSize, int duration) {
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {

            if (getContext() instanceof AVEReaderContext) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
            }

            dispatchFullscreenRequest(intent, maxCacheSize, duration);
        }
    }

    /**
     * Same toggle without an intent, sending only the element.
     */
    protected void toggleFullscreenWithAnimation() {
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {
            if (getContext() instanceof AVEReaderContext) {
                EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
            }
            dispatchFullscreenRequest();
        }
    }

    public void setInFullscreen(boolean isInFullscreen) {
        _inFullscreen = isInFullscreen;
    }

    public void softRefresh() {

    }

    /**
     * Other action types are ignored and keep the current list and count.
     */
    public void setTapActions(AveActionDescription act) {
        if (act instanceof AveActionSetTapActions) {
            AveActionSetTapActions setTapActions = (AveActionSetTapActions) act;
            _onTapActions = setTapActions.getTapActions();
            _tapActionsToExecute = setTapActions.getNumberOfExecutions();
        }
    }

    public List<AveActionDescription> getOnTapActions() {
        return _onTapActions;
    }

    public int getNumberOfTimesOnTapActionsShouldBeExecuted() {
        return _tapActionsToExecute;
    }

    public void onTapActionExecuted() {
        _tapActionsToExecute--;
    }

    /**
     * Requires the description to have a parent page.
     */
    public PagePositionLocation getLocation() {
        Page parentPage = _layoutElementDescription.getParentPage();
        return parentPage.getLocation();
    }

    /*
     * ##################### __DEBUG UTILS______
     */

    protected Paint _debugPaint = new Paint();
    protected int _debugTextSize = -1;

    /**
     * Text size is 10 dp converted to pixels for the overlay labels.
     */
    void debugInit() {
        // Conversion
        _debugTextSize = Pixels.convertDipsToPixels(10);
        _debugPaint.setTextSize(_debugTextSize);
    }

    /**
     * Children are drawn first so the overlay rectangle and the ID, type and size lines, each one
     * text size lower, appear on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO) {
            _debugPaint.setColor(getDebugOverlayColor());
            CanvasUtils.debugRect(canvas, 0, 0, getWidth(), getHeight(), _debugPaint);
            int textOffset = _debugTextSize;

            if (_layoutElementDescription != null) {
                _debugPaint.setColor(getDebugTextColor());

                CanvasUtils.debugText(canvas, "ID: " + _layoutElementDescription.getID(), 0, textOffset, _debugPaint);

                CanvasUtils.debugText(canvas, "Type: " + _layoutElementDescription.getClass().getSimpleName(), 0, _debugTextSize + textOffset, _debugPaint);
            } else {
                _debugPaint.setColor(Color.RED);
                CanvasUtils.debugText(canvas, "No bound desc???", 0, textOffset, _debugPaint);
            }

            CanvasUtils.debugText(canvas, "Dim: " + getWidth() + " * " + getHeight(), 0, _debugTextSize * 2 + textOffset, _debugPaint);
        }
    }

    /**
     * Four text-size steps, one below the three lines dispatchDraw writes.
     */
    protected int getDebugTextOffset() {
        return _debugTextSize * 4;
    }

    protected int getDebugOverlayColor() {
        return 0x11FF0000;
    }

    protected int getDebugTextColor() {
        return Color.GREEN;
    }

    /**
     * Subclasses can add entries; toString prints whatever this map holds.
     */
    public void addDebugExtras(Map<String, Object> map) {
        map.put("visible", getVisibility() == View.VISIBLE);
        map.put("size", String.valueOf(getWidth()) + " * " + getHeight());
        map.put("model", _layoutElementDescription);
    }

    /**
     * Entries come from a HashMap, so their order in the output is not fixed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        Map<String, Object> extras = new HashMap<>();
        addDebugExtras(extras);

        builder.append('[');
        builder.append(getClass().getSimpleName());
        builder.append('@');
        builder.append(Integer.toHexString(hashCode()));

        for (Entry<String, Object> entry : extras.entrySet()) {
            builder.append(", ");
            builder.append(entry.getKey());
            builder.append(" = ");
            builder.append(entry.getValue());
        }
        builder.append(']');

        return builder.toString();
    }
}
