/*
 * Shows the account dialog on first creation and turns its dismissal into the activity result. An
 * ARG_SELECTED_INDEX extra of the intent is copied into the fragment's arguments before it is
 * shown. On dismissal, a non-null bundle becomes the extras of a RESULT_OK result, null gives
 * RESULT_CANCELED, and the activity finishes. The link, unlink and create callbacks do nothing.
 */
package com.ralvavan.afdptemplatemodule.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity of the account popup (sign in, sign up, reset password, log out): shows an {@link AccountDialogFragment}
 * and returns its message ("account_message") when the popup is dismissed.
 */
public class AccountActivity extends AppCompatActivity implements AccountDialogFragment.OnAccountDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a re-creation the fragment manager restores the dialog itself, and showing a new
        // one here would stack a second popup.
        if (savedInstanceState == null) {
            AccountDialogFragment fragment = AccountDialogFragment.newInstance(false);
            if (getIntent().hasExtra(AccountDialogFragment.ARG_SELECTED_INDEX)) {
                // The index goes into the fragment's arguments before show, so the fragment has it
                // when it builds its content.
                fragment.getArguments().putInt(AccountDialogFragment.ARG_SELECTED_INDEX,
                        getIntent().getIntExtra(AccountDialogFragment.ARG_SELECTED_INDEX, AccountDialogFragment.OPEN_ACCOUNT_VALUE));
            }
            fragment.show(getSupportFragmentManager(), AccountDialogFragment.ACCOUNT_DIALOG_FRAGMENT_TAG_LOGIN);
        }
    }

    @Override
    public void onAccountLinked() {
    }

    @Override
    public void onAccountUnlinked() {
    }

    @Override
    public void onAccountCreated() {
    }

    @Override
    public void onDismiss(@Nullable Bundle arguments) {
        if (isFinishing()) {
            // a cancelled popup is dismissed too
            return;
        }
        // The dialog's bundle is passed to the caller unchanged, as the extras of the result
        // intent.
        if (arguments != null) {
            Intent data = new Intent();
            data.putExtras(arguments);
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
