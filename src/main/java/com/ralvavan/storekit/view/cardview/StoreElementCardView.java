/*
 * Shows a store element as a full-width card whose content is a spotlight view inflated from a
 * layout resource. buildUI creates and attaches that inner view, and updateModel hands each new
 * element to it, so buildUI must run before the first updateModel. The card reports the Card
 * render type, is not horizontally scrollable and does not animate while its list scrolls.
 */
package com.ralvavan.storekit.view.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.entity.enums.StoreElementRender;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.ralvavan.storekit.view.AbsStoreElementView;

public class StoreElementCardView extends AbsStoreElementView<StoreElementCardInterface>
{
    protected StoreElementSpotlightView _storeElementSpotlightView;

    public StoreElementCardView(Context context)
    {
        super(context);
    }

    public StoreElementCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    public StoreElementCardView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

    public StoreElementCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    @Override
    protected void buildUI()
    {
        super.buildUI();

        // The view is inflated with attachToRoot false so it is not attached twice, then added
        // explicitly as the card's child on the next line.
        _storeElementSpotlightView = (StoreElementSpotlightView)LayoutInflater.from(getContext()).inflate(R.layout.sk_se_spotlight, this, false);

        this.addView(_storeElementSpotlightView);
	}

    @Override
    public void updateModel(StoreElementCardInterface storeElement)
    {
        super.updateModel(storeElement);
        // Forwarding after super lets the parent apply its part of the model first; the spotlight
        // view then starts loading the issue behind the element.
        _storeElementSpotlightView.updateStoreElement(storeElement);
    }

    @Override
    public int getType()
    {
        return StoreElementRender.Card.getTypeCode();
    }

    @Override
    public boolean isElementHorizontallyScrollable() {
        return false;
    }

    @Override
    public void animateItemInRecyclerView(int recyclerViewHeight, int dx, int dy) {
        // Do nothing.
    }

    @Override
    public void updateStoreElementViewSize() {
        // Width always fills the parent and height follows the content, whatever size the parent
        // logic would otherwise pick.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
