/*
 * Checks MainActivity's launch, the web app's calls through the "Android" JavaScript interface,
 * and a tapped notification. Its static helpers are shared with AppHost and FreeServiceAcceptTest:
 * installWebView must run before any MainActivity is built, android returns the interface object
 * the page calls, and nextDriverServiceStart picks the driver service out of the recorded starts.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1-3: launch, the web app's calls through the Android interface, a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;
    private ShadowApplication app;

    /** Capacitor's Bridge reads the WebView package's versionName. */
    static void installWebView() {
        // The test sets the WebView package's name and versionName that the Bridge reads during
        // setup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Before
    public void setUp() {
        installWebView();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    static MainActivity.WebAppInterface android(MainActivity activity) {
        // The same object MainActivity registered under the name the page uses, so calling it here
        // matches a call from the page.
        return (MainActivity.WebAppInterface) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("Android");
    }

    /** The next start of the driver service, past the plugin's own service binding. */
    static Intent nextDriverServiceStart(ShadowApplication app) {
        // Consumes each recorded start, including those it skips, so a later call cannot see them;
        // returns null when no driver service start is queued.
        Intent i = app.getNextStartedService();
        while (i != null && !RideForegroundService.class.getName().equals(i.getComponent().getClassName())) {
            i = app.getNextStartedService();
        }
        return i;
    }

    @Test
    public void launchBuildsBridgeAndStartsDriverServiceForActiveDriver() {
        // Both active status and a uid are needed for a start; the next test shows that without a
        // uid none happens.
        prefs.edit().putString("driver_status", "active").putString("uid", "7").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(android(activity));
        assertNotNull(activity.getBridge().getPlugin("BackgroundGeolocation"));
        assertNotNull(activity.getBridge().getPlugin("RideBridge"));
        assertNotNull(nextDriverServiceStart(app));
        // With overlay drawing not allowed, launch also opens the overlay permission settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.getNextStartedActivity().getAction());

        // a later start reads the version that the first one stored
        assertNotNull(android(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void launchWithoutUidStartsNoService() {
        prefs.edit().putString("driver_status", "active").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextDriverServiceStart(app));
    }

    @Test
    public void webAppCallsWritePrefsAndDriveTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebAppInterface web = android(activity);

        web.saveApiSession("tok", "7", "http://127.0.0.1:1/api");
        // The values "null" and "undefined" and the empty base are ignored, leaving the earlier
        // session in place.
        web.saveApiSession("null", "undefined", "");
        assertEquals("tok", prefs.getString("api_token", ""));
        assertEquals("7", prefs.getString("uid", ""));
        assertEquals("http://127.0.0.1:1/api", prefs.getString("api_base", ""));

        web.serviceStatus("busy");
        assertEquals("busy", prefs.getString("open_service", ""));

        prefs.edit().putString("pending_ride_event", "{\"action\":\"x\"}").commit();
        // The pending event is returned once and then cleared, so the second read gets "".
        assertEquals("{\"action\":\"x\"}", web.consumePendingRideEvent());
        assertEquals("", web.consumePendingRideEvent());

        // Saving a uid starts nothing while driver_status is not active; active then starts the
        // driver service, and inactive stops it.
        web.saveUid("8");
        assertEquals("8", prefs.getString("uid", ""));
        assertNull("inactive driver: no start", nextDriverServiceStart(app));
        web.driverStatus("active");
        assertEquals("active", prefs.getString("driver_status", ""));
        assertNotNull(nextDriverServiceStart(app));
        web.driverStatus("inactive");
        assertEquals(RideForegroundService.class.getName(),
            app.getNextStoppedService().getComponent().getClassName());

        web.requestBatteryOptimizationExemption();
        Intent settings = app.getNextStartedActivity();
        // Other screens may have been queued first, such as the overlay permission one, so they
        // are skipped until the battery settings intent.
        while (settings != null && !Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(settings.getAction())) {
            settings = app.getNextStartedActivity();
        }
        assertNotNull(settings);
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void tappedNotificationDispatchesRideEvent() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("notification_action", "new_service")
            .putExtra("ride_id", "55");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Runs the posted dispatch, which sends a rideEvent CustomEvent carrying the action and
        // ride id and removes ride_id from the intent.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.getBridge().getWebView();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("CustomEvent('rideEvent'"));
        assertTrue(js, js.contains("\"action\":\"new_service\"") && js.contains("\"ride_id\":\"55\""));
        assertFalse(activity.getIntent().hasExtra("ride_id"));
    }
}
