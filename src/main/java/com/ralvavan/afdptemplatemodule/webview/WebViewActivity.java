/*
 * Shows the page whose address comes in the ARG_URL extra, inside a WebViewModule added to the
 * parent activity's container. onCreate sets the window features, the status bar and the
 * orientation, reads the URL, uses it as the first title and then builds the view. When loading
 * finishes, the page's own title replaces the URL. Lifecycle calls are passed on to the web view,
 * Back moves through its history before leaving, and the action bar Up button goes to the parent
 * activity.
 */
package com.ralvavan.afdptemplatemodule.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.analyticsmanagerlibrary.DefaultAnalyticsEvent;
import com.ralvavan.storekit.activity.StoreKitCollapsableActivity;
import com.ralvavan.utils.view.StoreModelUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An Activity to show a web page.
 */
public class WebViewActivity extends StoreKitCollapsableActivity
{

    public static final String ARG_URL = "ARG_URL";

    public static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Null before buildUI runs and after onDestroy, which is why every callback checks it first.
     */
    protected WebViewModule _webView;

    protected String _url;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so these calls come ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        Map<String, String> analyticsMap = new HashMap<>();
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag is needed for the setStatusBarColor call below to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Clearing translucent status lets the window paint the status bar colour itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // An alpha of 100 out of 255 gives a black status bar that is about 39% opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // finally change the color
            window.setStatusBarColor(Color.argb(100, 0, 0, 0));
        }
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Phones are locked to portrait; other devices keep the default orientation handling.
        if (StoreModelUtils.isSmartphone(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (getIntent() != null)
        {
            // The URL is the only input this screen reads, and it is also recorded under the
            // VIEW_PATH analytics key.
            _url = getIntent().getExtras().getString(ARG_URL);
            analyticsMap.put(DefaultAnalyticsEvent.AnalyticsPropertyKeys.VIEW_PATH.name(), _url);
        }
        // The URL is the title until onPageLoadingFinished replaces it with the page title; when
        // no intent was present it is null.
        setTitle(_url);
        setProgressBarIndeterminate(true);

        // buildUI loads _url, so it has to run after the extra has been read.
        buildUI();
    }

    /**
     * Creates a web view that fills the container, links its loading callbacks to the window's
     * progress spinner and title, and starts loading _url.
     */
    protected void buildUI()
    {
        _webView = new WebViewModule(this);
        _webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _webView.setWebViewListener(new WebViewModule.WebViewListener()
        {

            // Progress percentages are ignored; only the indeterminate spinner is shown.
            @Override
            public void onPageLoadingUpdated(int progress)
            {
            }

            @Override
            public void onPageLoadingStarted()
            {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageLoadingFinished(String newTitle)
            {
                setTitle(newTitle);
                setProgressBarIndeterminateVisibility(false);
            }
        });
        getContainer().addView(_webView);
        _webView.loadUrl(_url);
    }

    @Override
    public void onBackPressed()
    {
        // Back first steps through the page history and leaves the activity only when there is no
        // earlier page.
        if (_webView != null && _webView.canGoBack())
        {
            _webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (_webView != null)
        {
            _webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A "website" view is reported on every resume, including each return from another screen.
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendView("website");

        if (_webView != null)
        {
            _webView.onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        if (_webView != null)
        {
            // The web view is destroyed before the activity, and the field is cleared so the null
            // checks in the other callbacks skip it.
            _webView.destroy();
            _webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is handled here and reported as consumed; other items go to the parent.
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:

                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent))
                {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                    // The current activity is closed after the rebuilt stack starts, so Back does
                    // not return to it.
                    finish();
                }
                else
                {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
