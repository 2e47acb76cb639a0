/*
 * Shows ten fixed news rows filled from a JSON array fetched in the background, and opens a row's
 * link or a fixed list page in WebActivity when tapped. onCreateView wires every row's click
 * listener, and each listener reads newsLinks when tapped. selectedFragment decides whether to
 * fetch, using hasLoaded and the "GetTopNewsDate" preference. onPostExecute then records the fetch
 * time, fills each row's title, date and thumbnail, and stores each row's link into newsLinks by
 * index. The rows can therefore be tapped before any data arrives, and do nothing until a load has
 * stored a non-empty link for them.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import jp.co.valvario.rbcapp.MainActivity;
import jp.co.valvario.rbcapp.R;
import jp.co.valvario.rbcapp.SpAppPref;
import jp.co.valvario.rbcapp.SpAppURL;
import jp.co.valvario.rbcapp.WebActivity;

import mylib.HttpManager;
import mylib.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsFragment extends Fragment {

    private final String TAG = "TopNews";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Becomes true only when a request returns a body while the view still exists; until then
     * selectedFragment always fetches, whatever timestamp is stored.
     */
    private Boolean hasLoaded = false;
    /**
     * Holds one slot per row, homeNews1 to homeNews10, indexed 0 to 9; slots start empty so that
     * taps before a load do nothing.
     */
    ArrayList<String> newsLinks = new ArrayList<>(Arrays.asList("", "", "", "", "", "", "", "", "", ""));

    public TopNewsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so this is set before any listener below can fire.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the XML root element are not applied.
        View view = inflater.inflate(R.layout.fragment_top_news, null);

        // ニュースアプリリンクタップ対応
        for (int i = 0; i < 10; i++) {
            String newsId = "homeNews" + (i + 1);
            // The id is looked up by name at runtime, so the layout must define homeNews1 through
            // homeNews10; otherwise findViewById returns null and the next call throws.
            final LinearLayout homeNews = view.findViewById(getResources().getIdentifier(newsId, "id", getActivity().getPackageName()));
            // The tag carries the zero-based row index, so homeNews3 gets tag 2 and reads
            // newsLinks slot 2.
            homeNews.setTag(i);
            homeNews.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int num = (int)view.getTag();
                    // The link is read at tap time rather than at setup, so links stored by a
                    // later load are picked up.
                    String link = newsLinks.get(num);
                    // Empty means not loaded yet or no link; "null" is what optString gives for a
                    // JSON null value.
                    if (link == null || link.equals("") || link.equals("null")) {
                        return ;
                    }

                    MainActivity activity = (MainActivity) getActivity();
                    // 万が一的にアプリケーションがない場合
                    if (activity == null) { return; }

                    mFirebaseAnalytics.logEvent("rbc_news_top", new Bundle());

                    // The access log gets the section label plus the tapped link; the bottom list
                    // link below logs the label only.
                    activity.callAccessLogFromFragment("トップニュース", link);

                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
                    startActivity(intent);
                }
            });
        }

        // ニュースアプリリンクタップ対応
        TextView homeNewsBottomLinkText = view.findViewById(R.id.homeNewsBottomLinkText);
        homeNewsBottomLinkText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                MainActivity activity = (MainActivity) getActivity();
                // 万が一的にアプリケーションがない場合
                if (activity == null) { return; }

                Intent intent = new Intent(activity, WebActivity.class);
                mFirebaseAnalytics.logEvent("rbc_news_top_bottom", new Bundle());

                activity.callAccessLogFromFragment("トップニュース一覧");

                // This target is a fixed URL and is not taken from the fetched JSON.
                intent.putExtra("INTENT_ACTION_EXTRA_URL", "https://newsdig.tbs.co.jp/list/rbc");
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setMinimumDisp() {

    }

    // Fragmentが選択された際の処理
    public void selectedFragment() {
        final FragmentActivity context = getActivity();
        if (context == null) { return; }

        final SharedPreferences sp = SpAppPref.getPref(context);
        // 取得済みで前回取得から5分以内なら再取得しない
        if (hasLoaded) {
            // The value is stored as epoch milliseconds by onPostExecute; 0 means nothing has been
            // stored yet, so the code falls through to a fetch.
            Long last = sp.getLong("GetTopNewsDate", 0);
            if (last != 0) {
                Date past = new Date(last);
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                calendar.add(Calendar.MINUTE, -5);
                Date cmpDate = calendar.getTime();
                // If the last fetch was 3 minutes ago, it is after the cutoff of now minus 5
                // minutes, so the method returns. At 6 minutes, or at exactly 5, it is not after
                // the cutoff, so a new fetch starts.
                if (past.after(cmpDate)) {
                    return;
                }
            }
        }

        // API通信を非同期で実施
        new AsyncTask<Void, Void, String>() {
            // Runs off the main thread on the shared thread pool, so it is not queued behind other
            // serial AsyncTasks; on IOException it returns null.
            @Override
            protected String doInBackground(Void... param) {

                // API通信
                HttpManager httpManager = new HttpManager();
                String result = null;
                try {
                    String getUrl = SpAppURL.TOP_PAGE_NEWS_JSON_DATA;
                    result = httpManager.doGet(getUrl);

                } catch (IOException e) {
                    // API: not found / JSON取得エラー時
                    Log.e(TAG, e.getMessage(), e);
                }

                return result;
            }

            // guiスレッドとして処理される
            @Override
            protected void onPostExecute(String result) {
                // A failed request leaves both hasLoaded and the stored time unchanged, so the
                // next selection tries again.
                if (result == null) { return; }

                if (getActivity() == null) {
                    return;
                }
                final Context context = getActivity();

                // Fragmentを操作するview
                final View view = getView();
                // The fragment may have been detached, or its view destroyed, while the request
                // was running.
                if (view == null) { return; }

                // The fragment is marked loaded and timestamped before parsing, so a body that
                // fails to parse still suppresses refetching for five minutes.
                hasLoaded = true;
                // 最後に取得した時間を記録する
                Date now = new Date();
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putLong("GetTopNewsDate", now.getTime());
                spEditor.apply();

                // データの取得と画面への描画
                try {
                    JSONArray newsArray = new JSONArray(result);
                    // The loop always covers ten rows; if the array has fewer entries,
                    // getJSONObject throws at the first missing index, which leaves earlier rows
                    // updated and later rows unchanged.
                    for (int i = 0; i < 10; i++) {
                        // JSONデータの展開
                        JSONObject newsObject = newsArray.getJSONObject(i);
                        // インデックスからIDを作成し、Id指定でViewを指定する
                        String newsTextId = "homeNewsText" + (i + 1);
                        String newsThumbnailId = "homeNewsThumbnail" + (i + 1);
                        String newsDateId = "homeNewsDate" + (i + 1);

                        // These ids are resolved by name in the same way as the rows in
                        // onCreateView, so the layout must define every numbered id from 1 to 10.
                        int NewsTextIdInt = getResources().getIdentifier(newsTextId, "id", context.getPackageName());
                        int NewsThumbnailIdInt = getResources().getIdentifier(newsThumbnailId, "id", context.getPackageName());
                        int NewsDateIdInt = getResources().getIdentifier(newsDateId, "id", context.getPackageName());

                        TextView newsTextView = view.findViewById(NewsTextIdInt);
                        ImageView newsThumbnailView = view.findViewById(NewsThumbnailIdInt);
                        TextView newsDateView = view.findViewById(NewsDateIdInt);
                        // JSONから取得した値をセットする
                        if (newsObject.optString("title", "").equals("") || newsObject.optString("title", "").equals("null")) {
                            newsTextView.setText("-");
                        } else {
                            newsTextView.setText(newsObject.optString("title"));
                        }
                        // リンクURLを保存する
                        newsLinks.set(i, newsObject.optString("link_url", ""));
                        // 画像パスとが存在する場合は取得する
                        String img_url = newsObject.optString("img_url", "-");
                        // ImageManager is given the thumbnail view and then run with the URL; an
                        // empty or "null" value leaves the view's current image as it was.
                        if (!img_url.equals("") && !img_url.equals("null")) {
                            ImageManager imageManager = new ImageManager(newsThumbnailView);
                            imageManager.execute(img_url);
                        }

                        if (newsObject.optString("datetime", "").equals("") || newsObject.optString("datetime", "").equals("null")) {
                            newsDateView.setText("-");
                        } else {
                            newsDateView.setText(newsObject.optString("datetime"));
                        }

                    }
                } catch (JSONException e) {
                    // Parse errors are only logged, and rows already filled keep their new values.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
