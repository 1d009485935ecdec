/*
 * Exercises the main activity reached through the launcher: redeeming a voucher from a deep-link
 * extra and from the drawer, the account-creation extra, the toolbar's share item, and the library
 * after a voucher. startMain, clickDrawerRow, waitForRedeemPopup and validate are the shared
 * steps. Each of them waits on the main looper through NextGenTestEnvironment.waitFor.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.afdptemplatemodule.account.AccountActivity;
import com.ralvavan.afdptemplatemodule.account.AccountDialogFragment;
import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.library.fragment.LibraryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextGenKioskMainActivityTest {

    /**
     * Extras from the given intent are copied onto the intent the launcher started, so the main
     * activity sees the launcher's extras and the test's together.
     */
    private static NextGenKioskMainActivity startMain(Intent extras) throws Exception {
        Intent home = NextGenTestEnvironment.launch(null);
        if (extras != null) {
            home.putExtras(extras);
        }
        return Robolectric.buildActivity(NextGenKioskMainActivity.class, home).setup().get();
    }

    /**
     * The popup is the fragment tagged "redeem". The wait fails the test if no such fragment
     * appears, and the return casts whatever fragment holds that tag.
     */
    private static DialogFragment waitForRedeemPopup(final NextGenKioskMainActivity main) {
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return main.getSupportFragmentManager().findFragmentByTag("redeem") != null;
            }
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("redeem");
    }

    /**
     * Opens the drawer, checks that it shows every row of drawer_title_array and taps the row with the title
     */
    private static void clickDrawerRow(NextGenKioskMainActivity main, String title) {
        ((DrawerLayout) main.findViewById(R.id.app_drawer_layout)).openDrawer(GravityCompat.START, false);
        // Lets the drawer finish opening before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        View drawer = main.findViewById(R.id.left_drawer);
        String titles = TextUtils.join(" | ", main.getResources().getStringArray(R.array.drawer_title_array));
        // getTexts puts " | " after every text, so the drawer's texts must end with all the
        // array's titles in order. Texts before them, from other headers, are allowed.
        assertTrue(NextGenTestEnvironment.getTexts(drawer).endsWith(" | " + titles + " | "));

        // Header view 1 is the row list. If no laid-out row has the title, the method returns
        // without a click and the caller's next wait fails.
        ListView rows = (ListView) ((NavigationView) drawer).getHeaderView(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                int position = rows.getPositionForView(rows.getChildAt(i));
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /**
     * Looks every view up from the edit text's root view, so all lookups stay inside the dialog's
     * window. It types the code, taps validate, and waits until the progress layout is no longer
     * visible, whether the answer is an error or a success.
     */
    private static void validate(final DialogFragment redeem, String code) {
        View content = redeem.getDialog().findViewById(R.id.redeemCodeEditText).getRootView();
        ((EditText) content.findViewById(R.id.redeemCodeEditText)).setText(code);
        content.findViewById(R.id.redeemValidateTextView).performClick();
        final View progress = content.findViewById(R.id.redeemProgressLayout);
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return progress.getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void redeemAVoucherFromTheDeepLinkIntent() throws Exception {
        Intent extras = new Intent().putExtra("voucher_id", "NOT-A-CODE");
        NextGenKioskMainActivity main = startMain(extras);

        // wrong code: the popup stays with the server's error
        DialogFragment redeem = waitForRedeemPopup(main);
        View content = redeem.getDialog().findViewById(R.id.redeemCodeEditText).getRootView();
        assertEquals("NOT-A-CODE", ((EditText) content.findViewById(R.id.redeemCodeEditText)).getText().toString());
        validate(redeem, "NOT-A-CODE");
        assertEquals(View.VISIBLE, content.findViewById(R.id.redeemErrorTextView).getVisibility());
        assertTrue(redeem.isAdded());

        // good code: the voucher is used, no error
        validate(redeem, "SPORTYEAR");
        // Either the error stays hidden or the popup has already closed itself; both count as
        // accepted.
        assertTrue(content.findViewById(R.id.redeemErrorTextView).getVisibility() != View.VISIBLE
                || !redeem.isAdded());

        // the next popup, from the drawer, is not filled with the code of the deep link
        if (redeem.isAdded()) {
            redeem.dismiss();
        }
        // Flushes the dismissal before the drawer opens, so the lookup by the "redeem" tag cannot
        // return the old popup.
        shadowOf(Looper.getMainLooper()).idle();
        clickDrawerRow(main, "Redeem a code");
        DialogFragment next = waitForRedeemPopup(main);
        assertTrue(next != redeem);
        assertEquals("", ((EditText) next.getDialog().findViewById(R.id.redeemCodeEditText)).getText().toString());

        // closed (as a tap outside does) while its code is checked: the answer reaches a popup that is gone
        View nextContent = next.getDialog().findViewById(R.id.redeemCodeEditText).getRootView();
        ((EditText) nextContent.findViewById(R.id.redeemCodeEditText)).setText("WELCOME1002");
        nextContent.findViewById(R.id.redeemValidateTextView).performClick();
        // Closing without a state check and then executing pending transactions removes the
        // fragment at once, while the code is still being checked.
        next.dismissAllowingStateLoss();
        main.getSupportFragmentManager().executePendingTransactions();
        final View nextProgress = nextContent.findViewById(R.id.redeemProgressLayout);
        // The progress view is held from the removed dialog. The wait only lets the answer arrive,
        // and the test then checks that the popup stayed removed.
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return nextProgress.getVisibility() != View.VISIBLE;
            }
        });
        assertFalse(next.isAdded());
    }

    @Test
    public void theAccountCreationLinkOpensTheRegisterView() throws Exception {
        NextGenKioskMainActivity main = startMain(new Intent().putExtra("INTENT_OPEN_ACCOUNT_CREATION_KEY", true));
        // Read right after setup, without waiting, so the account activity must already have been
        // started during setup.
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(AccountDialogFragment.OPEN_ACCOUNT_CREATION_VALUE, account.getIntExtra(AccountDialogFragment.ARG_SELECTED_INDEX, -1));
    }

    @Test
    public void shareItemOfTheToolbarSharesTheAppUrl() throws Exception {
        NextGenKioskMainActivity main = startMain(null);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.storekit_detail_toolbar);
        // The item with id 10 must be visible before clickMenuItem triggers it.
        assertTrue(toolbar.getMenu().findItem(10).isVisible());

        shadowOf(main).clickMenuItem(10);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser. The intent wrapped in its EXTRA_INTENT carries the
        // shared text, which must end with the store page for this package name.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras().get(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
    }

    @Test
    public void theLibraryShowsTheIssuesOfTheUser() throws Exception {
        final NextGenKioskMainActivity main = startMain(null);
        clickDrawerRow(main, "Library");

        // The one-element array lets the condition hand out the found fragment. The wait also
        // requires its view, because the views below are looked up in it.
        final Fragment[] library = new Fragment[1];
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                library[0] = main.getSupportFragmentManager().findFragmentById(R.id.storekit_activity_content_view);
                return library[0] instanceof LibraryFragment && library[0].getView() != null;
            }
        });
        assertEquals("Library", main.getSupportActionBar().getTitle().toString());

        // a voucher used from the drawer's redeem popup: the library reloads and shows the issue it gives
        clickDrawerRow(main, "Redeem a code");
        validate(waitForRedeemPopup(main), "WELCOME1002");

        final View noContent = library[0].getView().findViewById(R.id.no_content_view);
        final android.support.v7.widget.RecyclerView issues = (android.support.v7.widget.RecyclerView) library[0].getView().findViewById(R.id.recycler_view);
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                // The list counts as loaded once the empty view is hidden and the adapter holds at
                // least one issue.
                return noContent.getVisibility() != View.VISIBLE && issues.getAdapter() != null && issues.getAdapter().getItemCount() > 0;
            }
        });
    }
}
