/*
 * Robolectric tests for the settings menu, notification settings, home slide choice and version-up
 * survey screens. Each test checks which screen a tap starts, what the screen writes to
 * preferences, and which push rows the test server receives. user seeds the account, and next
 * asserts that each started Intent resolves. click and ok tap a view, then give posted work a
 * chance to run before the test reads results. offline makes requests to one path fail. After each
 * test the city list body and the default ProxySelector are reset, because both are process-wide
 * and would otherwise carry over into later tests.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Captured when the class loads, before any test swaps the selector, so restoreServer can put
     * the system default back.
     */
    static final ProxySelector DIRECT = ProxySelector.getDefault();

    @After
    public void restoreServer() {
        // Puts null back for city_list.json, which some tests replace with a broken or empty body.
        AppTestRunner.server().put("city_list.json", null);
        ProxySelector.setDefault(DIRECT);
    }

    /** Requests whose path contains part fail as on a device without a connection (until the test ends). */
    static void offline(String part) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().contains(part) ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /** Stores a registered user (and a push token when given) as the start-up leaves them. */
    private static SharedPreferences user(String id, String token) {
        SharedPreferences sp = SpAppPref.getPref(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor e = sp.edit()
                .putString("USER_ID", id)
                .putString("USER_KEY", AppTestRunner.server().addUser(id));
        // The token is optional because whether a push row is sent depends on a stored PUSH_TOKEN.
        if (token != null) {
            e.putString("PUSH_TOKEN", token);
        }
        // commit is synchronous, so the screen built next reads these values.
        e.commit();
        return sp;
    }

    private static Map<String, String> pushRow(String userId) {
        for (Map<String, String> row : AppTestRunner.server().records("push")) {
            // Returns the first push row for the user, or null when nothing was sent for them.
            if (userId.equals(row.get("user_id"))) {
                return row;
            }
        }
        return null;
    }

    private static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // the screen is declared, so Android would start it
        assertNotNull(a.getPackageManager().resolveActivity(i, 0));
        return i;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The condition is already true; the call only gives work posted by the click a chance to
        // run before the test reads the result.
        Waits.until(() -> true);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the dialog's OK button (its listener runs from a posted message). */
    private static void ok(Dialog d) {
        // Screens use both the platform AlertDialog and the AppCompat one; they are unrelated
        // classes, so each needs its own getButton cast.
        View b = d instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        b.performClick();
        Waits.until(() -> true);
    }

    // ------------------------------------------------------------------ job 10

    @Test
    public void settingsMenu() {
        user("settings-menu", null);
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putString("POINT_USER_NAME", "pt").commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0", ((TextView) a.findViewById(R.id.version_no)).getText().toString());

        click(a, R.id.item_setting_notification);
        assertEquals(SettingNotificationActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.item_setting_user_info);
        assertEquals(SettingUserInfoActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.item_setting_home_slide);
        assertEquals(SettingsHomeSlideActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.item_setting_notification_delivery_history);
        assertEquals(NotificationHistoryActivity.class.getName(), next(a).getComponent().getClassName());

        click(a, R.id.item_setting_point);
        Intent point = next(a);
        assertEquals(WebPointActivity.class.getName(), point.getComponent().getClassName());
        // The point page gets uuid from USER_ID and user_name from POINT_USER_NAME; without a name
        // only uuid is sent, as the next test shows.
        assertEquals(SpAppURL.URL_POINT_USER_PAGE + "?uuid=settings-menu&user_name=pt",
                point.getStringExtra(WebPointActivity.INTENT_ACTION_EXTRA_URL));

        // ids and urls pair up by index; the prize lottery page takes the user id appended
        // directly, with no query key.
        int[] ids = {R.id.item_setting_notification_msg_history, R.id.ticketBtn,
                R.id.item_setting_contact_from_rbc, R.id.item_terms_of_use, R.id.item_setting_rbc};
        String[] urls = {SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=settings-menu",
                SpAppURL.PRIZE_LOTTERY_PAGE + "settings-menu", SpAppURL.RENRAKUMOU + "?uuid=settings-menu",
                SpAppURL.TERMS_OF_USE, SpAppURL.RBC_WEB};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            Intent web = next(a);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra(WebActivity.INTENT_ACTION_EXTRA_URL));
        }
        // Tapping the terms of use item also logs an access row with action アプリ利用規約; it arrives
        // asynchronously, so the test waits for it.
        Waits.until(() -> AppTestRunner.server().records("access_log").stream().anyMatch(
                r -> "settings-menu".equals(r.get("uuid")) && "アプリ利用規約".equals(r.get("action"))));
    }

    @Test
    public void pointPageWithoutPointUserSendsOnlyTheUuid() {
        user("settings-point", null);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(a, R.id.item_setting_point);
        assertEquals(SpAppURL.URL_POINT_USER_PAGE + "?uuid=settings-point",
                next(a).getStringExtra(WebPointActivity.INTENT_ACTION_EXTRA_URL));
    }

    // ------------------------------------------------------------------ job 11

    private static SettingNotificationActivity notificationScreen() {
        SettingNotificationActivity a = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
        Spinner city = a.findViewById(R.id.setting_push_city_sp);
        // Waits until either the city list filled the spinner or a load error raised a dialog, so
        // this helper serves both the success and the failure tests.
        Waits.until(() -> city.getAdapter() != null || ShadowDialog.getLatestDialog() != null);
        return a;
    }

    @Test
    public void notificationSettings() {
        SharedPreferences sp = user("settings-notice", "tok-settings-notice");
        // Preset values: city 4720700, time position 2, Monday off and advisory on; the screen
        // must show all of them on opening.
        sp.edit().putString("PUSH_CITY_CODE", "4720700").putInt("TEIJI_TIME", 2)
                .putBoolean("TEIJI_MON", false).putBoolean("PUSH_ADVISORY", true).commit();
        SettingNotificationActivity a = notificationScreen();
        Spinner city = a.findViewById(R.id.setting_push_city_sp);
        Spinner time = a.findViewById(R.id.setting_teiji_time_sp);
        CheckBox mon = a.findViewById(R.id.setting_teiji_mon_cb);
        CheckBox warning = a.findViewById(R.id.setting_push_weather_warning_cb);
        CheckBox advisory = a.findViewById(R.id.setting_push_advisory_cb);
        // The saved city code selects the list entry whose displayed value is 石垣市.
        assertEquals("石垣市", ((KeyValuePair) city.getSelectedItem()).getValue());
        assertEquals(2, time.getSelectedItemPosition());
        assertFalse(mon.isChecked());
        assertTrue(advisory.isChecked());

        // Unticking the weather warning box also unticks advisory, so both go to the server as
        // false.
        warning.performClick();
        assertFalse(advisory.isChecked());
        // Position 2 in the city list is the city sent below as 4720100.
        city.setSelection(2);
        ((CheckBox) a.findViewById(R.id.setting_teiji_sun_cb)).performClick();
        click(a, R.id.setting_ok_btn);

        // The saved dialog appears only after the send finishes, so the push row can be read once
        // it shows.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Map<String, String> row = pushRow("settings-notice");
        assertEquals("tok-settings-notice", row.get("token"));
        assertEquals("4720100", row.get("citycode"));
        assertEquals("2", row.get("teiji_time"));
        // Sunday starts ticked and the tap turns it off; Monday stays off from the preset, and
        // Tuesday keeps its default of on.
        assertEquals("false", row.get("teiji_sun"));
        assertEquals("false", row.get("teiji_mon"));
        assertEquals("true", row.get("teiji_tue"));
        assertEquals("false", row.get("weather_push"));
        assertEquals("false", row.get("chuihou_push"));
        assertEquals("true", row.get("earthquake_push"));
        assertEquals("4720100", sp.getString("PUSH_CITY_CODE", ""));
        assertFalse(sp.getBoolean("TEIJI_SUN", true));
        assertFalse(sp.getBoolean("PUSH_WEATHER_WARNING", true));

        Dialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("設定情報を保存しました。", message(saved));
        ok(saved);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dailyBoxTicksAllDaysAndSaveWithoutTokenStaysLocal() {
        SharedPreferences sp = user("settings-notoken", null);
        SettingNotificationActivity a = notificationScreen();
        CheckBox daily = a.findViewById(R.id.setting_push_teiji_cb);
        CheckBox sat = a.findViewById(R.id.setting_teiji_sat_cb);
        // The first tap on the daily box leaves Saturday unticked, and the second tap, a second
        // later, ticks all days.
        daily.performClick();
        assertFalse(sat.isChecked());
        Waits.idleFor(1000);
        daily.performClick();
        assertTrue(sat.isChecked());
        ((CheckBox) a.findViewById(R.id.setting_push_tsunami_cb)).performClick();

        // The second OK button saves too; with no PUSH_TOKEN the settings and city code are only
        // stored locally and no push row is sent.
        click(a, R.id.setting_ok_btn2);
        assertEquals("設定情報を保存しました。", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(sp.getBoolean("PUSH_TSUNAMI", true));
        assertEquals("0110000", sp.getString("PUSH_CITY_CODE", ""));
        assertNull(pushRow("settings-notoken"));
    }

    @Test
    public void cityListErrorShowsDialogThatCloses() {
        // A body that does not parse makes the city load fail, so the screen shows
        // msg_network_ng_3, and OK closes it.
        AppTestRunner.server().put("city_list.json", "not json");
        SettingNotificationActivity a = notificationScreen();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.msg_network_ng_3), message(d));
        ok(d);
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveWithAnEmptyCityListKeepsTheSavedCity() {
        // An empty list leaves nothing to select, so saving keeps the city code already stored.
        AppTestRunner.server().put("city_list.json", "[]");
        SharedPreferences sp = user("settings-nocity", null);
        sp.edit().putString("PUSH_CITY_CODE", "4720700").commit();
        SettingNotificationActivity a = notificationScreen();
        click(a, R.id.setting_ok_btn);
        assertEquals("設定情報を保存しました。", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("4720700", sp.getString("PUSH_CITY_CODE", ""));
    }

    @Test
    public void saveAnswerAfterTheScreenIsLeftShowsNothing() {
        user("settings-left", "tok-settings-left");
        SettingNotificationActivity a = notificationScreen();
        // The paused executor holds the save's AsyncTask until after the screen finishes; the row
        // is still sent, but no dialog is shown on the finished screen.
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        click(a, R.id.setting_ok_btn);
        a.finish();
        held.runAll();
        Waits.until(() -> true);
        assertNotNull(pushRow("settings-left"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ------------------------------------------------------------------ job 12

    @Test
    public void homeSlideSetting() {
        SharedPreferences sp = user("settings-slide", null);
        // The stored value noa corresponds to spinner position 4; choosing position 5 stores
        // event.
        sp.edit().putString("HOME_SLIDE", "noa").commit();
        SettingsHomeSlideActivity a = Robolectric.buildActivity(SettingsHomeSlideActivity.class).setup().get();
        Spinner slide = a.findViewById(R.id.settingHomeSlide);
        assertEquals(4, slide.getSelectedItemPosition());
        slide.setSelection(5);
        click(a, R.id.settingHomeSlideOK);
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("設定情報を保存しました。", message(d));
        ok(d);
        assertTrue(a.isFinishing());
        assertEquals("event", sp.getString("HOME_SLIDE", ""));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("is_youtube_live", false);
        intent.putExtra("is_uliza_live", false);
        // MainActivity reads HOME_SLIDE and opens its pager on the matching page, position 5 for
        // event.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        c.windowFocusChanged(true);
        Waits.until(() -> true);
        assertEquals(5, ((ViewPager) c.get().findViewById(R.id.mainPager)).getCurrentItem());
    }

    // ------------------------------------------------------------------ job 13

    @Test
    public void versionUpSurvey() {
        SharedPreferences sp = user("settings-vup", "tok-settings-vup");
        SettingVersionUpActivity a = Robolectric.buildActivity(SettingVersionUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingVersionUpActivity.class)).setup().get();
        Button end = a.findViewById(R.id.setting_end_btn);
        Spinner age = a.findViewById(R.id.setting_first_age_sp);
        // End is enabled only once both an age and a gender are chosen.
        assertFalse(end.isEnabled());
        // Spinner position 31 is sent and stored as age 30.
        age.setSelection(31);
        Waits.until(() -> true);
        assertFalse(end.isEnabled());
        a.findViewById(R.id.radiobutton_woman).performClick();
        assertTrue(end.isEnabled());

        click(a, R.id.setting_end_btn);
        Waits.until(() -> ShadowDialog.getLatestDialog() != null);
        Map<String, String> row = pushRow("settings-vup");
        assertEquals("tok-settings-vup", row.get("token"));
        // Woman is sent as sex 2, man as 1. citycode 999999 is sent and also stored as
        // PUSH_CITY_CODE, and PUSH_STATUS becomes "1" after the send.
        assertEquals("2", row.get("sex"));
        assertEquals("30", row.get("age"));
        assertEquals("999999", row.get("citycode"));
        assertEquals(2, sp.getInt("ENQUETE_GENDER", 0));
        assertEquals(30, sp.getInt("ENQUETE_AGE", -1));
        assertEquals("999999", sp.getString("PUSH_CITY_CODE", ""));
        assertEquals("1", sp.getString("PUSH_STATUS", ""));

        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_after_enquete), message(d));
        // Only after OK does the screen start Home and finish.
        ok(d);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void versionUpPromptRowDisablesEndAndSkipOpensHome() {
        user("settings-vup-skip", "tok-settings-vup-skip");
        SettingVersionUpActivity a = Robolectric.buildActivity(SettingVersionUpActivity.class).setup().get();
        Button end = a.findViewById(R.id.setting_end_btn);
        Spinner age = a.findViewById(R.id.setting_first_age_sp);
        a.findViewById(R.id.radiobutton_man).performClick();
        assertFalse(end.isEnabled());
        // Position 5 is age 5, while position 30 is a prompt row that disables End again;
        // positions after it are shifted by one, so 31 is age 30.
        age.setSelection(5);
        Waits.until(() -> true);
        assertTrue(end.isEnabled());
        age.setSelection(30);
        Waits.until(() -> true);
        assertFalse(end.isEnabled());

        // Skip also sends the push row, but opens Home with no dialog; the row carries age 5, even
        // though the spinner was left on the prompt row.
        click(a, R.id.setting_ignore_btn);
        Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        Map<String, String> row = pushRow("settings-vup-skip");
        assertEquals("1", row.get("sex"));
        assertEquals("5", row.get("age"));
    }

    @Test
    public void versionUpSendFailureShowsTheErrorDialog() {
        user("settings-vup-off", "tok-settings-vup-off");
        // Only the token registration request fails, so skip shows msg_network_ng, OK finishes the
        // screen, and no row is stored.
        offline("reg_android_token");
        SettingVersionUpActivity a = Robolectric.buildActivity(SettingVersionUpActivity.class).setup().get();
        click(a, R.id.setting_ignore_btn);
        Waits.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.msg_network_ng), message(d));
        ok(d);
        assertTrue(a.isFinishing());
        assertNull(pushRow("settings-vup-off"));
    }

    @Test
    public void versionUpWithoutTokenOpensHomeAndSendsNothing() {
        user("settings-vup-none", null);
        SettingVersionUpActivity a = Robolectric.buildActivity(SettingVersionUpActivity.class).setup().get();
        // Without a PUSH_TOKEN, skip goes straight to Home and finishes, sending nothing.
        click(a, R.id.setting_ignore_btn);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(pushRow("settings-vup-none"));
    }
}
