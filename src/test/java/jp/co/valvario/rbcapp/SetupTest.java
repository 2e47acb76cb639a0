/*
 * Robolectric tests drive the first-setup and user-info screens with taps and spinner choices,
 * then check what they store in shared preferences, what the stub server recorded and which screen
 * opens next. Before each test, a user the stub server knows is registered under a random id, so
 * rows left by other tests never match this test's lookups. After each test, the city list and the
 * default proxy that some tests change are put back. The dialog, message, ok and row helpers and
 * the recorded analytics map come from StartTest. Before any click, Waits polls until the
 * asynchronous loads have filled the spinners.
 */
package jp.co.valvario.rbcapp;

import static jp.co.valvario.rbcapp.StartTest.dialog;
import static jp.co.valvario.rbcapp.StartTest.ok;
import static jp.co.valvario.rbcapp.StartTest.row;
import static jp.co.valvario.rbcapp.StartTest.message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ProxySelector;
import java.util.Map;
import java.util.UUID;

/** Jobs 2 (first setup) and 3 (user info). */
@RunWith(AppTestRunner.class)
@Config(shadows = StartTest.AnalyticsRecorder.class)
public class SetupTest {

    /**
     * JUnit builds a new instance for each test, so these fields are set again every time, but the
     * property map they point to is static and shared.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = SpAppPref.getPref(app);
    /**
     * The same static map StartTest's analytics shadow writes into, so it keeps values from
     * earlier tests until it is cleared.
     */
    private final Map<String, String> properties = StartTest.AnalyticsRecorder.PROPERTIES;
    private String id;

    @Before
    public void registeredUser() {
        // Cleared first because the static map still holds the properties set by whichever test
        // ran before.
        properties.clear();
        id = "setup-" + UUID.randomUUID();
        // The key comes from the stub server's addUser, so the app's requests for this id are
        // accepted; commit writes at once, so the activity started next reads these values.
        pref.edit().putString("USER_ID", id).putString("USER_KEY", StartTest.SERVER.addUser(id)).commit();
    }

    @Test
    public void firstSetupSavesTheAnswersSendsThePushSettingsAndOpensHome() {
        // With a push token stored, finishing the setup sends a push row to the server; the skip
        // test shows that nothing is sent without one.
        pref.edit().putString("PUSH_TOKEN", "token-" + id).commit();
        // as Splash opens it
        SettingFirstActivity a = start(SettingFirstActivity.class, new Intent(app, SettingFirstActivity.class)
                .putExtra("is_youtube_live", false).putExtra("is_uliza_live", true));
        Spinner city = a.findViewById(R.id.setting_push_city_sp);
        // The city list loads asynchronously; idled() advances the looper clock on each poll until
        // the spinner has at least one entry.
        Waits.until(() -> idled() && city.getAdapter() != null && city.getAdapter().getCount() > 0);

        // OK needs the terms box
        click(a, R.id.setting_ok_btn);
        // Without the terms box ticked, OK only shows this message and the screen stays on the
        // first page.
        assertEquals("利用規約に同意してください。", message());
        dialog().dismiss();
        ((CheckBox) a.findViewById(R.id.termsCheck)).setChecked(true);
        // The city is chosen by its key rather than its position, so a change in list order does
        // not break the test.
        select(city, "4720500");
        click(a, R.id.setting_ok_btn);

        // End needs age and gender; the age list has a placeholder at 30
        ((Spinner) a.findViewById(R.id.setting_first_age_sp)).setSelection(31);
        Waits.idleFor(100);
        // With only the age chosen, End stays disabled; it is enabled once a gender is picked as
        // well.
        assertFalse(a.findViewById(R.id.setting_end_btn).isEnabled());
        click(a, R.id.radiobutton_woman);
        click(a, R.id.setting_end_btn);

        // The after-survey dialog comes only once the push request has finished, so by then the
        // server row below exists.
        Waits.until(() -> dialog() != null && message().equals(app.getString(R.string.dialog_after_enquete)));
        Map<String, String> push = row("push", "user_id", id);
        assertEquals("token-" + id, push.get("token"));
        assertEquals("4720500", push.get("citycode"));
        // Choosing the woman radio button sends sex "2", and position 31 of the age list sends
        // "30".
        assertEquals("2", push.get("sex"));
        assertEquals("30", push.get("age"));
        ok();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // MainActivity receives the is_uliza_live flag that the intent carried in, passed on
        // unchanged.
        assertTrue(home.getBooleanExtra("is_uliza_live", false));
    }

    @After
    public void restore() {
        // Runs after every test, so the empty city list and the offline proxy set by some tests do
        // not reach later ones.
        StartTest.SERVER.put("city_list.json", null);
        ProxySelector.setDefault(SettingsTest.DIRECT);
    }

