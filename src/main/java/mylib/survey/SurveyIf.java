package mylib.survey;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 懸賞フォームのアンケート1項目。SurveyList がこの順で呼ぶ:
 * createInputArea（成功時のみ）createConfirmArea、以後 createErrorMessage / showConfirm /
 * createSendData / clearInput。
 */
public interface SurveyIf {

    /**
     * 入力欄を parent に追加する。
     * @return 使える選択肢が無いなど項目を作れない場合は何も追加せず false
     */
    boolean createInputArea(Context context, JSONObject json, LinearLayout parent) throws JSONException;

    /**
     * 確認画面の表示欄を parent に追加する。margin は上マージン（px）
     */
    void createConfirmArea(Context context, LinearLayout parent, int margin);

    /**
     * 入力エラーのメッセージ。正しい場合は ""
     */
    String createErrorMessage();

    /**
     * 現在の入力内容を確認画面の表示欄に写す
     */
    void showConfirm();

    /**
     * 送信データ [{survey_id, question_id, result_text}, …]
     */
    JSONArray createSendData() throws JSONException;

    void clearInput();
}
