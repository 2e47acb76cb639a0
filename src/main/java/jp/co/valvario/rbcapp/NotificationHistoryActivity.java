package jp.co.valvario.rbcapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Date;

import mylib.HttpManager;
import mylib.SslAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知履歴・お知らせ画面
 */
public class NotificationHistoryActivity extends BaseAppCompatActivity {
	/**
	 * Tag for every Log call in this class.
	 */
	static final String TAG = "NotificationHistoryAct";

	static final boolean DEBUG = false;

	/**
	 * Intent extra key for the tab: the value "push", or no value, opens the push tab, and any
	 * other value opens the info tab.
	 */
	static final String INTENT_ACTION_EXTRA_MODE = "tab_mode";

    /**
     * City code read once in onCreate; only startWeather uses it.
     */
    private String	mPushCityCode;

    private WebView 				webView;						// WebView
    private ProgressBar				progressBar;					// プログレスバー
    private FirebaseAnalytics 		mFirebaseAnalytics;
    private FrameLayout             mainFrame;
    
    /**
     * True between onPageStarted and onPageFinished; it stays false when the WebView was never
     * built.
     */
    private boolean isLoading = false;

    /**
     * The steps below run in order: network check, views, close button, WebView client, then the
     * page load for the chosen tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_history);

		// Returning here leaves webView, mainFrame and mFirebaseAnalytics null; the null checks in
		// onResume, onPause, onKeyDown and onDestroy depend on that.
		if(!AppModel.checkNetwork(this)) {
			showServerErrorDialog();
			return;
		}

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Intent intent = getIntent();
		String tabMode = intent.getStringExtra(INTENT_ACTION_EXTRA_MODE);
		if(tabMode == null) {
			tabMode = "push";
		}

        // フレームレイアウトにWebViewを追加
        mainFrame = findViewById(R.id.contents_frame);
        // プログレスバー設定
        progressBar = findViewById(R.id.prg_bar);

        // The default applies only when no city code has been saved.
        mPushCityCode =  SpAppPref.getPref(this).getString( "PUSH_CITY_CODE" , "4720100" );

        // WebView
        webView = new WebView(this);
        // Index 0 makes the WebView the first child of the frame, so a FrameLayout draws any views
        // already declared in it on top of the page.
        mainFrame.addView(webView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) );

        final NotificationHistoryActivity self = this;
		// Close goes back to MainActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity
		// in the task and finishes the activities above it, and this one also finishes itself.
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent = new Intent(self,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
			}
		});

        // Must run before loadUrl so that the first page already reports start and finish and its
        // link taps are intercepted.
        initWebView();

        // The token is appended straight after the NOTIFICATION_HISTORY prefix, so that constant
        // must end where the token value begins; with no saved token an empty value is sent.
        String token = SpAppPref.getPref(this).getString("PUSH_TOKEN", "");

        // Example: a null extra becomes "push" and loads prefix+token+"&tab=push"; "info" or any
        // other text loads "&tab=info" and also updates the tap time below.
        if ("push".equals(tabMode)){
			webView.loadUrl(SpAppURL.NOTIFICATION_HISTORY + token + "&tab=push");
		}else{
			webView.loadUrl(SpAppURL.NOTIFICATION_HISTORY + token + "&tab=info");

			// お知らせ最終タップタイムを更新
			Date nowDate = new Date();
			// Stores the current time in milliseconds under TapOshiraseDate each time the info tab
			// opens; apply writes it asynchronously.
			SharedPreferences.Editor editor = SpAppPref.getPref(this).edit();
			editor.putLong("TapOshiraseDate", nowDate.getTime());
			editor.apply();
		}

    }
    //接続エラーアラートダイアログを表示するメソッド
    private void showServerErrorDialog(){
        // Used only when onCreate finds no network; OK finishes the activity, since nothing was
        // loaded.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(R.string.msg_network_ng_2);
        bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        bld.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a page loads, back only stops it; otherwise it steps back in WebView history; with
        // neither, the default handling closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // ローディング中は中止
            if(isLoading) {
                webView.stopLoading();
                return true;
            }
            //WebViewに「戻れるページ」があれば戻る
            else if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Forwarding the lifecycle lets the WebView pause and resume its own work together with
        // the activity.
        if (webView != null) this.webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 中止
        if(isLoading && webView != null) {
            webView.stopLoading();
        }

        // A load still in flight is stopped first, so isLoading does not keep the back key in stop
        // mode after the screen returns.
        if (this.webView != null) this.webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is detached from the frame before destroy, and both clients are cleared so
        // no callback reaches this activity afterwards; webView is then nulled so the null checks
        // elsewhere skip it.
        if(webView != null)
        {
            mainFrame.removeView(webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * WebView初期化
     */
    private void initWebView(){
        // WebViewClientを指定
        webView.setWebViewClient(new WebViewClient() {
            // Older platform callback taking a plain string; both overrides funnel into
            // commonShouldOverrideUrlLoading, so every platform version routes links the same way.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return commonShouldOverrideUrlLoading(url);
            }

            // The handler is given to SslAlertDialog; this client calls neither proceed nor cancel
            // itself.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                /* ssl error dialog */
                SslAlertDialog dialog = new SslAlertDialog(handler, NotificationHistoryActivity.this);
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets the bar for each new page and sets isLoading, which makes back and
                // onPause stop the load.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                isLoading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE hides the bar but keeps its space in the layout.
                progressBar.setVisibility(View.INVISIBLE);
                isLoading = false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport with overview mode scales pages laid out for wider screens down to the
        // screen width; zoom controls stay off.
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }

    private boolean commonShouldOverrideUrlLoading(String url){

        if(url.startsWith(SpAppURL.OSHIRASE_DETAIL)){
            Uri uri = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            // The detail id is logged only when present and non-empty; the page loads either way.
            if(id != null && !"".equals(id)){
                Bundle params = new Bundle();
                params.putString("id",id);
                accessInfo.callAccessLogApiWithParam( "\u304a\u77e5\u3089\u305b\u30d0\u30c3\u30b8\u9078\u629e",id);
            }
            // お知らせ詳細はWebView内で表示する
            return false;
        }else {
            // Every non-detail tap is logged with its full URL before routing.
            SharedPreferences settings = SpAppPref.getPref(this);
            String cityId   = settings.getString( "PUSH_CITY_CODE" , "" );
            String uuid   = settings.getString( "USER_ID" , "" );
            accessInfo.callAccessLogApiWithParam("\u30d0\u30c3\u30b8\u30fb\u5c65\u6b74\u9077\u79fb", url);

            if(url.startsWith("in-app://")){
                if (url.startsWith("in-app://web/")){
                    url =  url.substring( 13 );
                    Intent intent = new Intent(NotificationHistoryActivity.this,WebActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                    intent.putExtra("INTENT_ACTION_CLOSE_RETURN_FLAG", true);
                    startActivity(intent);
                }else if (url.startsWith("in-app://home_weather/")){
                    //天気詳細へ遷移
                    startHomeWeather();
                }else if (url.startsWith("in-app://home_uliza/")){
                    //ウリンサへ遷移
                    startUliza();
                }else if (url.startsWith("in-app://home_youtube/")){
                    //記録動画へ遷移
                    startYouTube();
                }else if (url.startsWith("in-app://movie/")){
                    //動画投稿へ遷移
                    startMovie();
                }else if (url.startsWith("in-app://message/")){
                    //メッセージ(声)投稿へ遷移
                    startMessage();
                }else if (url.startsWith("in-app://prize/")){
                    url =  url.substring( 15 );
                    if( url.isEmpty() ) {
                        //懸賞応募一覧画面へ遷移
                        startPrize();
                    }else{
                        //懸賞応募詳細画面へ遷移
                        movePrizePage( url );
                    }
                }else if (url.startsWith("in-app://ticket/")){
                    //チケット画面へ遷移
                    startPrizeLottery();
                }else if (url.startsWith("in-app://news/")){
                    //ニュースへ遷移
                    startNews();
                }else if (url.startsWith("in-app://weather_okinawa/")){
                    //沖縄気象情報へ遷移
                    startWeatherOkinawa();
                }else if (url.startsWith("in-app://traffic/")){
                    //交通リンクへ遷移
                    startTraffic();
                }else if (url.startsWith("in-app://sns/")){
                    //SNSへ遷移
                    startSNS();
                }else if (url.startsWith("in-app://weather/")){
                    //気象情報
                    startWeather();
                }else if (url.startsWith("in-app://enquete/")){
                    url =  url.substring( 17 );
                    //アンケート
                    if( !url.isEmpty() ) {
                        moveEnquetePage( url );
                    }
                }else if (url.startsWith("in-app://l_alert/")){
                    //緊急速報へ遷移
                    Intent intent = new Intent(NotificationHistoryActivity.this,WebActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.L_ALERT);
                    intent.putExtra( "INTENT_ACTION_CLOSE_RETURN_FLAG", true );
                    startActivity(intent);
                }else if (url.startsWith("in-app://app_event/")){
                    url =  url.substring( 19 );
                    if( url.isEmpty() ) {
                        //アプリイベントへ遷移
                        startAppEvent();
                    }else{
                        moveEventPage( url );
                    }
                }else if (url.startsWith("in-app://coupon/")){
                    //クーポン一覧に遷移
                    startCoupon();
                }else if (url.startsWith("in-app://msg_history/")){
                    //メッセージ送信履歴画面に遷移
                    startMsgHistory();
                }else if (url.startsWith("in-app://point/")){
                    //ポイント
                    startPoint();
                }else if (url.startsWith("in-app://stamprally/")){
                    //スタンプラリー
                    startStamprally();
                }else if (url.startsWith("in-app://gacha_top/")){
                    //ガチャトップ
                    startGachaTop();
                }else if (url.startsWith("in-app://qr_gacha/")){
                    //QRガチャ
                    startQrGacha();
                }else if (url.startsWith("in-app://keyword_gacha/")){
                    //キーワードガチャ
                    startKeywordGacha();
                }else if (url.startsWith("in-app://login_gacha/")){
                    //ログインガチャ
                    startLoginGacha();
                }else if (url.startsWith("in-app://sp_prize/")){
                    //アプリ限定応募一覧
                    startActivity( new Intent(this, WebSpPrizeActivity.class) );
                }
            } else {
                // Any other URL goes to whatever app handles ACTION_VIEW; if none exists the error
                // is only logged and the tap is still consumed.
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(i);
            }
        }
        return true;
    }

	/**
	 * Starts the specified intent, if possible, with logging on error
	 *
	 * @param intent
	 *            the intent to start
	 * @return always false
	 */
	boolean startActivitySafely(Intent intent) {
		// Catches only ActivityNotFoundException; both paths return false, so callers cannot tell
		// whether anything opened.
		try {
			startActivity(intent);
			return false;
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Unable to start. intent=" + intent, e);
		}
		return false;
	}

	/**
	 * 動画投稿へ
	 */
	void startMovie(){
		// Opens the posting screen with no extras.
		Intent intent = new Intent(this, ContributionProgramActivity.class);
		startActivity(intent);
	}
	/**
	 * メッセージ(声)投稿へ
	 */
	void startMessage(){
		Intent intent = new Intent(this, MessageProgramActivity.class);
		startActivity(intent);
	}
	/**
	 * 懸賞一覧へ遷移
	 */
	void startPrize(){
		startActivity( new Intent( this, PrizeListActivity.class) );
	}

    /**
     * Checks on a background thread whether the user may apply for prize id, sending the saved
     * USER_ID (empty if none), then on the main thread shows a dialog, opens an external hook URL
     * or continues with openPrizePage.
     */
    private void movePrizePage( final String id ){

        SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString( "USER_ID" , "" );

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String res = null;
                try {
                    // Returns null on IOException, and onPostExecute treats null as a server
                    // error.
                    res = httpManager.doGet( SpAppURL.PRIZE_CHECK + "?id=" + id + "&uuid=" + uuid);

                } catch( IOException e ) {
                    Log.e(TAG, e.getMessage(), e);

                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                // The user may have left the screen meanwhile; then nothing is shown or opened.
                if( isFinishing() ) {
                    return;
                }
                if( result == null ) {
                    createServerErrorDialog2().show();
                    return;

                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // has_sent "1" takes precedence over status; a response without status counts
                    // as "0" and shows the failure message.
                    String has_sent = jsonObject.optString( "has_sent" , "0" );

                    if( "1".equals( has_sent) ){
                        //応募済みアラート表示
                        showMessageDialog("\u65e2\u306b\u5fdc\u52df\u6e08\u307f\u3067\u3059");

                    }else if( "0".equals( jsonObject.optString( "status" , "0" ) ) ) {
                        //該当IDなし
                        showMessageDialog("\u5fdc\u52df\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
                    }else{

                        // An empty or absent hook_url falls through to openPrizePage, which
                        // fetches the prize details itself.
                        String hook_url = jsonObject.optString("hook_url", "");
                        if( hook_url.equals("") == false ) {
                            Uri uri = Uri.parse( hook_url );
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivitySafely(intent);
                        }else {
                            //プッシュ通知の懸賞応募だった場合、懸賞応募詳細画面を開く
                            openPrizePage( id );
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only logged; no dialog appears.
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //プッシュ通知の懸賞応募だった場合、懸賞応募詳細画面を開く
    private void openPrizePage(final String id){
        // Fetches the prize by id and picks one screen: use_koukoku "1" opens the custom ad page,
        // "2" with koukoku_timing "1" opens the normal ad page and logs a Firebase event, then a
        // non-empty hook_url opens WebActivity, and otherwise PrizeFormActivity gets the id.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager httpManager = new HttpManager();
                String res = null;
                try {
                    res = httpManager.doGet( SpAppURL.PRIZE_GET_PRIZE + "?id=" + id);

                } catch( IOException e ) {
                    Log.e(TAG, e.getMessage(), e);

                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                if( isFinishing() ) {
                    return;
                }
                if( result == null ) {
                    createServerErrorDialog2().show();
                    return;

                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String hook_url = jsonObject.optString( "hook_url" , "" );
                    String use_koukoku  = jsonObject.optString( "use_koukoku"  , "" );
                    String koukoku_timing  = jsonObject.optString( "koukoku_timing"  , "" );


                    // The ad checks come first, so hook_url is ignored when either matches;
                    // example: "2" with koukoku_timing "0" skips both and goes on to hook_url or
                    // the form.
                    if (use_koukoku.equals("1")){
                        //プッシュ通知起動の広告表示
                        Intent intent = new Intent(NotificationHistoryActivity.this,PrizeListActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id="+id);
                        accessInfo.callAccessLogApiWithParam( "\u5fdc\u52df\u60c5\u5831\u95b2\u89a7",id);
                        startActivity(intent);
                    }else if (use_koukoku.equals("2") && koukoku_timing.equals("1")){
                        //プッシュ通知起動の応募広告表示
                        Intent intent = new Intent(NotificationHistoryActivity.this,PrizeListActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id="+id);
                        Bundle params = new Bundle();
                        // The campaign value is "prize_id-" plus the id, for example
                        // "prize_id-42".
                        params.putString("campaign", "prize_id-"+id);
                        mFirebaseAnalytics.logEvent("rbc_prize_koukoku", params);
                        accessInfo.callAccessLogApiWithParam( "\u5fdc\u52df\u5e83\u544a\u8868\u793a",id);
                        startActivity(intent);
                    }else if( hook_url.equals("") == false ) {
                        //hookURLあり
                        Intent intent = new Intent(NotificationHistoryActivity.this, WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", hook_url );
                        startActivity( intent );
                    }else{
                        //hookURLなし
                        Intent intent = new Intent(NotificationHistoryActivity.this, PrizeFormActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_ID", id );
                        startActivity(intent);

                    }
                } catch( JSONException e ) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * 懸賞当選品交換チケット一覧へ遷移
	 */
	void startPrizeLottery(){
		// The saved USER_ID, empty if unset, is appended directly to PRIZE_LOTTERY_PAGE.
		SharedPreferences pref = SpAppPref.getPref(this);
		String uuid = pref.getString( "USER_ID" , "" );

		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_LOTTERY_PAGE+uuid );
		startActivity(intent);
	}

	/**
	 * ニュース遷移
	 */
	void startNews(){
		// Opens a fixed web address in WebActivity with the close-return flag set to true.
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://newsdig.tbs.co.jp/list/rbc");
		intent.putExtra( "INTENT_ACTION_CLOSE_RETURN_FLAG", true );
		startActivity(intent);
	}

	/**
	 * 沖縄気象情報遷移
	 */
	void startWeatherOkinawa(){
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://newsdig.tbs.co.jp/list/rbc/weather/okinawa");
		intent.putExtra( "INTENT_ACTION_CLOSE_RETURN_FLAG", true );
		startActivity(intent);
	}

	/**
	 * 交通リンク遷移
	 */
	void startTraffic(){
		// Opens the traffic page in WebListActivity, passing a screen title under the view name
		// extra.
		Intent intent = new Intent(this, WebListActivity.class);
		intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TRAFFIC);
		intent.putExtra("INTENT_ACTION_EXTRA_VIEW_NAME", "\u4ea4\u901a\u30ea\u30f3\u30af");

		startActivity(intent);
	}

    //SNS
    void startSNS(){
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL",  SpAppURL.SNS);
        intent.putExtra( "INTENT_ACTION_CLOSE_RETURN_FLAG", true );
        startActivity(intent);
    }

    //気象情報
    void startWeather(){
        // Uses the city code cached in onCreate, so a change to PUSH_CITY_CODE is seen only when
        // the activity is created again; of the start methods, only this one goes through
        // startActivitySafely.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra( "INTENT_ACTION_EXTRA_URL",
                SpAppURL.WEATHER_DETAIL + mPushCityCode);
        intent.putExtra( "INTENT_ACTION_CLOSE_RETURN_FLAG", true );
        startActivitySafely( intent );

    }

    /**
     * アンケート詳細ページへ
     */
    void moveEnquetePage( String id ){
        Intent intent = new Intent(this,WebActivity.class);

        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        // Without a saved USER_ID it returns before logging or opening anything.
        if( userId.isEmpty() ) return;

        // Example: id "7" with user "u1" gives QUESTION_PARENT + "?pid=7&uuid=u1".
        String url  = SpAppURL.QUESTION_PARENT + "?pid=" + id + "&uuid="+userId;

        // 4択アンケート選択ログ送信
        accessInfo.callAccessLogApiWithParam("4\u629e\u30a2\u30f3\u30b1\u30fc\u30c8\u9078\u629e",id);

        intent.putExtra("INTENT_ACTION_EXTRA_URL", url );
        startActivity(intent);
    }

    /**
     * アプリイベントへ
     */
    void startAppEvent(){
        // Opens the event list without a url extra.
        Intent intent = new Intent(this, WebEventActivity.class);
        startActivity(intent);
    }

    /**
     * Without USER_ID it opens the event list; otherwise it passes the detail URL under the "url"
     * extra rather than INTENT_ACTION_EXTRA_URL.
     */
    void moveEventPage( String id ){
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        if( userId.isEmpty() ) {
            // ログイン無しでの場合はイベントを叩かずイベント一覧画面へ
            Intent intent = new Intent(this,WebEventActivity.class);
            startActivity(intent);
            return;
        }

        Intent intent = new Intent(this,WebEventActivity.class);
        // EVENT_DETAIL_PAGE is a format string taking the user id first and the event id second;
        // swapping the arguments swaps them in the URL.
        String url = String.format(SpAppURL.EVENT_DETAIL_PAGE, userId, id);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startCoupon(){
        Intent intent = new Intent(this, CouponActivity.class);
        startActivity(intent);
    }
    // メッセージ送信履歴
    void startMsgHistory() {
        Intent intent = new Intent(this,WebActivity.class);

        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        // An empty USER_ID still opens the page, with uuid left blank.
        String url = SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=" + userId;

        intent.putExtra("INTENT_ACTION_EXTRA_URL", url );
        intent.putExtra( "INTENT_ACTION_CLOSE_RETURN_FLAG", true );
        startActivity(intent);
    }

    /**
     * ポイントへ
     */
    void startPoint(){
        Intent intent = new Intent(this,WebPointActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        String user_name  = pref.getString( "POINT_USER_NAME" , "" );
        String url = SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + userId;
        // user_name is added only when non-empty: user "u1" with no name gives "?uuid=u1", with
        // name "a" gives "?uuid=u1&user_name=a".
        if(!"".equals(user_name))
            url += "&user_name=" + user_name;
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /*
 * スタンプラリーへ
 */
    void startStamprally(){
        // Passes the fixed top URL under the "url" extra.
        Intent intent = new Intent(this,WebStamprallyActivity.class);
        String url = SpAppURL.URL_STAMPRALLY_TOP;
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 天気詳細へ
     */
    void startHomeWeather(){
        final Intent intent = new Intent(this, MainActivity.class);
        // setFlags replaces any earlier flags with CLEAR_TOP alone; the target extra carries the
        // matching in-app URL to MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra( "target", "in-app://home_weather/");
        startActivity(intent);
    }

    /**
     * ウリンサへ
     */
    void startUliza(){
        // Same pattern as startHomeWeather, with its own target value.
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra( "target", "in-app://home_uliza/");
        startActivity(intent);

    }

    /**
     * 記録動画へ
     */
    void startYouTube(){
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra( "target", "in-app://home_youtube/");
        startActivity(intent);
    }
    /**
     * ガチャトップ
     */
    void startGachaTop(){

        Intent intent = new Intent(this,WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        String user_name  = pref.getString( "POINT_USER_NAME" , "" );
        // The user id is appended right after the URL_GACHA_TOP prefix; unlike startPoint,
        // "&user_name=" is added even when the name is empty.
        String url = SpAppURL.URL_GACHA_TOP+userId+"&user_name="+user_name;
        intent.putExtra("url", url);
        startActivity(intent);

    }
    /**
     * QRガチャ
     */
    void startQrGacha(){

        Intent intent = new Intent(this,QrGachaActivity.class);
        startActivity(intent);

    }
    /**
     * キーワードガチャ
     */
    void startKeywordGacha(){

        Intent intent = new Intent(this,WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        String user_name  = pref.getString( "POINT_USER_NAME" , "" );
        // Same URL shape as startGachaTop, built on URL_GACHA_INPUT_CODE.
        String url = SpAppURL.URL_GACHA_INPUT_CODE+userId+"&user_name="+user_name;
        intent.putExtra("url", url);
        startActivity(intent);

    }
    /**
     * ログインガチャ
     */
    void startLoginGacha(){

        Intent intent = new Intent(this,WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String userId  = pref.getString( "USER_ID" , "" );
        String user_name  = pref.getString( "POINT_USER_NAME" , "" );

        // Same URL shape again, built on URL_LOGIN_GACHA.
        String url = SpAppURL.URL_LOGIN_GACHA + userId+"&user_name="+user_name;
        intent.putExtra("url", url);
        startActivity(intent);

    }
    /**
     * Same message as showServerErrorDialog, but OK only dismisses and the screen stays open; the
     * caller shows the returned dialog.
     */
    AlertDialog createServerErrorDialog2() {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(R.string.msg_network_ng_2);
        bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return bld.create();
    }

    private void showMessageDialog( String message ){
        // Uses the framework AlertDialog rather than the androidx one used by the other dialogs;
        // OK only dismisses it.
        android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        bld.create().show();
    }
}
