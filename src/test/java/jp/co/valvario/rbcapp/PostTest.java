/*
 * Drives the scoop-post screens under Robolectric: the programme picker, the fixed
 * ContributionActivity and the server-laid-out ContributionCustomActivity, posting a photo or
 * video that was picked or filmed. The nested Media provider answers MediaStore.AUTHORITY, mapping
 * row ids to files so the app reads picked or recorded media from them. Before each test, setUp
 * clears its rows, gives it a fresh folder, registers it and stores a new user id and key in
 * prefs. Tests fill the form, tick the confirm box, click confirm and then fix. They then check
 * the stored contribution row and the upload named after its record id.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import mylib.data.ProgramData;
import stub.StubServer;

/** Job 15: video and photo posts (scoop), fixed and server-defined form. */
@RunWith(AppTestRunner.class)
public class PostTest {

    /**
     * A fresh folder per test holds photos, clips and the provider's media directory, and it is
     * deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared stub server from the runner; contribution and upload records are read back from it
     * and its programme and layout files are overridden per test.
     */
    private final StubServer server = AppTestRunner.server();
    /**
     * Set in setUp; myRow and the refused-send check look rows up by it.
     */
    private String userId;

    /** The device's media store as the picker and the camera reach it: row id -> {file, MIME type}. */
    public static class Media extends ContentProvider {
        /**
         * Ids are 100 plus the map's size at the time of adding: the first add gets 100, the
         * second 101, so clearing restarts the numbering.
         */
        static final Map<Long, Object[]> ROWS = new HashMap<>();
        /**
         * Folder where insert creates the files it names; setUp sets it for each test.
         */
        static File dir;
        /** The thread that last opened a row's file. */
        static volatile Thread reader;

