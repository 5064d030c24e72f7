/*
 * Turns Firebase data messages about rides into a high-priority heads-up notification that opens
 * MainActivity with the ride id. onMessageReceived filters by type and drops free-service pushes
 * while open_service is busy. It also drops messages on API 33+ when notifications are not
 * permitted, and otherwise hands the data to showNotification. There each sound gets its own
 * channel, and every push reuses a single notification id, so a new one replaces the one shown.
 */
package com.privano.taxiz;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Fixed id, so a new notification replaces the one still shown instead of stacking.
   */
  private static final int NOTIF_ID = 999;
  private static final String CHANNEL_ID = "passanger_notice";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();

    // Only data payloads are handled; a message with no data shows nothing here.
    if (data == null || data.isEmpty()) {
      return;
    }

    String type = data.get("type");
    // A missing type passes; only a type outside the three ride kinds is dropped.
    if (
      type != null &&
      !"new_ride".equals(type) &&
      !"new_service".equals(type) &&
      !"new_free_service".equals(type)
    ) {
      return;
    }

    if ("new_free_service".equals(type)) {
      // MainActivity writes open_service (busy after an accepted free service, or whatever the
      // page reports); the default free lets pushes through.
      String openService = getSharedPreferences("app", MODE_PRIVATE)
        .getString("open_service", "free");
      if ("busy".equals(openService)) {
        Log.e("FCM", "SKIP FREE FCM - DRIVER HAS OPEN SERVICE");
        return;
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      Log.e("FCM", "مجوز POST_NOTIFICATIONS داده نشده است");
      return;
    }

    showNotification(data);
  }

  private void showNotification(Map<String, String> data) {
    Context context = getApplicationContext();

    // getOrDefault applies only when a key is absent, not when its value is empty.
    String title = data.getOrDefault("title", "درخواست سفر جدید 🚕");
    String body = data.getOrDefault("body", "مسافر در انتظار است...");
    String bigText = data.getOrDefault("big_text", body);
    String rideId = data.getOrDefault("ride_id", "0");
    String soundName = data.getOrDefault("sound", "notif");

    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);

    // getIdentifier returns 0 when no raw resource has that name; for example, sound=foo with no
    // raw/foo falls back to the default notification sound.
    if (context.getResources().getIdentifier(soundName, "raw", context.getPackageName()) == 0) {
      soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    // A channel keeps the sound it was made with, so each sound has its own channel.
    String channelId = CHANNEL_ID + "_" + soundName;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (nm != null) {
        // An existing channel is reused untouched, because its sound and vibration cannot be
        // changed after it is created.
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        if (channel == null) {
          channel = new NotificationChannel(
            channelId,
            "درخواست‌های سفر",
            NotificationManager.IMPORTANCE_HIGH
          );
          AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

          channel.enableVibration(true);
          channel.setVibrationPattern(new long[]{0, 400, 200, 400});
          channel.setSound(soundUri, audioAttributes);
          channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
          nm.createNotificationChannel(channel);
        }
      }
    }

    Intent mainIntent = new Intent(context, MainActivity.class);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Only ride_id is attached; this intent carries no notification_action extra.
    mainIntent.putExtra("ride_id", rideId);

    // With request code 0 and FLAG_UPDATE_CURRENT, each push rewrites the extras of one shared
    // PendingIntent; API 31+ requires a mutability flag.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    PendingIntent contentPending =
      PendingIntent.getActivity(context, 0, mainIntent, flags);

    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setContentIntent(contentPending)
        .setVibrate(new long[]{500, 500});

    // Before API 26 the sound is set on the builder; from API 26 it comes from the channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setSound(soundUri);
    }

    NotificationManagerCompat.from(context).notify(NOTIF_ID, builder.build());
  }

  private boolean isAppInForeground(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    if (am == null) {
      return false;
    }

    for (ActivityManager.RunningAppProcessInfo proc : am.getRunningAppProcesses()) {
      if (proc.processName.equals(context.getPackageName())) {
        return proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
      }
    }

    return false;
  }
}
