/*
 * First-run setup screen: the user must tick a terms checkbox before moving from the first panel
 * to a survey panel with an age spinner, gender radio buttons and a city spinner whose entries
 * come from a server list. The skip button goes straight to update_setting, while the end button
 * first stores age and gender through send_enquete. update_setting stores the chosen city and
 * every notification preference, with its default if absent, and marks setup as done. If a push
 * token is stored, it posts the settings to the server in the background before moving on. The end
 * button is enabled only once both age and gender are chosen, and showDialogFlg decides whether a
 * thank-you dialog appears before MainActivity opens.
 */
package jp.co.valvario.rbcapp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mylib.AppVersion;
import mylib.FirebaseUserPropety;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初回設定画面
 */
public class SettingFirstActivity extends BaseAppCompatActivity {
    /**
     * Ages 0 to 125 give 126 entries; with the placeholder inserted at index 30 the age spinner
     * holds 127 rows.
     */
    private final int MAX_AGE_SPINNER = 126;
    static final String TAG = "SettingFirst";
    static final boolean DEBUG = false;


    /**
     * Rebuilt each time initSpinner_city runs; each entry pairs a city code with a city name.
     */
    PairAdapter mCityAdapter;

    private Spinner mSpinner_push_city;
    private Spinner mSpinner_age;
    private TextView termsOfServiceLink;
    private CheckBox termsOfServiceCheck;

    /**
     * Both flags must be true before the end button is enabled; each listener checks the other's
     * flag.
     */
    private boolean isAgeSelected = false;
    private boolean isGenderSelected = false;

    private Button mEndButton;

    /**
     * Set to true only by the end button. update_setting reads it after its network reply to
     * choose between the thank-you dialog and opening MainActivity directly.
     */
    private boolean showDialogFlg = false;

    private int mGender = 0;
    /**
     * Stays -1 until a real age row is picked, and keeps the last real age if the placeholder is
     * chosen again afterwards.
     */
    private int mAge = -1;

    /**
     * A new instance starts with this empty list, so onCreate always takes the loadCityData path.
     */
    private ArrayList<String[]> mCityList = new ArrayList<>();

    /**
     * Replaced with a fresh builder on each tap of the OK button that is made without the terms
     * checked.
     */
    AlertDialog.Builder termsDialog;

    /**
     * Read from the launching intent; only the thank-you dialog path forwards these two flags to
     * MainActivity.
     */
    boolean isYouTubeLive = false;
    boolean isUlizaLive = false;