        /**
         * Adds a row, read from its file (Robolectric opens no provider file descriptors). Once the
         * file is gone, the provider itself answers: it has no files, FileNotFoundException.
         */
        static Uri add(Uri collection, File f, String type) {
            // withAppendedId and parseId round-trip, so the key stored is the id in the Uri, e.g.
            // 100 for .../media/100.
            Uri uri = ContentUris.withAppendedId(collection, 100 + ROWS.size());
            ROWS.put(ContentUris.parseId(uri), new Object[] {f, type});
            // The supplier is registered on the application's content resolver, so reading the Uri
            // goes through it rather than through a file descriptor.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    // Lets tests check which thread copied the media for the upload.
                    reader = Thread.currentThread();
                    // Once the file has been deleted this gives null instead of a stream, which
                    // the missing-media test relies on.
                    return f.exists() ? new FileInputStream(f) : null;
                } catch (java.io.IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // Each requested column is filled by name: _ID gets the id, MIME_TYPE the stored type,
            // and any other column the file's name.
            long id = ContentUris.parseId(uri);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = columns[i].equals(MediaStore.MediaColumns._ID) ? (Object) id : columns[i].equals(MediaStore.MediaColumns.MIME_TYPE)
                        ? ROWS.get(id)[1] : ((File) ROWS.get(id)[0]).getName();
            }
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(row);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // A camera output row: its file in dir is named by the TITLE value and typed by
            // MIME_TYPE, and the Uri returned is what the app puts in EXTRA_OUTPUT.
            return add(uri, new File(dir, v.getAsString(MediaStore.MediaColumns.TITLE)), v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * No type is given here; the only source of the type is the MIME_TYPE column.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Order matters: ROWS is emptied so ids restart at 100, dir is renewed, then the provider is
     * registered; the nanoTime id keeps earlier tests' rows from matching.
     */
    @Before
    public void setUp() throws Exception {
        Media.ROWS.clear();
        Media.dir = tmp.newFolder("media");
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        userId = "post-" + System.nanoTime();
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit()
                .putString("USER_ID", userId).putString("USER_KEY", server.addUser(userId)).commit();
    }

    /**
     * Puts null for both contribution files after every test, so an override from one test is not
     * left for the next.
     */
    @After
    public void tearDown() {
        server.put("contribution_programs.json", null);
        server.put("contribution_layouts.json", null);
    }

    /**
     * Programme 301 opens the fixed form; a JPEG with EXIF camera, time and GPS is picked and a
     * shooting time set by hand, and the row must carry both.
     */
    @Test
    public void fixedFormPostsAPickedPhotoAndUploadsItUnderTheRecordId() throws Exception {
        Intent next = pickProgram("301");
        assertEquals(ContributionActivity.class.getName(), next.getComponent().getClassName());
        ContributionActivity a = Robolectric.buildActivity(ContributionActivity.class, next).setup().get();
        assertEquals("スクープ投稿", text(a, R.id.contribution_program_label));

        // a photo from the picker, with the place, time and camera its EXIF tells
        File photo = photo();
        // The attributes are saved into the file before it is picked, so the form finds them in
        // the bytes it reads.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "TestCam");
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, "2024:05:06 07:08:09");
        // 35°40'50" with ref S: 35 + 40/60 + 50/3600 = 35.680555, negated because of S; 139°45' E
        // gives 139.75, as the row checks expect.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,5000/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        attachPhoto(a, photo);
        assertEquals("投稿写真", text(a, R.id.contribution_txt));

        type(a, R.id.contribution_user_title_edit, "夕焼け");
        type(a, R.id.contribution_onamae_edit, "ラジオ太郎");
        type(a, R.id.contribution_photo_place_edit, "海岸");
        type(a, R.id.contribution_tel_edit, "090-1234-5678");
        // Ticking time_check enables the pickers; DatePicker months start at 0, so
        // updateDate(2024, 4, 6) is 6 May.
        tick(a, R.id.time_check);
        ((DatePicker) a.findViewById(R.id.takeDatePicker)).updateDate(2024, 4, 6);
        ((TimePicker) a.findViewById(R.id.takeTimePicker)).setHour(7);
        ((TimePicker) a.findViewById(R.id.takeTimePicker)).setMinute(8);
        tick(a, R.id.contribution_confirm_chk);
        click(a, R.id.contribution_confirm_btn);
        assertEquals(View.VISIBLE, visibility(a, R.id.contribution_confirm_layout));
        // The confirm pane shows month, day, hour and minute only, while the row's shootdate has
        // the year and seconds 00.
        assertEquals("05月06日　07時08分", text(a, R.id.contribution_confirm_datetime));

        // With save_chk ticked, the name is kept in prefs under CONTRIBUTION_NAME, as the last
        // assertion checks.
        tick(a, R.id.save_chk);
        click(a, R.id.contribution_fix_btn);
        Waits.until(() -> visibility(a, R.id.contribution_result_btn_exit) == View.VISIBLE);
        assertEquals(a.getString(R.string.contribution_end_2), text(a, R.id.contribution_result_note));
        assertEquals(a.getString(R.string.contribution_dialog_message), message(ShadowDialog.getLatestDialog()));

        Map<String, String> row = myRow();
        assertEquals("301", row.get("pg_id"));
        assertEquals("ラジオ太郎", row.get("name"));
        // shootdate comes from the pickers, and exif1_date from the file's DateTimeDigitized with
        // the date's colons turned into hyphens.
        assertEquals("2024-05-06 07:08:00", row.get("shootdate"));
        assertEquals("TestCam", row.get("exif1_model"));
        assertEquals("2024-05-06 07:08:09", row.get("exif1_date"));
        assertEquals(-35.680555, Double.parseDouble(row.get("exif1_latitude")), 1e-5);
        assertEquals(139.75, Double.parseDouble(row.get("exif1_longitude")), 1e-9);
        assertUploaded(row, "picture", "jpg", photo);
        assertNotSame(Looper.getMainLooper().getThread(), Media.reader); // the upload's copy ran off the main thread
        assertEquals("ラジオ太郎", SpAppPref.getPref(a).getString("CONTRIBUTION_NAME", ""));
    }

    /**
     * Camera permission is granted first, so the video button goes straight to
     * ACTION_VIDEO_CAPTURE; programme 302 opens the custom form with layout 3.
     */
    @Test
    public void customFormPostsAFilmedVideoAndUploadsItUnderTheRecordId() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent next = pickProgram("302");
        assertEquals(ContributionCustomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("layout_id"));
        ContributionCustomActivity a = Robolectric.buildActivity(ContributionCustomActivity.class, next).setup().get();
        Waits.until(() -> a.findViewById(R.id.custom_name_edit) != null);

