/*
 * Shows one subscription offer row with its interval, its price and a subscribe button that
 * reflects whether the product is already subscribed. Child views, the price color states, the
 * controller and the restore dialog are set up in onFinishInflate, so updateModel only works after
 * inflation. updateModel fills in the texts and then calls updateState. updateState sets the
 * label, the check mark, the colors, the background, the border and the click behavior. Clicking
 * either starts a purchase through the controller, whose callback reports errors or refreshes the
 * state again, or shows a snackbar saying the product is already subscribed.
 */
package com.ralvavan.storekit.view.detailview.subscription.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentFrameLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.implement.ItemSubscriptionControllerImpl;
import com.ralvavan.storekit.controller.interfaces.subscription.ItemSubscriptionControllerInterface;
import com.ralvavan.storekit.data.cellviewDTO.SubscriptionItemCellViewDTO;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.restore.RestoreDialog;

public class SubscriptionItemView extends PercentFrameLayout implements StoreKitGenericItemInterface<SubscriptionItemCellViewDTO> {

    private TextView _interval;
    private TextView _price;
    private RelativeLayout _subscribe;
    private TextView _subscribeText;
    private ImageView _subscribeCheck;

    private ColorStateList _colorStateList;
    private ItemSubscriptionControllerInterface _controller;
    private SubscriptionItemCellViewDTO _model;
    private RestoreDialog _restoreDialog;

    public SubscriptionItemView(Context context) {
        super(context);
    }

    public SubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In a layout editor preview, none of the children or helpers are created and the fields
        // stay null.
        if (!isInEditMode()){
            _interval = (TextView) findViewById(R.id.subscription_interval);
            _price = (TextView) findViewById(R.id.subscription_price);
            _subscribe = (RelativeLayout) findViewById(R.id.subscribe_to);
            _subscribeText = (TextView) findViewById(R.id.subscribe_to_text);
            _subscribeCheck = (ImageView) findViewById(R.id.subscribe_to_check);

            // Adds a shadow to the price text: radius 1, offset 2,2, in the theme's
            // primary-opposite color.
            _price.setShadowLayer(1, 2, 2, StoreKitApplication.getInstance().getKioskTheme().getPrimaryOppositeColor());

            _controller = new ItemSubscriptionControllerImpl();
            _restoreDialog = new RestoreDialog(getContext());
            // The dialog is set up here with its generic already-purchased message, so it only
            // needs to be shown when a purchase reports ALREADY_BOUGHT.
            _restoreDialog.displayGenericMessageAlreadyPurchase();

            // Index 0 is the enabled state and maps to the theme's primary dark color. Index 1 is
            // the not-enabled state and maps to gray. The same list colors both the price text and
            // the subscribe button background.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_enabled},
            };

            int[] colors = new int[]{
                    StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor(),
                    getResources().getColor(android.R.color.darker_gray)
            };

