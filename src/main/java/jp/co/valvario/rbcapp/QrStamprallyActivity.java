/*
 * Reads the user id, point user name and requested spot id from preferences, then opens a scanner
 * with a custom capture screen, locked orientation, no beep and an empty prompt. A scanned code
 * starting with RbcGetStamp yields a spot id, and after a one-second delay the check page compares
 * it with the requested spot. It then opens WebStamprallyActivity with either the stamp URL or the
 * error URL and finishes. A cancelled scan finishes the activity, and any other code restarts the
 * scanner.
 */
package jp.co.valvario.rbcapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QrStamprallyActivity extends Activity {

    private final static String TAG = "QrStamprallyActivity";

    /**
     * Kept as a field so onActivityResult can restart the scan with the same capture settings
     * after an unaccepted code.
     */
    private IntentIntegrator integrator = null;
    private String qrSpotId;
    //---- ユーザID
    private String mUserId;
    private String mPointUser;
    private String requestSpotId;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr);

        //---- SharedPreferencesからユーザID、ユーザネームとスポットIDを読込
        SharedPreferences spdata = SpAppPref.getPref(this);
        mUserId = spdata.getString("USER_ID", "");
        mPointUser = spdata.getString("POINT_USER_NAME", "");
        requestSpotId = spdata.getString("SR_SPOT_ID", "");

        integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CustomCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt("");
        integrator.initiateScan();
    }

    /**
     * Runs on the main thread through handler and reads qrSpotId, so it may only be posted after
     * onActivityResult has set that field. Each value is URI-encoded so spaces or symbols in the
     * name cannot break the query string.
     */
    private final Runnable showCheckPage = new Runnable() {
        @Override
        public void run() {

            final String url;

            //---- QRコードから取得したスポットIDと、スポット詳細画面から渡されたスポットIDを比較
            if (qrSpotId.equals(requestSpotId)) {
                //---- 一致した場合は、stamp_get.phpのGETパラメータにユーザID、userNameとスポットIDを付加してWebStamprallyActivityに渡す
                url = SpAppURL.URL_STAMPRALLY_STAMP_GET
                        + "?uuid=" + Uri.encode(mUserId)
                        + "&user_name=" + Uri.encode(mPointUser)
                        + "&spot_id=" + Uri.encode(qrSpotId);
            } else {
                //---- 一致しない場合は、エラーページを起動
                url = SpAppURL.URL_STAMPRALLY_ERROR;
            }
            Log.v("move", url);
            final Intent stamprallyIntent = new Intent(QrStamprallyActivity.this, WebStamprallyActivity.class);
            stamprallyIntent.putExtra("url", url);
            startActivity(stamprallyIntent);
            finish();
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the returned activity was not the scanner, so the call goes to the
        // superclass; null contents means the scan was cancelled.
        if (result != null) {                         //スキャン結果が返された場合
            if (result.getContents() == null) {
                finish();
            } else {

                final String qrCode = result.getContents();
                //---- RbcGetStampから始まる場合、インデックス12以降をスポットIDとして抽出する
                if (qrCode.startsWith("RbcGetStamp")) {
                    // RbcGetStamp has 11 characters, so index 12 also drops the character after
                    // the prefix: RbcGetStamp-A01 gives A01.
                    qrSpotId = qrCode.substring(12);
                    handler.postDelayed(showCheckPage, 1000);
                } else {
                    //---- 受け付けないコードのため、再スキャンさせる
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
    protected void onStart() {
        super.onStart();
    }
}
