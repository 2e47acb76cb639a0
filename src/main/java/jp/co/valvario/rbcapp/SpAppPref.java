/*
 * Gathers the stored entry names for the app's private preferences file together with the accessor
 * that opens that file. Callers such as SpAppMessagingService get the SharedPreferences from
 * getPref and read or write values under these constants; the constants only name entries and hold
 * no data. Public keys can be used outside the package, the rest only inside
 * jp.co.valvario.rbcapp.
 */
package jp.co.valvario.rbcapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SpAppPref {

    /**
     * File name of the preferences store; changing it opens a new, empty file and leaves every
     * saved value behind under the old name.
     */
    private static final String sSharedPreferencesKey = "jp.co.valvario.rbcapp.prefs";

    /**
     * Each constant's string is the stored entry name: changing the string, not the Java
     * identifier, orphans values saved under the old name, while renaming the identifier is
     * harmless.
     */
    public static final String SP_KEY_GET_WEATHER_DATE = "GetTopWeatherDate";
    public static final String SP_KEY_GET_TELOP_DATE = "GetTelopDate";
    public static final String SP_KEY_GET_NEWS_DATE = "GetTopNewsDate";
    public static final String SP_KEY_GET_NOA_DATE = "GetTopNoaDate";
    public static final String SP_KEY_HOME_SLIDE = "HOME_SLIDE";
    public static final String SP_KEY_GET_ULIZA_DATE = "GetTopUlizaDate";
    public static final String SP_KEY_GET_YOUTUBE_DATE = "GetTopYouTubeDate";
    public static final String SP_KEY_GET_TOKUSHU_DATE = "GetTopTokushuDate";
    public static final String SP_KEY_GET_LINK_BUTTON_DATE = "GetLinkButtonDate";

    public static final String SP_KEY_GET_TOP_WEBVIEW_DATE1 = "GetTopWebViewDate1";
    public static final String SP_KEY_GET_TOP_WEBVIEW_DATE2 = "GetTopWebViewDate2";
    public static final String SP_KEY_STAMPRALLY_SPOT_ID = "SR_SPOT_ID";
    public static final String SP_KEY_CHECK_SPLASH_DATE = "checkSplashDate";
    //Rallyポイント機能用日時（前回実行したポイント機能日時）保存用共通キー
    public static final String SP_KEY_POINT_DATE = "POINT_DATE";
    //Rallyポイント機能用日時（前回実行したポイント機能日時）保存用 ログインユーザ別
    public static final String SP_KEY_POINT_DATE_LOGGEDIN = "POINT_DATE_LOGGEDIN";
    //Rallyポイント機能用ユーザネーム（前回実行したポイント機能）
    public static final String SP_KEY_POINT_USER_NAME = "POINT_USER_NAME";
    //Rallyポイント機能用ユーザID（前回実行したポイント機能）
    public static final String SP_KEY_POINT_USER_DATE = "pointUserDate";
    /**
     * An empty value, the default read by SpAppMessagingService, counts as not logged in and
     * blocks the push-token upload from onNewToken.
     */
    public static final String SP_KEY_USER_ID = "USER_ID";
    public static final String SP_KEY_HAS_LOG_AGREEMENT = "HAS_LOG_AGREEMENT"; // ログ送信同意チェック状態

    public static final String SP_KEY_CITY = "CITY";
    /**
     * Separate from SP_KEY_PUSH_CITY_CODE below; the push upload reads and writes only the latter.
     */
    public static final String SP_KEY_CITY_CODE = "CITY_CODE";

    /**
     * Package-private, unlike the public keys above, so only classes in jp.co.valvario.rbcapp can name
     * it.
     */
    static final String SP_KEY_THUMB_DATA = "ThumbData";
    static final String SP_KEY_THUMB_JSON = "ThumbJSON";

    public static final String SP_KEY_TAP_OSHIRASE_DATE = "TapOshiraseDate";

    // 属性情報
    public static final String SP_KEY_AGE = "AGE";
    /**
     * Distinct from ENQUETE_AGE and ENQUETE_GENDER further down, which are the entries the push
     * upload sends.
     */
    public static final String SP_KEY_GENDER_KEY = "GENDER_KEY";


    static final String SP_KEY_SAVE_MESSAGE = "SAVE_MESSAGE";
    static final String SP_KEY_LAST_MESSAGE_PROGRAM = "LAST_MESSAGE_PROGRAM";
    // 基本情報
    static final String SP_KEY_PREF_CODE = "PREF_CODE";
    static final String SP_KEY_MAIL = "MAIL";
    static final String SP_KEY_ZIP_CODE = "ZIP_CODE";
    static final String SP_KEY_TOWN = "TOWN";
    static final String SP_KEY_ROOM = "ROOM";
    static final String SP_KEY_TEL = "TEL";

    static final String SP_KEY_WEATHER_POINT = "WEATHER_POINT";

    // プレゼント
    static final String SP_KEY_PRIZE_PREF = "PRIZE_PREF";
    /**
     * Prize entries use their own names, apart from the MSG_ and CONT_ groups, so a value saved
     * under one group is not read through another group's keys.
     */
    static final String SP_KEY_PRIZE_CITY_CODE = "PRIZE_CITY_CODE";
    static final String SP_KEY_PRIZE_CITY_TEXT = "PRIZE_CITY_TEXT";
    static final String SP_KEY_PRIZE_ZIPCODE = "PRIZE_ZIPCODE";
    static final String SP_KEY_PRIZE_TOWN_TEXT = "PRIZE_TOWN_TEXT";
    static final String SP_KEY_PRIZE_ROOM_TEXT = "PRIZE_ROOM_TEXT";
    static final String SP_KEY_PRIZE_TEL = "PRIZE_TEL";
    static final String SP_KEY_PRIZE_MAILADDRESS = "PRIZE_MAILADDRESS";
    static final String SP_KEY_PRIZE_NAME = "PRIZE_NAME";
    static final String SP_KEY_PRIZE_FURIGANA = "PRIZE_FURIGANA";
    static final String SP_KEY_PRIZE_NICKNAME = "PRIZE_NICKNAME";
    static final String SP_KEY_PRIZE_PRESENT = "PRIZE_PRESENT";

    static final String SP_KEY_PRIZE_OLD_SURVEY_TEXT = "PRIZE_OLD_SURVEY_TEXT";
    static final String SP_KEY_PRIZE_OLD_SURVEY_CHECK = "PRIZE_OLD_SURVEY_CHECK";

    static final String SP_KEY_PRIZE_GENDER = "PRIZE_GENDER";
    static final String SP_KEY_PRIZE_AGE = "PRIZE_AGE";
    static final String SP_KEY_PRIZE_BLOOD = "PRIZE_BLOOD";
    static final String SP_KEY_PRIZE_IS_MOVIE = "PRIZE_IS_MOVIE";
    static final String SP_KEY_PRIZE_PHOTO_PATH1 = "PRIZE_PHOTO_PATH1";
    static final String SP_KEY_PRIZE_PHOTO_PATH2 = "PRIZE_PHOTO_PATH2";
    static final String SP_KEY_PRIZE_PHOTO_PATH3 = "PRIZE_PHOTO_PATH3";
    static final String SP_KEY_PRIZE_PHOTO_PATH4 = "PRIZE_PHOTO_PATH4";
    static final String SP_KEY_PRIZE_PHOTO_PATH5 = "PRIZE_PHOTO_PATH5";
    static final String SP_KEY_PRIZE_PHOTO_BTN_NO = "PRIZE_PHOTO_BTN_NO";
    static final String SP_KEY_PRIZE_IMPRESSION = "PRIZE_IMPRESSION";
    static final String SP_KEY_PRIZE_KEYWORD = "PRIZE_KEYWORD";

    /**
     * The stored name is HAS_PRIZE_LAYOUT, not PRIZE_LAYOUT; anything looking the entry up by name
     * must use the string.
     */
    static final String SP_KEY_PRIZE_LAYOUT = "HAS_PRIZE_LAYOUT";

    static final String SP_KEY_HAS_FIRST_SETTING = "HAS_FIRST_SETTING";
    static final String SP_KEY_VISIT_COUPON_FIRST = "VISIT_COUPON_FIRST";
    static final String SP_KEY_FURIGANA = "FURIGANA";
    static final String SP_KEY_CONTRIBUTION_NAME = "CONTRIBUTION_NAME";

    static final String SP_KEY_CONT_MAILADDRESS = "CONT_MAILADDRESS";
    /**
     * Message-form entries mirror the prize group under an MSG_ prefix.
     */
    static final String SP_KEY_MSG_CITY_CODE = "MSG_CITY_CODE";
    static final String SP_KEY_MSG_CITY_TEXT = "MSG_CITY_TEXT";
    static final String SP_KEY_MSG_ZIPCODE = "MSG_ZIPCODE";
    static final String SP_KEY_MSG_TOWN_TEXT = "MSG_TOWN_TEXT";
    static final String SP_KEY_MSG_ROOM_TEXT = "MSG_ROOM_TEXT";
    static final String SP_KEY_MSG_TEL = "MSG_TEL";
    static final String SP_KEY_MSG_MAILADDRESS = "MSG_MAILADDRESS";
    static final String SP_KEY_MSG_NAME = "MSG_NAME";
    static final String SP_KEY_MSG_NICKNAME = "MSG_NICKNAME";
    static final String SP_KEY_MSG_FREE_SELECTBOX = "MSG_FREE_SELECTBOX";

    static final String SP_KEY_MSG_FILE_PATH = "MSG_FILE_PATH";
    static final String SP_KEY_MSG_FREE_CHECKBOX = "MSG_FREE_CHECKBOX";
    static final String SP_KEY_MSG_FREE_TEXT_INPUT = "MSG_FREE_TEXT_INPUT";
    static final String SP_KEY_MSG_COMMENT = "MSG_COMMENT";
    static final String SP_KEY_MSG_LAYOUT = "MSG_LAYOUT";
    static final String SP_KEY_MSG_PREF_CODE = "MSG_PREF_CODE";

    // コンテスト
    static final String SP_KEY_CONT_NAME = "CONT_NAME";
    static final String SP_KEY_CONT_PLACE = "CONT_PLACE";
    static final String SP_KEY_CONT_TEL = "CONT_TEL";

    /**
     * Contest date and time are kept as separate year, month, day, hour and minute entries rather
     * than as one value.
     */
    static final String SP_KEY_CONT_DATE_YEAR = "CONT_DATE_YEAR";
    static final String SP_KEY_CONT_DATE_MONTH = "CONT_DATE_MONTH";
    static final String SP_KEY_CONT_DATE_DAY = "CONT_DATE_DAY";
    static final String SP_KEY_CONT_TIME_HOUR = "CONT_TIME_HOUR";
    static final String SP_KEY_CONT_TIME_MIN = "CONT_TIME_MIN";
    static final String SP_KEY_CONT_TIME_CHECK = "CONT_TIME_CHECK";
    static final String SP_KEY_CONT_IS_MOVIE = "CONT_IS_MOVIE";
    static final String SP_KEY_CONT_FILE_PATH = "CONT_FILE_PATH";
    static final String SP_KEY_CONT_FREE_SELECTBOX = "CONT_FREE_SELECTBOX";

    static final String SP_KEY_CONT_FREE_CHECKBOX = "CONT_FREE_CHECKBOX";
    static final String SP_KEY_CONT_FREE_TEXT_INPUT = "CONT_FREE_TEXT_INPUT";
    static final String SP_KEY_CONT_COMMENT = "CONT_COMMENT";
    static final String SP_KEY_CONT_LAYOUT = "CONT_LAYOUT";

    // クーポン店舗
    static final String SP_KEY_COUPON_SHOP_DIC = "COUPON_SHOP_DIC";

    // 設定
    public static final String SP_KEY_PUSH_CITY_CODE = "PUSH_CITY_CODE";
    /**
     * String-valued, read with default "1"; storing another type under this name would make
     * getString throw ClassCastException.
     */
    static final String SP_KEY_PUSH_STATUS = "PUSH_STATUS";
    /**
     * Written only after an accepted upload, and then always with the fixed 00:00 value, as the
     * end key is with 24:00.
     */
    static final String SP_KEY_PUSH_START_TIME = "PUSH_START_TIME";
    static final String SP_KEY_PUSH_END_TIME = "PUSH_END_TIME";

    /**
     * Last token seen by onNewToken; each new token is compared against it to skip redundant saves
     * and uploads.
     */
    static final String SP_KEY_PUSH_TOKEN = "PUSH_TOKEN";
    static final String SP_KEY_APP_VERSION = "APP_VERSION";
    static final String SP_KEY_OS_VERSION = "OS_VERSION";
    static final String SP_KEY_OPENED_APP_VERSION = "OPENED_APP_VERSION";

    /**
     * Scheduled-push flags read as booleans defaulting to true when unset; TEIJI_TIME is read as
     * an int defaulting to 0.
     */
    static final String SP_KEY_PUSH_TEIJI = "PUSH_TEIJI";
    static final String SP_KEY_TEIJI_SUN = "TEIJI_SUN";
    static final String SP_KEY_TEIJI_MON = "TEIJI_MON";
    static final String SP_KEY_TEIJI_TUE = "TEIJI_TUE";
    static final String SP_KEY_TEIJI_WED = "TEIJI_WED";
    static final String SP_KEY_TEIJI_THU = "TEIJI_THU";
    static final String SP_KEY_TEIJI_FRI = "TEIJI_FRI";
    static final String SP_KEY_TEIJI_SAT = "TEIJI_SAT";
    static final String SP_KEY_TEIJI_TIME = "TEIJI_TIME";

    /**
     * Per-category push flags read as booleans; unset flags default to true except typhoon and
     * advisory, which default to false.
     */
    static final String SP_KEY_PUSH_WEATHER_WARNING = "PUSH_WEATHER_WARNING";
    static final String SP_KEY_PUSH_ADVISORY = "PUSH_ADVISORY";
    static final String SP_KEY_PUSH_EARTHQUAKE = "PUSH_EARTHQUAKE";
    static final String SP_KEY_PUSH_TSUNAMI = "PUSH_TSUNAMI";
    static final String SP_KEY_PUSH_VOLCANO_IOU = "PUSH_VOLCANO_IOU";
    static final String SP_KEY_PUSH_VOLCANO_IRI = "PUSH_VOLCANO_IRI";
    static final String SP_KEY_PUSH_TYPHOON = "PUSH_TYPHOON";
    static final String SP_KEY_PUSH_SEDIMENT_DISASTER = "PUSH_SEDIMENT_DISASTER";
    static final String SP_KEY_PUSH_TORNADE = "PUSH_TORNADE";
    static final String SP_KEY_PUSH_TANJIAME = "PUSH_TANJIAME";
    static final String SP_KEY_PUSH_NEWS_FLASH = "PUSH_NEWS_FLASH";
    static final String SP_KEY_PUSH_TODAY_NEWS = "PUSH_TODAY_NEWS";

    static final String SP_KEY_PUSH_ANNOUNCE = "PUSH_ANNOUNCE";

    // アンケート
    static final String SP_KEY_ENQUETE_AGE = "ENQUETE_AGE";
    static final String SP_KEY_ENQUETE_GENDER = "ENQUETE_GENDER";

    // APP登録ユーザ情報
    static final String SP_KEY_USER_NAME = "USER_NAME";
    /**
     * Sent as user_key alongside the user ID in the token upload, as an empty string when unset.
     */
    static final String SP_KEY_USER_KEY = "USER_KEY";

    /**
     * The stored name lacks the PRIZE_ prefix of the constant; lookups by name must use
     * HAS_KOUKOKU_FINISHED.
     */
    static final String SP_KEY_PRIZE_HAS_KOUKOKU_FINISHED = "HAS_KOUKOKU_FINISHED";

    /// 通知ID
    static final String SP_KEY_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";

    /**
     * Package-private access to the file name, for code that needs the name itself rather than the
     * opened preferences.
     */
    static String getSharedPreferencesKey() {
        return sSharedPreferencesKey;
    }

    /**
     * Each call asks the Context for the same named file in MODE_PRIVATE, so every caller shares
     * one store and sees the others' committed writes.
     */
    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(sSharedPreferencesKey, Context.MODE_PRIVATE);
    }

}
