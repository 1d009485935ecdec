/*
 * Checks two settings screens that are built directly on the application's services: the settings
 * activity's sections, analytics switch and about popup, and the per-title push settings list.
 * Each choice is read back from the shared preference controller of ModuleKioskApplication, to
 * show that the views stored it.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.settings.SettingsActivity;
import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.analyticsmanagerlibrary.AnalyticsDispatcherImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NextGenSettingsActivityTest {

    @Test
    public void settingsSectionsAndAbout() throws Exception {
        NextGenTestEnvironment.giveServicesToApplication();
        Intent intent = new Intent().putExtra(SettingsActivity.EXTRA_ACTIVITY_TITLE, "Settings");
        NextGenKioskMainActivity.NextGenSettingsActivity settings =
                Robolectric.buildActivity(NextGenKioskMainActivity.NextGenSettingsActivity.class, intent).setup().get();
        // The container is polled on the main looper because it may be added after setup.
        NextGenTestEnvironment.waitFor(() -> settings.findViewById(R.id.settings_container) != null);

        LinearLayout sections = (LinearLayout) settings.findViewById(R.id.settings_container);
        String texts = NextGenTestEnvironment.getTexts(sections);
        // Each label's string must appear among the joined texts of the container's visible views.
        // The assertion message shows all the texts when one label is missing.
        for (int label : new int[]{R.string.settings_analytics_label, R.string.settings_push_by_title_label,
                R.string.settings_restore_label, R.string.settings_about_label, R.string.settings_licences_label, R.string.settings_legal_label}) {
            assertTrue(texts, texts.contains(settings.getString(label)));
        }

        // the analytics switch keeps the user's choice
        CompoundButton analytics = (CompoundButton) sections.findViewById(R.id.analytics_switch);
        // The switch starts checked, so one click must turn analytics off both in the stored
        // preference and in the dispatcher.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(ModuleKioskApplication.getInstance().getKioskControllerFactory().getSharePreferenceController().isAnalyticsOptionEnabled(true));
        assertFalse(((AnalyticsDispatcherImpl) ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController()).isEnabled());

        // about: the popup with the versions
        View about = null;
        // Keeps the last child whose texts contain the about label. If no section shows it, about
        // stays null and the click throws.
        for (int i = 0; i < sections.getChildCount(); i++) {
            if (NextGenTestEnvironment.getTexts(sections.getChildAt(i)).contains(settings.getString(R.string.settings_about_label))) {
                about = sections.getChildAt(i);
            }
        }
        about.performClick();
        // ShadowDialog returns the most recently shown dialog, which here is the about popup.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(NextGenTestEnvironment.getTexts(popup.getWindow().getDecorView()).contains(settings.getString(R.string.about_powered_by)));
    }

    @Test
    public void pushSettingsPerTitle() throws Exception {
        NextGenTestEnvironment.giveServicesToApplication();
        final NextGenPushSettingsActivity push = Robolectric.buildActivity(NextGenPushSettingsActivity.class).setup().get();

        final RecyclerView titles = (RecyclerView) push.findViewById(R.id.recycler_view);
        NextGenTestEnvironment.waitFor(() -> titles.getAdapter() != null && titles.getAdapter().getItemCount() == 2);
        // Measures and lays out the list at a fixed 480 by 800, so the recycler view creates the
        // row views that getTexts and getChildAt read.
        titles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        titles.layout(0, 0, 480, 800);
        String texts = NextGenTestEnvironment.getTexts(titles);
        assertTrue(texts, texts.contains("Fanga Daily") && texts.contains("Fanga Sport"));

        // following a title keeps it among the titles of the notifications
        View daily = titles.getChildAt(0);
        CompoundButton dailySwitch = (CompoundButton) daily.findViewById(R.id.push_settings_title_switch);
        dailySwitch.setEnabled(true);
        dailySwitch.setChecked(true);
        // Following the first row stores exactly one title id, "100". Unchecking it must empty the
        // set again.
        Set<String> followed = ModuleKioskApplication.getInstance().getKioskControllerFactory().getSharePreferenceController().getSubscribedTitlesToNotifications();
        assertEquals(1, followed.size());
        assertTrue(followed.contains("100"));

        dailySwitch.setChecked(false);
        assertTrue(ModuleKioskApplication.getInstance().getKioskControllerFactory().getSharePreferenceController().getSubscribedTitlesToNotifications().isEmpty());
        // Neither switch change may have started an activity.
        assertEquals(0, shadowOf(push).getNextStartedActivity() == null ? 0 : 1);
    }
}
