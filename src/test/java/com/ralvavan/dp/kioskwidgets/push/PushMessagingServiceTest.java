/*
 * Builds the push service with Robolectric and feeds it a RemoteMessage carrying an issue id and a
 * text. After running the main looper, it reads the only notification posted and checks the intent
 * saved in its PendingIntent. That intent is passed to NextGenTestEnvironment.launch, which must
 * route to NextGenDetailActivity. The detail activity is then started and polled until its views
 * show the pushed issue's heading.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.afdptemplatenextgen.activities.NextGenDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message goes from the Firebase service, through the local broadcast, to the app's receiver, whose
 * notification opens the launcher, which opens the detail of the pushed issue.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Test
    public void pushMessageOpensItsIssue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("app@push").setMessageId("m1")
                .addData("issueId", "1001").addData("message", "New issue").build());
        // Runs the work the service posted to the main looper so that the notification exists
        // before it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent returns the Intent wrapped by the notification's content PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(open.getBooleanExtra("PUSH_INTENT_KEY", false));
        // The pushed "issueId" value travels on as PUSH_INTENT_ISSUE_ID_KEY.
        assertEquals("1001", open.getStringExtra("PUSH_INTENT_ISSUE_ID_KEY"));

        Intent detail = NextGenTestEnvironment.launch(open);
        assertEquals(NextGenDetailActivity.class.getName(), detail.getComponent().getClassName());
        final NextGenDetailActivity activity = Robolectric.buildActivity(NextGenDetailActivity.class, detail).setup().get();
        // Polls until the texts of the decor view contain the heading of issue 1001, which shows
        // that the detail loaded that issue.
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return NextGenTestEnvironment.getTexts(activity.getWindow().getDecorView()).contains("Fanga Daily #1 | Nov 2, 2026");
            }
        });
    }
}
