package jp.co.valvario.rbcapp;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import mylib.CompleteSendDialog;
import mylib.HttpManager;
import mylib.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeFormActivity extends BaseAppCompatActivity {

    private int mGacha_id;
    private String mPrize_id;
    private String mUse_gacha;

    private boolean mIsMovie = false;
    private String mPhotoFilePath;
    private String mPhotoFilePath2;
    private String mPhotoFilePath3;
    private String mPhotoFilePath4;
    private String mPhotoFilePath5;
    private String mPhotoFilePathTemp;
    private String mPhotoFilePathTemp2;
    private String mPhotoFilePathTemp3;
    private String mPhotoFilePathTemp4;
    private String mPhotoFilePathTemp5;
    private Uri mPhotoFileUri;
    private Uri mPhotoFileUri2;
    private Uri mPhotoFileUri3;
    private Uri mPhotoFileUri4;
    private Uri mPhotoFileUri5;

    private LinearLayout mConfirmLayout;
    private LinearLayout mResultLayout;

    /**
     * The OK button only dismisses the dialog.
     */
    private void showInputAlertDialog(String alertMessage) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(alertMessage);
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.create();
        dlg.show();
    }

    /**
     * Sends the form data, then, when use_pic is set, copies and uploads each selected photo under
     * the prize id from the response. Every failure path shows the confirm layout again and the
     * send error dialog.
     */
    private void uploadPrizeData(JSONObject prize_data, boolean use_pic) {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpMgr = new HttpManager();
                String ret = null;
                try {
                    // The form JSON is sent as a file upload named subscriptionData.txt. getBytes
                    // uses the platform default charset, which is UTF-8 on Android.
                    ret = httpMgr.doFileUpload("https://app-server.example/api/public_html/interface/prize/send_prize_entry.php",
                            "CT",
                            "subscriptionData.txt",
                            params[0].getBytes());
                } catch (IOException e) {
                    Log.e("PrizeFormActivity", e.getMessage(), e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means the request threw. The confirm layout comes back so the user
                // can send again.
                if (result == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only responseCode "0" counts as success. Any other value, including a
                        // missing one, shows the send error.
                        if (JSONUtils.optString(json, "responseCode").equals("0")) {
                            // Without pictures, the entry is complete as soon as the form data is
                            // accepted.
                            if (use_pic) {
                                String prizeId = JSONUtils.optString(json, "detail");
                                // The prize id returned in detail names the temp files, so an
                                // empty detail is handled as a failed send.
                                if (prizeId.equals("")) {
                                    mConfirmLayout.setVisibility(View.VISIBLE);
                                    mResultLayout.setVisibility(View.GONE);
                                    showSendErrorDialog();
                                } else {
                                    // A slot counts as selected only when its source path is
                                    // non-blank after trimming.
                                    boolean results[] = new boolean[]{false, false, false, false, false};

                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath)) results[0] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath2)) results[1] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath3)) results[2] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath4)) results[3] = true;
                                    if(!StringUtils.isEmptyTrm(mPhotoFilePath5)) results[4] = true;
                                    // every selected photo is pending until its upload succeeds
                                    uploading1 = results[0];
                                    uploading2 = results[1];
                                    uploading3 = results[2];
                                    uploading4 = results[3];
                                    uploading5 = results[4];
                                    // All five flags are set before the first upload starts. The
                                    // completion check at the end of each photo upload then sees
                                    // every selected photo, not only the ones already started.
                                    if(results[0])
                                    {
                                        // From Android 10 (Q) on, the photo is copied from its
                                        // content URI. Older versions go through saveTempPhoto
                                        // instead.
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 1)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                // An early return leaves the flags for the remaining
                                                // photos true. Uploads already started keep running,
                                                // but setCompleted can no longer be reached from
                                                // them.
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 1)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(1);
                                    }

                                    if(results[1])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 2)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 2)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(2);
                                    }

                                    if(results[2])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 3)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 3)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(3);
                                    }

                                    if(results[3])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 4)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 4)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(4);
                                    }

                                    if(results[4])
                                    {
                                        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        {
                                            if(!saveTempPhotoApi29(prizeId, 5)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        else
                                        {
                                            if(!saveTempPhoto(prizeId, 5)) {
                                                mConfirmLayout.setVisibility(View.VISIBLE);
                                                mResultLayout.setVisibility(View.GONE);
                                                showSendErrorDialog();
                                                return;
                                            }
                                        }
                                        uploadPhoto(5);
                                    }
                                }
                            } else {
                                setCompleted();
                            }
                        } else {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        }
                    } catch (JSONException e) {
                        Log.e("PrizeFormActivity", e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prize_data.toString()
        );
    }

    private boolean uploading1;
    private boolean uploading2;
    private boolean uploading3;
    private boolean uploading4;
    private boolean uploading5;
    private FirebaseAnalytics mAnalytics;

    /**
     * Runs once per successful entry, either right after the form upload or after the last photo
     * upload. It logs the analytics event, the access log and the point request before any screen
     * change.
     */
    private void setCompleted() {
        Bundle analyticsParam = new Bundle();
        mAnalytics.logEvent("rbc_prize_end", analyticsParam);

        accessInfo.callAccessLogApiWithParam("応募完了", mPrize_id);

        super.callPointAddApiWithType("5",mPrize_id);

        // With mUse_gacha "1", the user is passed to the gacha web page and this screen closes.
        // Only the user name is URI-encoded in the query, not the uuid.
        if ("1".equals(mUse_gacha)) {
            SharedPreferences sp = SpAppPref.getPref(this);
            String uuid = sp.getString("USER_ID", "");
            String userName = sp.getString("POINT_USER_NAME", "");
            Intent intent = new Intent(PrizeFormActivity.this, WebGachaActivity.class);
            intent.putExtra("url", "https://app-server.example/api/gacha/gacha_play.php" + "?gacha_id=" + mGacha_id +
                    "&uuid=" + uuid + "&user_name=" + Uri.encode(userName));
            startActivity(intent);
            finish();
        } else {
            ImageView stateIcon = findViewById(R.id.prize_result_state);
            stateIcon.setImageResource(R.drawable.send_complete);
            TextView stateNote = findViewById(R.id.prize_result_note);
            stateNote.setText(R.string.prize_end_2);
            CompleteSendDialog.PrizeCompleteDialog(PrizeFormActivity.this).show();
            View Btn = findViewById(R.id.prize_result_btn_exit);
            Btn.setVisibility(View.VISIBLE);
        }
    }

    private void uploadPhoto(int num)
    {
        String photoPath = "";
        // A slot number outside 1 to 5 starts no upload and clears no flag.
        if(num == 1) photoPath = mPhotoFilePathTemp;
        else if(num == 2) photoPath = mPhotoFilePathTemp2;
        else if(num == 3) photoPath = mPhotoFilePathTemp3;
        else if(num == 4) photoPath = mPhotoFilePathTemp4;
        else if(num == 5) photoPath = mPhotoFilePathTemp5;
        else return;
        // Each photo gets its own task on the thread pool, so uploads can overlap and finish in
        // any order.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpManager httpMgr = new HttpManager();
                String ret = null;
                try {
                    // The file at the temp path is sent. mIsMovie picks the "movie" or "picture"
                    // field name.
                    ret = httpMgr.doFileUpload("https://app-server.example/api/public_html/interface/prize/upload_prize_pic5.php",
                            mIsMovie ? "movie" : "picture",
                            params[0]);
                } catch (IOException e) {
                    Log.e("PrizeFormActivity", e.getMessage(), e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mResultLayout.setVisibility(View.GONE);
                    showSendErrorDialog();
                } else {
                    try {
                        // This endpoint answers with an array. Only the first element's
                        // responseCode is checked, and an empty array is a failure.
                        JSONArray json = new JSONArray(result);
                        if(json.length() == 0)
                        {
                            mConfirmLayout.setVisibility(View.VISIBLE);
                            mResultLayout.setVisibility(View.GONE);
                            showSendErrorDialog();
                        }
                        else {
                            JSONObject jsonObj = (JSONObject) json.get(0);
                            if (JSONUtils.optString(jsonObj, "responseCode").equals("0")) {
                                if (num == 1) uploading1 = false;
                                else if (num == 2) uploading2 = false;
                                else if (num == 3) uploading3 = false;
                                else if (num == 4) uploading4 = false;
                                else if (num == 5) uploading5 = false;
                                // Completion fires only when the last pending photo clears its
                                // flag. onPostExecute always runs on the main thread, so these
                                // flag updates never race, and setCompleted runs once however the
                                // uploads finish.
                                if (uploading1 || uploading2 || uploading3 || uploading4 || uploading5)
                                    return;
                                setCompleted();
                            } else {
                                mConfirmLayout.setVisibility(View.VISIBLE);
                                mResultLayout.setVisibility(View.GONE);
                                showSendErrorDialog();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("PrizeFormActivity", e.getMessage(), e);
                        mConfirmLayout.setVisibility(View.VISIBLE);
                        mResultLayout.setVisibility(View.GONE);
                        showSendErrorDialog();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoPath
        );
    }

    // Copies the selected photo from its content URI into the cache directory for upload
    private boolean saveTempPhotoApi29(String prizeId, int num)
    {
        String tempPath;
        Uri photoUri;
        if (num == 1) {
            // The letters a to e keep the five slots apart when they share one prize id. For
            // example, prize id "123" in slot 2, with getExtension returning "jpg", gives
            // <cacheDir>/b123.jpg.
            String fileName = "a" + prizeId + "." + getExtension(mPhotoFilePath);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            // The temp path is stored before the copy, because uploadPhoto reads it from this
            // field afterwards.
            mPhotoFilePathTemp = tempPath;
            photoUri = mPhotoFileUri;
        } else if (num == 2) {
            String fileName = "b" + prizeId + "." + getExtension(mPhotoFilePath2);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp2 = tempPath;
            photoUri = mPhotoFileUri2;
        } else if (num == 3) {
            String fileName = "c" + prizeId + "." + getExtension(mPhotoFilePath3);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp3 = tempPath;
            photoUri = mPhotoFileUri3;
        } else if (num == 4) {
            String fileName = "d" + prizeId + "." + getExtension(mPhotoFilePath4);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp4 = tempPath;
            photoUri = mPhotoFileUri4;
        } else if (num == 5) {
            String fileName = "e" + prizeId + "." + getExtension(mPhotoFilePath5);
            tempPath = getCacheDir().getAbsolutePath() + "/" + fileName;
            mPhotoFilePathTemp5 = tempPath;
            photoUri = mPhotoFileUri5;
        } else {
            // A slot number outside 1 to 5 fails without touching any temp path.
            return false;
        }

        InputStream inputStream;
        try {
            inputStream = getContentResolver().openInputStream(photoUri);
        } catch (FileNotFoundException e) {
            // A URI that cannot be opened fails this slot before any file is created.
            return false;
        }

        ReadableByteChannel inputChannel = null;
        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;
        boolean result = true;
        try {
            inputChannel = Channels.newChannel(inputStream);
            outputStream = new FileOutputStream(tempPath);
            outputChannel = outputStream.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            // flip switches the buffer from filling to draining before the write, and clear makes
            // it ready to refill. The cast to Buffer keeps these calls binding to the Buffer
            // methods whatever ByteBuffer overrides on newer runtimes.
            while (inputChannel.read(buffer) != -1) {
                ((Buffer) buffer).flip();
                outputChannel.write(buffer);
                ((Buffer) buffer).clear();
            }
        } catch (IOException e) {
            result = false;
        } finally {
            // Each resource is closed in its own try, so one failed close still lets the others
            // close. Any failed close makes the copy count as failed, so a possibly incomplete
            // file is not uploaded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (inputChannel != null) {
                try {
                    inputChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    result = false;
                }
            }
            if (outputChannel != null) {
                try {
                    outputChannel.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }
        return result;
    }

}
