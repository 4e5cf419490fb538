/*
 * Follows a reminder from broadcast to notification to the screen it opens. An explicit broadcast
 * to NotificationReceiver is expected to start NotificationIntentService, which the test then runs
 * synchronously. The posted notification is read back from the shadow NotificationManager. Its
 * content intent is then used to launch SplashActivity, and the test checks the image shown there.
 * A second reminder must replace the first notification, not add another.
 */
package com.pribenia.boom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pribenia.boom.activity.SplashActivity;
import com.pribenia.boom.receiver.NotificationReceiver;
import com.pribenia.boom.service.NotificationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Targets the receiver by component, then idles the main looper so the broadcast is delivered.
     * It asserts the started service is NotificationIntentService and runs it on the test thread.
     */
    private void remind() {
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, NotificationReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
    }

    @Test
    public void reminderPostsNotificationThatOpensSplash() {
        remind();

        // Expects the notification under id 3, titled with notification_text and marked
        // auto-cancel so a tap dismisses it.
        Notification n = shadowOf(notificationManager).getNotification(3);
        assertEquals(app.getString(R.string.notification_text), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // getSavedIntent returns the intent wrapped by the PendingIntent. setup() then takes the
        // activity through create, start and resume with that intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // android.R.id.content holds the inflated layout. Its first child must be an ImageView, or
        // the cast throws.
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());

        // A second reminder posted under the same id replaces the first, so only one notification
        // is counted.
        remind();
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }
}
