/*
 * Login form built on the account base view. After inflation it wires the inputs' Done action and
 * the login button to one submit path, hides the help and forgot-password links according to
 * resources and kiosk settings, and tints everything with the theme colors. Submitting hides the
 * keyboard, requires both fields to be non-empty, shows progress and asks the account controller
 * to link the device with the typed credentials. The answer arrives asynchronously in
 * onAccountLinked: success notifies the AccountListener, and failure shows the error and shakes
 * both inputs.
 */
package com.ralvavan.afdptemplatemodule.account.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.account.AccountDialogFragment;
import com.ralvavan.afdptemplatemodule.tracking.ModuleTrackingImpl;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.framework.utils.view.EditTextUtils;

public class LoginView extends AccountView implements TextView.OnEditorActionListener {

    //region childviews
    protected EditText _passwordInput;
    /**
     * This class only tints _registerBtn and sets no click listener on it.
     */
    protected TextView _loginBtn;
    protected TextView _registerBtn;
    protected TextView _forgotPasswordTextView;

    protected View _separator;
    //endregion
    protected TextView _needHelperTextView;

    public LoginView(Context context) {
        this(context, null);
    }

    public LoginView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // super runs first so base fields such as _loginInput and _darkColor exist before the
        // steps below use them.
        super.onFinishInflate();

        _passwordInput = (EditText) findViewById(R.id.loginPassword);
        _loginBtn = (TextView) findViewById(R.id.loginBtn);
        _registerBtn = (TextView) findViewById(R.id.registerBtn);

        _forgotPasswordTextView = (TextView) findViewById(R.id.forgotPassword);
        _separator = findViewById(R.id.separator);
        _needHelperTextView = (TextView) findViewById(R.id.needHelp);

        initChildrenView();
        initHelpAndReset();
        // Comes after the child lookups because it dereferences every one of them.
        setColor();
    }

    @Override
    public void refreshUI() {
        // Adds nothing to the base reset.
        super.refreshUI();
    }

    private void initChildrenView() {
        // Both inputs send editor actions to onEditorAction, which tells them apart by view.
        _loginInput.setOnEditorActionListener(this);
        // use the default font instead of the monospace one of password fields
        _passwordInput.setTypeface(Typeface.DEFAULT);
        _passwordInput.setOnEditorActionListener(this);
        _loginBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                validateConnection();
            }
        });
    }

    @Override
    protected void setColor() {
        super.setColor();
        EditTextUtils.setCursorDrawableColor(_passwordInput, _darkColor);
        // SRC_ATOP tints the background drawable with _darkColor while keeping its shape and
        // transparency.
        _loginBtn.getBackground().setColorFilter(_darkColor, PorterDuff.Mode.SRC_ATOP);
        _loginBtn.setTextColor(_oppositeColor);
        _registerBtn.getBackground().setColorFilter(_darkColor, PorterDuff.Mode.SRC_ATOP);
        _registerBtn.setTextColor(_darkColor);
        _forgotPasswordTextView.setTextColor(_darkColor);
        _needHelperTextView.setTextColor(_darkColor);
    }


    private void initHelpAndReset() {
        // Help shows only when the help email resource is non-empty, and forgot-password is hidden
        // when the mode is none. The separator is hidden only when both links are hidden; for
        // example, an empty email with mode none hides all three.
        boolean enableNeedHelp = !TextUtils.isEmpty(getResources().getString(R.string.afsmt_need_help_email));
        // fromId turns the id configured in KioskParams into a reset mode.
        final AccountDialogFragment.ResetPasswordMode resetPasswordmode = AccountDialogFragment.ResetPasswordMode.fromId(KioskParams.getResetPasswordMode(getContext()));
        boolean enableForgotPassword = !resetPasswordmode.equals(AccountDialogFragment.ResetPasswordMode.none);

        if (!enableNeedHelp) {
            _needHelperTextView.setVisibility(View.GONE);
        } else {
            _needHelperTextView.setVisibility(View.VISIBLE);
            _needHelperTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openNeedHelpWebView();
                }
            });
        }

        // Only ever hidden here, never made visible, and it gets no click listener in this class.
        if (!enableForgotPassword) {
            _forgotPasswordTextView.setVisibility(View.GONE);
        }

        if (!enableNeedHelp && !enableForgotPassword) {
            _separator.setVisibility(View.GONE);
        }
    }

    private void openNeedHelpWebView() {
        String emailAddress = getResources().getString(R.string.afsmt_need_help_email);
        String emailSubject = getResources().getString(R.string.afsmt_email_subject_text);

        // Both address and subject are required; if either is empty, tapping does nothing.
        if (!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(emailSubject)) {
            // Sends an ACTION_SEND intent through a chooser with the address and subject
            // pre-filled.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            getContext().startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.login_need_help_intent_title)));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Done on the login field moves focus to the password and consumes the event. Done on the
        // password submits but returns false, so default editor handling still runs; any other
        // action returns false.
        if (v == _loginInput && actionId == EditorInfo.IME_ACTION_DONE) {
            _passwordInput.requestFocus();
            result = true;
        } else if (actionId == EditorInfo.IME_ACTION_DONE && v == _passwordInput) {
            validateConnection();
        }
        return result;
    }

    private void validateConnection() {
        // The keyboard is hidden before validation so the message or progress overlay is not
        // covered.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        if (isInputCorrect()) {
            displayProgressBar();
            // The event is built from the account currently held in the controller's user data,
            // before the link request is sent.
            trackAndSendAnalyticsEvent(_accountController.getUserData().getAccount(), ModuleTrackingImpl.ModuleTrackingType.va_login);

            // Asynchronous; the outcome comes back through onAccountLinked.
            _accountController.linkDeviceWithUser(_loginInput.getText().toString(), _passwordInput.getText().toString(), false);

        } else {
            // Either field empty means no controller call, only an error message.
            displayMessage(getResources().getString(R.string.please_fill_empty_fields), true);
        }
    }

    public boolean isInputCorrect() {
        // Example: login "a" with password "" returns false; both fields must be non-empty.
        return !(TextUtils.isEmpty(_loginInput.getText().toString()) || TextUtils.isEmpty(_passwordInput.getText().toString()));
    }


    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
    }

    @Override
    public void onAccountLinked(String mail, ConnectionError accountConnectionResult) {
        // Results are ignored unless this view and its ancestors are visible, so a hidden form
        // changes nothing.
        if (isShown()) {
            if (ConnectionError.isSuccess(accountConnectionResult)) {
                trackAndSendAnalyticsEvent(_accountController.getUserData().getAccount(), ModuleTrackingImpl.ModuleTrackingType.va_login);

                hideProgressBar();

                if (_accountListener != null) {
                    _accountListener.onAccountLinked();
                }
            } else {
                showError(accountConnectionResult);
            }
        }
        // Runs on every callback, whether shown or not, and whether the link succeeded or failed.
        getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onAccountUnlinked(ConnectionError result) {
    }

    private void showError(ConnectionError connectionError) {
        displayMessage(connectionError.getMessage(), true);

        // Shakes both inputs, since the error does not say which field was wrong.
        launchInputErrorAnimation(_loginInput);
        launchInputErrorAnimation(_passwordInput);
    }


}
