package com.ralvavan.afdptemplatenextgen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.library.fragment.LibraryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NextGenKioskMainActivityTest {

    private static NextGenKioskMainActivity startMain(Intent extras) throws Exception {
        Intent home = NextGenTestEnvironment.launch(null);
        if (extras != null) {
            home.putExtras(extras);
        }
        return Robolectric.buildActivity(NextGenKioskMainActivity.class, home).setup().get();
    }

    private static DialogFragment waitForRedeemPopup(final NextGenKioskMainActivity main) {
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return main.getSupportFragmentManager().findFragmentByTag("redeem") != null;
            }
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("redeem");
    }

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
        assertTrue(content.findViewById(R.id.redeemErrorTextView).getVisibility() != View.VISIBLE
                || !redeem.isAdded());
    }

    @Test
    public void shareItemOfTheToolbarSharesTheAppUrl() throws Exception {
        NextGenKioskMainActivity main = startMain(null);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) main.findViewById(R.id.storekit_detail_toolbar);
        assertTrue(toolbar.getMenu().findItem(10).isVisible());

        org.robolectric.Shadows.shadowOf(main).clickMenuItem(10);
        Intent chooser = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras().get(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
    }

    @Test
    public void theLibraryShowsTheIssuesOfTheUser() throws Exception {
        final NextGenKioskMainActivity main = startMain(null);
        ListView drawerList = (ListView) ((android.support.design.widget.NavigationView) main.findViewById(R.id.left_drawer)).getHeaderView(1);
        drawerList.performItemClick(drawerList.getChildAt(1), 1, 1);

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
        main.getSupportFragmentManager().executePendingTransactions();
        com.ralvavan.afdptemplatemodule.ModuleKioskApplication.getInstance().getKioskControllerFactory().getRedeemController()
                .showRedeemPopupWithCode(main.getSupportFragmentManager(), "WELCOME1002");
        validate(waitForRedeemPopup(main), "WELCOME1002");

        final View noContent = library[0].getView().findViewById(R.id.no_content_view);
        final android.support.v7.widget.RecyclerView issues = (android.support.v7.widget.RecyclerView) library[0].getView().findViewById(R.id.recycler_view);
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return noContent.getVisibility() != View.VISIBLE && issues.getAdapter() != null && issues.getAdapter().getItemCount() > 0;
            }
        });
    }
}
