package mylib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ホーム画面のタブ用ViewPager（activity_main の mainPager）。
 * Behaves as a plain ViewPager; its own class lets the layout and MainActivity name it.
 */
public class TopViewPager extends ViewPager {

    public TopViewPager(Context context) {
        super(context);
    }

    public TopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
