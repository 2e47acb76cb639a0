package jp.co.valvario.rbcapp;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.HashMap;
import mylib.ImageManager;
import mylib.JSONUtils;
import mylib.MutableLinkMovementMethod;
import mylib.NumberUtils;
import mylib.survey.SurveyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a prize application form. Which fields appear, and whether each is marked required,
 * comes from the server JSON handed to initForm. Every input section has a matching confirm
 * section, and the two are always shown and labelled together, so changes to one must be mirrored
 * in the other.
 */
public class PrizeFormActivity extends BaseAppCompatActivity {
    private EditText mZipcodeText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mNicknameText;
    private EditText mMailText;
    private EditText mTelText;
    private Spinner mSpinner_pref;

    private String mUse_gacha;
    private int mGacha_id;
    /**
     * Each mUse_* / mRequire_* pair is a flag where 0 means off and anything else means on. A
     * mRequire_* value is only read from the JSON when its mUse_* flag is non-zero, so for an
     * unused field it keeps its default of 0.
     */
    private int mUse_address;
    private int mRequire_address;
    private int mUse_name;
    private int mRequire_name;
    private int mUse_furigana;
    private int mRequire_furigana;
    private int mUse_nickname;
    private int mRequire_nickname;
    private int mUse_age;
    private int mRequire_age;
    private int mUse_sex;
    private int mRequire_sex;
    private int mUse_mailaddress;
    private int mRequire_mailaddress;
    private int mUse_tel;
    private int mRequire_tel;
    private int mUse_blood;
    private int mRequire_blood;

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

    private int mUse_keyword;
    private int mRequire_keyword;
    private String mKeywordTitle;

    /**
     * mUse_pic selects the media kind: 1 means photos, 2 means a movie, and any other value shows
     * neither. mUse_pic2 to mUse_pic5 are only read when mUse_pic is 1.
     */
    private int mUse_pic;
    private int mUse_pic2;
    private int mUse_pic3;
    private int mUse_pic4;
    private int mUse_pic5;

    private int mUse_impression;
    private int mRequire_impression;

    /**
     * Both ad settings are kept as strings and compared as text, with "0" as the default when the
     * key is absent.
     */
    private String mUseKoukoku;
    private String mKoukokuTiming;

    LinearLayout customSurveyInputBase;
    LinearLayout customSurveyConfirmBase;
    private float mDensity;

    private int mRequire_pic;

    /**
     * One check box list and one text list per survey set, with suffixes 2 to 5 matching the
     * "survey2" to "survey5" JSON keys.
     */
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<EditText> mSurveyTextList;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<EditText> mSurveyTextList2;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<EditText> mSurveyTextList3;
    private ArrayList<CheckBox> mSurveyCheckBoxList4;
    private ArrayList<EditText> mSurveyTextList4;
    private ArrayList<CheckBox> mSurveyCheckBoxList5;
    private ArrayList<EditText> mSurveyTextList5;

    private String mPrize_id;

    private SurveyList mSurveyList;

    private FirebaseAnalytics mAnalytics;

