package jp.co.valvario.rbcapp;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import mylib.survey.SurveyList;

/**
 * Prize entry form with contact and address fields, profile spinners, up to five photo slots, one
 * movie slot and up to five optional survey blocks. Each survey block has an input view and a
 * read-only confirm view.
 */
public class PrizeFormActivity extends BaseAppCompatActivity {
    // 血液型リスト
    private final String[] BLOOD_LIST;
    /**
     * Parallel to BLOOD_LIST: the entry at index i is the key sent for the label at index i.
     */
    private final String[] BLOOD_LIST_KEY;

    // 性別リスト
    private final String[] GENDER_LIST;
    /**
     * Parallel to GENDER_LIST, holding the key for the label at the same index.
     */
    private final String[] GENDER_LIST_KEY;

    // インスタンスフィールド
    private ArrayList<String[]> mPrefList;
    /**
     * Filled from the application model in initSpinner_area; entries are {key, label}.
     */
    private ArrayList<String[]> mCityList;
    private SurveyList mSurveyList;
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<EditText> mSurveyTextList;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm;
    private ArrayList<TextView> mSurveyTextList_confirm;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<EditText> mSurveyTextList2;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm2;
    private ArrayList<TextView> mSurveyTextList_confirm2;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<EditText> mSurveyTextList3;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm3;
    private ArrayList<TextView> mSurveyTextList_confirm3;
    private ArrayList<CheckBox> mSurveyCheckBoxList4;
    private ArrayList<EditText> mSurveyTextList4;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm4;
    private ArrayList<TextView> mSurveyTextList_confirm4;
    private ArrayList<CheckBox> mSurveyCheckBoxList5;
    private ArrayList<EditText> mSurveyTextList5;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm5;
    private ArrayList<TextView> mSurveyTextList_confirm5;

    /**
     * This is the dp-to-px factor for generated survey views. While it is still 0, every margin,
     * padding and box height computed from it is 0.
     */
    private float mDensity;

    // 各入力ウィジット
    private EditText mMailText;
    private EditText mTelText;
    private EditText mNameText;
    private EditText mFuriganaText;
    private EditText mNicknameText;
    private EditText mZipcodeText;
    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mKeywordText;
    private Spinner mSpinner_blood;
    private Spinner mSpinner_gender;
    private Spinner mSpinner_age;
    private EditText mImpressionText;
    private Spinner mSpinner_present;


    // 画像選択

    private ImageView mPhotoImg;
    private ImageView mPhotoImg2;
    private ImageView mPhotoImg3;
    private ImageView mPhotoImg4;
    private ImageView mPhotoImg5;
    private ImageView mMovieImg;

    private LinearLayout mThumbLayout;
    private LinearLayout mThumbLayout2;
    private LinearLayout mThumbLayout3;
    private LinearLayout mThumbLayout4;
    private LinearLayout mThumbLayout5;
    private LinearLayout mMovieLayout;

    private String mPhotoFilePath;
    private String mPhotoFilePath2;
    private String mPhotoFilePath3;
    private String mPhotoFilePath4;
    private String mPhotoFilePath5;

    private Uri mPhotoFileUri;
    private Uri mPhotoFileUri2;
    private Uri mPhotoFileUri3;
    private Uri mPhotoFileUri4;
    private Uri mPhotoFileUri5;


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
        // Both containers stay null if surveyIndex is outside 1 to 5. Otherwise the new views are
        // appended after any children the containers already hold, since nothing is removed here.
        LinearLayout surveyFormLayout_confirm = null;// フォーム確認用フォルダ

