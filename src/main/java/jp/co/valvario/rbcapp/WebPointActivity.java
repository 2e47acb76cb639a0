/*
 * Hosts the point-service web pages in a WebView and decides, for each link, whether the page
 * stays in the view or goes to another screen or app. onCreate reads the start URL and two flags
 * from the launching Intent, wires the header and close buttons, and sets up the WebView. It loads
 * the URL only when the URL starts with SpAppURL.APP_URL; otherwise it opens the URL elsewhere and
 * finishes. Every link the page follows goes through commonShouldOverrideUrlLoading, while
 * onPageStarted records each newly reached page in the access log and Firebase Analytics. The
 * buttons, key handler and lifecycle methods all share the webView field and all allow for it
 * being null.
 */
package jp.co.valvario.rbcapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * WebViewを表示する<br/>
 */

public class WebPointActivity extends BaseAppCompatActivity {
    /**
     * Intent extra keys read in onCreate. The URL key is also written when this activity
     * relaunches itself for the terms page and when it starts WebGachaActivity.
     */
    public static final String INTENT_ACTION_EXTRA_URL = "url";
    static final String INTENT_ACTION_IS_FIRST_INPUT_TERMS = "terms";
    static final String INTENT_ACTION_FROM_OTHER = "from_other";

    /**
     * Stays null when the network check in onCreate fails, because onCreate returns before
     * assigning it, so every later use checks for null.
     */
    WebView webView;

    // 現在表示しているページ
    String currentPage = "";

    // point apiのアクセス先リスト
    private static final Map<String, String> POINT_ACCESS;
    static {
        // Keys are the last path segment of a page URL, matched in onPageStarted; values are the
        // labels sent to the access log API. Pages missing here, such as user_conf.php, still get
        // a Firebase event but no access-log entry.
        Map aMap = new HashMap<String, String>();
        aMap.put("index.php", "ポイントログイン画面");
        aMap.put("user_less.php", "ポイントユーザーID忘れ");
        aMap.put("pass_less.php", "ポイントパスワード忘れ");
        aMap.put("user_reg.php", "ポイントユーザー登録");
        aMap.put("mypage.php", "ポイントマイページ");
        aMap.put("point_about.php", "ポイント説明");
        aMap.put("point_log.php", "ポイント履歴");
        aMap.put("howto.php", "ポイント利用方法");
        aMap.put("userinfo_comp.php", "ポイントユーザー情報変更");
        aMap.put("ex_list.php", "ポイント交換");
        aMap.put("ex_item.php", "ポイント交換賞品選択");
        aMap.put("ex_app.php", "ポイント交換開始");
        aMap.put("ex_conf.php", "ポイント交換情報入力");
        aMap.put("ex_comp.php", "ポイント交換完了");
        aMap.put("input_code.php", "ポイントコード入力");
        aMap.put("code_check.php", "ポイント獲得チェック");
        // Wrapped read-only so the shared static table can't be changed after class
        // initialization.
        POINT_ACCESS = Collections.unmodifiableMap(aMap);
    }
    /**
     * Set from the Intent in onCreate. When either flag is true the close button just finishes
     * instead of returning to MainActivity.
     */
    private boolean is_first_input_terms = false;
    private boolean is_from_other = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
        is_first_input_terms = intent.getBooleanExtra(INTENT_ACTION_IS_FIRST_INPUT_TERMS, false);
        is_from_other = intent.getBooleanExtra(INTENT_ACTION_FROM_OTHER, false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_point);

