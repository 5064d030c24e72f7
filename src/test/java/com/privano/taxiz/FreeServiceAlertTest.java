/*
 * Checks the free-service sheet in both its forms: FreeServiceAlertActivity and the
 * FreeServiceOverlay window, which both fill the alert_list layout with one card per ride id.
 * Rejecting a card asks RideForegroundService to dismiss that card's notification and removes the
 * card, closing the sheet when none remain. Accepting opens MainActivity with the ride,
 * notification id and accept key, and closes the sheet or hides the window. The overlay is only
 * shown when drawing over other apps is allowed.
 */
package com.privano.taxiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Jobs 8 and 9: the free-service alert sheet, as an activity and as an overlay window. */
@RunWith(RobolectricTestRunner.class)
public class FreeServiceAlertTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records started services and activities in order; each getNext call consumes one.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * The extras the driver service puts on the sheet intent: title, body, ride_id and notif_id.
     */
    private Intent alert(String title, String rideId, int notifId) {
        return new Intent(context, FreeServiceAlertActivity.class)
            .putExtra("title", title).putExtra("body", "body " + rideId)
            .putExtra("ride_id", rideId).putExtra("notif_id", notifId);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void sheetAddsOneCardPerRideAndRejectRemovesIt() {
        ActivityController<FreeServiceAlertActivity> sheet =
            Robolectric.buildActivity(FreeServiceAlertActivity.class, alert("Free 1", "41", 9001)).setup();
        sheet.newIntent(alert("Free 2", "42", 9002));
        // A third intent for ride 42, with another title and notification id, adds no card, so the
        // list stays at 2.
        sheet.newIntent(alert("Free 2 again", "42", 9003));
        LinearLayout list = sheet.get().findViewById(R.id.alert_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Free 1", text(list.getChildAt(0), R.id.alert_title));
        assertEquals("body 42", text(list.getChildAt(1), R.id.alert_body));

        // Rejecting the first card sends DISMISS_FREE_NOTIF with that card's id 9001 and removes
        // it; the sheet stays open because one card remains.
        list.getChildAt(0).findViewById(R.id.alert_reject).performClick();
        Intent dismiss = app.getNextStartedService();
        assertEquals(RideForegroundService.class.getName(), dismiss.getComponent().getClassName());
        assertEquals("DISMISS_FREE_NOTIF", dismiss.getAction());
        assertEquals(9001, dismiss.getIntExtra("notif_id", -1));
        assertEquals(1, list.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.get().isFinishing());

        // Removing the last card finishes the sheet once the looper has run.
        list.getChildAt(0).findViewById(R.id.alert_reject).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("last card gone", sheet.get().isFinishing());
    }

    @Test
    public void acceptOpensMainActivityAndClosesTheSheet() {
        FreeServiceAlertActivity sheet =
            Robolectric.buildActivity(FreeServiceAlertActivity.class, alert("", "43", 9004)).setup().get();
        LinearLayout list = sheet.findViewById(R.id.alert_list);
        // An empty title is replaced by the default free-service title.
        assertEquals("سرویس آزاد جدید", text(list.getChildAt(0), R.id.alert_title));
        list.getChildAt(0).findViewById(R.id.alert_accept).performClick();

        Intent open = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("accept_free_service", open.getStringExtra("notification_action"));
        assertEquals("43", open.getStringExtra("ride_id"));
        assertEquals(9004, open.getIntExtra("notif_id", -1));
        assertEquals(MainActivity.ACCEPT_KEY, open.getStringExtra("accept_key"));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void closeActionAndCloseIfOpenFinishTheSheet() {
        ActivityController<FreeServiceAlertActivity> sheet =
            Robolectric.buildActivity(FreeServiceAlertActivity.class, alert("Free", "44", 9005)).setup();
        // An ACTION_CLOSE intent with no extras closes an open sheet through onNewIntent;
        // closeIfOpen below finishes one the caller holds no reference to.
        sheet.newIntent(new Intent(FreeServiceAlertActivity.ACTION_CLOSE));
        assertTrue(sheet.get().isFinishing());

        FreeServiceAlertActivity other =
            Robolectric.buildActivity(FreeServiceAlertActivity.class, alert("Free", "45", 9006)).setup().get();
        FreeServiceAlertActivity.closeIfOpen();
        assertTrue(other.isFinishing());
    }

    @Test
    public void overlayNeedsPermissionAndHoldsOneCardPerRide() {
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // Without overlay permission show returns false and adds no window.
        assertFalse(FreeServiceOverlay.show(context, "Free", "body", "46", 9007));
        assertTrue(windows.getViews().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(FreeServiceOverlay.show(context, "Free", "body", "46", 9007));
        assertTrue(FreeServiceOverlay.show(context, "Free", "body", "47", 9008));
        // Repeating ride 47 adds no card, and all rides share one window: 1 view holding 2 cards.
        assertTrue(FreeServiceOverlay.show(context, "Free", "body", "47", 9008));
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // other apps keep the screen above the sheet, and their back key
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        LinearLayout list = views.get(0).findViewById(R.id.alert_list);
        assertEquals(2, list.getChildCount());

        // Accept on ride 47's card removes the whole window, not just that card, and opens
        // MainActivity for that ride.
        list.getChildAt(1).findViewById(R.id.alert_accept).performClick();
        assertTrue("accept hides the window", windows.getViews().isEmpty());
        Intent open = app.getNextStartedActivity();
        assertEquals("47", open.getStringExtra("ride_id"));
        assertEquals(MainActivity.ACCEPT_KEY, open.getStringExtra("accept_key"));

        FreeServiceOverlay.show(context, "Free", "body", "48", 9009);
        // hide removes the window directly.
        FreeServiceOverlay.hide();
        assertTrue(windows.getViews().isEmpty());
    }
}
