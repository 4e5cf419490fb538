/*
 * Robolectric tests that drive the tracking SDK against a TrackingServer listening on loopback,
 * checking both what reaches the server and what is left in the local events table. Each test
 * starts a fresh server on a free port and points the static TrackingRequest.serverUrl at it.
 * Requests are queued with RestService.enqueue and then sent by running RestService synchronously,
 * so each assertion sees the finished outcome. A request is expected either to be tracked by the
 * server or to be kept as one stored row, never both.
 */
package com.fentalix.tracking.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.fentalix.tracking.sdk.util.NetworkUtils;
import com.fentalix.tracking.server.TrackingServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingServer server;

    /**
     * Port 0 picks any free port. serverUrl is static, so it must be rewritten before every test;
     * errorWithoutBodyIsKept overrides it again afterwards.
     */
    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(0);
        TrackingRequest.serverUrl = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Tests that expect a request to be tracked set ANDROID_ID first, because the server answers
     * 400 when device_id is missing.
     */
    private void setAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
    }

    /**
     * Runs handleIntent on the test thread, so every queued request has been sent or stored before
     * this returns.
     */
    private void runRestService() {
        Robolectric.buildIntentService(RestService.class, new Intent("send_service_start").setPackage(app.getPackageName()))
                .create().handleIntent();
    }

    /**
     * Returns null when the events table is empty. Otherwise it asserts there is exactly one row
     * and returns its event_name and params.
     */
    private String[] savedRow() {
        Cursor c = new EventDbHelper(app).getReadableDatabase().rawQuery("select event_name, params from events", null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            assertEquals(1, c.getCount());
            return new String[] {c.getString(0), c.getString(1)};
        } finally {
            c.close();
        }
    }

    @Test
    public void installReferrerIsTracked() {
        setAndroidId();
        // The encoded referrer ends in a bare '%', and the test still expects the broadcast to
        // lead to a send.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dstore%26utm_content%3D100%"));
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // started services are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // Resolving through the package manager checks that the manifest routes the started intent
        // to RestService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RestService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        assertTrue(DebugConfig.isDebug());
        Robolectric.buildIntentService(RestService.class, started).create().handleIntent();

        List<Map<String, String>> tracked = server.getTracked();
        assertEquals(1, tracked.size());
        assertEquals(app.getPackageName(), tracked.get(0).get("package_name"));
        assertEquals("device-42", tracked.get(0).get("device_id"));
        // A request the server accepted must leave no stored row behind.
        assertEquals(null, savedRow());
    }

    @Test
    public void offlineRequestIsKept() {
        setAndroidId();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline, so the request is expected to be stored
        // under its path instead of being sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        RestService.enqueue(new TrackingRequest(TrackingRequest.Endpoint.INSTALL, null));
        runRestService();

        String[] row = savedRow();
        assertEquals("/track", row[0]);
        // With null extras only the two base parameters are stored, form-encoded, with
        // package_name first.
        assertEquals("package_name=" + app.getPackageName() + "&device_id=device-42", row[1]);
        assertTrue(server.getTracked().isEmpty());
    }

    @Test
    public void unreachableServerRequestIsKept() {
        setAndroidId();
        // Stopping the server makes the connection fail. The @After method then calls stop a
        // second time.
        server.stop();
        RestService.enqueue(new TrackingRequest(TrackingRequest.Endpoint.INSTALL, null));
        runRestService();

        assertEquals("/track", savedRow()[0]);
    }

    @Test
    public void errorWithoutBodyIsKept() throws Exception {
        setAndroidId();
        // A response length of -1 sends the 503 with no body. This checks that an error status
        // with an empty body still keeps the request.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/track", exchange -> exchange.sendResponseHeaders(503, -1));
        bare.start();
        TrackingRequest.serverUrl = "http://127.0.0.1:" + bare.getAddress().getPort();
        RestService.enqueue(new TrackingRequest(TrackingRequest.Endpoint.INSTALL, null));
        try {
            runRestService();
        } finally {
            bare.stop(0);
        }

        assertEquals("/track", savedRow()[0]);
    }

    @Test
    public void rejectedRequestCountsAsSent() {
        // ANDROID_ID is not set here, so the server rejects the request with 400. The test expects
        // that rejection to count as delivered, with no row stored.
        RestService.enqueue(new TrackingRequest(TrackingRequest.Endpoint.INSTALL, null));
        runRestService();

        assertEquals(null, savedRow());
        assertTrue(server.getTracked().isEmpty());
    }

    @Test
    public void extraParametersAreSent() {
        setAndroidId();
        // The note value holds a space, '&' and '='. These must arrive encoded, or the server's
        // split on '&' would cut the value into another pair.
        Map<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("campaign", "spring");
        extras.put("note", "a b&c=d");
        RestService.enqueue(new TrackingRequest(TrackingRequest.Endpoint.INSTALL, extras));
        runRestService();

        Map<String, String> tracked = server.getTracked().get(0);
        assertEquals("spring", tracked.get("campaign"));
        assertEquals("a b&c=d", tracked.get("note"));
    }

    @Test
    public void touchDimsPressedViewWithoutConsuming() {
        View view = new View(app);
        // The listener is expected to dim the view to 0.8 on down and restore it to 1 on up. It
        // must return false so the touch is not consumed.
        view.setOnTouchListener(NetworkUtils.touchAlphaListener);

        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(0.8f, view.getAlpha(), 0.001f);
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertEquals(1f, view.getAlpha(), 0.001f);
    }
}
