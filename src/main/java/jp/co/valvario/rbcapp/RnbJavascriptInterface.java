/*
 * Bridges WebView JavaScript to the app's preferences. Getter methods return profile data as JSON
 * strings, while the other methods let pages store or remove the point user name and store a
 * selected spot id. Address names come from getPrefCityName, which fills two fields that
 * setUserDataJson and setPointUserDataJson read right after calling it. savePointUser and
 * removePointUser also send access log entries through AccessInfo. getSpotId writes the spot key
 * that QrStamprallyActivity later compares with a scanned code.
 */
package jp.co.valvario.rbcapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RnbJavascriptInterface {

    /**
     * Used for every preference read and write; getPrefCityName returns early when it is null.
     */
    private final Context mContext;
    /**
     * Filled by getPrefCityName and kept between calls, so a prefecture code with no matching list
     * entry leaves the name from an earlier call, or empty on the first call.
     */
    private String mPrefName = "";
    private String mCityName = "";

    /** Instantiate the interface and set the context */
    public RnbJavascriptInterface(final Context c) {
        mContext = c;
    }

    /**
     * Resolves display names from stored codes. With no prefecture code it uses fixed default
     * names. With code 47 the prefecture name is fixed and the city name is looked up by CITY_CODE
     * in the city list. Otherwise the prefecture name is looked up in the prefecture list and the
     * city name is the free-text CITY value.
     */
    private void getPrefCityName() {
        if (null == mContext) {
            return;
        }
        //---- SharedPreferencesから都道府県と市区町村のコードを読み込む
        final String pref_code = SpAppPref.getPref(mContext).getString("PREF_CODE", "");
        final String city_code = SpAppPref.getPref(mContext).getString("CITY_CODE", "");
        final String city = SpAppPref.getPref(mContext).getString("CITY", "");

        if ("".equals(pref_code)) {
            mPrefName = "沖縄県";
            mCityName = "那覇市";
        } else {
            // Each list entry holds a code at index 0 and a display name at index 1; either list
            // may be null, in which case no search runs.
            final ArrayList<String[]> prefItems = ((CustomApplication) mContext.getApplicationContext()).getModel().getPrefList();
            final ArrayList<String[]> cityItems = ((CustomApplication) mContext.getApplicationContext()).getModel().getCityList();

            if ("47".equals(pref_code)) {
                //---- 沖縄県の場合

                mPrefName = "沖縄県";
                // Cleared first so an unmatched city code gives an empty city name rather than a
                // value from an earlier call.
                mCityName = "";

                if (cityItems != null) {    // 市区町村リストがない場合はnull
                    for (int i = 0; i < cityItems.size(); i++) {     // リストを1件ずつ取り出すループ

                        final String[] s = cityItems.get(i);

                        if (city_code.equals(s[0])) {
                            mCityName = s[1];
                            break;
                        }
                    }
                }
            } else {
                // 沖縄県以外の場合
                if (prefItems != null) {    // 都道府県リストがない場合はnull
                    for (int i = 0; i < prefItems.size(); i++) {     // リストを1件ずつ取り出すループ

                        final String[] s = prefItems.get(i);

                        if (pref_code.equals(s[0])) {
                            mPrefName = s[1];
                            break;
                        }
                    }
                }
                mCityName = city;
            }
        }
    }

    // ユーザー情報をJSON形式で取得
    @JavascriptInterface
    public String setUserDataJson() {

        // Must run before the JSON is built, since cityname comes from the field it fills.
        getPrefCityName();

        //---- SharedPreferencesからユーザ情報を読み込む
        final SharedPreferences spdata = SpAppPref.getPref(mContext);

        final JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("zip", spdata.getString("ZIP_CODE", ""));
            jsonobj.put("prefcode", spdata.getString("PREF_CODE", ""));
            jsonobj.put("citycode", spdata.getString("CITY_CODE", ""));
            jsonobj.put("cityname", mCityName);
            jsonobj.put("townname", spdata.getString("TOWN", ""));
            jsonobj.put("flatname", spdata.getString("ROOM", ""));
            jsonobj.put("name", spdata.getString("USER_NAME", ""));
            jsonobj.put("kana", spdata.getString("FURIGANA", ""));
            jsonobj.put("mailaddress", spdata.getString("MAIL", ""));
            jsonobj.put("nickname", spdata.getString("CONTRIBUTION_NAME", ""));
            jsonobj.put("tel", spdata.getString("TEL", ""));
            jsonobj.put("gender", spdata.getString("GENDER_KEY", ""));
            jsonobj.put("age", spdata.getString("AGE", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj.toString();
    }

    // 対象ユーザ情報をJSON形式で取得
    @JavascriptInterface
    public String setCouponFormDataJson() {

        //---- SharedPreferencesからユーザ情報を読み込む
        final SharedPreferences spdata = SpAppPref.getPref(mContext);

        final JSONObject jsonobj = new JSONObject();
        try {
            // 沖縄県の場合のみ地区コードを格納し、それ以外の場合は9999999を格納
            if ("47".equals(spdata.getString("PREF_CODE", ""))) {
                jsonobj.put("citycode", spdata.getString("CITY_CODE", ""));
            } else {
                jsonobj.put("citycode", "9999999");
            }
            jsonobj.put("sex", spdata.getString("GENDER_KEY", ""));
            jsonobj.put("age", spdata.getString("AGE", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj.toString();
    }

    // クーポン利用情報をJSON形式で取得
    @JavascriptInterface
    public String setTapDataJson() {
        //---- SharedPreferencesから クーポン利用状況を読み込む
        return SpAppPref.getPref(mContext).getString("COUPON_SHOP_DIC", "{\"\":\"\"}");
    }

    // ポイント：ユーザ情報を取得
    @JavascriptInterface
    public String setPointUserDataJson() {

        // Called first because prefname and cityname below come from the fields it fills.
        getPrefCityName();

        //---- SharedPreferencesからユーザ情報を読み込む
        final SharedPreferences spdata = SpAppPref.getPref(mContext);

        final JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("zip", spdata.getString("ZIP_CODE", ""));
            jsonobj.put("prefname", mPrefName);
            jsonobj.put("cityname", mCityName);
            jsonobj.put("townname", spdata.getString("TOWN", ""));
            jsonobj.put("flatname", spdata.getString("ROOM", ""));
            jsonobj.put("name", spdata.getString("USER_NAME", ""));
            jsonobj.put("furigana", spdata.getString("FURIGANA", ""));
            jsonobj.put("mailaddress", spdata.getString("MAIL", ""));
            jsonobj.put("nickname", spdata.getString("CONTRIBUTION_NAME", ""));
            jsonobj.put("tel", spdata.getString("TEL", ""));
            jsonobj.put("gender", spdata.getString("GENDER_KEY", ""));
            jsonobj.put("age", spdata.getString("AGE", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj.toString();
    }

    // ポイント：ユーザ情報を保存（ログイン用）
    @JavascriptInterface
    public void savePointUser(final String pointUser) {
        final SharedPreferences pref = SpAppPref.getPref(mContext);
        final SharedPreferences.Editor editor = pref.edit();
        final String spPointUser = pref.getString("POINT_USER_NAME", "");
        // The access log call runs only when the name differs from the stored one, so saving the
        // same user twice logs one login; the name is written either way.
        if (!spPointUser.equals(pointUser)) {
            final AccessInfo accessInfo = new AccessInfo(CustomApplication.getInstance());
            accessInfo.callAccessLogApi("ポイントログイン");
        }
        editor.putString("POINT_USER_NAME", pointUser);
        editor.apply();
    }

    // ポイント：ユーザ情報をストレージから削除（ログアウト用）
    @JavascriptInterface
    public void removePointUser() {
        // Logout and account deletion share removePointUser(boolean), which differs only in the
        // access log label it sends.
        removePointUser(false);
    }

    // ポイント：ユーザ情報をストレージから削除（アカウント削除）
    @JavascriptInterface
    public void deletePointUser() {
        removePointUser(true);
    }

    // ポイント：ユーザ情報をストレージから削除
    @JavascriptInterface
    public void removePointUser(final boolean isDelete) {
        final SharedPreferences pref = SpAppPref.getPref(mContext);
        final SharedPreferences.Editor editor = pref.edit();
        // The stored name is removed and applied before the log call, so it is gone even if
        // logging throws.
        editor.remove("POINT_USER_NAME");
        editor.apply();

        final AccessInfo accessInfo = new AccessInfo(CustomApplication.getInstance());
        //---- 削除時とログアウト時でアクセスログを送り分ける
        if (isDelete) {
            accessInfo.callAccessLogApi("アカウント削除");
        } else {
            accessInfo.callAccessLogApi("ポイントログアウト");
        }
    }

    // ポイント：ユーザIDとユーザ名をJSON形式で取得
    @JavascriptInterface
    public String setUserIdJson() {
        //---- SharedPreferencesからユーザIDを読み込む
        final SharedPreferences spdata = SpAppPref.getPref(mContext);
        final JSONObject jsonobj = new JSONObject();
        try {
            // Reads the same keys QrStamprallyActivity puts into the stamp URL.
            jsonobj.put("uuid", spdata.getString("USER_ID", ""));
            jsonobj.put("user_name", spdata.getString("POINT_USER_NAME", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj.toString();
    }

    // ポイント：選択したスポットID保存
    @JavascriptInterface
    public void getSpotId(final String spot_id) {
        //---- SharedPreferencesにスポットIDを保存する
        final SharedPreferences spdata = SpAppPref.getPref(mContext);
        final SharedPreferences.Editor editor = spdata.edit();
        // QrStamprallyActivity reads this key once in onCreate as the requested spot, so it must
        // be saved before the scan screen opens for a scanned id to match.
        editor.putString("SR_SPOT_ID", spot_id);
        editor.apply();
    }
}
