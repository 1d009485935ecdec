package com.ralvavan.storekit.view.detailview.subscription;

import android.content.Intent;

import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.StoreKitTestEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The subscription list of a title: the user's subscriptions, the offers of the title and their titles are loaded,
 * then the offers that the store prices are listed. The billing stand-in prices none, so the list ends on its
 * "no subscription" text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreKitApplication.class)
public class NewSubscriptionActivityTest {

    @Before
    public void setUp() throws Exception {
        StoreKitTestEnvironment.start();
    }

    @Test
    public void subscriptionListOfATitleEndsOnTheOffersTheStorePrices() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSubscriptionActivity.class);
        intent.putExtra("subscription_title_ID_key", "100");
        final NewSubscriptionActivity activity = Robolectric.buildActivity(NewSubscriptionActivity.class, intent).setup().get();

        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return StoreKitTestEnvironment.getTexts(activity.findViewById(android.R.id.content)).contains("No subscription available");
            }
        });
    }
}
