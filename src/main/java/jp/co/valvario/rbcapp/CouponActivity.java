/*
 * Coupon top screen: five entries each log an analytics event and an access-log label before
 * navigating. Four of them open WebCouponActivity with a URL ending in the stored user id, and one
 * starts the QR scanner in CouponQrActivity. A tutorial overlay of flipper pages opens by itself
 * on the first visit, reopens from its button and closes from its close icon. A GestureDetector
 * turns horizontal drags on the flipper into page flips, and a flag driven by the out-animation
 * listener blocks new flips while one is running. Back returns to MainActivity, and the menu key
 * is swallowed.
 */
package jp.co.valvario.rbcapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CouponActivity extends BaseAppCompatActivity {

    private static final String TAG = "CouponActivity";

    /**
     * Read once in onCreate from preferences and empty when no USER_ID is stored. It is appended
     * directly to the end of each coupon URL, so an empty id leaves the base URL unchanged.
     */
    private String mUserId;

    //flipper関連
    private GestureDetector gesture;
    /**
     * True from the start to the end of the current flip's out-animation. onScroll checks it so
     * that a drag continuing during an animation cannot start more flips.
     */
    private Boolean isSliding = false;

    /**
     * Attached to every out-animation, so isSliding follows whether a flip is in progress.
     */
    private Animation.AnimationListener flipListener;

    private AlertDialog.Builder errDialog;

    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_coupon);

        final FrameLayout tutorialView = findViewById(R.id.tutorial);
        final FrameLayout tutorial_bg = findViewById(R.id.tutorial_bg);

        SharedPreferences pref = SpAppPref.getPref(this);
        mUserId = pref.getString("USER_ID", "");

        createErrorAlertDialog();

        ImageView iv = findViewById(R.id.show_input);
        // The URL launchers all open the same WebCouponActivity and differ only in the base URL
        // passed under INTENT_ACTION_EXTRA_URL.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalytics.logEvent("rbc_coupon_top_detail", new Bundle());
                accessInfo.callAccessLogApi("クーポントップ番号入力");
                String actionUrl = SpAppURL.COUPON_NO_INPUT + mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", actionUrl);
                startActivity(intent);
            }
        });

        iv = findViewById(R.id.start_capture);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAnalytics.logEvent("rbc_coupon_top_qr", new Bundle());
                accessInfo.callAccessLogApi("クーポントップQR");
                // Unlike the other entries, this one passes no user id, because CouponQrActivity
                // reads it from preferences itself.
                Intent intent = new Intent(CouponActivity.this, CouponQrActivity.class);
                startActivity(intent);
            }
        });

        Button b = findViewById(R.id.coupon_shop_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.logEvent("rbc_coupon_top_shop", new Bundle());
                accessInfo.callAccessLogApi("クーポントップ店舗一覧");
                String actionUrl = SpAppURL.COUPON_SHOP_LIST + mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", actionUrl);
                startActivity(intent);
            }
        });

        b = findViewById(R.id.coupon_myqr_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.logEvent("rbc_coupon_top_myqr", new Bundle());
                accessInfo.callAccessLogApi("クーポントップQRマイクーポン");
                String actionUrl = SpAppURL.COUPON_MYQR_LIST + mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", actionUrl);
                startActivity(intent);
            }
        });

        b = findViewById(R.id.coupon_event_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.logEvent("rbc_coupon_top_event", new Bundle());
                accessInfo.callAccessLogApi("クーポントップイベント");
                String actionUrl = SpAppURL.COUPON_EVENT_LIST + mUserId;
                Intent intent = new Intent(CouponActivity.this, WebCouponActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", actionUrl);
                startActivity(intent);
            }
        });

        ImageView tutorialButton = findViewById(R.id.show_tutorial);

        final ViewFlipper flipper = findViewById(R.id.flipper);

        flipListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isSliding = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isSliding = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // スクリーンタッチ、フリップ時のジェスチャー処理用オブジェクトを生成
        gesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            // タッチが離された時
            public boolean onSingleTapUp(MotionEvent e) {
                Log.v(TAG, "onSingleTapUp");
                return true;
            }

            // タッチされた時
            public boolean onDown(MotionEvent e) {
                // Returning true is required. The flipper's touch listener returns this detector's
                // result, and if ACTION_DOWN were not consumed the flipper would not receive the
                // rest of the gesture, so onScroll would never fire.
                Log.v(TAG, "onDown");
                return true;
            }

            //指をスライドさせた時
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                Log.v(TAG, "onScroll");
                // Drags that arrive while a flip animation is still running are ignored, and
                // returning false leaves the event unconsumed.
                if (isSliding) {
                    return false;
                }
                // distanceX is the change since the previous scroll event (old X minus new X), so
                // only a single step of more than 20 pixels flips a page. For example, if the
                // finger moves from x=300 to x=270, distanceX is 30, which is positive, so the
                // next page is shown.
                if (Math.abs(distanceX) > 20) {
                    if (distanceX > 0) {
                        // A leftward drag advances the page, but it stops at tutorial4 so the
                        // flipper does not wrap from the last page back to the first.
                        if (flipper.getCurrentView().getId() == R.id.tutorial4) {
                            return false;
                        }
                        // The animations are reloaded on each flip because the drag direction
                        // decides which in/out pair is used. setFillBefore keeps the starting
                        // transformation applied before each animation begins.
                        Animation inAnimation = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_right_in);
                        inAnimation.setFillBefore(true);
                        flipper.setInAnimation(inAnimation);
                        Animation outAnimation = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_left_out);
                        outAnimation.setFillBefore(true);
                        // Only the out-animation carries flipListener, so its start and end alone
                        // set and clear isSliding.
                        outAnimation.setAnimationListener(flipListener);
                        flipper.setOutAnimation(outAnimation);
                        flipper.showNext();
                    } else {
                        // A rightward drag goes back a page, stopping at tutorial1 so the flipper
                        // does not wrap from the first page to the last.
                        if (flipper.getCurrentView().getId() == R.id.tutorial1) {
                            return false;
                        }
                        Animation inAnimation = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_left_in);
                        inAnimation.setFillBefore(true);
                        flipper.setInAnimation(inAnimation);
                        Animation outAnimation = AnimationUtils.loadAnimation(CouponActivity.this, R.anim.telop_right_out);
                        outAnimation.setFillBefore(true);
                        outAnimation.setAnimationListener(flipListener);
                        flipper.setOutAnimation(outAnimation);
                        flipper.showPrevious();
                    }
                }
                return true;
            }

            // フリックされた時
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                Log.v(TAG, "onFling");
                return true;
            }

            // 長押しされた時
            public void onLongPress(MotionEvent e) {
                Log.v(TAG, "onLongPress");
            }

            public void onShowPress(MotionEvent e) {
                Log.v(TAG, "onShowPress");
            }
        });

        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(View.VISIBLE);
                tutorial_bg.setVisibility(View.VISIBLE);
            }
        });
        // Consumes every touch on the overlay background, so the coupon buttons underneath cannot
        // be pressed while the tutorial is shown.
        tutorial_bg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        ImageView closeButton = findViewById(R.id.tutorial_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(View.GONE);
                tutorial_bg.setVisibility(View.GONE);
            }
        });

        // Passes the flipper's touches to the gesture detector, whose return value decides whether
        // the flipper keeps receiving the gesture.
        flipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.v(TAG, "onTouch");
                return gesture.onTouchEvent(motionEvent);
            }
        });

        // The flag defaults to true when absent, so the tutorial shows on the first visit. It is
        // then stored as false, so later visits show the tutorial only through its button; apply
        // writes the change asynchronously.
        Boolean visit_first = pref.getBoolean("VISIT_COUPON_FIRST", true);
        if (visit_first) {
            tutorialView.setVisibility(View.VISIBLE);
            tutorial_bg.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("VISIT_COUPON_FIRST", false);
            editor.apply();
        }
    }

    /**
     * Prepares the builder for the network error message with an OK button that only dismisses the
     * dialog. The dialog returned by create() is not kept, only the builder in errDialog.
     */
    private void createErrorAlertDialog() {
        // errDialogの設定
        errDialog = new AlertDialog.Builder(this);
        // メッセージの設定
        errDialog.setMessage(R.string.msg_network_ng_2);
        // 肯定ボタンの設定
        errDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // ダイアログの作成
        errDialog.create();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // BACK KEY
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // MainActivityへ戻ってActivity終了
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task instead
            // of stacking another one on top. This screen is then finished as well, and the back
            // event is consumed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity( intent );
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A menu key press is consumed on ACTION_DOWN and reaches no other handler. Every other
        // key, and the menu key's ACTION_UP, goes to the default dispatch.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN :
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MENU :
                        return true;
                    default :
                        break;
                }
                break;
            default :
                break;
        }

        return super.dispatchKeyEvent(event);
    }


}
