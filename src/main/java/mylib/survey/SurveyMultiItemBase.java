/*
 * Holds the shared part of a survey item read from the server JSON: setInfo fills survey_id,
 * survey_text and the required flag, and setQuestionList rebuilds questionList from the question
 * field, which may be an array or a string holding one. Subclasses call setInfo first and, for
 * choice items, then setQuestionList, whose false result tells them to build nothing.
 * getRequireText adds the required mark to titles.
 */
package mylib.survey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * アンケート項目の共通部分: survey_id、survey_text、require_flg と、選択肢（question）の一覧。
 * The item JSON is {survey_id, survey_text, require_flg, question}, where question is an array, or
 * a string holding one, of {question_id, question_text}.
 */
public abstract class SurveyMultiItemBase {

    /** 必須項目のタイトルに付ける文字 */
    static final String REQUIRE_TEXT = "（必須）";

    protected int surveyId = 0;
    protected String surveyText = "";
    protected boolean require = false;
    /** question_id と question_text の組、サーバーの順 */
    protected List<AbstractMap.SimpleEntry<Integer, String>> questionList = new ArrayList<>();

    protected void setInfo(JSONObject json) {
        // Missing keys fall back to 0 and "", so an item without survey_id is sent with survey_id
        // 0.
        surveyId = json.optInt("survey_id", 0);
        surveyText = json.optString("survey_text", "");
        // require_flg は 1 のときだけ必須
        require = json.optInt("require_flg", 0) == 1;
    }

    /**
     * 選択肢を読み込む。
     * @return question が無い、"null"、空の場合は false
     */
    protected boolean setQuestionList(JSONObject json) throws JSONException {
        // A new list is made rather than the old one cleared, so a second call never keeps choices
        // from an earlier JSON.
        questionList = new ArrayList<>();
        Object question = json.opt("question");
        JSONArray questionArray;
        if (question instanceof JSONArray) {
            questionArray = (JSONArray) question;
        } else if (question instanceof String) {
            String text = ((String) question).trim();
            // The literal text "null" counts as no choices, the same as an empty or blank string.
            if (text.isEmpty() || "null".equals(text)) {
                return false;
            }
            // new JSONArray throws JSONException when the text is not an array, and that goes to
            // the caller.
            questionArray = new JSONArray(text);
        } else {
            return false;
        }

        for (int i = 0; i < questionArray.length(); i++) {
            // getJSONObject and getInt throw on an element that is not an object or lacks
            // question_id, so one bad choice fails the whole item; a missing question_text becomes
            // "".
            JSONObject q = questionArray.getJSONObject(i);
            questionList.add(new AbstractMap.SimpleEntry<>(q.getInt("question_id"), q.optString("question_text", "")));
        }
        // An array with no elements gives false as well.
        return !questionList.isEmpty();
    }

    protected String getRequireText() {
        return require ? REQUIRE_TEXT : "";
    }
}
