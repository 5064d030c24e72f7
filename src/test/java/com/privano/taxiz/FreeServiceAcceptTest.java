/*
 * Checks accepting a free service: first the static acceptFreeServiceAsync call against the shared
 * stub ride server and a local HTML server, then MainActivity receiving the accept intent that the
 * alert sheet builds. The stub only knows a service after dispatch registers it, and the tests
 * then wait on its reported lines or poll with RideServerStub.await for results from background
 * threads. Each MainActivity test reads its session either from the app preferences or, when those
 * lack it, from the page's local storage, and reports the outcome through a toast,
 * pending_ride_event and a script run in the page.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Jobs 4 and 12: accepting a free service from MainActivity, and the accept API call. */
@RunWith(RobolectricTestRunner.class)
public class FreeServiceAcceptTest {

    /**
     * One stub shared by all tests; url is its base address.
     */
    private final RideServerStub server = RideServerStub.get();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        MainActivityTest.installWebView();
        // The same preferences file name the app reads the session from and writes open_service
        // and pending_ride_event to.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
    }

    /** ok and message of one acceptFreeServiceAsync call, checked to arrive on the main thread. */
    private static Object[] accept(String serviceId, String baseUrl) {
        // An array because the lambda can only write into an effectively final object; result[0]
        // stays null until the callback runs, which is what await polls for.
        Object[] result = new Object[2];
        RideForegroundService.acceptFreeServiceAsync(serviceId, "7", "tok", baseUrl, (ok, message) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            result[0] = ok;
            result[1] = message;
        });
        RideServerStub.await(() -> result[0] != null);
        return result;
    }

    private static Intent acceptIntent(String rideId, int notifId) {
        // accept_key must equal MainActivity.ACCEPT_KEY or MainActivity drops the intent, as the
        // last test checks.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("notification_action", "accept_free_service")
            .putExtra("ride_id", rideId)
            .putExtra("notif_id", notifId).putExtra("accept_key", MainActivity.ACCEPT_KEY);
    }

    @Test
    public void acceptCallAnswersFromTheServer() throws Exception {
        // After this dispatch the stub knows service 50: the first accept gets ok true, the second
        // gets ok false with the already-taken message naming 50.
        server.dispatch("new_free_service", null, "{\"service_id\":50}");
        // The base is given once with a trailing slash and once without; both reach the same
        // accept endpoint.
        Object[] first = accept("50", server.url + "/api/");
        assertEquals(true, first[0]);
        assertEquals("سرویس به شما واگذار شد", first[1]);
        Object[] again = accept("50", server.url + "/api");
        assertEquals(false, again[0]);
        assertEquals("سرویس 50 قبلا گرفته شده است", again[1]);

        // Answers every path with 200 and an HTML body, so the accept call gets a reply that is
        // not JSON and reports its invalid-reply message; port 0 picks a free port.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        String htmlUrl = "http://127.0.0.1:" + html.getAddress().getPort();
        assertEquals("پاسخ سرور نامعتبر است", accept("51", htmlUrl)[1]);
        // After stop the same address refuses connections, which yields ok false and the
        // connection-failure message.
        html.stop(0);
        Object[] none = accept("51", htmlUrl);
        assertEquals(false, none[0]);
        assertEquals("ارتباط با سرور برقرار نشد", none[1]);
    }

    @Test
    public void acceptIntentPostsWithSavedSessionAndRoutesToCurrentService() throws Exception {
        // Token, uid and API base come from the preferences here, and the POST sends uid 7.
        prefs.edit().putString("api_token", "tok").putString("uid", "7")
            .putString("api_base", server.url + "/api").commit();
        server.dispatch("new_free_service", null, "{\"service_id\":60}");
        ActivityController<MainActivity> main =
            Robolectric.buildActivity(MainActivity.class, acceptIntent("60", 9100)).setup();

        server.takeLine("accepted 60 by uid=7");
        // A successful accept marks the driver busy, stores free_service_accepted for ride 60 as
        // the pending event, and routes the page to currentService.
        RideServerStub.await(() -> "busy".equals(prefs.getString("open_service", "")));
        JSONObject pending = new JSONObject(prefs.getString("pending_ride_event", ""));
        assertEquals("free_service_accepted", pending.getString("action"));
        assertEquals("60", pending.getString("ride_id"));
        String js = shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js.contains("router.push({name:'currentService'})"));

        // Of these two repeats, one with the same notification id 9100 and one with 9101, only one
        // ends in a toast, carrying the already-taken message; that failure is also stored as
        // free_service_accept_failed and sent to the page.
        main.newIntent(acceptIntent("60", 9100));
        main.newIntent(acceptIntent("60", 9101));
        RideServerStub.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("سرویس 60 قبلا گرفته شده است", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("free_service_accept_failed", new JSONObject(prefs.getString("pending_ride_event", "")).getString("action"));
        assertTrue(shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript().contains("free_service_accept_failed"));
    }

    @Test
    public void acceptIntentTakesSessionFromLocalStorage() throws Exception {
        // No token or uid saved, so MainActivity asks the page for them with evaluateJavascript
        // and continues in the callback captured below.
        prefs.edit().putString("api_base", server.url + "/api").commit();
        server.dispatch("new_free_service", null, "{\"service_id\":61}");
        ActivityController<MainActivity> main =
            Robolectric.buildActivity(MainActivity.class, acceptIntent("61", 9200)).setup();

        ValueCallback<String> page = shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
        // Mirrors local storage: token as a JSON string and auth as a JSON object text; the whole
        // object is quoted once more because evaluateJavascript hands back a JSON string literal.
        // auth {"uid":8} yields uid 8 in the POST and in the preferences.
        String session = new JSONObject().put("token", "\"tok\"").put("auth", "{\"uid\":8}").toString();
        page.onReceiveValue(JSONObject.quote(session));

        server.takeLine("accepted 61 by uid=8");
        assertEquals("tok", prefs.getString("api_token", ""));
        assertEquals("8", prefs.getString("uid", ""));
    }

    @Test
    public void acceptIntentWithoutRideIdPostsNothing() {
        ActivityController<MainActivity> main =
            Robolectric.buildActivity(MainActivity.class, acceptIntent("0", 9300)).setup();
        assertEquals("شناسه سرویس آزاد پیدا نشد", ShadowToast.getTextOfLatestToast());
        main.newIntent(acceptIntent("", 9301));
        assertEquals(2, ShadowToast.shownToastCount());
        main.newIntent(acceptIntent("62", 9302).putExtra("accept_key", "another app"));
        assertNull("not from the alert sheet", shadowOf(main.get().getBridge().getWebView()).getLastEvaluatedJavascript());
        assertFalse(prefs.contains("pending_ride_event"));
    }
}
