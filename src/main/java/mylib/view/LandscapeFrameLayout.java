package mylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 全画面動画の表示領域（activity_main の video_parent_frame）。
 * While the screen is portrait (taller than wide), each child is measured with width and height
 * swapped and drawn turned 90° about its centre, so the video fills the screen in landscape. On a
 * landscape screen it lays out as a plain FrameLayout. Touches reach the turned child through the
 * view's own transform.
 */
public class LandscapeFrameLayout extends FrameLayout {

    private boolean mRotate = false;

    public LandscapeFrameLayout(Context context) {
        super(context);
    }

    public LandscapeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mRotate = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                && height > width;
        if (!mRotate) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(width, height);
        // 縦横を入れ替えて子を測る
        int childWidthSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!mRotate) {
            super.onLayout(changed, left, top, right, bottom);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setRotation(0);
            }
            return;
        }
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // 中央に置いて中心で90度回転する
            int l = (width - cw) / 2;
            int t = (height - ch) / 2;
            child.layout(l, t, l + cw, t + ch);
            child.setPivotX(cw / 2f);
            child.setPivotY(ch / 2f);
            child.setRotation(90);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // 外した子は元の向きに戻す
        child.setRotation(0);
    }
}
