/*
 * Tests of StoreKitDeepLinkHandler that hand it one link of the app scheme on a bare Activity and
 * record, through the listener, the intent it answers with. The assertions follow handle at once,
 * so they hold only if the listener is called before handleDeepLink returns.
 */
package com.ralvavan.storekit.util.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.framework.utils.deeplink.OnDeepLinkHandledListener;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.StoreKitTestEnvironment;
import com.ralvavan.storekit.activity.detailview.StoreKitDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Deep links of the app scheme: an issue link opens the issue detail, a link to an unknown host is refused with a popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreKitApplication.class)
public class StoreKitDeepLinkHandlerTest {

    private Activity _activity;
    private Intent _handled;
    /**
     * Set by every answer, so a refused link, which gives a null intent, can be told apart from no
     * answer at all.
     */
    private boolean _answered;

    @Before
    public void setUp() throws Exception {
        StoreKitTestEnvironment.start();
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void handle(String link) {
        // Every link is handled as one coming from outside the app.
        new StoreKitDeepLinkHandler().handleDeepLink(_activity, Uri.parse(link), new OnDeepLinkHandledListener() {
            @Override
            public void onDeepLinkHandled(Intent intent) {
                _handled = intent;
                _answered = true;
            }
        }, DeepLinkHandlerInterface.DeepLinkOrigin.deepLinkFromExternal);
    }

    @Test
    public void issueLinkOpensTheIssueDetail() {
        handle("fanga://issue/1002");

        assertTrue(_answered);
        assertNotNull(_handled);
        assertEquals(StoreKitDetailActivity.class.getName(), _handled.getComponent().getClassName());
        // The extras are read with literal key names, not with StoreKitDetailActivity's constants,
        // so a renamed key fails here.
        assertEquals("1002", _handled.getStringExtra("EXTRA_ITEM_ID"));
        assertEquals(Issue.class, _handled.getSerializableExtra("EXTRA_ITEM_CLASS"));
    }

    @Test
    public void buyLinkWithAQueryOpensThePurchase() {
        // The query string must not keep the handler from reading the id and the buy segment.
        handle("fanga://issue/1002/buy?from=newsletter");

        assertTrue(_answered);
        assertNotNull(_handled);
        assertEquals("1002", _handled.getStringExtra("EXTRA_ITEM_ID"));
        assertTrue(_handled.getBooleanExtra(DeepLinkHandlerInterface.INTENT_BUY_ISSUE_KEY, false));
    }

    @Test
    public void linkToAnUnknownHostIsRefused() {
        handle("fanga://nowhere/1002");

        assertTrue(_answered);
        assertNull(_handled);
        // The refusal is seen as the latest dialog Robolectric recorded, the popup shown instead
        // of an intent.
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
