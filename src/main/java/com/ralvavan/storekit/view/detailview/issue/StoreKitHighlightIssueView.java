/*
 * Shows one issue as a large highlight card with a cover, a blurred background, its name, subtitle
 * and title label, a download progress bar, one primary button and two top buttons whose roles are
 * picked from the issue's purchase and source state. updateModel stores the issue, sizes the
 * cover, sets up transitions and any pending deeplink action, then registers an observer so each
 * later non-null model notification reruns updateUIState. Cover URLs are requested from onMeasure
 * once the cover has a measured size. Clicks call the issue detail controller, which reports back
 * through the listener callbacks here. Buttons are disabled while a request runs and re-enabled
 * from the ButtonEnum stored in each button's tag.
 */
package com.ralvavan.storekit.view.detailview.issue;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.utils.TransitionUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.PostProcessorCacheDraweeView;
import com.ralvavan.framework.utils.net.IHttpDownloadUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitFullscreenDialog;
import com.ralvavan.storekit.controller.implement.SKSubscriptionHighlightControllerImpl;
import com.ralvavan.storekit.controller.interfaces.StoreKitIssueDetailControllerInterface;
import com.ralvavan.storekit.controller.interfaces.subscription.SKSubscriptionHighlightControllerInterface;
import com.ralvavan.storekit.controller.listener.StoreKitDeeplinkListener;
import com.ralvavan.storekit.controller.listener.StoreKitIssueDetailControllerListener;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.restore.RestoreDialog;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.view.StoreModelUtils;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Highlight view displaying an {@link IssueKiosk}.
 */
public class StoreKitHighlightIssueView extends RelativeLayout implements StoreKitGenericItemInterface<IssueCellViewDTO>, StoreKitIssueDetailControllerListener, KioskDialogListener {

    /**
     * Selector for getColor and getColorWithoutPalette: LIGHT_COLOR picks the light text or
     * palette light color, and any other value, THEME_COLOR included, picks the dark palette color
     * or the theme's primary dark color.
     */
    protected static final int LIGHT_COLOR = 0;
    protected static final int THEME_COLOR = 1;

    protected static SimpleDateFormat sDateFormat = null;

    /**
     * Obtained from the application's controller factory in initializeController. This view adds
     * itself as the controller's listener in onAttachedToWindow and removes itself in
     * onDetachedFromWindow.
     */
    protected StoreKitIssueDetailControllerInterface _controller;

    protected PostProcessorCacheDraweeView _backgroundImage;
    protected CacheSimpleDraweeView _issueCoverImage;
    protected TextView _issueNameText;
    protected TextView _issueDateText;
    protected TextView _issueLabelText;
    protected ProgressBar _downloadIndicator;
    protected TextView _issueProgressText;
    /**
     * Each of these three buttons carries its current ButtonEnum as its view tag. enableButton,
     * enableControl and checkSubscriptionButton use that tag to find the button and decide its
     * state.
     */
    protected ButtonContainer _btnPrimary;
    protected ButtonContainer _topLeftButton;
    protected ButtonContainer _topRightButton;
    protected LinearLayout _btnTopContainer;
    protected LinearLayout _infoContainer;
    protected LinearLayout _rootContainer;
    protected ViewGroup _animatedContainer;
    /**
     * Shown from onIssueBoughtFailed when the store reports that the issue is already bought.
     */
    protected RestoreDialog _restoreDialog;

    /**
     * Best preview and content sources of the current issue. Both are recomputed in updateModel
     * and on every state refresh, and either one can be null.
     */
    protected SourceKiosk _sourceKioskPreview;
    protected SourceKiosk _sourceKioskContent;

    /**
     * Reruns the whole button and progress state on each non-null notification from the issue. It
     * is added in updateModel and onAttachedToWindow. It is removed before the issue is replaced,
     * in removeAllViews and in onDetachedFromWindow, so a detached or recycled view stops reacting
     * to an issue it no longer shows.
     */
    protected AFIObserver _issueObserver = new AFIObserver() {

        @Override
        public void updateModel(Object model) {
            if(model != null) {
                updateUIState();
            }
        }
    };

    /**
     * Cover aspect ratio taken from the DTO, then clamped against the max-ratio resource in
     * updateModel. A value of zero or less means a fixed cover width is used instead.
     */
    protected float _ratio = 0f;

    /**
     * The shared transition is used for button visibility changes. _animating is true between a
     * start or resume and the next pause, end or cancel, and updateUIState skips starting another
     * delayed transition while it is true.
     */
    protected Transition _transition;
    protected Transition.TransitionListener _transitionListener;
    protected boolean _animating = false;
    /**
     * Read from a boolean resource in onFinishInflate. Until then it is true. When false, palette
     * generation is skipped and getColor falls back to fixed colors.
     */
    protected boolean _isPaletteEnable = true;

    /**
     * Contains the current {@link IssueKiosk} displayed in the view.
     */
    protected IssueKiosk _issueKiosk;
    /**
     * Contains the current {@link Title} displayed in the view.
     */
    protected Title _title;
    protected SKSubscriptionHighlightControllerInterface _subscriptionController;

    /**
     * True after each updateModel. onMeasure clears it after the first pass with a non-zero cover
     * size, so cover URLs are requested once per issue and not on every layout pass.
     */
    protected boolean _needUpdate = true;
    /**
     * Carries pending buy or read requests that arrived through a deeplink. setDeeplinkAction,
     * updateUIState, onBuyIssue and the failure callbacks consult it and clear the flags.
     */
    protected StoreKitDeeplinkListener _deeplinkListener;

    public StoreKitHighlightIssueView(Context context) {
        super(context);
    }