        // the camera records into the media store row the app made for it
        click(a, R.id.contribution_btn_mov_take);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri names a row that Media.insert made, and the bytes written to its file are
        // what the upload must carry.
        File video = (File) Media.ROWS.get(ContentUris.parseId(out))[0];
        Files.write(video.toPath(), "....ftypmp42 a short clip".getBytes("UTF-8"));
        // A frame at 1,000,000 µs (one second) lets the form build a thumbnail for this Uri.
        ShadowMediaMetadataRetriever.addFrame(a, out, 1000000L, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals("投稿動画", text(a, R.id.contribution_txt));

        type(a, R.id.custom_user_title_edit, "にわか雨");
        type(a, R.id.custom_name_edit, "テレビ花子");
        type(a, R.id.custom_photo_place_edit, "駅前");
        ((Spinner) a.findViewById(R.id.custom_age_sp)).setSelection(31);
        ((Spinner) a.findViewById(R.id.custom_gender_sp)).setSelection(2);
        View base = a.findViewById(R.id.contribution_custom_input_base);
        ((EditText) base.findViewWithTag(31)).setText("突然でした"); // free-text survey 31
        ((CheckBox) base.findViewWithTag(2)).setChecked(true);       // survey 32, question 2
        // Only spinners without an id are survey dropdowns; the age and gender spinners have ids
        // and are left as set above.
        for (View v : base.getTouchables()) {
            if (v instanceof Spinner && v.getId() == View.NO_ID) ((Spinner) v).setSelection(2); // survey 33
        }
        tick(a, R.id.contribution_confirm_chk);
        click(a, R.id.contribution_confirm_btn);
        assertEquals(View.VISIBLE, visibility(a, R.id.contribution_custom_confirm_layout));
        // Age selection 31 is shown as 30歳 and stored as age 30; gender selection 2 is stored as
        // sex "1".
        assertEquals("30歳", text(a, R.id.custom_confirm_age));

        click(a, R.id.contribution_fix_btn);
        Waits.until(() -> visibility(a, R.id.contribution_result_btn_exit) == View.VISIBLE);
        assertEquals(a.getString(R.string.contribution_end_2), text(a, R.id.contribution_result_note));

        Map<String, String> row = myRow();
        assertEquals("302", row.get("pg_id"));
        assertEquals("30", row.get("age"));
        assertEquals("1", row.get("sex"));
        // No shooting date was ticked, so shootdate is an empty string rather than missing.
        assertEquals("", row.get("shootdate"));
        assertEquals(android.os.Build.MODEL, row.get("exif1_model")); // filmed now, on this device
        JSONArray survey = new JSONArray(row.get("survey"));
        assertEquals("突然でした", survey.getJSONArray(0).getJSONObject(0).getString("result_text"));
        assertEquals(1, survey.getJSONArray(1).length());
        assertEquals(2, survey.getJSONArray(1).getJSONObject(0).getInt("question_id"));
        assertEquals("2", survey.getJSONArray(2).getJSONObject(0).getString("question_id"));
        assertUploaded(row, "movie", "mp4", video);
        assertNotSame(Looper.getMainLooper().getThread(), Media.reader);
    }

