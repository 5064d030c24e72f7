/*
 * Hosts the Capacitor web app in an activity that can show over the lock screen, and links the
 * page to the driver foreground service and to ride notifications. Page scripts write the session
 * and driver status into the private "app" preferences through the Android interface, and those
 * keys decide whether the service runs. Notification intents are either passed to the page as a
 * rideEvent or, for a free-service accept, handled natively. In that case the alert is silenced,
 * credentials are found, the accept is posted, and the page is routed to the current service.
 */
package com.privano.taxiz;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.equimaps.capacitor_background_geolocation.BackgroundGeolocation;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

public class MainActivity extends BridgeActivity {

  /**
   * Used when no api_base is stored; resolveAndAccept also writes it back when it recovers a
   * session from localStorage.
   */
  private static final String DEFAULT_API_BASE = "https://203.0.113.10/api";
  // Only this process's alert sheets know it, so another app can't accept a ride through this
  // exported activity.
  static final String ACCEPT_KEY = UUID.randomUUID().toString();

  /**
   * Main-looper handler for the retry loops in resolveAndAccept and navigateToCurrentService, so
   * their WebView and Toast calls run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards against a second accept intent carrying the same notification id; -1 means nothing has
   * been accepted yet.
   */
  private int lastAcceptedNotifId = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge created there includes them.
    registerPlugin(BackgroundGeolocation.class);
    registerPlugin(RideBridgePlugin.class);
    super.onCreate(savedInstanceState);

    // Exposes WebAppInterface to page scripts as window.Android; the navigation script below calls
    // consumePendingRideEvent through that name.
    bridge
      .getWebView()
      .addJavascriptInterface(new WebAppInterface(), "Android");

