/*
 * Robolectric tests for the coupon top screen and the five QR scan screens. Each test stores a
 * fresh user in the app preferences with user(), builds a screen, answers its scanner request with
 * scan(), and then idles the looper so the delayed navigation runs before the started intent and
 * its URL extra are checked. Two stores are shared: the preferences written by user(), which the
 * screens read when they build URLs, and the test server's access_log, which logged() searches.
 * The order matters because a scan screen opens nothing at once; its next screen starts only after
 * the delay.
 */
package jp.co.valvario.rbcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 19 and 20: the coupon top and the QR scan screens. */
@RunWith(AppTestRunner.class)
public class CouponQrTest {

    /**
     * Stores a unique USER_ID from the nanosecond clock, so log records and URLs from one call
     * never match another's, then stores kv as key/value pairs. An odd count fails on the last
     * key. For example, user("AGE", "30") stores AGE=30. commit() writes synchronously, so a
     * screen built right afterwards already sees the values.
     */
    private static String user(String... kv) {
        String uid = "qr-" + System.nanoTime();
        android.content.SharedPreferences.Editor e = SpAppPref.getPref(RuntimeEnvironment.getApplication()).edit();
        e.putString("USER_ID", uid);
        for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
        e.commit();
        return uid;
    }

    /** Hands the scanner's result back for the scan the screen started last (null code: cancel). */
    private static void scan(Activity a, String code) {
        // Taking the pending request consumes it, so a screen that rescans produces a fresh
        // request for the next scan() call. The same start also sits in the plain started queue,
        // and the next line drops it so later checks see only what the screen opens after the
        // result.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        Intent data = new Intent();
        // A null code models a cancel: the data intent stays empty and RESULT_CANCELED is sent.
        if (code != null) {
            data.putExtra("SCAN_RESULT", code);
            data.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        // The request's own intent is passed back, so the result reaches the request code the
        // screen used.
        shadowOf(a).receiveResult(req.intent, code != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Scans the code on a new screen and returns what it opens after the delay. */
    private static Intent afterScan(Class<? extends Activity> screen, Intent start, String code) {
        // setup() runs create, start and resume, and the scan screen starts its scanner during
        // that sequence, so scan() has a request to answer.
        Activity a = Robolectric.buildActivity(screen, start).setup().get();
        scan(a, code);
        // Right after the result nothing has started yet, which shows the next screen waits on a
        // delay.
        assertNull(shadowOf(a).peekNextStartedActivity());
        // One second of looper time covers the delay; by then the screen has started its target
        // and is finishing.
        Waits.idleFor(1000);
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Sends down, move and up events at y=100 and 0, 50 and 60 ms, going from fromX to toX. fromX
     * greater than toX is a right-to-left swipe, which moves forward. The idle lets the flip
     * animation finish before the page is read.
     */
    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 100, 0));
        Waits.idleFor(1000);
    }

    /**
     * True once the server's access_log holds a record whose uuid and action both match; because
     * the log call is asynchronous, callers poll this through Waits.until.
     */
    private static boolean logged(String uid, String action) {
        return AppTestRunner.server().records("access_log").stream()
                .anyMatch(r -> uid.equals(r.get("uuid")) && action.equals(r.get("action")));
    }

    @Test
    public void couponTop() {
        String uid = user();
        CouponActivity top = Robolectric.buildActivity(CouponActivity.class).setup().get();
        View tutorial = top.findViewById(R.id.tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        ViewFlipper flipper = top.findViewById(R.id.flipper);
        swipe(flipper, 100, 400);   // to the right on the first page: stays
        assertEquals(R.id.tutorial1, flipper.getCurrentView().getId());
        // Four forward swipes from the first page: three reach the fourth page and the last leaves
        // it there.
        for (int i = 0; i < 4; i++) swipe(flipper, 400, 100);
        assertEquals(R.id.tutorial4, flipper.getCurrentView().getId());   // no wrap past the last
        swipe(flipper, 100, 400);
        assertEquals(R.id.tutorial3, flipper.getCurrentView().getId());
        top.findViewById(R.id.tutorial_close).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        // Buttons and expected pages line up by index, and each URL is the page constant with the
        // user id appended.
        int[] buttons = {R.id.show_input, R.id.coupon_shop_button, R.id.coupon_myqr_button, R.id.coupon_event_button};
        String[] pages = {SpAppURL.COUPON_NO_INPUT, SpAppURL.COUPON_SHOP_LIST, SpAppURL.COUPON_MYQR_LIST, SpAppURL.COUPON_EVENT_LIST};
        Intent page = null;
        for (int i = 0; i < buttons.length; i++) {
            top.findViewById(buttons[i]).performClick();
            page = shadowOf(top).getNextStartedActivity();
            assertEquals(WebCouponActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i] + uid, page.getStringExtra("INTENT_ACTION_EXTRA_URL"));
        }
        // The loop leaves page holding the event list intent; building that screen checks that its
        // web view loads the URL and that it writes its access log entry.
        WebCouponActivity web = Robolectric.buildActivity(WebCouponActivity.class, page).setup().get();
        assertEquals(SpAppURL.COUPON_EVENT_LIST + uid, shadowOf(web.webView).getLastLoadedUrl());
        Waits.until(() -> logged(uid, "クーポントップイベント"));

        // the tutorial shows on the first visit only; its button shows it again
        CouponActivity again = Robolectric.buildActivity(CouponActivity.class).setup().get();
        // The first visit stored that the tutorial was seen, so a second screen starts with it
        // hidden.
        assertEquals(View.GONE, again.findViewById(R.id.tutorial).getVisibility());
        again.findViewById(R.id.show_tutorial).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.tutorial).getVisibility());
    }

    @Test
    public void scannedCouponOpensItsPageWithTheUsersAreaSexAndAge() {
        // PREF_CODE 47 with CITY_CODE 4721100, GENDER_KEY 2 and AGE 30 give
        // citycode=4721100&sex=2&age=30 in the coupon URL.
        String uid = user("PREF_CODE", "47", "CITY_CODE", "4721100", "GENDER_KEY", "2", "AGE", "30");
        CouponActivity top = Robolectric.buildActivity(CouponActivity.class).setup().get();
        top.findViewById(R.id.start_capture).performClick();
        Intent qr = shadowOf(top).getNextStartedActivity();
        // The scan screen gets the exact intent the start button sent. The digits after the
        // underscore in the scanned code, here 12345, become get_no.
        Intent page = afterScan(CouponQrActivity.class, qr, "RbcGetCouponNo_12345");
        assertEquals(WebCouponActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(SpAppURL.COUPON_GET + "?get_no=12345&user_id=" + uid + "&citycode=4721100&sex=2&age=30",
                page.getStringExtra("INTENT_ACTION_EXTRA_URL"));
        WebCouponActivity web = Robolectric.buildActivity(WebCouponActivity.class, page).setup().get();
        assertEquals(page.getStringExtra("INTENT_ACTION_EXTRA_URL"), shadowOf(web.webView).getLastLoadedUrl());

        // outside Okinawa the fixed area code is sent, and empty values are left out
        uid = user("PREF_CODE", "13", "CITY_CODE", "4721100", "GENDER_KEY", "", "AGE", "");
        // With a null intent Robolectric builds the screen with a default intent. The CITY_CODE
        // value stays stored but is not sent, and the empty GENDER_KEY and AGE drop sex and age
        // completely.
        page = afterScan(CouponQrActivity.class, null, "RbcGetCouponNo_9");
        assertEquals(SpAppURL.COUPON_GET + "?get_no=9&user_id=" + uid + "&citycode=9999999",
                page.getStringExtra("INTENT_ACTION_EXTRA_URL"));
    }

    @Test
    public void eachScanScreenAcceptsItsOwnCode() {
        String uid = user("POINT_USER_NAME", "pu");
        // a foreign code rescans; the gacha code opens the gacha check page after the delay
        QrGachaActivity gacha = Robolectric.buildActivity(QrGachaActivity.class).setup().get();
        // The gacha screen starts MyCaptureActivity, while the stamp screen below starts
        // CustomCaptureActivity.
        assertEquals(MyCaptureActivity.class.getName(),
                shadowOf(gacha).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // A point code on the gacha screen starts a new scanner request instead of a page, and the
        // next scan() answers that request.
        scan(gacha, "RbcGetPointNo_5");
        scan(gacha, "RbcGetGachaQr_77");
        Waits.idleFor(1000);
        Intent page = shadowOf(gacha).getNextStartedActivity();
        assertEquals(WebGachaActivity.class.getName(), page.getComponent().getClassName());
        // user_name comes from POINT_USER_NAME, k_id comes from the digits after the code's
        // underscore, and type=qr is fixed.
        assertEquals(SpAppURL.URL_GACHA_CHECK + "?uuid=" + uid + "&user_name=pu&k_id=77&type=qr", page.getStringExtra("url"));

        page = afterScan(QrPointActivity.class, null, "RbcGetPointNo_5");
        assertEquals(WebPointActivity.class.getName(), page.getComponent().getClassName());
        // The point URL puts k_id before user_name, which is the reverse of the gacha order.
        assertEquals(SpAppURL.URL_POINT_CHECK + "?uuid=" + uid + "&k_id=5&user_name=pu", page.getStringExtra("url"));

        Intent event = new Intent(RuntimeEnvironment.getApplication(), QrEventActivity.class).putExtra("event_id", "8");
        page = afterScan(QrEventActivity.class, event, "RbcGetEventNo_3");
        assertEquals(WebEventActivity.class.getName(), page.getComponent().getClassName());
        // The event id 8 from the start extra becomes id=8, and the scanned 3 becomes number=3.
        assertEquals(SpAppURL.APP_URL + "event_entry.php?dv_type=2&uuid=" + uid + "&id=8&type=2&number=3", page.getStringExtra("url"));
        WebEventActivity web = Robolectric.buildActivity(WebEventActivity.class, page).setup().get();
        assertEquals(page.getStringExtra("url"), shadowOf(web.webView).getLastLoadedUrl());

        // the stamp scan accepts the spot the page set through the bridge
        new RnbJavascriptInterface(RuntimeEnvironment.getApplication()).getSpotId("s1");
        QrStamprallyActivity stamp = Robolectric.buildActivity(QrStamprallyActivity.class).setup().get();
        assertEquals(CustomCaptureActivity.class.getName(),
                shadowOf(stamp).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The suffix after the stamp prefix must equal the spot id set through the bridge; a
        // different suffix gives the error page.
        scan(stamp, "RbcGetStamp_s1");
        Waits.idleFor(1000);
        page = shadowOf(stamp).getNextStartedActivity();
        assertEquals(WebStamprallyActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(SpAppURL.URL_STAMPRALLY_STAMP_GET + "?uuid=" + uid + "&user_name=pu&spot_id=s1", page.getStringExtra("url"));
    }

    @Test
    public void stampOfAnotherSpotShowsTheErrorAndCancelCloses() {
        user();
        new RnbJavascriptInterface(RuntimeEnvironment.getApplication()).getSpotId("s1");
        assertEquals(SpAppURL.URL_STAMPRALLY_ERROR, afterScan(QrStamprallyActivity.class, null, "RbcGetStamp_s2").getStringExtra("url"));

        // Cancelling the scan on any of these screens finishes it. The idle gives a delayed start
        // time to appear before the check that nothing opened.
        Class<?>[] screens = {CouponQrActivity.class, QrGachaActivity.class, QrPointActivity.class,
                QrEventActivity.class, QrStamprallyActivity.class};
        for (Class<?> c : screens) {
            // The array holds Class<?>, so each entry is cast back to an activity class for
            // buildActivity.
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) c).setup().get();
            scan(a, null);
            Waits.idleFor(1000);
            assertTrue(c.getSimpleName(), a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
