/*
 * Shows the push-notification settings screen: onCreate loads every checkbox and spinner from
 * SpAppPref's SharedPreferences, and either OK button writes them back through update_setting. The
 * city spinner needs a city list, taken from the application model or loaded through CityData, so
 * it may be built after onCreate has returned; until then, saving keeps the stored city code.
 * update_setting commits the preferences first, then, if a push token is stored, a background task
 * reads them back to build the server payload, so the commit has to come before the task starts. A
 * failed city load or a failed upload shows a non-cancelable dialog whose OK closes the screen.
 */
package jp.co.valvario.rbcapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.SaveSettingDialog;
import mylib.ViewUtils;
import mylib.data.CityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アラート受信設定の画面を表示するActivity
 */
public class SettingNotificationActivity extends BaseAppCompatActivity {
    static final boolean DEBUG = false;
    /**
     * Log tag used by the Log.e calls in createWeatherPointsArray and in the upload task.
     */
    static final String TAG = "SettingNotification";


    final String WARNING_ALL = "999999";

    private final String[] PUSH_STATUS = {
            "受信しない",
            "受信する"
    };

    private Spinner mSpinner_status;
    private CheckBox mCheckBox_teiji_push;
    private CheckBox mCheckBox_teiji_sun;
    private CheckBox mCheckBox_teiji_mon;
    private CheckBox mCheckBox_teiji_tue;
    private CheckBox mCheckBox_teiji_wed;
    private CheckBox mCheckBox_teiji_thu;
    private CheckBox mCheckBox_teiji_fri;
    private CheckBox mCheckBox_teiji_sat;
    /**
     * Each item's key is its own index in AppModel.TEIJI_TIME, as a string, so the selected key
     * can be saved directly as the TEIJI_TIME int.
     */
    private Spinner mSpinner_teiji_time;
    private CheckBox mCheckBox_weather_warning_push;

    private CheckBox mCheckBox_typhoon_push;
    private CheckBox mCheckBox_tornade_push;
    private CheckBox mCheckBox_earthquake_push;
    private CheckBox mCheckBox_tsunami_push;
    private CheckBox mCheckBox_tanjiame_push;
    private CheckBox mCheckBox_news_flash_push;
    private CheckBox mCheckBox_today_news_push;
    private CheckBox mCheckBox_from_rbc_push;
    private CheckBox mCheckBox_advisory_push;
    private CheckBox mCheckBox_dosha_push;
    private CheckBox mCheckBox_volcano_push_iou;
    private CheckBox mCheckBox_volcano_push_iri;
    private Spinner mSpinner_weather_area;
    private Spinner mSpinner_city;
    /**
     * Each row is read as {code, label}: index 0 becomes the spinner key and is compared with
     * PUSH_CITY_CODE, and index 1 is shown. The empty list is replaced by the model's cached list
     * or by the loaded one.
     */
    private ArrayList<String[]> mCityList = new ArrayList<String[]>();
    private JSONArray mWeatherInfoJson = null;
    /**
     * Filled together with mPointCodes by createWeatherPointsArray, so the name and code of one
     * point share the same index.
     */
    private String[] mPointNames = null;
    private String[] mPointCodes = null;
    PairAdapter mWeatherAreaAdapter;
    PairAdapter mCityAdapter;

