/*
 * Presents an account-creation form with login, password, password confirmation, optional first
 * and last names and an optional legal-terms checkbox, and submits it through the account
 * controller. onFinishInflate binds the inputs, hides the name fields that the application data
 * does not enable, and shows the legal block only when a legals URL string is configured. Tapping
 * the register button, or pressing Done on the confirmation field, runs validateConnection. That
 * method checks the fields, compares the passwords, records a sign-up event, shows progress and
 * requests account creation with name metadata. The outcome arrives in onAccountLinked, which acts
 * only while the view is shown.
 */
package com.ralvavan.afdptemplatemodule.account.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.tracking.ModuleTrackingImpl;
import com.ralvavan.afdptemplatemodule.webview.WebViewActivity;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.AccountExtraInfo;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.framework.utils.view.ButtonUtils;
import com.ralvavan.framework.utils.view.EditTextUtils;
import com.ralvavan.storekit.StoreKitApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the editor action listener for every input, so the keyboard Done key walks focus
 * through the form in a fixed order.
 */
public class RegisterView extends AccountView implements TextView.OnEditorActionListener
{
    protected EditText _firstNameInput;

    protected EditText _lastNameInput;

    protected EditText _passwordInput;

    protected EditText _passwordVerifiedInput;

    protected TextView _registerBtn;

    protected Button _backBtn;

    /**
     * Captured once at inflation so hideProgressBar can put back the exact colors that
     * displayProgressBar replaced.
     */
    protected ColorStateList _backBtnTextColors;

    /**
     * Counts for validation only while it is shown, which depends on whether buildLegalsBox made
     * the legal block visible.
     */
    protected AppCompatCheckBox _legalsCheckbox;

    protected TextView _legalTextView;

    protected View _legalView;

    public RegisterView(Context context) 
    {
        this(context, null);
    }

    public RegisterView(Context context, AttributeSet attrs)
    {
        this(context, attrs, -1);
    }

    public RegisterView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The login field shares this listener so that Done on it moves focus to the password
        // field.
        _loginInput.setOnEditorActionListener(this);

        _firstNameInput = (EditText) findViewById(R.id.firstName);
        _firstNameInput.setOnEditorActionListener(this);
        // Visibility is decided once, here, from the application's account extra info; GONE
        // removes the field from layout entirely.
        _firstNameInput.setVisibility(isFirstNameEnable() ? View.VISIBLE : View.GONE);

        _lastNameInput = (EditText) findViewById(R.id.lastName);
        _lastNameInput.setOnEditorActionListener(this);
        _lastNameInput.setVisibility(isLastNameEnable() ? View.VISIBLE : View.GONE);

        _passwordInput = (EditText) findViewById(R.id.loginPassword);
        _passwordInput.setOnEditorActionListener(this);
        // Resets the typeface so the password fields match the other inputs rather than using the
        // monospace face a password input type can apply.
        _passwordInput.setTypeface(Typeface.DEFAULT);
        
        _passwordVerifiedInput = (EditText)findViewById(R.id.loginPasswordVerified);
        _passwordVerifiedInput.setOnEditorActionListener(this);
        _passwordVerifiedInput.setTypeface(Typeface.DEFAULT);

