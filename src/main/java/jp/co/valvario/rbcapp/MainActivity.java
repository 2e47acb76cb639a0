package jp.co.valvario.rbcapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import fragment.TopNewsFragment;
import fragment.TopNoaFragment;
import fragment.TopUlizaFragment;
import fragment.TopWeatherWebFragment;
import fragment.TopWebFragment;
import fragment.TopYouTubeFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.MySplashUtils;
import mylib.TopViewPager;
import mylib.ViewUtils;
import mylib.adapter.TopPageAdapter;
import mylib.view.FlipperLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shared by the callbacks below. mIsFirst splits the lifecycle into a deferred
 * phase and a live phase. The parallel ticker lists are replaced together on each successful
 * fetch. thumbCount, hashCount and thumbMap track a single round of thumbnail loading.
 */
public class MainActivity extends BaseAppCompatActivity {

    /**
     * A true value for this extra, or for the next one, is read once in onCreate and makes the
     * first focus callback open the feature tab or the live tab. After reading, both extras are
     * removed from the launch intent.
     */
    public static final String INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE = "is_youtube_live";
    public static final String INTENT_EXTRA_KEY_IS_ULIZA_LIVE = "is_uliza_live";
    static final String TAG = "MainActivity";
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final boolean DEBUG = false;
    /**
     * Given in dp and converted when the ticker is built. For example, at density 3.0 the width is
     * (int)(80 * 3.0 + 0.5) = 240 px.
     */
    private final int telopThumbWidth = 80; // ここはdpで定義
    private double doubleMaxHeightNewsTextArea = 100d;
    FirebaseAnalytics mAnalytics;
    /**
     * True until the first window-focus callback that finds the pager. While it is true, tryOpen
     * stores home-tab requests as flags instead of switching tabs.
     */
    private boolean mIsFirst = true;
    /**
     * Swallows the first idle scroll state, which the programmatic setCurrentItem on first focus
     * causes, so setSelectFragment is not run a second time for the same page. It is cleared early
     * when the start page is news: selecting the page already shown starts no scroll, so no idle
     * callback would arrive to consume it.
     */
    private boolean mIsFirstScroll = true;
    /**
     * Makes the first onResume skip the ticker and header refresh, because onCreate has just
     * started both fetches.
     */
    private Boolean firstSetInfo = true;
    private ViewFlipper flipperView;
    private float density;
    private DisplayMetrics displayMetrics;

    /**
     * Overwritten from the PUSH_CITY_CODE preference in onCreate and on each onResume. It is
     * appended to the header request URL and to the weather detail URL.
     */
    String mPushCityCode = "4720100"; // 那覇市
    private String mCurrentWeatherPoint;

    LinearLayout leftMenuLayout;
    LinearLayout bottomMenuLayout;
    View grayView;
    /**
     * Each visibility flag is set when its menu opens and cleared when it closes. The gray
     * overlay's touch handler reads them to decide which menu to close.
     */
    Boolean isLeftVisible = false;
    Boolean isBottomVisible = false;

    Boolean isYouTubeLive = false;
    Boolean isUlizaLive = false;
    /**
     * Empty unless tryOpen received a home_weather link before the first focus. When set, it
     * overrides the HOME_SLIDE preference for the starting tab.
     */
    private String push_slide_key = "";

    // お知らせ用
    private boolean isTelopSliding;
    /**
     * The five ticker lists are parallel and indexed by ticker item position. All of them are
     * rebuilt together from one response, and the interval list stores milliseconds.
     */
    private ArrayList<String> mInformationIdList;
    private ArrayList<String> mInformationTextList;
    private ArrayList<String> mInformationLinkList;
    private ArrayList<String> mInformationThumbList;
    private ArrayList<Long> mInformationIntervalList;
    /**
     * Built in initInformationFeature and fed every touch on the flipper, so that horizontal drags
     * flip items by hand.
     */
    private GestureDetector telopGesture;

    // お知らせテロップ
    private TextView telopTextView;
    /**
     * Attached only to the out-animation of a manual swipe. It blocks taps while the swipe runs
     * and then restores the default right-in / left-out pair used for automatic flipping.
     */
    private Animation.AnimationListener telopListener;
    /**
     * Kept in a field so that a ticker rebuild, and onDestroy, can detach the old listener before
     * or instead of adding a new one.
     */
    View.OnLayoutChangeListener telopChangeListener;

    /**
     * thumbCount is the number of ticker items with a thumbnail name. hashCount counts how many of
     * them have been resolved, either from the cache or by a finished download, whether that
     * download worked or not. When the two counts are equal, thumbMap is written out as the new
     * thumbnail cache.
     */
    private int thumbCount;
    private int hashCount;
    private Map<String, String> thumbMap;

    /**
     * These page indices must match the page order of TopPageAdapter. The casts in
     * setSelectFragment depend on the fragment type found at each index.
     */
    private final int TAB_NUM_NEWS = 0;
    private final int TAB_NUM_WEATHER = 1;
    private final int TAB_NUM_ULIZA = 2;
    private final int TAB_NUM_TOKUSYU = 3;
    private final int TAB_NUM_NOA = 4;
    private final int TAB_NUM_EVENT = 5;
    private final int TAB_NUM_GAME = 6;

    private String leftAdId = "";
    private String bottomAdId = "";

    private boolean hasLoadHeader = false;
    private boolean hasLoadTelop = false;

    private ArrayList<String[]> mCityList = new ArrayList<>();

    TabLayout.Tab selectedTab;

    int webViewTabNo1;
    int webViewTabNo2;
    int webViewTabNo3;
    int webViewTabNo4;
    int youtubeTabNo;

    TopPageAdapter topPageAdapter;
    TopViewPager topPager;
    TabLayout tabLayout;

    //Fragment表示用用の記載
    private String makeFragmentName(TopPageAdapter adapter, int viewId, int index) {
        // Rebuilds the tag that FragmentPagerAdapter gives to the page fragments it adds
        // ("android:switcher:" + container id + ":" + item id), so a page's fragment can be found
        // with findFragmentByTag. The lookup yields null for a page whose fragment has not been
        // created, and every caller checks for that.
        return "android:switcher:" + viewId + ":" + adapter.getItemId(index);
    }

    /**
     * Converts with the given context's display metrics and truncates the result. For example, 80
     * dp at density 2.0 gives 160 px, and 10.5 dp at density 1.5 gives 15 px.
     */
    public int dp2px(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * On the first focus with the pager present, picks the starting tab and then loads the ads.
     * Focus arrives after layout, so the pager and the ad containers have their real sizes by
     * then.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (mIsFirst) {
            if (topPager != null) {

                mIsFirst = false;
                // ウィザードから設定したデフォルト値から処理を言う
                SharedPreferences pref = SpAppPref.getPref(this);
                // The wizard-chosen key defaults to news. An unknown key leaves pagerItemIndex at
                // TAB_NUM_NEWS.
                String slideKey = pref.getString("HOME_SLIDE", "news");

                if (!push_slide_key.equals("")) { // プッシュ通知からの設定優先
                    slideKey = push_slide_key;
                }

                // Order of precedence: the live-tab flag first, then the feature-tab flag, then
                // the slide key. Each flag is cleared when it is used so that it does not select
                // the tab again later.
                int pagerItemIndex = TAB_NUM_NEWS;
                if (isUlizaLive) { // ウリジャからのリンクだったらウリジャを表示
                    pagerItemIndex = TAB_NUM_ULIZA;
                    isUlizaLive = false;
                } else if (isYouTubeLive) { //YouTubeをタップで開く
                    pagerItemIndex = TAB_NUM_TOKUSYU;
                    isYouTubeLive = false;
                } else {
                    if ("news".equals(slideKey)) { // DEFAULT
                        pagerItemIndex = TAB_NUM_NEWS;
                    } else if ("weather".equals(slideKey)) {
                        pagerItemIndex = TAB_NUM_WEATHER;
                    } else if ("uliza".equals(slideKey)) {
                        pagerItemIndex = TAB_NUM_ULIZA;
                    } else if ("tokusyu".equals(slideKey)) {
                        pagerItemIndex = TAB_NUM_TOKUSYU;
                    } else if ("noa".equals(slideKey)) {
                        pagerItemIndex = TAB_NUM_NOA;
                    } else if ("event".equals(slideKey)) {
                        pagerItemIndex = TAB_NUM_EVENT;
                    } else if ("game".equals(slideKey)) {
                        pagerItemIndex = TAB_NUM_GAME;
                    }
                }

                // A news start means setCurrentItem(0) on a pager already at page 0, which
                // produces no scroll callback. The guard is dropped now so the user's first real
                // swipe is not swallowed.
                if (pagerItemIndex == TAB_NUM_NEWS) {
                    mIsFirstScroll = false;
                }
                topPager.setCurrentItem(pagerItemIndex, true);

                // The custom tab views are set in onCreate, so getCustomView is not null here.
                // setSelectFragment repeats this selection as well.
                tabLayout.getTabAt(pagerItemIndex).getCustomView().setSelected(true);
                setSelectFragment(pagerItemIndex);

            }

            // admob
            loadAdMob();
        }
    }

