/*
 * Scans a QR code through the ZXing IntentIntegrator with MyCaptureActivity and, for an event
 * code, opens the event check page in WebEventActivity. onCreate reads the event id extra and
 * stored user id, then starts the scan; onActivityResult finishes on cancel, rescans on an
 * unmatched code, or stores the event number and posts showCheckPage a second later, which builds
 * the URL and closes this screen.
 */
package jp.co.valvario.rbcapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrEventActivity extends Activity {

    private static final String TAG = "QrEventActivity";
    static final String INTENT_ACTION_EXTRA_ID = "event_id";
    private String mEventId;
    private String mUserId;
    private String mEventNo;

    private IntentIntegrator integrator;

    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        // Null when the caller passes no extra; String.format then writes it as null in the URL.
        mEventId = getIntent().getStringExtra(INTENT_ACTION_EXTRA_ID);

        SharedPreferences pref = SpAppPref.getPref(this);

        mUserId = pref.getString("USER_ID", "");

        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(MyCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for results that did not come from the scanner, which go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                // Null contents means the scan was cancelled, so the screen closes.
                finish();
            } else {
                String barcodeResult = result.getContents();

                if(barcodeResult.startsWith("RbcGetEventNo")){
                    // 接頭辞と区切り文字の後ろがイベント番号
                    mEventNo = barcodeResult.substring(14);
                    handler.postDelayed(showCheckPage, 1000);
                }else{
                    // Any other code restarts the scanner, so scanning repeats until a matching or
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
        @Override
        public void run() {
            // event_entry.php?dv_type=2&uuid=aaa&id=1&type=2&number=1
            String url = String.format(SpAppURL.EVENT_CHECK_PAGE, mUserId, mEventId, mEventNo);
            Intent intent = new Intent(QrEventActivity.this, WebEventActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }
}
