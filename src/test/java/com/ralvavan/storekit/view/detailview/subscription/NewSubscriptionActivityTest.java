package com.ralvavan.storekit.view.detailview.subscription;

import android.content.Intent;
import android.view.View;

import com.ralvavan.kiosk.R;

import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.StoreKitTestEnvironment;
import com.ralvavan.storekit.view.detailview.subscription.item.SubscriptionItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The subscription list of a title: the user's subscriptions, the offers of the title and their titles are loaded,
 * then the offers that the store prices are listed with their prices; subscribing ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreKitApplication.class)
public class NewSubscriptionActivityTest {

    @Before
    public void setUp() throws Exception {
        StoreKitTestEnvironment.start();
    }

    @Test
    public void subscriptionListOfATitleShowsItsOffersWithTheStorePrices() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSubscriptionActivity.class);
        intent.putExtra("subscription_title_ID_key", "100");
        final NewSubscriptionActivity activity = Robolectric.buildActivity(NewSubscriptionActivity.class, intent).setup().get();

        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return StoreKitTestEnvironment.getTexts(activity.findViewById(android.R.id.content)).contains("4.99");
            }
        });

        // subscribing to the offer ends unpaid at the store, with a message; the subscription service is given to
        // its manager as the module's splash screen does
        StoreKitApplication.getInstance().getKioskKitManagerFactory().getSubscriptionManager()
                .setSubscriptionService(StoreKitApplication.getInstance().getKioskKitServiceFactory().getSubscriptionService());
        View offer = activity.findViewById(R.id.subscription_price);
        while (!(offer instanceof SubscriptionItemView)) {
            offer = (View) offer.getParent();
        }
        offer.performClick();
        StoreKitTestEnvironment.waitFor(new StoreKitTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return StoreKitTestEnvironment.getTexts(activity.findViewById(android.R.id.content)).contains("An error occurred");
            }
        });
    }
}
