/*
 * Routes a push tap by reading the target and push id extras. It forwards them to
 * CallPushDialogActivity when the application reports it has been launched, or to SplashActivity
 * otherwise, using NEW_TASK with CLEAR_TOP, and then finishes itself immediately.
 */
package jp.co.valvario.rbcapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DialogMessagingActivity extends AppCompatActivity {
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final String INTENT_EXTRA_KEY_ID = "push_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent prev = getIntent();
        if (prev == null) {
            finish();
            return;
        }

        String actionName = prev.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        String push_id = prev.getStringExtra(INTENT_EXTRA_KEY_ID);
        // The cast succeeds only if the application object is a CustomApplication.
        if (((CustomApplication)getApplicationContext()).getLaunchedApp()) {
            Intent next = new Intent(this, CallPushDialogActivity.class);
            next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            next.putExtra(INTENT_EXTRA_KEY_TARGET, actionName);
            next.putExtra(INTENT_EXTRA_KEY_ID, push_id);
            startActivity(next);
        } else {
            Intent next = new Intent(this, SplashActivity.class);
            next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A target that is null, empty or one character long is not forwarded to the splash
            // screen.
            if (actionName != null && actionName.length() > 1) {
                next.putExtra(INTENT_EXTRA_KEY_TARGET, actionName);
            }
            next.putExtra("pish_id", push_id);
            startActivity(next);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
