/*
 * Wraps a WebView SslErrorHandler in a confirmation dialog. The caller passes the handler it
 * received and calls show. Each button, and a cancel of the dialog, answers the handler once.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import jp.co.valvario.rbcapp.R;

/**
 * SSLエラー確認ダイアログ
 * Asks whether to open the page despite the certificate error: 続行 proceeds, cancel or the back
 * key cancels the load.
 */
public class SslAlertDialog {

    /**
     * The pending load waits on this handler until proceed or cancel is called.
     */
    private final SslErrorHandler mHandler;
    private final Activity mActivity;

    public SslAlertDialog(SslErrorHandler handler, Activity activity) {
        mHandler = handler;
        mActivity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("セキュリティ警告");
        builder.setMessage("このサイトのセキュリティ証明書に問題があります。続行しますか？");
        builder.setPositiveButton("続行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.proceed();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.cancel();
            }
        });
        // Covers the back key, which closes the dialog without a button. Without it the handler
        // would be left unanswered.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mHandler.cancel();
            }
        });
        builder.create().show();
    }
}
