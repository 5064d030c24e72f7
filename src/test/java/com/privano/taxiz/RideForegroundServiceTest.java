/*
 * Starts RideForegroundService against the shared stub ride server and drives it with socket
 * events and start commands. Before each test the preferences hold uid 7, active status and the
 * server address, the service is created, and the test waits for the stub to report room 7 joined
 * before dispatching anything; After destroys the service. Each MediaPlayer the service creates is
 * collected in players, so tests can check which alert sounds play. Notification 5001 is the
 * foreground one and is left out of the ride notifications. Events arrive on socket threads, so
 * results are polled rather than read straight away.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import io.socket.client.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Jobs 5-7: the driver service, the ride server's socket events, the service commands. */
@RunWith(RobolectricTestRunner.class)
public class RideForegroundServiceTest {

    private final RideServerStub server = RideServerStub.get();

    private final List<MediaPlayer> players = new ArrayList<>();
    private SharedPreferences prefs;
    private NotificationManager nm;
    private ServiceController<RideForegroundService> service;

    @Before
    public void startService() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app", 0);
        prefs.edit().putString("uid", "7").putString("driver_status", "active")
            .putString("socket_url", server.url).commit();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every source reports a 300 ms duration and no preparation delay, so players can prepare
        // and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Robolectric.buildService(RideForegroundService.class).create();
        // Waits for the room join so that events dispatched later reach this service.
        server.takeLine("joined room 7");
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Ride notifications, the foreground one (5001) left out. */
    private List<Notification> rides() {
        List<Notification> rides = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() != 5001) rides.add(sbn.getNotification());
        }
        return rides;
    }

    private Notification awaitNotification(String title) {
        // Polls because notifications are posted from socket threads.
        RideServerStub.await(() -> find(title) != null);
        return find(title);
    }

    private Notification find(String title) {
        for (Notification n : rides()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    private static boolean playing(MediaPlayer player) {
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void startsInForegroundAndJoinsDriverRoom() {
        assertNotNull(nm.getNotificationChannel("taxi_driver_silent_v3"));
        assertNotNull(nm.getNotificationChannel("taxi_driver_alerts_v4"));
        assertEquals(5001, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void ownRoomEventsRaiseSoundAndNotification() throws Exception {
        // The room 8 event raises nothing: only room 7's produces a notification and the single
        // player.
        server.dispatch("new_service", 8, "{\"address\":\"A\"}");
        server.dispatch("new_service", 7, "{\"address\":\"Azadi\",\"destination\":\"Enghelab\",\"amount\":\"90000\"}");
        Notification ride = awaitNotification("سرویس اختصاصی جدید");
        assertEquals("busy", prefs.getString("open_service", ""));
        assertTrue(ride.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Azadi"));
        assertEquals(1, players.size());
        assertTrue(playing(players.get(0)));

        // The free service arrives while busy and raises nothing; the cancel then sets
        // open_service back to free.
        server.dispatch("new_free_service", null, "{\"service_id\":90}");
        server.dispatch("cancel_service", 7, "{}");
        awaitNotification("انصراف از سرویس");
        assertEquals("free", prefs.getString("open_service", ""));
        assertNull("busy driver gets no free alert", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        server.dispatch("customer_changed_payement_method", 7, "{}");
        awaitNotification("پرداخت آنلاین سرویس");
        server.dispatch("new_message", 7, "{\"content\":\"I am at the door\"}");
        Notification message = awaitNotification("پیام جدید");
        assertEquals("I am at the door", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Four events give four notifications and four players: one sound per alert.
        assertEquals(4, rides().size());
        assertEquals(4, players.size());

        server.dispatch("no_such_action", 7, "{}");
        // An unknown action only logs under the TAXI_SERVICE tag.
        RideServerStub.await(() -> ShadowLog.getLogsForTag("TAXI_SERVICE").stream()
            .anyMatch(log -> log.msg.equals("UNKNOWN ACTION => no_such_action")));
    }

    @Test
    public void freeServiceRaisesAlertSheetAndStatusChangeClosesIt() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With no overlay permission and the app in the foreground, the free service starts the
        // sheet activity, with a notification id of 9000 or more, plays a sound and posts no
        // notification.
        server.dispatch("new_free_service", null, "{\"service_id\":42,\"address\":\"Vanak\"}");
        RideServerStub.await(() -> app.peekNextStartedActivity() != null);
        Intent sheet = app.getNextStartedActivity();
        assertEquals(FreeServiceAlertActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals("سرویس آزاد جدید", sheet.getStringExtra("title"));
        assertTrue(sheet.getStringExtra("body").contains("Vanak"));
        assertEquals("42", sheet.getStringExtra("ride_id"));
        assertTrue(sheet.getIntExtra("notif_id", -1) >= 9000);
        assertTrue(playing(players.get(0)));
        assertTrue("no notification for a free service", rides().isEmpty());

        ActivityController<FreeServiceAlertActivity> open =
            Robolectric.buildActivity(FreeServiceAlertActivity.class, sheet).setup();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(wm);
        int before = windows.getViews().size();
        // With permission granted, the next free service goes into the overlay window instead;
        // ride ids are read from either service_id or id.
        ShadowSettings.setCanDrawOverlays(true);
        server.dispatch("new_free_service", null, "{\"id\":43}");
        RideServerStub.await(() -> windows.getViews().size() == before + 1);
        assertNull("overlay shown: no sheet activity", app.getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        // An empty process list makes the app look backgrounded, so with no overlay either the
        // free service becomes a notification whose full-screen intent carries ride 44.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(new ArrayList<>());
        server.dispatch("new_free_service", null, "{\"id\":44}");
        Notification background = awaitNotification("سرویس آزاد جدید");
        assertEquals("44", shadowOf(background.fullScreenIntent).getSavedIntent().getStringExtra("ride_id"));

        // The status change closes the sheet, removes the overlay, cancels the notification and
        // stops the third player.
        server.dispatch("free_service_status_changed", null, "{}");
        RideServerStub.await(() -> open.get().isFinishing() && windows.getViews().size() == before && rides().isEmpty());
        assertFalse(playing(players.get(2)));
    }

    @Test
    public void startWhileReconnectingClosesTheOldSocket() {
        // Reads the private socket field and closes its engine to drop the link; a start command
        // during reconnection then opens a new socket and leaves the old one inactive.
        Socket old = ReflectionHelpers.getField(service.get(), "socket");
        ((io.socket.engineio.client.Socket) ReflectionHelpers.getField(old.io(), "engine")).close();
        RideServerStub.await(() -> !old.connected());
        service.startCommand(0, 1);
        server.takeLine("joined room 7");
        assertFalse(old.isActive());
    }

    @Test
    public void stopCommandsCancelNotificationAndStopInactiveService() throws Exception {
        server.dispatch("new_message", 7, "{\"content\":\"hi\"}");
        awaitNotification("پیام جدید");
        nm.notify(77, new Notification());
        nm.notify(78, new Notification());

        // STOP_ALERT_SOUND cancels the given notification and stops the sound, while the service
        // keeps running.
        service.withIntent(new Intent("STOP_ALERT_SOUND").putExtra("notif_id", 77)).startCommand(0, 1);
        assertNull(shadowOf(nm).getNotification(77));
        assertFalse(playing(players.get(0)));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        prefs.edit().putString("driver_status", "inactive").commit();
        // DISMISS_FREE_NOTIF cancels the given notification and, with the driver now inactive, the
        // service stops itself.
        service.withIntent(new Intent("DISMISS_FREE_NOTIF").putExtra("notif_id", 78)).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(78));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
