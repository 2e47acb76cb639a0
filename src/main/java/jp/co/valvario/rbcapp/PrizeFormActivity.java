/*
 * Runs a prize application as three panels in one scroll view: input, confirm, and a result panel
 * that appears when the entry is sent and stays after completion. onCreate binds views and
 * buttons, then gets the prize JSON, either from saved state or from the network; once the
 * prefecture and city lists are in the application model, initForm shows only the sections that
 * JSON enables. The confirm button checks input against the use and require flags, copies input
 * values into the confirm views and may first open an ad screen. The send button posts the entry
 * JSON, then copies each selected photo or the movie to the cache and uploads it, and setCompleted
 * runs after the last upload succeeds. Media arrives through the photo picker, GetContent or
 * legacy gallery intents into selectPhoto, selectVideo or onActivityResult: photos go to the slot
 * in selectedPhotoButtonNo and a movie always goes to slot 1.
 */
package jp.co.valvario.rbcapp;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import mylib.CompleteSendDialog;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.ImageManager;
import mylib.JSONUtils;
import mylib.MutableLinkMovementMethod;
import mylib.MyMimeTypeUtils;
import mylib.NumberUtils;
import mylib.ViewUtils;
import mylib.data.SpStringData;
import mylib.survey.SurveyList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prize entry form. Most per-item fields come in sets of five (survey lists, thumbnails, photo
 * paths, URIs, uploading flags), where the unnumbered field is the first of the set. Input-side
 * views have _confirm counterparts.
 *
 * Form for entering prize-application details, on one screen with three panels in a single scroll
 * view: input, then confirm, then result. Only one panel is visible at a time. The prize is chosen
 * by the "INTENT_ACTION_EXTRA_ID" extra, and the form layout comes from a server response fetched
 * for that id.
 *
 * Prize entry form. Each optional field takes part in state save and restore only when its mUse_
 * flag is 1.
 *
 * Form screen with up to five photo slots, numbered 1 to 5, or one video, each shown as a
 * thumbnail. It also handles the return from the ad screen (request code 10).
 *
 * Screen for a prize application form. Which fields appear, and whether each is marked required,
 * comes from the server JSON handed to initForm. Every input section has a matching confirm
 * section, and the two are always shown and labelled together, so changes to one must be mirrored
 * in the other.
 *
 * Prize entry form with contact and address fields, profile spinners, up to five photo slots, one
 * movie slot and up to five optional survey blocks. Each survey block has an input view and a
 * read-only confirm view.
 */
public class PrizeFormActivity extends BaseAppCompatActivity {

    static final boolean DEBUG = false;

    static final String TAG = "PrizeFormActivity";
    /**
     * Extra key under which callers pass the prize id. onCreate reads the same literal string
     * rather than this constant, so the two must stay identical.
     */
    static final String INTENT_ACTION_EXTRA_ID = "INTENT_ACTION_EXTRA_ID";

    /**
     * Display density captured in onCreate. It turns dp sizes into pixels: the 240dp thumbnail
     * cap, 8dp and 4dp margins, 4dp padding and the 120dp height of survey text boxes.
     */
    private float mDensity; // 画素密度
    /**
     * Screen width in pixels from the same display metrics. It bounds thumbnails: selectPhoto and
     * selectVideo fit into mWidth - 60 pixels, and onActivityResult and reCreateThumb cap width at
     * mWidth minus 20dp.
     */
    private int mWidth; // 幅
    /**
     * Scrolled back to the top when the confirm panel replaces the input panel, so the user starts
     * reading the confirm panel at its first field.
     */
    private ScrollView mScrollView;
    /**
     * Kept as strings and compared with "2" and "0" when deciding whether to show the ad before
     * confirming.
     *
     * Both ad settings are kept as strings and compared as text, with "0" as the default when the
     * key is absent.
     */
    private String mUseKoukoku;
    /**
     * Read from "koukoku_timing" with default "0". The ad before confirmation needs this to be "0"
     * and mUseKoukoku to be "2", compared as text.
     */
    private String mKoukokuTiming;
    /**
     * Only the text "1" makes setCompleted open the gacha web screen instead of the local
     * completion view. It stays null until initForm reads "use_gacha", and "1".equals(null) is
     * false, so a missing value means no gacha.
     */
    private String mUse_gacha;
    /**
     * Gacha id from the prize JSON, -1 when the key is missing. It is appended unencoded to the
     * gacha play URL in setCompleted.
     */
    private int mGacha_id;
    /**
     * Prize id taken from the launching intent. It is used in the fetch, ad and gacha flows, in
     * every analytics and access-log call, and as "k_id" in the entry JSON.
     */
    private String mPrize_id;

    /**
     * Input panel. Its visibility decides which analytics event the back dialog logs, and whether
     * an ad return runs afterRecreateByKoukoku.
     */
    private LinearLayout mInputLayout; // 画面全体
    /**
     * Text fields bound in onCreate. The confirm and send handlers read each of them even when
     * initForm left its section hidden, so a hidden field contributes its empty text.
     */
    private EditText mNicknameText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mZipcodeText;
    private EditText mTelText;
    private EditText mMailText;
    private EditText mImpressionText;

    /**
     * The age and blood spinners stay null unless initForm builds them for a used field. Every
     * reader either checks for null or is gated by the matching use flag.
     */
    private Spinner mSpinner_age;
    private Spinner mSpinner_blood;
    /**
     * Container handed to SurveyList for its input views. It is made visible only when SurveyList
     * reports that the custom survey is in use.
     */
    LinearLayout customSurveyInputBase;
    /**
     * Free-text answer boxes of survey block 1, each tagged with its survey_no. That tag links the
     * box to its confirm view, to its saved-state key and to the s_id sent for it.
     */
    private ArrayList<EditText> mSurveyTextList;
    private ArrayList<EditText> mSurveyTextList2;
    private ArrayList<EditText> mSurveyTextList3;
    private ArrayList<EditText> mSurveyTextList4;
    private ArrayList<EditText> mSurveyTextList5;
    /**
     * Checkbox answers of survey block 1, tagged with survey_no like the text boxes. Only checked
     * boxes are sent, each with an empty free_text_input.
     */
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<CheckBox> mSurveyCheckBoxList4;
    private ArrayList<CheckBox> mSurveyCheckBoxList5;
    /**
     * Custom survey built from the whole prize JSON in initForm. The class delegates these survey
     * steps to it: validation messages, confirm display, save and restore, clearing and appending
     * its own send fields.
     */
    private SurveyList mSurveyList;
    /**
     * Prefecture spinner. Selecting position 46 switches city entry from the free-text box to the
     * city spinner, and both the confirm and send steps use that same position test.
     */
    private Spinner mSpinner_pref;
    /**
     * City spinner, shown only while prefecture position 46 is selected. Position 0 is a
     * placeholder pair with an empty key and the label "市町村".
     */
    private Spinner mSpinner_city;
    private EditText mTownText;
    private EditText mRoomText;
    /**
     * Present spinner, null until initSpinner_present runs for a prize with use_present.
     */
    private Spinner mSpinner_present;
    /**
     * Row made visible once slot 1 has a photo thumbnail. mThumbLayout2 to mThumbLayout5 do the
     * same for slots 2 to 5.
     */
    private LinearLayout mThumbLayout; // サムネイル
    private LinearLayout mThumbLayout2; // サムネイル
    private LinearLayout mThumbLayout3; // サムネイル
    private LinearLayout mThumbLayout4; // サムネイル
    private LinearLayout mThumbLayout5; // サムネイル
    /**
     * Gender spinner, null unless use_sex is non-zero. Its key is sent as "sex", and its label is
     * shown on the confirm panel.
     */
    private Spinner mSpinner_gender;
    /**
     * Row that shows the movie thumbnail. selectVideo, onActivityResult and reCreateThumb make it
     * visible after setting mMovieImg.
     */
    private LinearLayout mMovieLayout; // サムネイル(動画)
    private ImageView mMovieImg; // 写真(動画)
    private ImageView mPhotoImg; // 写真
    private ImageView mPhotoImg2; // 写真
    private ImageView mPhotoImg3; // 写真
    private ImageView mPhotoImg4; // 写真
    private ImageView mPhotoImg5; // 写真

    /**
     * Confirm panel. It is shown after the input passes the checks, and shown again after a send
     * failure so the user can retry.
     */
    private LinearLayout mConfirmLayout; // 確認画面
    /**
     * Container handed to SurveyList for its read-only confirm views.
     */
    LinearLayout customSurveyConfirmBase;
    /**
     * Read-only answer views for survey block 1. Each is tagged with the same survey_no as its
     * input box, and mirroring matches views by that tag.
     */
    private ArrayList<TextView> mSurveyTextList_confirm;
    private ImageView mPhotoImg_confirm;
    private ImageView mMovieImg_confirm;
    private ArrayList<TextView> mSurveyTextList_confirm2;
    private ArrayList<TextView> mSurveyTextList_confirm3;
    private ArrayList<TextView> mSurveyTextList_confirm4;
    private ArrayList<TextView> mSurveyTextList_confirm5;
    /**
     * Disabled checkboxes mirroring block 1's input checkboxes, matched by tag when confirm is
     * pressed.
     */
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm2;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm3;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm4;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm5;
    /**
     * Confirm-side thumbnail rows for slots 1 to 5. Each is made visible when its slot has a path.
     */
    private LinearLayout mThumbLayout_confirm;
    private LinearLayout mThumbLayout_confirm2;
    private LinearLayout mThumbLayout_confirm3;
    private LinearLayout mThumbLayout_confirm4;
    private LinearLayout mThumbLayout_confirm5;
    /**
     * Confirm-side movie row. It is shown instead of the slot 1 photo row when mIsMovie is true.
     */
    private LinearLayout mThumbLayout_movie_confirm;

    /**
     * Result panel. While it is visible, dispatchKeyEvent consumes every key press, so only its
     * exit button leaves the screen.
     */
    private LinearLayout mResultLayout; // 画面ロック
    /**
     * Label for the keyword field from "keyword_title". It stays null unless use_keyword is set,
     * and it forms both the field labels and the required-keyword message.
     */
    private String mKeywordTitle;

    //リクエストコード
    final int REQUEST_SELECT_PHOTO = 3;
    /**
     * Request codes for the legacy gallery intents used below Android 10. onActivityResult handles
     * these two and the ad code, and ignores all others.
     */
    final int REQUEST_SELECT_MOVIE = 4;

    /**
     * Pending-upload flags for slots 1 to 5. uploadPrizeData sets each one to whether its slot has
     * a path, each successful upload clears its own flag, and setCompleted runs only when all five
     * are false.
     */
    private boolean uploading1;
    private boolean uploading2;
    private boolean uploading3;
    private boolean uploading4;
    private boolean uploading5;

    /**
     * Request code for the ad screen. onActivityResult checks it before the media codes and
     * returns after handling it.
     */
    final int RESULT_KOUKOKU_CODE = 10;
    private EditText mKeywordText;
    /**
     * Analytics instance used for every screen event. The link movement method also receives it,
     * so link taps can be logged.
     */
    private FirebaseAnalytics mAnalytics;

    //ユーザの情報
    /**
     * Require flags: a value of 1 marks the matching field as mandatory. A rule only applies when
     * the matching use flag is also 1.
     *
     * Only the value 1 enables a field. Any other value skips it in both onSaveInstanceState and
     * setSavedInstanceValue.
     *
     * Each mUse_* / mRequire_* pair is a flag where 0 means off and anything else means on. A
     * mRequire_* value is only read from the JSON when its mUse_* flag is non-zero, so for an
     * unused field it keeps its default of 0.
     */
    private int mUse_nickname;
    private int mRequire_nickname;
    private int mUse_name;
    private int mRequire_name;
    private int mUse_furigana;
    private int mRequire_furigana;
    private int mUse_sex;
    private int mRequire_sex;
    private int mUse_age;
    private int mRequire_age;
    private int mUse_blood;
    private int mRequire_blood;
    private int mUse_address;
    private int mRequire_address;
    private int mUse_tel;
    private int mRequire_tel;
    private int mUse_mailaddress;
    private int mRequire_mailaddress;
    private int mUse_present;
    private int mRequire_present;
    private int mUse_survey;
    private int mRequire_survey;
    private int mUse_survey2;
    private int mRequire_survey2;
    private int mUse_survey3;
    private int mRequire_survey3;
    private int mUse_survey4;
    private int mRequire_survey4;
    private int mUse_survey5;
    private int mRequire_survey5;
    /**
     * 0 means no media, 1 means up to five photos, 2 means a single movie in slot 1.
     *
     * mUse_pic selects the media kind: 1 means photos, 2 means a movie, and any other value shows
     * neither. mUse_pic2 to mUse_pic5 are only read when mUse_pic is 1.
     */
    private int mUse_pic;
    /**
     * Read for both media modes. With photos, any one of the five paths satisfies it; with a
     * movie, only slot 1's path is checked.
     */
    private int mRequire_pic;
    private int mUse_impression;
    private int mRequire_impression;
    private int mUse_keyword;
    private int mRequire_keyword;
    /**
     * These flags only reveal the extra photo rows in initForm. Validation and sending look at the
     * path fields, not at these flags.
     */
    private int mUse_pic2;
    private int mUse_pic3;
    private int mUse_pic4;
    private int mUse_pic5;

    //年齢
    private final int MAX_AGE_SPINNER = 126; // age
    //血液型
    private final String[] BLOOD_LIST = {"A型","B型","AB型","O型",};
    /**
     * Keys parallel to BLOOD_LIST by index. The send JSON carries the key, e.g. "AB", while the
     * confirm panel shows the label, e.g. "AB型".
     */
    private final String[] BLOOD_LIST_KEY = {"A","B","AB","O"};
    //性別
    private final String[] GENDER_LIST = {"男性","女性","その他",};
    /**
     * Keys parallel to GENDER_LIST. A stored GENDER_KEY n restores spinner position n + 1 because
     * position 0 is the blank pair; e.g. key "1" selects position 2, "女性".
     */
    private final String[] GENDER_LIST_KEY = {"0","1","2"};

    //都道府県リスト
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
    /**
     * City records {citycode, cityname} taken from the application model in initSpinner_area. The
     * list may be null, and the spinner then holds only its placeholder.
     */
    private ArrayList<String[]> mCityList = new ArrayList<String[]>();

    /**
     * Raw prize JSON text. It is saved under HAS_PRIZE_LAYOUT so recreation rebuilds the same form
     * without refetching, and it is null when the fetch failed, which makes initForm return at
     * once.
     */
    private String mResponse;
    /**
     * Confirm-side images for slots 2 to 5. They receive the same Drawable object as the input
     * thumbnail, so nothing is decoded again.
     */
    private ImageView mPhotoImg_confirm2;
    private ImageView mPhotoImg_confirm3;
    private ImageView mPhotoImg_confirm4;
    private ImageView mPhotoImg_confirm5;

    /**
     * Read only for the first attachment slot, where it selects the movie or photo thumbnail.
     *
     * True when the last selection was a video. It decides which view onActivityResult updates.
     */
    private boolean mIsMovie; // 動画かどうか

    //ファイル名
    /**
     * Selected media paths for slots 1 to 5. Null or empty means nothing is selected. Slot 1 also
     * holds the movie path when mIsMovie is true, which is why movie validation only checks this
     * slot.
     *
     * A null or empty path means slot 1 has no attachment. Slots 2 to 5 use mPhotoFilePath2 to
     * mPhotoFilePath5 in the same way.
     *
     * The field name suffix is the slot number, and no suffix means slot 1. Temp fields hold the
     * path of the cache copy made by saveTempPhoto.
     */
    private String mPhotoFilePath = null; // 写真のファイルパス
    /**
     * Paths for slots 2 to 5. selectPhoto fills them on Android 10 and later, and onActivityResult
     * fills them on older versions.
     */
    private String mPhotoFilePath2 = null;
    private String mPhotoFilePath3 = null;
    private String mPhotoFilePath4 = null;
    private String mPhotoFilePath5 = null;
    /**
     * Cache copy paths set by saveTempPhoto or saveTempPhotoApi29 just before each upload, and
     * read by uploadPhoto. Each name is a slot letter a to e, the server's detail id and the
     * original extension; e.g. slot 2, id "123" and "x.jpg" give cache/b123.jpg.
     */
    private String mPhotoFilePathTemp = null;
    private String mPhotoFilePathTemp2 = null;
    private String mPhotoFilePathTemp3 = null;
    private String mPhotoFilePathTemp4 = null;
    private String mPhotoFilePathTemp5 = null;
    /**
     * Which photo slot (1 to 5) the next picked image belongs to. It is set before the permission
     * check and saved across recreation, because the pick result can arrive after the activity has
     * been rebuilt.
     *
     * Saved in onSaveInstanceState so the pressed photo button number survives recreation.
     *
     * The slot (1 to 5) that the next picker result fills. Values outside that range leave every
     * slot unchanged.
     */
    int selectedPhotoButtonNo;

    //Uri
    private Uri mPhotoFileUri = null;
    /**
     * Content URIs for slots 2 to 5, set by selectPhoto (slot 1's URI is also set by selectVideo).
     * saveTempPhotoApi29 copies from them, and clearData resets them to null.
     */
    private Uri mPhotoFileUri2 = null;
    private Uri mPhotoFileUri3 = null;
    private Uri mPhotoFileUri4 = null;
    private Uri mPhotoFileUri5 = null;

    /**
     * Set true when the ad screen returns RESULT_OK. After that the confirm button no longer opens
     * the ad, and the value survives recreation through saved state.
     */
    private boolean hasKoukokuFinished = false;

