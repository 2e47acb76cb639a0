package jp.co.valvario.rbcapp;

import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.ArrayList;
import mylib.survey.SurveyList;

/**
 * Prize entry form. Each optional field takes part in state save and restore only when its mUse_
 * flag is 1.
 */
public class PrizeFormActivity extends BaseAppCompatActivity {

    private Spinner mSpinner_pref, mSpinner_city, mSpinner_age, mSpinner_gender, mSpinner_present, mSpinner_blood;
    private EditText mZipcodeText, mKeywordText, mCityText, mTownText, mRoomText, mTelText, mMailText, mNameText, mFuriganaText, mImpressionText, mNicknameText;

    /**
     * Only the value 1 enables a field. Any other value skips it in both onSaveInstanceState and
     * setSavedInstatnceValue.
     */
    private int mUse_address, mUse_keyword, mUse_name, mUse_nickname, mUse_furigana, mUse_tel, mUse_mailaddress, mUse_age, mUse_sex, mUse_present, mUse_impression, mUse_blood;

    private int mUse_survey, mUse_survey2, mUse_survey3, mUse_survey4, mUse_survey5;
    private ArrayList<EditText> mSurveyTextList, mSurveyTextList2, mSurveyTextList3, mSurveyTextList4, mSurveyTextList5;
    private ArrayList<CheckBox> mSurveyCheckBoxList, mSurveyCheckBoxList2, mSurveyCheckBoxList3, mSurveyCheckBoxList4, mSurveyCheckBoxList5;
    private SurveyList mSurveyList;

    private String mResponse;

    private String mPhotoFilePath, mPhotoFilePath2, mPhotoFilePath3, mPhotoFilePath4, mPhotoFilePath5;


    private boolean hasKoukokuFinished;

    private boolean mIsMovie;

