/*
 * Hosts a WebView that shows the prize list, or a URL passed in the intent, and sends every link
 * the page follows through commonShouldOverrideUrlLoading. That method lets the WebView load the
 * link, opens another screen of the app, or hands the link to an external app, and logs analytics
 * and access-log events on the way. Page callbacks and the link router share flags: mLoadingPage,
 * isKoukokuPage, mPrizeId, isSpecialPage and isNewActivity. Lifecycle methods read those flags to
 * cancel loads on back or pause, and to step back or finish when leaving an ad page. A banner ad
 * is built once, on the first window focus.
 */
package jp.co.valvario.rbcapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URL;

import mylib.SslAlertDialog;

/**
 * 【懸賞情報】
 */
public class PrizeListActivity extends BaseAppCompatActivity {

    static final String TAG = "PrizeListActivity";
    static final boolean DEBUG = false;

    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    /**
     * Created in code rather than inflated and set to null in onDestroy, which is why several
     * methods null-check it.
     */
    private WebView				mWv;
    private FrameLayout         mMainContents;
    /**
     * True between onPageStarted and onPageFinished; the back key and onPause use it to stop an
     * unfinished load first.
     */
    private boolean				mLoadingPage = false;

    /**
     * Set when a prize_koukoku.php URL with an id is routed; nothing here clears it, so later
     * external links are logged as leaving the info page.
     */
    private boolean				isSpecialPage = false;
    private String              mPrizeId = "";
    private boolean             isKoukokuPage = false;
    /**
     * Set when a form is opened from this page and cleared in onResume; together with
     * isKoukokuPage it makes onStop leave the ad page.
     */
    private boolean             isNewActivity = false;
    ConstraintLayout prizeListAdmobLayout;
    private boolean             isFirstLayout  = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times; later calls return here, so only one AdView is ever added.
        if (!isFirstLayout) return;
        isFirstLayout     = false;
        FrameLayout parent = findViewById(R.id.prizeListAdmobParent);
        // admob
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_app_unit_prize));
        float density = getResources().getDisplayMetrics().density;
        // Runs on first focus because the parent has been laid out and has a real size by then.
        // Pixels are divided by density to get dp, e.g. a 1080 by 150 px parent at density 3.0
        // gives a 360 by 50 dp ad.
        AdSize adSize = new AdSize((int) (parent.getWidth() / density), (int) (parent.getHeight() / density));
        adView.setAdSize(adSize);
        parent.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
    /** Google analytics */
    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_list);

        mAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mAnalytics.logEvent("rbc_prize_select", bundle);

        mMainContents = findViewById(R.id.contents_frame);

        this.prizeListAdmobLayout = findViewById(R.id.prizeListAdmobLayout);

        mWv = new WebView(this);

        // Index 0 places the WebView beneath any other children already in the frame.
        mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Clients and settings must be in place before the first loadUrl, so the first navigation
        // and its page events already go through them.
        initWebView();

        // webViewのurlを受け取る
        Intent intent = getIntent();
        if(intent != null){
            String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
            // A URL from the caller wins, and the return skips the default list page.
            if(url != null){
                mWv.loadUrl(url);
                return;
            }
        }

        String userId = SpAppPref.getPref(this).getString("USER_ID","");
        // With no stored USER_ID, the query ends in user_id= with an empty value.
        String prizeUrl = SpAppURL.PRIZE_LIST_PAGE + "?is_appli=2&user_id=" + userId ;

        mWv.loadUrl(prizeUrl);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels a load in progress, then steps back in WebView history, and only when
        // neither applies falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadingPage) {
                mWv.stopLoading();
                mLoadingPage = false;
                return true;
            }

            if (mWv != null && mWv.canGoBack()) {
                mWv.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mWv != null) {
            // Returning to the foreground means any form opened from here has closed, so the next
            // onStop must not treat it as leaving for a form.
            isNewActivity = false;
            mWv.onResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // webview
        if (mLoadingPage && mWv != null) {
            // Stops an unfinished page so it does not keep loading while the activity is in the
            // background.
            mWv.stopLoading();
            mLoadingPage = false;
        }

        if(mWv != null) {
            mWv.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // 懸賞広告画面かつ新しく画面が開かれた時webviewの履歴を戻るないなら画面を消す
        if(isKoukokuPage && isNewActivity && mWv != null){
            // With history, the ad page is replaced by the previous page before the user returns;
            // if the ad page was the first page, the activity closes instead.
            if(mWv.canGoBack()){
                mWv.goBack();
                isNewActivity = false;
            }else{
                finish();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // webviewを破棄する
        if(mWv != null) {
            // Detached from its parent before destroy; nulling the field then makes later calls
            // skip it through their null checks.
            mMainContents.removeView(mWv);
            mWv.removeAllViews();
            mWv.destroy();
            mWv = null;
        }

    }

    private void initWebView() {
        // WebViewでのリンク実行設定
        mWv.setWebViewClient(new WebViewClient() {

            // Both overloads feed one routing method: the String form serves older platforms, the
            // request form newer ones.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSLエラー時は確認ダイアログを表示する
                SslAlertDialog dialog = new SslAlertDialog(handler, PrizeListActivity.this);
                // The dialog receives the handler, so proceeding with or cancelling the load is
                // decided there.
                dialog.show();
            }

            // ページが始まる時
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 懸賞広告のURLであれば
                if(url.startsWith(SpAppURL.PRIZE_KOUKOKU_CUSTOM) || url.startsWith(SpAppURL.PRIZE_KOUKOKU_NORMAL)) {
                    // Ad pages are recognised by either of two URL prefixes; onStop reads this
                    // flag.
                    isKoukokuPage = true;
                }else{
                    isKoukokuPage = false;
                }

                mLoadingPage = true;

                // 懸賞LIST 広告
                if(url.startsWith(SpAppURL.PRIZE_LIST_PAGE)) {
                    // The banner area shows only while a prize list page loads and is gone on
                    // every other page; the checks skip redundant visibility changes.
                    int visible = prizeListAdmobLayout.getVisibility();
                    if (visible != View.VISIBLE) {
                        prizeListAdmobLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    int visible = prizeListAdmobLayout.getVisibility();
                    if (visible != View.GONE) {
                        prizeListAdmobLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingPage = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Negative codes are the WebViewClient ERROR_ constants for failures such as host
                // lookup or timeout; HTTP status errors do not arrive here.
                if (errorCode < 0) {
                    view.loadData("", "text/html", "utf-8");
                    createServerErrorDialog().show();
                }
            }
        });

        mWv.setWebChromeClient(new WebChromeClient() {
            // For Android 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                // A pending callback from an earlier chooser is answered with null before the new
                // one is stored, so it is not left waiting.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The wildcard type plus EXTRA_MIME_TYPES lets one picker offer both images and
                // videos.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*"});
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
            }

            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
                // The chosen file returns through onActivityResult under FILECHOOSER_REQUEST_CODE,
                // which answers mFilePathCallback.
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);
                // Returning true tells the WebView the app now owns the callback and will answer
                // it.
                return true;
            }
        });

        WebSettings settings = mWv.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        // Wide viewport together with overview mode zooms out so the page width fits the screen.
        settings.setLoadWithOverviewMode(true);
        mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    }


    private static final int FILECHOOSER_REQUEST_CODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_REQUEST_CODE) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // Stays null when the picker is cancelled or returns no data string, telling the page
            // that no file was chosen.
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[] { Uri.parse(dataString) };
                }
            }
            // Answered once and cleared, so the next onShowFileChooser starts without a stale
            // callback.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Returns true when the app handled the URL and the WebView must not load it, false to let the
     * WebView load it. Order matters: outBrowser is checked before everything else, and the ad
     * prefix before the broader api/ prefix, which precedes the RBC_DOMAIN host match.
     */
    private boolean commonShouldOverrideUrlLoading(String url){
        Uri uri = null;
        // Opaque URLs such as mailto: or tel: have no host and go straight to another app.
        String host = Uri.parse(url).getHost();

        if(host == null) {
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        // 強制外部ブラウザ遷移URL
        if ("1".equals(getQueryString(url,"outBrowser"))) {
            // アナリティクス
            accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u9078\u629e", url);
            // The full URL is logged before the browser opens; returning true keeps the WebView on
            // the current page.
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        // 懸賞TOPへ
        if (url.startsWith("in-app://sp_prize/")) {
            Intent intent = new Intent(this, WebSpPrizeActivity.class);
            // Opens the prize top screen as a new activity, leaving this one on the back stack.
            startActivity(intent);
            return true;
        }else if(url.equals("in-app://movie_end")){
            // 広告表示完了
            accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u5e83\u544a\u8868\u793a\u5b8c\u4e86", mPrizeId);
            // The caller gets RESULT_OK; the logged id is whatever mPrizeId the last ad or app URL
            // set.
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }

        // in-appのあとのidは懸賞IDです
        // 【応募フォーム】
        else if (url.startsWith("in-app://prize/")) {
            Intent intent = new Intent(this, PrizeFormActivity.class);
            String prizeId = url.substring(15);
            if(isSpecialPage && prizeId.equals(mPrizeId)){
                Bundle bundle = new Bundle();
                bundle.putString("campaign", "prize_id" +  "-" + mPrizeId);
                mAnalytics.logEvent("rbc_prize_special_link_tapp", bundle);
                accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u60c5\u5831\u30cd\u30a4\u30c6\u30a3\u30d6\u9077\u79fb", mPrizeId);
            }

            // An id different from mPrizeId is logged as a plain selection; a matching id outside
            // a special page logs nothing.
            if(!prizeId.equals(mPrizeId)){
                accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u9078\u629e", prizeId);
            }

            intent.putExtra("INTENT_ACTION_EXTRA_ID", prizeId);
            startActivity(intent);

            // Tells onStop that a form is now in front, so an ad page can be left.
            isNewActivity = true;

            return true;
        }
        // 懸賞広告表示
        else if (url.startsWith(SpAppURL.PRIZE_KOUKOKU_NORMAL)) {
            // Empty when id is absent; then no events are sent, but returning false still lets the
            // WebView load the page.
            mPrizeId = getQueryString(url, "id");
            if(!"".equals(mPrizeId)) {
                // アナリティクス 広告 ノーマル
                Bundle bundle = new Bundle();
                bundle.putString("campaign", "prize_id" + "-" + mPrizeId);
                mAnalytics.logEvent("rbc_prize_koukoku", bundle);
                // 懸賞広告表示
                accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u5e83\u544a\u8868\u793a", mPrizeId);
            }

            return false;
        }
        // 懸賞詳細画像表示
        else if (url.startsWith(SpAppURL.APP_URL)) {
            // Overwrites mPrizeId for every app URL, with empty when the URL has no id.
            mPrizeId = getQueryString(url,"id");
            String path = getFilePath(url);
            if("".equals(mPrizeId)==false && path.contains("prize_koukoku.php")){
                // 情報閲覧
                isSpecialPage = true;

                // アナリティクス
                Bundle bundle = new Bundle();
                bundle.putString("campaign", "prize_id" + "-" + mPrizeId);
                mAnalytics.logEvent("rbc_prize_special_disp", bundle);

                // 懸賞情報閲覧
                accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u60c5\u5831\u95b2\u89a7", mPrizeId);
            }

            // getFileExtensionFromUrl reads the extension after the last dot of the path, e.g.
            // .../a.pdf?x=1 gives pdf; PDFs open externally, other app URLs load in the WebView.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            // 懸賞PDF 外部起動
            if((ext != null && ext.contains("pdf"))){
                uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }
            return false;
        }
        // その他
        else if (host.contains("youtube.com") || host.contains("youtu.be")) {
            //何も処理しない
        }
        // 連携WEB遷移
        else if(AppModel.isRbcDomain(url) || host.equals(SpAppURL.YUI_DOMAIN) || host.endsWith("." + SpAppURL.YUI_DOMAIN)) {
            // Read before the new page loads, so it still holds the page on which the link was
            // tapped.
            String referrer = mWv.getUrl();
            if(referrer != null && referrer.contains("prize_koukoku.php")) {
                // GoClickfromUrlKoukoku
                Bundle bundle = new Bundle();
                bundle.putString("campaign", url);
                mAnalytics.logEvent("rbc_prize_special_to_corporate", bundle);

                // 情報外部遷移
                accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u60c5\u5831\u5916\u90e8\u9077\u79fb", url);

            }
            // WebActivity receives the URL under the same extra key that onCreate here reads.
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(INTENT_ACTION_EXTRA_URL, url);
            startActivity(intent);

        } else {

            // 情報閲覧
            if(isSpecialPage){
                // GoClickfromUrlKoukoku
                Bundle bundle = new Bundle();
                // Once an info page has been seen, every external link is logged as leaving it.
                bundle.putString("campaign", url);
                mAnalytics.logEvent("rbc_prize_special_to_corporate", bundle);

                // 情報外部遷移
                accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u60c5\u5831\u5916\u90e8\u9077\u79fb", url);
            }

            // 懸賞応募選択
            accessInfo.callAccessLogApiWithParam("\u5fdc\u52df\u9078\u629e", url);

            // 外部ブラウザ起動
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The selection log goes out for every external link before launch; if no app can open
            // it, nothing happens.
            startActivitySafely(intent);
        }

        // Also reached for YouTube hosts, whose branch does nothing, so those links are neither
        // loaded nor launched.
        return true;
    }


    private String getFilePath(String url){
        String path = "";
        try {
            URL u = new URL(url);
            path = u.getFile();
        }catch (Exception e){
            return "";
        }
        return path;
    }


    /**
     * Returns empty when the key is absent, and when parsing throws, as getQueryParameter does for
     * opaque URIs like mailto:.
     */
    public String getQueryString(String urlString, String key) {
        String str = "";
        try {
            Uri uri = Uri.parse(urlString);

            str = uri.getQueryParameter(key);
            // An absent key gives null, mapped to empty so callers can compare with equals.
            if (str == null) str = "";
        } catch (Exception e) {
            Log.e(TAG, "getQueryString() " + e.getMessage());
            return "";
        }

        return str;
    }

    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    private AlertDialog createServerErrorDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is OK, which finishes the activity.
        b.setCancelable(false);
        b.setMessage(R.string.msg_network_ng_3);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        return b.create();
    }

}