    //Photo Picker
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                selectPhoto(uri);
            });
    /**
     * Video-only picker used on Android 13 and later. selectVideo sets mIsMovie to true even when
     * the pick is cancelled and the URI is null.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                selectVideo(uri);
            });
    //Photo Picker 未対応用
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    selectPhoto(result);
                }
            });
    ActivityResultLauncher<String> mGetMovieContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    selectVideo(result);
                }
            });

    /**
     * Free-text city entry used whenever the prefecture is not at position 46. The prefecture
     * listener clears and hides it when position 46 is chosen.
     */
    private EditText mCityText;

    /**
     * Restores saved paths and flags, binds views and click handlers, then either reuses the saved
     * prize JSON or fetches it. Building the form waits for the prefecture list: if the
     * application model has none, loadPrefData and then loadCityData run first, and loadCityData
     * calls initForm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prize_form);

        // Only plain values are restored here. View contents wait for setSavedInstanceValue,
        // because the spinners, survey views and mSurveyList exist only after initForm.
        if (savedInstanceState != null) {
            // A non-null saved response makes the code further down skip the network fetch.
            mResponse = savedInstanceState.getString("HAS_PRIZE_LAYOUT");
            selectedPhotoButtonNo = savedInstanceState.getInt("PRIZE_PHOTO_BTN_NO");
            mPhotoFilePath = savedInstanceState.getString("PRIZE_PHOTO_PATH1");
            mPhotoFilePath2 = savedInstanceState.getString("PRIZE_PHOTO_PATH2");
            mPhotoFilePath3 = savedInstanceState.getString("PRIZE_PHOTO_PATH3");
            mPhotoFilePath4 = savedInstanceState.getString("PRIZE_PHOTO_PATH4");
            mPhotoFilePath5 = savedInstanceState.getString("PRIZE_PHOTO_PATH5");
            // Restoring this flag keeps a recreated activity from showing the ad a second time.
            hasKoukokuFinished = savedInstanceState.getBoolean("HAS_KOUKOKU_FINISHED", false);
            mIsMovie = savedInstanceState.getBoolean("PRIZE_IS_MOVIE", false);
        }

        // Obtain the FirebaseAnalytics instance
        mAnalytics = FirebaseAnalytics.getInstance(this);

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        mDensity = dm.density;
        mWidth = dm.widthPixels;

        mScrollView = findViewById(R.id.prize_scrollview);

        mInputLayout = findViewById(R.id.prize_input_layout);
        mConfirmLayout = findViewById(R.id.prize_confirm_layout);
        mResultLayout = findViewById(R.id.prize_result_layout);

        mMailText = findViewById(R.id.prize_mail_edit);
        mTelText = findViewById(R.id.prize_tel_edit);
        mNameText = findViewById(R.id.prize_name_edit);
        mFuriganaText = findViewById(R.id.prize_furigana_edit);
        mNicknameText = findViewById(R.id.prize_nickname_edit);
        mZipcodeText = findViewById(R.id.prize_zipcode_edit);
        mSpinner_pref = findViewById(R.id.prize_pref_sp);
        mCityText = findViewById(R.id.prize_city_edit);
        mSpinner_city = findViewById(R.id.prize_city_sp);

        mTownText = findViewById(R.id.prize_town_edit);
        mRoomText = findViewById(R.id.prize_room_edit);
        mKeywordText = findViewById(R.id.prize_keyword_edit);
        mImpressionText = findViewById(R.id.prize_impression_edit);
        customSurveyInputBase = findViewById(R.id.customSurveyInputBase);
        customSurveyConfirmBase = findViewById(R.id.customSurveyConfirmBase);

        // The return button asks for confirmation instead of closing at once; the dialog's OK logs
        // the visible panel and finishes the activity.
        findViewById(R.id.prize_return_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                showBackAlertDialog();
            }
        });

        // Checks the input, fills the confirm panel and swaps the panels. Each value is read
        // whether or not its section is visible, but a message is added only for fields whose use
        // and require flags are both 1, apart from the format checks on furigana and mail.
        findViewById(R.id.prize_confirm_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                String strMail = mMailText.getText().toString();
                String strName = mNameText.getText().toString();
                String strFurigana = mFuriganaText.getText().toString();
                String strNickname = mNicknameText.getText().toString();
                String strZipcode = mZipcodeText.getText().toString();
                // The prefecture label is used for the confirm address. A null selection gives an
                // empty string rather than a crash at this point.
                KeyValuePair pref = (KeyValuePair) mSpinner_pref.getSelectedItem();
                String strPref = pref == null ? "" : pref.getValue();
                KeyValuePair city = (KeyValuePair) mSpinner_city.getSelectedItem();
                String strCity = null;
                // A null city item gives empty text. At prefecture position 46 the city is the
                // spinner's label; otherwise it is the typed text.
                if (city == null)
                    strCity = "";
                else if (mSpinner_pref.getSelectedItemPosition() == 46)
                    strCity = city.getValue();
                else
                    strCity = mCityText.getText().toString();
                String strTown = mTownText.getText().toString();
                String strRoom = mRoomText.getText().toString();
                String strKeyword = mKeywordText.getText().toString();
                // Spinners are null for unused fields, which gives an empty string. For a built
                // spinner, position 0 is the blank pair, so an untouched spinner also yields ""
                // and fails a required check.
                String strBlood = mSpinner_blood != null ?  ((KeyValuePair)mSpinner_blood.getSelectedItem()).getValue() : "";
                String strAge = mSpinner_age != null ? ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue() : "";
                String strImpression = mImpressionText.getText().toString();
                String strTel = mTelText.getText().toString();
                String strGender = mSpinner_gender != null ? (((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue()) : "";
                String strPresent = mSpinner_present != null ? (((KeyValuePair) mSpinner_present.getSelectedItem()).getValue()) : "";

                // Messages are joined with CRLF in the order checked. Each append first tests the
                // builder length, so the first message gets no leading separator; e.g. missing zip
                // code and name give "郵便番号を入力してください。\r\n氏名を入力してください。".
                StringBuilder sb = new StringBuilder();
                if(mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(strZipcode)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("郵便番号を入力してください。");
                }
                // "市町村" is the city spinner's placeholder label at position 0, so matching it
                // means no city was picked. With a required address, both this message and the
                // empty-city message below are added.
                if(mUse_address == 1 && mRequire_address == 1 && "市町村".equals(strCity)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("市町村を選択してください。");
                }
                // The placeholder is replaced with "" whatever the flags say, so it never reaches
                // the confirm address or the empty check below as a real city name.
                if("市町村".equals(strCity)) {
                    strCity = "";
                }
                if(mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(strCity)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("市町村を入力してください。");
                }
                if(mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(strTown)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("町名・番地を入力してください。");
                }
                if(mUse_name == 1 && mRequire_name == 1 && StringUtils.isEmptyTrm(strName)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("氏名を入力してください。");
                }
                // The format check runs only when the required check did not fire and the text is
                // non-blank. The pattern accepts strings made of characters in U+30A0 to U+30FF,
                // whitespace or the full-width space; e.g. "ヤマダ タロウ" passes and "やまだ" fails.
                if(mUse_furigana == 1 && mRequire_furigana == 1 && StringUtils.isEmptyTrm(strFurigana)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("フリガナを入力してください。");
                } else if(mUse_furigana == 1 && !StringUtils.isEmptyTrm(strFurigana) && !strFurigana.matches("^[\\u30A0-\\u30FF|\\s|　]+$")) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("フリガナは全角カタカナで入力してください。");
                }
                if(mUse_nickname == 1 && mRequire_nickname == 1 && StringUtils.isEmptyTrm(strNickname)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("番組紹介ニックネームを入力してください。");
                }
                if(mUse_age == 1 && mRequire_age == 1 && StringUtils.isEmptyTrm(strAge)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("年齢を選択してください。");
                }
                if(mUse_sex == 1 && mRequire_sex == 1 && StringUtils.isEmptyTrm(strGender)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("性別を選択してください。");
                }
                // One-slot array that AppModel.isValidMailAddress is given. After a false result
                // the code appends errorResult[0], so the validator supplies the text shown.
                String[] errorResult = new String[1];
                if(mUse_mailaddress == 1 && mRequire_mailaddress == 1 && StringUtils.isEmptyTrm(strMail)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("メールアドレスを入力してください。");
                } else if(mUse_mailaddress == 1 && !StringUtils.isEmptyTrm(strMail) && !(AppModel.isValidMailAddress(strMail, errorResult))) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(errorResult[0]);
                }
                if(mUse_tel == 1 && mRequire_tel == 1 && StringUtils.isEmptyTrm(strTel)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("電話番号を入力してください。");
                }
                if(mUse_blood == 1 && mRequire_blood == 1 && StringUtils.isEmptyTrm(strBlood)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("血液型を選択してください。");
                }
                if(mUse_keyword == 1 && mRequire_keyword == 1 && StringUtils.isEmptyTrm(strKeyword)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    // The message is built from the title taken from the prize JSON, e.g. title
                    // "合言葉" gives "合言葉を入力してください。".
                    sb.append(mKeywordTitle + "を入力してください。");
                }
                if(mUse_present == 1 && mRequire_present == 1 && StringUtils.isEmptyTrm(strPresent)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    // The message quotes the present label as set by initForm, including its (必須)
                    // or (任意) suffix.
                    sb.append("「");
                    sb.append(((TextView)findViewById(R.id.prize_present_text)).getText().toString());
                    sb.append("」を入力してください。");
                }
                // The custom survey produces its own combined message. A blank result adds
                // nothing, and a non-blank one joins the list with the same CRLF rule.
                String strError = mSurveyList.createErrorMessage();
                if(!StringUtils.isEmptyTrm(strError)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(strError);
                }
                // A required survey block passes when any text box holds non-blank text or any
                // checkbox is checked. E.g. one ticked box with every text box empty is enough;
                // the message quotes the block's title label.
                if(mUse_survey == 1 && mRequire_survey == 1) {
                    boolean isNoInput = true;
                    for(EditText et : mSurveyTextList) {
                        if(!StringUtils.isEmptyTrm(et.getText().toString())) {
                            isNoInput = false;
                        }
                    }
                    for(CheckBox cb : mSurveyCheckBoxList) {
                        if(cb.isChecked()) {
                            isNoInput = false;
                        }
                    }
                    if(isNoInput) {
                        if(sb.length() > 0)
                            sb.append("\r\n");
                        sb.append("「");
                        sb.append(((TextView)findViewById(R.id.prize_survey_title)).getText().toString());
                        sb.append("」を入力してください。");
                    }
                }
                // Survey blocks 2 to 5 repeat the block 1 rule with their own lists and title
                // views.
                if(mUse_survey2 == 1 && mRequire_survey2 == 1) {
                    boolean isNoInput = true;
                    for(EditText et : mSurveyTextList2) {
                        if(!StringUtils.isEmptyTrm(et.getText().toString())) {
                            isNoInput = false;
                        }
                    }
                    for(CheckBox cb : mSurveyCheckBoxList2) {
                        if(cb.isChecked()) {
                            isNoInput = false;
                        }
                    }
                    if(isNoInput) {
                        if(sb.length() > 0)
                            sb.append("\r\n");
                        sb.append("「");
                        sb.append(((TextView)findViewById(R.id.prize_survey_title2)).getText().toString());
                        sb.append("」を入力してください。");
                    }
                }
                if(mUse_survey3 == 1 && mRequire_survey3 == 1) {
                    boolean isNoInput = true;
                    for(EditText et : mSurveyTextList3) {
                        if(!StringUtils.isEmptyTrm(et.getText().toString())) {
                            isNoInput = false;
                        }
                    }
                    for(CheckBox cb : mSurveyCheckBoxList3) {
                        if(cb.isChecked()) {
                            isNoInput = false;
                        }
                    }
                    if(isNoInput) {
                        if(sb.length() > 0)
                            sb.append("\r\n");
                        sb.append("「");
                        sb.append(((TextView)findViewById(R.id.prize_survey_title3)).getText().toString());
                        sb.append("」を入力してください。");
                    }
                }
                if(mUse_survey4 == 1 && mRequire_survey4 == 1) {
                    boolean isNoInput = true;
                    for(EditText et : mSurveyTextList4) {
                        if(!StringUtils.isEmptyTrm(et.getText().toString())) {
                            isNoInput = false;
                        }
                    }
                    for(CheckBox cb : mSurveyCheckBoxList4) {
                        if(cb.isChecked()) {
                            isNoInput = false;
                        }
                    }
                    if(isNoInput) {
                        if(sb.length() > 0)
                            sb.append("\r\n");
                        sb.append("「");
                        sb.append(((TextView)findViewById(R.id.prize_survey_title4)).getText().toString());
                        sb.append("」を入力してください。");
                    }
                }
                if(mUse_survey5 == 1 && mRequire_survey5 == 1) {
                    boolean isNoInput = true;
                    for(EditText et : mSurveyTextList5) {
                        if(!StringUtils.isEmptyTrm(et.getText().toString())) {
                            isNoInput = false;
                        }
                    }
                    for(CheckBox cb : mSurveyCheckBoxList5) {
                        if(cb.isChecked()) {
                            isNoInput = false;
                        }
                    }
                    if(isNoInput) {
                        if(sb.length() > 0)
                            sb.append("\r\n");
                        sb.append("「");
                        sb.append(((TextView)findViewById(R.id.prize_survey_title5)).getText().toString());
                        sb.append("」を入力してください。");
                    }
                }
                if(mUse_impression == 1 && mRequire_impression == 1 && StringUtils.isEmptyTrm(strImpression)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("番組の感想を入力してください。");
                }
                // In photo mode, requiring a picture is satisfied by any one of the five slots
                // having a non-blank path.
                if(mUse_pic == 1 && mRequire_pic == 1 && StringUtils.isEmptyTrm(mPhotoFilePath) && StringUtils.isEmptyTrm(mPhotoFilePath2) && StringUtils.isEmptyTrm(mPhotoFilePath3) && StringUtils.isEmptyTrm(mPhotoFilePath4) && StringUtils.isEmptyTrm(mPhotoFilePath5)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("写真を選択してください。");
                }
                // In movie mode only slot 1 is checked, because selectVideo and the legacy movie
                // pick both write mPhotoFilePath.
                if(mUse_pic == 2 && mRequire_pic == 1 && StringUtils.isEmptyTrm(mPhotoFilePath)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("動画を選択してください。");
                }

                // Any message stops here. The dialog lists every problem at once and the input
                // panel stays as it is.
                if(sb.length() > 0) {
                    showInputAlertDialog(sb.toString());
                    return;
                }

                // Slot 1 holds either the movie or a photo, so mIsMovie decides which confirm view
                // gets the input thumbnail's Drawable. The same Drawable object is shared, so
                // nothing is decoded again.
                if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
                    if(mIsMovie) {
                        mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());
                        mThumbLayout_movie_confirm.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        findViewById(R.id.prize_confirm_photo_layout).setVisibility(LinearLayout.VISIBLE);
                        mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
                        mThumbLayout_confirm.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    // An empty slot hides its whole confirm row. Slots 2 to 5 below follow the
                    // same show-or-hide rule.
                    findViewById(R.id.prize_confirm_photo_layout).setVisibility(LinearLayout.GONE);
                }

                if(mPhotoFilePath2 != null && !mPhotoFilePath2.equals("")) {
                    findViewById(R.id.prize_confirm_photo_layout2).setVisibility(LinearLayout.VISIBLE);
                    mPhotoImg_confirm2.setImageDrawable(mPhotoImg2.getDrawable());
                    mThumbLayout_confirm2.setVisibility(LinearLayout.VISIBLE);
                } else {
                    findViewById(R.id.prize_confirm_photo_layout2).setVisibility(LinearLayout.GONE);
                }
                if(mPhotoFilePath3 != null && !mPhotoFilePath3.equals("")) {
                    findViewById(R.id.prize_confirm_photo_layout3).setVisibility(LinearLayout.VISIBLE);
                    mPhotoImg_confirm3.setImageDrawable(mPhotoImg3.getDrawable());
                    mThumbLayout_confirm3.setVisibility(LinearLayout.VISIBLE);
                } else {
                    findViewById(R.id.prize_confirm_photo_layout3).setVisibility(LinearLayout.GONE);
                }
                if(mPhotoFilePath4 != null && !mPhotoFilePath4.equals("")) {
                    findViewById(R.id.prize_confirm_photo_layout4).setVisibility(LinearLayout.VISIBLE);
                    mPhotoImg_confirm4.setImageDrawable(mPhotoImg4.getDrawable());
                    mThumbLayout_confirm4.setVisibility(LinearLayout.VISIBLE);
                } else {
                    findViewById(R.id.prize_confirm_photo_layout4).setVisibility(LinearLayout.GONE);
                }
                if(mPhotoFilePath5 != null && !mPhotoFilePath5.equals("")) {
                    findViewById(R.id.prize_confirm_photo_layout5).setVisibility(LinearLayout.VISIBLE);
                    mPhotoImg_confirm5.setImageDrawable(mPhotoImg5.getDrawable());
                    mThumbLayout_confirm5.setVisibility(LinearLayout.VISIBLE);
                } else {
                    findViewById(R.id.prize_confirm_photo_layout5).setVisibility(LinearLayout.GONE);
                }

                ((TextView)findViewById(R.id.prize_confirm_mail)).setText(strMail);
                ((TextView)findViewById(R.id.prize_confirm_tel)).setText(strTel);
                ((TextView)findViewById(R.id.prize_confirm_name)).setText(strName);
                ((TextView)findViewById(R.id.prize_confirm_furigana)).setText(strFurigana);
                ((TextView)findViewById(R.id.prize_confirm_zipcode)).setText(strZipcode);
                ((TextView)findViewById(R.id.prize_confirm_addr)).setText(strPref + strCity + strTown + strRoom);
                ((TextView)findViewById(R.id.prize_confirm_keyword)).setText(strKeyword);
                ((TextView)findViewById(R.id.prize_confirm_blood)).setText(strBlood);
                ((TextView)findViewById(R.id.prize_confirm_age)).setText(strAge);
                ((TextView)findViewById(R.id.prize_confirm_impression)).setText(strImpression);
                ((TextView)findViewById(R.id.prize_confirm_nickname)).setText(strNickname);
                ((TextView)findViewById(R.id.prize_confirm_gender)).setText(strGender);
                ((TextView)findViewById(R.id.prize_confirm_present)).setText(strPresent);
                // Confirm views are matched to input views by tag, not by list position. For each
                // input the first confirm view with an equal tag takes the value, so if two items
                // share a survey_no, both write into that first view.
                if(mSurveyCheckBoxList != null) {
                    for(CheckBox cbBase : mSurveyCheckBoxList) {
                        String tagBase = (String)cbBase.getTag();
                        for(CheckBox cbTarget : mSurveyCheckBoxList_confirm) {
                            if(tagBase.equals(cbTarget.getTag())) {
                                cbTarget.setChecked(cbBase.isChecked());
                                break;
                            }
                        }
                    }
                }
                // Text answers are copied the same way. The confirm TextView receives the
                // EditText's current text.
                if(mSurveyTextList != null) {
                    for(EditText etBase : mSurveyTextList) {
                        String tagBase = (String)etBase.getTag();
                        for(TextView etTarget : mSurveyTextList_confirm) {
                            if(tagBase.equals(etTarget.getTag())) {
                                etTarget.setText(etBase.getText());
                                break;
                            }
                        }
                    }
                }
                // Blocks 2 to 5 mirror their checkbox and text lists with the same tag search. A
                // null list, meaning the block is unused, is skipped.
                if(mSurveyCheckBoxList2 != null) {
                    for(CheckBox cbBase : mSurveyCheckBoxList2) {
                        String tagBase = (String)cbBase.getTag();
                        for(CheckBox cbTarget : mSurveyCheckBoxList_confirm2) {
                            if(tagBase.equals(cbTarget.getTag())) {
                                cbTarget.setChecked(cbBase.isChecked());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyTextList2 != null) {
                    for(EditText etBase : mSurveyTextList2) {
                        String tagBase = (String)etBase.getTag();
                        for(TextView etTarget : mSurveyTextList_confirm2) {
                            if(tagBase.equals(etTarget.getTag())) {
                                etTarget.setText(etBase.getText());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyCheckBoxList3 != null) {
                    for(CheckBox cbBase : mSurveyCheckBoxList3) {
                        String tagBase = (String)cbBase.getTag();
                        for(CheckBox cbTarget : mSurveyCheckBoxList_confirm3) {
                            if(tagBase.equals(cbTarget.getTag())) {
                                cbTarget.setChecked(cbBase.isChecked());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyTextList3 != null) {
                    for(EditText etBase : mSurveyTextList3) {
                        String tagBase = (String)etBase.getTag();
                        for(TextView etTarget : mSurveyTextList_confirm3) {
                            if(tagBase.equals(etTarget.getTag())) {
                                etTarget.setText(etBase.getText());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyCheckBoxList4 != null) {
                    for(CheckBox cbBase : mSurveyCheckBoxList4) {
                        String tagBase = (String)cbBase.getTag();
                        for(CheckBox cbTarget : mSurveyCheckBoxList_confirm4) {
                            if(tagBase.equals(cbTarget.getTag())) {
                                cbTarget.setChecked(cbBase.isChecked());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyTextList4 != null) {
                    for(EditText etBase : mSurveyTextList4) {
                        String tagBase = (String)etBase.getTag();
                        for(TextView etTarget : mSurveyTextList_confirm4) {
                            if(tagBase.equals(etTarget.getTag())) {
                                etTarget.setText(etBase.getText());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyCheckBoxList5 != null) {
                    for(CheckBox cbBase : mSurveyCheckBoxList5) {
                        String tagBase = (String)cbBase.getTag();
                        for(CheckBox cbTarget : mSurveyCheckBoxList_confirm5) {
                            if(tagBase.equals(cbTarget.getTag())) {
                                cbTarget.setChecked(cbBase.isChecked());
                                break;
                            }
                        }
                    }
                }
                if(mSurveyTextList5 != null) {
                    for(EditText etBase : mSurveyTextList5) {
                        String tagBase = (String)etBase.getTag();
                        for(TextView etTarget : mSurveyTextList_confirm5) {
                            if(tagBase.equals(etTarget.getTag())) {
                                etTarget.setText(etBase.getText());
                                break;
                            }
                        }
                    }
                }
                // The custom survey mirrors its own answers into its confirm container.
                mSurveyList.showConfirm();


                // キーボードを閉じる
                if(getCurrentFocus() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The ad opens only for use_koukoku "2" with timing "0" and before a successful ad
                // return. The panel switch further down still runs right after
                // startActivityForResult, so the confirm panel is already in place when the ad
                // screen returns.
                if("2".equals(mUseKoukoku) && "0".equals(mKoukokuTiming) && !hasKoukokuFinished) {
                    SpAppPref.getPref(PrizeFormActivity.this);

                    StringBuilder stringBuilder = new StringBuilder();
                    // Ad URL is the base plus the prize id; e.g. id "12" gives
                    // PRIZE_KOUKOKU_NORMAL + "?id=12".
                    stringBuilder.append(SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id=");
                    stringBuilder.append(mPrize_id);
                    String url = stringBuilder.toString();

                    // Log event
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, "prize_id-" + mPrize_id);
                    mAnalytics.logEvent("rbc_prize_koukoku", bundle);

                    accessInfo.callAccessLogApiWithParam("応募広告表示", mPrize_id);

                    Intent intent = new Intent(PrizeFormActivity.this, WebKoukokuActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                    // The result comes back to onActivityResult under RESULT_KOUKOKU_CODE. OK
                    // marks the ad as done, and cancel returns to the input panel so the next
                    // confirm opens the ad again.
                    startActivityForResult(intent, RESULT_KOUKOKU_CODE);
                }

                // This event and the access log are recorded every time validation passes, whether
                // or not the ad was opened.
                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_prize_input_next", bundle);

                accessInfo.callAccessLogApiWithParam("応募入力完了", mPrize_id);
                mInputLayout.setVisibility(LinearLayout.GONE);
                mConfirmLayout.setVisibility(LinearLayout.VISIBLE);
                mScrollView.scrollTo(0, 0);

                // jumpDrawablesToCurrentState skips the checkbox animation, so the save checkbox
                // shows its current state as soon as the panel appears.
                CheckBox cb = findViewById(R.id.save_chk);
                cb.jumpDrawablesToCurrentState();
            }
        });

        // Returns to the input panel. Input values were never cleared, so the user edits what they
        // entered, and the next confirm copies the values again.
        findViewById(R.id.prize_modify_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_prize_confirm_edit", bundle);
                accessInfo.callAccessLogApiWithParam("応募修正", mPrize_id);

                mConfirmLayout.setVisibility(LinearLayout.GONE);
                mInputLayout.setVisibility(LinearLayout.VISIBLE);
            }
        });

        // Sends the entry. The values come straight from the input views rather than the confirm
        // views, and the result panel with a sending animation replaces the confirm panel before
        // the request starts.
        findViewById(R.id.prize_fix_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_prize_confirm_next", bundle);
                accessInfo.callAccessLogApiWithParam("応募送信", mPrize_id);

                ImageView resultImage = findViewById(R.id.prize_result_state);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(resultImage);
                // Glide plays the raw sending animation in the result image. setCompleted later
                // replaces it with the send_complete drawable.
                Glide.with(PrizeFormActivity.this).load(R.raw.sending_img).into(imageViewTarget);

                mConfirmLayout.setVisibility(LinearLayout.GONE);
                mResultLayout.setVisibility(LinearLayout.VISIBLE);

                boolean hasPhoto = false;

                JSONObject jsonData = new JSONObject();
                // Collects values to remember for later forms; they are written to preferences
                // only when save_chk is checked. The keys match those initForm, initSpinner_gender
                // and initSpinner_area read back to prefill fields.
                SpStringData data = new SpStringData();
                try {
                    jsonData.put("k_id", mPrize_id);
                    String zipcode = mZipcodeText.getText().toString();
                    jsonData.put("zip", zipcode);
                    data.addPair("ZIP_CODE", zipcode);
                    // The prefecture key is sent as "prefcode" and saved as PREF_CODE. initForm
                    // turns a stored code n back into spinner position n - 1.
                    KeyValuePair pref = (KeyValuePair)mSpinner_pref.getSelectedItem();
                    jsonData.put("prefcode", pref.getKey());
                    data.addPair("PREF_CODE", pref.getKey());
                    String city = null;
                    // At position 46 the city spinner's key is sent as "citycode" and saved as
                    // CITY_CODE. Otherwise the typed city text goes into "citycode" and is saved
                    // as CITY.
                    if (mSpinner_pref.getSelectedItemPosition() == 46) {
                        city = ((KeyValuePair)mSpinner_city.getSelectedItem()).getKey();
                        data.addPair("CITY_CODE", city);
                    }
                    else {
                        city = mCityText.getText().toString();
                        data.addPair("CITY", city);
                    }
                    jsonData.put("citycode", city);
                    String town = mTownText.getText().toString();
                    String room = mRoomText.getText().toString();
                    // Town and room are sent joined with no separator as "townname", but saved
                    // separately so each box can be refilled later.
                    jsonData.put("townname", town + room);
                    data.addPair("TOWN", town);
                    data.addPair("ROOM", room);
                    String name = mNameText.getText().toString();
                    jsonData.put("name", name);
                    data.addPair("USER_NAME", name);
                    String furigana = mFuriganaText.getText().toString();
                    jsonData.put("furigana", furigana);
                    String mail = mMailText.getText().toString();
                    jsonData.put("mailaddress", mail);
                    data.addPair("MAIL", mail);
                    // With no gender spinner an empty "sex" is sent; otherwise the key "0", "1" or
                    // "2" is sent and saved as GENDER_KEY.
                    if(mSpinner_gender != null) {
                        KeyValuePair gender = (KeyValuePair)mSpinner_gender.getSelectedItem();
                        jsonData.put("sex", gender.getKey());
                        data.addPair("GENDER_KEY", gender.getKey());
                    } else {
                        jsonData.put("sex", "");
                    }
                    jsonData.put("tel", mTelText.getText().toString());
                    // Age sends the pair's label, e.g. "20歳", while blood and present send keys;
                    // an unused age field sends "".
                    jsonData.put("age", mSpinner_age != null ? ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue() : "");
                    if(mSpinner_blood != null) {
                        jsonData.put("blood", ((KeyValuePair)mSpinner_blood.getSelectedItem()).getKey());
                    } else
                        jsonData.put("blood", "");
                    jsonData.put("keyword", mKeywordText.getText().toString());
                    jsonData.put("impression", mImpressionText.getText().toString());
                    String nickname = mNicknameText.getText().toString();
                    jsonData.put("nickname", nickname);
                    data.addPair("CONTRIBUTION_NAME", nickname);
                    if(mSpinner_present != null) {
                        KeyValuePair present = (KeyValuePair)mSpinner_present.getSelectedItem();
                        jsonData.put("present", present.getKey());
                    } else
                        jsonData.put("present", "");
                    // The custom survey adds its own fields to the same JSON object before the
                    // fixed survey arrays are added.
                    mSurveyList.appendSendData(jsonData);
                    // Block 1 sends the checked boxes first, each with empty free_text_input, then
                    // every text box even when empty. E.g. box "2" checked and text box "3"
                    // holding "abc" give
                    // [{"s_id":"2","free_text_input":""},{"s_id":"3","free_text_input":"abc"}].
                    if(mSurveyCheckBoxList != null && mSurveyTextList != null) {
                        JSONArray jsonSurvey = new JSONArray();
                        for(CheckBox cb : mSurveyCheckBoxList) {
                            if(cb.isChecked()) {
                                JSONObject jsonSurveyData = new JSONObject();
                                jsonSurveyData.put("s_id", cb.getTag());
                                jsonSurveyData.put("free_text_input", "");
                                jsonSurvey.put(jsonSurveyData);
                            }
                        }
                        for(EditText et : mSurveyTextList) {
                            JSONObject jsonSurveyData = new JSONObject();
                            jsonSurveyData.put("s_id", et.getTag());
                            jsonSurveyData.put("free_text_input", et.getText().toString());
                            jsonSurvey.put(jsonSurveyData);
                        }
                        jsonData.put("survey", jsonSurvey);
                    }
                    // Blocks 2 to 5 go under "survey2" to "survey5" in the same shape. An unused
                    // block's lists are null, so its key is left out.
                    if(mSurveyCheckBoxList2 != null && mSurveyTextList2 != null) {
                        JSONArray jsonSurvey = new JSONArray();
                        for(CheckBox cb : mSurveyCheckBoxList2) {
                            if(cb.isChecked()) {
                                JSONObject jsonSurveyData = new JSONObject();
                                jsonSurveyData.put("s_id", cb.getTag());
                                jsonSurveyData.put("free_text_input", "");
                                jsonSurvey.put(jsonSurveyData);
                            }
                        }
                        for(EditText et : mSurveyTextList2) {
                            JSONObject jsonSurveyData = new JSONObject();
                            jsonSurveyData.put("s_id", et.getTag());
                            jsonSurveyData.put("free_text_input", et.getText().toString());
                            jsonSurvey.put(jsonSurveyData);
                        }
                        jsonData.put("survey2", jsonSurvey);
                    }
                    if(mSurveyCheckBoxList3 != null && mSurveyTextList3 != null) {
                        JSONArray jsonSurvey = new JSONArray();
                        for(CheckBox cb : mSurveyCheckBoxList3) {
                            if(cb.isChecked()) {
                                JSONObject jsonSurveyData = new JSONObject();
                                jsonSurveyData.put("s_id", cb.getTag());
                                jsonSurveyData.put("free_text_input", "");
                                jsonSurvey.put(jsonSurveyData);
                            }
                        }
                        for(EditText et : mSurveyTextList3) {
                            JSONObject jsonSurveyData = new JSONObject();
                            jsonSurveyData.put("s_id", et.getTag());
                            jsonSurveyData.put("free_text_input", et.getText().toString());
                            jsonSurvey.put(jsonSurveyData);
                        }
                        jsonData.put("survey3", jsonSurvey);
                    }
                    if(mSurveyCheckBoxList4 != null && mSurveyTextList4 != null) {
                        JSONArray jsonSurvey = new JSONArray();
                        for(CheckBox cb : mSurveyCheckBoxList4) {
                            if(cb.isChecked()) {
                                JSONObject jsonSurveyData = new JSONObject();
                                jsonSurveyData.put("s_id", cb.getTag());
                                jsonSurveyData.put("free_text_input", "");
                                jsonSurvey.put(jsonSurveyData);
                            }
                        }
                        for(EditText et : mSurveyTextList4) {
                            JSONObject jsonSurveyData = new JSONObject();
                            jsonSurveyData.put("s_id", et.getTag());
                            jsonSurveyData.put("free_text_input", et.getText().toString());
                            jsonSurvey.put(jsonSurveyData);
                        }
                        jsonData.put("survey4", jsonSurvey);
                    }
                    if(mSurveyCheckBoxList5 != null && mSurveyTextList5 != null) {
                        JSONArray jsonSurvey = new JSONArray();
                        for(CheckBox cb : mSurveyCheckBoxList5) {
                            if(cb.isChecked()) {
                                JSONObject jsonSurveyData = new JSONObject();
                                jsonSurveyData.put("s_id", cb.getTag());
                                jsonSurveyData.put("free_text_input", "");
                                jsonSurvey.put(jsonSurveyData);
                            }
                        }
                        for(EditText et : mSurveyTextList5) {
                            JSONObject jsonSurveyData = new JSONObject();
                            jsonSurveyData.put("s_id", et.getTag());
                            jsonSurveyData.put("free_text_input", et.getText().toString());
                            jsonSurvey.put(jsonSurveyData);
                        }
                        jsonData.put("survey5", jsonSurvey);
                    }
                    // hasPhoto is true when media is enabled and any slot path is non-empty. It
                    // becomes "use_pic" in the JSON and also tells uploadPrizeData whether to
                    // upload files after the entry succeeds.
                    if(mUse_pic != 0 && ((mPhotoFilePath != null && !mPhotoFilePath.equals("")) || (mPhotoFilePath2 != null && !mPhotoFilePath2.equals("")) || (mPhotoFilePath3 != null && !mPhotoFilePath3.equals("")) || (mPhotoFilePath4 != null && !mPhotoFilePath4.equals("")) || (mPhotoFilePath5 != null && !mPhotoFilePath5.equals(""))))
                        hasPhoto = true;
                    jsonData.put("use_pic", hasPhoto ? "1" : "0");
                    // User id and key come from app preferences and are sent as empty strings when
                    // absent.
                    SharedPreferences sp = SpAppPref.getPref(PrizeFormActivity.this);
                    jsonData.put("rnb_id", sp.getString("USER_ID", ""));
                    jsonData.put("rnb_key", sp.getString("USER_KEY", ""));

                    CheckBox cb = findViewById(R.id.save_chk);
                    if(cb.isChecked()) {
                        data.apply(sp);
                    }

                    // If any put throws JSONException, the empty catch below ends the handler
                    // without sending.
                    uploadPrizeData(jsonData, hasPhoto);
                } catch (JSONException e) {
                }
            }
        });

        // Goes back to MainActivity with CLEAR_TOP and SINGLE_TOP. When MainActivity is already in
        // the task, it is reused and every activity above it, this one included, is finished.
        findViewById(R.id.prize_result_btn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Intent intent = new Intent(PrizeFormActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        mPhotoImg = findViewById(R.id.prize_image);

        mThumbLayout = findViewById(R.id.prize_thumb_layout);

        // Each select button stores its slot number before starting the picker, because the result
        // carries only a URI and selectPhoto routes it by selectedPhotoButtonNo.
        ImageView photoSelect = findViewById(R.id.prize_btn_photo_select);
        photoSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 1;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm = findViewById(R.id.prize_confirm_image);

        mThumbLayout_confirm = findViewById(R.id.prize_confirm_thumb_layout);

        mPhotoImg2 = findViewById(R.id.prize_image2);

        mThumbLayout2 = findViewById(R.id.prize_thumb_layout2);

        // Slots 2 to 5 repeat slot 1's wiring: the input image, its row, the select button with
        // its slot number, and the confirm image and row.
        ImageView photoSelect2 = findViewById(R.id.prize_btn_photo_select2);
        photoSelect2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 2;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm2 = findViewById(R.id.prize_confirm_image2);

        mThumbLayout_confirm2 = findViewById(R.id.prize_confirm_thumb_layout2);

        mPhotoImg3 = findViewById(R.id.prize_image3);

        mThumbLayout3 = findViewById(R.id.prize_thumb_layout3);

        ImageView photoSelect3 = findViewById(R.id.prize_btn_photo_select3);
        photoSelect3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 3;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm3 = findViewById(R.id.prize_confirm_image3);

        mThumbLayout_confirm3 = findViewById(R.id.prize_confirm_thumb_layout3);

        mPhotoImg4 = findViewById(R.id.prize_image4);

        mThumbLayout4 = findViewById(R.id.prize_thumb_layout4);

        ImageView photoSelect4 = findViewById(R.id.prize_btn_photo_select4);
        photoSelect4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 4;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm4 = findViewById(R.id.prize_confirm_image4);

        mThumbLayout_confirm4 = findViewById(R.id.prize_confirm_thumb_layout4);

        mPhotoImg5 = findViewById(R.id.prize_image5);

        mThumbLayout5 = findViewById(R.id.prize_thumb_layout5);

        ImageView photoSelect5 = findViewById(R.id.prize_btn_photo_select5);
        photoSelect5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 5;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm5 = findViewById(R.id.prize_confirm_image5);

        mThumbLayout_confirm5 = findViewById(R.id.prize_confirm_thumb_layout5);

        mMovieImg = findViewById(R.id.prize_movie);

        mMovieLayout = findViewById(R.id.prize_movie_thumb_layout);

        // 動画選択
        findViewById(R.id.prize_btn_movie_select).setOnClickListener(new View.OnClickListener() {
            // No slot number is set here; every movie goes to slot 1. Android 13 and later use the
            // video-only picker, or show a toast when it is unavailable. Older versions request
            // READ_EXTERNAL_STORAGE with code 1 each time, and a grant opens the movie chooser
            // from onRequestPermissionsResult.
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {
                        photoPickerLauncherVideo.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                                .build());
                    } else {
                        Toast.makeText(getApplicationContext(), "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ActivityCompat.requestPermissions(PrizeFormActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
        });

        mMovieImg_confirm = findViewById(R.id.prize_confirm_movie);

        mThumbLayout_movie_confirm = findViewById(R.id.prize_confirm_movie_thumb_layout);

        Intent intent = getIntent();
        if(intent != null) {
            // Read with the literal key that INTENT_ACTION_EXTRA_ID also holds. A missing extra
            // leaves the id null, and "null" then ends up in URLs and analytics text.
            mPrize_id = intent.getStringExtra("INTENT_ACTION_EXTRA_ID");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, "prize_id-" + mPrize_id);
            mAnalytics.logEvent("rbc_prize_form_disp", bundle);

            // The prefecture list lives on the application model, so once loaded it is shared by
            // later forms in the same process.
            CustomApplication app = (CustomApplication) getApplicationContext();
            AppModel model = app.getModel();
            mPrefList = model.getPrefList();

            // With a saved response the form is rebuilt without refetching the prize. If the
            // model's prefecture list is empty, for example in a fresh process, both lists reload
            // first and loadCityData finishes the setup.
            if(mResponse != null) {
                if(mPrefList == null || mPrefList.size() == 0) {
                    loadPrefData(savedInstanceState);
                } else {
                    initForm(mResponse);

                    // Restore must follow initForm, because the spinners, survey lists and
                    // mSurveyList it fills are created there.
                    setSavedInstanceValue(savedInstanceState);
                }
            } else {
                // Fetches the prize definition on the thread pool. A failed GET returns null, and
                // initForm returns at once on null content.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        HttpManager httpUtils = new HttpManager();
                        StringBuilder sb = new StringBuilder();
                        sb.append(SpAppURL.PRIZE_GET_PRIZE);
                        sb.append("?id=");
                        sb.append(mPrize_id);
                        String result = null;
                        try {
                            result = httpUtils.doGet(sb.toString());
                        } catch (IOException e) {
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {

                        mResponse = result;
                        if(mPrefList == null || mPrefList.size() == 0) {
                            loadPrefData(savedInstanceState);
                        } else {
                            initForm(mResponse);

                            // State can be non-null here only when a saved instance had no
                            // response yet, in which case its field values are restored once the
                            // form exists.
                            if(savedInstanceState != null)
                                setSavedInstanceValue(savedInstanceState);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Writes saved values into the views initForm built, so it must run after initForm. Each block
     * uses the same use-flag test as onSaveInstanceState, so a key is read only when it was
     * written, provided the prize JSON gives the same flags both times.
     */
    private void setSavedInstanceValue(Bundle savedInstanceState) {

        if (mUse_keyword == 1) {
            mKeywordText.setText(savedInstanceState.getString("PRIZE_KEYWORD"));
        }
        if (mUse_address == 1) {
            mZipcodeText.setText(savedInstanceState.getString("PRIZE_ZIPCODE"));
            // Spinner positions are restored by index, so they land on the same items only while
            // the prefecture and city lists keep the order they had when saved.
            mSpinner_pref.setSelection(savedInstanceState.getInt("PRIZE_PREF"));
            mSpinner_city.setSelection(savedInstanceState.getInt("PRIZE_CITY_CODE"));
            mCityText.setText(savedInstanceState.getString("PRIZE_CITY_TEXT"));
            mTownText.setText(savedInstanceState.getString("PRIZE_TOWN_TEXT"));
            mRoomText.setText(savedInstanceState.getString("PRIZE_ROOM_TEXT"));
        }

        if (mUse_name == 1) {
            mNameText.setText(savedInstanceState.getString("PRIZE_NAME"));
        }
        if (mUse_furigana == 1) {
            mFuriganaText.setText(savedInstanceState.getString("PRIZE_FURIGANA"));
        }
        if (mUse_nickname == 1) {
            mNicknameText.setText(savedInstanceState.getString("PRIZE_NICKNAME"));
        }
        if (mUse_tel == 1) {
            mTelText.setText(savedInstanceState.getString("PRIZE_TEL"));
        }
        if (mUse_mailaddress == 1) {
            mMailText.setText(savedInstanceState.getString("PRIZE_MAILADDRESS"));
        }

        if (mUse_age == 1) {
            mSpinner_age.setSelection(savedInstanceState.getInt("PRIZE_AGE"));
        }
        if (mUse_sex == 1) {
            mSpinner_gender.setSelection(savedInstanceState.getInt("PRIZE_GENDER"));
        }
        if (mUse_blood == 1) {
            mSpinner_blood.setSelection(savedInstanceState.getInt("PRIZE_BLOOD"));
        }
        if (mUse_present == 1) {
            mSpinner_present.setSelection(savedInstanceState.getInt("PRIZE_PRESENT"));
        }
        if (mUse_impression == 1) {
            mImpressionText.setText(savedInstanceState.getString("PRIZE_IMPRESSION"));
        }
        // The custom survey reads back its own keys from the same bundle.
        if (mSurveyList.getUse()) {
            mSurveyList.setSurveyBySaveInstance(savedInstanceState);
        }

        if (mUse_survey == 1) {
            for (EditText et : mSurveyTextList) {

                // Text answers are keyed by "PRIZE_OLD_SURVEY_TEXT" plus the tag, a prefix shared
                // by all five blocks, so a survey_no used in two blocks maps to one saved entry.
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            // checkedList holds the tags that were checked at save time. Each box is set from
            // membership, so boxes not in the list are cleared explicitly rather than left alone.
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK1");
            for (CheckBox check : mSurveyCheckBoxList) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        // Blocks 2 to 5 use the same text key prefix and their own PRIZE_OLD_SURVEY_CHECK2 to
        // CHECK5 lists.
        if (mUse_survey2 == 1) {
            for (EditText et : mSurveyTextList2) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK2");
            for (CheckBox check : mSurveyCheckBoxList2) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey3 == 1) {
            for (EditText et : mSurveyTextList3) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK3");
            for (CheckBox check : mSurveyCheckBoxList3) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey4 == 1) {
            for (EditText et : mSurveyTextList4) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK4");
            for (CheckBox check : mSurveyCheckBoxList4) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey5 == 1) {
            for (EditText et : mSurveyTextList5) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK5");
            for (CheckBox check : mSurveyCheckBoxList5) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }

    }

    /**
     * Every key written here must match the key read in setSavedInstanceValue. Renaming one side
     * alone loses that value on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState
    ) {
        super.onSaveInstanceState(outState);

        // The raw prize JSON is saved so that recreation builds the same form without a network
        // call.
        outState.putString("HAS_PRIZE_LAYOUT", mResponse);

        outState.putInt("PRIZE_PHOTO_BTN_NO", selectedPhotoButtonNo);

        // Only the paths are saved. On Android 9 and lower, onResume rebuilds the thumbnails from
        // these paths.
        outState.putString("PRIZE_PHOTO_PATH1", mPhotoFilePath);
        outState.putString("PRIZE_PHOTO_PATH2", mPhotoFilePath2);
        outState.putString("PRIZE_PHOTO_PATH3", mPhotoFilePath3);
        outState.putString("PRIZE_PHOTO_PATH4", mPhotoFilePath4);
        outState.putString("PRIZE_PHOTO_PATH5", mPhotoFilePath5);


        outState.putBoolean("HAS_KOUKOKU_FINISHED", hasKoukokuFinished);

        outState.putBoolean("PRIZE_IS_MOVIE", mIsMovie);


        // Each field is saved only when its use flag is 1, mirroring the reads in
        // setSavedInstanceValue; an unused field has no key.
        if (mUse_keyword == 1) {
            outState.putString("PRIZE_KEYWORD", mKeywordText.getText().toString());

        }
        if (mUse_address == 1) {
            outState.putString("PRIZE_ZIPCODE", mZipcodeText.getText().toString());
            // Prefecture and city are saved as spinner positions, not keys. The typed city is
            // saved as well, since either one may be the active input.
            outState.putInt("PRIZE_PREF", mSpinner_pref.getSelectedItemPosition());
            outState.putInt("PRIZE_CITY_CODE", mSpinner_city.getSelectedItemPosition());
            outState.putString("PRIZE_CITY_TEXT", mCityText.getText().toString());
            outState.putString("PRIZE_TOWN_TEXT", mTownText.getText().toString());
            outState.putString("PRIZE_ROOM_TEXT", mRoomText.getText().toString());
        }

        if (mUse_name == 1) {
            outState.putString("PRIZE_NAME", mNameText.getText().toString());
        }
        if (mUse_furigana == 1) {
            outState.putString("PRIZE_FURIGANA", mFuriganaText.getText().toString());
        }
        if (mUse_nickname == 1) {
            outState.putString("PRIZE_NICKNAME", mNicknameText.getText().toString());
        }
        if (mUse_tel == 1) {
            outState.putString("PRIZE_TEL", mTelText.getText().toString());
        }
        if (mUse_mailaddress == 1) {
            outState.putString("PRIZE_MAILADDRESS", mMailText.getText().toString());
        }

        if (mUse_age == 1) {
            outState.putInt("PRIZE_AGE", mSpinner_age.getSelectedItemPosition());
        }
        if (mUse_sex == 1) {
            outState.putInt("PRIZE_GENDER", mSpinner_gender.getSelectedItemPosition());
        }
        if (mUse_blood == 1) {
            outState.putInt("PRIZE_BLOOD", mSpinner_blood.getSelectedItemPosition());
        }
        if (mUse_present == 1) {
            outState.putInt("PRIZE_PRESENT", mSpinner_present.getSelectedItemPosition());
        }
        if (mUse_impression == 1) {
            outState.putString("PRIZE_IMPRESSION", mImpressionText.getText().toString());
        }
        if (mSurveyList.getUse()) {
            mSurveyList.onSaveInstanceStateForPrize(outState);
        }


        // Text answers are saved one key per tag, and checked boxes are saved as a list of tags.
        // E.g. block 1 with boxes "4" and "5", where only "5" is checked, stores
        // PRIZE_OLD_SURVEY_CHECK1 = ["5"].
        if (mUse_survey == 1) {
            for (EditText et : mSurveyTextList) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK1", checkedList);
        }
        // Blocks 2 to 5 follow the same scheme with their own check-list keys.
        if (mUse_survey2 == 1) {
            for (EditText et : mSurveyTextList2) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList2) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK2", checkedList);
        }
        if (mUse_survey3 == 1) {
            for (EditText et : mSurveyTextList3) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList3) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK3", checkedList);
        }
        if (mUse_survey4 == 1) {
            for (EditText et : mSurveyTextList4) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList4) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK4", checkedList);
        }
        if (mUse_survey5 == 1) {
            for (EditText et : mSurveyTextList5) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList5) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK5", checkedList);
        }

    }

    /**
     * On Android 9 and lower, rebuilds the thumbnail of each slot with a stored path every time
     * the activity resumes, which restores the images after recreation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Android 10 未満のみ、保存しておいたファイルパスをもとにサムネイルを再生成
        if (Build.VERSION.SDK_INT < 29) {
            // On these versions the paths are file paths from the DATA column set in
            // onActivityResult, so reCreateThumb can decode them directly.
            if (mPhotoFilePath != null) {
                reCreateThumb(mPhotoFilePath, 1);
            }
            if (mPhotoFilePath2 != null) {

                reCreateThumb(mPhotoFilePath2, 2);
            }
            if (mPhotoFilePath3 != null) {

                reCreateThumb(mPhotoFilePath3, 3);
            }
            if (mPhotoFilePath4 != null) {

                reCreateThumb(mPhotoFilePath4, 4);
            }
            if (mPhotoFilePath5 != null) {

                reCreateThumb(mPhotoFilePath5, 5);
            }
        }

    }

    /**
     * Runs when the ad returns OK while the input panel is visible. It rebuilds thumbnails on
     * Android 9 and lower, refills every confirm view from the input views and shows the confirm
     * panel, repeating the confirm button's copy steps without the checks, analytics or scroll
     * reset.
     */
    private void afterRecreateByKoukoku() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (mPhotoFilePath != null) {
                reCreateThumb(mPhotoFilePath, 1);
            }
            if (mPhotoFilePath2 != null) {
                reCreateThumb(mPhotoFilePath2, 2);
            }
            if (mPhotoFilePath3 != null) {
                reCreateThumb(mPhotoFilePath3, 3);
            }
            if (mPhotoFilePath4 != null) {
                reCreateThumb(mPhotoFilePath4, 4);
            }
            if (mPhotoFilePath5 != null) {
                reCreateThumb(mPhotoFilePath5, 5);
            }
        }

        String mail     = mMailText.getText().toString();
        String name     = mNameText.getText().toString();
        String furigana = mFuriganaText.getText().toString();
        String nickname = mNicknameText.getText().toString();
        String zipcode  = mZipcodeText.getText().toString();
        // At prefecture position 46 the city part is the city spinner's label; otherwise it is the
        // typed city.
        String addr1    = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
        KeyValuePair selectedCity = (KeyValuePair) mSpinner_city.getSelectedItem();
        String addr2;
        int prefPosition = mSpinner_pref.getSelectedItemPosition();
        if (prefPosition == 46) {
            addr2 = selectedCity.getValue();
        } else {
            addr2 = mCityText.getText().toString();
        }
        String addr3 = mTownText.getText().toString();
        String addr4 = mRoomText.getText().toString();

        // キーワード
        String keyword  = mKeywordText.getText().toString();
        // 血液型
        String blood    = mSpinner_blood  != null ? ((KeyValuePair)mSpinner_blood.getSelectedItem()).getValue()  : "";
        // 年代
        String            age    = mSpinner_age    != null ? ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue()    : "";

        String impression = mImpressionText.getText().toString();
        String tel        = mTelText.getText().toString();
        String gender     = mSpinner_gender != null ? ((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue() : "";
        String present    = mSpinner_present != null ? ((KeyValuePair) mSpinner_present.getSelectedItem()).getValue() : "";

        // The slot display rules match the confirm button: slot 1 shows the movie or the photo by
        // mIsMovie, and empty slots 2 to 5 hide their rows.
        if (mPhotoFilePath != null && !(mPhotoFilePath.equals(""))) {
            if (mIsMovie) {
                mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());
                mThumbLayout_movie_confirm.setVisibility(View.VISIBLE);
            } else {
                mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
                mThumbLayout_confirm.setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.prize_confirm_photo_layout).setVisibility(View.GONE);
        }
        if (mPhotoFilePath2 != null && !(mPhotoFilePath2.equals(""))) {
            findViewById(R.id.prize_confirm_photo_layout2).setVisibility(View.VISIBLE);
            mPhotoImg_confirm2.setImageDrawable(mPhotoImg2.getDrawable());
            mThumbLayout_confirm2.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.prize_confirm_photo_layout2).setVisibility(View.GONE);
        }
        if (mPhotoFilePath3 != null && !(mPhotoFilePath3.equals(""))) {
            findViewById(R.id.prize_confirm_photo_layout3).setVisibility(View.VISIBLE);
            mPhotoImg_confirm3.setImageDrawable(mPhotoImg3.getDrawable());
            mThumbLayout_confirm3.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.prize_confirm_photo_layout3).setVisibility(View.GONE);
        }
        if (mPhotoFilePath4 != null && !(mPhotoFilePath4.equals(""))) {
            findViewById(R.id.prize_confirm_photo_layout4).setVisibility(View.VISIBLE);
            mPhotoImg_confirm4.setImageDrawable(mPhotoImg4.getDrawable());
            mThumbLayout_confirm4.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.prize_confirm_photo_layout4).setVisibility(View.GONE);
        }
        if (mPhotoFilePath5 != null && !(mPhotoFilePath5.equals(""))) {
            findViewById(R.id.prize_confirm_photo_layout5).setVisibility(View.VISIBLE);
            mPhotoImg_confirm5.setImageDrawable(mPhotoImg5.getDrawable());
            mThumbLayout_confirm5.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.prize_confirm_photo_layout5).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.prize_confirm_mail)).setText(mail);
        ((TextView) findViewById(R.id.prize_confirm_tel)).setText(tel);
        ((TextView) findViewById(R.id.prize_confirm_name)).setText(name);
        ((TextView) findViewById(R.id.prize_confirm_furigana)).setText(furigana);
        ((TextView) findViewById(R.id.prize_confirm_zipcode)).setText(zipcode);
        ((TextView) findViewById(R.id.prize_confirm_addr)).setText(addr1+addr2+addr3+addr4);
        ((TextView) findViewById(R.id.prize_confirm_keyword)).setText(keyword);
        ((TextView) findViewById(R.id.prize_confirm_blood)).setText(blood);
        ((TextView) findViewById(R.id.prize_confirm_age)).setText(age);
        ((TextView) findViewById(R.id.prize_confirm_impression)).setText(impression);
        ((TextView) findViewById(R.id.prize_confirm_nickname)).setText(nickname);
        ((TextView) findViewById(R.id.prize_confirm_gender)).setText(gender);
        ((TextView) findViewById(R.id.prize_confirm_present)).setText(present);
        // Survey answers are mirrored by tag, the same way the confirm button does it.
        if (mSurveyCheckBoxList != null) {
            for (CheckBox input : mSurveyCheckBoxList) {
                String tag = (String) input.getTag();
                for (CheckBox answer : mSurveyCheckBoxList_confirm) {
                    if (tag.equals(answer.getTag())) {
                        answer.setChecked(input.isChecked());
                        break;
                    }
                }
            }
        }
        if (mSurveyTextList != null) {
            for (EditText text : mSurveyTextList) {
                String tag = (String) text.getTag();
                for (TextView answer : mSurveyTextList_confirm) {
                    if (tag.equals(answer.getTag())) {
                        answer.setText(text.getText());
                        break;
                    }
                }
            }
        }
        if (mSurveyCheckBoxList2 != null) {
            for (CheckBox input : mSurveyCheckBoxList2) {
                String tag = (String) input.getTag();
                for (CheckBox answer : mSurveyCheckBoxList_confirm2) {
                    if (tag.equals(answer.getTag())) {
                        answer.setChecked(input.isChecked());
                        break;
                    }
                }
            }
        }
        if (mSurveyTextList2 != null) {
            for (EditText text : mSurveyTextList2) {
                String tag = (String) text.getTag();
                for (TextView answer : mSurveyTextList_confirm2) {
                    if (tag.equals(answer.getTag())) {
                        answer.setText(text.getText());
                        break;
                    }
                }
            }
        }
        if (mSurveyCheckBoxList3 != null) {
            for (CheckBox input : mSurveyCheckBoxList3) {
                String tag = (String) input.getTag();
                for (CheckBox answer : mSurveyCheckBoxList_confirm3) {
                    if (tag.equals(answer.getTag())) {
                        answer.setChecked(input.isChecked());
                        break;
                    }
                }
            }
        }
        if (mSurveyTextList3 != null) {
            for (EditText text : mSurveyTextList3) {
                String tag = (String) text.getTag();
                for (TextView answer : mSurveyTextList_confirm3) {
                    if (tag.equals(answer.getTag())) {
                        answer.setText(text.getText());
                        break;
                    }
                }
            }
        }
        if (mSurveyCheckBoxList4 != null) {
            for (CheckBox input : mSurveyCheckBoxList4) {
                String tag = (String) input.getTag();
                for (CheckBox answer : mSurveyCheckBoxList_confirm4) {
                    if (tag.equals(answer.getTag())) {
                        answer.setChecked(input.isChecked());
                        break;
                    }
                }
            }
        }
        if (mSurveyTextList4 != null) {
            for (EditText text : mSurveyTextList4) {
                String tag = (String) text.getTag();
                for (TextView answer : mSurveyTextList_confirm4) {
                    if (tag.equals(answer.getTag())) {
                        answer.setText(text.getText());
                        break;
                    }
                }
            }
        }
        if (mSurveyCheckBoxList5 != null) {
            for (CheckBox input : mSurveyCheckBoxList5) {
                String tag = (String) input.getTag();
                for (CheckBox answer : mSurveyCheckBoxList_confirm5) {
                    if (tag.equals(answer.getTag())) {
                        answer.setChecked(input.isChecked());
                        break;
                    }
                }
            }
        }
        if (mSurveyTextList5 != null) {
            for (EditText text : mSurveyTextList5) {
                String tag = (String) text.getTag();
                for (TextView answer : mSurveyTextList_confirm5) {
                    if (tag.equals(answer.getTag())) {
                        answer.setText(text.getText());
                        break;
                    }
                }
            }
        }
        // The custom survey mirrors its answers before the panels are swapped.
        mSurveyList.showConfirm();
        mInputLayout.setVisibility(View.GONE);
        mConfirmLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the prefecture or city list cannot be loaded or parsed. OK closes the activity,
     * since initForm needs the prefecture list.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First of two chained downloads. It fetches the prefecture list, stores it on the application
     * model and then calls loadCityData, which finishes by building the form.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager manager = new HttpManager();
                String content = null;
                try {
                    // A network failure is logged and null is returned, and onPostExecute turns
                    // that into the server error dialog.
                    content = manager.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e) {
                    Log.e("PrizeFormActivity", e.getMessage(), e);
                }
                return content;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray array = new JSONArray(s);
                        ArrayList<String[]> prefList = new ArrayList<String[]>();
                        // Entries without a prefcode are skipped, so spinner positions, including
                        // the special position 46, follow the order of the entries that remain.
                        for (int i = 0, n = array.length(); i < n; i++) {
                            JSONObject object   = (JSONObject) array.get(i);
                            String     code     = JSONUtils.optString(object, "prefcode", "");
                            if (!code.equals("")) {
                                String name = JSONUtils.optString(object, "prefname", "");
                                // Each record is {code, name}; initSpinner_area uses element 0 as
                                // the key and element 1 as the label.
                                String[] record = {code, name};
                                prefList.add(record);
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setPrefList(prefList);

                        loadCityData(savedInstanceState);
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second download. It fetches the city list into the model, then builds the form from
     * mResponse and restores saved values when there are any.
     */
    private void loadCityData(final Bundle savedInstanceState) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager manager = new HttpManager();
                String content = null;
                try {
                    content = manager.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) {
                    Log.e("PrizeFormActivity", e.getMessage(), e);
                }
                return content;
            }

            @Override
            protected void onPostExecute(String s) {
                if (s == null) {
                    showServerErrorDialog();
                } else {
                    try {
                        JSONArray array = new JSONArray(s);
                        ArrayList<String[]> cityList = new ArrayList<String[]>();
                        for (int i = 0, n = array.length(); i < n; i++) {
                            JSONObject object   = (JSONObject) array.get(i);
                            String     code     = JSONUtils.optString(object, "citycode", "");
                            // City entries without a citycode are dropped, like prefectures
                            // without a code.
                            if (!code.equals("")) {
                                String name = JSONUtils.optString(object, "cityname", "");
                                String[] record = {code, name};
                                cityList.add(record);
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(cityList);

                        // The prefecture list is read back from the model. If it is still empty,
                        // the form is not built and the error dialog shows instead.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList != null && mPrefList.size() != 0) {
                            // mResponse may be null if the prize fetch failed, and initForm then
                            // returns without building anything.
                            initForm(mResponse);
                            if (savedInstanceState != null) {
                                setSavedInstanceValue(savedInstanceState);
                            }
                        } else {
                            showServerErrorDialog();
                        }
                    } catch (JSONException e) {
                        showServerErrorDialog();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * OK only dismisses the dialog. Every caller switches back to the confirm panel first, so the
     * user can press send again.
     */
    private void showSendErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage("メッセージの送信に失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown by onActivityResult and reCreateThumb when a photo cannot be decoded; the slot keeps
     * its previous thumbnail.
     */
    private void showImageAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_warning);
        builder.setMessage("画像の読み込みに失敗しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * OK logs an event for whichever panel is visible and finishes the activity; Cancel changes
     * nothing.
     */
    private void showBackAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backhome_title_prize);
        builder.setMessage(R.string.backhome_alert_prize);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    Bundle params_event = new Bundle();
                    mAnalytics.logEvent("rbc_prize_input_prev", params_event);
                }
                if (mConfirmLayout.getVisibility() == View.VISIBLE) {
                    Bundle params_event = new Bundle();
                    mAnalytics.logEvent("rbc_prize_confirm_prev", params_event);
                }
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the joined check messages. Dismissing it leaves the input panel and the entered values
     * as they were.
     */
    private void showInputAlertDialog(String alertMessage) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(alertMessage);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.create();
        dlg.show();
    }

    /**
     * Posts the entry, then uses the "detail" value of a successful response as the base name for
     * the photo copies. It either completes at once when there is no photo or starts one upload
     * per selected slot; any failure returns to the confirm panel with the send error dialog.
     */
    private void uploadPrizeData(JSONObject prize_data, boolean use_pic) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpMgr = new HttpManager();
                String ret = null;
                try {
                    // The JSON text is sent as the bytes of a file named subscriptionData.txt
                    // under the form field "CT". String.getBytes() uses the platform default
                    // charset, which is UTF-8 on Android.
                    ret = httpMgr.doFileUpload(SpAppURL.PRIZE_SEND_PRIZE_ENTRY,
                            "CT",
                            "subscriptionData.txt",
                            params[0].getBytes());
                } catch (IOException e) {
                    Log.e("PrizeFormActivity", e.getMessage(), e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only responseCode "0" counts as success. Any other code, a missing code,
                        // or JSON that fails to parse falls through to the send error.
                        if (JSONUtils.optString(json, "responseCode").equals("0")) {
                            if (use_pic) {
                                String prizeId = JSONUtils.optString(json, "detail");
                                // An empty detail leaves nothing to name the copies with, so it is
                                // treated as a failed send.
                                if (prizeId.equals("")) {
                                    mConfirmLayout.setVisibility(View.VISIBLE);
                                    mResultLayout.setVisibility(View.GONE);
                                    showSendErrorDialog();
                                } else {
                                    // Records which of the five slots hold a path at the moment of
                                    // sending. This drives both the pending flags and which slots
                                    // are copied and uploaded.
                                    boolean selected[] = new boolean[]{false, false, false, false, false};

                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath)) selected[0] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath2)) selected[1] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath3)) selected[2] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath4)) selected[3] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath5)) selected[4] = true;
                                    // every selected photo is pending until its upload succeeds
                                    uploading1 = selected[0];
                                    // All five flags are set before any upload starts, so a slot
                                    // that finishes early still sees the later ones as pending.
                                    uploading2 = selected[1];
                                    uploading3 = selected[2];
                                    uploading4 = selected[3];
                                    uploading5 = selected[4];
                                    // Slots are copied and started in order 1 to 5, and each copy
                                    // runs on the main thread. A failed copy shows the error and
                                    // returns; the flags of slots not yet started stay true, so
                                    // uploads already running cannot reach setCompleted.
                                    if(selected[0])
                                    {
                                        // Android 10 and later copy from the content URI; older
                                        // versions copy from the file path.
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 1)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 1)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(1);
                                    }

                                    if(selected[1])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 2)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 2)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(2);
                                    }

                                    if(selected[2])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 3)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 3)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(3);
                                    }

                                    if(selected[3])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 4)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 4)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(4);
                                    }

                                    if(selected[4])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 5)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 5)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(5);
                                    }
                                }
                            } else {
                                // With no photo, the successful entry completes the flow at once.
                                setCompleted();
                            }
                        } else {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        }
                    } catch (JSONException e) {
                        Log.e("PrizeFormActivity", e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prize_data.toString()
        );
    }

    /**
     * Ends a successful application. It logs the event, calls the point API through the base
     * class, and then either opens the gacha web screen and finishes, or shows the completion
     * icon, note, dialog and exit button.
     */
    private void setCompleted() {
        Bundle analyticsParam = new Bundle();
        mAnalytics.logEvent("rbc_prize_end", analyticsParam);

        accessInfo.callAccessLogApiWithParam("応募完了", mPrize_id);

        // Passes type "5" and the prize id to the base class's point call.
        super.callPointAddApiWithType("5",mPrize_id);

        if ("1".equals(mUse_gacha)) {
            SharedPreferences sp = SpAppPref.getPref(this);
            String uuid = sp.getString("USER_ID", "");
            String userName = sp.getString("POINT_USER_NAME", "");
            Intent intent = new Intent(PrizeFormActivity.this, WebGachaActivity.class);
            // gacha_id and uuid are appended as they are, and only the user name is URI-encoded.
            // E.g. gacha 7, uuid "u1" and name "a b" give "?gacha_id=7&uuid=u1&user_name=a%20b".
            intent.putExtra("url", SpAppURL.URL_GACHA_PLAY + "?gacha_id=" + mGacha_id +
                    "&uuid=" + uuid + "&user_name=" + Uri.encode(userName));
            startActivity(intent);
            // Finishing here means back from the gacha screen does not return to the finished
            // form.
            finish();
        } else {
            ImageView stateIcon = findViewById(R.id.prize_result_state);
            stateIcon.setImageResource(R.drawable.send_complete);
            TextView stateNote = findViewById(R.id.prize_result_note);
            stateNote.setText(R.string.prize_end_2);
            CompleteSendDialog.PrizeCompleteDialog(PrizeFormActivity.this).show();
            View exitButton = findViewById(R.id.prize_result_btn_exit);
            exitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uploads one cache copy made by saveTempPhoto or saveTempPhotoApi29; a slot number outside 1
     * to 5 returns without a request. On success it clears that slot's pending flag, and the last
     * success calls setCompleted.
     */
    private void uploadPhoto(int num)
    {
        String photoPath = "";
        if(num == 1) photoPath = mPhotoFilePathTemp;
        else if(num == 2) photoPath = mPhotoFilePathTemp2;
        else if(num == 3) photoPath = mPhotoFilePathTemp3;
        else if(num == 4) photoPath = mPhotoFilePathTemp4;
        else if(num == 5) photoPath = mPhotoFilePathTemp5;
        else return;
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpMgr = new HttpManager();
                String ret = null;
                try {
                    // The part name is "movie" or "picture" according to mIsMovie, which applies
                    // the same way to every slot.
                    ret = httpMgr.doFileUpload(SpAppURL.PRIZE_UPLOAD_PRIZE_PIC,
                            mIsMovie ? "movie" : "picture",
                            params[0]);
                } catch (IOException e) {
                    Log.e("PrizeFormActivity", e.getMessage(), e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } else {
                    try {
                        // The upload response is a JSON array. An empty array is a failure, and
                        // otherwise only the first element's responseCode is checked.
                        JSONArray json = new JSONArray(result);
                        if(json.length() == 0)
                        {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        }
                        else {
                            JSONObject jsonObj = (JSONObject) json.get(0);
                            if (JSONUtils.optString(jsonObj, "responseCode").equals("0")) {
                                if (num == 1) uploading1 = false;
                                else if (num == 2) uploading2 = false;
                                else if (num == 3) uploading3 = false;
                                else if (num == 4) uploading4 = false;
                                else if (num == 5) uploading5 = false;
                                // Completion waits for every slot. E.g. with slots 1 and 3
                                // selected, slot 3 finishing first clears uploading3 but returns
                                // because uploading1 is still true; slot 1 then clears the last
                                // flag and calls setCompleted.
                                if (uploading1 || uploading2 || uploading3 || uploading4 || uploading5)
                                    return;
                                setCompleted();
                            } else {
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("PrizeFormActivity", e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath
        );
    }

    // Copies the selected photo from its content URI into the cache directory for upload
    private boolean saveTempPhotoApi29(String prizeId, int num)
    {
        // The slot letters a to e keep the five copies apart in the cache. The extension comes
        // from the stored path, e.g. "default.jpg" from selectPhoto gives "jpg".
        String tempPath;
        Uri photoUri;
        if (num == 1) {
            String fileName = "a" + prizeId + "." + getExtension(mPhotoFilePath);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            // The temp path is recorded before copying, so the field holds it even when the copy
            // fails.
            mPhotoFilePathTemp = tempPath;
            photoUri = mPhotoFileUri;
        } else if (num == 2) {
            String fileName = "b" + prizeId + "." + getExtension(mPhotoFilePath2);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp2 = tempPath;
            photoUri = mPhotoFileUri2;
        } else if (num == 3) {
            String fileName = "c" + prizeId + "." + getExtension(mPhotoFilePath3);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp3 = tempPath;
            photoUri = mPhotoFileUri3;
        } else if (num == 4) {
            String fileName = "d" + prizeId + "." + getExtension(mPhotoFilePath4);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp4 = tempPath;
            photoUri = mPhotoFileUri4;
        } else if (num == 5) {
            String fileName = "e" + prizeId + "." + getExtension(mPhotoFilePath5);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp5 = tempPath;
            photoUri = mPhotoFileUri5;
        } else {
            return false;
        }

        InputStream inputStream;
        try {
            // A missing or no longer readable URI throws FileNotFoundException, which returns
            // false, and the caller then shows the send error.
            inputStream = getContentResolver().openInputStream(photoUri);
        } catch (FileNotFoundException e) {
            return false;
        }

        ReadableByteChannel inputChannel = null;
        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;
        boolean result = true;
        try {
            inputChannel = Channels.newChannel(inputStream);
            outputStream = new FileOutputStream(tempPath);
            outputChannel = outputStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            // Copies in 4 KB steps: read fills the buffer, flip turns it for draining, write
            // empties it into the file, and clear resets it; read returns -1 only at the end of
            // the stream. The casts to Buffer call the flip and clear declared on Buffer, avoiding
            // the covariant ByteBuffer versions added in Java 9.
            while (inputChannel.read(buffer) != -1) {
                ((Buffer) buffer).flip();
                outputChannel.write(buffer);
                ((Buffer) buffer).clear();
            }
        } catch (IOException e) {
            result = false;
        } finally {
            // Every open stream and channel is closed. A close failure turns the result false even
            // when the copy itself finished.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The copy used below Android 10. It reads the slot's file path into the cache, using the same
     * letter-plus-id name as saveTempPhotoApi29, and returns false for slots outside 1 to 5 or any
     * open, read or write failure.
     */
    private boolean saveTempPhoto(String strFileName, int pKind) {
        String outputFilePath;
        String inputFilePath;
        if (pKind == 1) {
            // E.g. strFileName "88" and path "/storage/x/IMG.png" give the cache path
            // ".../a88.png".
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("a").append(strFileName).append(".").append(getExtension(mPhotoFilePath)).toString();
            mPhotoFilePathTemp = outputFilePath;
            inputFilePath = mPhotoFilePath;
        } else if (pKind == 2) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("b").append(strFileName).append(".").append(getExtension(mPhotoFilePath2)).toString();
            mPhotoFilePathTemp2 = outputFilePath;
            inputFilePath = mPhotoFilePath2;
        } else if (pKind == 3) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("c").append(strFileName).append(".").append(getExtension(mPhotoFilePath3)).toString();
            mPhotoFilePathTemp3 = outputFilePath;
            inputFilePath = mPhotoFilePath3;
        } else if (pKind == 4) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("d").append(strFileName).append(".").append(getExtension(mPhotoFilePath4)).toString();
            mPhotoFilePathTemp4 = outputFilePath;
            inputFilePath = mPhotoFilePath4;
        } else if (pKind == 5) {
            outputFilePath = new StringBuilder().append(getCacheDir().getAbsolutePath()).append("/").append("e").append(strFileName).append(".").append(getExtension(mPhotoFilePath5)).toString();
            mPhotoFilePathTemp5 = outputFilePath;
            inputFilePath = mPhotoFilePath5;
        } else {
            return false;
        }

        boolean result = true;
        InputStream in = null;
        ReadableByteChannel srcChannel = null;
        FileOutputStream out = null;
        FileChannel destChannel = null;
        try {
            in = new FileInputStream(inputFilePath);
            srcChannel = Channels.newChannel(in);
            out = new FileOutputStream(outputFilePath);
            destChannel = out.getChannel();

            ByteBuffer buffer = ByteBuffer.allocate(4096);
            while (srcChannel.read(buffer) != -1) {
                buffer.flip();
                destChannel.write(buffer);
                buffer.clear();
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (destChannel != null) {
                try {
                    destChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Handles a picked image URI for the slot in selectedPhotoButtonNo. It stores the URI, derives
     * a name for the path field, and decodes a downsampled thumbnail into that slot.
     */
    private void selectPhoto(Uri selectImage) {
        // Cleared before the null check, so even a cancelled pick switches slot 1 back to photo
        // handling.
        mIsMovie = false;
        if (selectImage == null)
            return;

        // Asks the provider for the display name and MIME type of the picked item.
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = getContentResolver().query(selectImage, columns, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(columns[0]);
        int column_index_type = cursor.getColumnIndex(columns[1]);
        String mimeType = cursor.getString(column_index_type);
        if (selectedPhotoButtonNo == 1) {
            mPhotoFileUri = selectImage;
            // A known MIME type gives a made-up "default.<ext>" name; otherwise the display name
            // is kept. This method is reached only on Android 10 and later, where the path serves
            // only as a non-empty marker and as the source of the extension, because the copy
            // reads the URI.
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 2) {
            mPhotoFileUri2 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath2 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath2 = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 3) {
            mPhotoFileUri3 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath3 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath3 = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 4) {
            mPhotoFileUri4 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath4 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath4 = cursor.getString(column_index);
            }
        } else if (selectedPhotoButtonNo == 5) {
            mPhotoFileUri5 = selectImage;
            if (MyMimeTypeUtils.IMAGE_MAP.containsKey(mimeType)) {
                mPhotoFilePath5 = "default" + "." + MyMimeTypeUtils.IMAGE_MAP.get(mimeType);
            } else {
                mPhotoFilePath5 = cursor.getString(column_index);
            }
        }

        cursor.close();

        // サムネイル表示処理
        try {
            // The first decode reads only the bounds, so the full image is not loaded just to
            // measure it.
            InputStream input = getContentResolver().openInputStream(selectImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            // Downsampling applies only when both ratios to mWidth - 60 exceed 2, and inSampleSize
            // becomes the largest power of two not above the smaller ratio. E.g. 4000x3000 with
            // mWidth 1080 gives ratios 3.92 and 2.94, so inSampleSize is 2 and the image decodes
            // at 2000x1500.
            float ratioX = (float)options.outWidth / (mWidth - 60);
            float ratioY = (float)options.outHeight / (mWidth - 60);
            Bitmap bmp;

            if (ratioX > (float)2 && ratioY > (float)2) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                float scale;

                if (ratioX > ratioY) {
                    scale = ratioY;
                } else {
                    scale = ratioX;
                }
                int inSampleSize = 2;
                for (; inSampleSize <= scale; inSampleSize *= 2) {
                    o.inSampleSize = inSampleSize;
                }
                // The bounds pass has used up the stream, so it is closed and opened again for the
                // real decode.
                input.close();

                input = getContentResolver().openInputStream(selectImage);
                bmp = BitmapFactory.decodeStream(input, null, o);
            } else {
                input.close();
                input = getContentResolver().openInputStream(selectImage);
                // Images no more than twice the target in either direction are decoded at full
                // size.
                bmp = BitmapFactory.decodeStream(input);
            }
            input.close();

            if (selectedPhotoButtonNo == 1) {
                mPhotoImg.setImageBitmap(bmp);
                mThumbLayout.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 2) {
                mPhotoImg2.setImageBitmap(bmp);
                mThumbLayout2.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 3) {
                mPhotoImg3.setImageBitmap(bmp);
                mThumbLayout3.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 4) {
                mPhotoImg4.setImageBitmap(bmp);
                mThumbLayout4.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 5) {
                mPhotoImg5.setImageBitmap(bmp);
                mThumbLayout5.setVisibility(View.VISIBLE);
            }
        } catch (FileNotFoundException e) {
            // Decode failures are only logged. The URI and path were already stored above, so the
            // slot counts as selected without a thumbnail.
            Log.e("PrizeFormActivity", e.getMessage());
        } catch (IOException e) {
            Log.e("PrizeFormActivity", e.getMessage());
        }
    }

    /**
     * Handles a picked video URI, always for slot 1. It prefers a MediaStore video URI built from
     * _ID, keeps the display name as the path, and scales a frame at one second to fit a square of
     * mWidth - 60 pixels.
     */
    private void selectVideo(Uri selectVideo) {
        mIsMovie = true;
        if (selectVideo == null)
            return;

        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID};
        Cursor cursor = getContentResolver().query(selectVideo, columns, null, null, null);
        cursor.moveToFirst();
        int column_index_id = cursor.getColumnIndex(columns[1]);
        int column_index = cursor.getColumnIndex(columns[0]);
        long movieId = cursor.getLong(column_index_id);
        cursor.getString(column_index);

        // A non-zero _ID rebuilds the URI under the external video collection. Zero, which is also
        // what getLong returns for a null column, keeps the URI the picker returned.
        if (movieId != 0)
            mPhotoFileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, movieId);
        else
            mPhotoFileUri = selectVideo;
        mPhotoFilePath = cursor.getString(column_index);
        cursor.close();

        // The frame is fitted inside the square. E.g. mWidth 1080 gives 1020; a 1920x1080 frame
        // becomes 1020x574, and a 1080x1920 frame becomes 574x1020.
        int w = mWidth - 60;
        int h = mWidth - 60;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bmp = null;
        try {
            retriever.setDataSource(getApplicationContext(), Uri.parse(mPhotoFileUri.toString()));
            // The time is in microseconds, so 1000000 asks for the sync frame closest to one
            // second.
            bmp = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // No frame (a broken or sound-only file) leaves the thumbnail empty.
            if (bmp != null) {
                int bw = bmp.getWidth();
                int bh = bmp.getHeight();
                Matrix m = new Matrix();
                if (bw > bh) {
                    h = Math.round(w / (((float)bw / bh)));
                } else {
                    w = Math.round(h * (((float)bw / bh)));
                }
                m.postScale((float)w / bw, (float)h / bh);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // release is called in finally, so the retriever is freed even when setDataSource
                // throws.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null frame clears the image view, but the row is still shown and the path stays set.
        mMovieImg.setImageBitmap(bmp);
        mMovieLayout.setVisibility(View.VISIBLE);
    }

    private void pickFilenameFromGalleryMovie() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetMovieContent.launch("video/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            // 4: 動画選択
            startActivityForResult(intent, REQUEST_SELECT_MOVIE);
        }
    }

    private void pickPhotoFromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mGetPhotoContent.launch("image/*");
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // 3: 写真選択
            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        }
    }

    /**
     * On Android 13 and later no permission is checked: the image-only photo picker opens, or a
     * toast explains it is unavailable. Earlier versions open the gallery when
     * READ_EXTERNAL_STORAGE is granted and otherwise request it with code 0.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = getApplicationContext();
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
                photoPickerLauncherImage.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
                Toast.makeText(this, "この端末によるファイル選択(Photo Picker)はご利用できません。", Toast.LENGTH_SHORT).show();
            }
        } else {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                pickPhotoFromGallery();
            } else {
                // 0: 写真選択のための権限要求
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    /**
     * Code 0 continues the photo pick and code 1 the movie pick. A denial does nothing, and an
     * empty grantResults array, as delivered when the request is interrupted, is treated as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: // 写真
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickPhotoFromGallery();
                }
                break;
            case 1: // 動画
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFilenameFromGalleryMovie();
                }
                break;
        }
    }

    /**
     * Handles the ad screen return (code 10) and the legacy gallery picks (codes 3 and 4). For
     * picks, it reads the file path from the DATA column, stores it in the right slot and decodes
     * a scaled thumbnail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;

        // 10: 広告画面からの戻り
        if (requestCode == RESULT_KOUKOKU_CODE) {
            // OK marks the ad as done. The confirm views are refilled only when the input panel is
            // showing, as it is after the activity was rebuilt behind the ad.
            if (resultCode == RESULT_OK) {
                hasKoukokuFinished = true;
                if (mInputLayout.getVisibility() == View.VISIBLE) {
                    afterRecreateByKoukoku();
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                // Cancel returns to the input panel. hasKoukokuFinished stays false, so the next
                // confirm opens the ad again.
                mInputLayout.setVisibility(View.VISIBLE);
                mConfirmLayout.setVisibility(View.GONE);
            }
            return;
        }

        // Other request codes and any non-OK result end here without touching the slots.
        if (requestCode != REQUEST_SELECT_PHOTO && requestCode != REQUEST_SELECT_MOVIE) return;
        if (resultCode != RESULT_OK) return;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), null);
        } catch (Exception e) {
        }
        if (data == null && bitmap != null && bitmap.getByteCount() == 0)
            return;

        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = (data == null && bitmap.getByteCount() != 0) ? getContentResolver().query(null, columns, null, null, null)
                : getContentResolver().query(data.getData(), columns, null, null, null);
        cursor.moveToFirst();
        // The DATA column gives a file system path, which the decodes below and saveTempPhoto read
        // directly on these older versions.
        int column_index = cursor.getColumnIndex(columns[0]);
        // A movie always goes to slot 1, whatever selectedPhotoButtonNo holds.
        if (requestCode == REQUEST_SELECT_MOVIE) {
            mPhotoFilePath = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 1) {
            mPhotoFilePath = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 2) {
            mPhotoFilePath2 = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 3) {
            mPhotoFilePath3 = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 4) {
            mPhotoFilePath4 = cursor.getString(column_index);
        } else if (selectedPhotoButtonNo == 5) {
            mPhotoFilePath5 = cursor.getString(column_index);
        }
        cursor.close();

        if (requestCode == REQUEST_SELECT_MOVIE) {
            // Builds the mini-kind video thumbnail straight from the file path.
            bitmap = ThumbnailUtils.createVideoThumbnail(mPhotoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
            mIsMovie = true;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedPhotoButtonNo == 1 ? mPhotoFilePath : selectedPhotoButtonNo == 2 ? mPhotoFilePath2
                    : selectedPhotoButtonNo == 3 ? mPhotoFilePath3 : selectedPhotoButtonNo == 4 ? mPhotoFilePath4 : mPhotoFilePath5, options);
            // The height-to-width ratio keeps the aspect ratio when the bitmap is scaled to
            // thumbWidth.
            float imgScale = (float)options.outHeight / (float)options.outWidth;

            // The limits are in pixels, derived from dp. With density 3 and mWidth 1080: maxWidth
            // = 720, screen width minus 20dp = 1020, so thumbWidth = 720.
            int maxWidth = (int)Math.ceil((240.0f * mDensity));
            int thumbWidth = Math.min(maxWidth, mWidth - (int)Math.ceil((20.0f * mDensity)));
            int thumbHeight = (int)Math.ceil(thumbWidth * imgScale);

            options.inJustDecodeBounds = false;

            if (options.outWidth > thumbWidth) {
                // Integer division already floors. E.g. a 3000x2000 photo with thumbWidth 720 gets
                // inSampleSize 4, decodes at 750x500, and is scaled to 720x480.
                options.inSampleSize = (int)Math.floor(options.outWidth / thumbWidth);

                if (selectedPhotoButtonNo == 1) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
                } else if (selectedPhotoButtonNo == 2) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath2, options);
                } else if (selectedPhotoButtonNo == 3) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath3, options);
                } else if (selectedPhotoButtonNo == 4) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath4, options);
                } else if (selectedPhotoButtonNo == 5) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath5, options);
                }

                if (bitmap == null) {
                    showImageAlertDialog();
                    return;
                }

                // Scaling without filtering is cheaper but rougher; the result is exactly
                // thumbWidth by thumbHeight.
                bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
            } else {
                // Images no wider than thumbWidth are decoded at full size and not scaled.
                if (selectedPhotoButtonNo == 1) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath, options);
                } else if (selectedPhotoButtonNo == 2) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath2, options);
                } else if (selectedPhotoButtonNo == 3) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath3, options);
                } else if (selectedPhotoButtonNo == 4) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath4, options);
                } else if (selectedPhotoButtonNo == 5) {
                    bitmap = BitmapFactory.decodeFile(mPhotoFilePath5, options);
                }

                if (bitmap == null) {
                    showImageAlertDialog();
                    return;
                }
            }

            // A successful photo pick switches slot 1 handling back to photo mode.
            mIsMovie = false;
        }

        if (mIsMovie) {
            mMovieImg.setImageBitmap(bitmap);
            mMovieLayout.setVisibility(View.VISIBLE);
        } else {
            if (selectedPhotoButtonNo == 1) {
                mPhotoImg.setImageBitmap(bitmap);
                mThumbLayout.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 2) {
                mPhotoImg2.setImageBitmap(bitmap);
                mThumbLayout2.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 3) {
                mPhotoImg3.setImageBitmap(bitmap);
                mThumbLayout3.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 4) {
                mPhotoImg4.setImageBitmap(bitmap);
                mThumbLayout4.setVisibility(View.VISIBLE);
            } else if (selectedPhotoButtonNo == 5) {
                mPhotoImg5.setImageBitmap(bitmap);
                mThumbLayout5.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the form from the prize JSON. Each use flag shows an input section and its confirm
     * twin, each require flag switches both labels to required wording, and stored preferences
     * prefill contact fields; media mode, ads, surveys and extra texts are set up too. Null
     * content, or an id missing or below 0, returns before any view is changed.
     */
    private void initForm(String content) {
        if (content == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(content);
            // A missing id reads as -1, so only a JSON object with a non-negative id builds a
            // form.
            if (data.optInt("id", -1) < 0) {
                return;
            }

            mUse_gacha = data.optString("use_gacha", "");
            mGacha_id = data.optInt("gacha_id", -1);
            String imgName = data.optString("img_filename", "");
            // org.json's optString gives the text "null" for a JSON null, so both "null" and ""
            // mean no image.
            if (!"null".equals(imgName) && !"".equals(imgName)) {
                ImageView imgView = findViewById(R.id.prize_top_thumb);
                ImageManager iManager = new ImageManager(imgView);
                // The view and the URL PRIZE_THUMB_DIR plus the file name are handed to
                // ImageManager, and the row is shown right away.
                iManager.execute(new String[] {
                        SpAppURL.PRIZE_THUMB_DIR + imgName });
                findViewById(R.id.prize_top_thumb_layout).setVisibility(View.VISIBLE);
            }
            String appImgName1 = data.optString("app_img_filename1", "");
            if (!"null".equals(appImgName1) && !"".equals(appImgName1)) {
                ImageView imgView1 = findViewById(R.id.prize_cms_thumb1);
                ImageManager iManager1 = new ImageManager(imgView1);
                iManager1.execute(new String[] {
                        SpAppURL.PRIZE_THUMB_DIR + appImgName1 });
                findViewById(R.id.prize_cms_thumb_layout1).setVisibility(View.VISIBLE);
            }

            // 説明/リンクテキストエリア
            String descText = data.optString("viewtext", "");
            String linkUrl = data.optString("link_url", "");
            // The description area is shown when either the text or the link is present, and each
            // part is revealed on its own.
            if (!descText.equals("") || !linkUrl.equals("")) {

                if (!descText.equals("")) {
                    TextView tv_desc = findViewById(R.id.prize_desc);

                    tv_desc.setText(descText);
                    tv_desc.setVisibility(View.VISIBLE);
                }
                if (!linkUrl.equals("")) {
                    String linkLabel = data.optString("link_label", "");
                    // The URL and label are HTML-escaped so quotes or angle brackets cannot break
                    // the anchor markup. An empty label falls back to the URL as the visible text.
                    StringBuilder sb = new StringBuilder();
                    sb.append("<a href=\"");
                    sb.append(TextUtils.htmlEncode(linkUrl));
                    sb.append("\">");
                    if (linkLabel.equals("")) {
                        sb.append(TextUtils.htmlEncode(linkUrl));
                    } else {
                        sb.append(TextUtils.htmlEncode(linkLabel));
                    }
                    sb.append("</a>");

                    Spanned spanned;
                    // FROM_HTML_MODE_LEGACY on Android 7 and later matches what the one-argument
                    // form does on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spanned = Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned = Html.fromHtml(sb.toString());
                    }
                    TextView tv_link = findViewById(R.id.prize_link);
                    tv_link.setText(spanned);
                    // The custom movement method is given the analytics instance and the prize id
                    // before it is attached, so taps on the link go through it.
                    MutableLinkMovementMethod movementMethod = new MutableLinkMovementMethod();
                    movementMethod.setmAnalytics(mAnalytics);
                    movementMethod.setPrizeId(mPrize_id);
                    tv_link.setMovementMethod(movementMethod);
                    tv_link.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.prize_desc_layout).setVisibility(View.VISIBLE);
            }

            // タイトル（空欄の場合は非表示）
            String title = data.optString("title");
            if (!title.equals("")) {
                TextView tv_title = findViewById(R.id.prize_title);
                tv_title.setText(title);
                findViewById(R.id.prize_title_layout).setVisibility(View.VISIBLE);

                TextView tv_title_c = findViewById(R.id.prize_confirm_title);
                tv_title_c.setText(title);
                findViewById(R.id.prize_confirm_title_layout).setVisibility(View.VISIBLE);
            }

            SharedPreferences sp = SpAppPref.getPref(this);

            // 住所
            initSpinner_area();
            // initSpinner_area above runs whatever use_address says, because the confirm and send
            // handlers read the prefecture and city spinners even for prizes without an address.
            mUse_address = data.optInt("use_address", 0);
            if (mUse_address != 0) {
                // require_address is read only for a used address, so an unused address keeps
                // mRequire_address at 0.
                mRequire_address = data.optInt("require_address", 0);
                if (mRequire_address != 0) {
                    TextView tv = findViewById(R.id.prize_label_zipcode);
                    tv.setText(R.string.prize_zipcode_req);
                    tv = findViewById(R.id.prize_confirm_label_zipcode);
                    tv.setText(R.string.prize_zipcode_req);
                    tv = findViewById(R.id.prize_label_addr);
                    tv.setText(R.string.prize_addr_req);
                    tv = findViewById(R.id.prize_confirm_label_addr);
                    tv.setText(R.string.prize_addr_req);
                    EditText et = findViewById(R.id.prize_city_edit);
                    et.setHint(R.string.prize_addr_city_req);
                    et = findViewById(R.id.prize_town_edit);
                    et.setHint(R.string.prize_addr_town_req);
                }
                findViewById(R.id.prize_zip_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_zip_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_addr_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_addr_layout).setVisibility(View.VISIBLE);

                // SPに保存された値でテキストボックスを初期化
                {
                    // Each stored value prefills its box only when non-empty, so an empty
                    // preference leaves whatever the box held.
                    String def = sp.getString("ZIP_CODE", "");
                    if (!def.equals("")) {
                        mZipcodeText.setText(def);
                    }
                }
                {
                    String def = sp.getString("PREF_CODE", "");
                    if (!def.equals("")) {
                        // This overrides the position-46 default set by initSpinner_area. A stored
                        // code n selects position n - 1; e.g. "13" selects position 12.
                        int n = NumberUtils.parseIntSafely(def, 1);
                        mSpinner_pref.setSelection(n - 1);
                    }
                }
                {
                    String def = sp.getString("CITY", "");
                    if (!def.equals("")) {
                        mCityText.setText(def);
                    }
                }
                {
                    String def = sp.getString("TOWN", "");
                    if (!def.equals("")) {
                        mTownText.setText(def);
                    }
                }
                {
                    String def = sp.getString("ROOM", "");
                    if (!def.equals("")) {
                        mRoomText.setText(def);
                    }
                }
            }

            // 名前
            mUse_name = data.optInt("use_name", 0);
            // Name follows the same pattern: a required flag changes both labels, the rows are
            // shown, and USER_NAME prefills the box.
            if (mUse_name != 0) {
                mRequire_name = data.optInt("require_name", 0);
                if (mRequire_name != 0) {
                    TextView tv = findViewById(R.id.prize_label_name);
                    tv.setText(R.string.prize_name_req);
                    tv = findViewById(R.id.prize_confirm_label_name);
                    tv.setText(R.string.prize_name_req);
                }
                findViewById(R.id.prize_name_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_name_layout).setVisibility(View.VISIBLE);

                {
                    String def = sp.getString("USER_NAME", "");
                    if (!def.equals("")) {
                        mNameText.setText(def);
                    }
                }
            }

            // フリガナ
            mUse_furigana = data.optInt("use_furigana", 0);
            if (mUse_furigana != 0) {
                mRequire_furigana = data.optInt("require_furigana", 0);
                if (mRequire_furigana != 0) {
                    TextView tv = findViewById(R.id.prize_label_furigana);
                    tv.setText(R.string.prize_furigana_req);
                    tv = findViewById(R.id.prize_confirm_label_furigana);
                    tv.setText(R.string.prize_furigana_req);
                }
                findViewById(R.id.prize_furigana_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_furigana_layout).setVisibility(View.VISIBLE);

                {
                    String def = sp.getString("FURIGANA", "");
                    if (!def.equals("")) {
                        mFuriganaText.setText(def);
                    }
                }
            }

            // ニックネーム
            mUse_nickname = data.optInt("use_nickname", 0);
            if (mUse_nickname != 0) {
                mRequire_nickname = data.optInt("require_nickname", 0);
                if (mRequire_nickname != 0) {
                    TextView tv = findViewById(R.id.prize_label_nickname);
                    tv.setText(R.string.prize_nickname_req);
                    tv = findViewById(R.id.prize_confirm_label_nickname);
                    tv.setText(R.string.prize_nickname_req);
                }
                findViewById(R.id.prize_nickname_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_nickname_layout).setVisibility(View.VISIBLE);

                {
                    String def = sp.getString("CONTRIBUTION_NAME", "");
                    if (!def.equals("")) {
                        mNicknameText.setText(def);
                    }
                }
            }

            // 年齢
            mUse_age = data.optInt("use_age", 0);
            // The age spinner is built only here. That is why every other reader null-checks
            // mSpinner_age or checks use_age first.
            if (mUse_age != 0) {
                mRequire_age = data.optInt("require_age", 0);
                if (mRequire_age != 0) {
                    TextView tv = findViewById(R.id.prize_label_age);
                    tv.setText(R.string.prize_age_req);
                    tv = findViewById(R.id.prize_confirm_label_age);
                    tv.setText(R.string.prize_age_req);
                }
                initSpinner_age();
                findViewById(R.id.prize_age_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_age_layout).setVisibility(View.VISIBLE);
            }

            // 男女
            mUse_sex = data.optInt("use_sex", 0);
            // The gender spinner is likewise built only for a used field, and initSpinner_gender
            // preselects the stored GENDER_KEY.
            if (mUse_sex != 0) {
                mRequire_sex = data.optInt("require_sex", 0);
                if (mRequire_sex != 0) {
                    TextView tv = findViewById(R.id.prize_label_gender);
                    tv.setText(R.string.prize_gender_req);
                    tv = findViewById(R.id.prize_confirm_label_gender);
                    tv.setText(R.string.prize_gender_req);
                }
                initSpinner_gender();
                findViewById(R.id.prize_gender_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_gender_layout).setVisibility(View.VISIBLE);
            }

            // メールアドレス
            mUse_mailaddress = data.optInt("use_mailaddress", 0);
            if (mUse_mailaddress != 0) {
                mRequire_mailaddress = data.optInt("require_mailaddress", 0);
                if (mRequire_mailaddress != 0) {
                    TextView tv = findViewById(R.id.prize_label_mail);
                    tv.setText(R.string.prize_mail_req);
                    tv = findViewById(R.id.prize_confirm_label_mail);
                    tv.setText(R.string.prize_mail_req);
                }
                findViewById(R.id.prize_mail_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_mail_layout).setVisibility(View.VISIBLE);

                {
                    String def = sp.getString("MAIL", "");
                    if (!def.equals("")) {
                        mMailText.setText(def);
                    }
                }
            }

            // 電話番号
            mUse_tel = data.optInt("use_tel", 0);
            if (mUse_tel != 0) {
                mRequire_tel = data.optInt("require_tel", 0);
                if (mRequire_tel != 0) {
                    TextView tv = findViewById(R.id.prize_label_tel);
                    tv.setText(R.string.prize_tel_req);
                    tv = findViewById(R.id.prize_confirm_label_tel);
                    tv.setText(R.string.prize_tel_req);
                }
                findViewById(R.id.prize_tel_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_tel_layout).setVisibility(View.VISIBLE);

                {
                    String def = sp.getString("TEL", "");
                    if (!def.equals("")) {
                        mTelText.setText(def);
                    }
                }
            }

            // 血液型
            mUse_blood = data.optInt("use_blood", 0);
            if (mUse_blood != 0) {
                mRequire_blood = data.optInt("require_blood", 0);
                if (mRequire_blood != 0) {
                    TextView tv = findViewById(R.id.prize_label_blood);
                    tv.setText(R.string.prize_blood_req);
                    tv = findViewById(R.id.prize_confirm_label_blood);
                    tv.setText(R.string.prize_blood_req);
                }
                initSpinner_blood();
                findViewById(R.id.prize_blood_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_blood_layout).setVisibility(View.VISIBLE);
            }

            // キーワード
            mUse_keyword = data.optInt("use_keyword", 0);
            if (mUse_keyword != 0) {
                // The title defaults to "キーワード". Unlike the other fields, the keyword label always
                // gets a suffix: （必須） when required, （任意） otherwise.
                mKeywordTitle = data.optString("keyword_title", "キーワード");
                mRequire_keyword = data.optInt("require_keyword", 0);
                if (mRequire_keyword != 0) {
                    TextView tv = findViewById(R.id.prize_label_keyword);
                    tv.setText(mKeywordTitle + "（必須）");
                    tv = findViewById(R.id.prize_confirm_label_keyword);
                    tv.setText(mKeywordTitle + "（必須）");
                } else {
                    TextView tv = findViewById(R.id.prize_label_keyword);
                    tv.setText(mKeywordTitle + "（任意）");
                    tv = findViewById(R.id.prize_confirm_label_keyword);
                    tv.setText(mKeywordTitle + "（任意）");
                }

                findViewById(R.id.prize_keyword_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_keyword_layout).setVisibility(View.VISIBLE);
            }

            // プレゼント選択
            mUse_present = data.optInt("use_present", 0);
            if (mUse_present != 0) {
                // The present label gets (必須) or (任意) and appears in both panels; the
                // required-present message quotes this same text.
                String pt = JSONUtils.optString(data, "present_name", "");
                mRequire_present = data.optInt("require_present", 0);
                if (mRequire_present != 0) {
                    pt += "(必須)";
                } else {
                    pt += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_present_text);
                tv.setText(pt);
                tv = findViewById(R.id.prize_confirm_present_text);
                tv.setText(pt);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                // getJSONArray throws JSONException when "present" is missing or not an array. The
                // catch at the end then skips every section set up after this one, including the
                // buttons.
                JSONArray presents = data.getJSONArray("present");
                for (int idx = 0; idx < presents.length(); idx++) {
                    JSONObject present = (JSONObject) presents.get(idx);
                    String id = JSONUtils.optString(present, "present_no");
                    // Entries without a present_no are left out, so spinner positions follow the
                    // remaining entries after the blank position 0.
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(present, "present_name");
                        idList.add(id);
                        nameList.add(name);
                    }
                }
                initSpinner_present(idList, nameList);
                findViewById(R.id.prize_present_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_present_layout).setVisibility(View.VISIBLE);
            }

            // アンケート選択
            mUse_survey = data.optInt("use_survey", 0);
            // Survey block 1 reads its title, required flag and items, then builds matching input
            // and confirm views.
            if (mUse_survey != 0) {
                String st = JSONUtils.optString(data, "survey_title", "");
                mRequire_survey = data.optInt("require_survey", 0);
                if (mRequire_survey != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_survey_title);
                tv.setText(st);
                tv = findViewById(R.id.prize_confirm_survey_title);
                tv.setText(st);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                // A missing "survey" array throws here, with the same effect as a missing present
                // list.
                JSONArray surveys = data.getJSONArray("survey");
                for (int idx = 0; idx < surveys.length(); idx++) {
                    JSONObject survey = (JSONObject) surveys.get(idx);
                    // Items without a survey_no are dropped. survey_type "0" makes a checkbox, and
                    // any other value makes a text box.
                    String id = JSONUtils.optString(survey, "survey_no");
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(survey, "survey_name");
                        String type = JSONUtils.optString(survey, "survey_type");
                        idList.add(id);
                        nameList.add(name);
                        typeList.add(type);
                    }
                }
                createSurveyLayout(idList, nameList, typeList, 1);
                findViewById(R.id.prize_survey_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout).setVisibility(View.VISIBLE);
            }

            // アンケート選択2
            mUse_survey2 = data.optInt("use_survey2", 0);
            // Blocks 2 to 5 repeat block 1 with their own key suffixes and layouts, and
            // createSurveyLayout keeps their lists apart by index.
            if (mUse_survey2 != 0) {
                String st = JSONUtils.optString(data, "survey_title2", "");
                mRequire_survey2 = data.optInt("require_survey2", 0);
                if (mRequire_survey2 != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_survey_title2);
                tv.setText(st);
                tv = findViewById(R.id.prize_confirm_survey_title2);
                tv.setText(st);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                JSONArray surveys = data.getJSONArray("survey2");
                for (int idx = 0; idx < surveys.length(); idx++) {
                    JSONObject survey = (JSONObject) surveys.get(idx);
                    String id = JSONUtils.optString(survey, "survey_no");
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(survey, "survey_name");
                        String type = JSONUtils.optString(survey, "survey_type");
                        idList.add(id);
                        nameList.add(name);
                        typeList.add(type);
                    }
                }
                createSurveyLayout(idList, nameList, typeList, 2);
                findViewById(R.id.prize_survey_layout2).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout2).setVisibility(View.VISIBLE);
            }

            // アンケート選択3
            mUse_survey3 = data.optInt("use_survey3", 0);
            if (mUse_survey3 != 0) {
                String st = JSONUtils.optString(data, "survey_title3", "");
                mRequire_survey3 = data.optInt("require_survey3", 0);
                if (mRequire_survey3 != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_survey_title3);
                tv.setText(st);
                tv = findViewById(R.id.prize_confirm_survey_title3);
                tv.setText(st);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                JSONArray surveys = data.getJSONArray("survey3");
                for (int idx = 0; idx < surveys.length(); idx++) {
                    JSONObject survey = (JSONObject) surveys.get(idx);
                    String id = JSONUtils.optString(survey, "survey_no");
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(survey, "survey_name");
                        String type = JSONUtils.optString(survey, "survey_type");
                        idList.add(id);
                        nameList.add(name);
                        typeList.add(type);
                    }
                }
                createSurveyLayout(idList, nameList, typeList, 3);
                findViewById(R.id.prize_survey_layout3).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout3).setVisibility(View.VISIBLE);
            }

            // アンケート選択4
            mUse_survey4 = data.optInt("use_survey4", 0);
            if (mUse_survey4 != 0) {
                String st = JSONUtils.optString(data, "survey_title4", "");
                mRequire_survey4 = data.optInt("require_survey4", 0);
                if (mRequire_survey4 != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_survey_title4);
                tv.setText(st);
                tv = findViewById(R.id.prize_confirm_survey_title4);
                tv.setText(st);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                JSONArray surveys = data.getJSONArray("survey4");
                for (int idx = 0; idx < surveys.length(); idx++) {
                    JSONObject survey = (JSONObject) surveys.get(idx);
                    String id = JSONUtils.optString(survey, "survey_no");
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(survey, "survey_name");
                        String type = JSONUtils.optString(survey, "survey_type");
                        idList.add(id);
                        nameList.add(name);
                        typeList.add(type);
                    }
                }
                createSurveyLayout(idList, nameList, typeList, 4);
                findViewById(R.id.prize_survey_layout4).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout4).setVisibility(View.VISIBLE);
            }

            // アンケート選択5
            mUse_survey5 = data.optInt("use_survey5", 0);
            if (mUse_survey5 != 0) {
                String st = JSONUtils.optString(data, "survey_title5", "");
                mRequire_survey5 = data.optInt("require_survey5", 0);
                if (mRequire_survey5 != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_survey_title5);
                tv.setText(st);
                tv = findViewById(R.id.prize_confirm_survey_title5);
                tv.setText(st);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                JSONArray surveys = data.getJSONArray("survey5");
                for (int idx = 0; idx < surveys.length(); idx++) {
                    JSONObject survey = (JSONObject) surveys.get(idx);
                    String id = JSONUtils.optString(survey, "survey_no");
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(survey, "survey_name");
                        String type = JSONUtils.optString(survey, "survey_type");
                        idList.add(id);
                        nameList.add(name);
                        typeList.add(type);
                    }
                }
                createSurveyLayout(idList, nameList, typeList, 5);
                findViewById(R.id.prize_survey_layout5).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout5).setVisibility(View.VISIBLE);
            }

            ArrayList<HashMap<String, ArrayList<?>>> list = new ArrayList<HashMap<String, ArrayList<?>>>();
            HashMap<String, ArrayList<?>> m;
            m = new HashMap<String, ArrayList<?>>();
            m.put("check", mSurveyCheckBoxList);
            m.put("text", mSurveyTextList);
            list.add(m);
            m.put("check", mSurveyCheckBoxList2);
            m.put("text", mSurveyTextList2);
            list.add(m);
            m.put("check", mSurveyCheckBoxList3);
            m.put("text", mSurveyTextList3);
            list.add(m);
            m.put("check", mSurveyCheckBoxList4);
            m.put("text", mSurveyTextList4);
            list.add(m);
            m.put("check", mSurveyCheckBoxList5);
            m.put("text", mSurveyTextList5);
            list.add(m);

            //カスタムアンケート
            mSurveyList = new SurveyList(this, data
                    , customSurveyInputBase, customSurveyConfirmBase, mDensity);

            // SurveyList reads its own keys from the same JSON. Its two containers are shown only
            // when it reports use.
            if (mSurveyList.getUse()) {
                customSurveyInputBase.setVisibility(View.VISIBLE);
                customSurveyConfirmBase.setVisibility(View.VISIBLE);
            }


            // 感想
            mUse_impression = data.optInt("use_impression", 0);
            // The impression label gets (必須) or (任意) and is shown in both panels; the text box
            // itself was bound in onCreate.
            if (mUse_impression != 0) {
                String it = JSONUtils.optString(data, "impression_title", "");
                mRequire_impression = data.optInt("require_impression", 0);
                if (mRequire_impression != 0) {
                    it += "(必須)";
                } else {
                    it += "(任意)";
                }
                TextView tv = findViewById(R.id.prize_impression_text);
                tv.setText(it);
                tv = findViewById(R.id.prize_confirm_impression_text);
                tv.setText(it);

                findViewById(R.id.prize_impression_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_impression_layout).setVisibility(View.VISIBLE);
            }

            // 写真
            mUse_pic = data.optInt("use_pic", 0);
            // Photo mode always shows slot 1 and shows slots 2 to 5 by their own flags; movie mode
            // shows only the movie block. Any other value leaves both hidden, and the
            // required-media checks never fire.
            if (mUse_pic == 1) {
                mRequire_pic = data.optInt("require_pic", 0);
                String picTitle = "写真";
                if (mRequire_pic != 0) {
                    picTitle += "（必須）";
                }
                // pic_note is appended after the optional （必須）, e.g. required with note "X" gives
                // "写真（必須）X".
                picTitle += data.optString("pic_note", "");
                TextView textView = findViewById(R.id.prize_label_photo);
                textView.setText(picTitle);
                textView = findViewById(R.id.prize_confirm_label_photo);
                textView.setText(picTitle);

                findViewById(R.id.prize_photo_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_photo_btn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_photo_layout).setVisibility(View.VISIBLE);
                mUse_pic2 = data.optInt("use_pic2", 0);
                if (mUse_pic2 != 0) {
                    findViewById(R.id.prize_photo_layout2).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_photo_btn_layout2).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_confirm_photo_layout2).setVisibility(View.VISIBLE);
                }
                mUse_pic3 = data.optInt("use_pic3", 0);
                if (mUse_pic3 != 0) {
                    findViewById(R.id.prize_photo_layout3).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_photo_btn_layout3).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_confirm_photo_layout3).setVisibility(View.VISIBLE);
                }
                mUse_pic4 = data.optInt("use_pic4", 0);
                if (mUse_pic4 != 0) {
                    findViewById(R.id.prize_photo_layout4).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_photo_btn_layout4).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_confirm_photo_layout4).setVisibility(View.VISIBLE);
                }
                mUse_pic5 = data.optInt("use_pic5", 0);
                if (mUse_pic5 != 0) {
                    findViewById(R.id.prize_photo_layout5).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_photo_btn_layout5).setVisibility(View.VISIBLE);
                    findViewById(R.id.prize_confirm_photo_layout5).setVisibility(View.VISIBLE);
                }
            } else if (mUse_pic == 2) {
                // 動画
                mRequire_pic = data.optInt("require_pic", 0);
                String movieTitle = "動画";
                if (mRequire_pic != 0) {
                    movieTitle += "（必須）";
                }
                movieTitle += data.optString("pic_note", "");
                TextView textView = findViewById(R.id.prize_label_movie);
                textView.setText(movieTitle);
                textView = findViewById(R.id.prize_confirm_label_movie);
                textView.setText(movieTitle);

                findViewById(R.id.prize_movie_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_movie_btn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_movie_layout).setVisibility(View.VISIBLE);

            }

            // The action buttons are shown only here, so a JSONException anywhere above leaves
            // them hidden.
            findViewById(R.id.prize_btn_layout).setVisibility(View.VISIBLE);

            // 広告設定
            mUseKoukoku = data.optString("use_koukoku", "0");
            mKoukokuTiming = data.optString("koukoku_timing", "0");

            // The ad notice appears exactly when the confirm button will open the ad.
            if (("2".equals(mUseKoukoku))
                    && ("0".equals(mKoukokuTiming))) {
                TextView textView = findViewById(R.id.prize_koukoku);
                textView.setVisibility(View.VISIBLE);
            }

            // フリーテキスト
            String free_text_flag = data.optString("use_free_text", "0");
            if ("1".equals(free_text_flag)) { // 使用する
                TextView tv = findViewById(R.id.prize_free_text);
                tv.setVisibility(View.VISIBLE);
                tv.setText(data.optString("free_text", ""));
            }
        } catch (JSONException e) {
            // JSON errors are only logged. Sections set up before the error stay visible, and the
            // ones after stay hidden.
            Log.e("PrizeFormActivity", e.getMessage(), e);
        }
    }

    /**
     * 任意アンケートのUI選択画面を生成する
     *
     * @param surveyControlTagList  フォーム識別子リスト
     * @param surveyQuestionList    フォーム質問リスト
     * @param surveyInputTypeList   フォーム入力タイプ(0:チェックボックス, ほか:テキスト入力)リスト
     * @param surveyIndex           該当アンケート
     */
    private void createSurveyLayout(
            ArrayList<String> surveyControlTagList,
            ArrayList<String> surveyQuestionList,
            ArrayList<String> surveyInputTypeList,
            int surveyIndex) {

        // 該当アンケート変数の初期化
        LinearLayout surveyFormLayout = null;        // フォーム選択用フォルダ
        // Both containers stay null until a valid block index picks them.
        LinearLayout surveyFormLayout_confirm = null;// フォーム確認用フォルダ

        // Fresh input and confirm lists are created for the chosen block, and the loop below fills
        // both from the same items.
        if(surveyIndex == 1) {
            // チェックボックス用リスト
            mSurveyCheckBoxList = new ArrayList<CheckBox>();
            mSurveyTextList = new ArrayList<EditText>();
            mSurveyCheckBoxList_confirm = new ArrayList<>();
            mSurveyTextList_confirm = new ArrayList<>();
            surveyFormLayout = findViewById(R.id.prize_survey_list_layout);
            surveyFormLayout_confirm = findViewById(R.id.prize_confirm_survey_list_layout);
        }
        else if(surveyIndex == 2) {
            // チェックボックス用リスト
            mSurveyCheckBoxList2 = new ArrayList<CheckBox>();
            mSurveyTextList2 = new ArrayList<EditText>();
            mSurveyCheckBoxList_confirm2 = new ArrayList<>();
            mSurveyTextList_confirm2 = new ArrayList<>();
            surveyFormLayout = findViewById(R.id.prize_survey_list_layout2);
            surveyFormLayout_confirm = findViewById(R.id.prize_confirm_survey_list_layout2);
        }
        else if(surveyIndex == 3) {
            // チェックボックス用リスト
            mSurveyCheckBoxList3 = new ArrayList<CheckBox>();
            mSurveyTextList3 = new ArrayList<EditText>();
            mSurveyCheckBoxList_confirm3 = new ArrayList<>();
            mSurveyTextList_confirm3 = new ArrayList<>();
            surveyFormLayout = findViewById(R.id.prize_survey_list_layout3);
            surveyFormLayout_confirm = findViewById(R.id.prize_confirm_survey_list_layout3);
        }
        else if(surveyIndex == 4) {
            // チェックボックス用リスト
            mSurveyCheckBoxList4 = new ArrayList<CheckBox>();
            mSurveyTextList4 = new ArrayList<EditText>();
            mSurveyCheckBoxList_confirm4 = new ArrayList<>();
            mSurveyTextList_confirm4 = new ArrayList<>();
            surveyFormLayout = findViewById(R.id.prize_survey_list_layout4);
            surveyFormLayout_confirm = findViewById(R.id.prize_confirm_survey_list_layout4);
        }
        else if(surveyIndex == 5) {
            // チェックボックス用リスト
            mSurveyCheckBoxList5 = new ArrayList<CheckBox>();
            mSurveyTextList5 = new ArrayList<EditText>();
            mSurveyCheckBoxList_confirm5 = new ArrayList<>();
            mSurveyTextList_confirm5 = new ArrayList<>();
            surveyFormLayout = findViewById(R.id.prize_survey_list_layout5);
            surveyFormLayout_confirm = findViewById(R.id.prize_confirm_survey_list_layout5);
        }
        else {
            // アンケートインデックスエラーの場合、処理なし
            return;
        }

        // リスト生成
        for (int i = 0; i < surveyControlTagList.size(); i++) {
            // Items are taken by index from the three parallel lists, so all three must have the
            // same length; "0" selects a checkbox, anything else a text question.
            if (surveyInputTypeList.get(i).equals("0")) {
                // チェックボックス
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(surveyQuestionList.get(i));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // The tag is the survey_no, and the same tag is set on the confirm twin.
                // Mirroring, saved-state keys and the s_id sent all depend on it.
                checkBox.setTag(surveyControlTagList.get(i));

                // LayoutParams
                LinearLayout.LayoutParams checkBoxLayoutParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // 8dp top margin rounded up to pixels, e.g. density 2.625 gives 21 px.
                checkBoxLayoutParams.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);

                // フォルダへレイアウト追加
                surveyFormLayout.addView(checkBox, checkBoxLayoutParams);

                // リストへ追加
                if(surveyIndex == 1) {
                    mSurveyCheckBoxList.add(checkBox);
                }
                else if(surveyIndex == 2){
                    mSurveyCheckBoxList2.add(checkBox);
                }
                else if(surveyIndex == 3){
                    mSurveyCheckBoxList3.add(checkBox);
                }
                else if(surveyIndex == 4){
                    mSurveyCheckBoxList4.add(checkBox);
                }
                else if(surveyIndex == 5){
                    mSurveyCheckBoxList5.add(checkBox);
                }

                // 確認用
                CheckBox checkBox_confirm = new CheckBox(this);
                checkBox_confirm.setText(surveyQuestionList.get(i));
                checkBox_confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                checkBox_confirm.setTag(surveyControlTagList.get(i));
                // The confirm checkbox is disabled, so it shows the answer but cannot be toggled.
                checkBox_confirm.setEnabled(false);
                // LayoutParams
                LinearLayout.LayoutParams checkBoxLayoutParams_confirm
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                checkBoxLayoutParams_confirm.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);
                // フォルダへレイアウト追加
                surveyFormLayout_confirm.addView(checkBox_confirm, checkBoxLayoutParams_confirm);
                // リストへ追加
                if(surveyIndex == 1) {
                    mSurveyCheckBoxList_confirm.add(checkBox_confirm);
                }
                else if(surveyIndex == 2){
                    mSurveyCheckBoxList_confirm2.add(checkBox_confirm);
                }
                else if(surveyIndex == 3){
                    mSurveyCheckBoxList_confirm3.add(checkBox_confirm);
                }
                else if(surveyIndex == 4){
                    mSurveyCheckBoxList_confirm4.add(checkBox_confirm);
                }
                else if(surveyIndex == 5){
                    mSurveyCheckBoxList_confirm5.add(checkBox_confirm);
                }
            }
            else {
                // テキストエリア
                // 質問項目テキスト
                TextView textView = new TextView(this);
                textView.setText(surveyQuestionList.get(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setTextColor(Color.rgb(51, 51, 51));

                // LayoutParams
                LinearLayout.LayoutParams textViewLayoutParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textViewLayoutParams.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);

                // フォルダへレイアウト追加
                surveyFormLayout.addView(textView, textViewLayoutParams);

                // エディットテキスト
                EditText editText = new EditText(this);
                // Multi-line text input; the box has a fixed 120dp height, and the text starts at
                // the top.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setBackgroundResource(R.drawable.edit_text_frame);

                // パディング
                int px = (int) Math.ceil(4 * mDensity) ;
                // 4dp padding rounded up, e.g. density 3 gives 12 px. The same value pads the
                // confirm answer view.
                editText.setPadding(px,px,px,px);

                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                editText.setGravity(Gravity.TOP);

                editText.setTag(surveyControlTagList.get(i));

                // LayoutParams
                LinearLayout.LayoutParams editTextLayoutParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (120 * mDensity));

                editTextLayoutParams.setMargins(0, (int) Math.ceil(4 * mDensity), 0, 0);

                // フォルダへレイアウト追加
                surveyFormLayout.addView(editText, editTextLayoutParams);

                // リストへ追加
                if(surveyIndex == 1) {
                    mSurveyTextList.add(editText);
                }
                else if(surveyIndex == 2){
                    mSurveyTextList2.add(editText);
                }
                else if(surveyIndex == 3){
                    mSurveyTextList3.add(editText);
                }
                else if(surveyIndex == 4){
                    mSurveyTextList4.add(editText);
                }
                else if(surveyIndex == 5){
                    mSurveyTextList5.add(editText);
                }

                // 確認用
                // 質問項目テキスト
                TextView textView_confirm = new TextView(this);
                textView_confirm.setText(surveyQuestionList.get(i));
                textView_confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView_confirm.setTextColor(Color.rgb(51, 51, 51));

                // LayoutParams
                LinearLayout.LayoutParams textViewLayoutParams_confirm
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textViewLayoutParams_confirm.setMargins(0, (int) Math.ceil(8 * mDensity), 0, 0);

                // フォルダへレイアウト追加
                surveyFormLayout_confirm.addView(textView_confirm, textViewLayoutParams_confirm);

                // 入力内容表示用テキスト
                TextView answerText_confirm = new TextView(this);
                // The confirm answer has the same size and padding as the input box, in a
                // different frame.
                answerText_confirm.setBackgroundResource(R.drawable.edit_text_frame_2);

                // パディング
                answerText_confirm.setPadding(px,px,px,px);

                answerText_confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                answerText_confirm.setGravity(Gravity.TOP | Gravity.LEFT);
                answerText_confirm.setTag(surveyControlTagList.get(i));

                // LayoutParams
                LinearLayout.LayoutParams answerTextLayoutParams_confirm
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (120 * mDensity));

                answerTextLayoutParams_confirm.setMargins(0, (int) Math.ceil(4 * mDensity), 0, 0);

                // フォルダへレイアウト追加
                surveyFormLayout_confirm.addView(answerText_confirm, answerTextLayoutParams_confirm);

                // リストへ追加
                if(surveyIndex == 1) {
                    mSurveyTextList_confirm.add(answerText_confirm);
                }
                else if(surveyIndex == 2){
                    mSurveyTextList_confirm2.add(answerText_confirm);
                }
                else if(surveyIndex == 3){
                    mSurveyTextList_confirm3.add(answerText_confirm);
                }
                else if(surveyIndex == 4){
                    mSurveyTextList_confirm4.add(answerText_confirm);
                }
                else if(surveyIndex == 5){
                    mSurveyTextList_confirm5.add(answerText_confirm);
                }
            }
        }
    }

    /**
     * プレゼントスピナー生成
     *
     * @param keyList   プレゼントキーリスト
     * @param titleList プレゼント名リスト
     */
    private void initSpinner_present(ArrayList<String> keyList, ArrayList<String> titleList) {
        // Position 0 is a blank pair, so an untouched spinner yields an empty key and label, which
        // the required check treats as missing.
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // プレゼントリスト生成
        for (int i = 0; i < keyList.size(); i++) {
            // Keys and names are paired by index, so the two lists must be the same length.
            adapter.add(new KeyValuePair(keyList.get(i), titleList.get(i)));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_present = findViewById(R.id.prize_present_sp);
        mSpinner_present.setAdapter(adapter);
        mSpinner_present.setSelection(0);

        // アイテムを選択したイベントを処理するリスナーオブジェクトを生成
        mSpinner_present.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //　アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            //　アイテムが選択されなかった
            public void onNothingSelected(AdapterView<?> parent) {
                //　何もしない
            }
        });
    }

    /**
     * 血液型スピナー生成
     */
    private void initSpinner_blood() {
        // Blank first entry, then the four blood types in BLOOD_LIST order, with nothing
        // preselected.
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // タイトル生成
        for (int i = 0; i < BLOOD_LIST.length; i++) {
            adapter.add(new KeyValuePair(BLOOD_LIST_KEY[i], BLOOD_LIST[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_blood = findViewById(R.id.prize_blood_sp);
        mSpinner_blood.setAdapter(adapter);
        mSpinner_blood.setSelection(0);

        // アイテムを選択したイベントを処理するリスナーオブジェクトを生成
        mSpinner_blood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //　アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            //　アイテムが選択されなかった
            public void onNothingSelected(AdapterView<?> parent) {
                //　何もしない
            }
        });
    }

    /**
     * 性別スピナー生成
     */
    private void initSpinner_gender() {
        // Blank first entry, then the three genders. A stored GENDER_KEY preselects its row
        // through the +1 offset.
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // タイトル生成
        for (int i = 0; i < GENDER_LIST.length; i++) {
            adapter.add(new KeyValuePair(GENDER_LIST_KEY[i], GENDER_LIST[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = findViewById(R.id.prize_gender_sp);
        mSpinner_gender.setAdapter(adapter);


        SharedPreferences pref = SpAppPref.getPref(this);
        String key = pref.getString("GENDER_KEY", "");

        if (!StringUtils.isEmptyTrm(key)) {
            mSpinner_gender.setSelection(Integer.parseInt(key) + 1);
        } else {
            mSpinner_gender.setSelection(0);
        }


        // アイテムを選択したイベントを処理するリスナーオブジェクトを生成
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //　アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            //　アイテムが選択されなかった
            public void onNothingSelected(AdapterView<?> parent) {
                //　何もしない
            }
        });
    }

    /**
     * 年齢スピナー生成
     */
    private void initSpinner_age() {
        // Positions run from the blank pair at 0, then ages 0 to 125 with key "N" and label "N歳".
        // A stored AGE n selects position n + 1; e.g. "30" selects position 31.
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // タイトル生成
        for (int i = 0; i < MAX_AGE_SPINNER; i++) {
            String age = String.valueOf(i);

            adapter.add(new KeyValuePair(age, age + "歳"));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age = findViewById(R.id.prize_age_sp);
        mSpinner_age.setAdapter(adapter);

        SharedPreferences pref = SpAppPref.getPref(this);
        String key = pref.getString("AGE", "");

        if (!StringUtils.isEmptyTrm(key)) {
            mSpinner_age.setSelection(Integer.parseInt(key) + 1);
        } else {
            mSpinner_age.setSelection(0);
        }

        // アイテムを選択したイベントを処理するリスナーオブジェクトを生成
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //　アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            //　アイテムが選択されなかった
            public void onNothingSelected(AdapterView<?> parent) {
                //　何もしない
            }
        });

    }

    /**
     * エリアスピナー生成
     */
    private void initSpinner_area() {
        // 都道府県エリアリスト生成
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // エリアリスト生成
        for (int i = 0; i < mPrefList.size(); i++) {
            // Each {code, name} record becomes one pair in list order, so position 46 is the 47th
            // record. The method ends by selecting position 46, which makes the city spinner the
            // default city input.
            String[] item = mPrefList.get(i);
            adapter.add(new KeyValuePair(item[0], item[1]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //　スピナオブジェクトにアダプタを設定する
        mSpinner_pref.setAdapter(adapter);

        // アイテムを選択したイベントを処理するリスナーオブジェクトを生成
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //　アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 46 clears and hides the typed city and shows the spinner. Other
                // positions hide the spinner, reset it to the placeholder and show the text box.
                if (position == 46) {
                    // インデックス46の場合は市町村スピナーで選択する
                    mCityText.setText("");
                    mCityText.setVisibility(View.GONE);
                    mSpinner_city.setVisibility(View.VISIBLE);

                } else {
                    // それ以外は直接入力
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }
            }

            //　アイテムが選択されなかった
            public void onNothingSelected(AdapterView<?> parent) {
                //　何もしない
            }
        });

        // 市町村のリスト化
        PairAdapter cityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // The placeholder pair has an empty key and the label "市町村", which the confirm button
        // recognises as no city chosen.
        cityAdapter.add(new KeyValuePair("", "市町村"));

        int spinnerIdx = 0;

        // The city list may be null if it was never loaded, and the spinner then holds only the
        // placeholder.
        mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();

        SharedPreferences pref = SpAppPref.getPref(this);
        String cityCode = pref.getString("CITY_CODE", "");

        // 市町村一覧ある場合、インデックス生成
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                String[] item = mCityList.get(i);
                KeyValuePair pair = new KeyValuePair(item[0], item[1]);
                cityAdapter.add(pair);

                // A stored CITY_CODE selects the row with that code. With no match the placeholder
                // stays selected, and with duplicates the last match wins.
                if (cityCode.equals(item[0]))
                    spinnerIdx = cityAdapter.getPosition(pair);
            }
        }

        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //　スピナオブジェクトにアダプタを設定する
        mSpinner_city.setAdapter(cityAdapter);

        //　スピナにアイテムを選択させる
        mSpinner_city.setSelection(spinnerIdx);

        // アイテムを選択したイベントを処理するリスナーオブジェクトを生成
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //　アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            //　アイテムが選択されなかった
            public void onNothingSelected(AdapterView<?> parent) {
                //　何もしない
            }
        });

        // インデックス46を初期値とする
        mSpinner_pref.setSelection(46);
    }

    /**
     * すべてのデータを白紙に戻す
     */

    private void clearData() {

        // 指定画像等
        mPhotoImg.setImageBitmap(null);
        mThumbLayout.setVisibility(View.GONE);
        // Paths become "" rather than null. Every check treats both as empty, but onResume's
        // null-only test still passes "" on to reCreateThumb.
        mPhotoFilePath = "";
        mPhotoFileUri = null;

        mPhotoImg2.setImageBitmap(null);
        mThumbLayout2.setVisibility(View.GONE);
        mPhotoFilePath2 = "";
        mPhotoFileUri2 = null;

        mPhotoImg3.setImageBitmap(null);
        mThumbLayout3.setVisibility(View.GONE);
        mPhotoFilePath3 = "";
        mPhotoFileUri3 = null;

        mPhotoImg4.setImageBitmap(null);
        mThumbLayout4.setVisibility(View.GONE);
        mPhotoFilePath4 = "";
        mPhotoFileUri4 = null;

        mPhotoImg5.setImageBitmap(null);
        mThumbLayout5.setVisibility(View.GONE);
        mPhotoFilePath5 = "";
        mPhotoFileUri5 = null;

        // The movie shares slot 1's path and URI, which were cleared above, so only its image and
        // row are reset here.
        mMovieImg.setImageBitmap(null);
        mMovieLayout.setVisibility(View.GONE);

        // 連絡先・氏名
        mMailText.setText("");
        mTelText.setText("");
        mNameText.setText("");
        mFuriganaText.setText("");
        mNicknameText.setText("");

        mZipcodeText.setText("");

        // 都道府県
        mSpinner_pref.setSelection(46);

        // 市町村
        mSpinner_city.setSelection(0);

        // 市町村（直接入力）
        mCityText.setText("");

        // 町名
        mTownText.setText("");
        // 部屋名
        mRoomText.setText("");
        // キーワード
        mKeywordText.setText("");
        // 血液型
        if (mSpinner_blood != null)
            mSpinner_blood.setSelection(0);
        // 性別
        if (mSpinner_gender != null)
            mSpinner_gender.setSelection(0);
        // 年齢
        if (mSpinner_age != null)
            mSpinner_age.setSelection(0);
        // 感想
        mImpressionText.setText("");
        // プレゼント
        if(mSpinner_present != null)
            mSpinner_present.setSelection(0);

        // 任意アンケート
        if (mSurveyCheckBoxList != null) {
            // Only input views are reset. The confirm views pick up these values the next time
            // confirm is pressed.
            for (CheckBox checkBox:mSurveyCheckBoxList) {
                checkBox.setChecked(false);
            }
        }

        if (mSurveyTextList != null) {
            for (EditText editText:mSurveyTextList) {
                editText.setText("");
            }
        }

        if (mSurveyCheckBoxList2 != null) {
            for (CheckBox checkBox:mSurveyCheckBoxList2) {
                checkBox.setChecked(false);
            }
        }

        if (mSurveyTextList2 != null) {
            for (EditText editText:mSurveyTextList2) {
                editText.setText("");
            }
        }

        if (mSurveyCheckBoxList3 != null) {
            for (CheckBox checkBox:mSurveyCheckBoxList3) {
                checkBox.setChecked(false);
            }
        }

        if (mSurveyTextList3 != null) {
            for (EditText editText:mSurveyTextList3) {
                editText.setText("");
            }
        }

        if (mSurveyCheckBoxList4 != null) {
            for (CheckBox checkBox:mSurveyCheckBoxList4) {
                checkBox.setChecked(false);
            }
        }

        if (mSurveyTextList4 != null) {
            for (EditText editText:mSurveyTextList4) {
                editText.setText("");
            }
        }

        if (mSurveyCheckBoxList5 != null) {
            for (CheckBox checkBox:mSurveyCheckBoxList5) {
                checkBox.setChecked(false);
            }
        }

        if (mSurveyTextList5 != null) {
            for (EditText editText:mSurveyTextList5) {
                editText.setText("");
            }
        }

        // サーベイリストの入力値をクリアする
        mSurveyList.clearInput();
    }

  /**
   * 動画分岐
   * @param filePath
   * @param index
   */
  private void reCreateThumb(String filePath, int index) {
    // mIsMovie decides whether the path is read as a video or a photo. For photos, index picks the
    // target slot; for a movie the result always goes to the movie row.
    Bitmap bmp = null;
    if (mIsMovie) {
      bmp = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);

    } else {
      //ファイルの情報を取得
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode measures the image without loading its pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);

      //縦横比
      float asspectSize = (float) options.outHeight / (float) options.outWidth;
      //括弧内部が縮小後の最大値
      int outWidth = Math.min((int) Math.ceil(240 * mDensity), mWidth - (int) Math.ceil(20 * mDensity));
      // E.g. density 2 and mWidth 720 give outWidth min(480, 680) = 480. A 1920x1080 photo then
      // has outHeight 270, decodes with inSampleSize 4 at 480x270, and is scaled to 480x270.
      int outHeight = (int) Math.ceil(outWidth * asspectSize);

      options.inJustDecodeBounds = false;
      if (options.outWidth > outWidth) {
        //画像の大きさがoutWidthより大きいとき縮小の準備
        options.inSampleSize = (int) Math.floor(options.outWidth / outWidth);
        //画像データを読み込み
        bmp = BitmapFactory.decodeFile(filePath, options);
        // A failed decode shows the image alert and leaves the slot's current thumbnail in place.
        if (bmp == null) {
          showImageAlertDialog();
          return;
        }
        //リサイズを行う
        bmp = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, false);
      } else {
        // Small images are decoded at full size, and a null result here just clears the slot's
        // image without an alert.
        bmp = BitmapFactory.decodeFile(filePath, options);
      }
    }

    if (mIsMovie) {
      mMovieImg.setImageBitmap(bmp); //画像をセット
      mMovieLayout.setVisibility(View.VISIBLE);
    } else {
      if (index == 1) {
        mPhotoImg.setImageBitmap(bmp); //画像をセット
        mThumbLayout.setVisibility(View.VISIBLE);
      } else if (index == 2) {
        mPhotoImg2.setImageBitmap(bmp); //画像をセット
        mThumbLayout2.setVisibility(View.VISIBLE);
      } else if (index == 3) {
        mPhotoImg3.setImageBitmap(bmp); //画像をセット
        mThumbLayout3.setVisibility(View.VISIBLE);
      } else if (index == 4) {
        mPhotoImg4.setImageBitmap(bmp); //画像をセット
        mThumbLayout4.setVisibility(View.VISIBLE);
      } else if (index == 5) {
        mPhotoImg5.setImageBitmap(bmp); //画像をセット
        mThumbLayout5.setVisibility(View.VISIBLE);
      }
    }
  }

  //端末固有のボタンを画面ロックされているまたは、画面更新中の時に無効化する
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only key-down events are handled. MENU is always consumed, and while the result panel is
    // visible every key is consumed. BACK on the confirm panel returns to input without a dialog,
    // and BACK elsewhere asks through showBackAlertDialog.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) || mResultLayout.getVisibility() == View.VISIBLE) {
        // MENUボタンを押した時は何もしない
        return true;
      } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        if (mConfirmLayout.getVisibility() == View.VISIBLE) {
          mConfirmLayout.setVisibility(View.GONE);
          mInputLayout.setVisibility(View.VISIBLE);
        } else {
          showBackAlertDialog();
        }
        // キーの押し下げが処理された事を表す為trueを返す
        return true;
      }
    }
    // Key-up events and all other keys get the default handling.
    return super.dispatchKeyEvent(event);
  }

  /**
   * 文字列の拡張子を返します
   *
   * @param str 文字列
   * @return 拡張子
   */
  public String getExtension(String str) {
    // Splits on literal dots and returns the last piece: "IMG.1.jpeg" gives "jpeg", and a name
    // without a dot comes back whole, e.g. "photo" gives "photo".
    String[] array = str.split("\\.");
    return array[array.length - 1];
  }
}
