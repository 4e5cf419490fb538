/*
 * Reacts to a broadcast by logging its contents, turning debug logging on, queueing one install
 * request for the upload service and starting that service.
 */
package com.fentalix.tracking.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TrackingReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String description = describeIntent(intent);
			try {
				description = URLDecoder.decode(description, "utf-8");
			} catch (IllegalArgumentException e) {
				// A '%' that starts no escape can't be decoded; the intent is logged as it came.
			}
			Log.d(DebugConfig.logTag, "TrackingReferrerReceiver: " + description);
			// Debug stays on for the rest of the process, so later request and parameter strings
			// are logged too.
			DebugConfig.setDebug(true);
			RestService
					.enqueue(new TrackingRequest(TrackingRequest.Endpoint.INSTALL,
							null));

			// The request is queued before the service starts, so the service finds it in the
			// shared queue; setPackage limits delivery to this app's own package.
			Intent startIntent = new Intent("send_service_start");
			startIntent.setPackage(context.getPackageName());
			context.startService(startIntent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Yields "action: X data: Y extras: k=v " with a trailing space after each extra; a null
	 * intent gives an empty string.
	 */
	public static String describeIntent(Intent intent) {
		if (intent == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("action: ").append(intent.getAction()).append(" data: ")
				.append(intent.getDataString()).append(" extras: ");

		if (intent.getExtras() != null) {
			Bundle b = intent.getExtras();
			for (String key : b.keySet()) {
				sb.append(key).append("=").append(b.get(key)).append(" ");
			}
		}

		return sb.toString();
	}
}
