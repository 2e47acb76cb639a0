/*
 * Collects a photo or video and a set of form answers for one program, then sends them to the
 * server in two uploads. The work happens on three panels inside one scroll view: input, confirm
 * and result. The form is built at run time from a layout JSON fetched by layout id, or restored
 * from saved state. Its "parts" switch fixed fields on or off and mark them required, and its
 * "survey" entries add free-text, checkbox and pull-down questions that are tracked in
 * mSurveyList. Each media path ends by setting mMovieFilePath, mMovieFileName, mIsMovie, the
 * thumbnail and the shared metadata fields. Sending runs in a fixed order: saveEXIFMovie reads
 * metadata, uploadContributionData posts the form JSON, and only a record id in that reply lets
 * uploadMovie copy and post the file before setCompleted shows the result.
 */
package jp.co.valvario.rbcapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
 * One instance handles one submission, and the three panels share its fields. Switching panels
 * only changes visibility, so typed values survive moving between input and confirm. View fields
 * bound in setLayout stay null for parts the layout does not use. That is why the confirm, send,
 * save and restore code reads each of them only behind the matching mUse_ flag.
 */
@SuppressWarnings({"StaticFieldLeak", "RedundantSuppression"})
public class ContributionCustomActivity extends BaseAppCompatActivity{

    // デバッグモード
    static final boolean DEBUG = false;

    // ログ識別用タグ
    static final String TAG = "ContCustomActivity";

    // 情報伝達用のIntent Extra
    static final String INTENT_EXTRA_PROGRAM_ID = "program_id";
    // The name extra is only shown, on the input label and later on the confirm panel. The layout
    // id picks which form layout getLayoutData requests.
    static final String INTENT_EXTRA_PROGRAM_NAME = "program_name";
    static final String INTENT_EXTRA_PROGRAM_LAYOUT_ID = "layout_id";

    // 動画・写真選択画面でパーミッションチェックを行う際のrequest code
    private static final int REQUEST_PERMISSION_TAKE_MOVIE = 0;
    // These codes go to requestPermissions and come back in onRequestPermissionsResult, which
    // picks the follow-up action by code. The location code 4 is kept separate from the four media
    // codes so a capture's location request is not taken for a media request.
    private static final int REQUEST_PERMISSION_SELECT_MOVIE = 1;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 2;
    private static final int REQUEST_PERMISSION_SELECT_PHOTO = 3;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;

    // 実際に各Intendから戻ってくる際のrequest code
    private static final int REQUEST_PICK_FILENAME_TAKE_MOVIE = 0;
    // These result codes reuse the values 0 to 3 of the permission codes. That causes no overlap
    // because permission results and activity results arrive in different callbacks. Only the
    // camera path below API 33 and the gallery path below Android 10 pass them to
    // startActivityForResult.
    private static final int REQUEST_PICK_FILENAME_SELECT_MOVIE = 1;
    private static final int REQUEST_PICK_FILENAME_TAKE_PHOTO = 2;
    private static final int REQUEST_PICK_FILENAME_SELECT_PHOTO = 3;

    // 年齢の最大値
    private final int MAX_AGE_SPINNER = 126;

    // 性別スピナーの値
    private final String[] GENDER_LIST = {"男性", "女性"};
    // Keys line up with GENDER_LIST by index. The key is what is sent as sex and stored as
    // GENDER_KEY, while the label is what the confirm panel shows.
    private final String[] GENDER_LIST_KEY = {"0", "1"};

    // 取得／設定内容
    private String mProgramId;
    // Read from the launching intent in onCreate. The id is sent as pg_id and passed to every
    // access-log call, and a blank id fails validation in the confirm handler.
    private String mProgramName;
    private String mLayoutId;

    // 各種ビュー変数など
    private Uri mImageUri;
    // From API 33 the camera writes into these MediaStore entries, which are inserted just before
    // launch, and the result launchers hand them to selectPhoto or selectVideo. mImageUri plays
    // the same part for the older camera path, where onActivityResult reads it.
    private Uri mImageUri_api33_after;
    private Uri mVideoUri_api33_after;

    // True after selectVideo or a movie result in onActivityResult, and false after a photo. It
    // picks the metadata reader in saveEXIFMovie and the upload field name in uploadMovie, and it
    // is saved across re-creation.
    private boolean mIsMovie;
    private ImageView mMovieImg;
    private ImageView mMovieImg_confirm;

    // Shown, with the first-time placeholder hidden, once any media has been chosen by any path.
    private LinearLayout mThumbLayout;

    // Each panel has an outer layout whose visibility is switched and an inner base into which
    // setLayout inflates parts. Input and confirm parts are always inflated as a pair, so each
    // used input field has its confirm view.
    private LinearLayout mInputLayout;
    private LinearLayout mInputCustomLayout;

    private LinearLayout mConfirmLayout;
    private LinearLayout mConfirmCustomLayout;

    // Made visible as soon as Send is pressed. While it is visible, dispatchKeyEvent swallows
    // every key.
    private LinearLayout mResultLayout;

    // Must be ticked for the confirm step to pass; its message is added last, after all field
    // checks.
    private CheckBox mConfirmCheckBox;

    // Both are set once in onCreate. mDensity turns the dp sizes of the survey views into pixels.
    // mWidth is the screen width in pixels, and mWidth minus 60 is the square box that photo and
    // video thumbnails are fitted to.
    private float mDensity;
    private int mWidth;

    // Scrolled back to the top when the confirm panel is shown, so the confirm panel starts at its
    // first line.
    private ScrollView mScrollView;

    // Lets onWindowFocusChanged build the ad only on the first focus gain, when the input layout
    // already has a measured width. Later focus changes, such as a dialog closing, return at once.
    private boolean isFirstLayout = true;

    // Each view is bound in setLayout only when its part is used; for an unused part it stays
    // null.
    private AutoCompleteTextView mNameText;
    private EditText mRealNameText;
    private EditText mMailaddrText;
    private EditText mTelText;
    private EditText mPhotoPlaceText;
    private EditText mCommentText;
    private EditText mUserTitleText;

    // 撮影日時部分
    private CheckBox mTimeCheck;
    // Bound only for the shootdate part. Both pickers stay disabled until mTimeCheck is ticked,
    // and a required date ticks it automatically.
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    // 必須か否か
    private boolean mRequire_user_title;
    // Required flags are set only for used parts, so an unused part never reports a missing value.
    // They change the label text in setLayout and drive the checks in the confirm handler.
    // mRequire_photo_date instead hides the opt-in checkbox and forces it on.
    private boolean mRequire_name;
    private boolean mRequire_real_name;
    private boolean mRequire_mailaddress;
    private boolean mRequire_tel;
    private boolean mRequire_photo_place;
    private boolean mRequire_photo_date;
    private boolean mRequire_comment;
    private boolean mRequire_age;
    private boolean mRequire_gender;

    // 使うか否か
    private boolean mUse_user_title;
    // Use flags come from use_flg in the layout parts, and a part the layout does not list keeps
    // false. mUse_survey is also forced back to false when the survey array is empty, so save and
    // restore skip the survey loop.
    private boolean mUse_name;
    private boolean mUse_real_name;
    private boolean mUse_mailaddress;
    private boolean mUse_tel;
    private boolean mUse_photo_place;
    private boolean mUse_photo_date;
    private boolean mUse_comment;
    private boolean mUse_age;
    private boolean mUse_gender;
    private boolean mUse_survey;

    // 年齢・性別スピナー
    private Spinner mSpinner_age;
    // Bound only when their parts are used, and filled by initSpinner_age and initSpinner_gender
    // with a blank first entry.
    private Spinner mSpinner_gender;

    // One map per built survey question, in the order makeSurveyArea added them. Every map has
    // survey_id, require_flg, survey_type and survey_text. Type 0 adds editText and
    // confirmEditText, type 1 adds checkBoxList and checkBoxList_confirm, and type 2 adds
    // survey_sp and survey_sp_confirm. Validation, confirm, send, save and restore all walk it in
    // that order.
    private ArrayList<HashMap<String, Object>> mSurveyList = new ArrayList<>();

    //選択されたファイルのパス
    private String mMovieFilePath = null;

    //選択されたファイルのファイル名
    private String mMovieFileName = "";

    //保存時のファイルパス
    private String mMovieFilePathTemp = null;

    // 写真・動画のEXIF情報
    String movieFileTime;
    // These five strings are cleared whenever new media is chosen. For camera captures they are
    // filled with the current time, the device model and a live location fix. saveEXIFMovie then
    // overwrites any of them it finds in the file, and each is sent as an exif1_ field with null
    // sent as an empty string.
    String movieFileModel;
    String movieFileLatitude;
    String movieFileLongitude;
    String movieFileAltitude;

    // 画面設定データ
    private String layoutData;

    // Hidden until setCompleted makes it visible after a successful send.
    ConstraintLayout mAdmobLayout;

    private FirebaseAnalytics mAnalytics;

    // Created only when a capture finishes, at the same moment as locationCallback. This is why
    // onDestroy and each new capture can check the callback alone before calling
    // removeLocationUpdates.
    private FusedLocationProviderClient fusedLocationClient;

    private LocationCallback locationCallback;

