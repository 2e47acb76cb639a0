/*
 * Robolectric tests start SplashActivity from several kinds of intent and check which screen it
 * opens, what extras it passes on, what the stub server recorded and which analytics user
 * properties are set. The AnalyticsRecorder shadow turns setUserProperty into a write into a
 * static map, cleared before each test. launch builds Splash and polls until it starts an activity
 * or shows a new dialog, then returns the started intent, or null if a dialog appeared.
 * returningUser writes the prefs of a user the server knows, and the static dialog, message, ok
 * and row helpers are shared with SetupTest. After each test, the overridden server files are
 * reset.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mylib.MySplashUtils;
import stub.StubServer;

/** Jobs 1 (start), 26 (splash image) and 27 (analytics user properties). */
@RunWith(AppTestRunner.class)
@Config(shadows = StartTest.AnalyticsRecorder.class)
public class StartTest {

    /** Keeps the user properties the app sets (there is no analytics backend here). */
    @Implements(FirebaseAnalytics.class)
    public static class AnalyticsRecorder {
        /**
         * Static because the shadow instance belongs to one analytics object, while tests read the
         * values afterwards; for the same name, the last value set wins.
         */
        static final Map<String, String> PROPERTIES = new HashMap<>();

        @Implementation
        protected void setUserProperty(String name, String value) {
            PROPERTIES.put(name, value);
        }
    }

    /**
     * One stub server shared by all tests in both classes; records therefore pile up across tests,
     * which is why lookups use random ids.
     */
    static final StubServer SERVER = AppTestRunner.server();
    private final Application app = RuntimeEnvironment.getApplication();
    private SplashActivity splash;

    private SharedPreferences pref() {
        return SpAppPref.getPref(app);
    }

