/*
 * Runs a three-stage form for posting one photo or video to a program, switching the input,
 * confirmation and sending/result layouts by visibility. The media comes from a picker, a gallery
 * intent or the camera, chosen by API level. selectPhoto, selectVideo or onActivityResult then
 * store its content uri in mMovieFilePath, a name that supplies the file extension, and a preview.
 * They also reset or fill the movieFile* metadata strings, which location callbacks may keep
 * updating. On send, saveEXIFMovie copies the file to the cache and reads its metadata,
 * uploadContributionData posts the form JSON, and a returned recordId starts uploadMovie. Success
 * ends in setCompleted; failure returns to confirmation.
 */
package jp.co.valvario.rbcapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mylib.CompleteSendDialog;
import mylib.DateUtils;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MyMimeTypeUtils;
import mylib.ViewUtils;
import mylib.data.SpStringData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各種投稿アクティビティ
 */
public class ContributionActivity extends BaseAppCompatActivity {

    /**
     * Log tag used by the two upload tasks; other log calls in this class pass literal tags
     * instead.
     */
    static final String TAG = "ContributionActivity";
    static final boolean DEBUG = false;

    /**
     * Extra keys read in onCreate. The id is required by the input check and sent as pg_id; the
     * name is only displayed, on the input and confirmation screens.
     */
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";

    // 画像、動画名
    private String mMovieFileName = "";
    // ファイルパス
    private String mMovieFilePath = null;
    /**
     * Absolute cache path of the copy made by saveTempMovie, named after the server's recordId;
     * uploadMovie's background step uploads this file right after the copy succeeds.
     */
    private String mMovieFilePathTemp = null;

    /**
     * Camera launchers used only on API 33 and up; their callbacks read back the MediaStore uri
     * that checkCameraPermission inserted just before launching.
     */
    ActivityResultLauncher<Intent> takePictureLauncher;
    ActivityResultLauncher<Intent> takeVideoLauncher;
    /**
     * Output target for the pre-33 photo capture, and also the uri onActivityResult falls back to,
     * or overwrites with the returned data uri, when it resolves a legacy result.
     */
    private Uri mImageUri;
    private Uri mVideoUri_api33_after; // android13以降の撮影動画のURI
    private Uri mImageUri_api33_after; // android13以降の撮影写真のURI

    /**
     * GetContent launchers used from API 29 up to 32, when READ_EXTERNAL_STORAGE is granted; a
     * cancelled pick delivers a null uri.
     */
    ActivityResultLauncher<String> mGetPhotoContent;
    ActivityResultLauncher<String> mGetMovieContent;
    /**
     * Photo picker launchers used on API 33 and up, where no storage permission is requested at
     * all.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage;
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo;

    private FirebaseAnalytics mAnalytics;

    // テキスト
    private AutoCompleteTextView mOnamaeText;
    private EditText mMailText;
    private EditText mTelText;
    private EditText mCommentText;
    private EditText mUserTitleText;
    private EditText mPhotoPlace;

    // 各ボタン
    private CheckBox mTimeCheck;
    /**
     * Must be checked before the input screen lets the user move on to confirmation.
     */
    private CheckBox mConfirmCheckBox;

    // 日付、時間
    private DatePicker mDatePicker;
    /**
     * Set to 24-hour mode in onCreate; getHour and getMinute read it back as zero-padded strings
     * for both the confirmation text and shootdate.
     */
    private TimePicker mTimePicker;

    // 各レイアウト
    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    /**
     * The input, confirmation and sending/result stages; code elsewhere switches between them with
     * setVisibility, and dispatchKeyEvent and the back dialog branch on which one is visible.
     */
    private LinearLayout mResultLayout;

    private ScrollView mScrollView;
    /**
     * Ad container that is made visible only by setCompleted, once the upload has succeeded.
     */
    ConstraintLayout mAdmobLayout;

    // イメージ
    private ImageView mMovieImg;
    private ImageView mMovieImg_confirm;
    /**
     * Preview area shown as soon as a file is chosen, replacing contribution_thumb_first_layout;
     * clearContributionData hides it again.
     */
    private LinearLayout mThumbLayout;

    private final int MAX_AGE_SPINNER = 126;

    private final String[] GENDER_LIST = {"男性", "女性"};
    private final String[] GENDER_LIST_KEY = {"0", "1"};

    /**
     * Screen width in pixels from onCreate. Every preview targets a square of mWidth minus 60
     * pixels, so a 1080-pixel-wide screen gives a 1020-pixel box.
     */
    private int mWidth;

    // 動画か写真かを区別する
    private boolean mIsMovie;

    // 動画のEXIF情報格納
    String movieFileAltitude,movieFileModel,movieFileTime,movieFileLatitude,movieFileLongitude;

    // 番組に関する情報
    private String mProgramId;
    /**
     * Shown as the program label on the input screen and copied onto the confirmation screen.
     */
    private String mProgramName;

    // パーミッション要求コード
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;

    /**
     * These activity-result codes reuse the values 0 to 3 of the permission codes above. They
     * arrive through onActivityResult rather than onRequestPermissionsResult, so the equal values
     * are never compared against each other.
     */
    private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
    private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

    /**
     * Asked for by a capture that wants location. The grant is handled in
     * onRequestPermissionsResult, which starts updates with the locationCallback the capture has
     * already stored.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    private float mDensity;

    /**
     * Created together on each capture, with the client assigned first, so a non-null
     * locationCallback means fusedLocationClient is set. A new capture removes the old callback's
     * updates before replacing both fields, and onDestroy removes them.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Launchers are registered in the constructor because registerForActivityResult must be called
     * before the activity reaches the started state. Each one hands its uri to selectPhoto or
     * selectVideo, which skip a null uri from a cancelled pick apart from setting mIsMovie.
     */
    public ContributionActivity() {
        // Android13における動画・写真選択(動画:REQUEST_PERMISSION_SELECT_MOVIE,写真:REQUEST_PERMISSION_SELECT_PHOTO)
        photoPickerLauncherImage =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                        uri -> {
                            selectPhoto(uri, false);
                        });

