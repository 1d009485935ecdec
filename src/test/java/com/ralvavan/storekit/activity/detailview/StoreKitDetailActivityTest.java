/*
 * Robolectric tests that open the store's detail screens for items of the backend catalogue and
 * wait for the backend's texts to appear in them. startDetail builds each screen from an intent
 * that carries the item's class and id. waitForText and waitForPrimaryButton hand
 * StoreKitTestEnvironment.waitFor a condition on the screen's texts or on the issue's primary
 * button. The acquisition test depends on its order of steps: load the issue page, let its own
 * request settle, redeem a voucher, clear the issue manager's caches, and only then open a second
 * page for the same issue.
 */
package com.ralvavan.storekit.activity.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.StoreKitTestEnvironment;
import com.ralvavan.storekit.activity.SeeAllActivity;
import com.ralvavan.storekit.view.detailview.issue.ButtonContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Detail pages from the backend catalogue: a category's content, a title's issues and its "see all" page,
 * an issue's buttons before and after the issue is acquired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreKitApplication.class)
public class StoreKitDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        StoreKitTestEnvironment.start();
    }

    /**
     * Puts the item class and the item id under StoreKitDetailActivity's extra keys. It returns
     * the activity after setup, which in Robolectric runs it through create, start, resume and
     * visible. SeeAllActivity is opened with the same keys.
     */
    private static <T extends Activity> T startDetail(Class<T> activityClass, Class itemClass, String itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        intent.putExtra(StoreKitDetailActivity.EXTRA_ITEM_CLASS, itemClass);
        intent.putExtra(StoreKitDetailActivity.EXTRA_ITEM_ID, itemId);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * The texts are read again after the wait, so an assertion sees every text on screen at that
     * moment, not only the one that was waited for.
     */
    private static String waitForText(final Activity activity, final String expected) {
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                // android.R.id.content is the root of the activity's own layout; contains is a
                // substring test, so the expected text may sit inside a longer one.
                return StoreKitTestEnvironment.getTexts(activity.findViewById(android.R.id.content)).contains(expected);
            }
        });
        return StoreKitTestEnvironment.getTexts(activity.findViewById(android.R.id.content));
    }

    @Test
    public void categoryShowsItsIssues() {
        Activity activity = startDetail(StoreKitDetailActivity.class, Category.class, "cat-football");

        String texts = waitForText(activity, "Fanga Sport November");
        assertTrue(texts, texts.contains("Fanga Sport December"));
        // The cast is needed because startDetail returns a plain Activity; the action bar title
        // must be the category's name, not the id given in the intent.
        assertEquals("Football", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void titleShowsItsIssuesAndSeeAllListsThem() {
        Activity activity = startDetail(StoreKitDetailActivity.class, Title.class, "200");
        String texts = waitForText(activity, "Fanga Sport November");
        assertTrue(texts, texts.contains("Fanga Sport December"));

        SeeAllActivity seeAll = startDetail(SeeAllActivity.class, Title.class, "200");
        final RecyclerView recycler = (RecyclerView) seeAll.findViewById(R.id.recycler);
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                // The adapter is checked for null first because the condition can be evaluated
                // before any adapter is attached.
                return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0;
            }
        });
        List<String> items = StoreKitTestEnvironment.getItemTexts(recycler);
        assertTrue(items.toString(), items.toString().contains("Fanga Sport November"));
        assertTrue(items.toString(), items.toString().contains("Fanga Sport December"));
    }

    @Test
    public void issueButtonsFollowItsAcquisition() {
        Activity notAcquired = startDetail(StoreKitDetailActivity.class, Issue.class, "1002");
        waitForText(notAcquired, "Fanga Daily #2");
        // the price the store gives, and the title's subscription offers
        waitForPrimaryButton(notAcquired, "Buy 1.99");
        waitForText(notAcquired, "Subscribe");
        // the page's own issue request lands first: an answer still on its way after the caches are cleared would put
        // the issue as it was back in the cache
        final long settled = System.currentTimeMillis() + 3000;
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                // The condition only watches the clock: the wait ends three seconds after settled
                // was taken, whatever the screen shows.
                return System.currentTimeMillis() > settled;
            }
        });

        // the voucher gives the issue to this device
        final boolean[] redeemed = {false};
        // The one-element array lets the anonymous listener set a flag, since it can only capture
        // final locals. Both callbacks set it, so a refused voucher also ends the wait and shows
        // up only later, when the Download button never appears.
        KioskKitController.getInstance(RuntimeEnvironment.getApplication()).requestUseVoucher("WELCOME1002", new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                redeemed[0] = true;
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
                redeemed[0] = true;
            }
        });
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return redeemed[0];
            }
        });

        // as the redeem screen does after a voucher
        StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager().invalidateCaches();

        Activity acquired = startDetail(StoreKitDetailActivity.class, Issue.class, "1002");
        waitForPrimaryButton(acquired, "Download");
    }

    @Test
    public void issueSharesItsUrlFromTheBackendSettings() {
        final Activity activity = startDetail(StoreKitDetailActivity.class, Issue.class, "1002");
        waitForText(activity, "Fanga Daily #2");

        // the share item of the toolbar, shown because the application metadata turns issue sharing on
        activity.findViewById(10).performClick();
        // peekNextStartedActivity leaves the recorded intent in place, so getNextStartedActivity
        // can take it afterwards.
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT; the shared text is read from that
        // inner intent.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras().get(Intent.EXTRA_TEXT).toString();
        // endsWith lets the text carry words before the link; the link is the backend's issue path
        // followed by the package name and the issue id.
        assertTrue(text, text.endsWith("http://127.0.0.1:8080/issues/" + activity.getPackageName() + "/1002"));
    }

    /**
     * Wait until the primary button of the issue shows a text starting with the prefix, and return the text.
     */
    private static String waitForPrimaryButton(final Activity activity, final String prefix) {
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                String text = getPrimaryButtonText(activity);
                // getPrimaryButtonText gives an empty string for a missing or hidden button, and
                // the isEmpty test keeps such a button from matching an empty prefix, which
                // startsWith would accept.
                return !text.isEmpty() && text.startsWith(prefix);
            }
        });
        return getPrimaryButtonText(activity);
    }

    private static String getPrimaryButtonText(Activity activity) {
        ButtonContainer button = (ButtonContainer) activity.findViewById(R.id.sk_issue_button_prim);
        return button != null && button.getVisibility() == View.VISIBLE ? button.getTextView().getText().toString() : "";
    }
}
