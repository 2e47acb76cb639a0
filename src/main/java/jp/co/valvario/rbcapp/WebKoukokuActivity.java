package jp.co.valvario.rbcapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class WebKoukokuActivity extends BaseAppCompatActivity {
	static final String TAG = "WebKoukokuActivity";

	static final boolean DEBUG = false;

	static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

	private WebView mWv;
	private FrameLayout mMainContents;

	/**
	 * True between onPageStarted and onPageFinished; the back key uses it to cancel a load before
	 * moving back in history.
	 */
	private boolean mLoadingPage = false;

	private String mPrizeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		// コンテンツ領域に配置
		mMainContents = findViewById(R.id.contents_frame);
		// Created in code and inserted at index 0 of the content frame, so any other children of
		// that frame are drawn above it.
		mWv = new WebView(this);
		mMainContents.addView(mWv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// WebView初期化
		initWebView();

		// intentに指定されたurlをオープン
		Intent it = getIntent();
		// The client and settings are already in place here, so the first load already passes
		// through MyWebViewClient.
		if (it != null) {
			String url = it.getStringExtra(INTENT_ACTION_EXTRA_URL);
			if (url != null) {
				// URLパラメータからprizeIdを取得
				Uri uri = Uri.parse(url);
				mPrizeId = uri.getQueryParameter("id");
				mWv.loadUrl(url);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a page still loading, then steps back through WebView history, and
		// only when neither applies leaves the key to the activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLoadingPage) {
				mWv.stopLoading();
				mLoadingPage = false;
				return true;
			} else if (mWv != null && mWv.canGoBack()) {
				mWv.goBack();
				return true;
			}
		}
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

		// Stops a pending load when leaving the foreground, then pauses the WebView's own
		// processing until onResume.
		if (mLoadingPage && mWv != null) {
			mWv.stopLoading();
			mLoadingPage = false;
		}

		if (mWv != null)
			mWv.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaches the view from the frame before destroying it, and nulls the field so later
		// callbacks see no WebView.
		if (mWv != null) {
			mMainContents.removeView(mWv);
			mWv.removeAllViews();
			mWv.destroy();
			mWv = null;
		}
	}

	private void initWebView() {
		// Subclasses override setWebViewClient and initWebSettings to change link handling and
		// settings.
		setWebViewClient(mWv);
		WebSettings settings = mWv.getSettings();
		initWebSettings(settings);
		mWv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	// WebViewClientを設定
	void setWebViewClient(WebView wv) {
		wv.setWebViewClient(new MyWebViewClient());
	}

	void initWebSettings(WebSettings settings) {
		// Wide viewport with overview mode fits the page width to the screen; pinch zoom works
		// while the on-screen zoom buttons stay hidden.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setDisplayZoomControls(false);
	}

	/**
	 * Swallows ActivityNotFoundException when no app can handle the intent, so such a link does
	 * nothing instead of crashing.
	 */
	boolean startActivitySafely(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		return false;
	}

	/*
	 * 内部クラス=================================================
	 */
	class MyWebViewClient extends WebViewClient {

		/**
		 * Returns true when the link is handled here and the WebView must not load it, false to
		 * let it load in the view; the checks run in a fixed order and the first match wins.
		 */
		boolean openInApp(WebView wv, String url) {
			if (url.equals("in-app://movie_end")) {
				// 応募広告表示完了アクセスログ
				if (mPrizeId != null && !"".equals(mPrizeId)) {
					accessInfo.callAccessLogApiWithParam("応募広告表示完了", mPrizeId);
				}
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();

				return true;
			}
			// Any non-http(s) scheme, such as mailto: or tel:, goes to whatever app handles it.
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				// http以外はインテントで処理
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}

			// アプリのAPIへのリンクかどうか
			if (url.startsWith(SpAppURL.APP_URL)) {
				// getFileExtensionFromUrl gives the extension of the last path segment, so
				// ".../doc.pdf" yields "pdf" and opens in an external viewer, while other API
				// pages stay in the view.
				String ext = MimeTypeMap.getFileExtensionFromUrl(url);
				if (ext != null && ext.contains("pdf")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivitySafely(intent);
					return true;
				}
				return false;    // ウィンドウ内で遷移
			}

			// 最後の拡張子がpdfかチェック
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);
			if (ext != null && ext.contains("pdf")) {
				// PDF links outside the API path are handed off as they are.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}

			// 第三APPにリンク
			String domain = Uri.parse(url).getHost();
			if (domain != null) {
				// The station's own host or its subdomains stay in the WebView.
				if (AppModel.isRbcDomain(url)) return false;    // ウィンドウ内で遷移

				// YouTube links are consumed without opening anything, so they neither load here
				// nor start another app.
				if (domain.contains("youtube.com") || domain.contains("youtu.be")) {
					return true;
				}
			}
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivitySafely(intent);
			return true;
		}

		/**
		 * Returns true when something was launched or the link should be dropped, false to let
		 * openInApp see the URL.
		 */
		private boolean willOpenAsIntent(WebView wv, String url) {
			if (url.startsWith("intent:")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					// Adding BROWSABLE and clearing component and selector limit the launch to
					// activities that accept browser links, not a specific component named in the
					// URI.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
						return true;
					} else {
						// インストールされていないので、ブラウザにfallback_urlを開かせる
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						// Only the fallback's presence decides the return value: a non-http(s)
						// fallback is not opened, but the link is still consumed.
						if (fallbackUrl != null) {
							// The fallback page opens in a browser, and only an http(s) one.
							String scheme = Uri.parse(fallbackUrl).getScheme();
							if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
								startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
							}
							return true;
						} else {
							// fallback_urlもないので、そのアプリのダウンロード画面へ
							intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
							// With neither a handler nor a fallback, opens the store details page
							// for the intent's package if a store app resolves it; otherwise this
							// falls through to return false.
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
								return true;
							}
						}
					}
				} catch (URISyntaxException e) {
				}
			}
			return false;
		}

		// 画面を遷移させないようにする
		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {

			// intent:url対応
			boolean ret;
			// intent: links go first; any they do not consume, including ones that fail to parse,
			// fall through to openInApp.
			if ((ret = willOpenAsIntent(wv, url)) == true) {
				return ret;
			}

			// 他のアプリにリンクされている場合、それを開く
			if ((ret = openInApp(wv, url)) == true) return ret;

			// Reached only when openInApp returns false, leaving the decision to the base
			// WebViewClient.
			return super.shouldOverrideUrlLoading(wv, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// For Android Version N or later.
			String url = request.getUrl().toString();
			// Newer API levels call this variant; delegating keeps one routing path for both.
			return shouldOverrideUrlLoading(view, url);
		}

		/**
		 * Any certificate error shows SslAlertDialog, which receives the handler that proceeds or
		 * cancels the load.
		 */
		@Override
		public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
			(new SslAlertDialog(handler, WebKoukokuActivity.this)).show();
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
			// WebViewClient error codes are negative, so any reported error replaces the built-in
			// error page with an empty one.
			if (errCode < 0) {
				wv.loadData("", "text/html", "utf-8");
			}
		}
	}
}
