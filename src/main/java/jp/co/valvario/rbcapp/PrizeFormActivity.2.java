package jp.co.valvario.rbcapp;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.IOException;
import java.util.ArrayList;
import mylib.DisplayUtils;
import mylib.HttpManager;
import mylib.ViewUtils;
import mylib.data.SpStringData;
import mylib.survey.SurveyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for entering prize-application details, on one screen with three panels in a single scroll
 * view: input, then confirm, then result. Only one panel is visible at a time. The prize is chosen
 * by the "INTENT_ACTION_EXTRA_ID" extra, and the form layout comes from a server response fetched
 * for that id.
 */
public class PrizeFormActivity extends BaseAppCompatActivity {

    private float mDensity;
    private int mWidth;

    private ScrollView mScrollView;

    private LinearLayout mInputLayout;
    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;

    private EditText mMailText;
    private EditText mTelText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mNicknameText;
    private EditText mZipcodeText;
    private Spinner mSpinner_pref;
    private EditText mCityText;
    private Spinner mSpinner_city;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mKeywordText;
    private EditText mImpressionText;
    LinearLayout customSurveyInputBase;
    LinearLayout customSurveyConfirmBase;

    private ArrayList<String[]> mPrefList;
    /**
     * Raw server response that describes the form. It is restored from saved state under
     * "HAS_PRIZE_LAYOUT", and when present onCreate builds the form from it instead of fetching
     * again.
     */
    private String mResponse;

    /**
     * Require flags: a value of 1 marks the matching field as mandatory. A rule only applies when
     * the matching use flag is also 1.
     */
    private int mRequire_address;
    private int mRequire_sex;
    private int mRequire_name;
    private int mRequire_furigana;
    private int mRequire_mailaddress;
    private int mRequire_tel;
    private int mRequire_age;
    private int mRequire_blood;
    private int mRequire_keyword;
    private int mRequire_impression;
    private int mRequire_pic;
    private int mRequire_nickname;
    private int mRequire_present;
    private int mRequire_survey;
    private int mRequire_survey2;
    private int mRequire_survey3;
    private int mRequire_survey4;
    private int mRequire_survey5;
    private SurveyList mSurveyList;
    private ArrayList<EditText> mSurveyTextList;
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<TextView> mSurveyTextList_confirm;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm;
    private ArrayList<EditText> mSurveyTextList2;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<TextView> mSurveyTextList_confirm2;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm2;
    private ArrayList<EditText> mSurveyTextList3;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<TextView> mSurveyTextList_confirm3;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm3;
    private ArrayList<EditText> mSurveyTextList4;
    private ArrayList<CheckBox> mSurveyCheckBoxList4;
    private ArrayList<TextView> mSurveyTextList_confirm4;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm4;
    private ArrayList<EditText> mSurveyTextList5;
    private ArrayList<CheckBox> mSurveyCheckBoxList5;
    private ArrayList<TextView> mSurveyTextList_confirm5;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm5;
    private Spinner mSpinner_present;
    private Spinner mSpinner_gender;
    private Spinner mSpinner_age;
    private Spinner mSpinner_blood;
    private ImageView mPhotoImg;
    private ImageView mPhotoImg2;
    private ImageView mPhotoImg3;
    private ImageView mPhotoImg4;
    private ImageView mPhotoImg5;
    private LinearLayout mThumbLayout;
    private LinearLayout mThumbLayout2;
    private LinearLayout mThumbLayout3;
    private LinearLayout mThumbLayout4;
    private LinearLayout mThumbLayout5;
    private ImageView mPhotoImg_confirm;
    private ImageView mPhotoImg_confirm2;
    private ImageView mPhotoImg_confirm3;
    private ImageView mPhotoImg_confirm4;
    private ImageView mPhotoImg_confirm5;
    private LinearLayout mThumbLayout_confirm;
    private LinearLayout mThumbLayout_confirm2;
    private LinearLayout mThumbLayout_confirm3;
    private LinearLayout mThumbLayout_confirm4;
    private LinearLayout mThumbLayout_confirm5;
    private ImageView mMovieImg;
    private ImageView mMovieImg_confirm;
    private boolean mIsMovie;
    private LinearLayout mMovieLayout;
    private LinearLayout mThumbLayout_movie_confirm;

