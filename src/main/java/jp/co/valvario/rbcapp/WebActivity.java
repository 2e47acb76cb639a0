package jp.co.valvario.rbcapp;

import android.content.ActivityNotFoundException;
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
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.URISyntaxException;

import mylib.SslAlertDialog;

/**
 * アプリ内ブラウザ
 * Loads INTENT_ACTION_EXTRA_URL. Links to the station's own pages stay in the WebView, other
 * pages and schemes go to other apps, and in-app:// links are routed like the home screen does.
 */
public class WebActivity extends BaseAppCompatActivity {
	static final String TAG = "WebActivity";

	/**
	 * TopWebFragment and TopWeatherWebFragment put the same literal key string instead of this
	 * constant, so the two must stay equal.
	 */
	static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";
	// true: 閉じるボタンで呼び出し元へ戻る（ホーム画面を開かない）
	static final String INTENT_ACTION_CLOSE_RETURN_FLAG = "INTENT_ACTION_CLOSE_RETURN_FLAG";
	// true: すべてのリンクをWebView内で開く
	static final String INTENT_ACTION_ALL_ALLOW = "AllAllow";

	private WebView mWv;
	private FrameLayout mMainContents;

	/**
	 * Written by MyWebViewClient between onPageStarted and onPageFinished, and read by the back
	 * key and onPause.
	 */
	private boolean mLoadingPage = false;
	private boolean mAllAllow = false;
	private boolean mCloseReturn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		Intent it = getIntent();
		mAllAllow = it.getBooleanExtra(INTENT_ACTION_ALL_ALLOW, false);
		mCloseReturn = it.getBooleanExtra(INTENT_ACTION_CLOSE_RETURN_FLAG, false);

