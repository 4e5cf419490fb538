/*
 * Posts a single auto-cancelling notification with sound that opens the splash screen when tapped.
 */
package com.pribenia.boom.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.pribenia.boom.R;
import com.pribenia.boom.activity.SplashActivity;

public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("MyNewIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("Notification", "onHandleIntent: ");
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one pending intent slot and refreshes its
        // extras instead of creating another.
        PendingIntent pIntent = PendingIntent.getActivity(this, 2, new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.notification_text));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        builder.setContentIntent(pIntent);
        Notification n;
        // build() exists from API 16; older releases fall back to getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = builder.build();
        }
        else {
            n = builder.getNotification();
        }
        // With the fixed ID 3, each new post replaces the previous notification instead of
        // stacking.
        NotificationManagerCompat.from(this).notify(3, n);
    }
}
