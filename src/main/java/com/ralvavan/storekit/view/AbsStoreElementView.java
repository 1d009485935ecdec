package com.ralvavan.storekit.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.parallax.StoreKitItemParallaxed;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.itemdecoration.sticky.StickyHeaderGestureDispatcher;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;

/**
 * Abstract class used to create StoreElement View
 */
public abstract class AbsStoreElementView<Model extends StoreElementInterface> extends FrameLayout
        implements StoreKitGenericItemInterface<Model>, RecyclerViewVertical.HorizontalScrollableElementInterface, StoreKitItemParallaxed {

    /**
     * The type corresponding to the store element type
     *
     * @return the render type.
     */
    public abstract int getType();

    protected String _analyticsLabel;
    protected Model _storeElement;
    protected AnalyticsLabelService _analyticsLabelService;
    protected StickyHeaderGestureDispatcher _stickyHeaderGestureDispatcher;

    /**
     * Constructor
     *
     * @param context the context (needed to inflate the view)
     */
    public AbsStoreElementView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context      the context (needed to inflate the view)
     * @param attrs        to get potential additionalProperty set
     */
    public AbsStoreElementView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Constructor
     *
     * @param context      the context (needed to inflate the view)
     * @param attrs        to get potential additionalProperty set
     * @param defStyleAttr to get potential additionalProperty set
     */
    public AbsStoreElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    /**
     * Constructor
     *
     * @param context      the context (needed to inflate the view)
     * @param attrs        to get potential additionalProperty set
     * @param defStyleAttr to get potential additionalProperty set
     * @param defStyleRes  to get potential additionalProperty set
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbsStoreElementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }

    protected void buildUI() {
        _analyticsLabelService = new AnalyticsLabelService();
        _stickyHeaderGestureDispatcher = new StickyHeaderGestureDispatcher();
    }

    @Override
    public void updateModel(Model storeElement) {
        _analyticsLabel = null;
        _storeElement = storeElement;
        updateBackgroundColor();
        updateStoreElementViewSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getParent() != null && changed) {
            animateItemInRecyclerView(((View) getParent()).getHeight(), 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = false;
        if (_storeElement.isSticky() && _stickyHeaderGestureDispatcher != null) {
            touched = _stickyHeaderGestureDispatcher.onTouch(this, event);
        }
        if (!touched) {
            touched = super.onTouchEvent(event);
        }
        return touched;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        if (_storeElement.isSticky() && _stickyHeaderGestureDispatcher != null) {
            intercepted = _stickyHeaderGestureDispatcher.onInterceptTouchEvent(this, ev);
        }
        return intercepted;
    }

    public void updateBackgroundColor() {
        //Set the background color from the model if it has one
        if (_storeElement.hasBackgroundColor() && !TextUtils.isEmpty(_storeElement.getBackgroundColor())) {
            setBackgroundColor(Color.parseColor(_storeElement.getBackgroundColor()));
        } else  // grey100 is the default background color
        {
            setBackgroundColor(getResources().getColor(R.color.grey_100));
        }
    }

    public void updateStoreElementViewSize() {
        resizeStoreElement(_storeElement.getHeight());
    }

    public Model getModel() {
        return _storeElement;
    }

    /**
     * Method called to set the height of a StoreElement View
     *
     * @param targetHeight the height needed for this storeElement
     */
    public void resizeStoreElement(int targetHeight) {
        if (getLayoutParams() != null) {
            getLayoutParams().height = targetHeight;
            setLayoutParams(getLayoutParams());
        } else {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight));
        }
    }

    /**
     * Method called to open the detail activity of the storeElement
     */
    public void startDetailActivity() {
        Intent detailIntent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
        detailIntent.putExtra("EXTRA_ITEM_ID", _storeElement.getReference());
        detailIntent.putExtra("EXTRA_ITEM_CLASS", getStoreElementClassType());
        getContext().startActivity(detailIntent);
        ((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Return the right class type corresponding to the StoreElementType of the current storeElement
     */
    public Class getStoreElementClassType() {
        return _storeElement.getType() == StoreElementType.ISSUE ? Issue.class : _storeElement.getType() == StoreElementType.TITLE ? Title.class : _storeElement.getType() == StoreElementType.STORE_MODEL ? StoreModel.class : Category.class;
    }

    /**
     * Method called to animate the current wiget in this recyclerView
     *
     * @param height    the height of the recyclerView
     * @param dx        the horizontal scroll
     * @param dy        the vertical scroll
     * @param offsetDxY the vertical offset
     */
    public void animateItemInRecyclerView(int height, int dx, int dy, float offsetDxY) {

    }

    public StickyHeaderGestureDispatcher getStickyHeaderGestureDispatcher() {
        return _stickyHeaderGestureDispatcher;
    }

    public void getLabel(StoreElementInterface storeElement, @NonNull AnalyticsLabelService.ILabelRetriever listener) {
        if (TextUtils.isEmpty(_analyticsLabel)) {
            _analyticsLabelService.getStoreElementLabel(storeElement, new AnalyticsLabelService.ILabelRetriever() {
                @Override
                public void onLabelRetrieved(String label) {
                    _analyticsLabel = label;
                    listener.onLabelRetrieved(_analyticsLabel);
                }
            });
        } else {
            listener.onLabelRetrieved(_analyticsLabel);
        }
    }
}