    /**********
     * 表示するタブの切り替え
     **************/
    private void setSelectFragment(int index) {
        // Moves to the page, then stops playback in the feature and live fragments unless one of
        // them is the target. It then notifies the target fragment and sends a page-view log.
        // Every lookup may return null before a page is created, and in that case the step is
        // skipped without a log.
        topPager.setCurrentItem(index, true);
        tabLayout.getTabAt(index).getCustomView().setSelected(true);
        // 特集に該当するYouTubeFragmentを取ってくる
        String fragmentName = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_TOKUSYU);
        // This fragment is reused below when the feature tab itself is the target, which saves a
        // second lookup.
        TopYouTubeFragment youTubeFragment  =
                (TopYouTubeFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);
        // Empty branch: when the target is the feature tab, its video keeps playing. Every other
        // target stops it.
        if(index == TAB_NUM_TOKUSYU){
        }else{
            if(youTubeFragment  != null) {
                youTubeFragment.stopMovie();
            }
        }

        // ウリジャに開するUlizaFragmentを取って来る
        String ulizaFragmentName = makeFragmentName(topPageAdapter, topPager.getId(), TAB_NUM_ULIZA);
        TopUlizaFragment ulizaFragment  =
                (TopUlizaFragment) getSupportFragmentManager().findFragmentByTag(ulizaFragmentName);
        // The same rule applies to the live tab: its playback stops only when a different tab
        // becomes current.
        if(index == TAB_NUM_ULIZA){
        }else{
            if(ulizaFragment != null){
                ulizaFragment.stopMovie();
            }
        }
        // 開くFragmentを取って来る

