/*
 * Logout panel built on the account base view. After inflation it shows the disconnect label
 * followed by the account mail, wires the logout button and tints it. Pressing it does nothing
 * unless the controller reports a connected user; otherwise it shows progress, sends logout
 * analytics and asks the controller to unlink the device. The result arrives in onAccountUnlinked,
 * which notifies the AccountListener on NoError and shows the error message otherwise.
 */
package com.ralvavan.afdptemplatemodule.account.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.tracking.ModuleTrackingImpl;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;

public class LogoutView extends AccountView {

    //region childviews
    protected TextView _logoutBtn;
    //endregion

    public LogoutView(Context context) {
        this(context, null);
    }

    public LogoutView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LogoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // super runs first so _infoTextView and the theme colors are ready for the steps below.
        super.onFinishInflate();

        _logoutBtn = (TextView) findViewById(R.id.logoutBtn);

        initChildrenView();
        setColor();
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
    }

    /**
     * This panel has no login to set or read: setLogin ignores input and getLogin always returns
     * "".
     */
    @Override
    public void setLogin(String login) {
        // NOOP
    }

    @Override
    public String getLogin() {
        return "";
    }

    private void initChildrenView() {
        // _accountController is assigned only on attach, which comes after inflation, so the mail
        // is read through KioskKitController instead.
        String accountName = KioskKitController.getInstance(getContext()).getUserData().getAccount().getMail();
        // An empty mail leaves the layout's text; otherwise the result is the label, a space, then
        // the mail.
        if (!TextUtils.isEmpty(accountName)) {
            _infoTextView.setText(getResources().getString(R.string.disconnect_label) + " " + accountName);
        }

        _logoutBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                validateDisconnect();
            }
        });
    }

    @Override
    protected void setColor() {
        super.setColor();

        _logoutBtn.getBackground().setColorFilter(_darkColor, PorterDuff.Mode.SRC_ATOP);
        _logoutBtn.setTextColor(_oppositeColor);
    }

    private void validateDisconnect() {
        // With no connected user, the press shows no progress, sends no event and makes no
        // request.
        if (_accountController.isUserConnected()) {
            displayProgressBar();
            trackAndSendAnalyticsEvent(_accountController.getUserData().getAccount(), ModuleTrackingImpl.ModuleTrackingType.va_logout);
            _accountController.unlinkDeviceWithUser();
        }
    }

    @Override
    public void addAccountActionListener(AccountActionListener accountActionListener) {
        // NOOP
    }

    @Override
    public void onAccountLinked(String email, ConnectionError accountConnectionResult) {
        // NOOP
    }

    @Override
    public void onAccountUnlinked(ConnectionError connectionError) {
        if (isShown()) {
            // Only the NoError type counts as success; any other type goes to showError.
            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                trackAndSendAnalyticsEvent(_accountController.getUserData().getAccount(), ModuleTrackingImpl.ModuleTrackingType.va_logout);

                hideProgressBar();

                if (_accountListener != null) {
                    _accountListener.onAccountUnlinked();
                }
            } else {
                showError(connectionError);
            }
        }
    }

    private void showError(ConnectionError connectionError) {
        // Shows the message only, with no input shake.
        displayMessage(connectionError.getMessage(), true);
    }
}
