/*
 * Drives the message-to-programme screens under Robolectric against the shared stub server: the
 * programme picker, the fixed form and the server-laid-out form. Each flow test either takes the
 * intent the picker starts or builds one, fills views by id or by tag, clicks confirm and then
 * fix. It then checks the confirm pane, the latest dialog and the message, upload and point
 * records the server stored. Helpers answer the photo chooser with a generated PNG through the
 * Photos provider and a registered input stream. The user id, key and saved draft live in the
 * app's shared preferences.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.UUID;

import stub.StubServer;

/** Job 14: a message (and photo) to a programme, through the picker, the fixed or the server-defined form. */
@RunWith(AppTestRunner.class)
public class MessageTest {

    /**
     * Authority the Photos provider is registered under in pickPhoto; the Uri handed back to the
     * form is this authority plus the PNG's file name.
     */
    private static final String PHOTO_AUTHORITY = "jp.co.valvario.rbcapp.test.photos";

    /**
     * Shared stub server from the runner: tests override its JSON files with put and read its
     * stored records back through message and assertSentWithPhoto.
     */
    private final StubServer server = AppTestRunner.server();

    /**
     * Runs after every test and puts null for both files that tests override, so an override
     * written by one test is not left in place for the next.
     */
    @After
    public void restore() {
        server.put("msg_programs.json", null);
        server.put("msg_layouts.json", null);
    }

    /**
     * Full fixed-form path: picker position 1 is programme 101, whose layout id "0" sends it to
     * MessageActivity rather than the custom form.
     */
    @Test
    public void messageToProgrammeWithoutLayout() throws Exception {
        String userId = newUser();
        Intent next = pickProgramme(1); // 101: message_layout_id "0"
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("program_id"));

