/*
 * Shows one web page per home tab in a WebView that the fragment builds itself, and decides when
 * to load it and where tapped links go. onCreateView creates the view empty, and only
 * selectedFragment loads it, after comparing the current getPageUrl with the last loaded URL and
 * with the time stored under getDateKey. The in-memory flags are reset with each new view, but the
 * stored time outlives the fragment, so a fresh view always loads on its first selection. Once a
 * page has finished loading, non-redirect navigations go to openLink, which logs the tap and hands
 * the URL to an Activity. The four package-private hooks let a subclass such as the weather tab
 * change the URL, date key, log label and web intent.
 */
package fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Date;

import jp.co.valvario.rbcapp.AppModel;
import jp.co.valvario.rbcapp.MainActivity;
import jp.co.valvario.rbcapp.SpAppPref;
import jp.co.valvario.rbcapp.SpAppURL;
import jp.co.valvario.rbcapp.WebActivity;
import jp.co.valvario.rbcapp.WebGachaActivity;

/**
 * ホームのWebタブ。newInstance(1) はイベント、newInstance(2) はゲーム（ryupot）。
 * The page is loaded by selectedFragment, at most once per RELOAD_MINUTES per tab (pref
 * GetTopWebViewDate1/2), or again when its URL has changed. A link tapped on a loaded page leaves
 * the tab: in-app:// targets go to Home's router (MainActivity "target"), pages open in the app's
 * web screens, other links outside.
 */
public class TopWebFragment extends Fragment {

    private static final String TAG = "TopWeb";
    private static final String ARG_NO = "no";
    /** 再読み込みしない時間（分） */
    static final int RELOAD_MINUTES = 5;

    /**
     * Tab number from ARG_NO. 2 selects the game URL, date key, log label and gacha routing; any
     * other value gets the event tab's.
     */
    private int mNo = 1;
    private WebView mWebView;
    /**
     * URL given to the last loadUrl of this view. When getPageUrl now returns something else, such
     * as a changed point user name here or a changed city in the weather subclass, the time check
     * is skipped and the page reloads at once.
     */
    private String mLoadedUrl = null;
    /**
     * False until the current WebView has loaded once, so an empty view always loads when
     * selected, whatever time is stored.
     */
    private boolean hasLoaded = false;
    /** ページ読み込み中（リダイレクトはタブ内で読み込む） */
    private boolean mPageLoading = false;

    public TopWebFragment() {
    }

    /**
     * The tab number travels in the arguments Bundle, so a fragment recreated by the system gets
     * it back in onCreate.
     */
    public static TopWebFragment newInstance(int no) {
        TopWebFragment fragment = new TopWebFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NO, no);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNo = getArguments().getInt(ARG_NO, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The previous WebView was destroyed in onDestroyView, so the new one is blank and must
        // not count as a loaded page.
        hasLoaded = false;
        mLoadedUrl = null;
        mWebView = new WebView(inflater.getContext());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation raised while a page is still loading stays in the tab; only taps on
                // a finished page leave it.
                if (mPageLoading) {
                    return false;
                }
                openLink(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Redirects always load in the tab, even after the page has finished, so a server
                // redirect never reaches openLink.
                if (request.isRedirect()) {
                    return false;
                }
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mPageLoading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mPageLoading = false;
            }
        });
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            // Cleared so that selectedFragment returns early until onCreateView builds a new view.
            mWebView = null;
        }
    }

    // Fragmentが選択された際の処理
    public void selectedFragment() {
        final FragmentActivity context = getActivity();
        // Nothing is recorded on this early return, so a selection made before the view exists or
        // after detach loads on the next selection.
        if (context == null || mWebView == null) {
            return;
        }
        SharedPreferences sp = SpAppPref.getPref(context);
        String url = getPageUrl(context);

        // 同じページを取得済みで前回取得から RELOAD_MINUTES 分以内なら再取得しない
        if (hasLoaded && url.equals(mLoadedUrl)) {
            // 0 means no time is stored, for example after the weather subclass's key was removed,
            // and falls through to a reload.
            long last = sp.getLong(getDateKey(), 0);
            if (last != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, -RELOAD_MINUTES);
                // Example with RELOAD_MINUTES 5: at 10:07 the limit is 10:02, so a last load at
                // 10:03 returns here and one at 10:01 reloads.
                if (new Date(last).after(calendar.getTime())) {
                    return;
                }
            }
        }

        hasLoaded = true;
        mLoadedUrl = url;
        // The time is stored when loading starts, so the window counts from the request whatever
        // its outcome.
        sp.edit().putLong(getDateKey(), new Date().getTime()).apply();
        mWebView.loadUrl(url);
    }

    /**
     * タブに表示するページ
     */
    String getPageUrl(Context context) {
        if (mNo == 2) {
            // ゲーム：ガチャTOP
            SharedPreferences sp = SpAppPref.getPref(context);
            // Rebuilt on every selection from the current prefs, so a change of point user changes
            // the URL and forces a reload. Both values default to empty.
            return SpAppURL.URL_GACHA_TOP + sp.getString(SpAppPref.SP_KEY_USER_ID, "")
                    + "&user_name=" + sp.getString(SpAppPref.SP_KEY_POINT_USER_NAME, "");
        }
        // イベント
        return SpAppURL.TOP_EVENT;
    }

    /**
     * 最後に読み込んだ日時のPreferenceキー
     */
    String getDateKey() {
        // Each tab has its own key, so the event and game tabs are throttled separately.
        return mNo == 2 ? SpAppPref.SP_KEY_GET_TOP_WEBVIEW_DATE2 : SpAppPref.SP_KEY_GET_TOP_WEBVIEW_DATE1;
    }

    String getLinkLogLabel() {
        return mNo == 2 ? "トップゲームリンク" : "トップイベントリンク";
    }

    /**
     * http(s)のリンクを開くIntent
     */
    Intent createWebIntent(Context context, String url) {
        // Only the game tab sends APP_URL pages to WebGachaActivity; on the event tab they fall
        // through to the domain check.
        if (mNo == 2 && url.startsWith(SpAppURL.APP_URL)) {
            // ガチャのページはガチャ画面で開く
            Intent intent = new Intent(context, WebGachaActivity.class);
            intent.putExtra(WebGachaActivity.INTENT_ACTION_EXTRA_URL, url);
            return intent;
        }
        // 自社ドメインの場合のみWebActivityで開き、それ以外は外部ブラウザーで開く
        if (AppModel.isRbcDomain(url)) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
            return intent;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Turns a tapped URL into an Intent chosen by its scheme and starts it. The tab's WebView
     * never loads the URL, because the caller has already returned true.
     */
    private void openLink(String url) {
        FragmentActivity activity = getActivity();
        if (activity == null || url == null) {
            return;
        }
        // Logging needs MainActivity; under any other host the link is opened without a log.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).callAccessLogFromFragment(getLinkLogLabel(), url);
        }

        Intent intent;
        if (url.startsWith("in-app://")) {
            // アプリ内リンクはホームで振り分ける
            intent = new Intent(activity, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing Home instance is reused and receives the
            // target in onNewIntent, and the screens above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("target", url);
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            intent = createWebIntent(activity, url);
        } else {
            // Schemes such as tel: or mailto: go to whatever app claims them.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app takes the Intent, the tap is only logged and the tab stays on its page.
            Log.e(TAG, "Unable to launch. intent=" + intent, e);
        }
    }
}
