package com.jalvivan.xy_community;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * OS integrations of the app:
 *
 * 1. Notification channels for messages and calls are created natively.
 * 2. A "Leave" tap on the live-audio notification is passed to Dart on "xy/live_audio".
 * 3. xy://invite/<handle> links and the system share sheet go through "xy/links".
 * 4. Screen protection + privacy detection:
 *    - secure window (FLAG_SECURE);
 *    - a "captured" event on the "xy/privacy" channel when a screenshot is taken (SDK 34)
 *      and when screen recording starts (SDK 35).
 */
public final class MainActivity extends FlutterActivity {

  /** Whether the screen is currently being recorded. */
  private boolean recording = false;

  /**
   * These stay null until configureFlutterEngine runs. Events that arrive earlier are dropped or
   * kept in the pending fields.
   */
  private MethodChannel liveAudio;
  private MethodChannel links;
  private MethodChannel privacy;

  /** SDK 35: screen recording state changes — source of the "recording" event. */
  private final java.util.function.Consumer<Integer> recordingCallback =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
          ? state -> recordingChanged(state)
          : null;

  /** SDK 34: called when a screenshot is taken — source of the "screenshot" event. */
  private final Object screenshotCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
      ? (Activity.ScreenCaptureCallback) () -> {
        if (privacy != null) {
          privacy.invokeMethod("captured", "screenshot");
        }
      }
      : null;

  /** Set when the activity was launched by the notification's Leave action; taken by Dart via "takeLeave". */
  private boolean pendingLeave = false;

  /** Invite handle from the launch intent; taken by Dart via "takeInvite". */
  private String pendingLink = null;

  /** Asks once for the notification permission (SDK 33+). */
  private void askForNotifications() {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (SDK 33).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return;
    }
    if (checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    SharedPreferences prefs = getSharedPreferences("xy", MODE_PRIVATE);
    if (prefs.getBoolean("asked_notifications", false)) {
      return;
    }
    // The flag is written before the request, so the dialog appears at most once even if the user
    // dismisses it.
    prefs.edit()
        .putBoolean("asked_notifications", true)
        .apply();
    // The result is not awaited, and the live-audio start carries on either way.
    requestPermissions(
        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
        41
    );
  }

