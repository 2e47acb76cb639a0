/*
 * Central table of the address strings the app uses for its server APIs, web pages, image folders
 * and host checks. Most are built at class initialization by appending a relative path to APP_URL,
 * which is read once from the rbcapp.app_url system property, or from a fixed default when it is
 * unset; setting the property after this class loads changes nothing. The default ends in "/", so
 * the paths join cleanly, but a property value without a trailing slash is glued straight onto
 * each path. Strings ending in "=" are query prefixes awaiting one value, strings ending in "/"
 * are folders awaiting a file name, and the event pages are format templates.
 */
package jp.co.valvario.rbcapp;

public class SpAppURL {

    //本番環境
    public static final String APP_URL = System.getProperty("rbcapp.app_url", "https://ap.broadcaster.example/api/");

    /**
     * The caller appends the date value directly after "date="; nothing here encodes it, so it
     * must already be valid inside a query string.
     */
    public static final String OSHIRASE_COUNT = APP_URL + "public_html/interface/information/get_count.php?date=";// お知らせの新着チェック

    public static final String PRIZE_SEND_PRIZE_ENTRY = APP_URL + "public_html/interface/prize/send_prize_entry.php"; //プレゼントエントリー送信
    public static final String PRIZE_GET_PRIZE = APP_URL + "public_html/interface/prize/get_prize.php"; //プレゼントエントリーチェック
    /**
     * Unlike the two prize constants above, this path has no "public_html/" segment, so it
     * resolves to a different folder under APP_URL.
     */
    public static final String PRIZE_CHECK = APP_URL + "interface/prize/get_prize_check.php"; //プレゼントチェック
    public static final String PRIZE_UPLOAD_PRIZE_PIC = APP_URL + "public_html/interface/prize/upload_prize_pic5.php"; //プレゼント画像アップロードURL
    /**
     * Folder prefix ending in "/": appending a file name gives the full thumbnail address, e.g.
     * PRIZE_THUMB_DIR + "a.jpg".
     */
    public static final String PRIZE_THUMB_DIR = APP_URL + "public_html/uploads/prize/";
    public static final String EMERGE_BTN = APP_URL + "interface/emerge_event/get_btn.php";    // イベントボタン

    /**
     * A bare host name with no scheme or path, not derived from APP_URL, and package-private like
     * the other unmarked constants.
     */
    static final String YUI_DOMAIN = "dev-vendor.example";

    /**
     * Package-private, so only classes in this package can read it, unlike the public constants
     * used elsewhere.
     */
    static final String QUESTION_PARENT = APP_URL + "question_parent.php";
    static final String TRAFFIC = APP_URL + "public_html/traffic_list.php";
    static final String YOUTUBE_INFO = APP_URL + "public_html/youtube_info_list2.php";
    static final String BOUSAI = "http://www.bousai.okinawa.jp/sp/";
    public static final String TV_TIMETABLE = "https://www.broadcaster.example/tv_programlist_v2.php";
    public static final String RADIO_TIMETABLE = "https://www.broadcaster.example/radio/radio_programlist/";
    static final String MEDICAL = APP_URL + "public_html/medical_list.php";

    /**
     * Absolute addresses like these ignore the APP_URL property, so changing the property does not
     * move them.
     */
    public static final String RBC_WEB = "https://www.broadcaster.example/";              //公式サイト
    public static final String TOP_EVENT = "https://www.broadcaster.example/event/";             // イベント
    static final String SNS = "https://www.broadcaster.example/sns/";                 // SNS
    /**
     * Holds the same string as TOP_EVENT; one is public and one package-private.
     */
    static final String EVENT = "https://www.broadcaster.example/event/";               // イベント
    public static final String WEATHER_RIGHT = "https://newsdig.tbs.co.jp/list/rbc/weather/okinawa";   //(天気)
    static final String L_ALERT = APP_URL + "disaster_info.php";       //(気象情報)
    static final String RBC_LIVE_SHOP = "https://live-store.broadcaster.example/";              //(ライブショップ)
    static final String RBC_SHOP = "https://shop.broadcaster.example/";              //(ショップ)
    static final String ANNOUNCER = "https://www.broadcaster.example/announcer/";          //(アナウンサー)
    /**
     * Two app-list pages, one with and one without the "public_html/" segment.
     */
    public static final String RBC_APP_LINKS1 = APP_URL + "app.html";        //(アプリリスト)
    public static final String RBC_APP_LINKS2 = APP_URL + "public_html/app.html";        //(アプリリスト)
    public static final String TERMS_OF_USE = APP_URL + "public_html/terms_of_service.php";                         //利用規約
    public static final String RENRAKUMOU = APP_URL + "public_html/contact.php";                         //連絡網

