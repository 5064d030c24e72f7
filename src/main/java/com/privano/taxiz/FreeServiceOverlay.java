/*
 * Shows the same card sheet as FreeServiceAlertActivity in a system window drawn over other apps,
 * but only when the draw-over-apps permission is granted. The window and its list and scroll views
 * live in static fields. ensureWindow inflates and adds them once, every later show appends
 * another card into the same list, and hide removes the window and clears all four fields so the
 * next show builds a fresh one. All view work runs on the main thread, and calls from other
 * threads are reposted there. Accept and an emptied list close the window; reject only removes its
 * card.
 */
package com.privano.taxiz;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * همان برگهٔ FreeServiceAlertActivity، روی هر اپ دیگری هم نمایش داده می‌شود.
 * اگر مجوز نمایش روی سایر اپ‌ها داده نشده باشد، false برمی‌گرداند.
 */
public final class FreeServiceOverlay {

    private static View currentView;
    private static WindowManager windowManager;
    private static LinearLayout list;
    private static ScrollView scroll;

    private FreeServiceOverlay() {}

    /**
     * Returns false when permission is missing or the window cannot be added.
     */
    public static boolean show(Context context, String title, String body, String rideId, int notifId) {
        if (!Settings.canDrawOverlays(context)) {
            AgentDebug.log("FreeServiceOverlay.java:show", "overlay permission denied", "{\"canDraw\":false,\"notificationPosted\":false}");
            return false;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the call is reposted and true is returned at once, so the caller
            // never sees a later failure from the reposted call.
            new Handler(Looper.getMainLooper()).post(() -> show(context, title, body, rideId, notifId));
            return true;
        }
        // The application context is the one captured by the card callbacks and used for the
        // window and activity start.
        Context app = context.getApplicationContext();
        if (!ensureWindow(app)) return false;
        FreeServiceSheet.append(app, list, scroll, title, body, rideId,
            () -> accept(app, rideId, notifId),
            () -> dismiss(app, notifId),
            FreeServiceOverlay::hide);
        AgentDebug.log("FreeServiceOverlay.java:show", "overlay visible over other apps", "{\"canDraw\":true,\"notificationPosted\":false,\"cardCount\":" + (list == null ? 0 : list.getChildCount()) + "}");
        return true;
    }

    private static boolean ensureWindow(Context app) {
        // All four fields are set together and cleared together, so any null means there is no
        // live window.
        if (currentView != null && list != null && scroll != null && windowManager != null) return true;
        View view = LayoutInflater.from(app).inflate(R.layout.activity_free_service_alert, null);
        LinearLayout cards = view.findViewById(R.id.alert_list);
        ScrollView scroller = view.findViewById(R.id.alert_scroll);
        // Overlay windows use TYPE_APPLICATION_OVERLAY from API 26; earlier releases use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        // The window keeps the screen on and can show over the lock screen and turn the display
        // on. It is not focusable and only as tall as the sheet, so touches above it and the back
        // key still reach the app behind.
        int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            windowFlags,
            PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.BOTTOM;
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Nothing is stored unless inflation found both views and addView succeeded, so a failure
        // leaves the fields null and the next show retries.
        if (manager == null || cards == null || scroller == null) return false;
        try {
            manager.addView(view, params);
        } catch (Exception e) {
            // safe removes characters that would break the JSON string built here.
            AgentDebug.log("FreeServiceOverlay.java:ensureWindow", "overlay add failed", "{\"error\":\"" + safe(e.getMessage()) + "\"}");
            return false;
        }
        currentView = view;
        windowManager = manager;
        list = cards;
        scroll = scroller;
        return true;
    }

    private static void accept(Context app, String rideId, int notifId) {
        // The window is removed before MainActivity starts, which drops every other card shown.
        hide();
        Intent open = new Intent(app, MainActivity.class);
        open.putExtra("notification_action", "accept_free_service");
        open.putExtra("ride_id", rideId == null ? "" : rideId);
        open.putExtra("notif_id", notifId);
        open.putExtra("accept_key", MainActivity.ACCEPT_KEY);
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(open);
    }

    private static void dismiss(Context app, int notifId) {
        Intent reject = new Intent(app, RideForegroundService.class);
        reject.setAction("DISMISS_FREE_NOTIF");
        reject.putExtra("notif_id", notifId);
        // Sends the same dismiss request as the activity; the card itself was already removed by
        // the sheet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(reject);
        else app.startService(reject);
    }

    public static void hide() {
        // Reposted like show, because the window views must be touched on the main thread that
        // added them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(FreeServiceOverlay::hide);
            return;
        }
        if (currentView != null && windowManager != null) {
            try {
                // A removal failure is ignored; the fields are cleared regardless, so a new window
                // can be built later.
                windowManager.removeView(currentView);
            } catch (Exception ignored) {}
        }
        currentView = null;
        windowManager = null;
        list = null;
        scroll = null;
    }

    /**
     * Replaces backslashes, double quotes and newlines with spaces; null becomes empty.
     */
    private static String safe(String value) {
        if (value == null) return "";
        return value.replace("\\", " ").replace("\"", " ").replace("\n", " ");
    }
}
