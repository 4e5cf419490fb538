/*
 * For each broadcast it receives, starts the notification service by class, ignoring the incoming
 * intent's action and extras.
 */
package com.pribenia.boom.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pribenia.boom.service.NotificationIntentService;

public class NotificationReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Notification", "onReceive: ");
        Intent startServiceIntent = new Intent(context, NotificationIntentService.class);
        context.startService(startServiceIntent);
    }
}
