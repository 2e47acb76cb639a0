/*
 * Lets the user view and edit a saved profile (postal address, names, age, gender, mail and phone)
 * held in the app's SharedPreferences, and on a version-up launch also requires agreement to the
 * terms of use. The form needs the prefecture and city lists first. If the application model
 * already holds prefectures, the spinners are built at once. Otherwise loadPrefData fetches
 * prefectures, its success starts loadCityData, and only that second callback builds the spinners
 * and calls set_setting. The widgets are the shared state: set_setting copies saved values into
 * them, and the OK button validates mail and furigana before update_setting writes them back,
 * commits, and pushes user properties to Firebase Analytics.
 */
package jp.co.valvario.rbcapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;

import mylib.FirebaseUserPropety;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.SaveSettingDialog;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class SettingUserInfoActivity extends BaseAppCompatActivity {

    final static boolean DEBUG = false;
    final static String TAG = "SettingUserInfoActivity";

    private EditText mZipcodeText;
    private EditText mCityText;
    private EditText mTownText;
    private EditText mRoomText;
    private EditText mUserNameText;
    private EditText mFuriganaText;
    private EditText mContributionNameText;
    private EditText mMailText;
    private EditText mTelText;

    private Spinner mSpinner_pref;
    private Spinner mSpinner_city;
    private Spinner mSpinner_age;
    private Spinner mSpinner_gender;
    /**
     * Number of numeric age entries, 0 through 125; with the leading blank entry the age spinner
     * holds 127 items, so a saved age n sits at position n + 1.
     */
    private final int MAX_AGE_SPINNER = 126;
    /**
     * A label's index is the key saved under GENDER_KEY, so "1" means the second label, shown at
     * spinner position 2 after the blank entry.
     */
    private final String[] GENDER_LIST = {"男性", "女性", "その他"};

    /**
     * Filled from the application model or the network. initSpinner_area selects a saved code c at
     * position c - 1, so entry order must follow the numeric codes.
     */
    private ArrayList<String[]> mPrefList = new ArrayList<String[]>(); //都道府県のID、名前
    /**
     * Reread from the application model in initSpinner_area; only entries whose code begins with
     * "47" reach the city spinner.
     */
    private ArrayList<String[]> mCityList = new ArrayList<String[]>(); //市区町村のID、名前

    //アラートダイアログ
    AlertDialog.Builder mInputErrDialog;    //入力エラーダイアログ
    /**
     * Set just before createInputErrAlertDialog, which reads it as the dialog message.
     */
    String mInputErrMsg;                    //エラーメッセージ

    //起動
    public static final String INTENT_EXTRA_KEY_VERSIONUP = "versionup";

    //利用規約への同意に関する情報
    AlertDialog.Builder termsDialog;
    boolean is_versionup = false;                           //バージョンアップ時の起動かどうかの判別
    private TextView termsOfServiceLink;                    //利用規約文言のリンク
    /**
     * Found only when is_versionup is true; the OK handler reads it only behind that same flag, so
     * its null value is never dereferenced.
     */
    private CheckBox termsOfServiceCheck;                   //同意するか

    /**
     * Both flags come from the launching intent and are handed unchanged to the save dialog shown
     * after a version-up save.
     */
    boolean isYouTubeLive = false;
    boolean isUlizaLive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //XMLから画面作成
        setContentView(R.layout.activity_setteing_user_info);

        mZipcodeText = findViewById(R.id.setting_zipcode_edit);
        mCityText = findViewById(R.id.setting_city_edit);
        mTownText = findViewById(R.id.setting_town_edit);
        mRoomText = findViewById(R.id.setting_room_edit);
        mUserNameText = findViewById(R.id.setting_user_name_edit);
        mFuriganaText = findViewById(R.id.setting_furigana_edit);
        mContributionNameText = findViewById(R.id.setting_contribution_name_edit);
        mMailText = findViewById(R.id.setting_mail_edit);
        mTelText = findViewById(R.id.setting_tel_edit);

        mSpinner_age = findViewById(R.id.setting_age_sp);
        mSpinner_gender = findViewById(R.id.setting_gender_sp);

        //利用規約への同意処理///////////////////////////////////////////
        Intent intent = getIntent();
        // Without an intent, or without the extras, all three flags keep their false defaults and
        // the agreement area stays hidden.
        if (intent != null) {
            isYouTubeLive = intent.getBooleanExtra("is_youtube_live", false);
            isUlizaLive = intent.getBooleanExtra("is_uliza_live", false);
            is_versionup = intent.getBooleanExtra(INTENT_EXTRA_KEY_VERSIONUP, false);
            // Only a version-up launch shows the agreement area and wires the terms link and
            // checkbox.
            if (is_versionup) {
                findViewById(R.id.authView).setVisibility(View.VISIBLE);
                termsOfServiceLink = findViewById(R.id.termsLink);
                termsOfServiceLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SettingUserInfoActivity.this, WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TERMS_OF_USE);
                        startActivity(intent);
                    }
                });
                termsOfServiceCheck = findViewById(R.id.termsCheck);
            }
        }
        //////////////////////////////////////////////////////////////////////////////////////////////

        //OKボタン
        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // Until the area lists have loaded the spinners are empty and set_setting has not
                // filled the fields, so there is nothing to save yet.
                if (mSpinner_pref == null) {
                    return;
                }
                //まだ同意していない場合アラートで警告を発する
                if(is_versionup && !termsOfServiceCheck.isChecked()){
                    createTermsDialog();
                    termsDialog.show();
                } else{
                    //メールアドレスの入力チェックを行う
                    final String[] inputErrMsgArray = new String[1];
                    String inputErrMsg = "";
                    //メールアドレスは必須ではないため、未入力時にはチェックしない
                    if (!StringUtils.isEmptyTrm(mMailText.getText().toString())) {
                        if (!AppModel.isValidMailAddress(mMailText.getText().toString(), inputErrMsgArray)) {
                            inputErrMsg += inputErrMsgArray[0];
                        }
                    }
                    //ふりがなの入力チェックを行う
                    if (!StringUtils.isEmptyTrm(mFuriganaText.getText().toString())) {
                        if (!AppModel.isValidFurigana(mFuriganaText.getText().toString(), inputErrMsgArray)) {
                            // The separator goes only between messages, so with both checks
                            // failing the dialog shows the mail message, a CRLF, then the furigana
                            // message.
                            if (!inputErrMsg.isEmpty()) {
                                inputErrMsg += "\r\n";
                            }
                            inputErrMsg += inputErrMsgArray[0];
                        }
                    }

                    //エラーの場合、エラーダイアログを出して処理終了
                    if (!inputErrMsg.isEmpty()) {
                        mInputErrMsg = inputErrMsg;
                        createInputErrAlertDialog();
                        mInputErrDialog.show();
                    } else {
                        //設定情報変更を行う
                        update_setting();

                        // Version-up launches log a different access event and pass the launch
                        // flags to the dialog; ordinary edits use the plain dialog.
                        if (is_versionup) {
                            //統計：統計開始
                            accessInfo.callAccessLogApi("統計開始");
                            //保存完了ダイアログを表示
                            new SaveSettingDialog(SettingUserInfoActivity.this, is_versionup, isYouTubeLive, isUlizaLive).show();
                        } else {
                            //統計：アプリユーザー設定完了
                            accessInfo.callAccessLogApi("アプリユーザー設定完了");
                            //変更が完了を通知
                            new SaveSettingDialog(SettingUserInfoActivity.this).show();
                        }
                    }
                }
            }
        });

        //AppModelから都道府県DBがロードされているか調べる
        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
        // A null or empty cached list starts the two-step network load. Until it succeeds
        // mSpinner_pref stays null, so the OK handler does nothing.
        if ((mPrefList == null) || (mPrefList.size() == 0)) {
            //都道府県DBが未ロードなので、サーバーから読み込む
            loadPrefData();
        } else {
            //スピナー設定し、保存・登録済の項目に切替える
            initSpinner_area(); //画面項目に都道府県市区町村のセットを行う
            initSpinner_age();
            initSpinner_gender();

            set_setting();
        }
    }

    //サーバーエラー発生時のメッセージ表示
    private void showServerErrorDialog() {
        // Not cancelable, so the only way out is OK, which finishes the activity; a failed load
        // never leaves a half-built form in use.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    //利用規約への同意を促すダイアログの作成
    private void createTermsDialog() {
        // A new builder is made on each attempt and replaces the previous one in termsDialog; its
        // OK button only dismisses.
        termsDialog = new AlertDialog.Builder(this);
        termsDialog.setMessage("利用規約に同意してください。");
        termsDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        termsDialog.create();
    }

    //都道府県データのロード
    private void loadPrefData() {
        // doInBackground only fetches text off the main thread; parsing, model updates and dialogs
        // happen in onPostExecute on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                HttpManager httpMgr = new HttpManager();
                // Stays null on IOException, which onPostExecute treats as a network failure.
                String result = null;
                try {
                    result = httpMgr.doGet(SpAppURL.GET_PREF_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    //サーバーエラー
                }
                return result;
            }

            protected void onPostExecute(String result) {
                // The user may have left the screen meanwhile; then no dialog is shown.
                if (isFinishing()) {
                    return;
                }

                if (result == null) {
                    //ネットワークエラー発生→エラーメッセージを出す
                    showServerErrorDialog();
                } else {
                    try {
                        //都道府県情報配列をJSONで取得する
                        JSONArray jsonArray = new JSONArray(result);
                        ArrayList<String[]> prefList = new ArrayList<String[]>();
                        int dataLength = jsonArray.length();
                        // Entries without a prefcode are skipped, and a missing prefname becomes
                        // an empty label.
                        for (int idx = 0; idx < dataLength; idx++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
                            //キー: 都道府県コード、バリュー: 都道府県名
                            String prefCode = JSONUtils.optString(jsonObj, "prefcode", "");
                            if (!prefCode.equals("")) {
                                prefList.add(new String[]{prefCode, JSONUtils.optString(jsonObj, "prefname", "")});
                            }
                        }
                        //AppModelに都道府県情報を保持させる
                        ((CustomApplication) getApplicationContext()).getModel().setPrefList(prefList);
                        //市区町村情報をロード
                        loadCityData();
                    } catch (JSONException e) {
                        //サーバーエラー
                        showServerErrorDialog();
                    }
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets the request run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //市区町村データのロード
    private void loadCityData() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                HttpManager httpMgr = new HttpManager();
                String result = null;
                try {
                    //市区町村コード一覧を取得する（非同期で処理）
                    result = httpMgr.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    //サーバーエラー
                }
                return result;
            }

            protected void onPostExecute(String result) {
                // Same guard as the prefecture load: no dialog and no spinner setup for an
                // activity that is finishing.
                if (isFinishing()) {
                    return;
                }
                if (result == null) {
                    //ネットワークエラー発生→エラーメッセージを出す
                    showServerErrorDialog();
                    return;
                } else {
                    try {
                        //市区町村情報配列をJSONで取得する
                        JSONArray jsonArray = new JSONArray(result);
                        ArrayList<String[]> cityList = new ArrayList<String[]>();
                        int dataLength = jsonArray.length();
                        // Same filter as for prefectures: entries with an empty citycode are
                        // dropped, and names default to empty.
                        for (int idx = 0; idx < dataLength; idx++) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
                            //キー: 市区町村コード、バリュー: 市区町村名
                            String cityCode = JSONUtils.optString(jsonObj, "citycode", "");
                            if (!cityCode.equals("")) {
                                cityList.add(new String[]{cityCode, JSONUtils.optString(jsonObj, "cityname", "")});
                            }
                        }
                        //AppModelに市区町村情報を保持させる
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(cityList);
                        //AppModelから都道府県情報をロード、保持させる
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if ((mPrefList == null) || (mPrefList.size() == 0)) {
                            //都道府県DBのロードが失敗しているので、エラー表示
                            //サーバーエラー
                            showServerErrorDialog();
                            return;
                        } else {
                            //スピナー設定し、保存・登録済の項目に切替える
                            initSpinner_area(); //都道府県・市区町村をセットする
                            initSpinner_age();
                            initSpinner_gender();

                            // Must follow the spinner setup, because it selects age and gender
                            // positions in the adapters built just before.
                            set_setting();
                        }
                    } catch (JSONException e) {
                        //サーバーエラー
                        showServerErrorDialog();
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void initSpinner_area() {
        //都道府県を設定
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        // Receives the placeholder plus every city whose code starts with "47"; the prefecture
        // listener attaches it when position 46 is selected.
        final PairAdapter okinawaCityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        final PairAdapter cityAdapter2 = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // Mutable holder, so the anonymous listener can read and clear the saved city pair that is
        // assigned later in this method.
        class PairContainer {
            KeyValuePair pair;
        }
        final PairContainer container = new PairContainer();

        // Adapter position equals list index, so this loop fixes the position mapping used when a
        // saved prefecture code is selected.
        for (int idx = 0; idx < mPrefList.size(); idx++) {
            String[] list = mPrefList.get(idx); //都道府県コード、都道府県名のリスト
            //都道府県名をもとにアダプタを作成する
            KeyValuePair keyValue = new KeyValuePair(list[0], list[1]);
            adapter.add(keyValue);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_pref = findViewById(R.id.setting_pref_sp);
        mSpinner_pref.setAdapter(adapter);
        //都道府県選択spinnerのon/off設定を行う
        mSpinner_pref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //都道府県が選択された後に、都道府県に関連する市区町村を選択させるようにする

                //選択された項目のポジションを取得
                Log.v("SETTING USER INFO", position + "");
                //沖縄県であればspinnerを利用する、それ以外ではeditテキストを利用する
                if (position == 46) {
                    // Position 46 is the 47th entry, which matches the city codes starting with
                    // "47" that go into okinawaCityAdapter. Only that prefecture gets the city spinner;
                    // every other prefecture uses the free-text city field.
                    mCityText.setVisibility(View.GONE);
                    mCityText.setText("");
                    mSpinner_city.setAdapter(okinawaCityAdapter);
                    // The saved pair is used once and then cleared, so it applies only to the
                    // selection made during setup.
                    int pos = okinawaCityAdapter.getPosition(container.pair);
                    container.pair = null;
                    mSpinner_city.setSelection(pos);
                    mSpinner_city.setVisibility(View.VISIBLE);
                } else {
                    // The hidden city spinner goes back to the placeholder, whose empty key makes
                    // update_setting store an empty CITY_CODE and keep the typed city text.
                    mSpinner_city.setVisibility(View.GONE);
                    mSpinner_city.setSelection(0);
                    mCityText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //市区町村を設定する(okinawaCityAdapterには沖縄県の市区町村が保持される)
        String city_key = SpAppPref.getPref(this).getString("CITY_CODE", "");//登録済都市コード取得
        // The placeholder has an empty key and sits at position 0, so selection 0 means that no
        // city is chosen.
        okinawaCityAdapter.add(new KeyValuePair("", "市町村"));// 未選択項目の追加
        cityAdapter2.add(new KeyValuePair("", "市町村"));// 未選択項目の追加
        mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();//市区町村取得

        if (mCityList != null) {
            for (int idx = 0; idx < mCityList.size(); idx++) {
                String[] list = mCityList.get(idx); //市区町村コード、市区町村名のリスト
                //市区町村名をもとにアダプタを作成する
                KeyValuePair keyValue = new KeyValuePair(list[0], list[1]);
                //市区町村コードを判別し、沖縄県であれば市区町村アダプタに追加する
                if ("47".equals(list[0].substring(0, 2))) {
                    okinawaCityAdapter.add(keyValue);
                }
                //市区町村コードを判別し、自分の登録市区町村コードであれば登録済コードにセットする
                if (list[0].equals(city_key)) {
                    // Sets the saved city pair before the prefecture selection below triggers the
                    // listener, which looks up its position in okinawaCityAdapter.
                    container.pair = keyValue;
                }
            }
        }
        okinawaCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cityAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Assigned before the prefecture selection at the end of this method, which leads to the
        // listener that uses this spinner.
        mSpinner_city = findViewById(R.id.setting_city_sp);
        //市区町村spinnerの選択時は何もしない
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //保存されていた都道府県コードに従って、都道府県の値を選択した状態にする
        String pref_key = SpAppPref.getPref(this).getString("PREF_CODE", "");
        // With no saved prefecture, position 46 is chosen; otherwise a code such as "13" selects
        // position 12, which relies on codes matching list order one to one.
        if (StringUtils.isEmptyTrm(pref_key)) {
            mSpinner_pref.setSelection(46);
        } else {
            mSpinner_pref.setSelection(Integer.parseInt(pref_key) - 1);
        }
    }

    private void initSpinner_age() {
        //年齢を設定する
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        //空文字追加
        adapter.add(new KeyValuePair("", ""));
        //0歳から125歳まで追加
        for (int idx = 0; idx < MAX_AGE_SPINNER; idx++) {
            // The key is the bare number and the label adds the unit, e.g. key "30" with label
            // "30歳"; update_setting stores the key.
            KeyValuePair keyValue = new KeyValuePair(String.valueOf(idx), String.valueOf(idx) + "歳");
            adapter.add(keyValue);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age.setAdapter(adapter);

        //年齢選択spinnerのon/off設定を行う
        mSpinner_age.setSelection(0);
        mSpinner_age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSpinner_gender() {
        //性別を設定する
        PairAdapter adapter = new PairAdapter(this, android.R.layout.simple_spinner_item);
        //空文字追加
        adapter.add(new KeyValuePair("", ""));
        for (int idx = 0; idx < GENDER_LIST.length; idx++) {
            KeyValuePair keyValue = new KeyValuePair(String.valueOf(idx), GENDER_LIST[idx]);
            adapter.add(keyValue);

        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_gender.setAdapter(adapter);

        //性別選択spinnerのon/off設定を行う
        mSpinner_gender.setSelection(0);
        mSpinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //登録済の性別コードを選択にセット
        String gender = SpAppPref.getPref(this).getString("GENDER_KEY", "");
        if (!StringUtils.isEmptyTrm(gender)) {
            // Shifted by one past the blank entry, so a saved "0" selects position 1, the first
            // gender label.
            mSpinner_gender.setSelection(Integer.parseInt(gender) + 1);
        }
    }

    //保存済の情報を画面に適応
    private void set_setting() {
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        //郵便番号を読み込んで画面に表示はEditTextに一律セット
        String zipcode_str = pref.getString("ZIP_CODE", "");
        if (!zipcode_str.equals("")) {
            mZipcodeText.setText(zipcode_str);
        }

        //自由記述の市区町村名を読み込んで画面に表示はEditTextに一律セット
        String city_str = pref.getString("CITY", "");
        if (!city_str.equals("")) {
            mCityText.setText(city_str);
        }

        //自由記述の町名を読み込んで画面に表示はEditTextに一律セット
        String town_str = pref.getString("TOWN", "");
        if (!town_str.equals("")) {
            mTownText.setText(town_str);
        }

        //自由記述の部屋番号を読み込んで画面に表示はEditTextに一律セット
        String room_str = pref.getString("ROOM", "");
        if (!room_str.equals("")) {
            mRoomText.setText(room_str);
        }

        //自由記述のユーザ名を読み込んで画面に表示はEditTextに一律セット
        String user_name_str = pref.getString("USER_NAME", "");
        if (!user_name_str.equals("")) {
            mUserNameText.setText(user_name_str);
        }

        //自由記述のユーザ名ふりがなを読み込んで画面に表示はEditTextに一律セット
        String furigana_str = pref.getString("FURIGANA", "");
        if (!furigana_str.equals("")) {
            mFuriganaText.setText(furigana_str);
        }

        //自由記述のユーザ表示名を読み込んで画面に表示はEditTextに一律セット
        String contribution_name_str = pref.getString("CONTRIBUTION_NAME", "");
        if (!contribution_name_str.equals("")) {
            mContributionNameText.setText(contribution_name_str);
        }

        //登録済の年齢を選択にセット
        String age_key = pref.getString("AGE", "");
        Log.d("SettingUserInfoActivity", "age:" + age_key);
        if (!StringUtils.isEmptyTrm(age_key)) {
            // A saved age "30" selects position 31, one past the blank entry at position 0; a
            // non-numeric value would throw NumberFormatException.
            mSpinner_age.setSelection(Integer.parseInt(age_key) + 1);
        }

        //登録済の性別を選択にセット（性別キーを取得したうえで適応）
        String gender = pref.getString("GENDER_KEY", "");
        if (!StringUtils.isEmptyTrm(gender)) {
            mSpinner_gender.setSelection(Integer.parseInt(gender) + 1);
        }

        //登録済のユーザメールアドレス・連絡先を読み込んで画面に表示はEditTextに一律セット
        String mailStr = pref.getString("MAIL", "");
        if (!mailStr.equals("")) {
            mMailText.setText(mailStr);
        }

        String telStr = pref.getString("TEL", "");
        if (!telStr.equals("")) {
            mTelText.setText(telStr);
        }
    }

    //画面の情報を保存済データに反映
    private void update_setting() {
        //コントロールの値を取得
        SharedPreferences pref = SpAppPref.getPref(this);
        // Every field is written from the current widgets, so a cleared field overwrites its saved
        // value with an empty string instead of keeping it.
        SharedPreferences.Editor editor = pref.edit();

        //保存領域に情報を追加(EditTextの内容をすべて保存領域にそのまま保存させる)
        editor.putString("ZIP_CODE", mZipcodeText.getText().toString());
        KeyValuePair key_pair;
        key_pair = (KeyValuePair) mSpinner_pref.getSelectedItem();
        //ここは前ゼロ付き2文字（都道府県コードがintに変換されるのでこのように変換）
        String keyStr = String.format("%1$02d", Integer.parseInt(key_pair.getKey()));
        editor.putString("PREF_CODE", keyStr);

        // The typed city is stored first and is replaced below when the city spinner holds a real
        // city, whose name then becomes CITY.
        editor.putString("CITY", mCityText.getText().toString());

        // getSelectedItem returns null when the spinner has no items, hence the null check; the
        // placeholder's empty key also counts as no city.
        key_pair = (KeyValuePair) mSpinner_city.getSelectedItem();
        if (key_pair != null && !StringUtils.isEmptyTrm(key_pair.getKey())) {
            String cityCode = key_pair.getKey();
            String city = key_pair.getValue();
            editor.putString("CITY_CODE", cityCode);
            editor.putString("CITY", city);
        } else {
            editor.putString("CITY_CODE", "");
        }

        editor.putString("TOWN", mTownText.getText().toString());

        editor.putString("ROOM", mRoomText.getText().toString());

        //ユーザ名など単純入力
        editor.putString("USER_NAME", mUserNameText.getText().toString());
        editor.putString("FURIGANA", mFuriganaText.getText().toString());
        editor.putString("CONTRIBUTION_NAME", mContributionNameText.getText().toString());

        editor.putString("MAIL", mMailText.getText().toString());

        editor.putString("TEL", mTelText.getText().toString());
        // The blank entry's empty key saves an empty AGE; otherwise the numeric key, e.g. "30", is
        // saved, matching the +1 shift applied in set_setting.
        key_pair = (KeyValuePair) mSpinner_age.getSelectedItem();
        if (StringUtils.isEmptyTrm(key_pair.getKey())) {
            //空文字の場合
            editor.putString("AGE", "");
        } else {
            editor.putString("AGE", key_pair.getKey());
        }
        // The gender key is the label index, e.g. "1" for the second label, or empty for the blank
        // entry.
        key_pair = (KeyValuePair) mSpinner_gender.getSelectedItem();
        if (StringUtils.isEmptyTrm(key_pair.getKey())) {
            //空文字の場合
            editor.putString("GENDER_KEY", "");
        } else {
            editor.putString("GENDER_KEY", key_pair.getKey());
        }

        //この設定画面でHAS_LOG_AGREEMENTをtrue(同意済)にする
        editor.putBoolean("HAS_LOG_AGREEMENT", true);

        // commit writes synchronously, and the user properties are built afterwards from the same
        // preferences, so they reflect the values just saved.
        editor.commit();

        //ここでFirebaseAnalyticsのUser Propetyを設定する
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseUserPropety firebaseUserPropety = new FirebaseUserPropety();
        // The helper receives the preferences and the analytics instance and sets the user
        // properties from them.
        firebaseUserPropety.setAppUserPropety(pref, firebaseAnalytics);
    }

    //アラートダイアログの作成(エラーSTRING変数のメッセージを表示）
    private void createInputErrAlertDialog() {
        // Rebuilt on every failed save, so the dialog shows the latest mInputErrMsg; its OK button
        // only dismisses.
        mInputErrDialog = new AlertDialog.Builder(this);
        mInputErrDialog.setMessage(mInputErrMsg);
        mInputErrDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mInputErrDialog.create();
    }
}
