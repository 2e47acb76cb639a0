/*
 * Shows the prize entry web page in a WebView built at runtime, loading a URL that carries the
 * stored user ID and, when known, the point user name. Links stay in the WebView unless they point
 * to a PDF or use a non-HTTP scheme; those go to another app. The close button and the Back key
 * both ask before leaving, and OK returns to MainActivity. The WebViewClient sets and clears
 * mLoadingPage, and onPause reads it to decide whether a load needs stopping.
 */
package jp.co.valvario.rbcapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * WebViewを表示する<br/>
 */

public class WebSpPrizeActivity extends BaseAppCompatActivity {
    WebView webView;
    /**
     * True between onPageStarted and onPageFinished. onPause stops loading only while this is set,
     * then clears it.
     */
    private boolean mLoadingPage = false;

    /**
     * Shared by the close button and the Back key. OK brings an existing MainActivity forward with
     * CLEAR_TOP and SINGLE_TOP and finishes this screen; Cancel only lets the dialog dismiss.
     */
    private void showBackAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("応募を中断する。");
        builder.setMessage("入力中の回答が削除される可能性があります。\nすべての問題への回答を送信しないと参加資格が失われます。ご注意ください。");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(WebSpPrizeActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        });

        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        // Without network, setup stops here and webView stays null, which the lifecycle methods
        // check for.
        if (!AppModel.checkNetwork(this)) {
            showServerErrorDialog();
            return;
        }

        // 閉じる
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackAlertDialog();
            }
        });

        // WebView作成
        FrameLayout frame = findViewById(R.id.contents_frame);
        webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 places the WebView beneath any other children already in contents_frame.
        frame.addView(webView, 0, layoutParams);
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setDomStorageEnabled(true);
        // The suffix is appended with no separator, so the server sees it at the end of this
        // screen's user agent.
        settings.setUserAgentString(settings.getUserAgentString() + "rbcapp_sp_prize");
        webView.addJavascriptInterface(new RnbJavascriptInterface(this), "rbcapp");

        SharedPreferences pref = SpAppPref.getPref(this);
        String user_id = pref.getString("USER_ID", "");
        String user_name = pref.getString("POINT_USER_NAME", "");
        // The query is built by hand and only the name is percent-encoded, e.g. a name a b becomes
        // user_name=a%20b. An empty stored name leaves that parameter off.
        String url = SpAppURL.SP_PRIZE_PAGE + "?uuid=" + user_id;
        if (!"".equals(user_name)) {
            url += "&user_name=" + Uri.encode(user_name);
        }
        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {});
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

            // These two methods carry no @Override annotation but still override WebViewClient's,
            // so the flag follows each page load.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingPage = true;
                super.onPageStarted(view, url, favicon);
            }
            public void onPageFinished(WebView view, String url){
                mLoadingPage = false;
            }
        });
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * No domain check here: any http or https URL stays in the WebView unless its extension
     * contains pdf, e.g. .../rules.pdf opens in another app. true means handled here, false lets
     * the WebView load it.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            // PDFファイルの場合は別アプリで開く。
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && extension.contains("pdf")) {
                Uri uri = Uri.parse(url);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            return false;
        }

        Uri uri = Uri.parse(url);
        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    /**
     * Logs instead of crashing when no app can handle the Intent, and returns false in every case.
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
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // メニューボタン無効
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never steps through the WebView history on this screen; it always shows the
        // interruption dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // バックキーで中断確認ダイアログを表示
            showBackAlertDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * サーバーエラー
     */
    private void showServerErrorDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 画面を閉じる
                finish();
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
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
            if(mLoadingPage){
                // ページ読み込み中の場合は停止する。
                webView.stopLoading();
                mLoadingPage = false;
            }
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // WebViewを削除する。
        if (webView != null) {
            // destroy comes last; clearing the field makes the null checks in onResume and onPause
            // skip the destroyed WebView.
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

}