    public StoreKitHighlightIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreKitHighlightIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StoreKitHighlightIssueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Called from onFinishInflate before any listener or state method needs _controller.
     * onAttachedToWindow registers the view with the controller only if this has already run.
     */
    protected void initializeController() {
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitIssueDetailController();
        _subscriptionController = new SKSubscriptionHighlightControllerImpl();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor none of this wiring runs, so every field below stays null there.
        if (!isInEditMode()) {

            /**
             * Initialize the {@link RestoreDialog} for already bought issues.
             */
            _restoreDialog = new RestoreDialog(getContext());
            // Sets the restore dialog up once, with its already-purchased message, because
            // onIssueBoughtFailed only has to call show() later.
            _restoreDialog.displayGenericMessageAlreadyPurchase();

            /**
             * Initialize Views
             */
            _backgroundImage = (PostProcessorCacheDraweeView) findViewById(R.id.sk_issue_background);
            _issueCoverImage = (CacheSimpleDraweeView) findViewById(R.id.sk_issue_coverdrawee);
            // Until a cover URL is set, the cover shows the application's item placeholder scaled
            // with FIT_CENTER.
            _issueCoverImage.getHierarchy().setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.FIT_CENTER));
            _issueNameText = (TextView) findViewById(R.id.sk_issue_titletext);
            _issueDateText = (TextView) findViewById(R.id.sk_issue_date);
            _issueLabelText = (TextView) findViewById(R.id.sk_issue_label);
            _downloadIndicator = (ProgressBar) findViewById(R.id.sk_issue_progress);
            _issueProgressText = (TextView) findViewById(R.id.sk_issue_progress_text);
            _btnPrimary = (ButtonContainer) findViewById(R.id.sk_issue_button_prim);
            _topLeftButton = (ButtonContainer) findViewById(R.id.sk_issue_button_sec_1);
            _topRightButton = (ButtonContainer) findViewById(R.id.sk_issue_button_sec_2);
            _btnTopContainer = (LinearLayout) findViewById(R.id.sk_issue_button_container_top);
            _infoContainer = (LinearLayout) findViewById(R.id.sk_issue_container);
            _rootContainer = (LinearLayout) findViewById(R.id.sk_issue_root_container);

            //Set maxwidth in root container
            int maxWidth = getResources().getDimensionPixelOffset(R.dimen.sk_highlight_maxwidth);
            // When the dimension is positive, the root wraps its content and the info column gets
            // a fixed width. This narrows the card on wide screens. Both containers are optional
            // in the layout, hence the null checks.
            if (maxWidth > 0 && _infoContainer != null && _rootContainer != null) {
                _rootContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                _infoContainer.getLayoutParams().width = maxWidth;
            }

            // The order matters. The controller must exist before any click can reach it, and the
            // palette flag must be read before setButtonTextColor, because getColor consults it.
            initializeController();
            setUIListeners();
            initializePreviewBackground();

            _isPaletteEnable = getResources().getBoolean(R.bool.app_is_palette_enable);