    /**
     * Selected media paths for slots 1 to 5. Null or empty means nothing is selected. Slot 1 also
     * holds the movie path when mIsMovie is true, which is why movie validation only checks this
     * slot.
     */
    private String mPhotoFilePath;
    private String mPhotoFilePath2;
    private String mPhotoFilePath3;
    private String mPhotoFilePath4;


    private int mUse_nickname;
    /**
     * Kept as strings and compared with "2" and "0" when deciding whether to show the ad before
     * confirming.
     */
    private String mUseKoukoku;
    private String mKoukokuTiming;

    private String mKeywordTitle;

    private String mPrize_id;

    private int mUse_address;
    private int mUse_sex;
    private int mUse_name;
    private int mUse_furigana;
    private int mUse_mailaddress;
    private int mUse_tel;
    private int mUse_age;
    private int mUse_blood;
    private int mUse_keyword;
    private int mUse_impression;
    /**
     * 0 means no media, 1 means up to five photos, 2 means a single movie in slot 1.
     */
    private int mUse_pic;
    private int mUse_present;
    private int mUse_survey;
    private int mUse_survey2;
    private int mUse_survey3;
    private int mUse_survey4;
    private int mUse_survey5;
    /**
     * Which photo slot (1 to 5) the next picked image belongs to. It is set before the permission
     * check and saved across recreation, because the pick result can arrive after the activity has
     * been rebuilt.
     */
    int selectedPhotoButtonNo;
    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prize_form);

        // Restore the state that outlives recreation. hasKoukokuFinished is restored here so that
        // a rotation does not show the ad a second time.
        if (savedInstanceState != null) {
            mResponse = savedInstanceState.getString("HAS_PRIZE_LAYOUT");
            selectedPhotoButtonNo = savedInstanceState.getInt("PRIZE_PHOTO_BTN_NO");
            mPhotoFilePath = savedInstanceState.getString("PRIZE_PHOTO_PATH1");
            mPhotoFilePath2 = savedInstanceState.getString("PRIZE_PHOTO_PATH2");
            mPhotoFilePath3 = savedInstanceState.getString("PRIZE_PHOTO_PATH3");
            mPhotoFilePath4 = savedInstanceState.getString("PRIZE_PHOTO_PATH4");
            mPhotoFilePath5 = savedInstanceState.getString("PRIZE_PHOTO_PATH5");
            hasKoukokuFinished = savedInstanceState.getBoolean("HAS_KOUKOKU_FINISHED", false);
            mIsMovie = savedInstanceState.getBoolean("PRIZE_IS_MOVIE", false);
        }

        // Obtain the FirebaseAnalytics instance
        mAnalytics = FirebaseAnalytics.getInstance(this);

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        mDensity = dm.density;
        mDensity = dm.density;
        mWidth = dm.widthPixels;

        mScrollView = (ScrollView)findViewById(R.id.prize_scrollview);

        mInputLayout = (LinearLayout)findViewById(R.id.prize_input_layout);
        mConfirmLayout = (LinearLayout)findViewById(R.id.prize_confirm_layout);
        mResultLayout = (LinearLayout)findViewById(R.id.prize_result_layout);

        mMailText = (EditText)findViewById(R.id.prize_mail_edit);
        mTelText = (EditText)findViewById(R.id.prize_tel_edit);
        mNameText = (EditText)findViewById(R.id.prize_name_edit);
        mFuriganaText = (EditText)findViewById(R.id.prize_furigana_edit);
        mNicknameText = (EditText)findViewById(R.id.prize_nickname_edit);
        mZipcodeText = (EditText)findViewById(R.id.prize_zipcode_edit);
        mSpinner_pref = (Spinner)findViewById(R.id.prize_pref_sp);
        mCityText = (EditText)findViewById(R.id.prize_city_edit);
        mSpinner_city = (Spinner)findViewById(R.id.prize_city_sp);

        mTownText = (EditText)findViewById(R.id.prize_town_edit);
        mRoomText = (EditText)findViewById(R.id.prize_room_edit);
        mKeywordText = (EditText)findViewById(R.id.prize_keyword_edit);
        mImpressionText = (EditText)findViewById(R.id.prize_impression_edit);
        customSurveyInputBase = (LinearLayout)findViewById(R.id.customSurveyInputBase);
        customSurveyConfirmBase = (LinearLayout)findViewById(R.id.customSurveyConfirmBase);

        findViewById(R.id.prize_return_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                showBackAlertDialog();
            }
        });

        // Confirm button. It validates every enabled field, collects one message per problem
        // joined by CRLF, and stops at the dialog if anything failed. Only a clean pass fills in
        // the confirm panel and switches to it.
        findViewById(R.id.prize_confirm_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                String strMail = mMailText.getText().toString();
                String strName = mNameText.getText().toString();
                String strFurigana = mFuriganaText.getText().toString();
                String strNickname = mNicknameText.getText().toString();
                String strZipcode = mZipcodeText.getText().toString();
                KeyValuePair pref = (KeyValuePair) mSpinner_pref.getSelectedItem();
                String strPref = pref == null ? "" : pref.getValue();
                KeyValuePair city = (KeyValuePair) mSpinner_city.getSelectedItem();
                // City source: no city spinner selection gives "". Prefecture position 46 takes
                // the city spinner's value. Any other position takes the free-text city field. The
                // free-text field is only read when the city spinner has a selection.
                String strCity = null;
                if (city == null)
                    strCity = "";
                else if (mSpinner_pref.getSelectedItemPosition() == 46)
                    strCity = city.getValue();
                else
                    strCity = mCityText.getText().toString();
                String strTown = mTownText.getText().toString();
                String strRoom = mRoomText.getText().toString();
                String strKeyword = mKeywordText.getText().toString();
                // These spinners can be null when the form does not create them, and a null
                // spinner counts as an empty value. A non-null spinner is assumed to have a
                // selected KeyValuePair.
                String strBlood = mSpinner_blood != null ?  ((KeyValuePair)mSpinner_blood.getSelectedItem()).getValue() : "";
                String strAge = mSpinner_age != null ? ((KeyValuePair)mSpinner_age.getSelectedItem()).getValue() : "";
                String strImpression = mImpressionText.getText().toString();
                String strTel = mTelText.getText().toString();
                String strGender = mSpinner_gender != null ? (((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue()) : "";
                String strPresent = mSpinner_present != null ? (((KeyValuePair) mSpinner_present.getSelectedItem()).getValue()) : "";

                StringBuilder sb = new StringBuilder();
                // Each rule fires only when the field is both used and required (both flags equal
                // 1).
                if(mUse_address == 1 && mRequire_address == 1 && StringUtils.isEmptyTrm(strZipcode)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("郵便番号を入力してください。");
                }
                // "市町村" is the spinner's placeholder label. It is checked here, before it is
                // blanked below, so the user gets the "select" message.
                if(mUse_address == 1 && mRequire_address == 1 && "市町村".equals(strCity)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("市町村を選択してください。");
                }
                // Blank the placeholder so it never reaches the confirm address text. The
                // empty-city rule below then also sees it as empty.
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
                // One-element array used as an out parameter. Whatever isValidMailAddress leaves
                // in slot 0 is appended as the message.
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
                    // The keyword label is configurable, so the message uses mKeywordTitle rather
                    // than a fixed word.
                    sb.append(mKeywordTitle + "を入力してください。");
                }
                if(mUse_present == 1 && mRequire_present == 1 && StringUtils.isEmptyTrm(strPresent)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("「");
                    // The present field's message quotes the label text currently shown on screen.
                    sb.append(((TextView)findViewById(R.id.prize_present_text)).getText().toString());
                    sb.append("」を入力してください。");
                }
                // The survey list checks its own questions. Any non-blank message it returns is
                // added to the rest.
                String strError = mSurveyList.createErrorMessage();
                if(!StringUtils.isEmptyTrm(strError)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(strError);
                }
                // A required survey group passes if any of its text fields is non-blank or any of
                // its checkboxes is checked. It is checked as a group, not per question.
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
                // Photo mode: one selected slot out of the five satisfies the requirement.
                if(mUse_pic == 1 && mRequire_pic == 1 && StringUtils.isEmptyTrm(mPhotoFilePath) && StringUtils.isEmptyTrm(mPhotoFilePath2) && StringUtils.isEmptyTrm(mPhotoFilePath3) && StringUtils.isEmptyTrm(mPhotoFilePath4) && StringUtils.isEmptyTrm(mPhotoFilePath5)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("写真を選択してください。");
                }
                // Movie mode: only slot 1 is checked, because the movie is stored there.
                if(mUse_pic == 2 && mRequire_pic == 1 && StringUtils.isEmptyTrm(mPhotoFilePath)) {
                    if(sb.length() > 0)
                        sb.append("\r\n");
                    sb.append("動画を選択してください。");
                }

                // Any message at all blocks the move to the confirm panel.
                if(sb.length() > 0) {
                    showInputAlertDialog(sb.toString());
                    return;
                }

                // Slot 1 can hold either a movie or a photo, and mIsMovie decides which thumbnail
                // is mirrored. The confirm previews reuse the input drawables rather than decoding
                // the files again.
                if(mPhotoFilePath != null && !mPhotoFilePath.equals("")) {
                    if(mIsMovie) {
                        mMovieImg_confirm.setImageDrawable(mMovieImg.getDrawable());
                        mThumbLayout_movie_confirm.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        mPhotoImg_confirm.setImageDrawable(mPhotoImg.getDrawable());
                        mThumbLayout_confirm.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    findViewById(R.id.prize_confirm_photo_layout).setVisibility(LinearLayout.GONE);
                }

                // Slots 2 to 5 are shown or hidden on every pass, so a slot cleared after an
                // earlier confirm disappears again.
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
                // Survey answers are mirrored into the confirm widgets by matching tags, which are
                // String ids. A source view whose tag has no match in the confirm list is left
                // unmirrored. Each group is skipped while its list is null.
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
                // The survey list fills its own confirm views.
                mSurveyList.showConfirm();


                // キーボードを閉じる
                if(getCurrentFocus() != null) {
                    InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The ad is shown only when mUseKoukoku is "2", mKoukokuTiming is "0", and it has
                // not already finished. It is started for a result with request code 10. Execution
                // then carries on, so the confirm panel is already in place underneath when the
                // user returns.
                if("2".equals(mUseKoukoku) && "0".equals(mKoukokuTiming) && !hasKoukokuFinished) {
                    SpAppPref.getPref(PrizeFormActivity.this);

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("https://ap.broadcast.example/api/prize_koukoku_normal.php?id=");
                    stringBuilder.append(mPrize_id);
                    String url = stringBuilder.toString();

                    // Log event
                    Bundle bundle = new Bundle();
                    // The prize id is concatenated, so a missing id shows up as "prize_id-null" in
                    // analytics.
                    bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, "prize_id-" + mPrize_id);
                    mAnalytics.logEvent("rbc_prize_koukoku", bundle);

                    accessInfo.callAccessLogApiWithParam("応募広告表示", mPrize_id);

                    Intent intent = new Intent(PrizeFormActivity.this, WebKoukokuActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                    startActivityForResult(intent, 10);
                }

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_prize_input_next", bundle);

                accessInfo.callAccessLogApiWithParam("応募入力完了", mPrize_id);
                mInputLayout.setVisibility(LinearLayout.GONE);
                mConfirmLayout.setVisibility(LinearLayout.VISIBLE);
                mScrollView.scrollTo(0, 0);

                // Skips the checkbox animation so save_chk shows its current state straight away
                // when the panel appears.
                CheckBox cb = (CheckBox)findViewById(R.id.save_chk);
                cb.jumpDrawablesToCurrentState();
            }
        });

        // Returns to the input panel without clearing anything. The confirm views are rewritten on
        // the next confirm.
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

        // Send button. It shows the sending animation and the result panel first, then builds the
        // request JSON and hands it to uploadPrizeData. data collects a subset of the answers that
        // is written to preferences only when save_chk is checked.
        findViewById(R.id.prize_fix_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("rbc_prize_confirm_next", bundle);
                accessInfo.callAccessLogApiWithParam("応募送信", mPrize_id);

                ImageView resultImage = (ImageView) findViewById(R.id.prize_result_state);
                // This target plays animated drawables, which a plain ImageView load would not.
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(resultImage);
                Glide.with(PrizeFormActivity.this).load(R.raw.sending_img).into(imageViewTarget);

                mConfirmLayout.setVisibility(LinearLayout.GONE);
                mResultLayout.setVisibility(LinearLayout.VISIBLE);

                boolean hasPhoto = false;

                JSONObject jsonData = new JSONObject();
                SpStringData data = new SpStringData();
                try {
                    jsonData.put("k_id", mPrize_id);
                    String zipcode = mZipcodeText.getText().toString();
                    jsonData.put("zip", zipcode);
                    data.addPair("ZIP_CODE", zipcode);
                    // Unlike the confirm step, the selected items are read here without null
                    // checks, so a selection is assumed to exist by the time the user sends.
                    KeyValuePair pref = (KeyValuePair)mSpinner_pref.getSelectedItem();
                    jsonData.put("prefcode", pref.getKey());
                    data.addPair("PREF_CODE", pref.getKey());
                    String city = null;
                    // Same position-46 rule as the confirm step. The JSON "citycode" gets the
                    // spinner's key or the free text, while preferences store it under CITY_CODE
                    // or CITY respectively, so the two can be told apart when read back.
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
                    // The server gets town and room joined with no separator, for example "1-2-3"
                    // and "101" become "1-2-3101". Preferences keep them apart.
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
                    if(mSpinner_gender != null) {
                        KeyValuePair gender = (KeyValuePair)mSpinner_gender.getSelectedItem();
                        jsonData.put("sex", gender.getKey());
                        data.addPair("GENDER_KEY", gender.getKey());
                    } else {
                        jsonData.put("sex", "");
                    }
                    jsonData.put("tel", mTelText.getText().toString());
                    // Age sends the spinner's display value, while sex, blood and present send
                    // keys.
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
                    // The survey list adds its own fields before the numbered survey groups.
                    mSurveyList.appendSendData(jsonData);
                    // Each group is sent only when both of its lists exist. Checked boxes send
                    // their s_id with empty text, and every text field is sent, even when empty.
                    // Group 1 goes under "survey" and the others under "survey2" to "survey5".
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
                    // use_pic is "1" only when media is enabled and at least one slot has a path.
                    // The same flag tells uploadPrizeData whether to send files.
                    if(mUse_pic != 0 && ((mPhotoFilePath != null && !mPhotoFilePath.equals("")) || (mPhotoFilePath2 != null && !mPhotoFilePath2.equals("")) || (mPhotoFilePath3 != null && !mPhotoFilePath3.equals("")) || (mPhotoFilePath4 != null && !mPhotoFilePath4.equals("")) || (mPhotoFilePath5 != null && !mPhotoFilePath5.equals(""))))
                        hasPhoto = true;
                    jsonData.put("use_pic", hasPhoto ? "1" : "0");
                    // Missing user credentials are sent as empty strings.
                    SharedPreferences pref2 = SpAppPref.getPref(PrizeFormActivity.this);
                    jsonData.put("rnb_id", pref2.getString("USER_ID", ""));
                    jsonData.put("rnb_key", pref2.getString("USER_KEY", ""));

                    // Saving happens after the JSON is complete, so an unchecked box never touches
                    // preferences.
                    CheckBox cb = (CheckBox)findViewById(R.id.save_chk);
                    if(cb.isChecked()) {
                        data.apply(pref2);
                    }

                    uploadPrizeData(jsonData, hasPhoto);
                } catch (JSONException e) {
                }
            }
        });

        // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity and finishes everything
        // above it, including this form, instead of stacking a new one.
        findViewById(R.id.prize_result_btn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                Intent intent = new Intent(PrizeFormActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        mPhotoImg = (ImageView)findViewById(R.id.prize_image);

        mThumbLayout = (LinearLayout)findViewById(R.id.prize_thumb_layout);

        // Each select button records its slot number before the permission check. The picked image
        // is placed according to selectedPhotoButtonNo.
        ImageView photoSelect = (ImageView)findViewById(R.id.prize_btn_photo_select);
        photoSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 1;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm = (ImageView)findViewById(R.id.prize_confirm_image);

        mThumbLayout_confirm = (LinearLayout)findViewById(R.id.prize_confirm_thumb_layout);

        mPhotoImg2 = (ImageView)findViewById(R.id.prize_image2);

        mThumbLayout2 = (LinearLayout)findViewById(R.id.prize_thumb_layout2);

        ImageView photoSelect2 = (ImageView)findViewById(R.id.prize_btn_photo_select2);
        photoSelect2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 2;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm2 = (ImageView)findViewById(R.id.prize_confirm_image2);

        mThumbLayout_confirm2 = (LinearLayout)findViewById(R.id.prize_confirm_thumb_layout2);

        mPhotoImg3 = (ImageView)findViewById(R.id.prize_image3);

        mThumbLayout3 = (LinearLayout)findViewById(R.id.prize_thumb_layout3);

        ImageView photoSelect3 = (ImageView)findViewById(R.id.prize_btn_photo_select3);
        photoSelect3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 3;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm3 = (ImageView)findViewById(R.id.prize_confirm_image3);

        mThumbLayout_confirm3 = (LinearLayout)findViewById(R.id.prize_confirm_thumb_layout3);

        mPhotoImg4 = (ImageView)findViewById(R.id.prize_image4);

        mThumbLayout4 = (LinearLayout)findViewById(R.id.prize_thumb_layout4);

        ImageView photoSelect4 = (ImageView)findViewById(R.id.prize_btn_photo_select4);
        photoSelect4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 4;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm4 = (ImageView)findViewById(R.id.prize_confirm_image4);

        mThumbLayout_confirm4 = (LinearLayout)findViewById(R.id.prize_confirm_thumb_layout4);

        mPhotoImg5 = (ImageView)findViewById(R.id.prize_image5);

        mThumbLayout5 = (LinearLayout)findViewById(R.id.prize_thumb_layout5);

        ImageView photoSelect5 = (ImageView)findViewById(R.id.prize_btn_photo_select5);
        photoSelect5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.protect(v);

                selectedPhotoButtonNo = 5;

                checkStoragePermission();
            }
        });

        mPhotoImg_confirm5 = (ImageView)findViewById(R.id.prize_confirm_image5);

        mThumbLayout_confirm5 = (LinearLayout)findViewById(R.id.prize_confirm_thumb_layout5);

        mMovieImg = (ImageView) findViewById(R.id.prize_movie);

        mMovieLayout = (LinearLayout) findViewById(R.id.prize_movie_thumb_layout);

        // 動画選択
        findViewById(R.id.prize_btn_movie_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                // From API 33 the system photo picker is used, limited to video, and a toast is
                // shown when the picker is unavailable. Older versions ask for
                // READ_EXTERNAL_STORAGE with request code 1 instead.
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

        mMovieImg_confirm = (ImageView) findViewById(R.id.prize_confirm_movie);

        mThumbLayout_movie_confirm = (LinearLayout) findViewById(R.id.prize_confirm_movie_thumb_layout);

        // Everything below, including fetching the form, only runs when the activity was started
        // with an intent.
        Intent intent = getIntent();
        if(intent != null) {
            mPrize_id = intent.getStringExtra("INTENT_ACTION_EXTRA_ID");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, "prize_id-" + mPrize_id);
            mAnalytics.logEvent("rbc_prize_form_disp", bundle);

            CustomApplication app = (CustomApplication) getApplicationContext();
            AppModel model = app.getModel();
            // The prefecture list must be loaded before initForm can build the address spinners.
            // When the model has none, loadPrefData runs first instead.
            mPrefList = model.getPrefList();

            // A restored response skips the network fetch. mResponse can only be non-null here if
            // it came from savedInstanceState, so that bundle is non-null in this branch.
            if(mResponse != null) {
                if(mPrefList == null || mPrefList.size() == 0) {
                    loadPrefData(savedInstanceState);
                } else {
                    initForm(mResponse);

                    setSavedInstatnceValue(savedInstanceState);
                }
            } else {
                // Fetches the form definition off the main thread. If the request throws
                // IOException, the result stays null and null is passed on to onPostExecute.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... booleans) {
                        HttpManager httpUtils = new HttpManager();
                        StringBuilder sb = new StringBuilder();
                        sb.append("https://ap.broadcast.example/api/public_html/interface/prize/get_prize.php");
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

                        // Kept in the field so a later recreation can restore it instead of
                        // fetching again.
                        mResponse = result;
                        if(mPrefList == null || mPrefList.size() == 0) {
                            loadPrefData(savedInstanceState);
                        } else {
                            initForm(mResponse);

                            // On a first launch there is no saved state to reapply.
                            if(savedInstanceState != null)
                                setSavedInstatnceValue(savedInstanceState);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

}