    /** Asserts that the intent opens the screen c, and hands it on. */
    static Intent opens(Class<?> c, Intent intent) {
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Before
    public void clearProperties() {
        AnalyticsRecorder.PROPERTIES.clear();
    }

    @After
    public void restoreServerData() {
        // Putting null for each file overridden by a test keeps one test's server answers from
        // reaching the next.
        SERVER.put("version_info_android.json", null);
        SERVER.put("priority_flag.json", null);
        SERVER.put("splash.json", null);
    }

    @Test
    public void firstStartRegistersTheUserAndOpensFirstSetup() {
        // Both live flags are 1; the extras below show that uliza is passed as live and youtube as
        // not.
        SERVER.put("priority_flag.json", "{\"uliza\":1,\"youtube\":1}");
        // The launcher intent, as the home screen would send it, with no stored user.
        Intent next = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        opens(SettingFirstActivity.class, next);
        // uliza wins when both are live
        assertTrue(next.getBooleanExtra("is_uliza_live", false));
        assertFalse(next.getBooleanExtra("is_youtube_live", true));
        // the key the server issued is stored with the new id
        String id = pref().getString("USER_ID", "");
        Map<String, String> user = row("user", "id", id);
        assertEquals(user.get("key"), pref().getString("USER_KEY", ""));
        // Joining the two fields expects "1/" followed by the device OS release, so both must
        // match in one assertion.
        assertEquals("1/" + Build.VERSION.RELEASE, user.get("app_version") + "/" + user.get("os_version"));
        AppModel model = ((CustomApplication) app).getModel();
        // Entries in the prefecture list are arrays; the one at index 46 has its name at [1].
        assertEquals("沖縄県", model.getPrefList().get(46)[1]);
        assertTrue(model.getCityList().stream().anyMatch(c -> c[0].equals("4720100")));
        // The access log is written asynchronously, so the test polls until the row exists.
        Waits.until(() -> row("access_log", "uuid", id) != null);
        assertEquals("アプリ初回起動", row("access_log", "uuid", id).get("action"));
        // no analytics properties before the log agreement
        assertTrue(AnalyticsRecorder.PROPERTIES.isEmpty());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterStartOpensHomePassingThePushTargetAndSetsTheUserProperties() {
        // The stored versions match the current ones, so no user update is sent.
        String id = returningUser(1, Build.VERSION.RELEASE);
        // CITY is left empty, so the app must look up the city name from CITY_CODE in the loaded
        // list.
        pref().edit().putString("GENDER_KEY", "1").putString("AGE", "40")
                .putString("CITY_CODE", "4720500").putString("CITY", "").commit();
        String pushId = "push-" + UUID.randomUUID();
        // as the push notification builds it
        Intent next = launch(splashIntent()
                .putExtra("target", "in-app://prize/7").putExtra("pish_id", pushId));
        opens(MainActivity.class, next);
        assertEquals("in-app://prize/7", next.getStringExtra("target"));
        Waits.until(() -> row("access_log", "param", pushId) != null);
        assertEquals("PUSH通知", row("access_log", "param", pushId).get("action"));
        // versions unchanged: no upd_user
        assertEquals("", row("user", "id", id).get("app_version"));
        // job 27: from the stored profile, the city name looked up in the loaded list
        assertEquals("女性", AnalyticsRecorder.PROPERTIES.get("app_gender"));
        // GENDER_KEY "1" becomes "女性", and AGE "40" becomes "35-44".
        assertEquals("35-44", AnalyticsRecorder.PROPERTIES.get("app_age"));
        assertEquals("宜野湾市", AnalyticsRecorder.PROPERTIES.get("app_city"));

        // the other ways a target comes in: the prize URL scheme and the app links
        returningUser(1, Build.VERSION.RELEASE);
        assertEquals("in-app://prize/5",
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("rbcapp://prize?id=5"))).getStringExtra("target"));
        returningUser(1, Build.VERSION.RELEASE);
        assertEquals("in-app://sp_prize/", launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(SpAppURL.RBC_APP_LINKS1 + "?type=sp_prize"))).getStringExtra("target"));
    }

    @Test
    public void missingAgreementOpensUserInfoBeforeHomeAndDropsTheTarget() {
        returningUser(1, Build.VERSION.RELEASE);
        pref().edit().putBoolean("HAS_LOG_AGREEMENT", false).putString("GENDER_KEY", "1").commit();
        Intent next = launch(splashIntent().putExtra("target", "in-app://prize/7"));
        opens(SettingUserInfoActivity.class, next);
        // With the agreement missing, Splash opens the user-info screen in agreement mode and
        // drops the push target.
        assertTrue(next.getBooleanExtra("versionup", false));
        assertNull(next.getStringExtra("target"));
        assertTrue(AnalyticsRecorder.PROPERTIES.isEmpty());
    }

    @Test
    public void startAfterAppOrOsVersionChangeUpdatesTheUser() {
        // The stored app version 0 differs from the current 1, so Splash updates the user and
        // stores APP_VERSION 1.
        String id = returningUser(0, Build.VERSION.RELEASE);
        opens(MainActivity.class, launch(splashIntent()));
        assertEquals("1", row("user", "id", id).get("app_version"));
        assertEquals(1, pref().getInt("APP_VERSION", -1));

        // The stored OS version differs from the device's, so os_version is updated on the server
        // and in prefs.
        String id2 = returningUser(1, "4.4");
        launch(splashIntent());
        assertEquals(Build.VERSION.RELEASE, row("user", "id", id2).get("os_version"));
        assertEquals(Build.VERSION.RELEASE, pref().getString("OS_VERSION", ""));
    }

    @Test
    public void higherRequiredVersionShowsTheUpdateDialogAndGoesNoFurther() {
        // A required version of 2 is above the app version 1 the other tests expect, so Splash
        // shows the update dialog.
        SERVER.put("version_info_android.json", "{\"required_version\":2,\"update_url\":\"https://www.broadcaster.example/app/\","
                + "\"title\":\"更新のお願い\",\"message\":\"新しい版があります\",\"btn_text\":\"更新する\"}");
        // launch returns null because a dialog appeared and no activity was started.
        assertNull(launch(splashIntent()));
        assertEquals("新しい版があります", message());
        assertEquals("更新する", ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Even after 3 seconds, nothing is started and no user is registered, so Splash really
        // stops at the dialog.
        Waits.idleFor(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("", pref().getString("USER_ID", ""));

        ok();
        // OK on the update dialog opens the update_url from the server answer and finishes Splash.
        assertEquals("https://www.broadcaster.example/app/", shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failingServerShowsTheErrorDialogWhoseOkOpensHome() {
        // a broken answer, an answer without required_version, and (null) a rejected upd_user
        for (String info : new String[]{"<html>503</html>", "{}", null}) {
            // Each of the three cases has to end in the same network error dialog, whose OK opens
            // home.
            SERVER.put("version_info_android.json", info);
            if (info == null) {
                returningUser(0, Build.VERSION.RELEASE);
                // A wrong key makes the server reject the update sent for version 0.
                pref().edit().putString("USER_KEY", "wrong").commit();
            }
            assertNull(launch(splashIntent()));
            assertEquals(app.getString(R.string.msg_network_ng_4), message());
            ok();
            opens(MainActivity.class, shadowOf(splash).getNextStartedActivity());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void splashImageIsFetchedOnceADayAndShownAtTheNextStart() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // The entry is valid from an hour before now to an hour after, so it is current whenever
        // the test runs.
        SERVER.put("splash.json", "[{\"splash_id\":\"1\",\"img_url\":\"{APP_URL}public_html/uploads/splash/newyear.png\","
                + "\"start_date\":\"" + f.format(new Date(now - 3600000)) + "\",\"end_date\":\"" + f.format(new Date(now + 3600000)) + "\"}]");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        // MainActivity fetches the splash list and stores the image; the test polls until a
        // current path exists.
        Waits.until(() -> MySplashUtils.getNowSplashImagePath() != null);
        // not fetched again the same day (an empty list would drop the image)
        SERVER.put("splash.json", "[]");
        home.pause().resume();
        long resumed = System.currentTimeMillis();
        // After resuming, the test waits over 500 ms so a second fetch, if any, could replace the
        // list with the empty one.
        Waits.until(() -> System.currentTimeMillis() - resumed > 500);
        home.pause().stop().destroy();

        returningUser(1, Build.VERSION.RELEASE);
        launch(splashIntent());
        ImageView image = splash.findViewById(R.id.splashView);
        // The next Splash start shows the image stored earlier, checked by its bitmap width.
        assertEquals(90, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    // ------------------------------------------------------------------ helpers

    private Intent splashIntent() {
        return new Intent(app, SplashActivity.class);
    }

    /** A user the server knows, with the settings done and the versions given stored. */
    private String returningUser(int appVersion, String osVersion) {
        // The random suffix keeps this user's server rows apart from those of other tests.
        String id = "start-" + UUID.randomUUID();
        pref().edit().putString("USER_ID", id).putString("USER_KEY", SERVER.addUser(id))
                .putInt("APP_VERSION", appVersion).putString("OS_VERSION", osVersion)
                .putString("HAS_FIRST_SETTING", "1").putBoolean("HAS_LOG_AGREEMENT", true)
                .putString("PUSH_TOKEN", "token-" + id).commit();
        return id;
    }

    /** Starts Splash with the intent given; runs it until it opens a screen (returned) or shows a dialog. */
    private Intent launch(Intent intent) {
        // Remembers the dialog from before, so a dialog left from an earlier launch is not
        // mistaken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Waits.until(() -> {
            Waits.idleFor(500);
            // peek leaves the intent queued; the getNext call after the wait takes it, and returns
            // null if a dialog ended the wait.
            return shadowOf(splash).peekNextStartedActivity() != null || (dialog() != null && dialog() != before);
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The dialog showing now, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog also returns dismissed dialogs, so isShowing filters those out.
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the showing dialog's positive button (AppCompat's or the platform's). */
    static void ok() {
        // AppCompat's and the platform's AlertDialog are unrelated classes, so each needs its own
        // cast to reach the button.
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        Waits.idleFor(100);
    }

    /** The message of the dialog showing now. */
    static String message() {
        // Expects a showing dialog; with none, dialog() is null and this throws.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest row of kind whose field has the value, or null. */
    static Map<String, String> row(String kind, String field, String value) {
        // reduce keeps the last matching record; calling equals on value means records lacking the
        // field never match.
        return SERVER.records(kind).stream().filter(r -> value.equals(r.get(field))).reduce((a, b) -> b).orElse(null);
    }
}
