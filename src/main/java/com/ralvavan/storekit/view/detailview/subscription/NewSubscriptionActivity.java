/*
 * Opens the new-subscription screen by inflating its layout into the collapsible activity's
 * container, and locks smartphones to portrait. It passes the list view either a title id or a SKU
 * list taken from the intent extras. Up navigation returns to the declared parent activity.
 */
package com.ralvavan.storekit.view.detailview.subscription;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.List;

public class NewSubscriptionActivity extends StoreKitCollapsableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (StoreModelUtils.isSmartphone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LayoutInflater.from(this).inflate(R.layout.subscription_new_view, this.getContainer(), true);

        final SubscriptionNewListView listView = (SubscriptionNewListView) findViewById(R.id.list_view);
        // Without extras the list view receives no model and no source view.
        if (this.getIntent().getExtras() != null) {
            String titleId = this.getIntent().getExtras().getString("subscription_title_ID_key");
            String fromView = this.getIntent().getExtras().getString("subscription_from_view_key");
            List<String> _skuList = this.getIntent().getExtras().getStringArrayList("subscription_sku_list_key");
            // A non-empty title id takes precedence, and the SKU list is used only when the id is
            // missing or empty. That list may itself be null if the extra is absent.
            if (!TextUtils.isEmpty(titleId)) {
                listView.updateModel(titleId);
            } else {
                listView.updateModel(_skuList);
            }
            if (!TextUtils.isEmpty(fromView)) {
                listView.setFromView(fromView);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When this activity was started from another task, a fresh back stack is built
                // with the parent activity. Otherwise the existing parent is brought back.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }


}
