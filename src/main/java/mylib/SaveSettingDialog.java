package mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.valvario.rbcapp.MainActivity;
import jp.co.valvario.rbcapp.R;

/**
 * 設定保存完了ダイアログ
 * OK closes the settings screen. In version-up mode the screen was started from the splash, which
 * has finished, so OK opens the home screen first, with the live flags the splash found.
 */
public class SaveSettingDialog {

    private final Activity mActivity;
    private final boolean mIsVersionup;
    private final boolean mIsYouTubeLive;
    private final boolean mIsUlizaLive;

    public SaveSettingDialog(Activity activity) {
        this(activity, false, false, false);
    }

    public SaveSettingDialog(Activity activity, boolean isVersionup, boolean isYouTubeLive, boolean isUlizaLive) {
        mActivity = activity;
        mIsVersionup = isVersionup;
        mIsYouTubeLive = isYouTubeLive;
        mIsUlizaLive = isUlizaLive;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("設定情報を保存しました。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mIsVersionup) {
                    // 次の画面に遷移する
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra("is_youtube_live", mIsYouTubeLive);
                    intent.putExtra("is_uliza_live", mIsUlizaLive);
                    mActivity.startActivity(intent);
                }
                mActivity.finish();
            }
        });
        builder.create().show();
    }
}
