package jp.co.valvario.rbcapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.HashMap;

import mylib.HttpManager;

/**
 * Base of the app's screens. onCreate sets no content view, so subclasses may still call
 * requestWindowFeature after super.onCreate, and apply the edge padding themselves.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    private static final String TAG = "BaseAppCompatActivity";

    // アクセスログ送信（onCreate以降で使用可）
    protected AccessInfo accessInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessInfo = new AccessInfo(this);
    }

    /**
     * ポイント数加算
     * Grants the app points for an action ("4" message sent, "5" prize entry) in the background.
     * id may be null. Shows nothing and never throws; the response is not used.
     */
    void callPointAddApiWithType(final String type, final String id) {
        final Context context = getApplicationContext();
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences pref = SpAppPref.getPref(context);
                        HashMap<String, String> postData = new HashMap<String, String>();
                        postData.put("uuid", pref.getString(SpAppPref.SP_KEY_USER_ID, ""));
                        postData.put("user_name", pref.getString(SpAppPref.SP_KEY_POINT_USER_NAME, ""));
                        postData.put("type", type != null ? type : "");
                        postData.put("id", id != null ? id : "");

                        HttpManager httpManager = new HttpManager();
                        httpManager.setCharsetToEncode("UTF-8");
                        httpManager.doPost(SpAppURL.URL_POINT_ADD, postData, "UTF-8");
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * ポイントログイン確認
     * Asks the server whether the stored point user is still logged in, in the background, and
     * removes POINT_USER_NAME when the answer is "not logged in" ({"status":"1","login":"0"}).
     * Any other answer or a failure leaves the stored user as it is.
     */
    void checkPointLogin() {
        final Context context = getApplicationContext();
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences pref = SpAppPref.getPref(context);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("uuid", pref.getString(SpAppPref.SP_KEY_USER_ID, ""));
                        params.put("user_name", pref.getString(SpAppPref.SP_KEY_POINT_USER_NAME, ""));

                        HttpManager httpManager = new HttpManager();
                        httpManager.setCharsetToEncode("UTF-8");
                        String result = httpManager.doGet(SpAppURL.URL_POINT_LOGOUT_CHECK_API, params, "UTF-8");

                        JSONObject json = new JSONObject(result);
                        if ("1".equals(json.optString("status")) && "0".equals(json.optString("login"))) {
                            // ログアウト状態なのでポイントユーザを削除
                            pref.edit().remove(SpAppPref.SP_KEY_POINT_USER_NAME).apply();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