        // Only indices 1 to 5 are accepted; any other value returns here before a list is replaced
        // or a view is added.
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
            // The three lists are read at the same index, so the question and input-type lists
            // must be at least as long as the tag list. Only the exact string "0" gives a
            // checkbox; any other value, including an empty string, gives a text area.
            if (surveyInputTypeList.get(i).equals("0")) {
                // チェックボックス
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(surveyQuestionList.get(i));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // The input widget and its confirm copy get the same tag, and both are appended in
                // the same loop order. Index i in an input list therefore matches index i in the
                // matching confirm list.
                checkBox.setTag(surveyControlTagList.get(i));

                // LayoutParams
                LinearLayout.LayoutParams checkBoxLayoutParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Margins are dp scaled by mDensity and rounded up, so a nonzero margin never
                // drops to 0 px. For example, 8 dp at density 2.625 is 21 px.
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
                // The confirm checkbox is display only and cannot be toggled by the user.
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
                // The multi-line flag lets the answer contain line breaks; gravity TOP below keeps
                // the text at the top of the tall box.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setBackgroundResource(R.drawable.edit_text_frame);

                // パディング
                int px = (int) Math.ceil(4 * mDensity) ;
                editText.setPadding(px,px,px,px);

                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                editText.setGravity(Gravity.TOP);

                editText.setTag(surveyControlTagList.get(i));

                // LayoutParams
                LinearLayout.LayoutParams editTextLayoutParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (120 * mDensity));

                // The 120 dp height above uses a plain cast, which truncates, while the margins
                // round up. For example, 120 × 2.625 is 315 px.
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
                TextView textView_confirm_text2 = new TextView(this);
                // The answer is shown in a TextView of the same size and padding as the EditText,
                // with a different frame.
                textView_confirm_text2.setBackgroundResource(R.drawable.edit_text_frame_2);

                // パディング
                textView_confirm_text2.setPadding(px,px,px,px);

                textView_confirm_text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView_confirm_text2.setGravity(Gravity.TOP | Gravity.LEFT);
                textView_confirm_text2.setTag(surveyControlTagList.get(i));

