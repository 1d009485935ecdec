/*
 * Displays one issue chosen through a card element's reference and switches between that issue and
 * a themed "no content" message. updateStoreElement stores the element, shows a spinner and the
 * label, then asks the spotlight controller for either a single issue or the first issue of a
 * category; the controller answers through onIssueKioskGot. An accepted issue triggers a title
 * fetch whose metadata sizes the cover before the issue DTO is pushed through updateModel. Taps on
 * the cover, name, date or label record a tracking event and open the detail activity. Both
 * tracking paths share one analytics label that is resolved once and then cached.
 */
package com.ralvavan.storekit.view.cardview;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TransitionUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.implement.StoreElementSpotlightControllerImpl;
import com.ralvavan.storekit.controller.interfaces.StoreElementSpotlightControllerInterface;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueDetailControllerInterface;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.detailview.issue.StoreKitHighlightIssueView;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;

import java.util.HashMap;

/**
 * StoreElementSpotlightView <p/> Class that implements the same functionality
 * as {@link StoreKitHighlightIssueView}, but uses
 * {@link StoreElementCardInterface#getReference()} according to the type of the
 * spotlight element (which can be an issue or a category).
 */
public class StoreElementSpotlightView extends StoreKitHighlightIssueView implements StoreElementSpotlightControllerInterface.StoreElementSpotlightControllerListener
{

    /**
     * Set by updateStoreElement and read by the click listener, tracking and setLabelValue, so
     * those paths assume an element has already been supplied.
     */
    private StoreElementCardInterface _storeElement;
    protected AnalyticsLabelService _analyticsLabelService = new AnalyticsLabelService();
    /**
     * Created and added in onFinishInflate outside edit mode; setNoContent relies on it being
     * present.
     */
    private View _noContentContainer;
    /**
     * Cached so all four clickable views share one listener instance, built lazily by
     * clickForMoreInformation.
     */
    private View.OnClickListener _onClickListener;
    private StoreElementSpotlightControllerInterface _spotlightController;
    /**
     * Filled the first time getLabel resolves a label while an issue is loaded; an empty or null
     * value means it has not been resolved yet.
     */
    private String _analyticsLabel;

    /**
     * Constructor of the {@link StoreElementSpotlightView}. Should not be used
     * in XML. For this case, please check
     * {@link #StoreElementSpotlightView(Context, AttributeSet)}
     *
     * @param context
     */
    public StoreElementSpotlightView(Context context)
    {
        super(context);
    }

