/*
 * Base percent layout for the account screens. When inflation finishes, it looks up the shared
 * child views (login input, progress overlay, message, title, info) and builds the enabled and
 * disabled button colors from the kiosk theme. On attach, it fetches the account controller from
 * the module application, registers itself as the controller's listener and resets the UI; on
 * detach, it unregisters. Subclasses call the protected helpers to show or hide progress, show
 * messages, shake inputs and send analytics events. _accountController is assigned only on attach,
 * so any helper that uses it needs the view to be attached first.
 */
package com.ralvavan.afdptemplatemodule.account.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.CallSuper;
import android.support.percent.PercentRelativeLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.account.view.listener.AccountListener;
import com.ralvavan.afdptemplatemodule.tracking.ModuleTrackingImpl;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerInterface;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.framework.utils.graphics.AQColorUtils;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.EditTextUtils;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.utils.DialogUtils;

/**
 * Unique base class for all new android account view.
 */
public abstract class AccountView extends PercentRelativeLayout implements AccountControllerListener, KioskDialogListener {

    /**
     * Set through setAccountListener and possibly null, so subclasses check it before notifying it
     * of link or unlink results.
     */
    protected AccountListener _accountListener;

    //region account controller
    protected AccountControllerInterface _accountController;
    //endregion

    //region child views
    protected EditText _loginInput;
    /**
     * Overlay shown while a controller request is pending; displayProgressBar and hideProgressBar
     * use it without a null check, so they need onFinishInflate to have run.
     */
    protected FrameLayout _progressLayout;
    protected TextView _messageTextView;
    protected TextView _accountTitle;
    protected TextView _infoTextView;
    //endregion

    //region style
    protected ColorStateList _colorStateList;
    /**
     * Theme primary dark color, reused for cursors and button tints; _oppositeColor is derived
     * from it for text drawn on that color.
     */
    protected int _darkColor;
    protected int _oppositeColor;
    /**
     * These backgrounds stay null unless assigned, and only _popupBackground has a setter here;
     * setLayoutBackground skips every null one.
     */
    protected Drawable _spinnerBackground;
    protected Drawable _popupBackground;
    protected Drawable _validationButtonBackground;
    //endregion
    public AccountView(Context context) {
        this(context, null);
    }

    public AccountView(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor, so every creation path reaches the same super
        // call.
        this(context, attrs, -1);
    }

    public AccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor preview no controller is fetched, so _accountController stays null;
        // onDetachedFromWindow repeats the guard so it never dereferences it.
        if (isInEditMode()) {
            return;
        }

        // The controller is fetched again on every attach before registering, and refreshUI then
        // clears any message and progress left from an earlier attachment.
        _accountController = ModuleKioskApplication.getInstance().getKioskControllerFactory().getAccountController();
        _accountController.addAccountControllerListener(this);

        refreshUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) {
            return;
        }

        // Pairs with the registration in onAttachedToWindow; without it the controller would keep
        // calling back into a detached view.
        _accountController.removeAccountControllerListener(this);
    }

    @Override
    @CallSuper
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        // These ids must exist in the subclass layout; a missing id gives null, and the
        // _progressLayout calls below would throw.
        _loginInput = (EditText) findViewById(R.id.loginEmail);
        _progressLayout = (FrameLayout) findViewById(R.id.redeemProgressLayout);
        _messageTextView = (TextView) findViewById(R.id.message);
        _accountTitle = (TextView) findViewById(R.id.accountTitle);
        _infoTextView = (TextView) findViewById(R.id.textInfo);

        _progressLayout.setClickable(false);
        _progressLayout.setOnClickListener(null);

        // Runs last, so _darkColor and _oppositeColor are ready when subclasses call setColor
        // after super.onFinishInflate.
        initColorStates();
    }

    private void initColorStates() {
        // The first spec matches enabled views; the negated attribute in the second matches
        // disabled views. ColorStateList takes the first spec that matches.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        // Parallel to states: enabled maps to the theme primary dark color, disabled to the system
        // darker gray.
        int[] colors = new int[]{
                StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor(),
                getResources().getColor(android.R.color.darker_gray)
        };

        _colorStateList = new ColorStateList(states, colors);
        _darkColor = ModuleKioskApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
        _oppositeColor = AQColorUtils.getVibrantColorFromBackground(_darkColor);
    }

    @CallSuper
    protected void setColor() {
        // The base version only tints the login cursor; subclasses add their own views and must
        // call super.
        EditTextUtils.setCursorDrawableColor(_loginInput, _darkColor);
    }

    @CallSuper
    public void refreshUI() {
        // Null checks let refreshUI run safely even when these views were not found.
        if (_messageTextView != null) {
            _messageTextView.setVisibility(GONE);
            _messageTextView.setText("");
        }

        if (_progressLayout != null) {
            hideProgressBar();
        }
    }

    /**
     * Loads the shake animation from resources on every call and plays it on the given input.
     */
    protected void launchInputErrorAnimation(EditText input) {
        Animation emailShakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.redeem_edittext_translate);
        input.startAnimation(emailShakeAnimation);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this view's window token, so it only closes a keyboard opened for the window that
        // holds this view.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void displayMessage(String message, boolean isAnError) {
        // Hides the progress overlay first so it does not cover the message.
        hideProgressBar();

        int resColor;

        // Errors use the error color resource and other messages the normal message color; the
        // view is then made visible, undoing refreshUI's GONE.
        if (isAnError) {
            resColor = getResources().getColor(R.color.account_error_color);
        } else {
            resColor = getResources().getColor(R.color.account_message_color);
        }

        _messageTextView.setTextColor(resColor);
        _messageTextView.setText(message);
        _messageTextView.setVisibility(VISIBLE);
    }

    @Override
    public void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
        String yes = getContext().getString(R.string.yes);
        String no = getContext().getString(R.string.no);

        // Yes/No labels come from localized strings; the caller's listener receives the answer.
        DialogUtils.showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, resourceIconID, title, content, yes, no, dialogListener, null);
    }

    /**
     * Method to set the layout background.
     */
    public void setLayoutBackground(View rootView, View validationTextView, View progressLayout) {
        // Each background is applied only when set, so views with nothing assigned keep their
        // layout backgrounds.
        if (_popupBackground != null) {
            AQViewUtils.setBackgroundDrawable(rootView, _popupBackground);
        }

        if (_validationButtonBackground != null) {
            AQViewUtils.setBackgroundDrawable(validationTextView, _validationButtonBackground);
        }

        if (_spinnerBackground != null) {
            AQViewUtils.setBackgroundDrawable(progressLayout, _spinnerBackground);
        }

    }


    protected void updateButton(View view, boolean isEnabled) {
        view.setEnabled(isEnabled);
        // Enabled state and background color change together, so the color always reflects whether
        // the button can be pressed.
        view.setBackgroundColor(getButtonColor(isEnabled));
    }

    protected int getButtonColor(boolean isEnabled) {
        // Example: isEnabled true builds {state_enabled}, which matches the first spec and gives
        // the primary dark color; false builds {-state_enabled}, which gives darker gray. The
        // list's default color is used only if nothing matches.
        return _colorStateList.getColorForState(new int[]{isEnabled ? android.R.attr.state_enabled : -android.R.attr.state_enabled}, _colorStateList.getDefaultColor());
    }

    @CallSuper
    protected void displayProgressBar() {
        _progressLayout.setVisibility(VISIBLE);
    }

    @CallSuper
    protected void hideProgressBar() {
        _progressLayout.setVisibility(GONE);
    }

    public void setLogin(String login) {
        // Null or empty input leaves the current text in place, so this never clears the field.
        if (!TextUtils.isEmpty(login)) {
            _loginInput.setText(login);
        }
    }

    public String getLogin() {
        // Returns the raw text, without trimming.
        return _loginInput.getText().toString();
    }

    public void setMessage(String message) {
        // Unlike displayMessage, this changes neither color nor visibility, so the text stays
        // hidden while the view is GONE after refreshUI.
        _messageTextView.setText(message);
    }

    public void setAccountListener(AccountListener listener) {
        _accountListener = listener;
    }


    public void setPopupBackground(Drawable drawable) {
        _popupBackground = drawable;
    }

    protected void trackAndSendAnalyticsEvent(Account data, ModuleTrackingImpl.ModuleTrackingType type) {
        // USER_ID comes from getCryptedMail, CATEGORY is fixed, and ACTION is the enum constant's
        // name; for example, va_login gives the action "va_login".
        DefaultAnalyticsEvent analyticsEvent = new DefaultAnalyticsEvent()
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.USER_ID, data.getCryptedMail())
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.CATEGORY, "va_account_event")
                .putProperty(DefaultAnalyticsEvent.AnalyticsPropertyKeys.ACTION, type.name());
        // Only login and logout get their dedicated tracking call; other types skip this step.
        if (type == ModuleTrackingImpl.ModuleTrackingType.va_login) {
            ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().trackLogin(analyticsEvent);
        } else if (type == ModuleTrackingImpl.ModuleTrackingType.va_logout) {
            ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().trackLogOut(analyticsEvent);
        }
        // Sent for every type, after any dedicated tracking call.
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendEvent(analyticsEvent);
    }
}
