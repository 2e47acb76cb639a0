package jp.co.valvario.rbcapp;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import mylib.survey.SurveyList;

/**
 * Prize entry form. Most per-item fields come in sets of five (survey lists, thumbnails, photo
 * paths, URIs, uploading flags), where the unnumbered field is the first of the set. Input-side
 * views have _confirm counterparts.
 */
public class PrizeFormActivity extends BaseAppCompatActivity {

    static final boolean DEBUG = false;

    static final String TAG = "PrizeFormActivity";
    static final String INTENT_ACTION_EXTRA_ID = "INTENT_ACTION_EXTRA_ID";

    private float mDensity;
    private int mWidth;
    private ScrollView mScrollView;
    private String mUseKoukoku;
    private String mKoukokuTiming;
    private String mUse_gacha;
    private int mGacha_id;
    private String mPrize_id;

    private LinearLayout mInputLayout;
    private EditText mNicknameText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mZipcodeText;
    private EditText mTelText;
    private EditText mMailText;
    private EditText mImpressionText;

    private Spinner mSpinner_age;
    private Spinner mSpinner_blood;
    LinearLayout customSurveyInputBase;
    private ArrayList<EditText> mSurveyTextList;
    private ArrayList<EditText> mSurveyTextList2;
    private ArrayList<EditText> mSurveyTextList3;
    private ArrayList<EditText> mSurveyTextList4;
    private ArrayList<EditText> mSurveyTextList5;
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<CheckBox> mSurveyCheckBoxList4;
    private ArrayList<CheckBox> mSurveyCheckBoxList5;
    private SurveyList mSurveyList;
    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;
    private EditText mTownText;
    private EditText mRoomText;
    private Spinner mSpinner_present;
    private LinearLayout mThumbLayout;
    private LinearLayout mThumbLayout2;
    private LinearLayout mThumbLayout3;
    private LinearLayout mThumbLayout4;
    private LinearLayout mThumbLayout5;
    private Spinner mSpinner_gender;
    private LinearLayout mMovieLayout;
    private ImageView mMovieImg;
    private ImageView mPhotoImg;
    private ImageView mPhotoImg2;
    private ImageView mPhotoImg3;
    private ImageView mPhotoImg4;
    private ImageView mPhotoImg5;

    private LinearLayout mConfirmLayout;
    LinearLayout customSurveyConfirmBase;
    private ArrayList<TextView> mSurveyTextList_confirm;
    private ImageView mPhotoImg_confirm;
    private ImageView mMovieImg_confirm;
    private ArrayList<TextView> mSurveyTextList_confirm2;
    private ArrayList<TextView> mSurveyTextList_confirm3;
    private ArrayList<TextView> mSurveyTextList_confirm4;
    private ArrayList<TextView> mSurveyTextList_confirm5;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm2;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm3;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm4;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm5;
    private LinearLayout mThumbLayout_confirm;
    private LinearLayout mThumbLayout_confirm2;
    private LinearLayout mThumbLayout_confirm3;
    private LinearLayout mThumbLayout_confirm4;
    private LinearLayout mThumbLayout_confirm5;
    private LinearLayout mThumbLayout_movie_confirm;

    private LinearLayout mResultLayout;
    private String mKeywordTitle;

    //リクエストコード
    final int REQUEST_SELECT_PHOTO = 3;
    final int REQUEST_SELECT_MOVIE = 4;

    private boolean uploading1;
    private boolean uploading2;
    private boolean uploading3;
    private boolean uploading4;
    private boolean uploading5;

    final int RESULT_KOUKOKU_CODE = 10;
    private EditText mKeywordText;
    private FirebaseAnalytics mAnalytics;

    //ユーザの情報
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
    private int mUse_pic;
    private int mRequire_pic;
    private int mUse_impression;
    private int mRequire_impression;
    private int mUse_keyword;
    private int mRequire_keyword;
    private int mUse_pic2;
    private int mUse_pic3;
    private int mUse_pic4;
    private int mUse_pic5;

    //年齢
    private final int MAX_AGE_SPINNER = 126; // age
    //血液型
    private final String[] BLOOD_LIST = {"A型","B型","AB型","O型",};
    /**
     * Pairs with BLOOD_LIST by index, so the label at index i matches the key at index i. Both
     * arrays must keep the same order and length. The trailing comma in BLOOD_LIST adds no
     * element, so both have 4 entries.
     */
    private final String[] BLOOD_LIST_KEY = {"A","B","AB","O"};
    //性別
    private final String[] GENDER_LIST = {"男性","女性","その他",};
    /**
     * Pairs with GENDER_LIST by index, with 3 entries each. Reordering one array without the other
     * would match a label with the wrong key.
     */
    private final String[] GENDER_LIST_KEY = {"0","1","2"};

    //都道府県リスト
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>();
    private ArrayList<String[]> mCityList = new ArrayList<String[]>();

    private String mResponse;
    private ImageView mPhotoImg_confirm2;
    private ImageView mPhotoImg_confirm3;
    private ImageView mPhotoImg_confirm4;
    private ImageView mPhotoImg_confirm5;

    private boolean mIsMovie;

    //ファイル名
    private String mPhotoFilePath = null;
    private String mPhotoFilePath2 = null;
    private String mPhotoFilePath3 = null;
    private String mPhotoFilePath4 = null;
    private String mPhotoFilePath5 = null;
    private String mPhotoFilePathTemp = null;
    private String mPhotoFilePathTemp2 = null;
    private String mPhotoFilePathTemp3 = null;
    private String mPhotoFilePathTemp4 = null;
    private String mPhotoFilePathTemp5 = null;
    int selectedPhotoButtonNo;

    //Uri
    private Uri mPhotoFileUri = null;
    private Uri mPhotoFileUri2 = null;
    private Uri mPhotoFileUri3 = null;
    private Uri mPhotoFileUri4 = null;
    private Uri mPhotoFileUri5 = null;

    private boolean hasKoukokuFinished = false;

    //Photo Picker
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                // The picker returns null when the user closes it without choosing, so a cancel
                // reaches selectPhoto as null.
                selectPhoto(uri);
            });
    /**
     * Like the image launcher above, this is registered in a field initializer because androidx
     * allows registerForActivityResult only before the activity is STARTED; registering later,
     * such as in a click handler, throws IllegalStateException. Both picker launchers use the same
     * contract, so the PickVisualMediaRequest passed to launch() decides whether images or videos
     * are offered.
     */
    ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncherVideo = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                // As with the image callback, a cancelled pick reaches selectVideo as null.
                selectVideo(uri);
            });
    //Photo Picker 未対応用
    ActivityResultLauncher<String> mGetPhotoContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    // GetContent also returns null on cancel, so both photo paths reach
                    // selectPhoto with the same null case.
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

}
