package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 21 and 22: the gacha, point, stamp rally, event, link list and plain web screens. */
@RunWith(AppTestRunner.class)
public class WebScreensTest {

    private static SharedPreferences pref() {
        return SpAppPref.getPref(RuntimeEnvironment.getApplication());
    }

    private static String user() {
        String uid = "web-" + System.nanoTime();
        pref().edit().putString("USER_ID", uid).commit();
        return uid;
    }

    private static <T extends Activity> T start(Class<T> screen, String key, String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (url != null) i.putExtra(key, url);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** Follows a link as the WebView would; returns whether the screen kept it from loading there. */
    private static boolean click(WebView wv, String url) {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    private static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static boolean logged(String uid, String action, String param) {
        return AppTestRunner.server().records("access_log").stream().anyMatch(r -> uid.equals(r.get("uuid"))
                && action.equals(r.get("action")) && (param == null || param.equals(r.get("param"))));
    }

    @Test
    public void gachaPointAndStamprallyPages() {
        String uid = user();
        String top = SpAppURL.URL_GACHA_TOP + uid + "&user_name=";
        WebGachaActivity gacha = start(WebGachaActivity.class, "url", top);
        assertEquals(top, shadowOf(gacha.webView).getLastLoadedUrl());
        assertTrue(click(gacha.webView, "in-app://gacha-qr/"));
        next(gacha, QrGachaActivity.class);
        assertFalse(click(gacha.webView, SpAppURL.URL_GACHA_PLAY + "?uuid=" + uid));
        assertTrue(click(gacha.webView, "in-app://point_login/"));   // no point user yet: the point login page
        assertEquals(SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=" + uid, next(gacha, WebPointActivity.class).getStringExtra("url"));

        String mypage = SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + uid;
        WebPointActivity point = start(WebPointActivity.class, "url", mypage);
        assertEquals(mypage, shadowOf(point.webView).getLastLoadedUrl());
        assertTrue(click(point.webView, "in-app://point-qr/"));
        next(point, QrPointActivity.class);
        assertTrue(click(point.webView, SpAppURL.URL_GACHA_TOP + uid));
        next(point, WebGachaActivity.class);

        WebStamprallyActivity stamp = start(WebStamprallyActivity.class, "url", SpAppURL.URL_STAMPRALLY_TOP);
        assertEquals(SpAppURL.URL_STAMPRALLY_TOP, shadowOf(stamp.webView).getLastLoadedUrl());
        assertTrue(click(stamp.webView, "in-app://stamp_qr/"));
        next(stamp, QrStamprallyActivity.class);
        assertTrue(click(stamp.webView, "in-app://stamprally_coupon/"));
        assertEquals(SpAppURL.COUPON_SHOP_LIST + uid, next(stamp, WebCouponActivity.class).getStringExtra("INTENT_ACTION_EXTRA_URL"));
        assertTrue(click(stamp.webView, "rbcapp://point_user_login"));
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Waits.idleFor(10);
        Intent pointLogin = next(stamp, WebPointActivity.class);
        assertEquals(SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=" + uid, pointLogin.getStringExtra("url"));
        assertTrue(pointLogin.getBooleanExtra("from_other", false));
        Waits.until(() -> logged(uid, "スタンプラリーQR", null) && logged(uid, "ガチャQR", null));
    }

    @Test
    public void pointLoginPageChecksTheLoginAndDropsALoggedOutUser() {
        user();
        pref().edit().putString("POINT_USER_NAME", "left_user").commit();
        AppTestRunner.server().put("point_login.json", "{\"logged_out\":[\"left_user\"]}");
        try {
            WebPointActivity point = start(WebPointActivity.class, "url", SpAppURL.URL_POINT_USER_PAGE);
            assertFalse(click(point.webView, SpAppURL.URL_POINT_LOGOUT_CHECK + "?uuid=x"));
            Waits.until(() -> !pref().contains("POINT_USER_NAME"));
        } finally {
            AppTestRunner.server().put("point_login.json", null);
        }
    }

    @Test
    public void jsBridgeGivesTheUserAndKeepsThePointUser() throws Exception {
        String uid = user();
        pref().edit().putString("PREF_CODE", "").putString("GENDER_KEY", "1").putString("AGE", "40").commit();
        WebPointActivity point = start(WebPointActivity.class, "url", SpAppURL.URL_POINT_USER_PAGE);
        RnbJavascriptInterface rbcapp = (RnbJavascriptInterface) shadowOf(point.webView).getJavascriptInterface("rbcapp");

        JSONObject data = new JSONObject(rbcapp.setPointUserDataJson());
        assertEquals("沖縄県", data.getString("prefname"));
        assertEquals("那覇市", data.getString("cityname"));
        assertEquals("1", data.getString("gender"));
        assertEquals("40", new JSONObject(rbcapp.setUserDataJson()).getString("age"));

        rbcapp.savePointUser("taro");
        JSONObject ids = new JSONObject(rbcapp.setUserIdJson());
        assertEquals(uid, ids.getString("uuid"));
        assertEquals("taro", ids.getString("user_name"));
        Waits.until(() -> logged(uid, "ポイントログイン", null));

        rbcapp.removePointUser();
        assertEquals("", new JSONObject(rbcapp.setUserIdJson()).getString("user_name"));
        rbcapp.savePointUser("hanako");
        rbcapp.deletePointUser();
        assertFalse(pref().contains("POINT_USER_NAME"));
        Waits.until(() -> logged(uid, "ポイントログアウト", null) && logged(uid, "アカウント削除", null));
    }

    @Test
    public void stamprallyAsksForLocationAndGrantsItToThePage() {
        user();
        WebStamprallyActivity stamp = start(WebStamprallyActivity.class, "url", SpAppURL.URL_STAMPRALLY_TOP);
        String[] granted = new String[1];
        android.webkit.GeolocationPermissions.Callback page = (origin, allow, retain) -> {
            if (allow) granted[0] = origin;
        };
        shadowOf(stamp.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://spot", page);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(stamp).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(granted[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        stamp.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://spot", granted[0]);

        granted[0] = null;   // once granted, the page gets it at once
        shadowOf(stamp.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://spot2", page);
        assertEquals("https://spot2", granted[0]);

        shadowOf(stamp.webView).getWebChromeClient().onProgressChanged(stamp.webView, 60);
        assertEquals(60, ((ProgressBar) stamp.findViewById(R.id.prg_bar)).getProgress());
    }

    @Test
    public void eventListLinkListAndPlainWebScreen() {
        String uid = user();
        WebEventActivity events = start(WebEventActivity.class, "url", null);
        assertEquals(SpAppURL.APP_EVENT + uid, shadowOf(events.webView).getLastLoadedUrl());
        String detail = String.format(SpAppURL.EVENT_DETAIL_PAGE, uid, "5");
        WebEventActivity event = start(WebEventActivity.class, "url", detail);
        assertEquals(detail, shadowOf(event.webView).getLastLoadedUrl());
        assertFalse(click(event.webView, SpAppURL.APP_EVENT + uid));
        assertTrue(click(event.webView, "https://tickets.example.org/e/5"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(event).getNextStartedActivity().getAction());

        Intent traffic = new Intent(RuntimeEnvironment.getApplication(), WebListActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TRAFFIC)
                .putExtra("INTENT_ACTION_EXTRA_VIEW_NAME", "交通リンク");
        WebListActivity list = Robolectric.buildActivity(WebListActivity.class, traffic).setup().get();
        WebView wv = (WebView) ((android.view.ViewGroup) list.findViewById(R.id.contents_frame)).getChildAt(0);
        assertEquals(SpAppURL.TRAFFIC, shadowOf(wv).getLastLoadedUrl());
        String link = SpAppURL.APP_URL + "public_html/road.php?a=1&b=2";   // even the own server opens outside
        assertTrue(click(wv, link));
        Intent out = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(link, out.getDataString());
        Waits.until(() -> logged(uid, "交通リンク", link));

        WebActivity web = start(WebActivity.class, "INTENT_ACTION_EXTRA_URL", SpAppURL.SNS);
        wv = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.contents_frame)).getChildAt(0);
        assertEquals(SpAppURL.SNS, shadowOf(wv).getLastLoadedUrl());
        web.findViewById(R.id.close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());

        Intent fromHistory = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.SNS).putExtra("INTENT_ACTION_CLOSE_RETURN_FLAG", true);
        web = Robolectric.buildActivity(WebActivity.class, fromHistory).setup().get();
        web.findViewById(R.id.close).performClick();
        assertNull(shadowOf(web).getNextStartedActivity());
        assertTrue(web.isFinishing());
    }

    @Test
    public void pointAndPrizeFormPagesLoadNoMixedContent() {
        user();
        WebPointActivity point = start(WebPointActivity.class, "url", SpAppURL.URL_POINT_USER_PAGE);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, point.webView.getSettings().getMixedContentMode());
        WebSpPrizeActivity form = start(WebSpPrizeActivity.class, "url", null);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, form.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void adAndPlainPagesKeepForeignSitesHttpsPdfsAndFallbacksOutside() {
        user();
        String ad = SpAppURL.PRIZE_KOUKOKU_NORMAL + "?id=7";
        WebKoukokuActivity page = start(WebKoukokuActivity.class, "INTENT_ACTION_EXTRA_URL", ad);
        WebView wv = (WebView) ((android.view.ViewGroup) page.findViewById(R.id.contents_frame)).getChildAt(0);
        String pdf = "https://files.example.org/leaflet.pdf";   // a PDF elsewhere opens outside, still over https
        assertTrue(click(wv, pdf));
        assertEquals(pdf, shadowOf(page).getNextStartedActivity().getDataString());
        assertFalse(click(wv, "https://www." + SpAppURL.RBC_DOMAIN + "/info"));
        String other = "https://my" + SpAppURL.RBC_DOMAIN + "/info";   // another site: its name only contains the station's
        assertTrue(click(wv, other));
        assertEquals(other, shadowOf(page).getNextStartedActivity().getDataString());

        // an app link to an app that is not installed: its fallback page opens in the browser
        String shop = "https://shop.example.org/app";
        String intentUrl = "intent://open#Intent;scheme=shopapp;package=org.example.shop;S.browser_fallback_url="
                + android.net.Uri.encode(shop) + ";end";
        assertTrue(click(wv, intentUrl));
        assertEquals(shop, shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(ad, shadowOf(wv).getLastLoadedUrl());
        WebActivity web = start(WebActivity.class, "INTENT_ACTION_EXTRA_URL", SpAppURL.SNS);
        wv = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.contents_frame)).getChildAt(0);
        assertTrue(click(wv, intentUrl));
        assertEquals(shop, shadowOf(web).getNextStartedActivity().getDataString());
        assertEquals(SpAppURL.SNS, shadowOf(wv).getLastLoadedUrl());

        PrizeListActivity list = start(PrizeListActivity.class, "INTENT_ACTION_EXTRA_URL", SpAppURL.PRIZE_LIST_PAGE);
        wv = (WebView) ((android.view.ViewGroup) list.findViewById(R.id.contents_frame)).getChildAt(0);
        assertTrue(click(wv, other));
        Intent out = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(other, out.getDataString());
    }
}