    /**
     * Uris under the photopicker path are read through that Uri; a clip with no frame registered
     * is still accepted but leaves no thumbnail.
     */
    @Test
    public void videosFromThePickerOrWithoutAFrameAreTakenAsPicked() throws Exception {
        // the photo picker's uri carries its own _ID: the video is read through that uri
        ContributionActivity a = Robolectric.buildActivity(ContributionActivity.class, form(ContributionActivity.class, "301", null)).setup().get();
        File video = tmp.newFile();
        Files.write(video.toPath(), "....ftypmp42 a picked clip".getBytes("UTF-8"));
        // Media.add takes any collection Uri, so this photopicker-style path also gets 100 plus
        // the row count appended.
        Uri picked = Media.add(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media"), video, "video/mp4");
        ShadowMediaMetadataRetriever.addFrame(a, picked, 1000000L, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        pick(a, R.id.contribution_btn_mov_select, picked);
        assertNotNull(thumbnail(a));
        type(a, R.id.contribution_onamae_edit, "ラジオ太郎");
        type(a, R.id.contribution_tel_edit, "03-1234");
        tick(a, R.id.contribution_confirm_chk);
        click(a, R.id.contribution_confirm_btn);
        click(a, R.id.contribution_fix_btn);
        Waits.until(() -> visibility(a, R.id.contribution_result_btn_exit) == View.VISIBLE);
        assertUploaded(myRow(), "movie", "mp4", video);

        // a video with no frame near one second is still taken, without a thumbnail
        ContributionCustomActivity c = customForm();
        // Same file under a new media store row; no frame was added for this Uri.
        pick(c, R.id.contribution_btn_mov_select, Media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));
        assertEquals("投稿動画", text(c, R.id.contribution_txt));
        assertNull(thumbnail(c));
    }

    /**
     * Deleting the picked file between confirm and fix makes the read fail, and each form shows
     * the send error and stays on its confirm panel.
     */
    @Test
    public void mediaGoneBeforeSendingShowsTheSendError() throws Exception {
        ContributionActivity a = Robolectric.buildActivity(ContributionActivity.class, form(ContributionActivity.class, "301", null)).setup().get();
        File photo = photo();
        attachPhoto(a, photo);
        type(a, R.id.contribution_onamae_edit, "ラジオ太郎");
        type(a, R.id.contribution_tel_edit, "03-1234");
        tick(a, R.id.contribution_confirm_chk);
        click(a, R.id.contribution_confirm_btn);
        // Guards that the file really went, so the supplier now returns null.
        assertTrue(photo.delete());
        click(a, R.id.contribution_fix_btn);
        assertEquals("メッセージの送信に失敗しました。", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, visibility(a, R.id.contribution_confirm_layout));

        ContributionCustomActivity c = customForm();
        File other = photo();
        attachPhoto(c, other);
        fillCustomForm(c);
        assertTrue(other.delete());
        click(c, R.id.contribution_fix_btn);
        assertEquals("メッセージの送信に失敗しました。", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, visibility(c, R.id.contribution_custom_confirm_layout));
    }

    /**
     * The Uri picked before recreate() must survive in the form's saved state, because fix sends
     * it without any new pick.
     */
    @Test
    public void customFormSendsAPhotoPickedBeforeTheScreenWasRecreated() throws Exception {
        ActivityController<ContributionCustomActivity> controller =
                Robolectric.buildActivity(ContributionCustomActivity.class, form(ContributionCustomActivity.class, "302", "3")).setup();
        Waits.until(() -> controller.get().findViewById(R.id.custom_name_edit) != null);
        File photo = photo();
        attachPhoto(controller.get(), photo);
        ContributionCustomActivity c = controller.recreate().get();
        fillCustomForm(c);
        click(c, R.id.contribution_fix_btn);
        Waits.until(() -> visibility(c, R.id.contribution_result_btn_exit) == View.VISIBLE);
        assertUploaded(myRow(), "picture", "jpg", photo);
    }

    /**
     * Without permission the camera button requests CAMERA, and the grant callback then starts
     * capture; null result data with an empty output row leaves the thumbnail hidden.
     */
    @Test
    public void cameraStartsOnceItsPermissionIsGrantedAndAnEmptyResultChangesNothing() {
        ContributionActivity a = Robolectric.buildActivity(ContributionActivity.class, form(ContributionActivity.class, "301", null)).setup().get();
        click(a, R.id.contribution_btn_mov_take);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Pops the prompt's intent so that the next call returns the capture intent.
        shadowOf(a).getNextStartedActivityForResult(); // the permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // a camera result with no data and nothing in the output uri, as after the screen was recreated
        a.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(View.GONE, visibility(a, R.id.contribution_thumb_layout));

        // Denying first makes the custom form's photo button ask again; after the grant callback
        // it starts ACTION_IMAGE_CAPTURE.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ContributionCustomActivity c = customForm();
        click(c, R.id.contribution_btn_pic_take);
        shadowOf(c).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        c.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(c).getNextStartedActivityForResult().intent.getAction());
        c.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(View.GONE, visibility(c, R.id.contribution_thumb_layout));
    }

