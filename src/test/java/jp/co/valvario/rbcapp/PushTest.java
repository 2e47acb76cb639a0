/*
 * Robolectric tests that feed push messages and token changes into SpAppMessagingService, then
 * follow each posted notification's tap through the app's screens and check what reaches the test
 * server. receive builds the message, delivers it, and looks the notification up by the id the
 * service stored under LAST_NOTIFICATION_ID. tapped reads back the Intent inside the
 * notification's PendingIntent, so routing can be checked without launching anything.
 * registeredUser seeds both the preferences and the server, so start-up paths treat the app as set
 * up. row looks for server records by field value. User and push ids carry a System.nanoTime
 * suffix so that records from other tests never match.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * One application context and its NotificationManager serve every helper, so notifications
     * posted by one receive call stay visible to later lookups in the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);

    /** What the push host does: the app's own service receives the message. */
    private Notification receive(String data, String message) {
        Bundle b = new Bundle();
        // Null arguments leave the key out entirely, which is how messageFallbacksIdsAndChannels
        // sends a message with no data or no text.
        if (data != null) b.putString("data", data);
        if (message != null) b.putString("message", message);
        // setupService creates the service and runs onCreate; onMessageReceived is then called
        // directly, in place of the push delivery path.
        Robolectric.setupService(SpAppMessagingService.class).onMessageReceived(new RemoteMessage(b));
        // The service records the id it used, so reading it back finds the notification just
        // posted; 0 is returned when nothing was stored.
        int id = SpAppPref.getPref(context).getInt("LAST_NOTIFICATION_ID", 0);
        return shadowOf(nm).getNotification(id);
    }

    private static Intent tapped(Notification n) {
        // contentIntent is a PendingIntent; its shadow exposes the wrapped Intent with its
        // component and extras.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** A registered user who has finished setup, so Splash goes on to Home. */
    private String registeredUser() {
        String userId = "push-" + System.nanoTime();
        // Writing HAS_FIRST_SETTING as "1" and HAS_LOG_AGREEMENT as true is what lets Splash skip
        // setup; USER_KEY comes from the server so later requests authenticate as this user.
        SpAppPref.getPref(context).edit().putString("USER_ID", userId)
                .putString("USER_KEY", AppTestRunner.server().addUser(userId))
                .putString("HAS_FIRST_SETTING", "1").putBoolean("HAS_LOG_AGREEMENT", true).commit();
        return userId;
    }

    private static Map<String, String> row(String kind, String key, String value) {
        for (Map<String, String> r : AppTestRunner.server().records(kind)) {
            // String.valueOf turns a missing field into the text "null" instead of throwing, so
            // rows without the key simply do not match; the first match wins.
            if (value.equals(String.valueOf(r.get(key)))) return r;
        }
        return null;
    }

    private static Intent nextStarted(Activity a, Class<?> wanted) {
        Intent next;
        // getNextStartedActivity consumes each Intent, so Intents for other screens are dropped
        // while searching; null means the wanted screen was never started.
        while ((next = shadowOf(a).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && wanted.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    @Test
    public void pushReceived() {
        String userId = registeredUser();
        String pushId = "pid-" + System.nanoTime();
        Notification n = receive("{\"title\":\"お知らせ\",\"url\":\"in-app://history/\",\"id\":\"" + pushId + "\"}",
                "本文");

        // Posting on rbc_push_v2 also requires that channel to exist on the manager, so both are
        // checked.
        assertEquals("rbc_push_v2", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("rbc_push_v2"));
        assertEquals("お知らせ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本文", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap opens Splash with the target and push id
        Intent tap = tapped(n);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("in-app://history/", tap.getStringExtra("target"));
        assertEquals(pushId, tap.getStringExtra(SplashActivity.INTENT_EXTRA_KEY_ID));

        // Splash logs the push and hands the target to Home
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Splash starts Home only after background work, so the loop idles 500 ms per round; peek
        // does not consume, leaving the Intent for the next line.
        Waits.until(() -> {
            Waits.idleFor(500);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("in-app://history/", home.getStringExtra("target"));
        // The access log row is written asynchronously and may arrive after Home has started,
        // hence the separate wait.
        Waits.until(() -> row("access_log", "param", pushId) != null);
        Map<String, String> log = row("access_log", "param", pushId);
        assertEquals("PUSH通知", log.get("action"));
        assertEquals(userId, log.get("uuid"));

        // Home opens the target
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertNotNull(nextStarted(main, NotificationHistoryActivity.class));
    }

    @Test
    public void livePushOpensTheDialogWhileTheAppRunsAndSplashOtherwise() {
        registeredUser();
        String pushId = "live-" + System.nanoTime();
        // The home_youtube url routes the tap to DialogMessagingActivity, and the id travels under
        // "push_id" rather than Splash's key.
        Intent tap = tapped(receive("{\"url\":\"in-app://home_youtube/\",\"id\":\"" + pushId + "\"}", "配信中"));
        assertEquals(DialogMessagingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(pushId, tap.getStringExtra("push_id"));

        CustomApplication app = (CustomApplication) context;
        // With setLaunchedApp(true) the trampoline forwards to the in-app dialog; the same tap
        // Intent is reused below with false to reach the other branch.
        app.setLaunchedApp(true);
        Activity trampoline = Robolectric.buildActivity(DialogMessagingActivity.class, tap).setup().get();
        // The trampoline finishes itself as soon as it has forwarded the Intent.
        assertTrue(trampoline.isFinishing());
        Intent dialogIntent = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(CallPushDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        assertEquals("in-app://home_youtube/", dialogIntent.getStringExtra("target"));
        assertEquals(pushId, dialogIntent.getStringExtra("push_id"));

        // The notice shows; OK opens Home with the target and logs the push
        CallPushDialogActivity dialogScreen = Robolectric.buildActivity(CallPushDialogActivity.class, dialogIntent)
                .setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is not finished synchronously, so the test waits until the
        // screen finishes before reading the started Intent.
        Waits.until(dialogScreen::isFinishing);
        Intent home = shadowOf(dialogScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("in-app://home_youtube/", home.getStringExtra("target"));
        Waits.until(() -> row("access_log", "param", pushId) != null);

        // Not running: the tap goes to Splash, which logs the push under its own key
        app.setLaunchedApp(false);
        trampoline = Robolectric.buildActivity(DialogMessagingActivity.class, tap).setup().get();
        Intent splash = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("in-app://home_youtube/", splash.getStringExtra("target"));
        assertEquals(pushId, splash.getStringExtra(SplashActivity.INTENT_EXTRA_KEY_ID));
    }

    @Test
    public void cancellingTheLiveNoticeJustCloses() {
        // A hand-built Intent is enough here because the cancel path only reads its extras to show
        // the dialog.
        Intent intent = new Intent(context, CallPushDialogActivity.class)
                .putExtra("target", "in-app://home_youtube/").putExtra("push_id", "x");
        CallPushDialogActivity screen = Robolectric.buildActivity(CallPushDialogActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Waits.until(screen::isFinishing);
        // Cancel finishes the screen without starting anything and without sending a log.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void messageFallbacksIdsAndChannels() {
        // The old channel is removed; a message without title, text or url still posts
        NotificationChannel old = new NotificationChannel("rbc_push", "old", NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(old);
        // Seeding 98 shows the counter: this receive uses 99, and the next one wraps to 1 rather
        // than 100.
        SpAppPref.getPref(context).edit().putInt("LAST_NOTIFICATION_ID", 98).commit();
        // url "/" gives no target extra, a null message gives empty text, and a missing title
        // falls back to "RBC".
        Notification n = receive("{\"url\":\"/\"}", null);
        assertNull(nm.getNotificationChannel("rbc_push"));
        assertEquals(99, SpAppPref.getPref(context).getInt("LAST_NOTIFICATION_ID", 0));
        assertEquals("RBC", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapped(n);
        assertFalse(tap.hasExtra("target"));

        // After 99 the id wraps to 1, and each notification keeps its own target
        Notification next = receive("{\"url\":\"in-app://news/\",\"id\":\"7\"}", "x");
        assertEquals(1, SpAppPref.getPref(context).getInt("LAST_NOTIFICATION_ID", 0));
        assertEquals("in-app://news/", tapped(next).getStringExtra("target"));
        // Notification 99 still exists and keeps its own Intent, so a new notification's
        // PendingIntent does not overwrite an earlier one's extras.
        assertFalse(tapped(shadowOf(nm).getNotification(99)).hasExtra("target"));
        // Both notifications, ids 99 and 1, are still posted.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        // A message with no data at all still posts, under the app name
        assertEquals("RBC", receive(null, "本文").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newPushToken() {
        String userId = registeredUser();
        SpAppMessagingService service = Robolectric.setupService(SpAppMessagingService.class);
        // For a registered user the new token is stored, then sent as a push row with status 1 and
        // citycode 4720100, since this test writes no PUSH_CITY_CODE.
        service.onNewToken("token-" + userId);

        SharedPreferences pref = SpAppPref.getPref(context);
        assertEquals("token-" + userId, pref.getString("PUSH_TOKEN", ""));
        Map<String, String> push = row("push", "user_id", userId);
        assertEquals("token-" + userId, String.valueOf(push.get("token")));
        assertEquals("1", String.valueOf(push.get("status")));
        assertEquals("4720100", String.valueOf(push.get("citycode")));
        assertEquals("1", pref.getString("PUSH_STATUS", ""));
    }

    @Test
    public void tokenIsOnlySentForARegisteredUserAndOnlyWhenNew() {
        // Not registered: kept, not sent
        String token = "solo-" + System.nanoTime();
        // With no USER_ID stored the token is only kept locally, so no push row with it exists.
        Robolectric.setupService(SpAppMessagingService.class).onNewToken(token);
        assertEquals(token, SpAppPref.getPref(context).getString("PUSH_TOKEN", ""));
        assertNull(row("push", "token", token));

        // The same token again sends nothing
        String userId = registeredUser();
        SpAppMessagingService service = Robolectric.setupService(SpAppMessagingService.class);
        // The token equals the stored PUSH_TOKEN, so nothing is sent even though a user is now
        // registered.
        service.onNewToken(token);
        assertNull(row("push", "user_id", userId));
    }
}
