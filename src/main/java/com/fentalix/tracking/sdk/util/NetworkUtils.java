/*
 * Holds two Android helpers: a connectivity check used before uploads and a shared touch listener
 * that dims a pressed view.
 */
package com.fentalix.tracking.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class NetworkUtils {

    /**
     * Returns false for a null context or when the connectivity query throws; a network that is
     * still connecting counts as online.
     */
    public static boolean isOnline(Context context) {
        boolean answer = false;
        if (context != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                answer = connectivityManager.getActiveNetworkInfo() != null &&
                        connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            } catch (Exception e) {
                Log.e("Utils", "", e);
            }
        }

        Log.d("Utils", "isOnline: " + answer);
        return answer;
    }



    /**
     * Alpha drops to 0.8 on press and returns to 1 on release, outside touch or cancel; returning
     * false leaves the event unconsumed, so the view's own click handling still runs.
     */
    public static View.OnTouchListener touchAlphaListener = new View.OnTouchListener() {
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setAlpha(.8f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }

            return false;
        }
    };
}
