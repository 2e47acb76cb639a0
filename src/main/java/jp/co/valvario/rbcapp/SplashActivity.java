/*
 * Runs the app's startup screen: it shows a stored splash image, logs the launch, and works out an
 * in-app target from a dynamic link, an app link, a push extra or a URL scheme. It then runs a
 * chain of server calls, each started from the previous one's onPostExecute: a version check, then
 * the live-priority fetch, then user registration or update. That leads to three independent tasks
 * for the push token, the prefecture list and the city list. Each of the three sets its own
 * completion flag and calls startMainActivityIfPrepared, which waits for all three flags and a
 * two-second minimum display. It then routes to first-time setup, the consent screen or
 * MainActivity. Most server failures end in a non-cancelable error dialog, and pause/resume state
 * decides when the hand-off may run.
 */
package jp.co.valvario.rbcapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import mylib.AppVersion;
import mylib.FirebaseUserPropety;
import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MySplashUtils;
import mylib.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All progress is kept in instance fields that are written only from main-thread callbacks, so the
 * completion checks need no locking.
 */
public class SplashActivity extends Activity
{
    final static boolean DEBUG = false;
    /**
     * The same key is read from the launch intent and written into the MainActivity intent, so a
     * push target passes straight through.
     */
    final static String INTENT_EXTRA_KEY_TARGET = "target";
    /**
     * The value under this key is only reported to the access log. It does not affect routing.
     */
    final static String INTENT_EXTRA_KEY_ID = "pish_id";
    final static String INTENT_EXTRA_KEY_URL = "push_url";
    final static String INTENT_EXTRA_KEY_COUPON_NO = "coupon_no";

    final static String TAG = "SplashActivity";

    private boolean mShowVersionUp = false;
    /**
     * True between onPause and onResume; while true, every attempt to leave the splash is skipped
     * and onResume tries again.
     */
    private boolean mIsPausing = false;
    /**
     * The three flags below must all be true before the next screen opens. Each is set only by its
     * own task's success path or, for the token, its treat-as-done paths.
     */
    private boolean mHasCompleted_pref = false;
    private boolean mHasCompleted_city = false;
    private boolean mHasCompleted_token = false;
    /**
     * Guards against opening the next screen twice when startMainActivity is reached more than
     * once, for example from a delayed runnable and again after resume.
     */
    private Boolean mIsStarted = false;
    /**
     * In-app route string handed to MainActivity. Null means no target, and then no extra is
     * added.
     */
    private String mTarget = null;
    private String mCouponNo = null;
    private String mPushUrl = null;
    /**
     * Set by checkPriority. At most one becomes true because the priority check is an if/else-if.
     */
    private boolean isYouTubeLive = false;
    private boolean isUlizaLive = false;
    /**
     * Once true, the push-extra and URL-scheme handling in onCreate is skipped.
     */
    private boolean isDeepLinks = false;

    /**
     * Kept as fields only so onDestroy can cancel a pending delayed launch.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Wall-clock time at onCreate. startMainActivityIfPrepared subtracts it to enforce the minimum
     * splash time.
     */
    private long mStartTime;
    private AccessInfo mAccessInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ViewUtils.setEdgePaddingFor35(this);