    /**
     * Restores the form from a Bundle written by onSaveInstanceState. The views, the mUse_ flags
     * and mSurveyList must already be set up, and the flags must match those at save time. A key
     * that was never written reads back as null or 0 here.
     */
    private void setSavedInstatnceValue(Bundle savedInstanceState) {

        if (mUse_keyword == 1) {
            mKeywordText.setText(savedInstanceState.getString("PRIZE_KEYWORD"));
        }
        if (mUse_address == 1) {
            mZipcodeText.setText(savedInstanceState.getString("PRIZE_ZIPCODE"));
            mSpinner_pref.setSelection(savedInstanceState.getInt("PRIZE_PREF"));
            // Holds a list position, not a code. It only restores the right entry if the city
            // spinner holds the same items in the same order as when saved.
            mSpinner_city.setSelection(savedInstanceState.getInt("PRIZE_CITY_CODE"));
            mCityText.setText(savedInstanceState.getString("PRIZE_CITY_TEXT"));
            mTownText.setText(savedInstanceState.getString("PRIZE_TOWN_TEXT"));
            mRoomText.setText(savedInstanceState.getString("PRIZE_ROOM_TEXT"));
        }

        if (mUse_name == 1) {
            mNameText.setText(savedInstanceState.getString("PRIZE_NAME"));
        }
        if (mUse_furigana == 1) {
            mFuriganaText.setText(savedInstanceState.getString("PRIZE_FURIGANA"));
        }
        if (mUse_nickname == 1) {
            mNicknameText.setText(savedInstanceState.getString("PRIZE_NICKNAME"));
        }
        if (mUse_tel == 1) {
            mTelText.setText(savedInstanceState.getString("PRIZE_TEL"));
        }
        if (mUse_mailaddress == 1) {
            mMailText.setText(savedInstanceState.getString("PRIZE_MAILADDRESS"));
        }

        if (mUse_age == 1) {
            mSpinner_age.setSelection(savedInstanceState.getInt("PRIZE_AGE"));
        }
        if (mUse_sex == 1) {
            mSpinner_gender.setSelection(savedInstanceState.getInt("PRIZE_GENDER"));
        }
        if (mUse_blood == 1) {
            mSpinner_blood.setSelection(savedInstanceState.getInt("PRIZE_BLOOD"));
        }
        if (mUse_present == 1) {
            mSpinner_present.setSelection(savedInstanceState.getInt("PRIZE_PRESENT"));
        }
        if (mUse_impression == 1) {
            mImpressionText.setText(savedInstanceState.getString("PRIZE_IMPRESSION"));
        }
        // mSurveyList reads its own keys, written by onSaveInstanceStateForPrize.
        if (mSurveyList.getUse()) {
            mSurveyList.setSurveyBySaveInstance(savedInstanceState);
        }

        if (mUse_survey == 1) {
            for (EditText et : mSurveyTextList) {

                // All five survey groups share this key prefix, so text field tags must be unique
                // across the groups or one entry overwrites another.
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            // If this flag was 1 at save time, the list is always present, possibly empty. If the
            // key is missing, checkedList is null and contains() throws.
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK1");
            for (CheckBox check : mSurveyCheckBoxList) {
                // Boxes whose tags are not in the list are unchecked explicitly, so the saved
                // state replaces whatever state the layout set.
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey2 == 1) {
            for (EditText et : mSurveyTextList2) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK2");
            for (CheckBox check : mSurveyCheckBoxList2) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey3 == 1) {
            for (EditText et : mSurveyTextList3) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK3");
            for (CheckBox check : mSurveyCheckBoxList3) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey4 == 1) {
            for (EditText et : mSurveyTextList4) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK4");
            for (CheckBox check : mSurveyCheckBoxList4) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }
        if (mUse_survey5 == 1) {
            for (EditText et : mSurveyTextList5) {
                et.setText(savedInstanceState.getString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString()));
            }
            ArrayList<String> checkedList = savedInstanceState.getStringArrayList("PRIZE_OLD_SURVEY_CHECK5");
            for (CheckBox check : mSurveyCheckBoxList5) {
                if (checkedList.contains(check.getTag().toString())) {
                    check.setChecked(true);
                } else {
                    check.setChecked(false);
                }

            }
        }

    }


    /**
     * Saved in onSaveInstanceState so the pressed photo button number survives recreation.
     */
    int selectedPhotoButtonNo;

    /**
     * Every key written here must match the key read in setSavedInstatnceValue. Renaming one side
     * alone loses that value on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState
    ) {
        // super runs first so the view hierarchy state is stored before the form's own keys are
        // added.
        super.onSaveInstanceState(outState);

        outState.putString("HAS_PRIZE_LAYOUT", mResponse);

        outState.putInt("PRIZE_PHOTO_BTN_NO", selectedPhotoButtonNo);

        // Photo paths are stored even when null. A null path means that slot has no photo, and
        // onResume skips it.
        outState.putString("PRIZE_PHOTO_PATH1", mPhotoFilePath);
        outState.putString("PRIZE_PHOTO_PATH2", mPhotoFilePath2);
        outState.putString("PRIZE_PHOTO_PATH3", mPhotoFilePath3);
        outState.putString("PRIZE_PHOTO_PATH4", mPhotoFilePath4);
        outState.putString("PRIZE_PHOTO_PATH5", mPhotoFilePath5);


        outState.putBoolean("HAS_KOUKOKU_FINISHED", hasKoukokuFinished);

        outState.putBoolean("PRIZE_IS_MOVIE", mIsMovie);


        if (mUse_keyword == 1) {
            outState.putString("PRIZE_KEYWORD", mKeywordText.getText().toString());

        }
        if (mUse_address == 1) {
            outState.putString("PRIZE_ZIPCODE", mZipcodeText.getText().toString());
            // Spinners are stored by position. Reordering the spinner items restores a different
            // choice.
            outState.putInt("PRIZE_PREF", mSpinner_pref.getSelectedItemPosition());
            outState.putInt("PRIZE_CITY_CODE", mSpinner_city.getSelectedItemPosition());
            outState.putString("PRIZE_CITY_TEXT", mCityText.getText().toString());
            outState.putString("PRIZE_TOWN_TEXT", mTownText.getText().toString());
            outState.putString("PRIZE_ROOM_TEXT", mRoomText.getText().toString());
        }

        if (mUse_name == 1) {
            outState.putString("PRIZE_NAME", mNameText.getText().toString());
        }
        if (mUse_furigana == 1) {
            outState.putString("PRIZE_FURIGANA", mFuriganaText.getText().toString());
        }
        if (mUse_nickname == 1) {
            outState.putString("PRIZE_NICKNAME", mNicknameText.getText().toString());
        }
        if (mUse_tel == 1) {
            outState.putString("PRIZE_TEL", mTelText.getText().toString());
        }
        if (mUse_mailaddress == 1) {
            outState.putString("PRIZE_MAILADDRESS", mMailText.getText().toString());
        }

        if (mUse_age == 1) {
            outState.putInt("PRIZE_AGE", mSpinner_age.getSelectedItemPosition());
        }
        if (mUse_sex == 1) {
            outState.putInt("PRIZE_GENDER", mSpinner_gender.getSelectedItemPosition());
        }
        if (mUse_blood == 1) {
            outState.putInt("PRIZE_BLOOD", mSpinner_blood.getSelectedItemPosition());
        }
        if (mUse_present == 1) {
            outState.putInt("PRIZE_PRESENT", mSpinner_present.getSelectedItemPosition());
        }
        if (mUse_impression == 1) {
            outState.putString("PRIZE_IMPRESSION", mImpressionText.getText().toString());
        }
        // Only the mSurveyList keys are written when it is in use, matching the same check on
        // restore.
        if (mSurveyList.getUse()) {
            mSurveyList.onSaveInstanceStateForPrize(outState);
        }


        if (mUse_survey == 1) {
            for (EditText et : mSurveyTextList) {
                // Keyed by the text field tag, for example tag "3" gives "PRIZE_OLD_SURVEY_TEXT3".
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            // Only the tags of checked boxes are collected. An empty list is still stored, so
            // restore finds the key and unchecks every box.
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK1", checkedList);
        }
        if (mUse_survey2 == 1) {
            for (EditText et : mSurveyTextList2) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList2) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK2", checkedList);
        }
        if (mUse_survey3 == 1) {
            for (EditText et : mSurveyTextList3) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList3) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK3", checkedList);
        }
        if (mUse_survey4 == 1) {
            for (EditText et : mSurveyTextList4) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList4) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK4", checkedList);
        }
        if (mUse_survey5 == 1) {
            for (EditText et : mSurveyTextList5) {
                outState.putString("PRIZE_OLD_SURVEY_TEXT" + et.getTag().toString(), et.getText().toString());
            }
            ArrayList<String> checkedList = new ArrayList();
            for (CheckBox check : mSurveyCheckBoxList5) {
                String tag = check.getTag().toString();
                if (check.isChecked()) {

                    checkedList.add(tag);
                }

            }
            outState.putStringArrayList("PRIZE_OLD_SURVEY_CHECK5", checkedList);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android 10 未満のみ、保存しておいたファイルパスをもとにサムネイルを再生成
        if (Build.VERSION.SDK_INT < 29) {
            // Slot numbers 1 to 5 pair with mPhotoFilePath to mPhotoFilePath5 and with the keys
            // PRIZE_PHOTO_PATH1 to PRIZE_PHOTO_PATH5.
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

    }

}
