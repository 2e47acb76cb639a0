/*
 * Collects an age and gender from the user after a version upgrade, then re-registers the push
 * token with the server before moving on to MainActivity. The age spinner and the gender radio
 * group each set a selected flag, and the send button is enabled only once both flags are set.
 * Sending saves the answers to preferences and then runs the same registration as the skip button.
 * The skip button sends whatever mGender and mAge hold, which is 0 and -1 if nothing was chosen.
 * Registration posts every stored push setting plus the answers on a background thread, and on a
 * response it saves the status and city code before either showing a notice dialog (send path) or
 * opening MainActivity directly (skip path).
 */
package jp.co.valvario.rbcapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;

import mylib.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************************************************
 * クラス名		      ：SettingVersionUpActivity
 * クラス機能	      ：バージョンアップ時の
 * 						ユーザー設定Activity
 **********************************************************************************************/
public class SettingVersionUpActivity extends AppCompatActivity
{
    static final boolean DEBUG = false;
    static final String TAG = "SettingVersionUp";

    /**
     * Number of age rows, giving ages 0 to 125; with the prompt row inserted at position 30, the
     * adapter holds 127 items.
     */
    private final int MAX_AGE_SPINNER = 126;

    private Spinner mSpinner_age;
    /**
     * Set only when a real age row is chosen; this and isGenderSelected must both be true before
     * the send button is enabled.
     */
    private boolean isAgeSelected = false;

    private boolean isGenderSelected = false;

    private Button mEndButton;
    private boolean showDialogFlg = false; // 送信ボタンを押下したかのフラグ true=押下したので、setting_version 切り替え通知ダイアログを表示する

    private int mGender = 0;// 1=male 2=female 3=others