    /**
     * Exactly APP_URL with no path appended, kept under its own name.
     */
    static final String URL_FOR_APP = APP_URL;       //(QR読込・アプリで使用)

    /**
     * The point pages and APIs below all sit under "point/" or "interface/point/" beneath APP_URL.
     */
    public static final String URL_POINT_SHOP_PAGE = APP_URL + "point/ex_list.php";    //ポイント画面
    public static final String URL_POINT_USER_PAGE = APP_URL + "point/mypage.php";    //ユーザーポイント
    public static final String URL_POINT_CHECK = APP_URL + "point/code_check.php";   //QR読込チェック
    public static final String URL_POINT_GET = APP_URL + "interface/point/get_point.php";//ポイント数取得
    public static final String URL_POINT_ADD = APP_URL + "interface/point/add_point_history.php";//ポイント数加算

    public static final String URL_POINT_HOWTO_PAGE = APP_URL + "point/howto.php";    //ポイント説明画面
    //--------------------------------------------新ログイン--------------------------------------------
    public static final String URL_POINT_LOGOUT_CHECK = APP_URL + "point/index.php";// 未ログイン（会員認証）チェック
    /**
     * API counterpart of URL_POINT_LOGOUT_CHECK: that one is a page under point/, this one is
     * under interface/point/.
     */
    public static final String URL_POINT_LOGOUT_CHECK_API = APP_URL + "interface/point/check_point_login.php";//ログイン状態の確認API
    public static final String URL_POINT_USER_REG = APP_URL + "point/user_reg.php";    //未ログイン時の会員登録
    public static final String URL_POINT_TERM_OF_SERVICE = APP_URL + "point/terms_of_service.php";    //ポイント利用規約
    public static final String URL_POINT_USER_ENTRY_SELECT = APP_URL + "point/userinfo_entry_select.php";    //ログイン処理選択画面
    public static final String URL_POINT_USER_UPDATE = APP_URL + "point/userinfo_upd.php";//会員情報変更

    /**
     * Ends with "uuid=", so the identifier is appended as the last query value.
     */
    public static final String URL_GACHA_TOP = APP_URL + "gacha/gacha_top.php?uuid=";    //ガチャＴＯＰ
    public static final String URL_GACHA_CHECK = APP_URL + "gacha/code_check.php";   //ガチャQR読込チェック
    public static final String URL_GACHA_PLAY = APP_URL + "gacha/gacha_play.php";   //ガチャ画面入力チェック
    public static final String URL_GACHA_INPUT_CODE = APP_URL + "gacha/input_code.php?uuid=";//ガチャコード入力画面
    public static final String URL_GACHA_EX_APP = APP_URL + "gacha/ex_app.php";
    //----------------スタンプラリー----------------
    public static final String URL_STAMPRALLY_TOP = APP_URL + "stamprally/stamprally_list.php";//スタンプラリーＴＯＰ画面
    public static final String URL_STAMPRALLY_STAMP_GET = APP_URL + "stamprally/stamp_get.php";//スタンプ取得
    public static final String URL_STAMPRALLY_ERROR = APP_URL + "stamprally/stamp_error.php"; //スタンプラリーエラー画面

    /**
     * The type value is fixed in the string and uuid is left last, so appending the identifier
     * completes the query.
     */
    public static final String URL_LOGIN_GACHA = APP_URL + "gacha/gacha_play.php?type=14&uuid=";// ログイン後にガチャ画面を開きたい時
    //ニュース
    public static final String NEWS = "https://newsdig.tbs.co.jp/list/rbc";
    //送信画面設定URL
    public static final String MSG_GET_PROGRAM_LIST = APP_URL + "public_html/interface/msg/get_program_list.php";//リクエスト番組リスト
    /**
     * The msg/ constants here and the contribution/ constants below form parallel sets with
     * matching file names.
     */
    public static final String MSG_GET_PROGRAM_LAYOUT = APP_URL + "public_html/interface/msg/get_program_layout.php";//メッセージ送信画面の番組ごとの設定　
    public static final String MSG_SEND_MESSAGE = APP_URL + "public_html/interface/msg/send_msg.php";//メッセージ送信
    public static final String MSG_UPLOAD_PIC = APP_URL + "public_html/interface/msg/upload_msg_pic.php";
    public static final String MESSAGE_SEND_HISTORY = APP_URL + "public_html/msg_send_history.php";//送信メッセージ履歴