		// 閉じるボタン
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mCloseReturn) {
					// ホーム画面へ戻る
					Intent intent = new Intent(WebActivity.this, MainActivity.class);
					// Reuses an existing Home below this screen and closes the screens above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				// Finished in both cases; with mCloseReturn set, the caller is simply uncovered.
				finish();
			}
		});

		// コンテンツ領域に配置
		mMainContents = findViewById(R.id.contents_frame);
		mWv = new WebView(this);
		// Index 0 puts the WebView beneath any other child of contents_frame.
		mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// WebView初期化
		setWebViewClient(mWv);
		initWebSettings(mWv.getSettings());
		mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// intentに指定されたurlをオープン
		String url = it.getStringExtra(INTENT_ACTION_EXTRA_URL);
		// Without a URL the screen stays blank.
		if (url != null) {
			mWv.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 読み込み中なら中止、履歴があれば戻る、なければ閉じる
			if (mLoadingPage && mWv != null) {
				mWv.stopLoading();
				mLoadingPage = false;
				return true;
			} else if (mWv != null && mWv.canGoBack()) {
				mWv.goBack();
				return true;
			}
		}
		// Reached when nothing is loading and there is no history, or when mWv is gone; the
		// default back handling then closes the screen.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mWv != null)
			mWv.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mLoadingPage && mWv != null) {
			mWv.stopLoading();
			// Cleared here so that a back press after returning goes to history instead of
			// stopping a load again.
			mLoadingPage = false;
		}

		if (mWv != null)
			mWv.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWv != null) {
			// Detached from its parent before destroy, and nulled so the key and lifecycle
			// handlers skip it.
			mMainContents.removeView(mWv);
			mWv.removeAllViews();
			mWv.destroy();
			mWv = null;
		}
	}

	// WebViewClientを設定
	void setWebViewClient(WebView wv) {
		// MyWebViewClient is an inner class; it reads mAllAllow and writes mLoadingPage of this
		// activity.
		wv.setWebViewClient(new MyWebViewClient());
	}

	void initWebSettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		// Pinch zoom works, but setDisplayZoomControls(false) below keeps the on-screen buttons
		// hidden.
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setDisplayZoomControls(false);
	}

	boolean startActivitySafely(Intent intent) {
		try {
			// A missing handler is only logged, and the WebView stays on its page.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	/*
	 * 内部クラス=================================================
	 */
	class MyWebViewClient extends WebViewClient {

		/**
		 * Returns true when the link was handled outside this WebView (or consumed), false to load
		 * it here.
		 */
		private boolean openInApp(WebView wv, String url) {
			// アプリ内リンク
			if (url.startsWith("in-app://")) {
				if (url.startsWith("in-app://web/")) {
					Intent intent = new Intent(WebActivity.this, WebActivity.class);
					// The prefix is 13 characters long. Everything after it, itself a full URL,
					// becomes the new screen's URL, and with no flags set that screen's close
					// button goes Home.
					intent.putExtra(INTENT_ACTION_EXTRA_URL, url.substring("in-app://web/".length()));
					startActivity(intent);
				} else {
					// その他の画面はホーム画面が振り分ける（MainActivity.onNewIntent の target）
					Intent intent = new Intent(WebActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Other in-app targets are routed by Home.
					intent.putExtra("target", url);
					startActivity(intent);
				}
				return true;
			}

			// http以外（tel:, mailto: など）はインテントで処理
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				// Example: tel: or mailto: opens the dialer or a mail app, and the WebView never
				// loads it.
				startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			// PDFは外部アプリで開く
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			// getFileExtensionFromUrl drops the query, so a link ending in .pdf?v=1 still gives
			// pdf. contains also matches longer extensions that hold pdf.
			if (ext != null && ext.contains("pdf")) {
				startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			// Checked only after the in-app, scheme and PDF rules, so those still apply when
			// AllAllow is set.
			if (mAllAllow) return false;    // ウィンドウ内で遷移

			// アプリのAPI・自社ドメイン・ニュース（TBS）はウィンドウ内で遷移
			if (url.startsWith(SpAppURL.APP_URL) || AppModel.isRbcDomain(url)) return false;
			String domain = Uri.parse(url).getHost();
			// The host matches either exactly or as a subdomain, the same suffix rule that
			// isRbcDomain applies.
			if (domain != null && (domain.equals(SpAppURL.TBS_DOMAIN) || domain.endsWith("." + SpAppURL.TBS_DOMAIN))) {
				return false;
			}

			// 第三APPにリンク
			startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// Any other http(s) host goes to an outside app and stays out of the WebView.
			return true;
		}

		private boolean willOpenAsIntent(WebView wv, String url) {
			// Runs before openInApp, so an intent: URL never reaches the scheme rules there.
			if (url.startsWith("intent:")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// With BROWSABLE added and the component and selector cleared, only activities
					// that accept browser launches and match the intent's action and data can
					// start, not a class named in the URL.
					intent.setComponent(null);
					intent.setSelector(null);
					// No matching activity means the target app is missing, so the fallback and
					// store steps follow.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivitySafely(intent);
						return true;
					}
					// インストールされていないので、fallback_urlをブラウザで開く（http(s)のみ）
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if (fallbackUrl != null) {
						String scheme = Uri.parse(fallbackUrl).getScheme();
						if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
							// A fallback with any other scheme is dropped, yet the link still
							// counts as handled.
							startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
						}
						return true;
					}
					// fallback_urlもないので、そのアプリのダウンロード画面へ
					Intent market = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
					// The store link is built from the intent's package and started only if some
					// app handles it.
					if (market.resolveActivity(getPackageManager()) != null) {
						startActivitySafely(market);
					}
				} catch (URISyntaxException e) {
					// A malformed intent: URL is logged and still consumed below.
					Log.e(TAG, e.getMessage(), e);
				}
				// An intent: URL cannot be loaded by the WebView itself.
				return true;
			}
			// Anything that does not start with intent: goes on to openInApp.
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
			// intent:url対応
			if (willOpenAsIntent(wv, url)) {
				return true;
			}
			return openInApp(wv, url);
		}

		/**
		 * Delegating to the String overload means redirects pass the same rules as taps.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// For Android Version N or later.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		/**
		 * The choice to proceed or cancel is left to SslAlertDialog, which receives the handler.
		 */
		@Override
		public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
			(new SslAlertDialog(handler, WebActivity.this)).show();
		}

		@Override
		public void onPageStarted(WebView wv, String url, Bitmap fav) {
			mLoadingPage = true;
		}

		@Override
		public void onPageFinished(WebView wv, String url) {
			mLoadingPage = false;
		}

		@Override
		public void onReceivedError(WebView wv, int errCode, String desc, String url) {
			// 通信エラー時は既定のエラーページの代わりに空白を表示
			if (errCode < 0) {
				// WebViewClient error codes are negative constants for failures such as a lost
				// connection. In that case the page is replaced with an empty document.
				wv.loadData("", "text/html", "utf-8");
			}
		}
	}
}
