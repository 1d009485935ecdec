/*
 * Shows a paged carousel of featured items as one store element and decides what each tap opens.
 * The constructor builds the pager with a two-colour page indicator and autoplay settings read
 * from resources, then passes the model to updateModel. updateModel asks the controller from the
 * application's factory to load items, with this view as the listener. featuredItemsLoaded turns
 * each item into a video, web or image cell and hands the list to the pager, which reports taps
 * back through onCellViewClick. A tap is tracked asynchronously and then opens a detail screen, a
 * deep link, a browser or a video player, depending on the item's link type.
 */
package com.ralvavan.storekit.view.featureditem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.cellview.ImageCellViewModel;
import com.ralvavan.dp.kioskwidgets.model.cellview.VideoCellViewModel;
import com.ralvavan.dp.kioskwidgets.model.cellview.WebCellViewModel;
import com.ralvavan.dp.kioskwidgets.view.cellview.listener.OnCellViewClick;
import com.ralvavan.dp.kioskwidgets.view.featureditem.pager.FeaturedItemPagerView;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitDeepLinkHandlerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreElementPagerControllerInterface;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.ralvavan.storekit.listener.StoreKitFeaturedItemControllerListener;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.AbsStoreElementView;
import com.ralvavan.storekit.view.recyclerview.RecyclerViewVertical;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreElementFeaturedItemView extends AbsStoreElementView<StoreElementPager> implements StoreKitFeaturedItemControllerListener,
        OnCellViewClick, RecyclerViewVertical.HorizontalScrollableElementInterface, KioskDialogListener
{
    private FeaturedItemPagerView _featuredItemsPagerView;
    private List<CellViewItem> _cellViewItems;
    private AnalyticsLabelService _analyticsLabelService = new AnalyticsLabelService();
    /**
     * Set during field initialisation, before the constructor body runs, so it is ready when the
     * constructor calls updateModel.
     */
    private StoreElementPagerControllerInterface _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory()
            .getStoreElementFeaturedItemController();

    /**
     * Stays null until updateModel receives a non-null model; getType and the tracking callback
     * both dereference it.
     */
    private StoreElementPager _storeElementFeaturedItem;

    public StoreElementFeaturedItemView(Context context)
    {
        // Passes a null model, so updateModel skips loading but still turns the progress bar on.
        this(context, null);
    }

    public StoreElementFeaturedItemView(Context context, StoreElementPager storeElementFeaturedItem)
    {
        super(context);
        FrameLayout.LayoutParams frameLayoutLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(frameLayoutLp);

        int selectedColor = getResources().getColor(R.color.storekit_pageindicator_main);
        int defaultColor;
        // A colour with luminance above 0.2 counts as light, so the unselected dot is shifted by
        // -0.2; a darker colour is shifted by +0.2 instead. For example, white (luminance 1.0)
        // gets a darker unselected dot and black (luminance 0) gets a lighter one, so the two
        // states always contrast.
        if (ColorUtils.calculateLuminance(selectedColor) > 0.2f)
        {
            defaultColor = AQColorUtils.shiftLuminosity(selectedColor, -0.2f);
        }
        else
        {
            defaultColor = AQColorUtils.shiftLuminosity(selectedColor, 0.2f);
        }

        Drawable selectedDrawable = getResources().getDrawable(R.drawable.issue_pager_indicator_shape);
        // A colour filter belongs to a drawable instance, so a second instance built from the same
        // constant state is needed to hold a second colour.
        Drawable defaultDrawable = selectedDrawable.getConstantState().newDrawable();
        // MULTIPLY tints the shape's pixels by the colour while keeping its alpha.
        selectedDrawable.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        defaultDrawable.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);

        StateListDrawable pageIndicatorDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and the empty state set matches
        // anything, so the selected entry must be added before the default one.
        pageIndicatorDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        pageIndicatorDrawable.addState(new int[]{}, defaultDrawable);

        String isAnimatedString = getResources().getString(R.string.storekit_featured_items_animated_enable);
        // Only the exact text "true" turns autoplay on; any other value leaves it off.
        boolean isAnimated = (isAnimatedString != null && isAnimatedString.contentEquals("true")) ? true : false;
        int interval = 0;
        try
        {
            // If the resource does not parse as an integer, the stack trace is printed and the
            // interval stays 0.
            interval = Integer.valueOf(getResources().getString(R.string.storekit_featured_items_interval));
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        _featuredItemsPagerView = new FeaturedItemPagerView(context, isAnimated, interval, pageIndicatorDrawable, StoreKitApplication.getInstance()
                .getBannerPlaceHolderView(context));
        addView(_featuredItemsPagerView);

        updateModel(storeElementFeaturedItem);
    }

    @Override
    public void updateModel(StoreElementPager se)
    {
        // With a null model, the stored model, pager id and loading are all left untouched, but
        // the progress bar below is still shown; only featuredItemsLoaded turns it off.
        if (se != null)
        {
            super.updateModel(se);
            _storeElementFeaturedItem = se;
            // The pager gets the element id before any items arrive.
            _featuredItemsPagerView.setUniqueId(_storeElementFeaturedItem.getId());
            // The result comes back through featuredItemsLoaded on this view.
            _controller.loadFeaturedItems(_storeElementFeaturedItem, this);
        }

        StoreKitViewUtil.setProgressBar(this, true);
    }

    @Override
    public void featuredItemsLoaded(List<FeaturedItem> featuredItems, ConnectionError error)
    {
        // The progress bar is hidden on every callback, including errors and empty lists, before
        // the result is checked.
        StoreKitViewUtil.setProgressBar(this, false);
        // A null error counts as success. On a failing error the items are ignored and the pager
        // keeps whatever it showed before.
        if (error == null || ConnectionError.isSuccess(error))
        {
            // A null or empty list leaves both the pager and the previous _cellViewItems
            // unchanged.
            if (featuredItems != null && !featuredItems.isEmpty())
            {
                // A fresh list is built on each load, so a reload replaces the cells rather than
                // appending to them.
                _cellViewItems = new ArrayList<CellViewItem>();

                for (FeaturedItem featuredItem : featuredItems)
                {
                    // Anything other than video or web, including images, falls through to the
                    // image model, which also carries the parallax ids and HTML.
                    switch (featuredItem.getMediaType())
                    {
                        case video:
                            // A cell is marked clickable whenever its link type is anything other
                            // than none, and each cell gets this view as its click listener.
                            _cellViewItems.add(new CellViewItem(featuredItem.getId(), new VideoCellViewModel(featuredItem.getLinkType(), featuredItem
                                    .getLinkSource(), featuredItem.getMediaSrc(),
                                    !featuredItem.getLinkType().equals(FeaturedItemInfo.FeaturedItemLinkType.none), featuredItem.getBackgroundImageList()),
                                    featuredItem.getMediaType(), this));
                            break;

                        case web:
                            _cellViewItems.add(new CellViewItem(featuredItem.getId(), new WebCellViewModel(featuredItem.getLinkType(), featuredItem
                                    .getLinkSource(), featuredItem.getMediaSrc(),
                                    !featuredItem.getLinkType().equals(FeaturedItemInfo.FeaturedItemLinkType.none), featuredItem.getBackgroundImageList()),
                                    featuredItem.getMediaType(), this));
                            break;
                        default:
                            _cellViewItems.add(new CellViewItem(featuredItem.getId(), new ImageCellViewModel(featuredItem.getLinkType(), featuredItem
                                    .getLinkSource(), featuredItem.getParallaxedElementIdsList(), !featuredItem.getLinkType().equals(
                                    FeaturedItemInfo.FeaturedItemLinkType.none), featuredItem.getParallaxedElementHtml(), featuredItem.getBackgroundImageList(), featuredItem.getParallaxedBackgroundIdList()),
                                    featuredItem.getMediaType(), this));
                            break;
                    }
                }

                _featuredItemsPagerView.loadBannerItems(_cellViewItems);
            }
        }
    }

    @Override
    public boolean isElementHorizontallyScrollable()
    {
        // Always true, so the vertical recycler treats this element as horizontally scrollable.
        return true;
    }

    @Override
    public void onCellViewClick(CellViewItem cellViewItem)
    {
        if(cellViewItem != null)
        {
            // Tracking runs before the null-source check, so a tap is recorded even when it opens
            // nothing.
            trackOnClickEvent(cellViewItem);

            Intent detailIntent = null;
            String itemSource = cellViewItem.getData().getMediaLinkSrc();
            FeaturedItemInfo.FeaturedItemLinkType itemType = cellViewItem.getData().getMediaLinkType();

            if (itemSource != null)
            {
                Class<?> itemClass = null;
                // Category, title and issue links all open the same detail screen; only the model
                // class passed along with it differs.
                if (itemType == FeaturedItemInfo.FeaturedItemLinkType.category)
                {
                    itemClass = Category.class;
                }
                else if (itemType == FeaturedItemInfo.FeaturedItemLinkType.title)
                {
                    itemClass = Title.class;
                }
                else if (itemType == FeaturedItemInfo.FeaturedItemLinkType.issue)
                {
                    itemClass = Issue.class;
                }

                if (itemClass != null)
                {
                    detailIntent = buildDetailActivityIntent(itemClass, itemSource);
                }
                else if (itemType == FeaturedItemInfo.FeaturedItemLinkType.url)
                {
                    //Deeplink management.
                    Uri url = Uri.parse(itemSource);
                    StoreKitDeepLinkHandlerInterface deepLinkHandler = StoreKitApplication.getInstance().getDeepLinkHandler();
                    // A URL the handler recognises as a deep link is resolved by the handler and
                    // started from its callback, so detailIntent stays null and the generic start
                    // below is skipped. Any other URL, or no handler, becomes a plain view intent.
                    if (deepLinkHandler != null && deepLinkHandler.isUrlDeepLink(getContext(), url))
                    {
                        // Registering this view lets the handler ask for a yes/no confirmation
                        // through showInfoDialog.
                        deepLinkHandler.setDialogListener(this);
                        deepLinkHandler.handleDeepLink(getContext(), Uri.parse(itemSource), new OnDeepLinkHandledListener(){
                            @Override
                            public void onDeepLinkHandled(Intent intentToStart) {
                                // If the handler produces no intent, nothing is started.
                                if(intentToStart != null)
                                    getContext().startActivity(intentToStart);
                            }
                        }, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromBanner);
                    }
                    //External url management
                    else
                    {
                        detailIntent = buildExternalIntent(url);
                    }
                }
                else if (itemType == FeaturedItemInfo.FeaturedItemLinkType.video)
                {
                    detailIntent = buildVideoIntent(Uri.parse(itemSource));
                }

                // A none link type, or one the branches above do not cover, leaves this null, so
                // the tap opens nothing.
                if (detailIntent != null)
                {
                    try
                    {
                        // If no installed app can handle the intent, the error is logged instead
                        // of crashing.
                        getContext().startActivity(detailIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Log.e("DeepLink", "ActivityNotFoundException : " + e.getMessage());
                    }
                }
            }
        }
    }

    public Intent buildDetailActivityIntent(Class<?> itemClass, String itemId)
    {
        // The class is stored as a Serializable extra and the link source as the item id; the
        // receiving activity reads them back under these keys.
        Intent detailIntent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
        detailIntent.putExtra("EXTRA_ITEM_CLASS", itemClass);
        detailIntent.putExtra("EXTRA_ITEM_ID", itemId);
        return detailIntent;
    }

    public Intent buildExternalIntent(Uri uri)
    {
        Intent detailIntent = new Intent(Intent.ACTION_VIEW);
        detailIntent.setData(uri);
        return detailIntent;
    }

    public Intent buildVideoIntent(Uri uri)
    {
        Intent detailIntent = new Intent(Intent.ACTION_VIEW);
        // setData and setType each clear the other, so both values have to be set in a single
        // setDataAndType call.
        detailIntent.setDataAndType(uri, "video/*");
        return detailIntent;
    }

    public void trackOnClickEvent(@NonNull CellViewItem cellViewItem)
    {
        // The event is sent only when the label service delivers a label through this callback, so
        // it can arrive after the tap has already been handled.
        _analyticsLabelService.getFeatureItemLabel(cellViewItem, new AnalyticsLabelService.ILabelRetriever()
        {
            @Override
            public void onLabelRetrieved(String label)
            {
                ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();

                // The element and store model are read when the callback runs, so they reflect the
                // model current at that moment, not at the time of the tap.
                ISKTracking.StoreEvent events = storeTrackingInterface.createSEContainerEvent().setItemName(label)
                        .setElementRef(_storeElementFeaturedItem).setStoreModelRef(_storeElementFeaturedItem.getStoreModel())
                        .setType(5);

                storeTrackingInterface.onTrackEvent(events);
            }
        });
    }

    @Override
    public int getType()
    {
        // Throws if no model has been set, because _storeElementFeaturedItem is still null.
        return _storeElementFeaturedItem.getType().getTypeCode();
    }

    /**
     * Does nothing, so the carousel stays static while the recycler scrolls.
     */
    @Override
    public void animateItemInRecyclerView(int recyclerViewHeight, int dx, int dy)
    {

    }

    @Override
    public void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener)
    {
        // The icon argument is not used; 0 is passed in its place, and the localised yes/no labels
        // are passed in as the buttons.
        DialogUtils.showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, 0, title, content, getContext().getString(R.string.afdpkw_dialog_yes), getContext().getString(R.string.afdpkw_dialog_no), dialogListener, null);
    }
}
