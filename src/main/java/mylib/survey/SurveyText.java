/*
 * Builds a free-text survey item. createInputArea reads the item's info and adds a title and an
 * EditText, one line here, or a fixed-height multi-line box when a subclass overrides isMultiLine;
 * createConfirmArea adds a framed TextView of matching height. showConfirm copies the typed text
 * into that view, createErrorMessage flags a required item left blank, and createSendData sends
 * the text as result_text. No question list is read, so createInputArea always returns true.
 */
package mylib.survey;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valvario.rbcapp.R;
import jp.co.valvario.rbcapp.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1行テキストのアンケート項目（survey_type 0）。
 * The answer is sent as result_text with an empty question_id.
 */
public class SurveyText extends SurveyMultiItemBase implements SurveyIf {

    /** 複数行の入力欄・確認欄の高さ（dp） */
    private static final int MULTI_LINE_HEIGHT_DP = 120;

    private EditText editText = null;
    private TextView confirmTextView = null;

    /** 複数行入力か（SurveyTextarea が true にする） */
    boolean isMultiLine() {
        // Package-private hook read by both create methods, so the input and confirm areas switch
        // height together.
        return false;
    }

    @Override
    public boolean createInputArea(Context context, JSONObject json, LinearLayout linearLayout) throws JSONException {
        // No setQuestionList call: a text item has no choices and is built even without a question
        // field.
        setInfo(json);

        LayoutInflater inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;

        /* 親LayoutをlinearLayoutにつけたす */
        LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, linearLayout, false);
        linearLayout.addView(parentLayout);

        /* タイトル作成 */
        TextView titleTextView = parentLayout.findViewById(R.id.partsSurveyTitle);
        titleTextView.setText(surveyText + getRequireText());

        /* 入力欄作成 */
        EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_text_frame);
        // 4dp padding rounded up; at density 3 this is 12px.
        int padding = (int) Math.ceil(density * 4);
        et.setPadding(padding, padding, padding, padding);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams params;
        if (isMultiLine()) {
            // TYPE_TEXT_FLAG_MULTI_LINE lets Enter insert line breaks, and Gravity.TOP keeps the
            // text at the top of the tall box.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            et.setGravity(Gravity.TOP);
            // 120dp converted to px and truncated, e.g. density 2.625 gives (int) 315.0 = 315px;
            // the height is fixed and does not grow with the text.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * MULTI_LINE_HEIGHT_DP));
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            // setSingleLine keeps the box to one line.
            et.setSingleLine(true);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(0, (int) Math.ceil(density * 4), 0, 0);
        parentLayout.addView(et, params);
        editText = et;

        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout linearLayout, int margin) {
        LayoutInflater inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;

        /* 親LayoutをlinearLayoutにつけたす */
        LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, linearLayout, false);
        linearLayout.addView(parentLayout);

        /* タイトル作成 */
        TextView titleTextView = parentLayout.findViewById(R.id.partsSurveyTitle);
        titleTextView.setText(surveyText + getRequireText());

        /* 入力内容表示用テキスト */
        TextView tv = new TextView(context);
        tv.setBackgroundResource(R.drawable.edit_text_frame_2);
        int padding = (int) Math.ceil(density * 4);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(0xff000000);
        tv.setGravity(Gravity.TOP | Gravity.LEFT);
        // Same height rule as the input area, so a multi-line answer is shown in a box of the same
        // size.
        int height = isMultiLine() ? (int) (density * MULTI_LINE_HEIGHT_DP) : ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.setMargins(0, margin, 0, 0);
        parentLayout.addView(tv, params);
        confirmTextView = tv;
    }

    @Override
    public String createErrorMessage() {
        // 必須で未入力の場合はエラーメッセージを返す
        if (require && StringUtils.isEmptyTrm(getText())) {
            return surveyText + "を入力してください。";
        }
        return "";
    }

    @Override
    public void showConfirm() {
        // Copied as typed, with any surrounding spaces and line breaks.
        confirmTextView.setText(getText());
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("survey_id", surveyId);
        // question_id is always empty for text items; the answer is in result_text.
        jsonObject.put("question_id", "");
        // The text is sent untrimmed, so a blank optional answer goes out as "" or as the spaces
        // typed.
        jsonObject.put("result_text", getText());
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    @Override
    public void clearInput() {
        editText.setText("");
    }

    public String getText() {
        // Returns "" before createInputArea has run, so createErrorMessage and createSendData
        // still give a result without an input view.
        return editText == null ? "" : editText.getText().toString();
    }

    /**
     * null（保存値が無い場合）は空にする
     */
    public void setText(String text) {
        // Unlike getText, this uses editText directly, so createInputArea must have run first.
        editText.setText(text == null ? "" : text);
    }
}
