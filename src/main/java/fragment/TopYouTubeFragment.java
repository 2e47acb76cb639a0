/*
 * Shows a home-screen section with a YouTube player, a strip of video thumbnails and up to ten
 * feature link rows, all filled from JSON fetched over HTTP. The host calls selectedFragment(),
 * which runs checkLoadYouTube and checkLoadTokushu; each one starts a background request unless
 * one is already running or a load succeeded less than ten minutes ago, judged by a timestamp kept
 * in shared preferences. The playlist response fills mYouTubeList, rebuilds the thumbnails through
 * setThumbnail and cues the first video. Tapping a thumbnail cues that entry instead. The feature
 * response fills tokushuLinks, which the row click listeners set up in onCreateView read by index
 * when tapped. The player listener logs one play event per cued video, controlled by hasLogged.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import jp.co.valvario.rbcapp.AppModel;
import jp.co.valvario.rbcapp.MainActivity;
import jp.co.valvario.rbcapp.R;
import jp.co.valvario.rbcapp.SpAppPref;
import jp.co.valvario.rbcapp.SpAppURL;
import jp.co.valvario.rbcapp.WebActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import mylib.HttpManager;
import mylib.ImageManager;
import mylib.view.LandscapeFrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopYouTubeFragment extends Fragment {

    private final String TAG = "TopYouTube";
    private FirebaseAnalytics mFirebaseAnalytics;
    TextView homeYouTubeTitle;
    /**
     * Playlist array from the last parsed response; setThumbnail and the thumbnail click handlers
     * index into it, and movieIndex points at the entry now cued.
     */
    private JSONArray mYouTubeList;
    ImageView selectedThumb;
    /**
     * The isRequesting flags stop a second fetch while one is in flight; the hasLoaded flags turn
     * on the ten-minute check, which is skipped until a load has succeeded.
     */
    private boolean isRequestingYouTube;
    private boolean hasLoadedYouTube;
    private boolean isRequestingTokushu;
    private boolean hasLoadedTokushu;
    private int movieIndex;
    YouTubePlayerView homeYouTubeView;
    SharedPreferences mSp;
    /**
     * Once true, later refreshes update the title and thumbnails but do not cue the player again;
     * checkLoadYouTube sets it back to false when the ten-minute window has passed.
     */
    private boolean hasMovieLoaded;
    private View mVideoView;
    private LandscapeFrameLayout mFrameLayout;
    /**
     * Set after the first PLAYING state is logged and cleared each time a new video is cued, so
     * pausing and resuming the same video logs nothing more.
     */
    private Boolean hasLogged = false;
    /**
     * Read by the state listener when logging, so it must be updated before a new video is cued.
     */
    private String mYouTubeID = "";

    /**
     * One slot per feature row homeTokushu1 to homeTokushu10, addressed by the row's tag; an empty
     * string makes a tap on that row do nothing.
     */
    ArrayList<String> tokushuLinks = new ArrayList<>(Arrays.asList("", "", "", "", "", "", "", "", "", ""));

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);

        //-- アクセス解析モジュールの初期化
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance( context );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Flags are reset each time the view is built, so the first selectedFragment() after a
        // rebuild fetches at once, whatever the stored timestamps say.
        isRequestingYouTube = false;
        hasLoadedYouTube = false;
        isRequestingTokushu = false;
        hasLoadedTokushu = false;
        hasMovieLoaded = false;

        final View view = inflater.inflate(R.layout.fragment_top_youtube, null);
        this.mSp = SpAppPref.getPref(getActivity());
        this.homeYouTubeTitle = view.findViewById(R.id.homeYouTubeTitle);
        /**
         * YouTube動画初期化
         */
        homeYouTubeView = view.findViewById(R.id.youtube_player_view);

        // The fullscreen container comes from the host activity's layout, not this fragment's
        // view, so fullscreen video is placed outside this section.
        mFrameLayout = getActivity().findViewById(R.id.video_parent_frame);

        AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
            }
            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);

                // Only the first PLAYING state after a cue is logged, with both an analytics event
                // and the host's access log.
                if (!hasLogged) {
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        Bundle bundle = new Bundle();
                        bundle.putString("YouTubeID", mYouTubeID);
                        mFirebaseAnalytics.logEvent("rbc_youtube_play", bundle);
                        // The cast assumes the host activity is MainActivity.
                        MainActivity ma = (MainActivity)getActivity();
                        ma.callAccessLogFromFragment("トップ動画再生", mYouTubeID);
                        hasLogged = true;
                    }
                }
            }
        };

        // Shows the player controls and the fullscreen button, and sends the app's web address as
        // the player origin.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .origin(SpAppURL.RBC_WEB)
                .build();
            homeYouTubeView.initialize(listener,options);

        // The player view is registered as a lifecycle observer so it follows this view's
        // lifecycle events and is released with the view.
        getViewLifecycleOwner().getLifecycle().addObserver(homeYouTubeView);

        // On entering fullscreen the library's fullscreen view is moved into the activity frame,
        // and mVideoView keeps it so the exit handler can remove that same view and hide the frame
        // again.
        homeYouTubeView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View fullscreenView, Function0<Unit> exitFullscreen) {
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = fullscreenView;
                mFrameLayout.addView(mVideoView);
            }

            @Override
            public void onExitFullscreen() {
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;

                if (homeYouTubeView != null)
                    homeYouTubeView.setVisibility(View.VISIBLE);
            }
        });


        /**
         * 特集リンク部分
         */
        LinearLayout linear;
        int id;
        // Rows are found by resource name, homeTokushu1 to homeTokushu10; the tag k ties each row
        // to slot k of tokushuLinks.
        for (int k=0; k<10; k++) {
            id = getResources().getIdentifier("homeTokushu" + (k+1), "id", getActivity().getPackageName());
            linear = view.findViewById(id);
            linear.setTag(k);
            linear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int idx = (int)v.getTag();

                    // The list is read when the row is tapped, not when the listener was made, so
                    // it sees the list that checkLoadTokushu replaced.
                    String url = tokushuLinks.get(idx);

                    // The text "null" is rejected too, since optString can return it for a JSON
                    // null value.
                    if (url == null || url.equals("") || url.equals("null") ) return;

                    MainActivity ma = (MainActivity)getActivity();
                    if (ma == null) return;

                    // アクセス解析ログ送信
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("rbc_tokushu_top", bundle);
                    ma.callAccessLogFromFragment("トップ特集", url);

                    // URLs that AppModel.isRbcDomain accepts open inside the app in WebActivity;
                    // any other URL goes to the system with ACTION_VIEW.
                    if (AppModel.isRbcDomain(url)) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }

                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState){
        super.onViewCreated( view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // selectedFragment()から処理を呼んで下さい
    }

    private void checkLoadYouTube() {

        // A request already in flight makes this call do nothing; the flag is cleared in
        // onPostExecute.
        if (this.isRequestingYouTube ) return;

        FragmentActivity fa = getActivity();
        if (fa == null) return;

        final SharedPreferences sp = SpAppPref.getPref(fa);

        // 10分経過してたら送信
        if (hasLoadedYouTube) {
            Long lastFetchTime = sp.getLong("GetTopYouTubeDate", 0);
            // A stored value of 0 means no fetch time was saved, so the request goes ahead.
            // Example: fetched at minute 0 and checked at minute 5, the cutoff is minute -5 and
            // the last fetch is after it, so nothing happens; checked at minute 12, the cutoff is
            // minute 2, so the fetch runs again.
            if (lastFetchTime != 0) {
                Date lastFetchDate = new Date(lastFetchTime);
                Date now = new Date();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                calendar.add(Calendar.MINUTE, -10);

                if (lastFetchDate.after(calendar.getTime())) {
                    return; // 10分以内の場合は何もしない
                }
                else
                {
                    // A refresh past the window must cue the new first video, so the single-cue
                    // guard is cleared.
                    hasMovieLoaded=false;
                }
            }
        }

        this.isRequestingYouTube = true;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                HttpManager httpManager = new HttpManager();
                String responseBody = null;

                try {
                    // An IOException leaves responseBody null, which onPostExecute treats as a
                    // failure; nothing retries until selectedFragment() is called again.
                    responseBody = httpManager.doGet(SpAppURL.TOP_PAGE_YOUTUBE_JSON_DATA);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseBody;
            }

            @Override
            protected void onPostExecute(String responseBody) {
                // Cleared before any early return, so a failed or discarded response never blocks
                // later requests.
                isRequestingYouTube = false;

                if (responseBody == null) return; // err
                if (getActivity() == null) return; // fragmentが既に切断

                final View view = getView();
                if (view == null) return; // viewが既に破棄

                Date now = new Date();
                // 10分経過の判断で使う
                SharedPreferences.Editor editor = sp.edit();
                // The time is saved before parsing; a response that fails to parse still saves it,
                // but hasLoadedYouTube stays false, so the next call fetches again anyway.
                editor.putLong("GetTopYouTubeDate", now.getTime());
                editor.apply();

                try {
                    JSONObject json = new JSONObject(responseBody);

                    // A missing play_list key throws JSONException, caught below. movieIndex goes
                    // back to 0 to match the first thumbnail, which setThumbnail highlights.
                    mYouTubeList = json.getJSONArray("play_list");
                    movieIndex = 0;
                    int is_live = json.optInt("is_live", 0);
                    setThumbnail();

                    hasLoadedYouTube = true;

                    // With an empty play_list, get(0) throws JSONException, which is caught below,
                    // so the title, the player and the live layout keep their earlier state.
                    JSONObject data = (JSONObject) mYouTubeList.get(0);
                    mYouTubeID = data.optString("youtube_id", "");
                    homeYouTubeTitle.setText(data.optString("title", ""));

                    if (homeYouTubeView != null && !"".equals(mYouTubeID)) {

                        if (!hasMovieLoaded) {  // 最初のみYouTubeを読み込んで表示をする
                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {

                                @Override
                                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                                    // Clearing hasLogged lets the first play of this video be
                                    // logged; cueVideo loads the video from second 0 without
                                    // starting it.
                                    hasLogged = false;
                                    homeYouTubeView.setVisibility(View.VISIBLE);
                                    youTubePlayer.cueVideo(mYouTubeID, 0);
                                }
                            });
                            hasMovieLoaded = true;
                        }
                    }

                    // When is_live is 1 the continue text and thumbnail strip are hidden; if the
                    // key is missing it counts as 0, and both are shown.
                    if (is_live == 1) {
                        view.findViewById(R.id.homeYouTubeContinueText).setVisibility(View.GONE);
                        view.findViewById(R.id.homeYouTubeThumbScroll).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.homeYouTubeContinueText).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.homeYouTubeThumbScroll).setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void checkLoadTokushu() {
        // Same in-flight guard and ten-minute window as checkLoadYouTube, using its own flag and
        // preference key; no player state is involved here.
        if (this.isRequestingTokushu) return;

        FragmentActivity fa = getActivity();
        if (fa == null) return;

        final SharedPreferences sp = SpAppPref.getPref(fa);

        // 10分経過してたら送信
        if (hasLoadedTokushu) {
            Long lastFetchTime = sp.getLong("GetTopTokushuDate", 0);
            if (lastFetchTime != 0) {
                Date lastFetchDate = new Date(lastFetchTime);
                Date now = new Date();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                calendar.add(Calendar.MINUTE, -10);

                if (lastFetchDate.after(calendar.getTime())) {
                    return; // 10分以内の場合は何もしない
                }
            }
        }

        this.isRequestingTokushu = true;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                HttpManager httpManager = new HttpManager();

                String responseBody = null;

                try {
                    responseBody = httpManager.doGet(SpAppURL.TOP_PAGE_TOKUSHU_JSON_DATA);
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return responseBody;
            }

            @Override
            protected void onPostExecute(String responseBody) {
                isRequestingTokushu = false;
                final View view = getView();
                final Context context = getActivity();

                if (responseBody == null) return; // err

                // tokushuセットアップ
                if (view == null || context == null) return;
                // Set before parsing, so a response that then fails to parse still counts as
                // loaded and blocks refetching for ten minutes.
                hasLoadedTokushu = true;

                Date now = new Date();
                // 10分経過の判断で使う
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetTopTokushuDate", now.getTime());
                editor.apply();

                try {
                    // Expects a top-level array of objects with title, url and img keys, one per
                    // row in order.
                    JSONArray data = new JSONArray(responseBody);

                    int len = data.length();

                    // リンクの初期化
                    tokushuLinks = new ArrayList<>(Arrays.asList("", "", "", "", "", "", "", "", "", ""));

                    int id, textId, thumbnailId;
                    TextView textView;
                    LinearLayout linear;
                    ImageView imageView;
                    for (int k=0; k<10; k++) {
                        id = getResources().getIdentifier("homeTokushu" + (k+1), "id", context.getPackageName());
                        textId = getResources().getIdentifier("homeTokushuText" + (k+1), "id", context.getPackageName());
                        thumbnailId = getResources().getIdentifier("homeTokushuThumbnail" + (k+1), "id", context.getPackageName());
                        linear = view.findViewById(id);
                        textView = view.findViewById(textId);
                        imageView = view.findViewById(thumbnailId);

                        // JSONデータがないなら非表示にしてやろう
                        if (len < (k+1)) {
                            linear.setVisibility(View.GONE);
                        } else {
                            JSONObject jo = data.getJSONObject(k);

                            // 特集のタイトルがないなら非表示にする
                            if (jo.optString("title", "").equals("") || jo.optString("title", "").equals("null")) {
                                // A hidden row keeps its cleared slot, so it has no link.
                                linear.setVisibility(View.GONE);
                            }
                            else {
                                linear.setVisibility(View.VISIBLE);
                                // タイトルセット
                                textView.setText(jo.optString("title"));
                                // URLを格納 (none: an empty slot, so the row does nothing)
                                tokushuLinks.set(k, jo.optString("url", ""));

                                // 画像セット
                                String img = jo.optString("img", "-") ;
                                // A missing img key gives "-", which passes this check, so an
                                // image is still requested from TOP_PAGE_TOKUSHU_DIR plus that
                                // value.
                                if (img.equals("") == false && img.equals("null") == false) {
                                    String imageUrl = SpAppURL.TOP_PAGE_TOKUSHU_DIR + img;
                                    new ImageManager(imageView).execute(imageUrl);

                                }

                            }
                        }
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setMinimumDisp() {
    }

    public void setMaximumDsp() {
    }

    /**
     * Entry point for loading: onResume does no loading, so the host must call this for data to
     * appear or refresh.
     */
    public void selectedFragment() {
        checkLoadYouTube();
        checkLoadTokushu();
    }

    private void setThumbnail() {
        // Old thumbnails are removed first, so a refresh does not add a second set after the
        // first.
        LinearLayout parent = getView().findViewById(R.id.homeYouTubeThumbParent);
        parent.removeAllViews();

        if (mYouTubeList == null) return;

        LayoutInflater li = LayoutInflater.from(getActivity());

        int len = mYouTubeList.length();
        try {

            for (int i = 0; i < len; i++) {
                JSONObject data = mYouTubeList.getJSONObject(i);
                // A missing youtube_id gives a thumbnail with no image; the rest are still built.
                String url = "https://img.youtube.com/vi/"+data.optString("youtube_id", "")+"/mqdefault.jpg";
                ImageView thumb = (ImageView) li.inflate(R.layout.inc_home_youtube_thumb, parent, false);
                parent.addView(thumb);
                new ImageManager(thumb).execute(url);
                // The first thumbnail is highlighted, matching the movieIndex 0 that
                // checkLoadYouTube sets before calling this method.
                if (i == 0) {
                    selectedThumb = thumb;
                    thumb.setBackgroundColor(Color.BLUE);
                }
                // Copied into a final local so each click listener keeps its own position.
                final int index = i;
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the thumbnail already shown does nothing, so the video is not
                        // cued again and the play log is not reset.
                        if (movieIndex == index) {
                            return;
                        }
                        // The highlight moves from the old selectedThumb to the tapped one, so
                        // exactly one thumbnail stays blue.
                        selectedThumb.setBackgroundColor(Color.TRANSPARENT);
                        selectedThumb = (ImageView)v;
                        v.setBackgroundColor(Color.BLUE);

                        movieIndex = index;

                        try {
                            JSONObject data = (JSONObject) mYouTubeList.get(movieIndex);
                            mYouTubeID = data.optString("youtube_id", "");
                            homeYouTubeTitle.setText(data.optString("title", ""));

                                // A tap always cues its video, unlike a refresh, and also sets
                                // hasMovieLoaded so a later refresh inside the window does not cue
                                // the first video over it.
                                if (homeYouTubeView != null && !"".equals(mYouTubeID))
                                {
                                    homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {

                                        @Override
                                        public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                                            hasLogged = false;
                                            youTubePlayer.cueVideo(mYouTubeID, 0);
                                        }
                                    });
                                    hasMovieLoaded = true;
                                }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Pauses playback; the call waits for the player to be ready, so it also works when made
     * before initialization finishes.
     */
    public void stopMovie() {

        if (this.homeYouTubeView != null)
        {
            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }
    }
}
