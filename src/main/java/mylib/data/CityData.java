/*
 * Fetches the city list from the server on a background thread and hands the parsed result to a
 * caller-supplied CallBack on the main thread. doInBackground performs the HTTP GET and turns an
 * IOException into a null result. onPostExecute then calls onError for a null result or malformed
 * JSON. Otherwise it calls onPostLoad with a list of {code, name} pairs.
 */
package mylib.data;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.valvario.rbcapp.SpAppURL;

import mylib.HttpManager;
import mylib.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 都市情報を読み込むクラス
 */
public class CityData {
    // Debug用TAG
    private static final String TAG = "CityData";

    public static void loadCityData(final CallBack callBack) {
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this load run alongside other
        // AsyncTasks instead of queuing behind them on the default serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String result;
                try {
                    result = httpManager.doGet(SpAppURL.GET_CITY_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    /* 読み込みエラー */
                    callBack.onError();
                    return;
                }

                try {
                    JSONArray jsonArray = new JSONArray(result);
                    ArrayList<String[]> list = new ArrayList<String[]>();

                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        // Each array element must be a JSON object, or the cast fails.
                        JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                        String code = JSONUtils.optString(jsonObject, "citycode", "");
                        // Entries whose citycode is missing or empty are skipped, and a missing
                        // cityname becomes ""; [{"citycode":"01","cityname":"A"},{"cityname":"B"}]
                        // yields the single pair {"01","A"}.
                        if (!code.equals("")) {
                            String name = JSONUtils.optString(jsonObject, "cityname", "");
                            String[] city = {code, name};
                            list.add(city);
                        }
                    }

                    callBack.onPostLoad(list);
                } catch (JSONException e) {
                    callBack.onError();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface CallBack {
        /**
         * データ読み込み後に呼ばれるメソッド
         * @param cityList 都市リスト
         */
        void onPostLoad(ArrayList<String[]> cityList);

        /**
         * データ読み込み時にエラーが発生した場合に呼ばれるメソッド
         */
        void onError();
    }
}