    /**
     * Builds the form from the prize JSON in content. Null content, or a missing or negative "id",
     * returns before any view is touched, so every optional section stays in its layout default
     * state.
     */
    private void initForm(String content) {
        if (content == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject(content);
            if (data.optInt("id", -1) < 0) {
                return;
            }

            mUse_gacha = data.optString("use_gacha", "");
            mGacha_id = data.optInt("gacha_id", -1);
            String imgName = data.optString("img_filename", "");
            // The literal text "null" counts as no image, the same as an empty name. No request is
            // started and the thumbnail layout stays hidden.
            if (!"null".equals(imgName) && !"".equals(imgName)) {
                ImageView imgView = (ImageView)findViewById(R.id.prize_top_thumb);
                ImageManager iManager = new ImageManager(imgView);
                iManager.execute(new String[] {
                        "https://api.radio-app.example/api/public_html/uploads/prize/" + imgName });
                findViewById(R.id.prize_top_thumb_layout).setVisibility(View.VISIBLE);
            }
            String appImgName1 = data.optString("app_img_filename1", "");
            if (!"null".equals(appImgName1) && !"".equals(appImgName1)) {
                ImageView imgView1 = (ImageView)findViewById(R.id.prize_cms_thumb1);
                ImageManager iManager1 = new ImageManager(imgView1);
                iManager1.execute(new String[] {
                        "https://api.radio-app.example/api/public_html/uploads/prize/" + appImgName1 });
                findViewById(R.id.prize_cms_thumb_layout1).setVisibility(View.VISIBLE);
            }

            // 説明/リンクテキストエリア
            String descText = data.optString("viewtext", "");
            String linkUrl = data.optString("link_url", "");
            if (!descText.equals("") || !linkUrl.equals("")) {

                if (!descText.equals("")) {
                    TextView tv_desc = (TextView) findViewById(R.id.prize_desc);

                    tv_desc.setText(descText);
                    tv_desc.setVisibility(View.VISIBLE);
                }
                if (!linkUrl.equals("")) {
                    String linkLabel = data.optString("link_label", "");
                    StringBuilder sb = new StringBuilder();
                    sb.append("<a href=\"");
                    // URL and label are HTML-encoded so that quotes or angle brackets in server
                    // text cannot break the anchor markup built here.
                    sb.append(TextUtils.htmlEncode(linkUrl));
                    sb.append("\">");
                    // With no link_label, the URL itself is used as the visible link text.
                    if (linkLabel.equals("")) {
                        sb.append(TextUtils.htmlEncode(linkUrl));
                    } else {
                        sb.append(TextUtils.htmlEncode(linkLabel));
                    }
                    sb.append("</a>");

                    Spanned spanned;
                    // The one-argument fromHtml is deprecated from API 24. FROM_HTML_MODE_LEGACY
                    // keeps the same parsing on newer devices as the old call gives on older ones.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spanned = Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned = Html.fromHtml(sb.toString());
                    }
                    TextView tv_link = (TextView) findViewById(R.id.prize_link);
                    tv_link.setText(spanned);
                    MutableLinkMovementMethod movementMethod = new MutableLinkMovementMethod();
                    // The movement method receives mAnalytics and mPrize_id as they are at this
                    // moment. Both need their values before initForm runs, or the link handler
                    // gets whatever they hold then.
                    movementMethod.setmAnalytics(mAnalytics);
                    movementMethod.setPrizeId(mPrize_id);
                    tv_link.setMovementMethod(movementMethod);
                    tv_link.setVisibility(View.VISIBLE);
                }
                // The shared description layout is shown when either the description or the link
                // is present. Each inner view is only shown for its own non-empty value.
                findViewById(R.id.prize_desc_layout).setVisibility(View.VISIBLE);
            }

            // タイトル（空欄の場合は非表示）
            String title = data.optString("title");
            if (!title.equals("")) {
                TextView tv_title = (TextView) findViewById(R.id.prize_title);
                tv_title.setText(title);
                findViewById(R.id.prize_title_layout).setVisibility(View.VISIBLE);

                TextView tv_title_c = (TextView) findViewById(R.id.prize_confirm_title);
                tv_title_c.setText(title);
                findViewById(R.id.prize_confirm_title_layout).setVisibility(View.VISIBLE);
            }

            // Saved user values are read once here and used to prefill the fields below.
            SharedPreferences sp = SpAppPref.getPref(this);

            // 住所
            initSpinner_area();
            mUse_address = data.optInt("use_address", 0);
            if (mUse_address != 0) {
                // The required variant only swaps label and hint text. Visibility of the address
                // rows does not depend on it.
                mRequire_address = data.optInt("require_address", 0);
                if (mRequire_address != 0) {
                    TextView tv = (TextView) findViewById(R.id.prize_label_zipcode);
                    tv.setText(R.string.prize_zipcode_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_zipcode);
                    tv.setText(R.string.prize_zipcode_req);
                    tv = (TextView) findViewById(R.id.prize_label_addr);
                    tv.setText(R.string.prize_addr_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_addr);
                    tv.setText(R.string.prize_addr_req);
                    EditText et = (EditText) findViewById(R.id.prize_city_edit);
                    et.setHint(R.string.prize_addr_city_req);
                    et = (EditText) findViewById(R.id.prize_town_edit);
                    et.setHint(R.string.prize_addr_town_req);
                }
                findViewById(R.id.prize_zip_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_zip_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_addr_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_addr_layout).setVisibility(View.VISIBLE);

                // SPに保存された値でテキストボックスを初期化
                {
                    String def = sp.getString("ZIP_CODE", "");
                    // Saved values are only applied when non-empty, so an empty saved value leaves
                    // the field's layout text untouched. The same rule holds for every prefill
                    // block below.
                    if (!def.equals("")) {
                        mZipcodeText.setText(def);
                    }
                }
                {
                    String def = sp.getString("PREF_CODE", "");
                    if (!def.equals("")) {
                        int n = NumberUtils.parseIntSafely(def, 1);
                        // The saved prefecture code is 1-based and the spinner position is
                        // 0-based, so "13" selects position 12. A value that does not parse falls
                        // back to 1 and selects the first item.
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
            if (mUse_name != 0) {
                mRequire_name = data.optInt("require_name", 0);
                if (mRequire_name != 0) {
                    TextView tv = (TextView) findViewById(R.id.prize_label_name);
                    tv.setText(R.string.prize_name_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_name);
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
                    TextView tv = (TextView) findViewById(R.id.prize_label_furigana);
                    tv.setText(R.string.prize_furigana_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_furigana);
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
                    TextView tv = (TextView) findViewById(R.id.prize_label_nickname);
                    tv.setText(R.string.prize_nickname_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_nickname);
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
            if (mUse_age != 0) {
                mRequire_age = data.optInt("require_age", 0);
                if (mRequire_age != 0) {
                    TextView tv = (TextView) findViewById(R.id.prize_label_age);
                    tv.setText(R.string.prize_age_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_age);
                    tv.setText(R.string.prize_age_req);
                }
                // Unlike the area spinner, the age, gender and blood spinners are only set up when
                // their field is in use.
                initSpinner_age();
                findViewById(R.id.prize_age_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_age_layout).setVisibility(View.VISIBLE);
            }

            // 男女
            mUse_sex = data.optInt("use_sex", 0);
            if (mUse_sex != 0) {
                mRequire_sex = data.optInt("require_sex", 0);
                if (mRequire_sex != 0) {
                    TextView tv = (TextView) findViewById(R.id.prize_label_gender);
                    tv.setText(R.string.prize_gender_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_gender);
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
                    TextView tv = (TextView) findViewById(R.id.prize_label_mail);
                    tv.setText(R.string.prize_mail_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_mail);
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
                    TextView tv = (TextView) findViewById(R.id.prize_label_tel);
                    tv.setText(R.string.prize_tel_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_tel);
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
                    TextView tv = (TextView) findViewById(R.id.prize_label_blood);
                    tv.setText(R.string.prize_blood_req);
                    tv = (TextView) findViewById(R.id.prize_confirm_label_blood);
                    tv.setText(R.string.prize_blood_req);
                }
                initSpinner_blood();
                findViewById(R.id.prize_blood_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_blood_layout).setVisibility(View.VISIBLE);
            }

            // キーワード
            mUse_keyword = data.optInt("use_keyword", 0);
            if (mUse_keyword != 0) {
                // When keyword_title is absent, "キーワード" is used. The label always ends in either a
                // required or an optional suffix.
                mKeywordTitle = data.optString("keyword_title", "キーワード");
                mRequire_keyword = data.optInt("require_keyword", 0);
                if (mRequire_keyword != 0) {
                    TextView tv = (TextView) findViewById(R.id.prize_label_keyword);
                    // Keyword and photo labels use full-width parentheses, while present, survey
                    // and impression titles use half-width ones. Keep each style when editing
                    // labels so that input and confirm rows match.
                    tv.setText(mKeywordTitle + "（必須）");
                    tv = (TextView) findViewById(R.id.prize_confirm_label_keyword);
                    tv.setText(mKeywordTitle + "（必須）");
                } else {
                    TextView tv = (TextView) findViewById(R.id.prize_label_keyword);
                    tv.setText(mKeywordTitle + "（任意）");
                    tv = (TextView) findViewById(R.id.prize_confirm_label_keyword);
                    tv.setText(mKeywordTitle + "（任意）");
                }

                findViewById(R.id.prize_keyword_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_keyword_layout).setVisibility(View.VISIBLE);
            }

            // プレゼント選択
            mUse_present = data.optInt("use_present", 0);
            if (mUse_present != 0) {
                String pt = JSONUtils.optString(data, "present_name", "");
                mRequire_present = data.optInt("require_present", 0);
                if (mRequire_present != 0) {
                    // The suffix is added after any present_name, so an empty present_name leaves
                    // the label as just "(必須)" or "(任意)".
                    pt += "(必須)";
                } else {
                    pt += "(任意)";
                }
                TextView tv = (TextView) findViewById(R.id.prize_present_text);
                tv.setText(pt);
                tv = (TextView) findViewById(R.id.prize_confirm_present_text);
                tv.setText(pt);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                // getJSONArray throws when "present" is missing or not an array. Control then
                // jumps to the catch at the end, so the surveys, impression, photo, buttons, ad
                // and free-text sections after this point are never set up. Each entry must also
                // be a JSON object for the cast below.
                JSONArray presents = data.getJSONArray("present");
                for (int idx = 0; idx < presents.length(); idx++) {
                    JSONObject present = (JSONObject) presents.get(idx);
                    String id = JSONUtils.optString(present, "present_no");
                    // Entries with an empty present_no are dropped. idList and nameList are only
                    // appended together, so they stay index-aligned for initSpinner_present.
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
            if (mUse_survey != 0) {
                String st = JSONUtils.optString(data, "survey_title", "");
                mRequire_survey = data.optInt("require_survey", 0);
                if (mRequire_survey != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = (TextView) findViewById(R.id.prize_survey_title);
                tv.setText(st);
                tv = (TextView) findViewById(R.id.prize_confirm_survey_title);
                tv.setText(st);

                ArrayList<String> idList = new ArrayList<String>();
                ArrayList<String> nameList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                // As with "present", a missing or non-array "survey" key throws and ends setup at
                // the catch. The same applies to "survey2" through "survey5" in the blocks below.
                JSONArray surveys = data.getJSONArray("survey");
                for (int idx = 0; idx < surveys.length(); idx++) {
                    JSONObject survey = (JSONObject) surveys.get(idx);
                    String id = JSONUtils.optString(survey, "survey_no");
                    // Entries with an empty survey_no are skipped. The id, name and type lists are
                    // appended together, so they stay the same length and stay index-aligned.
                    if (!id.equals("")) {
                        String name = JSONUtils.optString(survey, "survey_name");
                        String type = JSONUtils.optString(survey, "survey_type");
                        idList.add(id);
                        nameList.add(name);
                        typeList.add(type);
                    }
                }
                // The last argument is the survey set number, 1 to 5, matching the key suffix used
                // for this block's title and array.
                createSurveyLayout(idList, nameList, typeList, 1);
                findViewById(R.id.prize_survey_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_survey_layout).setVisibility(View.VISIBLE);
            }

            // アンケート選択2
            mUse_survey2 = data.optInt("use_survey2", 0);
            if (mUse_survey2 != 0) {
                String st = JSONUtils.optString(data, "survey_title2", "");
                mRequire_survey2 = data.optInt("require_survey2", 0);
                if (mRequire_survey2 != 0) {
                    st += "(必須)";
                } else {
                    st += "(任意)";
                }
                TextView tv = (TextView) findViewById(R.id.prize_survey_title2);
                tv.setText(st);
                tv = (TextView) findViewById(R.id.prize_confirm_survey_title2);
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
                TextView tv = (TextView) findViewById(R.id.prize_survey_title3);
                tv.setText(st);
                tv = (TextView) findViewById(R.id.prize_confirm_survey_title3);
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
                TextView tv = (TextView) findViewById(R.id.prize_survey_title4);
                tv.setText(st);
                tv = (TextView) findViewById(R.id.prize_confirm_survey_title4);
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
                TextView tv = (TextView) findViewById(R.id.prize_survey_title5);
                tv.setText(st);
                tv = (TextView) findViewById(R.id.prize_confirm_survey_title5);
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

            if (mSurveyList.getUse()) {
                customSurveyInputBase.setVisibility(View.VISIBLE);
                customSurveyConfirmBase.setVisibility(View.VISIBLE);
            }


            // 感想
            mUse_impression = data.optInt("use_impression", 0);
            if (mUse_impression != 0) {
                String it = JSONUtils.optString(data, "impression_title", "");
                mRequire_impression = data.optInt("require_impression", 0);
                if (mRequire_impression != 0) {
                    it += "(必須)";
                } else {
                    it += "(任意)";
                }
                TextView tv = (TextView) findViewById(R.id.prize_impression_text);
                tv.setText(it);
                tv = (TextView) findViewById(R.id.prize_confirm_impression_text);
                tv.setText(it);

                findViewById(R.id.prize_impression_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_impression_layout).setVisibility(View.VISIBLE);
            }

            // 写真
            mUse_pic = data.optInt("use_pic", 0);
            // A use_pic of 1 selects photos and 2 selects a movie. Extra photo slots 2 to 5 are
            // only considered in the photo case, and each is shown independently of the others.
            if (mUse_pic == 1) {
                mRequire_pic = data.optInt("require_pic", 0);
                String picTitle = "写真";
                if (mRequire_pic != 0) {
                    picTitle += "（必須）";
                }
                // pic_note is appended with no separator. For example, with require_pic on and a
                // note of "(3枚まで)", the label becomes "写真（必須）(3枚まで)". With require_pic off and no
                // note, it is just "写真".
                picTitle += data.optString("pic_note", "");
                TextView textView = (TextView) findViewById(R.id.prize_label_photo);
                textView.setText(picTitle);
                textView = (TextView) findViewById(R.id.prize_confirm_label_photo);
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
                TextView textView = (TextView) findViewById(R.id.prize_label_movie);
                textView.setText(movieTitle);
                textView = (TextView) findViewById(R.id.prize_confirm_label_movie);
                textView.setText(movieTitle);

                findViewById(R.id.prize_movie_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_movie_btn_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.prize_confirm_movie_layout).setVisibility(View.VISIBLE);

            }

            // The button row is only shown once every step above has run without a JSONException.
            // Any earlier parse failure leaves it hidden.
            findViewById(R.id.prize_btn_layout).setVisibility(View.VISIBLE);

            // 広告設定
            mUseKoukoku = data.optString("use_koukoku", "0");
            mKoukokuTiming = data.optString("koukoku_timing", "0");

            // The ad notice is only shown when use_koukoku is exactly "2" and koukoku_timing is
            // exactly "0". Any other combination leaves it hidden.
            if (("2".equals(mUseKoukoku))
                    && ("0".equals(mKoukokuTiming))) {
                TextView textView = (TextView) findViewById(R.id.prize_koukoku);
                textView.setVisibility(View.VISIBLE);
            }

            // フリーテキスト
            String free_text_flag = data.optString("use_free_text", "0");
            // The free text is only shown when use_free_text is exactly "1". A missing free_text
            // then shows an empty view.
            if ("1".equals(free_text_flag)) { // 使用する
                TextView tv = (TextView) findViewById(R.id.prize_free_text);
                tv.setVisibility(View.VISIBLE);
                tv.setText(data.optString("free_text", ""));
            }
        } catch (JSONException e) {
            // Sections already made visible before the failure stay visible. Everything after the
            // failing read stays hidden.
            Log.e("PrizeFormActivity", e.getMessage(), e);
        }
    }

}