    // API 27 added activity methods for showing over the lock screen and waking the display; older
    // releases use the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow()
        .addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    // The service starts on launch only if an earlier session stored an active status and a uid;
    // any notification extras in the launch intent are then handled.
    maybeStartDriverService();
    handleNotificationIntent(getIntent());
  }

  /**
   * Opens at most one settings screen per call. It asks for the overlay permission first and
   * returns; only once that is granted does it ask, on API 34+, for the full-screen-intent
   * permission. Exceptions are logged rather than passed to the caller.
   */
  private void ensureAlertPermissions() {
    try {
      if (!Settings.canDrawOverlays(this)) {
        Intent i = new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())
        );
        startActivity(i);
        return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && !nm.canUseFullScreenIntent()) {
          Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
          i.setData(Uri.parse("package:" + getPackageName()));
          startActivity(i);
        }
      }
    } catch (Exception e) {
      Log.e("TEST_APP", "ALERT PERMISSION " + e.getMessage());
    }
  }

  /**
   * The service runs only when driver_status (default inactive) is active and the uid is
   * non-empty. This is called at startup and again from saveUid, so a uid that arrives after the
   * status was set still starts the service.
   */
  private void maybeStartDriverService() {
    SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
    String status = p.getString("driver_status", "inactive");
    String uid = p.getString("uid", "");

    if ("active".equals(status) && uid != null && !uid.isEmpty()) {
      Intent i = new Intent(this, RideForegroundService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
      else startService(i);
      ensureAlertPermissions();
    } else {
      Log.e("TEST_APP", "Skip FGS start (inactive/no uid)");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes the later onStart call see this new intent instead of the launch intent.
    setIntent(intent);
    handleNotificationIntent(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Handling the intent again here does nothing, because a handled intent has its action and
    // ride_id extras removed and the next call returns early.
    handleNotificationIntent(getIntent());
  }

  /**
   * Needs both the notification_action and ride_id extras. accept_free_service is handled natively
   * and any other action is forwarded to the page; in both cases the two extras are removed so
   * onStart does not repeat the work.
   */
  private void handleNotificationIntent(Intent intent) {
    if (intent == null) return;

    String action = intent.getStringExtra("notification_action");
    String rideId = intent.getStringExtra("ride_id");

    if (action == null || rideId == null) return;

    if ("accept_free_service".equals(action)) {
      int notifId = intent.getIntExtra("notif_id", -1);
      // The extras are cleared before the key check, so a rejected intent is also consumed.
      intent.removeExtra("notification_action");
      intent.removeExtra("ride_id");
      // accept_key must equal this process's random ACCEPT_KEY; alert intents made before a
      // process restart carry an older key and are ignored.
      if (!ACCEPT_KEY.equals(intent.getStringExtra("accept_key"))) return;
      // Only a real id is deduplicated. For example, a second intent with notif_id 7 after 7 was
      // accepted returns here, but repeated -1 ids are not blocked.
      if (notifId != -1 && notifId == lastAcceptedNotifId) {
        return;
      }
      lastAcceptedNotifId = notifId;
      stopAlertSound(notifId);
      cancelNotif(notifId);
      // Attempt 0 starts the session lookup, which retries up to 20 times.
      resolveAndAccept(rideId, 0);
      return;
    }

    JSObject data = new JSObject();
    data.put("action", action);
    data.put("ride_id", rideId);

    if (getBridge() != null && getBridge().getWebView() != null) {
      // data.toString() produces a JSON object literal, which is valid JavaScript, so the action
      // and ride id are embedded directly.
      final String js = "window.dispatchEvent(new CustomEvent('rideEvent',{detail:" + data.toString() + "}));";
      getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    }

    intent.removeExtra("notification_action");
    intent.removeExtra("ride_id");
  }

  /**
   * Sends STOP_ALERT_SOUND with the notification id to the foreground service as a start command;
   * if the start fails, the error is only logged.
   */
  private void stopAlertSound(int notifId) {
    Intent i = new Intent(this, RideForegroundService.class);
    i.setAction("STOP_ALERT_SOUND");
    i.putExtra("notif_id", notifId);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(i);
      } else {
        startService(i);
      }
    } catch (Exception e) {
      Log.e("TEST_APP", "STOP SOUND => " + e.getMessage());
    }
  }

  private void cancelNotif(int notifId) {
    // Negative ids are skipped, including the -1 default used when the extra is missing.
    if (notifId < 0) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(notifId);
  }

  /**
   * Looks for a token and uid in preferences first, then in the page's localStorage, and otherwise
   * retries. A null, empty or "0" id stops with a toast; "0" is the ride_id default in the
   * messaging service.
   */
  private void resolveAndAccept(String serviceId, int attempt) {
    if (serviceId == null || serviceId.isEmpty() || "0".equals(serviceId)) {
      Toast.makeText(this, "شناسه سرویس آزاد پیدا نشد", Toast.LENGTH_LONG).show();
      return;
    }

    SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
    String token = p.getString("api_token", "");
    String uid = p.getString("uid", "");
    String apiBase = p.getString("api_base", DEFAULT_API_BASE);

    if (token != null && !token.isEmpty() && uid != null && !uid.isEmpty()) {
      postAccept(serviceId, uid, token, apiBase);
      return;
    }

    // Without a WebView there is no localStorage to read, so the lookup waits and retries.
    if (getBridge() == null || getBridge().getWebView() == null) {
      retryAccept(serviceId, attempt);
      return;
    }

    // Fall back to the session stored by the web app in localStorage.
    final String js =
      "(function(){" +
        "try{return JSON.stringify({" +
        "token:localStorage.getItem('_token')," +
        "auth:localStorage.getItem('auth')" +
        "});}catch(e){return '';}" +
        "})()";

    // The callback runs on the UI thread. It receives the script's result JSON-encoded, so a
    // returned string arrives quoted and parseJsJson unwraps it.
    getBridge().getWebView().evaluateJavascript(js, value -> {
      JSONObject session = parseJsJson(value);
      String jsToken = "";
      // Starts from the preference uid, so a token found in localStorage can pair with it when
      // auth holds no uid.
      String jsUid = uid != null ? uid : "";

      if (session != null) {
        // localStorage values are themselves JSON text, so decodeStored turns a stored "\"abc\""
        // into abc.
        jsToken = decodeStored(session.optString("token", ""));
        String authRaw = decodeStored(session.optString("auth", ""));
        if (authRaw.startsWith("{")) {
          try {
            JSONObject auth = new JSONObject(authRaw);
            Object u = auth.opt("uid");
            // A JSON null uid becomes the text "null" and is rejected, keeping the earlier uid.
            if (u != null && !"null".equals(String.valueOf(u))) {
              jsUid = String.valueOf(u);
            }
          } catch (Exception e) {
            Log.e("TEST_APP", "AUTH PARSE => " + e.getMessage());
          }
        }
      }

      if (!jsToken.isEmpty() && !jsUid.isEmpty()) {
        // Caches the recovered session so the next accept skips the WebView round trip.
        p.edit()
          .putString("api_token", jsToken)
          .putString("uid", jsUid)
          .putString("api_base", apiBase != null && !apiBase.isEmpty() ? apiBase : DEFAULT_API_BASE)
          .apply();
        postAccept(serviceId, jsUid, jsToken, apiBase);
      } else {
        retryAccept(serviceId, attempt);
      }
    });
  }

  private void retryAccept(String serviceId, int attempt) {
    // attempt counts from 0, so with 500 ms between tries the lookup ends after 21 calls, about 10
    // seconds.
    if (attempt >= 20) {
      Toast.makeText(this, "نشست راننده پیدا نشد. یک بار برنامه را باز کنید", Toast.LENGTH_LONG).show();
      return;
    }
    mainHandler.postDelayed(() -> resolveAndAccept(serviceId, attempt + 1), 500);
  }

  /**
   * The callback lambda uses this activity for preferences and Toasts.
   */
  private void postAccept(String serviceId, String uid, String token, String apiBase) {
    Log.e("TEST_APP", "ACCEPT FREE START id=" + serviceId + " uid=" + uid);
    RideForegroundService.acceptFreeServiceAsync(
      serviceId,
      uid,
      token,
      apiBase,
      (ok, message) -> {
        if (ok) {
          // Setting open_service to busy makes the messaging service drop later new_free_service
          // pushes.
          getSharedPreferences("app", MODE_PRIVATE)
            .edit()
            .putString("open_service", "busy")
            .apply();
          // The event is stored as well as navigated, so the page can still read it through
          // consumePendingRideEvent if the navigation script never reaches it.
          savePendingRide("free_service_accepted", serviceId, "");
          navigateToCurrentService(serviceId, 0);
        } else {
          String text = (message != null && !message.isEmpty())
            ? message
            : "تایید سرویس آزاد انجام نشد";
          // A failure is stored for later, shown as a toast, and sent live to the page when a
          // WebView exists.
          savePendingRide("free_service_accept_failed", serviceId, text);
          Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          emitRideEvent("free_service_accept_failed", serviceId, text);
        }
      }
    );
  }

  /**
   * There is one slot, so a newer event overwrites any unread one. A null ride id or message is
   * stored as an empty string.
   */
  private void savePendingRide(String action, String rideId, String msg) {
    try {
      JSONObject o = new JSONObject();
      o.put("action", action);
      o.put("ride_id", rideId == null ? "" : rideId);
      o.put("msg", msg != null ? msg : "");
      getSharedPreferences("app", MODE_PRIVATE)
        .edit()
        .putString("pending_ride_event", o.toString())
        .apply();
    } catch (Exception e) {
      Log.e("TEST_APP", "PENDING RIDE => " + e.getMessage());
    }
  }

  /**
   * Does nothing when there is no WebView; otherwise it posts the dispatch to the WebView's
   * thread.
   */
  private void emitRideEvent(String action, String rideId, String msg) {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    try {
      JSONObject detail = new JSONObject();
      detail.put("action", action);
      detail.put("ride_id", rideId == null ? "" : rideId);
      detail.put("msg", msg != null ? msg : "");
      final String js =
        "window.dispatchEvent(new CustomEvent('rideEvent',{detail:" +
        detail.toString() +
        "}));";
      getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    } catch (Exception e) {
      Log.e("TEST_APP", "EMIT RIDE => " + e.getMessage());
    }
  }

  /**
   * Runs the routing script and retries every 400 ms until it reports ok. Both the no-WebView path
   * and a non-ok result retry, up to 15 times (attempts 0 to 15).
   */
  private void navigateToCurrentService(String serviceId, int attempt) {
    if (getBridge() == null || getBridge().getWebView() == null) {
      if (attempt < 15) {
        mainHandler.postDelayed(() -> navigateToCurrentService(serviceId, attempt + 1), 400);
      }
      return;
    }

    // Backslashes are escaped before quotes so the id fits inside single-quoted JS literals; for
    // example, a'b becomes a\'b.
    final String safeId = serviceId == null ? "" : serviceId.replace("\\", "\\\\").replace("'", "\\'");
    // Routes the Vue app to the current service page once its router is ready.
    final String js =
      "(function(){" +
        "try{" +
        "if(window.__freeNavDone==='" + safeId + "')return 'ok';" +
        "var el=document.querySelector('#app');" +
        "if(!el)return 'wait';" +
        "var router=null,store=null;" +
        "if(el.__vue_app__&&el.__vue_app__.config&&el.__vue_app__.config.globalProperties){" +
        "router=el.__vue_app__.config.globalProperties.$router;" +
        "store=el.__vue_app__.config.globalProperties.$store;" +
        "}else if(el.__vue__){router=el.__vue__.$router;store=el.__vue__.$store;}" +
        "if(!router)return 'wait';" +
        "try{" +
        "if(store&&!(store.state.auth&&store.state.auth.uid)){" +
        "var t=localStorage.getItem('_token');" +
        "var a=localStorage.getItem('auth');" +
        "if(t)store.commit('setToken',JSON.parse(t));" +
        "if(a)store.commit('setAuth',JSON.parse(a));" +
        "}" +
        "}catch(e){}" +
        "try{if(store)store.commit('syncOpenServiceStatus',true);}catch(e){}" +
        "window.__freeNavDone='" + safeId + "';" +
        "router.push({name:'currentService'});" +
        "window.dispatchEvent(new CustomEvent('rideEvent'," +
        "{detail:{action:'free_service_accepted',ride_id:'" + safeId + "'}}" +
        "));" +
        "if(window.Android&&window.Android.consumePendingRideEvent)window.Android.consumePendingRideEvent();" +
        "return 'ok';" +
        "}catch(e){return 'err';}" +
        "})()";

    // The script returns wait until #app and its router exist, and ok once it has routed.
    // window.__freeNavDone makes a later run for the same id return ok without routing again. If
    // the store has no uid, the script first restores the token and auth from localStorage. It
    // then clears the pending slot through consumePendingRideEvent.
    getBridge().getWebView().evaluateJavascript(js, value -> {
      // The result arrives JSON-quoted, for example "\"ok\"", which is why contains is used rather
      // than equals.
      if (value != null && value.contains("ok")) return;
      if (attempt < 15) {
        mainHandler.postDelayed(() -> navigateToCurrentService(serviceId, attempt + 1), 400);
      }
    });
  }

  /**
   * A quoted string result is wrapped in a one-element array so JSONArray can unescape it. Null,
   * empty or "null" input, text that is not an object, and parse errors all give null.
   */
  private JSONObject parseJsJson(String value) {
    if (value == null || value.isEmpty() || "null".equals(value)) return null;
    try {
      String json = value;
      if (json.startsWith("\"")) {
        json = new JSONArray("[" + json + "]").getString(0);
      }
      if (json == null || json.isEmpty() || "null".equals(json)) return null;
      if (!json.startsWith("{")) return null;
      return new JSONObject(json);
    } catch (Exception e) {
      Log.e("TEST_APP", "SESSION PARSE => " + e.getMessage());
      return null;
    }
  }

  // Unwraps a JSON-quoted localStorage value; "null"/"undefined" become empty.
  private String decodeStored(String raw) {
    if (raw == null) return "";
    String s = raw.trim();
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      try {
        // Parsing the text as a one-element array decodes the escapes; if parsing fails, the
        // quoted text is kept as it is.
        s = new JSONArray("[" + s + "]").getString(0);
      } catch (Exception ignored) {
      }
    }
    if ("null".equals(s) || "undefined".equals(s)) return "";
    return s;
  }

  /**
   * Page scripts call these methods as window.Android.*, and they run on a WebView background
   * thread rather than the UI thread.
   */
  public class WebAppInterface {
    /**
     * Stores the uid as given, empty or not, then tries again to start the service in case the
     * status was already active.
     */
    @JavascriptInterface
    public void saveUid(String uid) {
      Log.e("TEST_APP", "UID SAVED => " + uid);
      getSharedPreferences("app", MODE_PRIVATE).edit().putString("uid", uid).apply();
      maybeStartDriverService();
    }

    /**
     * Stores the status, then starts the service for active and stops it for any other value.
     */
    @JavascriptInterface
    public void driverStatus(String status) {
      Log.e("TEST_APP", "Driver status => " + status);
      getSharedPreferences("app", MODE_PRIVATE).edit().putString("driver_status", status).apply();
      Intent i = new Intent(MainActivity.this, RideForegroundService.class);
      if ("active".equals(status)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
        else startService(i);
        Log.e("TEST_APP", "SERVICE START SENT");
        ensureAlertPermissions();
      } else {
        stopService(i);
        Log.e("TEST_APP", "SERVICE STOP SENT");
      }
    }

    /**
     * The messaging service reads this value; busy suppresses free-service pushes.
     */
    @JavascriptInterface
    public void serviceStatus(String status) {
      Log.e("TEST_APP", "Open service status => " + status);
      getSharedPreferences("app", MODE_PRIVATE).edit().putString("open_service", status).apply();
    }

    /**
     * A field is stored only if it is non-empty and not the text "null" (uid also rejects
     * "undefined"), so a partial call keeps the earlier values.
     */
    @JavascriptInterface
    public void saveApiSession(String token, String uid, String baseUrl) {
      SharedPreferences.Editor editor = getSharedPreferences("app", MODE_PRIVATE).edit();
      if (token != null && !token.isEmpty() && !"null".equals(token)) {
        editor.putString("api_token", token);
      }
      if (uid != null && !uid.isEmpty() && !"null".equals(uid) && !"undefined".equals(uid)) {
        editor.putString("uid", uid);
      }
      if (baseUrl != null && !baseUrl.isEmpty() && !"null".equals(baseUrl)) {
        editor.putString("api_base", baseUrl);
      }
      editor.apply();
      Log.e("TEST_APP", "API SESSION SAVED uid=" + uid);
    }

    /**
     * Read-and-clear: returns the stored JSON once and then empties the slot; returns an empty
     * string when nothing is stored.
     */
    @JavascriptInterface
    public String consumePendingRideEvent() {
      SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
      String raw = p.getString("pending_ride_event", "");
      if (raw != null && !raw.isEmpty()) {
        p.edit().remove("pending_ride_event").apply();
      }
      return raw != null ? raw : "";
    }

    /**
     * If the app is not already exempt, it opens the per-app exemption request. If that throws, it
     * falls back to the general battery optimization settings list.
     */
    @JavascriptInterface
    public void requestBatteryOptimizationExemption() {
      try {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        String pkg = getPackageName();
        if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          i.setData(Uri.parse("package:" + pkg));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        }
      } catch (Exception e) {
        try {
          Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Exception ignored) {
        }
      }
    }
  }
}
