/*
 * A home-screen fragment that fetches a JSON feed of TV, radio and two pick-up items and shows
 * each item's title, subtitle and thumbnail in its own card. Tapping a card opens that item's
 * link, either in WebActivity or in an external viewer. Fixed buttons open the timetables, a radio
 * app or its web page, message posting and message history. The host calls selectedFragment to
 * load the data, which happens at most about once a minute. The link fields written by the load
 * are shared with the click listeners created in onCreateView.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.valvario.rbcapp.AppModel;
import jp.co.valvario.rbcapp.MainActivity;
import jp.co.valvario.rbcapp.MessageProgramActivity;
import jp.co.valvario.rbcapp.R;
import jp.co.valvario.rbcapp.SpAppPref;
import jp.co.valvario.rbcapp.SpAppURL;
import jp.co.valvario.rbcapp.StringUtils;
import jp.co.valvario.rbcapp.WebActivity;

import mylib.HttpManager;
import mylib.ImageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be MainActivity, because every click listener that logs access casts
 * getActivity() to it.
 */
public class TopNoaFragment extends Fragment{
    /**
     * Obtained in onAttach and used by the click listeners for analytics events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private final String TAG = "TopNoa";

    /**
     * Becomes true only after a response arrives while the fragment is still attached, so the
     * first selectedFragment call on a new instance always fetches.
     */
    private Boolean hasLoaded = false;
    /**
     * The link fields start empty, so a tap before the first successful load does nothing.
     * onPostExecute overwrites them from the feed.
     */
    String noaLinkTv = "";
    String noaLinkRd = "";
    String noaLinkPickUp = "";
    String noaLinkPickUp2 = "";

    /**
     * The two pick-up cards are fields because onPostExecute shows or hides them after each load.
     */
    LinearLayout homeNoaPickUp;
    LinearLayout homeNoaPickUp2;

    /**
     * Assigned in onCreateView and filled in by onPostExecute, so a load must not finish before
     * the view exists.
     */
    ImageView homeNoaTvThumb;
    ImageView homeNoaRdThumb;
    ImageView homeNoaPickUpThumb;
    ImageView homeNoaPickUpThumb2;
    TextView homeNoaTvTitle;
    TextView homeNoaTvDate;
    TextView homeNoaRdTitle;
    TextView homeNoaRdDate;
    TextView homeNoaPickUpTitle;
    TextView homeNoaPickUpDate;
    TextView homeNoaPickUpTitle2;
    TextView homeNoaPickUpDate2;

    /**
     * Used both to detect the installed radio app and to build its launch intent.
     */
    static final String RADIKO_PACKAGE_NAME = "jp.radiko.Player";


    public TopNoaFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set in onAttach so the instance exists before any listener registered in onCreateView
        // can fire.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The fragment framework attaches the view that onCreateView
        // returns.
        View view = inflater.inflate(R.layout.fragment_top_noa,  null);

