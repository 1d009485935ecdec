/*
 * Builds the web view activity with a URL extra that points at the backend's portal path, then
 * checks that the web view was asked to load exactly that URL and that the activity title shows
 * the same string.
 */
package com.ralvavan.afdptemplatemodule.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageOfTheIntent() throws Exception {
        // Runs before the activity is built, so the application already has its KioskKit services
        // when the activity starts.
        NextGenTestEnvironment.giveServicesToApplication();
        String url = NextGenTestEnvironment.startBackend().getBaseUrl() + "/portal/";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra(WebViewActivity.ARG_URL, url)).setup().get();

        WebView webView = activity._webView;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(url, activity.getTitle().toString());
    }
}
