/*
 * Robolectric tests that drive the prize screens and check what the stub server records. Each test
 * registers a fresh user through newUser and often stores a profile. It opens a screen, then
 * simulates link taps by calling the WebView client's shouldOverrideUrlLoading directly.
 * Background work is polled with Waits through awaitRow, uploads, started and awaitDialogMessage.
 * Tests that replace the stub's prizes.json put null back in a finally block so later tests get
 * the default prize data. Media picks go through the nested Photos provider plus an input stream
 * registered per uri.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.util.Map;

import mylib.HttpManager;
import stub.StubServer;

/** Jobs 16-18: prize list and its links, the prize check, the form, the ad page, the special prize page. */
@RunWith(AppTestRunner.class)
public class PrizeTest {

    @Test
    public void prizeListPageAndItsLinks() {
        // A unique user id keeps rows from other tests on the shared stub server from matching
        // this test's awaitRow filters.
        String uuid = newUser();
        // The ad container is checked only after the window gains focus, which is applied after
        // setup.
        PrizeListActivity list = Robolectric.buildActivity(PrizeListActivity.class).setup().windowFocusChanged(true).get();
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.prizeListAdmobParent)).getChildCount());
        WebView wv = webView(list, R.id.contents_frame);
        assertEquals(SpAppURL.PRIZE_LIST_PAGE + "?is_appli=2&user_id=" + uuid, shadowOf(wv).getLastLoadedUrl());

        // click returns the client's decision: true means the app handled the link itself and the
        // WebView does not load it.
        assertTrue(click(wv, "in-app://prize/2"));
        assertEquals("2", started(list, PrizeFormActivity.class).getStringExtra("INTENT_ACTION_EXTRA_ID"));

        assertTrue(click(wv, "in-app://sp_prize/"));
        started(list, WebSpPrizeActivity.class);
        assertFalse("own pages load in place", click(wv, SpAppURL.APP_URL + "public_html/prize_detail.php?id=2"));
        // An outside https link is also handled by the app and is passed on as an intent whose
        // data is the same url.
        assertTrue(click(wv, "https://shop.example.com/"));
        assertEquals("https://shop.example.com/", shadowOf(list).getNextStartedActivity().getDataString());
        // The access log row is written in the background, so awaitRow polls until one with this
        // action and param 2 appears.
        awaitRow("access_log", uuid, "action", "応募選択", "param", "2");

        // The ad page a prize asks for opens in the same screen and ends with OK at movie_end.
        Intent adIntent = new Intent(RuntimeEnvironment.getApplication(), PrizeListActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id=3");
        // With a url extra, the list screen loads that url instead of the prize list page.
        PrizeListActivity ad = Robolectric.buildActivity(PrizeListActivity.class, adIntent).setup().get();
        WebView adWv = webView(ad, R.id.contents_frame);
        assertEquals(SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id=3", shadowOf(adWv).getLastLoadedUrl());
        click(adWv, "in-app://movie_end");
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
    }

    @Test
    public void prizeCheckRoutesEachCase() throws Exception {
        String uuid = newUser();
        // Sends an entry for prize 4 under this user straight through HttpManager, so the check
        // below sees prize 4 as already entered.
        JSONObject entry = new JSONObject().put("k_id", "4").put("rnb_id", uuid);
        new HttpManager().doFileUpload(SpAppURL.PRIZE_SEND_PRIZE_ENTRY, "CT", "subscriptionData.txt", entry.toString().getBytes("UTF-8"));
        // The prize check runs from the notification history page's WebView, so in-app prize links
        // there go through it.
        NotificationHistoryActivity page = Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        WebView wv = webView(page, R.id.contents_frame);

        click(wv, "in-app://prize/4");
        // awaitDialogMessage dismisses each dialog, so the next call waits for a new one rather
        // than returning this one.
        assertEquals("既に応募済みです", awaitDialogMessage());
        click(wv, "in-app://prize/99");
        assertEquals("応募情報の取得に失敗しました", awaitDialogMessage());

        // Prize 3 needs its custom ad first, so the check opens the list screen with the ad url as
        // its url extra.
        click(wv, "in-app://prize/3");
        assertEquals(SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id=3", started(page, PrizeListActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));

        click(wv, "in-app://prize/1");
        assertEquals("1", started(page, PrizeFormActivity.class).getStringExtra("INTENT_ACTION_EXTRA_ID"));

        // A single prize 5 with a hook_url replaces the default data. Its VIEW intent is checked
        // by action and data, so started is called without a class.
        server().put("prizes.json", "[{\"id\":5,\"title\":\"外部応募\",\"hook_url\":\"https://hook.example.com/p5\"}]");
        try {
            click(wv, "in-app://prize/5");
            Intent hook = started(page, null);
            assertEquals(Intent.ACTION_VIEW, hook.getAction());
            assertEquals("https://hook.example.com/p5", hook.getDataString());
        } finally {
            // Null restores the stub's default prize data.
            server().put("prizes.json", null);
        }
    }

    @Test
    public void prizeFormSendsEntryPhotosAndPoints() throws Exception {
        String uuid = newUser();
        // These stored values are the ones the form pre-fills and that the assertions below read
        // back.
        storeProfile();
        // openForm returns only after the button area is visible, so the prize data has already
        // been applied.
        PrizeFormActivity form = openForm("2").get();

        assertEquals("年末特番 公開収録ペア招待", text(form, R.id.prize_title));
        // The top thumbnail loads in the background, so the test polls until the ImageView has a
        // drawable.
        Waits.until(() -> ((ImageView) form.findViewById(R.id.prize_top_thumb)).getDrawable() != null);
        assertEquals("琉球 太郎", text(form, R.id.prize_name_edit));
        assertEquals("taro@example.com", text(form, R.id.prize_mail_edit));
        // The spinners hold KeyValuePair items whose value is the shown label. Stored city code
        // 4720100 shows as 那覇市, and age "30" shows as 30歳.
        assertEquals("那覇市", ((KeyValuePair) ((Spinner) form.findViewById(R.id.prize_city_sp)).getSelectedItem()).getValue());
        assertEquals("30歳", ((KeyValuePair) ((Spinner) form.findViewById(R.id.prize_age_sp)).getSelectedItem()).getValue());

        ((EditText) form.findViewById(R.id.prize_keyword_edit)).setText("さんご");
        ((EditText) form.findViewById(R.id.prize_nickname_edit)).setText("たろう");
        ((Spinner) form.findViewById(R.id.prize_present_sp)).setSelection(1);
        // In the old survey list, child 0 is a checkbox and child 4 a free-text field. The sent
        // survey JSON lists them as s_id 1 and s_id 4.
        ViewGroup old = form.findViewById(R.id.prize_survey_list_layout);
        ((CheckBox) old.getChildAt(0)).setChecked(true);
        ((EditText) old.getChildAt(4)).setText("深夜");
        // The five custom survey items are filled through item(custom, n, k), which reads child k
        // of item n. The input sits at child 1, or at child 2 for the checkbox item.
        ViewGroup custom = form.findViewById(R.id.customSurveyInputBase);
        assertEquals(5, custom.getChildCount());
        ((EditText) item(custom, 0, 1)).setText("島の話題");
        ((RadioGroup) item(custom, 1, 1)).getChildAt(0).performClick();
        ((CheckBox) item(custom, 2, 2)).setChecked(true);
        ((EditText) item(custom, 3, 1)).setText("いつも聴いてます");
        ((Spinner) item(custom, 4, 1)).setSelection(2);

        // Only the second photo is picked before the first confirm.
        pick(form, R.id.prize_btn_photo_select2, "p2.png");
        // Confirmed first without the first photo, then back to add it: the confirm panel shows it.
        form.findViewById(R.id.prize_confirm_btn).performClick();
        assertFalse(visible(form, R.id.prize_confirm_photo_layout));
        form.findViewById(R.id.prize_modify_btn).performClick();
        pick(form, R.id.prize_btn_photo_select, "p1.png");

        form.findViewById(R.id.prize_confirm_btn).performClick();
        assertTrue(visible(form, R.id.prize_confirm_layout));
        assertTrue(visible(form, R.id.prize_confirm_photo_layout));
        assertEquals("琉球 太郎", text(form, R.id.prize_confirm_name));
        // The confirm base mirrors the custom items. Spinner selection 2 shows 20代, and for the
        // checkbox item child 1 is hidden and child 2 shown.
        ViewGroup shown = form.findViewById(R.id.customSurveyConfirmBase);
        assertEquals("いつも聴いてます", ((TextView) item(shown, 3, 1)).getText().toString());
        assertEquals("20代", ((TextView) item(shown, 4, 1)).getText().toString());
        assertEquals(View.GONE, item(shown, 2, 1).getVisibility());
        assertEquals(View.VISIBLE, item(shown, 2, 2).getVisibility());
        ((CheckBox) form.findViewById(R.id.save_chk)).setChecked(true);
        // With save_chk ticked, sending stores the nickname under CONTRIBUTION_NAME.
        form.findViewById(R.id.prize_fix_btn).performClick();
        assertEquals("たろう", SpAppPref.getPref(form).getString("CONTRIBUTION_NAME", ""));

        // The entry row is matched by rnb_id or uuid, so the first prize_entry row for this user
        // is taken.
        Map<String, String> row = awaitRow("prize_entry", uuid);
        // Worked row: k_id 2, prefcode 47 and citycode 4720100 come from the profile. townname
        // joins TOWN "泉崎1-2-3" and ROOM "101". Age is 30歳, present 1 comes from spinner selection
        // 1, and use_pic is 1.
        assertEquals("2 47 4720100 泉崎1-2-3101 30歳 1 1", String.join(" ", row.get("k_id"), row.get("prefcode"),
                row.get("citycode"), row.get("townname"), row.get("age"), row.get("present"), row.get("use_pic")));
        // The old survey sends one object per answered item, with an empty free_text_input for the
        // checkbox.
        assertEquals("[{\"s_id\":\"1\",\"free_text_input\":\"\"},{\"s_id\":\"4\",\"free_text_input\":\"深夜\"}]", row.get("survey"));
        // Each custom item goes into survey_new1 to survey_new5 in order. A text item sends
        // question_id as an empty string; a choice sends a number, such as 1 for the first radio
        // or 2 for spinner selection 2.
        assertAnswer(row.get("survey_new1"), 21, "", "島の話題");
        assertAnswer(row.get("survey_new2"), 22, 1, "");
        assertAnswer(row.get("survey_new3"), 23, 2, "");
        assertAnswer(row.get("survey_new4"), 24, "", "いつも聴いてます");
        assertAnswer(row.get("survey_new5"), 25, 2, "");

        // The exit button is waited for before reading uploads, because the photo records are
        // complete only after it appears.
        Waits.until(() -> visible(form, R.id.prize_result_btn_exit));
        String id = row.get("id");
        // Both photos are stored under field picture as a<id>.png and b<id>.png. The TreeSet in
        // uploads fixes their order.
        assertEquals("[picture:a" + id + ".png, picture:b" + id + ".png]", uploads(id).toString());
        assertEquals(form.getString(R.string.prize_end_2), text(form, R.id.prize_result_note));
        // A point row of type 5 for prize 2 is expected for this user.
        awaitRow("point", uuid, "type", "5", "id", "2");
        awaitRow("access_log", uuid, "action", "応募完了", "param", "2");
    }

    @Test
    public void prizeFormRefusesMissingOrMalformedInputAndKeepsEntryOnSendError() {
        newUser();
        PrizeFormActivity form = openForm("2").get();
        // Confirming an empty form gathers every missing-field message into one dialog.
        form.findViewById(R.id.prize_confirm_btn).performClick();
        String msg = dialogMessage(ShadowDialog.getLatestDialog());
        for (String m : new String[]{"氏名を入力してください。", "「希望の賞品(必須)」を入力してください。",
                "「よく聴く時間帯（複数選択可）(必須)」を入力してください。", "公開収録に来たことはありますかを選択してください。",
                "好きなコーナー（複数選択可）を選択してください。", "番組へのメッセージを入力してください。", "年代を選択してください。"}) {
            assertTrue(m, msg.contains(m));
        }
        // Only required items are listed, so this label must not appear in the message.
        assertFalse(msg.contains("お住まいの地域の話題"));
        ((EditText) form.findViewById(R.id.prize_furigana_edit)).setText("りゅうきゅう");
        ((EditText) form.findViewById(R.id.prize_mail_edit)).setText("taro@");
        // Hiragana furigana and a mail without a domain are each refused with their own format
        // message.
        form.findViewById(R.id.prize_confirm_btn).performClick();
        msg = dialogMessage(ShadowDialog.getLatestDialog());
        assertTrue(msg.contains("フリガナは全角カタカナで入力してください。"));
        assertTrue(msg.contains("メールアドレスの形式が正しくありません。"));
        // Any error keeps the input panel; the confirm panel stays hidden.
        assertFalse(visible(form, R.id.prize_confirm_layout));

        // A plain prize with the stored profile confirms at once; an entry the server refuses
        // brings the confirm panel back with the error.
        storeProfile();
        PrizeFormActivity plain = openForm("1").get();
        plain.findViewById(R.id.prize_confirm_btn).performClick();
        assertTrue(visible(plain, R.id.prize_confirm_layout));
        // Emptying the stub's prize list after confirming makes the send fail.
        server().put("prizes.json", "[]");
        try {
            plain.findViewById(R.id.prize_fix_btn).performClick();
            assertEquals("メッセージの送信に失敗しました。", awaitDialogMessage());
            // After the failure the confirm panel stays visible and no result panel is shown, so
            // the entry can be sent again.
            assertTrue(visible(plain, R.id.prize_confirm_layout));
            assertFalse(visible(plain, R.id.prize_result_layout));
        } finally {
            server().put("prizes.json", null);
        }
    }

    @Test
    public void prizeFormSendsAMovie() {
        String uuid = newUser();
        storeProfile();
        // Prize 8 uses use_pic 2, which the form serves with the movie button and requires. The
        // stored row still records use_pic 1.
        server().put("prizes.json", "[{\"id\":8,\"title\":\"動画で応募\",\"use_name\":1,\"require_name\":1,"
                + "\"use_pic\":2,\"require_pic\":1}]");
        try {
            PrizeFormActivity form = openForm("8").get();
            form.findViewById(R.id.prize_confirm_btn).performClick();
            // With the name already filled from the profile, the missing movie is the only error.
            assertEquals("動画を選択してください。", dialogMessage(ShadowDialog.getLatestDialog()));

            // A file with no frame to show is still picked, with an empty thumbnail.
            pick(form, R.id.prize_btn_movie_select, "sound.mp4");
            assertTrue(visible(form, R.id.prize_movie_thumb_layout));
            // Registers a 64x36 frame at time 1000000 for clip.mp4's uri, so thumbnail extraction
            // for that file finds a bitmap.
            ShadowMediaMetadataRetriever.addFrame(form, Uri.parse("content://" + Photos.AUTHORITY + "/clip.mp4"), 1000000,
                    Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
            pick(form, R.id.prize_btn_movie_select, "clip.mp4");
            form.findViewById(R.id.prize_confirm_btn).performClick();
            assertTrue(visible(form, R.id.prize_confirm_movie_thumb_layout));
            form.findViewById(R.id.prize_fix_btn).performClick();

            Map<String, String> row = awaitRow("prize_entry", uuid, "k_id", "8", "use_pic", "1");
            Waits.until(() -> visible(form, R.id.prize_result_btn_exit));
            // A single movie upload is stored as a<id>.mp4 under field movie.
            assertEquals("[movie:a" + row.get("id") + ".mp4]", uploads(row.get("id")).toString());
        } finally {
            server().put("prizes.json", null);
        }
    }

    @Test
    public void adPageReturnsOkAndTheFormGoesOnToTheGacha() {
        String uuid = newUser();
        storeProfile();
        // Prize 7 shows an ad (use_koukoku "2", koukoku_timing "0") and then gacha 9.
        server().put("prizes.json", "[{\"id\":7,\"title\":\"広告つき\",\"use_name\":1,\"require_name\":1,"
                + "\"use_koukoku\":\"2\",\"koukoku_timing\":\"0\",\"use_gacha\":\"1\",\"gacha_id\":9}]");
        try {
            ActivityController<PrizeFormActivity> c = openForm("7");
            PrizeFormActivity form = c.get();
            // The ad marker is visible on the input panel before anything is confirmed.
            assertTrue(visible(form, R.id.prize_koukoku));

            // Backing out of the ad returns to the input panel.
            form.findViewById(R.id.prize_confirm_btn).performClick();
            ShadowActivity.IntentForResult ad = shadowOf(form).getNextStartedActivityForResult();
            // A canceled result from the ad leaves the user on the input panel.
            shadowOf(form).receiveResult(ad.intent, Activity.RESULT_CANCELED, null);
            assertTrue(visible(form, R.id.prize_input_layout));

            form.findViewById(R.id.prize_confirm_btn).performClick();
            ad = shadowOf(form).getNextStartedActivityForResult();
            assertEquals(WebKoukokuActivity.class.getName(), ad.intent.getComponent().getClassName());
            // The ad screen is started for result with request code 10, which the form later
            // receives back.
            assertEquals(10, ad.requestCode);
            WebKoukokuActivity page = Robolectric.buildActivity(WebKoukokuActivity.class, ad.intent).setup().get();
            WebView wv = webView(page, R.id.contents_frame);
            // The ad page loads the normal ad url with the prize id.
            assertEquals(SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id=7", shadowOf(wv).getLastLoadedUrl());
            click(wv, "in-app://movie_end");
            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
            // Finishing the ad logs the ad-completed action for prize 7.
            awaitRow("access_log", uuid, "action", "応募広告表示完了", "param", "7");

            // The form was rebuilt while the ad ran: the answer fills its confirm panel.
            ((EditText) form.findViewById(R.id.prize_name_edit)).setText("那覇 花子");
            // recreate builds a new form instance, and the ad result is delivered to it. The name
            // typed before recreation must reach its confirm panel.
            form = c.recreate().get();
            shadowOf(form).receiveResult(ad.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
            assertTrue(visible(form, R.id.prize_confirm_layout));
            assertEquals("那覇 花子", text(form, R.id.prize_confirm_name));
            // Once seen, the ad is not shown again.
            shadowOf(form).clearNextStartedActivities();
            form.findViewById(R.id.prize_modify_btn).performClick();
            form.findViewById(R.id.prize_confirm_btn).performClick();
            assertEquals(null, shadowOf(form).peekNextStartedActivity());

            form.findViewById(R.id.prize_fix_btn).performClick();
            // The gacha url carries gacha_id 9, the uuid and the encoded POINT_USER_NAME, not
            // USER_NAME.
            assertEquals(SpAppURL.URL_GACHA_PLAY + "?gacha_id=9&uuid=" + uuid + "&user_name=" + Uri.encode("ポイント 太郎"),
                    started(form, WebGachaActivity.class).getStringExtra("url"));
            // Sending hands over to the gacha and finishes the form, while the entry and its point
            // row still reach the server.
            assertTrue(form.isFinishing());
            assertEquals("那覇 花子", awaitRow("prize_entry", uuid, "k_id", "7").get("name"));
            awaitRow("point", uuid, "type", "5", "id", "7");
        } finally {
            server().put("prizes.json", null);
        }
    }

    @Test
    public void specialPrizePageOpensWithTheUserAndConfirmsBeforeLeaving() {
        String uuid = newUser();
        storeProfile();
        WebSpPrizeActivity page = Robolectric.buildActivity(WebSpPrizeActivity.class).setup().get();
        WebView wv = webView(page, R.id.contents_frame);
        // The special prize page url carries the uuid and the encoded point user name.
        assertEquals(SpAppURL.SP_PRIZE_PAGE + "?uuid=" + uuid + "&user_name=" + Uri.encode("ポイント 太郎"),
                shadowOf(wv).getLastLoadedUrl());

        page.findViewById(R.id.close).performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the page open. idleFor(10) lets any posted finish run before
        // the check.
        d.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Waits.idleFor(10);
        assertFalse(page.isFinishing());
        // The back key shows the same confirmation. Its positive button returns to MainActivity
        // with FLAG_ACTIVITY_CLEAR_TOP and finishes the page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Waits.idleFor(10);
        assertTrue((started(page, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }

    /** Media the picker hands back, named by the uri's last segment (the bytes are registered per uri). */
    public static class Photos extends ContentProvider {
        /**
         * pick and the movie frame registration both build uris under this authority.
         */
        static final String AUTHORITY = "jp.co.valvario.rbcapp.test.photos";
        /**
         * These bytes are served for every picked uri, the mp4 names included.
         */
        static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The form asks for {DISPLAY_NAME, MIME_TYPE} of a photo and {DISPLAY_NAME, _ID} of a movie.
            MatrixCursor c = new MatrixCursor(projection);
            // One row: column 0 is the uri's last segment. Column 1 is 0 when _ID is asked for (a
            // movie), else "image/png". A projection with fewer than two columns would throw here.
            c.addRow(new Object[]{uri.getLastPathSegment(), MediaStore.MediaColumns._ID.equals(projection[1]) ? 0 : "image/png"});
            return c;
        }
    }

    private static StubServer server() {
        return AppTestRunner.server();
    }

    /** A registered user of our own, stored as the app stores it. */
    private static String newUser() {
        // The nanoTime suffix makes the id distinct from those of earlier tests in the same run.
        String uuid = "prize-" + System.nanoTime();
        // addUser returns the key the app stores as USER_KEY alongside USER_ID.
        String key = server().addUser(uuid);
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", uuid).putString("USER_KEY", key).commit();
        return uuid;
    }

    /** The profile as the user-info settings screen saves it. */
    private static void storeProfile() {
        // commit writes synchronously, so screens opened right after read these values.
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit()
                .putString("ZIP_CODE", "900-0001").putString("PREF_CODE", "47").putString("CITY_CODE", "4720100")
                .putString("TOWN", "泉崎1-2-3").putString("ROOM", "101").putString("USER_NAME", "琉球 太郎")
                .putString("FURIGANA", "リュウキュウ タロウ").putString("MAIL", "taro@example.com")
                .putString("TEL", "0980000000").putString("AGE", "30").putString("GENDER_KEY", "0")
                .putString("POINT_USER_NAME", "ポイント 太郎").commit();
    }

    /** Opens the form as the prize check does and waits until it is built. */
    private static ActivityController<PrizeFormActivity> openForm(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrizeFormActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_ID", id);
        ActivityController<PrizeFormActivity> c = Robolectric.buildActivity(PrizeFormActivity.class, i).setup();
        // The button layout turns visible once the form is built, and idleFor(10) then drains
        // remaining posted work.
        Waits.until(() -> visible(c.get(), R.id.prize_btn_layout));
        Waits.idleFor(10);
        return c;
    }

    /** Taps a photo or movie button and hands back the picked file as the system picker would. */
    private static void pick(PrizeFormActivity form, int button, String name) {
        // The provider is set up on each pick, so tests can call pick without other setup.
        Robolectric.setupContentProvider(Photos.class, Photos.AUTHORITY);
        form.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://" + Photos.AUTHORITY + "/" + name);
        // Opening the uri yields the PNG bytes through the shadow resolver, whatever the file
        // name.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(Photos.PNG));
        // The picker result carries only the uri as data, as the form reads it.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static View item(ViewGroup surveys, int survey, int child) {
        return ((ViewGroup) surveys.getChildAt(survey)).getChildAt(child);
    }

    /** One answer as the survey items send it: [{survey_id, question_id, result_text}]. */
    private static void assertAnswer(Object json, int surveyId, Object questionId, String text) throws Exception {
        // There must be exactly one answer. questionId goes through assertEquals(Object, Object),
        // so Integer 1 and the String "" must match the JSON types.
        JSONArray a = new JSONArray(json.toString());
        assertEquals(1, a.length());
        JSONObject o = a.getJSONObject(0);
        assertEquals(surveyId, o.getInt("survey_id"));
        assertEquals(questionId, o.get("question_id"));
        assertEquals(text, o.getString("result_text"));
    }

    private static WebView webView(Activity a, int frame) {
        // The WebView is expected as the first child of the frame.
        return (WebView) ((ViewGroup) a.findViewById(frame)).getChildAt(0);
    }

    /** The page navigating to url, as a tapped link does. */
    @SuppressWarnings("deprecation")
    private static boolean click(WebView wv, String url) {
        // Calls the client directly, so no real navigation happens and the result shows who
        // handled the url.
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage(Dialog d) {
        // Platform dialogs are read through their shadow; others, such as androidx ones, through
        // the android.R.id.message view.
        if (d instanceof android.app.AlertDialog) {
            return shadowOf((android.app.AlertDialog) d).getMessage().toString();
        }
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a new dialog, returns its message and closes it. */
    private static String awaitDialogMessage() {
        Dialog before = ShadowDialog.getLatestDialog();
        // Comparing with the dialog shown before the call keeps an older dialog from counting as
        // the new one.
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        Dialog d = ShadowDialog.getLatestDialog();
        String msg = dialogMessage(d);
        d.dismiss();
        return msg;
    }

    /** Waits for the next screen a starts, of class cls unless null. */
    private static Intent started(Activity a, Class<?> cls) {
        // peek waits without consuming; getNextStartedActivity then takes the intent so the next
        // call sees the following one.
        Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        if (cls != null) assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** field:filename of the files stored for an entry, sorted. */
    private static java.util.Set<String> uploads(String entryId) {
        // A TreeSet gives a sorted, duplicate-free set whose toString the tests compare directly.
        java.util.Set<String> out = new java.util.TreeSet<>();
        for (Map<String, String> r : server().records("upload")) {
            if ("prize_entry".equals(r.get("kind")) && entryId.equals(r.get("record_id"))) out.add(r.get("field") + ":" + r.get("filename"));
        }
        return out;
    }

    /** Waits for a row of kind from this user (uuid or rnb_id) whose fields hold the given pairs. */
    private static Map<String, String> awaitRow(String kind, String uuid, String... pairs) {
        // The one-element array carries the match out of the lambda, which cannot assign a local.
        Map<String, String>[] found = new Map[1];
        Waits.until(() -> {
            for (Map<String, String> r : server().records(kind)) {
                // A row matches on uuid or rnb_id. The pairs alternate field name and value, and
                // the first row matching all of them is returned.
                boolean ok = uuid.equals(r.get("uuid")) || uuid.equals(r.get("rnb_id"));
                for (int i = 0; ok && i < pairs.length; i += 2) ok = pairs[i + 1].equals(r.get(pairs[i]));
                if (ok) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
