/*
 * Shows the free-service alert sheet as a transparent full-window activity anchored to the bottom
 * of the screen. It can appear over the lock screen and wake the display. Each intent, whether
 * from onCreate or onNewIntent, goes to bind, which either finishes on the close action or appends
 * one card through FreeServiceSheet with accept, reject and empty callbacks. A static weak
 * reference to the started instance lets closeIfOpen finish it from elsewhere, after first hiding
 * the overlay window that shows the same sheet.
 */
package com.privano.taxiz;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * بنر سرویس آزاد جدید؛ در پایین صفحه نمایش داده می‌شود، حتی روی صفحهٔ قفل.
 */
public class FreeServiceAlertActivity extends AppCompatActivity {

    /**
     * An intent carrying this action, whether it launches the activity or arrives as a new intent,
     * makes bind finish the activity instead of adding a card.
     */
    public static final String ACTION_CLOSE = "com.privano.taxi1828.CLOSE_FREE_ALERT";
    /**
     * Set in onStart and cleared in onStop, so closeIfOpen only reaches an instance that is
     * currently started.
     */
    private static WeakReference<FreeServiceAlertActivity> current;

    private LinearLayout list;
    private ScrollView scroll;

    /**
     * Also hides the overlay, since either surface may be showing the alert; beyond that it does
     * nothing when no started instance exists or it is already finishing.
     */
    public static void closeIfOpen() {
        FreeServiceOverlay.hide();
        FreeServiceAlertActivity activity = current == null ? null : current.get();

        if (activity != null && !activity.isFinishing()) activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and above use the activity methods; older releases get the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        setContentView(R.layout.activity_free_service_alert);

        list = findViewById(R.id.alert_list);
        scroll = findViewById(R.id.alert_scroll);

        applyFullScreen();
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest alert; bind then appends another card
        // to the existing list rather than replacing it.
        setIntent(intent);
        bind(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        current = new WeakReference<>(this);
    }

    @Override
    protected void onStop() {
        // Clears the reference only if it still points here, so a newer instance that already ran
        // onStart is not forgotten.
        if (current != null && current.get() == this) current = null;
        super.onStop();
    }

    private void applyFullScreen() {
        // پنجرهٔ تمام‌صفحه با پس‌زمینهٔ شفاف؛ محتوا به پایین صفحه چسبیده است
        DisplayMetrics metrics = new DisplayMetrics();
        // These metrics only feed the log line at the end of this method.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // بدون تیره‌کردن پشت و بدون حالت تمام‌صفحه؛ چیدمان در کل صفحه
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        Log.e("TAXI_SERVICE", "FREE_ALERT_SHEET bottom=1 screenPx=" + metrics.heightPixels + " font=yekan");
    }

    private void bind(Intent intent) {
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            finish();
            return;
        }

        // A null intent yields empty strings and notif id -1; missing extras are normalised below,
        // so the sheet always receives non-null text.
        String title = intent == null ? "" : intent.getStringExtra("title");
        String body = intent == null ? "" : intent.getStringExtra("body");
        String rideId = intent == null ? "" : intent.getStringExtra("ride_id");
        int notifId = intent == null ? -1 : intent.getIntExtra("notif_id", -1);

        if (title == null || title.isEmpty()) title = "سرویس آزاد جدید";
        if (body == null) body = "";
        if (rideId == null) rideId = "";

        final String finalRideId = rideId;
        // Accept opens the ride in MainActivity and finishes; reject asks the service to dismiss
        // the notification while the sheet removes the card; when the last card is gone, onEmpty
        // finishes the activity.
        FreeServiceSheet.append(this, list, scroll, title, body, finalRideId,
            () -> accept(finalRideId, notifId),
            () -> dismiss(notifId),
            this::finish);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive these extras; finishing
     * afterwards closes the sheet along with any other pending cards.
     */
    private void accept(String rideId, int notifId) {
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("notification_action", "accept_free_service");
        open.putExtra("ride_id", rideId);
        open.putExtra("notif_id", notifId);
        open.putExtra("accept_key", MainActivity.ACCEPT_KEY);
        open.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        startActivity(open);
        finish();
    }

    /**
     * Does not finish: the sheet removes the card itself and finishes through onEmpty once none
     * remain. From API 26 the service is started as a foreground service.
     */
    private void dismiss(int notifId) {
        Intent reject = new Intent(this, RideForegroundService.class);
        reject.setAction("DISMISS_FREE_NOTIF");
        reject.putExtra("notif_id", notifId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(reject);
        else startService(reject);
    }
}
