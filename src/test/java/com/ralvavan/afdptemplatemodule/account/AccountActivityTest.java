/*
 * Robolectric tests of AccountActivity, which shows its account dialog with a view flipper inside.
 * One helper opens the activity on a chosen view and waits for the login dialog to show. Another
 * waits for the activity to finish and returns the message in its result. The first test signs in,
 * first with a wrong password and then the right one, and checks that the device is linked, then
 * reopens the screen and logs out. The second test fills the registration form and checks that the
 * names end up in the account metadata.
 */
package com.ralvavan.afdptemplatemodule.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.dp.kioskkit.KioskKitController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The account screen the drawer header opens: sign in, sign up and log out against the backend
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * The activity is handed back through a one-element array so that the caller can read the
     * built activity. A later call overwrites that element, so code after a second call works on
     * the new activity. selectedIndex picks the view that the flipper opens on.
     */
    private static View openAccount(final AccountActivity[] activity, int selectedIndex) throws Exception {
        NextGenTestEnvironment.launch(null);
        Intent intent = new Intent().putExtra(AccountDialogFragment.ARG_SELECTED_INDEX, selectedIndex);
        activity[0] = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        // The dialog fragment can still be missing or hidden when setup returns. The method polls
        // until the fragment's dialog exists and is showing, so the lookup below does not return
        // null.
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                DialogFragment dialog = (DialogFragment) activity[0].getSupportFragmentManager().findFragmentByTag(AccountDialogFragment.ACCOUNT_DIALOG_FRAGMENT_TAG_LOGIN);
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        DialogFragment dialog = (DialogFragment) activity[0].getSupportFragmentManager().findFragmentByTag(AccountDialogFragment.ACCOUNT_DIALOG_FRAGMENT_TAG_LOGIN);
        return dialog.getDialog().findViewById(R.id.viewFlipper);
    }

    /**
     * A finishing activity marks the end of the account flow. Its result must be RESULT_OK, and
     * its intent carries the dismiss message that the tests compare with string resources.
     */
    private static String waitForResultMessage(final Activity activity) {
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return activity.isFinishing();
            }
        });
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getStringExtra(AccountDialogFragment.ACCOUNT_DISMISS_MESSAGE);
    }

    @Test
    public void signInThenLogOut() throws Exception {
        AccountActivity[] activity = new AccountActivity[1];
        View flipper = openAccount(activity, AccountDialogFragment.OPEN_ACCOUNT_VALUE);
        View login = flipper.findViewById(R.id.loginView);

        // a wrong password keeps the popup with the server's message
        ((EditText) login.findViewById(R.id.loginEmail)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("wrong-pass");
        login.findViewById(R.id.loginBtn).performClick();
        final View message = login.findViewById(R.id.message);
        // A rejected login shows the message view and does not finish the activity. The test waits
        // for that view and then checks that the device is still unlinked.
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return message.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(!KioskKitController.getInstance(activity[0]).isLinked());

        ((EditText) login.findViewById(R.id.loginPassword)).setText("reader-pass");
        login.findViewById(R.id.loginBtn).performClick();
        // A successful login finishes the activity with the login message and links the device.
        assertEquals(activity[0].getString(R.string.login_successfully), waitForResultMessage(activity[0]));
        assertTrue(KioskKitController.getInstance(activity[0]).isLinked());

        // the account screen of a linked device is the log out view
        flipper = openAccount(activity, AccountDialogFragment.OPEN_ACCOUNT_VALUE);
        View logout = flipper.findViewById(R.id.logoutView);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.findViewById(R.id.logoutBtn).performClick();
        assertEquals(activity[0].getString(R.string.logout_successfully), waitForResultMessage(activity[0]));
        // Logging out finishes the activity with its own message and unlinks the device again.
        assertTrue(!KioskKitController.getInstance(activity[0]).isLinked());
    }

    @Test
    public void signUpCreatesTheAccount() throws Exception {
        AccountActivity[] activity = new AccountActivity[1];
        // This index opens the register view of the same login dialog instead of the login view.
        View flipper = openAccount(activity, AccountDialogFragment.OPEN_ACCOUNT_CREATION_VALUE);
        View register = flipper.findViewById(R.id.registerView);
        assertEquals(View.VISIBLE, register.getVisibility());

        // the name fields that the application metadata of the backend asks for
        assertEquals(View.VISIBLE, register.findViewById(R.id.firstName).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.lastName).getVisibility());
        ((EditText) register.findViewById(R.id.loginEmail)).setText("new.reader@example.com");
        ((EditText) register.findViewById(R.id.firstName)).setText("New");
        ((EditText) register.findViewById(R.id.lastName)).setText("Reader");
        ((EditText) register.findViewById(R.id.loginPassword)).setText("new-pass");
        ((EditText) register.findViewById(R.id.loginPasswordVerified)).setText("new-pass");
        ((android.widget.CompoundButton) register.findViewById(R.id.registerLegalCheckbox)).setChecked(true);
        // Every field is filled before the click: the password is typed twice and the legal
        // checkbox is ticked.
        register.findViewById(R.id.registerBtn).performClick();

        assertEquals(activity[0].getString(R.string.sign_in_successfully), waitForResultMessage(activity[0]));
        // the names went in the account's metadatas
        String metadata = KioskKitController.getInstance(activity[0]).getAccountMetadatas();
        // The names must appear as the exact key-value substrings in the metadata text. The
        // metadata itself is the failure message, so a failing run shows what was stored.
        assertTrue(metadata, metadata.contains("\"FIRST_NAME\":\"New\"") && metadata.contains("\"LAST_NAME\":\"Reader\""));
    }
}
