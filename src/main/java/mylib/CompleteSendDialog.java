/*
 * Builds three ready-made completion dialogs, each with a fixed title, a message and one OK
 * button, and returns them for the caller to show. All three are non-cancelable, so back or an
 * outside tap does not close them. The OK listener does nothing, and the dialog is closed by the
 * button's default dismissal.
 */
package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.valvario.rbcapp.R;

public class CompleteSendDialog {
    public static AlertDialog MessageCompleteDialog(Activity parent) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
        alertDialogBuilder.setTitle(R.string.msg_dialog_title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.msg_dialog_message);
        alertDialogBuilder.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 閉じる
                    }
                });
        // create() builds the dialog without displaying it; the caller must call show() on the
        // returned instance.
        return alertDialogBuilder.create();
    }

    public static AlertDialog PrizeCompleteDialog(Activity parent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(R.string.prize_dialog_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.prize_dialog_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 閉じる
            }
        });
        return builder.create();
    }
    public static AlertDialog ContributionCompleteDialog(Activity parent) {
        // Only this dialog is built with ScoopDialogStyle; the other two use the default dialog
        // theme of the parent activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(parent, R.style.ScoopDialogStyle);
        builder.setTitle(R.string.contribution_dialog_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.contribution_dialog_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 閉じる
            }
        });
        return builder.create();
    }
}
