package jp.co.valvario.rbcapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import mylib.HttpManager;

/**
 * アクセスログ送信
 * Each call sends one record (uuid, action, param) to ACCESS_LOG_API on a background thread and
 * returns at once. It may be called from any thread, also one without a Looper (the WebView
 * JavaBridge), needs only the application context, and never throws on the caller.
 */
public class AccessInfo {
    private static final String TAG = "AccessInfo";

    private final Context mContext;

    public AccessInfo(Context context) {
        // Only the application context is kept, so an Activity is not held by pending sends.
        mContext = context.getApplicationContext();
    }

    // アクセスログAPI呼出
    public void callAccessLogApi(String action) {
        callAccessLogApiWithParam(action, null);
    }

    // アクセスログAPI呼出（パラメータ付き）。param may be null and is then sent as "".
    public void callAccessLogApiWithParam(final String action, final String param) {
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    send(action, param);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void send(String action, String param) {
        try {
            // Empty before the first registration (the start-up log comes before it).
            String uuid = SpAppPref.getPref(mContext).getString(SpAppPref.SP_KEY_USER_ID, "");

            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("uuid", uuid);
            postData.put("action", action != null ? action : "");
            postData.put("param", param != null ? param : "");

            HttpManager httpManager = new HttpManager();
            // Labels are Japanese and params may be URLs with & and =, so the values are encoded.
            httpManager.setCharsetToEncode("UTF-8");
            // The response is not used.
            httpManager.doPost(SpAppURL.ACCESS_LOG_API, postData, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