    @Test
    public void skipWithAnEmptyCityListSavesTheDefaultCity() {
        StartTest.SERVER.put("city_list.json", "[]");
        SettingFirstActivity a = start(SettingFirstActivity.class, new Intent(app, SettingFirstActivity.class));
        // Only a non-null adapter is awaited here, since an empty city list leaves the spinner
        // with no entries.
        Waits.until(() -> idled() && ((Spinner) a.findViewById(R.id.setting_push_city_sp)).getAdapter() != null);
        click(a, R.id.setting_ignore_btn);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Even with no cities loaded, skipping stores the default code 4720100.
        assertEquals("4720100", pref.getString("PUSH_CITY_CODE", ""));
    }

    @Test
    public void failedTokenRegistrationShowsTheErrorDialog() {
        pref.edit().putString("PUSH_TOKEN", "token-" + id).commit();
        // Makes the reg_android_token request fail, so skipping with a stored token ends in the
        // network error dialog.
        SettingsTest.offline("reg_android_token");
        SettingFirstActivity a = start(SettingFirstActivity.class, new Intent(app, SettingFirstActivity.class));
        Spinner city = a.findViewById(R.id.setting_push_city_sp);
        Waits.until(() -> idled() && city.getAdapter() != null && city.getAdapter().getCount() > 0);
        click(a, R.id.setting_ignore_btn);
        Waits.until(() -> dialog() != null);
        assertEquals(app.getString(R.string.msg_network_ng), message());
        ok();
        // OK on the network error dialog finishes the setup screen instead of opening home.
        assertTrue(a.isFinishing());
    }

    @Test
    public void skipSavesTheDefaultsAndOpensHome() {
        SettingFirstActivity a = start(SettingFirstActivity.class, new Intent(app, SettingFirstActivity.class));
        Spinner city = a.findViewById(R.id.setting_push_city_sp);
        Waits.until(() -> idled() && city.getAdapter() != null && city.getAdapter().getCount() > 0);
        click(a, R.id.setting_ignore_btn);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Skipping writes HAS_FIRST_SETTING as the string "1", turns PUSH_TEIJI on and
        // PUSH_ADVISORY off, and leaves ENQUETE_AGE unset.
        assertEquals("1", pref.getString("HAS_FIRST_SETTING", ""));
        assertEquals("4720100", pref.getString("PUSH_CITY_CODE", ""));
        assertTrue(pref.getBoolean("PUSH_TEIJI", false));
        assertFalse(pref.getBoolean("PUSH_ADVISORY", true));
        assertFalse(pref.contains("ENQUETE_AGE"));
        // no token stored: nothing sent
        assertNull(row("push", "user_id", id));
    }

    @Test
    public void userInfoFillsChecksAndSavesTheProfile() {
        // A stored profile for the screen to fill in from; PREF_CODE 47 makes the city spinner
        // appear.
        pref.edit().putString("MAIL", "a@b.example").putString("AGE", "20")
                .putString("GENDER_KEY", "1").putString("PREF_CODE", "47").putString("CITY_CODE", "4720500").commit();
        // as Settings opens it
        SettingUserInfoActivity a = start(SettingUserInfoActivity.class, new Intent(app, SettingUserInfoActivity.class));
        EditText mail = a.findViewById(R.id.setting_mail_edit);
        // The mail field is filled only after the lists load, so a non-empty mail field means
        // loading has finished.
        Waits.until(() -> idled() && mail.getText().length() > 0);
        assertEquals("a@b.example", mail.getText().toString());
        assertEquals("20", selectedKey(a, R.id.setting_age_sp));
        assertEquals("1", selectedKey(a, R.id.setting_gender_sp));
        assertEquals("47", selectedKey(a, R.id.setting_pref_sp));
        // Okinawa: a city list (Robolectric's Spinner.setSelection calls the listener twice,
        // which drops the preselected city: picked here)
        Spinner city = a.findViewById(R.id.setting_city_sp);
        assertEquals(View.VISIBLE, city.getVisibility());
        select(city, "4720500");

        // a bad mail and furigana: both messages, nothing saved
        mail.setText("bad@");
        EditText kana = a.findViewById(R.id.setting_furigana_edit);
        kana.setText("やまだ");
        click(a, R.id.setting_ok_btn);
        // Both errors appear in one dialog joined by CRLF, and the stored mail is still the old
        // one, showing nothing was saved.
        assertEquals("メールアドレスの形式が正しくありません。\r\nフリガナは全角カタカナで入力してください。", message());
        assertEquals("a@b.example", pref.getString("MAIL", ""));
        dialog().dismiss();

        mail.setText("new@b.example");
        kana.setText("ヤマダ　タロウ");
        ((Spinner) a.findViewById(R.id.setting_gender_sp)).setSelection(3);
        click(a, R.id.setting_ok_btn);
        assertEquals("設定情報を保存しました。", message());
        assertEquals("new@b.example", pref.getString("MAIL", ""));
        assertEquals("2", pref.getString("GENDER_KEY", ""));
        assertEquals("4720500", pref.getString("CITY_CODE", ""));
        // CITY gets the name of the selected city from the loaded list, not only its code.
        assertEquals("宜野湾市", pref.getString("CITY", ""));
        // job 27: the user properties follow the saved profile
        assertEquals("その他", properties.get("app_gender"));
        assertEquals("18-24", properties.get("app_age"));
        assertEquals("宜野湾市", properties.get("app_city"));

        ok();
        assertTrue(a.isFinishing());
        // Opened from Settings, OK just finishes the screen; no next activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void userInfoOkWhileTheListsLoadSavesNothing() {
        pref.edit().putString("MAIL", "a@b.example").commit();
        // The paused executor holds every AsyncTask, so the lists are still unloaded when OK is
        // tapped.
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        SettingUserInfoActivity a = start(SettingUserInfoActivity.class, new Intent(app, SettingUserInfoActivity.class));
        click(a, R.id.setting_ok_btn);
        // OK during loading shows no dialog and leaves the stored mail as it was.
        assertNull(dialog());
        assertEquals("a@b.example", pref.getString("MAIL", ""));
        // runAll returns how many tasks it ran; the loop goes on until a pass runs none, because
        // finished tasks can queue more.
        while (held.runAll() > 0) {
            Waits.idleFor(100);
        }
        // Once the held loads run, the form still shows the stored mail, not a value from the
        // earlier tap.
        assertEquals("a@b.example", ((EditText) a.findViewById(R.id.setting_mail_edit)).getText().toString());
    }