    /**
     * Default constructor from parent
     * {@link StoreKitHighlightIssueView#StoreKitHighlightIssueView(Context, AttributeSet)}.
     * <p/> To be used with XML inflation of the {@link StoreElementSpotlightView}.
     *
     * @param context
     * @param attrs
     */
    public StoreElementSpotlightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Default constructor from parent
     * {@link StoreKitHighlightIssueView#StoreKitHighlightIssueView(Context, AttributeSet, int)}.
     * <p/> To be used with XML inflation of the {@link StoreElementSpotlightView}.
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public StoreElementSpotlightView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void updateStoreElement(StoreElementCardInterface storeElementCard)
    {
        _storeElement = storeElementCard;
        // initiate progress bar for issue
        StoreKitViewUtil.setProgressBar((ViewGroup) findViewById(R.id.sk_issue_covercontainer), true);
        // Only the spinner itself is shown over the cover; its accompanying text stays hidden.
        findViewById(R.id.sk_progressBar_text).setVisibility(GONE);

        // An empty or null label leaves the label view untouched here.
        if (!TextUtils.isEmpty(_storeElement.getLabel()))
        {
            _issueLabelText.setVisibility(VISIBLE);
            _issueLabelText.setText(_storeElement.getLabel());
        }
        // request issue kiosk from the element reference
        requestIssue();
    }

    @Override
    protected void initializeController()
    {
        super.initializeController();
        // requestIssue calls this controller, so this method must have run before
        // updateStoreElement.
        _spotlightController = new StoreElementSpotlightControllerImpl();
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // check if view is in edit mode, else init
        if (!this.isInEditMode())
        {
            // init layout no content
            _noContentContainer = this.initNoContentView();
            // Added last, so it is also one of the children that setNoContent loops over.
            this.addView(_noContentContainer);

            // Modify the number of lines for the issue name
            _issueNameText.setSingleLine(false);
            // Lifts the single-line setting so names of up to three lines can show.
            _issueNameText.setMaxLines(3);

            _issueCoverImage.setOnClickListener(clickForMoreInformation());
            _issueNameText.setOnClickListener(clickForMoreInformation());
            _issueDateText.setOnClickListener(clickForMoreInformation());
            _issueLabelText.setOnClickListener(clickForMoreInformation());

            // Runs after the click listeners are attached; it only moves or re-anchors views and
            // does not replace them.
            moveLabelAboveTitle();
        }
    }

    /**
     * Move the label above the title, and align other text views on the label.
     */
    private void moveLabelAboveTitle() {
        // A label that is a later child of the info container is reinserted at index 0 so it comes
        // first in child order. A label that is already first, or not in the container (index -1),
        // falls through to the RelativeLayout branch, which only applies when the label uses
        // RelativeLayout params.
        if (_infoContainer.indexOfChild(_issueLabelText) > 0) {
            _infoContainer.removeView(_issueLabelText);
            _infoContainer.addView(_issueLabelText, 0);
        } else if (_issueLabelText.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            // Put the label on top, then the title below it and the date below the title.
            RelativeLayout.LayoutParams labelLayoutParams = (RelativeLayout.LayoutParams) _issueLabelText.getLayoutParams();
            // An anchor of 0 removes the BELOW rule, so the label is no longer placed under
            // another view.
            labelLayoutParams.addRule(RelativeLayout.BELOW, 0);

            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) _issueNameText.getLayoutParams();
            titleLayoutParams.addRule(RelativeLayout.BELOW, R.id.sk_issue_label);

            RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams) _issueDateText.getLayoutParams();
            dateLayoutParams.addRule(RelativeLayout.BELOW, R.id.sk_issue_titletext);
        }
    }

    /**
     * Set the status of {@link StoreElementSpotlightView} according to its
     * content.
     *
     * @param hasContent
     */
    private void setNoContent(boolean hasContent)
    {
        // True shows the content and hides the message; false does the opposite.
        if (hasContent)
        {
            // make children views visible
            for (int i = 0; i < this.getChildCount(); i++)
            {
                // This loop also makes the no-content container visible, which is why it is hidden
                // again just after.
                this.getChildAt(i).setVisibility(VISIBLE);
            }

            // make "no content view" gone
            _noContentContainer.setVisibility(GONE);
        } else
        {
            // Clears any spinner on this view so it does not stay visible behind the message.
            StoreKitViewUtil.setProgressBar(this, false);
            // make children views gone
            for (int i = 0; i < this.getChildCount(); i++)
            {
                // This also hides the no-content container, which the next step makes visible
                // again.
                this.getChildAt(i).setVisibility(GONE);
            }

            // make "no content view" visible
            _noContentContainer.setVisibility(VISIBLE);
        }
    }

    private View initNoContentView()
    {
        TextView textView = new TextView(this.getContext());

        KioskThemeInterface theme = StoreKitApplication.getInstance().getKioskTheme();

        // Fills the parent and uses the kiosk theme's primary color as background, with the
        // opposite color for 18sp centered text; it starts hidden until setNoContent(false).
        textView.setLayoutParams(new PercentRelativeLayout.LayoutParams(PercentRelativeLayout.LayoutParams.MATCH_PARENT, PercentRelativeLayout.LayoutParams.MATCH_PARENT));
        textView.setBackgroundColor(theme.getPrimaryColor());
        textView.setText(this.getResources().getString(R.string.no_content_default_txt));
        textView.setTextColor(theme.getPrimaryOppositeColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(GONE);

        return textView;
    }

    /**
     * Display the subscription view
     */
    @Override
    public void displaySubscriptionView()
    {
        // Uses the loaded issue's title bundle id, so _issueKiosk must be non-null when this is
        // called.
        SubscriptionViewUtil.getInstance().displaySubscription(getContext(), _issueKiosk.getTitleBundleId(),SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_spotlightReference.name());
    }

    /**
     * Selects the right request of an issue, in case
     * {@link StoreElementCardInterface#getType()} returns
     * {@link StoreElementType#ISSUE} or
     * {@link StoreElementType#CATEGORY}
     */
    private void requestIssue()
    {
        StoreElementType cardType = _storeElement.getType();
        // equals is called on the constants, so a null type does not throw; it falls through to
        // the no-content branch.
        if (StoreElementType.CATEGORY.equals(cardType))
        {
            // request the shop controller to provide the category
            // and get the issue
            _spotlightController.getFirstIssueKioskFromCategory(_storeElement.getReference(), this);
        } else if (StoreElementType.ISSUE.equals(cardType))
        {
            _spotlightController.getIssueKiosk(_storeElement.getReference(), this);
        } else
        {
            // Any other type shows the no-content message without a request being made.
            setNoContent(false);
        }
    }

    private View.OnClickListener clickForMoreInformation()
    {
        if (_onClickListener == null)
        {
            _onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tracking runs on every tap, even when no issue is loaded and nothing opens.
                    trackOnMoreInformationEvent(_storeElement);

                    if (_issueKiosk != null)
                    {
                        String itemId = _issueKiosk.getId();
                        Intent detailIntent = StoreKitApplication.getInstance().getIntentFactory()
                                .getDetailActivityIntent(StoreElementSpotlightView.this.getContext());
                        // The detail screen receives the issue id and the Issue class so it knows
                        // what to load.
                        detailIntent.putExtra("EXTRA_ITEM_ID", itemId);
                        detailIntent.putExtra("EXTRA_ITEM_CLASS", Issue.class);

                        // The view's context must be an AppCompatActivity, or this cast throws.
                        AppCompatActivity activity = (AppCompatActivity) getContext();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            // On Lollipop and later the cover image is the shared element of the
                            // transition; if no options are returned, an empty bundle is used
                            // instead.
                            ActivityOptions options = TransitionUtils.makeTransitionWithDecor(activity, _issueCoverImage, itemId);
                            Bundle activityOptions = options != null ? options.toBundle() : new Bundle();
                            StoreElementSpotlightView.this.getContext().startActivity(detailIntent, activityOptions);
                        } else
                        {
                            StoreElementSpotlightView.this.getContext().startActivity(detailIntent);
                        }

                        // Applied on both API paths, right after the activity is started.
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            };
        }

        return _onClickListener;
    }

    private void updateIssueContentView(final IssueKiosk issueKiosk)
    {
        // The title is fetched only for its metadata, which gives the ratio used to size the
        // cover.
        _controller.getTitle(issueKiosk.getTitleBundleId(), new StoreKitIssueDetailControllerInterface.TitleListener()
        {

            @Override
            public void onTitleGot(Title title, int flags)
            {
                StoreKitViewUtil.setProgressBar(StoreElementSpotlightView.this, false);
                HashMap<String, Object> metaDatas = new HashMap<>();
                // If the title fetch fails and returns null, the empty map still lets the DTO be
                // built.
                if (title != null)
                {
                    metaDatas = title.getMetaDatas();
                }
                //in case of get title error create issueDto with empty map metadata

                IssueCellViewDTO issueDto = new StoreKitCellViewDTOBuilder(StoreElementSpotlightView.this.getContext(), StoreKitViewUtil.getRatioDimensions(metaDatas)).buildIssueDTO(issueKiosk);
                // The label and name are applied after updateModel, so the card's label and the
                // issue's name take precedence over whatever the model update set.
                updateModel(issueDto);

                if (!TextUtils.isEmpty(_storeElement.getLabel()))
                {
                    _issueLabelText.setVisibility(VISIBLE);
                    _issueLabelText.setText(_storeElement.getLabel());
                }

                String issueName = issueKiosk.getName();
                if (!TextUtils.isEmpty(issueName))
                {
                    _issueNameText.setVisibility(VISIBLE);
                    _issueNameText.setText(issueName);
                }
            }
        });
    }

    @Override
    protected void setLabelValue()
    {
        // The label is written only when the multi-title boolean resource is true; otherwise this
        // override leaves the text untouched.
        if (getResources().getBoolean(R.bool.afsmt_multi_title))
        {
            _issueLabelText.setText(_storeElement.getLabel());
        }
    }

    @Override
    public void onIssueKioskGot(IssueKiosk issueKiosk)
    {
        // An issue is shown if it is ready for sale or already acquired. An issue that is acquired
        // but not for sale is still shown, while a null result or one with neither condition shows
        // the message.
        if (issueKiosk != null && (issueKiosk.getAvailability() == ConnectionGlobals.IssueAvailability.ReadyForSale || issueKiosk.isAcquired()))
        {
            updateIssueContentView(issueKiosk);
            // Content becomes visible while the title request may still be pending; the spinner is
            // cleared in onTitleGot.
            setNoContent(true);
        } else
        {
            setNoContent(false);
        }
    }

    /**
     * Track the "More information" clicked event
     *
     * @param storeElement
     */
    public void trackOnMoreInformationEvent(@NonNull final StoreElementCardInterface storeElement)
    {
        // The event is built inside the label callback, so _issueKiosk and _title are read when
        // the label arrives rather than at the tap.
        this.getLabel(new AnalyticsLabelService.ILabelRetriever()
        {
            @Override
            public void onLabelRetrieved(String label)
            {
                ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                // This is a container event with fixed type 4 and no source; the overload below
                // takes its source, exception and type from the caller.
                ISKTracking.StoreEvent storeKitEvent = storeTrackingInterface.createSEContainerEvent()
                        .setIssueRef(_issueKiosk)
                        .setTitleRef(_title)
                        .setElementRef(storeElement)
                        .setReference(label)
                        .setStoreModelRef(storeElement.getStoreModel())
                        .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_spotlightReference.name())
                        .setType(4);
                storeTrackingInterface.onTrackEvent(storeKitEvent);
            }
        });
    }

    @Override
    public void trackOnMoreInformationEvent(final Source source, final Exception e, final int eventType)
    {
        this.getLabel(new AnalyticsLabelService.ILabelRetriever()
        {
            @Override
            public void onLabelRetrieved(String label)
            {
                ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                // This is a kiosk element event that carries the caller's source, exception and
                // event type together with the current element and issue.
                ISKTracking.StoreEvent storeEvent = storeTrackingInterface.createKioskElementEvent()
                        .setIssueRef(_issueKiosk)
                        .setTitleRef(_title)
                        .setSourceRef(source)
                        .setElementRef(_storeElement)
                        .setReference(label)
                        .setStoreModelRef(_storeElement.getStoreModel())
                        .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_spotlightReference.name())
                        .setException(e)
                        .setType(eventType);
                storeTrackingInterface.onTrackEvent(storeEvent);
            }
        });
    }

    public void getLabel(@NonNull final AnalyticsLabelService.ILabelRetriever listener)
    {
        // A label is resolved only once and only with a loaded issue. Later calls, or calls made
        // before any issue is loaded, receive the cached value directly, which can still be null.
        if (TextUtils.isEmpty(_analyticsLabel) && _issueKiosk != null)
        {
            _analyticsLabelService.getSpotlightLabel(_storeElement, _issueKiosk, new AnalyticsLabelService.ILabelRetriever()
            {
                @Override
                public void onLabelRetrieved(String label)
                {
                    // The label is cached before it is forwarded, so a listener that calls
                    // getLabel again gets the cached value.
                    _analyticsLabel = label;
                    listener.onLabelRetrieved(label);
                }
            });
        }
        else
        {
            listener.onLabelRetrieved(_analyticsLabel);
        }
    }
}
