package com.jalvivan.xy_community;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps a live audio session running while the app is in the background.
 *
 * The service does no audio work itself; it shows the ongoing "live" notification with a Leave
 * button and runs with the media playback type, plus the microphone type when the mic is active.
 */
public final class LiveAudioService extends Service {

  public static final String CHANNEL = "xy_live_audio";
  public static final int NOTIFICATION_ID = 7301;

  // Extras of the start intent.
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_LEAVE = "leave";
  public static final String EXTRA_MIC = "mic";

  /** Action of the notification's "Leave" button, handled by [MainActivity]. */
  public static final String ACTION_LEAVE = "com.jalvivan.xy_community.LEAVE_LIVE";

  /** The foreground service types currently in effect. */
  private static volatile int runningTypes = 0;

  private static volatile LiveAudioService instance;

  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {}

    public int getRunningTypes() {
      return runningTypes;
    }

    public void setRunningTypes(int value) {
      runningTypes = value;
    }

    /** Starts the service or updates the notification of the active one. */
    public void start(
        Context context,
        String title,
        String text,
        String leave,
        boolean micActive
    ) {
      // While an instance is registered it is updated in place, so no second start intent is sent
      // for the same session.
      LiveAudioService running = instance;
      if (running != null) {
        running.apply(title, text, leave, micActive);
        return;
      }
      Intent intent = new Intent(context, LiveAudioService.class)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_TEXT, text)
          .putExtra(EXTRA_LEAVE, leave)
          .putExtra(EXTRA_MIC, micActive);
      // From Android 8 a start must use startForegroundService, and the service must then call
      // startForeground soon after. onStartCommand does this on every start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    }

    /** Tears down the service at the end of the call. */
    public void stop(Context context) {
      // Types and instance are cleared before stopService. A start call that follows at once then
      // sends a new intent instead of updating the service being torn down.
      setRunningTypes(0);
      instance = null;
      context.stopService(new Intent(context, LiveAudioService.class));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each value falls back to a default when the intent or extra is null. The title becomes "XY",
    // the text "" and the button "Leave".
    String title = intent != null && intent.getStringExtra(EXTRA_TITLE) != null
        ? intent.getStringExtra(EXTRA_TITLE) : "XY";
    String text = intent != null && intent.getStringExtra(EXTRA_TEXT) != null
        ? intent.getStringExtra(EXTRA_TEXT) : "";
    String leave = intent != null && intent.getStringExtra(EXTRA_LEAVE) != null
        ? intent.getStringExtra(EXTRA_LEAVE) : "Leave";
    boolean micActive = intent != null
        && intent.getBooleanExtra(EXTRA_MIC, false);
    // Registered before goForeground so later Companion.start calls reach apply instead of sending
    // another intent.
    instance = this;
    goForeground(build(title, text, leave), micActive, true);
    // After the process is killed the service is not recreated with a null intent. The session has
    // to be started again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    runningTypes = 0;
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Takes the notification to the foreground with the correct types. */
  private void goForeground(Notification notification, boolean micActive, boolean fresh) {
    // Before Android 10 there are no service types. The value 1 only marks the service as being in
    // the foreground, and apply checks the microphone bit only on Android 10 and later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification);
      runningTypes = 1;
      return;
    }
    // Starting the microphone type without the RECORD_AUDIO permission can throw.
    // If the permission was denied, the service goes to the foreground without the microphone type.
    boolean canMic = checkSelfPermission(
            android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    // A fresh start drops stale types. An update keeps the running ones, so adding the microphone
    // never removes media playback. For example, MEDIA_PLAYBACK plus a mic update becomes
    // MEDIA_PLAYBACK | MICROPHONE.
    int base = (fresh ? 0 : runningTypes)
        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    int want = base;
    if (micActive && canMic) {
      want |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }
    try {
      // The 3-parameter startForeground exists from Android 10 upwards — inside the guard above.
      startForeground(NOTIFICATION_ID, notification, want);
      // Recorded only after startForeground returns, so apply sees the microphone type only when
      // the system accepted it.
      runningTypes = want;
    } catch (Exception e) {
      // Microphone refused: retry without the microphone type.
      startForeground(NOTIFICATION_ID, notification, base);
      // The retry runs outside the try, so an exception from it reaches the caller.
      runningTypes = base;
    }
  }

  /** If the microphone is already running or not wanted, it only updates the notification — it does not touch the types. */
  public void apply(
      String title,
      String text,
      String leave,
      boolean micActive
  ) {
    Notification notification = build(title, text, leave);
    boolean micRunning = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && (runningTypes
            & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0;
    // Only adding the microphone needs a new startForeground. With micActive false the
    // notification is just reposted and a running microphone type is kept.
    if (micActive && !micRunning) {
      // Adds the microphone type to the running service.
      goForeground(notification, true, false);
    } else {
      getSystemService(NotificationManager.class)
          .notify(NOTIFICATION_ID, notification);
    }
  }

  private Notification build(String title, String text, String leave) {
    NotificationManager manager =
        getSystemService(NotificationManager.class);
    // The channel is created once and later builds reuse it. IMPORTANCE_LOW keeps the ongoing
    // notification silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL,
          "Live audio",
          NotificationManager.IMPORTANCE_LOW
      );
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }

    // Tapping the notification brings the app to the foreground.
    Intent openIntent = new Intent(this, MainActivity.class)
        .addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
    // From Android 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE.
    PendingIntent openPending = PendingIntent.getActivity(
        this,
        0,
        openIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    // The Leave button goes through the ACTION_LEAVE route, which MainActivity passes on to Dart.
    Intent leaveIntent = new Intent(this, MainActivity.class)
        .setAction(ACTION_LEAVE)
        .addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );
    PendingIntent leavePending = PendingIntent.getActivity(
        this,
        1,
        leaveIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    @SuppressWarnings("deprecation")
    Notification.Builder builder = Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    // setOnlyAlertOnce keeps updates from apply from alerting again. setOngoing stops the
    // notification from being swiped away while the session runs.
    return builder
        .setSmallIcon(R.drawable.ic_stat_xy)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(openPending)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_CALL)
        .addAction(new Notification.Action.Builder(null, leave, leavePending).build())
        .build();
  }
}
