package fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.valvario.rbcapp.AppModel;
import jp.co.valvario.rbcapp.SpAppPref;
import jp.co.valvario.rbcapp.SpAppURL;
import jp.co.valvario.rbcapp.WebActivity;

/**
 * ホームの天気タブ。設定された地域（PUSH_CITY_CODE）の天気ページを表示する。
 * Reloads at most once per RELOAD_MINUTES (pref GetTopWeatherDate, which the notification settings
 * remove when the city changes), or at once when the city has changed.
 */
public class TopWeatherWebFragment extends TopWebFragment {

    public TopWeatherWebFragment() {
    }

    @Override
    String getPageUrl(Context context) {
        return SpAppURL.TOP_PAGE_WEATHER_WEB + SpAppPref.getPref(context).getString(SpAppPref.SP_KEY_PUSH_CITY_CODE, "4720100");
    }

    @Override
    String getDateKey() {
        return SpAppPref.SP_KEY_GET_WEATHER_DATE;
    }

    @Override
    String getLinkLogLabel() {
        return "トップ天気リンク";
    }

    @Override
    Intent createWebIntent(Context context, String url) {
        // 自社ドメインの場合のみWebActivityで開き、それ以外は外部ブラウザーで開く
        if (AppModel.isRbcDomain(url)) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
            return intent;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