        LinearLayout homeNoaTv = view.findViewById(R.id.homeNoaTv);
        LinearLayout homeNoaRd = view.findViewById(R.id.homeNoaRd);
        homeNoaPickUp = view.findViewById(R.id.homeNoaPickUp);
        homeNoaPickUp2 = view.findViewById(R.id.homeNoaPickUp2);
        View homeNoaTvProgram = view.findViewById(R.id.homeNoaTvProgram);
        // The two timetable buttons open fixed URLs in WebActivity and log no analytics.
        homeNoaTvProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.TV_TIMETABLE);
                startActivity(intent);
            }
        });
        View homeNoaRdProgram = view.findViewById(R.id.homeNoaRdProgram);
        homeNoaRdProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", SpAppURL.RADIO_TIMETABLE);
                startActivity(intent);
            }
        });

        // Each of the four cards follows the same steps: ignore the tap when its link is empty or
        // the text "null", log an analytics event and an access log, then open the link in
        // WebActivity if AppModel.isRbcDomain accepts it, otherwise hand it to any app that
        // handles ACTION_VIEW.
        homeNoaTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noaLinkTv.equals("") && !noaLinkTv.equals("null")) {
                    // GoogleAnalyticsへのログ送信
                    mFirebaseAnalytics.logEvent("rbc_noa_tv", new Bundle());
                    ((MainActivity) getActivity()).callAccessLogFromFragment("NOA:テレビ", noaLinkTv);

                    // 自社ドメインの場合のみWebActivityで開き、それ以外は外部ブラウザーで開く
                    if (AppModel.isRbcDomain(noaLinkTv)) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", noaLinkTv);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(noaLinkTv);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
        });
        homeNoaRd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noaLinkRd.equals("") && !noaLinkRd.equals("null")) {
                    // GoogleAnalyticsへのログ送信
                    mFirebaseAnalytics.logEvent("rbc_noa_radio", new Bundle());
                    ((MainActivity) getActivity()).callAccessLogFromFragment("NOA:ラジオ", noaLinkRd);

                    // 自社ドメインの場合のみWebActivityで開き、それ以外は外部ブラウザーで開く
                    if(AppModel.isRbcDomain(noaLinkRd)){
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL",  noaLinkRd);
                        startActivity(intent);
                    } else{
                        Uri uri = Uri.parse(noaLinkRd);
                        Intent intent = new Intent(Intent.ACTION_VIEW,  uri);
                        startActivity(intent);
                    }
                }
            }
        });
        // Both pick-up cards log the same event name and access-log label. They differ only in the
        // link they open.
        homeNoaPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noaLinkPickUp.equals("") && !noaLinkPickUp.equals("null")) {
                    // GoogleAnalyticsへのログ送信
                    mFirebaseAnalytics.logEvent("rbc_noa_pickup", new Bundle());
                    ((MainActivity) getActivity()).callAccessLogFromFragment("NOA:PICKUP", noaLinkPickUp);

                    // 自社ドメインの場合のみWebActivityで開き、それ以外は外部ブラウザーで開く
                    if(AppModel.isRbcDomain(noaLinkPickUp)){
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL",  noaLinkPickUp);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(noaLinkPickUp);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
        });
        homeNoaPickUp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noaLinkPickUp2.equals("") && !noaLinkPickUp2.equals("null")) {
                    // GoogleAnalyticsへのログ送信
                    mFirebaseAnalytics.logEvent("rbc_noa_pickup", new Bundle());
                    ((MainActivity) getActivity()).callAccessLogFromFragment("NOA:PICKUP", noaLinkPickUp2);

                    // 自社ドメインの場合のみWebActivityで開き、それ以外は外部ブラウザーで開く
                    if(AppModel.isRbcDomain(noaLinkPickUp2)){
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL",  noaLinkPickUp2);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(noaLinkPickUp2);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
        });

        // These views are stored in fields for onPostExecute. Until this method has run they are
        // null.
        homeNoaTvThumb = view.findViewById(R.id.homeNoaTvThumb);
        homeNoaRdThumb = view.findViewById(R.id.homeNoaRdThumb);
        homeNoaPickUpThumb = view.findViewById(R.id.homeNoaPickUpThumb);
        homeNoaPickUpThumb2 = view.findViewById(R.id.homeNoaPickUpThumb2);
        homeNoaTvTitle = view.findViewById(R.id.homeNoaTvTitle);
        homeNoaTvDate = view.findViewById(R.id.homeNoaTvDate);
        homeNoaRdTitle = view.findViewById(R.id.homeNoaRdTitle);
        homeNoaRdDate = view.findViewById(R.id.homeNoaRdDate);
        homeNoaPickUpTitle = view.findViewById(R.id.homeNoaPickUpTitle);
        homeNoaPickUpDate = view.findViewById(R.id.homeNoaPickUpDate);

        homeNoaPickUpTitle2 = view.findViewById(R.id.homeNoaPickUpTitle2);
        homeNoaPickUpDate2 = view.findViewById(R.id.homeNoaPickUpDate2);

        // Logs the tap, then launches the installed radio app by package name. If the app is not
        // installed, it opens the station's web page in a browser.
        view.findViewById(R.id.homeNoaRadiko).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("rbc_noa_radiko", bundle);

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.callAccessLogFromFragment("NOA:radiko");

                if (isRadikoInstalled()) {
                    PackageManager pm = mainActivity.getPackageManager();
                    Intent radiko = pm.getLaunchIntentForPackage(RADIKO_PACKAGE_NAME);
                    startActivity(radiko);
                } else {
                    Uri uri = Uri.parse("https://radiko.jp/#RBC");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        // Logs the tap and opens MessageProgramActivity with no extras.
        view.findViewById(R.id.homeNoaMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("rbc_noa_message", bundle);

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.callAccessLogFromFragment("NOA:メッセージ投稿");

                Intent intent = new Intent(mainActivity, MessageProgramActivity.class);
                startActivity(intent);
            }
        });

        // Opens the send-history page with the stored USER_ID appended as the uuid query
        // parameter. If no ID has been saved, the URL ends in "?uuid=" with an empty value.
        view.findViewById(R.id.homeNoaMsgHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("rbc_noa_message_history", bundle);

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.callAccessLogFromFragment("NOA:メッセージ送信履歴");

                // メッセージ送信履歴ページに遷移させる
                Intent intent = new Intent(mainActivity, WebActivity.class);
                // 遷移先
                intent.putExtra(
                        "INTENT_ACTION_EXTRA_URL",
                        SpAppURL.MESSAGE_SEND_HISTORY + "?uuid=" +
                        SpAppPref.getPref(mainActivity).getString("USER_ID", "")
                );
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * radikoがインストールされているかチェック
     * @return インストールされていればtrue
     */
    private boolean isRadikoInstalled() {
        // Walks every installed application and returns true at the first package name equal to
        // RADIKO_PACKAGE_NAME, so the cost grows with the number of installed apps.
        List<ApplicationInfo> applicationInfo = getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : applicationInfo) {
            if(!StringUtils.isEmptyTrm(info.packageName) && RADIKO_PACKAGE_NAME.equals(info.packageName)){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the feed unless a load succeeded within the last minute. Example: if the stored time
     * is 10:00:00 and the call comes at 10:00:40, the cutoff is 9:59:40 and the method returns
     * early. At 10:01:05 the cutoff is 10:00:05, so it fetches again.
     */
    public void selectedFragment() {
        final FragmentActivity context = getActivity();
        // Does nothing while the fragment is detached, because the preferences and the UI both
        // need the activity.
        if (context == null) { return; }
        final  SharedPreferences sp = SpAppPref.getPref(context);

        // The time check is skipped until this instance has loaded once. A recent timestamp saved
        // by an earlier instance or session therefore does not block the first fetch.
        if (hasLoaded) {
            Long time = sp.getLong("GetTopNoaDate",0);
            // A stored value of 0 means no load has been recorded, so the fetch goes ahead.
            if(time != 0){
                Date refDate = new Date(time);
                Date nowDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(nowDate);
                // 1分以内のリロードでは読み込まない
                cal.add(Calendar.MINUTE, -1);
                if(refDate.after(cal.getTime())){
                    return;
                }
            }
        }
        // 非同期処理でNOAを取得
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays null when doGet throws IOException. onPostExecute then returns without
                // changing the UI, hasLoaded or the timestamp, so the next call retries.
                String strRes = null;
                HttpManager httpMgr = new HttpManager();
                try {
                    strRes = httpMgr.doGet(SpAppURL.TOP_PAGE_NOA_JSON_DATA);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return strRes;
            }

            @Override
            protected void onPostExecute(String strRes) {
                if (strRes == null) { return; }
                // 読み込みが終わった時にUIスレッドで画面遷移していたら処理を中止
                if (getActivity() == null) { return; }
                // The timestamp is saved before parsing, so a response that is not valid JSON
                // still starts the one-minute wait.
                hasLoaded = true;
                Date date = new Date();
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("GetTopNoaDate",date.getTime());
                edit.apply();
                // Every thumbnail URL from this load gets the same "?<millis>" suffix. For
                // example, ".../a.jpg" becomes ".../a.jpg?123456", so each load asks for a URL not
                // seen before and caches are not reused.
                String useDate = "?"+ date.getTime();

                try {
                    // Only this constructor can throw JSONException here, because optString
                    // returns a fallback instead of throwing. Bad input therefore leaves every
                    // view as it was.
                    JSONObject phpData = new JSONObject(strRes);
                    // optString gives the text "null" for a JSON null, so both "" and "null" count
                    // as missing, and a missing TV title shows "-".
                    if (!phpData.optString("tv_title", "").equals("") && !phpData.optString("tv_title").equals("null")) {
                        homeNoaTvTitle.setText(phpData.optString("tv_title"));
                        } else {
                        homeNoaTvTitle.setText("-");
                    }
                    if (!phpData.optString("tv_sub", "").equals("") && !phpData.optString("tv_sub").equals("null")) {
                        homeNoaTvDate.setText(phpData.optString("tv_sub"));
                    } else {
                        homeNoaTvDate.setText("-");
                    }
                    // The link is stored even when empty, which turns off the card's tap. The
                    // image loads only when a URL is present; otherwise the previous thumbnail
                    // stays.
                    noaLinkTv = phpData.optString("tv_link_url", "");
                    String imgUrl = phpData.optString("tv_img_url", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        ImageManager imgMgr = new ImageManager(homeNoaTvThumb);
                        imgMgr.execute(imgUrl +useDate);
                    }

                    // The radio fields follow the same rules as the TV fields: "-" for a missing
                    // title or subtitle, the link always replaced, the image only when a URL
                    // exists.
                    if (!phpData.optString("rd_title", "").equals("") && !phpData.optString("rd_title").equals("null")) {
                        homeNoaRdTitle.setText(phpData.optString("rd_title"));
                    } else {
                        homeNoaRdTitle.setText("-");
                    }
                    if (!phpData.optString("rd_sub", "").equals("") && !phpData.optString("rd_sub").equals("null")) {
                        homeNoaRdDate.setText(phpData.optString("rd_sub"));
                    } else {
                        homeNoaRdDate.setText("-");
                    }
                    noaLinkRd = phpData.optString("rd_link_url", "");
                    imgUrl = phpData.optString("rd_img_url", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        ImageManager imgMgr = new ImageManager(homeNoaRdThumb);
                        imgMgr.execute(imgUrl +useDate);
                    }

                    // Unlike TV and radio, a pick-up without a title hides its whole card. A
                    // missing subtitle is blanked instead of shown as "-".
                    if (!phpData.optString("pickup_title", "").equals("") && !phpData.optString("pickup_title").equals("null")) {
                        homeNoaPickUpTitle.setText(phpData.optString("pickup_title"));
                        homeNoaPickUp.setVisibility(View.VISIBLE);
                    } else {
                        homeNoaPickUpTitle.setText("-");
                        homeNoaPickUp.setVisibility(View.GONE);
                    }
                    if (!phpData.optString("pickup_sub", "").equals("") && !phpData.optString("pickup_sub").equals("null")) {
                        homeNoaPickUpDate.setText(phpData.optString("pickup_sub", ""));
                    } else {
                        homeNoaPickUpDate.setText("");
                    }
                    // The link is replaced even when the card is hidden, so a hidden card still
                    // carries the latest value.
                    noaLinkPickUp = phpData.optString("pickup_link_url", "");
                    imgUrl = phpData.optString("pickup_img_url", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        ImageManager imgMgr = new ImageManager(homeNoaPickUpThumb);
                        imgMgr.execute(imgUrl +useDate);
                    }

                    // The second pick-up uses the keys with a "2" suffix and the same show, hide
                    // and blank rules as the first.
                    if (!phpData.optString("pickup_title2", "").equals("") && !phpData.optString("pickup_title2").equals("null")) {
                        homeNoaPickUpTitle2.setText(phpData.optString("pickup_title2"));
                        homeNoaPickUp2.setVisibility(View.VISIBLE);
                    } else {
                        homeNoaPickUpTitle2.setText("-");
                        homeNoaPickUp2.setVisibility(View.GONE);
                    }
                    if (!phpData.optString("pickup_sub2", "").equals("") && !phpData.optString("pickup_sub2").equals("null")) {
                        homeNoaPickUpDate2.setText(phpData.optString("pickup_sub2", ""));
                    } else {
                        homeNoaPickUpDate2.setText("");
                    }
                    noaLinkPickUp2 = phpData.optString("pickup_link_url2", "");
                    imgUrl = phpData.optString("pickup_img_url2", "");
                    if (!imgUrl.equals("") && !imgUrl.equals("null")) {
                        ImageManager imgMgr = new ImageManager(homeNoaPickUpThumb2);
                        imgMgr.execute(imgUrl +useDate);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged. hasLoaded and the saved timestamp stay as
                    // set above.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setMinimumDisp(){

    }
}