        // setup() runs the lifecycle to resumed, but the prefecture spinner gets its adapter
        // later, so typing waits until it is set.
        MessageActivity form = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        Waits.until(() -> ((Spinner) form.findViewById(R.id.msg_pref_sp)).getAdapter() != null);
        text(form, R.id.msg_handle_name_edit, "ラジオ太郎");
        text(form, R.id.msg_tel_edit, "098-000-1111");
        text(form, R.id.msg_message_edit, "いつも聴いています " + userId);
        // Width 8 gives an 8x6 PNG; the thumbnail layout turning visible shows the chooser result
        // was taken.
        pickPhoto(form, R.id.msg_btn_photo_select, 8);
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_thumb_layout).getVisibility());

        // Confirm swaps in the confirm layout, and every field there must echo what was typed,
        // plus the programme name the picker passed.
        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_confirm_layout).getVisibility());
        assertEquals("ごきげんモーニング", shown(form, R.id.msg_confirm_program));
        assertEquals("ラジオ太郎", shown(form, R.id.msg_confirm_name));
        assertEquals("098-000-1111", shown(form, R.id.msg_confirm_tel));
        assertEquals("いつも聴いています " + userId, shown(form, R.id.msg_confirm_message));
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_confirm_photo_thumb_layout).getVisibility());

        // Fix sends; the helper waits for the exit button, then checks the stored message, its
        // photo upload, the point record and the cleared draft.
        form.findViewById(R.id.msg_fix_btn).performClick();
        assertSentWithPhoto(form, R.id.msg_result_btn_exit, userId, "101");
        Map<String, String> msg = message(userId);
        assertEquals("ラジオ太郎", msg.get("name"));
        assertEquals("098-000-1111", msg.get("tel"));
    }

    /**
     * Position 2 is programme 102 with layout "7", so the picker opens MessageCustomActivity and
     * passes the layout id on as an extra.
     */
    @Test
    public void messageToProgrammeWithServerLayout() throws Exception {
        String userId = newUser();
        Intent next = pickProgramme(2); // 102: message_layout_id "7"
        assertEquals(MessageCustomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("layout_id"));

        MessageCustomActivity form = Robolectric.buildActivity(MessageCustomActivity.class, next).setup().get();
        // Both conditions are needed: the photo label exists only once the layout JSON has been
        // turned into views, and the prefecture adapter is set separately.
        Waits.until(() -> form.findViewById(R.id.custom_photo_label) != null
                && ((Spinner) form.findViewById(R.id.custom_pref_sp)).getAdapter() != null);
        text(form, R.id.custom_name_edit, "リスナーA");
        text(form, R.id.custom_message_edit, "リクエストです " + userId);
        // Survey inputs carry no ids and are found by tag under the input base: in this layout tag
        // 5 is a free-text field and tag 2 a checkbox.
        LinearLayout base = form.findViewById(R.id.msg_custom_input_base);
        EditText free = base.findViewWithTag(5);
        free.setText("島唄");
        ((CheckBox) base.findViewWithTag(2)).setChecked(true);
        // The survey dropdown has no id either; surveySpinner finds it by its placeholder entry,
        // and selection 2 comes back as question id "2".
        Spinner age = surveySpinner(base);
        age.setSelection(2);
        pickPhoto(form, R.id.custom_btn_photo_select, 8);

        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.msg_custom_confirm_layout).getVisibility());
        assertEquals("リクエストアワー", shown(form, R.id.msg_confirm_program));
        assertEquals("リスナーA", shown(form, R.id.custom_confirm_name));
        assertEquals("リクエストです " + userId, shown(form, R.id.custom_confirm_message));
        LinearLayout confirm = form.findViewById(R.id.msg_custom_confirm_base);
        assertTrue(((CheckBox) confirm.findViewWithTag(2)).isChecked());
        assertNotNull(((ImageView) form.findViewById(R.id.custom_confirm_photo_image)).getDrawable());

        form.findViewById(R.id.msg_fix_btn).performClick();
        assertSentWithPhoto(form, R.id.msg_result_btn_exit, userId, "102");
        Map<String, String> msg = message(userId);
        assertEquals("リスナーA", msg.get("name"));
        // One array per survey, each holding answer objects: the free text carries result_text,
        // the checkbox an int question_id, and the dropdown a string question_id.
        JSONArray survey = new JSONArray(msg.get("survey"));
        assertEquals("島唄", survey.getJSONArray(0).getJSONObject(0).getString("result_text"));
        assertEquals(2, survey.getJSONArray(1).getJSONObject(0).getInt("question_id"));
        assertEquals("2", survey.getJSONArray(2).getJSONObject(0).getString("question_id"));
    }

    /**
     * The adapter holds 4 entries with a placeholder at 0, so confirming at position 0 only raises
     * a dialog and starts no activity.
     */
    @Test
    public void pickerRefusesThePlaceholderAndRemembersTheLastProgramme() {
        MessageProgramActivity picker = Robolectric.buildActivity(MessageProgramActivity.class).setup().get();
        Spinner sp = picker.findViewById(R.id.msg_program_sp);
        Waits.until(() -> sp.getAdapter() != null);
        assertEquals(4, sp.getAdapter().getCount());
        assertEquals(0, sp.getSelectedItemPosition());
        assertEquals(View.GONE, picker.findViewById(R.id.msg_program_note).getVisibility());
        picker.findViewById(R.id.msg_program_confirm_btn).performClick();
        assertEquals("番組名を選択してください。", dialogText());
        assertEquals(null, shadowOf(picker).getNextStartedActivity());

        // Programme 103 has no message_layout_id key at all and still opens the fixed form, just
        // as layout "0" does.
        Intent next = pickProgramme(3); // 103: no message_layout_id at all
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("夕方ニュースワイド", next.getStringExtra("program_name"));

        // A fresh picker preselects position 3, the programme confirmed just before, and shows the
        // note because a real programme is selected.
        MessageProgramActivity again = Robolectric.buildActivity(MessageProgramActivity.class).setup().get();
        Spinner sp2 = again.findViewById(R.id.msg_program_sp);
        Waits.until(() -> sp2.getAdapter() != null);
        assertEquals(3, sp2.getSelectedItemPosition());
        assertEquals("夕方ニュースワイド", ((TextView) sp2.getSelectedView().findViewById(R.id.pg_title)).getText().toString());
        assertEquals("月〜金 18:15-19:00", ((TextView) sp2.getSelectedView().findViewById(R.id.pg_time)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.msg_program_note).getVisibility());
    }

    /**
     * An empty programme list makes the picker show its dialog and finish once OK is pressed.
     */
    @Test
    public void unusableProgrammeListOrLayoutClosesTheScreen() {
        server.put("msg_programs.json", "[]");
        MessageProgramActivity picker = Robolectric.buildActivity(MessageProgramActivity.class).setup().get();
        Waits.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("投稿先に選べる番組がありません。", dialogText());
        // Kept so the next wait can tell the custom form's dialog from this one; getLatestDialog
        // keeps returning this one until a new dialog shows.
        Dialog first = ShadowDialog.getLatestDialog();
        ok();
        assertTrue(picker.isFinishing());

        // A layout id the server doesn't have: the custom form shows the network error string and
        // also finishes on OK.
        MessageCustomActivity form = Robolectric.buildActivity(MessageCustomActivity.class,
                formIntent(MessageCustomActivity.class, "102", "no-such-layout")).setup().get();
        Waits.until(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals(form.getString(R.string.msg_network_ng), dialogText());
        ok();
        assertTrue(form.isFinishing());
    }

    /**
     * An empty form gets all three errors in one dialog, joined by CRLF, and the confirm layout
     * stays hidden.
     */
    @Test
    public void fixedFormRefusesMissingNameTelAndMessage() {
        MessageActivity form = Robolectric.buildActivity(MessageActivity.class,
                formIntent(MessageActivity.class, "101", null)).setup().get();
        Waits.until(() -> ((Spinner) form.findViewById(R.id.msg_pref_sp)).getAdapter() != null);
        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals("お名前を入力してください。\r\n電話番号を入力してください。\r\nメッセージを入力してください。", dialogText());
        assertEquals(View.GONE, form.findViewById(R.id.msg_confirm_layout).getVisibility());

        text(form, R.id.msg_handle_name_edit, "太郎");
        text(form, R.id.msg_message_edit, "こんにちは");
        // A tel with a space and letters breaks the digits-or-hyphen rule; with name and message
        // filled, that is the only line left.
        text(form, R.id.msg_tel_edit, "098 abc");
        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals("電話番号は数字またはハイフンで入力してください。", dialogText());
        assertEquals(View.GONE, form.findViewById(R.id.msg_confirm_layout).getVisibility());
    }

    /**
     * Layout 9 requires name, tel, comment and photo. Required surveys 13 (question is the string
     * "null") and 15 (no question key) add no error line, while 11, 12 and 14 add one each.
     */
    @Test
    public void serverFormRefusesMissingRequiredPartsSurveysAndPhoto() {
        server.put("msg_layouts.json", "{\"9\":{\"parts\":["
                + part("name", 1) + "," + part("tel", 1) + "," + part("comment", 1) + "," + part("mailaddress", 0) + ","
                + part("photo", 1) + "," + part("survey", 0) + "],\"survey\":["
                + "{\"survey_id\":11,\"require_flg\":1,\"survey_type\":0,\"survey_text\":\"感想\"},"
                + "{\"survey_id\":12,\"require_flg\":1,\"survey_type\":1,\"survey_text\":\"好きな曲\",\"question\":[{\"question_id\":1,\"question_text\":\"A\"}]},"
                + "{\"survey_id\":13,\"require_flg\":1,\"survey_type\":1,\"survey_text\":\"空\",\"question\":\"null\"},"
                + "{\"survey_id\":15,\"require_flg\":1,\"survey_type\":2,\"survey_text\":\"無し\"},"
                + "{\"survey_id\":14,\"require_flg\":1,\"survey_type\":2,\"survey_text\":\"地域\",\"question\":[{\"question_id\":4,\"question_text\":\"本島\"}]}]}}");
        MessageCustomActivity form = Robolectric.buildActivity(MessageCustomActivity.class,
                formIntent(MessageCustomActivity.class, "102", "9")).setup().get();
        // The label text tells a required photo part from an optional one.
        Waits.until(() -> form.findViewById(R.id.custom_photo_label) != null);
        assertEquals("写真（必須）", shown(form, R.id.custom_photo_label));
        form.findViewById(R.id.msg_confirm_btn).performClick();
        // Errors come in a fixed order: name, tel, message, then each counted survey in layout
        // order, then the photo.
        assertEquals("お名前を入力してください。\r\n電話番号を入力してください。\r\nメッセージを入力してください。"
                + "\r\n感想を入力してください。\r\n好きな曲を選択してください。\r\n地域を選択してください。"
                + "\r\n写真を選択してください。", dialogText());
        assertEquals(View.GONE, form.findViewById(R.id.msg_custom_confirm_layout).getVisibility());

        // A valid tel drops its line, and the optional mail part adds one once it holds a bad
        // address.
        text(form, R.id.custom_tel_edit, "0980-12-3456");
        text(form, R.id.custom_mailaddr_edit, "not-an-address");
        form.findViewById(R.id.msg_confirm_btn).performClick();
        assertFalse(dialogText().contains("電話番号"));
        assertTrue(dialogText().contains("メールアドレス"));
    }

    /**
     * Programme 999 is unknown, so the send fails; the draft under SAVE_MESSAGE must survive that
     * and prefill both the fixed and the custom form.
     */
    @Test
    public void savedDraftStaysThroughAFailedSendAndRefillsTheForms() throws Exception {
        newUser();
        // Here layout 9 has only a required comment part, so confirm passes with just the message
        // typed.
        server.put("msg_layouts.json", "{\"9\":{\"parts\":[" + part("comment", 1) + "],\"survey\":[]}}");
        MessageCustomActivity custom = Robolectric.buildActivity(MessageCustomActivity.class,
                formIntent(MessageCustomActivity.class, "999", "9")).setup().get();
        Waits.until(() -> custom.findViewById(R.id.custom_message_edit) != null);
        text(custom, R.id.custom_message_edit, "下書きです");
        custom.findViewById(R.id.msg_save).performClick();
        assertEquals("メッセージを保存しました。", dialogText());
        assertEquals("下書きです", SpAppPref.getPref(custom).getString("SAVE_MESSAGE", ""));

        // programme 999 is unknown to the server: the send fails, the confirm pane is back, the draft stays
        custom.findViewById(R.id.msg_confirm_btn).performClick();
        custom.findViewById(R.id.msg_fix_btn).performClick();
        Waits.until(() -> custom.findViewById(R.id.msg_custom_confirm_layout).getVisibility() == View.VISIBLE);
        assertEquals("メッセージの送信に失敗しました。", dialogText());
        assertEquals(View.GONE, custom.findViewById(R.id.msg_result_layout).getVisibility());
        assertEquals("下書きです", SpAppPref.getPref(custom).getString("SAVE_MESSAGE", ""));

        MessageActivity fixed = Robolectric.buildActivity(MessageActivity.class,
                formIntent(MessageActivity.class, "101", null)).setup().get();
        Waits.until(() -> ((Spinner) fixed.findViewById(R.id.msg_pref_sp)).getAdapter() != null);
        assertEquals("下書きです", shown(fixed, R.id.msg_message_edit));
        MessageCustomActivity reopened = Robolectric.buildActivity(MessageCustomActivity.class,
                formIntent(MessageCustomActivity.class, "102", "9")).setup().get();
        Waits.until(() -> reopened.findViewById(R.id.custom_message_edit) != null);
        assertEquals("下書きです", shown(reopened, R.id.custom_message_edit));
    }

    /**
     * A 2000 px wide photo must show narrower than 2000 on confirm in both forms, and the custom
     * form must keep it across recreate().
     */
    @Test
    public void largePhotoIsSampledOnConfirmAndKeptThroughRotation() throws Exception {
        MessageActivity fixed = Robolectric.buildActivity(MessageActivity.class,
                formIntent(MessageActivity.class, "101", null)).setup().get();
        Waits.until(() -> ((Spinner) fixed.findViewById(R.id.msg_pref_sp)).getAdapter() != null);
        text(fixed, R.id.msg_handle_name_edit, "太郎");
        text(fixed, R.id.msg_tel_edit, "098-000-1111");
        text(fixed, R.id.msg_message_edit, "写真です");
        pickPhoto(fixed, R.id.msg_btn_photo_select, 2000);
        fixed.findViewById(R.id.msg_confirm_btn).performClick();
        assertTrue(shownWidth(fixed, R.id.msg_confirm_photo_image) < 2000);

        server.put("msg_layouts.json", "{\"9\":{\"parts\":[" + part("photo", 0) + "],\"survey\":[]}}");
        ActivityController<MessageCustomActivity> c = Robolectric.buildActivity(MessageCustomActivity.class,
                formIntent(MessageCustomActivity.class, "102", "9")).setup();
        Waits.until(() -> c.get().findViewById(R.id.custom_photo_label) != null);
        pickPhoto(c.get(), R.id.custom_btn_photo_select, 2000);
        // recreate() destroys and rebuilds the activity; nothing is picked again, so the photo
        // must come back from the form's saved state.
        MessageCustomActivity custom = c.recreate().get();
        custom.findViewById(R.id.msg_confirm_btn).performClick();
        assertEquals(View.VISIBLE, custom.findViewById(R.id.msg_custom_confirm_layout).getVisibility());
        assertTrue(shownWidth(custom, R.id.custom_confirm_photo_image) < 2000);
    }

    // ------------------------------------------------------------------ helpers

    private static int shownWidth(Activity a, int id) {
        // Reads the width of the bitmap the image view holds, which is the sampled one rather than
        // the picked file's size.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** A registered user in prefs; returns its id. */
    private String newUser() {
        // A random id keeps this test's rows apart on the shared server; the key addUser returns
        // is stored beside it in prefs.
        String id = "msg-" + UUID.randomUUID();
        String key = server.addUser(id);
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", id).putString("USER_KEY", key).putString("POINT_USER_NAME", "pt-" + id).commit();
        return id;
    }

    /** Opens the picker as the app does (no extras), picks the entry at position, confirms; returns the started intent. */
    private Intent pickProgramme(int position) {
        // Opened with no extras; its spinner adapter is filled later, so selecting waits for it.
        MessageProgramActivity picker = Robolectric.buildActivity(MessageProgramActivity.class).setup().get();
        Spinner sp = picker.findViewById(R.id.msg_program_sp);
        Waits.until(() -> sp.getAdapter() != null);
        sp.setSelection(position);
        picker.findViewById(R.id.msg_program_confirm_btn).performClick();
        // The shadow records the intent passed to startActivity; null here means the confirm was
        // refused.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * One layout part as JSON, always in use, required per the argument: part("tel", 1) gives
     * {"parts_name":"tel","use_flg":1,"require_flg":1}.
     */
    private static String part(String name, int required) {
        return "{\"parts_name\":\"" + name + "\",\"use_flg\":1,\"require_flg\":" + required + "}";
    }

    /** The intent the picker builds for a form. */
    private static Intent formIntent(Class<?> form, String programId, String layoutId) {
        // The programme name is "番組" followed by the id, and when the layout id is null no
        // layout_id extra is put at all.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), form);
        i.putExtra("program_id", programId);
        i.putExtra("program_name", "番組" + programId);
        if (layoutId != null) i.putExtra("layout_id", layoutId);
        return i;
    }

    /**
     * The latest dialog must be an appcompat AlertDialog; idling the main looper lets work posted
     * by the OK click run before the next assertion.
     */
    private static void ok() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the latest dialog shown. */
    private static String dialogText() {
        // Fails when no dialog has been shown; the text comes from the dialog's standard message
        // view.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        TextView m = d.findViewById(android.R.id.message);
        return m.getText().toString();
    }

    /** The survey dropdown: the spinner whose first entry is the survey placeholder. */
    private static Spinner surveySpinner(View v) {
        // Depth-first search: returns the first spinner whose adapter's entry 0 has the
        // placeholder value, passing over spinners whose first entry differs.
        if (v instanceof Spinner && ((Spinner) v).getAdapter() != null
                && "選択してください".equals(((KeyValuePair) ((Spinner) v).getAdapter().getItem(0)).getValue())) {
            return (Spinner) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                Spinner s = surveySpinner(((android.view.ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        // null when nothing under v qualifies, which lets the parent loop go on to the next child.
        return null;
    }

    /** Clicks the photo button and answers the picker with a PNG width px wide (4:3) as a content Uri. */
    private static void pickPhoto(Activity form, int buttonId, int width) throws Exception {
        // The file name is the same on every call, so a second pick overwrites the first;
        // assertSentWithPhoto compares the upload size with this file's length.
        File png = new File(form.getCacheDir(), "pick.png");
        // Height is 3/4 of the width by integer division: 8 gives 8x6, and 2000 gives 2000x1500.
        Bitmap bmp = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Lets the form's query on the Uri get a display name and an image/png type.
        Robolectric.setupContentProvider(Photos.class, PHOTO_AUTHORITY);
        form.findViewById(buttonId).performClick();
        // The click must have started an activity for result; reusing its request intent makes the
        // result arrive under the same request code.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://" + PHOTO_AUTHORITY + "/" + png.getName());
        // The file's bytes under the content Uri (a provider's openFile needs a JVM flag to close its descriptor).
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // Each open gets a fresh stream on the PNG; a missing file fails the test instead of
            // handing the form nothing.
            try {
                return new FileInputStream(png);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // RESULT_OK with the content Uri as data; idling lets the form handle the result before
        // the caller checks views.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first message record whose rnb_id is this user, and fails the test if there is
     * none.
     */
    private Map<String, String> message(String userId) {
        for (Map<String, String> row : server.records("message")) {
            if (userId.equals(row.get("rnb_id"))) return row;
        }
        throw new AssertionError("no message from " + userId);
    }

    /** Waits for the completion; the server holds the message, its photo under the returned id, and the points. */
    private void assertSentWithPhoto(Activity form, int exitId, String userId, String programId) {
        // The exit button shows on the result pane only after the send has completed.
        Waits.until(() -> form.findViewById(exitId).getVisibility() == View.VISIBLE);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("メッセージを送信しました。", dialogText());
        Map<String, String> msg = message(userId);
        assertEquals(programId, msg.get("programId"));
        assertEquals("1", msg.get("use_pic"));
        boolean photo = false;
        // The photo counts only when an upload of kind message and field picture points at this
        // message's id with exactly the PNG's byte length.
        for (Map<String, String> up : server.records("upload")) {
            photo |= "message".equals(up.get("kind")) && msg.get("id").equals(up.get("record_id"))
                    && "picture".equals(up.get("field"))
                    && Long.parseLong(up.get("size")) == new File(form.getCacheDir(), "pick.png").length();
        }
        assertTrue(photo);
        // The point record may arrive after the result pane, so it is polled for: uuid is the
        // user, id is the programme, type is "4".
        Waits.until(() -> {
            for (Map<String, String> p : server.records("point")) {
                if (userId.equals(p.get("uuid")) && "4".equals(p.get("type")) && programId.equals(p.get("id"))) return true;
            }
            return false;
        });
        // After a successful send the stored draft is empty.
        assertEquals("", SpAppPref.getPref(form).getString("SAVE_MESSAGE", ""));
    }

    /** The picker's photo source: answers each Uri with a display name and a MIME type. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whatever the projection, with the Uri's last segment as display name
            // (pick.png here) and image/png as its type.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE});
            c.addRow(new Object[]{uri.getLastPathSegment(), "image/png"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
