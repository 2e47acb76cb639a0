/*
 * Settings menu screen: each entry logs an access with a fixed label through the inherited
 * accessInfo and then opens another screen. Native screens are started directly. Web pages open in
 * WebActivity or WebPointActivity with a URL passed in an extra, and most of these URLs carry the
 * stored USER_ID. Every handler calls ViewUtils.protect on the tapped view first. The installed
 * app version is shown at the bottom.
 */
package jp.co.valvario.rbcapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import mylib.AppVersion;
import mylib.ViewUtils;

public class SettingsActivity extends BaseAppCompatActivity {

    static final boolean DEBUG = false;
    static final String TAG = "SettingsActivity";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);


        // Opens the notification settings screen without extras; the user info and home slide
        // entries below follow the same pattern.
        findViewById(R.id.item_setting_notification).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Called first in every handler here, before the log call and the screen
                        // change.
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("アプリ通知設定");

                        Intent intent =
                                new Intent(SettingsActivity.this,
                                        SettingNotificationActivity.class);
                        startActivity(intent);
                    }
                }
        );


        findViewById(R.id.item_setting_user_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("アプリユーザー設定");

                        Intent intent =
                                new Intent(SettingsActivity.this,
                                        SettingUserInfoActivity.class);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.item_setting_home_slide).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("ホーム画面設定");

                        Intent intent =
                                new Intent(SettingsActivity.this,
                                        SettingsHomeSlideActivity.class);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.item_setting_point).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        accessInfo.callAccessLogApi("設定ポイント情報");
                        // The point page passes its URL under the "url" key, while the WebActivity
                        // entries below use "INTENT_ACTION_EXTRA_URL"; each key has to match what
                        // its target screen reads.
                        Intent intent = new Intent(SettingsActivity.this, WebPointActivity.class);
                        String urlStr;
                        SharedPreferences sp = SpAppPref.getPref(SettingsActivity.this);
                        // Both values default to empty when not stored; an empty USER_ID still
                        // produces "?uuid=" with no value.
                        String userId = sp.getString("USER_ID", "");
                        String userName = sp.getString("POINT_USER_NAME", "");

                        urlStr =  SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + userId;

                        // user_name is appended, URL-encoded, only when a value is stored. With
                        // USER_ID "abc" and name "X Y", the URL ends "?uuid=abc&user_name=X%20Y".
                        if (!"".equals(userName)){
                            urlStr +=  "&user_name=" + Uri.encode(userName);
                        }
                        intent.putExtra("url", urlStr);
                        startActivity(intent);
                    }
                }
        );

        // Delivery history is a native screen and receives no user id.
        findViewById(R.id.item_setting_notification_delivery_history).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("PUSH通知配信履歴");

                        Intent intent = new Intent(SettingsActivity.this, NotificationHistoryActivity.class);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.item_setting_notification_msg_history).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("メッセージ送信履歴");
                        Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                        String uuid = SpAppPref.getPref(SettingsActivity.this).getString("USER_ID", "");
                        // With USER_ID "abc", the URL becomes MESSAGE_SEND_HISTORY followed by
                        // "?uuid=abc".
                        String urlStr = SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=" + uuid;
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", urlStr);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.ticketBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("応募抽選結果");
                        SharedPreferences sp = SpAppPref.getPref(SettingsActivity.this);
                        String userId = sp.getString("USER_ID", "");
                        Intent intent =
                                new Intent(SettingsActivity.this, WebActivity.class);
                        // The user id is appended directly, with no separator or parameter name,
                        // so any separator has to come from PRIZE_LOTTERY_PAGE itself.
                        String urlStr = SpAppURL.PRIZE_LOTTERY_PAGE + userId;
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", urlStr);
                        startActivity(intent);

                    }
                }
        );

        // Logged under the label アンケート抽選結果, this opens the RENRAKUMOU page with a uuid query built
        // the same way as the message history URL.
        findViewById(R.id.item_setting_contact_from_rbc).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("アンケート抽選結果");

                        Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                        String uuid = SpAppPref.getPref(SettingsActivity.this).getString("USER_ID", "");
                        String urlStr = SpAppURL.RENRAKUMOU + "?uuid=" + uuid;
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", urlStr);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.item_terms_of_use).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("アプリ利用規約");
                        Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                        // Static pages: the terms of use and the station site pass their URL
                        // constants unchanged, with no user id.
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TERMS_OF_USE);
                        startActivity(intent);
                    }
                }
        );

        findViewById(R.id.item_setting_rbc).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewUtils.protect(view);
                        // アクセスログAPI呼出
                        accessInfo.callAccessLogApi("サンプル局について");
                        Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.RBC_WEB);
                        startActivity(intent);
                    }
                }
        );

        // The version name is read through the application instance rather than through this
        // activity.
        String version = AppVersion.getVersionName(
                CustomApplication.getInstance());
        TextView versionTextView = findViewById(R.id.version_no);

        versionTextView.setText( version);
    }
}