    /**
     * Same file name as MSG_GET_PROGRAM_LAYOUT but under contribution/, so swapping the two
     * reaches the other feature's settings.
     */
    public static final String CONTRIBUTION_GET_PROGRAM_LAYOUT = APP_URL + "public_html/interface/contribution/get_program_layout.php";//メッセージ送信画面の番組ごとの設定
    public static final String CONTRIBUTION_GET_PROGRAM_LIST = APP_URL + "public_html/interface/contribution/get_program_list.php";
    public static final String CONTRIBUTION_UPLOAD_MOV = APP_URL + "public_html/interface/contribution/upload_contribution_mov.php";//動画アップロードAPI
    public static final String CONTRIBUTION_SEND_CONTRIBUTION = APP_URL + "public_html/interface/contribution/send_contribution.php";//投稿情報post


    //アクセスログ送信
    public static final String ACCESS_LOG_API = APP_URL + "interface/user/access_log.php";//アクセスログAPI

    //トップページ
    public static final String TOP_PAGE_PRIORITY_DATA = APP_URL + "public_html/interface/app_config/get_priority_flag2.php";//公開カテゴリーの取得
    public static final String GET_LINK_INFO = APP_URL + "public_html/interface/app_config/get_link_info.php";//リンク情報の取得
    /**
     * Both weather pages end with "citycode=" and take a city code appended.
     */
    public static final String TOP_PAGE_WEATHER_WEB = APP_URL + "public_html/asaichi_top.php?citycode=";//天気予報Url
    public static final String WEATHER_DETAIL = APP_URL + "public_html/asaichi_top_detail.php?citycode=";//天気予報詳細Url
    /**
     * A static JSON file rather than a script, fetched as is.
     */
    public static final String TOP_PAGE_NEWS_JSON_DATA = APP_URL + "public_html/uploads/news/tbs_news.json";//News json
    public static final String TOP_PAGE_ULIZA_JSON_DATA = APP_URL + "public_html/interface/uliza/get_uliza_list2.php";//みんなのULIZA json
    /**
     * Folder prefix; image file names are appended after the trailing "/".
     */
    public static final String TOP_PAGE_ULIZA_LINK_DIR = APP_URL + "public_html/uploads/uliza/link/";//みんなのULIZAリンク用Image
    public static final String TOP_PAGE_TOKUSHU_JSON_DATA = APP_URL + "public_html/interface/tokushu/get_list.php";// 特集json
    public static final String TOP_PAGE_TOKUSHU_DIR = APP_URL + "public_html/uploads/tokushu/";// 特集Image
    public static final String TOP_PAGE_NOA_JSON_DATA = APP_URL + "public_html/interface/program/get_top_program.php";//番組表json
    public static final String TOP_PAGE_YOUTUBE_JSON_DATA = APP_URL + "public_html/interface/youtube/get_youtube_list.php";//YouTube動画json

    /**
     * Prefecture and city lists sit side by side under interface/.
     */
    public static final String GET_PREF_LIST = APP_URL + "public_html/interface/get_pref_list.php"; //都道府県リスト
    public static final String GET_CITY_LIST = APP_URL + "public_html/interface/get_city_list.php"; //市区町村リスト

    public static final String OSHIRASE_DETAIL = APP_URL + "public_html/info_detail.php"; //お知らせ詳細画面

    public static final String RADIKO = "https://radiko.jp/#RBC"; //RADIKO連携

    public static final String REG_PUSH_TOKEN = APP_URL + "public_html/interface/user/reg_android_token.php";        // Android 用

    /**
     * The type value is fixed and "token=" comes last, so the push token is appended.
     */
    public static final String NOTIFICATION_HISTORY = APP_URL + "public_html/push_history2.php?type=2&token=";//通知履歴
    /**
     * A static JSON file under public_html.
     */
    public static final String VERSION_INFO = APP_URL + "public_html/version_info_android.json";//Version情報

