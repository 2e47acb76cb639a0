package jp.co.valvario.rbcapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import mylib.HttpManager;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStamprallyActivity extends BaseAppCompatActivity {
    static final String TAG = "WebStamp";

    /**
     * Extra key under which callers pass the first URL to load; onCreate reads it with
     * getStringExtra.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url";

    /**
     * Stays null when onCreate returns early on a failed network check, which is why the click
     * handlers and lifecycle methods test it before use.
     */
    WebView webView;

    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * File name of the last page that was logged, such as "spot_ref.php"; onPageStarted compares
     * against it so staying on the same file does not log again.
     */
    String currentPage = "";
    /**
     * Set when the login dialog opens a WebPointActivity, so onResume reloads the page once on
     * return and then clears the flag.
     */
    private boolean returnFlag = false;
    /**
     * Geolocation callback and origin saved while a runtime permission request is pending;
     * onRequestPermissionsResult answers through them.
     */
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;
    /**
     * Becomes true after the first permission result, so later prompts can accept coarse location
     * without asking the user again.
     */
    private boolean hasRequestedPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_stamp);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // With no network, the dialog's OK button finishes the activity and no WebView is created.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }
        // Remote debugging of page contents is turned on only when the app's debuggable flag is
        // set.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mMainContents = findViewById(R.id.contents_frame);

        mProgressBar = findViewById(R.id.prg_bar);

        try {
            webView = new WebView(this);
        }
        // 生成できない場合はアプリケーションコンテキストで生成する
        catch (Resources.NotFoundException e) {
            webView = new WebView(getApplicationContext());
        }

        // Inserted at index 0 so it sits underneath the other children of the contents frame, such
        // as the progress bar.
        mMainContents.addView(webView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Header back button moves back through WebView history first and closes the screen only
        // when there is no page to go back to.
        findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);

        //------------------------------------------------------------
        // WebView
        //------------------------------------------------------------
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // JavaScrip 有効
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScriptInterface 追加
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "rbcapp");
        // Zoom
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        // スクロールバーに余白を出さない
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Makes localStorage and sessionStorage available to the stamp rally pages.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }
        });
        // キャッシュをクリアする
        webView.clearCache(true);
        // URL 読み込み
        if (url == null || !commonShouldOverrideUrlLoading(url)) {
            webView.loadUrl(url);
        }
        // Replaces the client set above, keeping the progress updates and adding handling for
        // location prompts from the page.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }

            /* Webview位置情報許可対応 Start*/

            /*webviewの位置情報起動時*/
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // Without fine location, the user is asked for it unless a request has already
                // been answered and coarse location is granted; in that case the page gets access
                // at once. The retain argument is false, so WebView does not remember the grant
                // for the origin.
                boolean needRequest = false;
                if(ActivityCompat.checkSelfPermission(WebStamprallyActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                    if(hasRequestedPermission && ActivityCompat.checkSelfPermission(WebStamprallyActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false);
                        return;
                    }
                }
                if(needRequest) {
                    ActivityCompat.requestPermissions(WebStamprallyActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            0);
                    // Stored so onRequestPermissionsResult can answer the page once the user
                    // responds to the dialog opened with request code 0.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                } else {
                    callback.invoke(origin, true, false);
                }

            }

            /* Webview位置情報許可対応 End*/
        });

        // 新しいウィンドウを作らずに WebViewで表示する
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads send the URL to the shared routing method; returning true stops the
            // WebView from loading it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is reset to 0 and shown for each new page, then hidden again in
                // onPageFinished.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                try {
                    URL urlObj = new URL(url);
                    String path = urlObj.getPath();
                    String name = FilenameUtils.getName(path);

                    // Only a change of file name logs an event, so reloading or paging within
                    // stamp_list.php is recorded once; names not listed below still become
                    // currentPage.
                    if (!currentPage.equals(name) && name != null) {

                        if (name.equals("stamprally_list.php")) {
                            // スタンプラリー一覧
                            mFirebaseAnalytics.logEvent("rbc_stamprally_list", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリー一覧");

                        } else if (name.equals("stamprally_ref.php")) {
                            // スタンプラリー詳細
                            mFirebaseAnalytics.logEvent("rbc_stamprally_ref", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリー詳細");

                        } else if (name.equals("spot_list.php")) {
                            // スタンプラリースポット一覧
                            mFirebaseAnalytics.logEvent("rbc_spot_list", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリースポット一覧");

                        } else if (name.equals("spot_ref.php")) {
                            // スタンプラリースポット詳細
                            mFirebaseAnalytics.logEvent("rbc_spot_ref", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリースポット詳細");

                        } else if (name.equals("stamp_get.php")) {
                            // スタンプラリースタンプ取得
                            mFirebaseAnalytics.logEvent("rbc_stamp_get", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリースタンプ取得");

                        } else if (name.equals("stamp_list.php")) {
                            // スタンプラリースタンプ一覧
                            mFirebaseAnalytics.logEvent("rbc_stamp_list", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリースタンプ一覧");

                        } else if (name.equals("stamprally_entry_finish.php")) {
                            // スタンプラリー参加完了
                            mFirebaseAnalytics.logEvent("rbc_stamprally_entry_finish", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリー参加完了");

                        } else if (name.equals("stamp_present.php")) {
                            // スタンプラリー画像/URL
                            mFirebaseAnalytics.logEvent("rbc_stamp_present", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリー画像/URL");

                        } else if (name.equals("coupon_get.php")) {
                            // スタンプラリークーポン取得
                            mFirebaseAnalytics.logEvent("rbc_stamp_coupon_get", new Bundle());

                            // アクセス情報登録
                            accessInfo.callAccessLogApi("スタンプラリークーポン取得");
                        }

                        // Updated after the checks, so the next start of the same file is skipped.
                        currentPage = name;
                    }
                } catch (MalformedURLException e) {}
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        // WebViewを表示する
        webView.setVisibility(View.VISIBLE);
    }

    /* Webview位置情報許可対応 Start*/
    /* 位置情報：許可時のコールバック処理 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result counts as an answered request whatever the user chose, which enables the
        // coarse-location shortcut in the prompt handler.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        hasRequestedPermission = true;
        // Grants location if fine location was just allowed for request code 0, or if coarse
        // location is held anyway; otherwise the page is refused.
        if(requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(geolocationCallback != null)geolocationCallback.invoke(geolocationOrigin, true, false);

        }else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if(geolocationCallback != null)geolocationCallback.invoke(geolocationOrigin, true, false);
        }else if(geolocationCallback != null){
            geolocationCallback.invoke(geolocationOrigin, false, false);
        }

    }
    /* Webview位置情報許可対応 End*/

    /**
     *　URL読み込み時の共通処理
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // スタンプラリーQR読み込み
        if (url.startsWith("in-app://stamp_qr/")) {
            mFirebaseAnalytics.logEvent("rbc_stamprally_qr", new Bundle());

            // アクセス情報登録
            accessInfo.callAccessLogApi("スタンプラリーQR");

            startActivitySafely(new Intent(this, QrStamprallyActivity.class));
            return true;
        }

        // 応募
        if (url.startsWith("in-app://prize/")) {
            String id = url.substring("in-app://prize/".length());

            mFirebaseAnalytics.logEvent("rbc_stamprally_prize", new Bundle());
            // アクセス情報登録
            accessInfo.callAccessLogApi("スタンプラリー応募");

            if (id.isEmpty()) {
                startPrize();
            } else {
                movePrizePage(id);
            }

            return true;
        }

        // クーポン
        if (url.startsWith("in-app://stamprally_coupon/")) {
            mFirebaseAnalytics.logEvent("rbc_stamprally_coupon", new Bundle());

            // アクセス情報登録
            accessInfo.callAccessLogApi("スタンプラリークーポン");

            String userId = SpAppPref.getPref(this).getString("USER_ID", "");
            // The stored user id is appended directly to the coupon list URL; it is "" when no id
            // has been saved.
            String couponUrl = SpAppURL.COUPON_SHOP_LIST + userId;

            Intent intent = new Intent(WebStamprallyActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", couponUrl);
            startActivity(intent);

            return true;
        }

        // ログイン
        if("rbcapp://point_user_login".equals(url)) {
            showLoginDialog();
            return true;
        }

        // Schemes other than http and https, such as tel: or mailto:, are handed to whatever app
        // can view them.
        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            // HTTP・HTTPS以外は全てインテントで外部アプリで処理する
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        // 自サイトの場合は、処理しない
        Uri uri = Uri.parse(url);
        // Own-site pages are those whose URL starts with APP_URL and that have a host; they stay
        // in the WebView.
        if (uri.getHost() != null && url.startsWith(SpAppURL.APP_URL)) {
            // 自サイトでPDFのリンク時の処理
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // The extension comes from the last path segment, so ".../guide.pdf" gives "pdf" and
            // opens in an external viewer rather than the WebView.
            if (extension != null && extension.contains("pdf")) {
                uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }

            return false;
        }

        // 自サイト以外の場合は、インテント
        uri = Uri.parse(url);
        // Web links to other sites open in an external app.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafely(intent);
        return true;
    }


    void startPrize() {
        startActivity(new Intent(WebStamprallyActivity.this, PrizeListActivity.class));
    }

    /**
     * Asks the server whether the user may apply for prize id, then either shows an error, opens
     * hook_url externally, or chains to openPrizePage. The request runs off the main thread, and
     * the reply is handled on the main thread in onPostExecute.
     */
    private void movePrizePage(final String id) {
        // Preferenceよりユーザーを取得
        final String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    String url = SpAppURL.PRIZE_CHECK + "?id=" + id + "&uuid=" + uuid;
                    // An IOException leaves result null, which onPostExecute treats as a server
                    // error.
                    result = http.doGet(url);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json == null) {
                    // This dialog finishes the activity when dismissed with OK.
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject root = new JSONObject(json);
                    String has_sent = root.optString("has_sent", "0");
                    String status = root.optString("status", "0");
                    String hook_url = root.optString("hook_url", "");

                    // Checked before status, so an earlier application is reported even when
                    // status is "0"; a missing status also defaults to "0" and counts as failure.
                    if ("1".equals(has_sent)) {
                        // 既に応募済み
                        showErrorDialog("既に応募済みです");
                        return;
                    }

                    if ("0".equals(status)) {
                        // 応募情報の取得に失敗しました
                        showErrorDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    // A non-empty hook_url takes priority over the in-app prize page.
                    if (!hook_url.equals("")) {
                        //hook_urlが設定されている場合は外部アプリで開く
                        Uri uri = Uri.parse(hook_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivitySafely(intent);

                    } else {
                        openPrizePage(id);
                    }


                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showServerErrorDialog();
                }

            }
        };

        // The thread pool executor lets this request run in parallel with other AsyncTasks instead
        // of queuing on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 応募ページを開く
     */
    private void openPrizePage(final String id) {
        // Fetches the prize settings for id and picks the next screen from use_koukoku and
        // koukoku_timing, both read as strings.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager http = new HttpManager();
                String result = null;
                try {
                    String url = SpAppURL.PRIZE_GET_PRIZE + "?id=" + id;
                    result = http.doGet(url);

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String json) {
                if (json == null) {
                    showServerErrorDialog();
                    return;
                }

                try {
                    JSONObject root = new JSONObject(json);
                    String use_koukoku = root.optString("use_koukoku", "");
                    String koukoku_timing = root.optString("koukoku_timing", "");

                    // "1" opens the custom ad page; "2" opens the normal ad only when
                    // koukoku_timing is "1"; any other pair, for example "2" with "0", goes to the
                    // entry form.
                    if ("1".equals(use_koukoku)) {
                        // 懸賞情報広告
                        Intent intent = new Intent(WebStamprallyActivity.this, PrizeListActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id=" + id);

                        // アクセス情報登録
                        accessInfo.callAccessLogApiWithParam("応募情報閲覧", id);

                        startActivity(intent);

                    } else if ("2".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                        //設定時間内は広告
                        Intent intent = new Intent(WebStamprallyActivity.this, PrizeListActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id=" + id);

                        Bundle params = new Bundle();
                        // For id "42" the campaign parameter is "prize_id-42".
                        params.putString("campaign", "prize_id-" + id);
                        mFirebaseAnalytics.logEvent("rbc_prize_koukoku", params);

                        // アクセス情報登録
                        accessInfo.callAccessLogApiWithParam("応募広告表示", id);

                        startActivity(intent);

                    } else {
                        // 懸賞情報
                        Intent intent = new Intent(WebStamprallyActivity.this, PrizeFormActivity.class);
                        // Activity間の処理情報
                        intent.putExtra("INTENT_ACTION_EXTRA_ID", id);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showServerErrorDialog();
                }

            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 起動できるアクティビティがない場合は例外をログに出力する
     *
     * @param intent 起動するインテント
     * @return 常に false
     */
    boolean startActivitySafely(Intent intent) {
        // If no activity can handle the intent, the failure is logged and the screen stays as it
        // is; the return value is always false.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted; key-up and other actions always reach super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //MENU キーが押された場合
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // Returning true consumes the menu key so it has no effect on this screen.
                return true;
                //戻るまたは終了キーが押された場合
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (webView != null) {
                    //WebViewで戻れる場合
                    if (webView.canGoBack()){
                        // Returning false without calling super stops the back key from closing
                        // the activity while there is WebView history; with no history, super
                        // handles it and the screen can close.
                        webView.goBack();

                        //super を呼ばずに戻る
                        return false;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Error dialog that just dismisses on OK and leaves the activity open, unlike
     * showServerErrorDialog.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("エラー");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Network or server failure dialog; OK finishes the activity, so it is used where the screen
     * cannot continue.
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    private void showLoginDialog() {

        // Both action buttons open WebPointActivity with the stored user id as uuid, one for
        // registration and one for login, and set returnFlag so the page reloads when the user
        // comes back.
        AlertDialog dialog = new AlertDialog.Builder(this)

                .setTitle("ログインしてください")
                .setMessage("このスランプラリーはポイントユーザーでのログインが必要です。")
                .setPositiveButton("登録はこちら", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String userId = SpAppPref.getPref(CustomApplication.getInstance()).getString("USER_ID", "");
                        returnFlag = true;
                        Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                        intent.putExtra("url", SpAppURL.URL_POINT_USER_REG + "?uuid=" + userId);
                        intent.putExtra("from_other", true);
                        startActivity(intent);
                    }

                })
                .setNegativeButton("ログインはこちら", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String userId = SpAppPref.getPref(CustomApplication.getInstance()).getString("USER_ID", "");
                        returnFlag = true;
                        Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
                        intent.putExtra("url", SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=" + userId);
                        intent.putExtra("from_other", true);
                        startActivity(intent);
                    }

                })
                .setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reloads the current page at once, since no other screen is
                        // opened.
                        if (webView != null) {
                            webView.reload();
                        }

                    }
                })
                .create();

        // A tap outside the dialog does not dismiss it, so the user has to pick one of the three
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            // Resumes WebView processing paused in onPause, then performs the single reload
            // requested by the login dialog.
            webView.onResume();
            if (returnFlag) {
                webView.reload();
                returnFlag = false;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            // Pauses WebView processing such as layout and JavaScript timers while the activity is
            // in the background.
            webView.onPause();
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // Clears child views, history and cache before destroy, then drops the reference so
            // later null checks skip the destroyed WebView.
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }
}