    /**
     * At the placeholder the picker refuses to go on. Rows without sys_program_id are dropped, so
     * the second list shows 2 entries: the placeholder and 305.
     */
    @Test
    public void programmePickerNeedsARealProgramme() {
        ContributionProgramActivity p = openPicker();
        Waits.until(() -> ((Spinner) p.findViewById(R.id.msg_program_sp)).getAdapter() != null);
        click(p, R.id.msg_program_confirm_btn);
        assertEquals("番組名を選択してください。", message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(p).getNextStartedActivity());

        // rows without an id are left out; one without a layout id opens the fixed form
        server.put("contribution_programs.json", "[{\"name\":\"ID無し\"},{\"sys_program_id\":\"305\",\"name\":\"夜の番組\",\"tv_rd\":\"R\"}]");
        ContributionProgramActivity q = openPicker();
        Spinner sp = q.findViewById(R.id.msg_program_sp);
        Waits.until(() -> sp.getAdapter() != null);
        assertEquals(2, sp.getAdapter().getCount());
        sp.setSelection(1);
        click(q, R.id.msg_program_confirm_btn);
        Intent next = shadowOf(q).getNextStartedActivity();
        assertEquals(ContributionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("305", next.getStringExtra("program_id"));

        // no programme, or a list that can't be read: the screen says so and closes on OK
        server.put("contribution_programs.json", "[]");
        // Each check is given the dialog shown before the new picker so it waits for a fresh one;
        // unreadable JSON gives a different error string from an empty list.
        assertClosesWith(ShadowDialog.getLatestDialog(), openPicker(), "投稿先に選べる番組がありません。");
        server.put("contribution_programs.json", "<html>");
        assertClosesWith(ShadowDialog.getLatestDialog(), openPicker(), p.getString(R.string.msg_network_ng_3));
    }

    /**
     * Programme 999 is refused by the server, so no contribution row with this user id may be
     * stored.
     */
    @Test
    public void fixedFormRefusesMissingOrMalformedFieldsAndShowsARefusedSend() throws Exception {
        ContributionActivity a = Robolectric.buildActivity(ContributionActivity.class, form(ContributionActivity.class, "999", null)).setup().get();
        click(a, R.id.contribution_confirm_btn);
        // Missing media, name, tel and confirm tick come in one CRLF-joined dialog, in this order.
        assertEquals("動画または写真を選択してください。\r\nお名前を入力してください。\r\n電話番号を入力してください。"
                + "\r\n確認チェックボックスにチェックを入れてください。", message(ShadowDialog.getLatestDialog()));

        // mail is optional but checked when given; the phone takes digits and hyphens only
        attachPhoto(a, photo());
        type(a, R.id.contribution_onamae_edit, "ラジオ太郎");
        // "taro@" fails the mail format and "03(1234)" the digits-or-hyphen rule, and both lines
        // come in one dialog.
        type(a, R.id.contribution_mail_edit, "taro@");
        type(a, R.id.contribution_tel_edit, "03(1234)");
        tick(a, R.id.contribution_confirm_chk);
        click(a, R.id.contribution_confirm_btn);
        assertEquals("メールアドレスの形式が正しくありません。\r\n電話番号は数字またはハイフンで入力してください。",
                message(ShadowDialog.getLatestDialog()));

        // a post the server refuses (unknown programme): back to the confirm panel with the error
        type(a, R.id.contribution_mail_edit, "");
        type(a, R.id.contribution_tel_edit, "03-1234");
        click(a, R.id.contribution_confirm_btn);
        // The send error dialog comes later, so the dialog shown now is kept to wait for a
        // different one.
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, R.id.contribution_fix_btn);
        Waits.until(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("メッセージの送信に失敗しました。", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, visibility(a, R.id.contribution_confirm_layout));
        assertEquals(View.GONE, visibility(a, R.id.contribution_result_layout));
        for (Map<String, String> r : server.records("contribution")) {
            assertNotEquals(userId, r.get("rnb_id"));
        }
    }

    /**
     * Unknown layout 99 closes the form. Layout 9 then marks every part required, and the errors
     * follow part order with surveys after comment, age and sex.
     */
    @Test
    public void customFormNeedsItsLayoutAndRefusesEachMissingRequiredPart() {
        // a layout the server doesn't know: the error closes the form
        assertClosesWith(ShadowDialog.getLatestDialog(), Robolectric.buildActivity(ContributionCustomActivity.class,
                form(ContributionCustomActivity.class, "302", "99")).setup().get(),
                RuntimeEnvironment.getApplication().getString(R.string.msg_network_ng));

        StringBuilder parts = new StringBuilder();
        // Comma-joined part objects, with the comma left out only for the first, while the builder
        // is still empty.
        for (String p : "user_title name real_name mailaddress tel photo_place shootdate comment age sex survey".split(" ")) {
            parts.append(parts.length() == 0 ? "" : ",").append("{\"parts_name\":\"").append(p).append("\",\"use_flg\":1,\"require_flg\":1}");
        }
        // Shared question list that ends with the survey's closing brace, so it is added as the
        // tail of surveys 42 and 43.
        String q = ",\"question\":[{\"question_id\":1,\"question_text\":\"晴れ\"}]}";
        server.put("contribution_layouts.json", "{\"9\":{\"parts\":[" + parts + "],\"survey\":["
                + "{\"survey_id\":41,\"require_flg\":1,\"survey_type\":0,\"survey_text\":\"感想\"},"
                + "{\"survey_id\":42,\"require_flg\":1,\"survey_type\":1,\"survey_text\":\"天気\"" + q + ","
                + "{\"survey_id\":44,\"require_flg\":1,\"survey_type\":1,\"survey_text\":\"場所\"},"  // no question: skipped
                + "{\"survey_id\":43,\"require_flg\":1,\"survey_type\":2,\"survey_text\":\"紹介\"" + q + "]}}");
        ContributionCustomActivity a = Robolectric.buildActivity(ContributionCustomActivity.class,
                form(ContributionCustomActivity.class, "302", "9")).setup().get();
        Waits.until(() -> a.findViewById(R.id.custom_name_edit) != null);
        // a required shooting date can't be left out: its box is hidden and ticked
        assertEquals(View.GONE, visibility(a, R.id.ll_time_check));
        assertTrue(((CheckBox) a.findViewById(R.id.time_check)).isChecked());
        assertTrue(a.findViewById(R.id.takeDatePicker).isEnabled());

        click(a, R.id.contribution_confirm_btn);
        // Survey 44 has no question and adds no line, and the shooting date adds none because its
        // box is ticked.
        assertEquals(String.join("\r\n", "動画または写真を選択してください。", "コンテンツタイトルを入力してください。",
                "お名前を入力してください。", "本名を入力してください。", "メールアドレスを入力してください。", "電話番号を入力してください。",
                "撮影場所を入力してください。", "コメントを入力してください。", "年齢を選択してください。", "性別を選択してください。",
                "感想を入力してください。", "天気を選択してください。", "紹介を選択してください。",
                "確認チェックボックスにチェックを入れてください。"), message(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, visibility(a, R.id.contribution_custom_confirm_layout));
    }

    // ------------------------------------------------------------------ helpers

    /** The picker as Home's menu opens it. */
    private static ContributionProgramActivity openPicker() {
        // Opened with an explicit intent carrying no extras.
        return Robolectric.buildActivity(ContributionProgramActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContributionProgramActivity.class)).setup().get();
    }

    /** Chooses the programme in the picker and confirms; returns the intent it starts. */
    private static Intent pickProgram(String programId) {
        ContributionProgramActivity p = openPicker();
        Spinner sp = p.findViewById(R.id.msg_program_sp);
        Waits.until(() -> sp.getAdapter() != null);
        // Selects the entry whose ProgramData id matches; the assertion after confirming checks
        // the id the started intent carries.
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (programId.equals(((ProgramData) sp.getAdapter().getItem(i)).getId())) sp.setSelection(i);
        }
        click(p, R.id.msg_program_confirm_btn);
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(programId, next.getStringExtra("program_id"));
        return next;
    }

