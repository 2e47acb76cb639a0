package jp.co.valvario.rbcapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * ライブ動画のPUSH通知をアプリ起動中にタップした時のダイアログ画面。
 * Started by DialogMessagingActivity with the push's target and push id. OK opens Home with the
 * target (MainActivity.onNewIntent routes it); cancel or back just closes. It has no content view:
 * the dialog stands alone over a translucent window.
 */
public class CallPushDialogActivity extends BaseAppCompatActivity {
    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final String INTENT_EXTRA_KEY_ID = "push_id";

    private String mTarget;
    private String mPushId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mTarget = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        mPushId = intent.getStringExtra(INTENT_EXTRA_KEY_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.push_dialog_title);
        builder.setMessage(R.string.push_dialog_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openHome();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // OK 以外で閉じた場合も画面を閉じる
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    private void openHome() {
        // PUSH_IDの送信
        if (mPushId != null && !"".equals(mPushId)) {
            accessInfo.callAccessLogApiWithParam("PUSH通知", mPushId);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(INTENT_EXTRA_KEY_TARGET, mTarget);
        startActivity(intent);
    }
}
