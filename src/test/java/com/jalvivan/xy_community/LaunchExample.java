/*
 * Opens the app from a deep link and prints each step rather than asserting anything. Dart takes
 * the invite and starts live audio, and the requested service is then run by hand. The
 * notification's first action is delivered back to the activity, and Dart finally stops the
 * session; each step needs the one before it.
 */
package com.jalvivan.xy_community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user would: Robolectric plays Android and the Flutter stand-in plays Dart.
 * mvn -B -q test -Dtest=LaunchExample [-Dlink=xy://invite/handle]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    // Without -Dlink, the default invite link is used.
    String link = System.getProperty("link", "xy://invite/@XY_Friend");
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // Matches the link against the manifest's filters; a scheme or host that no activity declares
    // gives null.
    ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
    if (target == null) {
      System.out.println("No activity of the app opens " + link);
      return;
    }
    // Makes the intent explicit so buildActivity launches the activity the manifest chose.
    view.setClassName(app, target.activityInfo.name);
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, view).setup();
    DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
    System.out.println("Opened " + link + ", invite: " + dart.call("xy/links", "takeInvite", null).value);

    // Robolectric only records the start request, so the next lines create the service and run
    // onStartCommand with flags 0 and start id 1.
    dart.call("xy/live_audio", "start", Map.of("title", "XY live", "text", "Talking with friends", "mic", true));
    Intent start = shadowOf(app).getNextStartedService();
    LiveAudioService service =
        Robolectric.buildService(LiveAudioService.class, start).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    System.out.println("Live notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
        + " | " + notification.extras.getString(Notification.EXTRA_TEXT)
        + " | [" + notification.actions[0].title + "]");

    // Delivers the action's saved intent to onNewIntent, as tapping it would, so whatever the app
    // pushes to Dart lands in dart.received.
    activity.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
    System.out.println("Dart received: " + dart.received);

    dart.call("xy/live_audio", "stop", null);
    // getNextStoppedService holds the stop request from the call above; the running types should
    // then print 0.
    System.out.println("Stopped: " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName()
        + ", foreground types " + LiveAudioService.Companion.getRunningTypes());
  }
}
