/*
 * Feeds RemoteMessages straight into onMessageReceived and checks what is posted as notification
 * 999: its title and text, and the sound of its channel, built from the data's sound key. Ride
 * types and messages without a type are posted; other types, a busy driver and a missing
 * notification permission post nothing.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: FCM pushes become the ride notification 999. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * type is left out when null, to check a message that has no type key.
     */
    private void receive(String type, String sound) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver@fcm.googleapis.com")
            .addData("title", "New service").addData("body", "Pickup in 3 min").addData("sound", sound);
        if (type != null) message.addData("type", type);
        service.onMessageReceived(message.build());
    }

    private String sound(Notification posted) {
        return String.valueOf(nm.getNotificationChannel(posted.getChannelId()).getSound());
    }

    @Test
    public void rideTypesPostNotificationOnPassengerChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive("new_service", "service");
        Notification posted = shadowOf(nm).getNotification(999);
        assertEquals("New service", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pickup in 3 min", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.resource://com.privano.taxiz/raw/service", sound(posted));

        nm.cancelAll();
        // A message without a type still posts, and reusing id 999 keeps the count at one.
        receive(null, "free");
        assertEquals(1, shadowOf(nm).size());
        assertEquals("a later push plays its own sound",
            "android.resource://com.privano.taxiz/raw/free", sound(shadowOf(nm).getNotification(999)));
    }

    @Test
    public void otherTypesBusyDriverAndMissingPermissionPostNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // chat is not a ride type, and new_free_service arrives while open_service is busy, so
        // nothing is posted.
        receive("chat", "service");
        app.getSharedPreferences("app", 0).edit().putString("open_service", "busy").commit();
        receive("new_free_service", "service");
        assertEquals(0, shadowOf(nm).size());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive("new_ride", "service");
        assertNull(shadowOf(nm).getNotification(999));
    }
}