    public static final String INFO_MSG_GET_LIST = APP_URL + "public_html/interface/info_msg/get_list3.php";
    public static final String INFO_MSG_GET_THUMB = APP_URL + "public_html/uploads/info_msg/";//（最新ＤＭ情報）
    /**
     * These hold only a host name with no scheme or path, so they must be matched against the host
     * part of a URL, not the whole address.
     */
    public static final String RBC_DOMAIN = "broadcaster.example";//url判別用ドメイン
    public static final String TBS_DOMAIN = "tbs.co.jp";
    // ユーザー登録
    public static final String REG_USER = APP_URL + "public_html/interface/user/reg_user.php";
    // ユーザー情報更新
    public static final String UPD_USER = APP_URL + "public_html/interface/user/upd_user.php";
    public static final String SPLASH_JSON = APP_URL + "interface/splash/get_splash_list.php"; // スプラッシュ画面json
    /**
     * Package-private; the city code is appended after "citycode=".
     */
    static final String WEATHER_GET_DATA = APP_URL + "interface/weather/get_weather_data3.php?citycode="; //Top天気取得
    static final String RADAR_GIF_FOLDER = APP_URL + "uploads/weather/";    //天気フォルダ
    public static final String AD = APP_URL + "interface/ad/get_list.php"; // 広告
    public static final String AD_PICTURE = APP_URL + "uploads/ad/"; // 広告画像
    /**
     * Format template with two %s placeholders filled in order uuid then id, e.g.
     * String.format(EVENT_DETAIL_PAGE, uuid, id); fewer arguments make String.format throw, and a
     * "%" inside APP_URL would also be read as a format specifier.
     */
    public static final String EVENT_DETAIL_PAGE = APP_URL + "event_detail.php?dv_type=2&uuid=%s&id=%s";
    /**
     * Three %s placeholders, filled in order uuid, id, number.
     */
    public static final String EVENT_CHECK_PAGE = APP_URL + "event_entry.php?dv_type=2&uuid=%s&id=%s&type=2&number=%s";
    /**
     * Not a template: the uuid is appended after "uuid=".
     */
    public static final String APP_EVENT = APP_URL + "event_list.php?dv_type=2&uuid="; //イベント一覧


    static final String TOP_NEWS = APP_URL + "uploads/tbs_news.rss";//個別NEWS


    //--- YouTube
    static final String YOUTUBE_DOMAIN1 = "youtube.com";
    /**
     * Pairs with YOUTUBE_DOMAIN1 as a second host name to match.
     */
    static final String YOUTUBE_DOMAIN2 = "youtu.be";

    public static final String PRIZE_LIST_PAGE = APP_URL + "public_html/prize_list4.php";              //懸賞一覧表示
    /**
     * The uuid is appended after "uuid=".
     */
    public static final String PRIZE_LOTTERY_PAGE = APP_URL + "prize_lottery_list.php?uuid=";              //懸賞抽選一覧
    public static final String TOP_VOD = "https://vod.broadcaster.example/";            //VOD
    public static final String SP_PRIZE_PAGE = APP_URL + "public_html/web_sp_prize/prize_form.php";//懸賞応募
    public static final String PRIZE_KOUKOKU_NORMAL = APP_URL + "prize_koukoku_normal.php";
    public static final String PRIZE_KOUKOKU_CUSTOM = APP_URL + "prize_koukoku.php";
    /**
     * The coupon pages share the coupon2/ folder and each take a user_id appended.
     */
    public static final String COUPON_SHOP_LIST = APP_URL + "coupon2/coupon_shop_list.php?user_id=";
    public static final String COUPON_MYQR_LIST = APP_URL + "coupon2/coupon_myqr_list.php?user_id=";
    public static final String COUPON_EVENT_LIST = APP_URL + "coupon2/coupon_event_list.php?user_id=";
    public static final String COUPON_NO_INPUT = APP_URL + "coupon2/coupon_no_input.php?user_id=";// ログイン後用のクーポンQR読み込みディープリンク
    public static final String COUPON_GET = APP_URL + "coupon2/new_coupon_get.php";// クーポンQR読み込むAPI

}
