package mylib;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

public class ViewUtils {

    // 連打防止の無効時間（ミリ秒）
    private static final long PROTECT_MILLIS = 1000;

    /**
     * 連打防止
     * Disables the view for a short time so a second tap does not run the handler again. Returns
     * at once; the view is enabled again later on the UI thread.
     */
    public static void protect(final View v) {
        if (v == null || !v.isEnabled()) {
            return;
        }
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, PROTECT_MILLIS);
    }

    /**
     * Android 15 (API 35) のEdge-to-edge対応
     * Pads the content view by the system bar and cutout insets. Does nothing below API 35.
     */
    public static void setEdgePaddingFor35(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
        });
        content.requestApplyInsets();
    }

    /**
     * Width in pixels of the widest drop-down row the spinner's adapter makes, plus the popup's
     * background padding, for Spinner.setDropDownWidth.
     */
    public static int measureContentWidthPerfectly(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter == null) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;
        ViewGroup parent = new FrameLayout(spinner.getContext());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            int type = adapter.getItemViewType(i);
            if (type != itemType) {
                itemType = type;
                itemView = null;
            }
            itemView = adapter.getDropDownView(i, itemView, parent);
            itemView.measure(widthSpec, heightSpec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        Drawable background = spinner.getPopupBackground();
        if (background != null) {
            Rect padding = new Rect();
            background.getPadding(padding);
            maxWidth += padding.left + padding.right;
        }
        return maxWidth;
    }
}