        String selectedFragmentName = makeFragmentName(topPageAdapter, topPager.getId(), index);
        // Each branch casts to the fragment type used for that index. A page order in the adapter
        // that differs from the TAB_NUM constants would throw ClassCastException here.
        if (index == TAB_NUM_NEWS) {
            TopNewsFragment newsFragment =
                    (TopNewsFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentName);
            if (newsFragment != null) {
                newsFragment.selectedFragment();
                accessInfo.callAccessLogApi("ニューススライドを表示");
            }
        } else if (index == TAB_NUM_WEATHER) {
            TopWeatherWebFragment weatherWebFragment =
                    (TopWeatherWebFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentName);
            if (weatherWebFragment != null) {
                weatherWebFragment.selectedFragment();
                accessInfo.callAccessLogApi("天気スライドを表示");
            }
        } else if (index == TAB_NUM_ULIZA) {
            // Choosing the live tab in any way consumes a pending notification request, so the
            // next focus-driven start does not jump to it again.
            isUlizaLive = false; // ウリジャを開く場合は一旦通知から開いたのだがクリアにさせる

            TopUlizaFragment ulizaFragment2 =
                    (TopUlizaFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentName);
            if (ulizaFragment2 != null) {
                ulizaFragment2.selectedFragment();
                accessInfo.callAccessLogApi("RT配信スライドを表示");
            }
        } else if (index == TAB_NUM_TOKUSYU) {
            // Same as for the live tab: opening the feature tab clears any pending request to open
            // it.
            isYouTubeLive = false; // 特集を開く場合は、一旦通知から開いたのだがクリアにさせる

            if (youTubeFragment != null) {
                youTubeFragment.selectedFragment();
                accessInfo.callAccessLogApi("特集スライドを表示");
            }
        } else if (index == TAB_NUM_NOA) {
            TopNoaFragment noaFragment = (TopNoaFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentName);
            if (noaFragment != null) {
                noaFragment.selectedFragment();
                accessInfo.callAccessLogApi("NOAスライドを表示");
            }
        } else if (index == TAB_NUM_EVENT) {
            // The event page and the game page both use TopWebFragment and differ only in the log
            // text.
            TopWebFragment web = (TopWebFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentName);
            if (web != null) {
                web.selectedFragment();
                accessInfo.callAccessLogApi("イベントスライドを表示");
            }
        } else if (index == TAB_NUM_GAME) {
            TopWebFragment web = (TopWebFragment) getSupportFragmentManager().findFragmentByTag(selectedFragmentName);
            if (web != null) {
                web.selectedFragment();
                accessInfo.callAccessLogApi("ゲームスライドを表示");
            }
        }
    }

    /**
     * Lets the page fragments send access logs through this activity's accessInfo. This overload
     * sends only an action name, and the next one adds a label.
     */
    public void callAccessLogFromFragment(String action) {
        accessInfo.callAccessLogApi(action);
    }

    public void callAccessLogFromFragment(String action, String label) {
        accessInfo.callAccessLogApiWithParam(action, label);
    }

    /**
     * Loads the header strip at most once per three minutes, but only after this activity instance
     * has loaded it once. For example, if the saved time is 12:00:00, a call at 12:02:30 compares
     * against 11:59:30 and returns, while a call at 12:03:30 fetches again. A new activity
     * instance always fetches, because hasLoadHeader starts false.
     */
    private void checkHeaderLink() {
        final SharedPreferences sp = SpAppPref.getPref(this);
        if (hasLoadHeader) {
            Long lngDate = sp.getLong("GetLinkButtonDate", 0);
            if (lngDate != 0) {
                Date getDate = new Date(lngDate);
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                cal.add(Calendar.MINUTE, -3); // 3分以内に取得済みなら再取得しない

                Date threeMinutesAgo = cal.getTime();
                if (getDate.after(threeMinutesAgo)) {
                    return;
                }
            }
        }

        // The request is WEATHER_GET_DATA followed by the city code. An IOException is logged and
        // turns into a null result, which onPostExecute shows as the plain title image.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String string = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(SpAppURL.WEATHER_GET_DATA);
                    sb.append(mPushCityCode);

                    HttpManager manager = new HttpManager();
                    string = manager.doGet(sb.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return string;
            }

            @Override
            protected void onPostExecute(String string) {
                // Avoids touching the views of an activity that is closing.
                if (isFinishing()) {
                    return;
                }

                // The timestamp is stored before the null check, so a failed request also holds
                // off another attempt for three minutes.
                hasLoadHeader = true;
                Date now = new Date();
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("GetLinkButtonDate", now.getTime());
                edit.apply();

                ImageView imgTitle = findViewById(R.id.header_title);

                final TextView txtLink = findViewById(R.id.header_link);

                if (string == null) {
                    txtLink.setVisibility(View.GONE);
                    imgTitle.setVisibility(View.VISIBLE);
                    return;
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(string);

                    // Missing flags default to "0" and missing texts default to an empty string,
                    // so an absent key counts as no warning.
                    final String is_special = JSONUtils.optString(json, "is_special", "0");
                    final String is_warning = JSONUtils.optString(json, "is_warning", "0");
                    final String app_wind_string = JSONUtils.optString(json, "app_wind_string", "");
                    final String alarm_text = JSONUtils.optString(json, "alarm_text", "");
                    final String special_alarm_text = JSONUtils.optString(json, "special_alarm_text", "");

                    final String app_is_special_wind = JSONUtils.optString(json, "app_is_special_wind", "0");
                    // yyyy-MM-dd HH:mm:ss
                    final String app_wind_date = JSONUtils.optString(json, "app_wind_date", "1970-01-01 00:00:00");

                    // No wind text and no alarm texts means no warning to show. The strip then
                    // shows the server-configured button, or the title image.
                    if (app_wind_string.equals("") && alarm_text.equals("") && special_alarm_text.equals("")) {

                        switchEmergeBtn(json);
                        return;
                    }
                    // Checks run in a fixed priority order: the is_special flag, the is_warning
                    // flag, a special-alarm text, an alarm text, and finally a recent wind notice.
                    // The first match wins.
                    if (is_special.equals("1")) {   // 記録的短時間大雨情報
                        txtLink.setText(app_wind_string);
                        txtLink.setTextColor(Color.WHITE);
                        txtLink.setBackgroundColor(Color.rgb(108, 0, 140));
                    } else if (is_warning.equals("1")) {    // 大雨・洪水・暴風雪警報の1時間以内の予測
                        txtLink.setText(app_wind_string);
                        txtLink.setTextColor(Color.WHITE);
                        txtLink.setBackgroundColor(Color.rgb(255, 40, 0));
                    } else if (!"".equals(special_alarm_text)) {    // 特別警報
                        txtLink.setText("特別警報 発表");
                        txtLink.setTextColor(Color.WHITE);
                        txtLink.setBackgroundColor(Color.rgb(108, 0, 140));
                    } else if (!"".equals(alarm_text)) {            // 警報
                        txtLink.setText("警報 発表");
                        txtLink.setTextColor(Color.WHITE);
                        txtLink.setBackgroundColor(Color.rgb(255, 40, 0));
                    } else {
                        // Parses with the device's default locale and time zone. A date that
                        // cannot be parsed hides the warning and falls back to the button.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date averageWindDate;
                        try {
                            averageWindDate = simpleDateFormat.parse(app_wind_date);
                        } catch (ParseException e) {
                            txtLink.setText("");
                            txtLink.setBackground(null);
                            txtLink.setVisibility(View.GONE);
                            switchEmergeBtn(json);
                            return;
                        }
                        // Shows the wind notice only if its time is within the last six hours.
                        // With the current time at 15:00, a notice from 10:00 is shown and one
                        // from 08:59 falls through to the button. The default date of 1970 always
                        // falls through.
                        Calendar calendar6 = Calendar.getInstance();
                        calendar6.add(Calendar.HOUR, -6); // 6時間以上経過しているなら表示しない
                        if (averageWindDate.after(calendar6.getTime())) {
                            txtLink.setText(app_wind_string);
                            if (app_is_special_wind.equals("1")) { // 記録的短時間大雨
                                txtLink.setTextColor(Color.rgb(108, 0, 140));
                                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.state_special_frame, null);
                                txtLink.setBackground(drawable);
                            } else {
                                txtLink.setTextColor(Color.rgb(255, 40, 0));
                                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.state_warning_frame, null);
                                txtLink.setBackground(drawable);
                            }

                        } else {
                            // 表示しない
                            switchEmergeBtn(json);
                            return;
                        }
                    }

                    // Reached only when one of the warning branches has styled the strip. Fallback
                    // paths return earlier through switchEmergeBtn.
                    imgTitle.setVisibility(View.GONE);
                    txtLink.setVisibility(View.VISIBLE);

                    // Logs the tap and opens the weather detail page for the city code current at
                    // the time of the tap.
                    txtLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accessInfo.callAccessLogApiWithParam("トップリンクボタン", "weather_info");
                            Bundle bundle = new Bundle();
                            bundle.putString("url", "weather_info");
                            mAnalytics.logEvent("rbc_header_button", bundle);
                            startWeather();
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    txtLink.setVisibility(View.GONE);
                    imgTitle.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the header strip from btn_text, btn_color, btn_bg_color and link_url. A missing
     * btn_text throws JSONException, and the catch shows the title image, as it does for an empty
     * text. The colors default to the values given here when their keys are absent.
     */
    void switchEmergeBtn(JSONObject json) {

        ImageView imgTitle = findViewById(R.id.header_title);
        final TextView txtLink = findViewById(R.id.header_link);
        try {
            String btn_text = json.getString("btn_text");
            String btn_text_color = JSONUtils.optString(json, "btn_color", "#ffffff");
            String btn_bg_color = JSONUtils.optString(json, "btn_bg_color", "#1868a6");
            final String link_url = JSONUtils.optString(json, "link_url", "");

            if ("".equals(btn_text)) {
                txtLink.setVisibility(View.GONE);
                imgTitle.setVisibility(View.VISIBLE);
            } else {
                txtLink.setText(btn_text);
                txtLink.setTextColor(Color.parseColor(btn_text_color));
                txtLink.setBackgroundColor(Color.parseColor(btn_bg_color));

                txtLink.setVisibility(View.VISIBLE);

                // Tapping logs the action and opens the link through tryOpen. An empty link_url
                // makes the button show but do nothing.
                txtLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (link_url == null || link_url.isEmpty()) {
                            // 何もしない
                        } else {
                            accessInfo.callAccessLogApiWithParam("トップリンクボタン", link_url);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", link_url);
                            mAnalytics.logEvent("rbc_header_button", bundle);
                            tryOpen(link_url);
                        }
                    }
                });
                imgTitle.setVisibility(View.GONE);
                txtLink.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            txtLink.setVisibility(View.GONE);
            imgTitle.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the content view must exist before the findViewById calls, and the
        // flipper must be found before initInformationFeature adds views to it. The city code is
        // read before checkHeaderLink builds its URL.
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        ViewUtils.setEdgePaddingFor35(this);

        // Notification channels exist only from API 26. The old channel id is deleted and the new
        // one is created if it is missing, so repeated launches leave exactly one channel and its
        // user settings are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            String channelId = getString(R.string.channel_id_old);
            if (notificationManager.getNotificationChannel(channelId) != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }

            channelId = getString(R.string.channel_id_new);
            if (notificationManager.getNotificationChannel(channelId) == null) {
                String channelName = getString(R.string.channel_name);
                String channelDescription = getString(R.string.channel_description);
                //IMPORTANCE_LOW => ステータスバーに表示されない & 通知音も鳴らない
                //IMPORTANCE_DEFAULT => ステータスバーに表示される & 通知音が鳴る
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Obtain the FirebaseAnalytics instance.
        mAnalytics = FirebaseAnalytics.getInstance(this);
        // The density is used to turn the ad containers' pixel sizes into dp and to size the
        // ticker thumbnails.
        this.density = getResources().getDisplayMetrics().density;

        // scaledDensity from these metrics sets the ticker text padding: about 10 sp on the left
        // and 5 sp on the right.
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);

        this.flipperView = findViewById(R.id.flipper);

        // メニュー
        leftMenuLayout = findViewById(R.id.leftLayout);
        bottomMenuLayout = findViewById(R.id.bottomLayout);
        // Consumes every touch on the menu bodies so that taps on blank areas of a menu do not
        // fall through to the gray overlay and close it.
        View.OnTouchListener onleftAndBottomTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        findViewById(R.id.leftMain).setOnTouchListener(onleftAndBottomTouch);
        findViewById(R.id.bottomMain).setOnTouchListener(onleftAndBottomTouch);

        grayView = findViewById(R.id.grayView);
        // While it is visible, the overlay consumes all touches so the pager behind it does not
        // react. Any touch closes the open menu, checking the left menu first.
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isLeftVisible || isBottomVisible) {
                    if (isLeftVisible) {
                        closeLeftMenu(true);
                    } else {
                        closeBottomMenu(true);
                    }
                }
                return true;
            }
        });
        setLeftMenuEvent();
        setBottomMenuEvent();

        // ホームタブ(pagerview)
        topPager = findViewById(R.id.mainPager);
        topPageAdapter = new TopPageAdapter(getSupportFragmentManager());
        topPager.setAdapter(topPageAdapter);
        // A limit of 6 keeps all seven pages alive at once, so setSelectFragment can find the
        // fragment for any tab once it has been created.
        topPager.setOffscreenPageLimit(6);
        tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager makes one tab per adapter page, so the custom views below can only be
        // set after this call.
        tabLayout.setupWithViewPager(topPager);

        // 7タブ分設定
        tabLayout.getTabAt(TAB_NUM_NEWS).setCustomView(R.layout.top_tab);             //ニュース
        tabLayout.getTabAt(TAB_NUM_WEATHER).setCustomView(R.layout.top_tab);          //天気
        tabLayout.getTabAt(TAB_NUM_ULIZA).setCustomView(R.layout.top_tab);            //ウリジャ
        tabLayout.getTabAt(TAB_NUM_TOKUSYU).setCustomView(R.layout.top_tab);          //特集
        tabLayout.getTabAt(TAB_NUM_NOA).setCustomView(R.layout.top_tab);              //Noa
        tabLayout.getTabAt(TAB_NUM_EVENT).setCustomView(R.layout.top_tab);            //イベント
        tabLayout.getTabAt(TAB_NUM_GAME).setCustomView(R.layout.top_tab);             //ゲーム

        topPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Each swipe or tab tap settles in the idle state, which then drives
                // setSelectFragment for the page that is now current.
                if (state == ViewPager.SCROLL_STATE_IDLE) { // 移動完了
                    if (mIsFirstScroll) {
                        mIsFirstScroll = false;
                        return;
                    }

                    int index = topPager.getCurrentItem();
                    setSelectFragment(index);
                }
            }
        });
        //設定ボタン
        findViewById(R.id.ic_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                accessInfo.callAccessLogApi("設定");
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        //お知らせボタン
        findViewById(R.id.mainOshirase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                accessInfo.callAccessLogApi("お知らせバッジ");
                // Hides the badge right away. onResume fetches the count again when the user
                // returns.
                findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
                Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab_mode", "info");
                MainActivity.this.startActivity(intent);
            }
        });


        // メニューボタン
        findViewById(R.id.homeBottomButton1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アニメーション
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);

                // アニメーションの設定
                anim.setDuration(300);
                anim.setRepeatCount(0);
                anim.setFillAfter(false);
                // アニメーション開始
                leftMenuLayout.startAnimation(anim);

                AlphaAnimation anim2 = new AlphaAnimation(0, 1);

                // アニメーションの設定
                anim2.setDuration(300);
                anim2.setFillAfter(false);
                // アニメーション開始
                grayView.startAnimation(anim2);
                grayView.setVisibility(View.VISIBLE);
                leftMenuLayout.setVisibility(View.VISIBLE);
                isLeftVisible = true;

                // An ad display is logged only when an ad id is known. An empty id skips both
                // logs.
                if (!"".equals(leftAdId)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", leftAdId);
                    mAnalytics.logEvent("rbc_ad_disp", bundle);
                    accessInfo.callAccessLogApiWithParam("広告表示", leftAdId);
                }
            }
        });
        findViewById(R.id.slideBackLeftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftMenu(true);
            }
        });


        findViewById(R.id.homeBottomButton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アニメーション
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0);

                // アニメーションの設定
                anim.setDuration(300);
                anim.setRepeatCount(0);
                anim.setFillAfter(false);
                // アニメーション開始
                bottomMenuLayout.startAnimation(anim);

                AlphaAnimation anim2 = new AlphaAnimation(0, 1);

                // アニメーションの設定
                anim2.setDuration(300);
                anim2.setFillAfter(false);
                // アニメーション開始
                grayView.startAnimation(anim2);
                grayView.setVisibility(View.VISIBLE);
                bottomMenuLayout.setVisibility(View.VISIBLE);
                isBottomVisible = true;

                if (!"".equals(bottomAdId)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", bottomAdId);
                    mAnalytics.logEvent("rbc_ad_disp", bundle);
                    accessInfo.callAccessLogApiWithParam("広告表示", bottomAdId);
                }
            }
        });
        findViewById(R.id.slideBackBottomBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBottomMenu(true);
            }
        });


        // スクープ投稿ボタン
        findViewById(R.id.homeBottomButton3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_scoop_center", params);
                accessInfo.callAccessLogApi("スクープ投稿");
                // Opens the submission screen, as the left menu's first button does, but with its
                // own analytics event name.
                startMovie(); // ContributionProgramActivity
            }
        });
        // Youtubeのボタン
        findViewById(R.id.homeBottomButton4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_youtube", params);
                accessInfo.callAccessLogApi("XTV公式チャンネル");
                // Opens a link list screen, with the YOUTUBE_INFO URL and a view name passed as
                // extras.
                Intent intent = new Intent(MainActivity.this, WebListActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_VIEW_NAME", "XTV公式チャンネルリンク");
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.YOUTUBE_INFO);
                MainActivity.this.startActivity(intent);
            }
        });


        // テロップ
        this.isTelopSliding = false;
        initInformationFeature();

        // 受信した天気の地域、初期は那覇市
        SharedPreferences pref = SpAppPref.getPref(this);
        // Read before checkHeaderLink, because the header request URL ends with this city code.
        mPushCityCode = pref.getString("PUSH_CITY_CODE", "4720100");

        // 天気リンク
        checkHeaderLink();

        // Only a fresh start reads the launch extras. A recreated activity with saved state skips
        // them, so a notification is not acted on twice.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);

                // The live flags read here are consumed on first focus. tryOpen below can also set
                // them, because mIsFirst is still true at this point.
                isYouTubeLive = intent.getBooleanExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE, false);
                isUlizaLive = intent.getBooleanExtra(INTENT_EXTRA_KEY_IS_ULIZA_LIVE, false);

                if (target != null) {
                    checkPushNotification(intent);
                }

                // Removing the two extras keeps later reads of getIntent() from seeing them.
                intent.removeExtra(INTENT_EXTRA_KEY_IS_YOUTUBE_LIVE);
                intent.removeExtra(INTENT_EXTRA_KEY_IS_ULIZA_LIVE);
            }
        }
    }

    /**
     * With use true, the menu slides out over 300 ms while the overlay fades over 500 ms, and its
     * state is cleared at once. With false, the menu and overlay are hidden after a 1000 ms delay
     * without animation. Every call in the shown code passes true.
     */
    private void closeLeftMenu(Boolean use) {
        if (use) {
            // アニメーション
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);

            // アニメーションの設定
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);
            // アニメーション開始
            leftMenuLayout.startAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(1, 0);

            // アニメーションの設定
            anim2.setDuration(500);
            anim2.setFillAfter(false);
            // アニメーション開始
            grayView.startAnimation(anim2);
            grayView.setVisibility(View.GONE);
            leftMenuLayout.setVisibility(View.GONE);
            isLeftVisible = false;
        } else {        // 非同期で消す
            // A Handler built with no arguments on the main thread posts to the main looper, so
            // the delayed hide runs on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    leftMenuLayout.setVisibility(View.GONE);
                    isLeftVisible = false;
                }
            }, 1000);
        }
    }

    /**
     * Mirror of closeLeftMenu for the bottom menu: it slides down by one full height, or hides
     * after a delay when use is false.
     */
    private void closeBottomMenu(Boolean use) {
        if (use) {
            // アニメーション
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1);
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setFillAfter(false);
            bottomMenuLayout.startAnimation(anim);

            AlphaAnimation anim2 = new AlphaAnimation(1, 0);
            // アニメーションの設定
            anim2.setDuration(500);
            anim2.setFillAfter(false);
            // アニメーション開始
            grayView.startAnimation(anim2);
            grayView.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            isBottomVisible = false;
        } else {        // 非同期で消す
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grayView.setVisibility(View.GONE);
                    bottomMenuLayout.setVisibility(View.GONE);
                    isBottomVisible = false;
                }
            }, 1000);
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
            checkPushNotification(intent);
        }
    }

    private void checkPushNotification(Intent intent) {
        // The target string is routed exactly like any other in-app or external link.
        String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        tryOpen(target);
    }

    /**
     * Puts a three-line blank placeholder into the flipper so the ticker keeps its height until
     * data arrives. It then builds the swipe listener and gesture detector and starts the first
     * fetch.
     */
    private void initInformationFeature() {

        this.telopTextView = new TextView(this);
        telopTextView.setPadding((int) (displayMetrics.scaledDensity * 10), 0, (int) (displayMetrics.scaledDensity * 5), 0);
        // データ取得前の仮表示
        telopTextView.setText("\n\n\n");
        telopTextView.setMinLines(3);
        telopTextView.setMaxLines(3);
        flipperView.addView(telopTextView);

        //アニメーションによるスライド中制御用のリスナー
        this.telopListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //手動でのスライド中は、タップをはじく
                isTelopSliding = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isTelopSliding = false;
                //戻す
                flipperView.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in));
                flipperView.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        //スクロールの処理のためにジェスチャーを定義
        this.telopGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                //スライド中の場合は何もしない
                if (!isTelopSliding) {
                    //表示が1つしかない場合は何もしない
                    if (mInformationTextList.size() > 1) {
                        //20px以下はブレと判断
                        if (Math.abs(distanceX) > 20) {
                            //スライドを開始
                            flipperView.stopFlipping();

                            if (distanceX > 0) {
                                Animation inAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_in);
                                inAnimation.setFillBefore(true);
                                flipperView.setInAnimation(inAnimation);
                                Animation outAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_out);
                                outAnimation.setFillBefore(true);
                                outAnimation.setAnimationListener(telopListener);
                                flipperView.setOutAnimation(outAnimation);
                                flipperView.showNext();
                            } else {
                                Animation inAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_left_in);
                                inAnimation.setFillBefore(true);
                                flipperView.setInAnimation(inAnimation);
                                Animation outAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.telop_right_out);
                                outAnimation.setFillBefore(true);
                                outAnimation.setAnimationListener(telopListener);
                                flipperView.setOutAnimation(outAnimation);
                                flipperView.showPrevious();
                            }

                            //自動スライドを再開
                            flipperView.startFlipping();

                        }
                    }
                }

                //対処済ということで、画面全体の反応を奪う
                return true;
            }

            // Returning false on the down event leaves the flipper's own touch handling in play,
            // so a plain tap still reaches its click listener.
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            // Flings are consumed but do nothing. Only onScroll moves the ticker.
            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });
        // The first fetch passes true so that the rebuild removes only the placeholder view.
        getTelopData(true);
    }

    /**
     * Fetches the ticker list at most once per ten minutes after a load in this instance. For
     * example, with the saved time at 09:00, a call at 09:07 only restarts flipping, which onPause
     * stopped, while a call at 09:11 fetches again. isFirstLoad chooses how the old views are
     * removed when the list is rebuilt.
     */
    private void getTelopData(final boolean isFirstLoad) {
        final SharedPreferences sp = SpAppPref.getPref(this);
        if (hasLoadTelop) {
            Long lngDate = sp.getLong("GetTelopDate", 0);
            if (lngDate != 0) {
                Date getDate = new Date(lngDate);
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                cal.add(Calendar.MINUTE, -10); // 10分以内に取得済みなら再取得しない
                Date tenMinutesAgo = cal.getTime();
                if (getDate.after(tenMinutesAgo)) {
                    if (mInformationTextList != null && mInformationTextList.size() > 1) { // 2つ以上の時はスライド
                        flipperView.setAutoStart(true);
                        flipperView.startFlipping();
                    }
                    return;
                }
            }
        }

        // The counters and the map are reset for this round. A cache write then holds only
        // thumbnails named in this response.
        this.thumbCount = 0; // サムネイルの数
        this.hashCount = 0; // サムネイルから値を設定した数
        // Downloads add to it on background threads while the main thread adds cached ones.
        this.thumbMap = Collections.synchronizedMap(new HashMap<String, String>());

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String string = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(SpAppURL.INFO_MSG_GET_LIST);
                    HttpManager manager = new HttpManager();
                    string = manager.doGet(sb.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return string;
            }

            @Override
            protected void onPostExecute(String string) {
                // On failure nothing is stored, so the next call tries again without waiting ten
                // minutes, and the ticker keeps what it showed before.
                if (string == null) {
                    return;
                }

                hasLoadTelop = true;
                Date now = new Date();
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("GetTelopDate", now.getTime());
                edit.apply();

                try {
                    JSONArray jsonArray = new JSONArray(string);

                    // New list objects replace the old ones. The click and layout listeners read
                    // these fields at event time, so they always see the latest lists.
                    mInformationIdList = new ArrayList<String>();
                    mInformationTextList = new ArrayList<String>();
                    mInformationLinkList = new ArrayList<String>();
                    mInformationThumbList = new ArrayList<String>();
                    mInformationIntervalList = new ArrayList<Long>();

                    SharedPreferences sharedPreferences = getSharedPreferences("ThumbData", MODE_PRIVATE);
                    final SharedPreferences.Editor thumbDataEdit = sharedPreferences.edit();

                    // The cache maps thumbnail file names to Base64 PNG strings. The default value
                    // parses as a JSON object, so a first run finds no cached images and downloads
                    // them.
                    String jsonThumbStr = sharedPreferences.getString("ThumbJSON", "{\"\":\"\"}");
                    JSONObject jsonThumbData = new JSONObject(jsonThumbStr);

                    // Each element must be an object. The message, link, id and thumbnail name go
                    // into the matching lists, and the interval arrives in seconds. For example,
                    // itvl 8 becomes 8000 ms, and a missing itvl gives 5000 ms.
                    int MAX_LINE = jsonArray.length();

                    for (int i = 0; i < MAX_LINE; i++) {
                        JSONObject item = (JSONObject) jsonArray.get(i);

                        mInformationIdList.add(JSONUtils.optString(item, "info_id"));
                        mInformationTextList.add(JSONUtils.optString(item, "message"));
                        mInformationLinkList.add(JSONUtils.optString(item, "link_url"));

                        String thumb_file = JSONUtils.optString(item, "thumb_file");
                        mInformationThumbList.add(thumb_file);
                        mInformationIntervalList.add(JSONUtils.optLong(item, "itvl", 5) * 1000);

                        // thumbCount is the target that hashCount must reach before the rebuilt
                        // cache is written.
                        if (!StringUtils.isEmptyTrm(thumb_file)) {
                            MainActivity.this.thumbCount++;
                        }
                    }

                    // The views are rebuilt only for a non-empty list. An empty result keeps the
                    // previous items on screen. The first load removes just the placeholder, and a
                    // refresh removes every view and detaches the old layout listener, because a
                    // new one is added below.
                    if (mInformationTextList.size() > 0) {
                        if (isFirstLoad) {
                            flipperView.removeView(telopTextView);
                        } else {
                            flipperView.removeAllViews();
                            if (telopChangeListener != null) {
                                flipperView.removeOnLayoutChangeListener(telopChangeListener);
                            }
                        }

                        int pixels = (int) (telopThumbWidth * density + 0.5);
                        for (int i = 0; i < mInformationTextList.size(); i++) {
                            FlipperLayout flipperLayout = new FlipperLayout(MainActivity.this);
                            flipperLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                            String thumb_file = mInformationThumbList.get(i);
                            ImageView imageView = new ImageView(MainActivity.this);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(pixels, LinearLayout.LayoutParams.MATCH_PARENT));
                            // An item with no thumbnail still gets an empty image slot of the same
                            // width, so every item's text starts at the same x.
                            if (thumb_file == null || thumb_file.isEmpty()) {
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                // On a cache hit, the Base64 string is decoded to a bitmap at once
                                // and copied into thumbMap. On a miss, the file is downloaded and
                                // the download adds it to the map.
                                String photo = jsonThumbData.optString(thumb_file);
                                if (!photo.isEmpty()) { // hash済
                                    byte[] decodedBytes = Base64.decode(photo, 0);
                                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                                    imageView.setImageBitmap(decodedBitmap);

                                    thumbMap.put(thumb_file, photo);
                                    MainActivity.this.hashCount++;
                                    // The cache is written by whichever step resolves the last
                                    // thumbnail. For example, with three thumbnails of which two
                                    // are cached, the loop takes hashCount to 2 and the download's
                                    // callback takes it to 3 and writes. If all three are cached,
                                    // the loop writes.
                                    if (MainActivity.this.hashCount == MainActivity.this.thumbCount) { // hash値の書き出し
                                        String json2 = new Gson().toJson(thumbMap);
                                        thumbDataEdit.putString("ThumbJSON", json2);
                                        thumbDataEdit.apply();
                                    }
                                } else { // 未ハッシュ値
                                    loadThumbImage(imageView, thumb_file);
                                }
                            }
                            flipperLayout.addView(imageView);

                            TextView textView = new TextView(MainActivity.this);
                            textView.setPadding((int) (displayMetrics.scaledDensity * 10), 0, (int) (displayMetrics.scaledDensity * 5), 0);
                            textView.setTypeface(Typeface.DEFAULT_BOLD);
                            textView.setText(mInformationTextList.get(i));
                            textView.setTextColor(Color.BLACK);
                            textView.setMinLines(3);
                            textView.setMaxLines(3);
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            flipperLayout.addView(textView);

                            // Hands the item's own display time in milliseconds to its
                            // FlipperLayout.
                            flipperLayout.setMSpecialInterval(mInformationIntervalList.get(i));
                            flipperView.addView(flipperLayout);
                            // The tag holds the item's index, which the layout listener uses to
                            // log the item being shown. Views without a tag are skipped there.
                            flipperLayout.setTag(i);
                        }

                        // Automatic flipping runs only when there are at least two items. A single
                        // item stays still.
                        if (mInformationTextList.size() > 1) {
                            flipperView.setAutoStart(true);
                            flipperView.startFlipping();
                        } else {
                            flipperView.setAutoStart(false);
                            flipperView.stopFlipping();
                        }

                        flipperView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewUtils.protect(v);

                                // A later refresh with an empty list keeps these views but
                                // empties the lists, and then a tap opens nothing.
                                if (!isTelopSliding && !mInformationLinkList.isEmpty()) {
                                    // The modulo keeps the index inside the current list even if
                                    // the flipper holds more children than the list, as can happen
                                    // after the list changes size.
                                    int index = flipperView.getDisplayedChild() % mInformationLinkList.size();
                                    if (index >= 0 && index < mInformationLinkList.size()) {
                                        String link = mInformationLinkList.get(index);
                                        String id = mInformationIdList.get(index);
                                        openLinkFromTelop(link, id);
                                    }
                                }
                            }
                        });
                        // Runs after each layout pass of the flipper and logs the item currently
                        // shown, to analytics and to the access log.
                        telopChangeListener = new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(
                                    View view, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                Object tag = flipperView.getCurrentView().getTag();
                                if (tag == null) {
                                    return;
                                }
                                int index = (int) tag;

                                if (mInformationIdList.size() <= index) { //結果数が変わった場合の、存在しないindex対策
                                    return;
                                }

                                String id = mInformationIdList.get(index);
                                String url = mInformationLinkList.get(index);
                                Bundle params = new Bundle();
                                params.putString("id", id);
                                params.putString("url", url);
                                mAnalytics.logEvent("rbc_telop_disp", params);
                                accessInfo.callAccessLogApiWithParam("お知らせテロップを表示", id);
                            }
                        };
                        flipperView.addOnLayoutChangeListener(telopChangeListener);
                    }
                    // The touch listener is attached even when the list is empty, because the
                    // lists exist once the response has parsed.
                    flipperView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return telopGesture.onTouchEvent(motionEvent);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the ticker tap to analytics and to the access log, then routes the link. An empty link
     * does nothing and logs nothing.
     */
    private void openLinkFromTelop(String link, String id) {

        if (link == null || link.isEmpty()) {
            // 何もしない
        } else {
            Bundle params = new Bundle();
            params.putString("id", id);
            params.putString("url", link);
            mAnalytics.logEvent("rbc_telop", params);
            accessInfo.callAccessLogApiWithParam("お知らせテロップ", id);
            tryOpen(link);
        }
    }

    private void tryOpen(String link) {
        if (link == null || link.isEmpty()) {
            // 何もしない
        } else if (link.startsWith("in-app://")) {
            if (link.startsWith("in-app://web/")) {
                String url = link.substring(13);
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                startActivity(intent);
            } else if (link.startsWith("in-app://home_weather/")) {
                // Before first focus this only records the wish, because the pager has no settled
                // page yet.
                if (mIsFirst) {
                    push_slide_key = "weather";
                } else {
                    topPager.setCurrentItem(TAB_NUM_WEATHER, true);
                    setSelectFragment(TAB_NUM_WEATHER);
                }
            } else if (link.startsWith("in-app://home_uliza/")) {
                if (mIsFirst) {
                    isUlizaLive = true;
                } else {
                    topPager.setCurrentItem(TAB_NUM_ULIZA, true);
                    setSelectFragment(TAB_NUM_ULIZA);
                }
            } else if (link.startsWith("in-app://home_youtube/")) {
                if (mIsFirst) {
                    isYouTubeLive = true;
                } else {
                    topPager.setCurrentItem(TAB_NUM_TOKUSYU, true);
                    setSelectFragment(TAB_NUM_TOKUSYU);
                }
            } else if (link.startsWith("in-app://movie/")) {
                startMovie();
            } else if (link.startsWith("in-app://message/")) {
                startMessage();
            } else if (link.startsWith("in-app://prize/")) {
                String pid = link.substring(15);
                if (pid.isEmpty() == true) {
                    startPrize();
                } else {
                    movePrizePage(pid);
                }
            } else if (link.startsWith("in-app://ticket/")) {
                startPrizeLottery();
            } else if (link.startsWith("in-app://enquete/")) {
                String pid = link.substring(17);
                if (pid.isEmpty() == true) {

                } else {
                    moveEnquetePage(pid);
                }
            } else if (link.startsWith("in-app://news/")) {
                startNews();
            } else if (link.startsWith("in-app://weather_okinawa/")) {
                startWeatherOkinawa();
            } else if (link.startsWith("in-app://traffic/")) {
                startTraffic();
            } else if (link.startsWith("in-app://viewing/")) { // 現在は使用しない
            } else if (link.startsWith("in-app://sns/")) {
                startSNS();
            } else if (link.startsWith("in-app://weather/")) { // アプリ内だと、地域別の天気も表示される
                startWeather();
            } else if (link.startsWith("in-app://l_alert/")) {
                Intent webIntent = new Intent(this, WebActivity.class);
                webIntent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.L_ALERT);
                startActivity(webIntent);
            } else if (link.startsWith("in-app://history/")) { // 通知履歴
                startActivity(new Intent(this, NotificationHistoryActivity.class));
            } else if (link.startsWith("in-app://information/")) { // お知らせ履歴
                Intent intent = new Intent(this, NotificationHistoryActivity.class);
                intent.putExtra("tab_mode", "info");
                startActivity(intent);

            } else if (link.startsWith("in-app://app_event/")) { // イベント一覧
                String eventId = link.substring(19);
                if (eventId.isEmpty()) {
                    startAppEvent();
                } else {
                    moveEventPage(eventId);
                }
            } else if (link.startsWith("in-app://coupon/")) {
                startCoupon();
            } else if (link.startsWith("in-app://msg_history/")) {
                startMsgHistory();
            } else if (link.startsWith("in-app://point/")) { // ポイントマイページへ移動
                startPoint();
            } else if (link.startsWith("in-app://stamprally/")) {
                startStamprally();
            } else if (link.startsWith("in-app://gacha_top/")) {
                startGachaTop();
            } else if (link.startsWith("in-app://qr_gacha/")) {
                startQrGacha();
            } else if (link.startsWith("in-app://keyword_gacha/")) {
                startKeywordGacha();
            } else if (link.startsWith("in-app://login_gacha/")) {
                startLoginGacha();
            } else if (link.startsWith("in-app://sp_prize/")) {
                startActivity(new Intent(this, WebSpPrizeActivity.class));
            }
        } else {
            // Covers any scheme that is not in-app. When no app can handle the link, the error is
            // logged instead of crashing.
            Uri uri = Uri.parse(link);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Downloads one thumbnail, re-encodes it as a Base64 PNG into thumbMap and shows it. The
     * callback always counts the item toward hashCount, even when the download fails, so the cache
     * write is still reached. execute() runs these tasks one at a time on AsyncTask's serial
     * executor.
     */
    private void loadThumbImage(final ImageView imageView, final String thumb_file) {
        new AsyncTask<String, Void, Bitmap>() {   //HTTPアクセスをUIスレッドから行うとエラーになるため
            @Override
            protected Bitmap doInBackground(String... urls) {
                Bitmap pickUpBitmap;
                try {  //URLから画像ファイル取得
                    URL imageUrl = new URL(SpAppURL.INFO_MSG_GET_THUMB + thumb_file);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    InputStream imageIs = (InputStream) imageUrl.getContent();
                    pickUpBitmap = BitmapFactory.decodeStream(imageIs, null, opt);
                    imageIs.close();
                    // A body that is not an image decodes to null and counts as a failed download.
                    if (pickUpBitmap == null) {
                        return null;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 does not change the output. The
                    // cache therefore stores PNG bytes whatever format the server sent.
                    pickUpBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    String photo = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    thumbMap.put(thumb_file, photo);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return pickUpBitmap;

            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // The counter goes up before the focus check, so the count stays right. If the
                // activity is finishing or lacks window focus at this moment, however, neither the
                // image nor the cache write happens in this call.
                MainActivity.this.hashCount++;
                if (MainActivity.this.isFinishing() || !hasWindowFocus()) {
                    return;
                }

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);

                }
                if (MainActivity.this.thumbCount == MainActivity.this.hashCount) {  // 全サムネイル取得後に書き出し
                    String json2 = new Gson().toJson(thumbMap);
                    SharedPreferences sharedPreferences = getSharedPreferences("ThumbData", MODE_PRIVATE);
                    final SharedPreferences.Editor thumbDataEdit = sharedPreferences.edit();
                    thumbDataEdit.putString("ThumbJSON", json2);
                    thumbDataEdit.apply();
                }
            }
        }.execute();
    }

    /**
     * Checks an entry before opening it. has_sent "1" reports an earlier application, a status of
     * "0" reports a failed lookup, and a non-empty hook_url is opened externally. Anything else
     * goes on to openPrizePage. The stored user id is sent as uuid and may be empty.
     */
    private void movePrizePage(final String prize_id) {
        SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString("USER_ID", "");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String string = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(SpAppURL.PRIZE_CHECK);
                    sb.append("?id=");
                    sb.append(prize_id);
                    sb.append("&uuid=");
                    sb.append(uuid);

                    HttpManager manager = new HttpManager();
                    string = manager.doGet(sb.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return string;
            }

            @Override
            protected void onPostExecute(String result) {
                if (isFinishing()) {
                    return;
                }
                if (result == null) {
                    // A null result means the request failed, and a network error dialog is shown.
                    AlertDialog dialog = createServerErrorDialog2();
                    dialog.show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);

                    // すでに応募済みとなっている場合は警告を出す
                    String has_sent = json.optString("has_sent", "0");
                    if ("1".equals(has_sent)) {
                        showMessageDialog("既に応募済みです");
                        return;
                    }

                    String status = json.optString("status", "0");
                    if ("0".equals(status)) {
                        showMessageDialog("応募情報の取得に失敗しました");
                        return;
                    }

                    String hook = json.optString("hook_url", "");
                    if (!hook.equals("")) {
                        // ここでフックURLに飛ばす
                        Uri uri = Uri.parse(hook);
                        startActivitySafely(new Intent(Intent.ACTION_VIEW, uri));
                    } else {
                        openPrizePage(prize_id);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses the page from the entry's ad settings. use_koukoku "1" opens the custom ad page, "2"
     * together with koukoku_timing "1" opens the normal ad page, and every other combination opens
     * the application form directly.
     */
    private void openPrizePage(final String prize_id) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String string = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(SpAppURL.PRIZE_GET_PRIZE);
                    sb.append("?id=");
                    sb.append(prize_id);

                    HttpManager manager = new HttpManager();
                    string = manager.doGet(sb.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                return string;
            }

            @Override
            protected void onPostExecute(String result) {
                if (isFinishing()) {
                    return;
                }
                if (result == null) {
                    AlertDialog dialog = createServerErrorDialog2();
                    dialog.show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);

                    // 広告の有無で表示先を切り替える
                    String use_koukoku = json.optString("use_koukoku", "");
                    String koukoku_timing = json.optString("koukoku_timing", "");

                    if ("1".equals(use_koukoku)) {
                        Intent intent = new Intent(MainActivity.this, PrizeListActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_CUSTOM + "?id=" + prize_id);
                        accessInfo.callAccessLogApiWithParam("応募情報閲覧", prize_id);
                        MainActivity.this.startActivity(intent);

                    } else if ("2".equals(use_koukoku) && "1".equals(koukoku_timing)) {
                        Intent intent = new Intent(MainActivity.this, PrizeListActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id=" + prize_id);

                        Bundle bundle = new Bundle();
                        bundle.putString("campaign", "prize_id-" + prize_id);
                        mAnalytics.logEvent("rbc_prize_koukoku", bundle);
                        accessInfo.callAccessLogApiWithParam("応募広告表示", prize_id);

                        MainActivity.this.startActivity(intent);
                        return;

                    } else {
                        Intent intent = new Intent(MainActivity.this, PrizeFormActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_ID", prize_id);
                        MainActivity.this.startActivity(intent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs a stored user id. Without one, the method returns before logging or opening anything.
     */
    void moveEnquetePage(String pid) {
        Intent intent = new Intent(this, WebActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        if (uuid.isEmpty()) {
            return;
        }
        String url = SpAppURL.QUESTION_PARENT + "?pid=" + pid + "&uuid=" + uuid;
        accessInfo.callAccessLogApiWithParam("4択アンケート選択", pid);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * Each left-menu button guards against repeat taps, logs to analytics and to the access log,
     * and then opens its screen.
     */
    private void setLeftMenuEvent() {
        findViewById(R.id.leftBtn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_scoop", params);
                accessInfo.callAccessLogApi("左：スクープ投稿");
                startMovie(); // ContributionProgramActivity
            }
        });

        findViewById(R.id.leftBtn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_message", params);
                accessInfo.callAccessLogApi("左：番組へのメッセージ");
                startMessage();
            }
        });

        findViewById(R.id.leftBtn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_prize", params);
                accessInfo.callAccessLogApi("左：応募");
                startPrize();
            }
        });

    }

    /**
     * Wires the seven bottom-menu buttons. Each guards against repeat taps and logs the tap before
     * opening a screen or page.
     */
    private void setBottomMenuEvent() {
        findViewById(R.id.bottomBtn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_coupon", params);
                accessInfo.callAccessLogApi("下：クーポン");
                startCoupon();
            }
        });

        findViewById(R.id.bottomBtn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_stamprally", params);
                accessInfo.callAccessLogApi("下：スタンプラリー");
                startStamprally();
            }
        });

        findViewById(R.id.bottomBtn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_app_event", params);
                accessInfo.callAccessLogApi("下：イベント");
                startAppEvent();
            }
        });

        findViewById(R.id.bottomBtn4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_shop", params);
                accessInfo.callAccessLogApi("下：XTVショップ");
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.RBC_SHOP);
                MainActivity.this.startActivity(intent);
            }
        });

        findViewById(R.id.bottomBtn5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_live_store", params);
                accessInfo.callAccessLogApi("下：XTV LIVE STORE");
                // This external store page opens with a plain ACTION_VIEW intent instead of the
                // in-app browser.
                Uri uri = Uri.parse(SpAppURL.RBC_LIVE_SHOP);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MainActivity.this.startActivity(intent);
            }
        });

        findViewById(R.id.bottomBtn6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_official_sns", params);
                accessInfo.callAccessLogApi("下：公式SNS");
                startSNS();
            }
        });

        findViewById(R.id.bottomBtn7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);
                Bundle params = new Bundle();
                mAnalytics.logEvent("rbc_gacha", params);
                accessInfo.callAccessLogApi("下：ガチャ");
                startGachaTop();
            }
        });

    }


    /**
     * Adds three banner AdViews, each sized to its container's current pixel size divided by
     * density. For example, a 1080 x 150 px container at density 3.0 requests a 360 x 50 dp ad. It
     * is called from the first focus callback, when the containers have been measured.
     */
    private void loadAdMob() {

        // 広告ここから
        FrameLayout centerParent = findViewById(R.id.centerAdmobParent);
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_app_unit_home_center));
        centerParent.getWidth();
        AdSize adSize = new AdSize((int) (centerParent.getWidth() / density), (int) (centerParent.getHeight() / density));
        adView.setAdSize(adSize);
        centerParent.addView(adView);
        // 広告読み込み
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request = builder.build();
        adView.loadAd(request);


        FrameLayout leftParent = findViewById(R.id.leftAdmobParent);
        AdView adView2 = new AdView(this);
        adView2.setAdUnitId(getString(R.string.admob_app_unit_home_left));
        leftParent.getWidth();
        AdSize adSize2 = new AdSize((int) (leftParent.getWidth() / density), (int) (leftParent.getHeight() / density));
        adView2.setAdSize(adSize2);
        leftParent.addView(adView2);
        // 広告読み込み
        AdRequest.Builder builder2 = new AdRequest.Builder();
        AdRequest request2 = builder2.build();
        adView2.loadAd(request2);


        FrameLayout bottomParent = findViewById(R.id.bottomAdmobParent);
        AdView adView3 = new AdView(this);
        adView3.setAdUnitId(getString(R.string.admob_app_unit_home_bottom));
        bottomParent.getWidth();
        AdSize adSize3 = new AdSize((int) (bottomParent.getWidth() / density), (int) (bottomParent.getHeight() / density));
        adView3.setAdSize(adSize3);
        bottomParent.addView(adView3);
        // 広告読み込み
        AdRequest.Builder builder3 = new AdRequest.Builder();
        AdRequest request3 = builder3.build();
        adView3.loadAd(request3);

    }

    /**
     * Starts the intent and logs the error instead of crashing when no activity can handle it.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.flipperView != null) {
            this.flipperView.setAutoStart(false);
            this.flipperView.stopFlipping();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the ticker's layout listener so it does not keep logging through the destroyed
        // activity.
        super.onDestroy();
        if (this.telopChangeListener != null) {
            flipperView.removeOnLayoutChangeListener(this.telopChangeListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences pref = SpAppPref.getPref(this);
        SharedPreferences.Editor editor = pref.edit();

        String dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String date = pref.getString("checkSplashDate", "");
        if (!dateFormat.equals(date)) {
            MySplashUtils.setContext(getApplicationContext());
            MySplashUtils.checkServerData();
            editor.putString("checkSplashDate", dateFormat);
            editor.apply();
        }

        accessInfo.callAccessLogApi("トップ画面表示");

        // Re-read so a city changed in settings applies to later header and weather requests,
        // including the header request below.
        mPushCityCode = SpAppPref.getPref(this).getString("PUSH_CITY_CODE", "4720100");

        // The first resume follows onCreate, which has just fetched the ticker and header and
        // leaves the starting tab to the focus callback.
        if (this.firstSetInfo) {
            this.firstSetInfo = false;
        } else {
            // Later resumes refresh both strips, each subject to its own throttle, and notify the
            // current page again so it can redraw.
            getTelopData(false);
            checkHeaderLink();

            //リジューム時のスクロール状態再描画
            int index = topPager.getCurrentItem();
            setSelectFragment(index);
        }

        getOshiraseCount(); //お知らせの数を取得

    }

    /**
     * Asks for the number of unread notices. When a tap time is stored, it is appended in a
     * pattern where "%20" is not a pattern letter and is copied as-is, which gives a URL-encoded
     * space between the date and the time. A stored value of 0 sends no time.
     */
    private void getOshiraseCount() {
        long tapOshiraseDate = SpAppPref.getPref(this).getLong("TapOshiraseDate", 0);

        Long oshiharuDate = tapOshiraseDate;
        String strOshirase = SpAppURL.OSHIRASE_COUNT;
        if (oshiharuDate != 0) {
            Date getDate = new Date(tapOshiraseDate);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
            strOshirase += simpleDateFormat.format(getDate);
        }

        String finalStrOshirase = strOshirase;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String string = null;
                HttpManager manager = new HttpManager();
                try {
                    string = manager.doGet(finalStrOshirase);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return string;
            }

            @Override
            protected void onPostExecute(String string) {
                if (string == null) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(string);
                    // A missing count throws JSONException, which is logged and leaves the badge
                    // as it was. A count of 0 hides the badge, 1 to 99 are shown as numbers, and
                    // anything above 99 shows "99+".
                    int count = json.getInt("count");
                    TextView txtOshirase = findViewById(R.id.oshirase_badge);
                    if (count == 0) {
                        txtOshirase.setVisibility(View.GONE);
                    } else {
                        if (count > 99) {
                            txtOshirase.setVisibility(View.VISIBLE);
                            txtOshirase.setText("99+");
                        } else {
                            txtOshirase.setVisibility(View.VISIBLE);
                            String str = String.valueOf(count);
                            txtOshirase.setText(str);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an error dialog with a single OK button. An AlertDialog button dismisses its dialog
     * by default, so the empty handler only closes it.
     */
    AlertDialog createServerErrorDialog2() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.msg_network_ng_2);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return dialog.create();
    }

    private void showMessageDialog(final String message) {
        // Uses the platform AlertDialog builder, unlike createServerErrorDialog2, which uses the
        // androidx one.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    void startMovie() {
        startActivity(new Intent(this, ContributionProgramActivity.class));
    }

    void startMessage() {
        startActivity(new Intent(this, MessageProgramActivity.class));
    }

    void startPrize() {
        startActivity(new Intent(this, PrizeListActivity.class));
    }

    /**
     * The stored user id is appended directly after the lottery page base, even when it is empty.
     */
    void startPrizeLottery() {
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_LOTTERY_PAGE + uuid);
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

    void startEvent() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.EVENT);
        startActivity(intent);
    }

    void startAppEvent() {
        startActivity(new Intent(this, WebEventActivity.class));
    }

    /**
     * Without a stored user id, the event list opens. Otherwise EVENT_DETAIL_PAGE is filled in the
     * order uuid, then eventId, and passed under the "url" extra.
     */
    void moveEventPage(String eventId) {
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        if (uuid.isEmpty()) {
            startActivity(new Intent(this, WebEventActivity.class)); // uuidが無い場合はイベントリストへ飛ばす
            return;
        }
        Intent intent = new Intent(this, WebEventActivity.class);
        String url = String.format(SpAppURL.EVENT_DETAIL_PAGE, uuid, eventId);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startCoupon() {
        startActivity(new Intent(this, CouponActivity.class));
    }

    void startMedical() {
        Intent intent = new Intent(this, WebListActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.MEDICAL);
        intent.putExtra("INTENT_ACTION_EXTRA_VIEW_NAME", "医療リンク");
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


    /**
     * user_name is added only when a name is stored. The uuid is always sent, even when it is
     * empty.
     */
    void startPoint() {
        Intent intent = new Intent(this, WebPointActivity.class);

        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        String userName = pref.getString("POINT_USER_NAME", "");

        String url = SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + uuid;
        if (!"".equals(userName)) {
            url += "&user_name=" + userName;
        }
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startStamprally() {
        Intent intent = new Intent(this, WebStamprallyActivity.class);
        final String strUrl = SpAppURL.URL_STAMPRALLY_TOP;
        intent.putExtra("url", strUrl);
        startActivity(intent);
    }

    /**
     * The three gacha entry points differ only in their base constant. Each appends the uuid
     * directly, then "&user_name=" and the stored name, even when the name is empty.
     */
    void startGachaTop() {
        Intent intent = new Intent(this, WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        String userName = pref.getString("POINT_USER_NAME", "");
        String url = SpAppURL.URL_GACHA_TOP + uuid + "&user_name=" + userName;
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startQrGacha() {
        startActivity(new Intent(this, QrGachaActivity.class));
    }

    void startKeywordGacha() {
        Intent intent = new Intent(this, WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        String userName = pref.getString("POINT_USER_NAME", "");
        String url = SpAppURL.URL_GACHA_INPUT_CODE + uuid + "&user_name=" + userName;
        intent.putExtra("url", url);
        startActivity(intent);
    }

    void startLoginGacha() {
        Intent intent = new Intent(this, WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        String userName = pref.getString("POINT_USER_NAME", "");
        String url = SpAppURL.URL_LOGIN_GACHA + uuid + "&user_name=" + userName;
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Uses the city code current at call time, which onResume reloads, so a city changed in
     * settings applies here.
     */
    void startWeather() {
        Intent intent = new Intent(this, WebActivity.class);
        String strUrl = SpAppURL.WEATHER_DETAIL + mPushCityCode;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", strUrl);
        startActivitySafely(intent);
    }

    void startMsgHistory() {
        Intent intent = new Intent(this, WebActivity.class);

        SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");

        // The history page is asked for with the stored user id as the uuid query value.
        String url = SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=" + uuid;

        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }
}
