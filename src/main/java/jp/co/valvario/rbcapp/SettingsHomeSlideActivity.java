/*
 * Lets the user pick a home slide option, which is stored under HOME_SLIDE in the app preferences.
 * The spinner is filled from the parallel StringUtils.HOME_SLIDE_KEY and HOME_SLIDE_NAME arrays
 * and preselects the stored key. The OK button saves the selected key and shows a dialog whose OK
 * closes the screen.
 */
package jp.co.valvario.rbcapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SettingsHomeSlideActivity extends BaseAppCompatActivity {

    private final boolean DEBUG = false;

    Spinner selectHomeSlideSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_home_slide);

        selectHomeSlideSpinner = findViewById(R.id.settingHomeSlide);

        findViewById(R.id.settingHomeSlideOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingData();
            }
        });

        // ドロップダウンスピナー作成
        createHomeSlideSpinner();
    }

    /***************************
     * 　ホーム画面スライド　スピナー設定
     ***************************/
    private void createHomeSlideSpinner(){
        PairAdapter adapter = new PairAdapter(
                this, android.R.layout.simple_spinner_item);

        SharedPreferences sp = SpAppPref.getPref(this);
        String sp_selected = sp.getString("HOME_SLIDE", "");

        // Stays 0, the first entry, when nothing is stored or the stored key is not in the list;
        // if a key appears twice, the last match wins.
        int selected_index = 0;

        for( int idx=0; idx<StringUtils.HOME_SLIDE_KEY.length; idx++ ){
            // HOME_SLIDE_NAME is read at the same idx, so it needs at least as many entries as
            // HOME_SLIDE_KEY.
            adapter.add(new KeyValuePair(StringUtils.HOME_SLIDE_KEY[idx], StringUtils.HOME_SLIDE_NAME[idx]));
            if( sp_selected.equals(StringUtils.HOME_SLIDE_KEY[idx])){
                selected_index = idx;
            }
        }

        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        selectHomeSlideSpinner.setAdapter(adapter);
        selectHomeSlideSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );
        // Set after the adapter is attached, so the index refers to the filled list.
        selectHomeSlideSpinner.setSelection( selected_index );

    }

    private void setSettingData(){
        SharedPreferences sp = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = sp.edit();
        KeyValuePair slide_key_value = (KeyValuePair)selectHomeSlideSpinner.getSelectedItem();
        editor.putString("HOME_SLIDE",slide_key_value.getKey());

        // apply writes asynchronously, so the dialog appears without waiting for the disk write.
        editor.apply();

        showCompleteDialog();
    }

    private void showCompleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("設定情報を保存しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Menu key presses are swallowed; all other keys and actions go to the default
                // handling.
                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
