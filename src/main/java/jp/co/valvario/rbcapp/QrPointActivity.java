/*
 * Scans a QR code through the ZXing IntentIntegrator with MyCaptureActivity and, for a point code,
 * opens the point check page in WebPointActivity. onCreate loads the stored user id and point user
 * name and starts the scan. onActivityResult finishes on cancel, rescans on an unmatched code, or
 * stores the point number and posts showCheckPage after one second. That runnable builds the URL
 * from the stored values, starts the page and closes this screen.
 */
package jp.co.valvario.rbcapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrPointActivity extends Activity {

    private static final String TAG = "QrPointActivity";
    private String mUserId;
    private String pointUserName;
    private String mPointNo;

    private IntentIntegrator integrator;
	private final Handler handler = new Handler();
	/** Google analytics */
	private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_qr);

        SharedPreferences pref = SpAppPref.getPref(this);

        mUserId = pref.getString("USER_ID", "");
        pointUserName = pref.getString("POINT_USER_NAME", "");

        // ポイントGO用
        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Null for results not produced by the scanner; those go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents means the user cancelled, so the screen closes.
            if (result.getContents() == null) {
                finish();
            } else {
                String barcodeResult = result.getContents();
                if(barcodeResult.startsWith("RbcGetPointNo")){
                    // 接頭辞と区切り文字の後ろがポイント番号
                    mPointNo = barcodeResult.substring(14);
					handler.postDelayed(showCheckPage, 1000);
                }else{
                    // Unmatched codes restart the scanner, so scanning repeats until a matching or
                    // cancelled scan.
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private final Runnable showCheckPage = new Runnable() {
        public void run() {
            String url = SpAppURL.URL_POINT_CHECK + "?uuid=" + mUserId;
            url += "&k_id=" + mPointNo;
            // ユーザー名があれば付与する
            if(pointUserName != null && !"".equals(pointUserName)){
                url += "&user_name=" + pointUserName;
            }
            Intent intent = new Intent(QrPointActivity.this, WebPointActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            // Finishing after the start leaves the web page, not the scanner, on the back stack.
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }
}
