package mylib.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

/**
 * テロップ1件分（サムネイル＋テキスト）の横並びレイアウト。
 * Each item keeps its own display time. ViewFlipper makes its displayed child VISIBLE before it
 * schedules the next flip, so handing the interval to the parent flipper at that moment makes this
 * item stay up for its own time.
 */
public class FlipperLayout extends LinearLayout {

    /** 表示時間（ミリ秒）。0以下はViewFlipperの間隔のまま */
    private long mSpecialInterval = 0;

    public FlipperLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setMSpecialInterval(long ms) {
        mSpecialInterval = ms;
        applyInterval();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            applyInterval();
        }
    }

    /**
     * 表示中の子である場合のみ、親ViewFlipperの切り替え間隔を自分の表示時間にする
     */
    private void applyInterval() {
        if (mSpecialInterval <= 0 || !(getParent() instanceof ViewFlipper)) {
            return;
        }
        ViewFlipper flipper = (ViewFlipper) getParent();
        if (flipper.getCurrentView() == this) {
            flipper.setFlipInterval((int) Math.min(mSpecialInterval, Integer.MAX_VALUE));
        }
    }
}
