/*
 * Returns the display metrics of the context's resources, such as pixel width and density.
 */
package mylib;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    // 画面サイズ・密度の取得（widthPixels, density）
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
