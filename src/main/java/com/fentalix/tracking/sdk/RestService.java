package com.fentalix.tracking.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.CopyOnWriteArrayList;

public class RestService extends IntentService {

    /**
     * Static and copy-on-write so enqueue can add from any thread while the worker drains the
     * head.
     */
    private static final CopyOnWriteArrayList<TrackingRequest> pendingRequests = new CopyOnWriteArrayList<TrackingRequest>();
    public static boolean running = false;

    public RestService() {
        super("RestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        running = true;

        EventDbHelper dbHelper = new EventDbHelper(this);
        SQLiteDatabase db     = dbHelper.getWritableDatabase();

        try {
            // Requests that could not be sent are stored in the database
            while(!pendingRequests.isEmpty()) {
            	// Requests that fail to send are written to the database and then dropped from the
            	// queue either way, so the loop always ends.
            	if (!pendingRequests.get(0).send(this))
            		pendingRequests.get(0).save(db);
                pendingRequests.remove(0);
            }
        } finally {
            // running is cleared and the database closed even if a send throws; running is set
            // again on every handled intent.
            running = false;
            db.close();
        }
    }

    public static void enqueue(TrackingRequest request) {
    	pendingRequests.add(request);
    }
}
