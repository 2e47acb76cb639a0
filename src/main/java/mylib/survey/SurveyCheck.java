/*
 * Renders one checkbox question of a survey. createInputArea builds a titled list of checkboxes
 * from the question JSON, and createConfirmArea builds a parallel list of text views that
 * showConfirm later filters down to the checked choices. Both lists tag each view with the choice
 * key from questionList, and that key links a checkbox to its confirm text, to the send data and
 * to the saved state. createInputArea must run first, because the other methods iterate
 * checkBoxList, which stays null until then.
 */
package mylib.survey;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.valvario.rbcapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyCheck extends SurveyMultiItemBase implements SurveyIf {

    /**
     * Input checkboxes in questionList order, each tagged with its Integer choice key.
     */
    private List<CheckBox> checkBoxList = null;
    /**
     * Confirm-screen text views, one per choice, tagged with the same keys as the checkboxes.
     */
    private List<TextView> checkBoxList_confirm = null;

    @Override
    public boolean createInputArea(Context context, JSONObject json, LinearLayout linearLayout) throws JSONException {
        setInfo(json);
        // When setQuestionList returns false, the method returns before any view is added, and
        // SurveyList then leaves this question out.
        if(!setQuestionList(json)) {
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout parentLayout = (LinearLayout)inflater.inflate(R.layout.survey_parent, linearLayout, false);
        linearLayout.addView(parentLayout);

        TextView titleTextView = parentLayout.findViewById(R.id.partsSurveyTitle);
        String title = surveyText + getRequireText();
        titleTextView.setText(title);

        /* 選択肢作成 */
        List<CheckBox> checkBox_list = new ArrayList<CheckBox>();
        for (AbstractMap.SimpleEntry<Integer, String> question: questionList) {
            CheckBox cb = (CheckBox)inflater.inflate(R.layout.survey_parts_checkbox, parentLayout, false);
            cb.setText(question.getValue());
            // This Integer tag is what createSendData sends as question_id and what showConfirm
            // matches against the confirm views.
            cb.setTag(question.getKey());
            parentLayout.addView(cb);
            checkBox_list.add(cb);
        }
        checkBoxList = checkBox_list;

        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout linearLayout, int margin) {
        LayoutInflater inflater = LayoutInflater.from(context);

        /* 親LayoutをlinearLayoutにつけたす */
        LinearLayout parentLayout = (LinearLayout)inflater.inflate(R.layout.survey_parent, linearLayout, false);
        linearLayout.addView(parentLayout);

        /* タイトル作成 */
        TextView titleTextView = parentLayout.findViewById(R.id.partsSurveyTitle);
        String title = surveyText + getRequireText();
        titleTextView.setText(title);

        /* 選択肢作成 */
        List<TextView> textViewList = new ArrayList<TextView>();
        for (AbstractMap.SimpleEntry<Integer, String> question: questionList) {
            TextView tv = new TextView(context);
            tv.setText(question.getValue());
            tv.setTag(question.getKey());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tv.setGravity(Gravity.TOP | Gravity.LEFT);
            tv.setTextColor(0xff000000);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin, 0, 0);
            parentLayout.addView(tv, params);
            textViewList.add(tv);
        }
        checkBoxList_confirm = textViewList;
    }

    @Override
    public String createErrorMessage() {
        // 必須で未選択の場合はエラーメッセージを返す
        if (require) {
            Boolean noCheck = true;
            // A required question passes as soon as any single box is checked; an optional
            // question always yields the empty string.
            for (CheckBox cb: checkBoxList) {
                if (cb.isChecked()) {
                    noCheck = false;
                    break;
                }
            }
            if (noCheck) {
                return surveyText + "を選択してください。";
            }
        }
        return "";
    }

    @Override
    public void showConfirm() {
        // Maps each choice key to its checked state so that every confirm view can look itself up
        // by tag; for keys {1,2,3} with only 2 checked, only the confirm text for 2 stays visible.
        HashMap<Integer, Boolean> checkBoxIndexMap = new HashMap<Integer, Boolean>();
        for (CheckBox cb: checkBoxList) {
            int checkIndex = (Integer)cb.getTag();
            if (cb.isChecked()) {
                checkBoxIndexMap.put(checkIndex, true);
                continue;
            }
            checkBoxIndexMap.put(checkIndex, false);
        }

        /* 確認画面に出現させる */
        for (TextView tv: checkBoxList_confirm) {
            int textIndex = (Integer)tv.getTag();
            if (checkBoxIndexMap.get(textIndex)) {
                tv.setVisibility(View.VISIBLE);
                continue;
            }
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (CheckBox checkBox: checkBoxList) {
            if (checkBox.isChecked()) {
                // One object is added per checked box, each with an empty result_text; when no box
                // is checked the result is an empty array.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("survey_id", surveyId);
                jsonObject.put("question_id", ((Integer)checkBox.getTag()).intValue());
                jsonObject.put("result_text", "");
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    @Override
    public void clearInput() {
        for (CheckBox checkBox: checkBoxList) {
            checkBox.setChecked(false);
        }
    }

    public List<CheckBox> getCheckBox() {
        return checkBoxList;
    }

    public void setCheckBox(ArrayList<String> nowCheckedFieldTagList) {
        for (CheckBox checkBox: checkBoxList) {
            // Tags are compared as strings, the form in which SurveyList saves them, so an Integer
            // tag of 3 matches the saved "3".
            if (nowCheckedFieldTagList.contains(checkBox.getTag().toString())) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }
}
