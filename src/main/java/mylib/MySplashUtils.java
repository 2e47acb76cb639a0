/*
 * Keeps a local set of splash images in step with a server list and picks the one to show now.
 * setContext must run first; with no context both public methods return at once. checkServerData
 * fetches on a pool thread and passes the parsed array to updateSplashData, which writes files
 * under files/splash/ and replaces the stored list. getNowSplashImagePath reads only that stored
 * list and those files, which are the state the two paths share.
 */
package mylib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.valvario.rbcapp.SpAppPref;
import jp.co.valvario.rbcapp.SpAppURL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スプラッシュ画像の管理。
 * checkServerData fetches SpAppURL.SPLASH_JSON, a list of
 * {splash_id, img_url, start_date, end_date} ("yyyy-MM-dd HH:mm:ss", device time; empty means
 * open-ended), downloads each image not yet ended into files/splash/, keeps the list in the prefs
 * and deletes the files no longer listed. getNowSplashImagePath reads only that local state.
 */
public class MySplashUtils {

    static final String TAG = "MySplashUtils";

    /** 保存した一覧（{file, img_url, start_date, end_date} の配列）のPreferenceキー */
    private static final String PREF_KEY_SPLASH_LIST = "SplashList";
    private static final String SPLASH_DIR = "splash";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int TIMEOUT_MILLIS = 15000;

    private static Context sContext;

    public static void setContext(Context context) {
        // Only the application context is kept, so the static field never holds an activity.
        sContext = context.getApplicationContext();
    }

    /**
     * 現在表示期間内のスプラッシュ画像の絶対パス。無ければ null
     */
    public static String getNowSplashImagePath() {
        if (sContext == null) {
            return null;
        }
        String json = SpAppPref.getPref(sContext).getString(PREF_KEY_SPLASH_LIST, "[]");
        Date now = new Date();
        try {
            JSONArray list = new JSONArray(json);
            // List order decides. The first entry whose period contains now and whose file exists
            // wins. Unreadable stored JSON gives null.
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (!isInPeriod(item, now)) {
                    continue;
                }
                File file = new File(getSplashDir(sContext), item.optString("file", ""));
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * サーバーのスプラッシュ一覧を取得し、画像をダウンロードする（バックグラウンド）
     */
    public static void checkServerData() {
        final Context context = sContext;
        if (context == null) {
            return;
        }
        // Runs off the calling thread. A fetch or parse failure leaves the stored list and the
        // files as they were.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = new HttpManager().doGet(SpAppURL.SPLASH_JSON);
                    updateSplashData(context, new JSONArray(result));
                } catch (IOException | JSONException e) {
                    // 取得できない場合は今の画像のまま
                    Log.e(TAG, String.valueOf(e.getMessage()), e);
                }
            }
        });
    }

    /**
     * 一覧の画像を揃え、一覧を保存し、不要になったファイルを消す
     */
    static void updateSplashData(Context context, JSONArray serverList) throws JSONException {
        File dir = getSplashDir(context);
        // If the directory cannot be made, neither the list nor any file is changed.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        SharedPreferences pref = SpAppPref.getPref(context);
        JSONArray oldList = new JSONArray(pref.getString(PREF_KEY_SPLASH_LIST, "[]"));

        Date now = new Date();
        JSONArray newList = new JSONArray();
        Set<String> keepFiles = new HashSet<>();
        for (int i = 0; i < serverList.length(); i++) {
            JSONObject item = serverList.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String imgUrl = JSONUtils.optString(item, "img_url", "");
            // Items with no img_url, or whose end date has passed, are dropped. The start date is
            // not checked here, so future splashes are fetched ahead of time.
            if (imgUrl.isEmpty() || isEnded(item, now)) {
                continue;
            }
            // Every character outside letters, digits, _ and - is replaced, so id 12/a gives
            // splash_12_a. Without a splash_id the index is used, for example splash_3.
            String fileName = "splash_" + JSONUtils.optString(item, "splash_id", String.valueOf(i)).replaceAll("[^0-9A-Za-z_-]", "_");
            File file = new File(dir, fileName);

            // 同じ画像を取得済みならダウンロードしない
            boolean have = file.isFile() && imgUrl.equals(findImgUrl(oldList, fileName));
            // A failed download leaves the item out of newList and keepFiles, so any old file with
            // that name is deleted below.
            if (!have && !download(imgUrl, file)) {
                continue;
            }
            JSONObject saved = new JSONObject();
            saved.put("file", fileName);
            saved.put("img_url", imgUrl);
            saved.put("start_date", JSONUtils.optString(item, "start_date", ""));
            saved.put("end_date", JSONUtils.optString(item, "end_date", ""));
            newList.put(saved);
            keepFiles.add(fileName);
        }
        // The list is saved before deletion. keepFiles holds exactly the file names in newList.
        pref.edit().putString(PREF_KEY_SPLASH_LIST, newList.toString()).apply();

        // 一覧に無くなった画像を削除
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!keepFiles.contains(f.getName())) {
                    f.delete();
                }
            }
        }
    }

    private static String findImgUrl(JSONArray list, String fileName) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && fileName.equals(item.optString("file"))) {
                return item.optString("img_url");
            }
        }
        return null;
    }

    /**
     * 画像をファイルに保存する
     */
    private static boolean download(String imgUrl, File file) {
        try {
            URLConnection connection = new URL(imgUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            byte[] data = HttpManager.readInputStream(connection.getInputStream());
            // Null or empty data counts as a failure, so no zero-byte file is written.
            if (data == null || data.length == 0) {
                return false;
            }
            // Writes over any existing file of that name. The stream is closed even if write
            // throws.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
            return false;
        }
    }

    private static File getSplashDir(Context context) {
        return new File(context.getFilesDir(), SPLASH_DIR);
    }

    /**
     * start_date <= now <= end_date（空は期限無し、解析できない日時は期間外）
     */
    private static boolean isInPeriod(JSONObject item, Date now) {
        String start = item.optString("start_date", "");
        String end = item.optString("end_date", "");
        Date startDate = parseDate(start);
        Date endDate = parseDate(end);
        // A date that is present but unparseable puts the item outside its period; for example,
        // start_date "soon" hides it.
        if ((!isBlank(start) && startDate == null) || (!isBlank(end) && endDate == null)) {
            return false;
        }
        // Both bounds are inclusive: now equal to the start or the end still counts as inside.
        return (startDate == null || !now.before(startDate)) && (endDate == null || !now.after(endDate));
    }

    private static boolean isEnded(JSONObject item, Date now) {
        // Unlike isInPeriod, an unparseable end date counts as not ended, so such an item is still
        // downloaded.
        Date endDate = parseDate(item.optString("end_date", ""));
        return endDate != null && now.after(endDate);
    }

    private static boolean isBlank(String text) {
        // The text "null" counts as blank, just like an empty string.
        return text == null || text.isEmpty() || "null".equals(text);
    }

    private static Date parseDate(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            // A new format is made per call because SimpleDateFormat is not thread-safe and this
            // runs on pool threads too. The text is read in the device's default time zone.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