        photoPickerLauncherVideo =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                        uri -> {
                            selectVideo(uri, false);
                        });

        // Android13におけるカメラ（動画:REQUEST_PERMISSION_TAKE_MOVIE,写真:REQUEST_PERMISSION_TAKE_PHOTO）
        takePictureLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // The camera app writes into the uri that was inserted before
                                // launch. Only RESULT_OK passes it on, with takePicture true, so
                                // the capture time, the device model and location get recorded.
                                if (result.getResultCode() == RESULT_OK) {
                                    selectPhoto(mImageUri_api33_after, true);
                                }
                            }
                        });
        takeVideoLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // Same flow for video, using the uri inserted for
                                // ACTION_VIDEO_CAPTURE.
                                if (result.getResultCode() == RESULT_OK) {
                                    selectVideo(mVideoUri_api33_after, true);
                                }
                            }
                        });

        // 写真 or 動画 をギャラリーアプリで選択する
        mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        // GetContent passes null when the user backs out of the gallery.
                        selectPhoto(uri, false);
                    }
                });
        mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        selectVideo(uri, false);
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The ad is built here rather than in onCreate because the input layout has its measured
        // width only once the window has focus.
        super.onWindowFocusChanged(hasFocus);

        // Focus comes back after dialogs and on resume; without this flag each return would add
        // one more ad view to the frame.
        if (!isFirstLayout) {
            return;
        } else {
            isFirstLayout = false;
        }

        FrameLayout frameLayout = findViewById(R.id.contribution_result_admob_parent);
        AdView adtop = new AdView(this);
        adtop.setAdUnitId(getString(R.string.admob_app_unit_scoop));
        final View selfview = findViewById(R.id.contribution_input_layout);
        // The ad size is given in dp: the layout width in pixels divided by density, minus 20,
        // with a 300:250 aspect ratio. For 1080 pixels at density 3 that is 360 - 20 = 340 dp wide
        // and (int)(340 * 250 / 300) = 283 dp high.
        float density = this.getResources().getDisplayMetrics().density;
        double width = (selfview.getWidth() / density) - 20;
        AdSize adSize = new AdSize((int)width, (int)( width* 250/300 ));

        adtop.setAdSize(adSize);
        frameLayout.addView(adtop);
        AdRequest topadRequest = new AdRequest.Builder().build();
        adtop.loadAd(topadRequest);

    }

    /**
     * Set to false on the first focus gain so the ad is only added once.
     */
    private boolean isFirstLayout = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution);

        mAdmobLayout = findViewById(R.id.contribution_result_admob_layout);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        // Density and pixel width are read once here; the width later sizes every preview.
        DisplayMetrics disp = DisplayUtils.getDisplayMetrics(this);
        mDensity = disp.density;
        this.mWidth = disp.widthPixels;

        // ID取得
        Intent intent = getIntent();
        // A missing intent shows an error dialog whose OK button finishes the activity; the rest
        // of onCreate still runs, so the views are wired either way.
        if (intent != null) {
            mProgramId = intent.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = intent.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
            ((TextView)findViewById(R.id.contribution_program_label)).setText(mProgramName);
        } else {
            // intentが無い場合は終了
            showServerErrorDialog();
        }

        mScrollView = findViewById(R.id.contribution_scrollview);

        // テキスト
        mOnamaeText = findViewById(R.id.contribution_onamae_edit);
        mPhotoPlace = findViewById(R.id.contribution_photo_place_edit);
        mMailText = findViewById(R.id.contribution_mail_edit);
        mTelText = findViewById(R.id.contribution_tel_edit);
        mCommentText = findViewById(R.id.contribution_comment_edit);

        mDatePicker = findViewById(R.id.takeDatePicker);

        // Name, mail and phone are pre-filled from values the send handler saved earlier, which it
        // only saves when the save checkbox is ticked; a missing key leaves the field empty.
        SharedPreferences spref = SpAppPref.getPref(this);

        // お名前やメールは以前の投稿から取得して設定する
        mOnamaeText.setText( spref.getString("CONTRIBUTION_NAME", "") );
        mMailText.setText( spref.getString("MAIL", "") );
        mTelText.setText( spref.getString("TEL", "") );

        // DatePickerの年の表示を非表示にする
        @SuppressLint("DiscouragedApi") int id = Resources.getSystem().getIdentifier("year", "id", "android");
        // Uses the framework's internal "year" view id to hide the year part of the date picker.
        // The year is still read with getYear when shootdate is built.
        mDatePicker.findViewById(id).setVisibility(View.GONE);

        mTimePicker = findViewById(R.id.takeTimePicker);
        mTimePicker.setIs24HourView(true);

        // 撮影日時チェック
        mTimeCheck = findViewById(R.id.time_check);
        // Date and time pickers start disabled and follow the checkbox; the same checkbox later
        // decides whether a date and time go into the confirmation text and shootdate.
        mDatePicker.setEnabled(false);
        mTimePicker.setEnabled(false);
        mTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mDatePicker.setEnabled(true);
                    mTimePicker.setEnabled(true);
                } else {
                    mDatePicker.setEnabled(false);
                    mTimePicker.setEnabled(false);
                }
            }
        });

        mConfirmCheckBox = findViewById(R.id.contribution_confirm_chk);

        // 各レイアウト
        mInputLayout = findViewById(R.id.contribution_input_layout);
        mConfirmLayout = findViewById(R.id.contribution_confirm_layout);
        mResultLayout = findViewById(R.id.contribution_result_layout);

        ////////////////////////////////////////////////////////////////
        // 入力画面

        // 動画選択ボタン
        findViewById(R.id.contribution_btn_mov_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // Picking a video goes through checkStoragePermission, which chooses the picker,
                // the gallery intent or a permission request by API level.
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });

        // 動画を撮影ボタン
        findViewById(R.id.contribution_btn_mov_take).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // Capturing goes through checkCameraPermission, which may first request
                // permissions and resume the capture from onRequestPermissionsResult.
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });

        // 写真選択ボタン
        findViewById(R.id.contribution_btn_pic_select).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // 写真を撮影ボタン
        findViewById(R.id.contribution_btn_pic_take).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // 戻るボタン
        findViewById(R.id.contribution_return_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                showBackAlertDialog();
            }
        });

        // 確認ボタン
        findViewById(R.id.contribution_confirm_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                String name = mOnamaeText.getText().toString();
                String mail = mMailText.getText().toString();
                String tel = mTelText.getText().toString();

                StringBuilder sbDateTime = new StringBuilder();
                if (mTimeCheck.isChecked()) {
                    String month = String.format("%1$02d", mDatePicker.getMonth() + 1);
                    String day = String.format("%1$02d", mDatePicker.getDayOfMonth());
                    sbDateTime.append(month).append("月").append(day).append("日　");
                    String hour = getHour();
                    String min = getMinute();
                    sbDateTime.append(hour).append("時").append(min).append("分");
                }

                String comment = mCommentText.getText().toString();

                // 入力チェック
                StringBuilder sbError = new StringBuilder();
                // All problems are gathered into one message, separated by CRLF, so the user sees
                // every missing field in a single dialog instead of one at a time.
                if (mMovieFilePath == null || StringUtils.isEmptyTrm(mMovieFilePath)) {
                    sbError.append("動画または写真を選択してください。");
                }
                // mProgramId comes from the intent extra; an absent extra makes it null, and it is
                // passed to isEmptyTrm as it is.
                if (StringUtils.isEmptyTrm(mProgramId)) {
                    if (sbError.length() > 0) { sbError.append("\r\n"); }
                    sbError.append("番組情報の取得に失敗しました。");
                }
                if (StringUtils.isEmptyTrm(name)) {
                    if (sbError.length() > 0) { sbError.append("\r\n"); }
                    sbError.append("お名前を入力してください。");
                }
                // One-element array handed to isValidMailAddress; its first slot is appended as
                // the message when that call returns false. The mail check only runs when
                // isEmptyTrm reports the field as not empty.
                String[] errors = new String[1];
                if (!StringUtils.isEmptyTrm(mail) && !AppModel.isValidMailAddress(mail, errors)) {
                    if (sbError.length() > 0) { sbError.append("\r\n"); }
                    sbError.append(errors[0]);
                }
                if (StringUtils.isEmptyTrm(tel)) {
                    if (sbError.length() > 0) { sbError.append("\r\n"); }
                    sbError.append("電話番号を入力してください。");
                } else if (!tel.matches("[0-9-]+")) {
                    if (sbError.length() > 0) { sbError.append("\r\n"); }
                    sbError.append("電話番号は数字またはハイフンで入力してください。");
                }

                if (!mConfirmCheckBox.isChecked()) {
                    if (sbError.length() > 0) { sbError.append("\r\n"); }
                    sbError.append("確認チェックボックスにチェックを入れてください。");
                }
                // Any message keeps the user on the input screen; nothing below runs.
                if (sbError.length() > 0) {
                    showInputAlertDialog(sbError.toString());
                    return;
                }

                // 確認画面に渡す
                mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());
                ((TextView)findViewById(R.id.contribution_confirm_program)).setText(mProgramName);

                TextView titleText = findViewById(R.id.contribution_confirm_user_title);
                // mUserTitleText is first assigned here. The send handler reads it, and the send
                // button sits on the confirmation layout that this handler makes visible.
                mUserTitleText = findViewById(R.id.contribution_user_title_edit);
                titleText.setText(mUserTitleText.getText().toString());

                TextView photoPlaceText = findViewById(R.id.contribution_confirm_photo_place);
                mPhotoPlace = findViewById(R.id.contribution_photo_place_edit);
                photoPlaceText.setText(mPhotoPlace.getText().toString());

                ((TextView)findViewById(R.id.contribution_confirm_onamae)).setText(name);

                ((TextView)findViewById(R.id.contribution_confirm_mail)).setText(mail);
                ((TextView)findViewById(R.id.contribution_confirm_tel)).setText(tel);

                ((TextView)findViewById(R.id.contribution_confirm_datetime)).setText(sbDateTime.toString());
                ((TextView)findViewById(R.id.contribution_confirm_comment)).setText(comment);

                // キーボードを閉じる
                if (getCurrentFocus() != null) {
                    // Hides the soft keyboard of the focused field so it does not cover the
                    // confirmation screen.
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_scoop_input_next", bundle);

                accessInfo.callAccessLogApiWithParam("動画・写真投稿入力完了", mProgramId);

                // Switches to the confirmation layout and scrolls back to its top.
                mInputLayout.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.VISIBLE);
                mScrollView.scrollTo(0, 0);

                final CheckBox saveChk = findViewById(R.id.save_chk);
                // Skips the checkbox's state animation so the save box shows its current state as
                // soon as the layout appears.
                saveChk.jumpDrawablesToCurrentState();
            }
        });


        ////////////////////////////////////////////////////////////////
        // 確認画面

        // 修正して投稿ボタン
        findViewById(R.id.contribution_modify_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_scoop_confirm_edit", bundle);

                accessInfo.callAccessLogApiWithParam("動画・写真投稿修正", mProgramId);

                // Goes back to input with every field and the chosen file kept, so the user can
                // edit and confirm again.
                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);

            }
        });

        // 各種投稿送信ボタン
        findViewById(R.id.contribution_fix_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_scoop_confirm_next", bundle);
                accessInfo.callAccessLogApiWithParam("動画・写真投稿送信", mProgramId);

                // Shows the sending_img raw resource through a Glide drawable target while the
                // uploads run.
                ImageView stateImg = findViewById(R.id.contribution_result_state);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(stateImg);
                Glide.with(ContributionActivity.this)
                        .load(R.raw.sending_img)
                        .into(imageViewTarget);

                // The result layout is shown before any work starts; each failure path below swaps
                // the layouts back.
                mConfirmLayout.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.VISIBLE);

                // 動画からEXIF情報を読み込む
                if (!StringUtils.isEmptyTrm(mMovieFilePath)) {
                    // saveEXIFMovie copies the whole file into the cache on the main thread and
                    // then reads its metadata into the movieFile* fields. A false result (copy,
                    // open or close failure) returns to confirmation with the send error dialog.
                    if (!saveEXIFMovie(1)) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);

                        showSendErrorDialog();
                        return;
                    }
                }

                // 登録するデータの作成
                JSONObject contributionData = new JSONObject();
                // Collects name, mail and phone in step with the JSON; they are written to
                // preferences only when the save checkbox is ticked.
                SpStringData spData = new SpStringData();
                try {
                    contributionData.put("pg_id", mProgramId);
                    String name = mOnamaeText.getText().toString();
                    contributionData.put("name", name);
                    spData.addPair("CONTRIBUTION_NAME", name);
                    contributionData.put("place", mPhotoPlace.getText().toString());
                    contributionData.put("user_title", mUserTitleText.getText().toString());
                    String mail = mMailText.getText().toString();
                    contributionData.put("mailaddress", mail);
                    spData.addPair("MAIL", mail);
                    String tel = mTelText.getText().toString();
                    contributionData.put("tel", tel);
                    spData.addPair("TEL", tel);

                    if(mTimeCheck.isChecked()) {
                        String year   = String.format("%1$02d", mDatePicker.getYear());
                        String month  = String.format("%1$02d", mDatePicker.getMonth() + 1);
                        String day    = String.format("%1$02d", mDatePicker.getDayOfMonth());
                        // shootdate is "yyyy-MM-dd HH:mm:00" built from the pickers. Month index 2
                        // becomes "03", day 7 becomes "07", and 9:05 becomes "09:05:00"; the
                        // seconds are always ":00". Without the checkbox an empty string is sent.
                        String shoot_date = year + "-" + month + "-" + day + " " + getHour() + ":" + getMinute() + ":00";
                        contributionData.put("shootdate", shoot_date);
                    }else{
                        contributionData.put("shootdate", "");
                    }
                    contributionData.put("comment", mCommentText.getText().toString());

                    // 動画のEXIF情報
                    contributionData.put("exif1_date", nvl(movieFileTime,""));
                    // Metadata not found, or location not yet delivered by the location callback,
                    // is sent as an empty string through nvl.
                    contributionData.put("exif1_latitude", nvl(movieFileLatitude,""));
                    contributionData.put("exif1_longitude", nvl(movieFileLongitude,""));
                    contributionData.put("exif1_altitude", nvl(movieFileAltitude,""));
                    contributionData.put("exif1_model", nvl(movieFileModel,""));

                    // rnbIdとforeign Keyも送る
                    SharedPreferences pref = SpAppPref.getPref(ContributionActivity.this);
                    // User id and key come from preferences and fall back to empty strings when
                    // absent.
                    contributionData.put("rnb_id", pref.getString("USER_ID", ""));
                    contributionData.put("rnb_key", pref.getString("USER_KEY", ""));

                    // チェックボックスがONの場合のみ アプリ内に保存
                    final CheckBox saveChk = findViewById(R.id.save_chk);
                    // Preferences are written before the upload starts, so they are kept even if
                    // the upload later fails.
                    if (saveChk.isChecked()) {
                        // アプリ内に
                        spData.apply(pref);
                    }

                    // イベントデータを送信するAPIを叩く
                    uploadContributionData(contributionData);
                } catch (JSONException e) {
                    // ここで例外となった場合は何もしない
                }
            }
        });

        findViewById(R.id.contribution_result_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // ボタンタップイベント
                Intent intent = new Intent(ContributionActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance and
                // finishes the activities above it, this one included. The button becomes visible
                // only in setCompleted.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        mMovieImg = findViewById(R.id.contribution_image);
        mThumbLayout = findViewById(R.id.contribution_thumb_layout);
        mMovieImg_confirm = findViewById(R.id.contribution_confirm_image);
    }

    @Override
    protected void onDestroy() {
        // The location updates a capture started end with the screen.
        if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * サーバーエラーのダイアログ
     */
    private void showServerErrorDialog() {

        // Used when onCreate has no intent; OK finishes the activity.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_error);
        b.setMessage(R.string.msg_network_ng);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 自画面を終了
                finish();
            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * カメラの権限を確認する。
     * @param opt 処理内容
     */
    private void checkCameraPermission(int opt) {
        // From API 33 only CAMERA is checked. The output uri is inserted into MediaStore before
        // launch and stored in a field that the launcher callback reads back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(opt == REQUEST_PERMISSION_TAKE_MOVIE){
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    // カメラパーミッションが許可されていた場合の処理
                    String fileName = System.currentTimeMillis() + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");

                    mVideoUri_api33_after = getContentResolver().insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);
                    takeVideoLauncher.launch(intent);
                }else {
                    // On grant, onRequestPermissionsResult calls this method again, which then
                    // finds CAMERA granted and launches.
                    ActivityCompat.requestPermissions(this,
                            new String[]{ Manifest.permission.CAMERA },
                            REQUEST_PERMISSION_TAKE_MOVIE);
                }
            } else if(opt == REQUEST_PERMISSION_TAKE_PHOTO){
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    // カメラパーミッションが許可されていた場合の処理
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri_api33_after = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent captureIntent = new Intent();
                    captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);
                    takePictureLauncher.launch(captureIntent);
                }else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{ Manifest.permission.CAMERA },
                            REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }else{
            // Below API 33, capture needs camera, write and read storage all granted; otherwise
            // all three are requested together in that order.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                // カメラパーミッションが許可されていた場合の処理
                if (opt == REQUEST_PERMISSION_TAKE_MOVIE) {
                    // Video capture here passes no EXTRA_OUTPUT, so onActivityResult gets the
                    // recorded video's uri from the result intent.
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                } else if (opt == REQUEST_PERMISSION_TAKE_PHOTO) {
                    // カメラの起動Intentの用意
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The photo capture's target uri is kept in mImageUri because the camera
                    // result may carry no data and onActivityResult then falls back to it.
                    mImageUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent captureIntent = new Intent();
                    captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(captureIntent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                }
            } else {
                if (opt == REQUEST_PERMISSION_TAKE_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (opt == REQUEST_PERMISSION_TAKE_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * ストレージへのアクセスの権限を確認する。
     * @param opt 処理内容
     */
    private void checkStoragePermission(int opt) {
        // From API 33 the system photo picker is used with no permission check; where it is
        // unavailable only a toast is shown and nothing is picked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                if(opt == REQUEST_PERMISSION_SELECT_MOVIE) {
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                            .build());
                }else if(opt == REQUEST_PERMISSION_SELECT_PHOTO){
                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                }
            }else{
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        }else{
            // Below API 33, reading needs READ_EXTERNAL_STORAGE; on grant,
            // onRequestPermissionsResult continues to the matching gallery picker.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // パーミッションが許可されていた場合の処理
                if (opt == REQUEST_PERMISSION_SELECT_MOVIE) {
                    pickFilenameFromGalleryMovie();
                } else if (opt == REQUEST_PERMISSION_SELECT_PHOTO) {
                    pickFilenameFromGalleryPhoto();
                }
            } else {
                if (opt == REQUEST_PERMISSION_SELECT_MOVIE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (opt == REQUEST_PERMISSION_SELECT_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }
        }
    }

    /**
     * 権限のリクエストのResult
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // カメラ、外部ストレージへの読み込み  （アプリの権限設定を促す複数の項目）
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // Requests from the Android 13 branch carry only CAMERA, so grantResults has one
                // entry; checkCameraPermission then starts the camera with the permission held.
                case REQUEST_PERMISSION_TAKE_MOVIE:
                    // Below API 33 the request listed camera, write and read storage, so the
                    // second entry, write storage, must also be granted; the third entry is not
                    // consulted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // カメラパーミッションが許可されていた場合の処理
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE);
                    }
                    break;
                case REQUEST_PERMISSION_SELECT_MOVIE:
                    // Selection requests list only READ_EXTERNAL_STORAGE, so the first result is
                    // the one that matters.
                    pickFilenameFromGalleryMovie();
                    break;
                case REQUEST_PERMISSION_TAKE_PHOTO: // カメラ、外部ストレージへの書き込み、読み込み  （アプリの権限設定を促す複数の項目）
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // カメラパーミッションが許可されていた場合の処理
                        // カメラの起動Intentの用意
                        String fileName = System.currentTimeMillis() + ".jpg";
                        // Same setup as the pre-33 photo branch of checkCameraPermission: a new
                        // MediaStore row whose uri the camera writes into and onActivityResult
                        // reads.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        mImageUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent captureIntent = new Intent();
                        captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        startActivityForResult(captureIntent, REQUEST_PICK_FILENAME_TAKE_PHOTO);
                    }
                    break;
                case REQUEST_PERMISSION_SELECT_PHOTO:
                    pickFilenameFromGalleryPhoto();
                    break;
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                    // Rechecked before starting updates. locationCallback was stored by the
                    // capture that asked for permission, and each fix it receives overwrites the
                    // movieFile latitude, longitude and altitude.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                    break;
            }
        }
    }

    /**
     * 入力画面のAlertDialog
     * @param msg メッセージ
     */
    private void showInputAlertDialog( String msg ) {
        // Validation messages only; OK simply dismisses and leaves the input screen as it is.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(msg);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        b.create();
        b.show();
    }

    /**
     * 保存されているエントリーしたことのあるお名前の配列を取得する
     */
    private String[] getNameList() {
        // Returns the saved names in a fixed order, USER_NAME first. Both set gives two entries,
        // only CONTRIBUTION_NAME "A" set gives {"A"}, neither gives an empty array, and equal
        // names are both kept.
        SharedPreferences pref = SpAppPref.getPref(this);
        String usrNm = pref.getString("USER_NAME", "");
        String cntNm = pref.getString("CONTRIBUTION_NAME", "");

        if (!usrNm.equals("") && !cntNm.equals("")) {
            return new String[]{ usrNm, cntNm };
        } else if (!usrNm.equals("")) {
            return new String[]{ usrNm };
        } else if (!cntNm.equals("")) {
            return new String[]{ cntNm };
        } else {
            return new String[]{ };
        }
    }


    /**
     * エラー処理：送信失敗ダイアログ
     */
    private void showSendErrorDialog() {

        // Callers make the confirmation layout visible before showing this, so after OK the user
        // can resend or edit.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_error);
        b.setMessage("メッセージの送信に失敗しました。");
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * 各種投稿データを送信する
     */
    private void uploadContributionData(final JSONObject paramObj) {

        // The form JSON is sent on the thread pool as the bytes of its string, under the field
        // name "CT" and the file name "contributionData.txt".
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... contributionEventData) {
                HttpManager httpMgr = new HttpManager();
                String uploadResultJson;

                try {
                    // パラメータの設定
                    String urlText = SpAppURL.CONTRIBUTION_SEND_CONTRIBUTION;
                    uploadResultJson = httpMgr.doFileUpload(urlText, "CT", "contributionData.txt", contributionEventData[0].getBytes());
                } catch (IOException e) {
                    // Any I/O failure becomes a null result, which onPostExecute treats as a
                    // failed send.
                    Log.e(TAG, e.getMessage(), e);
                    uploadResultJson = null;
                }

                return uploadResultJson;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                boolean sendCheck  = false;

                if (resultJson != null) {
                    try {
                        // The reply must be a JSON array whose first element carries responseCode
                        // "0" and a non-empty recordId; only then does the file upload start. The
                        // result layout stays up while that second step runs.
                        JSONArray responses = new JSONArray(resultJson);
                        if (responses.length() == 0) {
                            sendCheck = false;
                        } else {
                            JSONObject response = (JSONObject) responses.get(0);
                            if (JSONUtils.optString(response, "responseCode").equals("0")) {
                                String recordId = JSONUtils.optString(response, "recordId");
                                if (recordId.equals("")) {
                                    sendCheck = false;
                                } else {
                                    sendCheck = true;
                                    uploadMovie(recordId);
                                }
                            } else {
                                sendCheck = false;
                            }
                        }
                    } catch(JSONException e) {
                        Log.e("ContributionActivity", e.getMessage(), e);
                        sendCheck = false;
                    }
                } else {
                    sendCheck = false;
                }

                // An empty array, a non-zero code, a blank recordId, unparsable JSON or no reply
                // all land here.
                if (!sendCheck) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    // 失敗ダイアログ
                    showSendErrorDialog();
                }
            }
        // スレッドプールで実行する
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramObj.toString());
    }

    /**
     * ファイルをキャッシュにコピーし、EXIF情報を読み込む
     * @param opt 1の場合のみ処理する
     */
    private boolean saveEXIFMovie( final int opt) {
        // アプリ内
        StringBuilder fileName = new StringBuilder();
        // The cache file is named after the extension alone: mMovieFileName "default.jpg" gives
        // getExtension "jpg" and the path "<cache>/jpg". Repeated sends of the same type reuse
        // that one file.
        if( opt == 1 ) {
            String supportedExt = getExtension(mMovieFileName);
            fileName.append(supportedExt);
            fileName = new StringBuilder(getCacheDir().getAbsolutePath() + "/" + fileName);
            String filePath = mMovieFilePath;
            final String saveFileName = fileName.toString();
            InputStream input = null;
            ReadableByteChannel ch = null;
            FileOutputStream outStream = null;
            FileChannel out = null;
            boolean result = true;
            try {
                try {
                    // mMovieFilePath holds a content uri string. If it cannot be opened the method
                    // returns false at once; the finally block still runs, with nothing yet to
                    // close.
                    input = getContentResolver().openInputStream(Uri.parse(filePath));
                } catch (FileNotFoundException e) {
                    // java.io.FileNotFoundExceptionキャッチ
                    Log.d("FileNotFoundException",e.getMessage());
                    return false;
                }
                ch = Channels.newChannel(input);
                outStream = new FileOutputStream(saveFileName);
                out = outStream.getChannel();

                // バッファサイズは4kb
                ByteBuffer buf = ByteBuffer.allocate(4096);
                // read fills at most 4096 bytes, flip exposes them for write, and clear resets the
                // buffer for the next read. A 10,000-byte file copies as 4096, 4096 and 1808 bytes
                // before read returns -1.
                while (ch.read(buf) != -1) {
                    buf.flip();
                    out.write(buf);
                    buf.clear();
                }
            } catch (IOException e){
                result = false;
            } finally{
                // Every stream and channel is closed separately, and any close failure turns the
                // result false even after a complete copy.
                if(input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // java.io.IOExceptionキャッチ
                        Log.d("input.close-IOE",e.getMessage());
                        result = false;
                    }
                }
                if(ch != null) {
                    try {
                        ch.close();
                    } catch (IOException e) {
                        // java.io.IOExceptionキャッチ
                        Log.d("ch.close-IOE",e.getMessage());
                        result = false;
                    }
                }
                if(outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        // java.io.IOExceptionキャッチ
                        Log.d("outStream.close-IOE",e.getMessage());
                        result = false;
                    }
                }
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // java.io.IOExceptionキャッチ
                        Log.d("out.close-IOE",e.getMessage());
                        result = false;
                    }
                }
            }

            // アプリ内ストレージのファイルをUriに変換
            File f = new File(saveFileName);
            // The metadata is read from the cache copy through a file uri, not from the original
            // content uri.
            Uri cacheUri = Uri.fromFile(f);

            if(!mIsMovie) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(cacheUri);
                    if(inputStream != null) {
                        ExifInterface exif;
                        // ExifInterface accepts an InputStream only from API 24; older versions
                        // read the cached file by path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            exif = new ExifInterface(inputStream);
                        } else {
                            exif = new ExifInterface(cacheUri.getPath());
                        }

                        // モデル
                        String model = exif.getAttribute(ExifInterface.TAG_MODEL);
                        // Tags that are absent leave the fields at whatever selection set: null
                        // for a picked file, or the capture time and model for a captured one.
                        if(model != null) {
                            movieFileModel = model;
                        }

                        // 日時
                        String date = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                        // EXIF dates use colons in the date part, "yyyy:MM:dd HH:mm:ss"; this
                        // rewrites them into the "yyyy-MM-dd HH:mm:ss" form sent as exif1_date.
                        if(date != null) {
                            date = DateUtils.dateToString(DateUtils.stringToDate(date, "yyyy:MM:dd HH:mm:ss"),"yyyy-MM-dd HH:mm:ss");
                            movieFileTime = date;
                        }

                        // 緯度
                        String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        // 経度
                        String lonRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        // 緯度・経度
                        String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        // 高度
                        String alt = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

                        // A coordinate is converted only when both its reference letter and its
                        // value are present; the altitude has no reference check.
                        if ((latRef != null) && (lat != null)) {
                            movieFileLatitude = ExifLatitudeToDegrees(latRef, lat);
                        }

                        if ((lonRef != null) && (lon != null)) {
                            movieFileLongitude = ExifLongitudeToDegrees(lonRef, lon);
                        }

                        if (alt != null) {
                            movieFileAltitude = ExifAltitudeToDegrees(alt);
                        }
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                    Log.e("ExifActivity", e.getMessage());
                }

            }else{
                // Videos have no EXIF, so their location and date come from the container metadata
                // of the cached copy.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(ContributionActivity.this.getApplicationContext(), cacheUri);

                // 緯度経度
                String georesult = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (georesult != null) {
                    if (!georesult.equals("")) {
                        // The location string has the form "+12.5000-045.2500/". Splitting before
                        // each sign and at the slash gives ["+12.5000", "-045.2500"], so index 0 is
                        // the latitude and index 1 is the longitude. A plus sign is dropped and a
                        // minus sign kept.
                        String[] geo = georesult.split("(?=[+\\-])|/");
                        movieFileLatitude = geo[0].replace("+", "");
                        movieFileLongitude = geo[1].replace("+", "");
                    }
                }

                // 時刻
                String dateresult = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DATE);
                // The date is parsed as UTC and formatted without a zone, so it appears in the
                // device's zone: "T123000.000Z" becomes 21:30:00 at UTC+9. A parse failure leaves
                // movieFileTime as it was.
                if( dateresult != null ) {
                    if (!dateresult.equals("")) {
                        SimpleDateFormat sFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                        SimpleDateFormat sFormatNew = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        sFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date dateTmp;
                        try {
                            dateTmp = sFormat.parse(dateresult);
                            if (dateTmp != null) {
                                movieFileTime = sFormatNew.format(dateTmp);
                            } else {
                                movieFileTime = null;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }


            // Reflects only the copy and the closes; missing or unreadable metadata does not fail
            // the send.
            return result;

        }else{
            // Any opt other than 1 does nothing and counts as a failure.
            return false;
        }

    }

    /**
     * 時・分・秒をDOUBLEに変換する処理
     * @param hourMinSec  時、分、秒
     * @return  値をDOUBLEに変換した値
     */
    private String ExifHourMinSecToDegrees(String hourMinSec) {
        // Expects three rationals "d/1,m/1,s/100". For "35/1,30/1,3600/100" it gives 35 + 30/60 +
        // 36/3600, about 35.51. Parts are parsed as ints, and the division is done in double, so a
        // zero denominator gives Infinity or NaN rather than an exception.
        if (StringUtils.isEmptyTrm(hourMinSec)) {
            return "";
        }
        String[] parts = hourMinSec.split(",", 0);

        String[] hourParts = parts[0].split("/", 0);
        String[] minParts = parts[1].split("/", 0);
        String[] secParts = parts[2].split("/", 0);

        double hour = (double) Integer.parseInt(hourParts[0]) / Integer.parseInt(hourParts[1]);
        double min = (double) Integer.parseInt(minParts[0]) / Integer.parseInt(minParts[1]) / 60.0;
        double sec = (double) Integer.parseInt(secParts[0]) / Integer.parseInt(secParts[1]) / (60.0 * 60.0);

        return String.valueOf(hour + min + sec);
    }

    /**
     * 海抜メートルをDOUBLEに変換する
     */
    private String ExifAltitudeToDegrees(String exifAlt) {
        // Altitude is one rational in meters: "1234/10" gives 123.4. Both parts are parsed as
        // doubles.
        if (StringUtils.isEmptyTrm(exifAlt)) {
            return "";
        }
        String[] e = exifAlt.split("/", 0);

        double val = (Double.parseDouble(e[0]) / Double.parseDouble(e[1]));

        return String.valueOf(val);
    }


    /**
     * 北緯、南緯からDOUBLEに変換する
     */
    private String ExifLatitudeToDegrees(String latitudeRef, String latitude) {
        // "S" negates the value, so ref "S" with "33/1,52/1,0/1" gives about -33.87.
        if (StringUtils.isEmptyTrm(latitudeRef) || StringUtils.isEmptyTrm(latitude)) {
            return "";
        }
        double val = Double.parseDouble(ExifHourMinSecToDegrees(latitude));
        if (latitudeRef.equals("S")) {
            val = -val;
        }

        return String.valueOf(val);
    }


    /**
     * 東経、西経からDOUBLEに変換する
     */
    private String ExifLongitudeToDegrees(String longitudeRef, String longitude) {
        // "W" negates the value; every other reference letter leaves it positive.
        if (StringUtils.isEmptyTrm(longitudeRef) || StringUtils.isEmptyTrm(longitude)) {
            return "";
        }
        double val = Double.parseDouble(ExifHourMinSecToDegrees(longitude));
        if (longitudeRef.equals("W")) {
            val = -val;
        }

        return String.valueOf(val);
    }


    /**
     * 動画をアップロードする
     */
    private void uploadMovie(final String recordId) {

        // recordId becomes the file name of the second cache copy: recordId "123" with
        // mMovieFileName "default.mp4" gives "<cache>/123.mp4".
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The copy runs here, off the main thread. A failed copy returns null, which
                // onPostExecute shows as a failed send.
                if (!saveTempMovie(params[0])) {
                    return null;
                }
                HttpManager httpMgr = new HttpManager();
                String uploadResultJson;
                try {
                    // 動画1
                    String urlText = SpAppURL.CONTRIBUTION_UPLOAD_MOV;
                    // The form field is "movie" or "picture" depending on mIsMovie. The file is
                    // mMovieFilePathTemp, which saveTempMovie set just before.
                    uploadResultJson = httpMgr.doFileUpload(urlText,
                            mIsMovie ? "movie" : "picture",
                            mMovieFilePathTemp);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    uploadResultJson = null;
                }

                return uploadResultJson;
            }

            @Override
            protected void onPostExecute(String resultJson) {
                boolean sendCheck = false;

                if (resultJson != null) {
                    try {
                        JSONArray responses = new JSONArray(resultJson);
                        if (responses.length() == 0) {
                            sendCheck = false;
                        } else {
                            JSONObject response = (JSONObject) responses.get(0);
                            // Only responseCode "0" in the first array element counts as success;
                            // any other code is logged.
                            if (JSONUtils.optString(response, "responseCode").equals("0")) {
                                  // 動画のアップロードまで成功
                                  sendCheck = true;
                            } else {
                                  Log.v("RESPONSE", JSONUtils.optString(response, "responseCode").toString());
                                  sendCheck = false;
                            }

                        }
                    } catch (JSONException e) {
                        Log.e("ContributionActivity", e.getMessage(), e);
                        sendCheck = false;
                    }
                } else {
                    sendCheck = false;
                }

                // On failure the form has already been accepted once, so sending again posts the
                // form anew and receives a new recordId.
                if (sendCheck) {
                    setCompleted();
                } else {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        // スレッドプールで実行する
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recordId);
    }

    /**
     * Turns the result screen into the done state: completion image and text, the ad area, a popup
     * and the exit button. dispatchKeyEvent swallows every key-down while this layout shows, so
     * that exit button is the way out.
     */
    private void setCompleted() {
        Bundle bundle = new Bundle();
        mAnalytics.logEvent("rbc_scoop_end", bundle);
        accessInfo.callAccessLogApiWithParam("動画・写真投稿完了", mProgramId);
        ImageView stateImg = findViewById(R.id.contribution_result_state);
        stateImg.setImageResource(R.drawable.send_complete);

        TextView statetxt = findViewById(R.id.contribution_result_note);
        statetxt.setText(R.string.contribution_end_2);

        mAdmobLayout.setVisibility(View.VISIBLE);

        // ポップアップメッセージを出す
        CompleteSendDialog.ContributionCompleteDialog(this).show();
        // 終了ボタンを表示
        findViewById(R.id.contribution_result_btn_exit).setVisibility(View.VISIBLE);
    }

    // 一時的にファイルを保存する
    private boolean saveTempMovie( String fileName ) {
        // アプリ内
        String supportedExt = getExtension(mMovieFileName);
        // The cache path is the recordId plus the extension of mMovieFileName, and it is stored in
        // the field before the copy so uploadMovie can read it afterwards.
        mMovieFilePathTemp = getCacheDir().getAbsolutePath() + "/" + (fileName + "." + supportedExt);
        String filePath = mMovieFilePath;
        // The input channel is held in a one-element array so the finally block can close it after
        // assignment inside the try.
        final ReadableByteChannel[] chRef = {null};
        FileChannel outRef = null;
        boolean result = false;
        InputStream input = null;
        FileOutputStream outStream = null;
        // Close results are tracked apart from the copy result; any failed close turns a
        // successful copy into false.
        boolean inputClose = true;
        boolean channelClose = true;
        boolean outClose = true;
        boolean outRefClose = true;
        try {
            try {
                input = getContentResolver().openInputStream(Uri.parse(filePath));
            } catch (FileNotFoundException e) {
                return false;
            }
            chRef[0] = Channels.newChannel(input);
            outStream = new FileOutputStream(mMovieFilePathTemp);
            outRef = outStream.getChannel();
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (chRef[0].read(buf) != -1) {
                buf.flip();
                outRef.write(buf);
                buf.clear();
            }
            result = true;
        } catch (IOException e) {
            result = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    inputClose = false;
                }
            }
            if (chRef[0] != null) {
                try {
                    chRef[0].close();
                } catch (IOException e) {
                    channelClose = false;
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    outClose = false;
                }
            }
            if (outRef != null) {
                try {
                    outRef.close();
                } catch (IOException e) {
                    outRefClose = false;
                }
            }
        }

        // A complete copy counts only if every close also succeeded.
        if (!inputClose || !channelClose || !outClose || !outRefClose) {
            return false;
        }

        return result;
    }

    // 結果を表示する
    private void selectPhoto(Uri uri, Boolean takePicture) {
        // mIsMovie is set before the null check, so a cancelled pick still marks the kind as photo
        // while mMovieFilePath keeps the earlier file.
        mIsMovie = false;
        if(uri != null){
            String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE };
            Cursor cr = getContentResolver().query(uri,projection,
                    null,null,null);
            cr.moveToFirst();
            int fileColumn = cr.getColumnIndex(projection[0]);
            int mimeColumn = cr.getColumnIndex(projection[1]);
            mMovieFilePath = uri.toString();
            String mimeType = cr.getString(mimeColumn);

            // When the MIME type is a key of IMAGE_MAP, the name becomes "default." plus the
            // mapped value, so only its extension matters later. Otherwise the display name is
            // kept, and getExtension takes its text after the last dot.
            if(MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mMovieFileName = "default." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            }else{
                mMovieFileName = cr.getString(fileColumn);
            }

            cr.close();

            Bitmap image = null;
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the size. With a 1020-pixel box, a 4032x3024 image
                // gives scales 3.95 and 2.96; the floor of the smaller is 2, so inSampleSize is 2
                // and the preview decodes at 2016x1512.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);

                float widthScale = options.outWidth / (float) (mWidth - (20 * 3));
                float heightScale = options.outHeight / (float) (mWidth - (20 * 3));

                // Both scales must exceed 2 to subsample; otherwise the full image is decoded. The
                // loop keeps the largest power of two not above the scale, so a scale of 5 gives
                // 4.
                if (widthScale > 2 && heightScale > 2) {
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    int scale = (int) Math.floor((widthScale > heightScale ? heightScale : widthScale));
                    for (int i = 2;i <= scale;i *= 2) {
                        options2.inSampleSize = i;
                    }
                    // The stream is reopened because the size-only decode has already consumed it.
                    in.close();
                    in = null;
                    image = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options2);
                } else {
                    in.close();
                    in = null;
                    image = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                }
                mMovieImg.setImageBitmap(image);
                ((TextView)findViewById(R.id.contribution_txt)).setText("投稿写真");
                findViewById(R.id.contribution_thumb_first_layout).setVisibility(View.GONE);
                mThumbLayout.setVisibility(View.VISIBLE);
                // EXIF初期化
                movieFileTime  = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude  = null;

                // カメラから直接取得する
                if(takePicture) {
                    // A captured file gets the current time and the device model immediately, and
                    // its location from a new high-accuracy update stream. The previous stream is
                    // removed first, so only one callback writes the fields.
                    movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = Build.MODEL;
                    // 作成
                    if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            if (location != null) {
                                movieFileLatitude = String.valueOf(location.getLatitude());
                                movieFileLongitude = String.valueOf(location.getLongitude());
                                movieFileAltitude = String.valueOf(location.getAltitude());
                            }
                        }
                    };
                    // Without fine location, permission is requested and
                    // onRequestPermissionsResult starts the updates once it is granted.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // permission is already granted
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    } else {
                        // permission is not granted
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e("ContributionActivity", e.getMessage());
            } catch (IOException e) {
                Log.e("ContributionActivity", e.getMessage());
            }

        }
    }

    // 結果を表示する
    private void selectVideo(Uri uri, Boolean takePicture) {
        // Set before the null check, like mIsMovie in selectPhoto.
        mIsMovie = true;
        if(uri != null){
            String[] projection = {
                    // ディスプレイネーム：ファイル名
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.MIME_TYPE,
            };

            Cursor cr = getContentResolver().query(uri,projection,
                    null,null,null);
            cr.moveToFirst();
            int videoIdColumn = cr.getColumnIndex(MediaStore.Video.Media._ID);
            int fileColumn = cr.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            long videoId = cr.getLong(videoIdColumn);
            int mimeColumn = cr.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
            // A MediaStore row id is turned into a Video EXTERNAL_CONTENT_URI. When _ID is 0, or
            // the uri is a picker's or another provider's, whose _ID is no MediaStore video id,
            // the picked uri, the one read access was granted for, is used as it is.
            if (videoId != 0 && MediaStore.AUTHORITY.equals(uri.getAuthority()) && !uri.getPath().startsWith("/picker")) {
                mMovieFilePath = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId).toString();
            } else {
                mMovieFilePath = uri.toString();
            }
            String mimeType = cr.getString(mimeColumn);

            // Same naming rule as for photos, using VIDEO_MAP; the extension later names both
            // cache copies.
            if(MyMimeTypeUtils.VIDEO_MAP.containsKey(mimeType)) {
                mMovieFileName = "default." + MyMimeTypeUtils.VIDEO_MAP.get(mimeType);
            }else{
                mMovieFileName = cr.getString(fileColumn);
            }

            cr.close();

            Bitmap thumb = null;

            // The thumbnail starts as a square box of mWidth minus 60 pixels and is then fitted to
            // the frame's aspect ratio.
            int resize =  mWidth - (20 * 3);
            int resizeHeight =  mWidth - (20 * 3);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getApplicationContext(), Uri.parse(mMovieFilePath));
                // The frame is taken at 1,000,000 microseconds, that is one second in, snapped to
                // the nearest sync frame.
                thumb = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                // A video with no frame to show gives null and is kept without a thumbnail.
                if (thumb != null) {
                    // resize bitmap
                    int width = thumb.getWidth();   // オリジナルの横サイズを取得
                    int height = thumb.getHeight(); // オリジナルの縦サイズを取得

                    // With a 1020 box, a 1920x1080 frame has ratio 1.78, so the height becomes
                    // round(1020 / 1.78) = 574 and the result is 1020x574. A 1080x1920 frame gives
                    // 574x1020 instead.
                    float ratio = (float) width / height;

                    if (width > height) {   // 横長の場合
                        resizeHeight = Math.round(resize / ratio); // 縦幅を変換
                    } else {    // 縦長の場合
                        resize = Math.round(resizeHeight * ratio);    // 横幅を変換
                    }
                    Matrix matrix = new Matrix();   // Matrixオブジェクトを作成
                    matrix.postScale(resize / (float) width, resizeHeight / (float) height);      // 縮尺を設定

                    // 新しいBitmapオブジェクトの作成
                    thumb = Bitmap.createBitmap(thumb, 0, 0, width, height, matrix, true);
                }
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }finally {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // A null thumbnail leaves the image empty, but the preview layout is still shown and
            // the file still counts as chosen.
            mMovieImg.setImageBitmap(thumb);
            ((TextView)findViewById(R.id.contribution_txt)).setText("投稿動画");
            findViewById(R.id.contribution_thumb_first_layout).setVisibility(View.GONE);
            mThumbLayout.setVisibility(View.VISIBLE);
            // EXIF初期化
            movieFileTime  = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude  = null;
            // カメラから直接取得する
            if(takePicture) {
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = Build.MODEL;
                // 作成
                if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());
                        }
                    }
                };
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // permission is already granted
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                } else {
                    // permission is not granted
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    /**
     * ギャラリーから動画を取得する
     */
    private void pickFilenameFromGalleryMovie() {
        // From API 29 the GetContent launcher is used; older versions send a pick intent whose
        // result arrives in onActivityResult under REQUEST_PICK_FILENAME_SELECT_MOVIE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android10以上の対応
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    /**
     * ギャラリーから写真を取得する
     */
    private void pickFilenameFromGalleryPhoto() {
        // Same split as for video, using the image type and the photo result code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android10以上の対応
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the pre-33 capture and pre-29 gallery results; the launchers deliver
        // everything else.
        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE  || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE ||
                requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO  || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
            if (resultCode != RESULT_OK) {
                return;
            }

            Bitmap image = null;
            Bitmap bitmap = null;
            try {
                // Decodes mImageUri only to tell whether the camera wrote a photo there. Any
                // exception, for example when mImageUri is null, leaves bitmap null.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
            } catch (Exception e) {
            }
            // No result data and no written photo means there is nothing to use.
            if( data == null && (bitmap == null || bitmap.getByteCount() == 0) ){
                return;
            }

            String[] projection = null;
            Cursor cr = null;
            // Reaching this branch with null data means the earlier return did not fire, so bitmap
            // is non-null here.
            if (data == null && bitmap.getByteCount() != 0) {
                projection = new String[]{MediaStore.Images.Media.DATA};
                cr = getContentResolver().query(mImageUri, projection,
                        null, null, null);
            } else {
                // A returned data uri replaces mImageUri, so mMovieFilePath below always comes
                // from mImageUri.
                Uri dataUri = data.getData();
                if(dataUri == null){
                    dataUri = mImageUri;
                } else {
                    mImageUri = dataUri;
                }
                projection = new String[]{MediaStore.Images.Media.DATA};
                cr = getContentResolver().query(dataUri, projection,
                        null, null, null);
            }

            cr.moveToFirst();
            int columnIndex = cr.getColumnIndex(projection[0]);
            mMovieFilePath = mImageUri.toString();
            // Here the name is the DATA column, a file path, so getExtension later takes the text
            // after the last dot of that path, for example "mp4".
            mMovieFileName = cr.getString(columnIndex);
            cr.close();

            if(requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE){
                // From API 29 the thumbnail comes from the content resolver in the square box
                // size; before that ThumbnailUtils builds it from the file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //Android10以上の対応
                    try {
                        int resize =  mWidth - (20 * 3);
                        image = getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(mMovieFilePath), new Size(resize, resize), null);
                    } catch (IOException e) {
                        Log.e("ContributionActivity", e.getMessage(), e);
                    }
                }else{
                    image = ThumbnailUtils.createVideoThumbnail(mMovieFileName, MediaStore.Video.Thumbnails.MINI_KIND);
                }

                mIsMovie = true;
            }else{
                InputStream in = null;
                try {
                    in = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);

                    // Same power-of-two subsampling as in selectPhoto, applied to the chosen or
                    // captured photo.
                    float widthScale = options.outWidth / (float) (mWidth - (20 * 3));
                    float heightScale = options.outHeight / (float) (mWidth - (20 * 3));

                    if (widthScale > 2 && heightScale > 2) {
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        int scale = (int) Math.floor((widthScale > heightScale ? heightScale : widthScale));
                        for (int i = 2; i <= scale; i *= 2) {
                            options2.inSampleSize = i;
                        }
                        in.close();
                        in = null;
                        image = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(mMovieFilePath)), null, options2);
                        Log.v("image", "Sample Size: 1/" + options2.inSampleSize);
                    } else {
                        in.close();
                        in = null;
                        image = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(mMovieFilePath)));
                    }
                } catch (FileNotFoundException e) {
                    Log.e("ContributionActivity", e.getMessage());
                } catch (IOException e) {
                    Log.e("ContributionActivity", e.getMessage());
                }
                mIsMovie = false;
            }
            mMovieImg.setImageBitmap(image);
            // The media label is taken from string resources here, while the launcher paths set
            // literal text.
            int msg = mIsMovie ? R.string.contribution_media_movie : R.string.contribution_media_photo;
            ((TextView)findViewById(R.id.contribution_txt)).setText(msg);
            findViewById(R.id.contribution_thumb_first_layout).setVisibility(View.GONE);
            mThumbLayout.setVisibility(View.VISIBLE);
            // EXIF初期化
            movieFileTime  = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude  = null;

            // カメラから直接取得する
            if(requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                // Capture results get the current time, the model and a new location stream,
                // exactly as in selectPhoto and selectVideo.
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = Build.MODEL;
                // 作成
                if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();
                        if (location != null) {
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());
                        }
                    }
                };
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // permission is already granted
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                } else {
                    // permission is not granted
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }

    }


    /**
     * 入力された項目をクリアする
     */
    private void clearContributionData() {
        // Resets every input and the chosen file. mMovieFilePath becomes an empty string, which
        // the confirm check passes to isEmptyTrm, and the pickers are set back to the current date
        // and time.
        mOnamaeText.setText("");
        mMailText.setText("");
        mTelText.setText("");
        mCommentText.setText("");
        mMovieImg.setImageBitmap(null);

        mThumbLayout.setVisibility(View.GONE);
        findViewById(R.id.contribution_thumb_first_layout).setVisibility(View.VISIBLE);
        mMovieFilePath = "";

        mConfirmCheckBox.setChecked(false);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        mDatePicker.updateDate(year, month, day);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        setHour(hour);
        setMinute(minute);
    }

    /**
     * 画像が正しくないダイアログ
     */
    private void showImageAlertDialog() {

        // Warning dialog about an image that could not be loaded; OK only dismisses.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.title_warning);
        b.setMessage("画像の読み込みに失敗しました。");
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * 戻る確認のダイアログ
     */
    private void showBackAlertDialog() {

        // OK logs which screen was left, input or confirmation, and then finishes; Cancel keeps
        // the user where they are.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.backhome_title_contribution);
        b.setMessage(R.string.backhome_alert_contribution);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("rbc_scoop_input_prev", bundle);
                }

                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("rbc_scoop_confirm_prev", bundle);
                }

                finish();
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * オプションキーの禁止
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. Menu is swallowed, every key is swallowed while the
        // result layout shows, and back moves from confirmation to input or asks before leaving
        // the input screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            if(mResultLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    mConfirmLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                } else {
                    showBackAlertDialog();
                }
                return true;
            }
        }

        // Key-up events and other keys outside the result screen go to the default handling.
        return super.dispatchKeyEvent(event);
    }
    /**
     * Splits on literal dots and returns the last piece. "clip.final.mp4" gives "mp4", a name with
     * no dot comes back whole, and "a." gives "a" because trailing empty pieces are dropped.
     */
    public String getExtension(String fileName) {
        String[] fileNames = fileName.split("\\.");
        return fileNames[fileNames.length-1];
    }


    private String getHour() {
        // The picker hour is zero-padded to two digits, so 9 becomes "09".
        return String.format("%1$02d",mTimePicker.getHour());
    }

    private void setHour( int hour ) {
        mTimePicker.setHour(hour);
    }

    private String getMinute() {
        // The minute is zero-padded the same way, so 5 becomes "05".
        return String.format("%1$02d",mTimePicker.getMinute());
    }

    private void setMinute( int min ) {
        mTimePicker.setMinute(min);
    }

    // nullの場合は代替値を返す
    public static String nvl(String str, String nullStr) {
        // Returns nullStr only for null; nvl(null, "") gives "", while an empty string is returned
        // as it is.
        return (str != null ? str : nullStr);
    }
}
