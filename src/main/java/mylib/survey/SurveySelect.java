/*
 * Builds a dropdown survey item. createInputArea reads the item and returns false when it has no
 * choices; otherwise it adds a title and a Spinner whose first row is a placeholder with an empty
 * key. createConfirmArea adds a framed TextView that showConfirm fills with the chosen label. The
 * error check, the confirm text and the send data all read the selected row's key, where the
 * placeholder's empty key means nothing was chosen. The spinner and confirmTextView fields are set
 * only by the two create methods, so the other methods need those to have run.
 */
package mylib.survey;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.AbstractMap;

import jp.co.valvario.rbcapp.KeyValuePair;
import jp.co.valvario.rbcapp.PairAdapter;
import jp.co.valvario.rbcapp.R;
import jp.co.valvario.rbcapp.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プルダウンのアンケート項目（survey_type 4）。
 * Position 0 is a placeholder with an empty key, meaning nothing chosen; the other rows are the
 * questions keyed by question_id.
 */
public class SurveySelect extends SurveyMultiItemBase implements SurveyIf {

    private Spinner spinner = null;
    private TextView confirmTextView = null;

    @Override
    public boolean createInputArea(Context context, JSONObject json, LinearLayout linearLayout) throws JSONException {
        setInfo(json);
        // setInfo runs first, so surveyText and require are filled even when the item is dropped
        // for having no choices.
        if (!setQuestionList(json)) {
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;

        /* 親LayoutをlinearLayoutにつけたす */
        LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, linearLayout, false);
        // The inflate call passes attachToRoot false, so the view is not attached by it and is
        // added here.
        linearLayout.addView(parentLayout);

        /* タイトル作成 */
        TextView titleTextView = parentLayout.findViewById(R.id.partsSurveyTitle);
        titleTextView.setText(surveyText + getRequireText());

        /* 選択肢作成 */
        PairAdapter adapter = new PairAdapter(context, android.R.layout.simple_spinner_item);
        // The placeholder's empty key is what getSelectedKey returns at position 0, and
        // createErrorMessage and createSendData take that as unselected.
        adapter.add(new KeyValuePair("", "選択してください"));
        for (AbstractMap.SimpleEntry<Integer, String> question : questionList) {
            // question_id is stored as its decimal string so createSendData can turn it back with
            // Integer.parseInt.
            adapter.add(new KeyValuePair(String.valueOf(question.getKey()), question.getValue()));
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner sp = new Spinner(context);
        sp.setAdapter(adapter);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 4dp top margin rounded up, e.g. density 2.625 gives ceil(10.5) = 11px.
        params.setMargins(0, (int) Math.ceil(density * 4), 0, 0);
        parentLayout.addView(sp, params);
        // clearInput, the position getter and setter, and every selected-key read use this field,
        // so they need createInputArea to have returned true first.
        spinner = sp;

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

        /* 選択内容表示用テキスト */
        TextView tv = new TextView(context);
        tv.setBackgroundResource(R.drawable.edit_text_frame_2);
        int padding = (int) Math.ceil(density * 4);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(0xff000000);
        tv.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // margin comes from the caller in px and is used as is, unlike the 4dp margin of the input
        // area.
        params.setMargins(0, margin, 0, 0);
        parentLayout.addView(tv, params);
        // showConfirm writes into this view, so createConfirmArea must run before showConfirm.
        confirmTextView = tv;
    }

    @Override
    public String createErrorMessage() {
        // 必須で未選択の場合はエラーメッセージを返す
        if (require && StringUtils.isEmptyTrm(getSelectedKey())) {
            // Only a required item can produce a message; the text is survey_text followed by a
            // fixed suffix.
            return surveyText + "を選択してください。";
        }
        return "";
    }

    @Override
    public void showConfirm() {
        // 未選択の場合は空欄
        if (StringUtils.isEmptyTrm(getSelectedKey())) {
            confirmTextView.setText("");
        } else {
            // getValue is the label shown in the dropdown, so the confirm view shows the choice's
            // text, not its id.
            confirmTextView.setText(((KeyValuePair) spinner.getSelectedItem()).getValue());
        }
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("survey_id", surveyId);
        // 未選択は空文字、選択時は question_id
        String key = getSelectedKey();
        if (StringUtils.isEmptyTrm(key)) {
            // Unselected sends question_id as an empty string while a selection sends a number, so
            // the field's JSON type differs between the two cases.
            jsonObject.put("question_id", "");
        } else {
            // Keys other than the placeholder come from integer question_ids in createInputArea,
            // so parseInt gets a decimal string.
            jsonObject.put("question_id", Integer.parseInt(key));
        }
        // result_text is always empty for a dropdown; the answer travels in question_id alone.
        jsonObject.put("result_text", "");
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    @Override
    public void clearInput() {
        // Position 0 is the placeholder, so clearing returns to the unselected state.
        spinner.setSelection(0);
    }

    /**
     * 選択中の位置（0は未選択のプレースホルダー）
     */
    public int getSelectPosition() {
        return spinner.getSelectedItemPosition();
    }

    /**
     * 範囲外の位置は無視する
     */
    public void setSelectPosition(int position) {
        // getCount includes the placeholder; with three choices it is 4, so positions 0 to 3 are
        // accepted and anything else is ignored.
        if (position >= 0 && position < spinner.getCount()) {
            spinner.setSelection(position);
        }
    }

    private String getSelectedKey() {
        Object item = spinner.getSelectedItem();
        // No selected item is reported as the empty key, the same as the placeholder.
        return item == null ? "" : ((KeyValuePair) item).getKey();
    }
}
