/*
 * Account view where the user asks for a password reset. Once inflated, it applies its colours
 * unless it is shown in the layout editor. displayNotification hides the keyboard and checks that
 * a login was typed. It then shows the progress bar and calls the account controller's
 * resetPassword. The callback shows either the "sent" message or the server's error text with the
 * input shake animation. The account link, unlink and listener hooks do nothing here.
 */
package com.ralvavan.afdptemplatemodule.account.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;

/**
 * Account view where the user asks for a new password: the server sends it to the e-mail address typed
 */
public class ResetPasswordView extends AccountView {

    public ResetPasswordView(Context context) {
        this(context, null);
    }

    public ResetPasswordView(Context context, AttributeSet attrs) {
        // Passes -1 as the default style to the three-argument constructor.
        this(context, attrs, -1);
    }

    public ResetPasswordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout editor preview has no running application, so setColor is skipped there.
        if (isInEditMode()) {
            return;
        }
        setColor();
    }

    /**
     * Asks the server to send a new password to the e-mail address typed, then shows the result
     */
    public void displayNotification() {
        hideKeyboard();

        final String login = getLogin();
        // An empty login sends no request: the user gets the empty-field message and the input
        // shakes.
        if (TextUtils.isEmpty(login)) {
            displayMessage(getResources().getString(R.string.please_fill_empty_fields), true);
            launchInputErrorAnimation(_loginInput);
            return;
        }

        // The progress bar is shown before the asynchronous call; the result arrives later in
        // onResetPassword.
        displayProgressBar();
        _accountController.resetPassword(login, new OnResetPasswordListener() {
            @Override
            public void onResetPassword(ConnectionError error) {
                // ConnectionError.isSuccess decides the branch; on failure the error's own message
                // is shown as an error.
                if (ConnectionError.isSuccess(error)) {
                    displayMessage(getResources().getString(R.string.reset_password_sent), false);
                } else {
                    displayMessage(error.getMessage(), true);
                    launchInputErrorAnimation(_loginInput);
                }
            }
        });
    }

    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
    }

    @Override
    public void onAccountLinked(String accountName, ConnectionError connectionError) {
    }

    @Override
    public void onAccountUnlinked(ConnectionError connectionError) {
    }
}