    /**
     * 画面生成時に実行されるメソッド
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setteing_notification);

        // Both OK buttons run the same save path, so either one commits all values and may start
        // the server upload.
        findViewById(R.id.setting_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // プッシュ設定を保存
                update_setting();

            }
        });
        findViewById(R.id.setting_ok_btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // プッシュ設定を保存
                update_setting();

            }
        });


        // コンポーネント等の初期化
        initCheckBox_push_teiji();
        // The teiji master checkbox's click listener, registered just above, touches these day
        // checkboxes. That is fine because listeners fire only on user clicks after onCreate has
        // assigned every field.
        initCheckBox_teiji_sun();
        initCheckBox_teiji_mon();
        initCheckBox_teiji_tue();
        initCheckBox_teiji_wed();
        initCheckBox_teiji_thu();
        initCheckBox_teiji_fri();
        initCheckBox_teiji_sat();
        initSpinner_teiji_time();

        // Its listener clears mCheckBox_advisory_push, which is assigned only later by
        // initCheckBox_push_advisory. This works because the listener cannot run before onCreate
        // finishes.
        initCheckBox_push_weather_warning();
        initCheckBox_push_tornade();
        initCheckBox_push_earthquake();
        initCheckBox_push_tsunami();
        initCheckBox_push_tanjiame();
        initCheckBox_push_today_news();
        initCheckBox_push_news_flash();
        initCheckBox_push_from_rbc();
        initCheckBox_push_advisory();
        initCheckBox_push_dosha();
        initCheckBox_push_volcano_iou();
        initCheckBox_push_volcano_iri();
        initCheckBox_push_from_rbc();
        // Builds the city spinner either right away from the cached list or later in the load
        // callback. Until it is built, update_setting keeps the saved city code.
        initSpinner_city();
    }

    /**
     * 天気地点名リストと天気地点コードリストを生成するメソッド
     *
     * @param array
     */
    private void createWeatherPointsArray(JSONArray array) {
        // Fills name and code arrays of equal length, one entry per JSON element. For example,
        // [{"name":"A","code":"1"}] gives mPointNames {"A"} and mPointCodes {"1"}.
        int leng = array.length();
        JSONObject jsonObject;

        String[] name_array = new String[leng];
        String[] code_array = new String[leng];
        try {
            for (int i = 0; i < leng; i++) {
                jsonObject = (JSONObject) array.get(i);

                name_array[i] = JSONUtils.optString(jsonObject, "name");
                code_array[i] = JSONUtils.optString(jsonObject, "code");

            }
            // Both fields are replaced only after the whole loop succeeds, so a JSONException
            // partway through leaves the previous arrays in place.
            mPointNames = name_array;
            mPointCodes = code_array;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 定時並びを受け取るチェックボックス「受け取る」の初期化を行うメソッド
     */
    private void initCheckBox_push_teiji() {
        mCheckBox_teiji_push = findViewById(R.id.setting_push_teiji_cb);
        // チェックの有無を設定
        boolean teiji_push = SpAppPref.getPref(this).getBoolean("PUSH_TEIJI", true);
        mCheckBox_teiji_push.setChecked(teiji_push);

        // クリックイベントを設定
        mCheckBox_teiji_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                // The master box pushes its new state to all seven day boxes. The day boxes have
                // no listeners, so unchecking a single day never changes the master box.
                if (mCheckBox_teiji_push.isChecked()) {
                    mCheckBox_teiji_sun.setChecked(true);
                    mCheckBox_teiji_mon.setChecked(true);
                    mCheckBox_teiji_tue.setChecked(true);
                    mCheckBox_teiji_wed.setChecked(true);
                    mCheckBox_teiji_thu.setChecked(true);
                    mCheckBox_teiji_fri.setChecked(true);
                    mCheckBox_teiji_sat.setChecked(true);
                } else {
                    mCheckBox_teiji_sun.setChecked(false);
                    mCheckBox_teiji_mon.setChecked(false);
                    mCheckBox_teiji_tue.setChecked(false);
                    mCheckBox_teiji_wed.setChecked(false);
                    mCheckBox_teiji_thu.setChecked(false);
                    mCheckBox_teiji_fri.setChecked(false);
                    mCheckBox_teiji_sat.setChecked(false);
                }
            }
        });
    }

    /**
     * 日曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_sun() {
        mCheckBox_teiji_sun = findViewById(R.id.setting_teiji_sun_cb);
        // チェックの有無を設定
        boolean teiji_sun = SpAppPref.getPref(this).getBoolean("TEIJI_SUN", true);
        mCheckBox_teiji_sun.setChecked(teiji_sun);
    }

    /**
     * 月曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_mon() {
        mCheckBox_teiji_mon = findViewById(R.id.setting_teiji_mon_cb);
        // チェックの有無を設定
        boolean teiji_mon = SpAppPref.getPref(this).getBoolean("TEIJI_MON", true);
        mCheckBox_teiji_mon.setChecked(teiji_mon);
    }

    /**
     * 火曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_tue() {
        mCheckBox_teiji_tue = findViewById(R.id.setting_teiji_tue_cb);
        // チェックの有無を設定
        boolean teiji_tue = SpAppPref.getPref(this).getBoolean("TEIJI_TUE", true);
        mCheckBox_teiji_tue.setChecked(teiji_tue);
    }

    /**
     * 水曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_wed() {
        mCheckBox_teiji_wed = findViewById(R.id.setting_teiji_wed_cb);
        // チェックの有無を設定
        boolean teiji_wed = SpAppPref.getPref(this).getBoolean("TEIJI_WED", true);
        mCheckBox_teiji_wed.setChecked(teiji_wed);
    }

    /**
     * 木曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_thu() {
        mCheckBox_teiji_thu = findViewById(R.id.setting_teiji_thu_cb);
        // チェックの有無を設定
        boolean teiji_thu = SpAppPref.getPref(this).getBoolean("TEIJI_THU", true);
        mCheckBox_teiji_thu.setChecked(teiji_thu);
    }

    /**
     * 金曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_fri() {
        mCheckBox_teiji_fri = findViewById(R.id.setting_teiji_fri_cb);
        // チェックの有無を設定
        boolean teiji_fri = SpAppPref.getPref(this).getBoolean("TEIJI_FRI", true);
        mCheckBox_teiji_fri.setChecked(teiji_fri);
    }

    /**
     * 土曜日の定時を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_teiji_sat() {
        mCheckBox_teiji_sat = findViewById(R.id.setting_teiji_sat_cb);
        // チェックの有無を設定
        boolean teiji_sat = SpAppPref.getPref(this).getBoolean("TEIJI_SAT", true);
        mCheckBox_teiji_sat.setChecked(teiji_sat);
    }

    /**
     * 定時の送信時刻を選択するスピナーの初期化を行うメソッド
     */
    private void initSpinner_teiji_time() {

        PairAdapter spinnerAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        // スピナーに項目を設定
        for (int i = 0; i < AppModel.TEIJI_TIME.length; i++) {
            // For example, index 2 adds the pair ("2", TEIJI_TIME[2]). update_setting parses "2"
            // back with Integer.valueOf, so the saved value is the list position.
            spinnerAdapter.add(new KeyValuePair(String.valueOf(i), AppModel.TEIJI_TIME[i]));
        }

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_teiji_time = findViewById(R.id.setting_teiji_time_sp);
        mSpinner_teiji_time.setAdapter(spinnerAdapter);

        // Both callbacks are empty because the selection is read only when saving.
        mSpinner_teiji_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // 現在の設定値を選択状態にする
        int teijiTime = SpAppPref.getPref(this).getInt("TEIJI_TIME", 0);
        // The stored int is used directly as the spinner position. The default 0 selects the first
        // TEIJI_TIME entry.
        mSpinner_teiji_time.setSelection(teijiTime);

    }

    /**
     * 気象警報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_weather_warning() {

        mCheckBox_weather_warning_push = findViewById(R.id.setting_push_weather_warning_cb);

        // チェックの有無を設定
        boolean weather_warning_push_info = SpAppPref.getPref(this).getBoolean("PUSH_WEATHER_WARNING", true);
        mCheckBox_weather_warning_push.setChecked(weather_warning_push_info);

        // クリックイベントを設定
        mCheckBox_weather_warning_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 気象警報のチェックをOFFにした場合、気象注意報もOFFにする
                if (mCheckBox_weather_warning_push.isChecked() == false) {
                    mCheckBox_advisory_push.setChecked(false);
                }
            }
        });

    }

    /**
     * 竜巻注意情報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_tornade() {

        mCheckBox_tornade_push = findViewById(R.id.setting_push_tornade_cb);

        // チェックの有無を設定
        boolean weather_tornade_push_info = SpAppPref.getPref(this).getBoolean("PUSH_TORNADE", true);
        mCheckBox_tornade_push.setChecked(weather_tornade_push_info);

    }

    /**
     * 地震情報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_earthquake() {

        mCheckBox_earthquake_push = findViewById(R.id.setting_push_earthquake_cb);

        // チェックの有無を設定
        boolean weather_earthquake_push_info = SpAppPref.getPref(this).getBoolean("PUSH_EARTHQUAKE", true);
        mCheckBox_earthquake_push.setChecked(weather_earthquake_push_info);

    }

    /**
     * 津波注意報・警報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_tsunami() {

        mCheckBox_tsunami_push = findViewById(R.id.setting_push_tsunami_cb);

        // チェックの有無を設定
        boolean weather_tsunami_push_info = SpAppPref.getPref(this).getBoolean("PUSH_TSUNAMI", true);
        mCheckBox_tsunami_push.setChecked(weather_tsunami_push_info);

    }

    private void initCheckBox_push_tanjiame() {

        mCheckBox_tanjiame_push = findViewById(R.id.setting_push_tanjiame_cb);

        // チェックの有無を設定
        boolean weather_tanjiame_push_info = SpAppPref.getPref(this).getBoolean("PUSH_TANJIAME", true);
        mCheckBox_tanjiame_push.setChecked(weather_tanjiame_push_info);

    }

    /**
     * ニュースフラッシュを受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_news_flash() {

        mCheckBox_news_flash_push = findViewById(R.id.setting_push_news_flash_cb);

        // チェックの有無を設定
        boolean weather_news_flash_push_info = SpAppPref.getPref(this).getBoolean("PUSH_NEWS_FLASH", true);
        mCheckBox_news_flash_push.setChecked(weather_news_flash_push_info);

    }

    /**
     * 今日のニュースを受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_today_news() {

        mCheckBox_today_news_push = findViewById(R.id.setting_push_today_news_cb);

        // チェックの有無を設定
        boolean weather_today_news_push_info = SpAppPref.getPref(this).getBoolean("PUSH_TODAY_NEWS", true);
        mCheckBox_today_news_push.setChecked(weather_today_news_push_info);

    }

    /**
     * RBCからのお知らせを受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_from_rbc() {

        mCheckBox_from_rbc_push = findViewById(R.id.setting_push_notice_from_rbc_cb);

        // チェックの有無を設定
        boolean weather_from_rbc_push_info = SpAppPref.getPref(this).getBoolean("PUSH_ANNOUNCE", true);
        mCheckBox_from_rbc_push.setChecked(weather_from_rbc_push_info);

    }

    /**
     * 硫黄鳥島の噴火情報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_volcano_iou() {

        mCheckBox_volcano_push_iou = findViewById(R.id.setting_push_volcano_iou_cb);

        // チェックの有無を設定
        boolean volcano_push_iou_info = SpAppPref.getPref(this).getBoolean("PUSH_VOLCANO_IOU", true);
        mCheckBox_volcano_push_iou.setChecked(volcano_push_iou_info);

    }

    /**
     * 西表島関係の噴火情報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_volcano_iri() {

        mCheckBox_volcano_push_iri = findViewById(R.id.setting_push_volcano_iri_cb);

        // チェックの有無を設定
        boolean volcano_push_iri_info = SpAppPref.getPref(this).getBoolean("PUSH_VOLCANO_IRI", true);
        mCheckBox_volcano_push_iri.setChecked(volcano_push_iri_info);

    }

    /**
     * 気象注意報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_advisory() {

        mCheckBox_advisory_push = findViewById(R.id.setting_push_advisory_cb);

        // チェックの有無を設定
        // デフォルトでfalseにする
        boolean weather_advisory_push_info = SpAppPref.getPref(this).getBoolean("PUSH_ADVISORY", false);
        mCheckBox_advisory_push.setChecked(weather_advisory_push_info);

    }

    /**
     * 土砂災害警戒情報を受け取るチェックボックスの初期化を行うメソッド
     */
    private void initCheckBox_push_dosha() {

        mCheckBox_dosha_push = findViewById(R.id.setting_push_sediment_disaster_cb);

        // チェックの有無を設定
        boolean weather_dosha_push_info = SpAppPref.getPref(this).getBoolean("PUSH_SEDIMENT_DISASTER", true);
        mCheckBox_dosha_push.setChecked(weather_dosha_push_info);

    }

    /**
     * 都市を選択するスピナーの初期化を行うメソッド<br>
     * 地点の選択を行う
     */
    private void initSpinner_city() {

        CustomApplication application = (CustomApplication) getApplicationContext();

        // The list is shared through the application model, so a list loaded on an earlier visit
        // skips the CityData load.
        mCityList = application.getModel().getCityList();

        // A null list or an empty list both trigger a fresh load.
        if (mCityList == null || mCityList.size() < 1) {
            CityData.loadCityData(new CityData.CallBack() {
                @Override
                public void onPostLoad(ArrayList<String[]> list) {
                    // Stores the list on the model before building, so later screens reuse it
                    // instead of loading again.
                    mCityList = list;
                    CustomApplication application = (CustomApplication) getApplicationContext();
                    application.getModel().setCityList(list);

                    generatePushCitySpinner();

                }

                @Override
                public void onError() {
                    // Skips the dialog when the activity is already closing, because showing one
                    // then has nothing to attach to.
                    if (isFinishing()) {
                        return;
                    }
                    // 接続エラーの場合、ダイアログ表示
                    AlertDialog dialog = createServerErrorDialog();
                    dialog.show();
                }
            });
        } else {
            // With a cached list the spinner is built synchronously inside onCreate.
            generatePushCitySpinner();
        }

    }

    /**
     * Rebuilds the adapter from mCityList and selects the stored PUSH_CITY_CODE. It runs either
     * from onCreate or from the CityData callback.
     */
    final void generatePushCitySpinner() {

        // Stays 0 when no row matches the saved code, or when nothing was saved, so the first city
        // is preselected.
        int position = 0;

        mCityAdapter = new PairAdapter(this, android.R.layout.simple_spinner_item);

        if (mCityList != null) {
            // 地点リストをスピナーの項目として追加し、現在の設定値の位置を求める
            String setting_code = SpAppPref.getPref(this).getString("PUSH_CITY_CODE", "");
            // With saved code "B" and rows {"A",…},{"B",…}, position becomes 1. If codes repeat,
            // the last matching row wins because the loop does not break.
            for (int i = 0, n = mCityList.size(); i < n; i++) {
                String[] city = mCityList.get(i);
                mCityAdapter.add(new KeyValuePair(city[0], city[1]));
                if (city[0].equals(setting_code)) {
                    position = i;
                }
            }
        }

        mCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner_city = findViewById(R.id.setting_push_city_sp);
        mSpinner_city.setAdapter(mCityAdapter);

        // Both callbacks are empty because update_setting reads getSelectedItem directly.
        mSpinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mSpinner_city.setAdapter(mCityAdapter);


        // 現在の設定値を選択状態にする
        mSpinner_city.setSelection(position);
        // Sets the drop-down width from ViewUtils.measureContentWidthPerfectly. The spinner is
        // passed after its adapter is attached, so the items are already present.
        mSpinner_city.setDropDownWidth(ViewUtils.measureContentWidthPerfectly(mSpinner_city));

    }

    /**
     * 各種設定を更新するメソッド
     */
    private void update_setting() {
        // Writes every on-screen value to preferences in one commit, then either uploads them when
        // a push token exists or just shows the saved dialog.
        String citycode;

        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        // The receive window is written as the fixed span 00:00–24:00, and the same span is sent
        // as rcvstart and rcvend.
        editor.putString("PUSH_START_TIME", "00:00");
        editor.putString("PUSH_END_TIME", "24:00");
        // 地点コード
        // The spinner is built only once the city list has loaded, and an empty list selects
        // nothing; then the saved code is kept.
        KeyValuePair item = mSpinner_city == null ? null : (KeyValuePair) mSpinner_city.getSelectedItem();
        // If an item is selected, its key is stored, except that a key StringUtils.isEmptyTrm
        // reports as empty is stored as "". For example, a selected pair with key "A" stores "A".
        citycode = item == null ? pref.getString("PUSH_CITY_CODE", "")
                : StringUtils.isEmptyTrm(item.getKey()) ? "" : item.getKey();
        editor.putString("PUSH_CITY_CODE", citycode);

        editor.remove("GetTopWeatherDate");
        // 定時配信設定
        editor.putBoolean("PUSH_TEIJI", mCheckBox_teiji_push.isChecked());
        editor.putBoolean("TEIJI_SUN", mCheckBox_teiji_sun.isChecked());
        editor.putBoolean("TEIJI_MON", mCheckBox_teiji_mon.isChecked());
        editor.putBoolean("TEIJI_TUE", mCheckBox_teiji_tue.isChecked());
        editor.putBoolean("TEIJI_WED", mCheckBox_teiji_wed.isChecked());
        editor.putBoolean("TEIJI_THU", mCheckBox_teiji_thu.isChecked());
        editor.putBoolean("TEIJI_FRI", mCheckBox_teiji_fri.isChecked());
        editor.putBoolean("TEIJI_SAT", mCheckBox_teiji_sat.isChecked());
        // Parses the selected key back to the index assigned in initSpinner_teiji_time, so the
        // stored int equals the spinner position.
        editor.putInt("TEIJI_TIME", Integer.valueOf(((KeyValuePair) mSpinner_teiji_time.getSelectedItem()).getKey()));
        // 台風と気象警報時の配信設定
        editor.putBoolean("PUSH_TYPHOON", false);
        editor.putBoolean("PUSH_WEATHER_WARNING", mCheckBox_weather_warning_push.isChecked());
        // その他アラートプッシュ設定
        editor.putBoolean("PUSH_TORNADE", mCheckBox_tornade_push.isChecked());
        editor.putBoolean("PUSH_EARTHQUAKE", mCheckBox_earthquake_push.isChecked());
        editor.putBoolean("PUSH_TSUNAMI", mCheckBox_tsunami_push.isChecked());
        editor.putBoolean("PUSH_TANJIAME", mCheckBox_tanjiame_push.isChecked());
        editor.putBoolean("PUSH_NEWS_FLASH", mCheckBox_news_flash_push.isChecked());
        editor.putBoolean("PUSH_TODAY_NEWS", mCheckBox_today_news_push.isChecked());
        editor.putBoolean("PUSH_ADVISORY", mCheckBox_advisory_push.isChecked());
        editor.putBoolean("PUSH_SEDIMENT_DISASTER", mCheckBox_dosha_push.isChecked());
        editor.putBoolean("PUSH_ANNOUNCE", mCheckBox_from_rbc_push.isChecked());
        editor.putBoolean("PUSH_VOLCANO_IOU", mCheckBox_volcano_push_iou.isChecked());
        editor.putBoolean("PUSH_VOLCANO_IRI", mCheckBox_volcano_push_iri.isChecked());
        // commit writes synchronously, so when the background task rereads these keys below it
        // sees the new values.
        editor.commit();

        // ログを送信
        accessInfo.callAccessLogApi("アプリ通知設定完了");

        // プッシュトークンが設定されていたらプッシュの設定を保存する
        final String token = pref.getString("PUSH_TOKEN", "");
        if (!token.equals("")) {

            // Runs on THREAD_POOL_EXECUTOR, so the upload does not queue behind other AsyncTasks
            // on the default serial executor.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // The payload is rebuilt from the preferences committed above rather than from
                    // the views. The defaults here only apply to keys this screen does not write.
                    SharedPreferences pref = SpAppPref.getPref(SettingNotificationActivity.this);

                    String url = SpAppURL.REG_PUSH_TOKEN;
                    HashMap<String, String> postData = new HashMap<String, String>();
                    // The account identifiers go as separate form fields, and the settings go as
                    // one JSON string under "data".
                    postData.put("user_id", pref.getString("USER_ID", ""));
                    postData.put("user_key", pref.getString("USER_KEY", ""));

                    JSONObject json = new JSONObject();

                    try {
                        json.put("token", token);
                        // PUSH_STATUS is not written on this screen, so whatever is stored (or
                        // "0") is sent unchanged.
                        json.put("status", pref.getString("PUSH_STATUS", "0"));
                        json.put("rcvstart", "00:00");
                        json.put("rcvend", "24:00");
                        json.put("citycode", pref.getString("PUSH_CITY_CODE", ""));
                        json.put("sex", "");
                        json.put("yearofbirth", "");
                        json.put("teiji_push", pref.getBoolean("PUSH_TEIJI", true));
                        json.put("teiji_sun", pref.getBoolean("TEIJI_SUN", true));
                        json.put("teiji_mon", pref.getBoolean("TEIJI_MON", true));
                        json.put("teiji_tue", pref.getBoolean("TEIJI_TUE", true));
                        json.put("teiji_wed", pref.getBoolean("TEIJI_WED", true));
                        json.put("teiji_thu", pref.getBoolean("TEIJI_THU", true));
                        json.put("teiji_fri", pref.getBoolean("TEIJI_FRI", true));
                        json.put("teiji_sat", pref.getBoolean("TEIJI_SAT", true));
                        json.put("teiji_time", pref.getInt("TEIJI_TIME", 0));
                        json.put("typhoon_weather_push", pref.getBoolean("PUSH_TYPHOON", false));
                        json.put("weather_push", pref.getBoolean("PUSH_WEATHER_WARNING", true));
                        json.put("chuihou_push", pref.getBoolean("PUSH_ADVISORY", false));
                        json.put("sediment_push", pref.getBoolean("PUSH_SEDIMENT_DISASTER", true));
                        json.put("tornade_push", pref.getBoolean("PUSH_TORNADE", true));
                        json.put("earthquake_push", pref.getBoolean("PUSH_EARTHQUAKE", true));
                        json.put("tsunami_push", pref.getBoolean("PUSH_TSUNAMI", true));
                        json.put("tanjiame_push", pref.getBoolean("PUSH_TANJIAME", true));
                        json.put("news_flash_push", pref.getBoolean("PUSH_NEWS_FLASH", true));
                        json.put("today_news_push", pref.getBoolean("PUSH_TODAY_NEWS", true));
                        json.put("volcanic_ioutori", pref.getBoolean("PUSH_VOLCANO_IOU", true));
                        json.put("volcanic_iriomote", pref.getBoolean("PUSH_VOLCANO_IRI", true));
                        json.put("announce_push", pref.getBoolean("PUSH_ANNOUNCE", true));
                        json.put("sex", pref.getInt("ENQUETE_GENDER", 0));
                        // -1 is sent when no survey age has been stored.
                        json.put("age", pref.getInt("ENQUETE_AGE", -1));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    postData.put("data", json.toString());

                    // プッシュの設定保存開始
                    HttpManager manager = new HttpManager();

                    // Stays null when doPost throws IOException. onPostExecute treats null as a
                    // failure and any other response as success, without parsing the body.
                    String res = null;
                    try {
                        res = manager.doPost(url, postData, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The user may have left the screen meanwhile; then no dialog is shown.
                    if (isFinishing()) {
                        return;
                    }
                    //レスポンス処理
                    if (result == null) {
                        createServerErrorDialog().show();
                        return;
                    }
                    new SaveSettingDialog(SettingNotificationActivity.this).show();

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            // Without a token, the confirmation is shown right away on the UI thread.
            new SaveSettingDialog(this).show();
        }
    }

    /**
     * サーバーの接続エラーを表示するAlertDialogを生成するメソッド
     *
     * @return AlertDialog 生成されたAlertDialogを返す
     */
    private AlertDialog createServerErrorDialog() {
        // Builds the shared connection-error dialog used both for a failed city load and for a
        // failed upload.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside taps cannot dismiss it, so OK, which finishes the activity, is the only
        // way out.
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        return builder.create();
    }

}