                // LayoutParams
                LinearLayout.LayoutParams textView_confirm_text2LayoutParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (120 * mDensity));

                textView_confirm_text2LayoutParams.setMargins(0, (int) Math.ceil(4 * mDensity), 0, 0);

                // フォルダへレイアウト追加
                surveyFormLayout_confirm.addView(textView_confirm_text2, textView_confirm_text2LayoutParams);

                // リストへ追加
                if(surveyIndex == 1) {
                    mSurveyTextList_confirm.add(textView_confirm_text2);
                }
                else if(surveyIndex == 2){
                    mSurveyTextList_confirm2.add(textView_confirm_text2);
                }
                else if(surveyIndex == 3){
                    mSurveyTextList_confirm3.add(textView_confirm_text2);
                }
                else if(surveyIndex == 4){
                    mSurveyTextList_confirm4.add(textView_confirm_text2);
                }
                else if(surveyIndex == 5){
                    mSurveyTextList_confirm5.add(textView_confirm_text2);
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
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // Position 0 is a blank entry meaning nothing is chosen, so the entry for keyList[i] is at
        // position i + 1.
        adapter.add(new KeyValuePair("", ""));

        // プレゼントリスト生成
        for (int i = 0; i < keyList.size(); i++) {
            // titleList must be at least as long as keyList, or get throws
            // IndexOutOfBoundsException.
            adapter.add(new KeyValuePair(keyList.get(i), titleList.get(i)));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_present = (Spinner) findViewById(R.id.prize_present_sp);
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
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // タイトル生成
        for (int i = 0; i < BLOOD_LIST.length; i++) {
            // BLOOD_LIST_KEY must be at least as long as BLOOD_LIST, since both are read at the
            // same index.
            adapter.add(new KeyValuePair(BLOOD_LIST_KEY[i], BLOOD_LIST[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_blood = (Spinner) findViewById(R.id.prize_blood_sp);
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
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // タイトル生成
        for (int i = 0; i < GENDER_LIST.length; i++) {
            adapter.add(new KeyValuePair(GENDER_LIST_KEY[i], GENDER_LIST[i]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender = (Spinner) findViewById(R.id.prize_gender_sp);
        mSpinner_gender.setAdapter(adapter);


        SpAppPref pref = SpAppPref.getPref(this);
        String key = pref.getString("GENDER_KEY", "");

        // The stored value is used as a position, not looked up among GENDER_LIST_KEY. A stored
        // "0" selects position 1, the first gender after the blank entry. A non-numeric value
        // makes parseInt throw NumberFormatException.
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
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        adapter.add(new KeyValuePair("", ""));

        // タイトル生成
        for (int i = 0; i < 126; i++) {
            String str = String.valueOf(i);

            adapter.add(new KeyValuePair(str, str + "歳"));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age = (Spinner) findViewById(R.id.prize_age_sp);
        mSpinner_age.setAdapter(adapter);

        SpAppPref pref = SpAppPref.getPref(this);
        String key = pref.getString("AGE", "");

        if (!StringUtils.isEmptyTrm(key)) {
            // A stored age is turned into a position past the blank entry. For example, "30"
            // selects position 31, which shows "30歳". A non-numeric value makes parseInt throw
            // NumberFormatException.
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
            // This method expects mPrefList, mSpinner_pref, mSpinner_city and mCityText to be set
            // already. Each entry holds its key in item[0] and its label in item[1]. With no blank
            // entry added, a spinner position equals the mPrefList index.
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

                // Only position 46 switches to the city spinner. Clearing the typed city text
                // first means a hidden direct entry cannot be kept alongside the spinner choice.
                if (position == 46) {
                    // インデックス46の場合は市町村スピナーで選択する
                    mCityText.setText("");
                    mCityText.setVisibility(View.GONE);
                    mSpinner_city.setVisibility(View.VISIBLE);

                } else {
                    // それ以外は直接入力
                    mSpinner_city.setVisibility(View.GONE);
                    // The hidden city spinner goes back to its placeholder so that a stale city
                    // choice is not left behind when typing.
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
        PairAdapter adapter2 = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // Position 0 is a placeholder with an empty key, so a real city at mCityList index i sits
        // at position i + 1.
        adapter2.add(new KeyValuePair("", "市町村"));

        // This stays at the placeholder when the city list is null or no stored city code matches.
        int spinnerIdx = 0;

        // The city list is taken from the application model and may be null; in that case the
        // spinner holds only the placeholder.
        mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();

        SpAppPref pref = SpAppPref.getPref(this);
        String cityCode = pref.getString("CITY_CODE", "");

        // 市町村一覧ある場合、インデックス生成
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                String[] item = mCityList.get(i);
                KeyValuePair pair = new KeyValuePair(item[0], item[1]);
                adapter2.add(pair);

                // If several entries have the stored code, the last one found wins.
                if (cityCode.equals(item[0]))
                    spinnerIdx = adapter2.getPosition(pair);
            }
        }

        // The prefecture spinner is moved to 46 only after the city adapter and its selection are
        // in place, because the prefecture listener touches the city spinner and the city text.
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //　スピナオブジェクトにアダプタを設定する
        mSpinner_city.setAdapter(adapter2);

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
        // Photo paths are reset to an empty string, not null, while the URIs become null.
        mThumbLayout.setVisibility(View.GONE);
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

        // The movie slot has no path or URI fields here, so only its preview is cleared.
        mMovieImg.setImageBitmap(null);
        mMovieLayout.setVisibility(View.GONE);

        // 連絡先・氏名
        mMailText.setText("");
        mTelText.setText("");
        mNameText.setText("");
        mFuriganaText.setText("");
        mNicknameText.setText("");

        // Next, the prefecture goes back to 46, as in initSpinner_area, which leads the prefecture
        // listener to clear the city text and show the city spinner. The prefecture and city
        // spinners are not null-checked, so they must exist before this runs.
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
            // Survey lists exist only for the indices that createSurveyLayout has been called
            // with. Only the input widgets are reset; the confirm copies keep their contents.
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

}
