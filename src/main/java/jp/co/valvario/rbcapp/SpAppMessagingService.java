/*
 * Handles push-messaging callbacks. It keeps the device's push token in the app's preferences and
 * registers it with a server, and it turns each incoming data message into a system notification.
 * onNewToken stores a changed token and, when a user ID is saved, calls uploadTokenData. That
 * method posts the token together with every push setting and writes a few settings back once the
 * server answers with JSON. onMessageReceived reads title, url and id from the JSON in the "data"
 * entry and the body from "message", takes a rotating notification ID kept in preferences, makes
 * sure the channel exists, and picks the activity opened on tap from the url prefix.
 */
package jp.co.valvario.rbcapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mylib.HttpManager;
import mylib.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SpAppMessagingService extends FirebaseMessagingService {

    final static String TAG = "SpAppMessagingService";
    final static boolean DEBUG = false;

    /**
     * Recomputed at the start of every onMessageReceived call; true only when the app's own
     * process reports foreground importance.
     */
    private boolean isForeground;

    /**
     * Link taken from the message's "data" JSON; reset to an empty string before parsing, so a
     * failed parse leaves it empty rather than holding the previous message's link.
     */
    private String url;

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        SharedPreferences pref = SpAppPref.getPref(this);

        final String recordedToken = pref.getString(SpAppPref.SP_KEY_PUSH_TOKEN, "");
        // An unchanged token returns early, so the stored value is not rewritten and the server is
        // not contacted again.
        if (recordedToken.equals(newToken)) {
            return;
        }

        // SharedPreferencesにトークンを保管
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(SpAppPref.SP_KEY_PUSH_TOKEN, newToken);
        // commit() writes synchronously, so uploadTokenData, which rereads the token from
        // preferences instead of taking a parameter, sends the new value.
        editor.commit();

        // APIでトークンをサーバに送信
        String userId = pref.getString(SpAppPref.SP_KEY_USER_ID, "");

        // ログインされているかどうか判定
        if (!userId.equals("")) {
            // Without a stored user ID the new token is kept locally and nothing is sent; the
            // upload then has to come from elsewhere.
            uploadTokenData();
        }
    }

    /**
     * Builds form fields user_id, user_key and data, where data is one JSON string holding the
     * token and every push setting, and waits for HttpManager.doPost's result on the calling
     * thread.
     */
    private void uploadTokenData() {
        SharedPreferences pref = SpAppPref.getPref(this);

        String url = SpAppURL.REG_PUSH_TOKEN;

        String userId = pref.getString(SpAppPref.SP_KEY_USER_ID, "");

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("user_key", pref.getString(SpAppPref.SP_KEY_USER_KEY, ""));

        String token = pref.getString(SpAppPref.SP_KEY_PUSH_TOKEN, "");
        String status = pref.getString(SpAppPref.SP_KEY_PUSH_STATUS, "1");
        // The delivery window is fixed to the whole day rather than read from preferences; the
        // same fixed pair is saved back after a successful reply.
        String startTime = "00:00";
        String endTime = "24:00";
        // Fallback city code used when none is stored; it is written back on success, so after the
        // first accepted upload the key holds the value that was sent.
        String citycode = pref.getString(SpAppPref.SP_KEY_PUSH_CITY_CODE, "4720100");

        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", status);
            json.put("rcvstart", startTime);
            json.put("rcvend", endTime);
            json.put("citycode", citycode);
            json.put("teiji_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TEIJI, true));
            json.put("teiji_sun", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_SUN, true));
            json.put("teiji_mon", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_MON, true));
            json.put("teiji_tue", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_TUE, true));
            json.put("teiji_wed", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_WED, true));
            json.put("teiji_thu", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_THU, true));
            json.put("teiji_fri", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_FRI, true));
            json.put("teiji_sat", pref.getBoolean(SpAppPref.SP_KEY_TEIJI_SAT, true));
            // Read as an int defaulting to 0, unlike the boolean flags around it.
            json.put("teiji_time", pref.getInt(SpAppPref.SP_KEY_TEIJI_TIME, 0));
            json.put("typhoon_weather_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TYPHOON, false));
            json.put("weather_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_WEATHER_WARNING, true));
            json.put("chuihou_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_ADVISORY, false));
            json.put("sediment_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_SEDIMENT_DISASTER, true));
            json.put("tornade_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TORNADE, true));
            json.put("earthquake_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_EARTHQUAKE, true));
            json.put("tsunami_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TSUNAMI, true));
            json.put("tanjiame_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TANJIAME, true));
            json.put("news_flash_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_NEWS_FLASH, true));
            json.put("today_news_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_TODAY_NEWS, true));
            json.put("volcanic_ioutori", pref.getBoolean(SpAppPref.SP_KEY_PUSH_VOLCANO_IOU, true));
            json.put("volcanic_iriomote", pref.getBoolean(SpAppPref.SP_KEY_PUSH_VOLCANO_IRI, true));
            json.put("announce_push", pref.getBoolean(SpAppPref.SP_KEY_PUSH_ANNOUNCE, true));

            // Survey answers go out as ints; age is -1 and sex is 0 when never answered.
            json.put("sex", pref.getInt(SpAppPref.SP_KEY_ENQUETE_GENDER, 0));
            json.put("age", pref.getInt(SpAppPref.SP_KEY_ENQUETE_AGE, -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("data", json.toString());

        HttpManager httpManager = new HttpManager();
        try {
            String result = httpManager.doPost(url, params, "UTF-8");
            // A null result saves nothing, the same as a failed request.
            if (result != null) {
                try {
                    // レスポンスがJSONとして解釈できた場合のみ設定を保存
                    new JSONObject(result);
                    SharedPreferences.Editor editor = pref.edit();
                    // Writes back the values just sent, defaults included, so later reads find
                    // them stored rather than falling back again.
                    editor.putString(SpAppPref.SP_KEY_PUSH_STATUS, status);
                    editor.putString(SpAppPref.SP_KEY_PUSH_START_TIME, startTime);
                    editor.putString(SpAppPref.SP_KEY_PUSH_END_TIME, endTime);
                    editor.putString(SpAppPref.SP_KEY_PUSH_CITY_CODE, citycode);
                    editor.commit();
                } catch (JSONException e) {
                    Log.e("SpAppMessagingService", e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            Log.e("SpAppMessagingService", e.getMessage(), e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; any notification fields of the RemoteMessage are ignored.
        Map<String, String> messageMap = message.getData();

        String contentTitle = "";
        String contentText = "";
        String id = "";
        isForeground = false;
        url = "";

        // 通知されたときのアプリの状態(foreground/background)を判定
        Context context = this.getApplicationContext();
        // ActivityManager
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // RunningAppProcessInfo (実行中のアプリのプロセス情報を持つクラス)
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfoList) {
            if (processInfo.processName.equals(getPackageName())) {
                // Only the process named exactly as the package counts.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {    // foreground
                    isForeground = true;
                }
            }
        }

        // 通知IDの取得/生成
        SharedPreferences prefs = SpAppPref.getPref(this);
        // IDs cycle through 1 to 99: a stored 0 (never set) gives 1, a stored 99 gives 100, which
        // wraps to 1. Reusing an ID replaces an older notification still on screen.
        int lastNotificationId = prefs.getInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, 0);
        lastNotificationId++;
        if (lastNotificationId >= 100) {
            lastNotificationId = 1;
        }

        // 生成した通知IDの保存
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SpAppPref.SP_KEY_LAST_NOTIFICATION_ID, lastNotificationId);
        // Saved before the notification is built, so the next message gets the following ID even
        // if this one fails later.
        editor.commit();

        String dataJsonStr = messageMap.get("data");
        try {
            // A message without "data" is read as an empty object, so it still shows with the
            // fallback title.
            JSONObject json = new JSONObject(dataJsonStr != null ? dataJsonStr : "{}");
            contentTitle = JSONUtils.optString(json,"title", "");
            url = JSONUtils.optString(json,"url", "");
            id = JSONUtils.optString(json,"id", "");
        } catch (JSONException e) {
            // On malformed JSON title, url and id keep their empty values, so the app name becomes
            // the title and the tap opens the splash path without a target.
            e.printStackTrace();
        }

        // Body text comes from the top-level "message" entry, not from the JSON, and may be null;
        // that case is handled below.
        contentText = messageMap.get("message");

        // Title 未定義時、アプリ名をセット
        if (contentTitle == null || "".equals(contentTitle)) {
            contentTitle = getString(R.string.app_name);
        }

        // 通知チャンネルの登録(Android8.0 以上のとき)
        String channelIdOld = getString(R.string.channel_id_old);
        String channelId = getString(R.string.channel_id_new);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   // or API 26/Android 8.0
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // 以前の通知チャンネルを削除
            if (notificationManager.getNotificationChannel(channelIdOld) != null) {
                // Deleting the old channel ID removes the earlier channel together with any
                // settings the user chose for it.
                notificationManager.deleteNotificationChannel(channelIdOld);
            }

            // Created only when missing, so importance and badge choices take effect only where
            // the channel does not exist yet; editing them here does not change an existing
            // channel.
            if (null == notificationManager.getNotificationChannel(channelId)) {
                CharSequence channelName = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(description);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // 通知の生成
        NotificationCompat.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for API 26/Android 8.0 以上
            notification = new NotificationCompat.Builder(this, channelId);
        } else {    // for API 25 以下
            // Below API 26 there are no channels, so the builder without a channel ID is used.
            notification = new NotificationCompat.Builder(this);
        }

        // Notification の設定
        notification.setSmallIcon(R.mipmap.ic_push);    // 小アイコン
        if (contentTitle == null) contentTitle = "";    // Title の設定
        notification.setContentTitle(contentTitle);

        if (contentText == null) contentText = "";      // Text の設定
        notification.setContentText(contentText);

        notification.setDefaults(Notification.DEFAULT_ALL); // 通知時のライト・サウンド・バイブレーション等をすべて既定値で
        notification.setAutoCancel(true);               // タップで Notification 消去

        int color = ContextCompat.getColor(getApplicationContext(), R.color.bg_ic_push);
        notification.setColor(color);    //通知領域のアイコン色

        //通知テキストが長いとき、BigTextStyleで対応
        if (contentText != null && contentText.length() > 18) {
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        }

        // 通知TAP時のActivity起動(YouTubeの場合は、Dialogの Activity)起動
        // アプリが起動していなくてもアクティビティーが起動するように
        // アプリが起動していた場合は、そのアプリを持ってくる
        if (url.startsWith("in-app://home_youtube/")) {
            Intent intent = new Intent(this, DialogMessagingActivity.class);
            intent.putExtra("target", url);
            intent.putExtra("push_id", id);
            // The request code is the notification ID, so each live notification gets its own
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when an ID is reused after
            // wrapping, and FLAG_IMMUTABLE stops the receiving side from altering them.
            notification.setContentIntent(PendingIntent.getActivity(this, lastNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing instance forward by clearing activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A url of zero or one character is not passed as target.
            if (url != null && url.length() > 1) {
                intent.putExtra("target", url);
            }
            intent.putExtra("pish_id", id);
            notification.setContentIntent(PendingIntent.getActivity(this, lastNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // 通知の表示
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Uses the same ID as the request code above; posting with an ID still shown replaces that
        // notification.
        notificationManagerCompat.notify(lastNotificationId, notification.build());
    }
}
