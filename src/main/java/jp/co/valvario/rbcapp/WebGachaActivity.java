package jp.co.valvario.rbcapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import mylib.HttpManager;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGachaActivity extends BaseAppCompatActivity {
	/**
	 * Intent extra key read in onCreate; when true, the header back button and the hardware back
	 * key step through WebView history instead of asking to go home.
	 */
	static final String INTENT_EXTRA_KEY_RETURN_FLAG = "ReturnFlag";
	static final boolean DEBUG = false;
	public static final String INTENT_ACTION_EXTRA_URL = "url";

	/**
	 * Starts from the intent extra and is set to true once a gacha_result.php URL is allowed to
	 * load; no code here sets it back to false.
	 */
	private boolean returnFlag = false;
	/**
	 * Last page file name seen by onPageStarted; it starts empty so that the first page always
	 * logs.
	 */
	String currentPage = "";

	WebView webView;

	/**
	 * Built by createHomeAlertDialog; each show() call creates and shows a new dialog from this
	 * builder.
	 */
	AlertDialog.Builder dispHomeDialog;
	/**
	 * Set when point_login hands the user to WebPointActivity, and consumed once in onResume to
	 * retry the simple login.
	 */
	private boolean movedToLogin = false;

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_gacha);

		// On a failed network check the activity returns before webView is assigned, so webView
		// stays null and the lifecycle methods must null-check it; dispHomeDialog also stays null,
		// so the back key just finishes.
		if (!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			return;
		}

		Intent intent = getIntent();
		String url = intent.getStringExtra(INTENT_ACTION_EXTRA_URL);
		returnFlag = intent.getBooleanExtra(INTENT_EXTRA_KEY_RETURN_FLAG, false);

		// Visibility is decided once here, so a returnFlag that becomes true later does not bring
		// the header back button back.
		if (returnFlag) {
			findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back with history goes one page back; with no history, or with no WebView,
					// it closes the activity.
					if (webView == null || !webView.canGoBack()) {
						finish();
					} else {
						webView.goBack();
					}
				}
			});
		} else {
			findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
		}

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With returnFlag the close button goes straight to MainActivity, and CLEAR_TOP
				// removes the activities above it; without it the user confirms first through the
				// home dialog.
				if (returnFlag) {
					Intent passToMain = new Intent(WebGachaActivity.this, MainActivity.class);
					passToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(passToMain);
					finish();
				} else {
					dispHomeDialog.show();
				}
			}
		});

		// Must run before the user can tap close or back, which would otherwise call show() on a
		// null builder.
		createHomeAlertDialog();

		// 画面の構築
		webView = findViewById(R.id.webView);
		// Compatibility mode lets an https page load some http subresources, following WebView's
		// own rules.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// JSインターフェース追加
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach RnbJavascriptInterface under the global name rbcapp; this only works
		// because JavaScript is enabled on the line above.
		webView.addJavascriptInterface(new RnbJavascriptInterface(this), "rbcapp");

		// ズームの設定
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

        // スクロールバーの設定
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // キャッシュのクリア＆キャッシュ優先で読み込む
        webView.getSettings().setDomStorageEnabled(true);
		// The cache is cleared right after cache-first mode is set, so the first load in this
		// session goes to the network and later loads may be served from cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.clearCache(true);

		// APIサーバー以外のページは外部で開く
		if (url != null && url.startsWith(SpAppURL.APP_URL)) {
			webView.loadUrl(url);
		} else {
			if (url != null) {
				startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			finish();
			return;
		}

		webView.setWebChromeClient(new WebChromeClient() {
		});

		// Both overloads forward to commonShouldOverrideUrlLoading, so old and new WebView API
		// levels route links the same way.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return commonShouldOverrideUrlLoading(request.getUrl().toString());
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return commonShouldOverrideUrlLoading(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try {
					String page = FilenameUtils.getName(new URL(url).getPath());

					// 表示中のページが変わった場合のみアクセスログを送る
					if (!currentPage.equals(page) && page != null) {
						if (page.equals("gacha_play.php")) {
							// The type query value 14 marks the login variant of the play page,
							// which is logged under separate event names.
							if ("14".equals(Uri.parse(url).getQueryParameter("type"))) {
								// Analytics
								mFirebaseAnalytics.logEvent("rbc_gacha_play_login", new Bundle());

								accessInfo.callAccessLogApi("ガチャ画面（ログイン）");
							} else {
								// Analytics
								mFirebaseAnalytics.logEvent("rbc_gacha_play", new Bundle());

								accessInfo.callAccessLogApi("ガチャ画面");
							}
						} else if (page.equals("gacha_top.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_top", new Bundle());

							accessInfo.callAccessLogApi("ガチャTOP");
						} else if (page.equals("gacha_description.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_description", new Bundle());

							accessInfo.callAccessLogApi("ガチャ説明");
						} else if (page.equals("gacha_log.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_log", new Bundle());

							accessInfo.callAccessLogApi("ガチャ履歴");
						} else if (page.equals("input_code.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_input_code", new Bundle());

							accessInfo.callAccessLogApi("ガチャキーワード");
						} else if (page.equals("code_check.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_code_check", new Bundle());

							accessInfo.callAccessLogApi("ガチャキーワード・QRチェック");
						} else if (page.equals("ex_app.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_ex_app", new Bundle());

							accessInfo.callAccessLogApi("ガチャ賞品送付情報入力開始");
						} else if (page.equals("ex_conf.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_ex_comp", new Bundle());

							accessInfo.callAccessLogApi("ガチャ賞品送付情報入力完了");
						} else if (page.equals("gacha_disp_result.php")) {
							// Analytics
							mFirebaseAnalytics.logEvent("rbc_gacha_disp_result", new Bundle());

							accessInfo.callAccessLogApi("ガチャ結果");
						}
						// Also updated for names not listed above, so leaving a listed page for an
						// unlisted one and coming back logs the listed page again.
						currentPage = page;
					}
				} catch (MalformedURLException ignored) {
				}
			}
		});

		webView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when the link was handled here and the WebView must not load it, and false only
	 * for app-server http(s) URLs that the WebView should load itself.
	 */
	private boolean commonShouldOverrideUrlLoading(String url) {
		// カスタムスキーマ振り分け
		if (url.startsWith("in-app://")) {
			// When false, the activity finishes after an in-app link is handled; it is set true
			// only for a prize with an id, whose async check may still need this activity to show
			// its dialogs.
			boolean loadPreviousPage = false;

			if (url.startsWith("in-app://web/")) {
				// Web(内部ブラウザ)
				String webUrl = url.substring("in-app://web/".length());

				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("AllAllow", true);
				intent.putExtra("INTENT_ACTION_EXTRA_URL", webUrl);
				startActivity(intent);
			} else if (url.startsWith("in-app://home_weather/")) {
				startHomeWeather();
			} else if (url.startsWith("in-app://home_uliza/")) {
				startUliza();
			} else if (url.startsWith("in-app://home_youtube/")) {
				startYouTube();
			} else if (url.startsWith("in-app://movie/")) {
				startMovie();
			} else if (url.startsWith("in-app://message/")) {
				startMessage();
			} else if (url.startsWith("in-app://prize/")) {
				// 懸賞
				String prizeId = url.substring("in-app://prize/".length());

				// An empty id after the prefix opens the prize list; a non-empty id is checked
				// with the server first.
				if (prizeId.isEmpty()) {
					startPrize();
				} else {
					loadPreviousPage = true;
					movePrizePage(prizeId);
				}
			} else if (url.startsWith("in-app://ticket/")) {
				startPrizeLottery();
			}
			//ガチャ
			else if (url.startsWith("in-app://gacha-qr/")) {
				Intent intent = new Intent(this, QrGachaActivity.class);
				startActivitySafely(intent);

				// Analytics
				mFirebaseAnalytics.logEvent("rbc_gacha_qr", new Bundle());

				accessInfo.callAccessLogApi("ガチャQR");

				return true;
			} else if (url.startsWith("in-app://news/")) {
				startNews();
			} else if (url.startsWith("in-app://weather_okinawa/")) {
				startWeatherOkinawa();
			} else if (url.startsWith("in-app://traffic/")) {
				startTraffic();
			} else if (url.startsWith("in-app://sns/")) {
				startSNS();
			} else if (url.startsWith("in-app://weather/")) {
				startWeather();
			} else if (url.startsWith("in-app://enquete/")) {
				// アンケート
				String enqueteId = url.substring("in-app://enquete/".length());
				// An empty enquete id opens nothing, but the activity still finishes below.
				if (!enqueteId.isEmpty()) {
					moveEnquetePage(enqueteId);
				}
			} else if (url.startsWith("in-app://l_alert/")) {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.L_ALERT);
				startActivity(intent);
			} else if (url.startsWith("in-app://app_event/")) {
				String eventId = url.substring("in-app://app_event/".length());

				if (eventId.isEmpty()) {
					startAppEvent();
				} else {
					moveEventPage(eventId);
				}
			} else if (url.startsWith("in-app://coupon/")) {
				startCoupon();
			} else if (url.startsWith("in-app://msg_history/")) {
				startMsgHistory();
			} else if (url.startsWith("in-app://point/")) {
				startPoint();
			} else if (url.startsWith("in-app://stamprally/")) {
				startStamprally();
			} else if (url.startsWith("in-app://link_url/")) {
				Uri uri = Uri.parse(url.substring("in-app://link_url/".length()));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}
			//独自のスキーマ　ポイント用
			else if (url.startsWith("in-app://point_login/")) {
				//ログイン
				SharedPreferences sp = SpAppPref.getPref(CustomApplication.getInstance());
				String user_id = sp.getString("USER_ID", "");
				String user_name = sp.getString("POINT_USER_NAME", "");

				//簡易ログイン.
				if (!"".equals(user_name)) {
					String next_url = SpAppURL.URL_LOGIN_GACHA + user_id + "&user_name=" + Uri.encode(user_name);
					webView.loadUrl(next_url);
					return true;
				}
				else {
					String url_str = SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=" + user_id;
					Intent intent = new Intent(CustomApplication.getInstance(), WebPointActivity.class);
					intent.putExtra("url", url_str);
					intent.putExtra("from_other", true);
					startActivity(intent);
					movedToLogin = true;
					return true;
				}
			}

			if (!loadPreviousPage) {
				finish();
			}

			return true;
		}

		// PDFの場合 Intentに移動する
		if (url.startsWith("http:") || url.startsWith("https:")) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);

			if (ext != null && ext.contains("pdf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
				return true;
			}

			// APIサーバー以外のページは外部で開く
			Uri uri = Uri.parse(url);

			// A non-app http(s) link goes to an external app, and returning true keeps the WebView
			// on its current page.
			if (!url.startsWith(SpAppURL.APP_URL)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivitySafely(intent);
			} else {
				// ガチャ結果以降は戻る操作を許可する
				if (url.contains("gacha_result.php")) {
					returnFlag = true;
				}

				return false;
			}

			return true;
		} else {
			// それ以外
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivitySafely(intent);
			return true;
		}
	}

	/**
	 * Logs and swallows ActivityNotFoundException when no app can handle the intent; it returns
	 * false whether or not the launch worked.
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
		// Only key-down events are handled here; the menu key is consumed so no menu appears.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// メニューキーの場合
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				//表示しない
				return true;
			} else if  (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Back follows the same rules as the header buttons, and a null dialog, left by
				// the failed network check, just closes the activity.
				if (returnFlag) {
					if (webView != null && webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
				} else if (dispHomeDialog != null) {
					dispHomeDialog.show();
				} else {
					finish();
				}
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	// サーバークラッシュエラーダイアログ表示
	private void showServerErrorDialog() {
		// Used for network failures and failed or unparsable server replies; pressing OK closes
		// this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_network_ng);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK ボタンクリック処理
				finish();
			}
		});

		builder.create().show();
	}

	/**
	 * Informational only; pressing OK just dismisses the dialog and the activity stays open.
	 */
	private void showMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	private void createHomeAlertDialog() {
		// Only the builder is kept; the dialog made by create() at the end is discarded, and each
		// show() builds a new one.
		dispHomeDialog = new AlertDialog.Builder(this);
		dispHomeDialog.setTitle(R.string.gacha_dialog_title);
		dispHomeDialog.setMessage(R.string.gacha_dialog_msg);

		// OK returns to MainActivity, clearing the activities above it, and closes this one.
		dispHomeDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent passToMain = new Intent(WebGachaActivity.this, MainActivity.class);
				passToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(passToMain);
				finish();
			}
		});

		dispHomeDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dispHomeDialog.create();
	}
	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// webView is null when onCreate stopped early after the network check.
		if (webView != null) {
			webView.onResume();


			// The flag is cleared before checking, so the retry happens once; if no name was
			// stored meanwhile, nothing loads.
			if (movedToLogin) {
				movedToLogin = false;

				//簡易ログイン
				SharedPreferences sp = SpAppPref.getPref(CustomApplication.getInstance());
				String user_id = sp.getString("USER_ID", "");
				String user_name = sp.getString("POINT_USER_NAME", "");

				//簡易ログイン.
				if (!"".equals(user_name)) {
					String next_url = SpAppURL.URL_LOGIN_GACHA + user_id + "&user_name=" + Uri.encode(user_name);
					webView.loadUrl(next_url);
				}
			}
		}
	}
	/*
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (webView != null) {
			webView.onPause();
		}
	}



	/*
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The WebView is detached, cleared and destroyed, then set to null so no later call
		// reaches a destroyed view.
		if (webView != null) {
			webView.removeAllViews();
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
	}

	void startPrize() {
		Intent intent = new Intent(this, PrizeListActivity.class);
		startActivity(intent);
	}

	/**
	 * Asks PRIZE_CHECK in the background for this id and user, and onPostExecute then acts on the
	 * UI thread. has_sent 1 shows an already-applied message, and status 0 or missing shows a
	 * failure. A non-empty hook_url opens externally and finishes; otherwise openPrizePage
	 * follows. The user id is sent even when empty.
	 */
	private void movePrizePage(final String prizeId) {
		String uuid = SpAppPref.getPref(this).getString("USER_ID", "");

		AsyncTask<Void, Void, String> prizeCheckTask = new AsyncTask<Void, Void, String>() {
			@SuppressWarnings("deprecation")
			@Override
			protected String doInBackground(Void... arg0) {
				HttpManager http = new HttpManager();
				String result = null;
				try {
					result = http.doGet(SpAppURL.PRIZE_CHECK + "?id=" + prizeId + "&uuid=" + uuid);
				} catch (IOException e) {
					Log.e("BaseActivity", e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					showServerErrorDialog();
				} else {
					try {
						JSONObject obj = new JSONObject(result);
						String has_sent = obj.optString("has_sent", "0");
						if ("1".equals(has_sent)) {
							//すでに応募済み
							showMessageDialog("既に応募済みです");
							return;
						} else {
							String status = obj.optString("status", "0");

							if ("0".equals(status)) {
								showMessageDialog("応募情報の取得に失敗しました");
								return;
							}

							String hook_url = obj.optString("hook_url", "");

							if (!hook_url.equals("")) {
								Uri uri = Uri.parse(hook_url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivitySafely(intent);
								finish();
							} else {
								openPrizePage(prizeId);
							}
						}
					} catch (JSONException e) {
						Log.e("BaseActivity", e.getMessage(), e);
						showServerErrorDialog();
					}
				}
			}
		};

		// Runs on the thread pool, so it does not wait behind other AsyncTasks on the default
		// serial executor.
		prizeCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads prize details in the background. use_koukoku 1 opens the custom ad page, and
	 * use_koukoku 2 with koukoku_timing 1 opens the normal ad page and logs campaign prize_id-42
	 * for id 42. Any other value opens the form. Only the form branch finishes this activity.
	 */
	private void openPrizePage(final String prizeId) {
		AsyncTask<Void, Void, String> prizeTask = new AsyncTask<Void, Void, String>() {
			@SuppressWarnings("deprecation")
			@Override
			protected String doInBackground(Void... arg0) {
				HttpManager http = new HttpManager();
				String result = null;

				try {
					result = http.doGet(SpAppURL.PRIZE_GET_PRIZE + "?id=" + prizeId);
				} catch (IOException e) {
					Log.e("BaseActivity", e.getMessage(), e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					showServerErrorDialog();
				} else {
					try {
						JSONObject obj = new JSONObject(result);
						String use_koukoku = obj.optString("use_koukoku", "");
						String koukoku_timing = obj.optString("koukoku_timing", "");

						if ("1".equals(use_koukoku)) {
							Intent intent = new Intent(WebGachaActivity.this, PrizeListActivity.class);
							intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id=" + prizeId);

							accessInfo.callAccessLogApiWithParam("応募情報閲覧", prizeId);

							startActivity(intent);
						} else  if ("2".equals(use_koukoku) && "1".equals(koukoku_timing)) {
							Intent intent = new Intent(WebGachaActivity.this, PrizeListActivity.class);
							intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id=" + prizeId);

							// Analytics
							Bundle p = new Bundle();
							p.putString("campaign", "prize_id-" + prizeId);
							mFirebaseAnalytics.logEvent("rbc_prize_koukoku", p);

							accessInfo.callAccessLogApiWithParam("応募広告表示", prizeId);

							startActivity(intent);
						} else {
							Intent intent = new Intent(WebGachaActivity.this, PrizeFormActivity.class);
							intent.putExtra("INTENT_ACTION_EXTRA_ID", prizeId);
							startActivity(intent);

							finish();
						}
					} catch (JSONException e) {
						Log.e("BaseActivity", e.getMessage(), e);
						showServerErrorDialog();
					}
				}

			}
		};

		prizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 動画一覧ページに移動
	void startMovie() {
		Intent intent = new Intent(this, ContributionProgramActivity.class);
		startActivity(intent);
	}

	// メッセージ一覧ページに移動
	void startMessage() {
		Intent intent = new Intent(this, MessageProgramActivity.class);
		startActivity(intent);
	}

	void startPrizeLottery() {
		SharedPreferences sp = SpAppPref.getPref(this);
		String user_id = sp.getString("USER_ID", "");
		Intent intent = new Intent(this, WebActivity.class);
		// The user id is appended directly to PRIZE_LOTTERY_PAGE with no parameter name, so that
		// URL must already end ready for it.
		intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_LOTTERY_PAGE + user_id);
		startActivity(intent);
	}

	void startNews() {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://newsdig.tbs.co.jp/list/rbc");
		startActivity(intent);
	}

	void startWeatherOkinawa() {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://newsdig.tbs.co.jp/list/rbc/weather/okinawa");
		startActivity(intent);
	}

	void startTraffic() {
		Intent intent = new Intent(this, WebListActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TRAFFIC);
		intent.putExtra("INTENT_ACTION_EXTRA_VIEW_NAME", "交通リンク");
		startActivity(intent);
	}

	void startSNS() {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.SNS);
		startActivity(intent);
	}

	void startWeather() {
		SharedPreferences pref = SpAppPref.getPref(this);
		// Falls back to a fixed city code when the user has stored none.
		String cityCode = pref.getString("PUSH_CITY_CODE", "4720100");

		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.WEATHER_DETAIL + cityCode);
		startActivitySafely(intent);
	}

	// アンケートトップに移動
	void moveEnquetePage(String enqueteId) {
		Intent intent = new Intent(this, WebActivity.class);

		SharedPreferences sp = SpAppPref.getPref(this);
		String uuid = sp.getString("USER_ID", "");
		// Without a stored user id this opens nothing and logs nothing, and the in-app handler
		// still closes this activity.
		if (uuid.isEmpty()) {
			return;
		}

		String url = SpAppURL.QUESTION_PARENT + "?pid=" + enqueteId + "&uuid=" + uuid;
		accessInfo.callAccessLogApiWithParam("4択アンケート選択", enqueteId);

		intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
		startActivity(intent);
	}

	// シネマ・イベント
	void startAppEvent() {
		Intent intent = new Intent(this, WebEventActivity.class);
		startActivity(intent);
	}

	void moveEventPage(String eventId) {
		String user_id = SpAppPref.getPref(this).getString("USER_ID", "");

		if (user_id.isEmpty()) {
			startActivity(new Intent(this, WebEventActivity.class));
		} else {
			Intent intent = new Intent(this, WebEventActivity.class);
			// EVENT_DETAIL_PAGE is a format string that takes the user id first and the event id
			// second; without a user id, the event top page opens instead.
			String url = String.format(SpAppURL.EVENT_DETAIL_PAGE, user_id, eventId);

			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	// クーポン
	void startCoupon() {
		Intent intent = new Intent(this, CouponActivity.class);
		startActivity(intent);
	}

	// メッセージ履歴
	void startMsgHistory() {
		SharedPreferences sp = SpAppPref.getPref(this);
		String user_id = sp.getString("USER_ID", "");

		Intent intent = new Intent(this, WebActivity.class);
		String url = SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=" + user_id;

		intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
		startActivity(intent);
	}

	void startPoint() {
		Intent intent = new Intent(this, WebPointActivity.class);

		SharedPreferences sp = SpAppPref.getPref(this);
		String user_id = sp.getString("USER_ID", "");
		String user_name = sp.getString("POINT_USER_NAME", "");

		// ここでurl作成
		String url = SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + user_id;

		//簡易ログイン.
		if (!"".equals(user_name)) {
			url += ("&user_name=" + Uri.encode(user_name));
		}

		// URLセット
		intent.putExtra("url", url);
		startActivity(intent);
	}

	void startStamprally() {
		Intent intent = new Intent(this, WebStamprallyActivity.class);
		String url = SpAppURL.URL_STAMPRALLY_TOP;
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * ホーム >　天気・ウリザ・YouTube他のホームスクリーンに遷移
	 */
	void startHomeWeather() {
		// Returns to MainActivity with the original in-app link as the target extra; CLEAR_TOP
		// removes the activities above it, as do the two methods that follow.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target", "in-app://home_weather/");
		startActivity(intent);
	}

	void startUliza() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target", "in-app://home_uliza/");
		startActivity(intent);
	}

	void startYouTube() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("target", "in-app://home_youtube/");
		startActivity(intent);
	}
}
