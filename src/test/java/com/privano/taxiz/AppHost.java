/*
 * Runs the whole app inside Robolectric for a set number of seconds against a ride server, playing
 * both the Android system and the web page. run stores the server address, builds MainActivity,
 * and makes the page's calls to save a session and set the driver active. It then loops until the
 * deadline: each pass advances the main looper 50 ms, performs whatever service and activity
 * starts or stops the app asked for, and prints new notifications, toasts, finished activities and
 * the page's last script. The services and activities maps keep live controllers between passes,
 * and the shown set keeps each printed item to a single line.
 */
package com.privano.taxiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Start of the app, with Robolectric as its Android host (not part of the test run):
 * mvn -q test -Dtest=AppHost -Dapp.uid=7 -Dapp.token=t -Dapp.server=http://127.0.0.1:8686 -Dapp.seconds=30
 * Plays Android's part (starting what the app asks to start) and the web page's (calling the
 * Android interface), and prints the app's log, its notifications and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Live service controllers keyed by class name; an entry is added on the first start and
     * removed on stop, so a repeated start reuses the instance and only runs onStartCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activity controllers keyed by class name; MainActivity is put in first, and printNew reads
     * that entry on every pass.
     */
    private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    /**
     * Keys of items already printed; HashSet.add returning false is what suppresses a repeat.
     */
    private final Set<String> shown = new HashSet<>();

    @Test
    public void run() throws Exception {
        // Sends Robolectric's Log output to stdout, so the app's own log lines appear between the
        // HOST lines.
        ShadowLog.stream = System.out;
        String uid = System.getProperty("app.uid", "7");
        String server = System.getProperty("app.server", "http://127.0.0.1:8686");
        // Wall-clock deadline; with app.seconds=30 it is 30000 ms away, giving at most about 600
        // passes because each pass also sleeps 50 ms of real time.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 30);

        // The Bridge reads the WebView package during setup, so this must come before
        // buildActivity.
        MainActivityTest.installWebView();
        // Committed before MainActivity is built, so the driver service finds the server address
        // under socket_url once it starts.
        app.getSharedPreferences("app", 0).edit().putString("socket_url", server).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.put(MainActivity.class.getName(), main);
        MainActivity.WebAppInterface web = MainActivityTest.android(main.get());
        // The API base is the server address plus /api; driverStatus("active") then asks for the
        // driver service, which the loop's first pass actually starts.
        web.saveApiSession(System.getProperty("app.token", "t"), uid, server + "/api");
        web.driverStatus("active");

        while (System.currentTimeMillis() < end) {
            // Moves Robolectric's clock forward 50 ms and runs the main-looper tasks due in that
            // window, including ones posted from socket threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startRequested();
            printNew();
            // Real sleep gives network threads time to deliver before the next pass.
            Thread.sleep(50);
        }
    }

    /**
     * Drains the queues in which ShadowApplication records startService, stopService and
     * startActivity calls, and carries each one out.
     */
    private void startRequested() throws Exception {
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            // Only the app's own components are built; a service from another package is reported
            // and skipped.
            if (!name.startsWith("com.privano.taxiz.")) {
                System.out.println("HOST: service asked for, not run: " + name);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // create runs once per class; later starts of the same class go straight to
                // startCommand.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                services.put(name, service);
            }
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            stopService(i.getComponent().getClassName());
        }
        // Iterates over a copy because stopService removes entries; a service that called stopSelf
        // is destroyed here just like one stopped from outside.
        for (String name : new HashSet<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        }
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            // An implicit intent, such as a settings screen, has no component and falls into the
            // reported-and-skipped branch.
            String name = i.getComponent() == null ? null : i.getComponent().getClassName();
            if (name == null || !name.startsWith("com.privano.taxiz.")) {
                System.out.println("HOST: screen asked for, not shown: " + i);
                continue;
            }
            ActivityController<? extends Activity> activity = activities.get(name);
            // A live instance receives the intent through onNewIntent; a finished one, or a first
            // request, is built fresh and replaces the map entry.
            if (activity != null && !activity.get().isFinishing()) {
                activity.newIntent(i);
            } else {
                activities.put(name, Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), i).setup());
            }
            System.out.println("HOST: activity " + name + " " + i.getExtras());
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
        System.out.println("HOST: service stopped: " + name);
    }

    /**
     * Prints only what has not been printed yet, using keys in the shown set.
     */
    private void printNew() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String line = "HOST: notification " + sbn.getId() + " [" + n.extras.get(Notification.EXTRA_TITLE)
                + "] " + n.extras.get(Notification.EXTRA_TEXT);
            // The key includes the post time, so a notification still on screen prints once, while
            // one posted again under the same id and text prints again.
            if (shown.add(line + sbn.getPostTime())) System.out.println(line);
        }
        // The key uses the running toast count, so every new toast prints once even when its text
        // repeats.
        if (ShadowToast.getLatestToast() != null && shown.add("toast" + ShadowToast.shownToastCount())) {
            System.out.println("HOST: toast " + ShadowToast.getTextOfLatestToast());
        }
        for (Map.Entry<String, ActivityController<? extends Activity>> a : activities.entrySet()) {
            // The key includes the instance's toString, so an activity that is rebuilt and
            // finishes again is reported again.
            if (a.getValue().get().isFinishing() && shown.add("finished" + a.getValue().get())) {
                System.out.println("HOST: activity finished " + a.getKey());
            }
        }
        WebView webView = ((MainActivity) activities.get(MainActivity.class.getName()).get()).getBridge().getWebView();
        // Only the most recent script is available, so of several scripts run between two passes
        // only the last prints, and a script identical to one printed earlier is not printed
        // again.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && shown.add(js)) System.out.println("HOST: page runs " + js);
    }
}