    // The launchers are registered as field initialisers, which runs before the activity is
    // started, as the Activity Result API requires. A cancelled pick delivers a null uri;
    // selectPhoto and selectVideo then change nothing but mIsMovie.
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                selectPhoto(uri, false);

            });

    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                selectVideo(uri, false);

            });

    // Only RESULT_OK goes on. The picture is read from mImageUri_api33_after, the MediaStore entry
    // created before launch, and true tells selectPhoto to stamp time, model and location as for a
    // fresh capture.
    ActivityResultLauncher<Intent> takePictureLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    selectPhoto(mImageUri_api33_after, true);
                }
            });

    // The video counterpart of takePictureLauncher, reading mVideoUri_api33_after and passing true
    // so selectVideo stamps capture metadata.
    ActivityResultLauncher<Intent> takeVideoLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    selectVideo(mVideoUri_api33_after, true);
                }
            });


    // Builds the banner ad on the first focus gain, because the input layout's width is known only
    // after layout. The width in dp minus 20 sets the ad width, and the height keeps a 300:250
    // ratio. For example, 1080 px at density 3 is 360 dp, so the width is 340 and the height is
    // 250 * 340 / 300 = 283.33, cast to 283.
    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);

        if(!isFirstLayout){
            return;
        }

        // Cleared before the ad is built, so a second focus gain cannot add a second AdView even
        // if loading is slow.
        isFirstLayout = false;

        // 広告追加
        FrameLayout adParent = findViewById(R.id.contribution_result_admob_parent);
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_app_unit_scoop));

        // wrapLayout は広告の親ViewのLayoutのID
        View wrapLayout = (findViewById(R.id.contribution_custom_input_layout));

        // dp ⇔ px 変換 (広告の親Viewとのマージンや左位置調整用)
        float scale = getResources().getDisplayMetrics().density;
        // 広告の親View幅取得
        double adWidth = wrapLayout.getWidth() / scale - 20;
        // 広告の高さ(px)
        double adHeight = 250 * adWidth / 300;
        // 広告幅設定
        adView.setAdSize(new AdSize(( int )adWidth, ( int )adHeight));

        // The AdView is added and loaded here. setCompleted makes mAdmobLayout visible only after
        // a successful send.
        adParent.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    // Binds the fixed views and reads the intent. It then either rebuilds the form from the saved
    // layout JSON or fetches it, and finally wires every button. The listeners are attached before
    // an asynchronous fetch returns; until setLayout runs, every mUse_ flag is false, so
    // confirming then only checks media, program id and the confirm checkbox.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution_custom);

        // Only the layout JSON, the file URI and name and the media kind are read here. Field
        // values are restored after the layout is rebuilt.
        if (savedInstanceState != null) {
            layoutData = savedInstanceState.getString("CONT_LAYOUT");
            mMovieFilePath = savedInstanceState.getString("CONT_FILE_PATH");
            // The empty default keeps mMovieFileName non-null, because getExtension splits it when
            // sending.
            mMovieFileName = savedInstanceState.getString("CONT_FILE_NAME", "");
            mIsMovie = savedInstanceState.getBoolean("CONT_IS_MOVIE");

        }

        mAdmobLayout = findViewById(R.id.contribution_result_admob_layout);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        // mWidth is the full display width in pixels rather than the width of any view, and all
        // thumbnail boxes are derived from it.
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(this);
        mDensity = metrics.density;
        mWidth = metrics.widthPixels;

        // 確認事項チェックボックス
        mConfirmCheckBox = findViewById(R.id.contribution_confirm_chk);

        // 入力部分
        mInputLayout = findViewById(R.id.contribution_custom_input_layout);
        mInputCustomLayout = findViewById(R.id.contribution_custom_input_base);

        // 確認部分
        mConfirmLayout = findViewById(R.id.contribution_custom_confirm_layout);
        mConfirmCustomLayout = findViewById(R.id.contribution_custom_confirm_base);

        // 結果部分
        mResultLayout = findViewById(R.id.contribution_result_layout);

        // インテントで番組ID・番組名を取得 ********************************************************************
        Intent i = getIntent();
        // With no intent the form cannot be built, so the server error dialog is shown, and its OK
        // finishes the activity.
        if (i != null) {
            mProgramId = i.getStringExtra(INTENT_EXTRA_PROGRAM_ID);
            mProgramName = i.getStringExtra(INTENT_EXTRA_PROGRAM_NAME);
            TextView programName = this.findViewById(R.id.contribution_program_label);
            mLayoutId = i.getStringExtra(INTENT_EXTRA_PROGRAM_LAYOUT_ID);

            programName.setText(mProgramName);

            // On re-creation the layout is rebuilt from the saved JSON instead of being fetched
            // again. setLayout must run first, because it creates the views and mSurveyList
            // entries that setSavedInstanceValue fills.
            if(savedInstanceState!= null && layoutData!= null) {
                try {
                    JSONObject jObj = new JSONObject(layoutData);
                    JSONArray layoutParts = jObj.getJSONArray("parts");
                    JSONArray layoutSurveys = jObj.getJSONArray("survey");

                    // An empty parts array leaves every mUse_ flag false, so restoring is skipped
                    // as well and only the fixed panels remain.
                    if (layoutParts != null && layoutParts.length() > 0) {
                        setLayout(layoutParts, layoutSurveys);
                        setSavedInstanceValue(savedInstanceState);
                    }
                } catch (JSONException je) {
                    // Saved JSON that fails to parse is handled like a failed fetch, with the
                    // dialog that ends the activity.
                    Log.v(TAG, je.getMessage());
                    showServerErrorDialog();
                }
            } else {
                // The fetch runs in the background; the custom fields appear only when its
                // onPostExecute calls setLayout.
                getLayoutData();
            }
        } else {
            showServerErrorDialog();
        }
        // インテントで番組ID・番組名を取得 ********************************************************************

        // スクロールビュー
        mScrollView = findViewById(R.id.contribution_scrollview);

        // ***** 画面デザイン取得処理 *****

        // 1.動画選択ボタン
        ImageView btn_mov_load = findViewById(R.id.contribution_btn_mov_select);
        // Each button handler below calls ViewUtils.protect first. Select buttons go through
        // checkStoragePermission, which launches a picker or asks for permission; after a grant,
        // onRequestPermissionsResult resumes the same action.
        btn_mov_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(REQUEST_PERMISSION_SELECT_MOVIE);
            }
        });

        // 2.動画撮影ボタン
        ImageView btn_mov_take = this.findViewById(R.id.contribution_btn_mov_take);
        // Camera buttons go through checkCameraPermission. From API 33 only CAMERA is needed;
        // below that, both storage permissions are needed as well.
        btn_mov_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
            }
        });

        // 3.写真選択ボタン
        ImageView btn_pic_load = this.findViewById(R.id.contribution_btn_pic_select);
        btn_pic_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkStoragePermission(REQUEST_PERMISSION_SELECT_PHOTO);
            }
        });

        // 4.写真撮影ボタン
        ImageView btn_pic_take = this.findViewById(R.id.contribution_btn_pic_take);
        btn_pic_take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
            }
        });

        // 5.入力パネルの戻るボタン
        View backBtn = this.findViewById(R.id.contribution_return_btn);
        // Asks before leaving, since finishing drops everything typed; the dialog's OK logs which
        // panel was open and finishes.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                showBackAlertDialog();
            }
        });

        // 6.入力パネルの確認ボタン
        View confirmBtn = this.findViewById(R.id.contribution_confirm_btn);
        // Reads every used field, validates them all, and only when there are no errors copies the
        // values into the confirm panel and switches panels. Nothing is sent or stored here. The
        // send button reads the input views again, so the confirm panel only displays the values.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                // 入力内容まとめ
                StringBuilder timeStringBuilder = new StringBuilder();

                // Empty defaults stand for unused parts. The required checks below never fire for
                // them, because require flags are only set for used parts.
                String user_title = "";
                String name = "";
                String realName = "";
                String mailaddr = "";
                String tel = "";
                String place = "";
                String age = "";
                String gender = "";
                String comment = "";

                if(mUse_user_title){
                    user_title = mUserTitleText.getText().toString();
                }

                if (mUse_name) {
                    name = mNameText.getText().toString();
                }

                if (mUse_mailaddress) {
                    mailaddr = mMailaddrText.getText().toString();
                }

                if (mUse_tel) {
                    tel = mTelText.getText().toString();
                }

                if(mUse_real_name){
                    realName = mRealNameText.getText().toString();
                }

                if (mUse_photo_place) {
                    place = mPhotoPlaceText.getText().toString();
                }

                if (mUse_age) {
                    // Age and gender take the label for display. The blank first spinner entry has
                    // an empty label, which is what the required check below tests for.
                    age = ((KeyValuePair)(mSpinner_age.getSelectedItem())).getValue();
                }

                if (mUse_gender) {
                    gender = ((KeyValuePair)(mSpinner_gender.getSelectedItem())).getValue();
                }

                if (mUse_photo_date) {
                    if (mTimeCheck.isChecked()) {
                        // DatePicker months are zero-based, hence the + 1. For example, month
                        // index 2 and day 5 become 03 and 05. The year is not shown here because
                        // its field is hidden.
                        String month = String.format("%1$02d", mDatePicker.getMonth() + 1);
                        String day = String.format("%1$02d", mDatePicker.getDayOfMonth());
                        timeStringBuilder.append(month)
                                .append("月")
                                .append(day)
                                .append("日")
                                .append("　");

                        // Both are zero-padded to two digits, so 9:07 reads 09時07分.
                        String hour = getHour();
                        String min = getMinute();
                        timeStringBuilder.append(hour);
                        timeStringBuilder.append("時");
                        timeStringBuilder.append(min);
                        timeStringBuilder.append("分");
                    }
                }

                if (mUse_comment) {
                    comment = mCommentText.getText().toString();
                }

                // Validation
                StringBuilder message = new StringBuilder();

                // 必須チェック
                {
                    // Each failed check appends its message, and a CRLF is added first only if
                    // something is already there. Errors therefore pile up in check order and are
                    // all shown in one dialog.
                    if (mMovieFilePath == null || StringUtils.isEmptyTrm(mMovieFilePath)) {
                        message.append("動画または写真を選択してください。");
                    }

                    if (StringUtils.isEmptyTrm(mProgramId)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("番組情報の取得に失敗しました。");
                    }

                    // Required text parts use StringUtils.isEmptyTrm, so a required field holding
                    // only blanks is treated as missing.
                    if (mRequire_user_title && StringUtils.isEmptyTrm(user_title)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("コンテンツタイトルを入力してください。");
                    }

                    if (mRequire_name && StringUtils.isEmptyTrm(name)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("お名前を入力してください。");
                    }

                    if (mRequire_real_name && StringUtils.isEmptyTrm(realName)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("本名を入力してください。");
                    }

                    // When the address is optional, or required and filled in, a non-empty value
                    // still goes through AppModel.isValidMailAddress. That method reports its
                    // message through the one-element error array.
                    if (mRequire_mailaddress && StringUtils.isEmptyTrm(mailaddr)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("メールアドレスを入力してください。");
                    } else {
                        String[] error = new String[1];
                        if (!"".equals(mailaddr) && !AppModel.isValidMailAddress(mailaddr, error)) {
                            if (message.length() > 0) message.append("\r\n");
                            message.append(error[0]);
                        }
                    }

                    if (mRequire_tel && StringUtils.isEmptyTrm(tel)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("電話番号を入力してください。");
                    } else {
                        // Only digits and hyphens pass: 03-1234-5678 passes, while "+81 3" fails
                        // on the plus sign and the space. An optional field holding only blanks is
                        // not equal to "" and fails the pattern too.
                        if (!"".equals(tel) && !tel.matches("[0-9-]+")) {
                            if (message.length() > 0) message.append("\r\n");
                            message.append("電話番号は数字またはハイフンで入力してください。");
                        }
                    }

                    if (mRequire_photo_place && StringUtils.isEmptyTrm(place)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("撮影場所を入力してください。");
                    }

                    if (mRequire_comment && StringUtils.isEmptyTrm(comment)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("コメントを入力してください。");
                    }

                    // Compared exactly with "" rather than trimmed, because the blank spinner
                    // entry yields exactly an empty label.
                    if (mRequire_age && "".equals(age)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("年齢を選択してください。");
                    }

                    if (mRequire_gender && "".equals(gender)) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("性別を選択してください。");
                    }

                    // アンケート

                    int size = mSurveyList.size();
                    // Questions are checked only when require_flg is 1, by type. Type 0 needs
                    // non-blank text, type 1 at least one ticked box, and type 2 a choice other
                    // than the placeholder, whose key is "".
                    if (mSurveyList != null && mSurveyList.size() != 0) {

                        for (int i = 0; i < size; i++) {

                            HashMap<String, Object> map = new HashMap<>();
                            map = mSurveyList.get(i);
                            // The casts depend on makeSurveyArea storing these values as Integer
                            // objects.
                            int require_flg = (Integer) map.get("require_flg");
                            int survey_type = (Integer) map.get("survey_type");
                            String survey_text = (String) map.get("survey_text");

                            if (require_flg == 1) {

                                if (survey_type == 0) {
                                    // フリーテキストの場合
                                    EditText editText = (EditText) map.get("editText");
                                    if (StringUtils.isEmptyTrm(editText.getText().toString())) {
                                        if (message.length() > 0) message.append("\r\n");
                                        message.append(survey_text + "を入力してください。");
                                    }

                                } else if (survey_type == 1) {
                                    // チェックボックスの場合
                                    ArrayList<CheckBox> cbList = (ArrayList<CheckBox>) AppModel.autoCast(map.get("checkBoxList"));

                                    // True means no box is ticked yet. The first ticked box clears
                                    // it and ends the scan.
                                    Boolean chk_flg = true;

                                    for (CheckBox cb : cbList) {

                                        if (cb.isChecked()) {
                                            chk_flg = false;
                                            break;
                                        }

                                    }

                                    if (chk_flg) {

                                        if (message.length() > 0) message.append("\r\n");
                                        message.append(survey_text + "を選択してください。");

                                    }

                                } else if (survey_type == 2) {
                                    // プルダウンの場合
                                    Spinner spinner = (Spinner) map.get("survey_sp");// 取得
                                    TextView sp_txt = (TextView) map.get("survey_sp_confirm");
                                    KeyValuePair spn_val = (KeyValuePair) spinner.getSelectedItem();

                                    // The chosen label is written to the confirm view here, during
                                    // validation, even if a later check fails. The confirm pass
                                    // below writes it again.
                                    sp_txt.setText(spn_val.getValue());

                                    if ("".equals(spn_val.getKey()) || spn_val.getKey() == null) {
                                        if (message.length() > 0) message.append("\r\n");
                                        message.append(survey_text + "を選択してください。");
                                    }

                                }
                            }

                        }

                    }

                    // Checked last, so its message is at the end of the list.
                    if (!mConfirmCheckBox.isChecked()) {
                        if (message.length() > 0) message.append("\r\n");
                        message.append("確認チェックボックスにチェックを入れてください。");
                    }
                }

                // Any message stops here with the input panel still showing; otherwise the confirm
                // panel is filled from the values read above.
                if (message.length() > 0) {
                    showInputAlertDialog(message.toString()); // 入力エラーがある場合、アラート表示
                    return;
                }

                // 確認画面 ************************************************************************************
                // 動画や写真のサムネイルの表示
                mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());

                // 番組名の表示
                TextView programName = findViewById(R.id.contribution_confirm_program);
                programName.setText(mProgramName);

                // 入力内容の表示
                if(mUse_user_title){
                    // Confirm views are looked up by id. They exist only for used parts, which is
                    // what each mUse_ guard ensures.
                    TextView txt = findViewById(R.id.custom_confirm_user_title);
                    txt.setText(user_title);
                }

                if (mUse_name) {
                    TextView txt = findViewById(R.id.custom_confirm_name);
                    txt.setText(name);
                }

                if(mUse_real_name){
                    TextView txt = findViewById(R.id.custom_confirm_real_name);
                    txt.setText(realName);
                }

                if (mUse_mailaddress) {
                    TextView txt = findViewById(R.id.custom_confirm_mailaddr);
                    txt.setText(mailaddr);
                }

                if (mUse_tel) {
                    TextView txt = findViewById(R.id.custom_confirm_tel);
                    txt.setText(tel);
                }

                if (mUse_photo_place) {
                    TextView txt = findViewById(R.id.custom_confirm_place);
                    txt.setText(place);
                }

                if (mUse_photo_date) {
                    TextView txt = findViewById(R.id.custom_confirm_datetime);
                    txt.setText(timeStringBuilder.toString());
                }

                if (mUse_comment) {
                    TextView txt = findViewById(R.id.custom_confirm_comment);
                    txt.setText(comment);
                }

                if (mUse_age) {
                    TextView txt = findViewById(R.id.custom_confirm_age);
                    txt.setText(age);
                }

                if (mUse_gender) {
                    TextView txt = findViewById(R.id.custom_confirm_gender);
                    txt.setText(gender);
                }

                // アンケート

                int size = mSurveyList.size();
                if (mSurveyList != null && mSurveyList.size() != 0) {

                    for (int i = 0; i < size; i++) {

                        HashMap<String, Object> map = new HashMap<>();
                        map = mSurveyList.get(i);
                        int survey_type = (Integer) map.get("survey_type");

                        if (survey_type == 0) {

                            // フリーテキストの場合

                            EditText editText = (EditText) map.get("editText");// 取得
                            TextView aft_editText = (TextView) map.get("confirmEditText");// 取得

                            // Copies the free-text answer as typed into the read-only confirm box.
                            aft_editText.setText(editText.getText());

                        } else if (survey_type == 1) {

                            // チェックボックスの場合

                            ArrayList<CheckBox> cbList = (ArrayList<CheckBox>) AppModel.autoCast(map.get("checkBoxList"));
                            ArrayList<CheckBox> cbList_aft = (ArrayList<CheckBox>) AppModel.autoCast(map.get("checkBoxList_confirm"));

                            // Input and confirm checkboxes are paired by their question-id tag,
                            // which both carry, not by list position.
                            for (CheckBox cb : cbList) {

                                int q_id = (int) cb.getTag();

                                for (CheckBox cb_aft : cbList_aft) {

                                    int q_id_aft = (int) cb_aft.getTag();
                                    if (q_id == q_id_aft) {
                                        cb_aft.setChecked(cb.isChecked());
                                        break;
                                    }
                                }
                            }

                        } else if (survey_type == 2) {

                            // プルダウンの場合

                            Spinner spinner = (Spinner) map.get("survey_sp");// 取得
                            TextView sp_txt = (TextView) map.get("survey_sp_confirm");
                            KeyValuePair spn_val = (KeyValuePair) spinner.getSelectedItem();

                            if (spn_val.getKey() == "") {
                                sp_txt.setText("");
                            } else {
                                sp_txt.setText(spn_val.getValue());
                            }

                        }

                    }

                }

                // getCurrentFocus is null when no view has focus, so the keyboard is hidden only
                // when something could be holding it open.
                if (getCurrentFocus() != null) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }

                // FireBaseEvent
                Bundle bundle = new Bundle();

                // Logs an analytics event with an empty bundle when the input step is finished.
                mAnalytics.logEvent("rbc_scoop_input_next", bundle);

                accessInfo.callAccessLogApiWithParam("動画・写真投稿入力完了", mProgramId);

                // Switches to the confirm panel and scrolls to its top, because the scroll offset
                // would otherwise still be that of the input panel.
                mInputLayout.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.VISIBLE);

                mScrollView.scrollTo(0,0);

                CheckBox saveChk = findViewById(R.id.save_chk);
                // jumpDrawablesToCurrentState makes the save checkbox show its current state at
                // once, without the check animation, as the panel appears.
                saveChk.jumpDrawablesToCurrentState();

                // 確認画面 ************************************************************************************


            }
        });

        // 7.確認パネルの修正ボタン
        View modifyBtn = this.findViewById(R.id.contribution_modify_btn);
        // Only swaps visibility back. The input views were never cleared, so editing resumes with
        // everything as it was.
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                // FirebaseEvent
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_scoop_confirm_edit", bundle);

                accessInfo.callAccessLogApiWithParam("動画・写真投稿修正", mProgramId);

                mConfirmLayout.setVisibility(View.GONE);
                mInputLayout.setVisibility(View.VISIBLE);

            }
        });

        // 8.送信ボタン
        View fixBtn = this.findViewById(R.id.contribution_fix_btn);
        // Shows the result panel with the sending image at once, then runs the send chain. Every
        // failure along the chain puts the confirm panel back and shows the send error, so the
        // user can retry from confirm.
        fixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                // FirebaseEvent
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_scoop_confirm_next", bundle);

                accessInfo.callAccessLogApiWithParam(
                        "動画・写真投稿送信", mProgramId);

                ImageView resultImg = findViewById(R.id.contribution_result_state);

                // Glide loads the raw sending resource into the result image through a drawable
                // target; setCompleted later replaces that image with the completion image.
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(resultImg);
                Glide.with(ContributionCustomActivity.this)
                        .load(R.raw.sending_img)
                        .into(imageViewTarget);


                mConfirmLayout.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.VISIBLE);

                // Metadata is read first because the exif1_ fields below come from it.
                // saveEXIFMovie is always given the select-movie code, the only code it acts on,
                // so photos and videos both go through it and it branches on mIsMovie.
                if (!StringUtils.isEmptyTrm(mMovieFilePath)) {
                    boolean result = saveEXIFMovie(REQUEST_PICK_FILENAME_SELECT_MOVIE);

                    // False means the chosen item could not be opened or copied to the cache, so
                    // no request is made and the user is sent back to confirm.
                    if (!result) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();

                        return;
                    }
                }

                // ***** JSON作成 *****
                JSONObject json = new JSONObject();
                // Holds the values that may be remembered. They reach preferences only if the save
                // checkbox is ticked, and setLayout reads the same keys to prefill the name, real
                // name, mail and phone fields next time.
                SpStringData data = new SpStringData();

                try {
                    // 番組id
                    json.put("pg_id", mProgramId);

                    if( mUse_user_title){
                        // Values are read again from the input views, not taken from the confirm
                        // panel.
                        json.put("user_title", mUserTitleText.getText().toString());
                    }

                    if (mUse_name) {
                        String name = mNameText.getText().toString();
                        json.put("name", name);
                        data.addPair("CONTRIBUTION_NAME", name); // SharedPrefs用
                    }

                    if(mUse_real_name){
                        String real_name = mRealNameText.getText().toString();
                        json.put("real_name", real_name);
                        data.addPair("USER_NAME", real_name);
                    }

                    if (mUse_mailaddress) {
                        String mailaddr = mMailaddrText.getText().toString();
                        json.put("mailaddress", mailaddr);
                        data.addPair("MAIL", mailaddr); // SharedPrefs用
                    }

                    if (mUse_tel) {
                        String tel = mTelText.getText().toString();
                        json.put("tel", tel);
                        data.addPair("TEL", tel); // SharedPrefs用
                    }

                    if (mUse_photo_place) {
                        json.put("place", mPhotoPlaceText.getText().toString());
                    }

                    // Sent as year-month-day hour:minute:00, with the year taken from the hidden
                    // year field. For example, month index 2, day 5 and 9:07 give -03-05 09:07:00
                    // after the year. An unticked box sends an empty shootdate, and an unused part
                    // sends no key at all.
                    if (mUse_photo_date) {
                        if (mTimeCheck.isChecked()) {
                            String date = String.format("%1$02d", mDatePicker.getYear())
                                    + "-"
                                    + String.format("%1$02d", mDatePicker.getMonth() + 1)
                                    + "-"
                                    + String.format("%1$02d", mDatePicker.getDayOfMonth())
                                    + " "
                                    + getHour()
                                    + ":"
                                    + getMinute()
                                    + ":00";
                            json.put("shootdate", date);
                        } else {
                            json.put("shootdate", "");
                        }
                    }

                    if (mUse_comment) {
                        json.put("comment", mCommentText.getText().toString());
                    }

                    if (mUse_age) {
                        KeyValuePair item = (KeyValuePair) mSpinner_age.getSelectedItem();
                        // The key is sent: the age number as a string, or "" for the blank entry.
                        // The confirm panel showed the label instead.
                        json.put("age", item.getKey());
                    }

                    if (mUse_gender) {
                        KeyValuePair item = (KeyValuePair) mSpinner_gender.getSelectedItem();
                        json.put("sex", item.getKey());
                        data.addPair("GENDER_KEY", item.getKey()); // SharedPrefs用
                    }

                    // survey is an array of arrays, with one inner array per question in
                    // mSurveyList order. Free text gives one object with result_text and an empty
                    // question_id. Each ticked box gives one object with its question_id, and a
                    // pull-down gives one object whose question_id is the chosen key, "" for the
                    // placeholder. A checkbox question with nothing ticked gives an empty inner
                    // array.
                    if (mSurveyList != null && mSurveyList.size() != 0) {

                        HashMap<String, Object> map = new HashMap<>();
                        int size = mSurveyList.size();
                        JSONArray spArray = new JSONArray();

                        for (int i = 0; i < size; i++) {

                            map = mSurveyList.get(i);
                            JSONArray survey_array = new JSONArray();

                            int survey_id = (Integer) map.get("survey_id");
                            int survey_type = (Integer) map.get("survey_type");

                            if (survey_type == 0) {
                                // フリーテキストの場合
                                JSONObject mapObject = new JSONObject();
                                EditText editText = (EditText) map.get("editText");// 取得
                                mapObject.put("survey_id", survey_id);
                                mapObject.put("result_text", editText.getText());
                                mapObject.put("question_id", "");
                                survey_array.put(mapObject);

                            } else if (survey_type == 1) {
                                // チェックボックスの場合
                                ArrayList<CheckBox> cbList = (ArrayList<CheckBox>) AppModel.autoCast(map.get("checkBoxList"));

                                for (CheckBox cb : cbList) {

                                    if (cb.isChecked()) {
                                        JSONObject mapObject = new JSONObject();
                                        int q_id = (int) cb.getTag();
                                        mapObject.put("survey_id", survey_id);
                                        mapObject.put("question_id", q_id);
                                        mapObject.put("result_text", "");
                                        survey_array.put(mapObject);
                                    }

                                }

                            } else if (survey_type == 2) {
                                // プルダウンの場合
                                JSONObject mapObject = new JSONObject();
                                Spinner spinner = (Spinner) map.get("survey_sp");// 取得
                                KeyValuePair spn_val = (KeyValuePair) spinner.getSelectedItem();
                                mapObject.put("survey_id", survey_id);
                                mapObject.put("question_id", spn_val.getKey());
                                mapObject.put("result_text", "");
                                survey_array.put(mapObject);
                            }

                            spArray.put(survey_array);

                        }

                        json.put("survey", spArray);
                    }

                    // 写真・動画のEXIF情報
                    json.put("exif1_date", nvl(movieFileTime, ""));
                    json.put("exif1_latitude", nvl(movieFileLatitude, ""));
                    json.put("exif1_longitude", nvl(movieFileLongitude, ""));
                    json.put("exif1_altitude", nvl(movieFileAltitude, ""));
                    json.put("exif1_model", nvl(movieFileModel, ""));

                    // ユーザーID，パスワード
                    SharedPreferences pref = SpAppPref.getPref(ContributionCustomActivity.this);
                    // The account id and key come from the same preferences and are sent as empty
                    // strings when they are absent.
                    json.put("rnb_id", pref.getString("USER_ID", ""));
                    json.put("rnb_key", pref.getString("USER_KEY", ""));

                    // データ保存の必要ありの場合
                    CheckBox cb = findViewById(R.id.save_chk);

                    // Preferences are written before the upload starts, so remembered values stay
                    // even if the send then fails.
                    if (cb.isChecked()) {
                        data.apply(pref);
                    }

                    // 動画送信（成功時は動画のアップロードも行う）
                    uploadContributionData(json);
                } catch (JSONException e) {
                }
            }
        });

        // 9.結果画面の閉じるボタン
        View exitBtn = this.findViewById(R.id.contribution_result_btn_exit);
        // setCompleted makes this button visible. CLEAR_TOP with SINGLE_TOP returns to an existing
        // MainActivity, closing this activity above it, instead of adding another main screen to
        // the stack.
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // メイン画面に戻る
                Intent intent = new Intent(ContributionCustomActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // 10.動画サムネイル
        mMovieImg = findViewById(R.id.contribution_image);
        mThumbLayout = findViewById(R.id.contribution_thumb_layout);

        // 11.確認画面のサムネイル
        mMovieImg_confirm = findViewById(R.id.contribution_confirm_image);

        // ***** 画面デザイン取得処理 *****

    }

    // The location updates a capture started end with the screen.
    @Override
    protected void onDestroy() {
        if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    // Fetches the layout JSON for mLayoutId on the thread pool and builds the form on the main
    // thread. A network failure gives null and the server error dialog, whose OK finishes the
    // activity. The raw text is kept in layoutData, so onSaveInstanceState can rebuild the form
    // later without fetching again.
    private void getLayoutData(){

        new AsyncTask<Void, Void , String>() {


            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();

                String result = null;

                String url = SpAppURL.CONTRIBUTION_GET_PROGRAM_LAYOUT + "?layout_id=" + mLayoutId;

                try{
                    // An IOException leaves result null, which onPostExecute handles like a
                    // missing reply.
                    result = httpManager.doGet(url);

                }catch(IOException e){

                }

                return result;
            }

            @Override
            protected void onPostExecute(String layout_json_data) {

                if(layout_json_data!= null) {

                    // Stored before parsing, so the saved state holds exactly what the server
                    // returned.
                    layoutData = layout_json_data;

                    try {
                        JSONObject jObj = new JSONObject(layout_json_data);
                        // Both parts and survey must be present. getJSONArray throws when either
                        // key is missing or not an array, and that ends in the server error
                        // dialog.
                        JSONArray layoutParts = jObj.getJSONArray("parts");
                        JSONArray layoutSurveys = jObj.getJSONArray("survey");


                        if (layoutParts != null && layoutParts.length() > 0) {
                            setLayout(layoutParts, layoutSurveys);
                        }
                    } catch (JSONException je) {
                        Log.v(TAG, je.getMessage());
                        showServerErrorDialog();
                    }
                } else {
                    showServerErrorDialog();
                }
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // Walks the parts in order. For each used part it inflates the input and confirm layouts into
    // their bases, binds the input view, prefills it from preferences and marks the label as
    // required. Because views are appended, the order in the JSON is the order on screen. Views
    // are then found through the activity-wide findViewById, which searches the whole content
    // view, input and confirm panels alike.
    private void setLayout(JSONArray layoutParts, JSONArray layoutSurveys){

        SharedPreferences pref = SpAppPref.getPref(this);

        LayoutInflater inflater = LayoutInflater.from(this);

        try {
            int parts_size = layoutParts.length();

            for (int i = 0; i < parts_size; i++) {
                JSONObject tmpJsonObject = layoutParts.getJSONObject(i);

                // Missing flags default to 0, so a part without use_flg is unused and one without
                // require_flg is optional. A part name matching none of the branches is skipped.
                String partName = tmpJsonObject.optString("parts_name", "");
                boolean use_flg = (1 == tmpJsonObject.optInt("use_flg", 0));
                boolean require_flg = (1 == tmpJsonObject.optInt("require_flg", 0));


                if("user_title".equals(partName)){
                    mUse_user_title = use_flg;

                    if(mUse_user_title){

                        mRequire_user_title =  require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_user_title, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_user_title, mConfirmCustomLayout, true);

                        mUserTitleText = findViewById(R.id.custom_user_title_edit);
                        if(mRequire_user_title){
                            TextView label = findViewById(R.id.custom_user_title_label);
                            label.setText("コンテンツタイトル（必須）");
                        }
                    }

                } else  if("name".equals(partName)){
                    mUse_name = use_flg;

                    if(mUse_name){

                        mRequire_name = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_name, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_name, mConfirmCustomLayout, true);

                        mNameText = findViewById(R.id.custom_name_edit);
                        // Prefilled from the value saved by the save checkbox under
                        // CONTRIBUTION_NAME; an empty stored value leaves the field as inflated.
                        final String name = pref.getString("CONTRIBUTION_NAME", "");
                        if (!name.equals("")) {
                            mNameText.setText(name);
                        }

                        if (mRequire_name) {
                            TextView label = findViewById(R.id.custom_name_label);
                            label.setText("お名前（必須）");
                        }
                    }

                } else if("real_name".equals(partName)){
                    mUse_real_name = use_flg;

                    if(mUse_real_name){

                        mRequire_real_name = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_real_name, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_real_name, mConfirmCustomLayout, true);

                        mRealNameText = findViewById(R.id.custom_real_name_edit);

                        // Prefilled from USER_NAME, the same key the send step writes real_name
                        // to.
                        final String name = pref.getString("USER_NAME", "");

                        if(!name.equals("")){
                            mRealNameText.setText(name);
                        }

                        if (mRequire_real_name) {
                            TextView label = findViewById(R.id.custom_real_name_label);
                            label.setText("本名（必須）");
                        }

                    }
                } else  if("mailaddress".equals(partName)){
                    mUse_mailaddress = use_flg;

                    if(mUse_mailaddress){

                        mRequire_mailaddress = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_mailaddr, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_mailaddr, mConfirmCustomLayout, true);

                        mMailaddrText = findViewById(R.id.custom_mailaddr_edit);
                        // Prefilled from MAIL, written by the send step when saving is chosen.
                        final String mail = pref.getString("MAIL", "");
                        if (!mail.equals("")) {
                            mMailaddrText.setText(mail);
                        }

                        if (mRequire_mailaddress) {
                            TextView label = findViewById(R.id.custom_mailaddr_label);
                            label.setText("メールアドレス（必須）");
                        }
                    }
                } else  if("tel".equals(partName)){
                    mUse_tel = use_flg;

                    if(mUse_tel){

                        mRequire_tel = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_tel, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_tel, mConfirmCustomLayout, true);

                        mTelText = findViewById(R.id.custom_tel_edit);
                        // Prefilled from TEL, written by the send step when saving is chosen.
                        final String tel = pref.getString("TEL", "");
                        if (!tel.equals("")) {
                            mTelText.setText(tel);
                        }

                        if (mRequire_tel) {
                            TextView label = findViewById(R.id.custom_tel_label);
                            label.setText("電話番号（必須）");
                        }

                    }
                } else  if("photo_place".equals(partName)){
                    mUse_photo_place = use_flg;

                    if(mUse_photo_place){

                        mRequire_photo_place = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_photo_place, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_photo_place, mConfirmCustomLayout, true);

                        mPhotoPlaceText = findViewById(R.id.custom_photo_place_edit);
                        if (mRequire_photo_place) {
                            TextView label = findViewById(R.id.custom_photo_place_label);
                            label.setText("撮影場所（必須）");
                        }

                    }
                } else  if("shootdate".equals(partName)){
                    mUse_photo_date = use_flg;

                    if(mUse_photo_date){

                        mRequire_photo_date = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_photo_date, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_photo_date, mConfirmCustomLayout, true);

                        mDatePicker = findViewById(R.id.takeDatePicker);

                        // 年の除去
                        int id = Resources.getSystem().getIdentifier("year", "id", "android");
                        mDatePicker.findViewById(id).setVisibility(View.GONE);

                        mTimePicker = findViewById(R.id.takeTimePicker);
                        // 24-hour mode matches the zero-padded hour that getHour sends, for
                        // example 21 for nine in the evening.
                        mTimePicker.setIs24HourView(true);

                        mTimeCheck = this.findViewById(R.id.time_check);
                        // Both pickers start disabled and follow the checkbox, so a date is only
                        // taken once the user opts in.
                        mDatePicker.setEnabled(false);
                        mTimePicker.setEnabled(false);
                        mTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    mDatePicker.setEnabled(true);
                                    mTimePicker.setEnabled(true);
                                } else {
                                    mDatePicker.setEnabled(false);
                                    mTimePicker.setEnabled(false);
                                }
                            }
                        });

                        // The listener is set above, so setChecked(true) here also runs it and
                        // enables both pickers. With the opt-in row hidden, a required date is
                        // always included when confirming and sending.
                        if( mRequire_photo_date ) {
                            View layCheck = findViewById(R.id.ll_time_check);
                            layCheck.setVisibility( View.GONE );
                            mTimeCheck.setChecked(true);

                            TextView label = findViewById(R.id.custom_photo_date_label);
                            label.setText("撮影日時（必須）");
                        }
                    }
                } else  if("comment".equals(partName)){
                    mUse_comment = use_flg;

                    if(mUse_comment){

                        mRequire_comment = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_comment, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_comment, mConfirmCustomLayout, true);

                        mCommentText = findViewById(R.id.custom_comment_edit);

                        if (mRequire_comment) {
                            TextView label = findViewById(R.id.custom_comment_label);
                            label.setText("コメント（必須）");
                        }

                    }
                } else  if("age".equals(partName)){
                    mUse_age = use_flg;

                    if(mUse_age){

                        mRequire_age = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_age, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_age, mConfirmCustomLayout, true);

                        mSpinner_age = findViewById(R.id.custom_age_sp);
                        // initSpinner_age fills mSpinner_age, so the spinner must be bound first.
                        initSpinner_age();

                        if (mRequire_age) {
                            TextView label = findViewById(R.id.custom_age_label);
                            label.setText("年齢（必須）");
                        }

                    }
                } else  if("sex".equals(partName)){
                    mUse_gender = use_flg;

                    if(mUse_gender){

                        mRequire_gender = require_flg;

                        // input
                        inflater.inflate(R.layout.input_parts_gender, mInputCustomLayout, true);
                        // confirm
                        inflater.inflate(R.layout.confirm_parts_gender, mConfirmCustomLayout, true);

                        mSpinner_gender = findViewById(R.id.custom_gender_sp);
                        // initSpinner_gender fills mSpinner_gender, so the spinner must be bound
                        // first.
                        initSpinner_gender();

                        if (mRequire_gender) {
                            TextView label = findViewById(R.id.custom_gender_label);
                            label.setText("性別（必須）");
                        }

                    }
                }else  if("survey".equals(partName)){
                    mUse_survey = use_flg;

                    if(mUse_survey){

                        // A used survey part with no survey entries is switched off, so save and
                        // restore skip the survey loop.
                        if(layoutSurveys == null || layoutSurveys.length() == 0){
                            mUse_survey = false;
                        } else {
                            // The survey blocks are appended at this point, so they appear where
                            // the survey part sits in the parts order.
                            makeSurveyArea(layoutSurveys);
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A parse error stops the walk. Parts handled so far stay on screen, later ones are
            // not built, and no dialog is shown.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // For each survey entry, builds a tinted vertical block on both the input and confirm panels
    // and records the widgets in mSurveyList. Type 0 gets a label and a multi-line EditText 120 dp
    // tall, mirrored by a read-only box of the same size. Other types read their choices from the
    // question field, itself a JSON array stored as a string. Type 1 becomes checkboxes and type 2
    // a spinner; an entry whose choices are missing, "null" or empty adds no block and no map.
    @SuppressLint("SetTextI18n")
    private void makeSurveyArea(JSONArray surveys){

        int surveySize = surveys.length();

        // 10 dp rounded up to whole pixels; at density 2.75 this is ceil(27.5) = 28 px.
        int m = (int) Math.ceil(10 * mDensity);
        int backcolor = Color.rgb(240, 248, 255);

        for (int i = 0; i < surveySize; i++) {

            HashMap<String, Object> map = new HashMap<>();

            try {
                JSONObject survey = surveys.getJSONObject(i);


                int survey_id = survey.getInt("survey_id");
                // Missing flags default to 0, so a question without require_flg is optional and
                // one without survey_type is free text. survey_id is mandatory: without it getInt
                // throws and the catch below ends the loop.
                int require_flg = survey.optInt("require_flg", 0);
                int survey_type = survey.optInt("survey_type", 0);
                String survey_text = survey.optString("survey_text", "");

                map.put("survey_id", survey_id);
                map.put("require_flg", require_flg);
                map.put("survey_type", survey_type);
                map.put("survey_text", survey_text);

                // 入力画面
                LinearLayout ll_input_cust_base = new LinearLayout(this);
                ll_input_cust_base.setOrientation(LinearLayout.VERTICAL);
                ll_input_cust_base.setBackgroundColor(backcolor);

                // 確認画面
                LinearLayout ll_confirm_cust_base = new LinearLayout(this);
                ll_confirm_cust_base.setOrientation(LinearLayout.VERTICAL);
                ll_confirm_cust_base.setBackgroundColor(backcolor);

                // One params object sets a margin on three sides, with no bottom margin, for both
                // blocks.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(m, m, m, 0);

                if (survey_type == 0) {

                    mInputCustomLayout.addView(ll_input_cust_base, param);
                    mConfirmCustomLayout.addView(ll_confirm_cust_base, param);

                    // 入力画面

                    TextView tv = new TextView(ContributionCustomActivity.this);

                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tv.setTextColor(Color.rgb(51, 51, 51));

                    // The required marker is added to the local text, so the input and confirm
                    // labels show it. The map keeps the text without the marker, and validation
                    // messages use that.
                    if (require_flg == 1) {
                        survey_text = survey_text + "（必須）";
                    }

                    tv.setText(survey_text);

                    // フリーテキストの場合
                    LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tv_params.setMargins(m, (int) Math.ceil(8 * mDensity), m, 0);
                    tv.setLayoutParams(tv_params);
                    ll_input_cust_base.addView(tv);

                    EditText editTxt = new EditText(ContributionCustomActivity.this);
                    editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editTxt.setBackgroundResource(R.drawable.edit_text_frame);
                	int padding = (int) Math.ceil(4 * mDensity);
                    editTxt.setPadding(padding, padding, padding, padding);
                    editTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    editTxt.setGravity(Gravity.TOP);
                    // The survey id tag keys this answer in saved state as CONT_FREE_TEXT_INPUT
                    // followed by the id; restore reads it back through the same tag.
                    editTxt.setTag(survey_id);

                    // The height is 120 dp cast down to pixels; at density 2.75 it is 330 px.
                    LinearLayout.LayoutParams ed_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * mDensity));
                    ed_params.setMargins(m, (int) Math.ceil(4 * mDensity), m, 0);

                    editTxt.setLayoutParams(ed_params);
                    ll_input_cust_base.addView(editTxt);

                    // 確認画面

                    TextView aft_tv = new TextView(ContributionCustomActivity.this);

                    aft_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    aft_tv.setTextColor(Color.rgb(51, 51, 51));

                    aft_tv.setText(survey_text);

                    // フリーテキストの場合
                    LinearLayout.LayoutParams aft_tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    aft_tv_params.setMargins(m, (int) Math.ceil(8 * mDensity), m, 0);
                    ll_confirm_cust_base.addView(aft_tv, aft_tv_params);

                    TextView aft_editTxt = new TextView(ContributionCustomActivity.this);
                    aft_editTxt.setBackgroundResource(R.drawable.edit_text_frame_2);
                    aft_editTxt.setPadding(padding, padding, padding, padding);
                    aft_editTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    aft_editTxt.setGravity(Gravity.LEFT | Gravity.TOP);

                    LinearLayout.LayoutParams aft_ed_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * mDensity));
                    aft_ed_params.setMargins(m, (int) Math.ceil(4 * mDensity), m, 0);

                    ll_confirm_cust_base.addView(aft_editTxt, aft_ed_params);

                    map.put("editText", editTxt);
                    map.put("confirmEditText", aft_editTxt);

                    mSurveyList.add(map);

                } else {

                    // optString with a null fallback returns null only when the key is absent. A
                    // JSON null comes back as the text null, which the second check rejects.
                    String question = survey.optString("question", null);

                    if (question != null && !"null".equals(question)) {

                        // The field holds a JSON array encoded as a string, so it is parsed a
                        // second time here.
                        JSONArray question_array = new JSONArray(question);

                        if (question_array.length() != 0) {

                            int q_size = question_array.length();

                            mInputCustomLayout.addView(ll_input_cust_base, param);
                            mConfirmCustomLayout.addView(ll_confirm_cust_base, param);

                            // 入力画面

                            TextView tv = new TextView(ContributionCustomActivity.this);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tv.setTextColor(Color.rgb(51, 51, 51));

                            if (require_flg == 1) {
                                survey_text = survey_text + "（必須）";
                            }

                            tv.setText(survey_text);

                            // 選択式の場合
                            LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tv_params.setMargins(m, (int) Math.ceil(8 * mDensity), m, 0);
                            ll_input_cust_base.addView(tv, tv_params);

                            // 確認画面

                            TextView aft_tv = new TextView(ContributionCustomActivity.this);
                            aft_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            aft_tv.setTextColor(Color.rgb(51, 51, 51));

                            aft_tv.setText(survey_text);

                            // 選択式の場合
                            LinearLayout.LayoutParams aft_tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            aft_tv_params.setMargins(m, (int) Math.ceil(8 * mDensity), m, 0);
                            ll_confirm_cust_base.addView(aft_tv, aft_tv_params);

                            ArrayList<CheckBox> cbList = new ArrayList<>();
                            ArrayList<CheckBox> cbList_aft = new ArrayList<>();

                            if (survey_type == 1) {

                                // チェックボックスの場合

                                for (int j = 0; j < q_size; j++) {

                                    JSONObject question_obj = question_array.getJSONObject(j);
                                    String question_txt = question_obj.optString("question_text", "");
                                    // question_id is mandatory. It becomes the tag of both the
                                    // input and the confirm checkbox, which the confirm step
                                    // matches on and the send step sends as question_id.
                                    int q_id = question_obj.getInt("question_id");

                                    // 入力内容
                                    CheckBox cb = new CheckBox(ContributionCustomActivity.this);
                                    cb.setText(question_txt);
                                    cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    cb.setTag(q_id);

                                    LinearLayout.LayoutParams cb_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tv_params.setMargins(m, (int) Math.ceil(8 * mDensity), m, 0);

                                    ll_input_cust_base.addView(cb, cb_params);
                                    cbList.add(cb);

                                    // 確認
                                    CheckBox cb_aft = new CheckBox(ContributionCustomActivity.this);
                                    cb_aft.setText(question_txt);
                                    cb_aft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    cb_aft.setTag(q_id);
                                    // Disabled so the confirm copy can show the answer but cannot
                                    // be changed there.
                                    cb_aft.setEnabled(false);

                                    LinearLayout.LayoutParams cb_aft_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tv_params.setMargins(m, (int) Math.ceil(8 * mDensity), m, 0);
                                    ll_confirm_cust_base.addView(cb_aft, cb_aft_params);
                                    cbList_aft.add(cb_aft);

                                    map.put("checkBoxList", cbList);
                                    map.put("checkBoxList_confirm", cbList_aft);

                                }

                                // Added once, after every box has been created, so the map's lists
                                // hold all the question's checkboxes.
                                mSurveyList.add(map);

                            } else if (survey_type == 2) {

                                // プルダウンの場合

                                Spinner spinner = new Spinner(ContributionCustomActivity.this);
                                PairAdapter adapter = new PairAdapter(ContributionCustomActivity.this, android.R.layout.simple_spinner_item);

                                // Position 0 is a placeholder with key "", which validation counts
                                // as no answer. Saved state stores spinner positions, so restore
                                // picks the same entry as long as the question order stays the
                                // same.
                                adapter.add(new KeyValuePair("", "選択してください"));

                                for (int k = 0; k < q_size; k++) {

                                    JSONObject question_obj2 = question_array.getJSONObject(k);
                                    int q_id = question_obj2.getInt("question_id");
                                    String question_txt = question_obj2.optString("question_text", "");

                                    // Each choice keeps its question id as a string key, and that
                                    // key is what the send step puts in question_id.
                                    adapter.add(new KeyValuePair(String.valueOf(q_id), question_txt));

                                }

                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapter);

                                LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                int padding = (int) Math.ceil(4 * mDensity);
                                sp_params.setMargins(m, padding, m, m);
                                ll_input_cust_base.addView(spinner, sp_params);

                                // 確認画面

                                TextView aft_editTxt = new TextView(ContributionCustomActivity.this);
                                aft_editTxt.setBackgroundResource(R.drawable.edit_text_frame_2);

                                aft_editTxt.setPadding(padding, padding, padding, padding);
                                aft_editTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                aft_editTxt.setGravity(Gravity.LEFT | Gravity.TOP);

                                // A fixed 40 dp box that the confirm step fills with the chosen
                                // label, or clears for the placeholder.
                                LinearLayout.LayoutParams aft_ed_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * mDensity));
                                aft_ed_params.setMargins(m, (int) Math.ceil(4 * mDensity), m, m);
                                ll_confirm_cust_base.addView(aft_editTxt, aft_ed_params);

                                map.put("survey_sp", spinner);
                                map.put("survey_sp_confirm", aft_editTxt);

                                mSurveyList.add(map);

                            }

                        }

                    }

                }

            } catch (JSONException e) {
                // A malformed entry shows the server error dialog, whose OK finishes the activity,
                // and ends the loop. Entries built before it stay.
                showServerErrorDialog();
                Log.v(TAG, e.getMessage());
                break;
            }

        }

    }

    // Puts saved values back into the views setLayout has just created, using the keys
    // onSaveInstanceState wrote. Each block is guarded by the same mUse_ flag as on save, so keys
    // and views line up when the saved layout JSON is the same. Fields not handled here keep what
    // setLayout gave them, such as preference prefills.
    private void setSavedInstanceValue(Bundle savedInstanceState){

        if (mUse_name) {
            String name = savedInstanceState.getString("CONT_NAME");
            mNameText.setText(name);
        }

        if (mUse_mailaddress) {
            String mailaddress = savedInstanceState.getString("CONT_MAILADDRESS");
            mMailaddrText.setText(mailaddress);
        }

        if (mUse_tel) {
            String tel = savedInstanceState.getString("CONT_TEL");
            mTelText.setText(tel);
        }

        if (mUse_photo_place) {
            String place = savedInstanceState.getString("CONT_PLACE");
            mPhotoPlaceText.setText(place);
        }

        if (mUse_photo_date) {
            // For a required date, setLayout already ticked the hidden box and no flag was saved,
            // so the box is left as it is.
            if(!mRequire_photo_date) {
                mTimeCheck.setChecked(savedInstanceState.getBoolean("CONT_TIME_CHECK"));
            }
            int year = savedInstanceState.getInt("CONT_DATE_YEAR");
            int month = savedInstanceState.getInt("CONT_DATE_MONTH");
            int day = savedInstanceState.getInt("CONT_DATE_DAY");
            // The month saved from getMonth is zero-based, and updateDate takes that same form
            // unchanged.
            mDatePicker.updateDate(year, month, day);
            int hour = savedInstanceState.getInt("CONT_TIME_HOUR");
            setHour(hour);
            int min = savedInstanceState.getInt("CONT_TIME_MIN");
            setMinute(min);
        }

        if (mUse_comment) {
            String comment = savedInstanceState.getString("CONT_COMMENT");
            mCommentText.setText(comment);
        }

        if (mUse_survey) {

            int size = mSurveyList.size();
            if(mSurveyList != null && mSurveyList.size() != 0){

                for(int i=0; i<size; i++){

                    HashMap<String, Object> map = new HashMap<>();
                    map = mSurveyList.get(i);
                    int survey_type = (Integer) map.get("survey_type");

                    if(survey_type == 0){

                        // フリーテキストの場合

                        EditText editText = (EditText)map.get("editText");// 取得
                        // The key is CONT_FREE_TEXT_INPUT plus the survey id tag, the same key
                        // built when saving.
                        editText.setText(savedInstanceState.getString("CONT_FREE_TEXT_INPUT" + editText.getTag().toString()));

                    } else if(survey_type == 1){

                        ArrayList<CheckBox> cbList = (ArrayList<CheckBox>) AppModel.autoCast(map.get("checkBoxList"));
                        // The saved list holds the ticked question ids as strings, matched against
                        // each box's tag text. If 3 and 7 were saved, boxes tagged 3 and 7 are
                        // ticked and every other box is cleared.
                        ArrayList<String> select = savedInstanceState.getStringArrayList("CONT_FREE_CHECKBOX" + (Integer) AppModel.autoCast(map.get("survey_id")));

                        for (CheckBox cb : cbList){

                            cb.getTag().toString();

                            if(select.contains(cb.getTag().toString())){
                                cb.setChecked(true);
                            } else {
                                cb.setChecked(false);
                            }
                        }

                    } else if(survey_type == 2){

                        Spinner spinner = (Spinner)map.get("survey_sp");// 取得
                        // Restores the saved position, with 0 being the placeholder.
                        spinner.setSelection(savedInstanceState.getInt("CONT_FREE_SELECTBOX" + (Integer) AppModel.autoCast(map.get("survey_id"))));
                    }

                }

            }
        }

    }

    // Saves the raw layout JSON, the typed values and the chosen file URI and name.
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // layoutData is still null if the fetch had not returned; onCreate then finds no saved
        // layout and fetches again.
        outState.putString("CONT_LAYOUT", layoutData);

        if (mUse_name) {
            String name = mNameText.getText().toString();
            outState.putString("CONT_NAME", name);
        }

        if (mUse_mailaddress) {
            String mailaddress = mMailaddrText.getText().toString();
            outState.putString("CONT_MAILADDRESS", mailaddress);
        }

        if (mUse_tel) {
            String tel = mTelText.getText().toString();
            outState.putString("CONT_TEL", tel);
        }

        if (mUse_photo_place) {
            String place = mPhotoPlaceText.getText().toString();
            outState.putString("CONT_PLACE", place);
        }

        if (mUse_photo_date) {
            if(!mRequire_photo_date){
                // Saved only when the date is optional; a required date is re-ticked by setLayout.
                outState.putBoolean("CONT_TIME_CHECK", mTimeCheck.isChecked());
            }

            outState.putInt("CONT_DATE_YEAR", mDatePicker.getYear());
            // Saved as the zero-based month from the picker, which updateDate takes back
            // unchanged.
            outState.putInt("CONT_DATE_MONTH", mDatePicker.getMonth());
            outState.putInt("CONT_DATE_DAY", mDatePicker.getDayOfMonth());
            // Hour and minute are saved separately and restored through setHour and setMinute.
            int hour = mTimePicker.getHour();
            int min = mTimePicker.getMinute();
            outState.putInt("CONT_TIME_HOUR", hour);
            outState.putInt("CONT_TIME_MIN", min);
        }

        if (mUse_comment) {
            String comment = mCommentText.getText().toString();
            outState.putString("CONT_COMMENT", comment);
        }

        if (mUse_survey) {

            int size = mSurveyList.size();
            if(mSurveyList != null && mSurveyList.size() != 0) {

                for (int i = 0; i < size; i++) {

                    HashMap<String, Object> map = new HashMap<>();
                    map = mSurveyList.get(i);
                    int survey_type = (Integer) map.get("survey_type");

                    if(survey_type == 0){

                        // フリーテキストの場合

                        EditText editText = (EditText) map.get("editText");// 取得
                        // The key is CONT_FREE_TEXT_INPUT followed by the survey id carried in the
                        // EditText's tag.
                        outState.putString("CONT_FREE_TEXT_INPUT" + editText.getTag().toString(), editText.getText().toString());

                    } else if(survey_type == 1){

                        // チェックボックスの場合

                        ArrayList<CheckBox> cbList = (ArrayList<CheckBox>) AppModel.autoCast(map.get("checkBoxList"));
                        int survey_id = (Integer) AppModel.autoCast(map.get("survey_id"));
                        ArrayList<String> cb_arr = new ArrayList<>();

                        for (CheckBox cb : cbList){

                            String tag = cb.getTag().toString();

                            if(cb.isChecked()){
                                cb_arr.add(tag);
                            }

                        }

                        // Only ticked boxes are stored, as their question-id tags in text form,
                        // under CONT_FREE_CHECKBOX plus the survey id.
                        outState.putStringArrayList("CONT_FREE_CHECKBOX" + survey_id, cb_arr);

                    } else if(survey_type == 2){

                        // プルダウンの場合

                        Spinner spinner = (Spinner) map.get("survey_sp");// 取得

                        // The position is stored rather than the key, so restore depends on the
                        // question order staying the same.
                        outState.putInt("CONT_FREE_SELECTBOX" + (Integer) AppModel.autoCast(map.get("survey_id")), spinner.getSelectedItemPosition());
                    }

                }

            }

        }

        // 動画・写真
        outState.putBoolean("CONT_IS_MOVIE", mIsMovie);
        // Only the media URI string, display name and kind are saved; at send time the file is
        // opened again from mMovieFilePath.
        outState.putString("CONT_FILE_PATH", mMovieFilePath);
        outState.putString("CONT_FILE_NAME", mMovieFileName);

    }

    // Used wherever the form cannot be built or its layout cannot be read. OK finishes the
    // activity and returns to the previous screen.
    private void showServerErrorDialog() {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.title_error);
        dlg.setMessage(R.string.msg_network_ng);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dlg.create().show();

    }

    // From API 33 only CAMERA is checked, and the capture writes to a MediaStore entry inserted
    // just before the launch. Below 33, CAMERA plus both storage permissions are needed, and the
    // older startActivityForResult path hands its result to onActivityResult. A missing permission
    // is requested under the same code, and after a grant onRequestPermissionsResult comes back
    // here or starts the capture itself.
    private void checkCameraPermission(int request_code) {

        if(Build.VERSION.SDK_INT >= 33){

            if(request_code == REQUEST_PERMISSION_TAKE_MOVIE) {

                // 動画撮影
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {

                    // The title is the current time in milliseconds followed by .mp4.
                    String movieName = System.currentTimeMillis() + ".mp4";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, movieName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    mVideoUri_api33_after =
                            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    // EXTRA_OUTPUT points the recorder at the new entry, which takeVideoLauncher
                    // then passes to selectVideo.
                    Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoUri_api33_after);
                    takeVideoLauncher.launch(intent);

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_MOVIE);
                }

            } else if(request_code == REQUEST_PERMISSION_TAKE_PHOTO) {

                // 写真撮影
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {

                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mImageUri_api33_after =
                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent();
                    intent.setAction("android.media.action.IMAGE_CAPTURE");
                    // The camera writes the photo into mImageUri_api33_after, which
                    // takePictureLauncher passes to selectPhoto.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri_api33_after);
                    takePictureLauncher.launch(intent);

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_TAKE_PHOTO);
                }

            }

        } else {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                if (request_code == REQUEST_PERMISSION_TAKE_MOVIE) {

                    // 動画撮影
                    Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                    // No output URI is given here, so onActivityResult takes the recording's URI
                    // from the returned intent.
                    startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE); // 動画撮影

                } else if (request_code == REQUEST_PERMISSION_TAKE_PHOTO) {

                    // 写真撮影
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The capture target is kept in mImageUri, which onActivityResult reads when
                    // the camera returns no intent.
                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // テンポラリファイルの作成

                    Intent i = new Intent();
                    i.setAction(MediaStore.ACTION_IMAGE_CAPTURE); // カメラ起動のIntentをセット
                    i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri); // 出力先をセット
                    startActivityForResult(i, REQUEST_PICK_FILENAME_TAKE_PHOTO); // 撮影画像の保存先URLと共にIntentを投げる

                }

            } else {
                if (request_code == REQUEST_PERMISSION_TAKE_MOVIE) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_TAKE_MOVIE);
                } else if (request_code == REQUEST_PERMISSION_TAKE_PHOTO) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_TAKE_PHOTO);
                }

            }

        }

    }

    // From API 33 the system photo picker is used, and it needs no storage permission; where it is
    // not available, a toast is shown and nothing is picked. Below 33, READ_EXTERNAL_STORAGE must
    // be granted before the gallery helpers run, and a request under the same code lets
    // onRequestPermissionsResult call them after a grant.
    private void checkStoragePermission(int request_code) {

        if(Build.VERSION.SDK_INT >= 33){

            if(ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {

                if (request_code == REQUEST_PERMISSION_SELECT_MOVIE) {

                    // 動画ストレージ参照
                    photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                            .build());


                } else if (request_code == REQUEST_PERMISSION_SELECT_PHOTO) {

                    // 写真ストレージ参照

                    photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());

                }

            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }

        } else {

            // 33未満 ダイアログにて

            // 外部ストレージの読み込み権限があるか
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                if (request_code == REQUEST_PERMISSION_SELECT_MOVIE) {

                    // 動画ストレージ参照
                    pickFilenameFromGalleryMovie();

                } else if (request_code == REQUEST_PERMISSION_SELECT_PHOTO) {

                    // 写真ストレージ参照
                    pickFilenameFromGalleryPhoto();

                }

            } else {
                if (request_code == REQUEST_PERMISSION_SELECT_MOVIE) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_MOVIE);
                } else if (request_code == REQUEST_PERMISSION_SELECT_PHOTO) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SELECT_PHOTO);
                }
            }

        }

    }

    // Only the first grant result is checked up front. A denial ends here without a message, and
    // the user has to press the button again to retry.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch(requestCode) {
                // From API 33 only the camera was asked for, and checkCameraPermission now starts
                // it. Below, index 1 holds the WRITE_EXTERNAL_STORAGE result from the
                // three-permission request (camera, write, read). Index 0, the camera, was
                // checked above.
                case REQUEST_PERMISSION_TAKE_MOVIE:
                    // 動画撮影
                    if (Build.VERSION.SDK_INT >= 33) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_MOVIE);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                        startActivityForResult(intent, REQUEST_PICK_FILENAME_TAKE_MOVIE); // 動画撮影
                    }
                    break;

                // Same flow as the movie case, but below 33 a MediaStore image entry is inserted
                // first and given as EXTRA_OUTPUT, so onActivityResult can read the photo through
                // mImageUri.
                case REQUEST_PERMISSION_TAKE_PHOTO:
                    // 写真撮影
                    if (Build.VERSION.SDK_INT >= 33) {
                        checkCameraPermission(REQUEST_PERMISSION_TAKE_PHOTO);
                    } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        String fileName = System.currentTimeMillis() + ".jpg";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); // テンポラリファイルの作成

                        Intent i = new Intent();
                        i.setAction(MediaStore.ACTION_IMAGE_CAPTURE); // カメラ起動のIntentをセット
                        i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri); // 出力先をセット
                        startActivityForResult(i, REQUEST_PICK_FILENAME_TAKE_PHOTO); // 撮影画像の保存先URLと共にIntentを投げる
                    }
                    break;

                // The select requests asked for READ_EXTERNAL_STORAGE alone, so the index 0 grant
                // checked above is enough.
                case REQUEST_PERMISSION_SELECT_MOVIE:
                    // 動画ストレージ参照
                    pickFilenameFromGalleryMovie();
                    break;

                case REQUEST_PERMISSION_SELECT_PHOTO:
                    // 写真ストレージ参照
                    pickFilenameFromGalleryPhoto();
                    break;

                // Location is asked for when a capture finishes. After a grant, the callback that
                // capture created starts receiving positions, and they overwrite the coordinate
                // fields each time a fix arrives.
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                    // 位置情報取得権限
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        LocationRequest locationRequest = LocationRequest.create();
                        // High accuracy asks the fused provider for the most precise fix it can
                        // give.
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        fusedLocationClient.requestLocationUpdates(locationRequest,
                                locationCallback, null );
                    }
            }

        }

    }

    // Shows the collected validation messages in one dialog. OK only dismisses it, leaving the
    // input panel as it was.
    private void showInputAlertDialog(String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }

        });
        dlg.create();
        dlg.show();
    }

    private String[] getNameList() {
        SharedPreferences pref = SpAppPref.getPref(this);
        String nameAccount = pref.getString("USER_NAME", "");
        String nameContribution = pref.getString("CONTRIBUTION_NAME", "");
        if (!nameAccount.equals("") && !nameContribution.equals("")) {
            return new String[]{nameAccount, nameContribution};
        } else if (!nameAccount.equals("")) {
            return new String[]{nameAccount};
        } else if (!nameContribution.equals("")) {
            return new String[]{nameContribution};
        } else {
            return new String[0];
        }
    }

    // OK only dismisses. Every caller has already made the confirm panel visible again, so the
    // user can press Send once more.
    private void showSendErrorDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.title_error);
        dlg.setMessage("メッセージの送信に失敗しました。");
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlg.create().show();
    }

    // Posts the form JSON as a file part named CT with the file name contributionData.txt. The
    // reply must parse as a JSON array whose first object has responseCode 0 and a non-empty
    // recordId. Any other outcome (no reply, an empty array, another code, no id or unparsable
    // JSON) restores the confirm panel and shows the send error.
    private void uploadContributionData(final JSONObject json) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {

                    result = httpManager.doFileUpload(
                            SpAppURL.CONTRIBUTION_SEND_CONTRIBUTION,
                            "CT",
                            "contributionData.txt", params[0].getBytes()
                    );
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null){
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                try {
                    JSONArray jArr = new JSONArray(result);
                    if (jArr.length() == 0) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    JSONObject response = (JSONObject) jArr.get(0);
                    String responseCode = JSONUtils.optString(response, "responseCode");
                    if (!responseCode.equals("0")) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    String recordId = JSONUtils.optString(response, "recordId");
                    if (recordId.equals("")) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    } else {
                        // The record id links the file upload to the form record just created on
                        // the server.
                        ContributionCustomActivity.this.uploadMovie(recordId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());
    }

    // Copies the chosen item into the cache and reads metadata from that copy. A video gives
    // location and creation date through MediaMetadataRetriever; a photo gives model, digitised
    // time and GPS values through ExifInterface. It returns false when the source cannot be opened
    // or the copy or a close fails. Missing or unparsable metadata leaves the fields as they were
    // and still returns true, and any other request code returns false at once.
    private boolean saveEXIFMovie(int requestCode) {

        boolean ret = true;

        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) {

            StringBuilder sb = new StringBuilder();
            File cacheFile = null;

            FileOutputStream outStream = null;
            FileChannel out = null;
            String cacheFilePath = null;
            if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) {
                sb.append(getExtension(mMovieFileName));
                // The cache file is named only by the extension of mMovieFileName. For example,
                // default.jpg gives a file called jpg in the cache directory, and each send
                // rewrites it.
                cacheFilePath = getCacheDir().getAbsolutePath() + "/" + sb.toString();            }


            InputStream input = null;
            ReadableByteChannel ch = null;
            if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE) {
                try {
                    // The source is the URI string kept in mMovieFilePath. If it cannot be opened,
                    // the method returns false before any file is written.
                    input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                } catch (FileNotFoundException e) {
                    Log.d("FileNotFoundException", e.getMessage());
                    return false;
                }
            }
            try {
                ch = Channels.newChannel(input);
                outStream = new FileOutputStream(cacheFilePath);
                out = outStream.getChannel();

                // A 4 KiB buffer is used. read fills it, flip limits it to the bytes just read for
                // write, and clear resets it for the next read, until read reports -1 at the end.
                ByteBuffer buffer = ByteBuffer.allocate(1024 * 4);

                while (ch.read(buffer) != -1) {
                    buffer.flip();
                    out.write(buffer);
                    buffer.clear();
                }
            } catch (IOException e) {

                // A copy error sets ret to false, but the metadata reading below still runs; the
                // false result then stops the send.
                ret = false;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d("input.close-IOE", e.getMessage());
                        ret = false;
                    }
                }
                if (ch != null) {
                    try {
                        ch.close();

                    } catch (IOException e) {
                        Log.d("ch.close-IOE", e.getMessage());
                        ret = false;
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Log.d("outStream.close-IOE", e.getMessage());
                        ret = false;
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.d("out.close-IOE", e.getMessage());
                        ret = false;
                    }
                }
            }

            cacheFile = new File(cacheFilePath);
            // Metadata is read from the local copy through a file URI rather than from the
            // original content URI.
            Uri uri = Uri.fromFile(cacheFile);

            if (mIsMovie) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(getApplicationContext(), uri);

                String location = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                if (location != null && !location.equals("")) {
                    // Location metadata is an ISO 6709 string such as "+35.6895-139.6917/".
                    // Splitting before each sign and at '/' gives ["+35.6895", "-139.6917"], so
                    // latitude is at index 0 and longitude at index 1. A plus sign is dropped and
                    // a minus sign kept.
                    String[] parts = location.split("(?=[+\\-])|/");
                    movieFileLatitude = parts[0].replace("+", "");
                    movieFileLongitude = parts[1].replace("+", "");
                }

                String creationTime = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                if (creationTime != null && !creationTime.equals("")) {
                    // The video date arrives in UTC in the form yyyyMMdd'T'HHmmss.SSS'Z'. It is
                    // parsed as UTC and formatted in the device time zone, so 12:00:00 UTC becomes
                    // 21:00:00 on a device set nine hours ahead. A value in another form throws
                    // ParseException and leaves movieFileTime as it was.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date date = sdf1.parse(creationTime);
                        if (date != null) {
                            movieFileTime = sdf2.format(date);
                        } else {
                            movieFileTime= null;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // The stream is opened from the cache copy. Below API 24 the copy is read by
                    // its path instead, which works because the URI is a file URI.
                    InputStream is = getContentResolver().openInputStream(uri);
                    if (is != null) {
                        ExifInterface exif = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            exif = new ExifInterface(is);
                        } else {
                            exif = new ExifInterface(uri.getPath());
                        }

                        String tmpModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                        // Only a present tag replaces the field, so a capture's device model
                        // survives a photo without one.
                        if (tmpModel != null) movieFileModel = tmpModel;

                        String tmpTime = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);

                        if (tmpTime != null) {
                            // DateUtils converts the EXIF form yyyy:MM:dd HH:mm:ss into the
                            // yyyy-MM-dd HH:mm:ss form used for the other time values.
                            java.util.Date date = DateUtils.stringToDate(tmpTime, "yyyy:MM:dd HH:mm:ss");
                            movieFileTime = DateUtils.dateToString(date, "yyyy-MM-dd HH:mm:ss");
                        }
                        String latref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String lonref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String latval = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String lonval = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String altval = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);

                        // Coordinates are converted only when both the reference letter and the
                        // value are present; otherwise the field keeps any live location fix.
                        if (latref != null && latval != null) {
                            movieFileLatitude = ExifLatitudeToDegrees(latref, latval);
                        }

                        if (lonref != null && lonval != null) {
                            movieFileLongitude = ExifLongitudeToDegrees(lonref, lonval);
                        }

                        if (altval != null) {
                            movieFileAltitude = ExifAltitudeToDegrees(altval);
                        }
                    }
                } catch (IOException e) {
                    e.getStackTrace();
                    Log.e("ExifActivity", e.getMessage());
                }

            }

            return ret;
        }

        return false;
    }

    // EXIF stores degrees, minutes and seconds as three rationals joined by commas, such as
    // 35/1,41/1,2220/100. Each is divided out and summed as degrees + minutes/60 + seconds/3600,
    // so that value gives 35 + 41/60 + 22.2/3600 = 35.6895. Blank input gives "".
    private String ExifHourMinSecToDegrees(String val) {
        if (StringUtils.isEmptyTrm(val)) {
            return "";
        }
        String[] valarray = val.split(",", 0);
        String[] H = valarray[0].split("/", 0);
        String[] M = valarray[1].split("/", 0);
        String[] S = valarray[2].split("/", 0);
        return String.valueOf((double)Integer.parseInt(H[0]) / (double)Integer.parseInt(H[1])
                + (double)Integer.parseInt(M[0]) / (double)Integer.parseInt(M[1]) / 60.0
                + (double)Integer.parseInt(S[0]) / (double)Integer.parseInt(S[1]) / 3600.0);
    }

    // Divides the single EXIF rational, so 12345/100 gives 123.45.
    private String ExifAltitudeToDegrees(String val) {
        if (StringUtils.isEmptyTrm(val)) {
            return "";
        }
        String[] valarray = val.split("/", 0);
        return String.valueOf(Double.parseDouble(valarray[0]) / Double.parseDouble(valarray[1]));
    }

    // A reference of S makes the result negative: S with 33/1,52/1,0/1 gives -33.86666666666667.
    private String ExifLatitudeToDegrees(String ref, String val) {
        if (StringUtils.isEmptyTrm(ref) || StringUtils.isEmptyTrm(val)) {
            return "";
        }
        // 南緯は負の値にする
        String degrees = ExifHourMinSecToDegrees(val);
        return ref.equals("S") ? String.valueOf(-1.0 * Double.parseDouble(degrees)) : degrees;
    }

    // A reference of W makes the result negative, in the same way as the latitude.
    private String ExifLongitudeToDegrees(String ref, String val) {
        if (StringUtils.isEmptyTrm(ref) || StringUtils.isEmptyTrm(val)) {
            return "";
        }
        // 西経は負の値にする
        String degrees = ExifHourMinSecToDegrees(val);
        return ref.equals("W") ? String.valueOf(-1.0 * Double.parseDouble(degrees)) : degrees;
    }

    // Second stage of sending. The file is copied under the record id and posted, both in the
    // background. A copy failure shows the send error before any request is made.
    private void uploadMovie(String recordId) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                if (!saveTempMovie(params[0])) {
                    return null;
                }
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    result = httpManager.doFileUpload(
                            SpAppURL.CONTRIBUTION_UPLOAD_MOV,
                            mIsMovie ? "movie" : "picture",
                            mMovieFilePathTemp
                    );
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if(result == null){
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                    return;
                }

                try {
                    JSONArray jArr = new JSONArray(result);
                    if (jArr.length() == 0) {
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                        return;
                    }

                    JSONObject response = (JSONObject) jArr.get(0);
                    String responseCode = JSONUtils.optString(response, "responseCode");
                    // Any code other than 0 is logged and sent back to confirm; 0 completes the
                    // submission.
                    if (!responseCode.equals("0")) {
                        Log.v("RESPONSE", JSONUtils.optString(response, "responseCode").toString());
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    } else {
                        setCompleted();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                }
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recordId);
    }

    // Replaces the sending image with the completion image and shows the ad area, the completion
    // dialog and the exit button. The result panel stays visible, so dispatchKeyEvent still
    // swallows every key and the exit button is the way out.
    private void setCompleted() {

        // FirebaseEvent
        Bundle bundle = new Bundle();
        mAnalytics.logEvent("rbc_scoop_end", bundle);

        // ログ送信
        accessInfo.callAccessLogApiWithParam("動画・写真投稿完了", mProgramId);

        ImageView resultImg = findViewById(R.id.contribution_result_state);
        resultImg.setImageResource(R.drawable.send_complete);
        TextView resultMsg = this.findViewById(R.id.contribution_result_note);
        resultMsg.setText(R.string.contribution_end_2);
        mAdmobLayout.setVisibility(View.VISIBLE);

        CompleteSendDialog.ContributionCompleteDialog(ContributionCustomActivity.this).show();

        View exitBtn = this.findViewById(R.id.contribution_result_btn_exit);
        exitBtn.setVisibility(View.VISIBLE);
    }


    // Runs on the upload thread. It copies the chosen item to <cache>/<recordId>.<extension> and
    // leaves that path in mMovieFilePathTemp for the upload; record id 123 with default.mp4 gives
    // a file named 123.mp4. An open or copy failure returns false after the finally block has
    // closed what was opened, and a failed close also gives false.
    private boolean saveTempMovie(String recordId) {
        boolean ret = true;
        InputStream input = null;
        ReadableByteChannel ch = null;
        FileOutputStream outStream = null;
        FileChannel out = null;

        String extension = getExtension(mMovieFileName);
        // Set before the copy, so even a failed copy leaves this path pointing at the record's
        // file name.
        mMovieFilePathTemp = getCacheDir().getAbsolutePath() + "/" + recordId + "." + extension;

        try {
            input = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
            ch = Channels.newChannel(input);
            outStream = new FileOutputStream(mMovieFilePathTemp);
            out = outStream.getChannel();

            ByteBuffer buffer = ByteBuffer.allocate(1024 * 4);

            while (ch.read(buffer) != -1) {
                buffer.flip();
                out.write(buffer);
                buffer.clear();
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    ret = false;
                }
            }

            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    ret = false;
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    ret = false;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    // Handles a photo URI from the picker, from GetContent, or from a capture on API 33 and later.
    // It records the URI and a file name, decodes a down-sampled thumbnail and clears the metadata
    // fields. For a capture, it also stamps the time and model and starts location updates. A null
    // uri, from a cancelled pick, changes nothing but mIsMovie.
    private void selectPhoto(Uri uri, Boolean takePicture) {

        mIsMovie = false;

        if (uri != null) {
            String filePath = "";
            String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();
            int nameColumn = cursor.getColumnIndex(columns[0]);
            int mimeColumn = cursor.getColumnIndex(columns[1]);
            String type = cursor.getString(mimeColumn);
            filePath = uri.toString();
            mMovieFilePath = filePath;
            // A MIME type found in MyMimeTypeUtils.IMAGE_MAP gives the name default plus the
            // mapped extension; otherwise the provider's display name is kept. Only the extension
            // of this name is used later, to name the cache copies.
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(type)) {
                String defaultFileName = "default";
                mMovieFileName = defaultFileName + "." + MyMimeTypeUtils.IMAGE_MAP.get(type);
            } else {
                mMovieFileName = cursor.getString(nameColumn);
            }
            cursor.close();

            try {
                InputStream is = getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only reads the image size, with no pixels allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                // Each ratio is image size over the box width mWidth - 60, and both must exceed 2
                // before down-sampling. inSampleSize is then the largest power of two not above
                // the floor of the smaller ratio. For example, a 1020 px box and a 4032x3024 photo
                // give 3.95 and 2.96, floor 2, so inSampleSize is 2 and the decode is 2016x1512.
                float imageResoW = (float) options.outWidth / (float) (mWidth - 60);
                float imageResoH = (float) options.outHeight / (float) (mWidth - 60);

                Bitmap bitmap = null;

                if (imageResoW > 2 && imageResoH > 2) {

                    float imageReso = imageResoW > imageResoH ? imageResoH : imageResoW;
                    BitmapFactory.Options options2 = new BitmapFactory.Options();

                    int scale = (int) Math.floor(imageReso);
                    int b = 2;
                    while (b <= scale) {
                        options2.inSampleSize = b;
                        b <<= 1;
                    }

                    // The size pass consumed the stream, so it is closed and the URI opened again
                    // for the real decode.
                    is.close();

                    InputStream is2 = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(is2, null, options2);
                } else {
                    is.close();

                    InputStream is2 = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(is2);
                }
                mMovieImg.setImageBitmap(bitmap);
                TextView tv = findViewById(R.id.contribution_txt);
                tv.setText("投稿写真");
                LinearLayout thumb_first_lay = findViewById(R.id.contribution_thumb_first_layout);
                thumb_first_lay.setVisibility(View.GONE);
                mThumbLayout.setVisibility(View.VISIBLE);

                // Cleared so values from a previously chosen item are not sent with this one.
                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;
                // takePicture is true for a fresh camera capture. The current time and this device's
                // model become the shooting time and camera model, and the position comes from a
                // live location fix. saveEXIFMovie later overwrites any of these it finds in the
                // file itself.
                if (takePicture) {
                    movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = Build.MODEL;

                    // Stops the previous capture's updates before a new client and callback
                    // replace them, so only the latest capture receives positions.
                    if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    locationCallback = new LocationCallback(){
                        @Override
                        public void onLocationResult(@NonNull LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();

                            if (location != null) {
                                movieFileLatitude = String.valueOf(location.getLatitude());
                                movieFileLongitude = String.valueOf(location.getLongitude());
                                movieFileAltitude = String.valueOf(location.getAltitude());
                            }
                        }
                    };

                    // With the permission, updates start at once. Without it, the request goes out
                    // and onRequestPermissionsResult starts the updates after a grant. Until a fix
                    // arrives, the coordinates stay null and are sent empty.
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        fusedLocationClient.requestLocationUpdates(locationRequest,
                                locationCallback, null );
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    // The video counterpart of selectPhoto. It also queries _ID so it can rewrite a MediaStore
    // URI, and it builds the thumbnail from a frame about one second in, scaled to fit the box.
    // The metadata fields and location handling are the same as for photos.
    private void selectVideo(Uri uri, Boolean takePicture) {

        mIsMovie = true;

        if (uri != null) {
            String filePath = "";
            String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE};
            Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
            cursor.moveToFirst();
            int nameColumn = cursor.getColumnIndex(columns[0]);
            int idColumn = cursor.getColumnIndex(columns[1]);
            int mimeColumn = cursor.getColumnIndex(columns[2]);
            long fileId = cursor.getLong(idColumn);
            // An _ID of 0, which Cursor.getLong also reports for a null value, keeps the URI as
            // given, and so does a picker's or another provider's URI, whose _ID is no MediaStore
            // video id: read access was granted for that URI. Otherwise the path is rebuilt as a
            // content URI in the external video collection from that id.
            if (fileId != 0 && MediaStore.AUTHORITY.equals(uri.getAuthority()) && !uri.getPath().startsWith("/picker")) {
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileId);
                filePath = contentUri.toString();
            } else {
                filePath = uri.toString();
            }
            mMovieFilePath = filePath;
            String type = cursor.getString(mimeColumn);
            // The name comes from MyMimeTypeUtils.VIDEO_MAP when the type is known, otherwise from
            // the display name; only its extension is used later.
            if (MyMimeTypeUtils.VIDEO_MAP.containsKey(type)) {
                String defaultFileName = "default";
                mMovieFileName = defaultFileName + "." + MyMimeTypeUtils.VIDEO_MAP.get(type);
            } else {
                mMovieFileName = cursor.getString(nameColumn);
            }
            cursor.close();

            int W = mWidth - 60;
            int H = mWidth - 60;

            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            Bitmap micro = null;
            try {
                metadata.setDataSource(this.getApplicationContext(), Uri.parse(mMovieFilePath));
                // The time is in microseconds, so 1000000 is one second. OPTION_CLOSEST_SYNC takes
                // the sync frame nearest that point.
                micro = metadata.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                // A video with no frame to show gives null and is kept without a thumbnail.
                if (micro != null) {
                    int width = micro.getWidth();
                    int height = micro.getHeight();

                    // 縦横比を保ったまま表示サイズに合わせる
                    float aspect = (float) width / height;
                    if (width > height) {
                        H = Math.round(W / aspect);
                    } else {
                        W = Math.round(H * aspect);
                    }

                    Matrix matrix = new Matrix();
                    // Scales the frame to the computed size; the final true argument turns on
                    // filtering for smoother scaling.
                    matrix.postScale(W / (float) width, H / (float) height);

                    micro = Bitmap.createBitmap(micro, 0, 0, width, height, matrix, true);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                try {
                    // release is declared to throw IOException, hence the inner try. It runs in
                    // finally, so the retriever is released even after an error.
                    metadata.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null frame clears the image view rather than keeping the previous thumbnail.
            mMovieImg.setImageBitmap(micro);
            TextView tv = findViewById(R.id.contribution_txt);
            tv.setText("投稿動画");
            LinearLayout thumb_first_lay = findViewById(R.id.contribution_thumb_first_layout);
            thumb_first_lay.setVisibility(View.GONE);
            mThumbLayout.setVisibility(View.VISIBLE);

            movieFileTime = null;
            movieFileModel = null;
            movieFileLatitude = null;
            movieFileLongitude = null;
            movieFileAltitude = null;
            if (takePicture) {
                movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                movieFileModel = Build.MODEL;

                if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationCallback = new LocationCallback(){
                    @Override
                    public void onLocationResult(@NonNull LocationResult locationResult) {
                        Location location = locationResult.getLastLocation();

                        if (location != null) {
                            movieFileLatitude = String.valueOf(location.getLatitude());
                            movieFileLongitude = String.valueOf(location.getLongitude());
                            movieFileAltitude = String.valueOf(location.getAltitude());
                        }
                    }
                };

                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    fusedLocationClient.requestLocationUpdates(locationRequest,
                            locationCallback, null );
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    // From Android 10 the GetContent launcher is used, and its result goes to selectVideo. Older
    // releases use ACTION_PICK, and onActivityResult handles the result under the select-movie
    // code.
    private void pickFilenameFromGalleryMovie() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
           mGetMovieContent.launch("video/*");

        } else {

            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("video/*");

            // インテントの発行
            startActivityForResult(i, REQUEST_PICK_FILENAME_SELECT_MOVIE);
        }
    }

    // Same split as the movie helper: GetContent from Android 10 with the result sent to
    // selectPhoto, otherwise ACTION_PICK handled in onActivityResult.
    private void pickFilenameFromGalleryPhoto() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mGetPhotoContent.launch("image/*");
        } else {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");

            // インテントの発行
            startActivityForResult(i, REQUEST_PICK_FILENAME_SELECT_PHOTO);
        }
    }

    // Both GetContent launchers serve picks from Android 10 up to API 32, since from API 33 the
    // photo picker launchers are used.
    ActivityResultLauncher<String> mGetPhotoContent =
    registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectPhoto(uri, false);
                }
            }
    );

    ActivityResultLauncher<String> mGetMovieContent =
    registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    selectVideo(uri, false);
                }
            }
    );

    // Handles the older result paths: camera captures below API 33 and gallery picks below Android
    // 10. The URI comes from the returned intent when there is one, and otherwise from mImageUri
    // for a photo capture. The item's DATA column becomes mMovieFileName, and the thumbnail is
    // built from the URI according to the request code.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE ||
                requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE ||
                requestCode == REQUEST_PICK_FILENAME_SELECT_PHOTO ||
                requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {

            if(resultCode == RESULT_OK){
                Bitmap bitmap = null;
                try {
                    // Tries the capture target first. When mImageUri is null or unreadable, the
                    // exception is swallowed and bitmap stays null.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                } catch (Exception e){
                    // 取得できない場合はnullのまま
                }

                // No returned intent and no readable capture means there is nothing to show, so
                // the result is dropped.
                if (data == null && (bitmap == null || bitmap.getByteCount() == 0)) {
                    return;
                }

                String filePath = "";
                // DATA holds the item's file path. It becomes mMovieFileName, whose extension
                // names the cache copies; for movies below Android 10 it is also the path given to
                // createVideoThumbnail.
                String[] columns = {MediaStore.MediaColumns.DATA};
                // Reaching here with no intent means the early return found a readable, non-empty
                // capture, so this branch reads the photo written to mImageUri.
                if (data == null
                        && bitmap.getByteCount() != 0
                ) {
                    Cursor cursor = getContentResolver().query(mImageUri, columns, null, null, null);
                    cursor.moveToFirst();
                    int dataColumn = cursor.getColumnIndex(columns[0]);
                    filePath = mImageUri.toString();
                    mMovieFilePath = filePath;
                    mMovieFileName = cursor.getString(dataColumn);
                    cursor.close();
                } else {
                    // A returned URI replaces mImageUri, so everything after this reads the picked
                    // or recorded item. A null URI falls back to the capture target.
                    Uri uri = data.getData();
                    if (uri == null) {
                        uri = mImageUri;
                    } else {
                        mImageUri = uri;
                    }
                    Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
                    cursor.moveToFirst();
                    int dataColumn = cursor.getColumnIndex(columns[0]);
                    filePath = mImageUri.toString();
                    mMovieFilePath = filePath;
                    mMovieFileName = cursor.getString(dataColumn);
                    cursor.close();
                }

                Bitmap bmp = null;

                // The request code, not the content, decides whether the item is treated as a
                // movie.
                if (requestCode == REQUEST_PICK_FILENAME_SELECT_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE) {

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        try {
                            // From Android 10 the resolver makes the thumbnail from the content
                            // URI at the box size; older releases use createVideoThumbnail with
                            // the file path from DATA.
                            bmp = this.getApplicationContext().getContentResolver().loadThumbnail(Uri.parse(mMovieFilePath), new Size(mWidth - 60, mWidth - 60), null);
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    } else {
                        bmp = ThumbnailUtils.createVideoThumbnail(mMovieFileName, MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                    mIsMovie = true;
                    mMovieImg.setImageBitmap(bmp);
                } else {

                    try {

                        InputStream is = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;

                        BitmapFactory.decodeStream(is, null, bounds);
                        // The same sampling rule as selectPhoto: both ratios must exceed 2, and
                        // the sample size is the largest power of two not above the smaller
                        // ratio's floor.
                        float widthScale = (float) bounds.outWidth / (float) (mWidth - 60);
                        float heightScale = (float) bounds.outHeight / (float) (mWidth - 60);

                        if (widthScale > 2 && heightScale > 2) {

                            float smallerScale = widthScale > heightScale ? heightScale : widthScale;
                            BitmapFactory.Options option = new BitmapFactory.Options();

                            int sampleSize = 2;
                            int maxScale = (int) Math.floor(smallerScale);

                            while (sampleSize <= maxScale) {
                                option.inSampleSize = sampleSize;
                                sampleSize <<= 1;
                            }

                            is.close();
                            is = null;

                            is = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                            bmp = BitmapFactory.decodeStream(is, null, option);
                            Log.v("image", "Sample Size: 1/" + option.inSampleSize);
                        } else {
                            is.close();
                            is = null;

                            is = getContentResolver().openInputStream(Uri.parse(mMovieFilePath));
                            bmp = BitmapFactory.decodeStream(is);
                        }

                    } catch (FileNotFoundException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    mIsMovie = false;
                    mMovieImg.setImageBitmap(bmp);
                }
                TextView tv = findViewById(R.id.contribution_txt);
                String mediaLabel = mIsMovie ? getString(R.string.contribution_media_movie) : getString(R.string.contribution_media_photo);
                tv.setText(mediaLabel);
                LinearLayout thumb_first_lay = findViewById(R.id.contribution_thumb_first_layout);
                thumb_first_lay.setVisibility(View.GONE);
                mThumbLayout.setVisibility(View.VISIBLE);

                movieFileTime = null;
                movieFileModel = null;
                movieFileLatitude = null;
                movieFileLongitude = null;
                movieFileAltitude = null;

                // Only camera captures get the current time, the device model and a live location.
                // Gallery picks keep the fields null until saveEXIFMovie reads the file.
                if (requestCode == REQUEST_PICK_FILENAME_TAKE_MOVIE || requestCode == REQUEST_PICK_FILENAME_TAKE_PHOTO) {
                    movieFileTime = DateUtils.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
                    movieFileModel = Build.MODEL;

                    if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    locationCallback = new LocationCallback(){
                        @Override
                        public void onLocationResult(@NonNull LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();

                            if (location != null) {
                                movieFileLatitude = String.valueOf(location.getLatitude());
                                movieFileLongitude = String.valueOf(location.getLongitude());
                                movieFileAltitude = String.valueOf(location.getAltitude());
                            }
                        }
                    };

                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        fusedLocationClient.requestLocationUpdates(locationRequest,
                                locationCallback, null );

                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                }
            }
        }
    }

    // Fills the gender spinner with a blank first entry, then the labels paired by index with
    // their keys, and selects the blank entry so no gender is chosen by default. The listener does
    // nothing, because the value is read when confirming and sending.
    private void initSpinner_gender(){

        //***** 項目を入れるアダプタの作成 *****

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // 最初に未選択用の値を追加
        adapter.add(new KeyValuePair("", ""));

        for (int i = 0; i < GENDER_LIST.length; i++) {
            adapter.add(new KeyValuePair(GENDER_LIST_KEY[i], GENDER_LIST[i]));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //***** スピナーにアダプタを設定 *****
        mSpinner_gender.setAdapter(adapter);

        mSpinner_gender.setSelection( 0 );

        //***** リスナ登録 *****
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 何もしない
            }
        });

    }

    // The same pattern as the gender spinner: a blank entry, then MAX_AGE_SPINNER numeric entries
    // with keys 0 to 125 and labels ending in 歳. Because position 0 is blank, position p holds age
    // p - 1, so position 1 is 0.
    private void initSpinner_age(){

        //***** 項目を入れるアダプタの作成 *****

        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // 最初に未選択用の値を追加
        adapter.add(new KeyValuePair("", ""));

        for (int i = 0; i < MAX_AGE_SPINNER; i++) {
            String val = String.valueOf(i);
            adapter.add(new KeyValuePair(val, val + "歳"));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //***** スピナーにアダプタを設定 *****
        mSpinner_age.setAdapter(adapter);

        mSpinner_age.setSelection( 0 );

        //***** リスナ登録 *****
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 何もしない
            }
        });

    }

    private void showImageAlertDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.title_warning);
        dlg.setMessage("画像の読み込みに失敗しました。");
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        dlg.create().show();
    }

    // 戻るボタンを押した時のアラート
    private void showBackAlertDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.backhome_title_contribution);
        dlg.setMessage(R.string.backhome_alert_contribution);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Logs which panel the user left from; both checks run before finish, and at most
                // one of the two panels is visible.
                if (mInputLayout.getVisibility() == View.VISIBLE) {

                    // FirebaseEvent
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("rbc_scoop_input_prev", bundle);
                }

                if (mConfirmLayout.getVisibility() == View.VISIBLE) {

                    // FirebaseEvent
                    Bundle bundle = new Bundle();
                    mAnalytics.logEvent("rbc_scoop_confirm_prev", bundle);
                }

                finish();

            }

        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        dlg.create().show();
    }

    // Only ACTION_DOWN is intercepted. The menu key is always swallowed. Once the result panel is
    // visible, every key is swallowed, so back cannot leave during or after sending. Otherwise
    // back moves from confirm to input, or opens the leave dialog from the input panel.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // MENUキー無効
                return true;
            }

            if (mResultLayout.getVisibility() == View.VISIBLE) {
                // 送信完了後は、全キー無効
                return true;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    // 確認画面時はバックキーで入力画面に戻る
                    mConfirmLayout.setVisibility(View.GONE);
                    mInputLayout.setVisibility(View.VISIBLE);
                } else {
                    // 入力画面時はバックキーでダイアログ表示
                    showBackAlertDialog();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // Returns the text after the last dot, or the whole string when there is no dot: default.mp4
    // gives mp4, and a.b.jpg gives jpg.
    public String getExtension(String path) {
        String[] pathArray = path.split("\\.");
        return pathArray[pathArray.length - 1];
    }

    // Gives the 24-hour hour zero-padded to two digits, so 7 becomes 07; it is used in both the
    // confirm text and the sent shootdate.
    private String getHour() {
        return String.format("%1$02d", mTimePicker.getHour());
    }

    private void setHour(int time) {
        mTimePicker.setHour(time);
    }

    // Gives the minute zero-padded to two digits, so 5 becomes 05.
    private String getMinute() {
        return String.format("%1$02d", mTimePicker.getMinute());
    }

    private void setMinute(int time) {
        mTimePicker.setMinute(time);
    }

    // Returns nullVal only for null, so an empty string passes through unchanged.
    public static String nvl(String str, String nullVal) {
        return (str == null) ? nullVal : str;
    }

}
