/*
 * Robolectric tests for MainActivity and LiveAudioService. Each test plays Dart through
 * DartExecutor.call on the xy/live_audio and xy/links channels and reads what the app pushed back
 * in received. It plays Android through shadows that record started services and activities,
 * permission requests and notifications, and replays the system's side by running the requested
 * service, delivering new intents or firing screen-capture callbacks. Launches go through the
 * manifest, so the intent filters are tested as well.
 */
package com.jalvivan.xy_community;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** The service's session and the system's recording state outlive a test: both end with it. */
  @After
  public void endSession() throws Exception {
    LiveAudioService.Companion.stop(app);
    // Resets recording to hidden so that the next test's recording(true) counts as a change.
    recording(false);
  }

  /** Launches MainActivity for an intent, as the manifest resolves it. */
  private ActivityController<MainActivity> launch(Intent intent) {
    // resolveActivity gives null for an intent that no manifest filter matches, and this line then
    // throws, so callers must pass matching intents.
    intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private ActivityController<MainActivity> launch() {
    return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  private static Intent invite(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  private static DartExecutor dart(ActivityController<MainActivity> activity) {
    return activity.get().getFlutterEngine().getDartExecutor();
  }

  private static Object call(ActivityController<MainActivity> activity, String channel, String method, Object args) {
    DartExecutor.Message answer = dart(activity).call(channel, method, args);
    // Success gives its value and any other answer gives the method name, so start gives true
    // while an unknown method gives "notImplemented".
    return "success".equals(answer.method) ? answer.value : answer.method;
  }

  /** Android's part: runs the service that the app asked to start, or null when it asked none. */
  private LiveAudioService startedService() {
    // Taking the next request consumes it, so each start request is run at most once and null
    // means no new one since the last check.
    Intent intent = shadowOf(app).getNextStartedService();
    return intent == null ? null
        : Robolectric.buildService(LiveAudioService.class, intent).create().startCommand(0, 1).get();
  }

  private static Notification shown(LiveAudioService service) {
    // The notification last passed to startForeground on this service, not ones posted later
    // through NotificationManager.
    return shadowOf(service).getLastForegroundNotification();
  }

  @Test
  public void launchSecuresTheWindowAndCreatesTheChannels() {
    MainActivity activity = launch().get();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals("Messages and invitations", nm.getNotificationChannel("xy_messages").getName());
    assertEquals("Calls", nm.getNotificationChannel("xy_calls").getName());
  }

  @Test
  public void channelsGetArabicNamesOnlyWhenFirstCreated() {
    // Channels created under Arabic keep their names after the English launch, which shows that a
    // later creation does not rename them.
    RuntimeEnvironment.setQualifiers("ar");
    launch();
    RuntimeEnvironment.setQualifiers("en");
    launch();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    assertEquals("الرسائل والدعوات", nm.getNotificationChannel("xy_messages").getName());
    assertEquals("المكالمات", nm.getNotificationChannel("xy_calls").getName());
  }

  @Test
  public void startRunsTheLiveNotificationInTheForegroundWithDefaults() {
    ActivityController<MainActivity> activity = launch();
    // Null arguments give the defaults checked below: title "XY", empty text and a "Leave" action.
    assertEquals(true, call(activity, "xy/live_audio", "start", null));
    LiveAudioService service = startedService();
    Notification notification = shown(service);
    assertEquals(LiveAudioService.CHANNEL, notification.getChannelId());
    assertEquals("XY", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Leave", notification.actions[0].title.toString());
    assertNotNull(notification.getSmallIcon().loadDrawable(service));
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // RECORD_AUDIO is not granted, so only media playback is declared.
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, LiveAudioService.Companion.getRunningTypes());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions[0]);
    // The preference in "xy" marks the request as made, and notificationPermissionIsAskedOnce
    // relies on it.
    assertTrue(app.getSharedPreferences("xy", 0).getBoolean("asked_notifications", false));
  }

  @Test
  public void notificationPermissionIsAskedOnce() {
    call(launch(), "xy/live_audio", "start", null);
    ActivityController<MainActivity> second = launch();
    call(second, "xy/live_audio", "start", null);
    // The second activity finds the flag set, so it records no request.
    assertNull(shadowOf(second.get()).getLastRequestedPermission());
  }

  @Test
  public void laterStartsUpdateInPlaceAndAddTheMicrophoneOnlyWhenGranted() {
    ActivityController<MainActivity> activity = launch();
    // mic true without RECORD_AUDIO still gives playback only, and a repeat does not change that.
    call(activity, "xy/live_audio", "start", Map.of("title", "Room", "mic", true));
    LiveAudioService service = startedService();
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, LiveAudioService.Companion.getRunningTypes());

    call(activity, "xy/live_audio", "start", Map.of("title", "Still denied", "mic", true));
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, LiveAudioService.Companion.getRunningTypes());

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    call(activity, "xy/live_audio", "start", Map.of("title", "Speaking", "text", "on air", "mic", true));
    // Null here means no new start request was made: once RECORD_AUDIO is granted, the running
    // service is updated in place and its types widen to playback plus microphone.
    assertNull(startedService());
    assertEquals("Speaking", shown(service).extras.getString(Notification.EXTRA_TITLE));
    int both = FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | FOREGROUND_SERVICE_TYPE_MICROPHONE;
    assertEquals(both, LiveAudioService.Companion.getRunningTypes());

    // mic false does not drop the microphone type; the new title is read from the notification
    // posted under NOTIFICATION_ID.
    call(activity, "xy/live_audio", "start", Map.of("title", "Muted", "mic", false));
    assertEquals(both, LiveAudioService.Companion.getRunningTypes());
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(LiveAudioService.NOTIFICATION_ID);
    assertEquals("Muted", posted.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void stopTearsTheServiceDown() {
    ActivityController<MainActivity> activity = launch();
    call(activity, "xy/live_audio", "start", null);
    // The service must actually run so that stop has something to stop.
    startedService();
    assertEquals(true, call(activity, "xy/live_audio", "stop", null));
    assertEquals(LiveAudioService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(0, LiveAudioService.Companion.getRunningTypes());
    // After a stop, start requests a fresh service again.
    call(activity, "xy/live_audio", "start", null);
    assertNotNull(startedService());
  }

  @Test
  public void leaveReachesDart() {
    ActivityController<MainActivity> activity = launch();
    call(activity, "xy/live_audio", "start", null);
    // actions[0] is the Leave action; getSavedIntent gives the intent inside its PendingIntent.
    Intent leave = shadowOf(shown(startedService()).actions[0].actionIntent).getSavedIntent();

    activity.newIntent(leave);
    DartExecutor.Message pushed = dart(activity).received.get(0);
    // A running activity pushes leave to Dart at once, with null arguments.
    assertEquals("xy/live_audio leave null", pushed.toString());

    // When the same intent launches a new activity, takeLeave answers true once and then false.
    ActivityController<MainActivity> launched = launch(leave);
    assertEquals(true, call(launched, "xy/live_audio", "takeLeave", null));
    assertEquals(false, call(launched, "xy/live_audio", "takeLeave", null));
  }

  @Test
  public void inviteLinksGiveTheHandle() {
    // "@Alice_01" gives "alice_01": the @ is dropped and the letters are lowercased, and the
    // invite can be taken only once.
    ActivityController<MainActivity> activity = launch(invite("xy://invite/@Alice_01"));
    assertEquals("alice_01", call(activity, "xy/links", "takeInvite", null));
    assertNull(call(activity, "xy/links", "takeInvite", null));

    // For a running activity the handle is pushed instead; "bob.smith" shows a dot is accepted.
    activity.newIntent(invite("xy://invite/bob.smith"));
    assertEquals("xy/links invite bob.smith", dart(activity).received.get(0).toString());
  }

  @Test
  public void invalidInvitesGiveNothing() {
    // Rejected cases: "abc", a hyphen, a host other than invite, and an ACTION_SEND intent; the
    // empty received list shows that none reached Dart.
    assertNull(call(launch(invite("xy://invite/abc")), "xy/links", "takeInvite", null));
    ActivityController<MainActivity> activity = launch();
    for (String link : List.of("xy://invite/ab-cd", "xy://other/abcd")) {
      activity.newIntent(invite(link));
    }
    activity.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("xy://invite/abcd")));
    assertTrue(dart(activity).received.isEmpty());
  }

  @Test
  public void shareOpensTheChooser() {
    ActivityController<MainActivity> activity = launch();
    assertEquals(true, call(activity, "xy/links", "share", Map.of("text", "join me", "title", "Invite")));
    Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Invite", chooser.getStringExtra(Intent.EXTRA_TITLE));
    // This typed getParcelableExtra overload needs API 33 or later.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void unknownMethodsAreNotImplemented() {
    ActivityController<MainActivity> activity = launch();
    // A registered channel answers notImplemented for names it does not handle.
    assertEquals("notImplemented", call(activity, "xy/live_audio", "pause", null));
    assertEquals("notImplemented", call(activity, "xy/links", "open", null));
  }

  /** Plays the system's screenshot notice through Android's own callback classes. */
  private static void screenshot(MainActivity activity) throws Exception {
    // The reads rely on private field names of Android's framework classes, so they must match the
    // SDK Robolectric runs.
    Object handler = field(android.app.Activity.class, "mScreenCaptureCallbackHandler").get(activity);
    Object observer = field(handler.getClass(), "mObserver").get(handler);
    observer.getClass().getMethod("onScreenCaptured").invoke(observer);
    // Idling the main looper runs the callbacks posted to it before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Plays the system's screen-recording notice through Android's own callback classes. */
  private static void recording(boolean visible) throws Exception {
    // getInstance is not public, hence setAccessible.
    Class<?> callbacks = Class.forName("android.view.ScreenRecordingCallbacks");
    Method getInstance = callbacks.getDeclaredMethod("getInstance");
    getInstance.setAccessible(true);
    Object notifier = field(callbacks, "mCallbackNotifier").get(getInstance.invoke(null));
    notifier.getClass().getMethod("onScreenRecordingStateChanged", boolean.class).invoke(notifier, visible);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Field field(Class<?> type, String name) throws Exception {
    // getDeclaredField sees only the class's own fields, which is why Activity.class is passed
    // rather than MainActivity.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  @Test
  public void screenshotsAndRecordingsAreReported() throws Exception {
    ActivityController<MainActivity> activity = launch();
    screenshot(activity.get());
    // Two visible notices give one event and a hidden one gives none, so only a change to visible
    // is reported; hidden then visible again makes the third event.
    recording(true);
    recording(true);
    assertEquals("[xy/privacy captured screenshot, xy/privacy captured recording]",
        dart(activity).received.toString());
    recording(false);
    recording(true);
    assertEquals(3, dart(activity).received.size());
  }
}