    @Test
    public void userInfoLeftWhileLoadingShowsNoErrorWhenTheRequestFails() {
        // The list request fails only after the activity has finished, so the test checks that no
        // error dialog is shown for a screen already left.
        SettingsTest.offline("get_pref_list");
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        SettingUserInfoActivity a = start(SettingUserInfoActivity.class, new Intent(app, SettingUserInfoActivity.class));
        a.finish();
        held.runAll();
        Waits.idleFor(100);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreementAtStartNeedsTheTermsAndItsOkOpensHome() {
        // as Splash opens it when the log agreement is missing
        SettingUserInfoActivity a = start(SettingUserInfoActivity.class, new Intent(app, SettingUserInfoActivity.class)
                .putExtra("versionup", true).putExtra("is_youtube_live", true).putExtra("is_uliza_live", false));
        // The gender adapter being set shows that the lists have loaded.
        Waits.until(() -> idled() && ((Spinner) a.findViewById(R.id.setting_gender_sp)).getAdapter() != null);
        // The versionup extra makes the terms section visible on this screen.
        assertEquals(View.VISIBLE, a.findViewById(R.id.authView).getVisibility());
        click(a, R.id.setting_ok_btn);
        assertEquals("利用規約に同意してください。", message());
        // The log agreement is stored only once the terms box is ticked.
        assertFalse(pref.getBoolean("HAS_LOG_AGREEMENT", false));
        dialog().dismiss();

        ((CheckBox) a.findViewById(R.id.termsCheck)).setChecked(true);
        click(a, R.id.setting_ok_btn);
        assertTrue(pref.getBoolean("HAS_LOG_AGREEMENT", false));
        ok();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The is_youtube_live flag from the starting intent is passed on to MainActivity.
        assertTrue(home.getBooleanExtra("is_youtube_live", false));
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked.
        return Robolectric.buildActivity(c, intent).setup().get();
    }
    /** A tap as a user makes it (shown and enabled); the app runs on a while. */
    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // checkedPerformClick throws when the view is not shown or not enabled, so a tap on a
        // disabled button fails the test.
        shadowOf(v).checkedPerformClick();
        // Idling 1100 ms lets delayed posts and async results reach the screen before the test
        // goes on.
        Waits.idleFor(1100);
    }

    /** Lets the looper's clock run on (layout passes, delayed posts) while waiting. */
    private static boolean idled() {
        // Always returns true, so it can lead a wait condition and make every poll advance the
        // clock.
        Waits.idleFor(100);
        return true;
    }

    private static void select(Spinner s, String key) {
        // There is no break, so with duplicate keys the last match is selected; with no match the
        // selection stays as it was.
        for (int i = 0; i < s.getCount(); i++) {
            if (((KeyValuePair) s.getItemAtPosition(i)).getKey().equals(key)) {
                s.setSelection(i);
            }
        }
    }

    private static String selectedKey(Activity a, int spinnerId) {
        // Assumes the adapter holds KeyValuePair items and something is selected; otherwise the
        // cast or getKey fails.
        return ((KeyValuePair) ((Spinner) a.findViewById(spinnerId)).getSelectedItem()).getKey();
    }
}
