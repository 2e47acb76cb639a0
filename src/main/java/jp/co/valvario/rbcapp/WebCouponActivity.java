package jp.co.valvario.rbcapp;

/**
 * クーポン画面（coupon2/ のページ）。
 * Loads the page in the INTENT_ACTION_EXTRA_URL extra (closes without one) with the "rbcapp"
 * JavaScript bridge, whose coupon methods give the pages the user's area, sex, age and tap data.
 * Otherwise the same screen as WebEventActivity, without its page logs (CouponActivity logs each
 * button).
 */
public class WebCouponActivity extends WebEventActivity {

    static final String INTENT_ACTION_EXTRA_URL = "INTENT_ACTION_EXTRA_URL";

    @Override
    String startUrl() {
        String url = getIntent().getStringExtra(INTENT_ACTION_EXTRA_URL);
        return url == null || url.isEmpty() ? null : url;
    }

    @Override
    void logPage(String url) {
    }
}
