/*
 * Robolectric tests of the Home screen: its pager tabs (indexes 0 to 6 are used), the header link,
 * the scrolling telop, the notice badge and history, the menus, the in-app link router and the ad
 * banners. startHome() launches MainActivity with the splash extras and then gives it window
 * focus. prefs() and minutesAgo() seed preference values and backdated timestamps, and the test
 * server's JSON answers are swapped per test. Loads are asynchronous, so checks poll with
 * Waits.until. Throttles are tested by backdating a stored timestamp and then running
 * pause().resume() so that the resume logic fetches again.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import mylib.TopViewPager;

/** Home (jobs 4 to 9): tabs, header, telop, notice badge and history, menus, the link router, ads. */
@RunWith(AppTestRunner.class)
public class HomeTest {

    /**
     * Runs after each test and puts null for the two answers that tests replace most often, so a
     * replaced weather or info answer is not left for the next test.
     */
    @After
    public void restore() {
        AppTestRunner.server().put("weather.json", null);
        AppTestRunner.server().put("info_msg.json", null);
    }

    /** Starts Home with the extras SplashActivity gives it, then the window focus the host gives. */
    static ActivityController<MainActivity> startHome(boolean youTubeLive, boolean ulizaLive, String target) {
        // The target extra is added only when it is non-null, so the screen's router sees no
        // target at all when the caller passes null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("is_youtube_live", youTubeLive).putExtra("is_uliza_live", ulizaLive);
        if (target != null) {
            intent.putExtra("target", target);
        }
        // Robolectric does not give the window focus after setup(), and Home does part of its work
        // on focus, so focus is sent here explicitly.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }

    static void prefs(String key, String value) {
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static void minutesAgo(String key, double minutes) {
        // Backdates a stored timestamp: for example, 3.1 minutes gives now minus 186000 ms. The
        // tests use this to move a throttle past, or short of, its limit.
        long t = System.currentTimeMillis() - (long) (minutes * 60000);
        SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit().putLong(key, t).commit();
    }

    static Intent next(Activity a) {
        // Waits until a start is queued and then consumes it, so each call returns the next screen
        // in order.
        Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a tab; the pager's scroll ends in the frames that draw passes would run. */
    static void selectTab(MainActivity a, int index) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(index).view.performClick();
        // The tab click starts a smooth scroll. After idling, two direct computeScroll() calls
        // stand in for the draw passes that would finish it, and the last idle lets the page
        // switch settle.
        TopViewPager pager = a.findViewById(R.id.mainPager);
        Waits.idleFor(1000);
        pager.computeScroll();
        pager.computeScroll();
        Waits.idleFor(100);
    }

    static View page(MainActivity a, int index) {
        // The pager's fragments use the tag format android:switcher:<pager id>:<index>, and this
        // returns that fragment's root view.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":" + index).getView();
    }

    static String webUrl(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    static int currentTab(MainActivity a) {
        return ((TopViewPager) a.findViewById(R.id.mainPager)).getCurrentItem();
    }

    /** Info messages published in the past, each "message|link|thumb|itvl". */
    static String infoJson(String... items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // A limit of -1 keeps trailing empty fields, so "guide|||8" splits into four fields:
            // guide, empty link, empty thumb and 8.
            String[] f = item.split("\\|", -1);
            // The builder length is read after "[" or "," and the id prefix have been appended, so
            // each info_id differs because the builder keeps growing. itvl is written unquoted, as
            // a number.
            sb.append(sb.length() == 0 ? "[" : ",").append("{\"info_id\":\"9").append(sb.length()).append("\",\"message\":\"")
                    .append(f[0]).append("\",\"link_url\":\"").append(f[1]).append("\",\"thumb_file\":\"").append(f[2])
                    .append("\",\"itvl\":").append(f[3]).append(",\"pub_date\":\"2020-01-01 00:00:00\"}");
        }
        // With no items the result is just "]", which is why tests that need an empty list pass
        // "[]" directly.
        return sb.append("]").toString();
    }

    @Test
    public void homeTabsShowTheirData() {
        prefs("USER_ID", "home-tabs-user");
        prefs("PUSH_CITY_CODE", "4720700");
        // PUSH_CITY_CODE 4720700 is what the weather tab URL ends with later in this test.
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        assertEquals(0, currentTab(a));
        Waits.until(() -> text(a, R.id.homeNewsText1).equals("那覇市で記録的な暑さ 熱中症に警戒を")
                && ((ImageView) a.findViewById(R.id.homeNewsThumbnail1)).getDrawable() != null);
        a.findViewById(R.id.homeNews1).performClick();
        // Tapping the first news row opens the row's URL in an in-app web screen.
        assertEquals("https://www.broadcaster.example/news/1001", next(a).getStringExtra("INTENT_ACTION_EXTRA_URL"));

        selectTab(a, 1);
        assertEquals(SpAppURL.TOP_PAGE_WEATHER_WEB + "4720700", webUrl(page(a, 1)));
        selectTab(a, 2);
        Waits.until(() -> text(a, R.id.homeUlizaTitle).equals("みんなの投稿動画 今週のベスト"));
        selectTab(a, 3);
        Waits.until(() -> text(a, R.id.homeYouTubeTitle).equals("きょうの天気 12月17日")
                && text(a, R.id.homeTokushuText1).equals("年末年始 番組ガイド"));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.homeYouTubeThumbParent)).getChildCount());
        selectTab(a, 4);
        Waits.until(() -> text(a, R.id.homeNoaTvTitle).equals("夕方ニュースワイド"));
        selectTab(a, 5);
        WebView event = (WebView) page(a, 5);
        assertEquals(SpAppURL.TOP_EVENT, webUrl(event));
        // an in-app link on the page goes to Home's router
        shadowOf(event).getWebViewClient().shouldOverrideUrlLoading(event, "in-app://coupon/");
        Intent routed = next(a);
        assertEquals(MainActivity.class.getName(), routed.getComponent().getClassName());
        // Robolectric does not deliver that start to the running activity, so the test passes it
        // to onNewIntent itself; Home then routes it and opens the coupon screen.
        c.newIntent(routed);
        assertEquals(CouponActivity.class.getName(), next(a).getComponent().getClassName());
        selectTab(a, 6);
        // No POINT_USER_NAME is stored, so user_name is empty after the user id.
        assertEquals(SpAppURL.URL_GACHA_TOP + "home-tabs-user&user_name=", webUrl(page(a, 6)));
    }

    @Test
    public void startTabFollowsLiveFlagsThenTheHomeSlideSetting() {
        // With HOME_SLIDE set to noa, the screen starts on tab 4 unless a live flag or target
        // overrides it.
        prefs("HOME_SLIDE", "noa");
        assertEquals(4, currentTab(startHome(false, false, null).get()));
        // The first live flag alone gives tab 3; with both flags the second one wins and gives tab
        // 2.
        assertEquals(3, currentTab(startHome(true, false, null).get()));
        assertEquals(2, currentTab(startHome(true, true, null).get()));
        // a notification's home_weather link outranks the setting, the live flags outrank it
        assertEquals(1, currentTab(startHome(false, false, "in-app://home_weather/").get()));
        assertEquals(2, currentTab(startHome(false, false, "in-app://home_uliza/").get()));
        prefs("HOME_SLIDE", "unknown");
        // An unrecognised setting falls back to tab 0.
        assertEquals(0, currentTab(startHome(false, false, null).get()));
    }

    @Test
    public void linkRowsWithATitleButNoUrlOpenNothing() {
        // A uliza answer with an empty url and a link row with only a title; clicking such rows
        // must start nothing.
        AppTestRunner.server().put("uliza.json", "{\"uliza\":[{\"service_type\":2,\"title\":\"t\",\"url\":\"\"}],"
                + "\"link_list\":[{\"title\":\"no link\"}]}");
        AppTestRunner.server().put("tokushu.json", "[{\"title\":\"no feature link\"}]");
        try {
            MainActivity a = startHome(false, false, null).get();
            selectTab(a, 2);
            Waits.until(() -> text(a, R.id.homeUlizaLinkText1).equals("no link"));
            a.findViewById(R.id.homeUlizaLink1).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
            selectTab(a, 3);
            Waits.until(() -> text(a, R.id.homeTokushuText1).equals("no feature link"));
            a.findViewById(R.id.homeTokushu1).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            AppTestRunner.server().put("uliza.json", null);
            AppTestRunner.server().put("tokushu.json", null);
        }
    }

    @Test
    public void youTubeTabDropsAPlaylistThatComesAfterItsViewIsGone() {
        MainActivity a = startHome(false, false, null).get();
        androidx.fragment.app.Fragment f = a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainPager + ":3");
        ((fragment.TopYouTubeFragment) f).selectedFragment();
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        long t = System.currentTimeMillis();
        // Waits 1.5 s of wall time so the answer comes back while the view is gone; the screen
        // must drop it without failing.
        Waits.until(() -> System.currentTimeMillis() > t + 1500);
        // the view comes back and the tab loads as before
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        selectTab(a, 3);
        Waits.until(() -> text(a, R.id.homeYouTubeTitle).equals("きょうの天気 12月17日"));
    }

    @Test
    public void headerShowsTheServerButtonOrTheWarningAndOpensItsLink() {
        MainActivity a = startHome(false, false, null).get();
        // With no city stored the header shows the server's button text and hides the title image.
        Waits.until(() -> text(a, R.id.header_link).equals("年末年始の番組表"));
        assertEquals(View.GONE, a.findViewById(R.id.header_title).getVisibility());
        a.findViewById(R.id.header_link).performClick();
        assertEquals("https://www.broadcaster.example/tokushu/newyear/", next(a).getStringExtra("INTENT_ACTION_EXTRA_URL"));

        // a warning for the user's city outranks the button and opens the city's weather page
        prefs("PUSH_CITY_CODE", "4720700");
        MainActivity b = startHome(false, false, null).get();
        Waits.until(() -> text(b, R.id.header_link).equals("警報 発表"));
        b.findViewById(R.id.header_link).performClick();
        assertEquals(SpAppURL.WEATHER_DETAIL + "4720700", next(b).getStringExtra("INTENT_ACTION_EXTRA_URL"));

        // an answer that isn't an object keeps the title image
        AppTestRunner.server().put("weather.json", "{}");
        MainActivity c = startHome(false, false, null).get();
        // A nonzero GetLinkButtonDate means the fetch of the {} answer has finished, so the
        // visibility checks that follow see its result.
        Waits.until(() -> SpAppPref.getPref(c).getLong("GetLinkButtonDate", 0) != 0);
        assertEquals(View.VISIBLE, c.findViewById(R.id.header_title).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.header_link).getVisibility());
    }

    @Test
    public void telopFlipsTheServerMessagesWithThumbnailsAndATapOpensTheLink() {
        // The first list comes before Robolectric's window has focus, when the app drops
        // thumbnails; the test's list comes with a resume ten minutes on.
        AppTestRunner.server().put("info_msg.json", "[]");
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        // A nonzero GetTelopDate marks that the first, empty list has been fetched.
        Waits.until(() -> SpAppPref.getPref(a).getLong("GetTelopDate", 0) != 0);
        AppTestRunner.server().put("info_msg.json",
                infoJson("gift|in-app://prize/1|t12.png|5", "guide|||8", "request|in-app://message/|t14.png|6"));
        // 11 minutes is past the telop throttle, which the throttle test below places between 9.8
        // and 10.1 minutes, so the resume fetches the new list.
        minutesAgo("GetTelopDate", 11);
        c.pause().resume();
        ViewFlipper flipper = a.findViewById(R.id.flipper);
        flipper.dispatchWindowVisibilityChanged(View.VISIBLE); // the shown window, which Robolectric doesn't report
        // Waits for the three items and for the last thumbnail name to be saved in ThumbData, so
        // all image loads are done before drawables are checked.
        Waits.until(() -> flipper.getChildCount() == 3
                && a.getSharedPreferences("ThumbData", 0).getString("ThumbJSON", "").contains("t14.png"));
        for (int i = 0; i < 3; i++) {
            ViewGroup item = (ViewGroup) flipper.getChildAt(i);
            // Only the middle item, guide, has no thumbnail field, so it is the only item without
            // a drawable.
            assertEquals(i != 1, ((ImageView) item.getChildAt(0)).getDrawable() != null);
            assertEquals(new String[]{"gift", "guide", "request"}[i], ((TextView) item.getChildAt(1)).getText().toString());
        }

        // each item stays up for its own interval: 5 s, 8 s, then 6 s
        for (int ms = 0; flipper.getDisplayedChild() == 0; ms += 100) {
            assertTrue(ms < 5500);
            Waits.idleFor(100);
        }
        // 7.6 s is still inside item 1's 8 s; after 600 ms more, 8.2 s has passed and item 2
        // shows.
        Waits.idleFor(7600);
        assertEquals(1, flipper.getDisplayedChild());
        flipper.performClick(); // no link: nothing opens
        assertNull(shadowOf(a).getNextStartedActivity());
        Waits.idleFor(600);
        assertEquals(2, flipper.getDisplayedChild());
        Waits.idleFor(1000); // past the tap guard
        flipper.performClick();
        assertEquals(MessageProgramActivity.class.getName(), next(a).getComponent().getClassName());
        // Item 2 has been shown for 600 + 1000 + 4300 = 5900 ms, which is under its 6 s; 600 ms
        // more passes it and the flipper returns to item 0.
        Waits.idleFor(4300);
        assertEquals(2, flipper.getDisplayedChild());
        Waits.idleFor(600);
        assertEquals(0, flipper.getDisplayedChild());
        flipper.performClick();
        Intent form = next(a);
        assertEquals(PrizeFormActivity.class.getName(), form.getComponent().getClassName());
        // The digits after prize/ in the link are passed as INTENT_ACTION_EXTRA_ID.
        assertEquals("1", form.getStringExtra("INTENT_ACTION_EXTRA_ID"));
    }

    @Test
    public void headerAndTelopRefetchOnlyAfterTheirThrottle() {
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        ViewFlipper flipper = a.findViewById(R.id.flipper);
        Waits.until(() -> text(a, R.id.header_link).equals("年末年始の番組表")
                && SpAppPref.getPref(a).getLong("GetTelopDate", 0) != 0);
        // The first telop view is kept so that a rebuild can be detected by object identity.
        View firstItem = flipper.getChildAt(0);
        AppTestRunner.server().put("weather.json", "{\"4720100\":{\"btn_text\":\"new button\"}}");
        AppTestRunner.server().put("info_msg.json", infoJson("new notice|||5"));

        // An immediate resume refetches neither part, so after one second the old header text and
        // the same telop view remain.
        c.pause().resume();
        long t = System.currentTimeMillis();
        Waits.until(() -> System.currentTimeMillis() > t + 1000);
        assertEquals("年末年始の番組表", text(a, R.id.header_link));
        assertEquals(firstItem, flipper.getChildAt(0));

        // 3.1 minutes passes the header throttle, while 9.8 minutes is still short of the telop's,
        // so only the header changes.
        minutesAgo("GetLinkButtonDate", 3.1);
        minutesAgo("GetTelopDate", 9.8);
        c.pause().resume();
        Waits.until(() -> text(a, R.id.header_link).equals("new button"));
        assertEquals(firstItem, flipper.getChildAt(0));

        // At 10.1 minutes the telop refetches and rebuilds with the single new item.
        minutesAgo("GetTelopDate", 10.1);
        c.pause().resume();
        Waits.until(() -> flipper.getChildCount() == 1 && flipper.getChildAt(0) != firstItem);
        assertEquals("new notice", ((TextView) ((ViewGroup) flipper.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void weatherTabReloadsAfterFiveMinutesOrForANewCity() {
        MainActivity a = startHome(false, false, null).get();
        selectTab(a, 1);
        WebView web = (WebView) page(a, 1);
        assertEquals(SpAppURL.TOP_PAGE_WEATHER_WEB + "4720100", webUrl(web));
        // Loading about:blank marks the web view, so a later reload shows up as a changed URL.
        web.loadUrl("about:blank");
        selectTab(a, 0);
        selectTab(a, 1);
        assertEquals("about:blank", webUrl(web));

        // Past five minutes, selecting the tab again reloads the city page.
        minutesAgo("GetTopWeatherDate", 5.1);
        selectTab(a, 0);
        selectTab(a, 1);
        assertEquals(SpAppURL.TOP_PAGE_WEATHER_WEB + "4720100", webUrl(web));

        web.loadUrl("about:blank");
        // A new city reloads even though the previous reload just refreshed the time stamp.
        prefs("PUSH_CITY_CODE", "4720700");
        selectTab(a, 0);
        selectTab(a, 1);
        assertEquals(SpAppURL.TOP_PAGE_WEATHER_WEB + "4720700", webUrl(web));
    }

    @Test
    public void badgeCountsNoticesNewerThanTheLastVisit() {
        // 100 notices, all with past publish times, show as 99+; 99 notices show the exact count.
        String[] items = new String[100];
        java.util.Arrays.fill(items, "notice|||5");
        AppTestRunner.server().put("info_msg.json", infoJson(items));
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        View badge = a.findViewById(R.id.oshirase_badge);
        Waits.until(() -> badge.getVisibility() == View.VISIBLE && text(a, R.id.oshirase_badge).equals("99+"));

        AppTestRunner.server().put("info_msg.json", infoJson(java.util.Arrays.copyOf(items, 99)));
        c.pause().resume();
        Waits.until(() -> text(a, R.id.oshirase_badge).equals("99"));

        // the last visit to the info tab (stamped by the history screen) is after them all
        minutesAgo("TapOshiraseDate", 0);
        c.pause().resume();
        Waits.until(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void bellOpensTheInfoHistoryAndItsLinksOpenTheirScreens() {
        prefs("PUSH_TOKEN", "home-token");
        AppTestRunner.server().put("info_msg.json", infoJson("notice|||5"));
        MainActivity a = startHome(false, false, null).get();
        Waits.until(() -> text(a, R.id.oshirase_badge).equals("1"));

        // without tab_mode the history opens on its push tab and leaves the visit time alone
        NotificationHistoryActivity push = Robolectric.buildActivity(NotificationHistoryActivity.class,
                new Intent(a, NotificationHistoryActivity.class)).setup().get();
        // The history URL is the push token plus the tab name.
        assertEquals(SpAppURL.NOTIFICATION_HISTORY + "home-token&tab=push", webUrl(historyWeb(push)));
        assertEquals(0, SpAppPref.getPref(a).getLong("TapOshiraseDate", 0));

        a.findViewById(R.id.mainOshirase).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.oshirase_badge).getVisibility());
        NotificationHistoryActivity h = Robolectric.buildActivity(NotificationHistoryActivity.class, next(a)).setup().get();
        WebView web = historyWeb(h);
        assertEquals(SpAppURL.NOTIFICATION_HISTORY + "home-token&tab=info", webUrl(web));
        // The bell hides the badge and opens the info tab, and that history screen stamps
        // TapOshiraseDate.
        assertTrue(SpAppPref.getPref(a).getLong("TapOshiraseDate", 0) != 0);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A detail link returns false, so the web view loads it itself; in-app links are routed to
        // screens instead.
        assertFalse(client.shouldOverrideUrlLoading(web, SpAppURL.OSHIRASE_DETAIL + "?id=3"));
        client.shouldOverrideUrlLoading(web, "in-app://coupon/");
        assertEquals(CouponActivity.class.getName(), next(h).getComponent().getClassName());
        client.shouldOverrideUrlLoading(web, "in-app://home_weather/");
        // CLEAR_TOP alone: the host finishes Home and starts it again with this intent
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, next(h)).setup();
        home.windowFocusChanged(true);
        assertEquals(1, currentTab(home.get()));
        assertEquals(SpAppURL.TOP_PAGE_WEATHER_WEB + "4720100", webUrl(page(home.get(), 1)));
    }

    static WebView historyWeb(NotificationHistoryActivity h) {
        // The history web view is the first child of contents_frame.
        return (WebView) ((ViewGroup) h.findViewById(R.id.contents_frame)).getChildAt(0);
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity a = startHome(false, false, null).get();
        // Each row holds a view id and the expected result: null means nothing starts because the
        // click only opens or closes a menu, a String means an external view of RBC_LIVE_SHOP, and
        // a class means that screen.
        Object[][] table = {{R.id.ic_settings, SettingsActivity.class}, {R.id.homeBottomButton3, ContributionProgramActivity.class},
                {R.id.homeBottomButton4, WebListActivity.class}, {R.id.homeBottomButton1, null}, // the left menu
                {R.id.leftBtn1, ContributionProgramActivity.class}, {R.id.leftBtn2, MessageProgramActivity.class},
                {R.id.leftBtn3, PrizeListActivity.class}, {R.id.slideBackLeftBtn, null}, {R.id.homeBottomButton2, null},
                {R.id.bottomBtn1, CouponActivity.class}, {R.id.bottomBtn2, WebStamprallyActivity.class},
                {R.id.bottomBtn3, WebEventActivity.class}, {R.id.bottomBtn4, WebActivity.class}, {R.id.bottomBtn5, ""},
                {R.id.bottomBtn6, WebActivity.class}, {R.id.bottomBtn7, WebGachaActivity.class}};
        for (Object[] row : table) {
            a.findViewById((Integer) row[0]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (row[1] == null) {
                assertNull(next);
            } else if (row[1] instanceof String) {
                assertEquals(SpAppURL.RBC_LIVE_SHOP, next.getDataString());
            } else {
                assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            }
            // The screen opened from the left menu leaves the left menu open at that point; the
            // later back button closes it.
            if ((Integer) row[0] == R.id.leftBtn1) {
                assertEquals(View.VISIBLE, a.findViewById(R.id.leftLayout).getVisibility());
            }
        }
        assertEquals(View.GONE, a.findViewById(R.id.leftLayout).getVisibility());
        // a touch on the dark overlay closes the open menu
        View gray = a.findViewById(R.id.grayView);
        // homeBottomButton2 opened the bottom menu and left it open; a single ACTION_DOWN on the
        // overlay closes the menu and hides the overlay.
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottomLayout).getVisibility());
        gray.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, a.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals(View.GONE, gray.getVisibility());
    }

    @Test
    public void tryOpenOpensTheScreenOfEachInAppTarget() {
        String u = "router-user";
        prefs("USER_ID", u);
        prefs("PUSH_CITY_CODE", "4720700");
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        String[][] table = {{"web/https://www.example.org/a", "Web", "https://www.example.org/a"},
                {"movie/", "ContributionProgram"}, {"message/", "MessageProgram"}, {"prize/", "PrizeList"},
                {"prize/1", "PrizeForm"}, {"ticket/", "Web", SpAppURL.PRIZE_LOTTERY_PAGE + u},
                {"enquete/5", "Web", SpAppURL.QUESTION_PARENT + "?pid=5&uuid=" + u}, {"news/", "Web"},
                {"weather_okinawa/", "Web"}, {"traffic/", "WebList"}, {"sns/", "Web"},
                {"weather/", "Web", SpAppURL.WEATHER_DETAIL + "4720700"}, {"l_alert/", "Web"},
                {"history/", "NotificationHistory"}, {"information/", "NotificationHistory"}, {"app_event/", "WebEvent"},
                {"app_event/7", "WebEvent", String.format(SpAppURL.EVENT_DETAIL_PAGE, u, "7")}, {"coupon/", "Coupon"},
                {"msg_history/", "Web", SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=" + u},
                {"point/", "WebPoint", SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + u}, {"stamprally/", "WebStamprally"},
                {"gacha_top/", "WebGacha", SpAppURL.URL_GACHA_TOP + u + "&user_name="}, {"qr_gacha/", "QrGacha"},
                {"keyword_gacha/", "WebGacha", SpAppURL.URL_GACHA_INPUT_CODE + u + "&user_name="},
                {"login_gacha/", "WebGacha", SpAppURL.URL_LOGIN_GACHA + u + "&user_name="}, {"sp_prize/", "WebSpPrize"}};
        for (String[] row : table) {
            c.newIntent(new Intent(a, MainActivity.class).putExtra("target", "in-app://" + row[0]));
            Intent next = next(a);
            // The path is passed as the assertion message, so a failure names the row.
            assertEquals(row[0], "jp.co.valvario.rbcapp." + row[1] + "Activity", next.getComponent().getClassName());
            if (row.length > 2) {
                assertEquals(row[0], row[2], next.hasExtra("url") ? next.getStringExtra("url") : next.getStringExtra("INTENT_ACTION_EXTRA_URL"));
            }
        }
        // A target that is not in-app leaves the app as an intent with that URL as data.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("target", "https://www.example.org/b"));
        assertEquals("https://www.example.org/b", next(a).getDataString());
        // The empty first entry keeps each array index equal to the tab it selects.
        String[] tabs = {"", "home_weather/", "home_uliza/", "home_youtube/"};
        for (int i = 1; i < tabs.length; i++) {
            c.newIntent(new Intent(a, MainActivity.class).putExtra("target", "in-app://" + tabs[i]));
            assertEquals(tabs[i], i, currentTab(a));
        }
        // Tab targets only move the pager and start no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void adBannersAreCreatedWithTheirUnitIdsInTheirContainers() {
        MainActivity a = startHome(false, false, null).get();
        // Each row holds the container id, the ad unit string id, and the expected width and
        // height in dp.
        int[][] banners = {{R.id.centerAdmobParent, R.string.admob_app_unit_home_center, 320, 50},
                {R.id.leftAdmobParent, R.string.admob_app_unit_home_left, 250, 250},
                {R.id.bottomAdmobParent, R.string.admob_app_unit_home_bottom, 320, 50}};
        for (int[] b : banners) {
            ViewGroup parent = a.findViewById(b[0]);
            assertEquals(1, parent.getChildCount());
            AdView ad = (AdView) parent.getChildAt(0);
            assertEquals(a.getString(b[1]), ad.getAdUnitId());
            // sized in dp from the measured container
            assertEquals(b[2], ad.getAdSize().getWidth());
            assertEquals(b[3], ad.getAdSize().getHeight());
        }
    }

    @Test
    public void aTapOnTheTelopLeftByAnEmptyRefreshOpensNothing() {
        // The only item has a coupon link and no thumbnail.
        AppTestRunner.server().put("info_msg.json", infoJson("gift|in-app://coupon/||5"));
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        Waits.until(() -> SpAppPref.getPref(a).getLong("GetTelopDate", 0) != 0);
        AppTestRunner.server().put("info_msg.json", "[]");
        minutesAgo("GetTelopDate", 11);
        // The stamp is read after backdating, so waiting for a larger value shows that the empty
        // refresh ran.
        long before = SpAppPref.getPref(a).getLong("GetTelopDate", 0);
        c.pause().resume();
        Waits.until(() -> SpAppPref.getPref(a).getLong("GetTelopDate", 0) > before);
        ViewFlipper flipper = a.findViewById(R.id.flipper);
        // The empty list leaves the old item on screen, yet tapping it must not open its link.
        assertEquals("gift", ((TextView) ((ViewGroup) flipper.getChildAt(0)).getChildAt(1)).getText().toString());
        flipper.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aTelopThumbnailThatIsNotAnImageCountsAsFailed() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: such data decodes to null
        AppTestRunner.server().put("info_msg.json", "[]");
        ActivityController<MainActivity> c = startHome(false, false, null);
        MainActivity a = c.get();
        Waits.until(() -> SpAppPref.getPref(a).getLong("GetTelopDate", 0) != 0);
        AppTestRunner.server().put("info_msg.json", infoJson("broken||broken.png|5", "gift||t12.png|5"));
        minutesAgo("GetTelopDate", 11);
        c.pause().resume();
        // Waiting for t12.png to be saved shows that processing of both thumbnails is done; the
        // broken one must not be saved.
        Waits.until(() -> a.getSharedPreferences("ThumbData", 0).getString("ThumbJSON", "").contains("t12.png"));
        assertFalse(a.getSharedPreferences("ThumbData", 0).getString("ThumbJSON", "").contains("broken.png"));
    }

    @Test
    public void historyPrizeAnswerAfterTheScreenIsLeftShowsNothing() {
        NotificationHistoryActivity h = Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
        WebView web = historyWeb(h);
        // The paused executor holds the prize task started by the link until the history screen
        // has finished.
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "in-app://prize/99");
        h.finish();
        held.runAll();
        Waits.until(() -> true);
        // The answer arrives after the screen is gone, and no dialog may be shown for it.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