        // On no network the dialog's OK finishes the screen; returning here skips all WebView
        // setup, leaving webView null.
        if(!AppModel.checkNetwork(this)){
            showServerErrorDialog();
            return ;
        } else {
            // ヘッダーバー
            ImageView back = findViewById(R.id.btnHeaderBack);
            // The header arrow steps back through the WebView's own history first and closes the
            // screen only once there is nothing left to go back to.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            });

            View closeBtn = findViewById(R.id.close);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(is_first_input_terms || is_from_other) {
                        finish();
                    } else {
                        Intent intent = new Intent(WebPointActivity.this, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and
                        // removes the activities above it rather than stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }


        webView = findViewById(R.id.webView);
        // Mixed content is refused, so an HTTPS page can't pull in plain HTTP resources.
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes RnbJavascriptInterface to page scripts as the global object rbcapp; this depends
        // on JavaScript being enabled on the line above.
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "rbcapp");

        settings.setBuiltInZoomControls(true);
        // Pinch zoom works but the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setDomStorageEnabled(true);

        // クリア処理
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Passing true also removes cached files on disk, not only the in-memory cache.
        webView.clearCache(true);

        // Only URLs under SpAppURL.APP_URL are shown here. A foreign URL is handed to whatever app
        // handles ACTION_VIEW and the screen closes; a missing URL just closes it.
        if (url == null || !url.startsWith(SpAppURL.APP_URL)) {
            // rbcのドメインでなければ、別アプリ(主にブラウザ)で起動
            if (url != null) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            finish();
            return;
        }

        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Both overloads are overridden because the String variant is called on older platforms
        // and the WebResourceRequest variant on newer ones; each delegates to the same routing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebViewに表示しているページ遷移時の動作
                return commonShouldOverrideUrlLoading(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // WebViewに表示しているページ遷移時の動作
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A URL that java.net.URL can't parse throws MalformedURLException and the page is
                // simply not logged. Because currentPage holds only the last page, reloading
                // mypage.php logs nothing new, but going mypage.php, then point_log.php, then
                // mypage.php logs mypage.php twice.
                try {
                    // ページURLパス名取得
                    URL pageURL = new URL(url);
                    String path = pageURL.getPath();
                    path = FilenameUtils.getName(path);

                    // 同じページは処理しない
                    if (!currentPage.equals(path) && path != null) {

                        // アクセスログ記録
                        if (POINT_ACCESS.containsKey(path)) {
                            accessInfo.callAccessLogApi(POINT_ACCESS.get(path));
                        }

                        //GA
                        if (path.equals("user_reg.php")) {
                            // Each known file name maps to one Firebase event with an empty
                            // parameter Bundle; unlisted names log nothing but still become
                            // currentPage.
                            mFirebaseAnalytics.logEvent("rbc_point_reg_input", new Bundle());
                        } else if (path.equals("user_conf.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_reg_confirm", new Bundle());
                        } else if (path.equals("user_comp.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_reg_complete", new Bundle());
                        } else if (path.equals("howto.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_howto", new Bundle());
                        } else if (path.equals("terms_of_service.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_terms", new Bundle());
                        } else if (path.equals("mypage.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_mypage", new Bundle());
                        } else if (path.equals("point_about.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_point_about", new Bundle());
                        } else if (path.equals("point_log.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_point_log", new Bundle());
                        } else if (path.equals("index.php")) { //ログイン画面
                            mFirebaseAnalytics.logEvent("rbc_point_login", new Bundle());
                        } else if (path.equals("user_less.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_id_less", new Bundle());
                        } else if (path.equals("pass_less.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_pass_less", new Bundle());
                        } else if (path.equals("userinfo_ref.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_user_ref", new Bundle());
                        } else if (path.equals("userinfo_upd.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_user_upd", new Bundle());
                        } else if (path.equals("userinfo_conf.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_user_confirm", new Bundle());
                        } else if (path.equals("userinfo_comp.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_user_complete", new Bundle());
                        } else if (path.equals("pass_edit.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_pass_edit", new Bundle());
                        } else if (path.equals("pass_comp.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_pass_complete", new Bundle());
                        } else if (path.equals("ex_list.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_ex_list", new Bundle());
                        } else if (path.equals("ex_item.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_ex_item", new Bundle());
                        } else if (path.equals("ex_app.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_ex_app", new Bundle());
                        } else if (path.equals("ex_conf.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_ex_confirm", new Bundle());
                        } else if (path.equals("ex_comp.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_ex_complete", new Bundle());
                        } else if (path.equals("input_code.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_input_code", new Bundle());
                        } else if (path.equals("code_check.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_code_check", new Bundle());
                        } else if (path.equals("userinfo_entry_select.php")) {
                            mFirebaseAnalytics.logEvent("rbc_point_entry_select", new Bundle());
                        }

                        // 見たページの保持
                        currentPage = path;
                    }
                } catch (MalformedURLException e) {

                }
            }

        });
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the URL has been handled here and the WebView must not load it, and false
     * to let the WebView load it. Checks run in order: the in-app actions, then the http/https
     * rules. Any other scheme, e.g. tel: or mailto:, falls through to an external ACTION_VIEW.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("in-app://point-qr/")) {
            // FireBaseアクセスログ
            mFirebaseAnalytics.logEvent("rbc_point_qr", new Bundle());

            // RBCポイントQRコード表示画面起動
            accessInfo.callAccessLogApi("ポイントQR");
            // The QR screen opens on top, and this page stays in the back stack.
            startActivitySafely(new Intent(WebPointActivity.this, QrPointActivity.class));
            return true;
        }

        // Exact match, unlike the prefix tests around it. Opens a second instance of this activity
        // on the terms URL with the terms flag set, so that instance's close button only finishes
        // and returns here.
        if (url.equals("in-app://terms_of_service")) {
            // ポイント規約画面を開く
            Intent intent = new Intent(this, WebPointActivity.class);
            intent.putExtra(INTENT_ACTION_EXTRA_URL, SpAppURL.URL_POINT_TERM_OF_SERVICE + "?first_entry=1");
            intent.putExtra(WebPointActivity.INTENT_ACTION_IS_FIRST_INPUT_TERMS, true);
            startActivitySafely(intent);
            return true;
        }

        // Starts MainActivity with a plain Intent, without the clear-top flags the close button
        // uses, then closes this screen.
        if (url.startsWith("in-app:return")) {

            // ここでアクティビティを閉じる
            startActivitySafely(new Intent(this, MainActivity.class));
            finish();
            return true;

        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // The test is a plain text prefix, so a URL counts as in-app only if it begins exactly
            // with SpAppURL.APP_URL, scheme included.
            if (!url.startsWith(SpAppURL.APP_URL)) {
                // rbcのドメインでなければ、別アプリ(主にブラウザ)で起動
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            // PDFファイルの場合は別アプリで開く。
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            // getFileExtensionFromUrl reads the extension of the last path segment, e.g.
            // .../guide.pdf gives pdf, which is opened in another app. contains also accepts any
            // extension with pdf inside it.
            if (extension != null && extension.contains("pdf")) {
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }

            // ガチャ画面の場合は別画面で表示する。
            if (url.contains("/gacha/")) {
                // Gacha URLs open in WebGachaActivity with the same URL extra. startActivity is
                // called directly here, not through startActivitySafely.
                Intent intent = new Intent(this, WebGachaActivity.class);
                intent.putExtra(INTENT_ACTION_EXTRA_URL, url);
                startActivity(intent);
                // 元のアクティビティは終了させない
                return true;
            }

            // ポイントトップページだった場合、ポイントログイン確認
            if (url.startsWith(SpAppURL.URL_POINT_LOGOUT_CHECK)) {
                // checkPointLogin runs as a side effect, yet the method still returns false so the
                // WebView loads this page as usual.
                checkPointLogin();
            }

            // それ以外はWebView内で読み込む
            return false;
        }

        Uri uri = Uri.parse(url);
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    /**
     * Catches ActivityNotFoundException, e.g. no app for a custom scheme, and logs it instead of
     * crashing. The result is false in every case and the callers above ignore it.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are consumed: Menu is swallowed, and Back steps through the WebView
        // history before closing, as the header arrow does. Key-up events and other keys go to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // メニューボタン無効
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // バックキーでWebViewの履歴を戻る、なければ閉じる
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * サーバーエラー
     */
    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 画面を閉じる
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            // Pending loads are cancelled whenever the screen leaves the foreground;
            // webView.onPause tells the WebView it is hidden, and onResume above reverses it.
            webView.stopLoading();
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // WebViewを削除する。
        if (webView != null) {
            // destroy comes last; clearing the field afterwards makes the null checks in the
            // lifecycle methods skip the destroyed WebView.
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }
}