    /** The intent the picker builds for a programme (layoutId null: none). */
    private static Intent form(Class<?> screen, String programId, String layoutId) {
        // program_name is "番組" followed by the id; layout_id is added only when given.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("program_id", programId).putExtra("program_name", "番組" + programId);
        return layoutId == null ? i : i.putExtra("layout_id", layoutId);
    }

    private File photo() throws Exception {
        // A 64x48 JPEG written by ImageIO; its bytes are compared later with the uploaded copy.
        File f = tmp.newFile();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Taps "choose a photo" and answers the photo picker with the file, as the picker does. */
    private static void attachPhoto(Activity a, File photo) {
        // Adds a Media row under the images collection typed image/jpeg, then hands its Uri back
        // as the picker's result.
        pick(a, R.id.contribution_btn_pic_select, Media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg"));
    }

    /** Taps a "choose" button and answers the photo picker with the uri. */
    private static void pick(Activity a, int button, Uri chosen) {
        click(a, button);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Photo and video choose buttons alike must open ACTION_PICK_IMAGES.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    }

    /** The server-defined form of programme 302 (layout 3), its layout loaded. */
    private static ContributionCustomActivity customForm() {
        ContributionCustomActivity c = Robolectric.buildActivity(ContributionCustomActivity.class,
                form(ContributionCustomActivity.class, "302", "3")).setup().get();
        Waits.until(() -> c.findViewById(R.id.custom_name_edit) != null);
        return c;
    }

    /** Fills layout 3's required parts and goes on to the confirm panel. */
    private static void fillCustomForm(ContributionCustomActivity c) {
        type(c, R.id.custom_user_title_edit, "にわか雨");
        type(c, R.id.custom_name_edit, "テレビ花子");
        type(c, R.id.custom_photo_place_edit, "駅前");
        ((CheckBox) c.findViewById(R.id.contribution_custom_input_base).findViewWithTag(2)).setChecked(true);
        tick(c, R.id.contribution_confirm_chk);
        click(c, R.id.contribution_confirm_btn);
        assertEquals(View.VISIBLE, visibility(c, R.id.contribution_custom_confirm_layout));
    }

    /** Waits for the screen's next dialog, checks its message, presses OK: the screen closes. */
    private static void assertClosesWith(Dialog before, Activity a, String msg) {
        // before must be the latest dialog from before a was opened, or the wait could pass on an
        // older dialog.
        Waits.until(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(msg, message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing can follow work posted by the click, so it is waited for.
        Waits.until(a::isFinishing);
    }

    private Map<String, String> myRow() {
        // Keeps the last matching row, so a later post by the same user is the one returned.
        Map<String, String> mine = null;
        for (Map<String, String> r : server.records("contribution")) {
            if (userId.equals(r.get("rnb_id"))) mine = r;
        }
        assertNotNull(mine);
        return mine;
    }

    /** The media arrived after the post, named by the record id it returned. */
    private void assertUploaded(Map<String, String> row, String field, String ext, File original) throws Exception {
        Map<String, String> up = null;
        // Takes the last upload of kind contribution for this record id.
        for (Map<String, String> u : server.records("upload")) {
            if ("contribution".equals(u.get("kind")) && row.get("id").equals(u.get("record_id"))) up = u;
        }
        assertNotNull(up);
        assertEquals(field, up.get("field"));
        // The filename is the record id plus the extension, e.g. record 12 with jpg gives 12.jpg.
        assertEquals(row.get("id") + "." + ext, up.get("filename"));
        // The stored file must match the original byte for byte.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(up.get("path")).toPath()));
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void tick(Activity a, int id) {
        ((CheckBox) a.findViewById(id)).setChecked(true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Bitmap thumbnail(Activity a) {
        // Bitmap from the form's preview image view.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.contribution_image)).getDrawable()).getBitmap();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
