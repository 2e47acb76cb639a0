/*
 * Starts the ZXing barcode scanner as soon as it is created, using MyCaptureActivity with the beep
 * off and the orientation locked. A scan whose text begins with RbcGetCouponNo schedules, one
 * second later, a WebCouponActivity launch with a coupon URL built from the scanned number and the
 * user id, city code, gender and age read from preferences. Any other scan restarts the scanner,
 * and cancelling finishes the screen. onDestroy removes the pending launch.
 */
package jp.co.valvario.rbcapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class CouponQrActivity extends AppCompatActivity {
    private static final String TAG = "CouponQrActivity";

    private IntentIntegrator integrator;
    private String mCouponNo;

    private String citycode;
    private String sex;
    private String age;
    private String mUserId;

    private final Handler handler = new Handler();
    /**
     * Optional fields that are empty strings are left out of the query. For example, with sex
     * empty and age 30, &sex is omitted and &age=30 is appended after get_no, user_id and the city
     * code.
     */
    private final Runnable showGetPage = new Runnable() {
        @Override
        public void run() {
            String strUrl = SpAppURL.COUPON_GET + "?get_no="
                    + mCouponNo + "&user_id=" + mUserId;

            if (!("".equals(citycode))) {
                strUrl += "&citycode=" + citycode;
            }
            if (!("".equals(sex))) {
                strUrl += "&sex=" + sex;
            }
            if (!("".equals(age))) {
                strUrl += "&age=" + age;
            }

            Intent intent = new Intent(CouponQrActivity.this, WebCouponActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", strUrl);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr);

        SharedPreferences pref = SpAppPref.getPref(this);
        mUserId = pref.getString("USER_ID", "");

        if ("47".equals(pref.getString("PREF_CODE", ""))) {
            citycode = pref.getString("CITY_CODE", "");
        } else {
            citycode = "9999999";
        }

        sex = pref.getString("GENDER_KEY", "");

        age = pref.getString("AGE", "");

        getIntent();

        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes the integrator did not issue, and
        // those results go to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                //キャンセルボタンを押した場合
                finish();
            } else {
                String qrCode = result.getContents();
                if (qrCode.startsWith("RbcGetCouponNo")) {
                    // The 14-character prefix and the one character after it are cut off, so
                    // RbcGetCouponNo_ABC yields ABC.
                    mCouponNo = qrCode.substring(15);
                    // 引数（runnable, delay）
                    handler.postDelayed(showGetPage, 1000);
                } else {
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the delayed runnable stops it from starting WebCouponActivity after this screen
        // is gone.
        handler.removeCallbacks(showGetPage);
    }
}