            _colorStateList = new ColorStateList(states, colors);
            _price.setTextColor(_colorStateList);
            // Gives the row an enabled look before any model is set.
            enableItem(true);
        }
    }

    @Override
    public void updateModel(SubscriptionItemCellViewDTO model) {
        if (model != null){
            _model = model;
            // Inserts the localized interval into the time text template, for example the resource
            // text for "1 month".
            _interval.setText(String.format(getContext().getResources().getString(R.string.popup_subscription_time_text), getLocalInterval(_model.getProduct().getSubscriptionInterval())));
            _price.setText(_model.getProduct().getSku().getPrice());
            updateState();
        }
    }

    /**
     * Called on every model update and again after a purchase callback that is not an error, so
     * the label and check mark follow the product's current subscription flag.
     */
    private void updateState(){
        if (_model.getProduct().isSubscribed()){
            _subscribeText.setText(getResources().getString(R.string.issue_detail_subscription_subscriber_text));
            _subscribeCheck.setVisibility(VISIBLE);
        }
        else {
            _subscribeText.setText(getResources().getString(R.string.issue_detail_subscribe_to_text));
            _subscribeCheck.setVisibility(INVISIBLE);
        }

        // Disabled items get the gray button background and the disabled price color.
        enableItem(_model.isEnabled());

        setItemBackground(_model.isColorDarker() ? R.drawable.subscription_item_background_dark : R.drawable.subscription_item_background_light);

        setItemForeground(_model.isLastInFamily() ? R.drawable.subs_border_last : R.drawable.subs_border);

        // Only an enabled, not yet subscribed product gets the purchase click. A disabled or
        // subscribed product gets the informational snackbar instead. If the product has no title
        // IDs, no listener is set here and any listener from an earlier call stays in place.
        if (_model.isEnabled() && !_model.getProduct().isSubscribed()){
            if (_model.getProduct().getTitleIDs() != null && !_model.getProduct().getTitleIDs().isEmpty()){

                // Only the first title ID is passed to the purchase.
                final String titleId = _model.getProduct().getTitleIDs().get(0);

                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        _controller.subscribe(_model.getProduct(), titleId, _model.getFromView(), new SubscriptionListener() {
                            @Override
                            public void callback(@Nullable Product subscription, @Nullable String titleID, @NonNull PurchaseCallbackType type) {
                                // The callback type decides what happens. CONNECTIVITY_ERROR shows
                                // a no-internet snackbar anchored to the clicked view.
                                // ALREADY_BOUGHT opens the restore dialog. ERROR shows a long
                                // snackbar. Any other type re-runs updateState.
                                if (PurchaseCallbackType.CONNECTIVITY_ERROR.equals(type)){
                                    SKSnackbar.makeNoInternetSnackBar(v).show();
                                }
                                else if (PurchaseCallbackType.ALREADY_BOUGHT.equals(type)){
                                    _restoreDialog.show();
                                }
                                else if (PurchaseCallbackType.ERROR.equals(type)){
                                    final Snackbar snack = SKSnackbar.make(v, getResources().getString(R.string.an_error_occurred), Snackbar.LENGTH_LONG);
                                    // The OK label comes from the system resources, not the app's,
                                    // and the action only dismisses the snackbar.
                                    snack.setAction(Resources.getSystem().getString(android.R.string.ok), new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snack.dismiss();
                                        }
                                    });
                                    snack.show();
                                }
                                else {
                                    updateState();
                                }
                            }
                        });
                    }
                });
            }
        }
        else{
            // Reached when the item is disabled or already subscribed. The snackbar always uses
            // the already-subscribed text, whichever of the two cases applies.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Snackbar snack = SKSnackbar.make(v, getResources().getString(R.string.subscription_already_subscribed_to_title), Snackbar.LENGTH_LONG);
                    snack.setAction(Resources.getSystem().getString(android.R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snack.dismiss();
                        }
                    });
                    snack.show();
                }
            });
        }
    }

    private void enableItem(boolean enabled){
        // Looks up the color for a single-state array: enabled picks the primary dark color,
        // disabled picks gray, and the list's default color is used only if neither matches.
        _subscribe.setBackgroundColor(_colorStateList.getColorForState(new int[]{enabled ? android.R.attr.state_enabled : -android.R.attr.state_enabled}, _colorStateList.getDefaultColor()));
        _price.setEnabled(enabled);
    }

    private void setItemBackground(@DrawableRes int resId){
        // From Lollipop on, the drawable is loaded with the context theme; older versions use the
        // theme-less overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setBackground(getResources().getDrawable(resId, getContext().getTheme()));
        }
        else {
            setBackgroundDrawable(getResources().getDrawable(resId));
        }
    }

    /**
     * Chooses the border drawable the same way as the background, with the theme-aware lookup from
     * Lollipop on.
     */
    private void setItemForeground(@DrawableRes int resId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setForeground(getResources().getDrawable(resId, getContext().getTheme()));
        }
        else {
            setForeground(getResources().getDrawable(resId));
        }
    }

    /**
     * Translates a known subscription interval into its localized text.
     *
     * @param intervalRetrieved text to translate
     * @return translation or same text if not available
     */
    private String getLocalInterval(String intervalRetrieved) {
        // Matching is exact and case-sensitive against seven English values. For example, "3
        // months" becomes the 3-month resource text, while "12 months" or "3 Months" is returned
        // unchanged.
        String intervalLocalized = intervalRetrieved;
        final String SUBSCRIPTION_DAYS_7 = "7 days";
        final String SUBSCRIPTION_MONTHS_1 = "1 month";
        final String SUBSCRIPTION_MONTHS_2 = "2 months";
        final String SUBSCRIPTION_MONTHS_3 = "3 months";
        final String SUBSCRIPTION_MONTHS_6 = "6 months";
        final String SUBSCRIPTION_YEARS_1 = "1 year";
        final String SUBSCRIPTION_SEASON_1 = "1 season";

        if (intervalRetrieved.equals(SUBSCRIPTION_DAYS_7) || intervalRetrieved.equals(SUBSCRIPTION_MONTHS_1) || intervalRetrieved.equals(SUBSCRIPTION_MONTHS_2) || intervalRetrieved.equals(SUBSCRIPTION_MONTHS_3) || intervalRetrieved.equals(SUBSCRIPTION_MONTHS_6) || intervalRetrieved.equals(SUBSCRIPTION_YEARS_1) || intervalRetrieved.equals(SUBSCRIPTION_SEASON_1)) {
            if (intervalRetrieved.equals(SUBSCRIPTION_DAYS_7)) {
                // Each format call has no arguments, so the result is the resource text itself.
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_7_days_text));
            } else if (intervalRetrieved.equals(SUBSCRIPTION_MONTHS_1)) {
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_1_month_text));
            } else if (intervalRetrieved.equals(SUBSCRIPTION_MONTHS_2)) {
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_2_month_text));
            } else if (intervalRetrieved.equals(SUBSCRIPTION_MONTHS_3)) {
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_3_month_text));
            } else if (intervalRetrieved.equals(SUBSCRIPTION_MONTHS_6)) {
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_6_month_text));
            } else if (intervalRetrieved.equals(SUBSCRIPTION_YEARS_1)) {
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_1_year_text));
            } else if (intervalRetrieved.equals(SUBSCRIPTION_SEASON_1)) {
                intervalLocalized = String.format(getResources().getString(R.string.popup_subscription_1_season_text));
            }
        }
        return intervalLocalized;
    }
}