  /** Handle of an xy://invite/<handle> link (leading "@" dropped, lower-cased), or null. */
  private String inviteOf(Intent intent) {
    if (intent == null) {
      return null;
    }
    android.net.Uri uri = intent.getData();
    // Only VIEW intents with data qualify. Launcher and Leave intents give null.
    if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return null;
    }
    if (!"xy".equals(uri.getScheme()) || !"invite".equals(uri.getHost())) {
      return null;
    }
    java.util.List<String> segments = uri.getPathSegments();
    String raw = segments.isEmpty() ? null : segments.get(0);
    if (raw == null) {
      return null;
    }
    if (raw.startsWith("@")) {
      raw = raw.substring(1);
    }
    // Locale.ROOT keeps lower-casing independent of the device language.
    raw = raw.toLowerCase(java.util.Locale.ROOT);
    // After stripping, the handle must be 4 to 20 characters from a-z, 0-9, "_" and ".". "abc" or
    // any handle with "-" gives null.
    if (!java.util.regex.Pattern.compile(
            "^[a-z0-9_.]{4,20}$"
        )
        .matcher(raw)
        .matches()) {
      return null;
    }
    return raw;
  }

  private void createNotificationChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager nm =
        getSystemService(NotificationManager.class);
    if (nm == null) {
      return;
    }
    // Names come from the locale only when a channel is first created. Existing channels are
    // skipped, so a later language change does not rename them.
    boolean ar = getResources()
        .getConfiguration()
        .getLocales()
        .get(0)
        .getLanguage()
        .equals("ar");
    if (nm.getNotificationChannel("xy_messages") == null) {
      nm.createNotificationChannel(
          new NotificationChannel(
              "xy_messages",
              ar
                  ? "الرسائل والدعوات"
                  : "Messages and invitations",
              NotificationManager.IMPORTANCE_HIGH
          )
      );
    }
    if (nm.getNotificationChannel("xy_calls") == null) {
      nm.createNotificationChannel(
          new NotificationChannel(
              "xy_calls",
              ar
                  ? "المكالمات" : "Calls",
              NotificationManager.IMPORTANCE_HIGH
          )
      );
    }
  }

  @Override
  public void configureFlutterEngine(FlutterEngine engine) {
    super.configureFlutterEngine(engine);
    liveAudio = new MethodChannel(
        engine.getDartExecutor().getBinaryMessenger(),
        "xy/live_audio"
    );
    liveAudio.setMethodCallHandler((call, result) -> {
      // A null method maps to "" and falls through to notImplemented.
      switch (call.method == null ? "" : call.method) {
        case "start":
          askForNotifications();
          // Missing arguments get the same defaults the service applies to its intent extras.
          LiveAudioService.Companion.start(
              this,
              call.argument("title") != null
                  ? call.argument("title") : "XY",
              call.argument("text") != null
                  ? call.argument("text") : "",
              call.argument("leave") != null
                  ? call.argument("leave") : "Leave",
              call.argument("mic") != null
                  && (Boolean) call.argument("mic")
          );
          result.success(true);
          break;
        case "stop":
          LiveAudioService.Companion.stop(this);
          result.success(true);
          break;
        case "takeLeave":
          // Take-and-clear, so a Leave from a launch intent is reported to Dart once.
          result.success(pendingLeave);
          pendingLeave = false;
          break;
        default:
          result.notImplemented();
      }
    });

    // xy/links: delivers the tapped xy://invite/<handle> to Dart and opens the system share.
    links = new MethodChannel(
        engine.getDartExecutor().getBinaryMessenger(),
        "xy/links"
    );
    links.setMethodCallHandler((call, result) -> {
      if ("takeInvite".equals(call.method)) {
        // Take-and-clear, so each invite from the launch intent is delivered once.
        result.success(pendingLink);
        pendingLink = null;
      } else if ("share".equals(call.method)) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(
            Intent.EXTRA_TEXT,
            call.argument("text") != null ? (String) call.argument("text") : ""
        );
        startActivity(Intent.createChooser(share, call.argument("title")));
        result.success(true);
      } else {
        result.notImplemented();
      }
    });

    // Privacy events for Dart: "captured" with "screenshot" or "recording".
    privacy = new MethodChannel(
        engine.getDartExecutor().getBinaryMessenger(),
        "xy/privacy"
    );
    // A recording detected before the channel existed is reported now,
    // since the callback only fires when the state changes.
    if (recording) {
      privacy.invokeMethod("captured", "recording");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Blocks screenshots and screen recording of the app's window.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    // On a launch Dart may not be listening yet, so the Leave tap and the invite are stored for
    // Dart to pull with takeLeave and takeInvite.
    Intent intent = getIntent();
    if (intent != null && LiveAudioService.ACTION_LEAVE.equals(intent.getAction())) {
      pendingLeave = true;
    }
    pendingLink = inviteOf(intent);
    createNotificationChannels();
  }

  @Override
  public void onNewIntent(@NonNull Intent intent) {
    super.onNewIntent(intent);
    // For a running activity the Leave tap is pushed at once as "leave". It is not stored when
    // liveAudio is null.
    if (LiveAudioService.ACTION_LEAVE.equals(intent.getAction()) && liveAudio != null) {
      liveAudio.invokeMethod("leave", null);
    }
    String invite = inviteOf(intent);
    if (invite != null && links != null) {
      links.invokeMethod("invite", invite);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Screenshot (SDK 34) and screen recording (SDK 35) callbacks; failures are ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        registerScreenCaptureCallback(getMainExecutor(), (Activity.ScreenCaptureCallback) screenshotCallback);
      } catch (Exception ignored) {
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      try {
        // addScreenRecordingCallback returns the current state, so a recording already under way
        // when the activity starts is reported too.
        recordingChanged(
            getWindowManager()
                .addScreenRecordingCallback(
                    getMainExecutor(),
                    recordingCallback
                )
        );
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void onStop() {
    // Unregistering here mirrors onStart, so capture events arrive only while the activity is
    // started.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenshotCallback);
      } catch (Exception ignored) {
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      try {
        getWindowManager()
            .removeScreenRecordingCallback(recordingCallback);
      } catch (Exception ignored) {
      }
    }
    super.onStop();
  }

  /** Reports "recording" only when recording starts, not again while it continues. */
  private void recordingChanged(int state) {
    // Any state other than VISIBLE counts as not recording.
    boolean on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        && state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
    // With privacy still null the event is not sent here, but recording stays true so
    // configureFlutterEngine can report it.
    if (on && !recording && privacy != null) {
      privacy.invokeMethod("captured", "recording");
    }
    recording = on;
  }
}