        _registerBtn = (TextView) findViewById(R.id.registerBtn);
        _registerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                validateConnection();
            }
        });

        _legalView = findViewById(R.id.legalView);
        _legalsCheckbox = (AppCompatCheckBox) findViewById(R.id.registerLegalCheckbox);
        _legalTextView = (TextView) findViewById(R.id.legalLink);

        _backBtn = (Button)findViewById(R.id.backButtonFromRegister);
        // Saved before any state change, because displayProgressBar overwrites the text color and
        // hideProgressBar restores from this value.
        _backBtnTextColors = _backBtn.getTextColors();
        
        // The legal block must be configured after the checkbox and link lookups above, and
        // setColor after _registerBtn is found, since both use these views.
        buildLegalsBox();
        setLayoutBackground(getRootView(), _registerBtn, _progressLayout);
        setColor();
    }

    @Override
    public void refreshUI()
    {
        super.refreshUI();
    }

    @Override
    protected void setColor()
    {
        super.setColor();
        
        EditTextUtils.setCursorDrawableColor(_passwordInput, _darkColor);
        EditTextUtils.setCursorDrawableColor(_passwordVerifiedInput, _darkColor);

        // SRC_ATOP paints the color only where the existing background drawable has pixels, so the
        // button keeps its shape.
        _registerBtn.getBackground().setColorFilter(_darkColor, PorterDuff.Mode.SRC_ATOP);
        _registerBtn.setTextColor(_oppositeColor);
    }

    private void setColorParams()
    {
        // Both theme colors are read fresh on each call; the alpha variant is passed as the second
        // checkbox color.
        int colorDark = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
        int colorDarkWithAlpha = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColorWithAlpha();

        ButtonUtils.setCheckBoxColors(_legalsCheckbox, colorDark, colorDarkWithAlpha);
    }

    private void buildLegalsBox()
    {
        // An empty legals string hides the whole block, which also hides the checkbox, so
        // validateConnection then skips the checked test through isShown.
        if (TextUtils.isEmpty(getResources().getString(R.string.afsmt_legals_url)))
        {
            _legalView.setVisibility(GONE);
        }
        else
        {
            // Checkbox colors and the link's click handler are set up only when the block is
            // shown.
            setColorParams();
            _legalView.setVisibility(VISIBLE);
            _legalTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    openLegalsUrl();
                }
            });
        }
    }

    private void openLegalsUrl()
    {
        String url = getContext().getResources().getString(R.string.afsmt_legals_url);

        // The URL is read and checked again at click time before WebViewActivity is started with
        // it under the "ARG_URL" extra.
        if (!TextUtils.isEmpty(url))
        {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("ARG_URL", url);
            getContext().startActivity(intent);
        }
    }
    
    private void validateConnection()
    {
        // Because && binds tighter than ||, the checkbox fails the form only when it is both shown
        // and unchecked. Name fields are tested only when required, so an enabled but optional
        // name may be blank. Example: a login, two passwords, a required first name left empty →
        // the error toast.
        if (_legalsCheckbox.isShown() && !_legalsCheckbox.isChecked()
                || TextUtils.isEmpty(_loginInput.getText().toString())
                || TextUtils.isEmpty(_passwordInput.getText().toString())
                || TextUtils.isEmpty(_passwordVerifiedInput.getText().toString())
                || (isFirstNameRequired() && TextUtils.isEmpty(_firstNameInput.getText().toString()))
                || (isLastNameRequired() && TextUtils.isEmpty(_lastNameInput.getText().toString())))
        {
            displayMessage(getResources().getString(R.string.register_error_toast), true);
        }
        else if (!_passwordInput.getText().toString().equals(_passwordVerifiedInput.getText().toString()))
        {
            showError(getResources().getString(R.string.the_passwords_don_t_match__please_try_again_));
        }
        else
        {
            // The sign-up attempt is tracked before the request is sent; the success event is
            // tracked separately in onAccountLinked.
            trackAndSendAnalyticsEvent(_accountController.getUserData().getAccount(), ModuleTrackingImpl.ModuleTrackingType.va_signup);
            
            // Shown before the request starts, which also disables the back button until
            // hideProgressBar runs.
            displayProgressBar();
            // The metadata map comes from buildAccountMetadata, so the enabled name fields travel
            // with the login and password.
            _accountController.createAccountWithNoPreviousDialog(_loginInput.getText().toString(),
                    _passwordInput.getText().toString(), buildAccountMetadata(),
                    true);
        }
    }
    
    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {}

    @Override
    public void onAccountLinked(String email, ConnectionError error)
    {
        // Results are handled only while this view is on screen. On success the progress bar is
        // hidden before the listener's onAccountCreated, and the listener is skipped when it is
        // null.
        if (isShown())
        {
            if (ConnectionError.isSuccess(error))
            {
                trackAndSendAnalyticsEvent(_accountController.getUserData().getAccount(), ModuleTrackingImpl.ModuleTrackingType.va_signup_success);
                
                hideProgressBar();
                if (_accountListener != null)
                {
                    _accountListener.onAccountCreated();
                }
            }
            else
            {
                // Shows the connection error's own message and the input error animations.
                showError(error.getMessage());
            }
        }
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {}

    /**
     * Passes true as the second displayMessage argument and animates the login and both password
     * fields, but not the name fields.
     */
    private void showError(String msg)
    {
        displayMessage(msg, true);

        launchInputErrorAnimation(_loginInput);
        launchInputErrorAnimation(_passwordInput);
        launchInputErrorAnimation(_passwordVerifiedInput);
    }

    /**
     * Keys are the enum constant names, and each enabled field is included even when empty.
     * Example: first name enabled with "Ana" and last name disabled → {"FIRST_NAME": "Ana"}. When
     * the extra info is null the map is empty.
     */
    public Map<String, Object> buildAccountMetadata()
    {
        Map<String, Object> metadata = new HashMap<>();

        if (isFirstNameEnable())
        {
            metadata.put(AccountExtraInfo.AccountExtraType.FIRST_NAME.name(),
                    _firstNameInput.getText().toString());
        }

        if (isLastNameEnable())
        {
            metadata.put(AccountExtraInfo.AccountExtraType.LAST_NAME.name(),
                    _lastNameInput.getText().toString());
        }

        return metadata;
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Done moves focus along first name → last name → login → password → confirmation; those
        // steps return true, which consumes the action.
        boolean handled = true;

        if (actionId == EditorInfo.IME_ACTION_DONE && v == _firstNameInput)
        {
            _lastNameInput.requestFocus();
        }
        else if (actionId == EditorInfo.IME_ACTION_DONE && v == _lastNameInput)
        {
            _loginInput.requestFocus();
        }
        else if (actionId == EditorInfo.IME_ACTION_DONE && v == _loginInput)
        {
            _passwordInput.requestFocus();
        }
        else if (actionId == EditorInfo.IME_ACTION_DONE && v == _passwordInput)
        {
            _passwordVerifiedInput.requestFocus();
        }
        else
        {
            // Done on the confirmation field submits the form, yet still returns false, as does
            // every other action, so default editor handling also runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && v == _passwordVerifiedInput)
            {
                validateConnection();
            }

            handled = false;
        }

        return handled;
    }
    
    @Override
    protected void displayProgressBar()
    {
        // Disables and recolors the back button via getButtonColor(false), so the user cannot go
        // back while the request runs.
        _backBtn.setEnabled(false);
        _backBtn.setTextColor(getButtonColor(false));
        
        super.displayProgressBar();
    }

    @Override
    protected void hideProgressBar()
    {
        // Restores the text colors saved in onFinishInflate.
        _backBtn.setEnabled(true);
        _backBtn.setTextColor(_backBtnTextColors);

        super.hideProgressBar();
    }

    // ---------------------------- AccountExtra ---------------------------- //

    public AccountExtraInfo getAccountExtraInfo()
    {
        // Fetched anew on each call from the connection helper's application data and may be null;
        // the four predicates below treat null as false.
        return ConnectionHelper.getInstance(getContext()).getApplicationData().getAccountExtraInfo();
    }
    
    public boolean isFirstNameEnable()
    {
        return (getAccountExtraInfo() != null && getAccountExtraInfo().isFirstNameEnable());
    }

    public boolean isLastNameEnable()
    {
        return (getAccountExtraInfo() != null && getAccountExtraInfo().isLastNameEnable());
    }

    public boolean isFirstNameRequired()
    {
        return (getAccountExtraInfo() != null && getAccountExtraInfo().isFirstNameRequired());
    }

    public boolean isLastNameRequired()
    {
        return (getAccountExtraInfo() != null && getAccountExtraInfo().isLastNameRequired());
    }
}
