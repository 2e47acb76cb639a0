package jp.co.valvario.rbcapp;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.IOException;
import java.util.ArrayList;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.survey.SurveyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeFormActivity extends BaseAppCompatActivity {

    private FirebaseAnalytics   mAnalytics;

    private String              mResponse;

    private EditText            mNameText;
    private EditText            mFuriganaText;
    private EditText            mZipcodeText;
    private EditText            mCityText;
    private EditText            mTownText;
    private EditText            mRoomText;
    private EditText            mMailText;
    private EditText            mTelText;
    private EditText            mKeywordText;
    private EditText            mImpressionText;
    private EditText            mNicknameText;
    private Spinner             mSpinner_pref;
    private ImageView           mPhotoImg;
    private ImageView           mMovieImg;
    /**
     * A null or empty path means slot 1 has no attachment. Slots 2 to 5 use mPhotoFilePath2 to
     * mPhotoFilePath5 in the same way.
     */
    private String              mPhotoFilePath;
    private Spinner             mSpinner_blood;
    private Spinner             mSpinner_age;
    private Spinner             mSpinner_gender;
    private Spinner             mSpinner_present;
    private ArrayList<CheckBox> mSurveyCheckBoxList;
    private ArrayList<EditText> mSurveyTextList;
    private SurveyList          mSurveyList;
    private ImageView           mMovieImg_confirm;


    private LinearLayout        mInputLayout;
    private LinearLayout        mConfirmLayout;
    private ArrayList<String[]> mPrefList;
    private LinearLayout        mThumbLayout_confirm;
    private LinearLayout        mThumbLayout_confirm2;
    private LinearLayout        mThumbLayout_confirm3;
    private LinearLayout        mThumbLayout_confirm4;
    private LinearLayout        mThumbLayout_confirm5;

    private ImageView           mPhotoImg_confirm;
    private ImageView           mPhotoImg_confirm2;
    private ImageView           mPhotoImg_confirm3;
    private ImageView           mPhotoImg_confirm4;
    private ImageView           mPhotoImg_confirm5;

    private ArrayList<TextView> mSurveyTextList_confirm;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm;

    private ImageView           mPhotoImg2;
    private ArrayList<CheckBox> mSurveyCheckBoxList2;
    private ArrayList<EditText> mSurveyTextList2;

    private ArrayList<TextView> mSurveyTextList_confirm2;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm2;
    private String              mPhotoFilePath2;

    private ImageView           mPhotoImg3;
    private ArrayList<CheckBox> mSurveyCheckBoxList3;
    private ArrayList<EditText> mSurveyTextList3;
    private ArrayList<TextView> mSurveyTextList_confirm3;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm3;
    private String              mPhotoFilePath3;


    private ImageView           mPhotoImg4;
    private ArrayList<CheckBox> mSurveyCheckBoxList4;
    private ArrayList<EditText> mSurveyTextList4;
    private ArrayList<TextView> mSurveyTextList_confirm4;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm4;
    private String              mPhotoFilePath4;

    private ImageView           mPhotoImg5;
    private ArrayList<CheckBox> mSurveyCheckBoxList5;
    private ArrayList<EditText> mSurveyTextList5;

    private ArrayList<TextView> mSurveyTextList_confirm5;
    private ArrayList<CheckBox> mSurveyCheckBoxList_confirm5;
    private String              mPhotoFilePath5;
    private Spinner             mSpinner_city;
    private LinearLayout        mThumbLayout_movie_confirm;

    /**
     * Read only for the first attachment slot, where it selects the movie or photo thumbnail.
     */
    private boolean             mIsMovie;

    /**
     * Copies everything entered on the input screen into the confirm screen, then switches the
     * visible layout. The spinners read here must already be populated by initForm.
     */
    private void afterRecreateByKoukoku() {
        // Thumbnails are rebuilt from the saved file paths only below Android Q. On Q and later
        // the image views keep whatever drawable they already hold, and the confirm copies below
        // read those drawables.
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
        String addr1    = ((KeyValuePair) mSpinner_pref.getSelectedItem()).getValue();
        KeyValuePair selectedCity = (KeyValuePair) mSpinner_city.getSelectedItem();
        String addr2;
        int citySelected = mSpinner_pref.getSelectedItemPosition();
        // The city is chosen by the prefecture spinner's position, not its code. At position 46
        // the city comes from the city spinner's value, and every other position uses the
        // free-text city field. Reordering the prefecture list changes which entry takes this
        // path.
        if (citySelected == 46) {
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
        // A spinner that was never set up leaves its value as "" rather than failing.
        String gender     = mSpinner_gender != null ? ((KeyValuePair) mSpinner_gender.getSelectedItem()).getValue() : "";
        String present    = mSpinner_present != null ? ((KeyValuePair) mSpinner_present.getSelectedItem()).getValue() : "";

        // A null and an empty path both mean no attachment. Only the first slot can show a movie,
        // and mIsMovie decides whether the movie or the photo thumbnail is copied into the confirm
        // view.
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
            // Slots 2 to 5 set their photo layout visible as well as hide it, so returning here
            // after a photo is removed still shows the right state.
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
        // Each input widget is matched to its confirm widget by tag. Tags must be Strings and
        // unique within a list, because the first match wins. An input whose tag has no confirm
        // counterpart is ignored. The same rule holds for the text lists and for slots 2 to 5.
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
        // The layouts are switched only after every value has been copied, so the confirm screen
        // never shows part of the data.
        mSurveyList.showConfirm();
        mInputLayout.setVisibility(View.GONE);
        mConfirmLayout.setVisibility(View.VISIBLE);
    }

    /**
     * OK closes the activity, because the form cannot be built without the prefecture and city
     * lists.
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
     * Loads prefectures, then cities, then builds the form, strictly in that order. A null
     * response or a JSONException at either step shows the error dialog, which closes the
     * activity.
     */
    private void loadPrefData(final Bundle savedInstanceState) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager manager = new HttpManager();
                String content = null;
                try {
                    content = manager.doGet("https://api.prizeform.example/api/public_html/interface/get_pref_list.php");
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
                        for (int i = 0, n = array.length(); i < n; i++) {
                            JSONObject object   = (JSONObject) array.get(i);
                            String     code     = JSONUtils.optString(object, "prefcode", "");
                            // Entries with no prefcode are dropped. A missing prefname becomes "",
                            // so every record is {code, name} with a non-empty code.
                            if (!code.equals("")) {
                                String name = JSONUtils.optString(object, "prefname", "");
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
        // Runs on the thread pool rather than the default serial executor, so this load is not
        // queued behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadCityData(final Bundle savedInstanceState) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager manager = new HttpManager();
                String content = null;
                try {
                    content = manager.doGet("https://api.prizeform.example/api/public_html/interface/get_city_list.php");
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
                            // Same filtering as the prefecture list: entries without a citycode
                            // are skipped and a missing name becomes "".
                            if (!code.equals("")) {
                                String name = JSONUtils.optString(object, "cityname", "");
                                String[] record = {code, name};
                                cityList.add(record);
                            }
                        }
                        ((CustomApplication) getApplicationContext()).getModel().setCityList(cityList);

                        // The city step reads the prefecture list back from the model, so it must
                        // run after loadPrefData has stored it. An empty list counts as a server
                        // error.
                        mPrefList = ((CustomApplication) getApplicationContext()).getModel().getPrefList();
                        if (mPrefList != null && mPrefList.size() != 0) {
                            // The form is built before the saved values are restored, because
                            // restoring writes into the widgets that initForm creates.
                            initForm(mResponse);
                            if (savedInstanceState != null) {
                                setSavedInstatnceValue(savedInstanceState);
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
     * OK only dismisses the dialog, so the user stays on the current screen and can send again.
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
     * OK only dismisses the dialog; the image slot keeps whatever it held before.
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
     * Confirms leaving the prize form. Cancel does nothing, and OK logs an event and finishes.
     */
    private void showBackAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backhome_title_prize);
        builder.setMessage(R.string.backhome_alert_prize);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The input and confirm checks are separate ifs. When only one layout is visible,
                // exactly one event is logged, naming the screen the user left from.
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

}
