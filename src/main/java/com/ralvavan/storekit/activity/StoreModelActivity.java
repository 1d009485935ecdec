/*
 * Shows one store model in a fragment chosen by an intent key, with an optional language and a
 * deep link flag. The first creation adds the fragment unless one with the same tag already
 * exists. Later intents delivered to this running instance replace it and push the old one on the
 * back stack, so Back returns to it. Both paths pick the fragment factory by whether a language is
 * given. The class also offers a window transition setup and a dialog that subscribes to or
 * unsubscribes from push notifications.
 */
package com.ralvavan.storekit.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.view.Window;

import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.fragment.StoreModelFragment;

public class StoreModelActivity extends StoreKitGenericActivity {

    //Id of the Extra, identifying the StoreModel
    public static final String EXTRA_STOREMODEL_KEY = "EXTRA_STOREMODEL_KEY";
    //Id of the Extra, identifying the language of the storemode
    public static final String EXTRA_STOREMODEL_LANGUAGE_KEY = "lang";
    //Id of the extra, identifying if the storemodel come from a deeplink or not
    public static final String EXTRA_FROM_DEEPLINK = "EXTRA_FROM_DEEPLINK";

    /**
     * Key of the displayed model; kept across onNewIntent calls that omit the key.
     */
    protected String _storeModelKey;
    protected String _storeModelLanguage;

    protected Toolbar _toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storekit_base);

        initToolbar();

        // After a recreation the fragment manager restores the fragment itself, so building one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            boolean fromDeeplink = getIntent().getBooleanExtra(EXTRA_FROM_DEEPLINK, false);
            _storeModelKey = getIntent().getStringExtra(EXTRA_STOREMODEL_KEY);
            _storeModelLanguage = getIntent().getStringExtra(EXTRA_STOREMODEL_LANGUAGE_KEY);

            // EXTRA_STOREMODEL_KEY doubles as the fragment tag, so this finds a fragment added
            // earlier by either path.
            Fragment storeModelFragment = getSupportFragmentManager().findFragmentByTag(EXTRA_STOREMODEL_KEY);

            if (storeModelFragment == null) {
                // TextUtils.isEmpty treats both null and "" as no language, which selects the
                // two-argument factory.
                if (!TextUtils.isEmpty(_storeModelLanguage)) {
                    storeModelFragment = createStoreModelFragment(_storeModelKey, _storeModelLanguage, fromDeeplink);
                } else {
                    storeModelFragment = createStoreModelFragment(_storeModelKey, fromDeeplink);
                }

                // A retained fragment survives configuration changes instead of being rebuilt.
                storeModelFragment.setRetainInstance(true);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.add(R.id.storekit_activity_content_view, storeModelFragment, EXTRA_STOREMODEL_KEY).commit();
            }
        }
    }

    /**
     * Create the StoreModelFragment from the storeModelKey
     *
     * @return the created storemodel fragment
     */
    protected StoreModelFragment createStoreModelFragment(String storeModelKey, String storeModelLanguage, boolean fromDeeplink) {
        // Overrides get the key and language as parameters. This default reads the same values
        // from the fields, which both callers set before calling.
        return StoreModelFragment.newInstance(_storeModelKey, _storeModelLanguage, fromDeeplink);
    }

    protected StoreModelFragment createStoreModelFragment(String storeModelKey, boolean fromDeeplink) {
        return StoreModelFragment.newInstance(_storeModelKey, fromDeeplink);
    }

    protected void initializeTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window features must be requested before setContentView, so this only takes effect
            // when called before it in onCreate.
            supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setSharedElementEnterTransition(new AutoTransition());
            getWindow().setSharedElementExitTransition(new AutoTransition());

            // Allow transition to start during the first transaction -> like back button.
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setAllowReturnTransitionOverlap(true);
        }
    }

    /**
     * Init the toolbar
     */
    private void initToolbar() {
        _toolbar = (Toolbar) findViewById(R.id.storekit_detail_toolbar);
        setSupportActionBar(_toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.storekit_detail_appBarLayout);
        // Assumes the layout contains this app bar, which is expanded with animation.
        appBarLayout.setExpanded(true, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebinds the toolbar as the support action bar on each new intent.
        initToolbar();

        String extra = intent.getStringExtra(StoreModelActivity.EXTRA_STOREMODEL_KEY);

        if (extra != null) {

            // A new intent with no key keeps the previous one. For example, a first intent with
            // key "news" followed by one without a key shows "news" again.
            _storeModelKey = extra;
        }

        if (_storeModelKey == null) {
            return;
        }

        boolean fromDeeplink = intent.getBooleanExtra(EXTRA_FROM_DEEPLINK, false);
        // The language is always replaced, so an intent without one falls back to the two-argument
        // factory even if the previous intent had a language.
        _storeModelLanguage = intent.getStringExtra(EXTRA_STOREMODEL_LANGUAGE_KEY);

        Fragment storeModelFragment;
        if (!TextUtils.isEmpty(_storeModelLanguage)) {
            storeModelFragment = createStoreModelFragment(_storeModelKey, _storeModelLanguage, fromDeeplink);
        } else {
            storeModelFragment = createStoreModelFragment(_storeModelKey, fromDeeplink);
        }
        storeModelFragment.setRetainInstance(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.addToBackStack(null);

        // The last two animations apply when the back stack is popped, so returning also fades.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.storekit_activity_content_view, storeModelFragment, EXTRA_STOREMODEL_KEY).commit();
    }

    protected void showNotificationPushDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.push_dialog_title);
        builder.setMessage(R.string.push_dialog_question);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PushController.getInstance(StoreModelActivity.this).subscribeToNotification();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PushController.getInstance(StoreModelActivity.this).unsubscribeToNotification();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with Back or a tap outside counts the same as answering no.
                PushController.getInstance(StoreModelActivity.this).unsubscribeToNotification();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
