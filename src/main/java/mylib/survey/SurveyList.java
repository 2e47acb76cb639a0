/*
 * Builds and manages the whole survey block of a form from purchase field JSON. The constructor
 * reads up to ten survey_newN entries and picks a SurveyIf implementation for each by survey_type.
 * Each entry whose input views get built also gets its confirm views and is kept in surveyList.
 * Later calls fan out over that list for validation messages, confirm display, clearing, send data
 * and saving or restoring answers in a Bundle under keys indexed by list position. The use flag
 * gates validation, send data and state handling, but the views are built either way.
 */
package mylib.survey;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvario.rbcapp.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アンケートリスト作成
 */
public class SurveyList {

    /**
     * Entries are read as survey_new1 through survey_new10; higher numbers are ignored.
     */
    private static final int SURVEY_MAX = 10; // アンケートは最大10個

    private static final int SURVEY_TYPE_TEXT = 0;
    private static final int SURVEY_TYPE_TEXTAREA = 1;
    private static final int SURVEY_TYPE_RADIO = 2;
    private static final int SURVEY_TYPE_CHECK = 3;
    private static final int SURVEY_TYPE_SELECT = 4;

    private boolean use;
    private List<SurveyIf> surveyList = new ArrayList<>();

    private static final String KEY_PRIZE_SURVEY = "PRIZE_SURVEY";

    public SurveyList(Context context, JSONObject purchase_field_data, LinearLayout vg, LinearLayout vgConfirm, float density) throws JSONException {
        // アンケートが使用されるか
        use = "1".equals(purchase_field_data.optString("use_survey_new", ""));
        // 後に加える要素のマージン
        int confirmMargin = (int)Math.ceil(density * 10);

        for (int i = 1; i <= SURVEY_MAX; i++) {
            String purchaseText = purchase_field_data.optString("survey_new" + i, ""); // 1個の情報を保持するJSONのString

            // Blank entries are skipped, so gaps in the numbering are allowed.
            if (StringUtils.isEmptyTrm(purchaseText)) {
                continue;
            }

            // A non-blank entry must be JSON object text, otherwise the JSONException propagates
            // out of the constructor.
            JSONObject surveyJson = new JSONObject(purchaseText); // 1個の情報を保持するJSON

            // SurveyIfの各クラス作成
            int surveyType = surveyJson.optInt("survey_type", SURVEY_TYPE_TEXT);

            SurveyIf surveyIf = null;
            if (surveyType == SURVEY_TYPE_TEXT) {
                surveyIf = new SurveyText();
            } else if (surveyType == SURVEY_TYPE_TEXTAREA) {
                surveyIf = new SurveyTextarea();
            } else if (surveyType == SURVEY_TYPE_RADIO) {
                surveyIf = new SurveyRadio();
            } else if (surveyType == SURVEY_TYPE_CHECK) {
                surveyIf = new SurveyCheck();
            } else if (surveyType == SURVEY_TYPE_SELECT) {
                surveyIf = new SurveySelect();
            }

            // 要素を作成できたら要素を加える
            if (surveyIf != null && surveyIf.createInputArea(context, surveyJson, vg)) {
                // 成功したら確認要素も作っておく
                surveyIf.createConfirmArea(context, vgConfirm, confirmMargin);
                // List positions count only the questions that were built, so they can differ from
                // N in survey_newN when entries are skipped.
                surveyList.add(surveyIf);
            }
        }
    }

