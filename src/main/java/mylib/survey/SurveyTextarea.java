/*
 * Makes SurveyText multi-line; both areas get the fixed 120dp box.
 */
package mylib.survey;

/**
 * 複数行テキストのアンケート項目（survey_type 1）。SurveyText と同じで、入力欄が複数行になる。
 */
public class SurveyTextarea extends SurveyText {

    @Override
    boolean isMultiLine() {
        return true;
    }
}
