/*
 * Parses decimal int text, returning defaultValue for null, non-numeric or out-of-range text such
 * as "abc" or "3000000000".
 */
package mylib;

public class NumberUtils {

    // 数値変換（変換できない場合はdefaultValue）
    public static int parseIntSafely(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
