/*
 * Home pager labels and keys as index-aligned arrays, plus a null-or-blank text test.
 */
package jp.co.valvario.rbcapp;

public class StringUtils {

    // ホーム画面のページャーボタン設定
    public static final String[] HOME_SLIDE_NAME = new String[]{"NEWS", "天気", "配信", "特集", "番組", "イベント", "ryupot"};
    public static final String[] HOME_SLIDE_KEY = new String[]{"news", "weather", "uliza", "tokusyu", "noa", "event", "game"};


    /**
     * trim strips only characters up to U+0020, so a full-width space returns false.
     */
    public static boolean isEmptyTrm(String s) {
        return s == null || s.trim().isEmpty();
    }


}