    /**
     * Android 13以降の通知権限をリクエスト
     */
    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setteing_first);
        ViewUtils.setEdgePaddingFor35(this);


        // The permission is requested on every create (below API 33 it is skipped); the result is
        // not acted on, so setup continues whether or not it is granted.
        checkNotificationPermission();

        View settingOkBtn = findViewById(R.id.setting_ok_btn);
        settingOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the terms checkbox ticked, the user stays on the first panel and sees
                // the consent dialog.
                if (!termsOfServiceCheck.isChecked()) {
                    createTermsDialog();
                    termsDialog.show();
                    return;
                }
                // Hides the first panel and shows the survey panel; no data is saved at this step.
                findViewById(R.id.first_setting1).setVisibility(View.GONE);
                findViewById(R.id.first_setting2).setVisibility(View.VISIBLE);
            }
        });

        View settingIgnoreBtn = findViewById(R.id.setting_ignore_btn);
        settingIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips send_enquete, so the ENQUETE_* preferences are not written, and
                // showDialogFlg stays false, so no thank-you dialog appears.
                update_setting();
            }
        });

        termsOfServiceLink = findViewById(R.id.termsLink);
        termsOfServiceLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingFirstActivity.this, WebActivity.class);
                // WebActivity receives the terms URL under this extra key.
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TERMS_OF_USE);
                startActivity(intent);
            }
        });

        termsOfServiceCheck = findViewById(R.id.termsCheck);

        mEndButton = findViewById(R.id.setting_end_btn);
        mEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before send_enquete, because update_setting's reply handler reads
                // this flag to choose the thank-you dialog.
                showDialogFlg = true;
                send_enquete();
            }
        });

        mSpinner_age = findViewById(R.id.setting_first_age_sp);

        Intent intent = getIntent();
        // Both flags default to false when the extras are absent.
        if (intent != null) {
            isYouTubeLive = intent.getBooleanExtra("is_youtube_live", false);
            isUlizaLive = intent.getBooleanExtra("is_uliza_live", false);
        }

        // The age listener touches mEndButton, which is assigned above, so this call has to come
        // after the findViewById for the end button.
        initSpinner_age();

        initRadio_gender();

        if(mCityList == null || mCityList.size() == 0) {
            loadCityData();
        } else {
            initSpinner_city();
        }

    }

    private void createTermsDialog() {
        // The dialog's only button has an empty handler, so tapping it just closes the dialog;
        // show() at the caller builds and shows it from this builder.
        termsDialog = new AlertDialog.Builder(this);
        termsDialog.setMessage("利用規約に同意してください。");
        termsDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        termsDialog.create();
    }

    /**
     * サーバ応答エラーのダイアログを表示する
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_error);
        dialog.setMessage(R.string.msg_network_ng);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Closing the error dialog ends the activity, so a failed city load or a failed
                // POST leaves the setup screen.
                finish();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * アンケートが終了したら、お礼を表示
     */
    private void showDialogAfterSetting() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.dialog_after_enquete);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logs completion, then opens MainActivity with the live flags and closes this
                // screen so Back does not return to it.
                accessInfo.callAccessLogApi("初回設定完了");
                // 次の画面に遷移する
                Intent intent = new Intent(SettingFirstActivity.this, MainActivity.class);
                intent.putExtra("is_youtube_live", isYouTubeLive);
                intent.putExtra("is_uliza_live", isUlizaLive);
                startActivity(intent);

                finish();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * サーバから市区町村リストを取得して、スピナーにセットする
     */
    private void loadCityData() {


        // The download runs on the thread-pool executor; an IOException is logged and turns into a
        // null result, which onPostExecute reports with the error dialog.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = SpAppURL.GET_CITY_LIST;
                HttpManager manager = new HttpManager();
                String ret = null;
                try {
                    ret = manager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json == null) {
                    showServerErrorDialog();
                    return;
                }
                try {
                    JSONArray items = new JSONArray(json);
                    ArrayList<String[]> cityList = new ArrayList<>();
                    int len = items.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = (JSONObject) items.get(i);

                        // Entries with no citycode, or an empty one, are skipped.
                        String citycode = JSONUtils.optString(item, "citycode", "");
                        if (citycode.equals("")) continue;
                        String cityname = JSONUtils.optString(item, "cityname", "");

                        // Keeps only codes whose first two characters are "47"; for example,
                        // "4720100" is kept and "1310100" is dropped.
                        if ("47".equals(citycode.substring(0, 2))) {
                            cityList.add(new String[]{citycode, cityname});
                        }
                    }
                    ((CustomApplication) getApplicationContext()).getModel().setCityList(cityList);
                    initSpinner_city();
                } catch (JSONException e) {
                    showServerErrorDialog();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 市区町村用のスピナーにデータをセットする
     */
    private void initSpinner_city() {
        // Each city becomes a KeyValuePair whose key is the code and whose value is the name. An
        // empty list leaves the spinner with no selection, which update_setting handles with its
        // fixed fallback code.
        mCityAdapter = new PairAdapter(this,
                android.R.layout.simple_spinner_item);

        // Replaces the field with the model's list, which may be null.
        mCityList = ((CustomApplication) getApplicationContext()).getModel().getCityList();
        if (mCityList != null) {
            for (int i = 0; i < mCityList.size(); i++) {
                String[] city = mCityList.get(i);

                mCityAdapter.add(new KeyValuePair(city[0], city[1]));
            }
        }
        mCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_push_city = findViewById(R.id.setting_push_city_sp);
        mSpinner_push_city.setAdapter(mCityAdapter);

        mSpinner_push_city
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        mSpinner_push_city.setAdapter(mCityAdapter);

        // Preselects the first city, so a loaded, non-empty list always yields a city code.
        mSpinner_push_city.setSelection(0);
    }

    /**
     * 年齢スピナーの初期化
     */
    private void initSpinner_age() {

        // Rows 0 to 29 hold ages 0 to 29, row 30 is a placeholder with an empty key, and rows 31
        // to 126 hold ages 30 to 125.
        PairAdapter ageAdapter = new PairAdapter(this,
                android.R.layout.simple_spinner_item);

        for (int i = 0; i < MAX_AGE_SPINNER; i++) {
            if (i == 30) {
                ageAdapter.add(new KeyValuePair("", "上下にスクロール"));
            }

            String str = String.valueOf(i);
            // The key is the plain number, and the label pads it with full-width spaces.
            ageAdapter.add(new KeyValuePair(str, "　　　"+str+"歳　　"));
        }

        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner_age.setAdapter(ageAdapter);

        // Starting on the placeholder row means no age counts as chosen until the user scrolls.
        mSpinner_age.setSelection(30);

        mSpinner_age
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Row 30 is the placeholder, so choosing it disables the end button. Row
                        // 45 gives mAge 44, because of the extra row before it, and row 12 gives
                        // mAge 12.
                        if(position == 30)  {
                            isAgeSelected = false;
                            mEndButton.setEnabled(false);
                            mEndButton.setBackgroundResource(R.drawable.corner_radius_btn_disabled);
                        } else {
                            isAgeSelected = true;
                            if(position > 30) {
                                mAge = position - 1;
                            } else {
                                mAge = position;
                            }

                            // The end button is enabled here only if a gender was already chosen;
                            // the gender listener does the same check in reverse.
                            if (isGenderSelected) {
                                mEndButton.setEnabled(true);
                                mEndButton.setBackgroundResource(R.drawable.corner_radius_btn_normal);
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

    }

    /**
     * 性別ボタンの初期設定
     */
    private void initRadio_gender() {

        // Tags 1 to 3 become mGender. A value of 0 means no gender was chosen, which is what the
        // skip path sends.
        findViewById(R.id.radiobutton_man).setTag(1);
        findViewById(R.id.radiobutton_woman).setTag(2);
        findViewById(R.id.radiobutton_other).setTag(3);

        RadioGroup radioGroup = findViewById(R.id.gendergroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // checkedIdからRadioButtonのインスタンスを取得
                RadioButton radioButton = findViewById(checkedId);

                // The tag set above is an Integer, so the cast gives 1, 2 or 3.
                mGender = (Integer)radioButton.getTag();
                isGenderSelected = true;

                // Mirrors the age listener: enable the end button only when an age row other than
                // the placeholder is already selected.
                if (isAgeSelected) {
                    mEndButton.setEnabled(true);
                    mEndButton.setBackgroundResource(R.drawable.corner_radius_btn_normal);
                }
            }
        });
    }

    /**
     * アンケートのデータを保存して、個人情報登録/更新を行う
     */
    private void send_enquete() {

        // commit writes synchronously, so gender and age are stored before update_setting reads
        // the preferences.
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("ENQUETE_GENDER", mGender);
        edit.putInt("ENQUETE_AGE", mAge);

        edit.commit();

        // 個人情報設定を更新する
        update_setting();
    }

    /**
     * 個人情報設定をサーバに転送する
     */
    private void update_setting() {


        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor edit = pref.edit();

        // The spinner is built only once the city list has loaded, and an empty list selects
        // nothing.
        KeyValuePair city = mSpinner_push_city == null ? null : (KeyValuePair) mSpinner_push_city.getSelectedItem();
        // With no city or one with a blank key, the fixed code "4720100" is used instead.
        if(city == null || StringUtils.isEmptyTrm(city.getKey()) ) {
            edit.putString("PUSH_CITY_CODE", "4720100");
        } else {
            edit.putString("PUSH_CITY_CODE", city.getKey());
        }

        // 定時通報設定
        final boolean teiji_push = pref.getBoolean("PUSH_TEIJI", true);
        edit.putBoolean("PUSH_TEIJI", teiji_push);
        final boolean teiji_sun = pref.getBoolean("TEIJI_SUN", true);
        edit.putBoolean("TEIJI_SUN", teiji_sun);
        final boolean teiji_mon = pref.getBoolean("TEIJI_MON", true);
        edit.putBoolean("TEIJI_MON", teiji_mon);
        final boolean teiji_tue = pref.getBoolean("TEIJI_TUE", true);
        edit.putBoolean("TEIJI_TUE", teiji_tue);
        final boolean teiji_wed = pref.getBoolean("TEIJI_WED", true);
        edit.putBoolean("TEIJI_WED", teiji_wed);
        final boolean teiji_thu = pref.getBoolean("TEIJI_THU", true);
        edit.putBoolean("TEIJI_THU", teiji_thu);
        final boolean teiji_fri = pref.getBoolean("TEIJI_FRI", true);
        edit.putBoolean("TEIJI_FRI", teiji_fri);
        final boolean teiji_sat = pref.getBoolean("TEIJI_SAT", true);
        edit.putBoolean("TEIJI_SAT", teiji_sat);
        final int teiji_time = pref.getInt("TEIJI_TIME", 0);
        edit.putInt("TEIJI_TIME", teiji_time);

        // 警報/注意報
        final boolean tokubetsu_push = false;
        final boolean weather_push = pref.getBoolean("PUSH_WEATHER_WARNING", true);
        edit.putBoolean("PUSH_WEATHER_WARNING", weather_push);
        final boolean advisory_push = pref.getBoolean("PUSH_ADVISORY", false);
        edit.putBoolean("PUSH_ADVISORY", advisory_push);
        final boolean sediment_push = pref.getBoolean("PUSH_SEDIMENT_DISASTER", true);
        edit.putBoolean("PUSH_SEDIMENT_DISASTER", sediment_push);

        // 地震・津波・噴火
        final boolean tornade_push = pref.getBoolean("PUSH_TORNADE", true);
        edit.putBoolean("PUSH_TORNADE", tornade_push);
        final boolean earthquake_push = pref.getBoolean("PUSH_EARTHQUAKE", true);
        edit.putBoolean("PUSH_EARTHQUAKE", earthquake_push);
        final boolean tsunami_push = pref.getBoolean("PUSH_TSUNAMI", true);
        edit.putBoolean("PUSH_TSUNAMI", tsunami_push);
        final boolean tanjiame_push = pref.getBoolean("PUSH_TANJIAME", true);
        edit.putBoolean("PUSH_TANJIAME", tanjiame_push);

        // ニュース・速報
        final boolean news_flash_push = pref.getBoolean("PUSH_NEWS_FLASH", true);
        edit.putBoolean("PUSH_NEWS_FLASH", news_flash_push);
        final boolean today_news_push = pref.getBoolean("PUSH_TODAY_NEWS", true);
        edit.putBoolean("PUSH_TODAY_NEWS", today_news_push);
        final boolean volcano_iou = pref.getBoolean("PUSH_VOLCANO_IOU", true);
        edit.putBoolean("PUSH_VOLCANO_IOU", volcano_iou);
        final boolean volcano_iri = pref.getBoolean("PUSH_VOLCANO_IRI", true);
        edit.putBoolean("PUSH_VOLCANO_IRI", volcano_iri);
        final boolean volcano_push_iou = volcano_iou;
        final boolean volcano_push_iri = volcano_iri;

        // お知らせ
        final boolean announce_push = pref.getBoolean("PUSH_ANNOUNCE", true);
        edit.putBoolean("PUSH_ANNOUNCE", announce_push);

        // The prefecture code is fixed here, no matter which city is chosen.
        edit.putString("PREF_CODE", "47");
        edit.putInt("OPENED_APP_VERSION", AppVersion.getVersionCode(getApplication()));

        // Setup is marked done and committed before any network call, so it stays marked even if
        // the POST later fails.
        edit.putString("HAS_FIRST_SETTING", "1");// 初回設定済みにしておく
        edit.putBoolean("HAS_LOG_AGREEMENT", true);
        edit.commit();


        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Runs after the commit, so the user properties are built from the values just saved.
        new FirebaseUserPropety().setAppUserPropety(pref, firebaseAnalytics);


        final String token = pref.getString("PUSH_TOKEN", "");
        // With no stored push token, nothing is sent to the server and the screen moves on at
        // once.
        if (!token.equals("")) {

            // Read back after the commit, so this is the code written just above, either the
            // selected city or the fallback.
            final String citycode = pref.getString("PUSH_CITY_CODE", "4720100");
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String url = SpAppURL.REG_PUSH_TOKEN;
                    SharedPreferences pref = SpAppPref.getPref(SettingFirstActivity.this);
                    HashMap<String, String> postParams = new HashMap<>();
                    // Credentials go as separate form fields, while every setting is serialized
                    // into the single "data" field.
                    postParams.put("user_id", pref.getString("USER_ID", ""));
                    postParams.put("user_key", pref.getString("USER_KEY", ""));
                    JSONObject data = new JSONObject();
                    try {
                        data.put("token", token);
                        data.put("status", "1");
                        data.put("citycode", citycode);
                        data.put("teiji_push", teiji_push);
                        data.put("teiji_sun", teiji_sun);
                        data.put("teiji_mon", teiji_mon);
                        data.put("teiji_tue", teiji_tue);
                        data.put("teiji_wed", teiji_wed);
                        data.put("teiji_thu", teiji_thu);
                        data.put("teiji_fri", teiji_fri);
                        data.put("teiji_sat", teiji_sat);
                        data.put("teiji_time", teiji_time);
                        data.put("typhoon_weather_push", tokubetsu_push);
                        data.put("weather_push", weather_push);
                        data.put("chuihou_push", advisory_push);
                        data.put("sediment_push", sediment_push);
                        data.put("tornade_push", tornade_push);
                        data.put("earthquake_push", earthquake_push);
                        data.put("tsunami_push", tsunami_push);
                        data.put("tanjiame_push", tanjiame_push);
                        data.put("news_flash_push", news_flash_push);
                        data.put("volcanic_ioutori", volcano_push_iou);
                        data.put("volcanic_iriomote", volcano_push_iri);
                        data.put("announce_push", announce_push);
                        // The receive window is always sent as the whole day.
                        data.put("rcvstart", "00:00");
                        data.put("rcvend", "24:00");
                        // mGender and mAge are read on the background thread; the values are those
                        // set before the end or skip button was tapped.
                        data.put("sex", mGender);
                        data.put("age", mAge);

                    } catch (JSONException e) {
                        // The exception is only printed, and whatever fields were added before it
                        // are still posted.
                        e.printStackTrace();
                    }

                    postParams.put("data", data.toString());
                    HttpManager httpMgr = new HttpManager();
                    String ret = null;
                    try {
                        ret = httpMgr.doPost(url, postParams, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(String result) {
                    // A null result means the POST failed: the error dialog shows, and the
                    // preferences committed above are kept.
                    if (result == null) {
                        showServerErrorDialog();
                        return;
                    }
                    try {
                        // 応答がJSONとして解析できることを確認する
                        new JSONObject(result);

                        SharedPreferences pref = SpAppPref.getPref(SettingFirstActivity.this);
                        SharedPreferences.Editor edit = pref.edit();
                        // After a parseable reply, the push state is marked as registered and the
                        // values that were sent are saved again.
                        edit.putString("PUSH_STATUS", "1");
                        edit.putString("PUSH_CITY_CODE", citycode);
                        edit.putBoolean("PUSH_TEIJI", teiji_push);
                        edit.putBoolean("TEIJI_SUN", teiji_sun);
                        edit.putBoolean("TEIJI_MON", teiji_mon);
                        edit.putBoolean("TEIJI_TUE", teiji_tue);
                        edit.putBoolean("TEIJI_THU", teiji_thu);
                        edit.putBoolean("TEIJI_FRI", teiji_fri);
                        edit.putBoolean("TEIJI_SAT", teiji_sat);
                        edit.putInt("TEIJI_TIME", teiji_time);
                        edit.putBoolean("PUSH_TYPHOON", tokubetsu_push);
                        edit.putBoolean("PUSH_WEATHER_WARNING", weather_push);
                        edit.putBoolean("PUSH_ADVISORY", advisory_push);
                        edit.putBoolean("PUSH_SEDIMENT_DISASTER", sediment_push);
                        edit.putBoolean("PUSH_TORNADE", tornade_push);
                        edit.putBoolean("PUSH_EARTHQUAKE", earthquake_push);
                        edit.putBoolean("PUSH_TSUNAMI", tsunami_push);
                        edit.putBoolean("PUSH_TANJIAME", tanjiame_push);
                        edit.putBoolean("PUSH_NEWS_FLASH", news_flash_push);
                        edit.putBoolean("PUSH_VOLCANO_IOU", volcano_push_iou);
                        edit.putBoolean("PUSH_VOLCANO_IRI", volcano_push_iri);
                        edit.putBoolean("PUSH_ANNOUNCE", announce_push);
                        edit.commit();

                        // The end button path shows the thank-you dialog, which opens MainActivity
                        // with the live flags; the skip path opens MainActivity directly without
                        // those flags.
                        if (showDialogFlg) {
                            showDialogAfterSetting();
                        } else {
                            accessInfo.callAccessLogApi("初回設定完了");
                            // 次の画面に遷移する
                            Intent intent = new Intent(SettingFirstActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showServerErrorDialog();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } else {
            // Same choice as in the reply handler, taken at once because nothing is posted.
            if (showDialogFlg) {
                showDialogAfterSetting();
            } else {
                accessInfo.callAccessLogApi("初回設定完了");
                // 次の画面に遷移する
                Intent intent = new Intent(SettingFirstActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without calling update_setting, so nothing from this screen is
        // saved; every other key is reported as not handled.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        }
        return false;
    }

}