            setButtonTextColor();
        }

    }

    /**
     * Tapping the cover opens the fullscreen image dialog with a cover URL sized to the whole
     * display. Taps before an issue is set, or when either URL comes back empty, do nothing. The
     * cast below requires the view to be hosted in an AppCompatActivity.
     */
    private void setUIListeners() {
        _issueCoverImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_issueKiosk != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((AppCompatActivity) v.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    Point p = new Point(metrics.widthPixels, metrics.heightPixels);

                    CoverURL url = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, p);

                    // The dialog receives both the cached and the requested URL as extras, so it
                    // is started only when both are non-empty.
                    if (!url.getCachedURL().isEmpty() && !url.getRequestedURL().isEmpty()) {
                        Intent intent = new Intent(v.getContext(), StoreKitFullscreenDialog.class);
                        intent.putExtra("IMAGE_CACHED_URL", url.getCachedURL());
                        intent.putExtra("IMAGE_REQUESTED_URL", url.getRequestedURL());
                        getContext().startActivity(intent);
                    }
                }

            }
        });
    }

    /**
     * Binds a new DTO. The observer is moved from the old issue to the new one, the cover is
     * sized, transitions and any deeplink action are prepared, and the text and button state are
     * filled in. The controller is told the current issue first because every later controller
     * call acts on it.
     */
    @Override
    public void updateModel(IssueCellViewDTO dto) {
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(_issueObserver);
        }
        _issueKiosk = dto.getIssueKiosk();
        // Forces onMeasure to load the new issue's covers on its next pass, even when the size has
        // not changed.
        _needUpdate = true;
        _controller.setCurrentIssueKiosk(_issueKiosk);

        _sourceKioskContent = IssueKioskUtils.getBestSource(getContext(), _issueKiosk, SourceInfo.SourceType.CONTENT);
        _sourceKioskPreview = IssueKioskUtils.getBestSource(getContext(), _issueKiosk, SourceInfo.SourceType.PREVIEW);

        _ratio = dto.getRatio();
        if (_ratio > 0) {
            // The integer resource is a percentage. For example, 75 becomes 0.75. On tablets and
            // phablets the cover wraps its width and the ratio is capped, so 0.9 becomes 0.75. On
            // phones the cover wraps its height and the ratio is raised to the floor, so 0.6
            // becomes 0.75.
            float maxRatio = getResources().getInteger(R.integer.sk_highlight_maxratio)/100f;
            if (StoreModelUtils.isPhablet(getContext()) || StoreModelUtils.isTablet(getContext())) {
                _issueCoverImage.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                _ratio = _ratio > maxRatio ? maxRatio : _ratio;

                //set MaxWidth in root container
                int maxWidth = getResources().getDimensionPixelOffset(R.dimen.sk_highlight_maxwidth);
                // Reapplies the width rule from onFinishInflate for large layouts. Without a
                // positive max width, both containers are reset to full width so an earlier
                // binding does not leave a fixed width behind.
                if (maxWidth > 0) {
                    _rootContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                    _infoContainer.getLayoutParams().width = maxWidth;
                } else {
                    _rootContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                    _infoContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                }
            } else {
                _issueCoverImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                _ratio = _ratio < maxRatio ? maxRatio : _ratio;

            }
            _issueCoverImage.setAspectRatio(_ratio);

        } else {
            // When the DTO has no ratio, the cover gets a fixed width from resources and the
            // layout decides the rest.
            _issueCoverImage.getLayoutParams().width = this.getResources().getDimensionPixelOffset(R.dimen.sk_highlight_image_maxwidth);
        }

        // The issue id becomes the cover's shared-element transition name, so a transition started
        // elsewhere with the same id can land on this cover.
        setupTransitions(_issueKiosk.getId());

        setDeeplinkAction();

        // The observer is added only after the sources and deeplink state are set up, and
        // updateUIState is called directly so the buttons are correct without waiting for a
        // notification.
        _issueKiosk.addObserver(_issueObserver);
        setUIValues(dto);
        updateUIState();
    }

    /**
     * Replays a deeplink action against the newly bound issue. A buy request, or a read request on
     * an issue not yet acquired, goes through the buy flow. A read request on an acquired issue
     * downloads the content if it is not readable, or opens it at once and clears the read flag.
     * After a download, updateUIState performs the pending read once the content becomes readable.
     */
    private void setDeeplinkAction() {
        //if a deeplink action was received
        if (_issueKiosk != null && _deeplinkListener != null && (_deeplinkListener.onBuyReceived() || _deeplinkListener.onReadReceived())) {
            if (_deeplinkListener.onBuyReceived() || (_deeplinkListener.onReadReceived() && !_issueKiosk.isAcquired())) {
                onBuyIssue(_sourceKioskContent, _sourceKioskPreview);
            } else if (_deeplinkListener.onReadReceived() && _issueKiosk.isAcquired() && _sourceKioskContent != null) {
                if (!_sourceKioskContent.isReadable()) {
                    launchDownload();
                } else {
                    launchRead();
                    _deeplinkListener.onReadCanceled();
                }
            }
        }
    }

    public void setDeeplinkListener(StoreKitDeeplinkListener deeplinkListener) {
        _deeplinkListener = deeplinkListener;
    }

    /**
     * From Lollipop on, the cover gets the shared-element name and the postponed activity
     * transition is started once the cover view is available. From KitKat on, the AutoTransition
     * and its listener are created only once, so repeated bindings do not add duplicate listeners.
     */
    public void setupTransitions(String issueId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _issueCoverImage.setTransitionName(issueId);
            TransitionUtils.startPostponedTransitionOnViewAvailable(_issueCoverImage);
        }

        if (_transition == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _transition = new AutoTransition();
            _transitionListener = createTransitionListener();
            _transition.addListener(_transitionListener);
        }
    }

    /**
     * The listener keeps _animating in step with the shared transition, so updateUIState does not
     * start a second delayed transition while one is running.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Transition.TransitionListener createTransitionListener() {
        return new Transition.TransitionListener() {

            @Override
            public void onTransitionStart(Transition transition) {
                _animating = true;
            }

            @Override
            public void onTransitionResume(Transition transition) {
                _animating = true;
            }

            @Override
            public void onTransitionPause(Transition transition) {
                _animating = false;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                _animating = false;
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                _animating = false;
            }
        };
    }

    /**
     * Records the purchase event, then starts downloading the content source right away so the
     * user does not have to press Download.
     */
    @Override
    public void onIssueBoughtSucceed(@NonNull String productId) {
        this.trackOnMoreInformationEventWithTitle(_sourceKioskContent, 11);
        launchDownload();
    }

    /**
     * Does nothing when the issue has no content source. The controls stay disabled until the
     * observer's next updateUIState calls enableControl, or a download failure is acknowledged.
     */
    protected void launchDownload() {
        if (_sourceKioskContent != null) {
            disableControl();
            this.trackOnMoreInformationEventWithTitle(_sourceKioskContent, 13);
            _controller.download(_sourceKioskContent.getId());
        }
    }

    /**
     * The subtitle view is hidden when the DTO's subtitle type is the name type, because the name
     * is already shown above. The subtitle text is still set in that case.
     */
    private void setUIValues(final IssueCellViewDTO dto) {
        if (_issueKiosk != null) {
            _issueNameText.setText(_issueKiosk.getName());
            _issueDateText.setVisibility(StoreKitCellViewDTOBuilder.DescriptionType.name.equals(dto.getSubtitleType()) ? View.GONE : View.VISIBLE);
            _issueDateText.setText(dto.getSubtitle());

            setLabelValue();
        }
    }

    /**
     * Only multi-title builds show the label. The title is fetched asynchronously and cached in
     * _title, which tracking events also use. A missing title or name makes the label INVISIBLE,
     * so it keeps its space in the layout.
     */
    protected void setLabelValue() {
        if (getResources().getBoolean(R.bool.afsmt_multi_title)) {
            _issueLabelText.setVisibility(VISIBLE);
            _controller.getTitle(_issueKiosk.getTitleBundleId(), new StoreKitIssueDetailControllerInterface.TitleListener() {

                @Override
                public void onTitleGot(@Nullable Title title, int flags) {
                    _title = title;
                    if (title != null && title.getName() != null) {
                        _issueLabelText.setText(title.getName());
                    } else
                        _issueLabelText.setVisibility(INVISIBLE);
                }
            });
        } else {
            _issueLabelText.setVisibility(INVISIBLE);
        }
    }

    /**
     * Cover URLs depend on the cover's real pixel size, so loading waits for a pass where both
     * sides are positive. For example, a first pass at 0x0 is skipped, and a later pass at 300x400
     * requests a 300x400 cover and clears _needUpdate.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isInEditMode()) {
            if (_needUpdate && _issueKiosk != null && _issueCoverImage.getMeasuredHeight() > 0 && _issueCoverImage.getMeasuredWidth() > 0) {
                _needUpdate = false;
                setCovers(_issueCoverImage.getMeasuredWidth(), _issueCoverImage.getMeasuredHeight());
            }
        }
    }

    /**
     * The foreground cover uses the measured size. The background is always requested at a fixed
     * 100x100 whatever the view size, with the extra false argument, and the post-processor set in
     * initializePreviewBackground blurs it.
     */
    private void setCovers(final int x, final int y) {
        Point coverSize = new Point(x, y);
        CoverURL url = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, coverSize);
        _issueCoverImage.setImageUrl(url.getCachedURL(), url.getRequestedURL());

        CoverURL urlBlur = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, new Point(100, 100), false);
        _backgroundImage.setImageUrl(urlBlur.getCachedURL(), urlBlur.getRequestedURL());

    }

    /**
     * Rebuilds the button roles from the issue's state, and only once the issue is bound. The
     * restriction flags are set first, because the setters and enableControl read them. When an
     * account is required and the user is not connected, only the primary button changes to LOGIN
     * and the top buttons keep their previous roles.
     */
    private void updateUIState() {
        if (_issueKiosk != null && _issueKiosk.isBinded()) {
            // Restricted access
            this.setRestrictedAccessControls(_issueKiosk.isRestrictedAccess() && !_issueKiosk.isAcquired());
            // Login issue

            if (!_controller.isConnectedToAccount() && CollectionsUtils.optBooleanFromMap(_issueKiosk.getMetaDatas(), "requireAuthentication", false)) {
                setPrimaryButton(ButtonEnum.LOGIN);
            } else {
                // The sources are looked up again because the issue's sources can change between
                // notifications.
                _sourceKioskContent = IssueKioskUtils.getBestSource(getContext(), _issueKiosk, SourceInfo.SourceType.CONTENT);
                _sourceKioskPreview = IssueKioskUtils.getBestSource(getContext(), _issueKiosk, SourceInfo.SourceType.PREVIEW);

                enableControl();

                ButtonEnum btnLeft = ButtonEnum.NONE;
                ButtonEnum btnPrimary = ButtonEnum.NONE;

                if (_issueKiosk.isAcquired()) {
                    updateSourceDownloading(_sourceKioskContent);

                    // Roles for an acquired issue. With no content source, a toast is shown and
                    // both buttons stay NONE. While the content downloads, the primary is READ if
                    // it is already readable, otherwise DOWNLOAD, with CANCEL on the left. When
                    // idle and readable, it is READ with DELETE. Otherwise it is DOWNLOAD alone.
                    if (_sourceKioskContent == null) {
                        //display a toast message
                        Toast.makeText(getContext(), R.string.afsmt_empty_content, Toast.LENGTH_LONG).show();
                    } else if (_sourceKioskContent.isDownloading()) {
                        if (_sourceKioskContent.isReadable()) {
                            btnPrimary = ButtonEnum.READ;
                        } else {
                            btnPrimary = ButtonEnum.DOWNLOAD;
                        }

                        btnLeft = ButtonEnum.CANCEL;
                    } else if (_sourceKioskContent.isReadable()) {
                        // A read deeplink waiting for a download is fulfilled here, when the
                        // content becomes readable. The flag is cleared at once so later refreshes
                        // do not open the reader again.
                        btnPrimary = ButtonEnum.READ;
                        btnLeft = ButtonEnum.DELETE;
                        //handle deeplink for reading action
                        if (_deeplinkListener != null && _deeplinkListener.onReadReceived()) {
                            launchRead();
                            _deeplinkListener.onReadCanceled();
                        }

                    } else {
                        btnPrimary = ButtonEnum.DOWNLOAD;
                    }

                } else {
                    // An issue not yet acquired always offers BUY. The left button shows the
                    // preview action only when a preview source exists, and otherwise stays NONE.
                    btnPrimary = ButtonEnum.BUY;
                    if (_sourceKioskPreview != null) {
                        updateSourceDownloading(_sourceKioskPreview);
                        if (_sourceKioskPreview.isReadable()) {
                            btnLeft = ButtonEnum.READ_PREVIEW;
                        } else {
                            btnLeft = ButtonEnum.GET_PREVIEW;
                        }
                    }
                }

                // beginDelayedTransition must come before the visibility change so the change is
                // animated. It runs only when the left button actually switches between shown and
                // hidden.
                if (!_animating && shouldAnimate(_topLeftButton, btnLeft) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(_infoContainer, _transition);
                }

                setLeftButton(btnLeft);
                setPrimaryButton(btnPrimary);

                // The subscription status arrives through a callback, so the right button and its
                // checked text are set there rather than in this pass.
                _subscriptionController.isSubscribed(_issueKiosk.getTitleBundleId(), new SKSubscriptionHighlightControllerInterface.Listener() {
                    @Override
                    public void onSubscriptionStatusGot(boolean hasSubscription, boolean isSubscribed) {

                        ButtonEnum be;
                        if (hasSubscription) {
                            be = ButtonEnum.SUBSCRIPTION_NEW;
                        } else {
                            be = ButtonEnum.NONE;
                        }

                        if (!_animating && shouldAnimate(_topRightButton, be) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            TransitionManager.beginDelayedTransition(_infoContainer, _transition);
                        }
                        setRightButton(be);

                        checkSubscriptionButton(isSubscribed);
                    }
                });
            }
        }
    }

    /**
     * During a download the cover is darkened with a translucent black filter and the progress bar
     * is shown. Otherwise the filter, the progress text and the bar are cleared. Progress is
     * written only once either value is above zero. For example, global 40 and first part 70 give
     * primary 40, secondary 70 and a progress text built from 40 followed by " %".
     */
    protected void updateSourceDownloading(@Nullable SourceKiosk source) {
        //Set the background in black transparent during download
        if (source != null && source.isDownloading()) {
            _issueCoverImage.setColorFilter(getResources().getColor(R.color.black_translucent), PorterDuff.Mode.DST_ATOP);
            _downloadIndicator.setVisibility(VISIBLE);
            _downloadIndicator.setEnabled(true);
        } else {
            _issueCoverImage.setColorFilter(null);
            _issueProgressText.setText("");
            _downloadIndicator.setVisibility(GONE);
        }

        if (source != null && source.isDownloading() && (source.getGlobalDownloadProgress() > 0 || source.getFirstPartDownloadProgress() > 0)) {
            setDownloadIndicatorProgress(source.getFirstPartDownloadProgress(), source.getGlobalDownloadProgress());
            //set the progress text
            _issueProgressText.setText(getResources().getString(R.string.issue_detail_progress_text, source.getGlobalDownloadProgress()) + " %");
        }
    }

    /**
     * Update the progress bar.
     * @param secondaryProgress if -1, only the primary progress will be updated.
     */
    private void setDownloadIndicatorProgress(final int secondaryProgress, final int primaryProgress) {
        // The arguments are taken as secondary then primary. Any secondary value of -1 or less
        // leaves the secondary progress untouched.
        _downloadIndicator.setProgress(primaryProgress);
        if (secondaryProgress > -1) {
            _downloadIndicator.setSecondaryProgress(secondaryProgress);
        }
    }

    /**
     * @return False and display a snack bar if network isn't available.
     */
    private boolean checkNetworkAvailability() {
        // Every action that needs the network calls this first. It shows the no-internet snackbar
        // itself, so callers only have to stop when it returns false.
        boolean isNetworkAvailable = Internet.checkInternetConnection(getContext());
        if (!isNetworkAvailable) {
            SKSnackbar.makeNoInternetSnackBar(this).show();
        }
        return isNetworkAvailable;
    }

    /**
     * The tag is set first so enableControl and enableButton can restore this button later. A
     * restricted role leaves the button visible but disabled. The click listener is replaced on
     * every call and captures the role it was set with. Roles with no case below keep whatever
     * label the button already had.
     */
    protected void setPrimaryButton(final ButtonEnum btnEnum) {
        Resources res = this.getResources();
        _btnPrimary.setTag(btnEnum);
        _btnPrimary.setEnabled(!btnEnum.isRestricted());
        _btnPrimary.setClickable(!btnEnum.isRestricted());
        _btnPrimary.setVisibility(btnEnum == ButtonEnum.NONE ? View.GONE : View.VISIBLE);

        switch (btnEnum) {
            case READ:
                _btnPrimary.getTextView().setText(res.getString(R.string.issue_detail_read_text));
                break;
            case DOWNLOAD:
                _btnPrimary.getTextView().setText(res.getString(R.string.issue_detail_download_text));
                break;
            case BUY:
                // A null price shows the free label instead of a formatted price.
                if (_issueKiosk.getPrice() != null) {
                    _btnPrimary.getTextView().setText(String.format(res.getString(R.string.issue_detail_buy_text), _issueKiosk.getPrice()));
                } else {
                    _btnPrimary.getTextView().setText(res.getString(R.string.issue_detail_free_text));
                }
                break;
            case LOGIN:
                _btnPrimary.getTextView().setText(res.getString(R.string.login_popup_validate_text));
                break;
            case GET_PREVIEW:
                break;
            case READ_PREVIEW:
                break;
            case DELETE_PREVIEW:
                break;
            case CANCEL:
                break;
            case DELETE:
                break;
            case SUBSCRIPTION_NEW:
                break;
            case NONE:
            default:
                break;

        }


        _btnPrimary.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (btnEnum) {
                    case READ:
                        launchRead();
                        break;
                    case GET_PREVIEW:
                        break;
                    case READ_PREVIEW:
                        break;
                    case DELETE_PREVIEW:
                        break;
                    case CANCEL:
                        break;
                    case DOWNLOAD:
                        // Before the content download starts, the controller's delete is called
                        // whenever a preview source exists.
                        if (checkNetworkAvailability()) {
                            if (_sourceKioskPreview != null) {
                                _controller.delete();
                            }
                            launchDownload();
                        }
                        break;
                    case BUY:
                        onBuyIssue(_sourceKioskContent, _sourceKioskPreview);
                        break;
                    case LOGIN:
                        showAccountPopup();
                        break;
                    case DELETE:
                        break;
                    case SUBSCRIPTION_NEW:
                        break;
                    case NONE:
                    default:
                        break;

                }
            }
        });
    }

    /**
     * Enables or disables the button whose tag is the given role, in the top container or the
     * primary slot. A restricted role stays disabled even when isEnabled is true. If no button
     * carries that role, nothing happens.
     */
    protected void enableButton(final ButtonEnum buttonEnum, final boolean isEnabled) {
        boolean enabled = isEnabled && !buttonEnum.isRestricted();

        ButtonContainer btn = (ButtonContainer) _btnTopContainer.findViewWithTag(buttonEnum);

        if (btn != null) {
            btn.setEnabled(enabled);
        }
        if (buttonEnum.equals(_btnPrimary.getTag())) {
            _btnPrimary.setEnabled(enabled);
        }
    }


    /**
     * Sets the checked state and label of the top button tagged SUBSCRIPTION_NEW. If no top button
     * currently has that role, it does nothing.
     */
    protected void checkSubscriptionButton(boolean isChecked) {
        ButtonContainer btn = (ButtonContainer) _btnTopContainer.findViewWithTag(ButtonEnum.SUBSCRIPTION_NEW);

        if (btn != null) {
            btn.checkButton(isChecked);

            if (isChecked) {
                btn.getTextView().setText(this.getResources().getString(R.string.issue_detail_subscription_subscriber_text));
            } else {
                btn.getTextView().setText(getResources().getString(R.string.issue_detail_subscribe_to_text));
            }
        }
    }

    /**
     * This view is registered as the issue manager's read dialog listener so the reader can ask
     * questions through showInfoDialog. Its callers reach it only when a content source exists,
     * which getId below needs.
     */
    protected void launchRead() {

        this.trackOnMoreInformationEventWithTitle(_sourceKioskContent, 17);

        StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager().setReadDialogListener(this);
        disableControl();
        _controller.read((AppCompatActivity) getContext(), _sourceKioskContent.getId(), null, _issueKiosk.getId(), this);
    }

    /**
     * The order of checks: with no content source, an error message is shown, as a dialog for a
     * deeplink or as a toast otherwise. An acquired issue only answers a buy deeplink with an
     * already-bought dialog. Otherwise the login requirement comes before the network check, and
     * only then is the purchase started.
     */
    protected void onBuyIssue(SourceKiosk sourceKioskContent, SourceKiosk sourceKioskPreview) {
        //IF THERE IS A CONTENT SOURCE
        if (sourceKioskContent != null) {
            //IF ISSUE NOT ACQUIRED
            if (!_issueKiosk.isAcquired()) {
                //IF NOT CONNECTED AND REQUIREAUTHENTICATION IS TRUE
                if (!_controller.isConnectedToAccount() && CollectionsUtils.optBooleanFromMap(_issueKiosk.getMetaDatas(), "requireAuthentication", false)) {
                    showAccountPopup();
                } else if (checkNetworkAvailability()) {
                    //DISABLE CONTROLS AND LAUNCH BUY
                    disableControl();

                    this.trackOnMoreInformationEventWithTitle(sourceKioskContent, 10);

                    _controller.buy((AppCompatActivity) getContext(), SourceInfo.SourceType.CONTENT, sourceKioskContent.getFormatType());
                    // A running preview download is cancelled once the purchase starts, and the
                    // progress UI is reset by hand so it does not keep showing the preview's
                    // progress.
                    if (sourceKioskPreview != null && sourceKioskPreview.isDownloading()) {
                        this.trackOnMoreInformationEventWithTitle(sourceKioskPreview, 16);
                        _controller.cancelDownload(sourceKioskPreview.getId());
                        _downloadIndicator.setVisibility(View.GONE);
                        _issueProgressText.setText("");
                        _downloadIndicator.setProgress(0);
                        _downloadIndicator.setSecondaryProgress(0);
                    }
                }
            } else {
                //IF ALREADY ACQUIRED AND DEEPLINK RECEIVED
                if (_deeplinkListener != null && _deeplinkListener.onBuyReceived()) {
                    // An empty dialog title is passed on purpose. The message alone explains that
                    // the issue is already owned.
                    showOKInfoDialog("", this.getResources().getString(R.string.deeplink_issue_already_buy));
                }
            }
        } else { //THERE IS NO CONTENT SOURCE
            //DEEPLINK RECEIVED
            if (_deeplinkListener != null && _deeplinkListener.onBuyReceived()) {
                showOKInfoDialog("", this.getResources().getString(R.string.deeplink_issue_no_source_founded));
            } else {
                //ELSE  DISPLAY A TOAST MESSAGE
                Toast.makeText(getContext(), R.string.afsmt_empty_content, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides the button for NONE, stores the role in the tag, applies the restriction, then sets
     * the label and listener for that role.
     */
    protected void setSecondaryButton(final ButtonContainer button, final ButtonEnum buttonEnum) {
        button.setVisibility(buttonEnum == ButtonEnum.NONE ? View.GONE : View.VISIBLE);
        button.setTag(buttonEnum);
        button.setEnabled(!buttonEnum.isRestricted());
        button.setClickable(!buttonEnum.isRestricted());
        setSecondaryButtonListener(button, buttonEnum);
    }

    /**
     * The left top button shows per-issue actions: cancel, delete or the preview actions.
     */
    protected void setLeftButton(ButtonEnum buttonEnum) {
        setSecondaryButton(_topLeftButton, buttonEnum);
    }

    /**
     * The right top button is used only for the subscription action, or NONE.
     */
    protected void setRightButton(ButtonEnum buttonEnum) {
        setSecondaryButton(_topRightButton, buttonEnum);
    }

    /**
     * True when applying the new role would flip the button's visibility. For example, a GONE
     * button moving to CANCEL gives true, and a VISIBLE button moving to READ_PREVIEW gives false.
     */
    protected boolean shouldAnimate(ButtonContainer button, ButtonEnum newState) {
        boolean goneState = newState == ButtonEnum.NONE;
        int gone = goneState ? View.GONE : View.VISIBLE;
        return button.getVisibility() != gone;
    }

    /**
     * Sets the label and click action for each top-button role. Roles without a case, such as
     * READ, DOWNLOAD, BUY or LOGIN, leave the previous label and listener in place.
     */
    protected void setSecondaryButtonListener(final ButtonContainer btn, final ButtonEnum btnEnum) {
        Resources res = this.getResources();
        switch (btnEnum) {
            case GET_PREVIEW:
                btn.getTextView().setText(res.getString(R.string.issue_detail_preview_download_text));
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (checkNetworkAvailability()) {
                            // The preview download starts only when the preview exists and is not
                            // yet readable, and the READ_PREVIEW role is also kept disabled while
                            // it runs.
                            if (_sourceKioskPreview != null && !_sourceKioskPreview.isReadable()) {
                                StoreKitHighlightIssueView.this.trackOnMoreInformationEventWithTitle(_sourceKioskPreview, 13);
                                disableControl();
                                _controller.download(_sourceKioskPreview.getId());
                                enableButton(ButtonEnum.READ_PREVIEW, false);
                            }
                        }
                    }
                });
                break;
            case READ_PREVIEW:
                btn.getTextView().setText(res.getString(R.string.issue_detail_preview_read_text));
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        disableControl();
                        if (_sourceKioskPreview != null) {
                            StoreKitHighlightIssueView.this.trackOnMoreInformationEventWithTitle(_sourceKioskPreview, 17);
                            // Opens the preview with the id of the issue that owns the preview
                            // source, and this view receives the reader's callbacks.
                            _controller.read((AppCompatActivity) getContext(), _sourceKioskPreview.getId(), null, _sourceKioskPreview.getIssue().getId(), StoreKitHighlightIssueView.this);
                        }
                    }
                });
                break;
            case DELETE_PREVIEW:
                btn.getTextView().setText(res.getString(R.string.issue_detail_delete_text));
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        disableControl();
                        _controller.delete();
                    }
                });
                break;
            case CANCEL:
                btn.getTextView().setText(res.getString(R.string.issue_detail_cancel_text));
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        disableControl();
                        StoreKitHighlightIssueView.this.trackOnMoreInformationEventWithTitle(_sourceKioskContent, 16);
                        // This role is given only while the content source is downloading, so the
                        // content source exists here. The progress text and bar are zeroed right
                        // away instead of waiting for the next state refresh.
                        _controller.cancelDownload(_sourceKioskContent.getId());
                        _issueProgressText.setText("");
                        _downloadIndicator.setProgress(0);
                        _downloadIndicator.setSecondaryProgress(0);
                    }


                });
                break;
            case DELETE:
                btn.getTextView().setText(res.getString(R.string.issue_detail_delete_text));
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        displayConfirmationPopup();
                    }
                });
                break;
            case SUBSCRIPTION_NEW:
                btn.getTextView().setText(res.getString(R.string.issue_detail_subscribe_to_text));
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        displaySubscriptionView();
                    }
                });
                break;
            default:
                break;

        }
    }

    /**
     * Show an info dialog with the message in parameter.
     *
     * @param message
     */
    private void showOKInfoDialog(final String title, final String message) {
        // Shows a one-button dialog with no icon. Whether it is confirmed or dismissed, the buy
        // deeplink is cancelled on the listener.
        DialogUtils.showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, -1,
                title, message, getContext().getString(R.string.ok),
                "", new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean isPositiveButton, Object tag) {
                        if (_deeplinkListener != null) {
                            _deeplinkListener.onBuyCanceled();
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        if (_deeplinkListener != null) {
                            _deeplinkListener.onBuyCanceled();
                        }
                    }
                }, null);
    }

    protected void showAccountPopup() {
    }

    /**
     * Deletion happens only on a positive answer. Cancelling the dialog leaves the controls
     * untouched.
     */
    private void displayConfirmationPopup() {
        DialogUtils.showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, 0,
                getResources().getString(R.string.issue_detail_confirm_delete_title),
                getResources().getString(R.string.issue_detail_confirm_delete_label),
                getResources().getString(R.string.yes), getResources().getString(R.string.no),
                new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean isPositiveButton, Object tag) {
                        if (isPositiveButton) {
                            disableControl();
                            _controller.delete();
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                    }
                }, null);
    }

    /**
     * Takes colors from the hosting context's palette when palette use is enabled and the context
     * implements the palette interface. The fixed resource colors are passed as the palette's
     * defaults. Otherwise it uses the same fixed choice as getColorWithoutPalette.
     */
    private int getColor(int colorTheme) {
        int color;
        if (_isPaletteEnable && getContext() instanceof StoreKitPalette.StoreKitPaletteInterface) {
            StoreKitPalette.StoreKitPaletteInterface paletteManagerInterface = (StoreKitPalette.StoreKitPaletteInterface) getContext();
            if (colorTheme == LIGHT_COLOR) {
                color = paletteManagerInterface.getStoreKitPalette().getLightColor(
                        getResources().getColor(R.color.app_solid_text_light_color));
            } else {
                color = paletteManagerInterface.getStoreKitPalette().getDarkColor(
                        getResources().getColor(R.color.app_solid_control_background_color));
            }
        } else {
            color = getColorWithoutPalette(colorTheme);
        }
        return color;
    }

    /**
     * The light color comes from resources and the dark one from the kiosk theme's primary dark
     * color, with no palette involved.
     */
    private int getColorWithoutPalette(int colorTheme) {
        return colorTheme == LIGHT_COLOR ? getResources().getColor(R.color.app_solid_text_light_color) :
                StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
    }

    /**
     * Color the ProgressBar, primary button and the text bellow the cover thank to the defined palette.
     */
    private void setButtonTextColor() {
        // Runs once at inflate time and again after each palette generation, so the colors follow
        // the latest cover.
        int textColor = getResources().getColor(R.color.app_solid_text_light_color);
        int themeColor = getColor(THEME_COLOR);
        // ColorStateList uses the first state set that matches, and the empty set matches
        // everything. So the disabled entry must come first: disabled top buttons turn light gray
        // and all others use the light text color.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{}
        };

        int[] lightColors = new int[]{
                Color.LTGRAY,
                textColor
        };
        ColorStateList lightSelector = new ColorStateList(states, lightColors);


        _btnPrimary.getTextView().setTextColor(themeColor);
        for (int i = 0; i < _btnTopContainer.getChildCount(); i++) {
            ButtonContainer btn = (ButtonContainer) _btnTopContainer.getChildAt(i);
            btn.getTextView().setTextColor(lightSelector);
        }

        // The cast and the three indices need a progress drawable with background, secondary and
        // primary layers in that order.
        LayerDrawable progressDrawable = (LayerDrawable) _downloadIndicator.getProgressDrawable();
        Drawable backgroundColor = progressDrawable.getDrawable(0);
        Drawable secondaryColor = progressDrawable.getDrawable(1);
        Drawable primaryColor = progressDrawable.getDrawable(2);

        //Permit a dynamic changing, so we can't predict the values.
        backgroundColor.setColorFilter(Color.rgb(250, 250, 250), PorterDuff.Mode.SRC_ATOP);
        // The background layer is tinted near-white, the secondary progress with the theme or
        // palette color, and the primary progress with the fixed light color.
        secondaryColor.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        primaryColor.setColorFilter(getColorWithoutPalette(LIGHT_COLOR), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets up the background image's post-processor. process() blurs the fetched cover into a new
     * bitmap, and postProcess() builds a palette from the unblurred source that recolors the
     * controls. The post-processor is registered under a fixed name.
     */
    protected void initializePreviewBackground() {
        _backgroundImage.init("_issueDetailViewBlurPostprocessor", new PostProcessorCacheDraweeView.PostProcessorAction() {
            @Override
            public void postProcess(Bitmap sourceBitmap, Bitmap processedBitmap) {
                if (sourceBitmap != null && _isPaletteEnable) {
                    try {
                        Palette
                                .from(sourceBitmap)
                                .generate(new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(Palette palette) {
                                        if (getContext() instanceof StoreKitPalette.StoreKitPaletteInterface) {
                                            StoreKitPalette.StoreKitPaletteInterface paletteManagerInterface = (StoreKitPalette.StoreKitPaletteInterface) getContext();

                                            // Each color falls back through two palette swatches
                                            // and then the app's primary color. For the dark
                                            // color, that is dark muted, then dark vibrant, then
                                            // the primary color.
                                            int darkColor = palette.getDarkMutedColor(palette.getDarkVibrantColor(
                                                    getResources().getColor(R.color.app_solid_primary_color)));
                                            paletteManagerInterface.getStoreKitPalette().setDarkColor(darkColor);

                                            int lightColor = palette.getLightMutedColor(palette.getLightVibrantColor(
                                                    getResources().getColor(R.color.app_solid_primary_color)));
                                            paletteManagerInterface.getStoreKitPalette().setLightColor(lightColor);

                                            // Listeners are notified only after both colors are
                                            // stored on the shared palette, so they read the new
                                            // values.
                                            paletteManagerInterface.getStoreKitPalette().notifyPaletteListener(palette);

                                            setButtonTextColor();
                                        }
                                    }
                                });
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap src, PlatformBitmapFactory bitmapFactory) {
                CloseableReference<Bitmap> bitmapRef = null;
                try {
                    // The target bitmap is created at the source's size and blurred with radius
                    // 20. The clone is returned and the local reference is closed in finally, so
                    // the caller holds the only open reference. Any failure is logged and null is
                    // returned.
                    bitmapRef = bitmapFactory.createBitmap(src.getWidth(), src.getHeight());
                    BitmapUtils.fastblur(getContext(), src, bitmapRef.get(), 20);
                    return CloseableReference.cloneOrNull(bitmapRef);
                } catch (Exception e) {
                    Log.d("HightlightIssue", "Exception while blurring bitmap");
                    e.printStackTrace();
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
                return null;
            }

            @Override
            public Bitmap postProcessBeforeDisplay(Bitmap bitmap) {
                return null;
            }
        });

        _backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    // Implement StoreKitIssueDetailControllerListener

    @Override
    public void onIssueBoughtFailed(@Nullable final ConnectionError error) {
        // Both deeplink flags are cleared because a failed purchase ends a pending read as well.
        // The UI work is queued with post() onto the view's message queue. A user cancel is
        // silent, an already-bought error shows the restore dialog, and any other error, null
        // included, shows a failure toast.
        if (_deeplinkListener != null) {
            _deeplinkListener.onReadCanceled();
            _deeplinkListener.onBuyCanceled();
        }
        this.trackOnMoreInformationEventWithTitle(_sourceKioskContent, 12);
        post(new Runnable() {

            @Override
            public void run() {
                StoreKitHighlightIssueView.this.enableControl();
                boolean isUserCancel = error != null && ConnectionError.ConnectionErrorType.UserCancelNoError.equals(error.getType());
                boolean isUserAlreadyBought = error != null && ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError.equals(error.getType());

                if (isUserCancel || isUserAlreadyBought) {
                    if (isUserAlreadyBought) {
                        //show user that is already acquired the issue
                        _restoreDialog.show();
                    }
                } else {
                    Toast.makeText(StoreKitHighlightIssueView.this.getContext(),
                            StoreKitHighlightIssueView.this.getResources().getString(R.string.afdpkw_notif_failed_txt),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Only tracking is done here. The UI reacts to the finished download through the issue
     * observer.
     */
    @Override
    public void onIssueDownloadSuccess(String sourceID) {
        this.trackOnMoreInformationEventWithTitle(_issueKiosk.getSourceKiosk(sourceID), 15);
    }

    /**
     * The controls stay disabled after a failed download until the snackbar's OK action re-enables
     * them, or until the window becomes visible again or a state refresh runs. A full disk has its
     * own message.
     */
    @Override
    public void onIssueDownloadFailed(String sourceID, Exception exception) {
        this.trackOnMoreInformationEventWithTitle(_issueKiosk.getSourceKiosk(sourceID), exception, 14);

        OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableControl();
            }
        };

        if (exception instanceof IHttpDownloadUtils.NotEnoughSpaceDiskException) {
            final Snackbar snackBar = Snackbar.make(this, getResources().getString(R.string.download_error_insufficient_space), Snackbar.LENGTH_LONG);
            snackBar.setAction("OK", onClickListener).show();
        } else {
            final Snackbar snackBar = Snackbar.make(this, getResources().getString(R.string.download_error), Snackbar.LENGTH_LONG);
            snackBar.setAction("OK", onClickListener).show();
        }
    }

    /**
     * Only tracking is done here. The button and progress state are refreshed through the issue
     * observer.
     */
    @Override
    public void onIssueDownloadCanceled(String sourceID) {
        this.trackOnMoreInformationEventWithTitle(_issueKiosk.getSourceKiosk(sourceID), 16);
    }

    // -------------

    @Override
    public void removeAllViews() {
        // Detaches the observer before the children are removed, so a view emptied for reuse no
        // longer follows its old issue.
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(_issueObserver);
        }
        super.removeAllViews();
    }

    /**
     * Undoes what onAttachedToWindow sets up. The controller listener and the issue observer are
     * removed, and the transition is dropped so it is rebuilt on the next attach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (_controller != null) {
            _controller.removeIssueDetailListener(this);
        }

        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(_issueObserver);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (_transition != null) {
                _transition.removeListener(_transitionListener);
            }
            _transition = null;
            _transitionListener = null;
        }

    }

    /**
     * Restores the observer and the controller listener after a detach, and rebuilds the
     * transition and its listener if onDetachedFromWindow cleared them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_issueKiosk != null) {
            _issueKiosk.addObserver(_issueObserver);
        }

        if (_controller != null) {
            _controller.addIssueDetailListener(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (_transition == null) {
                _transition = new AutoTransition();
            }
            if (_transitionListener == null) {
                _transitionListener = createTransitionListener();
                _transition.addListener(_transitionListener);
            }
        }
    }

    public void displaySubscriptionView() {
        // Opens the subscription screen for the issue's title bundle, with the detail view given
        // as its origin.
        SubscriptionViewUtil.getInstance().displaySubscription(getContext(), _issueKiosk.getTitleBundleId(),
                SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.detailview.name());
    }

    /**
     * Reached through the issue manager's read dialog listener registered in launchRead. It shows
     * a yes/no dialog and passes the answer to the caller's listener.
     */
    @Override
    public void showInfoDialog(int resourceIconID, String title,
                               String message, DialogUtils.SimpleQuestionListener listener) {
        DialogUtils.showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, 0, title, message,
                getContext().getString(R.string.afdpkw_dialog_yes), getContext().getString(R.string.afdpkw_dialog_no), listener, null);
    }

    /**
     * The flags live on the enum constants, so they are shared by every instance of this view, and
     * the last call wins. The preview read and delete roles are always cleared. LOGIN, GET_PREVIEW
     * and NONE are left as they are.
     */
    public void setRestrictedAccessControls(boolean isRestricted) {
        ButtonEnum.READ.setRestricted(isRestricted);
        ButtonEnum.DOWNLOAD.setRestricted(isRestricted);
        ButtonEnum.BUY.setRestricted(isRestricted);
        ButtonEnum.DELETE.setRestricted(isRestricted);
        ButtonEnum.CANCEL.setRestricted(isRestricted);
        ButtonEnum.SUBSCRIPTION_NEW.setRestricted(isRestricted);

        //PREVIEW BUTTONS ARE NEVER RESTRICTED
        ButtonEnum.READ_PREVIEW.setRestricted(false);
        ButtonEnum.DELETE_PREVIEW.setRestricted(false);
    }

    /**
     * Only the enabled state changes. The tags are left alone, so enableControl can restore each
     * button from its role.
     */
    public void disableControl() {
        _btnPrimary.setEnabled(false);
        for (int i = 0; i < _btnTopContainer.getChildCount(); i++) {
            ButtonContainer btn = (ButtonContainer) _btnTopContainer.getChildAt(i);
            btn.setEnabled(false);
        }
    }

    /**
     * The primary button and every top child are re-enabled from their tagged role. Buttons with
     * no tag stay disabled. Restricted roles stay disabled and their label is replaced with the
     * restricted text, overwriting the role's own label.
     */
    public void enableControl() {
        List<ButtonContainer> allButtons = new ArrayList<ButtonContainer>();

        allButtons.add(_btnPrimary);
        for (int i = 0; i < _btnTopContainer.getChildCount(); i++) {
            allButtons.add((ButtonContainer) _btnTopContainer.getChildAt(i));
        }

        for (ButtonContainer btn : allButtons) {
            ButtonEnum btnEnum = (ButtonEnum) btn.getTag();
            btn.setEnabled(btnEnum != null && !btnEnum.isRestricted());
            btn.setClickable(btnEnum != null && !btnEnum.isRestricted());
            if (btnEnum != null && btnEnum.isRestricted()) {
                btn.getTextView().setText(this.getResources().getString(R.string.issue_detail_restricted));
            }
        }
    }

    /**
     * Re-enables the buttons whenever the window becomes visible again, for example after
     * returning from a purchase or the reader, when they were left disabled.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!isInEditMode()) {
            if (visibility == VISIBLE) {
                enableControl();
            }
        }
    }

	/*
     * TRACKING
	 */

    public void trackOnMoreInformationEventWithTitle(Source source, int typeEvent) {
        // Both overloads pass straight to trackOnMoreInformationEvent, and this one sends no
        // exception.
        trackOnMoreInformationEvent(source, null, typeEvent);
    }

    public void trackOnMoreInformationEventWithTitle(Source source, Exception e, int typeEvent) {
        trackOnMoreInformationEvent(source, e, typeEvent);
    }

    /**
     * Each event carries the current issue, the cached _title and the given source. _title is
     * still null until setLabelValue's asynchronous fetch returns, or stays null in builds without
     * multiple titles.
     */
    public void trackOnMoreInformationEvent(Source source, Exception e, int typeEvent) {
        ISKTracking storeTrackingInterface = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        ISKTracking.StoreEvent events = storeTrackingInterface.createKioskElementEvent().setIssueRef(_issueKiosk).setTitleRef(_title).setSourceRef(source).setException(e)
                .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.detailview.name()).setType(typeEvent);
        storeTrackingInterface.onTrackEvent(events);
    }

    /**
     * One constant for each button role. The restricted flag is mutable state on the constant
     * itself and is shared by all views that use this enum.
     */
    protected enum ButtonEnum {
        NONE(), READ(), DOWNLOAD(), BUY(), LOGIN(), GET_PREVIEW(), READ_PREVIEW(), DELETE_PREVIEW(), SUBSCRIPTION_NEW(), DELETE(), CANCEL();

        private boolean isRestricted = false;

        public boolean isRestricted() {
            return this.isRestricted;
        }

        public void setRestricted(boolean isRestricted) {
            this.isRestricted = isRestricted;
        }
    }

}