    private int mAge = -1; // 未選択


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setteing_version_up);

        // Skip path: registers with the current mGender and mAge, and because showDialogFlg stays
        // false, success goes straight to MainActivity.
        findViewById(R.id.setting_ignore_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        update_setting();

                    }
                }
        );

        mEndButton = findViewById(R.id.setting_end_btn);
        mEndButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Must be set before send_enquete, because onPostExecute reads it to
                        // choose the notice dialog over direct navigation.
                        showDialogFlg = true;
                        send_enquete();
                    }
                });

        /***************************
         *          年齢
         ***************************/
        mSpinner_age = findViewById(R.id.setting_first_age_sp);
        initSpinner_age();

        initRadio_gender();


    }

    private void initSpinner_age(){
        PairAdapter adapter = new PairAdapter(
                this, android.R.layout.simple_spinner_item);

        // Positions 0 to 29 hold ages 0 to 29; before age 30 a prompt row with an empty key is
        // inserted, so ages 30 to 125 sit one position higher, at 31 to 126.
        for( int idx=0; idx<MAX_AGE_SPINNER; idx++ ){
            if( idx ==  30 ){ // 空行注意喚起文追加
                adapter.add(new KeyValuePair("", "上下にスクロール"));
            }
            String age = String.valueOf(idx);
            adapter.add(new KeyValuePair(age, "　　　"+ age + "歳　　"));
        }

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        mSpinner_age.setAdapter(adapter);

        // Starts on the prompt row, so the user has to scroll to a real age.
        mSpinner_age.setSelection(30);
        mSpinner_age.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view,
                                               int position, long id) {


                        if( position == 30 ){ // 空行注意喚起文が選択されたら送信不可
                            // Picking the prompt row again disables the button even if both
                            // answers were chosen earlier; mAge keeps its last real value.
                            isAgeSelected = false;
                            mEndButton.setEnabled(false);
                            mEndButton.setBackgroundResource(R.drawable.corner_radius_btn_disabled);
                        }else{
                            //Send button enable はgenderの結果も必要
                            isAgeSelected = true;

                            // Undoes the one-row shift caused by the prompt: position 45 gives age
                            // 44, while position 12 gives age 12.
                            if( position > 30 ) {
                                mAge = position - 1;
                            }else{
                                mAge = position;
                            }

                            // Whichever of age and gender is chosen second enables the button; if
                            // no gender is chosen yet, the gender listener enables it later.
                            if( isGenderSelected ){
                                mEndButton.setEnabled(true);
                                mEndButton.setBackgroundResource(R.drawable.corner_radius_btn_normal);
                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

    }

    private void initRadio_gender(){
        // Tags carry the gender codes 1, 2 and 3, which the listener copies into mGender and which
        // are sent as sex.
        findViewById(R.id.radiobutton_man).setTag(1);
        findViewById(R.id.radiobutton_woman).setTag(2);
        findViewById(R.id.radiobutton_other).setTag(3);
        RadioGroup rg = findViewById(R.id.gendergroup);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton rb = findViewById(checkedId);
                // The tag is the Integer set in initRadio_gender and is unboxed here, so every
                // button in the group needs such a tag.
                mGender = (int) rb.getTag();
                isGenderSelected = true;
                // 年齢未選択なら、まだButtonはDisable
                if( isAgeSelected ) {
                    mEndButton.setEnabled(true);
                    mEndButton.setBackgroundResource(R.drawable.corner_radius_btn_normal);
                }


            }
        });
    }

    /**
     * Shown when the registration gets no response; OK closes this screen without opening
     * MainActivity.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shown only on the send path after a successful registration; OK opens MainActivity.
     */
    private void showDialogAfterSetting(){


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_after_enquete);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(SettingVersionUpActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
                //finishして次の画面に遷移すること（Backで戻れない様にする）
            }
        });
        builder.create().show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen can only be left through the skip or send buttons or the
        // dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;

    }

    /**
     * Saves the answers with a synchronous commit before registration, so they are stored even if
     * the request later fails.
     */
    private void send_enquete() {

        SharedPreferences sp = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("ENQUETE_GENDER", mGender); //0:未設定 1=male 2=female 3=others
        editor.putInt("ENQUETE_AGE",mAge); // 選択した年齢（未選択は-1）
        editor.commit();
        //後ほど登録のキーは一式送るので、次のAPIを呼ぶ
        update_setting();
    }

    /**
     * 登録情報送信処理
     */
    private void update_setting() {

        SharedPreferences sp = SpAppPref.getPref(this);
        sp.edit().commit();

        //APIforEnquete 受信ステータス、時間を送る

        String token = sp.getString("PUSH_TOKEN", "");
        // Without a push token there is nothing to register: MainActivity opens directly, the
        // answers are not sent and no dialog is shown.
        if (!token.equals(""))
        {
            // Read on the main thread into final locals, so the background task sends these values
            // and onPostExecute writes the same values back; the defaults are "1" and "999999"
            // when nothing is stored.
            final String status = sp.getString("PUSH_STATUS", "1");
            final String citycode = sp.getString("PUSH_CITY_CODE", "999999");

            // Runs on the thread pool rather than the default serial executor, so other AsyncTasks
            // in the app do not queue ahead of it.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {

                    SharedPreferences sp = SpAppPref.getPref(SettingVersionUpActivity.this);

                    HashMap<String, String> param = new HashMap<>();
                    // Credentials go as separate form fields, while all settings travel as one
                    // JSON string in the data field.
                    param.put("user_id", sp.getString("USER_ID", ""));
                    param.put("user_key", sp.getString("USER_KEY", ""));

                    JSONObject data = new JSONObject();
                    try {

                        data.put("token", token);

                        data.put("status", status);
                        // The receive window is always sent as the full day, matching the times
                        // saved after success.
                        data.put("rcvstart", "00:00");
                        data.put("rcvend"	, "24:00");
                        data.put("citycode", citycode);
                        data.put("yearofbirth", "");


                        // Each flag falls back to a default when not yet stored: the booleans
                        // default to true except typhoon and advisory, which default to false, and
                        // TEIJI_TIME defaults to 0.
                        data.put("teiji_push", sp.getBoolean("PUSH_TEIJI", true));
                        data.put("teiji_sun", sp.getBoolean("TEIJI_SUN", true));
                        data.put("teiji_mon", sp.getBoolean("TEIJI_MON", true));
                        data.put("teiji_tue", sp.getBoolean("TEIJI_TUE", true));
                        data.put("teiji_wed", sp.getBoolean("TEIJI_WED", true));
                        data.put("teiji_thu", sp.getBoolean("TEIJI_THU", true));
                        data.put("teiji_fri", sp.getBoolean("TEIJI_FRI", true));
                        data.put("teiji_sat", sp.getBoolean("TEIJI_SAT", true));
                        data.put("teiji_time", sp.getInt("TEIJI_TIME", 0));

                        data.put("typhoon_weather_push", sp.getBoolean("PUSH_TYPHOON", false));
                        data.put("weather_push", sp.getBoolean("PUSH_WEATHER_WARNING", true));
                        data.put("chuihou_push", sp.getBoolean("PUSH_ADVISORY", false));
                        data.put("sediment_push", sp.getBoolean("PUSH_SEDIMENT_DISASTER", true));
                        data.put("tornade_push", sp.getBoolean("PUSH_TORNADE", true));
                        data.put("earthquake_push", sp.getBoolean("PUSH_EARTHQUAKE", true));
                        data.put("tsunami_push", sp.getBoolean("PUSH_TSUNAMI", true));
                        data.put("news_flash_push", sp.getBoolean("PUSH_NEWS_FLASH", true));
                        data.put("volcanic_ioutori", sp.getBoolean("PUSH_VOLCANO_IOU", true));
                        data.put("volcanic_iriomote", sp.getBoolean("PUSH_VOLCANO_IRI", true));
                        data.put("announce_push", sp.getBoolean("PUSH_ANNOUNCE", true));


                        //アンケート項目 追加

                        data.put("sex", mGender);
                        // mGender and mAge are read from the background thread; on the skip path
                        // they may still be 0 and -1.
                        data.put("age",mAge);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    param.put("data", data.toString());

                    String ret = null;
                    HttpManager httpManager = new HttpManager();

                    try {

                        // An IOException is logged and leaves ret null, which onPostExecute treats
                        // as failure.
                        ret = httpManager.doPost(SpAppURL.REG_PUSH_TOKEN, param, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    return ret;
                }

                @Override
                protected void onPostExecute(String ret) {
                    // When there is no response, nothing is saved and the error dialog shows.
                    // Any non-null response counts as success, whatever its content.
                    if (ret == null) {
                        showServerErrorDialog();
                        return;
                    }

                    SharedPreferences sp = SpAppPref.getPref(SettingVersionUpActivity.this);

                    SharedPreferences.Editor editor = sp.edit();
                    // Only the status, the city code and the fixed receive times are saved here;
                    // the push flags sent above are not rewritten.
                    editor.putString("PUSH_STATUS", status);
                    editor.putString("PUSH_START_TIME", "00:00");
                    editor.putString("PUSH_END_TIME", "24:00");
                    editor.putString("PUSH_CITY_CODE", citycode);


                    editor.commit();
                    // The dialog path leaves navigation to the dialog's OK button; the skip path
                    // navigates at once and finishes, so Back cannot return here.
                    if(showDialogFlg){
                        showDialogAfterSetting();
                    }else {


                        Intent mainIntent = new Intent(SettingVersionUpActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

}