    public void onSaveInstanceStateForPrize(Bundle savedInstanceState) {
        if (!use) {
            return;
        }
        // 現在のアンケートの値を保持する
        for (int i =0 ; i < surveyList.size(); i++) {
            SurveyIf si = surveyList.get(i);
            // The comparison is on the exact class, not instanceof, so only these five exact types
            // have their answers saved.
            if (si.getClass() == SurveyText.class) {
                savedInstanceState.putString(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveyText)si).getText());
            } else if (si.getClass() == SurveyTextarea.class){
                savedInstanceState.putString(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveyTextarea)si).getText());
            } else if (si.getClass() == SurveyRadio.class){
                savedInstanceState.putInt(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveyRadio)si).getRadioIndex());
            } else if (si.getClass() == SurveyCheck.class){
                List<CheckBox> checkBoxList = ((SurveyCheck)si).getCheckBox();
                ArrayList<String> checkedTagArray = new ArrayList<>();
                for (CheckBox checkBox: checkBoxList) {
                    if (checkBox.isChecked()) {
                        checkedTagArray.add(checkBox.getTag().toString());
                    }
                }
                // Checked box tags are saved as strings, the form SurveyCheck.setCheckBox compares
                // against on restore.
                savedInstanceState.putStringArrayList(KEY_PRIZE_SURVEY + i, checkedTagArray);
            } else if (si.getClass() == SurveySelect.class){
                savedInstanceState.putInt(KEY_PRIZE_SURVEY + String.valueOf(i), ((SurveySelect)si).getSelectPosition());
            }
        }
    }

    /**
     * Keys are rebuilt from list position, so values land on the right questions only when the
     * constructor built the same questions in the same order as when they were saved.
     */
    public void setSurveyBySaveInstance(Bundle savedInstanceState) {
        if (!use) {
            return;
        }
        // 保持していた値をアンケートにセットする
        for (int i =0 ; i < surveyList.size(); i++) {
            SurveyIf si = surveyList.get(i);
            if (si.getClass() == SurveyText.class) {
                ((SurveyText)si).setText(savedInstanceState.getString(KEY_PRIZE_SURVEY + String.valueOf(i)));
            } else if (si.getClass() == SurveyTextarea.class){
                ((SurveyTextarea)si).setText(savedInstanceState.getString(KEY_PRIZE_SURVEY + String.valueOf(i)));
            } else if (si.getClass() == SurveyRadio.class){
                ((SurveyRadio)si).setRadioIndex(savedInstanceState.getInt(KEY_PRIZE_SURVEY + String.valueOf(i)));
            } else if (si.getClass() == SurveyCheck.class){
                ArrayList<String> nowCheckedFieldTagList = savedInstanceState.getStringArrayList(KEY_PRIZE_SURVEY + String.valueOf(i));
                ((SurveyCheck)si).setCheckBox(nowCheckedFieldTagList);
            } else if (si.getClass() == SurveySelect.class){
                ((SurveySelect)si).setSelectPosition(savedInstanceState.getInt(KEY_PRIZE_SURVEY + String.valueOf(i)));
            }
        }
    }

    public boolean getUse() {
        return use;
    }

    public String createErrorMessage() {
        List<String> errorMessageList = new ArrayList<String>();
        if (use) {
            for (SurveyIf surveyIf: surveyList) {
                String errorMessage = surveyIf.createErrorMessage();
                if (!StringUtils.isEmptyTrm(errorMessage)) {
                    errorMessageList.add(errorMessage);
                }
            }
        }
        // Messages are joined with CRLF; with no errors, or when use is false, the result is the
        // empty string.
        return org.apache.commons.lang3.StringUtils.join(errorMessageList, "\r\n");
    }

    public void showConfirm() {
        for (SurveyIf surveyIf: surveyList) {
            surveyIf.showConfirm();
        }
    }

    public void appendSendData(JSONObject postData) throws JSONException {
        if (!use) {
            return;
        }

        // postDataにアンケートに関するデータを加える
        for (SurveyIf surveyIf: surveyList) {
            JSONArray surveyData = surveyIf.createSendData();
            // The number in the key comes from the position in surveyList, not from the source
            // survey_newN; if survey_new1 is blank and survey_new2 is built, its data is sent as
            // survey_new1.
            postData.put("survey_new" + (surveyList.indexOf(surveyIf) + 1), surveyData);
        }
    }

    public void clearInput() {
        for (SurveyIf surveyIf: surveyList) {
            surveyIf.clearInput();
        }
    }
}
