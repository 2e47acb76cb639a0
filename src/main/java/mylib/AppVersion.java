/*
 * Reads this app's own installed version from the PackageManager, giving 0 or an empty string
 * instead of failing.
 */
package mylib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class AppVersion {
    private static final String TAG = "AppVersion";

    // インストール済みのversionCode（取得できない場合は0）
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    // インストール済みのversionName（取得できない場合は""）
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 requests no extra data. Any exception is logged and becomes null, so both
            // getters fall back to their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
