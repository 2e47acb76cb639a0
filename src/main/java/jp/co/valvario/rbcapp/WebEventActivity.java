/*
 * Hosts one WebView screen. onCreate checks the network, places a WebView in contents_frame, wires
 * the header back and close buttons, then loads startUrl(). Each page start updates the progress
 * bar and calls logPage. Each navigation passes through commonShouldOverrideUrlLoading, which
 * either keeps the URL in the WebView or hands it to another app. startUrl and logPage are
 * package-level hooks: WebCouponActivity overrides them to take its URL from its own extra and to
 * log nothing.
 */
package jp.co.valvario.rbcapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.io.FilenameUtils;

/**
 * アプリイベント画面。
 * Without the "url" extra it shows the event list for the stored user; with it, that page (an event
 * detail, or the entry check after an event QR scan). Links to pages on the API server stay in the
 * WebView; PDFs, other hosts and other schemes open outside.
 */
public class WebEventActivity extends BaseAppCompatActivity {
    static final String TAG = "WebEvent";

    public static final String INTENT_ACTION_EXTRA_URL = "url";

    WebView webView;

    private FrameLayout mMainContents;
    private ProgressBar mProgressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * File name of the last logged page. Only a change of file name is logged again.
     */
    String currentPage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_stamp);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Without a network only the dialog is shown and webView stays null, so onResume, onPause
        // and onDestroy skip the WebView.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        mMainContents = findViewById(R.id.contents_frame);
        mProgressBar = findViewById(R.id.prg_bar);

        try {
            webView = new WebView(this);
        }
        // 生成できない場合はアプリケーションコンテキストで生成する
        catch (Resources.NotFoundException e) {
            webView = new WebView(getApplicationContext());
        }
        // Index 0 puts the WebView first among contents_frame's children, so views from the layout
        // are drawn above it.
        mMainContents.addView(webView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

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

        // The base startUrl never returns null because it falls back to the event list. This exit
        // is for overrides such as WebCouponActivity's, which returns null when its extra is
        // missing or empty.
        String url = startUrl();
        if (url == null) {
            finish();
            return;
        }

        //------------------------------------------------------------
        // WebView
        //------------------------------------------------------------
        WebSettings settings = webView.getSettings();
        // All settings are applied before loadUrl at the end of onCreate. Pinch zoom works while
        // the on-screen zoom buttons stay hidden.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // JavaScriptInterface 追加
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "rbcapp");
        // スクロールバーに余白を出さない
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }
        });

        // 新しいウィンドウを作らずに WebViewで表示する
        webView.setWebViewClient(new WebViewClient() {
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
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                // Called on every page start, including reloads; logPage drops repeats itself.
                logPage(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        // URL 読み込み（指定されたページはこの画面で表示する）
        webView.loadUrl(url);
    }

    /**
     * 最初に表示するページ（null なら画面を閉じる）。URL未指定の場合はイベント一覧
     */
    String startUrl() {
        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);
        if (url == null || url.isEmpty()) {
            url = SpAppURL.APP_EVENT + SpAppPref.getPref(this).getString("USER_ID", "");
        }
        return url;
    }

    /**
     * 表示するページが変わった時にアクセスログを送る
     */
    void logPage(String url) {
        Uri uri = Uri.parse(url);
        // For .../event_detail.php?id=12 the name is event_detail.php. A later load of
        // event_detail.php?id=13 is not logged, because only the name is compared. A URL with no
        // path, such as about:blank, gives a null name and is skipped.
        String name = FilenameUtils.getName(uri.getPath());
        if (name == null || name.equals(currentPage)) {
            return;
        }
        currentPage = name;

        String id = uri.getQueryParameter("id");
        if (name.equals("event_list.php")) {
            // イベント一覧
            mFirebaseAnalytics.logEvent("rbc_event_list", new Bundle());
            accessInfo.callAccessLogApi("イベント一覧");
        } else if (name.equals("event_detail.php")) {
            // イベント詳細
            mFirebaseAnalytics.logEvent("rbc_event_detail", new Bundle());
            accessInfo.callAccessLogApiWithParam("イベント詳細", id);
        } else if (name.equals("event_entry.php")) {
            // イベント参加確認（QR読み込み後）
            mFirebaseAnalytics.logEvent("rbc_event_entry", new Bundle());
            accessInfo.callAccessLogApiWithParam("イベント参加確認", id);
        }
    }

    /**
     * URL読み込み時の共通処理
     *
     * @return 外部で開いた場合 true、WebViewで表示する場合 false
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        // Non-HTTP schemes, for example tel: or mailto:, never reach the WebView.
        if (!(url.startsWith("http:") || url.startsWith("https:"))) {
            // HTTP・HTTPS以外は全てインテントで外部アプリで処理する
            startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        // APIサーバーのページはWebViewで表示（PDFは外部）
        if (url.startsWith(SpAppURL.APP_URL)) {
            // getFileExtensionFromUrl ignores the query and fragment, so .../guide.pdf?v=2 gives
            // "pdf". With no extension it returns an empty string, which does not contain pdf.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && extension.contains("pdf")) {
                startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
        }

        // APIサーバー以外は外部ブラウザ
        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * 起動できるアクティビティがない場合は例外をログに出力する
     *
     * @return 常に false
     */
    boolean startActivitySafely(Intent intent) {
        // If no app can handle the intent, the error is only logged. The caller still returns
        // true, so the WebView stays on the current page.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //MENU キーが押された場合
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
            //戻るキー：WebViewで戻れる場合は戻る
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        // Other keys, and BACK once the WebView history is used up, go to the default handling,
        // which closes the screen for BACK.
        return super.dispatchKeyEvent(event);
    }

    private void showServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        // Not cancelable, so the back key cannot dismiss it and leave a screen with no WebView.
        // Only OK, which finishes the activity, closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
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
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached from contents_frame before it is destroyed. mMainContents is
            // set whenever webView is, because the WebView is only created after it. Nulling
            // webView keeps later callbacks from touching the destroyed view.
            mMainContents.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
