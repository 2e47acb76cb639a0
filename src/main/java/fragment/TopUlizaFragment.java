/*
 * Shows a video area that plays one entry from a fetched list, either in an embedded YouTube
 * player or as a stream page in a WebView, with a strip of thumbnails for switching entries and up
 * to ten link rows below. Work starts at selectedFragment, which calls checkLoadUliza: it fetches
 * a JSON document on a background thread unless one was fetched in the last ten minutes, keeps its
 * "uliza" array, builds the thumbnail strip, shows the first entry and fills the link rows from
 * "link_list". mYouTubeID holds a YouTube video id when mServiceType is 1, and otherwise holds the
 * stream URL, so the code that reads it must check the type first. stopMovie blanks the stream and
 * pauses the player, and sets hasStopJStream so that a later call inside the ten-minute window
 * reloads the stream. In fullscreen, both players move their video view into a frame layout that
 * belongs to the activity, and onCreateView must run before any load because it wires up every
 * view used later.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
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

public class TopUlizaFragment extends Fragment {
    private final String TAG = "TopUliza";

    // URLの保持
    private String mYouTubeID = "";
    private boolean isYouTube = true;

    //Firebaseの準備
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Plays the stream entries. It lives inside mWebViewParent, and the code shows or hides that
     * parent rather than the WebView itself.
     */
    WebView mJstreamWebView;
    /**
     * Set by stopMovie and read in checkLoadUliza, which reloads the blanked stream when the list
     * is still fresh.
     */
    private Boolean hasStopJStream = false;

    ConstraintLayout mWebViewParent;

    /**
     * One slot per link row, indexed by the row's tag. An empty string marks a row whose click
     * does nothing, and a fetch replaces the whole list.
     */
    ArrayList<String> UlizaLinks = new ArrayList<>(Arrays.asList("","","","","","","","","",""));

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The analytics instance is taken here so that the click handlers set up in onCreateView
        // can log events.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private boolean isRequestingUliza;  // Ulizaのリストを取得中か
    /**
     * Both flags are reset in onCreateView, so a recreated view always fetches again, whatever the
     * saved timestamp says.
     */
    private boolean hasLoadedUliza;     // Ulizaのリストを取得したか

    /* uliza */
    private JSONArray mUlizaList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh view hierarchy holds none of the fetched content, so clearing hasLoadedUliza
        // makes the next checkLoadUliza skip the ten-minute freshness check.
        isRequestingUliza = false;
        hasLoadedUliza = false;
        View view = inflater.inflate(R.layout.fragment_top_uliza, null);

        mSp = SpAppPref.getPref(getActivity());

        homeUlizaNote = view.findViewById(R.id.homeUlizaNote);
        homeUlizaTitle = view.findViewById(R.id.homeUlizaTitle);

        // JStream再生用 WebViewの設定
        mWebViewParent = view.findViewById(R.id.homeUlizaWebParent);
        mJstreamWebView = view.findViewById(R.id.homeJstreamWebView);
        // JavaScript is enabled so that stream pages loaded here can run their scripts.
        mJstreamWebView.getSettings().setJavaScriptEnabled(true);
        mJstreamWebView.getSettings().setSaveFormData(false);
        mJstreamWebView.getSettings().setSupportZoom(true);

        // 全画面表示のモニター設定
        mFrameLayout = getActivity().findViewById(R.id.video_parent_frame);

        // YouTube
        homeYouTubeView = view.findViewById(R.id.youtube_player_view);
        // 自動再生OFF設定
        final AbstractYouTubePlayerListener youTubePlayerListener = new AbstractYouTubePlayerListener() {

        };

        IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(1)        // 再生コントロールの表示
                .fullscreen(1)      // 全画面再生の可否
                .origin(SpAppURL.RBC_WEB)
                .build();
        // The listener overrides nothing, so the player never starts on its own. Later code
        // reaches the player only through getYouTubePlayerWhenReady, which runs the callback once
        // the player is ready.
        homeYouTubeView.initialize(youTubePlayerListener, iFramePlayerOptions);
        // Registers the player view with this view's lifecycle, so it is released with the view.
        getViewLifecycleOwner().getLifecycle().addObserver(homeYouTubeView);

        // 全画面再生時の設定
        homeYouTubeView.addFullscreenListener(new FullscreenListener() {

            // Moves the player's fullscreen view into the activity-level frame and hides the
            // inline player. mVideoView keeps a reference to that view so that onExitFullscreen
            // can remove the same view.
            @Override
            public void onEnterFullscreen(View view, Function0<Unit> function0) {
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
                homeYouTubeView.setVisibility(View.GONE);
            }

            @Override
            public void onExitFullscreen() {
                // The view must be removed before mVideoView is cleared, because removeView needs
                // the reference stored on enter.
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (homeYouTubeView != null) {
                    homeYouTubeView.setVisibility(View.VISIBLE);
                }
            }
        });

        WebSettings webSettings = mJstreamWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // m3u8は外部アプリで再生
        mJstreamWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL that contains ".m3u8", even in its query string, goes to another app
                // through ACTION_VIEW. Every other URL is loaded in this same WebView. Returning
                // true in both branches tells the WebView that the navigation has been handled.
                if (url.contains(".m3u8")) {
                    mJstreamWebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    mJstreamWebView.loadUrl(url);
                    return true;
                }
            }
        });

        // WebView用 全画面設定
        mJstreamWebView.setWebChromeClient(new WebChromeClient() {
            // Called when the page asks for fullscreen. The page's video view is placed in the
            // same activity frame that the YouTube player uses, and it shares the mVideoView field
            // with it.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                // The WebView's parent is shown again only while the WebView field is still set.
                if (mJstreamWebView != null) {
                    mWebViewParent.setVisibility(View.VISIBLE);
                }
            }
        });

        // リンク用アクション設定
        for (int i = 0; i < 10; i++) {
            // Rows are found by name, homeUlizaLink1 to homeUlizaLink10, and each row's tag is set
            // to the zero-based index. For example, homeUlizaLink3 gets tag 2 and reads slot 2 of
            // UlizaLinks.
            Resources res = getResources();
            Integer id = res.getIdentifier("homeUlizaLink" + (i + 1), "id", getActivity().getPackageName());
            LinearLayout linkLayout = view.findViewById(id);
            linkLayout.setTag(i);

            linkLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    // The list is read when the click happens, so URLs from a later fetch take
                    // effect without registering the listeners again. An empty slot, or the
                    // literal text "null", means the click does nothing.
                    final String urlStr = UlizaLinks.get(tag);
                    if (urlStr == null || urlStr.equals("") || urlStr.equals("null")) {
                        return;
                    }

                    // getActivity returns null once the fragment is detached, and the click is
                    // dropped in that case.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity == null) return;

                    mFirebaseAnalytics.logEvent("rbc_uliza_link_top", new Bundle());

                    activity.callAccessLogFromFragment("トップRT配信リンク", urlStr);

                    // リンク先表示
                    if (AppModel.isRbcDomain(urlStr)) {
                        // URLs on the RBC domain open inside WebActivity, with the URL passed as
                        // an extra. All other URLs go to whatever app handles ACTION_VIEW.
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_URL", urlStr);
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(urlStr);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
        }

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

    /**
     * Ulizaのリストを取得する
     */
    private void checkLoadUliza() {
        // リロード連打対策
        if (isRequestingUliza) return;
        // The fragment may not be attached, in which case there is no context for the preferences
        // and nothing is loaded.
        final Context context = getActivity();
        if (context == null) return;

        final SharedPreferences sp = SpAppPref.getPref(context);
        // The freshness check runs only after a successful parse in this view. Before that, the
        // method always fetches.
        if (hasLoadedUliza) {
            // This is the time of the last fetch in milliseconds, written by onPostExecute. A
            // value of 0 means no time has ever been saved.
            final long getTopUlizaDate = sp.getLong("GetTopUlizaDate", 0);
            if (getTopUlizaDate == 0) {
                // 取得日時が無ければまだ取得したことが無いということなので、普通に処理する
            } else {
                Date topUlizaDate = new Date(getTopUlizaDate);
                final Date currentDate = new Date();
                // The window is now minus ten minutes. If the last fetch was at time t and it is
                // now t plus 8 minutes, the saved time is after the window start and the fetch is
                // skipped. At t plus 11 minutes it is not after, so the list is fetched again.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate);
                calendar.add(Calendar.MINUTE, -10);
                if (topUlizaDate.after(calendar.getTime())) {
                    // 前回取得から10分以内ならリスト取得はしない
                    if (hasStopJStream && (mServiceType != 1)) {
                        hasStopJStream = false;
                        mJstreamWebView.loadUrl(mYouTubeID);
                        mWebViewParent.setVisibility(View.VISIBLE);
                    }
                    return;
                } else {
                    // A full reload follows and reloads the stream itself, so the stopped state no
                    // longer applies.
                    hasStopJStream = false;
                    // 前回取得から10分経過しているので再度取得する
                }
            }
        }

        // This flag is set before the task starts and cleared first thing in onPostExecute. Any
        // calls made while a request is pending return at the top of the method.
        isRequestingUliza = true;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                String response = null;
                try {
                    response = httpManager.doGet(SpAppURL.TOP_PAGE_ULIZA_JSON_DATA);
                } catch (IOException e) {
                    android.util.Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // The flag is cleared before any early return, so a failed request does not block
                // later attempts.
                isRequestingUliza = false;

                if (result == null) return;
                // The fragment may have been detached while the request was running.
                if (getActivity() == null) return;

                // View
                View view = getView();

                if (result != null && view != null && context != null) {
                    // 取得時間記録
                    final Date currentDate = new Date();

                    // The time is saved before the JSON is parsed. If the parse fails while
                    // hasLoadedUliza is still false, the next call fetches anyway, because the
                    // window applies only once that flag is true.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("GetTopUlizaDate", currentDate.getTime());
                    editor.apply();

                    try {
                        JSONObject object = new JSONObject(result);
                        JSONArray ulizaArray = object.getJSONArray("uliza");
                        // The list must be stored before setThumbnail runs, because setThumbnail
                        // reads mUlizaList.
                        mUlizaList = ulizaArray;

                        hasLoadedUliza = true;
                        // setThumbnail rebuilds the strip and marks index 0 as selected, which
                        // matches the entry set up just below.
                        setThumbnail();
                        ///// uliza
                        JSONObject ulizaObject = (JSONObject) ulizaArray.get(0);

                        // getInt throws when the key is missing. An empty "uliza" array makes
                        // get(0) throw as well. Either case jumps to the catch block, so the link
                        // rows are left unchanged.
                        mServiceType = ulizaObject.getInt("service_type");
                        homeUlizaNote.setText(ulizaObject.optString("warning_note", ""));
                        homeUlizaTitle.setText(ulizaObject.optString("title", ""));

                        // YouTube or JStream の判定
                        if (1 == mServiceType) {
                            // For YouTube, the stream area is hidden. The player is made visible
                            // only after the video is cued in the ready callback.
                            mWebViewParent.setVisibility(View.GONE);
                            mYouTubeID = ulizaObject.optString("youtube_id", "");
                            if (homeYouTubeView != null && !"".equals(mYouTubeID)) {
                                if (mServiceType == 1) { // 1:YouTube 2:JStream
                                    homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                        @Override
                                        public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                                            // cueVideo loads the video at 0 seconds without
                                            // starting playback.
                                            youTubePlayer.cueVideo(mYouTubeID, 0);
                                            homeYouTubeView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                            isYouTube = true;
                        } else {
                            // Here every type other than 1 is treated as a stream. This differs
                            // from the thumbnail click handler, which acts only on types 1 and 2.
                            mYouTubeID = ulizaObject.optString("url", "");
                            homeYouTubeView.setVisibility(View.GONE);
                            if (mJstreamWebView != null && !"".equals(mYouTubeID)) {
                                Activity activity = getActivity();
                                // Hardware acceleration is turned on for the whole activity window
                                // before the stream page is loaded.
                                activity.getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                );
                                mWebViewParent.setVisibility(View.VISIBLE);
                                mJstreamWebView.loadUrl(mYouTubeID);
                                // Resize
                                ViewGroup.LayoutParams params = mJstreamWebView.getLayoutParams();
                                // The height is set to a 16:9 ratio of the fragment's width. The
                                // division happens first and is truncated: a width of 1080 gives
                                // 1080 / 16 = 67, and 67 * 9 = 603.
                                params.height = getView().getWidth() / 16 * 9;
                                mJstreamWebView.setLayoutParams(params);
                            }
                            isYouTube = false;
                        }

                        ///// Link
                        JSONArray linkArray = object.getJSONArray("link_list");

                        int linkArrayLength = linkArray.length();

                        // The list is reset to ten empty slots so that URLs from an earlier fetch
                        // do not stay on rows that this response leaves out.
                        UlizaLinks = new ArrayList<>(Arrays.asList("","","","","","","","","",""));

                        // アドレス設定
                        for (int i = 0; i < 10; i++) {
                            Integer id = getResources().getIdentifier("homeUlizaLink" + (i + 1), "id", context.getPackageName());
                            Integer textId = getResources().getIdentifier("homeUlizaLinkText" + (i + 1), "id", context.getPackageName());
                            Integer thumbnailId = getResources().getIdentifier("homeUlizaLinkThumbnail" + (i + 1), "id", context.getPackageName());
                            LinearLayout linkLayout = view.findViewById(id);
                            TextView text = view.findViewById(textId);
                            ImageView image = view.findViewById(thumbnailId);

                            // Only the first ten links are used. With 4 links, rows 1 to 4 are
                            // filled and rows 5 to 10 are hidden.
                            if (linkArrayLength >= (i + 1)) {
                                JSONObject linkObject = linkArray.getJSONObject(i);
                                // A row with a blank title, or the title "null", is hidden and its
                                // URL slot stays empty.
                                if (linkObject.optString("title", "").equals("") || linkObject.optString("title", "").equals("null")) {
                                    linkLayout.setVisibility(View.GONE);
                                    continue;
                                }

                                linkLayout.setVisibility(View.VISIBLE);
                                text.setText(linkObject.optString("title"));
                                // A missing url is stored as an empty slot, so the row does
                                // nothing.
                                UlizaLinks.set(i, linkObject.optString("url", ""));

                                // When the key is absent, the default "-" passes this check, so an
                                // image request is still made for the directory with "-" appended.
                                String img = linkObject.optString("img", "-");
                                if (img.equals("") || img.equals("null")) continue;

                                ImageManager manager = new ImageManager(image);
                                manager.execute(SpAppURL.TOP_PAGE_ULIZA_LINK_DIR + img);
                            } else {
                                linkLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        android.util.Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        };
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    // 一覧のサムネイル設定
    private void setThumbnail() {
        // Called only from onPostExecute, after getView has been checked for null there.
        View view = getView();
        LinearLayout linearLayout = view.findViewById(R.id.homeUlizaThumbParent);
        // The old thumbnails are cleared before the size check, so a list with fewer than two
        // entries leaves the strip empty.
        linearLayout.removeAllViews();
        if (mUlizaList == null || mUlizaList.length() < 2)
            return;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ImageManager manager;

        try {
            int length = mUlizaList.length();
            for (int i = 0; i < length; i++) {
                JSONObject ulizaObject = mUlizaList.getJSONObject(i);
                String thumbnailUrl = null;
                // YouTube entries get a thumbnail URL built from their video id on
                // img.youtube.com. Other entries use their own img_url.
                if (1 == ulizaObject.optInt("service_type", 0)) {
                    thumbnailUrl = "https://img.youtube.com/vi/" + ulizaObject.optString("youtube_id", "") + "/mqdefault.jpg";
                } else {
                    thumbnailUrl = ulizaObject.optString("img_url", "");
                }

                // The thumbnail is inflated without being attached to the strip, so that the
                // inflated ImageView is returned and can be added explicitly.
                ImageView thumbnailView = (ImageView) inflater.inflate(R.layout.inc_home_youtube_thumb, linearLayout, false);
                linearLayout.addView(thumbnailView);
                manager = new ImageManager(thumbnailView);
                manager.execute(thumbnailUrl);

                // The first thumbnail is highlighted and selected to match the entry shown at
                // start.
                if (i == 0) {
                    movieIndex = 0;
                    selectedThumb = thumbnailView;
                    selectedThumb.setBackgroundColor(Color.BLUE);
                }

                // Each listener keeps its own list position. movieIndex records which position is
                // currently shown.
                final int index = i;
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 連続したクリック無効
                        if (movieIndex == index) return;

                        // 事前準備
                        selectedThumb.setBackgroundColor(Color.TRANSPARENT);
                        selectedThumb = (ImageView) v;
                        selectedThumb.setBackgroundColor(Color.BLUE);
                        movieIndex = index;

                        // 選択した動画に切り替え
                        try {
                            if (mJstreamWebView != null) {
                                // Loading a blank page stops any stream that is playing before the
                                // new entry is chosen.
                                mJstreamWebView.loadUrl("about:blank");
                            }

                            JSONObject ulizaObject = (JSONObject) mUlizaList.get(movieIndex);
                            homeUlizaNote.setText(ulizaObject.optString("warning_note", ""));
                            homeUlizaTitle.setText(ulizaObject.optString("title", ""));
                            // The type defaults to 0. For a type other than 1 or 2, the note and
                            // title change but both players stay as they were.
                            mServiceType = ulizaObject.optInt("service_type", 0);
                            if (1 == mServiceType) {    // 1:YouTube 2:JStream
                                mYouTubeID = ulizaObject.optString("youtube_id", "");
                                if (homeYouTubeView != null && !"".equals(mYouTubeID)) {
                                    mWebViewParent.setVisibility(View.GONE);
                                    // The WebView was already blanked above. This stops any load
                                    // that is still in progress before the player is shown.
                                    mJstreamWebView.stopLoading();
                                    homeYouTubeView.setVisibility(View.VISIBLE);
                                    homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                        @Override
                                        public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                                            youTubePlayer.cueVideo(mYouTubeID, 0);
                                        }
                                    });
                                    isYouTube = true;
                                }
                            } else if (2 == mServiceType) {    // 1:YouTube 2:JStream
                                mYouTubeID = ulizaObject.optString("url", "");
                                if (mJstreamWebView != null && !"".equals(mYouTubeID)) {
                                    homeYouTubeView.setVisibility(View.GONE);
                                    mWebViewParent.setVisibility(View.VISIBLE);
                                    mJstreamWebView.loadUrl(mYouTubeID);
                                    if (homeYouTubeView != null) {
                                        // The YouTube player is paused whenever a stream entry
                                        // takes over the area.
                                        homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                            @Override
                                            public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                                                youTubePlayer.pause();
                                            }
                                        });
                                    }
                                    // Resize
                                    ViewGroup.LayoutParams params = mJstreamWebView.getLayoutParams();
                                    params.height = getView().getWidth() / 16 * 9;
                                    mJstreamWebView.setLayoutParams(params);
                                    isYouTube = false;
                                }
                            }

                            // After the last entry is selected, movieIndex becomes -1. For a list
                            // of 3, choosing index 2 gives 3 - 1 <= 2, so the index is reset, and
                            // tapping that thumbnail again reloads it.
                            if ((mUlizaList.length() - 1) <= movieIndex) {
                                movieIndex = -1;
                            }

                        } catch (JSONException e) {
                            // The error is logged without its stack trace, and the selection
                            // change made above is kept.
                            android.util.Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        } catch (JSONException e) {
            android.util.Log.e(TAG, e.getMessage(), e);
        }
    }

    public void setMaximumDsp(){

    }

    public void setMinimumDisp(){

    }

    /**
     * Public entry point that runs the load-or-refresh logic of checkLoadUliza.
     */
    public void selectedFragment(){
        checkLoadUliza();
    }

    /**
     * プレイヤーストップメソッド
     * クリティカルなマルチメディアの停止
     */
    public void stopMovie(){
        // JStreamのストップ
        if(mJstreamWebView != null && !"".equals(mYouTubeID)){
            // This also runs for YouTube entries, because mYouTubeID then holds the video id. The
            // flag is still set in that case, but checkLoadUliza reloads only when the type is not
            // 1.
            mJstreamWebView.loadUrl("about:blank");
            mWebViewParent.setVisibility(View.GONE);
            hasStopJStream = true;
        }

        // YouTubeのストップ
        if(homeYouTubeView != null){
            // The pause is queued until the player is ready, so it also applies when this is
            // called before the player has initialized.
            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }
    }

    // YouTube
    YouTubePlayerView homeYouTubeView;
    SharedPreferences mSp;
    /**
     * Position of the entry now shown in the thumbnail strip. It is -1 after the last entry has
     * been chosen.
     */
    private int movieIndex;
    ImageView selectedThumb;
    TextView homeUlizaNote, homeUlizaTitle;

    // 全画面表示用
    private View mVideoView;                    // 全画面表示する動画のView
    /**
     * Found in the activity's layout, not in the fragment's, so the fullscreen video can cover the
     * whole screen.
     */
    private LandscapeFrameLayout mFrameLayout;  // 全画面表示

    // サービスタイプ
    int mServiceType;
}
