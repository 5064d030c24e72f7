/*
 * Runs the driver's background link as an Android foreground service. It posts a silent ongoing
 * notification and, while the stored driver status is "active", opens a Socket.IO connection whose
 * "api_service" events become sounds, screen wake-ups and alert notifications. Shared state lives
 * in the "app" SharedPreferences: "driver_status" gates the socket, "uid" picks the room joined
 * and decides which targeted events apply, and "open_service" turns "busy" on a matched
 * new_service and back to "free" on a matched cancel, muting free-service alerts meanwhile. The
 * static acceptFreeServiceAsync posts a free-service acceptance over HTTP on its own thread and
 * reports the result back on the main thread.
 */
package com.privano.taxiz;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class RideForegroundService extends Service {

    private static final String TAG = "TAXI_SERVICE";
    /**
     * createNotificationChannels only creates a channel whose id is not yet registered, and
     * Android keeps a channel's sound and importance once created, so changed channel settings
     * only take effect under a new id.
     */
    private static final String CHANNEL_SILENT = "taxi_driver_silent_v3";
    private static final String CHANNEL_ALERT = "taxi_driver_alerts_v4";
    /**
     * Id of the ongoing notification; alert notifications use ids 9000 to 9899, so they never
     * replace it.
     */
    private static final int FOREGROUND_ID = 5001;

    private Socket socket;
    private MediaPlayer mediaPlayer;
    /**
     * Set when connectSocket starts building a socket and cleared on connect, disconnect or a bad
     * URL; while set, further connectSocket calls return at once instead of creating a second
     * socket.
     */
    private boolean isConnecting = false;
    /**
     * Id of the free-service notification that was actually posted with a full-screen intent, or
     * -1 when none; a newer free service or a status change uses it to cancel the old one.
     */
    private int lastFreeNotifId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
        // This runs before the status check, so the service is in the foreground even when the
        // socket is never opened.
        startForeground(FOREGROUND_ID, createForegroundNotification());

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        String driverStatus = prefs.getString("driver_status", "");
        // A missing status reads as "" here, which is not "active", so a driver with no stored
        // status gets no socket.
        if (driverStatus != null && !driverStatus.equals("active")) {
            Log.e("TEST_APP", "DRIVER INACTIVE - SOCKET BLOCKED");
            return;
        }
        connectSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // These two actions only silence the current sound and remove one notification; the
            // socket is left alone, and a missing notif_id of -1 skips the cancel.
            if ("STOP_ALERT_SOUND".equals(action) || "DISMISS_FREE_NOTIF".equals(action)) {
                stopAlertSound();
                int notifId = intent.getIntExtra("notif_id", -1);
                if (notifId >= 0) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(notifId);
                }
                SharedPreferences p = getSharedPreferences("app", MODE_PRIVATE);
                // After dismissing, the service also stops itself if the driver went inactive
                // meanwhile; START_NOT_STICKY keeps the system from recreating it.
                if (!"active".equals(p.getString("driver_status", "inactive"))) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                return START_STICKY;
            }
        }

        SharedPreferences prefs =
                getSharedPreferences("app", MODE_PRIVATE);

        String driverStatus = prefs.getString("driver_status", "inactive");

        Log.e("TEST_APP", "DRIVER STATUS => " + driverStatus);

        // Every other start request re-checks the status, so writing anything other than "active"
        // and starting the service again is what shuts it down.
        if (!driverStatus.equals("active")) {

            Log.e("TEST_APP", "DRIVER INACTIVE");

            stopSelf();

            return START_NOT_STICKY;

        }

        // This reconnects when the socket is missing or has dropped; connectSocket returns on its
        // own if an attempt is already under way.
        if (socket == null || !socket.connected()) {
            connectSocket();
        }
        Log.e("TEST_APP", "SERVICE onStartCommand");

        String UID = prefs.getString("uid", "");
        Log.e("TEST_APP", "SERVICE UID => " + UID);


        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released and every socket listener is removed before disconnecting, so no
        // event handler runs against a destroyed service.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (socket != null) {
                socket.off();
                socket.disconnect();
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares mediaPlayer with stopAlertSound and the completion listener, so all three are
     * synchronized on the service. Any previous sound is stopped and released first, so only one
     * plays at a time. An action outside the five cases leaves soundId at 0 and returns with
     * nothing playing, even though the old sound was already stopped.
     */
    private synchronized void playSound(String action) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            int soundId = 0;
            switch (action) {
                case "new_service":
                    soundId = R.raw.service;
                    break;
                case "cancel_service":
                    soundId = R.raw.cancel;
                    break;
                case "new_message":
                    soundId = R.raw.message;
                    break;
                case "new_free_service":
                    soundId = R.raw.free;
                    break;
                case "customer_changed_payement_method":
                    soundId = R.raw.pay;
                    break;
            }
            if (soundId == 0) return;
            mediaPlayer = MediaPlayer.create(this, soundId);
            if (mediaPlayer == null) return;
            // USAGE_ALARM plays the sound on the alarm stream, so its loudness follows the alarm
            // volume, not the notification volume.
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            mediaPlayer.setLooping(false);
            // The listener releases its own player, but clears the field only when it still points
            // to that player, because a newer sound may already have replaced it.
            mediaPlayer.setOnCompletionListener(mp -> {
                synchronized (this) {
                    mp.release();
                    if (mediaPlayer == mp) mediaPlayer = null;
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the screen on briefly for an alert. The lock is not reference counted and is taken
     * with a 3000 ms timeout, so it releases itself after three seconds without any explicit
     * release call.
     */
    private void wakeUpScreen() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "taxiapp:ALERT_WAKE"
            );
            wl.setReferenceCounted(false);
            wl.acquire(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the uid as a string room, unlike the connect handler, which sends it as a number; it
     * runs only when a freshly built socket already reports being connected.
     */
    private void joinRoom() {
        SharedPreferences prefs =
                getSharedPreferences("app", MODE_PRIVATE);
        String UID = prefs.getString("uid", "");
        Log.e("TEST_APP", "JOIN ROOM => " + UID);
        try {
            JSONObject obj = new JSONObject();
            obj.put("room", UID);
            socket.emit("connected", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two guards make repeated calls harmless: nothing happens while an attempt is pending or
     * while the socket is connected, so only a dropped or missing socket is rebuilt.
     */
    private synchronized void connectSocket() {
        if (isConnecting) {
            return;
        }
        if (socket != null && socket.connected()) {
            return;
        }
        try {
            isConnecting = true;
            IO.Options options = new IO.Options();
            // Reconnection never gives up; the delay between attempts starts at 1 s and grows up
            // to 15 s, and each connection attempt times out after 10 s.
            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 15000;
            options.timeout = 10000;
            options.forceNew = false;
            // The server address can be overridden in preferences; otherwise the built-in default
            // is used.
            String socketUrl = getSharedPreferences("app", MODE_PRIVATE)
                    .getString("socket_url", "http://203.0.113.10:8686");
            // A socket that lost its connection is still reconnecting, so it is closed before the
            // new one is made.
            if (socket != null) {
                socket.off();
                socket.close();
            }
            socket = IO.socket(socketUrl, options);
            // The connect event fires on the first connection and again after each reconnection,
            // so the room join is re-sent every time the link comes back.
            socket.on(Socket.EVENT_CONNECT, args -> {
                isConnecting = false;
                Log.e("TEST_APP", "SOCKET CONNECTED");
                SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
                String UID = prefs.getString("uid", "");
                Log.e("TEST_APP", "JOIN UID => " + UID);
                try {
                    JSONObject obj = new JSONObject();
                    // The uid is sent as a number, so "42" becomes {"room":42}; an empty or
                    // non-numeric uid makes parseInt throw, the catch logs it, and no join is
                    // sent.
                    obj.put("room", Integer.parseInt(UID));
                    socket.emit("connected", obj);
                    Log.e("TEST_APP", "JOIN ROOM => " + UID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            socket.on("connect_error", args -> {
                Log.e("TEST_APP", "CONNECT ERROR");
            });
            socket.on("error", args -> {
                Log.e("TEST_APP", "SOCKET ERROR");
            });
            // Clearing the flag here lets a later onStartCommand rebuild the socket, since it is
            // no longer connected.
            socket.on("disconnect", args -> {
                Log.e(TAG, "DISCONNECTED");
                isConnecting = false;
            });
            // connect() has not been called yet, so this branch runs only when the new socket
            // already reports a live connection.
            if (socket.connected()) {
                Log.e("TEST_APP", "ALREADY CONNECTED -> JOIN ROOM");
                joinRoom();
            }
            // Each payload carries action, room and data. The room goes through String.valueOf, so
            // a numeric 42 becomes "42" and a missing room becomes "null", which matches no uid.
            // Targeted actions compare it with the trimmed stored uid.
            socket.on("api_service", args -> {
                        try {
                            if (args.length == 0) {
                                return;
                            }
                            // A first argument that is not a JSONObject throws ClassCastException
                            // here, and the catch at the end drops the whole event.
                            JSONObject socketData = (JSONObject) args[0];
                            String action = socketData.optString("action", "");
                            String room = String.valueOf(socketData.opt("room"));
                            JSONObject data = socketData.optJSONObject("data");
                            Log.e(TAG, "ACTION => " + action + " ROOM => " + room);
                            // Messages are shown whatever the room; serviceId "0" means the
                            // notification carries no ride.
                            if (action.equals("new_message")) {
                                playSound("new_message");
                                wakeUpScreen();
                                String content = "";
                                if (data != null) content = data.optString("content", "");
                                showRideNotification("پیام جدید", content, "0");
                            }
                            else if (action.equals("new_service")) {
                                String address = "";
                                String destination = "";
                                String amount = "";
                                if (data != null) {
                                    address = data.optString("address", "");
                                    destination = data.optString("destination", "");
                                    amount = data.optString("amount", "");
                                }
                                SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
                                String myUid = prefs.getString("uid", "");
                                Log.e("TEST_APP", "UID => " + myUid);
                                Log.e("TEST_APP", "ROOM => " + room);
                                // Only this driver's own room triggers the alert, and marking
                                // open_service "busy" makes later free-service alerts skip until a
                                // matched cancel sets it back to "free".
                                if (room.trim().equals(myUid.trim())) {
                                    Log.e("TEST_APP", "PRIVATE SERVICE MATCHED");
                                    prefs.edit().putString("open_service", "busy").apply();
                                    playSound("new_service");
                                    wakeUpScreen();
                                    String body = "مبدا: " + address + "\n"
                                            + "مقصد: " + destination + "\n"
                                            + "کرایه: " + amount + " تومان";
                                    showRideNotification("سرویس اختصاصی جدید", body, "0");
                                }
                            }
                            else if (action.equals("free_service_status_changed")) {
                                // This status change stops any playing sound and removes the
                                // current free alert, both its notification and any open alert
                                // activity.
                                Log.e(TAG, "FREE STATUS CHANGED - SILENT");
                                stopAlertSound();
                                cancelFreeServiceAlerts();
                            }
                            else if (action.equals("new_free_service")) {
                                String address = "";
                                String destination = "";
                                String amount = "";
                                if (data != null) {
                                    address = data.optString("address", "");
                                    destination = data.optString("destination", "");
                                    amount = data.optString("amount", "");
                                }
                                SharedPreferences free_prefs = getSharedPreferences("app", MODE_PRIVATE);
                                String open_service = free_prefs.getString("open_service", "free");
                                Log.e("TEST_APP", "FREE SERVICE OPEN_STATUS => " + open_service);
                                // A driver with an open private service gets neither sound nor
                                // notification for free services.
                                if ("busy".equals(open_service)) {
                                    Log.e("TEST_APP", "SKIP FREE ALARM - DRIVER HAS OPEN SERVICE");
                                } else {
                                    playSound("new_free_service");
                                    wakeUpScreen();
                                    // The id comes from service_id, falling back to id, so {"id":
                                    // 17} gives "17"; if neither holds a usable value, the alert
                                    // carries "".
                                    String serviceId = jsonField(data, "service_id");
                                    if (serviceId.isEmpty()) {
                                        serviceId = jsonField(data, "id");
                                    }
                                    Log.e("TEST_APP", "FREE SERVICE ID => " + serviceId);
                                    String body = "مبدا: " + address + "\n"
                                            + "مقصد: " + destination + "\n"
                                            + "کرایه: " + amount + " تومان";
                                    showRideNotification("سرویس آزاد جدید", body, serviceId, true);
                                }
                            }
                            else if (action.equals("cancel_service")) {
                                // A cancel counts only when a data object is present and the room
                                // matches this driver, even though data is not read.
                                if (data != null) {
                                    SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
                                    String UID = prefs.getString("uid", "");
                                    if (room.trim().equals(UID.trim())) {
                                        // Setting open_service back to "free" re-enables
                                        // free-service alerts.
                                        prefs.edit().putString("open_service", "free").apply();
                                        playSound("cancel_service");
                                        wakeUpScreen();
                                        showRideNotification(
                                                "انصراف از سرویس",
                                                "سرویس شما توسط مسافر کنسل گردید",
                                                "0"
                                        );
                                    }
                                }
                            }
                            else if (action.equals("customer_changed_payement_method")) {
                                if (data != null) {
                                    SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
                                    String UID = prefs.getString("uid", "");
                                    if (room.trim().equals(UID.trim())) {
                                        playSound("customer_changed_payement_method");
                                        wakeUpScreen();
                                        showRideNotification(
                                                "پرداخت آنلاین سرویس",
                                                "هزینه سرویس به صورت آنلاین واریز گردید",
                                                "0"
                                        );
                                    }
                                }
                            } else {
                                // Unknown actions are only logged; nothing is played or shown.
                                Log.e(TAG, "UNKNOWN ACTION => " + action);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
            Log.e("TEST_APP", "TRY SOCKET CONNECT");
            // connect() returns at once; isConnecting stays set until the connect or disconnect
            // event clears it.
            socket.connect();
        } catch (URISyntaxException e) {
            // Only a malformed URL ends the attempt here; other failures are left to the library's
            // endless reconnection.
            isConnecting = false;
            e.printStackTrace();
        }
    }

    /**
     * Channels exist only from Android 8.0, so older versions return straight away. Each channel
     * is created only if its id is not registered yet.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm =
                getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }

        if (nm.getNotificationChannel(CHANNEL_SILENT) == null) {
            // Minimum importance keeps the ongoing service notification quiet and low in the
            // shade, with no sound, vibration or badge.
            NotificationChannel silent =
                    new NotificationChannel(
                            CHANNEL_SILENT,
                            "وضعیت آنلاین راننده",
                            NotificationManager.IMPORTANCE_MIN
                    );
            silent.setDescription("نوتیفیکیشن پایدار سرویس پس\u200cزمینه");
            silent.enableVibration(false);
            silent.setSound(null, null);
            silent.setShowBadge(false);
            nm.createNotificationChannel(silent);
        }

        if (nm.getNotificationChannel(CHANNEL_ALERT) == null) {
            // The alert channel uses high importance, so alerts can pop up as heads-up. It plays
            // the default notification sound and vibrates with the pattern 0 ms wait, 400 ms on,
            // 200 ms off, 400 ms on. It stays visible on the lock screen and does not bypass Do
            // Not Disturb.
            Uri soundUri =
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                    );
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
            NotificationChannel alertChannel =
                    new NotificationChannel(
                            CHANNEL_ALERT,
                            "هشدار سفر و پیام",
                            NotificationManager.IMPORTANCE_HIGH
                    );
            alertChannel.setDescription("سرویس جدید، آزاد، پیام و کنسل");
            alertChannel.enableVibration(true);
            alertChannel.setVibrationPattern(new long[]{0, 400, 200, 400});
            alertChannel.setSound(soundUri, audioAttributes);
            alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            alertChannel.setBypassDnd(false);
            nm.createNotificationChannel(alertChannel);
        }
    }

    private Notification createForegroundNotification() {

        // Tapping the ongoing notification opens the app's launcher activity, or MainActivity if
        // the package has none.
        Intent intent =
                getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());

        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }

        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // Request code 100 keeps this PendingIntent apart from alert ones, whose codes are their
        // 9000-range ids; FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later
        // require.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        100,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE
                );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_SILENT
                )
                        .setContentTitle("آماده سرویس دهی")
                        .setContentText("در حال دریافت سفرهای جدید")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setOngoing(true)
                        .setSilent(true)
                        .setContentIntent(pendingIntent);
        // On Android 12 and later, the deferred behaviour lets the system hold back showing the
        // service notification for a short time after the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(
                    NotificationCompat.FOREGROUND_SERVICE_DEFERRED
            );
        }

        return builder.build();
    }

    /**
     * Ordinary alerts use default priority and status category and never take the free-service
     * routing below.
     */
    private void showRideNotification(String title, String body, String serviceId) {
        showRideNotification(title, body, serviceId, false);
    }

    private void showRideNotification(String title, String body, String serviceId, boolean freeServiceHeadsUp) {

        // The id is the current millisecond count modulo 900, plus 9000, so a time ending in
        // ...1234 gives 334 + 9000 = 9334. It doubles as the PendingIntent request code, so with
        // FLAG_UPDATE_CURRENT each alert keeps its own extras.
        int notifId = (int) (System.currentTimeMillis() % 900) + 9000;
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // MainActivity receives the ride id in "ride_id"; non-free alerts pass "0".
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("ride_id", serviceId);
        mainIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        PendingIntent mainPi = PendingIntent.getActivity(
                this, notifId, mainIntent, piFlags
        );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ALERT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(freeServiceHeadsUp
                                ? NotificationCompat.PRIORITY_HIGH
                                : NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(freeServiceHeadsUp
                                ? NotificationCompat.CATEGORY_CALL
                                : NotificationCompat.CATEGORY_STATUS)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setOnlyAlertOnce(false)
                        .setContentIntent(mainPi)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setVibrate(new long[]{0, 400, 200, 400});

        // Before Android 8.0 there are no channels, so the sound is set on the notification; from
        // 8.0 the alert channel's sound applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (freeServiceHeadsUp) {
            // Any earlier free-service notification is removed first, so at most one tracked free
            // alert stays posted.
            if (lastFreeNotifId >= 0) {
                NotificationManager nmOld = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nmOld != null) {
                    nmOld.cancel(lastFreeNotifId);
                }
                lastFreeNotifId = -1;
            }
            // canDraw is only logged; routing depends on inApp and on whether the overlay reports
            // success.
            boolean inApp = isAppForeground();
            boolean canDraw = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(this);
            // The overlay's boolean result decides the route: true means nothing else is posted.
            boolean showedOverlay = FreeServiceOverlay.show(
                    this, title, body, serviceId, notifId);
            AgentDebug.log("RideForegroundService.java:showRideNotification",
                    "free sheet route",
                    "{\"inApp\":" + inApp + ",\"canDraw\":" + canDraw
                            + ",\"overlay\":" + showedOverlay
                            + ",\"notificationPosted\":" + !(showedOverlay || inApp) + "}");
            Intent alertIntent = new Intent(this, FreeServiceAlertActivity.class);
            alertIntent.putExtra("title", title);
            alertIntent.putExtra("body", body);
            alertIntent.putExtra("ride_id", serviceId);
            alertIntent.putExtra("notif_id", notifId);
            alertIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            // There are three routes. If the overlay showed, nothing more is done. If there is no
            // overlay but the app is in the foreground, the alert activity is started directly.
            // Otherwise a full-screen notification is posted.
            if (!showedOverlay && inApp) {
                try {
                    // A start blocked by the system is only logged; since the app is in the
                    // foreground, no notification is posted as a fallback.
                    startActivity(alertIntent);
                } catch (Exception e) {
                    Log.e(TAG, "FREE_ALERT_START_BLOCKED " + e.getMessage());
                }
            }
            if (showedOverlay || inApp) return;
            // In the background without the overlay, the sheet comes from the posted notification.
            PendingIntent alertPi = PendingIntent.getActivity(this, notifId, alertIntent, piFlags);
            // Both a tap and the full-screen intent open the alert activity with the same extras,
            // and the id is kept so a later free service or status change can cancel it.
            builder.setContentIntent(alertPi).setFullScreenIntent(alertPi, true);
            lastFreeNotifId = notifId;
        }

        // The big-text style lets the multi-line origin, destination and fare body show in full
        // when expanded.
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title));

        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Alerts use random ids in the 9000 range and auto-cancel on tap, so several can be
            // visible at once.
            nm.notify(notifId, builder.build());
        }
    }

    /**
     * Counts the app as foreground only when the process named like the package is FOREGROUND or
     * VISIBLE; a missing service, a null list or no matching process all give false.
     */
    private boolean isAppForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        String pkg = getPackageName();
        for (ActivityManager.RunningAppProcessInfo proc : processes) {
            if (pkg.equals(proc.processName)) {
                return proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }

    /**
     * Synchronized with playSound so a sound being started is never released halfway; it is a
     * no-op when nothing is loaded.
     */
    private synchronized void stopAlertSound() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification is cancelled only if one was tracked, but closeIfOpen runs every time, so
     * an alert shown as an activity is closed too.
     */
    private void cancelFreeServiceAlerts() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (lastFreeNotifId >= 0) {
            nm.cancel(lastFreeNotifId);
            lastFreeNotifId = -1;
        }
        FreeServiceAlertActivity.closeIfOpen();
    }

    /**
     * Receives the acceptance outcome on the main thread: ok is true only when the server's result
     * is 1, and message holds the server text or a local fallback.
     */
    public interface FreeAcceptCallback {
        void onResult(boolean ok, String message);
    }

    public static void acceptFreeServiceAsync(
            final String serviceId,
            final String uid,
            final String token,
            final String baseUrl,
            final FreeAcceptCallback callback
    ) {
        new Thread(() -> {
            boolean ok = false;
            String message = "";
            HttpURLConnection conn = null;
            try {
                String base = (baseUrl != null && !baseUrl.trim().isEmpty())
                        ? baseUrl.trim()
                        : "https://203.0.113.20/api";
                if (base.endsWith("/")) {
                    base = base.substring(0, base.length() - 1);
                }
                URL url = new URL(base + "/accept-free-service");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                JSONObject body = new JSONObject();
                // Both ids go through putId, so numeric strings are sent as JSON numbers.
                putId(body, "service_id", serviceId);
                putId(body, "uid", uid);

                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream os = conn.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // Non-2xx responses are read from the error stream, so a server error body can
                // still supply its msg; readStream turns a null stream into "".
                InputStream stream = code >= 200 && code < 300
                        ? conn.getInputStream()
                        : conn.getErrorStream();
                String response = readStream(stream);
                Log.e("TEST_APP", "ACCEPT FREE HTTP " + code + " => " + response);

                // Anything that does not start with "{" after trimming, including an empty body,
                // counts as an invalid reply. The result is compared as text, so 1 and "1" both
                // succeed, while true or "ok" do not.
                if (response == null || !response.trim().startsWith("{")) {
                    message = "پاسخ سرور نامعتبر است";
                } else {
                    JSONObject json = new JSONObject(response);
                    message = json.optString("msg", "");
                    ok = "1".equals(String.valueOf(json.opt("result")));
                    if (!ok && message.isEmpty()) {
                        message = "تایید سرویس آزاد انجام نشد";
                    }
                }
            } catch (Exception e) {
                // Any failure, including the 10 s connect and 15 s read timeouts, a bad URL or
                // malformed JSON, ends here with ok false and a generic connection message.
                Log.e("TEST_APP", "ACCEPT FREE ERROR => " + e.getMessage());
                message = "ارتباط با سرور برقرار نشد";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            final boolean finalOk = ok;
            final String finalMessage = message;
            // The callback is posted to the main looper so it can update the UI; a null callback
            // just drops the result.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onResult(finalOk, finalMessage);
                }
            });
        }).start();
    }

    // Numeric ids are sent as JSON numbers, anything else as a string
    private static void putId(JSONObject body, String key, String value) throws Exception {
        // Only an all-digit string becomes a long, so "123" gives 123, while "12a" or "" stay
        // strings and null becomes "". More than 19 digits overflow Long.parseLong, and its
        // NumberFormatException escapes to the caller's catch.
        if (value != null && value.matches("\\d+")) {
            body.put(key, Long.parseLong(value));
        } else {
            body.put(key, value == null ? "" : value);
        }
    }

    /**
     * Lines are joined without separators, which keeps a JSON body intact but drops its line
     * breaks.
     */
    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns "" for a null object, a missing key, JSON null, a blank value or the literal text
     * "null"; otherwise it returns the trimmed text, so 17 gives "17".
     */
    private static String jsonField(JSONObject data, String key) {
        if (data == null || !data.has(key) || data.isNull(key)) {
            return "";
        }
        Object value = data.opt(key);
        if (value == null) return "";
        String s = String.valueOf(value).trim();
        if (s.isEmpty() || "null".equals(s)) return "";
        return s;
    }
}