        // The utility receives the application context before the path lookup. With no path or no
        // file on disk, the layout's own image stays.
        MySplashUtils.setContext(this.getApplicationContext());
        String imagePath = MySplashUtils.getNowSplashImagePath();
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImageView imageView = findViewById(R.id.splashView);
                imageView.setImageBitmap(bitmap);
            }
        }

        // AdMob SDKの初期化
        Thread thread = new Thread(() -> {
            // Started on its own thread so onCreate does not wait for the ad SDK. The completion
            // callback is empty, so nothing here depends on its result.
            MobileAds.initialize(this, initializationStatus -> {});
        });
        thread.start();

        // 表示開始時刻
        mStartTime = System.currentTimeMillis();

        // アクセスログの送信
        mAccessInfo = new AccessInfo(this);
        // Logged before any network check, so every launch is recorded even if startup later
        // fails.
        mAccessInfo.callAccessLogApi("アプリ起動");

        // アプリ起動済みであることを記録
        CustomApplication app = (CustomApplication) getApplicationContext();
        // Marked on the application object before the server chain starts, so it is set even when
        // startup ends in the error dialog.
        app.setLaunchedApp(true);

        // インテントの取得
        Intent intent = getIntent();

        // Dynamic Linkの確認
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    // Registered with the activity, so the listener belongs to this screen's
                    // lifecycle. Null data means the intent carried no dynamic link. Any link
                    // marks isDeepLinks, but only an exact string match sets the prize target.
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        if (data != null) {
                            isDeepLinks = true;
                            Uri deeplink = data.getLink();
                            if (deeplink != null) {
                                String uriStr = deeplink.toString();
                                if ( "https://prize.broadcaster.example/".equals(uriStr) ) {
                                    // プレゼントキャンペーン
                                    mTarget = "in-app://sp_prize/";
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    // A failed lookup is ignored, so startup simply continues without a link
                    // target.
                    @Override
                    public void onFailure(Exception e) {
                    }
                });

        // App links are matched by URL prefix against the two known link bases. Only type=sp_prize
        // sets a target; other types still count as a deep link.
        if (isDeepLinks == false && intent != null) {
            // Indexed Linkで起動したかをチェック
            Uri uri = getIntent().getData();
            if (uri != null) {
                String path = uri.toString();
                if ( path.startsWith(SpAppURL.RBC_APP_LINKS1)
                    || path.startsWith(SpAppURL.RBC_APP_LINKS2)) {
                    isDeepLinks = true;
                    String type = uri.getQueryParameter("type");
                    if ( "sp_prize".equals(type) ) {
                        // プレゼントキャンペーン：リンク先（シンプレ）を開く
                        mTarget = "in-app://sp_prize/";
                    }
                }
            }
        }

        // パラメーターを受け取る経路は4つ(インテント引数・URLスキーム・DynamicLink・IndexedLink)

        if (isDeepLinks == false && intent != null) {
            // PUSH_IDの送信
            String pushId = intent.getStringExtra(INTENT_EXTRA_KEY_ID);
            // A missing or empty push ID is not logged.
            if (pushId != null && !"".equals(pushId)) {
                mAccessInfo.callAccessLogApiWithParam("PUSH通知", pushId);
            }
            // プッシュ通知からのダイレクト遷移を受け取る
            mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
            if (mTarget == null) {
                Uri uriSchema = intent.getData();
                if (uriSchema != null && "prize".equals(uriSchema.getHost())) {
                    String couponNo = uriSchema.getQueryParameter("id");
                    if (couponNo != null && !"".equals(couponNo)) {
                        mTarget = "in-app://prize/" + couponNo;
                    } else {
                        mTarget = "in-app://prize/";
                    }
                }
            }
        }

        // Androidのバージョンが古い場合のTLS v1.2の有効化
        try {
            // installIfNeeded runs synchronously on the main thread. Both Play services failures
            // are swallowed, so startup goes on with the device's existing security provider.
            ProviderInstaller.installIfNeeded(SplashActivity.this);
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }

        SharedPreferences pref = SpAppPref.getPref(this);

        // サーバ接続してバージョン情報の取得と判別
        AsyncTask<Void, Void, String> runVersionChecker = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params)
            {
                // An IOException leaves result null, which onPostExecute treats as a connection
                // failure.
                String url = SpAppURL.VERSION_INFO;
                String result = null;
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result)
            {
                // The error dialog's OK button still opens MainActivity, so a failed version check
                // does not trap the user on the splash.
                if (result == null) {
                    // 接続に失敗したらエラー
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // A missing key yields -1, so a response without required_version counts as a
                    // server error, the same as an unreachable server.
                    int requiredVersion = jsonObj.optInt("required_version", -1);
                    if (requiredVersion < 0) {
                        showServerErrorDialog();
                        return;
                    }

                    int version = AppVersion.getVersionCode(getApplication());
                    // For example, installed version 12 with required version 15 shows the update
                    // notice and stops the chain there. Required 12 or lower continues to
                    // checkPriority.
                    if (version < requiredVersion) {
                        // バージョンアップするべきなのでバージョンアップ案内
                        String urlText = JSONUtils.optString(jsonObj, "update_url", "");
                        String title = JSONUtils.optString(jsonObj, "title", null);
                        String msg = JSONUtils.optString(jsonObj, "message", null);
                        String textOk = JSONUtils.optString(jsonObj, "btn_text", null);
                        showUpdateAnnounce(urlText, title, msg, textOk);
                    } else {
                        checkPriority();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showServerErrorDialog();
                }
            }
        };

        // APICheckerを実行
        runVersionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showUpdateAnnounce(final String urlText, String title, String msg, String textOk)
    {
        // Each missing server text falls back to a fixed default independently, so the server may
        // send any subset of title, message and button text.
        if (title == null) title = "アップデートのお知らせ";
        if (msg == null) msg = "最新バージョンのアプリが公開されています。アプリをアップデートしてください。" ;
        if (textOk == null) textOk = "OK";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(textOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty URL skips opening the store page. finish() runs in both cases, so the
                // app never goes past the splash once an update is required.
                if (!urlText.equals("")) {
                    Uri uri = Uri.parse(urlText) ;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Catches the case where no installed app can handle the intent, so callers such as the update
     * dialog still reach their finish().
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    private void showServerErrorDialog()
    {
        // Skips the dialog once the activity is finishing, for example after the update dialog's
        // finish() or after the next screen was opened.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable, so the only way out is OK, which always leaves the splash.
        builder.setCancelable(false);
        builder.setTitle(R.string.title_warning);
        builder.setMessage(R.string.msg_network_ng_4);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens MainActivity directly, without the first-setting and consent checks of
                // startMainActivity and without the live flags or target extras.
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Live告知の取得（YouTube / Uliza）
    private void checkPriority()
    {
        // タスクの実行
        AsyncTask<Void, Void, String> task_getPriority = new AsyncTask<Void, Void, String>() {
            // Runs the priority fetch. An IOException leaves null, which onPostExecute handles.
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpManager httpClient = new HttpManager();
                // 優先順位を確認する
                String url = SpAppURL.TOP_PAGE_PRIORITY_DATA;
                try {
                    // API実行
                    result = httpClient.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                JSONObject jsonObject = null;
                // Unlike the other calls, a failure here is not fatal. The live flags stay false
                // and startup continues with registration.
                if (result == null) {
                    // 接続に失敗したらユーザ登録へ
                    registerUser();
                    return;
                }

                // resultのパース
                try {
                    jsonObject = new JSONObject(result);
                    // Missing keys count as 0. For example, {"uliza":1,"youtube":1} sets only
                    // isUlizaLive. A parse error leaves both flags false and still reaches
                    // registerUser below.
                    int ulizaFlag = jsonObject.optInt("uliza", 0);
                    int youtubeFlag = jsonObject.optInt("youtube", 0);
                    if (ulizaFlag == 1) {
                        // ulizaをTop画面に表示
                        isUlizaLive = true;
                    } else if (youtubeFlag == 1) {
                        // youtubeをTop画面に表示
                        isYouTubeLive = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // エラーの場合は登録へ
                }
                // ユーザ登録処理
                registerUser();
            }
        };
        // APIを実行
        task_getPriority.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses among three paths by stored state: no USER_ID registers a new user under a fresh
     * UUID, unchanged versions skip the server, and changed versions send an update. Every
     * successful path ends by starting the token, prefecture and city steps.
     */
    private void registerUser()
    {
        SharedPreferences pref = SpAppPref.getPref(this);

        // ユーザーID取得
        String userId = pref.getString("USER_ID", "");
        // The "" default marks a device that has never registered successfully.
        if (userId.equals("")) {
            // ユーザーIDが未取得の場合は
            //データベースに新しくユーザーを登録します
            Log.d(TAG, "New User");

            // このときの保存用データ
            final String newUserId = UUID.randomUUID().toString();
            // Captured before the task starts, so the values saved on success are exactly the ones
            // sent.
            final int appVersion = AppVersion.getVersionCode(getApplication());
            final String osVersion = Build.VERSION.RELEASE;

            // タスクの実行
            AsyncTask<Void, Void, String> task_newUser = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params)
                {
                    String result = null;
                    HttpManager httpManager = new HttpManager();

                    // API実行
                    String url = SpAppURL.REG_USER;
                    HashMap<String, String> postData = new HashMap<String, String>();
                    postData.put("id", newUserId);
                    postData.put("type", "2");
                    postData.put("app_version", String.valueOf(appVersion));
                    postData.put("os_version", osVersion);
                    try {
                        // Sent as UTF-8 form data. A null result after an IOException becomes the
                        // error dialog below.
                        result = httpManager.doPost(url, postData, "UTF-8");
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result)
                {
                    if (result == null) {
                        // 接続に失敗したらエラー
                        showServerErrorDialog();
                        return;
                    }

                    // resultのパース
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // A missing "result" becomes -1 and is rejected; zero or any positive
                        // value counts as success.
                        int resultValue = jsonObj.optInt("result", -1);
                        if (resultValue < 0) {
                            showServerErrorDialog();
                            return;
                        }

                        // keyの取得
                        String newUserKey = JSONUtils.optString(jsonObj, "key", "");
                        Log.d(TAG, "User key received");
                        // Without a key nothing is saved, so the next launch tries registration
                        // again with a new UUID.
                        if (newUserKey.equals("")) {
                            showServerErrorDialog();
                            return;
                        }

                        // ユーザー情報を端末に保存
                        SharedPreferences pref = SpAppPref.getPref(SplashActivity.this);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("USER_ID", newUserId);
                        editor.putString("USER_KEY", newUserKey);
                        editor.putInt("APP_VERSION", appVersion);
                        editor.putString("OS_VERSION", osVersion);
                        // commit() writes synchronously, so USER_ID and USER_KEY are already
                        // stored when requestFCMToken and sendTokenData read them right after.
                        editor.commit();

                    } catch (JSONException e) {
                        // エラーが発生したことを通知して終了
                        Log.e(TAG, e.getMessage(), e);
                        showServerErrorDialog();
                        return;
                    }

                    // トークンを登録する
                    requestFCMToken();
                    // 都道府県リストを読み込み
                    loadPrefData();
                    // 市区町村リストを読み込み
                    loadCityData();
                }
            };

            // タスクを実行
            task_newUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // 現在の時点のバージョン
            int savedAppVersion = pref.getInt("APP_VERSION", -1);
            int verAppCurrent = AppVersion.getVersionCode(getApplication());
            String savedOsVersion = pref.getString("OS_VERSION", "-1.-1.-1");
            String verOsCurrent = Build.VERSION.RELEASE;

            // Skips the server only when both stored versions exist and still match. For example,
            // saved app 10 with current 10 and the same OS release string skips it, while current
            // 11, a different release string or a missing stored value sends an update. A current
            // app version lower than the saved one also counts as unchanged.
            if (savedAppVersion != -1
                    && verAppCurrent <= savedAppVersion
                    && !"-1.-1.-1".equals(savedOsVersion)
                    && savedOsVersion.equals(verOsCurrent) ) {

                // アプリとOSのバージョンに変更なしの場合はそのまま
                // トークンを登録する
                requestFCMToken();
                // 都道府県リストを読み込み
                loadPrefData();
                // 市区町村リストを読み込み
                loadCityData();

            } else {
                // 現在の時点のバージョンを更新する

                final String userKey = pref.getString("USER_KEY", "");

                // タスクの実行
                AsyncTask<Void, Void, String> task_updateUser = new AsyncTask<Void, Void, String>() {
                    // userId, userKey and the current versions are captured from registerUser. The
                    // key defaults to "" if it was never stored.
                    @Override
                    protected String doInBackground(Void... params)
                    {
                        String result = null;
                        HttpManager httpManager = new HttpManager();

                        // API実行
                        String url = SpAppURL.UPD_USER;
                        HashMap<String, String> postData = new HashMap<String, String>();
                        postData.put("id", userId);
                        postData.put("key", userKey);
                        postData.put("app_version", String.valueOf(verAppCurrent));
                        postData.put("os_version", verOsCurrent);
                        try {
                            result = httpManager.doPost(url, postData, "UTF-8");
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result)
                    {
                        if (result == null) {
                            // 接続に失敗したらエラー
                            showServerErrorDialog();
                            return;
                        }

                        // resultのパース
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            int resultValue = jsonObj.optInt("result", -1);
                            // On a rejected update the stored versions stay old, so the next
                            // launch sends the update again.
                            if (resultValue < 0) {
                                showServerErrorDialog();
                                return;
                            }

                            // ユーザー情報を端末に保存
                            SharedPreferences pref = SpAppPref.getPref(SplashActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt("APP_VERSION", verAppCurrent);
                            editor.putString("OS_VERSION", verOsCurrent);
                            // Only the version fields change; the stored ID and key stay as they
                            // were.
                            editor.commit();

                        } catch (JSONException e) {
                            // エラーが発生したことを通知して終了
                            Log.e(TAG, e.getMessage(), e);
                            showServerErrorDialog();
                            return;
                        }

                        // トークンを登録する
                        requestFCMToken();
                        // 都道府県リストを読み込み
                        loadPrefData();
                        // 市区町村リストを読み込み
                        loadCityData();
                    }
                };
                // タスクを実行
                task_updateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // FCM トークンの取得
    private void requestFCMToken()
    {
        // A cached token means Firebase and the server send are both skipped, and the token step
        // counts as done at once.
        SharedPreferences pref = SpAppPref.getPref(this);
        String pushToken = pref.getString("PUSH_TOKEN", "");
        if ( !"".equals(pushToken) ) {
            mHasCompleted_token = true;
            // 画面遷移を試行
            startMainActivityIfPrepared();
        } else {
            final SharedPreferences sp = SpAppPref.getPref(this);
            // The callback runs later on the main thread. A failed token fetch still marks the
            // step done so startup is not blocked.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                    new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                // 取得に失敗しても完了扱いとする
                                mHasCompleted_token = true;
                                // 画面遷移を試行
                                startMainActivityIfPrepared();
                                return;
                            }

                            // トークン取得
                            String token = task.getResult().getToken();
                            // トークン保存
                            SharedPreferences.Editor editor = sp.edit();
                            // Stored before sending, so later launches take the cached branch
                            // above however the send below ends.
                            editor.putString("PUSH_TOKEN", token);
                            editor.commit();

                            // 保存したパラメータと共にトークンを送信する
                            sendTokenData(token);
                        }
                    });
        }
    }

    /**
     * Builds a JSON snapshot of the stored push and enquete settings, filling in a default for
     * each key that was never set, and posts it with the stored user ID and key. Every outcome
     * marks the token step complete and retries the hand-off.
     */
    private void sendTokenData(String token)
    {
        final SharedPreferences pref = SpAppPref.getPref(getApplicationContext());
        final String user_id = pref.getString("USER_ID", "");
        final String user_key = pref.getString("USER_KEY", "");

        // data情報(設定)
        String cityCode = pref.getString("PUSH_CITY_CODE", "4720100");

        // json情報を作る
        JSONObject jsonData = new JSONObject();
        try {
            // トークンの設定
            jsonData.put("token", token);
            // 状態の設定
            jsonData.put("status", pref.getString("PUSH_STATUS", "1"));
            // 受信時刻の設定
            jsonData.put("rcvstart", "00:00");
            // The receive window is always sent as the whole day, whatever the user set.
            jsonData.put("rcvend", "24:00");
            // 市区町村設定
            jsonData.put("citycode", cityCode);
            // 定時ニュースの設定
            jsonData.put("teiji_push", pref.getBoolean("PUSH_TEIJI", true));
            // 定時ニュースの曜日設定
            jsonData.put("teiji_sun", pref.getBoolean("TEIJI_SUN", true));
            jsonData.put("teiji_mon", pref.getBoolean("TEIJI_MON", true));
            jsonData.put("teiji_tue", pref.getBoolean("TEIJI_TUE", true));
            jsonData.put("teiji_wed", pref.getBoolean("TEIJI_WED", true));
            jsonData.put("teiji_thu", pref.getBoolean("TEIJI_THU", true));
            jsonData.put("teiji_fri", pref.getBoolean("TEIJI_FRI", true));
            jsonData.put("teiji_sat", pref.getBoolean("TEIJI_SAT", true));
            // 定時ニュースの時刻設定
            jsonData.put("teiji_time", pref.getInt("TEIJI_TIME", 0));
            //台風情報設定
            jsonData.put("typhoon_weather_push", pref.getBoolean("PUSH_TYPHOON", false));
            //気象警報設定
            jsonData.put("weather_push", pref.getBoolean("PUSH_WEATHER_WARNING", true));
            //注意報設定
            jsonData.put("chuihou_push", pref.getBoolean("PUSH_ADVISORY", false));
            //土砂災害警戒情報設定
            jsonData.put("sediment_push", pref.getBoolean("PUSH_SEDIMENT_DISASTER", true));
            //竜巻情報設定
            jsonData.put("tornade_push", pref.getBoolean("PUSH_TORNADE", true));
            //地震情報設定
            jsonData.put("earthquake_push", pref.getBoolean("PUSH_EARTHQUAKE", true));
            //津波速報設定
            jsonData.put("tsunami_push", pref.getBoolean("PUSH_TSUNAMI", true));
            //たんじあめ設定
            jsonData.put("tanjiame_push", pref.getBoolean("PUSH_TANJIAME", true));
            //ニュース速報設定
            jsonData.put("news_flash_push", pref.getBoolean("PUSH_NEWS_FLASH", true));
            //今日のニュース設定
            jsonData.put("today_news_push", pref.getBoolean("PUSH_TODAY_NEWS", true));
            //火山情報（硫黄鳥島）設定
            jsonData.put("volcanic_ioutori", pref.getBoolean("PUSH_VOLCANO_IOU", true));
            //火山情報（西表島）設定
            jsonData.put("volcanic_iriomote", pref.getBoolean("PUSH_VOLCANO_IRI", true));
            //お知らせプッシュ
            jsonData.put("announce_push", pref.getBoolean("PUSH_ANNOUNCE", true));
            //アンケートの設定
            jsonData.put("sex", pref.getInt("ENQUETE_GENDER", 0));
            // The enquete defaults of 0 and -1 are sent as they are when nothing is stored.
            jsonData.put("age", pref.getInt("ENQUETE_AGE", -1));

        } catch (JSONException e) {
            // When building the JSON fails, nothing is sent, but startup still continues.
            e.printStackTrace();
            // 失敗しても完了扱いとして起動を続ける
            mHasCompleted_token = true;
            // 画面遷移を試行
            startMainActivityIfPrepared();
            return;
        }

        // タスクの実行
        AsyncTask<String, Void, String> task_regDevice = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String result = null;

                // API実行
                String url = SpAppURL.REG_PUSH_TOKEN;
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("user_id", user_id);
                postData.put("user_key", user_key);
                // params[0] is the JSON string passed to executeOnExecutor at the end of
                // sendTokenData.
                postData.put("data", params[0]);
                HttpManager httpManager = new HttpManager();
                try {
                    result = httpManager.doPost(url, postData, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }

            // The server's answer is not inspected, so even a failed send completes the token
            // step.
            @Override
            protected void onPostExecute(String result) {
                // 送信結果に関係なく完了扱いとする
                mHasCompleted_token = true;
                // 画面遷移を試行
                startMainActivityIfPrepared();
            }
        };

        // タスクを実行
        task_regDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonData.toString());
    }

    /**
     * Fetches a JSON array of prefecture objects and stores [code, name] pairs on the application
     * model. Any failure shows the error dialog and leaves mHasCompleted_pref false, so this path
     * alone never opens the next screen.
     */
    private void loadPrefData()
    {
        // タスクの実行

        AsyncTask<Void, Void, String> task_getPrefList = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params)
            {
                String result = null;
                HttpManager httpClient = new HttpManager();
                // 都道府県リストを取得する
                String url = SpAppURL.GET_PREF_LIST;
                try {
                    // API実行
                    result = httpClient.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result)
            {
                JSONArray jsonArray;
                if (result == null) {
                    // 接続に失敗したらエラー
                    showServerErrorDialog();
                    return;
                }

                // resultのパース
                try {
                    // A non-array body throws JSONException and leads to the error dialog.
                    jsonArray = new JSONArray(result);
                    ArrayList<String []> prefList = new ArrayList<String []>();
                    int jNum = jsonArray.length();
                    for (int i = 0; i < jNum; i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        // 都道府県コード
                        String prefCode = JSONUtils.optString(jsonObject, "prefcode", "");
                        // For example,
                        // [{"prefcode":"01","prefname":"A"},{"prefcode":"","prefname":"B"}] yields
                        // a single pair ["01","A"]. A missing name is kept as "".
                        if (prefCode.equals("")) {
                            // コードが空の場合は飛ばす
                            continue;
                        }
                        // 都道府県名
                        String prefName = JSONUtils.optString(jsonObject, "prefname", "");
                        // 配列に追加
                        prefList.add(new String [] {prefCode, prefName});
                    }
                    // Stored on the application-wide model so later screens can read the list
                    // without fetching it again.
                    CustomApplication app = (CustomApplication) getApplicationContext();
                    app.getModel().setPrefList(prefList);

                } catch (JSONException e) {
                    // エラーが発生したことを通知して終了
                    showServerErrorDialog();
                    return;
                }

                // Set only after the list is stored, so the next screen never sees a missing list.
                mHasCompleted_pref = true;
                // 画面遷移を試行
                startMainActivityIfPrepared();
            }
        };
        // 実行
        task_getPrefList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works like loadPrefData but reads citycode and cityname and stores the pairs through
     * setCityList. Failure also shows the error dialog and leaves its flag false.
     */
    private void loadCityData()
    {
        // タスクの実行
        AsyncTask<Void, Void, String> task_getCityList = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params)
            {
                String result = null;
                HttpManager httpClient = new HttpManager();
                // 市区町村リストを取得する
                String url = SpAppURL.GET_CITY_LIST;
                try {
                    // API実行
                    result = httpClient.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result)
            {
                JSONArray jsonArray;
                if (result == null) {
                    // 接続に失敗したらエラー
                    showServerErrorDialog();
                    return;
                }

                // resultのパース
                try {
                    jsonArray = new JSONArray(result);
                    ArrayList<String []> cityList = new ArrayList<String []>();
                    int jNum = jsonArray.length();
                    for (int i = 0; i < jNum; i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        // 市区町村コード
                        String cityCode = JSONUtils.optString(jsonObject, "citycode", "");
                        // Entries with an empty or missing city code are dropped; an empty name is
                        // kept as "".
                        if (cityCode.equals("")) {
                            // コードが空の場合は飛ばす
                            continue;
                        }
                        // 市区町村名
                        String cityName = JSONUtils.optString(jsonObject, "cityname", "");
                        // 配列に追加
                        cityList.add(new String [] {cityCode, cityName});
                    }
                    CustomApplication app = (CustomApplication) getApplicationContext();
                    app.getModel().setCityList(cityList);

                } catch (JSONException e) {
                    // エラーが発生したことを通知して終了
                    showServerErrorDialog();
                    return;
                }

                // Set only after the city list is on the model.
                mHasCompleted_city = true;
                // 画面遷移を試行
                startMainActivityIfPrepared();
            }
        };
        // 実行
        task_getCityList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by each of the three setup steps and by onResume. Whichever call comes last, with the
     * screen not paused, performs the hand-off.
     */
    private void startMainActivityIfPrepared()
    {
        // While paused nothing is scheduled; onResume calls this again.
        if (mIsPausing) {
            return;
        }

        // All three must be done; the order in which they finish does not matter.
        if (mHasCompleted_pref && mHasCompleted_city && mHasCompleted_token) {
            // Firebase ユーザーデータの設定
            SharedPreferences pref = SpAppPref.getPref(this);
            FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
            FirebaseUserPropety fbup = new FirebaseUserPropety();
            // User properties are pushed to Analytics before the hand-off, using the settings
            // stored by now.
            fbup.setAppUserPropety(pref, fba);

            // 最低表示時間(2秒)までの残り時間
            long millis = 2000l - (System.currentTimeMillis() - mStartTime);
            // For example, with everything ready 1200 ms after onCreate, the wait is 800 ms. At
            // 1950 ms the remainder is 50, which is under the 100 ms threshold, so the screen
            // opens at once. Past 2000 ms the remainder is negative and it also opens at once.
            if (millis <= 100) {
                startMainActivity();
            } else {
                // Created on the main thread, so the delayed runnable runs there too.
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the screen may pause during the wait. In that case
                        // onResume schedules the hand-off afresh.
                        if (!mIsPausing) {
                            startMainActivity();
                        }
                    }
                };

                mHandler.postDelayed(mRunnable, millis);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the pause flag first so the retry below is not skipped, which covers a hand-off
        // that was due while the screen was in the background.
        mIsPausing = false;
        startMainActivityIfPrepared();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Makes any pending or new hand-off attempt do nothing until onResume.
        mIsPausing = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the pending delayed launch so it cannot run after the activity is destroyed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    /**
     * Picks the next screen from stored setup state. First-time setup comes first, then the
     * statistics consent screen, and only then MainActivity, which alone receives the launch
     * target.
     */
    private void startMainActivity()
    {
        // check if user has finished the first setting or not
        String hasFirstSetting = SpAppPref.getPref(this).getString("HAS_FIRST_SETTING", "");
        boolean hasLogAgreement = SpAppPref.getPref(this).getBoolean("HAS_LOG_AGREEMENT", false);
        // finish() below runs even when a screen was already opened, so a repeated call only
        // closes the splash.
        if (!mIsStarted) {
            // Anything other than "1", including a missing value, counts as setup not finished.
            if (!hasFirstSetting.equals("1")) {
                Intent intent = new Intent(this, SettingFirstActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("is_youtube_live", isYouTubeLive);
                intent.putExtra("is_uliza_live", isUlizaLive);
                mAccessInfo.callAccessLogApi("アプリ初回起動");
                startActivity(intent);
                mIsStarted = true;

            } else if (!hasLogAgreement) {
                // The versionup flag tells the consent screen it was opened from startup. The live
                // flags go along as well.
                Intent intent = new Intent(this, SettingUserInfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("versionup", true);
                intent.putExtra("is_youtube_live", isYouTubeLive);
                intent.putExtra("is_uliza_live", isUlizaLive);
                mAccessInfo.callAccessLogApi("統計前確認");
                startActivity(intent);
                mIsStarted = true;

            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("is_youtube_live", isYouTubeLive);
                intent.putExtra("is_uliza_live", isUlizaLive);
                // The target is forwarded only when one was found; the setup routes drop it.
                if (mTarget != null) {
                    intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
                }
                startActivity(intent);
                mIsStarted = true;
            }
        }

        // The splash always closes, so it never stays in the back stack behind the next screen.
        finish();
    }

}
