/*
 * Renders one single-choice survey question. createInputArea builds a RadioGroup of buttons from
 * the question JSON, and createConfirmArea builds one text view per choice, which showConfirm
 * narrows down to the selected one. Each button's tag and each confirm view's map key is the
 * choice's Integer key. That key links the selection to the confirm view, to the send data and to
 * the value saved by SurveyList. createInputArea must run before the other methods, all of which
 * read radioGroup.
 */
package mylib.survey;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import jp.co.valvario.rbcapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyRadio extends SurveyMultiItemBase implements SurveyIf {

    private RadioGroup radioGroup = null;
    /**
     * Confirm text views keyed by choice key; showConfirm only toggles visibility, so the
     * unordered HashMap does not affect layout order.
     */
    private Map<Integer, TextView> radioButtons_confirm = null;

    @Override
    public boolean createInputArea(Context context, JSONObject json, LinearLayout linearLayout) throws JSONException {
        setInfo(json);
        // When setQuestionList returns false, no views are added, and SurveyList leaves this
        // question out.
        if(!setQuestionList(json)) {
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        /* 親LayoutをlinearLayoutにつけたす */
        LinearLayout parentLayout = (LinearLayout)inflater.inflate(R.layout.survey_parent, linearLayout, false);
        linearLayout.addView(parentLayout);

        /* タイトル作成 */
        TextView titleTextView = parentLayout.findViewById(R.id.partsSurveyTitle);
        String title = surveyText + getRequireText();
        titleTextView.setText(title);

        /* 選択肢作成 */
        RadioGroup childLayout = new RadioGroup(context);
        for (AbstractMap.SimpleEntry<Integer, String> question: questionList) {
            RadioButton rb = new RadioButton(context);
            rb.setText(question.getValue());
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            rb.setTag(question.getKey());
            // A RadioGroup tracks its checked child by view id, so each button created in code
            // needs a unique generated id for selection and getCheckedRadioButtonId to work.
            rb.setId(View.generateViewId());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childLayout.addView(rb, params);
        }
        parentLayout.addView(childLayout);
        radioGroup = childLayout;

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
        Map<Integer, TextView> textViewMap = new HashMap<Integer, TextView>();
        for (AbstractMap.SimpleEntry<Integer, String> question: questionList) {
            TextView tv = new TextView(context);
            tv.setText(question.getValue());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tv.setGravity(Gravity.TOP | Gravity.LEFT);
            tv.setTextColor(0xff000000);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, margin, 0, 0);
            parentLayout.addView(tv, params);
            textViewMap.put(question.getKey(), tv);
        }
        radioButtons_confirm = textViewMap;
    }

    @Override
    public String createErrorMessage() {
        // 必須で未選択の場合はエラーメッセージを返す
        if (require && radioGroup.getCheckedRadioButtonId() == -1) {
            return surveyText + "を選択してください。";
        }
        return "";
    }

    @Override
    public void showConfirm() {

        int resultIndex;
        if (radioGroup.getCheckedRadioButtonId() == -1) {
            // With no selection, the value -1 hides every confirm view unless some choice key is
            // itself -1.
            resultIndex = -1;
        } else {
            // Looks up the checked button by the id generated in createInputArea and reads back
            // its Integer choice key.
            RadioButton rb = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            resultIndex = (Integer)rb.getTag();
        }

        /* 確認画面に選択肢出現させる */
        Map<Integer, TextView> textView_map = radioButtons_confirm;
        for (Integer key: textView_map.keySet()) {
            TextView tv = textView_map.get(key);
            // key is an Integer and resultIndex an int, so this compares values after unboxing
            // rather than object identity.
            if (key == resultIndex) {
                tv.setVisibility(View.VISIBLE);
                continue;
            }
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // At most one object is sent, for the checked button; with no selection the array is
        // empty.
        if (radioGroup.getCheckedRadioButtonId() != -1) {
            RadioButton rb = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("survey_id", surveyId);
            jsonObject.put("question_id", ((Integer)rb.getTag()).intValue());
            jsonObject.put("result_text", "");
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    @Override
    public void clearInput() {
        // ラジオグループのクリア処理
        radioGroup.clearCheck();
    }

    /**
     * Returns the checked button's choice key rather than its position in the group; -1 means
     * nothing is checked.
     */
    public int getRadioIndex() {
        int resultIndex = -1;
        if (radioGroup.getCheckedRadioButtonId() != -1) {
            RadioButton rb = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            resultIndex = (Integer)rb.getTag();
        }
        return resultIndex;
    }

    public void setRadioIndex(int position) {
        int radioCount = radioGroup.getChildCount();
        for (int i = 0; i < radioCount; i++) {
            RadioButton radioButton = (RadioButton)radioGroup.getChildAt(i);
            // position is matched against each button's key tag, the value getRadioIndex returns;
            // a value that matches no tag, such as -1, changes nothing and leaves any current
            // check in place.
            if (position == ((Integer)radioButton.getTag())) {
                radioButton.setChecked(true);
            }
        }
    }
}
