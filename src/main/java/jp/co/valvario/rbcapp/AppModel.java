package jp.co.valvario.rbcapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

/**
 * App-wide model, one per process (CustomApplication). Holds the prefecture and city lists
 * ({code, name} in server order) for the life of the process, plus static helpers.
 */
public class AppModel {

    /**
     * 定時ニュースの配信時刻（スピナー表示用）
     * The index is stored as pref TEIJI_TIME and sent as teiji_time, so keep the order.
     */
    public static final String[] TEIJI_TIME = {"7:00", "12:00", "18:00"};

    // The lists are set on the UI thread and also read from the WebView JavaBridge thread.
    private volatile ArrayList<String[]> mPrefList;  // 都道府県リスト
    private volatile ArrayList<String[]> mCityList;  // 市区町村リスト

    public AppModel(Context context) {
    }

    public ArrayList<String[]> getPrefList() {
        return mPrefList;
    }

    public void setPrefList(ArrayList<String[]> prefList) {
        mPrefList = prefList;
    }

    public ArrayList<String[]> getCityList() {
        return mCityList;
    }

    public void setCityList(ArrayList<String[]> cityList) {
        mCityList = cityList;
    }

    // 型変換（unchecked）
    @SuppressWarnings("unchecked")
    public static <T> T autoCast(Object o) {
        return (T) o;
    }

    // ネットワーク接続確認
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 自社ドメインかどうか
     * True when the URL's host is RBC_DOMAIN or one of its subdomains. "-", "" and unparsable
     * strings give false.
     */
    public static boolean isRbcDomain(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals(SpAppURL.RBC_DOMAIN) || host.endsWith("." + SpAppURL.RBC_DOMAIN);
    }

    /**
     * メールアドレスの形式チェック
     * On false, err[0] holds the message to show.
     */
    public static boolean isValidMailAddress(String mail, String[] err) {
        if (mail != null && mail.matches("^[A-Za-z0-9._%+\\-!#$&'*/=?^`{|}~]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$")) {
            return true;
        }
        err[0] = "メールアドレスの形式が正しくありません。";
        return false;
    }

    /**
     * ふりがなの形式チェック
     * The value is also the prefill of the prize form's furigana, which accepts only full-width
     * katakana and spaces, so the same rule applies here. On false, err[0] holds the message.
     */
    public static boolean isValidFurigana(String kana, String[] err) {
        if (kana != null && kana.matches("^[\\u30A0-\\u30FF\\s　]+$")) {
            return true;
        }
        err[0] = "フリガナは全角カタカナで入力してください。";
        return false;
    }
}
